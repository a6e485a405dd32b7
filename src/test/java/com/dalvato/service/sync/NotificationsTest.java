package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.dalvato.app.service.custom.BackupSmsOrangeObserver;
import com.dalvato.phonebackup.SettingsAccountActivity;
import com.dalvato.phonebackup.SplashScreen;
import com.dalvato.phonebackup.SyncActivity;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.vallevel.phonebackup.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The notifications of SyncManager and of the discover incentive, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer();
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	@Test
	public void syncShowsItsProgressWhileItRunsThatOpensTheSyncScreen() throws Exception {
		// with Android's sync adapter, Android shows the progress
		mPhone.startService("SyncManager", "NatifSyncAdapter", "false");
		final List<Notification> progress = new ArrayList<Notification>();
		mPhone.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				Notification shown = mPhone.notification(R.string.service_sync_started);
				if (shown != null) {
					progress.add(shown);
				}
			}
		}, new IntentFilter(SyncManager.ACTION_SYNC_STATE));

		assertTrue(mPhone.sync(64, 202).getBooleanExtra(SyncManager.SYNC_OK, false));
		mPhone.host.pass(200);

		assertFalse(progress.isEmpty());
		assertEquals(SyncActivity.class.getName(), mPhone.opens(progress.get(0)).getComponent().getClassName());
		assertNull(mPhone.notification(R.string.service_sync_started));
	}

	@Test
	public void syncRefusedByTheServerShowsTheErrorThatOpensTheAccountSettings() throws Exception {
		PreferencesManager.setInt(mPhone.context, PreferencesManager.PREFS_NAME, "backupmode", 3);
		mPhone.startService();
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(mPhone.context, 0);
		account.Password = "wrong";
		account.save(mPhone.context);

		Intent result = mPhone.sync(64, 202);

		assertEquals(8209, result.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		Notification error = mPhone.notification(R.string.app_name);
		assertEquals(mPhone.context.getString(R.string.message_authentification_failed), error.tickerText);
		assertEquals(SettingsAccountActivity.class.getName(), mPhone.opens(error).getComponent().getClassName());
		// the automatic backup stops until the login is mended: manual, with the reminder
		assertEquals(1, PreferencesManager.getInt(mPhone.context, PreferencesManager.PREFS_NAME, "backupmode", 0));
		assertTrue(PreferencesManager.getBoolean(mPhone.context, PreferencesManager.PREFS_NAME, "reminder", false));
	}

	@Test
	public void backupPastTheUsersStorageLimitShowsServerFullThatOpensTheResult() throws Exception {
		// the user's store may hold 100 bytes, less than the SMS
		mPhone.server.addUser(PhoneWithServer.LOGIN, PhoneWithServer.PASSWORD, 100);
		mPhone.receiveSms("0612345678", 1000L, "See you at noon, at the station by the north entrance");
		mPhone.startService();
		mPhone.waitForEvents(101, 1).close();

		assertEquals(8224, mPhone.sync(64, 202).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));

		Notification full = mPhone.notification(R.string.app_name);
		assertEquals(mPhone.context.getString(R.string.notification_database_server_full), full.tickerText);
		Activity screen = mPhone.host.start(mPhone.opens(full));
		assertTrue(screen instanceof SyncActivity);
		assertEquals(String.format(mPhone.context.getString(R.string.db_sync_status), mPhone.context.getString(R.string.database_sms),
				mPhone.context.getString(R.string.history_status_database_server_full)),
				((TextView) screen.findViewById(R.id.db_sync_status)).getText().toString());
	}

	@Test
	public void smsBeforeTheFirstLaunchLeadsToTheDiscoverNotification() throws Exception {
		mPhone.startService();

		// the system hands an incoming SMS to the app
		mPhone.deliverSms("0612345678", "Hello");
		mPhone.host.pass(200);
		ShadowAlarmManager.ScheduledAlarm alarm = mPhone.alarm(BackupSmsOrangeObserver.ACTION_STIMULATION_ALARM);
		assertNotNull(alarm);
		assertNull(mPhone.notification(R.string.notification_discover));

		// IncentiveDelay later
		mPhone.fire(alarm);
		mPhone.host.pass(200);

		Intent opens = mPhone.opens(mPhone.notification(R.string.notification_discover));
		assertEquals(SplashScreen.class.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("discoverservice", false));
	}
}
