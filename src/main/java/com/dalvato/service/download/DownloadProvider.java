/*
 * Backs the filecache table through a content-provider style component that SQLite serves via the
 * inherited _openHelper. The table is created in onCreate. A UriMatcher maps each incoming URI to
 * one of two codes: the whole table, or a single row addressed by a numeric id. The query, insert,
 * update and delete methods switch on that code and throw IllegalArgumentException for any URI
 * that matches neither. Each write method then sends a change notification so that cursors opened
 * by query can refresh.
 */
package com.dalvato.service.download;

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
import com.dalvato.service.download.DownloadTables.FileCache;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

public class DownloadProvider extends BAbstractDatabaseComponent
{
    private static final String TAG = DownloadProvider.class.getSimpleName() + " - ";

    // PROVIDER ID
    public static final String PROVIDER_ID = "download";

    // PROVIDER VERSION
    protected static final int PROVIDER_VERSION = 0;

    public DownloadProvider()
    {
    }

    /**
     * DATABASE_CREATE uses IF NOT EXISTS, so running it against an existing table leaves the table
     * and its rows untouched.
     */
    public void onCreate(SQLiteDatabase db)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("PHONEBACKUP_SRV", TAG + "Create " + FileCache.DATABASE_TABLE + " table");
        }
        db.execSQL(FileCache.DATABASE_CREATE);
    }

    /**
     * Only logs the version pair; the table schema is left as it is.
     */
    public void onUpgrade(SQLiteDatabase db, int a_oldVersion, int a_newVersion)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("PHONEBACKUP_SRV", TAG + "onUpgrade - oldVersion " + a_oldVersion + " newVersion "
                    + a_newVersion);
        }
    }

    public String getProviderId()
    {
        return PROVIDER_ID;

    }

    public int getProviderVersion()
    {
        return PROVIDER_VERSION;
    }

    // The URL Matcher used by this content provider.
    private static final UriMatcher URL_MATCHER;

    // The incoming URI matches the filecache URI patterns
    private static final int FILECACHE = 1;

    /**
     * The trailing "#" in the pattern matches only a numeric segment, such as
     * download/filecache/12, so the ids that delete and update read back from the path are digits.
     */
    private static final int FILECACHE_ID = 2;

    /**
     * Both patterns share one authority. Any other URI yields NO_MATCH and reaches the default
     * branches, which throw.
     */
    static
    {
        // Create and initialize URL matcher.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // for FileCache
        URL_MATCHER.addURI("com.dalvato.phonebackup.provider", PROVIDER_ID + "/" + FileCache.DATABASE_TABLE,
                FILECACHE);
        URL_MATCHER.addURI("com.dalvato.phonebackup.provider",
                PROVIDER_ID + "/" + FileCache.DATABASE_TABLE + "/#", FILECACHE_ID);
    }

    @Override
    public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs,
            String a_Sort)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Only the table URI is accepted here, and an item URI such as .../filecache/12 throws.
        // Callers select rows through a_Selection instead, for example "_url=?" or "_guid=?".
        switch (URL_MATCHER.match(a_Url))
        {
            case FILECACHE:
                qb.setTables(FileCache.DATABASE_TABLE);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        // Use the given sort order if any
        String orderBy = "";
        // A null or empty sort becomes "", which adds no ORDER BY clause.
        if (!TextUtils.isEmpty(a_Sort))
        {
            orderBy = a_Sort;
        }

        // Get the database and run the query
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        Cursor cursor = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        cursor.setNotificationUri(getContext().getContentResolver(), a_Url);

        return cursor;
    }

    /**
     * Returns the dir type for the table URI and the item type for a single row.
     */
    public String getType(Uri a_Url)
    {
        String returnString;
        switch (URL_MATCHER.match(a_Url))
        {
            case FILECACHE:
                returnString = "vnd.dalvato.cursor.dir/vnd.download.filecache";
                break;
            case FILECACHE_ID:
                returnString = "vnd.dalvato.cursor.item/vnd.download.filecache";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        return returnString;
    }

    public String getTableName(Uri uri)
    {
        switch (URL_MATCHER.match(uri))
        {
            case FILECACHE:
            case FILECACHE_ID:
                return FileCache.DATABASE_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * Both codes resolve to the base table URI, so insert appends the new id to the table path
     * rather than to the path it was given.
     */
    public Uri getContentUri(Uri uri)
    {
        switch (URL_MATCHER.match(uri))
        {
            case FILECACHE:
            case FILECACHE_ID:
                return FileCache.CONTENT_URI;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    public Uri insert(Uri a_Url, ContentValues a_InitialValues)
    {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP_SRV", TAG + "insert " + a_Url.toString());

        Uri result = null;

        // Copy the values to insert
        ContentValues l_Values;
        // Works on a copy of the values; null input becomes an empty set.
        if (a_InitialValues != null)
        {
            l_Values = new ContentValues(a_InitialValues);
        }
        else
        {
            l_Values = new ContentValues();
        }

        SQLiteDatabase db = _openHelper.getWritableDatabase();
        long rowId = db.insert(getTableName(a_Url), getTableName(a_Url), l_Values);

        if (rowId > 0)
        {
            result = getContentUri(a_Url);
        }

        if (result != null)
        {
            result = Uri.withAppendedPath(result, Long.toString(rowId));
        }
        else
        {
            // A failed insert throws SQLException instead of returning null, so callers never
            // receive a null Uri from this path.
            throw new SQLException("Failed to insert row into " + a_Url);
        }

        sendNotify(a_Url);
        return result;
    }

    public int delete(Uri a_Url, String where, String[] whereArgs)
    {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count = 0;
        String id;

        switch (URL_MATCHER.match(a_Url))
        {
            case FILECACHE:
                count = db.delete(FileCache.DATABASE_TABLE, where, whereArgs);
                break;

            case FILECACHE_ID:
                id = a_Url.getLastPathSegment();
                // With where "_status = ?", the clause becomes "_id=12 AND (_status = ?)". The
                // parentheses stop an OR in the caller's clause from reaching rows other than the
                // addressed one.
                count = db.delete(FileCache.DATABASE_TABLE, BaseColumns._ID + "=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        // Notifies the URI that was passed in, whereas an item update notifies the table URI. The
        // returned count lets DownloadManager lower its in-memory cache size.
        getContext().getContentResolver().notifyChange(a_Url, null);

        return count;
    }

    public int update(Uri a_Url, ContentValues a_Values, String a_Where, String[] a_WhereArgs)
    {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count = 0;
        String id;

        switch (URL_MATCHER.match(a_Url))
        {
            case FILECACHE:
                count = db.update(FileCache.DATABASE_TABLE, a_Values, a_Where, a_WhereArgs);
                sendNotify(a_Url);
                break;

            case FILECACHE_ID:
                id = a_Url.getLastPathSegment();
                count = db.update(FileCache.DATABASE_TABLE, a_Values, BaseColumns._ID + "=" + id
                        + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""), a_WhereArgs);
                // Notifying the table URI reaches cursors that query registered, since query
                // accepts only the table URI.
                sendNotify(FileCache.CONTENT_URI);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        return count;
    }
}
