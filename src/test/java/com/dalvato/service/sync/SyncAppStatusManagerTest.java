package com.dalvato.service.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.AuthNeededActivity;
import com.dalvato.contact.ContactAccessTest;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;

/**
 * First use and SIM swap: the SIM gets ready, SyncFirstUseManager asks SyncAppStatusManager for the
 * app status, which a GET to the server gives, and each status leads to its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAppStatusManagerTest {

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer();
		// the app-status setting points at the server
		new SyncProvider.TSettingsServiceInfo(mPhone.server.getAppStatusUrl(), mPhone.server.getAppStatusUrl()).create(mPhone.context);
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	/** The SIM, whose serial the phone could not read yet, gets ready: the system says so. */
	private void simReady(String a_Serial) {
		shadowOf(mPhone.context.getSystemService(TelephonyManager.class)).setSimSerialNumber(a_Serial);
		mPhone.context.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
	}

	private List<String> accountContacts() {
		List<String> names = new ArrayList<String>();
		Cursor c = mPhone.context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME },
				RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=0", new String[] { AppConfig.SYNC_ACCOUNT_TYPE }, Phone.DISPLAY_NAME);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	@Test
	public void firstUseWithTheDeviceNotFoundReplacesTheContactsWithTheSimsAndSyncs() throws Exception {
		PreferencesManager.setBoolean(mPhone.context, PreferencesManager.PREFS_NAME, "firstLaunch", true);
		mPhone.server.setAppStatus(AndroidHost.IMEI, SyncAppStatusManager.APP_STATUS_NOT_FOUND);
		ContactAccessTest.addPhoneContact(mPhone.context, AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE, "Old Copy", "0600000000");
		ContentValues sim = new ContentValues();
		sim.put("tag", "Ann Lee");
		sim.put("number", "0612345678");
		mPhone.context.getContentResolver().insert(Uri.parse("content://icc/adn"), sim);
		mPhone.startService();
		List<Intent> terminated = mPhone.record(SyncManager.ACTION_SYNC_TERMINATED);

		simReady("89330123456789012345");

		// the first sync is of the contacts, through Android's sync adapter
		Intent result = mPhone.waitFor(terminated, 60000);
		assertArrayEquals(new int[] { 2 }, result.getIntArrayExtra(SyncManager.SYNC_DBS));
		assertTrue(result.getBooleanExtra(SyncManager.SYNC_OK, false));
		assertEquals(SyncAppStatusManager.APP_STATUS_NOT_FOUND, PreferencesManager.getInt(mPhone.context, PreferencesManager.PREFS_SRV_NAME, "AppStatus", -1));
		assertFalse(PreferencesManager.getBoolean(mPhone.context, PreferencesManager.PREFS_NAME, "firstLaunch", true));
		List<String> expected = new ArrayList<String>();
		expected.add("Ann Lee");
		assertEquals(expected, accountContacts());
	}

	@Test
	public void simSwapStartsOverAndABlacklistedDeviceStopsSyncingAutomatically() throws Exception {
		// the SIM the app saw last is not the phone's
		PreferencesManager.setString(mPhone.context, PreferencesManager.PREFS_SRV_NAME, PreferencesManager.PREFS_SRV_SIM_NUMBER, "89330000000000000001");
		mPhone.server.setAppStatus(AndroidHost.IMEI, SyncAppStatusManager.APP_STATUS_BLACKLISTED);
		List<Intent> started = mPhone.record(SyncManager.ACTION_SYNC_STARTED);
		mPhone.startService();
		Account account = new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE);

		for (int i = 0; i < 300 && ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY); i++) {
			mPhone.host.pass(100);
		}

		assertFalse(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
		assertEquals(0, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
		assertEquals(SyncAppStatusManager.APP_STATUS_BLACKLISTED, PreferencesManager.getInt(mPhone.context, PreferencesManager.PREFS_SRV_NAME, "AppStatus", -1));
		// the new SIM is the one the app knows now
		assertEquals(AndroidHost.SIM_SERIAL, PreferencesManager.getString(mPhone.context, PreferencesManager.PREFS_SRV_NAME, PreferencesManager.PREFS_SRV_SIM_NUMBER, null));
		mPhone.host.pass(1000);
		assertTrue(started.isEmpty());
	}

	@Test
	public void firstLaunchWithTheSimReadyAndASyncAtFirstUseGetTheStatusAndTokenRenewalIsShown() throws Exception {
		PreferencesManager.setBoolean(mPhone.context, PreferencesManager.PREFS_NAME, "firstLaunch", true);
		mPhone.server.setAppStatus(AndroidHost.IMEI, SyncAppStatusManager.APP_STATUS_RENEW_TOKEN);
		List<Intent> statuses = mPhone.record(SyncAppStatusManager.ACTION_SET_APP_STATUS);

		// the SIM ready as the service starts: the app asks the server for its status
		mPhone.startService();
		assertEquals(SyncAppStatusManager.APP_STATUS_RENEW_TOKEN,
				mPhone.waitFor(statuses, 10000).getIntExtra(SyncAppStatusManager.PARAM_APP_STATUS_CODE, -1));
		statuses.clear();
		List<Intent> refused = mPhone.record(SyncManager.ACTION_SYNC_CANNOT_START);

		mPhone.context.sendBroadcast(PhoneWithServer.startSync(64, 202));

		assertEquals(SyncAppStatusManager.APP_STATUS_RENEW_TOKEN,
				mPhone.waitFor(statuses, 10000).getIntExtra(SyncAppStatusManager.PARAM_APP_STATUS_CODE, -1));
		assertEquals(8228, refused.get(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		Notification renew = null;
		for (int i = 0; i < 100 && renew == null; i++) {
			mPhone.host.pass(100);
			renew = mPhone.notification(0);
		}
		assertEquals(mPhone.context.getString(com.vallevel.phonebackup.R.string.sync_renew_token), renew.tickerText);
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(renew.contentIntent).getSavedIntent().getAction());
	}

	@Test
	public void anExpiredTokenOpensTheAuthenticationScreen() throws Exception {
		PreferencesManager.setBoolean(mPhone.context, PreferencesManager.PREFS_NAME, "firstLaunch", true);
		mPhone.server.setAppStatus(AndroidHost.IMEI, SyncAppStatusManager.APP_STATUS_TOKEN_EXPIRED);
		mPhone.startService();

		mPhone.context.sendBroadcast(PhoneWithServer.startSync(64, 202));

		assertNotNull(mPhone.host.follow(AuthNeededActivity.class, 10000));
	}
}
