/*
 * Runs a one-time sequence of setup steps in response to broadcasts about SIM readiness, network
 * activation and launch requests. A LAUNCH_MODE broadcast is handled on a worker thread. That
 * thread reads four boolean extras into pending flags and calls treatNextStep. treatNextStep runs
 * the first pending step and clears its flag. The steps that run in the background (contact
 * deletion, and SIM import via ImportEnd) post NEXT_STEP to mStepHandler, which calls
 * treatNextStep again and continues the chain. onCreate must run first, because it sets the
 * context, registers the receiver and creates the contact access. When the network is down, one
 * follow-up broadcast action is held back until the next network-activated broadcast.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.DeviceService;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.UIImportBroadcastReceiver;
import com.dalvato.tools.Utils;

import java.util.List;
import java.util.Map;

/**
 * Manages first use after a configuration of settings
 */
public class SyncFirstUseManager extends BAbstractServiceComponent implements
		BImportAbstract.IImportUIListener {

	/**
	 * Prefix added to every log message of this component.
	 */
	private static final String TAG = "SyncFirstUseManager - ";

	/**
	 * Action to disable auto sync
	 */
	public static final String MODE_DISABLE_AUTO_SYNC = "disableautosync";
	/**
	 * Action to delete contacts
	 */
	public static final String MODE_DELETE_CONTACTS = "deletecontacts";
	/**
	 * Action to copy SIM contacts
	 */
	public static final String MODE_SIM_IMPORT = "simimport";
	/**
	 * Action to start a sync
	 */
	public static final String MODE_LAUNCH_SYNC = "launchsync";

	/**
	 * Intent used to launch this component
	 */
	public static final String ACTION_LAUNCH_MODE = "com.dalvato.SyncFirstUseManager.phonebackup.LAUNCH_MODE";
	/**
	 * Intent used to launch this component if it is the first use
	 */
	public static final String ACTION_SYNC_FIRST_USE = "com.dalvato.SyncFirstUseManager.phonebackup.SYNC_FIRST_USE";

	/**
	 * Context
	 */
	private Context mContext;

	/** Message asking for the next step */
	protected static final int NEXT_STEP = 1;

	/**
	 * Pending-step flags. They are set from the launch intent, and treatNextStep clears each one
	 * when it handles that step, in the order delete, SIM copy, disable auto sync, start sync.
	 */
	private boolean mDisableAutoSync = false;
	private boolean mDeleteContacts = false;
	private boolean mSimCopy = false;
	private boolean mStartSync = false;

	/**
	 * Broadcast receiver.
	 * 
	 * Receives the SIM ready, network activated and launch mode broadcasts
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context a_Context, final Intent a_Intent) {

			// The action checks ignore case, except for the network-activated check, which uses
			// equals.
			if (a_Intent.getAction().equalsIgnoreCase(
					"com.dalvato.service.phonebackup.simready")) {

				if (AppConfig.DEBUG) {
					Log.i("PHONEBACKUP_SRV",
							TAG + "onReceive ACTION_SIM_READY_RESULT");
				}

				// isFirstUse reads true when the preference has never been written.
				if (isFirstUse()) {
					if (AppConfig.DEBUG) {
						Log.i("PHONEBACKUP_SRV", TAG + "onReceive - First use");
					}
					// On first use, the SIM-swap state is cleared in both the UI preferences and
					// PhoneStateManager before the app status is requested.
					resetSimSwap(mContext);

					if (isConnected()) {
						mContext
								.sendBroadcast(new Intent(
										"com.dalvato.syncappstatusmanager.phonebackup.actiongetappstatus"));
					} else {
						// Only one deferred action is kept, so a later SIM-ready event replaces
						// one that is still pending.
						mActionToDoWhenConnected = "com.dalvato.syncappstatusmanager.phonebackup.actiongetappstatus";
					}
				} else {
					// A simready broadcast without the "simswap" extra is treated as a swap,
					// because the default is true.
					if (a_Intent.getBooleanExtra("simswap", true)) {
						if (AppConfig.DEBUG) {
							Log.i("PHONEBACKUP_SRV", TAG
									+ "onReceive - Sim swap");
						}
						SyncManager.cleanService(mContext);

						if (isConnected()) {
							mContext
									.sendBroadcast(new Intent(
											"com.dalvato.syncupappstatusmanager.phonebackup.actionresetandgetappstatus"));
						} else {
							mActionToDoWhenConnected = "com.dalvato.syncupappstatusmanager.phonebackup.actionresetandgetappstatus";
						}
					}
				}
			} else if (a_Intent.getAction().equals(
					"com.dalvato.service.phonebackup.3gnetworkactivated")) {
				// Null means nothing was deferred; clearing the field after sending means the
				// action is sent only once.
				if (mActionToDoWhenConnected != null) {
					// send and reset the action to do now that we are connected
					if (AppConfig.DEBUG) {
						Log.i("PHONEBACKUP_SRV", TAG
								+ "Connected => sending action "
								+ mActionToDoWhenConnected);
					}
					mContext.sendBroadcast(new Intent(mActionToDoWhenConnected));
					mActionToDoWhenConnected = null;
				}
			} else if (a_Intent.getAction().equalsIgnoreCase(
					"com.dalvato.SyncFirstUseManager.phonebackup.LAUNCH_MODE")) {

				if (AppConfig.DEBUG) {
					Log
							.i("PHONEBACKUP_SRV", TAG
									+ "onReceive ACTION_LAUNCH_MODE");
				}

				final Intent intent = a_Intent;
				// Runs off the receiver callback, so the first treatNextStep call happens on this
				// worker thread, while later calls come through mStepHandler.
				final Thread treatFirstUse = new Thread() {
					@Override
					public void run() {

						final TVoxSyncAccount oSyncAccount = TVoxSyncAccount
								.getDefault(mContext, 1);

						// Without a default account, mAccount keeps its previous value and
						// deletion is never scheduled, even when it was requested.
						if (oSyncAccount != null) {
							mAccount = ContactAccountFactory.createEmpty();
							mAccount.name = oSyncAccount.Username;
							mAccount.type = oSyncAccount.Label;
							if (intent.getBooleanExtra(MODE_DELETE_CONTACTS,
									false)) {
								// Deletion is scheduled only if the account holds contacts; for
								// example, a count of 0 gives false and the step is skipped.
								mDeleteContacts = (mContactAccess.getCount(mAccount) > 0);
							}
						}

						// These three flags are read whether or not an account exists, and extras
						// that are missing read as false.
						mDisableAutoSync = intent.getBooleanExtra(
								MODE_DISABLE_AUTO_SYNC, false);

						mSimCopy = intent.getBooleanExtra(MODE_SIM_IMPORT,
								false);

						mStartSync = intent
								.getBooleanExtra(MODE_LAUNCH_SYNC, false);
						treatNextStep();
					}

				};
				treatFirstUse.start();

			} else if (a_Intent.getAction().equalsIgnoreCase(
					"com.dalvato.SyncFirstUseManager.phonebackup.SYNC_FIRST_USE")) {

				if (AppConfig.DEBUG) {
					Log
							.i("PHONEBACKUP_SRV", TAG
									+ "onReceive ACTION_LAUNCH_MODE");
				}

				// Launch the modes
				mContext
						.sendBroadcast(new Intent(ACTION_LAUNCH_MODE));
			}
		}
	};

	/**
	 * Set only after registration, so close unregisters at most once.
	 */
	private boolean mRegistered;
	private ContactAccess mContactAccess;
	private ContactAccount mAccount;
	/**
	 * Broadcast action waiting for network activation; null when nothing is pending.
	 */
	private String mActionToDoWhenConnected;

	/**
	 * Created for each SIM copy, and closed in ImportEnd after the import finishes.
	 */
	private UIImportBroadcastReceiver mImportBroadcastReceiver = null;

	/**
	 * Constructor
	 */
	public SyncFirstUseManager() {
		// Nothing
	}

	/**
	 * Does nothing
	 * 
	 * @param a_OldVersion
	 *            Previous version
	 * @param a_NewVersion
	 *            New version
	 */
	public void onUpgrade(final int a_OldVersion, final int a_NewVersion) {
		// Nothing
	}

	/**
	 * Registers the broadcast receiver and creates the contact access
	 * 
	 * @param a_ServiceManager
	 *            Instance of the interface with SErviceManager
	 * @param a_ConfigParams
	 *            Config params
	 * @param a_ShareObjects
	 *            Other share objects
	 */
	public void onCreate(final IServiceManager a_ServiceManager,
			final ServiceParserConfig.TServiceParameters a_ConfigParams,
			final Map a_ShareObjects) {

		// Every other method uses this context, so none of them work before onCreate.
		mContext = (Context) a_ServiceManager.getContext();

		IntentFilter filter = new IntentFilter(
				"com.dalvato.service.phonebackup.simready");
		filter
				.addAction("com.dalvato.service.phonebackup.3gnetworkactivated");
		filter.addAction(ACTION_LAUNCH_MODE);
		filter.addAction(ACTION_SYNC_FIRST_USE);

		Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, filter);
		mRegistered = true;
		// PhoneStateManager, created before, sent the SIM's state while none listened: ask again
		PhoneStateManager.getSimSwap(mContext);

		// Used by the launch worker thread to count contacts and by deleteContacts to remove them.
		mContactAccess = ContactAccessFactory.create(mContext);
	}

	/**
	 * util function Called by onDestroy to close
	 */
	public void close() {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBACKUP_SRV", TAG + "close");
		}
		// Guards against unregistering a receiver that is not registered, so repeated calls are
		// harmless.
		if (mRegistered) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
	}

	/**
	 * Unregisters the broadcast receiver
	 */
	public void onDestroy() {
		close();
	}

	/**
	 * onBind Function for service technology only
	 * 
	 * @param a_Intent
	 *            Intent used to bind
	 * @return Returns <tt>null</tt>
	 */
	public Object onBind(final Object a_Intent) {
		return null;
	}

	/**
	 * Tells that this object is started @see
	 * com.dalvato.service.BAbstractServiceComponent#isStarted()
	 */
	public boolean isStarted() {
		// Always reports started; no start state is tracked.
		return true;
	}

	/**
	 * Does nothing
	 */
	public void onStart(final Object obj) {
	}

	/**
	 * Nothing @see
	 * com.dalvato.service.BAbstractServiceComponent#getDatabaseComponents()
	 */
	public List getDatabaseComponents() {
		return null;
	}

	/**
	 * Treats the next step have to be processed
	 */
	protected final Handler mStepHandler = new Handler() {
		// The no-argument Handler is bound to the looper of the thread that builds this component;
		// messages other than NEXT_STEP are ignored.
		public void handleMessage(final Message a_Msg) {

			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "handleMessage");
			}

			if (a_Msg.what == NEXT_STEP) {
				treatNextStep();
			}
		}
	};

	/**
	 * Processes the next pending first use step
	 */
	private void treatNextStep() {
		// Each call handles one step. Deletion and SIM copy return at once and cause the next call
		// by posting NEXT_STEP. Disabling auto sync and starting sync do not post anything. So
		// once auto sync is disabled, a pending start-sync flag stays set without running. For
		// example, with delete and sync both requested, the first call starts the deletion thread
		// and the sync runs on the following NEXT_STEP.
		if (mDeleteContacts) {
			mDeleteContacts = false;
			deleteContacts();
		} else if (mSimCopy) {
			mSimCopy = false;
			copySimContacts();
		} else if (mDisableAutoSync) {
			// Disabling auto sync also ends first use, so a later start-sync request takes the
			// branch that is not first use.
			unsetFirstUse();
			SyncManager.hideNotification(mContext, true);
			SyncManager.enableAutoSync(mContext, false, false);
			mDisableAutoSync = false;
		} else if (mStartSync) {
			mStartSync = false;

			// start sync
			if (!isFirstUse()) {
				// Outside first use, the app is marked syncable before the sync is requested.
				SyncManager.enableSyncable(mContext, true);

				SyncManager.hideNotification(mContext, true);
				startSync();
			} else {
				// On first use, sync starts only for an existing, syncable account; otherwise
				// nothing happens and firstLaunch stays true.
				if (mAccount != null && mAccount.isSyncable()) {

					unsetFirstUse();

					SyncManager.hideNotification(mContext, true);
					startSync();
				}
			}
		}
	}

	/**
	 * Delete contacts This delete contact is in a background task
	 */
	private void deleteContacts() {
		// Do the deletion in a separate thread
		Thread deleteThreat = new Thread() {
			@Override
			public void run() {
				if (AppConfig.DEBUG) {
					Log
							.d("PHONEBACKUP_SRV", TAG
									+ "deleteContacts - doInBackground");
				}
				// NEXT_STEP is posted only after deletion returns, so the next step runs after the
				// contacts are gone.
				mContactAccess.deleteAllContacts(mAccount);

				final Message msg = new Message();
				msg.what = NEXT_STEP;
				mStepHandler.sendMessage(msg);

				if (AppConfig.DEBUG) {
					Log
							.d("PHONEBACKUP_SRV", TAG
									+ "deleteContacts - /doInBackground");
				}
			}
		};
		deleteThreat.start();
	}

	/**
	 * Copy contacts from the SIM card
	 */
	private void copySimContacts() {
		// This component is passed as the import listener so that ImportEnd can continue the step
		// chain; the import itself runs in the service started by name.
		mImportBroadcastReceiver = new UIImportBroadcastReceiver(mContext, this);

		DeviceService.startService(mContext, "SimManager", null);
	}

	/**
	 * Reads preferences to know it it is the first use
	 * 
	 * @return <tt>true</tt> if it is the first use
	 */
	private boolean isFirstUse() {
		// Missing preference defaults to true, so a fresh install counts as first use.
		return PreferencesManager.getBoolean(mContext,
				PreferencesManager.PREFS_NAME, "firstLaunch", true);
	}

	/**
	 * Saves preferences to know it is not the first use
	 */
	private void unsetFirstUse() {
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME,
				"firstLaunch", false);
	}

	/**
	 * Reset SIM swap
	 */
	public static void resetSimSwap(final Context a_Context) {
		// Clears the SIM-swap flag in the UI preference file and in PhoneStateManager's own state.
		PreferencesManager.setBoolean(a_Context,
				PreferencesManager.PREFS_UI_NAME, "SimSwap", false);

		PhoneStateManager.resetSimSwap(a_Context);
	}

	/** Init a start sync */
	private void startSync() {
		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "startSync");
		}
		// call sync core
		Intent syncIntent = new Intent(
				"com.dalvato.sync.client.phonebackup.startsync");
		syncIntent.putExtra("synccmd", 1);
		// The database list and sync modes come from resource arrays, so they are changed there
		// rather than here.
		syncIntent.putExtra("databases", mContext.getResources().getIntArray(
				R.array.databasesToSync));
		syncIntent.putExtra("syncmodes", mContext.getResources().getIntArray(
				R.array.databasesSyncSyncModes));
		syncIntent.putExtra("resume", true);
		// The roaming extra follows the current SyncManager roaming setting.
		syncIntent.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
		syncIntent.putExtra("synctype", 0);
		syncIntent.putExtra("retrysync", false);
		syncIntent.putExtra("stopifnochange", false);
		mContext.sendBroadcast(syncIntent);
	}

	/**
	 * Does nothing
	 * 
	 * @param a_Count
	 *            Text to show
	 */
	public void ImportsetText(final int a_Count) {
		// Nothing
	}

	/**
	 * Is called on end
	 * 
	 * @param a_Count
	 *            Total number of contact copied
	 */
	public void ImportEnd(final int a_Count) {
		// Posts NEXT_STEP before closing the import receiver, so the chain continues whatever
		// close does.
		final Message msg = new Message();
		msg.what = NEXT_STEP;
		mStepHandler.sendMessage(msg);

		mImportBroadcastReceiver.close();
	}

	/**
	 * Is called on contact import startup
	 * 
	 * @param a_Count
	 *            Total number of contact to import
	 */
	public void ImportsetCount(final int a_Count) {
		// Nothing
	}

	/**
	 * Is called with the current contact copied number on each step
	 * 
	 * @param a_Unit
	 *            Current number of contact copied
	 */
	public void ImportIncrementProgressBy(final int a_Unit) {
		// Nothing
	}

	/**
	 * Is called on contact import startup
	 * 
	 * @param a_Name
	 *            Not used
	 */
	public void ImportsetItemName(final String a_Name) {
		// Nothing
	}

	/**
	 * Is called at each new step
	 */
	public void ImportStep() {
		// Nothing
	}

	/**
	 * Tells whether the network is connected
	 */
	private boolean isConnected() {
		// Delegates to PhoneStateManager; this decides whether app-status broadcasts are sent now
		// or deferred.
		return PhoneStateManager.isNetworkConnected(mContext);
	}

	/**
	 * @return Returns <tt>null</tt>
	 */
	public ShareObject getShareObject() {
		// No shared object is exposed to other components.
		return null;
	}
}
