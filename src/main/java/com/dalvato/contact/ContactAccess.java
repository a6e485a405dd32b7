package com.dalvato.contact;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.pim.TDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Abstract access to the contacts of the device.
 */
public abstract class ContactAccess {

	/** Log tag prefix */
	private final static String TAG = ContactAccess.class.getSimpleName() + " - ";

	/** Action prefix */
	private final static String ACTION_PREFIX = ContactAccess.class.getName() + ".";

	/** Broadcast action when a new contact has been created */
	public static final String ACTION_CREATE_CONTACT = ACTION_PREFIX + "ACTION_CREATE_CONTACT";

	/** Broadcast action when a contact has been updated */
	public static final String ACTION_UPDATE_CONTACT = ACTION_PREFIX + "ACTION_UPDATE_CONTACT";
	
	/** Broadcast action when a contact birthday has been updated */
	public static final String ACTION_UPDATE_CONTACT_BIRTHDAY = ACTION_PREFIX + "ACTION_UPDATE_CONTACT_BIRTHDAY";
	
	/** Broadcast action when a contact has been deleted */
	public static final String ACTION_DELETE_CONTACT = ACTION_PREFIX + "ACTION_DELETE_CONTACT";

	/** The extra key holding the contact handle */
	public static final String EXTRA_CONTACT_HANDLE = ACTION_PREFIX + "EXTRA_CONTACT_HANDLE";

	/** Contact fields kind */
	public final static int KIND_EMAIL = 1;
	public final static int KIND_POSTAL = 2;
	public final static int KIND_IM = 4;
	public final static int KIND_ORGANIZATION = 8;
	public final static int KIND_PHONE = 16;
	public final static int KIND_NOTE = 32;
	public final static int KIND_NICKNAME = 64;
	public final static int KIND_NAME = 128;
	public final static int KIND_PHOTO = 256;
	public final static int KIND_WEBSITE = 512;
	public final static int KIND_BIRTHDAY = 1024;
	public final static int KIND_OTHER_EVENT = 2048;
	public final static int KIND_RINGTONE = 4096;
	public final static int KIND_VOICEMAIL = 8192;
	/**
	 * Kinds are single bits, so they can be OR-ed into kindFlags. 0x1FFF is 8191, the sum of 1
	 * through 4096. KIND_VOICEMAIL (8192) is the next bit and is not part of KIND_ALL, so
	 * getFields(handle) does not request it.
	 */
	public final static int KIND_ALL = 0x1FFF;

	/** IM Contact fields protocols */
	public static final int IM_PROTOCOL_CUSTOM = -1;
	public static final int IM_PROTOCOL_AIM = 0;
	public static final int IM_PROTOCOL_MSN = 1;
	public static final int IM_PROTOCOL_YAHOO = 2;
	public static final int IM_PROTOCOL_SKYPE = 3;
	public static final int IM_PROTOCOL_QQ = 4;
	public static final int IM_PROTOCOL_GOOGLE_TALK = 5;
	public static final int IM_PROTOCOL_ICQ = 6;
	public static final int IM_PROTOCOL_JABBER = 7;
	public static final int IM_PROTOCOL_NETMEETING = 8;

	/** Contact website and event fields types */
	public static final int TYPE_HOMEPAGE = 4;
	public static final int TYPE_PROFILE = 6;
	public static final int TYPE_BIRTHDAY = 3;
	public static final int TYPE_ANNIVERSARY = 1;
	public static final int TYPE_BLOG = 5;

	/** Generic fields types */
	public static final int TYPE_HOME = 1;
	/**
	 * Type values overlap across these groups; for example, 3 is TYPE_BIRTHDAY, TYPE_WORK,
	 * TYPE_MAIDEN_NAME and TYPE_COMPANY_MAIN's neighbour in other lists. A Type is only meaningful
	 * together with the field's Kind.
	 */
	public static final int TYPE_OTHER = 7;
	public static final int TYPE_MOBILE = 2;
	public static final int TYPE_WORK = 3;
	public static final int TYPE_CUSTOM = 0;

	/** Other fields types */
	public static final int TYPE_INITIALS = 1;
	public static final int TYPE_OTHER_NAME = 2;
	public static final int TYPE_MAIDEN_NAME = 3;
	public static final int TYPE_SHORT_NAME = 4;

	/** Phone types */
	public static final int TYPE_FAX_WORK = 4;
	public static final int TYPE_FAX_HOME = 5;
	public static final int TYPE_PAGER = 6;
	public static final int TYPE_OTHER_FAX = 14;
	public static final int TYPE_COMPANY_MAIN = 10;
	public static final int TYPE_MMS = 13;
	public static final int TYPE_CAR = 20;
	public static final int TYPE_RADIO = 15;
	public static final int TYPE_TELEX = 16;
	public static final int TYPE_TTY_TDD = 17;
	public static final int TYPE_WORK_MOBILE = 18;
	public static final int TYPE_WORK_PAGER = 19;
	public static final int TYPE_FTP = 8;
	public static final int TYPE_MAIN = 12;
	public static final int TYPE_ISDN = 11;
	public static final int TYPE_ASSISTANT = 8;
	public static final int TYPE_CALLBACK = 9;
	

	/** Contact fields columns */
	public static final String VALUE_CONTACT_ACCESS_TYPE = "CONTACT_ACCESS_TYPE";
	public static final String VALUE_PRIMARY = "PRIMARY";
	public static final String VALUE_LABEL = "LABEL";
	/**
	 * Key under which toContentValues stores the field Kind.
	 */
	public static final String VALUE_KING = "KING";

	/** IM contact fields columns */
	public static final String VALUE_IM_PROTOCOL = "IM_PROTOCOL";
	public static final String VALUE_IM_DATA = "IM_DATA";
	public static final String VALUE_IM_LABEL = "IM_LABEL";
	public static final String VALUE_IM_CUTOM_PROTOCOL = "IM_CUSTOM_PROTOCOL";
	/**
	 * Every deprecated *_TYPE key is the same string as VALUE_CONTACT_ACCESS_TYPE, so these
	 * aliases all name one column.
	 */
	@Deprecated
	public static final String VALUE_IM_TYPE = "CONTACT_ACCESS_TYPE";

	/** Postal contact fields columns */
	public static final String VALUE_POSTAL_STREET = "POSTAL_STREET";
	public static final String VALUE_POSTAL_POBOX = "POSTAL_POBOX";
	public static final String VALUE_POSTAL_NEIGHBORHOOD = "POSTAL_NEIGHBORHOOD";
	public static final String VALUE_POSTAL_CITY = "POSTAL_CITY";
	public static final String VALUE_POSTAL_COUNTRY = "POSTAL_COUNTRY";
	public static final String VALUE_POSTAL_LABEL = "POSTAL_LABEL";
	public static final String VALUE_POSTAL_POSTCODE = "POSTAL_POSTCODE";
	public static final String VALUE_POSTAL_REGION = "POSTAL_REGION";
	@Deprecated
	public static final String VALUE_POSTAL_TYPE = "CONTACT_ACCESS_TYPE";

	/** Organization contact fields columns */
	public static final String VALUE_ORGANIZATION_COMPANY = "ORGANIZATION_COMPANY";
	public static final String VALUE_ORGANIZATION_DEPARTMENT = "ORGANIZATION_DEPARTMENT";
	public static final String VALUE_ORGANIZATION_JOB_DESCRIPTION = "ORGANIZATION_JOB_DESCRIPTION";
	public static final String VALUE_ORGANIZATION_LABEL = "ORGANIZATION_LABEL";
	public static final String VALUE_ORGANIZATION_OFFICE_LOCATION = "ORGANIZATION_OFFICE_LOCATION";
	public static final String VALUE_ORGANIZATION_PHONETIC_NAME = "ORGANIZATION_PHONETIC_NAME";
	public static final String VALUE_ORGANIZATION_SYMBOL = "ORGANIZATION_SYMBOL";
	public static final String VALUE_ORGANIZATION_TITLE = "ORGANIZATION_TITLE";
	@Deprecated
	public static final String VALUE_ORGANIZATION_TYPE = "CONTACT_ACCESS_TYPE";

	/** Phone contact fields columns */
	public static final String VALUE_PHONE_NUMBER = "PHONE_NUMBER";
	public static final String VALUE_PHONE_LABEL = "PHONE_LABEL";
	@Deprecated
	public static final String VALUE_PHONE_TYPE = "CONTACT_ACCESS_TYPE";

	/** Email contact fields columns */
	public static final String VALUE_EMAIL_DATA = "EMAIL_DATA";
	public static final String VALUE_EMAIL_LABEL = "EMAIL_LABEL";
	@Deprecated
	public static final String VALUE_EMAIL_TYPE = "CONTACT_ACCESS_TYPE";

	/** Website contact fields columns */
	public static final String VALUE_URL = "URL";
	/**
	 * Same string as VALUE_LABEL, as is VALUE_BIRTHDAY_LABEL.
	 */
	public static final String VALUE_WEBSITE_LABEL = "LABEL";
	@Deprecated
	public static final String VALUE_WEBSITE_TYPE = "CONTACT_ACCESS_TYPE";

	/** Name contact fields columns */
	public static final String VALUE_NAME_FORMATTED_NAME = "NAME_FORMATTED_NAME";
	public static final String VALUE_NAME_FAMILY_NAME = "NAME_FAMILY_NAME";
	public static final String VALUE_NAME_GIVEN_NAME = "NAME_GIVEN_NAME";
	public static final String VALUE_NAME_MIDDLE_NAME = "NAME_MIDDLE_NAME";
	public static final String VALUE_NAME_PREFIX = "NAME_PREFIX";
	public static final String VALUE_NAME_SUFFIX = "NAME_SUFFIX";
	public static final String VALUE_NAME_PHONETIC_FAMILY_NAME = "NAME_PHONETIC_FAMILY_NAME";
	public static final String VALUE_NAME_PHONETIC_GIVEN_NAME = "NAME_PHONETIC_GIVEN_NAME";
	public static final String VALUE_NAME_PHONETIC_MIDDLE_NAME = "NAME_PHONETIC_MIDDLE_NAME";
	public static final String VALUE_NAME_DISPLAY_NAME = "NAME_DISPLAY_NAME";

	/** Birthday columns */
	public static final String VALUE_BIRTHDAY = "BIRTHDAY";
	public static final String VALUE_BIRTHDAY_LABEL = "LABEL";
	@Deprecated
	public static final String VALUE_BIRTHDAY_TYPE = "CONTACT_ACCESS_TYPE";

	/** Other columns */

	public static final String VALUE_PHOTO = "PHOTO";
	public static final String VALUE_TIMES_CONTACTED = "TIMES_CONTACTED";
	public static final String VALUE_STARRED = "STARRED";
	public static final String VALUE_NICKNAME = "NICKNAME";
	public static final String VALUE_NOTE = "NOTE";

	/** Filters for contact list search */
	public static final int FILTER_BIRTHDAYS = 7;
	public static final int FILTER_GROUP_NB_USED = 8;
	public static final int FILTER_GROUP_ALL = 0;
	public static final int FILTER_GROUP_WITH_PHONES = 1;
	public static final int FILTER_GROUP_MY_CONTACTS = 2;
	public static final int FILTER_GROUP_STARRED = 3;
	public static final int FILTER_GROUP_USER = 4;
	public static final int FILTER_GROUP_MOST_FREQUENTLY_USED = 5;
	public static final int FILTER_GROUP_FROM_CONTACT = 6;

	/** Filters for sort order */
	public static final int SORT_GROUP_STARRED = 0;
	public static final int SORT_GROUP_MOST_FREQUENTLY_USED = 1;
	public static final int SORT_GROUP_DEFAULT = 2;
	public static final int SORT_BY_INDEX = 3;

	/** Birthday format for parsing */
	public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";

	/** Birthday format when year not defined */
	public static final String BIRTHDAY_NO_YEAR_FORMAT = "--MM-dd";

	/** Context associated to the native contact accessor */
	protected Context mContext = null;

	/** Handler used to respond to queries, must be initialized before its usage */
	public interface QueryHandler {

		/** Method called when a query is completed */
		void onQueryComplete(int token, Object cookie, Cursor cursor);
	}

	/**
	 * Forwards completed queries to mQueryHandler, which is read when the query completes. A
	 * handler set after the query starts still receives the result, and with none set the result
	 * is not passed on.
	 */
	protected class ASyncQueryHandler extends AsyncQueryHandler {

		/** Constructor */
		public ASyncQueryHandler(Context context) {
			super(context.getContentResolver());
		}

		/** Method called to end the query */
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (AppConfig.DEBUG) {
				Log.d("ASyncQueryHandler", "ContactAccess.onQueryComplete, token = " + token);
			}
			if (ContactAccess.this.mQueryHandler != null) {
				ContactAccess.this.mQueryHandler.onQueryComplete(token, cookie, cursor);
			}
		}
	}

	/** Asynchronous query handler */
	protected ASyncQueryHandler mNativeQueryHandler = null;

	/** Query handler set by view or others */
	protected QueryHandler mQueryHandler = null;

	/** Empty instantiate contact handle */
	protected final static ContactHandle mEmptyContactHandle = ContactAccessFactory.createEmpty();

	/** Size of page used for perfect match query. */
	protected static final int PERFECT_MATCH_PAGE_SIZE = 50;

	/**
	 * Creates a native contact manager.
	 * 
	 * @param context
	 *            the application context.
	 */
	public ContactAccess(Context context) {
		mContext = context;
		// mEmptyContactHandle is static and shared. Each new ContactAccess rebinds it to its own
		// context, so the most recently created instance decides its context.
		mEmptyContactHandle.setContext(mContext, false);
	}

	/**
	 * Sets the query handler to use
	 * 
	 * @param handler
	 *            the native query handler
	 */
	public void setQueryHandler(QueryHandler handler) {
		mQueryHandler = handler;
	}

	/**
	 * Creates an instance of a ContactField based on whether the device is running an API level below or equal to 4.
	 * 
	 * @return a suitable ContactField instance depending on the API level.
	 */
	static public ContactField newField(int arg_TKind, Uri uri) {
		ContactField rC;
		// Build.VERSION.SDK is the API level as a string. ECLAIR is level 5, so level 5 and above
		// get ContactField20, and level 4 and below get ContactField15.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			rC = new ContactAccess20.ContactField20();
		} else {
			rC = new ContactAccess15.ContactField15();
		}
		rC.Kind = arg_TKind;
		rC.FieldUri = uri;
		return rC;
	}

	/**
	 * Merge two cursors containing contacts informations and phone informations
	 * 
	 * @param curName
	 *            a cursor containing contacts informations, sorted by the display name
	 * @param curPhone
	 *            a cursor containing phone informations, sorted by the display name; its columns are id, display name,
	 *            starred, number, type, label, phone id and photo id
	 * 
	 * @return a merged cursor
	 */
	protected MatrixCursor mergeNameAndPhoneCursor(Cursor curName, Cursor curPhone) {
		// Returns null if either cursor is null. Neither input cursor is closed here.
		if (curName == null || curPhone == null)
			return null;

		int curNameIndex = 0;
		int curPhoneIndex = 0;
		long prevNameContactId = 0, prevPhoneContactId = 0;
		long curNameContactId = 0, curPhoneContactId = 0;
		// The order of these columns must match CONTACT_LIST_COLUMN_ID (0) to
		// CONTACT_LIST_COLUMN_PHONE_ID (7), because tab is indexed with those constants.
		MatrixCursor mc = new MatrixCursor(new String[] { "_id", "DISPLAY_NAME", "STARRED", "PHOTO_ID", "NUMBER", "TYPE",
				"LABEL", "PHONE_ID" });
		// tab is reused for every row. Each branch below sets all eight slots before addRow, so no
		// value carries over from the previous row.
		Object[] tab = new Object[mc.getColumnCount()];
		// This is a merge of two cursors sorted the same way by display name. Before a name row is
		// written, every phone row whose contact sorts earlier goes out, then the rows of the
		// name's own contact. Rows come out in order only if both cursors share that sort.
		while (curName.moveToPosition(curNameIndex)) {
			/* Skip consecutive rows of the same contact. */
			prevNameContactId = curNameContactId;
			// The name cursor's id is read with the by-account index 0, the same position as
			// CONTACT_LIST_COLUMN_ID.
			curNameContactId = curName.getLong(ContactAccess.CONTACT_LIST_BYACCOUNT_COLUMN_ID);
			if (curNameContactId == prevNameContactId) {
				curNameIndex++;
				continue;
			}

			String curNameDisplayName = curName.getString(ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME);
			int starred = curName.getInt(ContactAccess.CONTACT_LIST_COLUMN_STARRED);
			long photoId = curName.getLong(ContactAccess.CONTACT_LIST_COLUMN_PHOTO_ID);
			boolean contactAdded = false;

			boolean continueCurPhoneReading = true;
			while (curPhone.moveToPosition(curPhoneIndex) && continueCurPhoneReading) {
				/* Skip consecutive rows of the same contact. */
				prevPhoneContactId = curPhoneContactId;
				curPhoneContactId = curPhone.getLong(ContactAccess.CONTACT_LIST_COLUMN_ID);
				if (curPhoneContactId == prevPhoneContactId) {
					curPhoneIndex++;
					continue;
				}

				String curPhoneDisplayName = curPhone.getString(ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME);

				// The phone cursor holds number, type, label, phone id and photo id at 3 to 7. The
				// output puts photo id at 3 and the phone fields at 4 to 7, so these indexes are
				// fixed numbers rather than the output constants.
				tab[ContactAccess.CONTACT_LIST_COLUMN_NUMBER] = curPhone.getString(3);
				tab[ContactAccess.CONTACT_LIST_COLUMN_TYPE] = curPhone.getInt(4);
				tab[ContactAccess.CONTACT_LIST_COLUMN_LABEL] = curPhone.getString(5);
				tab[ContactAccess.CONTACT_LIST_COLUMN_PHONE_ID] = curPhone.getLong(6);

				// A phone row is used here when it has the current name's contact id, or when its
				// display name sorts strictly before the current name by String.compareTo, which
				// is case-sensitive. If either display name is null, the row is used only when the
				// ids match.
				if (curPhoneContactId == curNameContactId
						|| (curNameDisplayName != null && curPhoneDisplayName != null && curNameDisplayName
								.compareTo(curPhoneDisplayName) > 0)) {
					if (curPhoneContactId == curNameContactId) {
						// same contact, add row
						contactAdded = true;
						tab[ContactAccess.CONTACT_LIST_COLUMN_ID] = curNameContactId;
						tab[ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME] = curNameDisplayName;
						tab[ContactAccess.CONTACT_LIST_COLUMN_STARRED] = starred;
						tab[ContactAccess.CONTACT_LIST_COLUMN_PHOTO_ID] = photoId;
					} else {
						// phone of a contact sorted before the current name,
						// add row with the info of the phone contact
						tab[ContactAccess.CONTACT_LIST_COLUMN_ID] = curPhone.getLong(ContactAccess.CONTACT_LIST_COLUMN_ID);
						tab[ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME] = curPhone
								.getString(ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME);
						tab[ContactAccess.CONTACT_LIST_COLUMN_STARRED] = curPhone
								.getInt(ContactAccess.CONTACT_LIST_COLUMN_STARRED);
						tab[ContactAccess.CONTACT_LIST_COLUMN_PHOTO_ID] = curPhone.getLong(7);
					}
					mc.addRow(tab);
					curPhoneIndex++;
				} else {
					// This phone row sorts after the current name, so phone reading stops and the
					// outer loop moves to the next name row.
					continueCurPhoneReading = false;
					curPhoneContactId = prevPhoneContactId;
				}
			}
			// contactAdded means at least one phone row already carries this contact, so no
			// separate phoneless row is written for it.
			if (!contactAdded) {
				tab[ContactAccess.CONTACT_LIST_COLUMN_ID] = curNameContactId;
				tab[ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME] = curNameDisplayName;
				tab[ContactAccess.CONTACT_LIST_COLUMN_STARRED] = starred;
				tab[ContactAccess.CONTACT_LIST_COLUMN_PHOTO_ID] = photoId;
				// If the name cursor has its own phone columns, they are copied. Otherwise the row
				// gets empty strings and a phone id of -1.
				if (curName.getColumnCount() >= 8) {
					tab[ContactAccess.CONTACT_LIST_COLUMN_NUMBER] = curName.getString(ContactAccess.CONTACT_LIST_COLUMN_NUMBER);
					tab[ContactAccess.CONTACT_LIST_COLUMN_TYPE] = curName.getInt(ContactAccess.CONTACT_LIST_COLUMN_TYPE);
					tab[ContactAccess.CONTACT_LIST_COLUMN_LABEL] = curName.getString(ContactAccess.CONTACT_LIST_COLUMN_LABEL);
					tab[ContactAccess.CONTACT_LIST_COLUMN_PHONE_ID] = curName
							.getLong(ContactAccess.CONTACT_LIST_COLUMN_PHONE_ID);
				} else {
					tab[ContactAccess.CONTACT_LIST_COLUMN_NUMBER] = "";
					tab[ContactAccess.CONTACT_LIST_COLUMN_TYPE] = "";
					tab[ContactAccess.CONTACT_LIST_COLUMN_LABEL] = "";
					tab[ContactAccess.CONTACT_LIST_COLUMN_PHONE_ID] = -1;
				}
				mc.addRow(tab);
			}
			curNameIndex++;
		}

		// add remaining phones
		prevPhoneContactId = -1;
		curPhoneContactId = -1;
		// Phones left after the last name all sort after it and are appended in cursor order. Both
		// ids were reset to -1 just above, so the first leftover row is not taken for a repeat of
		// the last row read in the name loop.
		while (curPhone.moveToPosition(curPhoneIndex)) {
			/* Skip consecutive rows of the same contact. */
			prevPhoneContactId = curPhoneContactId;
			curPhoneContactId = curPhone.getLong(ContactAccess.CONTACT_LIST_COLUMN_ID);
			if (curPhoneContactId == prevPhoneContactId) {
				curPhoneIndex++;
				continue;
			}

			tab[ContactAccess.CONTACT_LIST_COLUMN_ID] = curPhoneContactId;
			tab[ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME] = curPhone
					.getString(ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME);
			tab[ContactAccess.CONTACT_LIST_COLUMN_STARRED] = curPhone.getInt(ContactAccess.CONTACT_LIST_COLUMN_STARRED);
			tab[ContactAccess.CONTACT_LIST_COLUMN_NUMBER] = curPhone.getString(3);
			tab[ContactAccess.CONTACT_LIST_COLUMN_TYPE] = curPhone.getInt(4);
			tab[ContactAccess.CONTACT_LIST_COLUMN_LABEL] = curPhone.getString(5);
			tab[ContactAccess.CONTACT_LIST_COLUMN_PHONE_ID] = curPhone.getLong(6);
			tab[ContactAccess.CONTACT_LIST_COLUMN_PHOTO_ID] = curPhone.getLong(7);
			mc.addRow(tab);
			curPhoneIndex++;
		}
		return mc;
	}

	/** Returns the contact matching the given phone number */
	public abstract ContactHandle getContactHandleWithPhoneNumber(String arg_sPhone);

	/** Returns contact owning the given IM address */
	public abstract ContactHandle getContactHandleWithIm(String arg_sImAddress);

	public abstract ContactHandle getContactHandleWithPhoneNoPrefix(String arg_sPhone);

	/** Adds a list of contacts */
	public abstract List<ContactHandle> add(List<ContentValues> aContactValueList,
			List<List<ContentValues>> aContactDataKingValueList);

	/** Add a new contact */
	public abstract ContactHandle add(ContentValues arg_cValues, List<ContentValues> arg_lcDataKingValues);

	/** Add a new contact with an account */
	public abstract ContactHandle add(ContactAccount arg_contactAccount, ContentValues arg_cValues,
			List<ContentValues> arg_lcDataKingValues, boolean arg_bIsNativeSync, boolean arg_bByUser);

	/** Adds a list of contacts with an account */
	public abstract List<ContactHandle> add(ContactAccount arg_contactAccount, List<ContentValues> arg_lcValues,
			List<List<ContentValues>> arg_llcDataKingValues, boolean arg_bByUser);

	/** Add a new contact with an account */
	public abstract ContactHandle add(ContactAccount arg_contactAccount, ContentValues arg_cValues,
			List<ContentValues> arg_lcDataKingValues);

	/** Adds a field to a contact. */
	public abstract Uri addField(ContactHandle arg_contactHandle, ContactField arg_TField);

	/** Adds a list of fields to a contact. */
	public abstract boolean addField(ContactHandle arg_contactHandle, ContactField[] arg_TFields);

	/** Query for exact display name matches. */
	public Cursor queryPerfectMatches(Set<Long> aAlreadyMatchedContacts, String[] aWords) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "displayNames=" + Arrays.toString(aWords));
		}
		// the words are queried by pages of PERFECT_MATCH_PAGE_SIZE, the results are merged
		final int nbWords = aWords.length;
		// aWords must not be null. Up to 50 words, including an empty array, go out as a single
		// query for page 0.
		if (nbWords <= PERFECT_MATCH_PAGE_SIZE) {
			return queryPerfectMatches(aAlreadyMatchedContacts, aWords, 0);
		}
		// Ceiling division. For example, 120 words give 2 full pages plus 1 partial page, so 3
		// page queries. The MergeCursor returns their rows one page after another.
		int nbPages = nbWords / PERFECT_MATCH_PAGE_SIZE;
		if (nbWords % PERFECT_MATCH_PAGE_SIZE != 0) {
			nbPages++;
		}
		Cursor[] cursors = new Cursor[nbPages];
		for (int i = 0; i < nbPages; i++) {
			cursors[i] = queryPerfectMatches(aAlreadyMatchedContacts, aWords, i);
		}
		return new MergeCursor(cursors);
	}

	/**
	 * Query for exact display name matches.
	 * 
	 * @param aWordsPageNumber
	 *            Query will retrieve matches for chunk pages of aWords. aWordsPageNumer indicates the index of the page to retrieve. The chunk size is defined by PERFECT_MATCH_PAGE_SIZE
	 */
	protected abstract Cursor queryPerfectMatches(Set<Long> aAlreadyMatchedContacts, String[] aWords, int aWordsPageNumber);

	/** Query for partial display name matches. */
	public abstract Cursor queryPartialMatches(Set<Long> aAlreadyMatchedContacts);

	/** Updates the first field */
	public abstract boolean updateFirstField(ContactField arg_contactFirstField);

	/** Returns the unsubscribed contact phones */
	public abstract String[] getUnsubscribedContactPhones(String arg_sBackupPhones);

	/** Update an already existing field. */
	public abstract boolean updateField(ContactField arg_Field);

	/** Delete field. */
	public abstract boolean deleteField(int arg_TKind, Uri arg_UField);

	/** Updates or adds a list of contacts. */
	public abstract List<ContactHandle> updateOrAdd(ContactAccount arg_ContactAccount, List<ContactHandle> arg_ContactHandles,
			List<ContentValues> arg_CContactValues, List<List<ContentValues>> arg_CDataKingValues, boolean arg_bIsNativeSync,
			List<IFields> arg_CFields, boolean arg_bByUser);

	/** Sets the contact as visible for the account. */
	public abstract int setAsVisible(ContactHandle arg_h, ContactAccount arg_contact_account);

	/** Resets the times contacted counters. */
	public abstract int resetTimesContacted();

	/** Deletes all contacts of the account. */
	public abstract int deleteAllContacts(ContactAccount arg_sContactAccount, boolean arg_bIsNativeSync, boolean arg_bByUser);

	/** Deletes all contacts of the account. */
	public abstract int deleteAllContacts(ContactAccount arg_sContactAccount);

	/** Delete contact as ContactHandle. */
	public abstract int delete(ContactHandle arg_Result, boolean arg_bIsNativeSync, boolean arg_bByuser);

	/** Delete contact as ContactHandle. */
	public abstract int delete(ContactHandle arg_Result);

	/** Delete a list of contacts as ContactHandle */
	public abstract int delete(ContactHandle[] arg_Result);

	/** Delete contact as ContactHandle. */
	public abstract int deleteContact(ContactHandle arg_Result);

	/** Delete a list of contacts as ContactHandle */
	public abstract void deleteContact(ContactHandle[] arg_Result);

	/** Updates a contact */
	public abstract boolean update(ContactHandle arg_ContactHandle, ContentValues arg_CContactValues,
			List<ContentValues> arg_lCDataKingValues, boolean arg_bIsNativeSync, IFields contactFields, boolean arg_bMerge,
			boolean arg_bByUser);

	/** Updates a contact */
	public abstract boolean update(ContactHandle arg_ContactHandle, ContentValues arg_CContactValues,
			List<ContentValues> arg_lCDataKingValues, boolean arg_bByUser);

	/** Set a contact starred */
	public abstract boolean setContactStarred(ContactHandle arg_ContactHandle, boolean bSetStarred);

	/** Updates a contact, not by the user */
	public boolean update(ContactHandle arg_contactHandle, ContentValues arg_cValues,
			List<ContentValues> arg_lcDataKingValues) {
		// Delegates with arg_bByUser set to false.
		return update(arg_contactHandle, arg_cValues, arg_lcDataKingValues, false);
	}

	/** Returns true if the contact exists */
	public abstract boolean isContactExist(ContactHandle arg_contactHandle);

	/** Return true if the contact is starred */
	public abstract boolean isStarred(ContactHandle arg_contactHandle);

	/** Returns the hash code of the contact */
	public abstract int getHashCode(ContactHandle arg_contactHandle);

	/** Get the number of contacts in the db. */
	public abstract int getCount();

	/** Set a contact starred */
	public abstract boolean setStarred(ContactHandle arg_contact_handle, boolean arg_starred);

	/** Queries the contact list of an account */
	public abstract Cursor queryContactListByAccount(ContactAccount arg_sAccount);

	/** Get the number of contacts in the db for an account. */
	public abstract int getCount(ContactAccount arg_sContactAccount);

	public abstract Cursor queryContactListByAccount(ContactAccount arg_sAccount, int[] arg_iSearchInOptions,
			String[] arg_sColumns, int iLimit);

	/** Queries the contact list with a filter and a limit */
	public abstract Cursor queryContactList(String arg_sFilterValue, int iLimit);

	public abstract Cursor queryContactList(int[] arg_iSearchInOptions, String[] arg_sColumns, String arg_sFilterValue);

	/**
	 * Builds the IM id of a phone number: spaces and dashes are removed, then a leading '0', or a leading '+' with the
	 * two following characters.
	 */
	public static String getJID(String arg_sPhoneNumber) {
		String sRet = null;
		// A null number is logged in debug builds and returns null.
		if (arg_sPhoneNumber == null) {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBACKUP", TAG + "getJID: phoneNumber IS NULL");
			}
		} else {
			// Only one leading '0' is removed. The '+' branch drops the plus and the next two
			// characters, whatever they are. For example, "+33 612-345" gives "612345" and "0612"
			// gives "612". "+33" is left as is, because its length is not above 3.
			sRet = arg_sPhoneNumber.replace(" ", "").replace("-", "");
			if (sRet.startsWith("0")) {
				sRet = sRet.substring(1);
			} else if (sRet.startsWith("+") && sRet.length() > 3) {
				sRet = sRet.substring(3);
			}
		}
		return sRet;
	}

	/** Query for a list of contacts whose name fields or number match the given values. */
	public abstract Cursor getFilteredContactList(ArrayList<char[]> arg_sWordsToSearchIn, char[] arg_sNumberToSearchIn);

	/** Queries the contacts of a group */
	public abstract void getContactsOfGroup(int arg_iGroupType, Object arg_pCookie, int arg_iToken, String arg_sSelection,
			String arg_sSortOrder);

	/** Queries the contacts of a group for an account */
	public abstract void getContactsOfGroupByAccount(ContactAccount arg_sAccount, int arg_iGroupType, Object arg_pCookie,
			int arg_iToken, String arg_sSelection, String arg_sSortOrder);

	/** Query a contact list with a given sort order */
	public abstract void startContactListQuery(int arg_iToken, Object arg_pCookie, String arg_sSortOrder);

	/** Query to get all BirthDates with contact info in the agenda */
	public abstract Cursor queryBirthdays();

	/** Retrieves group informations */
	public abstract Cursor getGroups(boolean arg_bSystem, boolean arg_bUser);

	/** Cancel an asynchronous query if currently running */
	public abstract void cancelOperation(int arg_iOperation);

	/** Get the name of contact */
	public abstract String getName(ContactHandle arg_contactHandle);

	/** Indicates if structured names are supported */
	public abstract boolean supportStructuredName();

	/** Indicates if structured postal addresses are supported */
	public abstract boolean supportStructuredPostal();

	/** Indicates if several notes are supported */
	public abstract boolean supportMultiNotes();

	/** Unregister broadcast receiver */
	public void unregisterContactBroadcastReceiver(BroadcastReceiver arg_broadcastReceiver) {
		// Android throws IllegalArgumentException if the receiver is not currently registered.
		mContext.unregisterReceiver(arg_broadcastReceiver);
	}

	/** Indicates if it s possible to have phone number with this interface */
	public abstract boolean isPhoneAvailableInQueries();

	/** Indicates if it s possible to display quick contact information on device */
	public abstract boolean supportQuickContact();

	/** Returns the photo of the contact */
	public abstract Bitmap getPhoto(ContactHandle mContactHandle);

	/** Shows the quick contact window */
	public abstract void showQuickContact(View anchorView, ContactHandle mContactHandle);

	/** Returns the fields of the given kinds */
	public abstract ContactFieldsIterator getFields(ContactHandle arg_contactHandle, long arg_kindFlags, int arg_iAccountId);

	/** Returns the fields of the given kinds */
	public abstract ContactFieldsIterator getFields(ContactHandle arg_contactHandle, long arg_kindFlags);

	/** Returns the fields of all kinds */
	public ContactFieldsIterator getFields(ContactHandle arg_contactHandle) {
		return getFields(arg_contactHandle, KIND_ALL);
	}

	/** Returns the phone fields matching the given ids, or a default phone for the ids not found */
	public ContactField[] getFieldIds(ContactHandle contactHandle, long[] arg_lpIds) {
		ContactFieldsIterator contactPoints = getFields(contactHandle, ContactAccess.KIND_PHONE);
		ContactField[] contactFields = null;

		try {
			// Null ids return null without reading any phone. The iterator is still closed by the
			// finally block.
			if (arg_lpIds != null) {
				ContactField defaultPhone = null;
				ContactField defaultPrimaryPhone = null;
				ContactField defaultUserPhone = null;
				contactFields = new ContactField[arg_lpIds.length];

				while (contactPoints.hasNext()) {
					ContactField point = contactPoints.next();
					// Each phone is checked against every id. A phone that matches one id still
					// becomes a fallback candidate when compared with the other ids. The last
					// primary phone seen wins, but only the first mobile and the first other phone
					// are kept.
					for (int i = 0; i < arg_lpIds.length; i++) {
						if (point.Id == arg_lpIds[i]) {
							contactFields[i] = point;
						} else if (point.IsPrimary) {
							defaultPrimaryPhone = point;
						} else if(point.Type == ContactAccess.TYPE_MOBILE) {
							if (defaultUserPhone == null) {
								defaultUserPhone = point;
							}
						} else {
							if (defaultPhone == null) {
								defaultPhone = point;
							}
						}
					}
				}
				// An unmatched slot takes the primary phone, else the mobile one, else any other
				// phone. With no phones at all it stays null. Several slots may hold the same
				// ContactField object.
				for (int i = 0; i < contactFields.length; i++) {
					if (contactFields[i] == null) {
						if (defaultPrimaryPhone != null) {
							contactFields[i] = defaultPrimaryPhone;
						} else if (defaultUserPhone != null) {
							contactFields[i] = defaultUserPhone;
						} else if (defaultPhone != null) {
							contactFields[i] = defaultPhone;
						}
					}
				}
			}
		} finally {
			contactPoints.close();
		}
		return contactFields;
	}

	/** Returns all fields of the given kinds */
	public abstract ContactFieldsIterator getAllFields(ContactHandle arg_contactHandle, long arg_kindFlags, int arg_iAccountId,
			ContactAccount[] arg_tcaAccountsForGrid);

	/** Returns all fields of the given kinds */
	public abstract ContactFieldsIterator getAllFields(ContactHandle arg_contactHandle, long arg_kindFlags,
			ContactAccount[] arg_tcaAccountsForGrid);

	/** Indicates if vCards are supported */
	public abstract boolean supportVcard();

	/** Returns the primary phone, else the first mobile phone, else the first phone */
	public ContactField getMainPhone(ContactHandle contactHandle) {
		ContactFieldsIterator contactPoints = getAllFields(contactHandle, KIND_PHONE, null);
		ContactField mainPhone = null;
		ContactField defaultPhone = null;
		ContactField defaultUserPhone = null;

		try {
			// Returns at once on the first primary phone. The finally block still closes the
			// iterator on that early return.
			while (contactPoints.hasNext()) {
				ContactField point = contactPoints.next();
				if (point.IsPrimary) {
					mainPhone = point;
					return mainPhone;
				} else if (point.Type == ContactAccess.TYPE_MOBILE) {
					if (defaultUserPhone == null) {
						defaultUserPhone = point;
					}
				} else {
					if (defaultPhone == null) {
						defaultPhone = point;
					}
				}
			}
		} finally {
			contactPoints.close();
		}
		// With no phones at all, this returns null.
		if (defaultUserPhone != null) {
			mainPhone = defaultUserPhone;
		} else if (defaultPhone != null) {
			mainPhone = defaultPhone;
		}
		return mainPhone;
	}

	/** Send contact as vcard */
	public abstract void sendAsVcard(ContactHandle arg_contactHandle);

	/** Returns true if the contact has a phone number */
	public abstract boolean hasPhoneNumber(ContactHandle arg_contactHandle);

	/** Returns the label to display */
	public abstract String getDisplayLabel(int arg_iKind, int arg_iType, String arg_sLabel);

	/** Returns the IM protocol matching the label */
	public abstract int getImProtocolFromLabel(String arg_sImProtocol);

	public abstract boolean willAgregateContact(ContactHandle arg_h, ContactField arg_Field);

	/** Registers a receiver of the contact changes */
	public abstract void registerContactBroadcastReceiver(BroadcastReceiver arg_broadcastReceiver);

	/** Registers a receiver of the contact birthday changes */
	public abstract void registerContactBirthdayBroadcastReceiver(BroadcastReceiver arg_broadcastReceiver);

	/** Returns the photo data */
	public abstract byte[] getPhotoData(long arg_photoID);

	/** generic contact field. */
	static public class ContactField extends TDataType implements Parcelable {

		/** Constructor */
		public ContactField() {
		}

		/** Field Uri. */
		public Uri FieldUri;

		/** Account Name. */
		public String AccountName;

		/** Account Type. */
		public String AccountType;

		/** Row identifier of the parent contact */
		public long RawContactId;

		/** Returns the specific content value */
		public ContentValues toContentValues() {
			ContentValues rContentValues = new ContentValues();

			rContentValues.put(VALUE_KING, Kind);
			rContentValues.put(VALUE_PRIMARY, IsPrimary ? 1 : 0);
			// Only phone and nickname fields are converted. Any other kind returns null, so
			// callers must check the result.
			switch (Kind) {
			case KIND_PHONE:
				rContentValues.put(VALUE_PHONE_NUMBER, Data1);
				// When Label is null, no label key is written at all, rather than a null value.
				if (null != Label) {
					rContentValues.put(VALUE_PHONE_LABEL, Label);
				}
				rContentValues.put(VALUE_CONTACT_ACCESS_TYPE, Type);
				break;
			case KIND_NICKNAME:
				rContentValues.put(VALUE_NICKNAME, Data1);
				break;
			default:
				return null;
			}
			return rContentValues;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("ContactField [");
			if (AccountName != null) {
				sb.append("AccountName=");
				sb.append(AccountName);
				sb.append(", ");
			}
			if (AccountType != null) {
				sb.append("AccountType=");
				sb.append(AccountType);
				sb.append(", ");
			}
			sb.append("RawContactId=");
			sb.append(RawContactId);
			sb.append(", Kind=");
			sb.append(Kind);
			sb.append(", Protocol=");
			sb.append(Protocol);
			sb.append(", ");
			if (Label != null) {
				sb.append("Label=");
				sb.append(Label);
				sb.append(", ");
			}
			sb.append("Type=");
			sb.append(Type);
			sb.append(", ");
			if (Data1 != null) {
				sb.append("Data1=");
				sb.append(Data1);
				sb.append(", ");
			}
			if (Data2 != null) {
				sb.append("Data2=");
				sb.append(Data2);
				sb.append(", ");
			}
			if (Data3 != null) {
				sb.append("Data3=");
				sb.append(Data3);
				sb.append(", ");
			}
			if (Data4 != null) {
				sb.append("Data4=");
				sb.append(Data4);
				sb.append(", ");
			}
			if (Data5 != null) {
				sb.append("Data5=");
				sb.append(Data5);
				sb.append(", ");
			}
			if (Data6 != null) {
				sb.append("Data6=");
				sb.append(Data6);
				sb.append(", ");
			}
			if (Data7 != null) {
				sb.append("Data7=");
				sb.append(Data7);
				sb.append(", ");
			}
			if (Data8 != null) {
				sb.append("Data8=");
				sb.append(Data8);
				sb.append(", ");
			}
			if (Data9 != null) {
				sb.append("Data9=");
				sb.append(Data9);
				sb.append(", ");
			}
			sb.append("Id=");
			sb.append(Id);
			sb.append(", IsPrimary=");
			sb.append(IsPrimary);
			sb.append(", ");
			if (FieldUri != null) {
				sb.append("FieldUri=");
				sb.append(FieldUri);
				sb.append(", ");
			}
			// Only the first 10 bytes of Blob are shown. For example, a 300-byte photo prints 10
			// numbers.
			if (Blob != null) {
				sb.append("Blob=");
				sb.append(arrayToString(Blob, Blob.length, 10));
			}
			sb.append("]");
			return sb.toString();
		}

		/**
		 * Prints at most maxLength entries, and only byte arrays have their values printed.
		 */
		private String arrayToString(Object array, int length, int maxLength) {
			StringBuilder sb = new StringBuilder();
			length = Math.min(length, maxLength);
			sb.append("[");
			for (int i = 0; i < length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				if (array instanceof byte[]) {
					sb.append(((byte[])array)[i]);
				}
			}
			sb.append("]");
			return sb.toString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// All fields go through one Bundle keyed by field name. The Parcel constructor reads
			// back the same keys, so both lists must change together.
			Bundle b = new Bundle();
			b.putString("AccountName", AccountName);
			b.putString("AccountType", AccountType);
			b.putLong("RawContactId", RawContactId);
			b.putInt("Kind", Kind);
			b.putInt("Protocol", Protocol);
			b.putString("Label", Label);
			b.putInt("Type", Type);
			b.putString("Data1", Data1);
			b.putString("Data2", Data2);
			b.putString("Data3", Data3);
			b.putString("Data4", Data4);
			b.putString("Data5", Data5);
			b.putString("Data6", Data6);
			b.putString("Data7", Data7);
			b.putString("Data8", Data8);
			b.putString("Data9", Data9);
			b.putLong("Id", Id);
			b.putBoolean("IsPrimary", IsPrimary);
			b.putParcelable("FieldUri", FieldUri);
			b.putByteArray("Blob", Blob);
			dest.writeBundle(b);
		}

		private ContactField(Parcel p) {
			Bundle b = p.readBundle();
			AccountName = b.getString("AccountName");
			AccountType = b.getString("AccountType");
			RawContactId = b.getLong("RawContactId");
			Kind = b.getInt("Kind");
			Protocol = b.getInt("Protocol");
			Label = b.getString("Label");
			Type = b.getInt("Type");
			Data1 = b.getString("Data1");
			Data2 = b.getString("Data2");
			Data3 = b.getString("Data3");
			Data4 = b.getString("Data4");
			Data5 = b.getString("Data5");
			Data6 = b.getString("Data6");
			Data7 = b.getString("Data7");
			Data8 = b.getString("Data8");
			Data9 = b.getString("Data9");
			Id = b.getLong("Id");
			IsPrimary = b.getBoolean("IsPrimary");
			FieldUri = (Uri)b.getParcelable("FieldUri");
			Blob = b.getByteArray("Blob");
		}

		public static final Parcelable.Creator<ContactField> CREATOR = new Parcelable.Creator<ContactField>() {
			// Always rebuilds a plain ContactField, not a ContactField20 or ContactField15,
			// whatever type was written.
			public ContactField createFromParcel(Parcel in) {
				return new ContactField(in);
			}

			public ContactField[] newArray(int size) {
				return new ContactField[size];
			}
		};
	}

	/**
	 * Callers close the iterator when done. getFieldIds and getMainPhone do so in a finally block.
	 */
	static public interface ContactFieldsIterator extends Iterator<ContactField> {
		int getCount();

		void close();
	}

	/** Format birthday, without the year when it is -1. */
	public static String formatBirthday(int arg_iYear, int arg_iMonth, int arg_iDay) {
		String strRet;
		// A year of -1 gives the no-year form of BIRTHDAY_NO_YEAR_FORMAT, so (-1, 3, 7) gives
		// "--03-07". Otherwise (1990, 3, 7) gives "1990-03-07", as in BIRTHDAY_FORMAT. Month and
		// day are written as given, with no offset added.
		if (arg_iYear == -1) {
			strRet = String.format("--%02d-%02d", arg_iMonth, arg_iDay);
		} else {
			strRet = String.format("%04d-%02d-%02d", arg_iYear, arg_iMonth, arg_iDay);
		}
		return strRet;
	}

	/** Constants linked to cursor returned by queryContactList */
	public static final int CONTACT_LIST_COLUMN_ID = 0;
	public static final int CONTACT_LIST_COLUMN_DISPLAY_NAME = 1;
	public static final int CONTACT_LIST_COLUMN_STARRED = 2;
	public static final int CONTACT_LIST_COLUMN_PHOTO_ID = 3;
	public static final int CONTACT_LIST_COLUMN_NUMBER = 4;
	public static final int CONTACT_LIST_COLUMN_TYPE = 5;
	public static final int CONTACT_LIST_COLUMN_LABEL = 6;
	public static final int CONTACT_LIST_COLUMN_PHONE_ID = 7;
	/**
	 * Indexes 0 to 7 match the columns built by mergeNameAndPhoneCursor. Index 8 has no column
	 * there.
	 */
	public static final int CONTACT_LIST_TIMES_CONTACTED = 8;

	/** Constants linked to cursor returned by queryContactListByAccount */
	public static final int CONTACT_LIST_BYACCOUNT_COLUMN_ID = 0;
	public static final int CONTACT_LIST_BYACCOUNT_COLUMN_ID2 = 1;

	/** Constants linked to cursor returned by getGroups */
	public static final int GROUPS_COLUMN_INDEX_NAME = 0;

	/** Constants linked to cursor returned by queryBirthdays */
	public static final int BIRTHDAY_COLUMN_CONTACT_ID = 0;
	public static final int BIRTHDAY_COLUMN_DISPLAY_NAME = 1;
	public static final int BIRTHDAY_COLUMN_STARRED = 2;
	public static final int BIRTHDAY_COLUMN_DATA = 3;
	public static final int BIRTHDAY_COLUMN_ID = 4;
	public static final int BIRTHDAY_COLUMN_PHOTO_ID = 5;

	/** Appends the string to the clause with its single quotes doubled */
	protected static void doubleQuote(StringBuilder arg_sbExtraSelection, String arg_sToCompose) {
		// Doubles each single quote for an SQL string literal, so O'Neil becomes O''Neil. The
		// surrounding quotes are not added here. A null string throws NullPointerException.
		int len = arg_sToCompose.length();
		for (int i = 0; i < len; i++) {
			char c = arg_sToCompose.charAt(i);
			if (c == '\'') {
				arg_sbExtraSelection.append("''");
			} else {
				arg_sbExtraSelection.append(c);
			}
		}
	}
	
	protected void sendBroadcast(Intent arg_Intent) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "broadcast " + arg_Intent);
		}
		mContext.sendBroadcast(arg_Intent);
	}
	
	protected String addLimit(String arg_sBase, int arg_iLimit){
		String sRet = arg_sBase;
		// A negative limit or a null base returns the base unchanged. ("name ASC", 20) gives "name
		// ASC LIMIT 20", and a limit of 0 is still appended.
		if(arg_iLimit >= 0 && arg_sBase != null){
			StringBuilder sb = new StringBuilder(arg_sBase);
			sb.append(" LIMIT ");
			sb.append(arg_iLimit);
			sRet = sb.toString();
		}
		return sRet;
	}
	
	public boolean updateField(ContactField arg_cField, ContactHandle arg_contactHandle) {
		boolean update = false;
		// With a null handle nothing is updated and false is returned. Otherwise the field's
		// FieldUri is replaced by the contact-based URI before delegating.
		if (arg_contactHandle != null) {
			arg_cField.FieldUri = arg_contactHandle.getContactBasedUri();
			update = updateField(arg_cField);
		}
		return update;
	}

	/** Get a name and phone list query */
	abstract public Cursor queryContactList(String arg_sFilterValue, int iLimit, int iPosition);

	public Cursor queryContactList(String arg_sFilterValue) {
		// Resolves to the (int[], String[], String) overload, with null search options and null
		// columns.
		return queryContactList(null, null, arg_sFilterValue);
	}

	/** Get a name and phone list query */
	abstract public Cursor queryContactList(ContactAccount[] arg_cAccountsToQuery, String arg_sFilterValue, int iLimit, int iPosition);
	
	/** Get a name and phone list query */
	abstract public Cursor queryContactList(ContactAccount[] arg_cAccountsToQuery, String arg_sFilterValue, int iLimit);
	
	/** Get a name and phone list query */
	abstract public Cursor queryContactList(int[] arg_piListOfKindToReturn, String[] arg_psPhoneNumberToMatch, int iLimit, int iPosition);
	
	/** Get a name and phone list query */
	abstract public Cursor queryContactList(int[] arg_piListOfKindToReturn, String[] arg_psPhoneNumberToMatch, int iLimit);

}
