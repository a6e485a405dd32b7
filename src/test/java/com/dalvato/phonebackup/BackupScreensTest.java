package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.service.sync.PhoneWithServer;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupScreensTest {

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer();
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	private static String text(android.app.Activity a_Screen, int a_Id) {
		return ((TextView) a_Screen.findViewById(a_Id)).getText().toString();
	}

	@Test
	public void backupFromTheMainMenuShowsItsResultAndItsHistory() throws Exception {
		// the app starts its service itself; its account is then pointed at the server
		mPhone.host.launch();
		mPhone.host.runStartedServices();
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(mPhone.context, 0);
		account.Username = PhoneWithServer.LOGIN;
		account.Password = PhoneWithServer.PASSWORD;
		account.SyncServerUrl = mPhone.server.getUrl();
		account.SyncServerUrlWifi = mPhone.server.getUrl();
		account.save(mPhone.context);

		PhoneBackupActivity menu = mPhone.host.follow(PhoneBackupActivity.class, 20000);
		ListView list = menu.getListView();
		assertEquals(Integer.valueOf(R.string.main_backup), list.getChildAt(0).getTag());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// past the account check, the databases to back up: contacts and SMS are selected
		DbSelectionActivity databases = mPhone.host.follow(DbSelectionActivity.class, 5000);
		databases.findViewById(R.id.button_positive).performClick();

		SyncActivity sync = mPhone.host.follow(SyncActivity.class, 5000);
		for (int i = 0; i < 300 && !sync.getString(R.string.button_done).equals(text(sync, R.id.stop_sync)); i++)
			mPhone.host.pass(100);
		assertEquals(sync.getString(R.string.backup_success), text(sync, R.id.sync_result));
		String ok = sync.getString(R.string.history_status_ok);
		assertEquals(String.format(sync.getString(R.string.db_sync_status), sync.getString(R.string.database_contact), ok) + "\n"
				+ String.format(sync.getString(R.string.db_sync_status), sync.getString(R.string.database_sms), ok),
				text(sync, R.id.db_sync_status));

		sync.findViewById(R.id.sync_result_details).performClick();
		SyncHistoryActivity history = mPhone.host.follow(SyncHistoryActivity.class, 5000);
		assertNotNull(history);
		assertEquals(ok, text(history, R.id.history_status));
	}
}
