package com.dalvato.sync.client.ab_provider.pim20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.PhoneWithServer;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Android's account authenticator and contacts sync adapter, bound from the app's service. */
@RunWith(RobolectricTestRunner.class)
public class BSyncAdapterTest {

	private PhoneWithServer mPhone;

	private final Account mAccount = new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE);

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer().startService();
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	@Test
	public void syncRequestOfAndroidForTheAccountTheServiceAddedReachesTheSyncManager() throws Exception {
		// the service added its account when it started, syncable and synced automatically
		assertEquals(1, AccountManager.get(mPhone.context).getAccountsByType(AppConfig.SYNC_ACCOUNT_TYPE).length);
		assertEquals(1, ContentResolver.getIsSyncable(mAccount, ContactsContract.AUTHORITY));
		assertTrue(ContentResolver.getSyncAutomatically(mAccount, ContactsContract.AUTHORITY));

		// the user asks Android for a sync of the account's contacts
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		ContentResolver.requestSync(mAccount, ContactsContract.AUTHORITY, extras);
		List<Intent> terminated = mPhone.record(SyncManager.ACTION_SYNC_TERMINATED);

		Intent result = mPhone.waitFor(terminated, 60000);
		assertArrayEquals(new int[] { 2 }, result.getIntArrayExtra(SyncManager.SYNC_DBS));
		assertArrayEquals(new int[] { 200 }, result.getIntArrayExtra(SyncManager.SYNC_MODES));
		assertEquals(SyncManager.SYNC_TYPE_CLIENT_ALERT, result.getIntExtra(SyncManager.SYNC_TYPE, -1));
		assertTrue(result.getBooleanExtra(SyncManager.SYNC_OK, false));
	}

	@Test
	public void removedAccountIsAddedAgainFromAndroidsSettingsThroughTheLoginScreen() throws Exception {
		AccountManager accounts = AccountManager.get(mPhone.context);
		accounts.removeAccountExplicitly(mAccount);
		mPhone.host.pass(200);
		// without its account the app starts over
		assertTrue(PreferencesManager.getBoolean(mPhone.context, PreferencesManager.PREFS_NAME, "firstLaunch", false));

		// Android asks the app's authenticator, then opens the screen it answers
		shadowOf((Application) mPhone.context).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		final List<Bundle> answers = new ArrayList<Bundle>();
		IAccountAuthenticator.Stub.asInterface(mPhone.host.bind("android.accounts.AccountAuthenticator")).addAccount(
				new IAccountAuthenticatorResponse.Stub() {
					@Override
					public void onResult(Bundle a_Result) {
						answers.add(a_Result);
					}

					@Override
					public void onRequestContinued() {
					}

					@Override
					public void onError(int a_Code, String a_Message) {
					}
				}, AppConfig.SYNC_ACCOUNT_TYPE, null, null, new Bundle());
		Activity login = mPhone.host.start((Intent) answers.get(0).getParcelable(AccountManager.KEY_INTENT));
		for (int i = 0; i < 50 && !login.isFinishing(); i++) {
			mPhone.host.pass(100);
		}

		assertTrue(login.isFinishing());
		assertEquals(1, accounts.getAccountsByType(AppConfig.SYNC_ACCOUNT_TYPE).length);
		assertEquals(1, ContentResolver.getIsSyncable(mAccount, ContactsContract.AUTHORITY));
		assertTrue(ContentResolver.getSyncAutomatically(mAccount, ContactsContract.AUTHORITY));
	}
}
