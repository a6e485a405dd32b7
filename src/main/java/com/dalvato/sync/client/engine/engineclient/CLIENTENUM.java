package com.dalvato.sync.client.engine.engineclient;

/**
 * Contains all constants used by synchronization engine
 */
public final class CLIENTENUM {
    
    /**
     * Indicate what kind of update should be apply when it detects a conflict
     * during the synchronisation
     * */
    public static class ConflictStatus{
        
        /* No conflict */
        public static final int NONE = 0;
        
        /* Client wins */
        public static final int CLIENT_WINS = 1;
        
        /* server wins */
        public static final int SERVER_WINS = 2;
        
        /* Merge */
        public static final int MERGE = 3;
        
        /* Merge and modify client database */
        public static final int MERGE_AND_MODIFY_CLIENT = 4;
        
        /* Merge and modify server database */
        public static final int MERGE_AND_MODIFY_SERVER = 5;
        
        /* Duplicate item */
        public static final int DUPLICATE = 6;
        
        /* Identical item */
        public static final int IDENTICAL = 7;
        
    }
    
    /**
     * Represents the synchronisation results used by
     * {@link ISyncEvent#event(int, int, Object) event}
     * */
    public static class RetCode{
        /** OK */
        public static final int OK                          = 0;
        /** Base of the error codes */
        public static final int BASE                        = 0x2000;
        /** Internal error*/
        public static final int INTERNAL                    = BASE + 2;
        /** Not initialized yet*/
        public static final int NOT_INITIALIZED             = BASE + 36;
        /** Not enough memory to continue the synchronization*/
        public static final int NOT_ENOUGH_MEMORY           = BASE + 3;
        /** Canceled by user*/
        public static final int STOPPED                     = BASE + 5;
        /** Wrong initialization*/
        public static final int INFORMATION_MISSING         = BASE + 6;
        /** Bad http request*/
        public static final int BAD_REQUEST                 = BASE + 7;
        /** Command failed*/
        public static final int COMMAND_FAILED              = BASE + 8;
        /** Database not found*/
        public static final int DATABASE_NOT_FOUND          = BASE + 9;
        /** Missing or bad username*/
        public static final int LOGIN_MISSING               = BASE + 10;
        /** Missing or bad password*/
        public static final int PWD_MISSING                 = BASE + 11;
        /** Missing or bad url*/
        public static final int URL_MISSING                 = BASE + 12;
        /** Bad url*/
        public static final int BAD_URL                     = BASE + 13;
        /** Forbidden*/
        public static final int FORBIDDEN                   = BASE + 14;
        /** No revision date*/
        public static final int NO_REVISION_DATE            = BASE + 15;
        /** Username account deactivated*/
        public static final int USER_DEACTIVATED            = BASE + 16;
        /** Bad authentification*/
        public static final int BAD_AUTHENTICATION          = BASE + 17;
        /** Unknown device*/
        public static final int UNKNOWN_DEVICE              = BASE + 18;
        /** Communication failed*/
        public static final int COMMUNICATION               = BASE + 4;
        /** Access denied*/
        public static final int NOT_ALLOWED                 = BASE + 31;
        /** Server full*/
        public static final int SERVER                      = BASE + 21;
        /** No data*/
        public static final int NO_ITEM                     = BASE + 22;
        /** Phone in critical version ask to update*/
        public static final int NEW_CRITICAL_VERSION        = BASE + 23;
        /** Roaming detected*/
        public static final int NETWORK_ROAMING             = BASE + 24;
        /** Wifi network detected*/
        public static final int NETWORK_WIFI                = BASE + 25;
        /** No network*/
        public static final int NETWORK_UNAVAILABLE         = BASE + 26;
        /** Already in synchronization*/
        public static final int SYNC_ALREADY_STARTED        = BASE + 27;
        /** Roaming not allowed*/
        public static final int ROAMING_NOT_ALLOWED         = BASE + 28;
        /** Sim swap not authorized*/
        public static final int SIM_SWAP_FORBIDDEN          = BASE + 29;
        /** Skiped files during this synchronization*/
        public static final int SKIPPED_FILES               = BASE + 30;
        /** Database is full*/
        public static final int DATABASE_SERVER_FULL        = BASE + 32;
        /** Database is full*/
        public static final int DATABASE_CLIENT_FULL        = BASE + 20;
        /** No response during the synchronization*/
        public static final int NO_RESPONSE                 = BASE + 19;
        /** Gateway timeout */
        public static final int GATEWAY_TIMEOUT             = 0x2027;
        /** WIFI Authentication Required. */
        
        public static final int WIFI_AUTH_REQUESTED         = 0x2026;
        /**
         * Cookie have expired.
         */
        public static final int COOKIE_EXPIRED              = 0x2028;
        
        /**
         * Error during the HTTP communication
         */
        public static final int HTTP_COMMUNICATION          = 0x2029;
        
        /**
         * The sync has stopped due to low battery
         */
        public static final int LOW_BATTERY=0x2023;
        
        /**
         * The sync has stopped due to service unavailable
         */
        public static final int SERVICE_UNAVAILABLE=0x2022;
        
        /**
         * The sync has stopped due to an expired token
         */
        public static final int TOKEN_EXPIRED=0x2025;

        /**
         * The sync has stopped due partial sync
         */
        public static final int PARTIAL_SYNC=0x2021;
    }
    
    /**
     * Indicates the kind of synchronization that must be done
     */
    public static class SyncTypes{
        public static final int BACKUP = 0;
        public static final int RESTORE = 1;
        public static final int SYNC = 2;
    }
    
    /**
     * SyncML status codes returned per command; the first digit gives the class, as in HTTP (1xx
     * in progress, 2xx success, 4xx client side, 5xx server side).
     */
    public static class SyncRetCode{
        public static final int SML_RESP_OK       = 200;
        public static final int SML_RESP_ADDED    = 201;
        public static final int SML_RESP_IN_PROGRESS  = 101;
        public static final int SML_RESP_PARTIAL_CONTENT      = 206;
        public static final int SML_RESP_CONFLICT_MERGE      = 207;
        public static final int SML_RESP_CONFLICT_CLIENT_WINS   = 208;
        public static final int SML_RESP_CONFLICT_DUP  = 209;
        public static final int SML_RESP_ITEM_DELETED   = 211;
        public static final int SML_RESP_AUTH_OK    = 212;
        public static final int SML_RESP_ITEM_BUFFERED    = 213;
        public static final int SML_RESP_OPERATION_CANCELLED      = 214;
        public static final int SML_RESP_NOT_EXECUTED      = 215;
        public static final int SML_RESP_RENEW_TOKEN     = 217;
        /**
         * 601 sits outside the 1xx to 5xx bands used by every other code here.
         */
        public static final int SML_RESP_VOX_ROAMING_ERROR = 601;
        
        /**
         * Error statuses from here on: 4xx first, then 5xx.
         */
        public static final int SML_RESP_NOT_AUTHORIZED    = 401;
        public static final int SML_RESP_PAYMENTNEEDED    = 402;
        public static final int SML_RESP_FORBIDDEN    = 403;
        public static final int SML_RESP_NOT_FOUND    = 404;
        public static final int SML_RESP_NOT_ALLOWED    = 405;
        public static final int SML_RESP_NOT_SUPPORTED     = 406;
        public static final int SML_RESP_AUTHENTICATION_REQUIRED     = 407;
        public static final int SML_RESP_CONFLICT     = 409;
        public static final int SML_RESP_INCOMPLETE = 412;
        public static final int SML_RESP_UNSUPPORTED_MEDIA     = 415;
        public static final int SML_RESP_REQUEST_SIZE_TOO_BIG     = 416;
        public static final int SML_RESP_RETRY_LATER      = 417;
        public static final int SML_RESP_ALREADY_EXISTS    = 418;
        public static final int SML_RESP_CONFLICT_SERVER_WINS    = 419  ;
        public static final int SML_RESP_DEVICE_FULL    = 420  ;
        public static final int SML_RESP_SOFT_DELETE    = 423;
        public static final int SML_RESP_SIZE_MISMATCH    = 424;
        public static final int SML_RESP_PERMISSION_DENIED    = 425;
        /**
         * COMMAND_FAILED, LICENCE_EXPIRED and MAX_USER all equal 500, so no comparison can tell
         * them apart and only one of them can be a case label in a switch.
         */
        public static final int SML_RESP_COMMAND_FAILED    = 500;
        public static final int SML_RESP_LICENCE_EXPIRED    = 500;
        public static final int SML_RESP_MAX_USER    = 500;
        public static final int SML_PROCESSING_ERROR     = 506;
        public static final int SML_RESP_REFRESH_REQUIRED  = 508;
        public static final int SML_RESP_SERVER_FAILURE   = 511;
        
    }
    
    /**
     * Event ids passed as the first argument of ISyncEvent.event. In SyncLauncher,
     * INIT_STAGE_COUNT carries the database count, NUMBER_OF_CHANGES a database id plus a
     * TSyncInf, START_SYNC the launch flags, and END and SUSPENDED a RetCode.
     */
    public static class SyncState{
        public static final int INITIALIZING        = 0;
        public static final int CONNECTING          = 1;
        public static final int AUTHENTICATING      = 2;
        public static final int SENDING_INFOS       = 3;
        public static final int SENDING_ITEMS       = 4;
        public static final int RECEIVING_ITEMS     = 5;
        public static final int SUSPENDING          = 6;
        public static final int SUSPENDED           = 7;
        public static final int END                 = 8;
        public static final int SLOW_SYNC           = 9;
        public static final int PIM_MODIFICATION    = 10;
        public static final int NUMBER_OF_CHANGES   = 11;
        public static final int SENDING_NUMBER_OF_CHANGES   = 12;
        public static final int RECEIVING_NUMBER_OF_CHANGES   = 13;
        public static final int FINALIZING  = 14;
        public static final int NEW_ITEM_FOR_SENDING  = 15;
        public static final int START_SYNC  = 16;
        public static final int END_SYNC  = 17;
        public static final int INIT_STAGE_COUNT  = 18;
        public static final int INIT_NEXT_STAGE  = 19;
        public static final int INIT_NEXT_VALUE  = 20;
        public static final int AUTHENTICATED  = 21;
        public static final int NEW_VERSION_AVAILABLE  = 22;
        public static final int RENEW_TOKEN  = 23;
        public static final int TOTAL_NUMBER_OF_ITEMS  = 24;
        /**
         * Values 25 to 99 are unused, so engine states can be added there without meeting this
         * one.
         */
        public static final int CONNECTOR_CUSTOM   = 100;
    }
    
    /**
     * Calendar database kinds. Only the three EVENT_ kinds from 1 to 3 have a name in parseInt and
     * toString.
     */
    public static class DatabaseTypeId{
        /** UNDEFINED event database */
        public static final int EVENT_UNDEFINED    = 0;
        /** APPOINTMENT event database */
        public static final int EVENT_MEETING      = 1;
        /** BIRTHDAYS event database */
        public static final int EVENT_BIRTHDAY      = 2;
        /** MEMO event database */
        public static final int EVENT_MEMO          = 3;
        /** UNDEFINED file database */
        public static final int FILE_UNDEFINED     = 4;
        /** UNDEFINED contact database */
        public static final int CONTACT_UNDEFINED  = 5;
        /** UNDEFINED task database */
        public static final int TASK_UNDEFINED     = 6;
        
        
        /**
         * Return the int representation of the specified database type name
         *
         * @param a_DatabaseTypeName  databese type name
         * @return int representation of the database name
         */
        public static final int parseInt( String a_DatabaseTypeName ) {
            // Null, and any name not listed below, gives EVENT_UNDEFINED. Names are compared
            // ignoring case, so "memo" gives EVENT_MEMO.
            if( a_DatabaseTypeName != null  ) {
                if( a_DatabaseTypeName.equalsIgnoreCase("APPOINTMENT") )
                    return EVENT_MEETING;
                // The name "ANNIVERSARY" maps to EVENT_BIRTHDAY, and toString maps it back.
                if( a_DatabaseTypeName.equalsIgnoreCase("ANNIVERSARY") )
                    return EVENT_BIRTHDAY;
                if( a_DatabaseTypeName.equalsIgnoreCase("MEMO") )
                    return EVENT_MEMO;
            }
            return EVENT_UNDEFINED;
        }
        
        /**
         * Return the string representation of the specified database type id
         *
         * @param a_DatabaseTypeId  databese type id
         * @return string representation of the database id
         */
        public static final String toString( int a_DatabaseTypeId ) {
            // Any other id, including every *_UNDEFINED one, leaves this null and returns null.
            // Callers must not assume a name exists. parseInt(toString(id)) == id holds only for
            // ids 1 to 3.
            String name = null;
            switch( a_DatabaseTypeId ) {
            case EVENT_MEETING:
                name = "APPOINTMENT";
                break;
            case EVENT_BIRTHDAY:
                name = "ANNIVERSARY";
                break;
            case EVENT_MEMO:
                name = "MEMO";
                break;
            }
            return name;
        }
    }
    
    public static class ItemStatus{
        public static final int OK  = 0;
        public static final int COMMAND_FAILED  = 1;
        public static final int SENDING  = 2;
    }
    
    /** Describes the different kind of results you can get for each
     * modification detected in each database */
    public static class ResultType{
        /**
         * Valid result types are 0 to RESULT_TYPE_COUNT - 1. TYPE_UNKNOWN equals the count, so it
         * is the first value past the valid range.
         */
        public static final int ADD_ON_SERVER  = 0;
        public static final int ADD_ON_CLIENT  = 1;
        public static final int DELETE_ON_SERVER  = 2;
        public static final int DELETE_ON_CLIENT  = 3;
        public static final int UPDATE_ON_SERVER  = 4;
        public static final int UPDATE_ON_CLIENT  = 5;
        public static final int TYPE_UNKNOWN  = 6;
        public static final int RESULT_TYPE_COUNT  = 6;
    }
    
    /** Describes the different kind of results you can get for each
     * modification (add, delete or update) detected in each database */
    public static class Results{
        /** Server total modification count */
        public static final int SERVER_TOTAL  = 1;
        /** Server modification count */
        public static final int SERVER_OK  = 0;
        /** Client total modification count */
        public static final int CLIENT_TOTAL  = 3;
        /** Client modification count */
        public static final int CLIENT_OK  = 2;
        /** Modification types count */
        public static final int CMD_TYPE_COUNT  = 3;
        /**
         * These three index 0 to CMD_TYPE_COUNT - 1. They are separate from
         * SERVER_OK..CLIENT_TOTAL, which index 0 to HOST_TYPE_COUNT - 1.
         */
        public static final int ADDED  = 0;
        public static final int DELETED  = 1;
        public static final int UPDATED  = 2;
        /** Result types count */
        public static final int HOST_TYPE_COUNT  = 4;
    }
}
