/*
 * Runs a content provider over a local SQLite database of sync accounts, sync history,
 * per-database sync statistics, synced item ids, app-status settings and contact revisions.
 * onCreate builds the schema at PROVIDER_VERSION, and onUpgrade carries an older database forward
 * one step at a time until it reaches the same columns. query, getType, insert, update and delete
 * each send a content URI through one shared UriMatcher to a table, and for "/#" URIs to a single
 * _id. Only the account routes notify observers. The static helpers and nested classes do not open
 * the database directly; they reach the tables through the ContentResolver with Sync's content
 * URIs, and saveHistory removes the oldest history entry once five are stored before it adds a new
 * one.
 */
package com.dalvato.sync.client.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Sync provider database management
 * 
 */
public class SyncProvider extends BAbstractDatabaseComponent {

	/**
	 * First path segment of every URI registered below, as in "sync/account". getProviderId
	 * returns it, and Settings.CONTENT_URI uses it as its authority.
	 */
	public static final String PROVIDER_ID = "sync";

	/**
	 * Schema version that onUpgrade's steps end at. onCreate must build exactly the columns an
	 * upgraded database ends with, so a new column needs a change here, in onCreate and in a new
	 * onUpgrade step.
	 */
	public static final int PROVIDER_VERSION = 14;

	/** Logger tag */
	private static final String TAG = "VoxSyncProvider";

	// //////////////////////////////////////////////////////////////////////
	// DATABASE MANAGEMENT
	// //////////////////////////////////////////////////////////////////////

	@Override
	// implements
	public void onCreate(SQLiteDatabase a_Database) {
		// Every statement uses IF NOT EXISTS because onUpgrade also calls onCreate after dropping
		// tables, and any table that was not dropped must survive. The account table already has
		// serverWifi and msisdn, which older databases only get through upgrade steps.
		a_Database
				.execSQL("CREATE TABLE IF NOT EXISTS account (_id INTEGER PRIMARY KEY,"
						+ "label TEXT," + "username TEXT," + "password TEXT,"
						+ "server TEXT," + "serverWifi TEXT," + "database TEXT,"
						+ "msisdn TEXT,"
						+ "icon INTEGER," + "type INTEGER,"
						+ "iparam INTEGER," + "selected INTEGER,"
						+ "roaming INTEGER," + "wifi INTEGER,"
						+ "autosync INTEGER," + "syncing INTEGER);");
		// One row per recorded sync. addHistory writes auto as 1 or 0, and loadHistory and
		// TVoxSyncHistory.getDefault read any nonzero value back as SyncAuto true.
		a_Database
				.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY,"
						+ "dbId INTEGER,"
						+ "status INTEGER,"
						+ "date INTEGER,"
						+ "duration INTEGER," + "size INTEGER,"
						+ "type INTEGER," + "auto INTEGER);");
		// One row per database taking part in a sync, linked to a history row through syncId. The
		// twelve counters hold a TDataBaseParameters.ResultsValues[4][3]: the rows are server,
		// server totals, client and client totals, and the columns are added, deleted and updated,
		// as loadHistory and addDatabasesHistory index them. first defaults to 1 when an insert
		// leaves it out.
		a_Database
				.execSQL("CREATE TABLE IF NOT EXISTS databasehistory (_id INTEGER PRIMARY KEY,"
						+ "syncId INTEGER,"
						+ "database TEXT,"
						+ "databaseId INTEGER,"
						+ "syncMode INTEGER,"
						+ "status INTEGER," + "first INTEGER default '1'," + 
						// Values int[4][3]
						"clientAdded INTEGER," + "clientUpdated INTEGER,"
						+ "clientDeleted INTEGER," + "serverAdded INTEGER,"
						+ "serverUpdated INTEGER," + "serverDeleted INTEGER,"
						+ "clientAddedTotal INTEGER,"
						+ "clientUpdatedTotal INTEGER,"
						+ "clientDeletedTotal INTEGER,"
						+ "serverAddedTotal INTEGER,"
						+ "serverUpdatedTotal INTEGER,"
						+ "serverDeletedTotal INTEGER);");
		// Holds two time columns for each dbId. No method here reads or writes this table except
		// through the generic URI routes.
		a_Database
				.execSQL("CREATE TABLE IF NOT EXISTS syncinf (_id INTEGER PRIMARY KEY,"
						+ "dbId INTEGER,"
						+ "lastStartSync INTEGER,"
						+ "lastEndSync INTEGER);");
		// Rows keyed by dbId that pair a syncId with an itemId and a hashcode. status defaults to
		// 0, so rows inserted without it read back as 0.
		a_Database
				.execSQL("CREATE TABLE IF NOT EXISTS syncids (_id INTEGER PRIMARY KEY,"
						+ "dbId INTEGER,"
						+ "syncId TEXT,"
						+ "itemId TEXT,"
						+ "hashcode INTEGER," +
						"status INTEGER default '0'," +
						"extraLParam INTEGER,"
						+ "extraSParam TEXT," +
						// Last sync date
						"syncDate INTEGER);");
		// TSettingsServiceInfo reads and writes this table through the settingsserviceinfo URIs.
		// data1 is the column that upgrade step 12 adds.
		a_Database
				.execSQL("CREATE TABLE IF NOT EXISTS settingsserviceinfo (_id INTEGER PRIMARY KEY,"
						+ "appstatus TEXT," + "appstatuswifi TEXT,"
						+ "data1 TEXT);");
		// Added at version 14. onUpgrade step 13 creates the same table with the same columns.
		a_Database
				.execSQL("CREATE TABLE IF NOT EXISTS contactrevision (_id INTEGER PRIMARY KEY,"
						+ "rawcontactid INTEGER,"
						+ "rawcontactversion INTEGER," + "revision INTEGER);");
	}

	/**
	 * @see BAbstractDatabaseComponent#onUpgrade(SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase a_db, final int a_oldVersion,
			final int a_newVersion) {
		// The log line appears only in debug builds. The upgrade itself runs the same way in every
		// build.
		if (AppConfig.DEBUG) {
			Log.w("PHONEBACKUP_SRV", TAG + "Upgrading database from version "
					+ a_oldVersion + " to " + a_newVersion);
		}

		// The steps are a chain of separate ifs, not a switch, so each step moves version on and
		// the next matching test picks it up. For example, an old version of 10 runs steps 10, 11,
		// 12 and 13 and ends at 14.
		int version = a_oldVersion;

		// Version 1 jumps straight to 7, so it skips the drop-and-recreate branch and only gets
		// the column additions from step 7 onward.
		if (version == 1) {
			version = 7;
		}
		// Versions 2, 3 and 4 carry no schema change of their own. They just advance to 5 and so
		// end up in the destructive branch below.
		if (version == 2) {
			version = 3;
		}

		if (version == 3) {
			version = 4;
		}
		if (version == 4) {
			version = 5;
		}
		// Version 5 is rebuilt rather than migrated: all rows in these five tables are lost.
		// Because version then equals PROVIDER_VERSION, every later ALTER step is skipped.
		if (version == 5) {
			if (AppConfig.DEBUG) {
				Log.w("PHONEBACKUP_SRV", TAG + "Upgrading database from version " + a_oldVersion
					+ " to 6 which will destroy all old data");
			}
			a_db.execSQL("DROP TABLE IF EXISTS account");
			a_db.execSQL("DROP TABLE IF EXISTS history");
			a_db.execSQL("DROP TABLE IF EXISTS databasehistory");
			a_db.execSQL("DROP TABLE IF EXISTS syncinf");
			a_db.execSQL("DROP TABLE IF EXISTS syncids");
			// settingsserviceinfo and contactrevision are not dropped above. If they already
			// exist, onCreate's IF NOT EXISTS leaves them as they are.
			onCreate(a_db);
			// onCreate already builds the current schema
			version = PROVIDER_VERSION;
		}
		if (version == 6) {
			version = 7;
		}
		// Reached from 6, from 7, or from 1 through its jump. It adds the syncids columns that
		// onCreate already declares.
		if (version == 7) {
			// Version 7 or version 1
			a_db
					.execSQL("ALTER TABLE syncids ADD COLUMN status INTEGER default '0'");
			a_db.execSQL("ALTER TABLE syncids ADD COLUMN extraLParam INTEGER");
			a_db.execSQL("ALTER TABLE syncids ADD COLUMN extraSParam TEXT");
			version++;
		}

		// After step 7 the value here is 8 (or 8 was the starting version). This step adds
		// serverWifi and moves on to 9.
		if (version < 9) {
			a_db.execSQL("ALTER TABLE account ADD COLUMN serverWifi TEXT");
			version++;
		}

		// Creates the table without data1 on purpose. Step 12 adds that column, so both this path
		// and onCreate end with the same columns.
		if (version == 9) {
			// add setting table information.
			a_db
					.execSQL("CREATE TABLE IF NOT EXISTS settingsserviceinfo (_id INTEGER PRIMARY KEY,"
							+ "appstatus TEXT," + "appstatuswifi TEXT);");
			version++;
		}

		// Adds syncids.syncDate, which onCreate already declares.
		if (version == 10) {
			// add syncDate information.
			a_db.execSQL("ALTER TABLE syncids ADD COLUMN syncDate INTEGER");
			version++;
		}

		// Adds account.msisdn, which onCreate already declares.
		if (version == 11) {
			// add msisdn account column
			a_db.execSQL("ALTER TABLE account ADD COLUMN msisdn TEXT");
			version++;
		}

		// Adds the data1 column that TSettingsServiceInfo reads in getDefault and writes in save
		// and create.
		if (version == 12) {
			// add data1 settingsserviceinfo column
			a_db
					.execSQL("ALTER TABLE settingsserviceinfo ADD COLUMN data1 TEXT");
			version++;
		}

		// Creates contactrevision with the same columns as onCreate, ready for a database coming
		// from version 13.
		if (version == 13) {
			
			a_db
					.execSQL("CREATE TABLE IF NOT EXISTS contactrevision (_id INTEGER PRIMARY KEY,"
							+ "rawcontactid INTEGER,"
							+ "rawcontactversion INTEGER,"
							+ "revision INTEGER);");
			// version now equals PROVIDER_VERSION (14). A future step would test version == 14 and
			// come after this block.
			version++;
		}
	}

	/**
	 * Returns PROVIDER_ID.
	 */
	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	/**
	 * Returns PROVIDER_VERSION, the version the onUpgrade chain ends at.
	 */
	@Override
	public int getProviderVersion() {
		return PROVIDER_VERSION;
	}

	// //////////////////////////////////////////////////////////////////////
	// CONTENT
	// //////////////////////////////////////////////////////////////////////

	// Url matching
	private static final int ACCOUNT = 1;
	/**
	 * Match codes chain by +1, so ACCOUNT through CONTACT_REVISION_ID take the values 1 to 14.
	 * They only need to be distinct and differ from UriMatcher.NO_MATCH, which the default
	 * branches depend on.
	 */
	private static final int ACCOUNT_ID = 2;
	private static final int HISTORY = ACCOUNT_ID + 1;
	private static final int HISTORY_ID = HISTORY + 1;
	private static final int HISTORY_DATABASE = HISTORY_ID + 1;
	private static final int HISTORY_DATABASE_ID = HISTORY_DATABASE + 1;
	private static final int SYNC_INF = HISTORY_DATABASE_ID + 1;
	private static final int SYNC_INF_ID = SYNC_INF + 1;
	private static final int SYNC_IDS = SYNC_INF_ID + 1;
	private static final int SYNC_IDS_ID = SYNC_IDS + 1;
	private static final int SETTINGSSERVICEINFO_IDS = SYNC_IDS_ID + 1;
	private static final int SETTINGSSERVICEINFO_IDS_ID = SETTINGSSERVICEINFO_IDS + 1;
	private static final int CONTACT_REVISION = SETTINGSSERVICEINFO_IDS_ID + 1;
	private static final int CONTACT_REVISION_ID = CONTACT_REVISION + 1;

	// URL Matching
	private static final UriMatcher URL_MATCHER;

	// setup matching url
	static {
		// A NO_MATCH root means an unregistered URI returns NO_MATCH, and each CRUD method and
		// getType then throws IllegalArgumentException.
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// Each table is registered twice: as a collection path, and as a "/#" item path where #
		// matches only digits. For example, ".../sync/history/12" matches HISTORY_ID, so
		// getLastPathSegment in the item branches is always numeric.
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/account", ACCOUNT);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/account/#", ACCOUNT_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/history", HISTORY);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/history/#", HISTORY_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/databasehistory", HISTORY_DATABASE);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/databasehistory/#", HISTORY_DATABASE_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/syncinf", SYNC_INF);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/syncinf/#", SYNC_INF_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/syncids", SYNC_IDS);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/syncids/#", SYNC_IDS_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/settingsserviceinfo", SETTINGSSERVICEINFO_IDS);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/settingsserviceinfo/#", SETTINGSSERVICEINFO_IDS_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/contactrevision", CONTACT_REVISION);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
				+ "/contactrevision/#", CONTACT_REVISION_ID);
	}

	@Override
	public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection,
			String[] a_SelectionArgs, String a_Sort) {

		// ----Do the query
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// An empty orderBy means SQLiteQueryBuilder adds no ORDER BY clause, so rows come back in
		// SQLite's own order unless a_Sort is given.
		String orderBy = "";
		// Set only for the account routes, so only account cursors watch for changes.
		boolean notify = false;
		// Each case picks the table. Item cases also appendWhere an _id filter, which the builder
		// ANDs with the caller's a_Selection.
		switch (URL_MATCHER.match(a_Url)) {
		case ACCOUNT:
			qb.setTables("account");
			notify = true;
			break;
		case ACCOUNT_ID:
			qb.setTables("account");
			// Safe to concatenate as a number because the "/#" pattern only matched digits. For
			// example, ".../account/4" gives "_id=4".
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			notify = true;
			break;
		case HISTORY:
			qb.setTables("history");
			break;
		case HISTORY_ID:
			qb.setTables("history");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		case HISTORY_DATABASE:
			qb.setTables("databasehistory");
			break;
		case HISTORY_DATABASE_ID:
			qb.setTables("databasehistory");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		case SYNC_INF:
			qb.setTables("syncinf");
			break;
		case SYNC_INF_ID:
			qb.setTables("syncinf");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		case SYNC_IDS:
			qb.setTables("syncids");
			break;
		case SYNC_IDS_ID:
			qb.setTables("syncids");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		case SETTINGSSERVICEINFO_IDS:
			qb.setTables("settingsserviceinfo");
			break;
		case SETTINGSSERVICEINFO_IDS_ID:
			qb.setTables("settingsserviceinfo");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		case CONTACT_REVISION:
			qb.setTables("contactrevision");
			break;
		case CONTACT_REVISION_ID:
			qb.setTables("contactrevision");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;

		// Any URI not registered in URL_MATCHER ends here, including the Settings.CONTENT_URI
		// authority.
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// If no sort order is specified use the default
		if (!TextUtils.isEmpty(a_Sort)) {
			orderBy = a_Sort;
		}

		// Get the database and run the query
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		// No GROUP BY or HAVING is passed. The projection, selection and arguments go through to
		// SQLite unchanged.
		Cursor  c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, null,
				 null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		if ( notify ) {
			// Ties the cursor to a_Url, so the notifyChange calls in insert, update and delete for
			// account URIs let its observers re-query.
			c.setNotificationUri( this.getContext().getContentResolver(), a_Url);
		}
		return c;
	}

	@Override
	public String getType(Uri a_Url) {
		// Collection URIs return a "cursor.dir" type and item URIs a "cursor.item" type, following
		// the ContentResolver convention.
		switch (URL_MATCHER.match(a_Url)) {
		case ACCOUNT:
			return "vnd.dalvato.cursor.dir/vnd.voxsync.account";
		case ACCOUNT_ID:
			return "vnd.dalvato.cursor.item/vnd.voxsync.account";
		case HISTORY:
			return "vnd.dalvato.cursor.dir/vnd.voxsync.history";
		case HISTORY_ID:
			return "vnd.dalvato.cursor.item/vnd.voxsync.history";
		case HISTORY_DATABASE:
			return "vnd.dalvato.cursor.dir/vnd.voxsync.databasehistory";
		case HISTORY_DATABASE_ID:
			return "vnd.dalvato.cursor.item/vnd.voxsync.databasehistory";
		case SYNC_INF:
			return "vnd.dalvato.cursor.dir/vnd.voxsync.syncinf";
		case SYNC_INF_ID:
			return "vnd.dalvato.cursor.item/vnd.voxsync.syncinf";
		case SYNC_IDS:
			return "vnd.dalvato.cursor.dir/vnd.voxsync.syncids";
		case SYNC_IDS_ID:
			return "vnd.dalvato.cursor.item/vnd.voxsync.syncids";
		case SETTINGSSERVICEINFO_IDS:
			return "vnd.dalvato.cursor.dir/vnd.voxsync.settingsserviceinfo";
		case SETTINGSSERVICEINFO_IDS_ID:
			return "vnd.dalvato.cursor.item/vnd.voxsync.settingsserviceinfo";
		case CONTACT_REVISION:
			return "vnd.dalvato.cursor.dir/vnd.voxsync.contactrevision";
		case CONTACT_REVISION_ID:
			return "vnd.dalvato.cursor.item/vnd.voxsync.contactrevision";
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}
	}

	@Override
	public Uri insert(Uri a_Url, ContentValues a_InitialValues) {
		// The caller's ContentValues is copied, so the caller's object is not changed. Null
		// initial values give an empty set that is still passed to insert.
		ContentValues values;
		if (a_InitialValues != null) {
			values = new ContentValues(a_InitialValues);
		} else {
			values = new ContentValues();
		}

		long rowID;
		Uri contentUri;
		boolean notify = false;

		// Validate the requested uri
		if (URL_MATCHER.match(a_Url) == ACCOUNT) {
			rowID = _openHelper.getWritableDatabase().insert("account", "account",
					values);
			// The returned URI is built from Sync's CONTENT_URI constant for the table, not from
			// a_Url.
			contentUri = Sync.Account.CONTENT_URI;
			notify = true;
		} else if (URL_MATCHER.match(a_Url) == HISTORY) {
			rowID = _openHelper.getWritableDatabase().insert("history", "history",
					values);
			contentUri = Sync.History.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == HISTORY_DATABASE) {
			rowID = _openHelper.getWritableDatabase().insert("databasehistory",
					"databasehistory", values);
			contentUri = Sync.DatabaseHistory.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == SYNC_INF) {
			rowID = _openHelper.getWritableDatabase().insert("syncinf", "syncinf",
					values);
			contentUri = Sync.LastSyncInf.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == SYNC_IDS) {
			rowID = _openHelper.getWritableDatabase().insert("syncids", "syncids",
					values);
			contentUri = Sync.Ids.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == SETTINGSSERVICEINFO_IDS) {
			rowID = _openHelper.getWritableDatabase().insert(
					"settingsserviceinfo", "settingsserviceinfo", values);
			contentUri = Sync.SettingsServiceInfo.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == CONTACT_REVISION) {
			rowID = _openHelper.getWritableDatabase().insert("contactrevision", "contactrevision",
					values);
			contentUri = Sync.ContactRevision.CONTENT_URI;
		} else {
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// If the insert succeeded the row ID exists.
		if (rowID > 0) {
			Uri uri = Uri.withAppendedPath(contentUri, Long.toString(rowID));

			// Notifies observers registered against this provider that the data
			// changed.
			if (notify) {
				// Only account inserts notify observers; other tables change silently.
				getContext().getContentResolver().notifyChange(uri, null);
			}
			return uri;
		}

		// Insert failures surface as SQLException instead of a null return. Callers such as
		// addHistory parse the returned URI without a null check.
		throw new SQLException("Failed to insert row into " + a_Url);
	}

	@Override
	public int delete(Uri a_Url, String where, String[] whereArgs) {
		int count;
		boolean notify = false;
		// A writable handle is opened even when the URI then turns out to be unknown and the
		// method throws.
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		switch (URL_MATCHER.match(a_Url)) {
		case ACCOUNT:
			count = db.delete("account", where, whereArgs);
			notify = true;
			// Observers of a_Url are told about the deletion here. Because notify is also set, the
			// check after the switch calls notifyChange again.
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;

		case ACCOUNT_ID:
			// segment is declared in this case, and the later cases reuse it because a switch
			// shares one scope. The final where is "_id=N AND (caller where)", for example "_id=3
			// AND (syncing=1)". whereArgs still fill the caller's ? placeholders.
			String segment = a_Url.getLastPathSegment();
			count = db.delete("account",
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			notify = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;

		// Collection deletes pass where unchanged. A null where removes every row of the table,
		// which is how cleanHistory and TSettingsServiceInfo.deleteAll work.
		case HISTORY:
			count = db.delete("history", where, whereArgs);
			break;

		case HISTORY_ID:
			segment = a_Url.getLastPathSegment();
			count = db.delete("history",
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		case HISTORY_DATABASE:
			count = db.delete("databasehistory", where, whereArgs);
			break;

		case HISTORY_DATABASE_ID:
			segment = a_Url.getLastPathSegment();
			count = db.delete("databasehistory",
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		case SYNC_INF:
			count = db.delete("syncinf", where, whereArgs);
			break;

		case SYNC_INF_ID:
			segment = a_Url.getLastPathSegment();
			count = db.delete("syncinf",
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		case SYNC_IDS:
			count = db.delete("syncids", where, whereArgs);
			break;

		case SYNC_IDS_ID:
			segment = a_Url.getLastPathSegment();
			count = db.delete("syncids",
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		case SETTINGSSERVICEINFO_IDS:
			count = db.delete("settingsserviceinfo", where, whereArgs);
			break;

		case SETTINGSSERVICEINFO_IDS_ID:
			segment = a_Url.getLastPathSegment();
			count = db.delete("settingsserviceinfo",
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		case CONTACT_REVISION:
			count = db.delete("contactrevision", where, whereArgs);
			break;

		case CONTACT_REVISION_ID:
			segment = a_Url.getLastPathSegment();
			count = db.delete("contactrevision",
					"_id="
					+ segment
					+ (!TextUtils.isEmpty(where) ? " AND (" + where
							+ ')' : ""), whereArgs);
	break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		if ( notify ) {
			this.getContext().getContentResolver().notifyChange( a_Url, null);
		}
		// count is the number of rows SQLite removed; it is 0 when nothing matched.
		return count;
	}

	@Override
	public int update(Uri a_Url, ContentValues a_Values, String a_Where,
			String[] a_WhereArgs) {
		int count;
		boolean notify = false;
		// Same routing as delete: collection URIs pass a_Where through, and item URIs prepend
		// "_id=N AND (...)".
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		switch (URL_MATCHER.match(a_Url)) {
		case ACCOUNT:
			count = db.update("account", a_Values, a_Where, a_WhereArgs);
			notify = true;
			// Only the account cases notify. Like delete, they call notifyChange here and again
			// after the switch.
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;

		case ACCOUNT_ID:
			// For example, ".../account/2" with a_Where "syncing=1" updates only row 2, and only
			// if its syncing is 1.
			String segment = a_Url.getLastPathSegment();
			count = db.update("account", a_Values,
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
									+ ')' : ""), a_WhereArgs);
			notify = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;

		case HISTORY:
			count = db.update("history", a_Values, a_Where, a_WhereArgs);
			break;

		case HISTORY_ID:
			segment = a_Url.getLastPathSegment();
			count = db.update("history", a_Values,
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
									+ ')' : ""), a_WhereArgs);
			break;

		case HISTORY_DATABASE:
			count = db.update("databasehistory", a_Values, a_Where, a_WhereArgs);
			break;

		case HISTORY_DATABASE_ID:
			segment = a_Url.getLastPathSegment();
			count = db.update("databasehistory", a_Values,
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
									+ ')' : ""), a_WhereArgs);
			break;

		case SYNC_INF:
			count = db.update("syncinf", a_Values, a_Where, a_WhereArgs);
			break;

		case SYNC_INF_ID:
			segment = a_Url.getLastPathSegment();
			count = db.update("syncinf", a_Values,
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
									+ ')' : ""), a_WhereArgs);
			break;

		case SYNC_IDS:
			count = db.update("syncids", a_Values, a_Where, a_WhereArgs);
			break;

		case SYNC_IDS_ID:
			segment = a_Url.getLastPathSegment();
			count = db.update("syncids", a_Values,
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
									+ ')' : ""), a_WhereArgs);
			break;

		case SETTINGSSERVICEINFO_IDS:
			count = db.update("settingsserviceinfo", a_Values, a_Where,
					a_WhereArgs);
			break;

		case SETTINGSSERVICEINFO_IDS_ID:
			segment = a_Url.getLastPathSegment();
			count = db.update("settingsserviceinfo", a_Values,
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
									+ ')' : ""), a_WhereArgs);
			break;
		case CONTACT_REVISION:
			count = db.update("contactrevision", a_Values, a_Where, a_WhereArgs);
			break;

		case CONTACT_REVISION_ID:
			segment = a_Url.getLastPathSegment();
			count = db.update("contactrevision", a_Values,
					"_id="
							+ segment
							+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
									+ ')' : ""), a_WhereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		if ( notify ) {
			this.getContext().getContentResolver().notifyChange( a_Url, null);
		}
		// Number of rows changed, as returned by SQLiteDatabase.update.
		return count;
	}

	/**
	 * -1 selects no particular row, so the other overload returns the entry with the highest _id.
	 */
	static public TVoxSyncHistory loadHistory(Object a_context) {
		return loadHistory(a_context, -1);
	}

	/**
	 * a_context must be a Context, otherwise the casts below throw ClassCastException. Returns
	 * null when no history row matches.
	 */
	static public TVoxSyncHistory loadHistory(Object a_context, long a_Id) {
		TVoxSyncHistory res = null;

		// Start to get default elements
		Cursor managedCursor;
		String select = null;
		// Ids of 0 or below mean "latest". All rows are then fetched sorted by _id DESC, and only
		// the first is read.
		if (a_Id > 0) {
			select = "_id=" + a_Id;
		}
		managedCursor = ((Context) a_context).getContentResolver().query(Sync.History.CONTENT_URI,
				null, select, null, "_id DESC");
		// The first row is read only if the cursor exists and is not empty. The else branch at the
		// end closes the cursor and returns null.
		if (managedCursor != null && managedCursor.moveToFirst()) {
			// Default history status
			res = new TVoxSyncHistory();
			res.Id = managedCursor.getLong(managedCursor.getColumnIndexOrThrow("_id"));
			res.Date = managedCursor
					.getLong(managedCursor.getColumnIndexOrThrow("date"));
			res.Duration = managedCursor
					.getLong(managedCursor.getColumnIndexOrThrow("duration"));
			res.Type = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("type"));
			int iTemp = managedCursor
					.getInt(managedCursor.getColumnIndexOrThrow("auto"));
			// auto is stored as 1 or 0 by addHistory; any nonzero value means an automatic sync.
			if (iTemp != 0) {
				res.SyncAuto = true;
			} else {
				res.SyncAuto = false;
			}
			res.Error = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("status"));
			res.Size = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("size"));
			// The history cursor is closed before the cursor reuses the variable for the second
			// query.
			managedCursor.close();

			// Now get all the database info
			managedCursor = ((Context) a_context).getContentResolver().query(Sync.DatabaseHistory.CONTENT_URI,
					null, "syncId=?",
					new String[] { Long.toString(res.Id) }, null);
			// Collects every databasehistory row whose syncId equals this history _id. With no
			// such rows, Databases stays null rather than becoming empty.
			if (managedCursor != null && managedCursor.moveToFirst()) {
				// Default values
				res.Databases = new ArrayList(managedCursor
						.getCount());
				TDataBaseParameters DbInfo;
				do {
					DbInfo = new TDataBaseParameters();
					DbInfo.DbId = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("databaseId"));
					DbInfo.nSyncTask = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("syncMode"));
					DbInfo.LastError = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("status"));
					DbInfo.FirstSync = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("first"));
					// The index layout matches addDatabasesHistory: [0] server, [1] server totals,
					// [2] client, [3] client totals, with column 0 added, 1 deleted and 2 updated.
					// Values written there read back in the same cells.
					int[][] results = new int[4][3];
					results[0][0] = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("serverAdded"));
					results[0][1] = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("serverDeleted"));
					results[0][2] = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("serverUpdated"));
					results[1][0] = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("serverAddedTotal"));
					results[1][1] = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("serverDeletedTotal"));
					results[1][2] = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("serverUpdatedTotal"));
					results[2][0] = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("clientAdded"));
					results[2][1] = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("clientDeleted"));
					results[2][2] = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("clientUpdated"));
					results[3][0] = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("clientAddedTotal"));
					results[3][1] = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("clientDeletedTotal"));
					results[3][2] = managedCursor
							.getInt(managedCursor.getColumnIndexOrThrow("clientUpdatedTotal"));
					DbInfo.ResultsValues = results;
					res.Databases.add(DbInfo);
				} while (managedCursor.moveToNext());
				// Close cursor
				managedCursor.close();
			} else if (managedCursor != null) {
				managedCursor.close();
			}
		} else {
			if (managedCursor != null) {
				managedCursor.close();
			}
			res = null;
		}
		return res;
	}

	/**
	 * Save to the sync history the last sync information.
	 */
	private static long addHistory(Context a_context, long a_id,
			long a_lastSyncDate, long a_lastSyncDuration, int a_lastSyncType,
			boolean a_lastSyncAuto, int a_lastSyncError, int a_lastSyncSize) {
		// Save to the sync history the last sync information.
		Uri rootUri;
		// Only date, duration, type, status, size and auto are set; a_id is not written. The row
		// _id comes from SQLite.
		ContentValues cv = new ContentValues();
		cv.put("date", a_lastSyncDate);
		cv.put("duration", a_lastSyncDuration);
		cv.put("type", a_lastSyncType);
		cv.put("status", a_lastSyncError);
		cv.put("size", a_lastSyncSize);
		if (a_lastSyncAuto) {
			// The boolean is stored as 1 or 0 because the auto column is INTEGER.
			cv.put("auto", 1L);
		} else {
			cv.put("auto", 0L);
		}
		rootUri = a_context.getContentResolver().insert(
				Sync.History.CONTENT_URI,
				cv);

		// The inserted URI ends with the new row id, for example ".../history/9" gives 9.
		// saveHistory uses that id as syncId for the database rows.
		return Long.parseLong(rootUri.getLastPathSegment());
	}

	private static void addDatabasesHistory(Context a_context, long a_id,
			ArrayList a_lastSyncDatabases) {
		// A null list records no database rows. The history entry itself has already been inserted
		// by the caller.
		if (a_lastSyncDatabases != null) {
			ContentValues cv;
			// One ContentValues is reused for every row. Each iteration puts the same 18 keys
			// again, so nothing from the previous database is left over.
			cv = new ContentValues();
			Object databaseObj;
			for (Iterator iter = a_lastSyncDatabases.iterator(); iter
					.hasNext();) {
				databaseObj = iter.next();
				// The first Integer element ends the loop, so TDataBaseParameters after it are not
				// recorded. Elements of any other type are skipped.
				if (databaseObj instanceof Integer) {
					break;
				} else if (databaseObj instanceof TDataBaseParameters) {
					TDataBaseParameters DbInfo = (TDataBaseParameters) databaseObj;
					cv.put("syncId", a_id);
					cv.put("databaseId", DbInfo.DbId);
					// database is always written as an empty string; loadHistory does not read
					// this column.
					cv.put("database", "");
					cv.put("syncMode", DbInfo.nSyncTask);
					cv.put("status", DbInfo.LastError);
					cv.put("first", DbInfo.FirstSync);
					// The server counters go into ResultsValues row 0, with index 2 for updated
					// and index 1 for deleted, the same layout loadHistory reads back.
					cv.put("serverAdded",
							DbInfo.ResultsValues[0][0]);
					cv.put("serverUpdated",
							DbInfo.ResultsValues[0][2]);
					cv.put("serverDeleted",
							DbInfo.ResultsValues[0][1]);
					cv.put("serverAddedTotal",
							DbInfo.ResultsValues[1][0]);
					cv.put("serverUpdatedTotal",
							DbInfo.ResultsValues[1][2]);
					cv.put("serverDeletedTotal",
							DbInfo.ResultsValues[1][1]);
					cv.put("clientAdded",
							DbInfo.ResultsValues[2][0]);
					cv.put("clientUpdated",
							DbInfo.ResultsValues[2][2]);
					cv.put("clientDeleted",
							DbInfo.ResultsValues[2][1]);
					cv.put("clientAddedTotal",
							DbInfo.ResultsValues[3][0]);
					cv.put("clientUpdatedTotal",
							DbInfo.ResultsValues[3][2]);
					cv.put("clientDeletedTotal",
							DbInfo.ResultsValues[3][1]);
					a_context.getContentResolver().insert(
							Sync.DatabaseHistory.CONTENT_URI,
							cv);
				}
			}
		}
	}

	/**
	 * Nothing is recorded unless a_hasChanged is true and a_lastSyncError is not 8228. a_context
	 * must be a Context.
	 */
	static public void saveHistory(Object a_context, long a_id,
			long a_lastSyncDate, long a_lastSyncDuration, int a_lastSyncType,
			boolean a_lastSyncAuto, int a_lastSyncError, int a_lastSyncSize,
			ArrayList a_lastSyncDatabases, boolean a_hasChanged) {
		// Check if we should save any sync to history (changes or something)
		if (a_hasChanged
				&& (a_lastSyncError != 8228)) {
			// Remove the oldest history once 5 entries are stored.
			Cursor cur = ((Context) a_context).getContentResolver().query(
					Sync.History.CONTENT_URI,
					new String[] { "_id" }, null, null,
					"_id ASC");
			// Rows are sorted by _id ascending, so the first row is the lowest id, meaning the
			// entry inserted earliest.
			if (cur != null && cur.moveToFirst()) {
				int ids = cur.getCount();
				// Only one entry is removed per call. For example, with ids 3 to 7 stored, id 3
				// and its databasehistory rows (syncId 3) are deleted, leaving four before the new
				// insert. This pruning happens before the thumbnail check, so a thumbnail-only
				// sync still removes an entry without adding one.
				if (ids >= 5) {
					// Remove an history
					long del = cur.getLong(0);
					cur.close();
					((Context) a_context).getContentResolver().delete(
							ContentUris.withAppendedId(
									Sync.History.CONTENT_URI, del),
							null, null);
					((Context) a_context).getContentResolver().delete(
							Sync.DatabaseHistory.CONTENT_URI,
							"syncId=?",
							new String[] { Long.toString(del) });
				} else {
					cur.close();
				}
			} else if (cur != null) {
				cur.close();
			}

			boolean isOnlyThumbnails = false;

			// Check if sync just get thumbnails.
			if (a_lastSyncDatabases != null) {
				// The flag stays true only when every list element is a thumbnail database.
				// For example, [5, 16384] and [16384, 5] both give false and the entry is
				// recorded. An empty or null list leaves it false, so the entry is saved.
				for (int i = 0; i < a_lastSyncDatabases.size(); i++) {
					// Elements that are neither Integer nor TDataBaseParameters keep -1. They
					// count as non-thumbnail and end the loop.
					int dbId = -1;
					Object databaseObj = a_lastSyncDatabases.get(i);
					if (databaseObj instanceof Integer) {
						dbId = ((Integer) databaseObj).intValue();
					} else if (databaseObj instanceof TDataBaseParameters) {
						TDataBaseParameters DbInfo = (TDataBaseParameters) databaseObj;
						dbId = DbInfo.DbId;
					}
					// These three ids are the ones this check treats as thumbnail databases.
					if (dbId == 16384
							|| dbId == 32768
							|| dbId == 1048576) {
						isOnlyThumbnails = true;
					} else {
						isOnlyThumbnails = false;
						break;
					}
				}
			}
			// The history row is written first because its new _id becomes syncId for each
			// databasehistory row.
			if (isOnlyThumbnails == false) {
				long syncId = addHistory(
						(Context) a_context, a_id, a_lastSyncDate,
						a_lastSyncDuration, a_lastSyncType, a_lastSyncAuto,
						a_lastSyncError, a_lastSyncSize);
				addDatabasesHistory(
						(Context) a_context, syncId, a_lastSyncDatabases);
			}
		}
	}

	/**
	 * A null where deletes every row in both tables. a_context must be a Context.
	 */
	static public void cleanHistory(Object a_context) {
		((Context) a_context).getContentResolver().delete(
				Sync.History.CONTENT_URI, null, null);

		((Context) a_context).getContentResolver().delete(
				Sync.DatabaseHistory.CONTENT_URI, null, null);
	}

	/**
	 * Column names of a key/value table addressed by Settings.CONTENT_URI.
	 */
	public static interface SettingsColumns {
		static final String KEY = "name";

		static final String VALUE = "value";
	}

	/**
	 * CONTENT_URI uses PROVIDER_ID itself as the authority. Inserts therefore go to whichever
	 * provider is registered under that authority, not through URL_MATCHER above.
	 */
	public static final class Settings implements BaseColumns, SettingsColumns {
		public static final String SETTING_SYNC_PROVIDER_PREFIX = "sync_provider_";

		/**
		 * The content:// style URL for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ PROVIDER_ID + "/settings");

		
		/**
		 * Stores the boolean as the string "true" or "false" under the given key. Each call
		 * inserts a new row.
		 */
		private static void putBoolean(ContentResolver contentResolver,
				String name, boolean val) {
			ContentValues values = new ContentValues();
			values.put(KEY, name);
			values.put(VALUE, Boolean.toString(val));
			contentResolver.insert(CONTENT_URI, values);
		}

		/**
		 * The key is the prefix plus providerName. For example, "contacts" gives
		 * "sync_provider_contacts".
		 */
		static public void setSyncProviderAutomatically(
				ContentResolver contentResolver, String providerName,
				boolean sync) {
			String name = SETTING_SYNC_PROVIDER_PREFIX + providerName;
			putBoolean(contentResolver, name, sync);
		}

	}

	/**
	 * Sync server info for the application status settings.
	 */
	public static class TSettingsServiceInfo {

		/**
		 * Log prefix for this class only, separate from the provider's TAG.
		 */
		private static final String TAG = "TSettingsServiceInfo - ";

		/**
		 * The _id of the settingsserviceinfo row. getDefault and create set it, and save uses it
		 * to find the row to update.
		 */
		public long Id;

		/**
		 * Stored in the appstatus column.
		 */
		public String SyncAppStatusServerUrl;

		/**
		 * Stored in the appstatuswifi column.
		 */
		public String SyncAppStatusServerUrlWifi;
		
		/**
		 * Stored in the data1 column.
		 */
		public String SyncData1;

		public TSettingsServiceInfo() {
		}

		public TSettingsServiceInfo(String a_SyncAppStatusServerUrl,
				String a_SyncAppStatusServerUrlWifi) {
			SyncAppStatusServerUrl = a_SyncAppStatusServerUrl;
			SyncAppStatusServerUrlWifi = a_SyncAppStatusServerUrlWifi;
		}
		
		/**
		 * The third argument is kept in SyncData1 (column data1).
		 */
		public TSettingsServiceInfo(String a_SyncAppStatusServerUrl,
				String a_SyncAppStatusServerUrlWifi, String a_SyncNamespace) {
			this(a_SyncAppStatusServerUrl, a_SyncAppStatusServerUrlWifi);
			SyncData1 = a_SyncNamespace;
		}

		/**
		 * Delete all of the settings.
		 * 
		 * @param a_Context
		 */
		public static void deleteAll(Context a_Context) {
			// Targets the default settingsserviceinfo collection URI.
			deleteAll(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
		}

		/**
		 * Delete all of the settings with a customize uri.
		 * 
		 * @param a_Context
		 * @param a_Uri
		 */
		public static void deleteAll(Context a_Context, Uri a_Uri) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "deleteAll");
			}

			// A null where clears every row behind a_Uri.
			a_Context.getContentResolver().delete(a_Uri, null, null);
		}

		/**
		 * Get the default appStatus setting.
		 * 
		 * @param a_Context
		 * @return Settings
		 * @see #getDefault(Object, Uri)
		 */
		public static TSettingsServiceInfo getDefault(Object a_Context) {
			// Reads from the default settingsserviceinfo collection URI.
			return getDefault(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
		}

		/**
		 * Get the default appStatus setting with a customize uri
		 * 
		 * @param a_Context
		 * @param a_Uri
		 * @return Settings
		 */
		public static TSettingsServiceInfo getDefault(Object a_Context,
				Uri a_Uri) {
			TSettingsServiceInfo res;
			// The query has no sort order, so when several rows exist, the one returned is
			// whichever SQLite yields first.
			Cursor managedCursor = ((Context) a_Context).getContentResolver().query(
					a_Uri, null, null, null, null);
			// Returns null when the table is empty or the query returns no cursor.
			if (managedCursor != null && managedCursor.moveToFirst()) {
				// Default settings

				res = new TSettingsServiceInfo();

				res.Id = managedCursor
						.getLong(managedCursor.getColumnIndexOrThrow("_id"));
				res.SyncAppStatusServerUrl = managedCursor
						.getString(managedCursor.getColumnIndexOrThrow("appstatus"));
				res.SyncAppStatusServerUrlWifi = managedCursor
						.getString(managedCursor.getColumnIndexOrThrow("appstatuswifi"));
				res.SyncData1 = managedCursor
				.getString(managedCursor.getColumnIndexOrThrow("data1"));
				managedCursor.close();
			} else {
				if (managedCursor != null) {
					managedCursor.close();
				}
				res = null;
			}
			return res;
		}

		/**
		 * Save the appStatus settings to the default table.
		 * 
		 * @param a_Context
		 * @return boolean true if have been saved otherwise false.
		 * @see #save(Context, Uri)
		 */
		public boolean save(Context a_Context) {
			// Writes to the default settingsserviceinfo collection URI.
			return save(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
		}

		/**
		 * Save the appStatus settings to the content provided by a_Uri
		 * 
		 * @param a_Context
		 * @param a_Uri
		 *            Content provider to query or create datas.
		 * @return boolean true if have been saved otherwise false.
		 */
		public boolean save(Context a_Context, Uri a_Uri) {

			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "save");
			}

			boolean res = true;

			// Check if there is an object to update or not.
			Uri uri = Uri.withAppendedPath(a_Uri, Long.toString(Id));
			Cursor cur = a_Context.getContentResolver().query(uri, null,
					null, null, null);

			// save only updates an existing row and never inserts one; create must have run first,
			// or getDefault must have loaded Id.
			if (cur != null && cur.moveToFirst()) {
				// Update settings availible
				cur.close();

				ContentValues cv = new ContentValues(3);
				cv.put("appstatus",
						SyncAppStatusServerUrl);
				cv.put("appstatuswifi",
						SyncAppStatusServerUrlWifi);
				cv.put("data1", SyncData1);

				// The update count is not checked. Once the row exists, save returns true.
				a_Context.getContentResolver().update(uri, cv,
						null, null);

				res = true;
			} else {
				if (cur != null) {
					cur.close();
				}
				// No row with this Id exists, so nothing is written.
				res = false;
			}
			return res;
		}

		/**
		 * Create the appStatus settings to the default table.
		 * 
		 * @param a_Context
		 * @return boolean true if have been saved otherwise false.
		 * @see #create(Context, Uri)
		 */
		public boolean create(Context a_Context) {
			// Inserts into the default settingsserviceinfo collection URI.
			return create(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
		}

		/**
		 * Create the appStatus settings
		 * 
		 * @param a_Context
		 * @param a_Uri
		 *            Content provider to query or create datas.
		 * @return boolean true if have been saved otherwise false.
		 */
		public boolean create(Context a_Context, Uri a_Uri) {

			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "create");
			}

			// Each call inserts a new row, even if one already exists.
			ContentValues cv = new ContentValues();
			cv.put("appstatus", SyncAppStatusServerUrl);
			cv.put("appstatuswifi",
					SyncAppStatusServerUrlWifi);
			cv.put("data1", SyncData1);

			Uri uri = a_Context.getContentResolver().insert(a_Uri, cv);

			// A null URI from the resolver is reported as false, and Id is left unchanged.
			if (uri == null) {
				return false;
			}
			// Id is taken from the new row's URI, so later save calls target this row.
			Id = Long.parseLong(uri.getLastPathSegment());

			return true;
		}
	}

	/**
	 * <pre>
	 * DalvaTo sync history provider class.
	 * 
	 * Contains the date, duration, type, status and size of a sync
	 * and the statistics of every synchronized database.
	 * </pre>
	 */
	public static class TVoxSyncHistory {

		/**
		 * Inserts a new history entry with the given status and the current
		 * date.
		 * 
		 * @param a_Context
		 */
		private static void create(Context a_Context, int a_NewStatus) {

			// Insert the new status
			ContentValues cv = new ContentValues();
			// Only status and the current time are set; the other history columns stay NULL.
			cv.put("status", a_NewStatus);
			cv.put("date",
					System.currentTimeMillis());
			a_Context.getContentResolver().insert(
					Sync.History.CONTENT_URI, cv);

		}

		/**
		 * History ID
		 */
		public long Id;

		/**
		 * Date of the sync.
		 */
		public long Date;

		/**
		 * Duration of the sync.
		 */
		public long Duration;

		/**
		 * Type of the sync
		 */
		public int Type;

		/**
		 * If sync was auto in background.
		 */
		public boolean SyncAuto;

		/**
		 * Error code for the last sync attempt
		 */
		public int Error;

		/**
		 * Total data sync size
		 */
		public int Size;

		/**
		 * Object for every database containing all the information for the last
		 * sync. See {@link TDataBaseParameters} class.
		 */
		public ArrayList Databases;

		/**
		 * Returns the most recent history entry.
		 * 
		 * @param a_Context
		 * @return the latest history, or null if there is none.
		 */
		public static TVoxSyncHistory getDefault(Context a_Context) {

			// Check what to do with last main history status
			Cursor managedCursor = a_Context.getContentResolver().query(
					Sync.History.CONTENT_URI, null, null, null,
					"date DESC");
			// Rows are sorted by date DESC, unlike loadHistory's _id DESC. Databases is not filled
			// here and stays null.
			TVoxSyncHistory res = null;
			if (managedCursor != null && managedCursor.moveToFirst()) {
				// Default history status
				res = new TVoxSyncHistory();
				res.Id = managedCursor.getLong(managedCursor.getColumnIndexOrThrow("_id"));
				res.Date = managedCursor
						.getLong(managedCursor.getColumnIndexOrThrow("date"));
				res.Duration = managedCursor
						.getLong(managedCursor.getColumnIndexOrThrow("duration"));
				res.Type = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("type"));
				int iTemp = managedCursor
						.getInt(managedCursor.getColumnIndexOrThrow("auto"));
				if (iTemp != 0) {
					res.SyncAuto = true;
				} else {
					res.SyncAuto = false;
				}
				res.Error = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("status"));
				res.Size = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("size"));
				// The cursor is closed once the first row has been copied out.
				managedCursor.close();
			} else {
				if (managedCursor != null) {
					managedCursor.close();
				}
				res = null;
			}
			return res;
		}

		/**
		 * Updates the status and date of the oldest history entry once 5
		 * entries are stored, otherwise creates a new entry.
		 * 
		 * @param a_Context
		 * @param a_NewStatus
		 *            New status
		 */
		public static void updateDefaultStatus(Context a_Context,
				int a_NewStatus) {
			// Get the number of saved sync
			Cursor cur = a_Context.getContentResolver().query(
					Sync.History.CONTENT_URI,
					new String[] { "_id" }, null, null,
					"date ASC");
			// Rows are sorted by date ascending, so the first row has the oldest date.
			if (cur != null && cur.moveToFirst()) {
				int ids = cur.getCount();
				// With five or more entries, the oldest entry is overwritten and its new date
				// makes it the newest. For example, rows dated 1 to 5 become 2, 3, 4, 5 and now.
				// The databasehistory rows for that id are not touched.
				if (ids >= 5) {
					long id = cur.getLong(0);
					cur.close();

					ContentValues cv = new ContentValues(2);
					cv.put("status", a_NewStatus);
					cv.put("date",
							System.currentTimeMillis());
					a_Context.getContentResolver().update(
							Sync.History.CONTENT_URI, cv,
							"_id=?",
							new String[] { Long.toString(id) });
				} else {
					cur.close();
					// Fewer than five entries, so a new entry is inserted instead.
					create(a_Context, a_NewStatus);
				}
			} else {
				if (cur != null) {
					cur.close();
				}
				// An empty table, or no cursor, also leads to inserting a new entry.
				create(a_Context, a_NewStatus);
			}
		}
	}

}
