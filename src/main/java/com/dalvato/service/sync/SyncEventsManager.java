/*
 * Starts event-database syncs through the sync client's startsync broadcast when change-triggered
 * backup covers that database. It extends BEventsManager and acts as its own INewEvent handler; of
 * those callbacks only updateUI does anything. An inner ActivationObserver flips mActivated on
 * schedule, set-observer and suspend broadcasts, which the static helpers send. updateUI sends a
 * sync request only while that flag is set. onCreate registers the receiver after reading
 * parameters, and onDestroy unregisters it before handing off to the base class.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.event.BEventsManager;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

import java.util.Map;

public class SyncEventsManager extends BEventsManager implements BEventsManager.INewEvent {
	// Public members
	public static final String PREFS_NAME = SyncEventsManager.class.getName();
	/**
	 * If set, a sync is started as soon as the observer is set.
	 */
	public static final String PARAM_START_SYNC = "startsync";
	public static final String ACTION_SET_SCHEDULE = "com.dalvato.SyncEventsManager.phonebackup.SyncEventsManager.setschedule";

	// Internal members
	private static final String TAG = SyncEventsManager.class.getName()
			+ " - ";
	/**
	 * Read from the "SyncSmsMode2Way" parameter; any value other than "true", ignoring case,
	 * selects the second branch of updateUI.
	 */
	private boolean mSyncSmsMode2Way;
	/**
	 * Written by ActivationObserver and read by updateUI; while false, updateUI sends nothing.
	 */
	private boolean mActivated;
	/**
	 * @see ActivationObserver
	 */
	private IntentFilter mIntentFilter;
	
	private static final String ACTION_SET_OBSERVER = "com.dalvato.SyncEventsManager.phonebackup.setSmsObsever";
	private static final String ACTION_SUSPEND_OBSERVER = "com.dalvato.SyncEventsManager.phonebackup.suspendSmsObsever";
	/**
	 * If sms observer have to be activate this receiver is used to change state. <br>
	 * This receiver catch:<br>
	 * Sent intent ACTION_SET_OBSERVER<br>
	 * Sent intent ACTION_SUSPEND_OBSERVER<br>
	 * Register on sync schedule change
	 */
	public class ActivationObserver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context a_Context,
				final Intent a_Intent) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG + "ActivationObserver::onReceive "
						+ a_Intent.getAction());
			}
			// Schedule and set-observer both recompute from preferences, so setting the observer
			// cannot activate it when preferences rule it out. Suspend forces false until the next
			// schedule or set broadcast.
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_SCHEDULE)) {
				mActivated = haveToObserverEventDB();
			} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_OBSERVER)) {
				mActivated = haveToObserverEventDB();

				// With the startsync extra, a sync is requested at once through updateUI, which
				// still requires mActivated to be true.
				if (a_Intent.getBooleanExtra(PARAM_START_SYNC, false)) {
					updateUI();
				}
			} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SUSPEND_OBSERVER)) {
				mActivated = false;
			}
		}
	}
	
	/**
	 * @see ActivationObserver
	 */
	private ActivationObserver mObserver;

	@Override
	public BEventsManager.INewEvent getManageNewEvent() {
		// Returning itself routes the base manager's new-event callbacks to the methods below.
		return this;
	}

	@Override
	public void onCreate(final IServiceManager serviceManager,
			final ServiceParserConfig.TServiceParameters configParams, final Map shareObjects) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "onCreate");
		}
		// Base setup runs before the inherited mContext is used below to register the receiver.
		super.onCreate(serviceManager, configParams, shareObjects);

		// ----------------------------------------------------
		// PARAMETERS
		mSyncSmsMode2Way = "true".equalsIgnoreCase(configParams
				.get("SyncSmsMode2Way"));

		// ----------------------------------------------------
		// Active when the backup is done at changes and SMS are among the databases
		mActivated = haveToObserverEventDB();
		// mActivated already holds the preference state here, so updateUI works before any
		// broadcast arrives; the receiver then keeps it current.
		mObserver = new ActivationObserver();
		mIntentFilter = new IntentFilter(ACTION_SET_SCHEDULE);
		mIntentFilter.addAction(ACTION_SET_OBSERVER);
		mIntentFilter.addAction(ACTION_SUSPEND_OBSERVER);
		Utils.registerReceiverNotExported(mContext, mObserver, mIntentFilter);
	}

	@Override
	public void onDestroy() {
		// The null check and reset make a repeated onDestroy skip unregisterReceiver.
		if (mObserver != null) {
			mContext.unregisterReceiver(mObserver);
			mObserver = null;
		}
		super.onDestroy();
	}

	/**
	 * @return true if sync is set on changes for SMS.
	 */
	protected boolean haveToObserverEventDB() {
		int iBackupMode = PreferencesManager.getInt(mContext,
				PreferencesManager.PREFS_NAME, "backupmode", 1);
		int iDbsAtChanges = PreferencesManager.getInt(mContext,
				PreferencesManager.PREFS_NAME, "dbsatchanges", -1);// ALL DB
		// Same rule as the contact auto-sync check but testing bit 0x40; the -1 default counts as
		// all databases. For example, a mask of 0x42 passes and 0x02 fails.
		return ((iBackupMode == 5)
				&& ((iDbsAtChanges == -1) || ((iDbsAtChanges & 0x40) > 0)));
	}

	public static void setObserver(final Context a_Context,
			final boolean a_bStartSync) {
		a_Context
				.sendBroadcast(new Intent(ACTION_SET_OBSERVER).putExtra(
						PARAM_START_SYNC, a_bStartSync));
	}

	public static void setObserver(final Context a_Context) {
		a_Context.sendBroadcast(new Intent(ACTION_SET_OBSERVER));
	}

	public static void unsetObserver(final Context a_Context) {
		a_Context.sendBroadcast(new Intent(ACTION_SUSPEND_OBSERVER));
	}

	@Override
	public void onImportStart(final int dbSize) {
		// not used
	}

	@Override
	public void onImportInbox(final int countInbox) {
		// not used
	}

	@Override
	public void onImportSent(final int countSent) {
		// not used
	}

	@Override
	public void onImportStep() {
		// not used
	}

	@Override
	public void manageIncomingProcess(final ContactHandle contactIds,
			final String msisdn) {
		// not used
	}

	@Override
	public void increaseNumberofConversation(final ContactHandle contactIds) {
		// not used
	}
	
	@Override
	public void onProgress(final int a_iTotal) {
		// Not used
	}

	@Override
	public String getPreferredName() {
		return PREFS_NAME;
	}

	@Override
	public void updateUI() {		
		if (mActivated == true) {
			if (mSyncSmsMode2Way == true) {
				// Two-way branch: database 64 with mode 200 and retry disabled, with no resume or
				// roaming extras.
				Intent oIntent = new Intent("com.dalvato.sync.client.phonebackup.startsync");
				oIntent.putExtra("synccmd", 1);
				oIntent.putExtra("databases", new int[] { 64, });
				oIntent.putExtra("syncmodes", new int[] { 200, });
				oIntent.putExtra("synctype", 2);
				oIntent.putExtra("retryallowed", false);
				mContext.sendBroadcast(oIntent);
			} else {
				// Other branch: database 64 with mode 202, resume on, roaming from the "roaming"
				// preference (default false), and stopifnochange false.
				Intent oIntent = new Intent("com.dalvato.sync.client.phonebackup.startsync");
				oIntent.putExtra("synccmd", 1);
				oIntent.putExtra("databases", new int[] { 64, });
				oIntent.putExtra("syncmodes", new int[] { 202, });
				oIntent.putExtra("resume", true);
				oIntent.putExtra("roaming",
						PreferencesManager.getBoolean(mContext,
								PreferencesManager.PREFS_NAME,
								"roaming", false));
				oIntent.putExtra("synctype", 2);
				oIntent.putExtra("stopifnochange", false);
				mContext.sendBroadcast(oIntent);
			}
		}
	}
}
