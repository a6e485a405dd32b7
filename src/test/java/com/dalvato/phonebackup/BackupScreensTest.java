package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.AndroidHost;
import server.BackupServer;

@RunWith(RobolectricTestRunner.class)
public class BackupScreensTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final BackupServer mServer = new BackupServer();
	private AndroidHost mHost;

	@After
	public void tearDown() {
		mHost.shutdown();
		mServer.stop();
	}

	private static String text(android.app.Activity a_Screen, int a_Id) {
		return ((TextView) a_Screen.findViewById(a_Id)).getText().toString();
	}

	@Test
	public void backupFromTheMainMenuShowsItsResultAndItsHistory() throws Exception {
		mHost = new AndroidHost();
		// the device is made once per process: here on this test's phone
		ReflectionHelpers.setStaticField(DeviceFactory.class, "_device", null);
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		mServer.start();
		mServer.addUser("alice", "secret");
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		mHost.launch();
		mHost.runStartedServices();
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(mApp, 0);
		account.Username = "alice";
		account.Password = "secret";
		account.SyncServerUrl = mServer.getUrl();
		account.SyncServerUrlWifi = mServer.getUrl();
		account.save(mApp);

		PhoneBackupActivity menu = mHost.follow(PhoneBackupActivity.class, 20000);
		ListView list = menu.getListView();
		assertEquals(Integer.valueOf(R.string.main_backup), list.getChildAt(0).getTag());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// past the account check, the databases to back up: contacts and SMS are selected
		DbSelectionActivity databases = mHost.follow(DbSelectionActivity.class, 5000);
		databases.findViewById(R.id.button_positive).performClick();

		SyncActivity sync = mHost.follow(SyncActivity.class, 5000);
		for (int i = 0; i < 300 && !sync.getString(R.string.button_done).equals(text(sync, R.id.stop_sync)); i++)
			mHost.pass(100);
		assertEquals(sync.getString(R.string.backup_success), text(sync, R.id.sync_result));
		String ok = sync.getString(R.string.history_status_ok);
		assertEquals(String.format(sync.getString(R.string.db_sync_status), sync.getString(R.string.database_contact), ok) + "\n"
				+ String.format(sync.getString(R.string.db_sync_status), sync.getString(R.string.database_sms), ok),
				text(sync, R.id.db_sync_status));

		sync.findViewById(R.id.sync_result_details).performClick();
		SyncHistoryActivity history = mHost.follow(SyncHistoryActivity.class, 5000);
		assertNotNull(history);
		assertEquals(ok, text(history, R.id.history_status));
	}
}
