/*
 * Serves a content-provider style interface over four SQLite tables (files, albums, thumbnails and
 * browsing) whose schemas come from MediaTables. A static UriMatcher turns each incoming URI into
 * a code, and query, getType, insert, delete and update each switch on that code. The code picks a
 * table and, for single-row URIs, an _id condition taken from the last path segment. onCreate
 * builds the schema from scratch, while onUpgrade replays migration steps from the stored version
 * onward. Writes go through the writable database from _openHelper and then send change
 * notifications.
 */
package com.dalvato.sync.client.media.provider;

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
 * _openHelper and sendNotify are not declared here, so they come from BAbstractDatabaseComponent;
 * this class adds the schema hooks and the URI-driven read and write methods.
 */
public class MediaProvider extends BAbstractDatabaseComponent {
    /**
     * Prepended to every debug message in this class, all of which are logged under the
     * PHONEBACKUP_SRV tag.
     */
    private static final String TAG = "MediaProvider - ";

    /**
     * Also the first path segment of every URI registered below, as in media/files.
     */
    public static final String PROVIDER_ID = "media";
    /**
     * Returned by getProviderVersion; the last step in onUpgrade starts from old version 4, one
     * below this value.
     */
    protected static final int PROVIDER_VERSION = 5;

    /**
     * Each table has a collection code for the whole table and an _ID code for one row, whose URI
     * ends in a numeric segment.
     */
    private static final int FILES = 1;
    private static final int FILES_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ALBUMS_ID = 4;
    private static final int THUMBNAILS = 5;
    private static final int THUMBNAILS_ID = 6;
    private static final int TRACKS = 7;
    private static final int TRACKS_ID = 8;
    private static final int BROWSING = 9;
    private static final int BROWSING_ID = 10;
    /**
     * Only query accepts this code; getType, getTableName, getContentUri, delete and update throw
     * IllegalArgumentException for it.
     */
    private static final int BROWSING_FILECACHE = 11;

    private static final UriMatcher URL_MATCHER;

    static {
        // Built once at class load and shared by every method; a URI that matches nothing gives
        // NO_MATCH, which lands in each switch's default branch and throws.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // All entries use the same authority as the CONTENT_URI values in MediaTables, so those
        // URIs match here.
        URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
                + "/files", FILES);
        // The # wildcard matches only digits, so media/files/12 gives FILES_ID while
        // media/files/abc matches nothing.
        URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
                + "/files/#", FILES_ID);

        URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
                + "/albums", ALBUMS);
        URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
                + "/albums/#", ALBUMS_ID);

        URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
                + "/thumbnails", THUMBNAILS);
        URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
                + "/thumbnails/#", THUMBNAILS_ID);

        URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
                + "/browsing", BROWSING);
        URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
                + "/browsing/#", BROWSING_ID);

        // No /# variant is registered for the join, so a row id cannot be appended to it.
        URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID
                + "/browsing_filecache", BROWSING_FILECACHE);
    }

    /**
     * Each create statement uses IF NOT EXISTS, so running this against a database that already
     * has the tables does not fail on them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "Create files table");
        }
        db.execSQL(MediaTables.Files.DATABASE_CREATE);

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "Create albums table");
        }
        db.execSQL(MediaTables.Albums.DATABASE_CREATE);

        // The type column may already exist; the failure is only logged
        String sqlUpdate = null;
        try {
            // Albums.DATABASE_CREATE already declares _type, so on a freshly created table this
            // ALTER fails with a duplicate-column error; it adds the column only when an albums
            // table without it was kept by IF NOT EXISTS.
            sqlUpdate = "ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE
                + " ADD COLUMN " + MediaTables.Albums.TYPE + " INTEGER";
            db.execSQL(sqlUpdate);
        } catch (SQLException e) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP_SRV", TAG + "onCreate " + e.toString());
            }
        }

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "Create thumbnails table");
        }
        db.execSQL(MediaTables.Thumbnails.DATABASE_CREATE);

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "Create browsing table");
        }
        db.execSQL(MediaTables.Browsing.DATABASE_CREATE);
    }

    /**
     * Only oldVersion chooses the entry point; newVersion is logged but not used, and an
     * oldVersion with no case, such as 5, runs no step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "onUpgrade - oldVersion "
                + oldVersion + " newVersion " + newVersion);
        }

        String sqlUpdate = null;

        // Each step falls through to the next one
        switch (oldVersion) {
        // Example: oldVersion 2 enters at case 2, drops tracks, tries the albums _type column,
        // then creates browsing; oldVersion 1 first adds the thumbnails _type column as well.
        case 1:
            // Not inside a try, so if thumbnails already has _type the SQLException leaves the
            // method and the later steps do not run.
            sqlUpdate = "ALTER TABLE " + MediaTables.Thumbnails.DATABASE_TABLE
                    + " ADD COLUMN " + MediaTables.Thumbnails.TYPE + " INTEGER";
            db.execSQL(sqlUpdate);

        case 2:
            // IF EXISTS keeps this step from failing when there is no tracks table.
            sqlUpdate = "DROP TABLE IF EXISTS tracks";
            db.execSQL(sqlUpdate);

        case 3:
            // The type column may already exist; the failure is only logged
            try {
                // onCreate's albums schema already declares _type, so the column may be present
                // and the error is tolerated.
                sqlUpdate = "ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE
                    + " ADD COLUMN " + MediaTables.Albums.TYPE + " INTEGER";
                db.execSQL(sqlUpdate);
            } catch (SQLException e) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP_SRV", TAG + "onUpgrade " + e.toString());
                }
            }

        case 4:
            // IF NOT EXISTS lets this step run even when the browsing table is already there.
            db.execSQL(MediaTables.Browsing.DATABASE_CREATE);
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
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri a_Url, String[] a_Projection,
            String a_Selection, String[] a_SelectionArgs, String a_Sort) {

        // Resolves the URI to one table, or to the browsing-filecache join, then runs the caller's
        // projection, selection and arguments with no GROUP BY or HAVING.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The files default serves every table; it is replaced only when a_Sort is non-empty.
        String orderBy = MediaTables.Files.DEFAULT_SORT_ORDER;

        switch (URL_MATCHER.match(a_Url)) {
        case FILES:
            qb.setTables(MediaTables.Files.DATABASE_TABLE);
            break;

        case FILES_ID:

            qb.setTables(MediaTables.Files.DATABASE_TABLE);

            // SQLiteQueryBuilder ANDs this text with a_Selection, so media/files/7 with selection
            // _type=1 filters on _id=7 and _type=1. The segment is inserted as raw text, which the
            // # pattern limits to digits.
            qb.appendWhere(MediaTables.Files._ID + "="
                    + a_Url.getLastPathSegment());
            break;

        case ALBUMS:
            qb.setTables(MediaTables.Albums.DATABASE_TABLE);
            break;

        case ALBUMS_ID:
            qb.setTables(MediaTables.Albums.DATABASE_TABLE);

            qb.appendWhere(MediaTables.Albums._ID + "="
                    + a_Url.getLastPathSegment());
            break;

        case THUMBNAILS:
            qb.setTables(MediaTables.Thumbnails.DATABASE_TABLE);
            break;

        case THUMBNAILS_ID:
            qb.setTables(MediaTables.Thumbnails.DATABASE_TABLE);

            qb.appendWhere(MediaTables.Thumbnails._ID + "="
                    + a_Url.getLastPathSegment());

            break;

        case BROWSING:
            qb.setTables(MediaTables.Browsing.DATABASE_TABLE);
            break;

        case BROWSING_ID:
            qb.setTables(MediaTables.Browsing.DATABASE_TABLE);

            qb.appendWhere(MediaTables.Browsing._ID + "="
                    + a_Url.getLastPathSegment());

            break;

        case BROWSING_FILECACHE:
            // LEFT OUTER JOIN keeps each browsing row before the selection is applied; rows whose
            // _transac_id has no matching filecache _id get NULL filecache columns. Both tables
            // have _id, so callers must qualify _id in projection, selection and sort.
            qb.setTables(MediaTables.Browsing.DATABASE_TABLE + " LEFT OUTER JOIN filecache ON " + MediaTables.Browsing.DATABASE_TABLE + "." + MediaTables.Browsing.TRANSAC_ID + "=filecache._id");
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        // If no sort order is specified use the default
        if (!TextUtils.isEmpty(a_Sort)) {
            orderBy = a_Sort;
        }

        SQLiteDatabase db = _openHelper.getReadableDatabase();
        Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs,
                null, null, orderBy);
        // Registers the cursor on the exact request URI so it reacts to change notifications for
        // that URI, such as those sent by delete.
        c.setNotificationUri(getContext().getContentResolver(), a_Url);
        return c;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri a_Url) {

        // Collection URIs map to a dir MIME type and single-row URIs to an item type; the
        // browsing-filecache join has no type and throws.
        String s;
        switch (URL_MATCHER.match(a_Url)) {
        case FILES:
            s = "vnd.dalvato.cursor.dir/vnd.media.files";
            break;

        case FILES_ID:
            s = "vnd.dalvato.cursor.item/vnd.media.files";
            break;

        case ALBUMS:
            s = "vnd.dalvato.cursor.dir/vnd.media.albums";
            break;

        case ALBUMS_ID:
            s = "vnd.dalvato.cursor.item/vnd.media.albums";
            break;

        case THUMBNAILS:
            s = "vnd.dalvato.cursor.dir/vnd.media.thumbnails";
            break;

        case THUMBNAILS_ID:
            s = "vnd.dalvato.cursor.item/vnd.media.thumbnails";
            break;

        case TRACKS:
            s = "vnd.dalvato.cursor.dir/vnd.media.tracks";
            break;

        case TRACKS_ID:
            s = "vnd.dalvato.cursor.item/vnd.media.tracks";
            break;

        case BROWSING:
            s = "vnd.dalvato.cursor.dir/vnd.media.browsing";
            break;

        case BROWSING_ID:
            s = "vnd.dalvato.cursor.item/vnd.media.browsing";
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        return s;
    }

    /**
     * Collection and row URIs of a table give the same name; insert relies on this, and the join
     * URI throws because it names no single table.
     */
    public String getTableName(Uri uri) {
        String tableName = null;
        switch (URL_MATCHER.match(uri)) {
        case FILES:
        case FILES_ID:
            tableName = MediaTables.Files.DATABASE_TABLE;
            break;

        case ALBUMS:
        case ALBUMS_ID:
            tableName = MediaTables.Albums.DATABASE_TABLE;
            break;

        case THUMBNAILS:
        case THUMBNAILS_ID:
            tableName = MediaTables.Thumbnails.DATABASE_TABLE;
            break;

        case BROWSING:
        case BROWSING_ID:
            tableName = MediaTables.Browsing.DATABASE_TABLE;
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return tableName;
    }

    /**
     * Returns the table's collection URI, dropping any row id in the request; insert appends the
     * new row id to it.
     */
    public Uri getContentUri(Uri uri) {
        Uri contentUri = null;
        switch (URL_MATCHER.match(uri)) {
        case FILES:
        case FILES_ID:
            contentUri = MediaTables.Files.CONTENT_URI;
            break;

        case ALBUMS:
        case ALBUMS_ID:
            contentUri = MediaTables.Albums.CONTENT_URI;
            break;

        case THUMBNAILS:
        case THUMBNAILS_ID:
            contentUri = MediaTables.Thumbnails.CONTENT_URI;
            break;

        case BROWSING:
        case BROWSING_ID:
            contentUri = MediaTables.Browsing.CONTENT_URI;
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return contentUri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri insert(Uri a_Url, ContentValues a_InitialValues) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "insert " + a_Url.toString());
        }

        Uri insertUri = null;

        ContentValues values;
        if (a_InitialValues != null) {
            // Copied so that the caller's ContentValues are not changed here; a null argument
            // becomes an empty set.
            values = new ContentValues(a_InitialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = _openHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on error instead of throwing, so success is judged from
        // rowID.
        long rowID = db.insert(getTableName(a_Url), getTableName(a_Url), values);
        // Example: inserting through media/albums/9 that creates row 15 returns the Albums content
        // URI with /15 appended; the 9 in the request plays no part.
        if (rowID > 0) {
            insertUri = getContentUri(a_Url);
        }
        if (insertUri != null) {
            insertUri = Uri
                    .withAppendedPath(insertUri, Long.toString(rowID));
            // Notifies the request URI, not the returned row URI.
            sendNotify(a_Url);
            return insertUri;
        }

        // Reached when rowID is not positive; the message carries the request URI.
        throw new SQLException("Failed to insert row into " + a_Url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(Uri a_Url, String where, String[] whereArgs) {
        // Collection URIs pass where straight through, so a null where removes every row of the
        // table, while row URIs add an _id condition. The count from SQLiteDatabase.delete is
        // returned, and observers of a_Url are notified even when it is zero.
        String table = null;
        int count;

        SQLiteDatabase db = _openHelper.getWritableDatabase();

        switch (URL_MATCHER.match(a_Url)) {
        case FILES:
            table = MediaTables.Files.DATABASE_TABLE;
            count = db.delete(table, where, whereArgs);
            break;

        case FILES_ID:
            table = MediaTables.Files.DATABASE_TABLE;
            String segment = a_Url.getLastPathSegment();
            // The caller's clause is wrapped in parentheses so an OR inside it cannot bypass the
            // id test: media/files/4 with where _type=1 OR _type=2 becomes _id=4 AND (_type=1 OR
            // _type=2).
            count = db.delete(table, MediaTables.Files._ID + "=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;

        case ALBUMS:
            table = MediaTables.Albums.DATABASE_TABLE;
            count = db.delete(table, where, whereArgs);
            break;

        case ALBUMS_ID:
            table = MediaTables.Albums.DATABASE_TABLE;
            // segment was declared in the FILES_ID case; a switch body is one scope, so later
            // cases assign the same variable instead of declaring it again.
            segment = a_Url.getLastPathSegment();
            count = db.delete(table, MediaTables.Albums._ID + "=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;

        case THUMBNAILS:
            table = MediaTables.Thumbnails.DATABASE_TABLE;
            count = db.delete(table, where, whereArgs);
            break;

        case THUMBNAILS_ID:
            table = MediaTables.Thumbnails.DATABASE_TABLE;
            segment = a_Url.getLastPathSegment();
            count = db.delete(table, MediaTables.Thumbnails._ID + "=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;

        case BROWSING:
            table = MediaTables.Browsing.DATABASE_TABLE;
            count = db.delete(table, where, whereArgs);
            break;

        case BROWSING_ID:
            table = MediaTables.Browsing.DATABASE_TABLE;
            segment = a_Url.getLastPathSegment();
            count = db.delete(table, MediaTables.Browsing._ID + "=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        getContext().getContentResolver().notifyChange(a_Url, null);
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int update(Uri a_Url, ContentValues a_Values, String a_Where,
            String[] a_WhereArgs) {
        // Each branch notifies before leaving the switch: collection URIs notify the request URI,
        // while row URIs notify the table's CONTENT_URI, so a change through media/files/3 is
        // announced on media/files. The notification is sent whatever the count, zero included.
        String table = null;
        int count;
        String segment;
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        switch (URL_MATCHER.match(a_Url)) {
        case FILES:
            table = MediaTables.Files.DATABASE_TABLE;
            count = db.update(table, a_Values, a_Where, a_WhereArgs);
            sendNotify(a_Url);
            break;

        case FILES_ID:
            table = MediaTables.Files.DATABASE_TABLE;
            segment = a_Url.getLastPathSegment();
            // Builds the same _id plus parenthesized clause as delete; a_WhereArgs bind only to
            // placeholders in a_Where, since the id is inline text.
            count = db.update(table, a_Values, MediaTables.Files._ID + "="
                    + segment
                    + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
                            : ""), a_WhereArgs);
            sendNotify(MediaTables.Files.CONTENT_URI);
            break;

        case ALBUMS:
            table = MediaTables.Albums.DATABASE_TABLE;
            count = db.update(table, a_Values, a_Where, a_WhereArgs);
            sendNotify(a_Url);
            break;

        case ALBUMS_ID:
            table = MediaTables.Albums.DATABASE_TABLE;
            segment = a_Url.getLastPathSegment();
            count = db.update(table, a_Values, MediaTables.Albums._ID + "="
                    + segment
                    + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
                            : ""), a_WhereArgs);
            sendNotify(MediaTables.Albums.CONTENT_URI);
            break;

        case THUMBNAILS:
            table = MediaTables.Thumbnails.DATABASE_TABLE;
            count = db.update(table, a_Values, a_Where, a_WhereArgs);
            sendNotify(a_Url);
            break;

        case THUMBNAILS_ID:
            table = MediaTables.Thumbnails.DATABASE_TABLE;
            segment = a_Url.getLastPathSegment();
            count = db.update(table, a_Values, MediaTables.Thumbnails._ID + "="
                    + segment
                    + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
                            : ""), a_WhereArgs);
            sendNotify(MediaTables.Thumbnails.CONTENT_URI);
            break;

        case BROWSING:
            table = MediaTables.Browsing.DATABASE_TABLE;
            count = db.update(table, a_Values, a_Where, a_WhereArgs);
            sendNotify(a_Url);
            break;

        case BROWSING_ID:
            table = MediaTables.Browsing.DATABASE_TABLE;
            segment = a_Url.getLastPathSegment();
            count = db.update(table, a_Values, MediaTables.Browsing._ID + "="
                    + segment
                    + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
                            : ""), a_WhereArgs);
            sendNotify(MediaTables.Browsing.CONTENT_URI);
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        return count;
    }

}
