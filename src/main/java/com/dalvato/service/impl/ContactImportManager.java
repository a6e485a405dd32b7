package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactImport;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.DeviceService;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

import java.util.List;
import java.util.Map;

/**
 * The Contact Import Manager
 */
public class ContactImportManager extends BAbstractServiceComponent implements
		BImportAbstract.IImportListener {

	/**
	 * Trailing separator so log messages can be appended directly.
	 */
	private static final String TAG = "ContactImportManager - ";

	/**
	 * Component identifier
	 */
	public final static String NAME = "ContactImportManager";

	/**
	 * Messages prefix
	 */
	public final static String PREFIX = "com.dalvato.phonebackup.ContactImportManager.";

	/**
	 * Value of PRoCESS status not started
	 */
	public final static int PROCESS_STATUS_NOT_STARTED = 0;

	/**
	 * Value of PRoCESS status started
	 */
	public final static int PROCESS_STATUS_STARTED = 1;

	/**
	 * Value of PRoCESS status done
	 */
	public final static int PROCESS_STATUS_DONE = 2;

	/**
	 * ACTION Start import contact service
	 */
	public final static String ACTION_IMPORT_START = PREFIX + "action.importstart";

	/**
	 * ACTION to request the import status
	 */
	public final static String ACTION_IMPORT_STATUS = PREFIX + "action.importstatus";

	/**
	 * ACTION to cancel import
	 */
	public final static String ACTION_IMPORT_CANCEL = PREFIX + "action.importcancel";

	/**
	 * ACTION to destroy the service
	 */
	public final static String ACTION_IMPORT_STOP = PREFIX + "action.importclose";
	
	/**
	 * PARAM for silent mode
	 */
	public final static String PARAM_SILENT_MODE = PREFIX
			+ "msg.importsilentmode";

	/**
	 * PARAM for the first contact id of the import
	 */
	public final static String PARAM_PERSON_ID = PREFIX
			+ "msg.importpersonid";

	/**
	 * PARAM for remove the database via the import
	 */
	public final static String PARAM_REMOVE_DATABASE = PREFIX
			+ "msg.importremovedatabase";
	
	/**
	 * EXTRA to unregister or not the UI reciever
	 */
	public final static String 	EXTRA_UNREGISTERRECEIVER = PREFIX
			+ "msg.unregisterreciever";
	
	/**
	 * PARAM to launch import from which level
	 */
	public final static String PARAM_LAUNCH_IMPORT_PROCESS = PREFIX
			+ "msg.launchimportprocessat";
	
	/**
	 * PARAM for import filter
	 */
	public final static String PARAM_IMPORT_FILTER = PREFIX
			+ "msg.importfilter";
	
	/**
	 * PARAM to manage the status of the process
	 */
	public final static String PARAM_MANAGE_PROCESS_STATUS = PREFIX
	+ "msg.manageprocessstatus";
	
	/**
	 * CLASS PARAM Launch process do nothing
	 */
	public final static int LAUNCH_IMPORT_NO_LEVEL = -1;
	
	/**
	 * CLASS PARAM Launch process first level
	 */
	public final static int LAUNCH_IMPORT_FIRST_LEVEL = 1;
	
	/**
	 * CLASS PARAM Launch process second level
	 */
	public final static int LAUNCH_IMPORT_SECOND_LEVEL = 2;

	/**
	 * Cancel import
	 */
	private boolean mCanceled = false;
	
	/**
	 * Silent mode
	 */
	private boolean mbSilentMode = false;
	
	/**
	 * Param to start query of contact
	 */
	private long miFromPersonId = -1;
	
	/**
	 * Remaove / create the database
	 * true ==> create
	 * false==> not create
	 */
	private boolean mbRemoveDatabase = true;
	
	/**
	 * Manage (save/clear) PROCESS status
	 */
	private boolean mbManageProcessStatus = true;
	
	/**
	 * the context
	 */
	private Context mContext = null;
	
	/**
	 * true if start method done
	 */
	private boolean mbStarted = false;
	
	/**
	 * true unregister the reciever during the process
	 */
	private boolean mbUIUnRegisterReceiver = true;
	
	/**
	 * Boolean enabled for the receiver
	 */
	private boolean mbRegisteredReceiver = false;
	
	/**
	 * Import is running
	 */
	private boolean mbImportIsRunning = false;
	
	/**
	 * Level from which the import process is launched
	 */
	private int miLaunchImportProcessLevel = LAUNCH_IMPORT_NO_LEVEL;
	
	/**
	 * Import filter
	 */
	private int mImportFilter = 0;
	
	/**
	 * Import limit
	 */
	private int mImportLimit = -1;
	
	/**
	 * Initial import filter
	 */
	private int mInitialImportFilter = 0;
	
	/**
	 * the contactimport object
	 */
	private ContactImport mContactImport = null;
	
	/**
	 * The account
	 */
	private ContactAccount mContactAccount = null;
	
	/**
	 *  Send command to get the count of object
	 * @param a_Count the count
	 */
	public void sendCount(int a_Count) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "sendCount() count=" + a_Count);
		} // if
		Intent intent = new Intent("com.dalvato.phonebackup.UIImportBroadcastReceiver.action.sendcount");
		intent.putExtra("com.dalvato.phonebackup.UIImportBroadcastReceiver.msg.sendcount", a_Count);
		mContext.sendBroadcast(intent);
	} // sendCount
	
	/**
	 * Send command message that the process is ending
	 * we need to pass the total count for the log
	 * @param a_Count the count
	 */
	public void sendEnd(int a_Count) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "sendEnd() count=" + a_Count);
		} // if
		Intent intent = new Intent("com.dalvato.phonebackup.UIImportBroadcastReceiver.action.importend");
		intent.putExtra("com.dalvato.phonebackup.UIImportBroadcastReceiver.msg.sendcount", a_Count);
		// Tells the UI whether to unregister its receiver, as requested by the start intent.
		intent.putExtra("com.dalvato.phonebackup.UIImportBroadcastReceiver.msg.unregisterReciever", mbUIUnRegisterReceiver);
		mContext.sendBroadcast(intent);
	} // sendEnd
	
	/**
	 * Send command message that the process is ending
	 * we don't need to pass the total count it is equal zero for the log
	 */
	public void sendEnd() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "sendEnd()");
		} // if
		Intent intent = new Intent("com.dalvato.phonebackup.UIImportBroadcastReceiver.action.importend");
		// No count extra here, so the receiver falls back to its own default count.
		intent.putExtra("com.dalvato.phonebackup.UIImportBroadcastReceiver.msg.unregisterReciever", mbUIUnRegisterReceiver);
		mContext.sendBroadcast(intent);
	} // sendEnd
	
	/**
	 *  Send command to update the text
	 */
	public void sendText(int a_Res) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "sendText()");
		} // if
		// Silent mode suppresses text and progress updates only; count and end messages are always
		// sent.
		if (!mbSilentMode) {
			Intent intent = new Intent("com.dalvato.phonebackup.UIImportBroadcastReceiver.action.updatetext");
			intent.putExtra("com.dalvato.phonebackup.UIImportBroadcastReceiver.msg.updatetext", a_Res);
			mContext.sendBroadcast(intent);
		} // if
	} // sendText

	/**
	 * Item names are not broadcast.
	 */
	public void sendItemName(String itemName) {
	} // sendItemName
	
	/**
	 *  Send command to update the progress bar with the current value
	 */
	public void sendProgress(int a_Progress) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "sendProgress() progress=" + a_Progress);
		} // if
		if (!mbSilentMode) {
			Intent intent = new Intent(
					"com.dalvato.phonebackup.UIImportBroadcastReceiver.action.updateprogress");
			intent.putExtra("com.dalvato.phonebackup.UIImportBroadcastReceiver.msg.updateprogress",
					a_Progress);
			mContext.sendBroadcast(intent);
		} // if
	} // sendProgress

	/**
	 * register all the receivers
	 */
	private void registerBroadcast() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "registerBroadcast()");
		} // if
		
		IntentFilter filter = null;
		// Guard against registering the same receiver twice when open() is called again.
		if (!mbRegisteredReceiver) {
			filter = new IntentFilter(ACTION_IMPORT_START);
			filter.addAction(ACTION_IMPORT_CANCEL);
			filter.addAction(ACTION_IMPORT_STOP);
			filter.addAction(ACTION_IMPORT_STATUS);
			// The receiver-export flag exists from API 33; not exported keeps broadcasts from
			// other apps out.
			Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, filter);
			mbRegisteredReceiver = true;
		} // if
		
	} // registerBroadcast
	
	/**
	 * Unregister the boradcast receivers
	 */
	private void unregisterBroadcast() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "unregisterBroadcast()");
		} // if
		// Unregistering a receiver that is not registered throws IllegalArgumentException, hence
		// the flag check.
		if (mbRegisteredReceiver) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mbRegisteredReceiver = false;
		} // if
	} // unregisterBroadcast
	
	/**
	 * Broadcast receiver class
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_START)) {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBACKUP", TAG + "onReceive(): action import start");
				} // if
				mbSilentMode = a_Intent.getBooleanExtra(PARAM_SILENT_MODE, false);
				miFromPersonId = a_Intent.getLongExtra(PARAM_PERSON_ID, -1);
				mbRemoveDatabase = a_Intent.getBooleanExtra(PARAM_REMOVE_DATABASE, true);
				mbUIUnRegisterReceiver = a_Intent.getBooleanExtra(EXTRA_UNREGISTERRECEIVER, true);
				mbManageProcessStatus = a_Intent.getBooleanExtra(PARAM_MANAGE_PROCESS_STATUS, true);
				miLaunchImportProcessLevel = a_Intent.getIntExtra(PARAM_LAUNCH_IMPORT_PROCESS, -1);
				// A second-level launch restores the filter read in onCreate and sets the limit
				// back to -1, undoing any filter set earlier through getParams or a configured
				// limit.
				if (miLaunchImportProcessLevel == ContactImportManager.LAUNCH_IMPORT_SECOND_LEVEL) {
					mImportFilter = mInitialImportFilter;
					// -1 is also the limit's starting value.
					mImportLimit = -1;
				} // if
				// Later broadcasts and preference writes use the context that delivered the start
				// intent.
				mContext = a_Context;
				ContactImportManager.this.start();
			} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STATUS)) {
				// A status request can switch silent mode, then resends count and current progress
				// so a newly attached UI catches up.
				mbSilentMode = a_Intent.getBooleanExtra(PARAM_SILENT_MODE, false);
				if (mContactImport != null) {
					mContactImport.sendCount();
					mContactImport.sendCurrentProgress();
				} // if
				if (AppConfig.DEBUG) {
					Log.d("PHONEBACKUP", TAG + "onReceive(): action import already started ");
				} // if
			} // if
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_CANCEL)) {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBACKUP", TAG + "onReceive(): action import cancel");
				} // if
				ContactImportManager.this.cancel();
			} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STOP)) {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBACKUP", TAG + "onReceive(): action import close");
				} // if
				ContactImportManager.this.close();
			}
		} // onReceive(Context a_Context, Intent a_Intent)
	}; // mBroadcastReceiver

	@Override
	public Object onBind(Object a_Intent) {
		// unused
		return null;
	}

	/**
	 * Called when service is created
	 * 
	 * @param a_Manager
	 *            The service manager
	 * @param a_Parameters
	 *            the service parameters
	 * @param a_ShareParams
	 *            the service share parameters
	 */
	@SuppressWarnings("unchecked")
	public void onCreate(IServiceManager a_Manager,
			ServiceParserConfig.TServiceParameters a_Parameters, Map a_ShareParams) {
		mContext = (Context)a_Manager.getContext();
		mContactAccount = ContactAccountFactory.createDefaultAccount();
		if (a_Parameters != null){
			//Set Filter by the paramater
			String sFilter = a_Parameters.get("ImportContact");
			if (!TextUtils.isEmpty(sFilter)) {
				// Integer.parseInt throws NumberFormatException on a non-numeric value, which
				// fails onCreate.
				mImportFilter = Integer.parseInt(sFilter);
				// Kept apart from mImportFilter so a second-level launch can restore the
				// configured filter after getParams has overwritten it.
				mInitialImportFilter = mImportFilter;
			} // if
			sFilter = a_Parameters.get("ImportLimit");
			if (!TextUtils.isEmpty(sFilter)) {
				mImportLimit = Integer.parseInt(sFilter);
			} // if
		} // if
		// The filter passed here is the configured one; start() sets filter, limit and other
		// settings again before each run.
		mContactImport = new ContactImport(mContext, getThis(), mContactAccount, mImportFilter);
		// Status management is on by default here, so creation always resets the saved status.
		saveProcessStatus(ContactImportManager.PROCESS_STATUS_NOT_STARTED);
		if (AppConfig.DEBUG){
			Log.d("PHONEBACKUP_SRV", TAG + "Paramater of Import: ImportFilter=" + mImportFilter
					+ " mImportLimit = " + mImportLimit);
		}
	} // onCreate()
	
	@Override
	public boolean isStarted() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);
		} // if
		return mbStarted;
	} // isStarted()

	@Override
	public void onStart(Object a_Params) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG +"onStart");
		} // if
		open();
		// A null Bundle opens the component and registers the receiver but starts no import.
		if (getParams((Bundle)a_Params)) {
			start();
		} // boolean getParams()
	} // onStart()

	/**
	 * Called when the service is to be close
	 */
	public void onDestroy() {
		// Unregister first so no start or cancel broadcast arrives while closing.
		unregisterBroadcast();
		close();
	} // onDestroy()

	/**
	 * Open this component
	 */
	protected void open() {
		mbStarted = true;
		registerBroadcast();
	} // open()

	@SuppressWarnings("unchecked")
	public List getDatabaseComponents() {
		return null;
	} // getDatabaseComponents()

	@SuppressWarnings("unchecked")
	public void onUpgrade(int a_iOldDBVersion, int a_iNewDBVersion) {
	} // onUpgrade(int a_iOldVersion, int a_iNewVersion)

	private void start() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "startImport()");
		} // if
		// A start request while an import is running is only logged and ignored; the flag is
		// cleared at the end of the worker thread.
		if (mbImportIsRunning) {
			if (AppConfig.DEBUG) {
				Log.w("PHONEBACKUP", TAG + "import already started");
			} // if
		} // if
		else {
			mbImportIsRunning = true;
			// The import runs on its own thread so the receiver or onStart returns at once; the
			// settings are copied into mContactImport when the thread begins, not when start() is
			// called.
			Thread t = new Thread() {
				public void run() {
					saveProcessStatus(ContactImportManager.PROCESS_STATUS_NOT_STARTED);
					mContactImport.setFromPersonId(miFromPersonId);
					mContactImport.setImportFilter(mImportFilter);
					mContactImport.setImportLimit(mImportLimit);
					mContactImport.setRemoveDatabase(mbRemoveDatabase);
					// With an empty default account nothing is imported, but DONE is still saved
					// and an end message sent so the UI leaves its waiting state.
					if (!mContactAccount.isEmpty()) {
						init();
						startImport(mContactImport);
					} // if
					else {
						if (AppConfig.DEBUG) {
							Log.w("PHONEBACKUP", TAG
									+ "startImport() empty default account, so no import");
						} // if
						saveProcessStatus(ContactImportManager.PROCESS_STATUS_DONE);
						// Re-enable status saving after the DONE write, so the next run persists
						// its status again even if its start intent turned saving off.
						mbManageProcessStatus = true;
						mContactImport.sendEnd();
					} // else
					mbImportIsRunning = false;
				} // run()
			};
			t.start();
		} // else
	} // start()

	private ContactImportManager getThis() {
		return this;
	} // getThis()

	private void init() {
		mCanceled = false;
	} // init()

	private void startImport(final BImportAbstract a_ImportObj) {
		// init() clears mCanceled just before this call, so this branch is only taken if a cancel
		// from another thread lands in between.
		if (!mCanceled) {
			try {
				// start the process
				saveProcessStatus(ContactImportManager.PROCESS_STATUS_STARTED);
				// Import contact
				a_ImportObj.startQuery();
				// Count is sent before the import and end after it, so listeners know the total
				// before progress arrives.
				a_ImportObj.sendCount();
				a_ImportObj.invokeImport();
				a_ImportObj.sendEnd();
				//After the process saved the status
				saveProcessStatus(ContactImportManager.PROCESS_STATUS_DONE);
				mbManageProcessStatus = true;
				// Only logs the launch level
				switch (miLaunchImportProcessLevel) {
					case ContactImportManager.LAUNCH_IMPORT_FIRST_LEVEL:
						if (AppConfig.DEBUG) {
							Log.w("PHONEBACKUP", TAG + "startImport() LAUNCH_IMPORT_FIRST_LEVEL launch import the contact, event...");
						} // if
						break;
					case ContactImportManager.LAUNCH_IMPORT_SECOND_LEVEL:
						if (AppConfig.DEBUG) {
							Log.w("PHONEBACKUP", TAG + "startImport() LAUNCH_IMPORT_SECOND_LEVEL launch import the contact");
						} // if
						break;
					default:
						if (AppConfig.DEBUG) {
							Log.w("PHONEBACKUP", TAG + "startImport() default nothing to do");
						} // if
						break;
				} // switch
			} // try
			catch (InterruptedException e) {
				e.printStackTrace();
			} // catch
		} // if
		else {
			if (AppConfig.DEBUG) {
				Log.w("PHONEBACKUP", TAG + "startImport() canceled or already in progress");
			} // if
		} // else
	} // startImport()

	/**
	 * Close the component
	 */
	private void close() {
		// Cancel first so a running import stops before its object is closed.
		cancel();
		if (mContactImport != null) {
			mContactImport.close();
		} // if
		mbStarted = false;
	} // close

	/**
	 * Cancel import
	 */
	private void cancel() {
		mCanceled = true;
		// Saved only while status management is on; the flag is then forced back on for the next
		// run.
		saveProcessStatus(ContactImportManager.PROCESS_STATUS_NOT_STARTED);
		if (mContactImport != null) {
			mContactImport.cancel();
		} // if
		mbManageProcessStatus = true;
	} // cancel()
	
	/**
	 * Set params from the external call or from share params
	 * @param a_Params the params from external call or not
	 * @return true if params
	 *          false id a_Params null
	 */
	private boolean getParams(Bundle a_Params) {
		boolean bReturn = true;
		if (a_Params != null){
			mbSilentMode = a_Params.getBoolean(ContactImportManager.PARAM_SILENT_MODE, false);
			miFromPersonId = a_Params.getLong(ContactImportManager.PARAM_PERSON_ID, -1);
			mbRemoveDatabase = a_Params.getBoolean(ContactImportManager.PARAM_REMOVE_DATABASE, true);
			// Bundle.getInt without a default gives 0 when the key is missing, so a Bundle without
			// a filter replaces the configured filter with 0.
			mImportFilter = a_Params.getInt(PARAM_IMPORT_FILTER);
			miLaunchImportProcessLevel = a_Params.getInt(ContactImportManager.PARAM_LAUNCH_IMPORT_PROCESS, -1);
		} else {
			bReturn = false;
		} // else
		return bReturn;
	} // getParams()
	
	/**
	 * Save Process status
	 * @param a_iStatus
	 */
	private void saveProcessStatus(int a_iStatus) {
		// When the current run was started with status management off, no status is written;
		// cancel, completion and the empty-account path all turn it back on afterwards.
		if(mbManageProcessStatus){
			PreferencesManager.setInt(mContext, "ContactImportManagerSettings",
					"ContactImportManagerProcessStatus", a_iStatus);
		}
	} // saveProcessStatus()
	
	/**
	 * Get process status
	 * @param a_Context
	 * @return the status
	 */
	public static int getProcessStatus(Context a_Context) {
		// Returns NOT_STARTED when nothing was saved or after clearPreferences.
		return PreferencesManager.getInt(a_Context,
				"ContactImportManagerSettings",
				"ContactImportManagerProcessStatus", 
				ContactImportManager.PROCESS_STATUS_NOT_STARTED);
	} // getProcessStatus()
	
	@Override
	public ShareObject getShareObject() {
		// unused, i.e. no share objects for this component
		return null;
	} // getShareObject()
	
	/**
	 * Manage the service may be with options
	 * 
	 * @param a_Context
	 *            the context
	 */
	public static void startServiceAndImport(final Context a_Context) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "startServiceAndImport()");
		} // if
		Bundle a_Params = new Bundle();
		a_Params.putBoolean(PARAM_SILENT_MODE, false);
		// With NO_LEVEL the launch switch only logs its default case, and the missing filter key
		// makes getParams set the filter to 0.
		a_Params.putInt(ContactImportManager.PARAM_LAUNCH_IMPORT_PROCESS, 
				ContactImportManager.LAUNCH_IMPORT_NO_LEVEL);
		DeviceService.startService(a_Context, NAME, a_Params);
	} // startServiceAndImport()

	/**
	 * Clear preferences if needed
	 * 
	 * @param a_Context
	 *            the context
	 */
	public static void clearPreferences(Context a_Context) {
		if (a_Context != null) {
			PreferencesManager.clear(a_Context,
					"ContactImportManagerSettings");
		} // if
	} // clearPreferences()
	
} // class ContactImportManager
