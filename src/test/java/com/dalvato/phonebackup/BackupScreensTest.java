package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessTest;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.sync.PhoneWithServer;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackupServer;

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

	/** The app launched, its service started and its account pointed at the server: the main menu. */
	private PhoneBackupActivity menu() throws Exception {
		mPhone.host.launch();
		mPhone.host.runStartedServices();
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(mPhone.context, 0);
		account.Username = PhoneWithServer.LOGIN;
		account.Password = PhoneWithServer.PASSWORD;
		account.SyncServerUrl = mPhone.server.getUrl();
		account.SyncServerUrlWifi = mPhone.server.getUrl();
		account.save(mPhone.context);
		return mPhone.host.follow(PhoneBackupActivity.class, 20000);
	}

	/** The menu's row of that text clicked. */
	private static void click(PhoneBackupActivity a_Menu, int a_Row) {
		ListView list = a_Menu.getListView();
		for (int i = 0; i < list.getChildCount(); i++)
			if (Integer.valueOf(a_Row).equals(list.getChildAt(i).getTag()))
				list.performItemClick(list.getChildAt(i), i, i);
	}

	/** The menu's row of that text clicked, past the account check: its selection of databases. */
	private DbSelectionActivity select(PhoneBackupActivity a_Menu, int a_Row) throws Exception {
		click(a_Menu, a_Row);
		return mPhone.host.follow(DbSelectionActivity.class, 5000);
	}

	/** The account's password, as saved before. */
	private void savePassword(String a_Password) {
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(mPhone.context, 0);
		account.Password = a_Password;
		account.save(mPhone.context);
	}

	/** The selection saved: the sync screen, once its sync is done. */
	private SyncActivity sync(DbSelectionActivity a_Databases) throws Exception {
		a_Databases.findViewById(R.id.button_positive).performClick();
		SyncActivity sync = mPhone.host.follow(SyncActivity.class, 5000);
		for (int i = 0; i < 300 && !sync.getString(R.string.button_done).equals(text(sync, R.id.stop_sync)); i++)
			mPhone.host.pass(100);
		return sync;
	}

	/** A contact of the app's account, as the phone's contacts screen saves it. */
	private long addContact(String a_Given, String a_Family, String a_Number) {
		ContentValues name = new ContentValues();
		name.put(StructuredName.GIVEN_NAME, a_Given);
		name.put(StructuredName.FAMILY_NAME, a_Family);
		return ContactAccessTest.addPhoneContact(mPhone.context, AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE, name, a_Number);
	}

	/** The names of the phone's contacts, sorted. */
	private List<String> phoneContacts() {
		List<String> names = new ArrayList<String>();
		Cursor c = mPhone.context.getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME },
				null, null, Contacts.DISPLAY_NAME);
		while (c.moveToNext())
			names.add(c.getString(0));
		c.close();
		return names;
	}

	@Test
	public void backupFromTheMainMenuShowsItsResultAndItsHistory() throws Exception {
		// past the account check, the databases to back up: contacts and SMS are selected
		SyncActivity sync = sync(select(menu(), R.string.main_backup));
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

	@Test
	public void contactsAloneAreBackedUpThroughAndroidsSyncAdapter() throws Exception {
		PhoneBackupActivity menu = menu();
		addContact("Ann", "Lee", "0612345678");
		DbSelectionActivity databases = select(menu, R.string.main_backup);
		// the SMS unchecked: the contacts' sync is asked of Android, which runs the app's sync adapter
		ListView list = (ListView) databases.findViewById(R.id.database_selection_list);
		list.performItemClick(list.getChildAt(1), 1, 1);

		SyncActivity sync = sync(databases);
		assertEquals(sync.getString(R.string.backup_success), text(sync, R.id.sync_result));
		List<BackupServer.Item> items = mPhone.server.getItems(PhoneWithServer.LOGIN, "./Address");
		assertEquals(1, items.size());
		assertTrue(new String(items.get(0).data).contains("0612345678"));
	}

	@Test
	public void restoreFromTheMenuBringsBackEachContactOfTheServerOnce() throws Exception {
		PhoneBackupActivity menu = menu();
		long ann = addContact("Ann", "Lee", "0612345678");
		long bob = addContact("Bob", "Ray", "0698765432");
		addContact("Cid", "Roe", "0611111111");
		assertTrue(mPhone.sync(2, 202).getBooleanExtra(SyncManager.SYNC_OK, false));
		// on the phone, one deleted and another's number changed
		mPhone.context.getContentResolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, ann), null, null);
		ContentValues number = new ContentValues();
		number.put(Phone.NUMBER, "0622222222");
		mPhone.context.getContentResolver().update(Data.CONTENT_URI, number, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { String.valueOf(bob), Phone.CONTENT_ITEM_TYPE });

		// the contacts are selected for a restore
		SyncActivity sync = sync(select(menu, R.string.main_restore));
		assertEquals(sync.getString(R.string.restore_success), text(sync, R.id.sync_result));
		assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Cid Roe"), phoneContacts());
	}

	@Test
	public void aWrongPasswordShowsOnePopupWhoseOkOpensTheAccountScreen() throws Exception {
		PhoneBackupActivity menu = menu();
		savePassword("wrong");
		select(menu, R.string.main_backup).findViewById(R.id.button_positive).performClick();

		PopupActivity popup = mPhone.host.follow(PopupActivity.class, 20000);
		assertEquals(popup.getString(R.string.popup_account_error), text(popup, R.id.popup_text));
		popup.findViewById(R.id.button_positive).performClick();
		// no other popup is left in front of it
		assertNotNull(mPhone.host.follow(SettingsAccountActivity.class, 5000));
	}

	@Test
	public void aPasswordMendedFromTheSignInNotificationStaysAndTheNextBackupCompletes() throws Exception {
		PhoneBackupActivity menu = menu();
		savePassword("wrong");
		click(menu, R.string.main_settings);
		mPhone.host.follow(SettingsActivity.class, 5000).findViewById(R.id.account).performClick();
		SettingsAccountActivity open = mPhone.host.follow(SettingsAccountActivity.class, 5000);
		assertEquals(8209, mPhone.sync(2, 202).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));

		// the notification opens an account screen of its own, which returns its result to no one
		mPhone.notification(R.string.app_name).contentIntent.send();
		SettingsAccountActivity signIn = mPhone.host.follow(SettingsAccountActivity.class, 5000);
		assertNotSame(open, signIn);
		((EditText) signIn.findViewById(R.id.account_password)).setText(PhoneWithServer.PASSWORD);
		signIn.findViewById(R.id.button_positive).performClick();
		assertSame(open, mPhone.host.follow(SettingsAccountActivity.class, 5000));
		assertEquals(PhoneWithServer.PASSWORD, TVoxSyncAccount.getDefault(mPhone.context, 0).Password);

		assertTrue(mPhone.sync(2, 202).getBooleanExtra(SyncManager.SYNC_OK, false));
	}
}
