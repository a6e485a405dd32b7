package com.dalvato.service.download;

import android.net.Uri;
import android.provider.BaseColumns;

public class DownloadTables
{
    /**
     * Column names and constants for the download cache table. LAST_ACCESS_DATE holds
     * System.currentTimeMillis() values, used both for eviction order and for the age-based
     * cleaning.
     */
    public static final class FileCache implements BaseColumns
    {
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebackup.provider/"
                + DownloadProvider.PROVIDER_ID + "/" + FileCache.DATABASE_TABLE);

        /**
         * A compile-time constant, so CONTENT_URI above already sees "filecache" despite being
         * declared first. The value also forms the provider path and the matcher pattern.
         */
        public static final String DATABASE_TABLE = "filecache";

        /**
         * IF NOT EXISTS makes a repeated create harmless. _id INTEGER PRIMARY KEY is the row id
         * returned by insert.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + FileCache.DATABASE_TABLE
                + " (" + FileCache._ID + " INTEGER PRIMARY KEY, " + FileCache.URL + " TEXT, "
                + FileCache.GUID + " TEXT, " + FileCache.STATUS + " INTEGER, " + FileCache.DATA + " BLOB, "
                + FileCache.LAST_ACCESS_DATE + " INTEGER" + ");";

        /**
         * Url attribute <P>Type: TEXT</P>
         */
        public static final String URL = "_url";

        /**
         * Guid attribute <P>Type: TEXT</P>
         */
        public static final String GUID = "_guid";

        /**
         * No yet set
         */
        public static final int STATUS_NOT_EXIST = 4;

        /**
         * File download error
         */
        public static final int STATUS_DOWNLOAD_KO = 3;

        /**
         * File downloaded
         */
        public static final int STATUS_DOWNLOADED = 2;

        /**
         * Currently downloading
         */
        public static final int STATUS_DOWNLOADING = 1;

        /**
         * Download pending
         */
        public static final int STATUS_PENDING = 0;

        /**
         * Status attribute <P>Type: INTEGER</P>
         */
        public static final String STATUS = "_status";

        /**
         * Body data attribute <P>Type: BLOB</P>
         */
        public static final String DATA = "_data";

        /**
         * Last Access Date attribute <P>Type: INTEGER</P>
         */
        public static final String LAST_ACCESS_DATE = "_last_access_date";
    }
}
