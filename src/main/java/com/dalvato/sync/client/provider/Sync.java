package com.dalvato.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the Sync database.
 */
public class Sync {

    /**
     * Contains the sync ids of the synchronized items.
     */
    public static final class Ids implements BaseColumns {

        /**
         * The content uri for syncIds.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebackup.provider/sync/syncids");

        /**
         * status of syncIds
         */
        public final static String STATUS = "status";

        /**
         * hashcode of syncIds
         */
        public final static String HASHCODE = "hashcode";

        /**
         * syncId of syncIds
         */
        public final static String SYNCID = "syncId";

        /**
         * DatabaseId of syncIds.
         */
        public final static String DB_ID = "dbId";

        /**
         * Extra Lparam
         */
        public final static String EXTRA_LPARAM = "extraLParam";

        /**
         * Extra Sparam
         */
        public final static String EXTRA_SPARAM = "extraSParam";

        /**
         * Synchronization Date
         */
        public final static String SYNC_DATE = "syncDate";

        /**
         * ItemID
         */
        public final static String ITEMID = "itemId";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";

    }

    /**
     * Contains info for each database synchronized
     */
    public static final class DatabaseHistory implements BaseColumns {

        /**
         * The content uri for databaseHistory.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebackup.provider/sync/databasehistory");

        /**
         * syncId of database
         */
        public final static String SYNC_ID = "syncId";

        /**
         * status of database
         */
        public final static String STATUS = "status";

        /**
         * database of database
         */
        public final static String DATABASE = "database";

        /**
         * databaseId of database
         */
        public final static String DATABASE_ID = "databaseId";

        /**
         * syncMode of database
         */
        public final static String SYNC_MODE = "syncMode";

        /**
         * first of database
         */
        public final static String FIRST = "first";

        /**
         * client Added of database
         */
        public final static String CLIENT_ADDED = "clientAdded";

        /**
         * client Updated of database
         */
        public final static String CLIENT_UPDATED = "clientUpdated";

        /**
         * client Deleted of database
         */
        public final static String CLIENT_DELETED = "clientDeleted";

        /**
         * client Added Total of database
         */
        public final static String CLIENT_ADDED_TOTAL = "clientAddedTotal";

        /**
         * client Updated Total of database
         */
        public final static String CLIENT_UPDATED_TOTAL = "clientUpdatedTotal";

        /**
         * client Deleted Total of database
         */
        public final static String CLIENT_DELETED_TOTAL = "clientDeletedTotal";

        /**
         * server Added Total of database
         */
        public final static String SERVER_ADDED_TOTAL = "serverAddedTotal";

        /**
         * server Updated Total of database
         */
        public final static String SERVER_UPDATED_TOTAL = "serverUpdatedTotal";

        /**
         * server Deleted Total of database
         */
        public final static String SERVER_DELETED_TOTAL = "serverDeletedTotal";

        /**
         * server Added of database
         */
        public final static String SERVER_ADDED = "serverAdded";

        /**
         * server Updated of database
         */
        public final static String SERVER_UPDATED = "serverUpdated";

        /**
         * server Deleted of database
         */
        public final static String SERVER_DELETED = "serverDeleted";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";

    }

    /**
     * Contains full history of synchronization for each Database
     */
    public static final class History implements BaseColumns {

        /**
         * The content uri for history.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebackup.provider/sync/history");

        /**
         * type of History
         */
        public final static String TYPE = "type";

        /**
         * dbId of History
         */
        public final static String DB_ID = "dbId";

        /**
         * status of History
         */
        public final static String STATUS = "status";

        /**
         * date of History
         */
        public final static String DATE = "date";

        /**
         * auto of History
         */
        public final static String AUTO = "auto";

        /**
         * duration of History
         */
        public final static String DURATION = "duration";

        /**
         * size of History
         */
        public final static String SIZE = "size";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";
    }

    /**
     * Contains the last synchronization infos.
     */
    public static final class LastSyncInf implements BaseColumns {

        /**
         * The content uri for LastSyncInf.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebackup.provider/sync/syncinf");

        /**
         * dbId
         */
        public final static String DB_ID = "dbId";

        /**
         * lastSyncStart
         */
        public final static String LAST_START_SYNC = "lastStartSync";

        /**
         * lastSyncEnd
         */
        public final static String LAST_END_SYNC = "lastEndSync";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";

    }

    /**
     * Contains some infos about the account.
     */
    public static final class Account implements BaseColumns {

        /**
         * The content uri for account.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebackup.provider/sync/account");

        /**
         * type
         */
        public final static String TYPE = "type";

        /**
         * selected
         */
        public final static String DEFAULT = "selected";

        /**
         * icon
         */
        public final static String ICON = "icon";

        /**
         * label
         */
        public final static String LABEL = "label";

        /**
         * username
         */
        public final static String USERNAME = "username";

        /**
         * password
         */
        public final static String PASSWORD = "password";

        /**
         * msisdn
         */
        public final static String MSISDN = "msisdn";

        /**
         * database
         */
        public final static String DATABASE = "database";

        /**
         * wifi
         */
        public final static String WIFI = "wifi";

        /**
         * roaming
         */
        public final static String ROAMING = "roaming";

        /**
         * server (3G)
         */
        public final static String SERVER_3G = "server";

        /**
         * server (wifi)
         */
        public final static String SERVER_WIFI = "serverWifi";

        /**
         * autoSync
         */
        public final static String AUTO_SYNC = "autosync";

        /**
         * iparam
         */
        public final static String IPARAM = "iparam";

        /**
         * syncing
         */
        public final static String SYNCING = "syncing";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";

    }

    /**
     * Information on service enabled on the server side.
     */
    public static final class SettingsServiceInfo implements BaseColumns {

        /**
         * The content uri for settingsServiceInfo.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebackup.provider/sync/settingsserviceinfo");

        /**
         * appstatus (3G)
         */
        public final static String SERVERAPPSTATUS_3G = "appstatus";

        /**
         * appstatus (wifi)
         */
        public final static String SERVERAPPSTATUS_WIFI = "appstatuswifi";

        /**
         * data1
         */
        public final static String DATA1 = "data1";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";

    }

    /**
     * Keeps the revision of raw contacts.
     */
    public static final class ContactRevision implements BaseColumns {
        /**
         * The content uri for contactRevision.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebackup.provider/sync/contactrevision");

        /** The name of the table */
        public static final String TABLE_NAME = "contactrevision";
        /**
         * revision
         */
        public final static String REVISION = "revision";

        /**
         * raw contact id
         */
        public final static String RAW_CONTACT_ID = "rawcontactid";

        /**
         * version
         */
        public final static String RAW_CONTACT_VERSION = "rawcontactversion";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";
    }
}
