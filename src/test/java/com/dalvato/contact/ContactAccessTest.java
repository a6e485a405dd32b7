package com.dalvato.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class ContactAccessTest {

	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
	}

	/** A contact of the phone, as the contacts application saves it */
	public static long addPhoneContact(Context a_Context, String a_AccountName, String a_AccountType, String a_Name, String a_Number) {
		ContentValues name = new ContentValues();
		name.put(StructuredName.DISPLAY_NAME, a_Name);
		return addPhoneContact(a_Context, a_AccountName, a_AccountType, name, a_Number);
	}

	/** A contact of the account with the given name fields and a mobile number; returns its raw contact id. */
	public static long addPhoneContact(Context a_Context, String a_AccountName, String a_AccountType, ContentValues a_Name, String a_Number) {
		ContentValues raw = new ContentValues();
		raw.put(RawContacts.ACCOUNT_NAME, a_AccountName);
		raw.put(RawContacts.ACCOUNT_TYPE, a_AccountType);
		long rawId = ContentUris.parseId(a_Context.getContentResolver().insert(RawContacts.CONTENT_URI, raw));
		ContentValues name = new ContentValues(a_Name);
		name.put(Data.RAW_CONTACT_ID, rawId);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		a_Context.getContentResolver().insert(Data.CONTENT_URI, name);
		ContentValues phone = new ContentValues();
		phone.put(Data.RAW_CONTACT_ID, rawId);
		phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Phone.NUMBER, a_Number);
		phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
		a_Context.getContentResolver().insert(Data.CONTENT_URI, phone);
		return rawId;
	}

	@Test
	public void phoneNumberFindsItsContactAndUnknownNumberGivesEmptyHandle() {
		addPhoneContact(mContext, null, null, "Ann Lee", "06 12 34 56 78");
		long bobRaw = addPhoneContact(mContext, null, null, "Bob Ray", "+33 6 98 76 54 32");

		ContactAccess access = ContactAccessFactory.create(mContext);
		ContactHandle bob = access.getContactHandleWithPhoneNumber("0698765432");
		assertEquals(bobRaw, bob.RawContactId);
		assertEquals("Bob Ray", access.getName(bob));

		ContactHandle unknown = access.getContactHandleWithPhoneNumber("0611111111");
		assertTrue(unknown.isEmpty());
		assertEquals(-1L, unknown.ContactId);
	}
}
