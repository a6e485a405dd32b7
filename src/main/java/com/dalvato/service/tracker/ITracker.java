package com.dalvato.service.tracker;

import java.util.Map;

/**
 * A tracker which TrackManager forwards the page views and events to.
 */
public interface ITracker
{
	/**
	 * @param aConfigParams the attributes of the tracker's item in the "trackers" list.
	 * @return false when a parameter the tracker needs is missing.
	 */
	boolean setParam(Map aConfigParams);

	/**
	 * Sends the tracked hits.
	 */
	boolean dispatch();

	void event(String aCategory, String aAction, String aLabel, int aValue);

	void pageView(String aUrl);

	void start(Object aContext);

	void stop();
}
