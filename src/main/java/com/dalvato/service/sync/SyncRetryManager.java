/*
 * Schedules and persists retries of failed phone backup syncs. A non-exported broadcast receiver
 * listens for sync started, terminated and cannot-start events, for an abort action, for 3G
 * activation and for its own alarm action. On a qualifying failure it stores the databases and
 * modes in service preferences and sets an RTC_WAKEUP alarm whose delay grows with the retry
 * count; when the alarm fires, a start-sync broadcast is rebuilt from the stored values. The retry
 * count and time are persisted so that onCreate can re-arm a pending retry after a restart.
 * onCreate must run before anything else, since it sets the context, wake lock, alarm manager and
 * pending intent that every other method uses.
 */
package com.dalvato.service.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

import java.util.List;
import java.util.Map;

/**
 * Synchronization manager to manage retries if needed.
 */
public class SyncRetryManager extends BAbstractServiceComponent {

	/**
	 * Log prefix.
	 */
	private static final String TAG = "SyncRetryManager - ";

	/**
	 * Retry alarm action.
	 */
	private static final String ACTION_RETRY_ALARM = "com.dalvato.service.impl.phonebackup.syncretryalarm";
	
	/**
	 * Broadcast action to abort retries.
	 */
	public static final String ACTION_SYNC_ABORT_RETRY = "com.dalvato.service.impl.phonebackup.syncabortretry";

	/**
	 * Fifteen minutes intervals defined in milliseconds.
	 */
	private static final int INTERVAL_FIFTEEN_MINUTES = 15 * 60 * 1000;

	/**
	 * Alarm pending intent request code.
	 */
	private static final int REQUEST_CODE_INTENT = 1;

	/**
	 * Context.
	 */
	protected Context mContext;

	/**
	 * There is a retry time already set.
	 */
	private boolean mAlarmSet;

	/**
	 * Alarm manager.
	 */
	private AlarmManager mAlarmManager;

	/**
	 * Wake lock used when waking up phone.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Alarm pending intent.
	 */
	private PendingIntent mIntent;

	/**
	 * Retry delays in minutes.
	 */
	private int[] mRetryDelays;

	/**
	 * Retry delays are separated by this character.
	 */
	private static final String SEPARATOR = ";";

	/**
	 * Current retry count.
	 */
	private int mRetryCount;
	
	/**
	 * Tells if retry sync needs to be done when 3g will be activated.
	 */
	private boolean mbStartSyncWhen3GActivated = false;

	/**
	 * Codes from a terminated sync that qualify for a timed retry; errorFound scans this array in
	 * order. onCreate replaces it with the semicolon-separated "RetriesErrors" value when one is
	 * given.
	 */
	private int[] mArraySyncRetryErrorCode = { 8231, 8226 }; // default values, may be overridden by values in conf file

	/**
	 * Broadcast receiver to catch alarms and sync events.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		// Chooses what to do from the intent action. The alarm branch acquires the wake lock, and
		// the started, terminated, cannot-start and 3G branches release it if it is held. The lock
		// therefore covers the time from the alarm firing until the sync reports back.
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG + "onReceive = " + a_Intent.getAction());
			}
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_RETRY_ALARM)) {
				// The alarm is one-shot, so once it has fired the flag is cleared; a later failure
				// report can then schedule the next retry.
				mAlarmSet = false;
				if (AppConfig.DEBUG) {
					Log.v("PHONEBACKUP_SRV", TAG + "onReceive Acquire WakeLock " + mWakeLock.toString());
				}
				// The lock is partial and not reference-counted (set in onCreate), so a single
				// release frees it however many times it was acquired.
				mWakeLock.acquire();
				if (AppConfig.DEBUG) {
					Log.v("PHONEBACKUP_SRV", TAG + "run start sync, retry number " + mRetryCount);
				}
				// Preference writes and the start-sync broadcast run on a separate thread rather
				// than inside onReceive.
				Thread t = new Thread() {

					@Override
					public void run() {
						// The count is raised before the sync runs, so if that sync fails again
						// getRetryDelay picks the next step. With the defaults {15,30,60,1440},
						// the first retry waited 15 minutes; after the count becomes 1, the next
						// failure waits 30.
						mRetryCount++;

						// -1 marks "no pending retry", so setRetry in a later onCreate will not
						// re-arm an alarm that already fired.
						saveRetryTime(-1);
						// Keep retry count, in case sync is cancel retry count is reset when canceling retry
						saveRetryCount(mRetryCount);

						launchRetryAction();
					}
				};
				t.start();
			} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SYNC_ABORT_RETRY)) {
				if (AppConfig.DEBUG) {
					Log.v("PHONEBACKUP_SRV", TAG + "onReceive Retry is canceled due to specific scenario");
				}

				// Reset retry count
				mRetryCount = 0;
				// Cancel alarm
				cancelAlarm();
				// Clearing the persisted time and count means a restart will not bring back the
				// aborted retry.
				saveRetryTime(-1);
				saveRetryCount(mRetryCount);
			} else if (a_Intent.getAction().equalsIgnoreCase(
					"com.dalvato.sync.client.phonebackup.syncterminated")) {
				// Sync terminated : retry if error and no retry yet set
				boolean ok = a_Intent.getBooleanExtra("syncok", true);
				// The extra defaults to true, so a terminated broadcast without "syncok" is
				// treated as a success and resets the retry state.
				if (ok) { // sync finishes successfully
					if (AppConfig.DEBUG) {
						Log.v("PHONEBACKUP_SRV", TAG + "onReceive stop retry due to successfull sync");
					}

					// Reset retry count
					mRetryCount = 0;
					// Cancel alarm
					cancelAlarm();
					saveRetryTime(-1);
					saveRetryCount(mRetryCount);
				} else { // sync finishes with errors
					// Find if the error code is among the error codes eligibles to sync retries
					int iRetCode = a_Intent.getIntExtra("syncretcode", 0);
					// Only codes listed in mArraySyncRetryErrorCode lead to a retry. The mAlarmSet
					// check keeps a failure from replacing an alarm that is already pending, and a
					// missing "retryallowed" extra counts as allowed.
					if (errorFound(iRetCode)) {
						// schedule the retry only if allowed to
						if (mAlarmSet == false && a_Intent.getBooleanExtra("retryallowed", true)) {
							// saves the dbs to sync retry
							saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
							// saves the modes to sync retry
							saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));

							// start the retry scheduler
							scheduleRetry();
						} else {
							if (AppConfig.DEBUG) {
								Log.v("PHONEBACKUP_SRV", TAG + "retry yet set : dont set another one");
							}
						}
					}
				}
				// Releases the lock taken when the retry alarm fired, now that the retried sync
				// has ended.
				if (mWakeLock.isHeld()) {
					if (AppConfig.DEBUG) {
						Log.v("PHONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
					}
					mWakeLock.release();
				}
			} else if (a_Intent.getAction().equals("com.dalvato.service.phonebackup.3gnetworkactivated")) {
				if(AppConfig.DEBUG){
					Log.i("PHONEBACKUP_SRV", TAG + "ACTION_3G_NETWORK_ACTIVATED ");
				}
				// The flag is set only by the cannot-start branch for code 8217. It lives only in
				// memory, so a restart loses it. The sync is launched at once with the stored dbs
				// and modes, without an alarm and without raising the retry count.
				if(mbStartSyncWhen3GActivated){
					// Tells we will not need to wait for 3G activation
					// The retry-sync will be done quickly after this call
					if(AppConfig.DEBUG){
						Log.i("PHONEBACKUP_SRV", TAG + "ACTION_3G_NETWORK_ACTIVATED mbStartSyncWhen3GActivated");
					}
					mbStartSyncWhen3GActivated = false;
					launchRetryAction();
				}
				if (mWakeLock.isHeld()) {
					if (AppConfig.DEBUG) {
						Log.v("PHONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
					}
					mWakeLock.release();
				}
			}else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebackup.synccannotstart")) {
                // tries to schedule a retry when sync cannot start only if a mechanism  retry is not yet running
                if (mAlarmSet == false) {
                    // A missing code reads as 0. Since 0 is not among the excluded codes, it leads
                    // to a scheduled retry when retries are allowed.
                    int iRetCode = a_Intent.getIntExtra("syncretcode", 0);
                	// do not retry sync for these error codes
                    if (iRetCode != 8228 && 
                    	iRetCode != 8221 &&
                        iRetCode != 8217 &&
                        iRetCode != 8216) {
                        // schedule the retry only if allowed to
                        boolean retryAllowed = a_Intent.getBooleanExtra("retryallowed", true);
                        if (retryAllowed) {
                            // saves the dbs to sync retry
                            saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
                            // saves the modes to sync retry
                            saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));

                            // start the retry scheduler
                            scheduleRetry();
                        }
					} else if (iRetCode == 8217) {
						// For 8217 only the dbs and modes are stored and no alarm is set. The
						// retry waits for the 3G activation action instead.
						if(AppConfig.DEBUG){
							Log.v("PHONEBACKUP_SRV", TAG + "retry will be done when 3g will be activated");
						}
						// saves the dbs to sync retry
						saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
						// saves the modes to sync retry
						saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));
						
						// Set var to true to wait for 3g connection
						mbStartSyncWhen3GActivated = true;
					}
                } else {
                	if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "retry yet set : dont set another one");
                    }
                }
                if (mWakeLock.isHeld()) {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
                    }
                    mWakeLock.release();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebackup.syncstarted")) {
                // if a retry schedule used a wakelock, now release it
                if (mWakeLock.isHeld()) {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
                    }

                    mWakeLock.release();
                }
            }
		}
	};

	@Override
	public void onDestroy() {
		// Releases the lock, cancels any alarm this instance armed and unregisters the receiver.
		// The persisted retry time is kept, so a later onCreate can re-arm it.
		close();
	}

	@Override
	public void onCreate(
			IServiceManager serviceManager,
			ServiceParserConfig.TServiceParameters configParams,
			Map a_ShareObjects) {
		// The context must be set first, because getRetryCount reads preferences through it.
		mContext = (Context) serviceManager.getContext();

		mRetryCount = getRetryCount();
		
		try{
			// Delays are in minutes separated by ';'. For example, "10;20;40" gives {10,20,40}.
			// One bad entry, or an empty string (split yields [""], which fails to parse),
			// restores the defaults in the catch block. The finally block covers a missing key.
			String strDelays = configParams.get("RetriesDelays");
			if(strDelays != null){
				String delaysArray[] = strDelays.split(SEPARATOR);
				if(delaysArray != null && delaysArray.length > 0){
					mRetryDelays = new int[delaysArray.length];
					for(int i = 0; i < delaysArray.length; i++){
						mRetryDelays[i] = Integer.parseInt(delaysArray[i]);
					}
				}
			}
		}catch(NumberFormatException e){
			Log.e("PHONEBACKUP_SRV", TAG + "error parsing sync retries delays");
			mRetryDelays = new int[] { 15, 30, 60, 24 * 60 };
		}
		finally{
			if (mRetryDelays == null) {
				mRetryDelays = new int[] { 15, 30, 60, 24 * 60 };
			}
		}
		
		// Get sync error codes that will trigger a retry mechanism
        try {
            // Parsed the same way as the delays. An unparsable entry or a missing key falls back
            // to the defaults {8231, 8226}.
            String strErrorList = configParams.get("RetriesErrors");
            if (strErrorList != null) {
                String errorArray[] = strErrorList.split(SEPARATOR);
                if (errorArray != null && errorArray.length > 0) {
                    mArraySyncRetryErrorCode = new int[errorArray.length];
                    for (int i = 0; i < errorArray.length; i++) {
                        mArraySyncRetryErrorCode[i] = Integer.parseInt(errorArray[i]);
                    }
                }
            }
        } catch (NumberFormatException e) {
            Log.e("PHONEBACKUP_SRV", TAG + "error parsing sync retries delays");
            mArraySyncRetryErrorCode = new int[] { 8231, 8226 };
        } finally {
            if (mArraySyncRetryErrorCode == null) {
                mArraySyncRetryErrorCode = new int[] { 8231, 8226 };
            }
        }

		// Register for receiving sync events, retry alarm and 3g activation intents
		IntentFilter filter = new IntentFilter("com.dalvato.sync.client.phonebackup.syncterminated");
		// One receiver handles the sync events, the abort request, the retry alarm and 3G
		// activation.
		filter.addAction("com.dalvato.sync.client.phonebackup.synccannotstart");
                filter.addAction("com.dalvato.sync.client.phonebackup.syncstarted");
		filter.addAction(ACTION_SYNC_ABORT_RETRY);
		filter.addAction(ACTION_RETRY_ALARM);
        filter.addAction("com.dalvato.service.phonebackup.3gnetworkactivated");
		// Register intent
		Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, filter);

		// Get wake lock
		PowerManager mgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running while the screen may be off. Because it is not
		// reference-counted, the several release points cannot unbalance it.
		mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
		mWakeLock.setReferenceCounted(false);

		// Get alarm manager service
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// Alarm pending intent
		mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, 
				new Intent(ACTION_RETRY_ALARM), 0);

		// Called last, because re-arming a persisted retry needs the alarm manager, pending intent
		// and delays set just above.
		setRetry();

	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	@Override
	public Object onBind(Object a_Intent) {
		return null;
	}

	/**
	 * Set a retry from the saved retry time (if any).
	 */
	private void setRetry() {
		// Re-arms a retry saved before a restart. A time of -1, or any non-positive value, means
		// none. If the saved time is 40 minutes ahead, the alarm is set for that time. If it is 10
		// minutes ahead or already past, scheduleRetry computes a fresh delay from the current
		// retry count.
		long currentTime = System.currentTimeMillis();
		if (mAlarmSet) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG + "retry yet set : dont set another one");
			}
		} else {
			long retryTime = getRetryTime();

			if (retryTime > 0) {
				// Is the retry time passed or close ?
				if (retryTime - currentTime < INTERVAL_FIFTEEN_MINUTES) {

					// The retry time is less than 15 minutes away :
					//  schedule a new retry from now
					//  with the same retry count
					scheduleRetry();

				} else {
					if (AppConfig.DEBUG) {
						Log.v("PHONEBACKUP_SRV", TAG + "scheduleRetry in " + ((retryTime - currentTime) / 1000 / 60) + " minutes");
					}
					// Set alarm
					mAlarmManager.set(AlarmManager.RTC_WAKEUP, retryTime, mIntent);
					mAlarmSet = true;
				}
			}
		}
	}

	/**
	 * Schedule a retry.
	 */
	public void scheduleRetry() {
		// getRetryDelay returns seconds, so this multiplies by 1000 to get milliseconds. With the
		// defaults and count 2, the delay is 60 × 60 × 1000 = 3,600,000 ms. Time and count are
		// persisted before the alarm is armed, so setRetry can recover them after a restart. The
		// mAlarmSet guard keeps at most one alarm pending.
		if (mAlarmSet) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG + "retry yet set : dont set another one");
			}
		} else {
			// Get retry delay
			long retryDelay = getRetryDelay() * 1000L;
			// Get retry time
			long retryTime = System.currentTimeMillis() + retryDelay;

			// Save retry time
			saveRetryTime(retryTime);
			// Save retry count
			saveRetryCount(mRetryCount);

			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG + "scheduleRetry in " + ((retryDelay / 1000) / 60) + " minutes");
			}
			// Set alarm
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, retryTime, mIntent);
			mAlarmSet = true;
		}
	}

	/**
	 * Close retry.
	 */
	public void close() {
		// Also runs from onDestroy. mContext and mWakeLock must already be set by onCreate.
		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "close");
		}
		if (mWakeLock.isHeld()) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
			}
			mWakeLock.release();
		}
		cancelAlarm();
		mContext.unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Cancel a scheduled retry.
	 */
	private void cancelAlarm() {
		// The pending intent always uses the same request code and action. Cancelling it removes
		// the single retry alarm, but only when this instance recorded arming it.
		if (mAlarmSet) {
			mAlarmManager.cancel(mIntent);
			mAlarmSet = false;
		}
	}

	/**
	 * Get retry delay.
	 * 
	 * @return Retry delay in seconds.
	 */
	private int getRetryDelay() {
		int retryDelay;
		// Counts past the end of the array reuse the last entry. For example, count 7 with the
		// defaults gives 1440 minutes, returned as 86400 seconds.
		if (mRetryCount >= mRetryDelays.length) {
			retryDelay = mRetryDelays[mRetryDelays.length - 1];
		} else {
			retryDelay = mRetryDelays[mRetryCount];
		}

		return retryDelay * 60;
	}

	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	public List getDatabaseComponents() {
		return null;
	}

	@Override
	public boolean isStarted() {
		return true;
	}

	@Override
	public void onStart(Object a_params) {
	}

	/**
	 * Save dbs to sync during a retry.
	 * 
	 * @param a_Dbs Databases to sync
	 */
	protected void saveRetryDbs(int[] a_Dbs) {
		// Joins the values with ';'; for example, {3,5} is stored as "3;5" and an empty array as
		// "".
		StringBuilder dbs = new StringBuilder();
		for (int i = 0; i < a_Dbs.length; i++) {
			if (i > 0) dbs.append(SEPARATOR);
			dbs.append(String.valueOf(a_Dbs[i]));
		}
		PreferencesManager.setString(mContext, PreferencesManager.PREFS_SRV_NAME, "retrydbs", dbs.toString());
	}

	/**
	 * Get dbs to sync during a retry.
	 * 
	 * @return Databases to sync
	 */
	private int[] getRetryDbs() {
		// Reverses saveRetryDbs. A missing or empty stored value returns null instead of an empty
		// array.
		String dbsList = PreferencesManager.getString(mContext, PreferencesManager.PREFS_SRV_NAME, "retrydbs", null);
		int dbs[] = null;
		if (dbsList != null && dbsList.length() > 0) {
			String dbsArray[] = dbsList.split(SEPARATOR);
			if (dbsArray != null && dbsArray.length > 0) {
				dbs = new int[dbsArray.length];
				for (int i = 0; i < dbsArray.length; i++) {
					dbs[i] = Integer.parseInt(dbsArray[i]);
				}
			}
		}
		return dbs;
	}

	/**
	 * Save sync modes to use during a retry.
	 * 
	 * @param a_Modes Sync modes
	 */
	protected void saveRetryModes(int[] a_Modes) {
		StringBuilder modes = new StringBuilder();
		for (int i = 0; i < a_Modes.length; i++) {
			if (i > 0) modes.append(SEPARATOR);
			modes.append(String.valueOf(a_Modes[i]));
		}
		PreferencesManager.setString(mContext, PreferencesManager.PREFS_SRV_NAME, "retrymodes", modes.toString());
	}

	/**
	 * Get sync modes to use during a retry.
	 * 
	 * @return Sync modes
	 */
	private int[] getRetryModes() {
		// Reverses saveRetryModes. A missing or empty stored value returns null.
		String modesList = PreferencesManager.getString(mContext, PreferencesManager.PREFS_SRV_NAME, "retrymodes", null);
		int modes[] = null;
		if (modesList != null && modesList.length() > 0) {
			String modesArray[] = modesList.split(SEPARATOR);
			if (modesArray != null && modesArray.length > 0) {
				modes = new int[modesArray.length];
				for (int i = 0; i < modesArray.length; i++) {
					modes[i] = Integer.parseInt(modesArray[i]);
				}
			}
		}
		return modes;
	}

	/**
	 * Save retry time.
	 * 
	 * @param a_retryTime Retry time.
	 */
	protected void saveRetryTime(long a_retryTime) {
		PreferencesManager.setLong(mContext, PreferencesManager.PREFS_SRV_NAME, "retrytime", a_retryTime);
	}

	/**
	 * Get the retry time.
	 * 
	 * @return The retry time.
	 */
	protected long getRetryTime() {
		// If "retrytime" was stored under a different type, the lookup throws ClassCastException.
		// The stored value is then reset to -1 and -1 is returned, meaning no pending retry.
		long result = -1;
		try {
			result = PreferencesManager.getLong(mContext, PreferencesManager.PREFS_SRV_NAME, "retrytime", -1);
		} catch (ClassCastException e) {
			saveRetryTime(-1);
		}
		return result;
	}
	
	/**
	 * Save retry count.
	 * 
	 * @param a_Count Retry count.
	 */
	protected void saveRetryCount(int a_Count) {
		PreferencesManager.setInt(mContext, PreferencesManager.PREFS_SRV_NAME, "retrycount", a_Count);
	}

	/**
	 * Get current retry count.
	 * 
	 * @return The retry count.
	 */
	protected int getRetryCount() {
		// Defaults to 0 when nothing is stored, so a fresh install starts with the first delay.
		return PreferencesManager.getInt(mContext, PreferencesManager.PREFS_SRV_NAME, "retrycount", 0);
	}

	/**
	 * Launch retry sync action .
	 */
	protected void launchRetryAction() {
		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "launchRetryAction");
		}
		// The databases and modes come from preferences and are null if nothing was saved.
		// "resume" and "retrysync" are set to true for every retry launch.
		Intent launchSync = new Intent("com.dalvato.sync.client.phonebackup.startsync");
		launchSync.putExtra("synccmd", 1);
		launchSync.putExtra("databases", getRetryDbs());
		launchSync.putExtra("syncmodes", getRetryModes());
		launchSync.putExtra("resume", true);
		launchSync.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
		launchSync.putExtra("synctype", 1);
		launchSync.putExtra("retrysync", true);
		launchSync.putExtra("stopifnochange", false);
		// Start sync
		mContext.sendBroadcast(launchSync);
	}
	
	/**
	 * Check if the code passed as argument is among the trigger codes for retries mechanism
	 * 	 
	 * @param a_iRetCode sync error code that caused the end of the last sync 
	 * @return true if the code is among trigger codes, false otherwise 
	 */
	private boolean errorFound(int a_iRetCode) {
		if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "bErrorFound a_iRetCode " + a_iRetCode);
        }
		
	    // Linear scan that stops at the first match; an empty code array would match nothing.
	    boolean bFound = false;
		int i=0;
		while( i < mArraySyncRetryErrorCode.length )
		{
		    if (AppConfig.DEBUG) {
	            Log.d("PHONEBACKUP_SRV", TAG + "bErrorFound mArraySyncRetryErrorCode "+ mArraySyncRetryErrorCode[i]);
	        }
		    if( a_iRetCode == mArraySyncRetryErrorCode[i] ){
		    	bFound = true;
		    	break;
		    }
		    i++;
		}
		   
	    return bFound;
	}
}
