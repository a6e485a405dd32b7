package com.dalvato.service.sync;

import static host.AndroidHost.IMEI;
import static com.dalvato.service.sync.PhoneWithServer.LOGIN;
import static com.dalvato.service.sync.PhoneWithServer.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.app.service.BackupService;
import com.dalvato.contact.ContactAccessTest;
import com.dalvato.sync.client.engine.engineclient.BLastSyncInfos;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.BackupServer;

/**
 * Backup and restore of contacts through SyncManager's start-sync path, against the backup server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSessionTest {

	private static final String CONTACTS = "./Address";

	private final Context mContext = RuntimeEnvironment.getApplication();

	private PhoneWithServer mPhone;

	private SyncManager mSyncManager;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer();
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	/** The service with the account pointed at the server stand-in, as the settings screen leaves it */
	private void startService(String a_Password) {
		startService(a_Password, mPhone.server.getUrl());
	}

	private void startService(String a_Password, String a_Url) {
		new TVoxSyncAccount(LOGIN, a_Password, a_Url, a_Url, CONTACTS, false, true, false).create(mContext);
		mContext.startService(new Intent(mContext, BackupService.class));
		mPhone.host.runStartedServices();
		mPhone.service = (BackupService) mPhone.host.getService(BackupService.class);
		mSyncManager = (SyncManager) mPhone.component("SyncManager");
	}

	/** Runs a manual sync of the contacts and gives the result the service broadcasts */
	private int sync(int a_Mode) {
		return sync(a_Mode, false);
	}

	private int sync(int a_Mode, boolean a_Resume) {
		return sync(new int[] { 2 }, new int[] { a_Mode }, a_Resume);
	}

	private int sync(int[] a_Dbs, int[] a_Modes, boolean a_Resume) {
		final List<Integer> results = new ArrayList<Integer>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				results.add(a_Intent.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
			}
		};
		mContext.registerReceiver(receiver, new IntentFilter(SyncManager.ACTION_SYNC_TERMINATED));
		mSyncManager.startSync(new Intent(SyncManager.ACTION_START_SYNC)
				.putExtra(SyncManager.SYNC_SERVICE_DATABASES, a_Dbs)
				.putExtra(SyncManager.SYNC_MODES, a_Modes)
				.putExtra(SyncManager.SYNC_TYPE, SyncManager.SYNC_TYPE_MANUAL)
				.putExtra(SyncManager.SYNC_SERVICE_RESUME, a_Resume));
		shadowOf(Looper.getMainLooper()).idle();
		mContext.unregisterReceiver(receiver);
		assertEquals(1, results.size());
		return results.get(0);
	}

	/**
	 * SyncManager's launcher made again as SyncManager makes it, with MD5 authentication
	 * (EnableAuthMD5) or another listener of the progress
	 */
	private BSyncLauncher relaunch(boolean a_Md5, BSyncLauncher.ISyncLauncherEvent a_Event) {
		BSyncLauncher launcher = new BSyncLauncher(mContext, a_Md5, "phonebackup", "en", 2,
				(IConnectorFactory) ReflectionHelpers.getField(mSyncManager, "mConnectorFactory"), a_Event, false, 60000);
		launcher.getSyncInfos().setHttpParams(mSyncManager.mRemoteSyncManager.getSyncInfos().getHttpParams());
		mSyncManager.mRemoteSyncManager = launcher;
		return launcher;
	}

	private BLastSyncInfos lastSync() {
		return mSyncManager.mRemoteSyncManager.getSyncInfos().getLastSyncInfos();
	}

	/** The last sync of the contacts sent and received no item */
	private void assertNothingExchanged() throws Exception {
		for (int[] row : lastSync().getLastSyncResults(2)) {
			for (int count : row) {
				assertEquals(0, count);
			}
		}
	}

	/** A contact of the address book the app syncs: its own account's */
	private void addContact(String a_Family, String a_Given, String a_Phone) {
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(mContext, TVoxSyncAccount.TYPE_ANDROID_ACCOUNT);
		ContentValues name = new ContentValues();
		name.put(StructuredName.FAMILY_NAME, a_Family);
		name.put(StructuredName.GIVEN_NAME, a_Given);
		ContactAccessTest.addPhoneContact(mContext, account.Username, account.Label, name, a_Phone);
	}

	/** The phone's contacts as "family given number", sorted */
	private List<String> phoneContacts() {
		List<String> contacts = new ArrayList<String>();
		Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI,
				new String[] { Data.RAW_CONTACT_ID, StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME },
				Data.MIMETYPE + "=?", new String[] { StructuredName.CONTENT_ITEM_TYPE }, StructuredName.FAMILY_NAME);
		while (c.moveToNext()) {
			Cursor p = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Phone.NUMBER },
					Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
					new String[] { c.getString(0), Phone.CONTENT_ITEM_TYPE }, null);
			String number = p.moveToFirst() ? p.getString(0) : null;
			p.close();
			contacts.add(c.getString(1) + " " + c.getString(2) + " " + number);
		}
		c.close();
		return contacts;
	}

	private List<String> serverVCards() {
		List<String> vcards = new ArrayList<String>();
		for (BackupServer.Item item : mPhone.server.getItems(LOGIN, CONTACTS)) {
			vcards.add(new String(item.data));
		}
		return vcards;
	}

	@Test
	public void backupOfTwoContactsEndsWithOkAndTheServerHoldsTwoVCards() {
		startService(PASSWORD);
		addContact("Doe", "John", "0612345678");
		addContact("Roe", "Jane", "0698765432");

		assertEquals(CLIENTENUM.RetCode.OK, sync(202));

		List<String> vcards = serverVCards();
		assertEquals(2, vcards.size());
		assertTrue(vcards.get(0), vcards.get(0).startsWith("BEGIN:VCARD") && vcards.get(0).contains("N:Doe;John"));
		assertTrue(vcards.get(1), vcards.get(1).contains("N:Roe;Jane") && vcards.get(1).contains("0698765432"));
		// both taken by the server as added
		assertEquals(2, lastSync().getLastDatabase(0).ResultsValues[CLIENTENUM.Results.SERVER_OK][CLIENTENUM.Results.ADDED]);
	}

	@Test
	public void backupGoesOnPastAContactWithNothingToSend() throws Exception {
		startService(PASSWORD);
		addContact("Doe", "John", "0612345678");
		// a contact saved empty, between the two others
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(mContext, TVoxSyncAccount.TYPE_ANDROID_ACCOUNT);
		ContentValues empty = new ContentValues();
		empty.put(RawContacts.ACCOUNT_NAME, account.Username);
		empty.put(RawContacts.ACCOUNT_TYPE, account.Label);
		mContext.getContentResolver().insert(RawContacts.CONTENT_URI, empty);
		addContact("Roe", "Jane", "0698765432");

		assertEquals(CLIENTENUM.RetCode.OK, sync(202));

		List<String> vcards = serverVCards();
		assertEquals(2, vcards.size());
		assertTrue(vcards.get(1), vcards.get(1).contains("N:Roe;Jane"));
	}

	@Test
	public void secondBackupWithNoChangeSendsNoItem() throws Exception {
		startService(PASSWORD);
		addContact("Doe", "John", "0612345678");
		addContact("Roe", "Jane", "0698765432");
		assertEquals(CLIENTENUM.RetCode.OK, sync(202));
		List<String> first = serverVCards();

		assertEquals(CLIENTENUM.RetCode.OK, sync(202));

		assertNothingExchanged();
		assertEquals(first, serverVCards());
	}

	@Test
	public void databaseThatFailsInASessionLeavesTheOthersStateSaved() throws Exception {
		startService(PASSWORD);
		addContact("Doe", "John", "0612345678");
		// as an operator's alert for all databases asks: the events (2048) have no connector here
		assertTrue(sync(new int[] { 2, 2048 }, new int[] { 202, 202 }, false) != CLIENTENUM.RetCode.OK);
		assertEquals(1, serverVCards().size());

		// the contacts went well: the next backup finds nothing to send
		assertEquals(CLIENTENUM.RetCode.OK, sync(202));
		assertNothingExchanged();
	}

	@Test
	public void wrongPasswordEndsInBadAuthentication() {
		startService("wrong");
		addContact("Doe", "John", "0612345678");

		assertEquals(CLIENTENUM.RetCode.BAD_AUTHENTICATION, sync(202));

		assertEquals(0, serverVCards().size());
		assertEquals(CLIENTENUM.RetCode.BAD_AUTHENTICATION, lastSync().getLastSyncError());
	}

	@Test
	public void restoreIntoAPhoneWithNoContactsBringsTheTwoBack() {
		mPhone.server.putItem(LOGIN, CONTACTS, "text/x-vcard",
				"BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John;;;\r\nTEL;TYPE=CELL:0612345678\r\nEND:VCARD\r\n".getBytes());
		mPhone.server.putItem(LOGIN, CONTACTS, "text/x-vcard",
				"BEGIN:VCARD\r\nVERSION:2.1\r\nN:Roe;Jane;;;\r\nTEL;TYPE=CELL:0698765432\r\nEND:VCARD\r\n".getBytes());
		startService(PASSWORD);

		assertEquals(CLIENTENUM.RetCode.OK, sync(204));

		List<String> contacts = phoneContacts();
		assertEquals(2, contacts.size());
		assertEquals("Doe John 0612345678", contacts.get(0));
		assertEquals("Roe Jane 0698765432", contacts.get(1));
		// the server learnt the phone's id of each through the map
		assertEquals(2, mPhone.server.getMap(LOGIN, IMEI, CONTACTS).size());
	}

	@Test
	public void twoWaySyncBringsEachSidesNewContactToTheOther() {
		startService(PASSWORD);
		addContact("Doe", "John", "0612345678");
		assertEquals(CLIENTENUM.RetCode.OK, sync(202));
		addContact("Roe", "Jane", "0698765432");
		mPhone.server.putItem(LOGIN, CONTACTS, "text/x-vcard",
				"BEGIN:VCARD\r\nVERSION:2.1\r\nN:Poe;Ed;;;\r\nTEL;TYPE=CELL:0611111111\r\nEND:VCARD\r\n".getBytes());

		assertEquals(CLIENTENUM.RetCode.OK, sync(200));

		List<String> contacts = phoneContacts();
		assertEquals(3, contacts.size());
		assertEquals("Poe Ed 0611111111", contacts.get(1));
		assertEquals(3, serverVCards().size());
		assertTrue(serverVCards().get(2), serverVCards().get(2).contains("N:Roe;Jane"));
	}

	@Test
	public void md5AuthenticationTakesTheNonceTheServerGives() {
		startService(PASSWORD);
		addContact("Doe", "John", "0612345678");
		relaunch(true, mSyncManager);

		// the first message has no nonce yet: the server challenges with one, the client answers it
		assertEquals(CLIENTENUM.RetCode.OK, sync(202));
		assertEquals(1, serverVCards().size());
	}

	@Test
	public void changesLargerThanAMessageGoInSeveralMessages() {
		startService(PASSWORD);
		for (int i = 0; i < 120; i++) {
			addContact("Family" + i, "Given" + i, "06000000" + (10 + i % 90));
		}

		assertEquals(CLIENTENUM.RetCode.OK, sync(202));

		assertEquals(120, serverVCards().size());
	}

	@Test
	public void restoreLargerThanAMessageComesInSeveralMessages() {
		for (int i = 0; i < 120; i++) {
			mPhone.server.putItem(LOGIN, CONTACTS, "text/x-vcard", ("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Family" + i + ";Given" + i
					+ ";;;\r\nTEL;TYPE=CELL:0600000000\r\nEND:VCARD\r\n").getBytes());
		}
		startService(PASSWORD);

		assertEquals(CLIENTENUM.RetCode.OK, sync(204));

		assertEquals(120, phoneContacts().size());
		assertEquals(120, mPhone.server.getMap(LOGIN, IMEI, CONTACTS).size());
	}

	@Test
	public void redirectedMessagesFollowTheServer() throws Exception {
		HttpServer redirect = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		redirect.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Location", mPhone.server.getUrl());
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		redirect.start();
		try {
			startService(PASSWORD, "http://" + redirect.getAddress().getHostString() + ":"
					+ redirect.getAddress().getPort() + "/sync");
			addContact("Doe", "John", "0612345678");

			assertEquals(CLIENTENUM.RetCode.OK, sync(202));
			assertEquals(1, serverVCards().size());
		} finally {
			redirect.stop(0);
		}
	}

	@Test
	public void stoppedBackupIsKeptAndResumedByTheNextStart() {
		startService(PASSWORD);
		addContact("Doe", "John", "0612345678");
		addContact("Roe", "Jane", "0698765432");
		final BSyncLauncher[] launcher = new BSyncLauncher[1];
		launcher[0] = relaunch(false, new BSyncLauncher.ISyncLauncherEvent() {
			public boolean event(int a_State, int a_DbId, String a_Display, long a_SendBytes, long a_TotalBytes,
					long a_SendItem, long a_TotalItem) {
				if (a_State == CLIENTENUM.SyncState.SENDING_ITEMS) {
					// the user stops the backup as its first contact goes
					launcher[0].stopSync(false, true);
				}
				return mSyncManager.event(a_State, a_DbId, a_Display, a_SendBytes, a_TotalBytes, a_SendItem, a_TotalItem);
			}
		});

		assertEquals(CLIENTENUM.RetCode.STOPPED, sync(202));
		assertTrue(SyncLauncher.isSuspended());

		relaunch(false, mSyncManager);
		assertEquals(CLIENTENUM.RetCode.OK, sync(202, true));

		assertEquals("TRUE", mPhone.server.getLastHeaders().get("x-vox-resume"));
		assertEquals(2, serverVCards().size());
		assertFalse(SyncLauncher.isSuspended());
	}
}
