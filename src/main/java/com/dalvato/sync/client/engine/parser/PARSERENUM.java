package com.dalvato.sync.client.engine.parser;

/**
 * Enumerations of the SyncML parser.
 */
public class PARSERENUM {

	/**
	 * Sync modes: the SyncML alert codes. The engine's tasks (2001 get, 2002 number of changes,
	 * 2003 delete) are neither slow, export nor import modes.
	 */
	public static class SyncMode {
		public static final int TWO_WAY = 200;
		public static final int SLOW = 201;
		public static final int ONE_WAY_FROM_CLIENT = 202;
		public static final int REFRESH_FROM_CLIENT = 203;
		public static final int ONE_WAY_FROM_SERVER = 204;
		public static final int REFRESH_FROM_SERVER = 205;
		public static final int TWO_WAY_BY_SERVER = 206;
		public static final int ONE_WAY_FROM_CLIENT_BY_SERVER = 207;
		public static final int REFRESH_FROM_CLIENT_BY_SERVER = 208;
		public static final int ONE_WAY_FROM_SERVER_BY_SERVER = 209;
		public static final int REFRESH_FROM_SERVER_BY_SERVER = 210;

		/**
		 * A slow mode sends or takes every item again.
		 */
		public static boolean isSlowMode(int a_Mode) {
			return a_Mode == SLOW || a_Mode == REFRESH_FROM_CLIENT || a_Mode == REFRESH_FROM_SERVER
					|| a_Mode == REFRESH_FROM_CLIENT_BY_SERVER || a_Mode == REFRESH_FROM_SERVER_BY_SERVER;
		}

		/**
		 * The slow mode of the same direction; slow modes and tasks are returned unchanged.
		 */
		public static int toSlowSync(int a_Mode) {
			switch (a_Mode) {
			case TWO_WAY:
			case TWO_WAY_BY_SERVER:
				return SLOW;
			case ONE_WAY_FROM_CLIENT:
				return REFRESH_FROM_CLIENT;
			case ONE_WAY_FROM_SERVER:
				return REFRESH_FROM_SERVER;
			case ONE_WAY_FROM_CLIENT_BY_SERVER:
				return REFRESH_FROM_CLIENT_BY_SERVER;
			case ONE_WAY_FROM_SERVER_BY_SERVER:
				return REFRESH_FROM_SERVER_BY_SERVER;
			default:
				return a_Mode;
			}
		}

		/**
		 * Client to server only (backup).
		 */
		public static boolean isExportMode(int a_Mode) {
			return a_Mode == ONE_WAY_FROM_CLIENT || a_Mode == REFRESH_FROM_CLIENT
					|| a_Mode == ONE_WAY_FROM_CLIENT_BY_SERVER || a_Mode == REFRESH_FROM_CLIENT_BY_SERVER;
		}

		/**
		 * Server to client only (restore).
		 */
		public static boolean isImportMode(int a_Mode) {
			return a_Mode == ONE_WAY_FROM_SERVER || a_Mode == REFRESH_FROM_SERVER
					|| a_Mode == ONE_WAY_FROM_SERVER_BY_SERVER || a_Mode == REFRESH_FROM_SERVER_BY_SERVER;
		}
	}

	/**
	 * Command types of TSyncCmd (BDataManager.itemStatus takes 3 for a Delete).
	 */
	public static class CmdType {
		public static final int ADD = 1;
		public static final int REPLACE = 2;
		public static final int DELETE = 3;
	}
}
