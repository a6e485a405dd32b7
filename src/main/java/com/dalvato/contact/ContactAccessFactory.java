package com.dalvato.contact;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;

/**
 * Creates the contact access of the device and contact handles.
 */
public class ContactAccessFactory {

	/** The contact access of the device (ContactsContract) */
	public static ContactAccess create(Context a_Context) {
		return new ContactAccess20(a_Context);
	}

	/** Handle of a contact and of its raw contact in the first writable account holding one */
	public static ContactHandle create(Context a_Context, long a_ContactId) {
		final ContactHandle handle = create(a_ContactId);
		final ContactAccount account = ContactAccountFactory.createEmpty(a_Context);
		account.loadFirstValidAccountAndUpdateContact(handle);
		handle.setContext(a_Context, true);
		return handle;
	}

	/** Handle of a contact, without its raw contact */
	public static ContactHandle create(long a_ContactId) {
		return new ContactHandle(a_ContactId, -1L, null);
	}

	/**
	 * Handle of a contact, or when a_ContactId is not set, of the contact owning the raw contact
	 * (person) a_PersonId. Empty when the person does not exist.
	 */
	public static ContactHandle create(Context a_Context, long a_ContactId, long a_PersonId) {
		if (a_ContactId > 0) {
			return create(a_Context, a_ContactId);
		}
		final ContactHandle handle = createEmpty();
		final Cursor c = a_Context.getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_PersonId),
				new String[] { RawContacts.CONTACT_ID }, RawContacts.DELETED + "=0", null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				handle.ContactId = c.getLong(0);
				handle.RawContactId = a_PersonId;
				handle.setContext(a_Context, true);
			}
			c.close();
		}
		return handle;
	}

	/** Handle of the raw contact of the contact in the given account, empty when it has none */
	public static ContactHandle create(Context a_Context, long a_ContactId, ContactAccount a_ContactAccount) {
		final ContactHandle handle = createEmpty();
		final Cursor c = a_Context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0 AND " + a_ContactAccount.getQuerySelection(),
				new String[] { String.valueOf(a_ContactId) }, RawContacts._ID);
		if (c != null) {
			if (c.moveToFirst()) {
				handle.ContactId = a_ContactId;
				handle.RawContactId = c.getLong(0);
				handle.setContext(a_Context, true);
			}
			c.close();
		}
		return handle;
	}

	/** A handle of no contact */
	public static ContactHandle createEmpty() {
		return new ContactHandle();
	}
}
