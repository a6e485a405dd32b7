package com.dalvato.sync.client.engine.parser;

/**
 * WBXML code spaces and tag ids. The code addresses every tag by one flat id; a code space
 * ("extension") turns a WBXML token of one code page into that id and back.
 */
public final class SYNCMLENUM {

    /** SyncML 1.2, code page 0 of a SyncML message. */
    public static final int SyncMLExtension = 0;
    /** MetInf 1.2, code page 1 of a SyncML message. */
    public static final int MetInfExtension = 1;
    /** DevInf 1.2, its own document (sent as opaque Data). */
    public static final int DevInfExtension = 2;
    /** File object (application/vnd.omads-file+wbxml). */
    public static final int FileExtension = 3;
    /** Folder object (application/vnd.omads-folder+wbxml). */
    public static final int FolderExtension = 4;
    /** SMS object. */
    public static final int MessageExtension = 5;
    /** Conversation message object (application/conversation+wbxml). */
    public static final int ConversationExtension = 6;
    /** Feed object (application/dalvato-feed+wbxml). */
    public static final int FeedExtension = 7;

    /** WBXML public ids. */
    public static final int PUBLIC_ID_SYNCML = 0x1201;
    public static final int PUBLIC_ID_DEVINF = 0x1203;

    /** Tags of code page 0 of SyncML 1.2 (id = token - 4). */
    public static final class SyncML {
        public static final int ADD = 1, ALERT = 2, ARCHIVE = 3, ATOMIC = 4, CHAL = 5, CMD = 6,
                CMD_ID = 7, CMD_REF = 8, COPY = 9, CRED = 10, DATA = 11, DELETE = 12, EXEC = 13,
                FINAL = 14, GET = 15, ITEM = 16, LANG = 17, LOC_NAME = 18, LOC_URI = 19, MAP = 20,
                MAP_ITEM = 21, META = 22, MSG_ID = 23, MSG_REF = 24, NO_RESP = 25,
                NO_RESULTS = 26, PUT = 27, REPLACE = 28, RESP_URI = 29, RESULTS = 30, SEARCH = 31,
                SEQUENCE = 32, SESSION_ID = 33, SFT_DEL = 34, SOURCE = 35, SOURCE_REF = 36,
                STATUS = 37, SYNC = 38, SYNC_BODY = 39, SYNC_HDR = 40, SYNCML = 41, TARGET = 42,
                TARGET_REF = 43, VER_DTD = 45, VER_PROTO = 46, NUMBER_OF_CHANGES = 47,
                MORE_DATA = 48, FIELD = 49, FILTER = 50, RECORD = 51, FILTER_TYPE = 52,
                SOURCE_PARENT = 53, TARGET_PARENT = 54, MOVE = 55, CORRELATOR = 56;
    }

    /** Tags of MetInf 1.2 (id = token + 52). */
    public static final class MetInf {
        public static final int ANCHOR = 57, EMI = 58, FORMAT = 59, FREE_ID = 60, FREE_MEM = 61,
                LAST = 62, MARK = 63, MAX_MSG_SIZE = 64, MEM = 65, MET_INF = 66, NEXT = 67,
                NEXT_NONCE = 68, SHARED_MEM = 69, SIZE = 70, TYPE = 71, VERSION = 72,
                MAX_OBJ_SIZE = 73, FIELD_LEVEL = 74;
    }

    /** Tags of DevInf 1.2 (id = token + 70). */
    public static final class DevInf {
        public static final int CT_CAP = 75, CT_TYPE = 76, DATA_STORE = 77, DATA_TYPE = 78,
                DEV_ID = 79, DEV_INF = 80, DEV_TYP = 81, DISPLAY_NAME = 82, DS_MEM = 83, EXT = 84,
                FW_V = 85, HW_V = 86, MAN = 87, MAX_GUID_SIZE = 88, MAX_ID = 89, MAX_MEM = 90,
                MOD = 91, OEM = 92, PARAM_NAME = 93, PROP_NAME = 94, RX = 95, RX_PREF = 96,
                SHARED_MEM = 97, MAX_SIZE = 98, SOURCE_REF = 99, SW_V = 100, SYNC_CAP = 101,
                SYNC_TYPE = 102, TX = 103, TX_PREF = 104, VAL_ENUM = 105, VER_CT = 106,
                VER_DTD = 107, XNAM = 108, XVAL = 109, UTC = 110, SUPPORT_NUMBER_OF_CHANGES = 111,
                SUPPORT_LARGE_OBJS = 112, PROPERTY = 113, PROP_PARAM = 114, MAX_OCCUR = 115,
                NO_TRUNCATE = 116, FILTER_RX = 118, FILTER_CAP = 119, FILTER_KEYWORD = 120,
                FIELD_LEVEL = 121, SUPPORT_HIERARCHICAL_SYNC = 122;
    }

    /**
     * Object tags, fixed by the object parsers and encoders: file 124-137 (File, Name, Body, Size,
     * Modified, UID, -, BodySize, Title, Description, Tags, Publishers, Transform, Url), folder
     * 140-144 (Folder, Name, Modified, UID, Count), SMS 140 (folder) and 212-224 (212 is the
     * root), conversation 230-237 (230 is the root), feed 240-253 (see BFeedObjectEncoder).
     */
    public static final class TagTable {

        /** Per code space, ranges {first token, last token, id - token}. */
        private static final int[][][] RANGES = {
                { { 0x05, 0x3C, -4 } },
                { { 0x05, 0x16, 52 } },
                { { 0x05, 0x34, 70 } },
                { { 0x05, 0x12, 119 } },
                { { 0x05, 0x09, 135 } },
                { { 0x05, 0x05, 135 }, { 0x06, 0x12, 206 } },
                { { 0x05, 0x0C, 225 } },
                { { 0x05, 0x12, 235 } } };

        /** The id of a token of a code space, or 0 when it has none. */
        public static int getSyncMlId(int a_Ext, int a_Token) {
            if (a_Ext >= 0 && a_Ext < RANGES.length) {
                for (int[] r : RANGES[a_Ext]) {
                    if (a_Token >= r[0] && a_Token <= r[1]) {
                        return a_Token + r[2];
                    }
                }
            }
            return 0;
        }

        /** The token of an id in a code space, or 0 when the code space lacks it. */
        public static int getToken(int a_Ext, int a_Id) {
            if (a_Ext >= 0 && a_Ext < RANGES.length) {
                for (int[] r : RANGES[a_Ext]) {
                    int token = a_Id - r[2];
                    if (token >= r[0] && token <= r[1]) {
                        return token;
                    }
                }
            }
            return 0;
        }

        /**
         * The code space of a code page of a document: a SyncML message has MetInf on page 1,
         * every other document one page. -1 for a page the document lacks.
         */
        public static int getExtension(int a_DocExt, int a_Page) {
            if (a_Page == 0) {
                return a_DocExt;
            }
            return (a_DocExt == SyncMLExtension && a_Page == 1) ? MetInfExtension : -1;
        }
    }
}
