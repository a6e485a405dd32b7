/*
 * Serves the event table through content URIs under the events/event path. A static UriMatcher
 * turns each URI into a pattern code, and every operation switches on that code. Queries are built
 * with SQLiteQueryBuilder: each pattern adds a _type range filter, a _mergeid grouping or an id
 * taken from the last path segment, and the cursor is then registered for change notification.
 * Insert, update and delete resolve the table through getTableName, stamp _modified through
 * setModifiedValue unless the URI carries modified=false, then call sendNotify. onCreate builds
 * the table and its indexes, and onUpgrade drops and rebuilds them, discarding stored rows.
 */
package com.dalvato.service.event;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Every public operation depends on the shared URL_MATCHER codes. A pattern added there needs a
 * case in getTableName and in each other switch that should accept it; otherwise that operation
 * throws or returns null.
 */
public class EventProvider extends BAbstractDatabaseComponent
{

	/** Current version of the table. */
	public static int PROVIDER_VERSION = 6;


	/** Main identifier of provider. */
	public static final String PROVIDER_ID = "events";

	/** Query identifiers. */
	protected static final int EVENT_FILTER_FEED = 100;
	protected static final int EVENT_FILTER_FEED_ID = 101;
	protected static final int EVENT_FILTER_CONVERSATION = 102;
	protected static final int EVENT_FILTER_CONVERSATION_ID = 103;
	protected static final int EVENT_FILTER_FEED_DISTINCT = 104;
	protected static final int EVENT_FILTER_CONVERSATION_DISTINCT = 105;
	protected static final int EVENT_FILTER_FEED_DISTINCT_ID = 106;
	protected static final int EVENT_FILTER_CONVERSATION_DISTINCT_ID = 107;
	protected static final int EVENT = 108;
	protected static final int EVENT_ID = 109;
	protected static final int EVENT_DISTINCT = 110;
	protected static final int EVENT_DISTINCT_ID = 111;
	protected static final int EVENT_FILTER_LINK = 112;
	protected static final int EVENT_FILTER_LINK_ID = 113;
	protected static final int EVENT_FILTER_LINK_DISTINCT = 114;
	protected static final int EVENT_FILTER_LINK_DISTINCT_ID = 115;
	/**
	 * This code is matched only by dbQuery, getTableName and getType. Delete, update and
	 * getContentUri throw for it, and setModifiedValue skips it.
	 */
	protected static final int EVENT_GROUP_BY_TYPE = 117;
	protected static final int EVENT_FILTER_FEED_AND_LINK = 126;		// Sync purpose
	protected static final int EVENT_FILTER_FEED_SYNC = 127;
	protected static final int EVENT_FILTER_FEED_SYNC_ID = 128;
	protected static final int EVENT_FILTER_MESSAGE = 130;
	protected static final int EVENT_FILTER_MESSAGE_ID = 131;
	protected static final int EVENT_FILTER_MESSAGE_DISTINCT = 132;
	protected static final int EVENT_FILTER_MESSAGE_DISTINCT_ID = 133;
	protected static final int EVENT_FILTER_CONVERSATION_AND_FEED = 134;
	protected static final int EVENT_FILTER_CONVERSATION_AND_LINK = 135;
	protected static final int EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT = 136;

	private static final String TAG = "eventprovider - ";

	/**
	 * NO_MATCH makes match return -1 for URIs outside the table below, and every switch sends -1
	 * to its default branch.
	 */
	protected static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Every pattern uses authority com.dalvato.phonebackup.provider and sits under path
		// events/event. '#' matches only a numeric segment, so .../events/event/feed/12 matches
		// EVENT_FILTER_FEED_ID while .../events/event/feed/abc matches nothing.
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event", EVENT);// For insert/query
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/#", EVENT_ID);// With this id
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/feed", EVENT_FILTER_FEED);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/feed/#", EVENT_FILTER_FEED_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/feed_sync", EVENT_FILTER_FEED_SYNC);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/feed_sync/#", EVENT_FILTER_FEED_SYNC_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/link", EVENT_FILTER_LINK);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/link/#", EVENT_FILTER_LINK_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/feedandlink", EVENT_FILTER_FEED_AND_LINK);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/conversationandfeed", EVENT_FILTER_CONVERSATION_AND_FEED);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/conversationandlink", EVENT_FILTER_CONVERSATION_AND_LINK);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/message", EVENT_FILTER_MESSAGE);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/message/#", EVENT_FILTER_MESSAGE_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/conversation", EVENT_FILTER_CONVERSATION);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/conversation/#", EVENT_FILTER_CONVERSATION_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/distinct", EVENT_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/distinct/#", EVENT_DISTINCT_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/feed_distinct", EVENT_FILTER_FEED_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/feed_distinct/#", EVENT_FILTER_FEED_DISTINCT_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/link_distinct", EVENT_FILTER_LINK_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/link_distinct/#", EVENT_FILTER_LINK_DISTINCT_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/message_distinct", EVENT_FILTER_MESSAGE_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/message_distinct/#", EVENT_FILTER_MESSAGE_DISTINCT_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/conversation_distinct", EVENT_FILTER_CONVERSATION_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/conversation_distinct/#", EVENT_FILTER_CONVERSATION_DISTINCT_ID);
		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/conversationandlink_distinct", EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT);

		URL_MATCHER.addURI("com.dalvato.phonebackup.provider", EventProvider.PROVIDER_ID+"/event/group_by_type", EVENT_GROUP_BY_TYPE);

	}

	/**
	 * To specify if the query changes modification date in the database or not.
	 */
	public static final String MODIFIED_QUERY_PARAMETER = "modified";

	/**
	 * Creates the event table with IF NOT EXISTS, then indexes on _mergeid, _type and _contactid,
	 * the columns that dbQuery groups, filters and joins on.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			if(AppConfig.DEBUG) {Log.d("PHONEBACKUP","eventprovider - Create event table");}
			// SQL Database creation syntax
			String SQL_CREATE_MESSAGE_INFO_TABLE =
					"create table IF NOT EXISTS event (" +
							"_id INTEGER PRIMARY KEY AUTOINCREMENT" +
							", _mergeid INTEGER" +
							", _type INTEGER" +
							", _read INTEGER" +
							", _status INTEGER" +
							", _priority INTEGER" +
							", _begin INTEGER" +
							", _end INTEGER" +
							", _msisdn TEXT" +
							", _data TEXT" +
							", _datasizemax INTEGER default '4000'" +
							", _lparam INTEGER" +
							", _created INTEGER" +
							", _modified INTEGER" +
							", _contactid INTEGER" +
							", _profileid INTEGER" +
							", _exid INTEGER" +
							", _service INTEGER" +
							", _source INTEGER" +
							", _display_name TEXT" +
							", _rawcontactid INTEGER" +
							", _contactlookupkey TEXT" +
							", _xmppid TEXT" +
							");";
			// _datasizemax defaults to 4000 when an insert leaves it out.
			db.execSQL(SQL_CREATE_MESSAGE_INFO_TABLE);
			db.execSQL("CREATE INDEX eventIndex ON event (_mergeid);");
			db.execSQL("CREATE INDEX eventIndexType ON event (_type);");
			db.execSQL("CREATE INDEX eventIndexContactId ON event (_contactid);");

		} catch (SQLException e) {
			// Any SQLException, such as one raised by an index that already exists, is only
			// logged. The method returns normally, and the statements after the failing one do not
			// run.
			Log.e("ERROR", e.toString());             
		}

	}


	@Override
	public void onUpgrade(SQLiteDatabase a_Db, int a_oldVersion, int a_newVersion)
	{
		if(AppConfig.DEBUG) {Log.d("PHONEBACKUP","eventprovider - Upgrading database from version " + a_oldVersion + " to " + a_newVersion + ", which will destroy all old data");}
		// The rebuild runs only when the version rises. An equal or lower version leaves the
		// schema and the data untouched.
		if (a_oldVersion < a_newVersion){
			// In SQLite, dropping a table also removes its indexes, so the index drops that follow
			// normally find nothing; IF EXISTS keeps them from failing.
			a_Db.execSQL("DROP TABLE IF EXISTS event");
			a_Db.execSQL("DROP INDEX IF EXISTS eventIndexType");
			a_Db.execSQL("DROP INDEX IF EXISTS eventIndexContactId");
			a_Db.execSQL("DROP INDEX IF EXISTS eventIndex");
			// The new schema comes only from onCreate, and every old row is gone.
			this.onCreate(a_Db);
		}
	}

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	@Override
	public int getProviderVersion() {
		return PROVIDER_VERSION;
	}

	/**
	 * Append uri parameter.
	 *
	 * @param a_Uri Uri.
	 * @param a_StrParam the specified and append parameter.
	 * @param bNotificationEnabled request that notifications should
	 * be generated for this uri (true) or skip notification (false).
	 *
	 * @return the Uri with the associated parameter.
	 */
	protected static Uri appendUriParameter(final Uri a_Uri, final String a_StrParam,
			final boolean bNotificationEnabled) {
		// Null input yields null and nothing is built. Otherwise the parameter is appended, not
		// replaced: calling appendModified with true and then false gives
		// ?modified=true&modified=false, and Uri.getQueryParameter, as used by setModifiedValue,
		// reads the first value, true.
		Uri uri = null;
		if (a_Uri != null) {
			final Uri.Builder oBuilder = a_Uri.buildUpon();
			if (bNotificationEnabled == true) {
				oBuilder.appendQueryParameter(a_StrParam, "true");
			} else {
				oBuilder.appendQueryParameter(a_StrParam, "false");
			}
			uri = oBuilder.build();
		}
		return uri;
	}

	/**
	 * Append notification parameter.
	 *
	 * @param a_Uri Uri.
	 * @param bNotificationEnabled request that notifications should
	 * be generated for this uri (true) or skip notification (false).
	 *
	 * @return the Uri with the associated parameter.
	 */
	public static Uri appendNotification(final Uri a_Uri, final boolean bNotificationEnabled) {
		// Example: appendNotification(.../events/event, false) gives
		// .../events/event?notify=false.
		return appendUriParameter(a_Uri, "notify", bNotificationEnabled);
	}

	/**
	 * Append modification date change parameter.
	 *
	 * @param a_Uri Uri.
	 * @param bModifiedEnabled request that the modification date should
	 * be changed (true) or skip modification (false).
	 *
	 * @return the Uri with the associated parameter.
	 */
	public static Uri appendModified(final Uri a_Uri, final boolean bModifiedEnabled) {
		// Read back by setModifiedValue, where only an absent value or the exact string true
		// stamps _modified.
		return appendUriParameter(a_Uri, MODIFIED_QUERY_PARAMETER, bModifiedEnabled);
	}

	/**
	 * This method performs a query on the content provider an returns the results data
	 * 
	 * @param a_Url URL to identify the database, the table and the row (if only one needed)
	 * @param a_Projection The list of column need to be fetch
	 * @param a_Selection SQL filter
	 * @param a_SelectionArgs Value assigned to the filter
	 * @param a_Sort The expected order of fetched rows
	 * @return Cursor result set of the query
	 */
	public Cursor dbQuery(final Uri a_Url, final String[] a_Projection,
			final String a_Selection, final String[] a_SelectionArgs, final String a_Sort)
	{
		// Each case picks the table, adds a fixed WHERE fragment, optionally sets a _mergeid
		// grouping, and chooses the URI the cursor will watch. SQLiteQueryBuilder later combines
		// the fragment with the caller's selection as (fragment) AND (selection).
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int nUrlMatcher = URL_MATCHER.match(a_Url);
		String groupBy = null;
		final SQLiteDatabase db = this._openHelper.getReadableDatabase();
		Uri notificationUri = null;
		// These copies let EVENT_GROUP_BY_TYPE clear the selection for the outer query without
		// touching the parameters.
		String selection = a_Selection;
		String[] selectionArgs = a_SelectionArgs;
		
		switch (nUrlMatcher)
		{
		// The _type ranges used by the filters are: feed <=6, link 7 to 99, conversation >=100,
		// message >=101, conversationandlink >=7, feedandlink <100, and conversationandfeed <=6 or
		// >=100. Broad lists watch Event.CONTENT_URI, while id patterns and some distinct lists
		// watch their own URL.
		case EVENT_FILTER_FEED:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type<=6");
			notificationUri = Event.CONTENT_URI;
			break;

		case EVENT_FILTER_CONVERSATION:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type>=100");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_CONVERSATION_DISTINCT:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type>=100");
			// Grouping on _mergeid returns one row per merge group. Which row supplies the other
			// columns is left to SQLite, except in message_distinct below.
			groupBy = "event._mergeid";
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_FEED_DISTINCT:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type<=6");
			groupBy = "event._mergeid";
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_CONVERSATION_AND_FEED:
			qb.setTables(getTableName(a_Url));
			// SQLiteQueryBuilder wraps the whole fragment in parentheses, so a caller's selection
			// is ANDed with both ranges together rather than with only the second.
			qb.appendWhere("event._type>=100 OR event._type<=6");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_CONVERSATION_AND_LINK:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type>=7");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type>=7");
			groupBy = "event._mergeid";
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_FEED_AND_LINK:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type<100");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_FEED_SYNC:
			// The LEFT OUTER JOIN keeps events that have no syncids row, with the syncids columns
			// null. No _type filter is applied.
			qb.setTables("event LEFT OUTER JOIN syncids ON (event._contactid = syncids.itemId)");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_FEED_SYNC_ID:
			qb.setTables("event LEFT OUTER JOIN syncids ON (event._contactid = syncids.itemId)");
			// The id comes from the last path segment, which the matcher has already required to
			// be digits, and is pasted into the SQL text.
			qb.appendWhere("event._id="+a_Url.getLastPathSegment());
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_CONVERSATION_ID:// URI with ID
			qb.setTables(getTableName(a_Url));
			// appendWhere concatenates without a separator, hence the leading space in ' AND'. For
			// .../conversation/42 the fragment becomes _id=42 AND event._type>=100, so an id whose
			// _type is outside the range returns no row.
			qb.appendWhere("_id="+a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type>=100");
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_FEED_ID:// URI with ID
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id="+a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type<=6");
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_CONVERSATION_DISTINCT_ID:// URI with ID
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id="+a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type>=100");
			groupBy = "event._mergeid";
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_FEED_DISTINCT_ID:// URI with ID
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id="+a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type<=6");
			groupBy = "event._mergeid";
			notificationUri = a_Url;
			break;

		case EVENT_DISTINCT:
			qb.setTables(getTableName(a_Url));
			groupBy = "event._mergeid";
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_DISTINCT_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id="+a_Url.getLastPathSegment());
			groupBy = "event._mergeid";
			notificationUri = a_Url;
			break;
		case EVENT_ID:
			qb.setTables(getTableName(a_Url));
			// For .../events/event/42 the path segments are events, event and 42. The size is 3,
			// so the last segment, 42, is used.
			if(a_Url.getPathSegments().size() > 2) {
				qb.appendWhere("_id="+a_Url.getLastPathSegment());
			}
			else {
				qb.appendWhere("_id="+a_Url.getPathSegments().get(1));
			}
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_LINK:
			qb.setTables(getTableName(a_Url));
			// The two appends build event._type>6 AND event._type<100, the 7-to-99 link range.
			qb.appendWhere("event._type>6");
			qb.appendWhere(" AND event._type<100");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_LINK_DISTINCT:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type>6");
			qb.appendWhere(" AND event._type<100");
			groupBy = "event._mergeid";
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_LINK_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id="+a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type>6");
			qb.appendWhere(" AND event._type<100");
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_LINK_DISTINCT_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id="+a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type>6");
			qb.appendWhere(" AND event._type<100");
			groupBy = "event._mergeid";
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_MESSAGE:
			qb.setTables(getTableName(a_Url));
			// Unlike the conversation filter this starts at 101, so rows with _type 100 are
			// excluded.
			qb.appendWhere("event._type>=101");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id="+a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type>=101");
			groupBy = "event._mergeid";
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_MESSAGE_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id="+a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type>=101");
			notificationUri = a_Url;
			break;
		// The outer GROUP BY is set through groupBy so that it follows the caller's selection. Two
		// events sharing the latest _begin in one merge group both pass the join and are collapsed
		// to a single row by that GROUP BY.
		case EVENT_FILTER_MESSAGE_DISTINCT:
			// Dedicated query: keeps only the latest event of each merge group
			qb.setTables("event JOIN (SELECT event._mergeid as mergeid, MAX(event._begin) as maxdate  FROM event WHERE event._type>=101 GROUP BY event._mergeid ) groupevent ON (event._mergeid = groupevent.mergeid AND event._begin = groupevent.maxdate)");
			groupBy = "event._mergeid";
			notificationUri = a_Url;
			break;
		case EVENT_GROUP_BY_TYPE:
			// The selection is applied in an inner query ordered by _begin,
			// whose result is then grouped by the outer query.
			SQLiteQueryBuilder resultQB = new SQLiteQueryBuilder();
			resultQB.setTables(getTableName(a_Url));
			String[] resultProjection = new String[] {"*"};
			String result_groupBy = null;
			String result_having = null;
			String result_sortOrder = "_begin";
			// The last argument of buildQuery is the LIMIT clause. groupBy is still null at this
			// point, so no limit is added. buildQuery only produces text: the ? placeholders stay
			// unbound until the outer query runs.
			String innerQuery =
					resultQB.buildQuery(
							resultProjection, selection, selectionArgs, result_groupBy,
							result_having, result_sortOrder, groupBy);

			// Example: a selection _contactid=? with args {5} yields FROM ( SELECT * FROM event
			// WHERE (_contactid=?) ORDER BY _begin ), and the outer query binds 5 to that
			// placeholder.
			qb.setTables(" ( "+innerQuery+" ) ");
			// now we have second query
			groupBy = "_type, _service, _contactid, _mergeid";
			// The caller's filter already sits inside the inner query, so it is cleared here to
			// keep the outer query from applying it a second time. Its arguments are kept, as
			// they bind the placeholders of the inner query.
			selection = null;
			notificationUri = Event.CONTENT_URI;
			break;
		// EVENT lands here. An unmatched URL makes getTableName throw IllegalArgumentException
		// before any SQL runs.
		default:
			qb.setTables(getTableName(a_Url));
			notificationUri = a_Url;
			break;
		}

		// If no sort order is specified, uses the default
		String orderBy;
		// getDefaultSortOrder gives an empty string for most patterns, and SQLiteQueryBuilder
		// leaves an empty ORDER BY out. For group_by_type it gives null, which also means no ORDER
		// BY unless the caller passes a sort.
		if (TextUtils.isEmpty(a_Sort))
		{
			orderBy = getDefaultSortOrder(a_Url);
		}
		else
		{
			orderBy = a_Sort;
		}

		// Get the database and run the query
		final Cursor c = qb.query(db, a_Projection, selection, selectionArgs, groupBy,
				null, orderBy);
		// Tell the cursor what uri to watch, so it knows when its source data changes
		if ((c != null) && (notificationUri != null))
		{
			// A change notification later sent for this URI, or for any URI below it, marks the
			// cursor's content as changed.
			c.setNotificationUri(getContext().getContentResolver(), notificationUri);
		}
		else {
			// Logged when either value is null. c is returned as it is, null included.
			Log.e("ERROR", "InfoProvider dbQuery cursor NULL");
		}
		return c;
	}

	/**
	 * List patterns delete using only the caller's where on the whole event table; the _type range
	 * and grouping that dbQuery adds for the same URL are not applied. For example, .../event/feed
	 * with a null where deletes every row.
	 */
	@Override
	public int delete(Uri a_Url, String where, String[] whereArgs)
	{
		Uri notificationUri = null;
		int count;
		final SQLiteDatabase db = _openHelper.getWritableDatabase();
		if(AppConfig.VERBOSE) {Log.v("PHONEBACKUP", TAG+"delete "+a_Url.toString());}
		switch (URL_MATCHER.match(a_Url))
		{
		case EVENT_FILTER_CONVERSATION:
		case EVENT_FILTER_CONVERSATION_DISTINCT:
		case EVENT_FILTER_FEED:
		case EVENT_FILTER_FEED_DISTINCT:
		case EVENT_FILTER_FEED_AND_LINK:
		case EVENT_FILTER_CONVERSATION_AND_FEED:
		case EVENT:
		case EVENT_FILTER_LINK_DISTINCT:
		case EVENT_FILTER_LINK:
		case EVENT_DISTINCT:
		case EVENT_FILTER_MESSAGE:
		case EVENT_FILTER_FEED_SYNC:
		case EVENT_FILTER_CONVERSATION_AND_LINK:
		case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			notificationUri = a_Url;

			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;
		case EVENT_FILTER_CONVERSATION_ID:
		case EVENT_FILTER_FEED_ID:
		case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
		case EVENT_FILTER_FEED_DISTINCT_ID:
		case EVENT_DISTINCT_ID:
		case EVENT_FILTER_LINK_DISTINCT_ID:
		case EVENT_FILTER_LINK_ID:
		case EVENT_FILTER_FEED_SYNC_ID:
		case EVENT_FILTER_MESSAGE_ID:
		case EVENT_FILTER_MESSAGE_DISTINCT_ID:
		{
			final String segment = a_Url.getLastPathSegment();
			notificationUri = a_Url;
			// The caller's where is parenthesised so an OR inside it stays under the id, as in
			// _id=5 AND (a OR b). whereArgs bind only the placeholders in that where.
			count = db.delete(getTableName(a_Url), "_id=" + segment
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
		}
		break;
		case EVENT_ID:
		{
			final String segment = a_Url.getLastPathSegment();
			// EVENT_ID notifies the base Event.CONTENT_URI instead of the row URL, while the other
			// id patterns notify their own URL.
			notificationUri = Event.CONTENT_URI;
			count = db.delete(getTableName(a_Url), "_id=" + segment
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
		}
		break;
		default:
			// group_by_type and message_distinct are among the patterns that reach this branch.
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// Tell the URL that it was changed
		sendNotify(notificationUri);

		return count;
	}

	@Override
	public String getType(Uri a_Url)
	{
		// Every matched pattern except EVENT and EVENT_ID returns the same directory MIME type.
		// Those two, and unmatched URIs, return null.
		switch (URL_MATCHER.match(a_Url))
	    {
	    case EVENT_FILTER_FEED:
	    case EVENT_FILTER_FEED_SYNC:
	    case EVENT_FILTER_CONVERSATION_AND_FEED:
	    case EVENT_FILTER_CONVERSATION_AND_LINK:
	    case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
	    case EVENT_FILTER_MESSAGE:
	    case EVENT_FILTER_CONVERSATION:
	    case EVENT_FILTER_FEED_DISTINCT:
	    case EVENT_FILTER_CONVERSATION_DISTINCT:
	    case EVENT_FILTER_LINK:
	    case EVENT_FILTER_LINK_DISTINCT:
	    case EVENT_DISTINCT:
	    case EVENT_FILTER_MESSAGE_DISTINCT:
			return "vnd.info.cursor.dir/vnd.EVENT";
	    case EVENT_FILTER_CONVERSATION_ID:
	    case EVENT_FILTER_FEED_ID:
	    case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
	    case EVENT_FILTER_FEED_DISTINCT_ID:
	    case EVENT_FILTER_FEED_SYNC_ID:
	    case EVENT_DISTINCT_ID:
	    case EVENT_FILTER_LINK_DISTINCT_ID:
	    case EVENT_FILTER_FEED_AND_LINK:
	    case EVENT_FILTER_LINK_ID:
	    case EVENT_FILTER_MESSAGE_ID:
	    case EVENT_FILTER_MESSAGE_DISTINCT_ID:
	    case EVENT_GROUP_BY_TYPE:
			return "vnd.info.cursor.dir/vnd.EVENT";// Because it is possible to get several data
		   default:
		   {
			return null;
		   }
	    }
	}

	/**
	 * Sets the modification date value if the modified query parameter is set (true by default).
	 *
	 * @param a_Url Uri to know the modified query parameter.
	 * @param a_Values Values used for the modification.
	 */
	protected void setModifiedValue(Uri a_Url, final ContentValues a_Values)
	{
		// Only an absent value or the exact lowercase string true stamps the row. modified=TRUE
		// and modified=false both skip it, because equals is case-sensitive.
		String notifyModified = a_Url.getQueryParameter(MODIFIED_QUERY_PARAMETER);
		if ((notifyModified == null) || "true".equals(notifyModified))
		{
			if(AppConfig.VERBOSE) {Log.v("PHONEBACKUP", TAG+"setModifiedValue true"+a_Url.toString());}
			final int nUrlMatcher = URL_MATCHER.match(a_Url);
			// Checks the table and skipped unmodified ones
			switch (nUrlMatcher){
			case EVENT_FILTER_FEED:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT:
			case EVENT_DISTINCT:
			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_ID:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_FILTER_LINK_ID:
			case  EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_MESSAGE_ID:
			case EVENT_FILTER_MESSAGE_DISTINCT:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
				// Milliseconds since the epoch. put writes into the caller's own ContentValues and
				// overwrites any _modified already there.
				final long nModified = System.currentTimeMillis();
				a_Values.put("_modified", nModified);
				break;
				// feed_sync, its id variant, group_by_type and unmatched URIs get no stamp.
				default:
					break;
			}
		}
		else {
			if(AppConfig.VERBOSE) {Log.v("PHONEBACKUP", TAG+"setModifiedValue false "+a_Url.toString());}
		}
	}

	@Override
	public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
		return dbQuery(a_Url, a_Projection, a_Selection, a_SelectionArgs, a_Sort);
	}

	@Override
	public int update(Uri a_Url, ContentValues a_Values, String a_Where, String[] a_WhereArgs)
	{
		int count = 0;
		final SQLiteDatabase db = _openHelper.getWritableDatabase();
		if(AppConfig.VERBOSE) {Log.v("PHONEBACKUP", TAG+"update"+a_Url.toString());}
		// Message patterns and group_by_type are not listed, so update throws
		// IllegalArgumentException for them.
		switch (URL_MATCHER.match(a_Url))
		{
		// The client is requesting to update all rows
		case EVENT_FILTER_FEED:
		case EVENT_FILTER_FEED_AND_LINK:
		case EVENT_FILTER_LINK:
		case EVENT_FILTER_CONVERSATION:
		case EVENT_FILTER_FEED_DISTINCT:
		case EVENT_FILTER_CONVERSATION_DISTINCT:
		case EVENT_FILTER_CONVERSATION_AND_FEED:
		case EVENT_FILTER_CONVERSATION_AND_LINK:
		case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
		case EVENT:
		case EVENT_FILTER_LINK_DISTINCT:
		case EVENT_DISTINCT:
		case EVENT_FILTER_FEED_SYNC:
			setModifiedValue(a_Url, a_Values);
			try{
				// A failing update is only logged and count stays 0. The notify below still runs.
				count = db.update(getTableName(a_Url), a_Values, a_Where, a_WhereArgs);
			}
			catch(Exception e){
				Log.e(TAG, e.getMessage());
			}
			sendNotify(a_Url);
			break;
		case EVENT_FILTER_FEED_ID:
		case EVENT_FILTER_CONVERSATION_ID:
		case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
		case EVENT_FILTER_FEED_DISTINCT_ID:
		case EVENT_FILTER_LINK_DISTINCT_ID:
		case EVENT_FILTER_LINK_ID:
		case EVENT_FILTER_FEED_SYNC_ID:
		case EVENT_ID:
		case EVENT_DISTINCT_ID:
		{
			setModifiedValue(a_Url, a_Values);
			final String segment = a_Url.getLastPathSegment();
			try{
				// For .../event/feed/9 with where _read=0 the clause is _id=9 AND (_read=0). As in
				// delete, no _type range is added.
				count = db.update(getTableName(a_Url), a_Values, "_id=" + segment
						+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""), a_WhereArgs);
			}
			catch(Exception e){
				Log.e(TAG, e.getMessage());
			}
			sendNotify(a_Url);
		}
		break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		return count;
	}

	public String getTableName(Uri a_Uri)
	{
		// Every matched pattern maps to the single event table. Insert and dbQuery's default
		// branch rely on the throw below to reject unmatched URIs before any SQL runs.
		switch (URL_MATCHER.match(a_Uri))
		{
		case EVENT_FILTER_FEED:case EVENT_FILTER_FEED_ID:
		case EVENT_FILTER_FEED_DISTINCT:case EVENT_FILTER_FEED_DISTINCT_ID:
		case EVENT_FILTER_FEED_SYNC:case EVENT_FILTER_FEED_SYNC_ID:
		case EVENT_FILTER_FEED_AND_LINK:
		case EVENT_FILTER_CONVERSATION_AND_FEED:
		case EVENT_FILTER_CONVERSATION_AND_LINK:
		case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
		case EVENT_FILTER_CONVERSATION:case EVENT_FILTER_CONVERSATION_ID:
		case EVENT_FILTER_CONVERSATION_DISTINCT:case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
		case EVENT:case EVENT_ID:
		case EVENT_DISTINCT_ID: case EVENT_DISTINCT:
		case EVENT_FILTER_LINK:case EVENT_FILTER_LINK_ID:
		case EVENT_FILTER_LINK_DISTINCT:case EVENT_FILTER_LINK_DISTINCT_ID:
		case EVENT_FILTER_MESSAGE:case EVENT_FILTER_MESSAGE_ID:
		case EVENT_FILTER_MESSAGE_DISTINCT:case EVENT_FILTER_MESSAGE_DISTINCT_ID:
		case EVENT_GROUP_BY_TYPE:
			return "event";
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
	}
	
	public String getDefaultSortOrder(Uri a_Uri)
	{
		// An empty string means no ORDER BY from SQLiteQueryBuilder. Null is returned for
		// group_by_type and unmatched URIs, and it has the same effect in dbQuery.
		switch (URL_MATCHER.match(a_Uri))
		{
		case EVENT_FILTER_FEED:case EVENT_FILTER_FEED_ID:
		case EVENT_FILTER_FEED_SYNC:case EVENT_FILTER_FEED_SYNC_ID:
		case EVENT_FILTER_LINK:
		case EVENT_FILTER_FEED_DISTINCT:case EVENT_FILTER_FEED_DISTINCT_ID:
		case EVENT_FILTER_FEED_AND_LINK:
		case EVENT_FILTER_CONVERSATION_AND_FEED:
		case EVENT_FILTER_CONVERSATION_AND_LINK:
		case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
		case EVENT_FILTER_CONVERSATION:case EVENT_FILTER_CONVERSATION_ID:
		case EVENT_FILTER_CONVERSATION_DISTINCT:case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
		case EVENT:case EVENT_ID:
		case EVENT_DISTINCT_ID: case EVENT_DISTINCT:
		case EVENT_FILTER_LINK_DISTINCT:
		case EVENT_FILTER_LINK_ID:case EVENT_FILTER_LINK_DISTINCT_ID:
		case EVENT_FILTER_MESSAGE:case EVENT_FILTER_MESSAGE_ID:
		case EVENT_FILTER_MESSAGE_DISTINCT:case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			return "";
		default:
			return null;
		}
	}

	/**
	 * Retrieves the content Uri matching the given query uri.
	 * 
	 * @param a_Uri the query uri which must be a valid query uri.
	 * 
	 * @return the content Uri for this query uri.
	 */
	public Uri getContentUri(Uri a_Uri)
	{
		// Maps each pattern and its id variant to the same base Event URI, which insert then
		// extends with the new row id. group_by_type has no entry and throws.
		Uri contentUri = null;

		// Switch on the type of Uri (Table)...
		switch (URL_MATCHER.match(a_Uri))
		{
		case EVENT_FILTER_FEED:case EVENT_FILTER_FEED_ID:
			contentUri = Event.CONTENT_FILTER_FEED_URI;
			break;
		case EVENT_FILTER_FEED_SYNC:case EVENT_FILTER_FEED_SYNC_ID:
			contentUri = Event.CONTENT_SYNC_URI;
			break;
		case EVENT_FILTER_CONVERSATION:case EVENT_FILTER_CONVERSATION_ID:
			contentUri = Event.CONTENT_FILTER_CONVERSATION_URI;
			break;
		case EVENT_FILTER_FEED_DISTINCT:case EVENT_FILTER_FEED_DISTINCT_ID:
			contentUri = Event.CONTENT_FILTER_FEED_DISTINCT_URI;
			break;
		case EVENT_FILTER_CONVERSATION_DISTINCT:case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			contentUri = Event.CONTENT_FILTER_CONVERSATION_DISTINCT_URI;
			break;
		case EVENT_FILTER_FEED_AND_LINK:
			contentUri = Event.CONTENT_FILTER_FEED_AND_LINK_URI;
			break;
		case EVENT_FILTER_CONVERSATION_AND_FEED:
			contentUri = Event.CONTENT_FILTER_CONVERSATON_AND_FEED_URI;
			break;
		case EVENT_FILTER_CONVERSATION_AND_LINK:
			contentUri = Event.CONTENT_FILTER_CONVERSATION_AND_LINK_URI;
			break;
		case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			contentUri = Event.CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT_URI;
			break;
		case EVENT:case EVENT_ID:
			contentUri = Event.CONTENT_URI;
			break;
		case EVENT_DISTINCT_ID: case EVENT_DISTINCT:
			contentUri = Event.CONTENT_DISTINCT_URI;
			break;
		case EVENT_FILTER_LINK_DISTINCT_ID: case EVENT_FILTER_LINK_DISTINCT:
			contentUri = Event.CONTENT_FILTER_LINK_DISTINCT_URI;
			break;
		case EVENT_FILTER_LINK:case EVENT_FILTER_LINK_ID:
			contentUri = Event.CONTENT_FILTER_LINK_URI;
			break;
		case  EVENT_FILTER_MESSAGE:case EVENT_FILTER_MESSAGE_ID:
			contentUri = Event.CONTENT_FILTER_MESSAGE_URI;
			break;
		case EVENT_FILTER_MESSAGE_DISTINCT:case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			contentUri = Event.CONTENT_FILTER_MESSAGE_DISTINCT_URI;
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}

		return contentUri;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri a_Url, ContentValues a_InitialValues)
	{
		if(AppConfig.VERBOSE) {Log.v("PHONEBACKUP", TAG+"insert "+a_Url.toString());}

		// A null a_InitialValues becomes an empty set, so setModifiedValue can still add _modified
		// to it.
		ContentValues values;
		if (a_InitialValues != null)
		{
			values = a_InitialValues;
		}
		else
		{
			values = new ContentValues();
		}

		// Get the database and insert the new values
		final SQLiteDatabase db = _openHelper.getWritableDatabase();
		setModifiedValue(a_Url, values);
		// SQLiteDatabase.insert returns -1 on failure instead of throwing, which is why rowID is
		// checked below.
		final long rowID = db.insert(getTableName(a_Url), getTableName(a_Url), values);

		Uri uri = null;
		if (rowID > 0)
		{
			// Example: an insert at .../events/event/feed that returns row 12 gives
			// Event.CONTENT_FILTER_FEED_URI with /12 appended. An id already in a_Url is ignored.
			uri = getContentUri(a_Url);
		}

		if (uri != null)
		{
			uri = Uri.withAppendedPath(uri, Long.toString(rowID));
		}
		else
		{
			// A rowID of 0 or less ends here as an SQLException, so callers never receive a null
			// Uri.
			throw new SQLException("Failed to insert row into " + a_Url);
		}
		// Need to tell the listeners
		sendNotify(a_Url);
		return uri;
	}

}
