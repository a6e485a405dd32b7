package com.dalvato.service.tracker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvato.service.sync.PhoneWithServer;
import com.dalvato.tools.VersionTools;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Tracking: the screens' pages and events reach the trackers servicefactory.xml lists (DebugTracker). */
@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer().startService();
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	/** What DebugTracker logged. */
	private List<String> tracked() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PHONEBACKUP")) {
			if (item.msg.startsWith("DebugTracker - ")) {
				lines.add(item.msg.substring("DebugTracker - ".length()));
			}
		}
		return lines;
	}

	private void waitFor(String a_Line) throws InterruptedException {
		for (int i = 0; i < 150 && !tracked().contains(a_Line); i++) {
			mPhone.host.pass(100);
		}
		assertTrue(a_Line, tracked().contains(a_Line));
	}

	@Test
	public void pagesAndEventsReachTheTrackerWhichDispatchesEachBufferAndStopsWhenDisabled() throws Exception {
		assertTrue(tracked().contains("start()"));
		TrackManager.pageView(mPhone.context, "home");
		waitFor("pageView : android/" + VersionTools.getVersionName(mPhone.context) + "/home");

		// TrackBufferSize hits make a dispatch
		for (int i = 0; i < 9; i++) {
			TrackManager.event(mPhone.context, "sync", "backup", "contacts", i);
		}
		waitFor("event : sync, backup, contacts, 8");
		waitFor("dispatch()");

		TrackManager.setTrackingEnable(mPhone.context, false);
		waitFor("stop()");
		assertFalse(TrackManager.isTrackingEnable(mPhone.context));
		TrackManager.pageView(mPhone.context, "settings");
		mPhone.host.pass(300);
		assertFalse(tracked().contains("pageView : android/" + VersionTools.getVersionName(mPhone.context) + "/settings"));
	}
}
