package com.dalvato.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager
{
	/**
	 * Preference name for INTERRUPTED Sync Management and information
	 */
	public static final String PREFS_SYNC_INTERRUPTED = "syncinterrupted";

	/**
	 * Int values stored under PREFS_SYNC_INTERRUPTED. NONE is 0, so it matches an int default of
	 * 0.
	 */
	public static final int PREFS_INTERRUPT_NONE = 0;
	public static final int PREFS_INTERRUPT_SYNC = 1;

	public static final String PREFS_SYNC_LAST = "synclastaction";

	public static final String PREFS_INTERRUPTED_BY = "syncinterruptedby";
	/**
	 * Int values stored under PREFS_INTERRUPTED_BY. NO_ONE is 0, so it matches an int default of
	 * 0.
	 */
	public static final int PREFS_INTERRUPTED_BY_NO_ONE = 0;
	public static final int PREFS_INTERRUPTED_BY_USER = 1;
	public static final int PREFS_INTERRUPTED_BY_ENGINE = 2;

	/**
	 * Preference values for Stimulations (NonUsage, InactivityUsage) Management and information
	 */
	public static final int PREFS_STIMULATION_NONE = 0;
	/**
	 * Stimulation values run from 0 to 3; 0 means no stimulation.
	 */
	public static final int PREFS_STIMULATION_NEVER_USED = 1;
	public static final int PREFS_STIMULATION_NON_USAGE = 2;
	public static final int PREFS_STIMULATION_USER_INACTIVITY = 3;

	/**
	 * Preference name for preferences NewVersion Management and information
	 */
	public static final String PREFS_OLD_VERSION_NB = "oldversionnumber";
	public static final String PREFS_NEW_VERSION = "newversion";
	public static final String PREFS_RENEW_TOKEN = "renewtoken";

	/**
	 * Int values for PREFS_NEW_VERSION. 0 means no new version, so it matches an int default of 0.
	 */
	public static final int PREFS_NEW_VERSION_NONE = 0;
	public static final int PREFS_NEW_VERSION_AVAILABLE = 1;
	public static final int PREFS_NEW_VERSION_CRITICAL = 2;

	/**
	 * Preference name for AutoBackupPrompt Management and information
	 */
	public static final String PREFS_PROMPT_CHANGES = "popupAfterNChanges";
	public static final String PREFS_LAST_ALARM_TIME = "lastalarmtime";

	/**
	 * Preference name for RemindLater Management and information
	 */
	public static final String PREFS_REMIND_LATER_TIME = "remindlatertime";

	/**
	 * Name for preferences file name used to call manager
	 */
	public static String PREFS_NAME = "Settings";

	/**
	 * Name for UI preferences file
	 */
	public static String PREFS_UI_NAME = "UISettings";

	/**
	 * Name for preferences name used for ContactImportHelper specific settings
	 */
	public static final String PREFS_CONTACT_IMPORT_NAME = "ContactImportManagerSettings";
	/**
	 * These keys belong to the PREFS_CONTACT_IMPORT_NAME file, not to PREFS_NAME.
	 */
	public static final String SETTINGS_PROCESS_STATUS = "ContactImportManagerProcessStatus";
	public static final String SETTINGS_INVISIBLE_FOR_SYNC = "ContactImportManagerInvisibleForSync";

	/**
	 * Preference name for Sync scheduled hour and minute Management and information
	 */
	public static final String PREFS_SCHEDULE_TIME = "scheduletime";
	/**
	 * Hour and minute are kept under separate keys next to PREFS_SCHEDULE_TIME.
	 */
	public static final String PREFS_SCHEDULE_HOUR = "schedulehour";
	public static final String PREFS_SCHEDULE_MIN = "scheduleminute";

	/**
	 * Preference name for DBs available Management and information
	 */
	public static final String PREFS_DBS_SELECTION = "dbsselection";
	public static final String PREFS_DBS_AT_CHANGES = "dbsatchanges";
	public static final String PREFS_DBS_SELECTION_RESTORE = "dbsselectionrestore";
	public static final String PREFS_DBS_SELECTION_AUTOSYNC = "dbsselectionautosync";
	public static final String PREFS_COREDB_NAME = "coredb";
	public static final String PARAM_LAST_PHOTO_SYNC = "photo";
	public static final String PARAM_LAST_MUSIC_SYNC = "music";
	public static final String PARAM_LAST_VIDEO_SYNC = "video";
	public static final String PREFS_MSISDN = "msisdn";

	/** Preference name for Media sync */
	public static final String PREFS_SYNC_HAS_MEDIA_DB = "syncHasMediaDb";
	public static final String PREFS_SYNC_MAX_MUSIC_FILE_SIZE = "maxmusicfilesize";
	public static final String PREFS_SYNC_MAX_PHOTO_SIZE = "maxphotosize";
	public static final String PREFS_SYNC_MAX_VIDEO_SIZE = "maxvideosize";

	/**
	 * Preference name for Sync stored Parameters
	 */
	public static final String PREFS_UI_SYNC_ONCE_PER_DAY = "synconceperday";
	public static final String PREFS_SYNC_OVER_WIFI = "syncoverwifi";
	public static final String PREFS_WIFI_DEACTIVATED = "wifideactivated";

	/**
	 * 0 is no frequency and 1 is once per day.
	 */
	public static final int FREQUENCY_NONE = 0;
	public static final int FREQUENCY_ONCE_PER_DAY = 1;

	public static final String PREFS_AUTO_SYNC = "AutoSync";

	/**
	 * Preference name for Backup Parameters
	 */
	public static final String PREFS_BACKUP_MODE = "backupmode";

	/**
	 * Backup modes start at 1, so a stored 0 (or any int default of 0) matches no mode.
	 */
	public static final int PREFS_BACKUP_MODE_MANUAL = 1;
	public static final int PREFS_BACKUP_MODE_DAILY = 2;
	public static final int PREFS_BACKUP_MODE_WEEKLY = 3;
	public static final int PREFS_BACKUP_MODE_MONTHLY = 4;
	public static final int PREFS_BACKUP_MODE_AT_CHANGES = 5;

	/**
	 * The old and server day keys share the same strings ("autosyncdayofweek",
	 * "autosyncdayofmonth"). They stay distinct only as long as the old ones are read from
	 * PREFS_NAME and the server ones from PREFS_SRV_NAME.
	 */
	public static final String PREFS_OLD_SYNC_DAYOFWEEK = "autosyncdayofweek";
	public static final String PREFS_OLD_SYNC_DAYOFMONTH = "autosyncdayofmonth";
	public static final String PREFS_SYNC_DAYOFWEEK = "autonewsyncdayofweek";
	public static final String PREFS_SYNC_DAYOFMONTH = "autonewsyncdayofmonth";
	/**
	 * Same string as PREFS_OLD_SYNC_DAYOFWEEK. Writing both to one preferences file would make
	 * them overwrite each other.
	 */
	public static final String PREFS_SRV_SYNC_DAYOFWEEK = "autosyncdayofweek";
	public static final String PREFS_SRV_SYNC_DAYOFMONTH = "autosyncdayofmonth";

	// Day of week values for auto sync
	public static final int PREFS_AUTOSYNC_DAY_SUNDAY = 1;
	public static final int PREFS_AUTOSYNC_DAY_MONDAY = 2;
	public static final int PREFS_AUTOSYNC_DAY_TUESDAY = 3;
	public static final int PREFS_AUTOSYNC_DAY_WEDNESDAY = 4;
	public static final int PREFS_AUTOSYNC_DAY_THURSDAY = 5;
	public static final int PREFS_AUTOSYNC_DAY_FRIDAY = 6;
	public static final int PREFS_AUTOSYNC_DAY_SATURDAY = 7;

	public static final String PREFS_REMINDER = "reminder";
	public static final String PREFS_REPORT = "report";

	public static final String PREFS_ROAMING = "roaming";
	/**
	 * Roaming Preferences
	 **/
	private static final String SYNC_ROAMING = "SyncRoaming";
	/**
	 * These two flags are private, and setSyncWhileRoaming resets them.
	 */
	private static final String ROAMING_POPUP_VALIDATED = "RoamingPopupValidated";
	private static final String ROAMING_POPUP_DONT_PROMPT = "RoamingPopupDontPrompt";

	private static final String SYNC_STATUS_ROAMING = "SyncStatusWhenRoaming";
	private static final String SYNC_CONTACT_ROAMING = "SyncContactWhenRoaming";
	// Sync datas through data connection (in case user disabled wifi)
	private static final String USE_DATACONNECT_WIFIOFF = "UseDataConnectWhenWifiOff";
	/**
	 * Read with a default of true, unlike the roaming flags which default to false.
	 */
	private static final String STOP_SYNC_BATTERY_LOW = "StopSyncWhenBatteryLow";

	public static final String PREFS_REMINDER_DELAY = "reminderdelay";
	public static final String PREFS_REPORT_DELAY = "reportdelay";

	// To indicate something went wrong on last sms save
	public static final String PREFS_LAST_SMS_SYNC_FAILED = "lastsmssyncfailed";

	/**
	 * Preference Server name for preferences file name used to call manager
	 */
	public static String PREFS_SRV_NAME = "SRVSettings";
	/**
	 * Same key string as PREFS_BACKUP_MODE. The file name passed to the accessors is what keeps
	 * the local and server values apart.
	 */
	public static final String PREFS_SRV_BACKUP_MODE = "backupmode";
	public static final String PREFS_SRV_LAST_SYNCRETRY_DATE = "lastautosyncdate";
	public static final String PREFS_SRV_RETRY_TIME = "retrytime";
	public static final String PREFS_SRV_RETRY_COUNT = "retrycount";
	public static final String PREFS_SRV_RETRY_MODES = "retrymodes";
	public static final String PREFS_SRV_RETRY_DBS = "retrydbs";

	/**
	 * These keys reuse the strings of PREFS_NEW_VERSION, PREFS_OLD_VERSION_NB, PREFS_REMINDER and
	 * PREFS_PROMPT_CHANGES. They only differ by the preferences file they are stored in.
	 */
	public static final String PREFS_SRV_NEW_VERSION = "newversion";
	public static final String PREFS_SRV_OLD_VERSION_NB = "oldversionnumber";

	public static final String PREFS_SRV_REMINDER = "reminder";
	public static final String PREFS_SRV_PROMPT_CHANGES = "popupAfterNChanges";

	/**
	 * Preference name for Firstlaunch management.
	 */
	public static final String PREFS_FIRST_LAUNCH = "firstLaunch";

	/**
	 * Preference name for User account creation information
	 */
	public static final String PREFS_USER_EXISTS = "userExists";
	public static final String PREFS_ACCOUNT_EXIST = "accountExist";

	/**
	 * Preference name for SIM Information.
	 */
	public static String PREFS_SRV_SIM_NUMBER = "SimNumber";

	public static final String PREFS_APPLICATION_LANGUAGE = "ApplicationLanguage";

	/**
	 * Preference name for backup products
	 */
	public static final String PREFS_SYNC_BACKUP_PRODUCT = "backpupproduct";

	/**
	 * Preference name for Stored CSIM AUTH
	 */
	public static final String PREFS_SYNC_AUTH_MSISDN = "authmsisdn";

	/**
	 * Preference MCC name
	 */
	public static final String PREFS_SIM_MCC = "simmcc";
	/**
	 * 0 means the SIM country is not known. The other values classify it as FR, UK or other.
	 */
	public static final int SIM_MCC_UNKNOWN = 0;
	public static final int SIM_MCC_FR = 1;
	public static final int SIM_MCC_UK = 2;
	public static final int SIM_MCC_OTHER = 3;

	/**
	 * Preference name for packages download url
	 */
	public static final String PREFS_SYNC_PACKAGE_DOWNLOAD_URL = "packagedownloadurl";

	/**
	 * Preference name for Sync Server information
	 */
	public static final String PREFS_SYNC_SERVER_URL = "syncserverurl";
	/**
	 * The server URL is kept separately for wifi and for the other connections.
	 */
	public static final String PREFS_SYNC_SERVER_URL_WIFI = "syncserverurlwifi";

	public static final String PREFS_VOXWS_ACCOUNT_LOCKED_TIME = "voxwsaccountlockedtime";
	public static final String PREFS_VOXWS_ACCOUNT_LOCKED = "voxwsaccountlocked";
	/**
	 * Lock state, lock time and attempt count are kept under three separate keys.
	 */
	public static final String PREFS_VOXWS_ACCOUNT_LOCKED_ATTEMPT = "voxwsaccountlockedattempt";

	/**
	 * Preference for Engine
	 */
	public static final String PREFS_SRV_APP_STATUS = "AppStatus";
	public static final String PREFS_SRV_READ_APPSTATUS = "ReadAppStatus";

	/**
	 * Manage local Settings for Terms and Conditions
	 */
	public static final String PREFS_TERMS_VALIDATED = "termsValidation";

	public static final String PREFS_LAST_SYNC = "preflastsync";

	public static final String PREFS_LAST_TUMB_REFRESH = "lastthumbrefresh";

	public static final String PREFS_LAST_REFRESH_ACCOUNTS = "lastrefreshaccount";

	public static final String PREFS_SIM_SWAP = "SimSwap";

	/**
	 * Indicate that we never made a backup
	 */
	public static final String PREFS_NEVER_LAUNCHED = "neverlaunched";

	/**
	 * Whether a value was set in preferences for the key
	 * 
	 * @param a_Context
	 * @param a_PrefsName
	 * @param a_Key
	 * @return true if the key is present
	 */
	public static synchronized boolean isPresent(final Context a_Context, final String a_PrefsName, final String a_Key) {
		// MODE_PRIVATE limits the file to this application's user id. Within one process the same
		// file name yields the same SharedPreferences instance, so all accessors here share cached
		// values.
		final SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		return settings.contains(a_Key);
	}

	/**
	 * The typed getters are static synchronized, so they and the setters are serialized on
	 * PreferencesManager.class. A returned default cannot be told apart from a stored value equal
	 * to it; use isPresent for that.
	 */
	public static synchronized boolean getBoolean(final Context a_Context, final String a_PrefsName, final String a_Key,
			final boolean a_DefaultValue)
	{
		final SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		return settings.getBoolean(a_Key, a_DefaultValue);
	}

	public static synchronized int getInt(final Context a_Context, final String a_PrefsName, final String a_Key,
			final int a_DefaultValue)
	{
		final SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		return (settings.getInt(a_Key, a_DefaultValue));
	}

	public static synchronized long getLong(final Context a_Context, final String a_PrefsName, final String a_Key,
			final long a_DefaultValue)
	{
		final SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		return (settings.getLong(a_Key, a_DefaultValue));
	}

	public static synchronized String getString(final Context a_Context, final String a_PrefsName,
			final String a_Key, final String a_DefaultValue)
	{
		final SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		return (settings.getString(a_Key, a_DefaultValue));
	}

	/**
	 * A null context throws here, unlike the roaming setters which check for null first.
	 */
	public static synchronized void setBoolean(final Context a_Context, final String a_PrefsName, final String a_Key,
			final boolean a_Value)
	{
		final SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(a_Key, a_Value);
		// commit() writes to storage before returning, so the value is persisted when this call
		// ends. Its boolean result is discarded and callers see no failure.
		editor.commit();
	}

	public static synchronized void setInt(final Context a_Context, final String a_PrefsName, final String a_Key,
			final int a_Value)
	{
		final SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt(a_Key, a_Value);
		editor.commit();
	}

	public static synchronized void setLong(final Context a_Context, final String a_PrefsName, final String a_Key,
			final long a_Value)
	{
		final SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong(a_Key, a_Value);
		editor.commit();
	}

	public static synchronized void setString(final Context a_Context, final String a_PrefsName, final String a_Key,
			final String a_String)
	{
		final SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(a_Key, a_String);
		editor.commit();
	}

	/**
	 * A null context makes this a no-op. Every key in the named file is removed in one commit.
	 * This method is not synchronized, so it does not take the lock used by the typed getters and
	 * setters.
	 */
	public static void clear(final Context a_Context, final String a_PrefsName) {
		if (a_Context != null) {
			final SharedPreferences.Editor editor = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE).edit();
			editor.clear();
			editor.commit();
		}
	}

	/**
	 * The getter dereferences the context, so a null context throws. The matching setter ignores a
	 * null context and writes nothing. The file is looked up through PREFS_NAME at each call; that
	 * field is not final, so reassigning it redirects every roaming and battery helper.
	 */
	public static boolean isSyncWhileRoaming(final Context a_Context) {
		final SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Roaming sync stays off until a value is stored.
		return settings.getBoolean(SYNC_ROAMING, false);
	}

	public static void setSyncWhileRoaming(final Context a_Context, final boolean a_SyncRoaming) {
		if (a_Context != null) {
			final SharedPreferences.Editor editor = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putBoolean(SYNC_ROAMING, a_SyncRoaming);
			// Changing the roaming setting also clears both popup flags in the same commit. The
			// next roaming check then sees the popup as neither validated nor suppressed, whatever
			// the user chose before.
			editor.putBoolean(ROAMING_POPUP_VALIDATED, false); // Reset
			editor.putBoolean(ROAMING_POPUP_DONT_PROMPT, false); // Reset
			editor.commit();
		}
	}

	/**
	 * Whether the roaming popup has been validated
	 * 
	 * @param a_Context
	 * @return stored value, false by default
	 */
	public static boolean isRoamingPopupValidated(final Context a_Context) {
		final SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(ROAMING_POPUP_VALIDATED, false);
	}

	/**
	 * Set parameter indicating the roaming popup has been validated
	 * 
	 * @param a_Context
	 * @param a_RoamingPopupValidated
	 */
	public static void setRoamingPopupValidated(final Context a_Context, final boolean a_RoamingPopupValidated) {
		if (a_Context != null) {
			final SharedPreferences.Editor editor = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putBoolean(ROAMING_POPUP_VALIDATED, a_RoamingPopupValidated);
			editor.commit();
		}
	}

	/**
	 * Whether sync may use the data connection when wifi is off
	 * 
	 * @param a_Context
	 * @return stored value, true by default
	 */
	public static boolean isUseDataConnectWhenWifiOff(final Context a_Context) {
		final SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Absent a stored value, data connection use is allowed. Only an explicit false blocks it.
		return settings.getBoolean(USE_DATACONNECT_WIFIOFF, true);
	}

	public static void setUseDataConnectWhenWifiOff(final Context a_Context, final boolean a_DataConnect) {
		if (a_Context != null) {
			final SharedPreferences.Editor editor = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putBoolean(USE_DATACONNECT_WIFIOFF, a_DataConnect);
			editor.commit();
		}
	}

	/**
	 * Whether status sync is allowed when roaming
	 * 
	 * @param a_Context
	 * @return stored value, true by default
	 */
	public static boolean isSyncStatusWhenRoaming(final Context a_Context) {
		final SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Status sync while roaming is allowed unless false has been stored.
		return settings.getBoolean(SYNC_STATUS_ROAMING, true);
	}

	public static void setSyncStatusWhenRoaming(final Context a_Context, final boolean a_StatusRoaming) {
		if (a_Context != null) {
			final SharedPreferences.Editor editor = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putBoolean(SYNC_STATUS_ROAMING, a_StatusRoaming);
			editor.commit();
		}
	}

	/**
	 * Whether sync should be stopped when battery is low
	 * 
	 * @param a_Context
	 * @return stored value, true by default
	 */
	public static boolean isStopSyncWhenBatteryLow(final Context a_Context) {
		final SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Absent a stored value, sync is stopped on low battery.
		return settings.getBoolean(STOP_SYNC_BATTERY_LOW, true);
	}

	public static void setStopSyncWhenBatteryLow(final Context a_Context, final boolean a_StopSyncBattery) {
		if (a_Context != null) {
			final SharedPreferences.Editor editor = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putBoolean(STOP_SYNC_BATTERY_LOW, a_StopSyncBattery);
			editor.commit();
		}
	}

	/**
	 * Whether the roaming popup should no longer be prompted
	 * 
	 * @param a_Context
	 * @return stored value, false by default
	 */
	public static boolean isRoamingPopupDontPrompt(final Context a_Context) {
		final SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(ROAMING_POPUP_DONT_PROMPT, false);
	}

	public static void setRoamingPopupDontPrompt(final Context a_Context, final boolean a_RoamingPopupDontPrompt) {
		if (a_Context != null) {
			final SharedPreferences.Editor editor = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putBoolean(ROAMING_POPUP_DONT_PROMPT, a_RoamingPopupDontPrompt);
			editor.commit();
		}

	}
}
