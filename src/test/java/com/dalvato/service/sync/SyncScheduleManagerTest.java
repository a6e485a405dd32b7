package com.dalvato.service.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalvato.phonebackup.AuthNeededActivity;
import com.dalvato.phonebackup.PhoneBackupActivity;
import com.dalvato.phonebackup.ReminderActivity;
import com.dalvato.tools.PreferencesManager;
import com.vallevel.phonebackup.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The scheduled sync and the reminder, from the alarm SyncScheduleManager sets. */
@RunWith(RobolectricTestRunner.class)
public class SyncScheduleManagerTest {

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer();
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	private void setMode(int a_Mode) {
		PreferencesManager.setInt(mPhone.context, PreferencesManager.PREFS_NAME, "backupmode", a_Mode);
	}

	private ShadowAlarmManager.ScheduledAlarm scheduleAlarm() {
		return mPhone.alarm(SyncScheduleManager.ACTION_REMINDER_ALARM);
	}

	@Test
	public void dailyAlarmSyncsTheAutoSyncDatabases() throws Exception {
		setMode(SyncScheduleManager.SCHEDULE_MODE_AT_CHANGES_DAILY);
		mPhone.startService();

		ShadowAlarmManager.ScheduledAlarm alarm = scheduleAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		long delay = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(delay > 0 && delay <= 2 * AlarmManager.INTERVAL_DAY);

		List<Intent> terminated = mPhone.record(SyncManager.ACTION_SYNC_TERMINATED);
		List<Intent> refused = mPhone.record(SyncManager.ACTION_SYNC_CANNOT_START);
		mPhone.fire(alarm);

		Intent result = mPhone.waitFor(terminated, 60000);
		assertArrayEquals(mPhone.context.getResources().getIntArray(R.array.databasesForAutoSync), result.getIntArrayExtra(SyncManager.SYNC_DBS));
		assertEquals(SyncManager.SYNC_TYPE_SCHEDULED, result.getIntExtra(SyncManager.SYNC_TYPE, -1));
		assertTrue(result.getBooleanExtra(SyncManager.SYNC_OK, false));
		// one alarm, one sync
		mPhone.host.pass(500);
		assertEquals(1, terminated.size());
		assertTrue(refused.isEmpty());
	}

	@Test
	public void weeklyAndMonthlyModesRepeatTheirAlarmByWeekAndByMonth() throws Exception {
		setMode(SyncScheduleManager.SCHEDULE_MODE_AT_CHANGES_WEEKLY);
		mPhone.startService();
		assertEquals(7 * AlarmManager.INTERVAL_DAY, scheduleAlarm().interval);

		// the settings screen stores the mode and asks for a new schedule
		setMode(SyncScheduleManager.SCHEDULE_MODE_AT_CHANGES_MONTHLY);
		SyncScheduleManager.resetSchedule(mPhone.context, false);
		mPhone.host.pass(200);
		assertEquals(30 * AlarmManager.INTERVAL_DAY, scheduleAlarm().interval);

		// at changes: no alarm
		setMode(5);
		SyncScheduleManager.resetSchedule(mPhone.context, false);
		mPhone.host.pass(200);
		assertNull(scheduleAlarm());
	}

	@Test
	public void reminderAlarmShowsTheNotificationThatOpensTheReminder() throws Exception {
		setMode(SyncScheduleManager.SCHEDULE_MODE_AT_CHANGES_OFF);
		PreferencesManager.setBoolean(mPhone.context, PreferencesManager.PREFS_NAME, "reminder", true);
		mPhone.startService();

		ShadowAlarmManager.ScheduledAlarm alarm = scheduleAlarm();
		assertEquals(30 * AlarmManager.INTERVAL_DAY, alarm.interval);
		List<Intent> started = mPhone.record(SyncManager.ACTION_SYNC_STARTED);
		mPhone.fire(alarm);
		mPhone.host.pass(500);

		assertTrue(started.isEmpty());
		assertEquals(ReminderActivity.class.getName(),
				mPhone.opens(mPhone.notification(R.string.notification_reminder_text)).getComponent().getClassName());
	}

	@Test
	public void scheduledSyncWithoutNetworkShowsTheCannotSyncNotificationThatOpensTheHistory() throws Exception {
		setMode(SyncScheduleManager.SCHEDULE_MODE_AT_CHANGES_DAILY);
		mPhone.startService();
		shadowOf(mPhone.context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

		List<Intent> started = mPhone.record(SyncManager.ACTION_SYNC_STARTED);
		mPhone.fire(scheduleAlarm());
		mPhone.host.pass(500);

		assertTrue(started.isEmpty());
		assertEquals(PhoneBackupActivity.class.getName(),
				mPhone.opens(mPhone.notification(R.string.notification_cannotsyncschedule_text)).getComponent().getClassName());
	}

	@Test
	public void authNeededNotificationOpensItsScreenAndGoesWhenTheNextScheduledSyncStarts() throws Exception {
		setMode(SyncScheduleManager.SCHEDULE_MODE_AT_CHANGES_DAILY);
		mPhone.startService();
		// as the schedule does when its sync ends asking for authentication
		mPhone.context.sendBroadcast(new Intent(SyncScheduleManager.ACTION_SHOW_AUTHNEEDED_NOTIFICATION));
		mPhone.host.pass(100);
		assertEquals(AuthNeededActivity.class.getName(),
				mPhone.opens(mPhone.notification(R.string.notification_authneeded_text)).getComponent().getClassName());

		List<Intent> terminated = mPhone.record(SyncManager.ACTION_SYNC_TERMINATED);
		mPhone.fire(scheduleAlarm());
		assertNotNull(mPhone.waitFor(terminated, 60000));

		assertNull(mPhone.notification(R.string.notification_authneeded_text));
	}
}
