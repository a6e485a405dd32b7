package com.dalvato.contact;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.io.Serializable;

/**
 * Identifies a device contact: the aggregated contact, one of its raw contacts and its lookup key.
 * An id of -1 means none; a handle with neither id is empty.
 */
public class ContactHandle implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Aggregated contact id */
	public long ContactId = -1L;

	/** Raw contact id */
	public long RawContactId = -1L;

	/** Lookup key of the contact */
	public String LookupKey = null;

	/** Context used to load the missing ids */
	private transient Context mContext = null;

	public ContactHandle() {
	}

	public ContactHandle(long a_ContactId, long a_RawContactId, String a_LookupKey) {
		ContactId = a_ContactId;
		RawContactId = a_RawContactId;
		LookupKey = a_LookupKey;
	}

	public boolean isEmpty() {
		return ContactId <= 0 && RawContactId <= 0;
	}

	/**
	 * Binds the handle to a context; with a_bLoad the contact id and lookup key are read from the
	 * contacts provider when missing.
	 */
	public void setContext(Context a_Context, boolean a_bLoad) {
		mContext = a_Context;
		if (a_bLoad && mContext != null && !isEmpty()) {
			if (ContactId <= 0) {
				Cursor c = mContext.getContentResolver().query(
						ContentUris.withAppendedId(RawContacts.CONTENT_URI, RawContactId),
						new String[] { RawContacts.CONTACT_ID }, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						ContactId = c.getLong(0);
					}
					c.close();
				}
			}
			if (LookupKey == null && ContactId > 0) {
				Cursor c = mContext.getContentResolver().query(getContactBasedUri(),
						new String[] { Contacts.LOOKUP_KEY }, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						LookupKey = c.getString(0);
					}
					c.close();
				}
			}
		}
	}

	/** Uri of the aggregated contact, the contacts table when there is none */
	public Uri getContactBasedUri() {
		return ContactId > 0 ? ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactId) : Contacts.CONTENT_URI;
	}

	/** Uri of the raw contact when known, else of the contact */
	public Uri getUri() {
		return RawContactId > 0 ? ContentUris.withAppendedId(RawContacts.CONTENT_URI, RawContactId) : getContactBasedUri();
	}

	@Override
	public String toString() {
		return "ContactHandle [ContactId=" + ContactId + ", RawContactId=" + RawContactId + ", LookupKey=" + LookupKey + "]";
	}
}
