/*
 * Stand-in for the Android contacts provider (authority com.android.contacts), which Robolectric
 * does not have: a plain ContentProvider over SQLite with the raw contacts, data, contacts,
 * phone lookup, settings (accounts' rows) and groups that the app reads and writes. Each raw
 * contact gets its own aggregated contact, whose columns (display name, phone, photo, star,
 * visibility) are worked out from its raw contacts and data rows, as the real provider does.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsProviderStub extends ContentProvider {

	private static final int RAW_CONTACTS = 1;
	private static final int RAW_CONTACT_ID = 2;
	private static final int DATA = 3;
	private static final int DATA_ID = 4;
	private static final int PHONES = 5;
	private static final int CONTACTS = 6;
	private static final int CONTACT_ID = 7;
	private static final int PHONE_LOOKUP = 8;
	private static final int SETTINGS = 9;
	private static final int GROUPS = 10;
	private static final int GROUP_ID = 11;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		final String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT_ID);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(a, "settings", SETTINGS);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUP_ID);
	}

	private static final String DATA_COLUMNS;
	static {
		final StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 14; i++) {
			sb.append("data").append(i).append(" TEXT,");
		}
		DATA_COLUMNS = sb.append("data15 BLOB").toString();
	}

	/** Columns of the phone lookup, from the data view */
	private static final Map<String, String> PHONE_LOOKUP_COLUMNS = new HashMap<String, String>();
	static {
		for (String column : new String[] { "display_name", "lookup", "photo_id", "starred", "custom_ringtone",
				"send_to_voicemail", "in_visible_group", "has_phone_number", "times_contacted" }) {
			PHONE_LOOKUP_COLUMNS.put(column, column);
		}
		PHONE_LOOKUP_COLUMNS.put("_id", "contact_id AS _id");
		PHONE_LOOKUP_COLUMNS.put("contact_id", "contact_id");
		PHONE_LOOKUP_COLUMNS.put("number", "data1 AS number");
		PHONE_LOOKUP_COLUMNS.put("type", "data2 AS type");
		PHONE_LOOKUP_COLUMNS.put("label", "data3 AS label");
	}

	private SQLiteOpenHelper mHelper;
	/** Whether the contacts changed, other than by a sync adapter, since the observers were told. */
	private boolean mSyncToNetwork;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT,"
						+ " photo_id INTEGER, starred INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0,"
						+ " custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
						+ " has_phone_number INTEGER NOT NULL DEFAULT 0, in_visible_group INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
						+ " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
						+ " starred INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0,"
						+ " custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
						+ " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
						+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
						+ " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0, "
						+ DATA_COLUMNS + ", data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
				db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT,"
						+ " ungrouped_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1)");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
						+ " sourceid TEXT, title TEXT, notes TEXT, system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0,"
						+ " deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0,"
						+ " version INTEGER NOT NULL DEFAULT 1, should_sync INTEGER NOT NULL DEFAULT 1)");
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id, r.account_name AS account_name,"
						+ " r.account_type AS account_type, r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty,"
						+ " r.deleted AS deleted, c.display_name AS display_name, c.lookup AS lookup, c.photo_id AS photo_id,"
						+ " c.starred AS starred, c.times_contacted AS times_contacted, c.custom_ringtone AS custom_ringtone,"
						+ " c.send_to_voicemail AS send_to_voicemail, c.has_phone_number AS has_phone_number,"
						+ " c.in_visible_group AS in_visible_group"
						+ " FROM data JOIN raw_contacts r ON data.raw_contact_id = r._id LEFT JOIN contacts c ON r.contact_id = c._id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static boolean isSyncAdapter(Uri uri) {
		return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
	}

	/** The selection with an extra clause and its arguments in front */
	private static String[] where(String clause, String[] clauseArgs, String selection, String[] selectionArgs, StringBuilder out) {
		out.append(clause);
		if (!TextUtils.isEmpty(selection)) {
			out.append(" AND (").append(selection).append(")");
		}
		final List<String> args = new ArrayList<String>();
		for (String arg : clauseArgs) {
			args.add(arg);
		}
		if (selectionArgs != null) {
			for (String arg : selectionArgs) {
				args.add(arg);
			}
		}
		return args.toArray(new String[args.size()]);
	}

	/** The selection, limited to the Uri's row when the Uri ends with a row id */
	private static String[] where(Uri uri, int match, String selection, String[] selectionArgs, StringBuilder out) {
		if (match == RAW_CONTACT_ID || match == DATA_ID || match == CONTACT_ID || match == GROUP_ID) {
			return where("_id=?", new String[] { uri.getLastPathSegment() }, selection, selectionArgs, out);
		}
		return where("1", new String[0], selection, selectionArgs, out);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = mHelper.getReadableDatabase();
		final int match = MATCHER.match(uri);
		final StringBuilder sel = new StringBuilder();
		String[] args;
		String table;
		switch (match) {
		case RAW_CONTACTS:
		case RAW_CONTACT_ID:
			table = "raw_contacts";
			if (match == RAW_CONTACTS && uri.getQueryParameter(RawContacts.ACCOUNT_NAME) != null) {
				args = where("account_name=? AND account_type=?", new String[] { uri.getQueryParameter(RawContacts.ACCOUNT_NAME),
						uri.getQueryParameter(RawContacts.ACCOUNT_TYPE) }, selection, selectionArgs, sel);
			} else {
				args = where(uri, match, selection, selectionArgs, sel);
			}
			break;
		case DATA:
		case DATA_ID:
			table = "view_data";
			args = where(uri, match, selection, selectionArgs, sel);
			break;
		case PHONES:
			table = "view_data";
			args = where("mimetype=?", new String[] { Phone.CONTENT_ITEM_TYPE }, selection, selectionArgs, sel);
			break;
		case CONTACTS:
		case CONTACT_ID:
			table = "contacts";
			args = where(uri, match, selection, selectionArgs, sel);
			break;
		case SETTINGS:
			table = "settings";
			args = where(uri, match, selection, selectionArgs, sel);
			break;
		case GROUPS:
		case GROUP_ID:
			table = "groups";
			args = where(uri, match, selection, selectionArgs, sel);
			break;
		case PHONE_LOOKUP:
			return queryPhoneLookup(db, uri.getLastPathSegment(), projection, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		final Cursor c = db.query(table, projection, sel.toString(), args, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** One row per contact with a phone number equal to the given one (PhoneNumberUtils.compare) */
	private Cursor queryPhoneLookup(SQLiteDatabase db, String number, String[] projection, String sortOrder) {
		final Set<String> ids = new LinkedHashSet<String>();
		final Cursor phones = db.query("view_data", new String[] { "_id", "data1" }, "mimetype=? AND deleted=0",
				new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, "_id");
		while (phones.moveToNext()) {
			if (PhoneNumberUtils.compare(number, phones.getString(1))) {
				ids.add(phones.getString(0));
			}
		}
		phones.close();
		final StringBuilder in = new StringBuilder("_id IN (");
		for (int i = 0; i < ids.size(); i++) {
			in.append(i == 0 ? "?" : ",?");
		}
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("view_data");
		qb.setProjectionMap(PHONE_LOOKUP_COLUMNS);
		return qb.query(db, projection != null ? projection : PHONE_LOOKUP_COLUMNS.keySet().toArray(new String[0]),
				ids.isEmpty() ? "0" : in.append(")").toString(), ids.toArray(new String[ids.size()]), "contact_id", null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final boolean syncAdapter = isSyncAdapter(uri);
		final ContentValues v = new ContentValues(values);
		long id;
		final int match = MATCHER.match(uri);
		switch (match) {
		case RAW_CONTACTS:
			// the account may be given by the Uri's query parameters
			if (uri.getQueryParameter(RawContacts.ACCOUNT_NAME) != null) {
				v.put("account_name", uri.getQueryParameter(RawContacts.ACCOUNT_NAME));
				v.put("account_type", uri.getQueryParameter(RawContacts.ACCOUNT_TYPE));
			}
			v.put("contact_id", db.insert("contacts", "display_name", new ContentValues()));
			v.put("dirty", syncAdapter ? 0 : 1);
			id = db.insert("raw_contacts", null, v);
			break;
		case DATA:
			id = db.insert("data", null, v);
			fixName(db, id);
			touchRawContact(db, v.getAsLong("raw_contact_id"), syncAdapter);
			break;
		case SETTINGS:
			id = db.insert("settings", null, v);
			break;
		case GROUPS:
			v.put("dirty", syncAdapter ? 0 : 1);
			id = db.insert("groups", null, v);
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		changed(db, syncAdapter || match == SETTINGS);
		return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final boolean syncAdapter = isSyncAdapter(uri);
		final StringBuilder sel = new StringBuilder();
		final int match = MATCHER.match(uri);
		String[] args;
		int count;
		switch (match) {
		case RAW_CONTACTS:
		case RAW_CONTACT_ID:
			args = where(uri, match, selection, selectionArgs, sel);
			final ContentValues raw = new ContentValues(values);
			if (!syncAdapter) {
				raw.put("dirty", 1);
			}
			final List<Long> rawIds = ids(db, "raw_contacts", "_id", sel.toString(), args);
			count = db.update("raw_contacts", raw, sel.toString(), args);
			for (long rawId : rawIds) {
				touchRawContact(db, rawId, true);
			}
			break;
		case DATA:
		case DATA_ID:
			args = where(uri, match, selection, selectionArgs, sel);
			final List<Long> ids = ids(db, "data", "_id", sel.toString(), args);
			count = db.update("data", values, sel.toString(), args);
			for (long id : ids) {
				fixName(db, id);
				touchRawContact(db, longValue(db, "SELECT raw_contact_id FROM data WHERE _id=?", id), syncAdapter);
			}
			break;
		case CONTACTS:
		case CONTACT_ID:
			// the contact's options are kept on its raw contacts, where the contact reads them back
			args = where(uri, match, selection, selectionArgs, sel);
			final List<Long> contacts = ids(db, "contacts", "_id", sel.toString(), args);
			count = contacts.size();
			for (long contactId : contacts) {
				db.update("raw_contacts", values, "contact_id=? AND deleted=0", new String[] { String.valueOf(contactId) });
			}
			break;
		case SETTINGS:
			count = db.update("settings", values, selection, selectionArgs);
			break;
		case GROUPS:
		case GROUP_ID:
			args = where(uri, match, selection, selectionArgs, sel);
			count = db.update("groups", values, sel.toString(), args);
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		changed(db, syncAdapter || match == SETTINGS);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final boolean syncAdapter = isSyncAdapter(uri);
		final StringBuilder sel = new StringBuilder();
		final int match = MATCHER.match(uri);
		String[] args;
		int count = 0;
		switch (match) {
		case RAW_CONTACTS:
		case RAW_CONTACT_ID:
		case CONTACTS:
		case CONTACT_ID:
			args = where(uri, match, selection, selectionArgs, sel);
			List<Long> raws;
			if (match == CONTACTS || match == CONTACT_ID) {
				raws = new ArrayList<Long>();
				for (long contactId : ids(db, "contacts", "_id", sel.toString(), args)) {
					raws.addAll(ids(db, "raw_contacts", "_id", "contact_id=?", new String[] { String.valueOf(contactId) }));
				}
			} else {
				raws = ids(db, "raw_contacts", "_id", sel.toString(), args);
			}
			for (long rawId : raws) {
				count += deleteRawContact(db, rawId, syncAdapter);
			}
			break;
		case DATA:
		case DATA_ID:
			args = where(uri, match, selection, selectionArgs, sel);
			final Set<Long> touched = new LinkedHashSet<Long>(ids(db, "data", "raw_contact_id", sel.toString(), args));
			count = db.delete("data", sel.toString(), args);
			for (long rawId : touched) {
				touchRawContact(db, rawId, syncAdapter);
			}
			break;
		case SETTINGS:
			count = db.delete("settings", selection, selectionArgs);
			break;
		case GROUPS:
		case GROUP_ID:
			args = where(uri, match, selection, selectionArgs, sel);
			if (syncAdapter) {
				count = db.delete("groups", sel.toString(), args);
			} else {
				final ContentValues deleted = new ContentValues();
				deleted.put("deleted", 1);
				deleted.put("dirty", 1);
				count = db.update("groups", deleted, sel.toString(), args);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		changed(db, syncAdapter || match == SETTINGS);
		return count;
	}

	/**
	 * A raw contact of an account is only marked deleted (and dirty) for its sync adapter to
	 * remove; one without account, or deleted by its sync adapter, goes at once with its data.
	 */
	private static int deleteRawContact(SQLiteDatabase db, long rawId, boolean syncAdapter) {
		final String[] id = { String.valueOf(rawId) };
		final boolean hasAccount = longValue(db, "SELECT COUNT(*) FROM raw_contacts WHERE _id=? AND account_name IS NOT NULL", rawId) > 0;
		if (syncAdapter || !hasAccount) {
			db.delete("data", "raw_contact_id=?", id);
			return db.delete("raw_contacts", "_id=?", id);
		}
		final ContentValues deleted = new ContentValues();
		deleted.put("deleted", 1);
		deleted.put("dirty", 1);
		return db.update("raw_contacts", deleted, "_id=?", id);
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			final ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
			notifyObservers();
		}
	}

	private static long longValue(SQLiteDatabase db, String sql, long id) {
		final Cursor c = db.rawQuery(sql, new String[] { String.valueOf(id) });
		try {
			return c.moveToFirst() ? c.getLong(0) : -1L;
		} finally {
			c.close();
		}
	}

	private static List<Long> ids(SQLiteDatabase db, String table, String column, String selection, String[] args) {
		final List<Long> ids = new ArrayList<Long>();
		final Cursor c = db.query(table, new String[] { column }, selection, args, null, null, null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	/** A change of its data raises the raw contact's version, and marks it dirty unless its sync adapter made it */
	private static void touchRawContact(SQLiteDatabase db, Long rawId, boolean syncAdapter) {
		if (rawId != null) {
			db.execSQL("UPDATE raw_contacts SET version=version+1" + (syncAdapter ? "" : ", dirty=1") + " WHERE _id=?",
					new Object[] { rawId });
		}
	}

	/** A structured name without display name gets one from its parts */
	private static void fixName(SQLiteDatabase db, long dataId) {
		final Cursor c = db.query("data", new String[] { "data4", "data2", "data5", "data3", "data6" },
				"_id=? AND mimetype=? AND data1 IS NULL", new String[] { String.valueOf(dataId), StructuredName.CONTENT_ITEM_TYPE },
				null, null, null);
		if (c.moveToFirst()) {
			final StringBuilder name = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				if (!TextUtils.isEmpty(c.getString(i))) {
					name.append(name.length() > 0 ? " " : "").append(c.getString(i));
				}
			}
			if (name.length() > 0) {
				final ContentValues v = new ContentValues();
				v.put("data1", name.toString());
				db.update("data", v, "_id=?", new String[] { String.valueOf(dataId) });
			}
		}
		c.close();
	}

	/** First data1 of a mimetype among the live raw contacts of the contact row */
	private static String firstData(String mimetype) {
		return "(SELECT d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id WHERE r.contact_id=contacts._id"
				+ " AND r.deleted=0 AND d.mimetype='" + mimetype + "' AND d.data1 IS NOT NULL ORDER BY d.is_primary DESC, d._id LIMIT 1)";
	}

	/** Works the contacts out again from their raw contacts, then tells the observers */
	private void changed(SQLiteDatabase db, boolean syncAdapter) {
		mSyncToNetwork |= !syncAdapter;
		final String raws = " FROM raw_contacts r WHERE r.contact_id=contacts._id AND r.deleted=0";
		db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts WHERE deleted=0)");
		db.execSQL("UPDATE contacts SET"
				+ " starred=(SELECT MAX(r.starred)" + raws + "),"
				+ " times_contacted=(SELECT MAX(r.times_contacted)" + raws + "),"
				+ " send_to_voicemail=(SELECT MIN(r.send_to_voicemail)" + raws + "),"
				+ " custom_ringtone=(SELECT r.custom_ringtone" + raws + " AND r.custom_ringtone IS NOT NULL ORDER BY r._id LIMIT 1),"
				+ " lookup=(SELECT '0r' || MIN(r._id)" + raws + "),"
				+ " display_name=COALESCE(" + firstData(StructuredName.CONTENT_ITEM_TYPE) + "," + firstData(Nickname.CONTENT_ITEM_TYPE)
				+ "," + firstData(Organization.CONTENT_ITEM_TYPE) + "," + firstData(Phone.CONTENT_ITEM_TYPE) + ","
				+ firstData(Email.CONTENT_ITEM_TYPE) + "),"
				+ " has_phone_number=(" + firstData(Phone.CONTENT_ITEM_TYPE) + " IS NOT NULL),"
				+ " photo_id=(SELECT d._id FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id WHERE r.contact_id=contacts._id"
				+ " AND r.deleted=0 AND d.mimetype='" + Photo.CONTENT_ITEM_TYPE + "' AND d.data15 IS NOT NULL"
				+ " ORDER BY d.is_primary DESC, d._id LIMIT 1),"
				// visible: a raw contact without account, of an account showing its ungrouped
				// contacts, or in a visible group
				+ " in_visible_group=EXISTS(SELECT 1" + raws + " AND (r.account_name IS NULL"
				+ " OR EXISTS(SELECT 1 FROM settings s WHERE s.account_name=r.account_name AND s.account_type=r.account_type"
				+ " AND s.ungrouped_visible=1)"
				+ " OR EXISTS(SELECT 1 FROM data m JOIN groups g ON g._id=m.data1 WHERE m.raw_contact_id=r._id"
				+ " AND m.mimetype='" + GroupMembership.CONTENT_ITEM_TYPE + "' AND g.group_visible=1 AND g.deleted=0)))");
		if (!db.inTransaction()) {
			notifyObservers();
		}
	}

	private void notifyObservers() {
		// the real provider notifies its authority Uri; Robolectric reaches only observers at or
		// above the Uri notified, so each table Uri is notified. A change that no sync adapter made
		// is to reach the network: Android then requests an upload sync.
		final boolean syncToNetwork = mSyncToNetwork;
		mSyncToNetwork = false;
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null, syncToNetwork);
		getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null, syncToNetwork);
		getContext().getContentResolver().notifyChange(Data.CONTENT_URI, null, syncToNetwork);
	}
}
