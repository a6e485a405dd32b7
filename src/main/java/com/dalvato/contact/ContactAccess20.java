package com.dalvato.contact;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.QuickContact;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.tools.Utils;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Access to the device contacts through ContactsContract (SDK 5 and later). Contacts added without
 * an account go to the default account (ContactAccountFactory.createDefaultAccount()).
 */
public class ContactAccess20 extends ContactAccess {

	private static final String TAG = "ContactAccess20 - ";

	/** Contact field of ContactsContract data rows */
	public static class ContactField20 extends ContactField {
		public ContactField20() {
		}
	}

	/** Data kinds and the mimetype of their rows (both event kinds share one mimetype) */
	private static final int[] DATA_KINDS = { KIND_EMAIL, KIND_POSTAL, KIND_IM, KIND_ORGANIZATION, KIND_PHONE,
			KIND_NOTE, KIND_NICKNAME, KIND_NAME, KIND_PHOTO, KIND_WEBSITE, KIND_BIRTHDAY, KIND_OTHER_EVENT };
	private static final String[] DATA_MIMETYPES = { Email.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE,
			Im.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE,
			Nickname.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE,
			Website.CONTENT_ITEM_TYPE, Event.CONTENT_ITEM_TYPE, Event.CONTENT_ITEM_TYPE };
	/** PIM field of each data kind, to ask an IFields whether the kind is supported */
	private static final int[] PIM_FIELDS = { 103, 100, 1100, 109, 115, 108, 107, 106, 110, 118, 101, 119 };

	/** Kinds whose rows carry a type (data2) and a label (data3) */
	private static final int TYPED_KINDS = KIND_EMAIL | KIND_POSTAL | KIND_IM | KIND_ORGANIZATION | KIND_PHONE
			| KIND_NICKNAME | KIND_WEBSITE | KIND_BIRTHDAY | KIND_OTHER_EVENT;

	/** Columns read to build the fields */
	private static final String[] FIELD_PROJECTION = { Data._ID, Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.IS_PRIMARY,
			Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9,
			Data.DATA15, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE };
	private static final String[] DATA_COLUMNS = { Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
			Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9 };

	/** Name cursor and phone cursor merged by mergeNameAndPhoneCursor */
	private static final String[] NAME_PROJECTION = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.STARRED,
			Contacts.PHOTO_ID };
	private static final String[] PHONE_PROJECTION = { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.STARRED,
			Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone._ID, Phone.PHOTO_ID };

	private static final String[] BYACCOUNT_PROJECTION = { RawContacts.CONTACT_ID, RawContacts._ID };

	private static final String[] BIRTHDAY_PROJECTION = { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.STARRED,
			Event.START_DATE, Data._ID, Data.PHOTO_ID };

	private static final String LIVE = RawContacts.DELETED + "=0";

	public ContactAccess20(Context a_Context) {
		super(a_Context);
	}

	private ContentResolver getResolver() {
		return mContext.getContentResolver();
	}

	/* ------------------------------------------------------------------ */
	/* Handles                                                             */
	/* ------------------------------------------------------------------ */

	/** Contact id of the handle, read from its raw contact when missing */
	private long getContactId(ContactHandle a_Handle) {
		if (a_Handle == null || a_Handle.isEmpty()) {
			return -1L;
		}
		if (a_Handle.ContactId <= 0) {
			a_Handle.setContext(mContext, true);
		}
		return a_Handle.ContactId;
	}

	/** Raw contact of the handle, else the first one of its contact */
	private long getRawContactId(ContactHandle a_Handle) {
		if (a_Handle == null || a_Handle.isEmpty()) {
			return -1L;
		}
		if (a_Handle.RawContactId > 0) {
			return a_Handle.RawContactId;
		}
		final Set<Long> ids = getRawContactIds(a_Handle.ContactId, null);
		return ids.isEmpty() ? -1L : ids.iterator().next();
	}

	/** Live raw contacts of a contact in id order, optionally limited by a raw contacts selection */
	private Set<Long> getRawContactIds(long a_ContactId, String a_Selection) {
		final String selection = RawContacts.CONTACT_ID + "=? AND " + LIVE + (a_Selection != null ? " AND (" + a_Selection + ")" : "");
		return queryIds(RawContacts.CONTENT_URI, RawContacts._ID, selection, new String[] { String.valueOf(a_ContactId) },
				RawContacts._ID);
	}

	/** Handle of a contact and its first live raw contact */
	private ContactHandle createHandle(long a_ContactId, String a_LookupKey) {
		final ContactHandle handle = new ContactHandle(a_ContactId, -1L, a_LookupKey);
		handle.RawContactId = getRawContactId(handle);
		return handle;
	}

	@Override
	public ContactHandle getContactHandleWithPhoneNumber(String a_Phone) {
		ContactHandle handle = ContactAccessFactory.createEmpty();
		if (!TextUtils.isEmpty(a_Phone)) {
			final Cursor c = getResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(a_Phone)),
					new String[] { PhoneLookup._ID, PhoneLookup.LOOKUP_KEY }, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					handle = createHandle(c.getLong(0), c.getString(1));
				}
				c.close();
			}
		}
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getContactHandleWithPhoneNumber " + handle);
		return handle;
	}

	@Override
	public ContactHandle getContactHandleWithIm(String a_ImAddress) {
		ContactHandle handle = ContactAccessFactory.createEmpty();
		final Cursor c = getResolver().query(Data.CONTENT_URI,
				new String[] { Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.LOOKUP_KEY },
				Data.MIMETYPE + "=? AND " + Im.DATA + "=? AND " + LIVE, new String[] { Im.CONTENT_ITEM_TYPE, a_ImAddress }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				handle = new ContactHandle(c.getLong(0), c.getLong(1), c.getString(2));
			}
			c.close();
		}
		return handle;
	}

	/** The contact owning a number that ends with the given digits, null when none does */
	@Override
	public ContactHandle getContactHandleWithPhoneNoPrefix(String a_Phone) {
		final String digits = PhoneNumberUtils.stripSeparators(a_Phone);
		ContactHandle handle = null;
		if (!TextUtils.isEmpty(digits)) {
			final Cursor c = getResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.NUMBER, Phone.CONTACT_ID, Phone.RAW_CONTACT_ID, Phone.LOOKUP_KEY }, LIVE, null, null);
			if (c != null) {
				while (handle == null && c.moveToNext()) {
					final String number = PhoneNumberUtils.stripSeparators(c.getString(0));
					if (number != null && number.endsWith(digits)) {
						handle = new ContactHandle(c.getLong(1), c.getLong(2), c.getString(3));
					}
				}
				c.close();
			}
		}
		return handle;
	}

	/* ------------------------------------------------------------------ */
	/* Fields and data rows                                                */
	/* ------------------------------------------------------------------ */

	private static int indexOfKind(int a_Kind) {
		for (int i = 0; i < DATA_KINDS.length; i++) {
			if (DATA_KINDS[i] == a_Kind) {
				return i;
			}
		}
		return -1;
	}

	/** Kind of a data row, 0 for rows of other mimetypes */
	private static int getKind(String a_MimeType, String a_Type) {
		if (Event.CONTENT_ITEM_TYPE.equals(a_MimeType)) {
			return String.valueOf(Event.TYPE_BIRTHDAY).equals(a_Type) ? KIND_BIRTHDAY : KIND_OTHER_EVENT;
		}
		for (int i = 0; i < DATA_MIMETYPES.length; i++) {
			if (DATA_MIMETYPES[i].equals(a_MimeType)) {
				return DATA_KINDS[i];
			}
		}
		return 0;
	}

	/** Selection of the data rows of one kind */
	private static String kindSelection(int a_Kind, List<String> a_Args) {
		a_Args.add(DATA_MIMETYPES[indexOfKind(a_Kind)]);
		String selection = Data.MIMETYPE + "=?";
		if (a_Kind == KIND_BIRTHDAY) {
			selection += " AND " + Event.TYPE + "=" + Event.TYPE_BIRTHDAY;
		} else if (a_Kind == KIND_OTHER_EVENT) {
			selection += " AND (" + Event.TYPE + " IS NULL OR " + Event.TYPE + "<>" + Event.TYPE_BIRTHDAY + ")";
		}
		return selection;
	}

	private static int parseInt(String a_Value, int a_Default) {
		try {
			return a_Value == null ? a_Default : Integer.parseInt(a_Value);
		} catch (NumberFormatException e) {
			return a_Default;
		}
	}

	/** Field of the current row of a FIELD_PROJECTION cursor */
	private static ContactField readField(Cursor a_Cursor, int a_Kind) {
		final long id = a_Cursor.getLong(0);
		final ContactField field = newField(a_Kind, ContentUris.withAppendedId(Data.CONTENT_URI, id));
		field.Id = id;
		field.RawContactId = a_Cursor.getLong(1);
		field.IsPrimary = a_Cursor.getInt(3) != 0;
		field.Data1 = a_Cursor.getString(4);
		field.Data2 = a_Cursor.getString(5);
		field.Data3 = a_Cursor.getString(6);
		field.Data4 = a_Cursor.getString(7);
		field.Data5 = a_Cursor.getString(8);
		field.Data6 = a_Cursor.getString(9);
		field.Data7 = a_Cursor.getString(10);
		field.Data8 = a_Cursor.getString(11);
		field.Data9 = a_Cursor.getString(12);
		field.Blob = a_Cursor.getBlob(13);
		field.AccountName = a_Cursor.getString(14);
		field.AccountType = a_Cursor.getString(15);
		if ((a_Kind & TYPED_KINDS) != 0) {
			field.Type = parseInt(field.Data2, TYPE_CUSTOM);
			field.Label = field.Data3;
		}
		if (a_Kind == KIND_IM) {
			field.Protocol = parseInt(field.Data5, IM_PROTOCOL_CUSTOM);
		}
		return field;
	}

	/** Data row values of a field, without its raw contact */
	private static ContentValues toDataValues(ContactField a_Field) {
		final ContentValues values = new ContentValues();
		values.put(Data.MIMETYPE, DATA_MIMETYPES[indexOfKind(a_Field.Kind)]);
		values.put(Data.IS_PRIMARY, a_Field.IsPrimary ? 1 : 0);
		final String[] data = { a_Field.Data1, a_Field.Data2, a_Field.Data3, a_Field.Data4, a_Field.Data5,
				a_Field.Data6, a_Field.Data7, a_Field.Data8, a_Field.Data9 };
		for (int i = 0; i < data.length; i++) {
			if (data[i] != null) {
				values.put(DATA_COLUMNS[i], data[i]);
			}
		}
		if ((a_Field.Kind & TYPED_KINDS) != 0) {
			values.put(Data.DATA2, a_Field.Kind == KIND_BIRTHDAY ? Event.TYPE_BIRTHDAY : a_Field.Type);
			if (a_Field.Label != null) {
				values.put(Data.DATA3, a_Field.Label);
			}
		}
		if (a_Field.Kind == KIND_IM) {
			values.put(Im.PROTOCOL, a_Field.Protocol);
		}
		if (a_Field.Blob != null) {
			values.put(Data.DATA15, a_Field.Blob);
		}
		return values;
	}

	private static void copy(ContentValues a_From, String a_Key, ContentValues a_To, String a_Column) {
		if (a_From.containsKey(a_Key)) {
			a_To.put(a_Column, a_From.getAsString(a_Key));
		}
	}

	/** Data row values of one kind from the VALUE_* keys */
	private static ContentValues toDataValues(int a_Kind, ContentValues a_Values) {
		final ContentValues values = new ContentValues();
		values.put(Data.MIMETYPE, DATA_MIMETYPES[indexOfKind(a_Kind)]);
		switch (a_Kind) {
		case KIND_PHONE:
			copy(a_Values, VALUE_PHONE_NUMBER, values, Phone.NUMBER);
			copy(a_Values, VALUE_PHONE_LABEL, values, Phone.LABEL);
			break;
		case KIND_EMAIL:
			copy(a_Values, VALUE_EMAIL_DATA, values, Email.ADDRESS);
			copy(a_Values, VALUE_EMAIL_LABEL, values, Email.LABEL);
			break;
		case KIND_IM:
			copy(a_Values, VALUE_IM_DATA, values, Im.DATA);
			copy(a_Values, VALUE_IM_LABEL, values, Im.LABEL);
			copy(a_Values, VALUE_IM_PROTOCOL, values, Im.PROTOCOL);
			copy(a_Values, VALUE_IM_CUTOM_PROTOCOL, values, Im.CUSTOM_PROTOCOL);
			break;
		case KIND_POSTAL:
			copy(a_Values, VALUE_POSTAL_STREET, values, StructuredPostal.STREET);
			copy(a_Values, VALUE_POSTAL_POBOX, values, StructuredPostal.POBOX);
			copy(a_Values, VALUE_POSTAL_NEIGHBORHOOD, values, StructuredPostal.NEIGHBORHOOD);
			copy(a_Values, VALUE_POSTAL_CITY, values, StructuredPostal.CITY);
			copy(a_Values, VALUE_POSTAL_REGION, values, StructuredPostal.REGION);
			copy(a_Values, VALUE_POSTAL_POSTCODE, values, StructuredPostal.POSTCODE);
			copy(a_Values, VALUE_POSTAL_COUNTRY, values, StructuredPostal.COUNTRY);
			copy(a_Values, VALUE_POSTAL_LABEL, values, StructuredPostal.LABEL);
			break;
		case KIND_ORGANIZATION:
			copy(a_Values, VALUE_ORGANIZATION_COMPANY, values, Organization.COMPANY);
			copy(a_Values, VALUE_ORGANIZATION_TITLE, values, Organization.TITLE);
			copy(a_Values, VALUE_ORGANIZATION_DEPARTMENT, values, Organization.DEPARTMENT);
			copy(a_Values, VALUE_ORGANIZATION_JOB_DESCRIPTION, values, Organization.JOB_DESCRIPTION);
			copy(a_Values, VALUE_ORGANIZATION_SYMBOL, values, Organization.SYMBOL);
			copy(a_Values, VALUE_ORGANIZATION_PHONETIC_NAME, values, Organization.PHONETIC_NAME);
			copy(a_Values, VALUE_ORGANIZATION_OFFICE_LOCATION, values, Organization.OFFICE_LOCATION);
			copy(a_Values, VALUE_ORGANIZATION_LABEL, values, Organization.LABEL);
			break;
		case KIND_WEBSITE:
			copy(a_Values, VALUE_URL, values, Website.URL);
			copy(a_Values, VALUE_WEBSITE_LABEL, values, Website.LABEL);
			break;
		case KIND_BIRTHDAY:
		case KIND_OTHER_EVENT:
			copy(a_Values, VALUE_BIRTHDAY, values, Event.START_DATE);
			copy(a_Values, VALUE_BIRTHDAY_LABEL, values, Event.LABEL);
			break;
		case KIND_NICKNAME:
			copy(a_Values, VALUE_NICKNAME, values, Nickname.NAME);
			break;
		case KIND_NOTE:
			copy(a_Values, VALUE_NOTE, values, Note.NOTE);
			break;
		case KIND_NAME:
			copy(a_Values, VALUE_NAME_FORMATTED_NAME, values, StructuredName.DISPLAY_NAME);
			copy(a_Values, VALUE_NAME_DISPLAY_NAME, values, StructuredName.DISPLAY_NAME);
			copy(a_Values, VALUE_NAME_GIVEN_NAME, values, StructuredName.GIVEN_NAME);
			copy(a_Values, VALUE_NAME_FAMILY_NAME, values, StructuredName.FAMILY_NAME);
			copy(a_Values, VALUE_NAME_MIDDLE_NAME, values, StructuredName.MIDDLE_NAME);
			copy(a_Values, VALUE_NAME_PREFIX, values, StructuredName.PREFIX);
			copy(a_Values, VALUE_NAME_SUFFIX, values, StructuredName.SUFFIX);
			copy(a_Values, VALUE_NAME_PHONETIC_GIVEN_NAME, values, StructuredName.PHONETIC_GIVEN_NAME);
			copy(a_Values, VALUE_NAME_PHONETIC_MIDDLE_NAME, values, StructuredName.PHONETIC_MIDDLE_NAME);
			copy(a_Values, VALUE_NAME_PHONETIC_FAMILY_NAME, values, StructuredName.PHONETIC_FAMILY_NAME);
			break;
		case KIND_PHOTO:
			values.put(Photo.PHOTO, a_Values.getAsByteArray(VALUE_PHOTO));
			break;
		default:
			break;
		}
		if (a_Kind == KIND_BIRTHDAY) {
			values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
		} else if ((a_Kind & TYPED_KINDS) != 0) {
			copy(a_Values, VALUE_CONTACT_ACCESS_TYPE, values, Data.DATA2);
		}
		if (a_Values.containsKey(VALUE_PRIMARY)) {
			values.put(Data.IS_PRIMARY, a_Values.getAsInteger(VALUE_PRIMARY));
		}
		return values;
	}

	/** Data rows of the contact values (name, photo, birthday, nickname, note) and of the kind values */
	private static List<ContentValues> toDataRows(ContentValues a_ContactValues, List<ContentValues> a_KindValues) {
		final List<ContentValues> rows = new ArrayList<ContentValues>();
		if (a_ContactValues != null) {
			for (String key : a_ContactValues.keySet()) {
				if (key.startsWith("NAME_")) {
					rows.add(toDataValues(KIND_NAME, a_ContactValues));
					break;
				}
			}
			if (a_ContactValues.get(VALUE_PHOTO) != null) {
				rows.add(toDataValues(KIND_PHOTO, a_ContactValues));
			}
			if (a_ContactValues.get(VALUE_BIRTHDAY) != null) {
				rows.add(toDataValues(KIND_BIRTHDAY, a_ContactValues));
			}
			if (a_ContactValues.get(VALUE_NICKNAME) != null) {
				rows.add(toDataValues(KIND_NICKNAME, a_ContactValues));
			}
			if (a_ContactValues.get(VALUE_NOTE) != null) {
				rows.add(toDataValues(KIND_NOTE, a_ContactValues));
			}
		}
		if (a_KindValues != null) {
			for (ContentValues values : a_KindValues) {
				final Integer kind = values.getAsInteger(VALUE_KING);
				if (kind != null && indexOfKind(kind) >= 0) {
					rows.add(toDataValues(kind, values));
				}
			}
		}
		return rows;
	}

	/** Values of the raw contact itself */
	private static ContentValues toRawContactValues(ContentValues a_ContactValues) {
		final ContentValues values = new ContentValues();
		if (a_ContactValues != null) {
			if (a_ContactValues.get(VALUE_STARRED) != null) {
				values.put(RawContacts.STARRED, parseInt(a_ContactValues.getAsString(VALUE_STARRED), 0) != 0 ? 1 : 0);
			}
			if (a_ContactValues.get(VALUE_TIMES_CONTACTED) != null) {
				values.put(RawContacts.TIMES_CONTACTED, a_ContactValues.getAsInteger(VALUE_TIMES_CONTACTED));
			}
		}
		return values;
	}

	private static Uri asSyncAdapter(Uri a_Uri, boolean a_bIsNativeSync) {
		return a_bIsNativeSync ? a_Uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : a_Uri;
	}

	private ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> a_Operations) {
		try {
			return getResolver().applyBatch(ContactsContract.AUTHORITY, a_Operations);
		} catch (Exception e) {
			Log.e("PHONEBACKUP", TAG + "applyBatch", e);
			return null;
		}
	}

	private void sendContactBroadcast(String a_Action, ContactHandle a_Handle) {
		final Intent intent = new Intent(a_Action);
		intent.setPackage(mContext.getPackageName());
		if (a_Handle != null) {
			intent.putExtra(EXTRA_CONTACT_HANDLE, a_Handle);
		}
		sendBroadcast(intent);
	}

	/* ------------------------------------------------------------------ */
	/* Add                                                                 */
	/* ------------------------------------------------------------------ */

	@Override
	public List<ContactHandle> add(List<ContentValues> a_ContactValueList, List<List<ContentValues>> a_DataKingValueList) {
		return add(ContactAccountFactory.createDefaultAccount(), a_ContactValueList, a_DataKingValueList, false);
	}

	@Override
	public ContactHandle add(ContentValues a_Values, List<ContentValues> a_DataKingValues) {
		return add(ContactAccountFactory.createDefaultAccount(), a_Values, a_DataKingValues);
	}

	@Override
	public ContactHandle add(ContactAccount a_ContactAccount, ContentValues a_Values, List<ContentValues> a_DataKingValues) {
		return add(a_ContactAccount, a_Values, a_DataKingValues, false, false);
	}

	@Override
	public List<ContactHandle> add(ContactAccount a_ContactAccount, List<ContentValues> a_Values,
			List<List<ContentValues>> a_DataKingValues, boolean a_bByUser) {
		final List<ContactHandle> handles = new ArrayList<ContactHandle>();
		for (int i = 0; i < a_Values.size(); i++) {
			handles.add(add(a_ContactAccount, a_Values.get(i), a_DataKingValues == null ? null : a_DataKingValues.get(i),
					false, a_bByUser));
		}
		return handles;
	}

	/** Inserts a raw contact in the account (none for an empty account) with its data rows */
	@Override
	public ContactHandle add(ContactAccount a_ContactAccount, ContentValues a_Values, List<ContentValues> a_DataKingValues,
			boolean a_bIsNativeSync, boolean a_bByUser) {
		final boolean noAccount = a_ContactAccount == null || a_ContactAccount.isEmpty();
		final ContentValues rawValues = toRawContactValues(a_Values);
		rawValues.put(RawContacts.ACCOUNT_NAME, noAccount ? null : a_ContactAccount.name);
		rawValues.put(RawContacts.ACCOUNT_TYPE, noAccount ? null : a_ContactAccount.type);

		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI, a_bIsNativeSync))
				.withValues(rawValues).build());
		for (ContentValues row : toDataRows(a_Values, a_DataKingValues)) {
			ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI, a_bIsNativeSync))
					.withValues(row).withValueBackReference(Data.RAW_CONTACT_ID, 0).build());
		}
		final ContentProviderResult[] results = applyBatch(ops);
		if (results == null || results.length == 0) {
			return ContactAccessFactory.createEmpty();
		}
		final ContactHandle handle = new ContactHandle(-1L, ContentUris.parseId(results[0].uri), null);
		handle.setContext(mContext, true);
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "add " + handle);
		if (a_bByUser) {
			sendContactBroadcast(ACTION_CREATE_CONTACT, handle);
		}
		return handle;
	}

	@Override
	public Uri addField(ContactHandle a_ContactHandle, ContactField a_Field) {
		final long rawId = a_Field.RawContactId > 0 ? a_Field.RawContactId : getRawContactId(a_ContactHandle);
		if (rawId <= 0 || indexOfKind(a_Field.Kind) < 0) {
			return null;
		}
		final ContentValues values = toDataValues(a_Field);
		values.put(Data.RAW_CONTACT_ID, rawId);
		return getResolver().insert(Data.CONTENT_URI, values);
	}

	/** Adds the fields in one batch; null entries are left out */
	@Override
	public boolean addField(ContactHandle a_ContactHandle, ContactField[] a_Fields) {
		final long handleRawId = getRawContactId(a_ContactHandle);
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (ContactField field : a_Fields) {
			if (field != null && indexOfKind(field.Kind) >= 0) {
				final long rawId = field.RawContactId > 0 ? field.RawContactId : handleRawId;
				if (rawId <= 0) {
					return false;
				}
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(toDataValues(field))
						.withValue(Data.RAW_CONTACT_ID, rawId).build());
			}
		}
		final ContentProviderResult[] results = applyBatch(ops);
		return results != null && results.length == ops.size();
	}

	/* ------------------------------------------------------------------ */
	/* Read fields                                                         */
	/* ------------------------------------------------------------------ */

	/** Fields iterator over a list read at once; next() gives null after the last field */
	private static class FieldsIterator implements ContactFieldsIterator {
		private final List<ContactField> mFields;
		private int mPosition = 0;

		FieldsIterator(List<ContactField> a_Fields) {
			mFields = a_Fields;
		}

		public boolean hasNext() {
			return mPosition < mFields.size();
		}

		public ContactField next() {
			return hasNext() ? mFields.get(mPosition++) : null;
		}

		public int getCount() {
			return mFields.size();
		}

		public void close() {
			mPosition = mFields.size();
		}
	}

	/** Accounts of the list whose sync account id is the given one, all of them for an id below 0 */
	private static ContactAccount[] filterAccounts(ContactAccount[] a_Accounts, int a_AccountId) {
		if (a_AccountId < 0 || a_Accounts == null) {
			return a_Accounts;
		}
		final List<ContactAccount> accounts = new ArrayList<ContactAccount>();
		for (ContactAccount account : a_Accounts) {
			if (account != null && account.syncAccountId == a_AccountId) {
				accounts.add(account);
			}
		}
		return accounts.toArray(new ContactAccount[accounts.size()]);
	}

	/** Raw contacts selection of any of the accounts, null for no account list */
	private static String accountsSelection(ContactAccount[] a_Accounts) {
		if (a_Accounts == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		for (ContactAccount account : a_Accounts) {
			if (account != null) {
				sb.append(sb.length() > 0 ? " OR (" : "(").append(account.getQuerySelection()).append(")");
			}
		}
		return sb.length() > 0 ? sb.toString() : "0";
	}

	/**
	 * Fields of the given kinds of the raw contact a_RawContactId, or of all live raw contacts of the
	 * contact in the accounts (all accounts when a_Accounts is null).
	 */
	private ContactFieldsIterator readFields(long a_ContactId, long a_RawContactId, long a_Kinds, ContactAccount[] a_Accounts) {
		final List<ContactField> fields = new ArrayList<ContactField>();
		final List<String> args = new ArrayList<String>();
		final Set<String> mimeTypes = new LinkedHashSet<String>();
		for (int i = 0; i < DATA_KINDS.length; i++) {
			if ((a_Kinds & DATA_KINDS[i]) != 0) {
				mimeTypes.add(DATA_MIMETYPES[i]);
			}
		}
		if (!mimeTypes.isEmpty() && (a_ContactId > 0 || a_RawContactId > 0)) {
			String selection = inClause(Data.MIMETYPE, mimeTypes, args) + " AND " + LIVE;
			if (a_RawContactId > 0) {
				selection += " AND " + Data.RAW_CONTACT_ID + "=?";
				args.add(String.valueOf(a_RawContactId));
			} else {
				selection += " AND " + Data.CONTACT_ID + "=?";
				args.add(String.valueOf(a_ContactId));
				final String accounts = accountsSelection(a_Accounts);
				if (accounts != null) {
					selection += " AND (" + accounts + ")";
				}
			}
			final Cursor c = getResolver().query(Data.CONTENT_URI, FIELD_PROJECTION, selection,
					args.toArray(new String[args.size()]), Data.RAW_CONTACT_ID + "," + Data._ID);
			if (c != null) {
				while (c.moveToNext()) {
					final int kind = getKind(c.getString(2), c.getString(5));
					if ((a_Kinds & kind) != 0) {
						fields.add(readField(c, kind));
					}
				}
				c.close();
			}
		}
		if ((a_Kinds & (KIND_RINGTONE | KIND_VOICEMAIL)) != 0 && a_ContactId > 0) {
			final Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactId);
			final Cursor c = getResolver().query(uri, new String[] { Contacts.CUSTOM_RINGTONE, Contacts.SEND_TO_VOICEMAIL },
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					if ((a_Kinds & KIND_RINGTONE) != 0 && c.getString(0) != null) {
						final ContactField field = newField(KIND_RINGTONE, uri);
						field.Data1 = c.getString(0);
						fields.add(field);
					}
					if ((a_Kinds & KIND_VOICEMAIL) != 0 && c.getInt(1) != 0) {
						final ContactField field = newField(KIND_VOICEMAIL, uri);
						field.Data1 = "1";
						fields.add(field);
					}
				}
				c.close();
			}
		}
		return new FieldsIterator(fields);
	}

	@Override
	public ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_KindFlags) {
		return getFields(a_ContactHandle, a_KindFlags, -1);
	}

	/**
	 * Fields of the handle's raw contact, or of its whole contact when it has none; an account id of
	 * 0 or more keeps the raw contacts of the saved accounts with that sync account id.
	 */
	@Override
	public ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_KindFlags, int a_AccountId) {
		if (a_AccountId >= 0) {
			return getAllFields(a_ContactHandle, a_KindFlags, a_AccountId, ContactAccountFactory.deserialize(mContext));
		}
		final long contactId = a_ContactHandle == null ? -1L : a_ContactHandle.ContactId;
		final long rawId = a_ContactHandle == null ? -1L : a_ContactHandle.RawContactId;
		return readFields(contactId, rawId, a_KindFlags, null);
	}

	@Override
	public ContactFieldsIterator getAllFields(ContactHandle a_ContactHandle, long a_KindFlags, ContactAccount[] a_Accounts) {
		return getAllFields(a_ContactHandle, a_KindFlags, -1, a_Accounts);
	}

	/** Fields of all raw contacts of the handle's contact in the given accounts (all when null) */
	@Override
	public ContactFieldsIterator getAllFields(ContactHandle a_ContactHandle, long a_KindFlags, int a_AccountId,
			ContactAccount[] a_Accounts) {
		return readFields(getContactId(a_ContactHandle), -1L, a_KindFlags, filterAccounts(a_Accounts, a_AccountId));
	}

	/* ------------------------------------------------------------------ */
	/* Update and delete fields                                            */
	/* ------------------------------------------------------------------ */

	private static boolean isContactUri(Uri a_Uri) {
		return a_Uri != null && !a_Uri.getPathSegments().isEmpty() && "contacts".equals(a_Uri.getPathSegments().get(0));
	}

	/** Contact columns of the ringtone and voicemail kinds */
	private static ContentValues toContactValues(ContactField a_Field) {
		final ContentValues values = new ContentValues();
		if (a_Field.Kind == KIND_RINGTONE) {
			values.put(Contacts.CUSTOM_RINGTONE, a_Field.Data1);
		} else {
			values.put(Contacts.SEND_TO_VOICEMAIL, "1".equals(a_Field.Data1) ? 1 : 0);
		}
		return values;
	}

	/** Updates the first row of the field's kind of its raw contact, adds one when there is none */
	@Override
	public boolean updateFirstField(ContactField a_Field) {
		if (a_Field.RawContactId <= 0 || indexOfKind(a_Field.Kind) < 0) {
			return false;
		}
		final List<String> args = new ArrayList<String>();
		final String selection = kindSelection(a_Field.Kind, args) + " AND " + Data.RAW_CONTACT_ID + "=?";
		args.add(String.valueOf(a_Field.RawContactId));
		long dataId = -1L;
		final Cursor c = getResolver().query(Data.CONTENT_URI, new String[] { Data._ID }, selection,
				args.toArray(new String[args.size()]), Data._ID);
		if (c != null) {
			if (c.moveToFirst()) {
				dataId = c.getLong(0);
			}
			c.close();
		}
		final ContentValues values = toDataValues(a_Field);
		if (dataId > 0) {
			a_Field.FieldUri = ContentUris.withAppendedId(Data.CONTENT_URI, dataId);
			return getResolver().update(a_Field.FieldUri, values, null, null) > 0;
		}
		values.put(Data.RAW_CONTACT_ID, a_Field.RawContactId);
		a_Field.FieldUri = getResolver().insert(Data.CONTENT_URI, values);
		return a_Field.FieldUri != null;
	}

	/**
	 * Updates the row of FieldUri. Ringtone and voicemail are contact columns; a data kind given a
	 * contact Uri updates the first row of that kind of the contact.
	 */
	@Override
	public boolean updateField(ContactField a_Field) {
		if (a_Field.FieldUri == null) {
			return false;
		}
		if (a_Field.Kind == KIND_RINGTONE || a_Field.Kind == KIND_VOICEMAIL) {
			return getResolver().update(a_Field.FieldUri, toContactValues(a_Field), null, null) > 0;
		}
		if (indexOfKind(a_Field.Kind) < 0) {
			return false;
		}
		if (isContactUri(a_Field.FieldUri)) {
			a_Field.RawContactId = getRawContactId(ContactAccessFactory.create(ContentUris.parseId(a_Field.FieldUri)));
			return updateFirstField(a_Field);
		}
		return getResolver().update(a_Field.FieldUri, toDataValues(a_Field), null, null) > 0;
	}

	@Override
	public boolean deleteField(int a_Kind, Uri a_Field) {
		if (a_Kind == KIND_RINGTONE || a_Kind == KIND_VOICEMAIL) {
			final ContactField field = newField(a_Kind, a_Field);
			return getResolver().update(a_Field, toContactValues(field), null, null) > 0;
		}
		return getResolver().delete(a_Field, null, null) > 0;
	}

	/* ------------------------------------------------------------------ */
	/* Update contacts                                                     */
	/* ------------------------------------------------------------------ */

	@Override
	public boolean update(ContactHandle a_ContactHandle, ContentValues a_ContactValues, List<ContentValues> a_DataKingValues,
			boolean a_bByUser) {
		return update(a_ContactHandle, a_ContactValues, a_DataKingValues, false, null, false, a_bByUser);
	}

	/**
	 * Updates the raw contact of the handle. Without merge, the rows of each kind given, and of each
	 * kind the fields support, are replaced; with merge only values not already there are added.
	 */
	@Override
	public boolean update(ContactHandle a_ContactHandle, ContentValues a_ContactValues, List<ContentValues> a_DataKingValues,
			boolean a_bIsNativeSync, IFields a_ContactFields, boolean a_bMerge, boolean a_bByUser) {
		final long rawId = getRawContactId(a_ContactHandle);
		if (rawId <= 0) {
			return false;
		}
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		final ContentValues rawValues = toRawContactValues(a_ContactValues);
		if (rawValues.size() > 0) {
			ops.add(ContentProviderOperation.newUpdate(asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), a_bIsNativeSync))
					.withValues(rawValues).build());
		}
		final List<ContentValues> rows = toDataRows(a_ContactValues, a_DataKingValues);
		int kinds = 0;
		for (ContentValues row : rows) {
			kinds |= getKind(row.getAsString(Data.MIMETYPE), row.getAsString(Data.DATA2));
		}
		final Set<String> existing = new HashSet<String>();
		if (a_bMerge) {
			final Cursor c = getResolver().query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1 },
					Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawId) }, null);
			if (c != null) {
				while (c.moveToNext()) {
					existing.add(c.getString(0) + "\n" + c.getString(1));
				}
				c.close();
			}
		} else {
			for (int i = 0; i < DATA_KINDS.length; i++) {
				if ((kinds & DATA_KINDS[i]) != 0 || (a_ContactFields != null && a_ContactFields.isSupported(PIM_FIELDS[i], 0))) {
					final List<String> args = new ArrayList<String>();
					final String selection = kindSelection(DATA_KINDS[i], args) + " AND " + Data.RAW_CONTACT_ID + "=?";
					args.add(String.valueOf(rawId));
					ops.add(ContentProviderOperation.newDelete(asSyncAdapter(Data.CONTENT_URI, a_bIsNativeSync))
							.withSelection(selection, args.toArray(new String[args.size()])).build());
				}
			}
		}
		for (ContentValues row : rows) {
			if (!existing.contains(row.getAsString(Data.MIMETYPE) + "\n" + row.getAsString(Data.DATA1))) {
				ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI, a_bIsNativeSync))
						.withValues(row).withValue(Data.RAW_CONTACT_ID, rawId).build());
			}
		}
		if (applyBatch(ops) == null) {
			return false;
		}
		if (a_bByUser) {
			sendContactBroadcast(ACTION_UPDATE_CONTACT, a_ContactHandle);
			if ((kinds & KIND_BIRTHDAY) != 0) {
				sendContactBroadcast(ACTION_UPDATE_CONTACT_BIRTHDAY, a_ContactHandle);
			}
		}
		return true;
	}

	/** Updates the contacts with a non empty handle, adds the others */
	@Override
	public List<ContactHandle> updateOrAdd(ContactAccount a_ContactAccount, List<ContactHandle> a_ContactHandles,
			List<ContentValues> a_ContactValues, List<List<ContentValues>> a_DataKingValues, boolean a_bIsNativeSync,
			List<IFields> a_Fields, boolean a_bByUser) {
		final List<ContactHandle> handles = new ArrayList<ContactHandle>();
		for (int i = 0; i < a_ContactValues.size(); i++) {
			final ContactHandle handle = a_ContactHandles == null ? null : a_ContactHandles.get(i);
			final List<ContentValues> data = a_DataKingValues == null ? null : a_DataKingValues.get(i);
			if (handle == null || handle.isEmpty()) {
				handles.add(add(a_ContactAccount, a_ContactValues.get(i), data, a_bIsNativeSync, a_bByUser));
			} else {
				update(handle, a_ContactValues.get(i), data, a_bIsNativeSync, a_Fields == null ? null : a_Fields.get(i),
						false, a_bByUser);
				handles.add(handle);
			}
		}
		return handles;
	}

	/** Makes the ungrouped contacts of the account visible, which holds the handle's raw contact */
	@Override
	public int setAsVisible(ContactHandle a_ContactHandle, ContactAccount a_ContactAccount) {
		if (a_ContactAccount == null || a_ContactAccount.isEmpty() || getRawContactIds(getContactId(a_ContactHandle),
				a_ContactAccount.getQuerySelection().toString()).isEmpty()) {
			return 0;
		}
		final ContentValues values = new ContentValues();
		values.put(Settings.UNGROUPED_VISIBLE, 1);
		final String[] args = { a_ContactAccount.name, a_ContactAccount.type };
		int count = getResolver().update(Settings.CONTENT_URI, values,
				Settings.ACCOUNT_NAME + "=? AND " + Settings.ACCOUNT_TYPE + "=?", args);
		if (count == 0) {
			values.put(Settings.ACCOUNT_NAME, a_ContactAccount.name);
			values.put(Settings.ACCOUNT_TYPE, a_ContactAccount.type);
			count = getResolver().insert(Settings.CONTENT_URI, values) != null ? 1 : 0;
		}
		return count;
	}

	@Override
	public int resetTimesContacted() {
		final ContentValues values = new ContentValues();
		values.put(Contacts.TIMES_CONTACTED, 0);
		return getResolver().update(Contacts.CONTENT_URI, values, Contacts.TIMES_CONTACTED + ">0", null);
	}

	private boolean updateStarred(Uri a_Uri, boolean a_bStarred) {
		final ContentValues values = new ContentValues();
		values.put(Contacts.STARRED, a_bStarred ? 1 : 0);
		return getResolver().update(a_Uri, values, null, null) > 0;
	}

	@Override
	public boolean setContactStarred(ContactHandle a_ContactHandle, boolean a_bSetStarred) {
		final long contactId = getContactId(a_ContactHandle);
		return contactId > 0 && updateStarred(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), a_bSetStarred);
	}

	/** Stars the handle's raw contact only */
	@Override
	public boolean setStarred(ContactHandle a_ContactHandle, boolean a_bStarred) {
		final long rawId = getRawContactId(a_ContactHandle);
		return rawId > 0 && updateStarred(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), a_bStarred);
	}

	/* ------------------------------------------------------------------ */
	/* Delete contacts                                                     */
	/* ------------------------------------------------------------------ */

	@Override
	public int deleteAllContacts(ContactAccount a_ContactAccount) {
		// the application owns the accounts it empties: their raw contacts go at once, and no
		// deletion is left for a sync
		return deleteAllContacts(a_ContactAccount, true, false);
	}

	@Override
	public int deleteAllContacts(ContactAccount a_ContactAccount, boolean a_bIsNativeSync, boolean a_bByUser) {
		final int count = getResolver().delete(asSyncAdapter(RawContacts.CONTENT_URI, a_bIsNativeSync),
				a_ContactAccount.getQuerySelection().toString(), null);
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "deleteAllContacts " + a_ContactAccount.name + " " + count);
		if (a_bByUser && count > 0) {
			sendContactBroadcast(ACTION_DELETE_CONTACT, null);
		}
		return count;
	}

	@Override
	public int delete(ContactHandle a_Handle) {
		return delete(a_Handle, false, false);
	}

	@Override
	public int delete(ContactHandle[] a_Handles) {
		int count = 0;
		for (ContactHandle handle : a_Handles) {
			count += delete(handle);
		}
		return count;
	}

	/** Deletes the handle's raw contact, or all raw contacts of its contact when it has none */
	@Override
	public int delete(ContactHandle a_Handle, boolean a_bIsNativeSync, boolean a_bByUser) {
		if (a_Handle == null || a_Handle.isEmpty()) {
			return 0;
		}
		final int count;
		if (a_Handle.RawContactId > 0) {
			count = getResolver().delete(asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_Handle.RawContactId),
					a_bIsNativeSync), null, null);
		} else {
			count = getResolver().delete(asSyncAdapter(RawContacts.CONTENT_URI, a_bIsNativeSync),
					RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(a_Handle.ContactId) });
		}
		if (a_bByUser && count > 0) {
			sendContactBroadcast(ACTION_DELETE_CONTACT, a_Handle);
		}
		return count;
	}

	/** Deletes the whole contact of the handle */
	@Override
	public int deleteContact(ContactHandle a_Handle) {
		final long contactId = getContactId(a_Handle);
		return contactId > 0 ? getResolver().delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), null, null) : 0;
	}

	@Override
	public void deleteContact(ContactHandle[] a_Handles) {
		for (ContactHandle handle : a_Handles) {
			deleteContact(handle);
		}
	}

	/* ------------------------------------------------------------------ */
	/* Contact state                                                       */
	/* ------------------------------------------------------------------ */

	/** True when the contact has a raw contact in the default account, the one add() writes to */
	@Override
	public boolean isContactExist(ContactHandle a_ContactHandle) {
		final long contactId = getContactId(a_ContactHandle);
		return contactId > 0 && !getRawContactIds(contactId,
				ContactAccountFactory.createDefaultAccount().getQuerySelection().toString()).isEmpty();
	}

	/** Reads one column of the handle's contact */
	private Cursor queryContact(ContactHandle a_ContactHandle, String a_Column) {
		final long contactId = getContactId(a_ContactHandle);
		if (contactId <= 0) {
			return null;
		}
		final Cursor c = getResolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
				new String[] { a_Column }, null, null, null);
		if (c != null && !c.moveToFirst()) {
			c.close();
			return null;
		}
		return c;
	}

	@Override
	public boolean isStarred(ContactHandle a_ContactHandle) {
		final Cursor c = queryContact(a_ContactHandle, Contacts.STARRED);
		boolean starred = false;
		if (c != null) {
			starred = c.getInt(0) != 0;
			c.close();
		}
		return starred;
	}

	@Override
	public boolean hasPhoneNumber(ContactHandle a_ContactHandle) {
		final Cursor c = queryContact(a_ContactHandle, Contacts.HAS_PHONE_NUMBER);
		boolean hasPhone = false;
		if (c != null) {
			hasPhone = c.getInt(0) != 0;
			c.close();
		}
		return hasPhone;
	}

	@Override
	public String getName(ContactHandle a_ContactHandle) {
		final Cursor c = queryContact(a_ContactHandle, Contacts.DISPLAY_NAME);
		String name = null;
		if (c != null) {
			name = c.getString(0);
			c.close();
		}
		return name;
	}

	/**
	 * Hash of the version and star of the handle's raw contacts, which changes with any edit; for
	 * one raw contact the hash BContact.getVersionAndId lists it with
	 */
	@Override
	public int getHashCode(ContactHandle a_ContactHandle) {
		int hash = 0;
		if (a_ContactHandle != null && !a_ContactHandle.isEmpty()) {
			final String selection = a_ContactHandle.RawContactId > 0 ? RawContacts._ID + "=?" : RawContacts.CONTACT_ID + "=?";
			final long id = a_ContactHandle.RawContactId > 0 ? a_ContactHandle.RawContactId : a_ContactHandle.ContactId;
			final Cursor c = getResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.VERSION, RawContacts.STARRED },
					selection + " AND " + LIVE, new String[] { String.valueOf(id) }, RawContacts._ID);
			if (c != null) {
				while (c.moveToNext()) {
					hash = BUtils.combineHash(BUtils.combineHash(hash, c.getInt(0)), c.getInt(1));
				}
				c.close();
			}
		}
		return hash;
	}

	private int count(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_Args) {
		final Cursor c = getResolver().query(a_Uri, a_Projection, a_Selection, a_Args, null);
		int count = 0;
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}

	@Override
	public int getCount() {
		return count(Contacts.CONTENT_URI, new String[] { Contacts._ID }, null, null);
	}

	/** Number of live raw contacts of the account */
	@Override
	public int getCount(ContactAccount a_ContactAccount) {
		return count(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				LIVE + " AND " + a_ContactAccount.getQuerySelection(), null);
	}

	/* ------------------------------------------------------------------ */
	/* Contact lists                                                       */
	/* ------------------------------------------------------------------ */

	/** "column IN (?,...)" of the values, false when there is none */
	private static String inClause(String a_Column, Set<?> a_Values, List<String> a_Args) {
		if (a_Values.isEmpty()) {
			return "0";
		}
		final StringBuilder sb = new StringBuilder(a_Column).append(" IN (");
		for (Object value : a_Values) {
			sb.append(sb.charAt(sb.length() - 1) == '(' ? "?" : ",?");
			a_Args.add(String.valueOf(value));
		}
		return sb.append(")").toString();
	}

	/** Ids of the first column of a query */
	private Set<Long> queryIds(Uri a_Uri, String a_Column, String a_Selection, String[] a_Args, String a_SortOrder) {
		final Set<Long> ids = new LinkedHashSet<Long>();
		final Cursor c = getResolver().query(a_Uri, new String[] { a_Column }, a_Selection, a_Args, a_SortOrder);
		if (c != null) {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
			c.close();
		}
		return ids;
	}

	/** Contacts of the data rows of a mimetype, with an optional data1 value */
	private Set<Long> contactsWithData(String a_MimeType, String a_Data1, String a_Extra) {
		final List<String> args = new ArrayList<String>();
		args.add(a_MimeType);
		String selection = Data.MIMETYPE + "=? AND " + LIVE + (a_Extra != null ? " AND " + a_Extra : "");
		if (a_Data1 != null) {
			selection += " AND " + Data.DATA1 + "=?";
			args.add(a_Data1);
		}
		return queryIds(Data.CONTENT_URI, Data.CONTACT_ID, selection, args.toArray(new String[args.size()]), null);
	}

	/**
	 * Contacts selection of the FILTER_GROUP_* filters; the filters FROM_CONTACT (first contact id),
	 * STARRED (starred above) and USER (group id) take their value from a_FilterArgs in turn.
	 */
	private String filterSelection(int[] a_Filters, String[] a_FilterArgs, List<String> a_Args) {
		final StringBuilder sb = new StringBuilder();
		int arg = 0;
		if (a_Filters != null) {
			for (int filter : a_Filters) {
				String selection = null;
				switch (filter) {
				case FILTER_GROUP_WITH_PHONES:
					selection = Contacts.HAS_PHONE_NUMBER + "=1";
					break;
				case FILTER_GROUP_MY_CONTACTS:
					selection = Contacts.IN_VISIBLE_GROUP + "=1";
					break;
				case FILTER_GROUP_STARRED:
					selection = Contacts.STARRED + ">?";
					a_Args.add(a_FilterArgs != null && arg < a_FilterArgs.length ? a_FilterArgs[arg++] : "0");
					break;
				case FILTER_GROUP_MOST_FREQUENTLY_USED:
					selection = Contacts.TIMES_CONTACTED + ">0";
					break;
				case FILTER_GROUP_FROM_CONTACT:
					selection = Contacts._ID + ">=?";
					a_Args.add(a_FilterArgs != null && arg < a_FilterArgs.length ? a_FilterArgs[arg++] : "0");
					break;
				case FILTER_GROUP_USER:
					selection = inClause(Contacts._ID, contactsWithData(GroupMembership.CONTENT_ITEM_TYPE,
							a_FilterArgs != null && arg < a_FilterArgs.length ? a_FilterArgs[arg++] : null, null), a_Args);
					break;
				case FILTER_BIRTHDAYS:
					selection = inClause(Contacts._ID, contactsWithData(Event.CONTENT_ITEM_TYPE, null,
							Event.TYPE + "=" + Event.TYPE_BIRTHDAY), a_Args);
					break;
				default:
					break;
				}
				if (selection != null) {
					sb.append(sb.length() > 0 ? " AND " : "").append(selection);
				}
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	private static String and(String a_Selection1, String a_Selection2) {
		if (a_Selection1 == null) {
			return a_Selection2;
		}
		return a_Selection2 == null ? a_Selection1 : "(" + a_Selection1 + ") AND (" + a_Selection2 + ")";
	}

	/** Contacts order of the SORT_* values */
	private static String sortOrder(int a_SortOrder) {
		switch (a_SortOrder) {
		case SORT_GROUP_STARRED:
			return Contacts.STARRED + " DESC," + Contacts.DISPLAY_NAME + "," + Contacts._ID;
		case SORT_GROUP_MOST_FREQUENTLY_USED:
			return Contacts.TIMES_CONTACTED + " DESC," + Contacts.DISPLAY_NAME + "," + Contacts._ID;
		default:
			return Contacts.DISPLAY_NAME + "," + Contacts._ID;
		}
	}

	/**
	 * Name and phone list of the contacts of the selection: the sort order and the limit (below 0
	 * for none) choose the contacts, which mergeNameAndPhoneCursor lists by display name, one row
	 * each with its first phone.
	 */
	private Cursor queryNameAndPhone(String a_Selection, List<String> a_Args, int a_SortOrder, int a_Limit) {
		final Set<Long> ids = queryIds(Contacts.CONTENT_URI, Contacts._ID, a_Selection,
				a_Args.toArray(new String[a_Args.size()]), addLimit(sortOrder(a_SortOrder), a_Limit));
		final List<String> args = new ArrayList<String>();
		final Cursor names = getResolver().query(Contacts.CONTENT_URI, NAME_PROJECTION, inClause(Contacts._ID, ids, args),
				args.toArray(new String[args.size()]), Contacts.DISPLAY_NAME + "," + Contacts._ID);
		args.clear();
		final Cursor phones = getResolver().query(Phone.CONTENT_URI, PHONE_PROJECTION, inClause(Phone.CONTACT_ID, ids, args),
				args.toArray(new String[args.size()]), Phone.DISPLAY_NAME + "," + Phone.CONTACT_ID + "," + Phone._ID);
		final MatrixCursor merged = mergeNameAndPhoneCursor(names, phones);
		if (names != null) {
			names.close();
		}
		if (phones != null) {
			phones.close();
		}
		return merged;
	}

	/** Contacts selection of a display name part, null for none */
	private static String nameSelection(String a_FilterValue, List<String> a_Args) {
		if (TextUtils.isEmpty(a_FilterValue)) {
			return null;
		}
		a_Args.add("%" + a_FilterValue + "%");
		return Contacts.DISPLAY_NAME + " LIKE ?";
	}

	/** Contacts selection of the contacts having a raw contact in one of the accounts */
	private String accountsContactsSelection(ContactAccount[] a_Accounts, List<String> a_Args) {
		final String accounts = accountsSelection(a_Accounts);
		if (accounts == null) {
			return null;
		}
		return inClause(Contacts._ID, queryIds(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID,
				LIVE + " AND (" + accounts + ")", null, null), a_Args);
	}

	@Override
	public Cursor queryContactList(String a_FilterValue, int a_Limit) {
		return queryContactList(a_FilterValue, SORT_GROUP_DEFAULT, a_Limit);
	}

	/** Contacts whose name holds the filter value, chosen by sort order and limit */
	@Override
	public Cursor queryContactList(String a_FilterValue, int a_SortOrder, int a_Limit) {
		final List<String> args = new ArrayList<String>();
		return queryNameAndPhone(nameSelection(a_FilterValue, args), args, a_SortOrder, a_Limit);
	}

	@Override
	public Cursor queryContactList(ContactAccount[] a_AccountsToQuery, String a_FilterValue, int a_SortOrder) {
		return queryContactList(a_AccountsToQuery, a_FilterValue, a_SortOrder, -1);
	}

	/** Contacts of the accounts whose name holds the filter value */
	@Override
	public Cursor queryContactList(ContactAccount[] a_AccountsToQuery, String a_FilterValue, int a_SortOrder, int a_Limit) {
		final List<String> args = new ArrayList<String>();
		final String selection = accountsContactsSelection(a_AccountsToQuery, args);
		return queryNameAndPhone(and(selection, nameSelection(a_FilterValue, args)), args, a_SortOrder, a_Limit);
	}

	@Override
	public Cursor queryContactList(int[] a_Filters, String[] a_FilterArgs, int a_SortOrder) {
		return queryContactList(a_Filters, a_FilterArgs, a_SortOrder, -1);
	}

	/** Contacts of the FILTER_GROUP_* filters (see filterSelection) */
	@Override
	public Cursor queryContactList(int[] a_Filters, String[] a_FilterArgs, int a_SortOrder, int a_Limit) {
		final List<String> args = new ArrayList<String>();
		return queryNameAndPhone(filterSelection(a_Filters, a_FilterArgs, args), args, a_SortOrder, a_Limit);
	}

	@Override
	public Cursor queryContactList(int[] a_Filters, String[] a_FilterArgs, String a_FilterValue) {
		final List<String> args = new ArrayList<String>();
		final String selection = filterSelection(a_Filters, a_FilterArgs, args);
		return queryNameAndPhone(and(selection, nameSelection(a_FilterValue, args)), args, SORT_GROUP_DEFAULT, -1);
	}

	/** Contacts whose name holds every word, or whose number holds the digits */
	@Override
	public Cursor getFilteredContactList(ArrayList<char[]> a_WordsToSearchIn, char[] a_NumberToSearchIn) {
		final List<String> args = new ArrayList<String>();
		String selection = null;
		if (a_WordsToSearchIn != null) {
			for (char[] word : a_WordsToSearchIn) {
				selection = and(selection, nameSelection(new String(word), args));
			}
		}
		if (a_NumberToSearchIn != null && a_NumberToSearchIn.length > 0) {
			final Set<Long> ids = queryIds(Phone.CONTENT_URI, Phone.CONTACT_ID, Phone.NUMBER + " LIKE ?",
					new String[] { "%" + new String(a_NumberToSearchIn) + "%" }, null);
			final String numbers = inClause(Contacts._ID, ids, args);
			selection = selection == null ? numbers : "(" + selection + ") OR " + numbers;
		}
		return queryNameAndPhone(selection, args, SORT_GROUP_DEFAULT, -1);
	}

	@Override
	public Cursor queryContactListByAccount(ContactAccount a_Account) {
		return queryContactListByAccount(a_Account, null, null, -1);
	}

	/** Contact id and raw contact id of the live raw contacts of the account, under the filters */
	@Override
	public Cursor queryContactListByAccount(ContactAccount a_Account, int[] a_Filters, String[] a_FilterArgs, int a_Limit) {
		final List<String> args = new ArrayList<String>();
		String selection = LIVE + " AND " + a_Account.getQuerySelection();
		final String filters = filterSelection(a_Filters, a_FilterArgs, args);
		if (filters != null) {
			final Set<Long> ids = queryIds(Contacts.CONTENT_URI, Contacts._ID, filters, args.toArray(new String[args.size()]), null);
			args.clear();
			selection += " AND " + inClause(RawContacts.CONTACT_ID, ids, args);
		}
		return getResolver().query(RawContacts.CONTENT_URI, BYACCOUNT_PROJECTION, selection,
				args.toArray(new String[args.size()]), addLimit(RawContacts.CONTACT_ID + "," + RawContacts._ID, a_Limit));
	}

	/** Contacts named by one of the words of the page, leaving out those already matched */
	@Override
	protected Cursor queryPerfectMatches(Set<Long> a_AlreadyMatchedContacts, String[] a_Words, int a_WordsPageNumber) {
		final List<String> args = new ArrayList<String>();
		final StringBuilder sb = new StringBuilder(Contacts.DISPLAY_NAME + " IN (");
		final int end = Math.min(a_Words.length, (a_WordsPageNumber + 1) * PERFECT_MATCH_PAGE_SIZE);
		for (int i = a_WordsPageNumber * PERFECT_MATCH_PAGE_SIZE; i < end; i++) {
			sb.append(args.isEmpty() ? "?" : ",?");
			args.add(a_Words[i]);
		}
		String selection = args.isEmpty() ? "0" : sb.append(")").toString();
		if (a_AlreadyMatchedContacts != null && !a_AlreadyMatchedContacts.isEmpty()) {
			selection += " AND NOT " + inClause(Contacts._ID, a_AlreadyMatchedContacts, args);
		}
		return getResolver().query(Contacts.CONTENT_URI, NAME_PROJECTION, selection, args.toArray(new String[args.size()]),
				Contacts.DISPLAY_NAME);
	}

	/** Contacts not matched yet, for a partial comparison of their names */
	@Override
	public Cursor queryPartialMatches(Set<Long> a_AlreadyMatchedContacts) {
		final List<String> args = new ArrayList<String>();
		String selection = null;
		if (a_AlreadyMatchedContacts != null && !a_AlreadyMatchedContacts.isEmpty()) {
			selection = "NOT " + inClause(Contacts._ID, a_AlreadyMatchedContacts, args);
		}
		return getResolver().query(Contacts.CONTENT_URI, NAME_PROJECTION, selection, args.toArray(new String[args.size()]),
				Contacts.DISPLAY_NAME);
	}

	/** Phone numbers of the contacts that are not among the comma separated backup phones */
	@Override
	public String[] getUnsubscribedContactPhones(String a_BackupPhones) {
		final String[] backupPhones = TextUtils.isEmpty(a_BackupPhones) ? new String[0] : a_BackupPhones.split(",");
		final Set<String> phones = new LinkedHashSet<String>();
		final Cursor c = getResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, LIVE, null, Phone.NUMBER);
		if (c != null) {
			while (c.moveToNext()) {
				final String number = c.getString(0);
				boolean subscribed = false;
				for (String backupPhone : backupPhones) {
					subscribed |= PhoneNumberUtils.compare(number, backupPhone.trim());
				}
				if (!subscribed && number != null) {
					phones.add(number);
				}
			}
			c.close();
		}
		return phones.toArray(new String[phones.size()]);
	}

	@Override
	public Cursor queryBirthdays() {
		return getResolver().query(Data.CONTENT_URI, BIRTHDAY_PROJECTION,
				Data.MIMETYPE + "=? AND " + Event.TYPE + "=" + Event.TYPE_BIRTHDAY + " AND " + LIVE,
				new String[] { Event.CONTENT_ITEM_TYPE }, Data.DISPLAY_NAME);
	}

	/** Title and id of the system groups, of the user groups, or of both */
	@Override
	public Cursor getGroups(boolean a_bSystem, boolean a_bUser) {
		String selection = a_bSystem ? Groups.SYSTEM_ID + " IS NOT NULL" : null;
		if (a_bUser) {
			selection = selection == null ? Groups.SYSTEM_ID + " IS NULL" : null;
		} else if (selection == null) {
			selection = "0";
		}
		return getResolver().query(Groups.CONTENT_URI, new String[] { Groups.TITLE, Groups._ID },
				and(Groups.DELETED + "=0", selection), null, Groups.TITLE);
	}

	/* ------------------------------------------------------------------ */
	/* Asynchronous queries                                                */
	/* ------------------------------------------------------------------ */

	/** The handler is made on first use, on a thread with a looper */
	private ASyncQueryHandler getNativeQueryHandler() {
		if (mNativeQueryHandler == null) {
			mNativeQueryHandler = new ASyncQueryHandler(mContext);
		}
		return mNativeQueryHandler;
	}

	@Override
	public void getContactsOfGroup(int a_GroupType, Object a_Cookie, int a_Token, String a_Selection, String a_SortOrder) {
		final List<String> args = new ArrayList<String>();
		final String selection = and(filterSelection(new int[] { a_GroupType }, null, args), a_Selection);
		getNativeQueryHandler().startQuery(a_Token, a_Cookie, Contacts.CONTENT_URI, NAME_PROJECTION, selection,
				args.toArray(new String[args.size()]), a_SortOrder);
	}

	@Override
	public void getContactsOfGroupByAccount(ContactAccount a_Account, int a_GroupType, Object a_Cookie, int a_Token,
			String a_Selection, String a_SortOrder) {
		final List<String> args = new ArrayList<String>();
		String selection = accountsContactsSelection(new ContactAccount[] { a_Account }, args);
		selection = and(and(selection, filterSelection(new int[] { a_GroupType }, null, args)), a_Selection);
		getNativeQueryHandler().startQuery(a_Token, a_Cookie, Contacts.CONTENT_URI, NAME_PROJECTION, selection,
				args.toArray(new String[args.size()]), a_SortOrder);
	}

	@Override
	public void startContactListQuery(int a_Token, Object a_Cookie, String a_SortOrder) {
		getNativeQueryHandler().startQuery(a_Token, a_Cookie, Contacts.CONTENT_URI, NAME_PROJECTION, null, null, a_SortOrder);
	}

	@Override
	public void cancelOperation(int a_Operation) {
		if (mNativeQueryHandler != null) {
			mNativeQueryHandler.cancelOperation(a_Operation);
		}
	}

	/* ------------------------------------------------------------------ */
	/* Capabilities                                                        */
	/* ------------------------------------------------------------------ */

	@Override
	public boolean supportStructuredName() {
		return true;
	}

	@Override
	public boolean supportStructuredPostal() {
		return true;
	}

	@Override
	public boolean supportMultiNotes() {
		return true;
	}

	@Override
	public boolean isPhoneAvailableInQueries() {
		return true;
	}

	@Override
	public boolean supportQuickContact() {
		return true;
	}

	@Override
	public boolean supportVcard() {
		return true;
	}

	/* ------------------------------------------------------------------ */
	/* Photo, labels and user interface                                    */
	/* ------------------------------------------------------------------ */

	@Override
	public byte[] getPhotoData(long a_PhotoId) {
		byte[] data = null;
		final Cursor c = getResolver().query(ContentUris.withAppendedId(Data.CONTENT_URI, a_PhotoId),
				new String[] { Photo.PHOTO }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				data = c.getBlob(0);
			}
			c.close();
		}
		return data;
	}

	@Override
	public Bitmap getPhoto(ContactHandle a_ContactHandle) {
		final Cursor c = queryContact(a_ContactHandle, Contacts.PHOTO_ID);
		long photoId = 0;
		if (c != null) {
			photoId = c.getLong(0);
			c.close();
		}
		final byte[] data = photoId > 0 ? getPhotoData(photoId) : null;
		return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
	}

	@Override
	public void showQuickContact(View a_AnchorView, ContactHandle a_ContactHandle) {
		QuickContact.showQuickContact(mContext, a_AnchorView, a_ContactHandle.getContactBasedUri(), QuickContact.MODE_MEDIUM,
				null);
	}

	@Override
	public void sendAsVcard(ContactHandle a_ContactHandle) {
		if (a_ContactHandle.LookupKey == null) {
			a_ContactHandle.setContext(mContext, true);
		}
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(Contacts.CONTENT_VCARD_TYPE);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, a_ContactHandle.LookupKey));
		final Intent chooser = Intent.createChooser(intent, null);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(chooser);
	}

	@Override
	public String getDisplayLabel(int a_Kind, int a_Type, String a_Label) {
		final Resources res = mContext.getResources();
		final CharSequence label;
		switch (a_Kind) {
		case KIND_PHONE:
			label = Phone.getTypeLabel(res, a_Type, a_Label);
			break;
		case KIND_EMAIL:
			label = Email.getTypeLabel(res, a_Type, a_Label);
			break;
		case KIND_POSTAL:
			label = StructuredPostal.getTypeLabel(res, a_Type, a_Label);
			break;
		case KIND_IM:
			label = Im.getTypeLabel(res, a_Type, a_Label);
			break;
		case KIND_ORGANIZATION:
			label = Organization.getTypeLabel(res, a_Type, a_Label);
			break;
		default:
			label = a_Label;
			break;
		}
		return label == null ? null : label.toString();
	}

	@Override
	public int getImProtocolFromLabel(String a_ImProtocol) {
		for (int protocol = IM_PROTOCOL_AIM; protocol <= IM_PROTOCOL_NETMEETING; protocol++) {
			if (Im.getProtocolLabel(mContext.getResources(), protocol, null).toString().equalsIgnoreCase(a_ImProtocol)) {
				return protocol;
			}
		}
		return IM_PROTOCOL_CUSTOM;
	}

	/** True when another contact holds the same name, phone number or email address */
	@Override
	public boolean willAgregateContact(ContactHandle a_ContactHandle, ContactField a_Field) {
		final long contactId = getContactId(a_ContactHandle);
		if (TextUtils.isEmpty(a_Field.Data1)) {
			return false;
		}
		final Set<Long> others;
		switch (a_Field.Kind) {
		case KIND_NAME:
			others = queryIds(Contacts.CONTENT_URI, Contacts._ID, Contacts.DISPLAY_NAME + "=?", new String[] { a_Field.Data1 }, null);
			break;
		case KIND_PHONE:
			others = new HashSet<Long>();
			others.add(getContactHandleWithPhoneNumber(a_Field.Data1).ContactId);
			others.remove(-1L);
			break;
		case KIND_EMAIL:
			others = contactsWithData(Email.CONTENT_ITEM_TYPE, a_Field.Data1, null);
			break;
		default:
			return false;
		}
		others.remove(contactId);
		return !others.isEmpty();
	}

	/* ------------------------------------------------------------------ */
	/* Receivers                                                           */
	/* ------------------------------------------------------------------ */

	@Override
	public void registerContactBroadcastReceiver(BroadcastReceiver a_BroadcastReceiver) {
		final IntentFilter filter = new IntentFilter(ACTION_CREATE_CONTACT);
		filter.addAction(ACTION_UPDATE_CONTACT);
		filter.addAction(ACTION_DELETE_CONTACT);
		Utils.registerReceiverNotExported(mContext, a_BroadcastReceiver, filter);
	}

	@Override
	public void registerContactBirthdayBroadcastReceiver(BroadcastReceiver a_BroadcastReceiver) {
		Utils.registerReceiverNotExported(mContext, a_BroadcastReceiver, new IntentFilter(ACTION_UPDATE_CONTACT_BIRTHDAY));
	}
}
