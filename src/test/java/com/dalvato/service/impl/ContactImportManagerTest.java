package com.dalvato.service.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccount20;
import com.dalvato.account.ContactAccountAccess20;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.BackupService;
import com.dalvato.contact.ContactAccessTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import host.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class ContactImportManagerTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/** A phone with a Google account holding one contact, which the user chose to import from. */
	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		shadowOf(AccountManager.get(mContext)).addAccount(new Account("ann@example.com", "com.google"));
		shadowOf(AccountManager.get(mContext)).addAccount(new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE));
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
				new SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true) });
		ContactAccessTest.addPhoneContact(mContext, "ann@example.com", "com.google", "Bob Ray", "0698765432");
		new ContactAccountAccess20(mContext).serialize(new ContactAccount[] {
				new ContactAccount20(mContext, "ann@example.com", "com.google", false) });
	}

	@Test
	public void importCopiesTheSelectedAccountsContactsIntoTheSyncAccount() throws Exception {
		ContactAccessTest.addPhoneContact(mContext, AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE, "Old Copy", "0600000000");
		Robolectric.buildService(BackupService.class).create();

		ContactImportManager.startServiceAndImport(mContext);
		for (int i = 0; i < 500 && ContactImportManager.getProcessStatus(mContext) != ContactImportManager.PROCESS_STATUS_DONE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		Cursor copies = mContext.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
				RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=0", new String[] { AppConfig.SYNC_ACCOUNT_TYPE }, null);
		assertEquals(1, copies.getCount());
		copies.moveToFirst();
		assertEquals("Bob Ray", copies.getString(0));
		assertEquals("0698765432", copies.getString(1));
		copies.close();
	}
}
