package com.dalvato.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactAccessTest;
import com.dalvato.widget.BContactAccountChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import host.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class ContactAccountsTest {

	private Activity mActivity;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		AccountManager accountManager = AccountManager.get(mActivity);
		shadowOf(accountManager).addAccount(new Account("ann@example.com", "com.google"));
		shadowOf(accountManager).addAccount(new Account("ann@work.example", "com.example.exchange"));
		shadowOf(accountManager).addAccount(new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE));
		// the phone's contacts sync adapters (Robolectric has none)
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
				new SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true) });
	}

	@Test
	public void chooserListsTheAccountsWithContactsButNotTheSyncAccount() {
		ContactAccessTest.addPhoneContact(mActivity, "ann@example.com", "com.google", "Bob Ray", "0698765432");
		ContactAccessTest.addPhoneContact(mActivity, AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE, "Bob Ray", "0698765432");

		BContactAccountChooserActivity chooser = new BContactAccountChooserActivity();
		assertTrue(chooser.onCreate(null, mActivity, null, null, true));
		assertEquals(1, chooser.mContactAccounts.size());
		assertEquals("com.google", chooser.mContactAccounts.get(0).type);
	}

	@Test
	public void configEntryWithoutANameLabelsItsDeviceAccountEachTimeTheChooserOpens() {
		ContactAccessTest.addPhoneContact(mActivity, "ann@example.com", "com.google", "Bob Ray", "0698765432");
		// the application's configuration, kept from one opening of the chooser to the next
		ContactAccountParserConfig config = new ContactAccountParserConfig();
		ContactAccount google = ContactAccountFactory.createEmpty(mActivity);
		google.type = "com.google";
		google.displayLabel = "Google";
		config.getContactAccountComponents().add(google);

		for (int i = 0; i < 2; i++) {
			BContactAccountChooserActivity chooser = new BContactAccountChooserActivity();
			assertTrue(chooser.onCreate(null, mActivity, null, config, true));
			assertEquals(1, chooser.mContactAccounts.size());
			assertEquals("ann@example.com", chooser.mContactAccounts.get(0).name);
			assertEquals("Google", chooser.mContactAccounts.get(0).displayLabel);
		}
	}

	@Test
	public void syncAccountContactsAreCountedAndDeletedAtOnceLeavingTheOthers() {
		Context context = mActivity;
		ContactAccessTest.addPhoneContact(context, "ann@example.com", "com.google", "Bob Ray", "0698765432");
		ContactAccessTest.addPhoneContact(context, AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE, "Bob Ray", "0698765432");
		ContactAccessTest.addPhoneContact(context, AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE, "Cy Doe", "0611223344");
		ContactAccount account = ContactAccountFactory.createEmpty();
		account.name = AppConfig.SYNC_ACCOUNT_NAME;
		account.type = AppConfig.SYNC_ACCOUNT_TYPE;

		ContactAccess access = ContactAccessFactory.create(context);
		assertEquals(2, access.getCount(account));
		assertEquals(2, access.deleteAllContacts(account));
		assertEquals(0, access.getCount(account));
		// gone from the provider, not left marked deleted for a sync to send
		Cursor raws = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
		assertEquals(1, raws.getCount());
		raws.close();
		assertEquals(1, access.getCount());
	}
}
