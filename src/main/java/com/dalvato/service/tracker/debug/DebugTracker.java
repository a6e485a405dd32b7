/*
 * Implements ITracker by writing each tracking call to the Android debug log under the
 * "PHONEBACKUP" tag, and only while AppConfig.DEBUG is set; nothing is sent or stored. The methods
 * keep no state, so they can be called in any order.
 */
package com.dalvato.service.tracker.debug;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.tracker.ITracker;

import java.util.Map;

/**
 * Debug Tracker.
 */
public class DebugTracker implements ITracker {

	private static final String TAG = "DebugTracker - ";
	
	/*
	 * (non-Javadoc)
	 * @see com.dalvato.service.tracker.ITracker#setParam()
	 */
	@Override
	public boolean setParam(Map aConfigParams) {
		// The configuration map is ignored, and returning true lets callers treat setup as
		// successful.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.service.tracker.ITracker#dispatch()
	 */
	@Override
	public boolean dispatch() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "dispatch()");
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.service.tracker.ITracker#event()
	 */
	@Override
	public void event(String aCategory, String aAction, String aLabel, int aValue) {
		if (AppConfig.DEBUG) {
			// Null arguments print as "null" through string concatenation, so this logging never
			// fails on them.
			Log.d("PHONEBACKUP", TAG + "event : "
				+ aCategory + ", "
				+ aAction + ", "
				+ aLabel + ", "
				+ aValue);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.service.tracker.ITracker#pageView()
	 */
	@Override
	public void pageView(String aUrl) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "pageView : "
				+ aUrl);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.service.tracker.ITracker#start()
	 */
	@Override
	public void start(Object aContext) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "start()");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.service.tracker.ITracker#stop()
	 */
	@Override
	public void stop() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "stop()");
		}
	}

}
