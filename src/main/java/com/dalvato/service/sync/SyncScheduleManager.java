package com.dalvato.service.sync;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.BScheduleManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

/**
 * 
 * SyncScheduleManager manages the reminder to perform sync.
 * 
 * It can be also use to launch a sync itself. It schedules and deals with sync
 * scheduled action. Auto sync is run based on the settings
 * (daily/weekly/monthly).
 */
public class SyncScheduleManager extends BScheduleManager {

	private static final String TAG = "SyncScheduleManager - ";
	/** to (re)schedule the next action */
	public static final String ACTION_SET_SCHEDULE = "com.dalvato.SyncScheduleManager.phonebackup.setschedule";
	/** when a reminder alarm is raised */
	public static final String ACTION_REMINDER_ALARM = "com.dalvato.SyncScheduleManager.phonebackup.reminderalarm";
	/**
	 * to restore the preferences values regarding scheduling to their
	 * defaults
	 */
	public static final String ACTION_RESET_SETTINGS = "com.dalvato.SyncScheduleManager.phonebackup.resetsettings";
	/** to switch the scheduled alarms on or off */
	public static final String ACTION_SET_ONOFF_SCHEDULE = "com.dalvato.SyncScheduleManager.phonebackup.setonoffschedule";
	/** to display the notification saying that the sync can be performed */
	public static final String ACTION_SHOW_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebackup.shownotification";
	/** when the authentication should be performed */
	public static final String ACTION_SHOW_AUTHNEEDED_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebackup.showauthneedednotification";
	/** when the authentication is done and the notification can be hidden */
	public static final String ACTION_HIDE_AUTHNEEDED_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebackup.hideauthneedednotification";
	/** when a scheduled sync cannot execute */
	public static final String ACTION_SHOW_CANNOTSYNCSCHEDULE_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebackup.showcannotsyncschedulenotification";
	/** when the sync can be executed */
	public static final String ACTION_HIDE_CANNOTSYNCSCHEDULE_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebackup.hidecannotsyncschedulenotification";
	/** Sync schedule mode -> off (reminder only) */
	public static final int SCHEDULE_MODE_AT_CHANGES_OFF = 1;
	/** Sync schedule mode -> daily */
	public static final int SCHEDULE_MODE_AT_CHANGES_DAILY = 2;
	/** Sync schedule mode -> weekly */
	public static final int SCHEDULE_MODE_AT_CHANGES_WEEKLY = 3;
	/** Sync schedule mode -> monthly */
	public static final int SCHEDULE_MODE_AT_CHANGES_MONTHLY = 4;

	/**
	 * 5 minutes, i.e. 300000 ms.
	 */
	private static final int BOOT_NEXT_ALARM_DELAY = 1000 * 5 * 60; // 5min
																	// after
																	// boot

	private static final int BOOT_MIN_DELAY = 1000 * 60; // 1 min

	// Number of days in each month
	public static final int[] NUMBER_OF_DAYS = { 31, 28, 31, 30, 31, 30, 31,
			31, 30, 31, 30, 31 };

	// Number of days in a week
	private static final int DAYS_IN_WEEK = 7;

	// Number of days in a month
	private static final int DAYS_IN_MONTH = 30;

	// One day
	private static final int ONE_DAY = 1;

	/**
	 * These defaults are static and overwritten from config in onCreate. The static getSyncMode
	 * sees config values only after an instance has been created.
	 */
	private static int DEFAULT_AUTOSYNC_MODE = SCHEDULE_MODE_AT_CHANGES_OFF;
	private static int DEFAULT_AUTOSYNC_DAY_OF_MONTH = 0;
	private static int DEFAULT_AUTOSYNC_DAY_OF_WEEK = Calendar.MONDAY;

	// Schedule mode at changes since service is launched
	public int mScheduleModeAtChanges = SCHEDULE_MODE_AT_CHANGES_OFF;

	// Schedule mode until service is launched
	private int mScheduleMode;

	// Reference on the ServiceSyncShareObject
	private SyncManager.SyncShareObject mSyncManager;

	// Reference on the ServicePhoneStateShareObject
	private PhoneStateManager.PhoneStateShareObject mPhoneStateManager;

	/**
	 * SyncScheduleManager constructor
	 */
	public SyncScheduleManager() {
		super();
	}

	/** Name of the intent to (re)schedule the next action */
	@Override
	public String getActionSetSchedule() {
		return ACTION_SET_SCHEDULE;
	}

	/** Send intent when a reminder alarm is raised */
	@Override
	public String getActionReminderAlarm() {
		return ACTION_REMINDER_ALARM;
	}

	/** Name of the intent sent when sync is terminated */
	@Override
	public String getActionTerminated() {
		return "com.dalvato.sync.client.phonebackup.syncterminated";
	}

	/** Name of the intent sent when sync is started */
	@Override
	public String getActionStarted() {
		return "com.dalvato.sync.client.phonebackup.syncstarted";
	}

	/** Name of the intent sent when sync cannot be started */
	@Override
	public String getActionCannotStart() {
		return "com.dalvato.sync.client.phonebackup.synccannotstart";
	}

	/** Name of the intent to switch the scheduled alarms on or off */
	@Override
	public String getActionSetOnOffSchedule() {
		return ACTION_SET_ONOFF_SCHEDULE;
	}

	/** Name of the intent to restore the schedule settings to their defaults */
	@Override
	public String getActionResetSettings() {
		return ACTION_RESET_SETTINGS;
	}

	/**
	 * When sync is terminated because authentication is needed, it sends the
	 * intent to show the auth needed notification
	 */
	@Override
	public void manageActionTerminated(Intent intent) {
		// Only return code 8232 raises the notification. A missing extra reads as -1 and shows
		// nothing.
		if (intent.getIntExtra("syncretcode", -1) == 8232) {
			if (AppConfig.DEBUG) {
				Log
						.v("PHONEBACKUP_SRV",
								TAG
										+ "manageActionTerminated - show auth needed notification");
			}
			mContext.sendBroadcast(new Intent(ACTION_SHOW_AUTHNEEDED_NOTIFICATION));
		}
	}

	/** Hides the auth needed notification when a sync starts */
	@Override
	public void manageActionStarted(Intent intent) {
		mContext.sendBroadcast(new Intent(ACTION_HIDE_AUTHNEEDED_NOTIFICATION));
	}

	/**
	 * Default method
	 */
	@Override
	public void manageActionCannotStart(Intent intent) {
	}

	/**
	 * resetSchedule
	 * <p>
	 * reset the schedule of the sync either it is a the first time or not
	 * 
	 * @param context
	 *            the application context
	 * @param firstTime
	 *            whether this is the first time or no.
	 */
	public static void resetSchedule(Context context, boolean firstTime) {
		context.sendBroadcast(new Intent(ACTION_SET_SCHEDULE).putExtra(
				"firstTime", firstTime));
	}

	/**
	 * resetSettings
	 * <p>
	 * All the parameters that are related to sync schedule are restored to their default values
	 * 
	 * @param context
	 *            the application context
	 */
	public static void resetSettings(Context context) {
		context.sendBroadcast(new Intent(ACTION_RESET_SETTINGS));
	}

	/**
	 * setScheduleOnOff
	 * <p>
	 * Switch the ACTION_SET_ONOFF_SCHEDULE 
	 * 
	 * @param context
	 *            the application context
	 * @param onoff
	 *            tells whether the alarms should be enabled (true) or disabled
	 *            (false)
	 */
	public static void setScheduleOnOff(Context context, boolean onoff) {
		context.sendBroadcast(new Intent(ACTION_SET_ONOFF_SCHEDULE).putExtra(
				"onoff", onoff));
	}

	@Override
	public void onCreate(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters a_ParsedConfig, Map a_ShareObjects) {
		super.onCreate(a_ServiceManager, a_ParsedConfig, a_ShareObjects);
		
		// Get default values from config
		String value = a_ParsedConfig.get("DefaultAutoSyncMode");
		if (!TextUtils.isEmpty(value)) {
			// Non-numeric config values make Integer.parseInt throw NumberFormatException and
			// abort onCreate.
			DEFAULT_AUTOSYNC_MODE = Integer.parseInt(value);
		}

		value = a_ParsedConfig.get("DefaultAutoSyncDayOfMonth");
		if (!TextUtils.isEmpty(value)) {
			DEFAULT_AUTOSYNC_DAY_OF_MONTH = Integer.parseInt(value);
		}

		value = a_ParsedConfig.get("DefaultAutoSyncDayOfWeek");
		if (!TextUtils.isEmpty(value)) {
			DEFAULT_AUTOSYNC_DAY_OF_WEEK = Integer.parseInt(value);
		}

		boolean firstuse = PreferencesManager
				.getBoolean(
						mContext,
						PreferencesManager.PREFS_NAME,
						"firstLaunch",
						true);
		/**
		 * Check if this is the first use. If so initialize preferences
		 */
		if (firstuse) {
			// Defaults are written before the day-of-week and day-of-month keys are checked below,
			// so on first use those checks find values already set.
			resetSettings();
		}

		// Get schedule mode at changes
		value = a_ParsedConfig.get("ScheduleAtAnyChanges");
		if (!TextUtils.isEmpty(value)) {
			mScheduleModeAtChanges = Integer.parseInt(value);
		}

		mSyncManager = (SyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");
		mPhoneStateManager = (PhoneStateManager.PhoneStateShareObject) a_ShareObjects
				.get("PhoneStateShareObject");

		/**
		 * If there is no preference for the schedule new day of month, get the
		 * schedule day of the month preference. If the default day of the
		 * month from config is 0 and that preference still has its default
		 * value, today day of month is used. At the end set the schedule new
		 * day of month preference.
		 */
		if (PreferencesManager.getInt(
				mContext,
				PreferencesManager.PREFS_NAME,
				"autonewsyncdayofmonth",
				0) == 0) {
			int autoNewSyncDayOfMonth = PreferencesManager
					.getInt(
							mContext,
							PreferencesManager.PREFS_NAME,
							"autosyncdayofmonth",
							1);
			// A config default of 0 together with the stored day still at its default of 1 means
			// today's day of month is used.
			if (DEFAULT_AUTOSYNC_DAY_OF_MONTH == 0
					&& autoNewSyncDayOfMonth == 1) {
				autoNewSyncDayOfMonth = DateTools.getCurrentDayOfMonth();
			}
			PreferencesManager
					.setInt(
							mContext,
							PreferencesManager.PREFS_NAME,
							"autonewsyncdayofmonth",
							autoNewSyncDayOfMonth);
		}

		/**
		 * If there is no preference for the schedule new day of week, get the
		 * schedule day of the week preference. If the default day of the week
		 * from config is 0 and that preference still has its default value,
		 * today day of week is used.
		 * At the end set the schedule new day of week preference.
		 */
		if (PreferencesManager.getInt(
				mContext,
				PreferencesManager.PREFS_NAME,
				"autonewsyncdayofweek",
				0) == 0) {
			int autoNewSyncDayOfWeek = PreferencesManager
					.getInt(
							mContext,
							PreferencesManager.PREFS_NAME,
							"autosyncdayofweek",
							Calendar.MONDAY);
			// Same rule as the day of month: config 0 with the stored day still Monday falls back
			// to today's weekday.
			if (DEFAULT_AUTOSYNC_DAY_OF_WEEK == 0
					&& autoNewSyncDayOfWeek == Calendar.MONDAY) {
				autoNewSyncDayOfWeek = DateTools.getCurrentDayOfWeek();
			}
			PreferencesManager.setInt(
							mContext,
							PreferencesManager.PREFS_NAME,
							"autonewsyncdayofweek",
							autoNewSyncDayOfWeek);
		}

		/* Get reminder and sync time */
		mReminderHour = PreferencesManager.getInt(
						mContext,
						PreferencesManager.PREFS_NAME,
						"schedulehour",
						-1);
		mReminderMinute = PreferencesManager.getInt(
						mContext,
						PreferencesManager.PREFS_NAME,
						"scheduleminute",
						-1);
		// Get sync hour and sync minute from config
		mSyncHour = a_ParsedConfig.getInt("ScheduleSyncHour", -1);
		mSyncMinute = a_ParsedConfig.getInt("ScheduleSyncMinute", -1);
		// Check if late night sync is enable or not
		mEnableLateNightSync = a_ParsedConfig.getBoolean("EnableLateNightSync", false);

		/**
		 * If reminder hour or reminder minute preferences are not set (i.e. -1)
		 * then, if late night sync is enabled, set reminder hour and minute to
		 * the ones set into the config file. If late night sync is disabled then
		 * use new random values for hour and minute.
		 */
		if (mReminderHour == -1 || mReminderMinute == -1) {
			/**
			 * If late night sync is enabled then set reminder hour and minute
			 * to the ones set into the config file
			 */
			if (a_ParsedConfig.getBoolean("EnableLateNightSync", false)) {
				mReminderHour = a_ParsedConfig.getInt("ScheduleSyncHour", -1);
				mReminderMinute = a_ParsedConfig.getInt("ScheduleSyncMinute", -1);
			} else {
				String sMinhour = a_ParsedConfig.get("ScheduleMinHour");
				String sMaxhour = a_ParsedConfig.get("ScheduleMaxHour");
				if (sMinhour != null && sMaxhour != null) {
					int minhour = Integer.parseInt(sMinhour);
					int maxhour = Integer.parseInt(sMaxhour);
					// Picks an hour in [min, max] inclusive. Example: min 1, max 4 gives
					// nextInt(4) + 1, so 1 to 4. max must be at least min, or nextInt throws
					// IllegalArgumentException.
					mReminderHour = new Random().nextInt(maxhour - minhour +1) + minhour;
				}
				// Generate a new random minute
				mReminderMinute = new Random().nextInt(59);
			}
			// Set preferences for hour and minute
			PreferencesManager.setInt(
					mContext,
					PreferencesManager.PREFS_NAME,
					"schedulehour",
					mReminderHour);
			PreferencesManager.setInt(
					mContext,
					PreferencesManager.PREFS_NAME,
					"scheduleminute",
					mReminderMinute);
		}

		// Get schedule mode for the reminders
		mScheduleMode = PreferencesManager.getInt(
				mContext,
				PreferencesManager.PREFS_NAME,
				"backupmode",
				DEFAULT_AUTOSYNC_MODE);

		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "onCreate mScheduleMode "
					+ mScheduleMode + " mReminderHour " + mReminderHour
					+ " mReminderMinute " + mReminderMinute);
		}
	}

	@Override
	public void onStart(Object a_Params) {
		super.onStart((Bundle) a_Params);
		// These actions take effect only once manageAction switches the receiver to
		// mIntentFilterFull; open() registered it with mIntentFilter.
		mIntentFilterFull.addAction(getActionCannotStart());
		mIntentFilterFull.addAction(getActionStarted());
		mIntentFilterFull.addAction(getActionReminderAlarm());
		mIntentFilterFull.addAction(getActionSetSchedule());
		mIntentFilterFull.addAction(getActionSetOnOffSchedule());
		mIntentFilterFull.addAction(getActionResetSettings());

		// Not a reset, so a stored future alarm time survives a service restart.
		scheduleNextAction(false, false);
	}

	@Override
	public Object onBind(Object intent) {
		return null;
	}

	@Override
	public boolean canLaunchAction(Context a_Context) {
		boolean bOk = false;

		boolean roaming = SyncManager.syncWhileRoaming(a_Context);
		// Within the first minute since boot the action is dropped and false is returned. No
		// history entry or notification is written in this case.
		if (SystemClock.elapsedRealtime() < BOOT_MIN_DELAY) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG
						+ "canLaunchAction delay since boot is too short drop action");
			}
		} else {
			int iRet = mSyncManager.getCanLaunchSync(roaming, true);
			if (iRet != 0) {
				// The notification is suppressed only while the phone is roaming and roaming sync
				// is not allowed. The failed attempt is always recorded with its return code.
				if (roaming || !mPhoneStateManager.getRoaming()) {
					if (AppConfig.DEBUG) {
						Log.v("PHONEBACKUP_SRV", TAG
								+ "onReceive Wifi activated drop the sync");
					}

					a_Context.sendBroadcast(new Intent(
							ACTION_SHOW_CANNOTSYNCSCHEDULE_NOTIFICATION));
				}
				// A failed launch is still recorded in the sync history, with iRet as its result
				// code.
				SyncProvider.saveHistory(a_Context,
						0,
						System.currentTimeMillis(),
						0,
						0,
						true,
						iRet,
						0,
						null,
						true);
			} else {
				bOk = true;
			}
		}

		return bOk;
	}

	@Override
	public void manageAction(Context a_Context, Intent a_Intent) {

		// Get schedule mode for the reminders
		mScheduleMode = PreferencesManager.getInt(
				a_Context,
				PreferencesManager.PREFS_NAME,
				"backupmode",
				SCHEDULE_MODE_AT_CHANGES_OFF);

		// Check whether the schedule mode is off or not
		if (mScheduleMode == SCHEDULE_MODE_AT_CHANGES_OFF) {
			// If schedule mode is off then show reminder
			a_Context.sendBroadcast(new Intent(ACTION_SHOW_NOTIFICATION));
			// Schedule next reminder
			scheduleNextAction(true, false);
		} else if (canLaunchAction(a_Context)) { // Check whether sync can be
												// performed or not
			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG
						+ "onReceive Acquire WakeLock "
						+ mWakeLock.toString());
			}
			// The wake lock is taken before the sync starts. The receiver is unregistered before
			// being registered again with the full filter, so it is never registered twice. It
			// then also receives the started, cannot-start and other actions added in onStart.
			mWakeLock.acquire();
			mContext.unregisterReceiver(mBroadcastReceiver);
			Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, mIntentFilterFull);
			launchAction(a_Context);
		}

	}

	@Override
	protected void launchAction(Context context) {
		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "launchAction ");
		}

		// The start-sync intent carries the selected ids and their modes as two parallel arrays.
		int[][] dbIdsAndSyncModes = getDbIdsAndSyncModesForAutoSync(context);

		// Fill in the sync intent
		Intent oIntent = new Intent("com.dalvato.sync.client.phonebackup.startsync")
				.putExtra("synccmd", 1)
				.putExtra("databases", dbIdsAndSyncModes[0])
				.putExtra("syncmodes", dbIdsAndSyncModes[1])
				.putExtra("resume", false)
				.putExtra("roaming", SyncManager.syncWhileRoaming(context))
				.putExtra("synctype", 1)
				.putExtra("retrysync", false)
				.putExtra("stopifnochange", false);

		SyncManager.startSync(context, oIntent);
	}

	/**
	 * get Databases to be selected for Auto Sync from the XMl 
	 * 
	 * @param context
	 * 			the application context
	 * @return the databases
	 */
	public static int[][] getDbIdsAndSyncModesForAutoSync(Context context) {
		int dbsSyncedToSDCard = PreferencesManager
				.getInt(
						context,
						PreferencesManager.PREFS_NAME,
						"dbsselectionautosync",
						-1);
		int[] allDatabasesForAutoSyncSyncModes = context.getResources()
				.getIntArray(R.array.databasesAutoSyncSyncModes);
		int[] allDatabasesForAutoSyncIds = context.getResources().getIntArray(
				R.array.databasesForAutoSync);

		ArrayList<Integer> databaseSelectedList = new ArrayList<Integer>();
		ArrayList<Integer> syncModesSelectedList = new ArrayList<Integer>();
		for (int i = 0; i < allDatabasesForAutoSyncIds.length; i++) {
			// The preference is a bit mask of database ids; -1 means no selection was made.
			// Example: ids 1, 2, 4 with mask 5 select 1 and 4, together with their sync modes at
			// the same indexes.
			if (dbsSyncedToSDCard != -1
					&& (allDatabasesForAutoSyncIds[i] & dbsSyncedToSDCard) > 0) {
				databaseSelectedList.add(allDatabasesForAutoSyncIds[i]);
				syncModesSelectedList.add(allDatabasesForAutoSyncSyncModes[i]);
			}
		}

		int[] syncModes;
		int[] dbIds;
		// With no selection or a full selection, the resource arrays are returned as they are.
		// Both resource arrays are read as parallel, index for index.
		if (dbsSyncedToSDCard == -1
				|| databaseSelectedList.size() == allDatabasesForAutoSyncIds.length) {
			syncModes = allDatabasesForAutoSyncSyncModes;
			dbIds = allDatabasesForAutoSyncIds;
		} else {
			dbIds = new int[databaseSelectedList.size()];
			syncModes = new int[databaseSelectedList.size()];
			for (int i = 0; i < databaseSelectedList.size(); i++) {
				dbIds[i] = databaseSelectedList.get(i);
				syncModes[i] = syncModesSelectedList.get(i);
			}
		}

		// Index 0 holds the database ids and index 1 their sync modes, in matching order.
		return new int[][] { dbIds, syncModes };
	}

	@Override
	/**
	 * scheduleNextAction
	 * <p>
	 * Schedule the next action to be launched depending on scheduling mode chosen
	 * 
	 * @param a_Reset
	 * 			 whether the alarm should be canceled if existing or no.
	 * @param a_FirstTime
	 * 			 whether this is the first time we schedule an action. This is used when scheduling may not start right now
			 	 but at the first day next week for instance
	 */
	public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime) {
		long oldReminderTime = PreferencesManager.getLong(
				mContext,
				PreferencesManager.PREFS_NAME,
				"scheduletime",
				-1);

		mScheduleMode = PreferencesManager.getInt(
				mContext,
				PreferencesManager.PREFS_NAME,
				"backupmode",
				SCHEDULE_MODE_AT_CHANGES_OFF);

		// In schedule mode 5 (at changes) no alarm is scheduled
		if (mScheduleMode == 5) {
			if (a_Reset) {
				mAlarmManager.cancel(mIntent);
			}
			// Clear the preference for the schedule time
			if (oldReminderTime != -1) {
				PreferencesManager.setLong(
						mContext,
						PreferencesManager.PREFS_NAME,
						"scheduletime",
						-1);
			}
		} else {
			// Check whether the schedule mode is reminder only, if so cancel the existing intent
			if (a_Reset && mScheduleMode == SCHEDULE_MODE_AT_CHANGES_OFF) {
				mAlarmManager.cancel(mIntent);
			}

			// Check if the reset parameter is set or no
			if (!a_Reset) {
				// Get the previous reminder time from preferences
				mReminderTime = oldReminderTime;

				if (AppConfig.DEBUG) {
					Log.v("PHONEBACKUP_SRV", TAG
							+ "scheduleNextSync previous schedule at "
							+ mReminderTime + " current time "
							+ System.currentTimeMillis());
				}

				if (mReminderTime != -1) {
					// Check if the previous reminder time was passed or no
					if (mReminderTime < System.currentTimeMillis() + BOOT_MIN_DELAY) {
						if (AppConfig.DEBUG) {
							Log.v("PHONEBACKUP_SRV", TAG
									+ "scheduleNextSync previous schedule in the past ");
						}
						// Schedule the reminder in 5 minutes
						mReminderTime = System.currentTimeMillis()
								+ BOOT_NEXT_ALARM_DELAY;
					}
				} else { // => mReminderTime == -1
					// Get next reminder time
					mReminderTime = getNextAlarmTime(a_FirstTime);
				}
			} else { // => a_Reset == true
				// Get the next reminder time
				mReminderTime = getNextAlarmTime(a_FirstTime);
			}

			// Check if the new reminder time is different from the previous one
			if (mReminderTime != oldReminderTime) {
				// Set the new reminder in the preference
				PreferencesManager.setLong(
						mContext,
						PreferencesManager.PREFS_NAME,
						"scheduletime",
						mReminderTime);
			}
			// -1 means nothing is to be scheduled, for example reminder-only with the reminder
			// disabled. No alarm is set then.
			if (mReminderTime != -1) {
				// Get the interval selected
				mReminderPeriod = getRepeatInterval();

				if (AppConfig.DEBUG) {
					long reminderInterval = mReminderTime - System.currentTimeMillis();
					Log.v("PHONEBACKUP_SRV", TAG
							+ "scheduleNextSync in "
							+ reminderInterval
							/ 1000L
							/ 60L
							+ " minutes"
							+ " then repeat every "
							+ mReminderPeriod
							/ 1000L
							/ 60L + " minutes");
				}

				// Schedule new reminder
				mAlarmManager.setRepeating(
						AlarmManager.RTC_WAKEUP,
						mReminderTime,
						mReminderPeriod,
						mIntent);
			}
		}
	}

	@Override
	public void scheduleNextAction(
			boolean reset,
			boolean firstTime,
			int firstDelayFromToday) {
		// firstDelayFromToday is ignored; scheduling depends only on the mode preferences.
		scheduleNextAction(reset, firstTime);
		
	}

	/**
	 * Get the next alarm time for autosync depending the schedule mode
	 * (reminder/daily/weekly/monthly/at changes)
	 * 
	 * @param a_FirstTime
	 *            the firstTime flag to use from a schedule reminder
	 * @return the next alarm time in millis, or -1 if there is none
	 */
	protected long getNextAlarmTime(boolean a_FirstTime) {
		Calendar calReminder = Calendar.getInstance();

		// First set the time according to selected day
		calReminder.setTimeInMillis(System.currentTimeMillis());

		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG
					+ "Current Day of Month "
					+ calReminder.get(Calendar.DATE)
					+ " Month "
					+ (calReminder.get(Calendar.MONTH) + 1)
					+ " Year "
					+ calReminder.get(Calendar.YEAR)
					+ " Hour of Day "
					+ calReminder.get(Calendar.HOUR_OF_DAY)
					+ " M "
					+ calReminder.get(Calendar.MINUTE));
		}

		/**
		 * If late night sync is enable then reminder time should be the same as
		 * synchronisation time 
		 */
		if (mEnableLateNightSync) {
			// This overrides only the in-memory reminder time; the stored preferences keep their
			// own values.
			mReminderHour = mSyncHour;
			mReminderMinute = mSyncMinute;
		}

		calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
		calReminder.set(Calendar.MINUTE, mReminderMinute);

		// Get schedule delay
		int delay = getScheduleDelay(calReminder, a_FirstTime);

		long nextAlarm;
		if (delay == -1) {
			nextAlarm = -1;
		} else {
			// Adding to DAY_OF_YEAR rolls over month and year ends, e.g. Dec 30 plus 5 days gives
			// Jan 4.
			calReminder.add(Calendar.DAY_OF_YEAR, delay);
			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG
						+ "Scheduled Day of Month "
						+ calReminder.get(Calendar.DATE)
						+ " Day of Week "
						+ (calReminder.get(Calendar.DAY_OF_WEEK) - 1)
						+ " Month "
						+ (calReminder.get(Calendar.MONTH) + 1)
						+ " Year "
						+ calReminder.get(Calendar.YEAR)
						+ " HoD "
						+ calReminder.get(Calendar.HOUR_OF_DAY)
						+ " M "
						+ calReminder.get(Calendar.MINUTE));
			}

			nextAlarm = calReminder.getTimeInMillis();
		}

		return nextAlarm;
	}

	/**
	 * Get delay in days before the next action
	 * 
	 * @param a_Calendar
	 * @param a_FirstTime
	 *            the firstTime
	 * @return the delay in days, or -1 if nothing is to be scheduled
	 */
	protected int getScheduleDelay(Calendar a_Calendar, boolean a_FirstTime) {
		int delay = -1;
		switch (mScheduleMode) {
		case SCHEDULE_MODE_AT_CHANGES_OFF:
			if (isScheduleReminderEnabled()) {
				delay = PreferencesManager
						.getInt(
								mContext,
								PreferencesManager.PREFS_NAME,
								"reminderdelay",
								30);
			}
			break;
		case SCHEDULE_MODE_AT_CHANGES_DAILY:
			delay = getDailyDelay(a_FirstTime);
			break;
		case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
			delay = getWeeklyDelay(a_Calendar, a_FirstTime);
			break;
		case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
			delay = getMonthlyDelay(a_Calendar, a_FirstTime);
			break;
		case 5:
			switch (mScheduleModeAtChanges) {
			case SCHEDULE_MODE_AT_CHANGES_DAILY:
				delay = getDailyDelay(a_FirstTime);
				break;
			case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
				delay = getWeeklyDelay(a_Calendar, a_FirstTime);
				break;
			case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
				delay = getMonthlyDelay(a_Calendar, a_FirstTime);
				break;
			}
		}
		return delay;
	}

	@Override
	/**
	 * getRepeatInterval
	 * 
	 * @return the repeat interval according to the schedule mode selected
	 */
	protected long getRepeatInterval() {
		long delay = -1;
		switch (mScheduleMode) {
		case SCHEDULE_MODE_AT_CHANGES_OFF:
			// Reminder-only repeats every 30 days, whatever first delay "reminderdelay" gave.
			delay = AlarmManager.INTERVAL_DAY * DAYS_IN_MONTH;
			break;
		case SCHEDULE_MODE_AT_CHANGES_DAILY:
			delay = AlarmManager.INTERVAL_DAY;
			break;
		case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
			delay = AlarmManager.INTERVAL_DAY * DAYS_IN_WEEK;
			break;
		case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
			delay = AlarmManager.INTERVAL_DAY * DAYS_IN_MONTH;
			break;
		case 5:
			switch (mScheduleModeAtChanges) {
			case SCHEDULE_MODE_AT_CHANGES_DAILY:
				delay = AlarmManager.INTERVAL_DAY;
				break;
			case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
				delay = AlarmManager.INTERVAL_DAY * DAYS_IN_WEEK;
				break;
			case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
				delay = AlarmManager.INTERVAL_DAY * DAYS_IN_MONTH;
				break;
			}
		}

		return delay;
	}

	/**
	 * Check if reminder is enable
	 * 
	 * @return true if reminder is enabled, false otherwise
	 */
	protected boolean isScheduleReminderEnabled() {
		return PreferencesManager.getBoolean(
				mContext,
				PreferencesManager.PREFS_NAME,
				"reminder",
				false);
	}

	/**
	 * Day of autosync for Daily Sync Mode
	 * 
	 * @param a_FirstTime
	 * @return the delay in days
	 */
	protected int getDailyDelay(boolean a_FirstTime) {
		// Set delay to one day
		return ONE_DAY;
	}

	/**
	 * Day of autosync for Weekly Sync Mode
	 * 
	 * @param a_Calendar
	 * @param a_FirstTime
	 * @return the delay in days
	 */
	protected int getWeeklyDelay(Calendar a_Calendar, boolean a_FirstTime) {
		int delay = -1;
		// Get current Day Of the Week (1 => Sunday)
		int currentDayOfWeek = a_Calendar.get(Calendar.DAY_OF_WEEK);

		// Get the new autoSync Day Of the Week set in the preferences
		int autoSyncDayOfWeek = PreferencesManager.getInt(
				mContext,
				PreferencesManager.PREFS_NAME,
				"autonewsyncdayofweek",
				DEFAULT_AUTOSYNC_DAY_OF_WEEK);

		// If this is the first time then set the delay to next week
		if (a_FirstTime) {
			// The first time always skips the coming occurrence. Example: Monday (2) with sync day
			// Friday (6) gives 6 + 7 - 2 = 11 days.
			delay = autoSyncDayOfWeek + DAYS_IN_WEEK;
		} else {
			if (currentDayOfWeek < autoSyncDayOfWeek) {
				delay = autoSyncDayOfWeek;
			} else {
				delay = autoSyncDayOfWeek + DAYS_IN_WEEK;
			}
		}

		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Example: Wednesday (4) with sync day
		// Monday (2) gives 2 + 7 - 4 = 5 days. Monday (2) with Friday (6) gives 4. The same
		// weekday waits 7.
		delay -= currentDayOfWeek;
		delay *= ONE_DAY;

		return delay;

	}

	/**
	 * Day of autosync for Monthly Sync Mode
	 * 
	 * @param a_Calendar
	 * @param a_FirstTime
	 * @return the delay in days
	 */
	protected int getMonthlyDelay(Calendar a_Calendar, boolean a_FirstTime) {
		int delay = -1;
		// Get current Day Of the Month
		int currentDayOfMonth = a_Calendar.get(Calendar.DATE);
		int nbOfDayInCurrentMonth = a_Calendar
				.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Adding a month and then taking it back can move the day: Jan 31 plus one month is Feb 28
		// or 29, and minus one month is Jan 28 or 29. Setting DATE again restores the original day
		// before the calendar is used further.
		a_Calendar.add(Calendar.MONTH, 1);
		int nbOfDayInNextMonth = a_Calendar
				.getActualMaximum(Calendar.DAY_OF_MONTH);
		a_Calendar.add(Calendar.MONTH, -1);
		a_Calendar.set(Calendar.DATE, currentDayOfMonth);

		// Get the new autoSync Day Of the Month set in the preferences
		int autoSyncDayOfMonth = PreferencesManager.getInt(
				mContext,
				PreferencesManager.PREFS_NAME,
				"autonewsyncdayofmonth",
				DEFAULT_AUTOSYNC_DAY_OF_MONTH);

		if (a_FirstTime) {

			if (autoSyncDayOfMonth > nbOfDayInNextMonth) {
				autoSyncDayOfMonth = nbOfDayInNextMonth;
			}


			// First time, the target is always next month, clamped to its length. Example: Jan 20,
			// sync day 31, 31-day January, 28-day February gives 31 - 20 + 28 = 39 days, landing
			// on Feb 28.
			delay = nbOfDayInCurrentMonth - currentDayOfMonth
			+ autoSyncDayOfMonth;
			delay *= ONE_DAY;

		} else {
			/**
			 * If current day of the month >= auto sync day of month, then just
			 * need to add the nb of days till the end of the month, the
			 * auto sync day of month and remove the current day of month.
			 * But as auto sync day of month can be greater than the maximal
			 * number of days in the month we need to take the last day of the month
			 * in this case.
			 */
			if (currentDayOfMonth >= autoSyncDayOfMonth) {
				if (autoSyncDayOfMonth > nbOfDayInNextMonth) {
					autoSyncDayOfMonth = nbOfDayInNextMonth;
				}
				// Example: the 15th of a 30-day month with sync day 10 gives 30 - 15 + 10 = 25
				// days, landing on the 10th of next month. A matching day waits a full month.
				delay = nbOfDayInCurrentMonth - currentDayOfMonth
						+ autoSyncDayOfMonth;
				delay *= ONE_DAY;
			} else if (autoSyncDayOfMonth > nbOfDayInCurrentMonth) {
				/**
				 * If current day of the month < auto sync day of month but that
				 * auto sync day of month is greater than the last day of the month,
				 * just need to add the number of days until the end of the month.
				 * If in that case the delay is equal 0 we should use an other schedule.
				 * The difference between this day month + 1 and current day month.
				 */
				delay = nbOfDayInCurrentMonth - currentDayOfMonth;
				delay *= ONE_DAY;

				// A zero delay means today is already the last day of the month. The next alarm is
				// then the same day of next month, clamped to that month's length.
				if (delay == 0) {
					int year = a_Calendar.get(Calendar.YEAR);
					int month = a_Calendar.get(Calendar.MONTH);
					int day = a_Calendar.get(Calendar.DAY_OF_MONTH);

					// December (11) wraps to January (0) of the next year.
					if (month == 11) {
						month = 0;
						year++;
					} else {
						month++;
					}
					// Clamps the day to the target month's length, e.g. Jan 31 becomes Feb 28, or
					// Feb 29 in a leap year.
					day = Math.min(day, getLastDayOfMonth(month, year));

					Calendar nextMonthCalendar = Calendar.getInstance();
					nextMonthCalendar.set(Calendar.YEAR, year);
					nextMonthCalendar.set(Calendar.MONTH, month);
					nextMonthCalendar.set(Calendar.DAY_OF_MONTH, day);

					// Rounding the millisecond gap to whole days absorbs a time-of-day difference
					// between the two calendars and any daylight-saving hour. For example, April
					// 30 to May 30 gives 30.
					delay = (int) Math
							.round((nextMonthCalendar.getTimeInMillis() - a_Calendar
									.getTimeInMillis())
									/ (24D * DateUtils.HOUR_IN_MILLIS));
				}
			} else {
				/**
				 * If current day of the month < auto sync day of month,
				 * just need to remove the current day of month to the
				 * auto sync day of month
				 */
				delay = autoSyncDayOfMonth - currentDayOfMonth;
				delay *= ONE_DAY;
			}
		}
		return delay;
	}

	/**
	 * Get last day of the month
	 * 
	 * @param month
	 *            the month (0-11)
	 * @param year
	 *            the year
	 * @return the number of days in a particular month including leap year
	 */
	public static int getLastDayOfMonth(int month, int year) {
		if (month == Calendar.FEBRUARY) {
			// Gregorian rule: 1900 gives 28 days and 2000 gives 29. Other months come from
			// NUMBER_OF_DAYS, where February is always 28.
			return ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0) ? 29
					: 28;
		} else {
			return NUMBER_OF_DAYS[month];
		}
	}

	// Flush alarm related settings to preferences
	@Override
	protected void resetSettings() {
		PreferencesManager.setInt(
				mContext,
				PreferencesManager.PREFS_NAME,
				"backupmode",
				DEFAULT_AUTOSYNC_MODE);
		// A config value of 0 means today's weekday or day of month is stored instead.
		PreferencesManager.setInt(
				mContext,
				PreferencesManager.PREFS_NAME,
				"autonewsyncdayofweek",
				DEFAULT_AUTOSYNC_DAY_OF_WEEK == 0 ? DateTools
						.getCurrentDayOfWeek() : DEFAULT_AUTOSYNC_DAY_OF_WEEK);
		PreferencesManager
				.setInt(
						mContext,
						PreferencesManager.PREFS_NAME,
						"autonewsyncdayofmonth",
						DEFAULT_AUTOSYNC_DAY_OF_MONTH == 0 ? DateTools
								.getCurrentDayOfMonth()
								: DEFAULT_AUTOSYNC_DAY_OF_MONTH);

	}

	/**
	 * getSyncMode
	 * <p>
	 * Get schedule mode for auto-sync 
	 * 
	 * @param context
	 *            the application context
	 * @return the mode for AutoSync
	 */
	public static int getSyncMode(Context context) {
		return PreferencesManager
				.getInt(context, PreferencesManager.PREFS_NAME,
						"backupmode",
						DEFAULT_AUTOSYNC_MODE);
	}
}
