/*
 * Stores two cache tables, one for conversation rows and one for SMS rows, and serves them through
 * content URIs under the provider id "smssynccache". A static UriMatcher turns each URI into a
 * code. insert, update, delete and query switch on that code to pick the table and to decide
 * whether the last path segment is a row id. After a change they notify observers of the affected
 * URI. A third "merged" URI is only handled by query, which groups conversation rows sharing a
 * merge_id.
 */
package com.dalvato.service.sync.conversationsmsbrowsing;

import android.content.ContentValues;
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

public class ConversationSmsBrowsingContentProvider extends BAbstractDatabaseComponent {
	
	private static final String TAG = ConversationSmsBrowsingContentProvider.class.getName() + " - ";

	public static final String PROVIDER_ID = "smssynccache";
	
	protected static final int PROVIDER_VERSION = 1;
	
	/** Code for Uri for the table "Cache for Conversation Browsing" */
	private static final int URI_CODE_CONVERSATION_CACHE = 1;
	/** Code for Uri for an id the table "Cache for Conversation Browsing" */
	private static final int URI_CODE_CONVERSATION_CACHE_ID = 2;
	/** Code for Uri for the table "Cache for SMS Browsing" */
	private static final int URI_CODE_SMS_CACHE = 3;
	/** Code for Uri for an id the table "Cache for SMS Browsing" */
	private static final int URI_CODE_SMS_CACHE_ID = 4;	
	
	
	/**
	 * Only query handles this code. insert, update and delete throw for it, and getType returns
	 * null.
	 */
	private static final int URI_CODE_CONVERSATION_CACHE_MERGED = 5;
	
	/** Uri matcher */
	private static final UriMatcher URI_MATCHER;
	/**
	 * Intialisation of UriMatcher
	 */
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// Each pattern is the authority plus "smssynccache/<table>". The "/#" variants match only
		// a numeric last segment, which the id cases later read as the row _id.
		URI_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID + "/" + ConversationBrowsingColumns.TABLE, URI_CODE_CONVERSATION_CACHE);
		URI_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID + "/" + ConversationBrowsingColumns.TABLE + "/#", URI_CODE_CONVERSATION_CACHE_ID);
		URI_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID + "/" + ConversationBrowsingColumns.TABLE_MERGED, URI_CODE_CONVERSATION_CACHE_MERGED);
		URI_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID + "/" + SmsBrowsingColumns.TABLE, URI_CODE_SMS_CACHE);
		URI_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID + "/" + SmsBrowsingColumns.TABLE + "/#", URI_CODE_SMS_CACHE_ID);
	}
	
	public static final class ConversationBrowsingColumns implements BaseColumns {
		public static final String TABLE = "conversation_browsing";	
		public static final String TABLE_MERGED = "conversation_browsing_merged";
		
		// Public field
		public static final Uri CONTENT_URI = getContentUri(PROVIDER_ID, ConversationBrowsingColumns.TABLE);
		public static final Uri CONTENT_URI_MERGED = getContentUri(PROVIDER_ID, ConversationBrowsingColumns.TABLE_MERGED);
		public static final String SERVER_ID = "server_id";
		public static final String SERVER_IDS = "server_ids";
		public static final String MSISDN = "msisdn";
		public static final String SENT_DATE = "sent_date";
		public static final String BODY = "body";
		public static final String ITEM_COUNT = "item_count";
		public static final String IS_FAVORITE = "is_favorite";
		public static final String PAGE = "page";
		public static final String FAVORITE_FILTER = "favorite_filter";
		public static final String IS_DELETED = "is_deleted";		
		
		public static final String DEFAULT_SORT_ORDER = SENT_DATE + " desc";
		public static final String MERGE_ID = "merge_id";
		
		/**
		 * The INDEX_ constants below give column positions in this array's order.
		 */
		public static final String[] PROJECTION = {
			_ID,
			SERVER_ID,
			MSISDN,
			SENT_DATE,
			BODY,
			ITEM_COUNT,
			IS_FAVORITE,
			PAGE,
			FAVORITE_FILTER,
			IS_DELETED,
			MERGE_ID
		};
		/**
		 * Designed to be used with the merge_id grouping of the merged query. group_concat joins
		 * the server ids of a group, max keeps the newest date, sum adds item counts, and max of
		 * is_favorite makes a group favorite if any member is. Columns without an aggregate, such
		 * as body, take their value from a single row of the group, as SQLite chooses.
		 */
		public static final String[] PROJECTION_MERGED = {
			_ID,
			"group_concat(" + SERVER_ID + ") as " + SERVER_IDS,
			MSISDN,
			"max(" + SENT_DATE + ") as " + SENT_DATE,
			BODY,
			"sum(" + ITEM_COUNT + ") as " + ITEM_COUNT,
			"max(" + IS_FAVORITE + ") as " + IS_FAVORITE,
			PAGE,
			FAVORITE_FILTER,
			IS_DELETED,
			MERGE_ID
		};
		
		public static final int INDEX_ID = 0;
		public static final int INDEX_SERVER_ID = 1;
		/**
		 * Shares position 1 with INDEX_SERVER_ID because PROJECTION_MERGED puts the concatenated
		 * ids where PROJECTION puts the single id.
		 */
		public static final int INDEX_SERVER_IDS = 1;
		public static final int INDEX_MSISDN = 2;
		public static final int INDEX_SENT_DATE = 3;
		public static final int INDEX_BODY = 4;
		public static final int INDEX_ITEM_COUNT = 5;
		public static final int INDEX_IS_FAVORITE = 6;
		public static final int INDEX_PAGE = 7;
		public static final int INDEX_FAVORITE_FILTER = 8;
		public static final int INDEX_IS_DELETED = 9;
		
		public static final int INDEX_MERGE_ID = 10;
	}
	
	public static final class SmsBrowsingColumns implements BaseColumns {
		public static final String TABLE = "sms_browsing";
		
		// Public field
		public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(PROVIDER_ID, SmsBrowsingColumns.TABLE);
		public static final String MSISDN = "msisdn";
		public static final String SENT_DATE = "sent_date";
		public static final String BODY = "body";
		public static final String IS_SENT = "is_sent";
		public static final String IS_FAVORITE = "is_favorite";
		public static final String PAGE = "page";
		public static final String CONVERSATION_IDS = "conversation_ids";
		public static final String IS_DELETED = "is_deleted";
		/** Id of sms for synchronisation */
		public static final String SERVER_ID = "server_id";
		
		public static final String DEFAULT_SORT_ORDER = SENT_DATE + " desc";
		
		/**
		 * These positions follow the SMS PROJECTION order. INDEX_CONVERSATION_ID points at the
		 * conversation_ids column.
		 */
		public static final int INDEX_ID = 0;
		public static final int INDEX_MSISDN = 1;
		public static final int INDEX_SENT_DATE = 2;
		public static final int INDEX_BODY = 3;
		public static final int INDEX_IS_SENT = 4;
		public static final int INDEX_IS_FAVORITE = 5;
		public static final int INDEX_PAGE = 6;
		public static final int INDEX_CONVERSATION_ID = 7;
		public static final int INDEX_IS_DELETED = 8;
		public static final int INDEX_SERVER_ID = 9;
		
		public static final String[] PROJECTION = {
			_ID,
			MSISDN,
			SENT_DATE,
			BODY,
			IS_SENT,
			IS_FAVORITE,
			PAGE,
			CONVERSATION_IDS,
			IS_DELETED,
			SERVER_ID
		};
	}
	
	/**
	 * @return version of the database table
	 */
	@Override
	public int getProviderVersion() {
		return PROVIDER_VERSION;
	}
	
	@Override
	public void onCreate(SQLiteDatabase a_Db) {
		// Both tables use IF NOT EXISTS, so running onCreate again on an existing database does
		// not fail. merge_id and conversation_ids are TEXT, while the other fields are INTEGER
		// apart from msisdn and body.
		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "onCreate");
		
		// Create table for cache for conversations browsing
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS " 
				+ ConversationBrowsingColumns.TABLE 
				+ " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ ConversationBrowsingColumns.SERVER_ID + " INTEGER," 
				+ ConversationBrowsingColumns.MSISDN + " TEXT,"
				+ ConversationBrowsingColumns.SENT_DATE + " INTEGER,"
				+ ConversationBrowsingColumns.BODY + " TEXT,"
				+ ConversationBrowsingColumns.ITEM_COUNT + " INTEGER,"
				+ ConversationBrowsingColumns.IS_FAVORITE + " INTEGER,"
				+ ConversationBrowsingColumns.PAGE + " INTEGER,"
				+ ConversationBrowsingColumns.FAVORITE_FILTER + " INTEGER,"
				+ ConversationBrowsingColumns.IS_DELETED + " INTEGER,"				
				+ ConversationBrowsingColumns.MERGE_ID + " TEXT"
				+ ");" 
			);
		
		// Create table for cache SMS browsing
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS " 
				+ SmsBrowsingColumns.TABLE 
				+ " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ SmsBrowsingColumns.MSISDN + " TEXT,"
				+ SmsBrowsingColumns.SENT_DATE + " INTEGER,"
				+ SmsBrowsingColumns.BODY + " TEXT,"
				+ SmsBrowsingColumns.IS_SENT + " INTEGER,"
				+ SmsBrowsingColumns.IS_FAVORITE + " INTEGER,"
				+ SmsBrowsingColumns.PAGE + " INTEGER,"
				+ SmsBrowsingColumns.CONVERSATION_IDS + " TEXT,"
				+ SmsBrowsingColumns.IS_DELETED + " INTEGER,"
				+ SmsBrowsingColumns.SERVER_ID + " INTEGER"
				+ ");"
			);
	}

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	@Override
	public void onUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion) {
	}
	
	/**
	 * Returns the MIME type of the data at the given Uri
	 * @param a_Uri : The content Uri
	 * @return The MIME type of a conversation, or
	 * a dir of conversations, or a sms, or a dir of sms 
	 */
	@Override
	public String getType(Uri a_Uri) {
		String contentType = null;
        // The merged URI and unmatched URIs fall through and return null.
        switch (URI_MATCHER.match(a_Uri)) {
	    	case URI_CODE_CONVERSATION_CACHE:
	    		contentType = "vnd.android.cursor.dir/conversation_browsing";
	    		break;
	    	case URI_CODE_CONVERSATION_CACHE_ID:
	    		contentType = "vnd.android.cursor.item/conversation_browsing";
	    		break;
	    	case URI_CODE_SMS_CACHE:
	    		contentType = "vnd.android.cursor.dir/sms_browsing";
	    		break;
	    	case URI_CODE_SMS_CACHE_ID:
	    		contentType = "vnd.android.cursor.item/sms_browsing";
	    		break;
        }
        
        return contentType;		
	}
	
	/**
	 * Insert a line in the table "Cache for SMS/Conversations Browsing"
	 * @param a_Uri The content Uri
	 * @param a_Values The values to insert
	 * @return The inserted row Uri
	 */
	@Override
	public Uri insert(Uri a_Uri, ContentValues a_Values) {
		SQLiteDatabase m_SQLiteDatabase = _openHelper.getWritableDatabase();
		
		long rowId = 0;
		// Only whole-table URIs accept inserts; id URIs throw. Example: an insert into
		// ".../sms_browsing" that gets row 12 returns and notifies ".../sms_browsing/12".
		switch (URI_MATCHER.match(a_Uri)) {
			case URI_CODE_CONVERSATION_CACHE:
				rowId = m_SQLiteDatabase.insert(ConversationBrowsingColumns.TABLE, null, a_Values);
				break;
			case URI_CODE_SMS_CACHE:
				rowId = m_SQLiteDatabase.insert(SmsBrowsingColumns.TABLE, null, a_Values);
				break;		
			default:
				throw new IllegalArgumentException("Unknown uri " + a_Uri);
		}
		
		// SQLiteDatabase.insert returns -1 when the row could not be written, so this turns that
		// result into an exception instead of returning an id URI.
		if (rowId == -1) {
			throw new SQLException("Failed to insert row into " + a_Uri);
		}
		
		Uri insertedUri = Uri.withAppendedPath(a_Uri, Long.toString(rowId));
		getContext().getContentResolver().notifyChange(insertedUri, null);
		return insertedUri;
	}
	
	/**
	 * Updates rows of the table "Cache for SMS/Conversations Browsing"
	 * @param a_Uri The content Uri
	 * @param a_Values The values to update
	 * @param a_Where WHERE clause
	 * @param a_WhereArgs WHERE clause arguments
	 * @return Number of updated records
	 */
	@Override
	public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
		SQLiteDatabase m_SQLiteDatabase = _openHelper.getWritableDatabase();
		
		// Add the rowid to the selection clause, if specified in the Uri
		String strId = a_Uri.getLastPathSegment();
		String where;		
		// The id clause is built for every URI but used only by the id cases. Example:
		// ".../conversation_browsing/5" with "is_deleted=1" gives "_id=5 AND (is_deleted=1 )".
		if (TextUtils.isEmpty(a_Where)) {
			where = BaseColumns._ID + "=" + strId;
		} else {
			where = BaseColumns._ID + "=" + strId + " AND (" + a_Where + " )";
		}		
				
		int rowModified = 0;
		// Table URIs pass the caller's clause unchanged, while id URIs use the combined clause so
		// that only that row can change.
		switch (URI_MATCHER.match(a_Uri)) {
	    	case URI_CODE_CONVERSATION_CACHE:
	    		rowModified = 
	    			m_SQLiteDatabase.update(ConversationBrowsingColumns.TABLE, a_Values, a_Where, a_WhereArgs);
	    		break;
	    	case URI_CODE_CONVERSATION_CACHE_ID:
	    		rowModified = 
	    			m_SQLiteDatabase.update(ConversationBrowsingColumns.TABLE, a_Values, where, a_WhereArgs);
	    		break;
	    	case URI_CODE_SMS_CACHE:
	    		rowModified = 
	    			m_SQLiteDatabase.update(SmsBrowsingColumns.TABLE, a_Values, a_Where, a_WhereArgs);
	    		break;	    		
	    	case URI_CODE_SMS_CACHE_ID:
	    		rowModified = 
	    			m_SQLiteDatabase.update(SmsBrowsingColumns.TABLE, a_Values, where, a_WhereArgs);
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Unknown uri " + a_Uri);
        
        }
        
        // Notifies observers registered against this provider that the data changed.
        if (rowModified > 0) {
            getContext().getContentResolver().notifyChange(a_Uri, null);
        }
        
        return rowModified;
	}
	
	 /**
     * Deletes records from a Uri
     * @param a_Uri The Uri of data to delete
     * @param a_Where An WHERE clause
     * @param a_WhereArgs An array of string arguments, substituted for the ? in the WHERE clause
     * @return Number of deleted records
     */
    @Override
    public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs) {
    	SQLiteDatabase m_SQLiteDatabase = _openHelper.getWritableDatabase();
    	// Add the rowid to the selection clause, if specified in the Uri
    	String strId = a_Uri.getLastPathSegment();
    	String where;		
		// This builds the same id-restricted clause as update. For a table URI with an empty
		// clause, SQLiteDatabase.delete removes every row of that table.
		if (TextUtils.isEmpty(a_Where)) {
			where = BaseColumns._ID + "=" + strId;
		} else {
			where = BaseColumns._ID + "=" + strId + " AND (" + a_Where + " )";
		}
		
    	int rowModified = 0;
    	switch (URI_MATCHER.match(a_Uri)) {
	    	case URI_CODE_CONVERSATION_CACHE:
	    		rowModified = 
	    				m_SQLiteDatabase.delete(ConversationBrowsingColumns.TABLE, a_Where, a_WhereArgs);
	    		break;
	    	case URI_CODE_CONVERSATION_CACHE_ID:
	    		rowModified = 
					m_SQLiteDatabase.delete(ConversationBrowsingColumns.TABLE, where, a_WhereArgs);
				break;
	    	case URI_CODE_SMS_CACHE:
	    		rowModified = 
					m_SQLiteDatabase.delete(SmsBrowsingColumns.TABLE, a_Where, a_WhereArgs);
				break;				
			case URI_CODE_SMS_CACHE_ID:
				rowModified = 
					m_SQLiteDatabase.delete(SmsBrowsingColumns.TABLE, where, a_WhereArgs);
				break;
	    	default:
	    		throw new IllegalArgumentException("Unknown uri " + a_Uri);
        }
        
        // Notifies observers registered against this provider that the data changed.
        if (rowModified > 0) {
            getContext().getContentResolver().notifyChange(a_Uri, null);
        }
        
        return rowModified;
    }
	
	/**
	 * Main query method that returns a cursor
	 */
	@Override
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_SortOrder) {
		SQLiteQueryBuilder sqliteQueryBuilder = new SQLiteQueryBuilder();
		String groupBy = null;
		String sortOrder = null;
		int match = URI_MATCHER.match(a_Uri);
		// Each case sets the table and a default sort. The id cases have no default sort, since
		// they return one row at most.
		switch (match) {
		case URI_CODE_CONVERSATION_CACHE:
			sqliteQueryBuilder.setTables(ConversationBrowsingColumns.TABLE);
			sortOrder = ConversationBrowsingColumns.DEFAULT_SORT_ORDER;
			break;
		case URI_CODE_CONVERSATION_CACHE_ID:
			sqliteQueryBuilder.setTables(ConversationBrowsingColumns.TABLE);
			// limit query to one row at most:
			sqliteQueryBuilder.appendWhere(ConversationBrowsingColumns._ID + " = " + a_Uri.getLastPathSegment());
			break;
		case URI_CODE_SMS_CACHE:
			sqliteQueryBuilder.setTables(SmsBrowsingColumns.TABLE);			
			sortOrder = SmsBrowsingColumns.DEFAULT_SORT_ORDER;
			break;
		case URI_CODE_SMS_CACHE_ID:
			sqliteQueryBuilder.setTables(SmsBrowsingColumns.TABLE);
			// limit query to one row at most:
			sqliteQueryBuilder.appendWhere(SmsBrowsingColumns._ID + " = " + a_Uri.getLastPathSegment());
			break;
		case URI_CODE_CONVERSATION_CACHE_MERGED:
			// Rows come from a subquery ordered by sent_date and are grouped by merge_id, with the
			// newest group first. The aggregation only happens when the caller passes an aggregate
			// projection such as PROJECTION_MERGED.
			sqliteQueryBuilder.setTables("( select * from " + ConversationBrowsingColumns.TABLE + " order by sent_date )");
			groupBy = ConversationBrowsingColumns.MERGE_ID;
			sortOrder = ConversationBrowsingColumns.DEFAULT_SORT_ORDER;
			break;			
		default:
			throw new IllegalArgumentException("Unknown uri " + a_Uri);			
		}
		
		// A caller-supplied sort order replaces the case default.
		if (a_SortOrder != null) {
			sortOrder = a_SortOrder;
		}
		
		SQLiteDatabase sqliteDatabase = _openHelper.getWritableDatabase();
		Cursor cursor = sqliteQueryBuilder.query(sqliteDatabase, a_Projection, a_Selection, a_SelectionArgs, groupBy, null, sortOrder);
		if (cursor != null) {
			// Attaching the URI lets the cursor see the notifyChange calls made by insert, update
			// and delete.
			cursor.setNotificationUri(getContext().getContentResolver(), a_Uri);
		}
		return cursor;
	}
}
