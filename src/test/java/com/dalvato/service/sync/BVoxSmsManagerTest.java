package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.database.Cursor;
import android.util.Base64;

import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.SmsTools;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BVoxSmsManagerTest {

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer().startService();
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	/** The phone receives an SMS: it goes into the inbox, and the system broadcasts it. */
	private void receive(String a_From, String a_Body) throws Exception {
		mPhone.receiveSms(a_From, System.currentTimeMillis(), a_Body);
		mPhone.deliverSms(a_From, a_Body);
	}

	@Test
	public void settingsSmsChangesTheAccountsLoginAndLeavesTheInbox() throws Exception {
		// settings 1.1: replace one setting, the global login, a string of 3 bytes
		ByteArrayOutputStream settings = new ByteArrayOutputStream();
		settings.write(new byte[] { 1, 1, 1, 0, 0, 1, 3 });
		settings.write("bob".getBytes("UTF-8"));
		String body = "0051" + "312E31" + Base64.encodeToString(settings.toByteArray(), Base64.NO_WRAP) + "00";

		receive("0612345678", body);

		for (int i = 0; i < 100 && !"bob".equals(TVoxSyncAccount.getDefault(mPhone.context, 0).Username); i++) {
			mPhone.host.pass(100);
		}
		assertEquals("bob", TVoxSyncAccount.getDefault(mPhone.context, 0).Username);
		assertEquals(PhoneWithServer.PASSWORD, TVoxSyncAccount.getDefault(mPhone.context, 0).Password);
		// the operator's SMS is removed from the inbox
		Cursor inbox = null;
		for (int i = 0; i < 30 && (inbox == null || inbox.getCount() > 0); i++) {
			if (inbox != null) {
				inbox.close();
			}
			mPhone.host.pass(100);
			inbox = mPhone.context.getContentResolver().query(SmsTools.SMS_INBOX_URI, null, null, null, null);
		}
		assertEquals(0, inbox.getCount());
		inbox.close();
	}

	@Test
	public void settingsSmsSetsTheWeeklySchedule() throws Exception {
		// settings 1.1: replace two scheduler settings, the mode weekly (4) and the day Wednesday (2)
		byte[] settings = { 1, 1, 2, 13, 101, 2, 1, 4, 13, 102, 2, 1, 2 };
		String body = "0051" + "312E31" + Base64.encodeToString(settings, Base64.NO_WRAP) + "00";

		receive("0612345678", body);

		for (int i = 0; i < 100 && PreferencesManager.getInt(mPhone.context, PreferencesManager.PREFS_NAME, "backupmode", 0) != 3; i++) {
			mPhone.host.pass(100);
		}
		assertEquals(3, PreferencesManager.getInt(mPhone.context, PreferencesManager.PREFS_NAME, "backupmode", 0));
		assertEquals(Calendar.WEDNESDAY, PreferencesManager.getInt(mPhone.context, PreferencesManager.PREFS_NAME, PreferencesManager.PREFS_SYNC_DAYOFWEEK, 0));
		mPhone.host.pass(200);
		ShadowAlarmManager.ScheduledAlarm alarm = mPhone.alarm(SyncScheduleManager.ACTION_REMINDER_ALARM);
		assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval);
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(Calendar.WEDNESDAY, day.get(Calendar.DAY_OF_WEEK));
	}
}
