package com.dalvato.service.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** A sync that ends with a retry error is started again by SyncRetryManager's alarm. */
@RunWith(RobolectricTestRunner.class)
public class SyncRetryManagerTest {

	private static final String RETRY_ALARM = "com.dalvato.service.impl.phonebackup.syncretryalarm";

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer().startService();
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	@Test
	public void syncEndingWithServiceUnavailableIsRetriedByTheAlarm() throws Exception {
		mPhone.server.setUnavailable(true);

		Intent failed = mPhone.sync(64, 202);
		assertFalse(failed.getBooleanExtra(SyncManager.SYNC_OK, true));
		assertEquals(8226, failed.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		mPhone.host.pass(200);

		// the first of RetriesDelays: 15 minutes
		ShadowAlarmManager.ScheduledAlarm alarm = mPhone.alarm(RETRY_ALARM);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		long delay = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(delay > 14 * 60000 && delay <= 15 * 60000);

		mPhone.server.setUnavailable(false);
		List<Intent> terminated = mPhone.record(SyncManager.ACTION_SYNC_TERMINATED);
		mPhone.fire(alarm);

		Intent retried = mPhone.waitFor(terminated, 60000);
		assertTrue(retried.getBooleanExtra(SyncManager.SYNC_OK, false));
		assertArrayEquals(new int[] { 64 }, retried.getIntArrayExtra(SyncManager.SYNC_DBS));
		assertArrayEquals(new int[] { 202 }, retried.getIntArrayExtra(SyncManager.SYNC_MODES));
		mPhone.host.pass(200);
		assertNull(mPhone.alarm(RETRY_ALARM));
	}
}
