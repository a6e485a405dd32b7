package com.dalvato.sync.client.media.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names, content URIs and create statements for the media tables. Each table takes _id from
 * BaseColumns as INTEGER PRIMARY KEY, which makes it the SQLite rowid that insert returns. The
 * create statements use IF NOT EXISTS, so an existing table keeps its old columns and any new
 * column needs an ALTER step in MediaProvider.onUpgrade. Columns declared STRING get NUMERIC
 * affinity in SQLite, so a guid or name made only of digits is stored as a number, while browsing
 * declares TEXT instead. The browsing_filecache URI and name match a query path that joins
 * browsing with filecache, and no table of that name is created here.
 */
public class MediaTables {

    /**
     * Type codes 0 to 4. The _type columns are plain INTEGER with no constraint or default, so the
     * schema accepts other values, and a row inserted without _type holds NULL rather than
     * TYPE_NONE.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_LOCAL_PHOTO = 3;
    public static final int TYPE_MUSIC = 4;

    /**
     * Albums table
     */
    public static final class Albums implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.dalvato.phonebackup.provider/media/albums");

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";

        /**
         * Database table name.
         */
        public static final String DATABASE_TABLE = "albums";

        /**
         * Name of the table's name column.
         */
        public static final String NAME = "_name";

        /**
         * Name of the table's guid column.
         */
        public static final String GUID = "_guid";

        /**
         * Name of the table's files count column.
         */
        public static final String FILES_COUNT = "_files_count";

        /**
         * Name of the table's type column.
         */
        public static final String TYPE = "_type";

        /**
         * The table's creation query.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS "
                + DATABASE_TABLE
                + " ("
                + _ID
                + " INTEGER PRIMARY KEY, "
                + TYPE
                + " INTEGER, "
                + NAME
                + " STRING, "
                + GUID
                + " STRING, "
                + FILES_COUNT
                + " INTEGER" + ");";
    }

    /**
     * Files table
     */
    public static final class Files implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.dalvato.phonebackup.provider/media/files");

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";

        /**
         * Database table name.
         */
        public static final String DATABASE_TABLE = "files";

        /**
         * Name of the table's guid column.
         */
        public static final String GUID = "_guid";

        /**
         * Name of the table's type column.
         */
        public static final String TYPE = "_type";

        /**
         * Name of the table's status column.
         */
        public static final String STATUS = "_status";

        /**
         * Status codes for the _status column. The column has no DEFAULT, so a row inserted
         * without _status holds NULL, not STATUS_NONE, and a selection "_status=0" does not match
         * such rows.
         */
        public static final int STATUS_NONE = 0;

        public static final int STATUS_UPLOAD_KO = 1;

        public static final int STATUS_UPLOADED = 2;

        public static final int STATUS_UPLOADING = 3;

        public static final int STATUS_WAITING = 4;


        /**
         * Like _status, this INTEGER column has no DEFAULT, so rows inserted without it hold NULL.
         */
        public static final String SYNCING = "_syncing";

        /**
         * The table's creation query.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS "
                + DATABASE_TABLE
                + " ("
                + _ID
                + " INTEGER PRIMARY KEY, "
                + SYNCING
                + " INTEGER, "
                + GUID
                + " STRING, "
                + TYPE
                + " INTEGER, "
                + STATUS + " INTEGER" + ");";
    }

    /**
     * Thumbnails table
     */
    public static final class Thumbnails implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.dalvato.phonebackup.provider/media/thumbnails");

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";

        /**
         * Database table name.
         */
        public static final String DATABASE_TABLE = "thumbnails";

        /**
         * Name of the table's name column.
         */
        public static final String NAME = "_name";

        /**
         * Name of the table's guid column.
         */
        public static final String GUID = "_guid";

        /**
         * Name of the table's size column.
         */
        public static final String SIZE = "_size";

        /**
         * Name of the table's date column.
         */
        public static final String DATE = "_date";

        /**
         * Name of the table's type column.
         */
        public static final String TYPE = "_type";

        /**
         * Name of the table's position column.
         */
        public static final String POS = "_pos";

        /**
         * Name of the table's screen column.
         */
        public static final String SCREEN = "_screen";

        /**
         * Name of the table's thumbnail column.
         */
        public static final String THUMBNAIL = "_thumbnail";

        /**
         * The table's creation query.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS "
                + DATABASE_TABLE
                + " ("
                + _ID
                + " INTEGER PRIMARY KEY, "
                + NAME
                + " STRING, "
                + GUID
                + " STRING, "
                + SIZE
                + " INTEGER, "
                + DATE
                + " INTEGER, "
                + TYPE
                + " INTEGER, "
                + POS
                + " INTEGER, "
                + SCREEN
                + " BLOB, "
                + THUMBNAIL
                + " BLOB" + ");";
    }

    /**
     * Browsing table
     */
    public static final class Browsing implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.dalvato.phonebackup.provider/media/browsing");

        /**
         * Join fetch filecache 
         */
        public static final Uri CONTENT_URI_JOIN = Uri
                .parse("content://com.dalvato.phonebackup.provider/media/browsing_filecache");

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";

        /**
         * Database table name.
         */
        public static final String DATABASE_TABLE = "browsing";

        /**
         * Database table name for join on filecache.
         */
        public static final String DATABASE_TABLE_JOIN = "browsing_filecache";

        /**
         * Name of the table's name column.
         */
        public static final String NAME = "_name";

        /**
         * Name of the table's guid column.
         */
        public static final String GUID = "_guid";

        /**
         * Name of the table's size column.
         */
        public static final String SIZE = "_size";

        /**
         * Name of the table's date column.
         */
        public static final String DATE = "_date";

        /**
         * Name of the table's type column.
         */
        public static final String TYPE = "_type";

        /**
         * Name of the table's position column.
         */
        public static final String POS = "_pos";

        /**
         * Name of the table's url column.
         */
        public static final String URL = "_url";

        /**
         * Name of the table's transaction id column.
         */
        public static final String TRANSAC_ID = "_transac_id";

        /**
         * The table's creation query.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS "
                + DATABASE_TABLE
                + " ("
                + _ID
                + " INTEGER PRIMARY KEY, "
                + NAME
                + " TEXT, "
                + SIZE
                + " INTEGER, "
                + DATE
                + " INTEGER, "
                + GUID
                + " TEXT, "
                + TYPE
                + " INTEGER, "
                + POS
                + " INTEGER, "
                + URL
                + " TEXT, "
                + TRANSAC_ID 
                + " INTEGER" + ");";
    }

}
