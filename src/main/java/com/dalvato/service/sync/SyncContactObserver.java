/*
 * Watches the device contact store and turns bursts of contact changes into an automatic sync
 * broadcast or a user prompt. ChangeContactObserver forwards every content change to
 * onContactContentChanged, which debounces through launchWithDelay and a background run that waits
 * in CHECK_INTERVAL steps. After the wait, run refreshes revisions and then either starts a sync
 * or defers to checkModificationNumber. A private broadcast receiver registers or drops the
 * content observer at run time; the static setObserver and unsetObserver helpers and schedule
 * changes drive it. onCreate must run first, because it captures the context and share objects
 * that every other method reads, and close undoes both registrations.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BScheduleManager;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

import java.util.List;
import java.util.Map;

public class SyncContactObserver extends BAbstractServiceComponent implements
		Runnable {
	// Income members
	protected Context mContext;
	/**
	 * Read from the "PromptAtChanges" service parameter; when true, reaching the change threshold
	 * sets a prompt preference instead of syncing.
	 */
	private boolean mPromptAtChange;
	private BScheduleManager.ScheduleShareObject mScheduleManager;
	private SyncManager.SyncShareObject mSyncManager;
	/**
	 * Optional share object; its presence alone makes hasToObserveContactDB true, and run
	 * refreshes its revisions after every debounced burst.
	 */
	private ContactRevisionManager.ContactRevisionShareObject mContactRevisionManager;

	// Internal members
	private static final String TAG = "SyncContactObserver - ";

	/**
	 * Non-null only while registered by registerContentObserver; unregisterContentObserver needs
	 * this same instance to detach it.
	 */
	private ChangeContactObserver mChangeObserver;

	private IntentFilter mIntentFilter;
	/**
	 * Guards close so the broadcast receiver is unregistered at most once.
	 */
	private boolean mRegistered;
	/**
	 * Stops a second ContentObserver from being registered when several set-observer broadcasts
	 * arrive.
	 */
	private boolean mObserverRegistered;
	/**
	 * Delay between two checks while the contacts keep changing.
	 */
	private static final int CHECK_INTERVAL = 5000;
	/**
	 * True while a check thread is pending; launchWithDelay then extends the wait instead of
	 * starting another thread, and run clears it at the end.
	 */
	private boolean mCheckDelay;
	/**
	 * Remaining number of CHECK_INTERVAL sleeps for the check thread; launchWithDelay keeps it
	 * between 1 and 2.
	 */
	private int mCptSyncAuto;
	private Thread mCheckThread;

	// Public members
	/**
	 * Options to start the auto sync.
	 */
	public static final String PARAM_START_SYNC = "startsync";

	private static final String ACTION_SET_OBSERVER = "com.dalvato.contact.phonebackup.setContactObserver";
	public static final String ACTION_SET_SCHEDULE = "com.dalvato.contact.phonebackup.setschedule";
	private static final String ACTION_SUSPEND_OBSERVER = "com.dalvato.contact.phonebackup.suspendContactObserver";

	/**
	 * A schedule change re-evaluates whether observing is still needed; set-observer registers and
	 * can start a sync at once; suspend detaches and clears the prompt preference. Actions are
	 * compared ignoring case.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_SCHEDULE)) {
				if (hasToObserveContactDB()) {
					registerContentObserver();
				} else {
					unregisterContentObserver();
				}
			} else if (a_Intent.getAction()
					.equalsIgnoreCase(ACTION_SET_OBSERVER)) {
				registerContentObserver();
				if (a_Intent.getBooleanExtra(PARAM_START_SYNC, false)) {
					startSync(a_Context);
				}
			} else if (a_Intent.getAction().equalsIgnoreCase(
					ACTION_SUSPEND_OBSERVER)) {
				unregisterContentObserver();
				setPromptUserForSync(false);
			}
		}
	};

	/**
	 * @return number of contact changes before the sync is launched or the
	 *         user is prompted
	 */
	protected int getChangesNumberBeforeAction() {
		return AppConfig.AFTER_N_CHANGES;
	}

	/**
	 * Indicate if the user should be prompted for sync<br>
	 * (Due to the huge number of changes)
	 * 
	 * @param a_Prompt
	 */
	protected void setPromptUserForSync(boolean a_Prompt) {
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME,
				"popupAfterNChanges", a_Prompt);
	}

	/**
	 * @return if the contact is synchronized each N changes or immediately.
	 */
	protected boolean isContactAutoSyncEnabled() {
		int iBackupMode = PreferencesManager.getInt(mContext,
				PreferencesManager.PREFS_NAME, "backupmode", 1);
		int iDbsAtChanges = PreferencesManager.getInt(mContext,
				PreferencesManager.PREFS_NAME, "dbsatchanges", -1);// ALL DB
		// Auto sync needs backup mode 5 and either the -1 default, meaning all databases, or bit
		// 0x2 in the database mask; for example a mask of 0x42 qualifies and 0x40 does not.
		return ((iBackupMode == 5)
				&& ((iDbsAtChanges == -1) || ((iDbsAtChanges & 0x2) > 0)));
	}

	/**
	 * The observer stays needed for revision tracking even when auto sync is off.
	 */
	protected boolean hasToObserveContactDB() {
		return ((mContactRevisionManager != null) || (isContactAutoSyncEnabled()));
	}

	protected void startSync(Context a_Context) {
		int aNotifSyncDatabases[] = mContext.getResources().getIntArray(
				R.array.databasesForContactAutoSync);
		int aNotifSyncModes[] = mContext.getResources().getIntArray(
				R.array.databasesContactAutoSyncSyncModes);

		// The fallback of one database 2 with mode 200 applies only when both resource arrays are
		// empty.
		if (aNotifSyncDatabases.length == 0 && aNotifSyncModes.length == 0) {
			if (AppConfig.DEBUG) {
				Log.w("PHONEBACKUP_SRV", TAG
						+ "launchAction, no array found for contact auto sync, using 2-way sync");
			}
			aNotifSyncModes = new int[] { 200 };
			aNotifSyncDatabases = new int[] { 2 };
		}

		// Launch synchronization
		Intent oIntent = new Intent("com.dalvato.sync.client.phonebackup.startsync");
		// The request goes out as a broadcast, so whichever component handles the startsync action
		// performs the sync; nothing here waits for it.
		oIntent.putExtra("synccmd", 1);
		oIntent.putExtra("databases", aNotifSyncDatabases);
		oIntent.putExtra("syncmodes", aNotifSyncModes);
		oIntent.putExtra("resume", true);
		oIntent.putExtra("roaming", SyncManager
				.syncWhileRoaming(mContext));
		oIntent.putExtra("synctype", 2);
		oIntent.putExtra("stopifnochange", true);
		oIntent.putExtra("retrysync", false);
		oIntent.putExtra("RestartSyncAtEnd", true);
		mContext.sendBroadcast(oIntent);
	}

	/**
	 * These static entry points reach the running component only through its broadcast receiver,
	 * so callers need just a Context; the overload without a flag never starts a sync.
	 */
	public static void setObserver(Context a_Context, boolean a_bStartSync) {
		a_Context.sendBroadcast(new Intent(ACTION_SET_OBSERVER).putExtra(
				PARAM_START_SYNC, a_bStartSync));
	}

	public static void setObserver(Context a_Context) {
		a_Context.sendBroadcast(new Intent(ACTION_SET_OBSERVER));
	}

	public static void unsetObserver(Context a_Context) {
		a_Context.sendBroadcast(new Intent(ACTION_SUSPEND_OBSERVER));
	}

	/**
	 * Debounce trace: a change at 0 s starts the thread with count 1, and a change at 3 s raises
	 * it to 2. The sleep ending at 5 s drops it to 1, and with no further changes the sleep ending
	 * at 10 s drops it to 0. Only then does the action run, so it lands 5 to 10 seconds after the
	 * last change.
	 */
	private void launchWithDelay() {
		if (mCheckDelay == true) {
			if (mCptSyncAuto < 2) {
				mCptSyncAuto++;
				if (AppConfig.DEBUG) {
					Log.v("PHONEBACKUP_SRV", TAG
							+ "launchWithDelay, add a delay");
				}
			}
		} else {
			mCptSyncAuto = 1;
			mCheckDelay = true;
			mCheckThread = new Thread(this);
			mCheckThread.start();
		}
	}

	@Override
	public void run() {
		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG
					+ "launchWithDelay.run, we wait for check, cptSyncAuto = "
					+ mCptSyncAuto);
		}
		// Interruptions are swallowed, so the loop ends only when the counter reaches zero.
		while (mCptSyncAuto > 0) {
			try {
				Thread.sleep(CHECK_INTERVAL);
			} catch (Exception e) {
			}
			mCptSyncAuto--;
			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG
						+ "launchWithDelay.run, cptSyncAuto = " + mCptSyncAuto);
			}
		}

		// Revisions are refreshed after every burst, even when auto sync is disabled.
		if (mContactRevisionManager != null) {
			mContactRevisionManager.updateRevisions();
		}

		if ((getChangesNumberBeforeAction() > 0) && isContactAutoSyncEnabled()) {
			// With a threshold of exactly 1 and no prompting, each burst leads straight to a sync
			// without asking SyncManager how many modifications are pending; the schedule manager
			// can still veto it.
			if ((getChangesNumberBeforeAction() == 1) && (!mPromptAtChange)) {
				if (mScheduleManager.getCanLaunchAction(mContext)) {
					startSync(mContext);
				}
			} else {
				checkModificationNumber();
			}
		}
		// Cleared at the end so the next change starts a fresh check thread.
		mCheckDelay = false;
		mCheckThread = null;
	}

	/**
	 * With a threshold of 10, nine pending modifications do nothing. At ten, prompting mode sets
	 * the preference and detaches the observer, so no further checks happen until a set-observer
	 * broadcast re-registers it. Otherwise a sync starts if the schedule manager allows it.
	 */
	private void checkModificationNumber() {
		int nMod = mSyncManager.getModificationNumber();
		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "getModificationNumber - return "
					+ nMod);
		}
		if (nMod >= getChangesNumberBeforeAction()) {
			if (mPromptAtChange) {
				if (AppConfig.VERBOSE) {
					Log.v("PHONEBACKUP_SRV", TAG
							+ "onReceive at least N changes");
				}
				setPromptUserForSync(true);
				unregisterContentObserver();
			} else {
				if (mScheduleManager.getCanLaunchAction(mContext)) {
					startSync(mContext);
				}
			}
		}
	}

	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	public Object onBind(Object intent) {
		return null;
	}

	@Override
	public void onCreate(IServiceManager serviceManager,
			ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects) {
		// ----------------------------------------------------
		// INSTANCE
		mContext = (Context) serviceManager.getContext();

		// ----------------------------------------------------
		// PARAMETERS
		if (configParams != null) {
			// Only the literal "true", ignoring case, enables prompting; an absent parameter or
			// null configParams leaves it false.
			mPromptAtChange = ("true".equalsIgnoreCase(configParams
					.get("PromptAtChanges")));
		}

		// ----------------------------------------------------
		// Manager to talk with
		mSyncManager = (SyncManager.SyncShareObject) a_ShareObjects
				.get("SyncShareObject");
		mScheduleManager = (BScheduleManager.ScheduleShareObject) a_ShareObjects
				.get("ScheduleShareObject");
		mContactRevisionManager = (ContactRevisionManager.ContactRevisionShareObject) a_ShareObjects
				.get("ContactRevisionShareObject");

		// ---------------------------------------------------
		// Listen command
		mIntentFilter = new IntentFilter(ACTION_SET_SCHEDULE);
		mIntentFilter.addAction(ACTION_SET_OBSERVER);
		mIntentFilter.addAction(ACTION_SUSPEND_OBSERVER);
		// The receiver is registered before the content observer, so schedule, set and suspend
		// broadcasts can toggle it from the start.
		Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, mIntentFilter);
		mRegistered = true;

		// This must follow the share-object lookups, because registration checks mSyncManager and
		// hasToObserveContactDB.
		registerContentObserver();

	}

	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
	}

	@Override
	public void onDestroy() {
		close();
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	@Override
	public boolean isStarted() {
		return true;
	}

	@Override
	public void onStart(Object params) {
	}

	private void registerContentObserver() {
		if (!mObserverRegistered) {
			// When the sync manager reports a native sync adapter, no content observer is ever
			// registered; unregisterContentObserver applies the same rule.
			if ((mSyncManager != null) && mSyncManager.isNatifSyncAdapter()) {
				if (AppConfig.DEBUG) {
					Log.d(
							"PHONEBACKUP_SRV",
							TAG
									+ "registerContentObserver no sens to do that for sync adadter");
				}
			} else {
				if (hasToObserveContactDB()) {
					mChangeObserver = new ChangeContactObserver(this, mContext);
					mChangeObserver.register(mContext);
					mObserverRegistered = true;
				}
			}
		}
	}

	private void unregisterContentObserver() {
		if ((mSyncManager != null) && mSyncManager.isNatifSyncAdapter()) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG
						+ "unregisterContentObserver no sens to do"
						+ " that for sync adadter");
			}
		} else {
			if (mObserverRegistered && (mChangeObserver != null)) {
				mContext.getContentResolver().unregisterContentObserver(
						mChangeObserver);
				mChangeObserver = null;
				mObserverRegistered = false;
			}
		}
	}

	/**
	 * Called from onDestroy; a second call does nothing further because both steps check their
	 * flags.
	 */
	public void close() {
		unregisterContentObserver();
		if (mRegistered) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
	}

	/**
	 * Each call only adjusts the debounce state; the real work happens later on the check thread.
	 */
	public void onContactContentChanged() {
		launchWithDelay();
	}

	public static class ChangeContactObserver extends ContentObserver {
		private static final String TAG = "ChangeContactObserver - ";

		private final SyncContactObserver mObserver;
		private final Uri mContactUri;

		public ChangeContactObserver(SyncContactObserver a_Observer,
				Context a_Context) {
			// The Handler binds to the looper of the constructing thread, so onChange is delivered
			// on that thread.
			super(new Handler());

			this.mObserver = a_Observer;

			// Make content URI for DB
			mContactUri = ContactAccessFactory.createEmpty().getUri();
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(final boolean selfChange) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP", TAG + "onChange = " + selfChange);
			}
			mObserver.onContactContentChanged();
		}

		/**
		 * Passing true also reports changes to URIs below the contact URI.
		 */
		public void register(final Context a_Context) {
			a_Context.getContentResolver().registerContentObserver(
					mContactUri, true, this);
		}
	}
}
