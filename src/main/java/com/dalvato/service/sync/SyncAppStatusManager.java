/*
 * Tracks an application status reported by a server and turns each result into follow-up
 * broadcasts for the first-use flow. onCreate loads the cached status and the "ReadAppStatus" flag
 * from preferences, reads the server URLs and switches from the service parameters, seeds the
 * stored server settings, and registers a broadcast receiver; onDestroy unregisters it. Requests
 * arrive as broadcasts, which the static helpers send, and are handled on new threads through
 * getAppStatus and readAppStatus, which use a fresh BAppStatus to make up to three HTTP GETs. The
 * result is cached in preferences, and the server is asked again only while "ReadAppStatus" is
 * true, which reset() and the forcing getAppStatus overload can turn back on.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;
import com.dalvato.util.PlatformLib;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** Manages the application status. */
public class SyncAppStatusManager extends BAbstractServiceComponent {
    /**
     * Set in onCreate from the service manager; the receiver, the preference calls and the
     * notifications all use it, so onCreate must run before any broadcast is handled.
     */
    private Context mContext = null;
    /**
     * True once the receiver is registered; onDestroy checks it so unregisterReceiver is only
     * called after a matching registration.
     */
    private boolean mRegistered = false;
    /**
     * Mirrors the "ReadAppStatus" preference; when false, readAppStatus returns the cached
     * _appStatus instead of asking the server.
     */
    private boolean _readAppStatus = true;
    /**
     * Last status stored under "AppStatus"; only a non-negative result that differs from it
     * replaces it.
     */
    private int _appStatus;
    /**
     * Set by readAppStatus only when the server returned a changed non-negative status; the
     * APP_STATUS_ERROR branch passes it on as "launchsync".
     */
    private boolean _newAppStatus = false;
    /**
     * From "LaunchSyncOnAppStatusResult"; only an explicit "false" in any letter case clears it,
     * so a missing parameter leaves it true.
     */
    private boolean mbLaunchSyncOnAppStatusResult = true;
    /**
     * From "EnableFirstUseAppStatusOverWifi"; while true, isAppStatusEnable always lets the check
     * run.
     */
    private boolean mbEnableFirstUseAppStatusOverWifi = true;

    /**
     * Non-null only while readAppStatus waits on a server request; getAppStatus and readAppStatus
     * treat non-null as "already checking" and return APP_STATUS_CHECKING without a new request.
     */
    private BAppStatus _getAppStatus;

    public static interface AppStatusState {
        /**
         * Returns the status of application.
         * @return The application status.
         */
        int getStatus();
    }

    public static final String SYNC_APP_STATUS_SHARE_OBJECT = "SyncAppStatusShareObject";
    public static final String NAME = "SyncAppStatusManager";
    private static final String TAG = NAME + " - ";

    /**
     * Actions the receiver listens for, except ACTION_SET_APP_STATUS, which is only sent, carrying
     * the result under PARAM_APP_STATUS_CODE.
     */
    public static final String ACTION_GET_APP_STATUS = "com.dalvato.syncappstatusmanager.phonebackup.actiongetappstatus";
    public static final String ACTION_SET_APP_STATUS = "com.dalvato.syncappstatusmanager.phonebackup.actionsetappstatus";
    public static final String ACTION_RESET_AND_GET_APP_STATUS = "com.dalvato.syncupappstatusmanager.phonebackup.actionresetandgetappstatus";
    public static final String ACTION_RESET = "com.dalvato.syncappstatusmanager.phonebackup.actionappstatusreset";
    public static final String ACTION_SET_BLACKLISTED_STATUS = "com.dalvato.syncappstatusmanager.phonebackup.actionsetblacklistedstatus";

    public static final String PARAM_APP_STATUS_CODE = "appstatuscode";
    public static final int APP_STATUS_DEFAULT_VALUE = 0;

    /**
     * readAppStatus treats codes from 1 to 12 as final and stops asking the server; it never
     * caches a negative code, and codes such as 0, 50 or 100 keep the server check on.
     */
    public static final int APP_STATUS_ERROR = 0;
    public static final int APP_STATUS_NOT_FOUND = 1;
    public static final int APP_STATUS_BLACKLISTED = 2;
    public static final int APP_STATUS_CHECKING = -1;
    public static final int APP_STATUS_UNKNOWN = -2;
    public static final int APP_STATUS_ERR_ROAMING = -3;

    /**
     * Shares the value 101 with APP_STATUS_RENEW_TOKEN, so a switch can name only one of the two.
     */
    public static final int BAD_APP_STATUS = 101;

    public static final int APP_STATUS_NAB = 3;
    public static final int APP_STATUS_PIM = 4;
    public static final int APP_STATUS_BASIC = 50;
    public static final int APP_STATUS_MOBILE = 51;
    public static final int APP_STATUS_ROAMING = 100;
    public static final int APP_STATUS_RENEW_TOKEN = 101;
    public static final int APP_STATUS_TOKEN_EXPIRED = 102;

    /**
     * Read from the service parameters; checkServerInfo copies them into the stored settings that
     * BAppStatus actually uses.
     */
    private String mAppStatusServerUrl = null;
    private String mAppStatusServerUrlWifi = null;
    /**
     * From "ModeSilent"; when true, the token-expired message activity is not started.
     */
    private boolean mbModeSilent = false;

    /**
     * Shared object taken from the share-object map; it supplies the notifications, the account
     * check, the client id and the Wi-Fi token.
     */
    private com.dalvato.service.sync.SyncManager.SyncShareObject mSyncManager;

    @Override
    public void onStart(Object params) {

    }

    @Override
    public void onCreate(final IServiceManager a_ServiceManager,
            final ServiceParserConfig.TServiceParameters a_TypedParams,
            final Map a_ShareObjects) {
        mContext = (Context) a_ServiceManager.getContext();

        // The cached values survive restarts; with no stored values the first check goes to the
        // server and compares against APP_STATUS_DEFAULT_VALUE.
        _readAppStatus = PreferencesManager.getBoolean(mContext,
        											PreferencesManager.PREFS_SRV_NAME,
        											"ReadAppStatus",
        											true);
        _appStatus = PreferencesManager.getInt(mContext,
        									PreferencesManager.PREFS_SRV_NAME,
        									"AppStatus",
        									APP_STATUS_DEFAULT_VALUE);

        // The notification helpers tolerate a null here, but readAppStatus and the client-id and
        // token helpers expect it to be set.
        mSyncManager = (SyncManager.SyncShareObject)a_ShareObjects.get("SyncShareObject");
        mAppStatusServerUrl = a_TypedParams.get("AppStatusServerUrl");
        if(mAppStatusServerUrl != null && AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "mAppStatusServerUrl " + mAppStatusServerUrl);

        mAppStatusServerUrlWifi = a_TypedParams.get("AppStatusServerUrlWifi");
        if(mAppStatusServerUrlWifi != null && AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "mAppStatusServerUrlWifi " + mAppStatusServerUrlWifi);


        String moddesilent = a_TypedParams.get("ModeSilent");
    	if(moddesilent!=null)
    		mbModeSilent = PlatformLib.Boolean.parseBoolean(moddesilent);


		// Runs after both URLs are read, because it copies them into the stored settings when
		// those are missing.
		checkServerInfo();
        String LaunchSyncOnAppStatusResult = a_TypedParams
        .get("LaunchSyncOnAppStatusResult");
        if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "onCreate - LaunchSyncOnAppStatusResult = "+LaunchSyncOnAppStatusResult +" in ServiceFactory.xml");
        // Example: "FALSE" disables the launch, while a missing value or "no" keeps it enabled.
        if(LaunchSyncOnAppStatusResult!=null && LaunchSyncOnAppStatusResult.equalsIgnoreCase("false"))
        	mbLaunchSyncOnAppStatusResult = false;
        else
        	mbLaunchSyncOnAppStatusResult = true;
        if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "onCreate => mbLaunchSyncOnAppStatusResult = "+mbLaunchSyncOnAppStatusResult);

        String EnableFirstUseAppStatusOverWifi = a_TypedParams
        .get("EnableFirstUseAppStatusOverWifi");
        if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "onCreate - EnableFirstUseAppStatusOverWifi = "+EnableFirstUseAppStatusOverWifi +" in ServiceFactory.xml");
        if(EnableFirstUseAppStatusOverWifi!=null && EnableFirstUseAppStatusOverWifi.equalsIgnoreCase("false"))
            mbEnableFirstUseAppStatusOverWifi = false;
        else
            mbEnableFirstUseAppStatusOverWifi = true;
        if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "onCreate => mbEnableFirstUseAppStatusOverWifi = "+mbEnableFirstUseAppStatusOverWifi);

        // Registered last, so no broadcast reaches the receiver before the fields above are set.
        registerContentObserver();

    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_Version) {

    }

    @Override
    public void onDestroy() {
        if (mRegistered) {
            unregisterContentObserver();
            mRegistered = false;
        }
    }

    /**
     * Dispatches the four actions. The two fetch actions run only when isAppStatusEnable allows,
     * and the network and preference work runs on a new thread so onReceive returns quickly; the
     * blacklist action is handled inline.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (AppConfig.DEBUG)
                Log.v("PHONEBACKUP_SRV", TAG + "onReceive - action "
                        + a_Intent.getAction());
            // The first three actions are matched ignoring case, while the blacklist action uses
            // an exact equals.
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_GET_APP_STATUS)) {
            	if(!isAppStatusEnable(a_Context)){
                    if (AppConfig.DEBUG)Log.v("PHONEBACKUP_SRV", TAG + "onReceive - ACTION_GET_APP_STATUS - AppStatus not enabled in wifi during firstuse!");
            	} else {
                    // Fetches the status, broadcasts it with ACTION_SET_APP_STATUS, then sends a
                    // LAUNCH_MODE broadcast whose extras depend on the code.
                    Thread t = new Thread() {
                        public void run() {
                            int appStatus = getAppStatus();
                            Intent intent = new Intent(ACTION_SET_APP_STATUS);
                            intent.putExtra(PARAM_APP_STATUS_CODE, appStatus);
                            mContext.sendBroadcast(intent);
                            Intent intentLaunchMode;
                            Intent intentMessage;
                            switch(appStatus)
                            {
                                // Sync launches only if this read changed the cached status and
                                // launching is enabled; example: cached 50 and the server answers
                                // 0, so _newAppStatus is true and "launchsync" is true; cached 0
                                // and the answer is 0 again gives false.
                                case APP_STATUS_ERROR:
                                    intentLaunchMode = new Intent("com.dalvato.SyncFirstUseManager.phonebackup.LAUNCH_MODE");
                                    intentLaunchMode.putExtra("deletecontacts",intentLaunchMode.getBooleanExtra("deletecontacts", false));
                                    if (mbLaunchSyncOnAppStatusResult)
                                        intentLaunchMode.putExtra("launchsync",_newAppStatus);
                                    else
                                        intentLaunchMode.putExtra("launchsync",false);
                                    mContext.sendBroadcast(intentLaunchMode);
                                    break;

                                // Asks the first-use manager to delete contacts, import from the
                                // SIM and launch a sync.
                                case APP_STATUS_NOT_FOUND:
                                	// switch on fistuse manager
                                    intentLaunchMode = new Intent("com.dalvato.SyncFirstUseManager.phonebackup.LAUNCH_MODE");
                                    intentLaunchMode.putExtra("deletecontacts",true);
                                    intentLaunchMode.putExtra("simimport", true);
                                    intentLaunchMode.putExtra("launchsync",true);
                                    mContext.sendBroadcast(intentLaunchMode);
                                break;

                                // The message activity needs FLAG_ACTIVITY_NEW_TASK to start from
                                // a context that is not an Activity; sync is never launched for
                                // this code.
                                case APP_STATUS_TOKEN_EXPIRED:
                                	// display message token expired
                                    if (!mbModeSilent) {
                                        intentMessage = new Intent(
                                                "com.dalvato.sync.client.phonebackup.VIEW_MESSAGE_TOKEN_EXPIRED");
                                        intentMessage
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mContext.startActivity(intentMessage);
                                    }
                                    intentLaunchMode = new Intent("com.dalvato.SyncFirstUseManager.phonebackup.LAUNCH_MODE");
                                    intentLaunchMode.putExtra("deletecontacts",false);
                                    intentLaunchMode.putExtra("launchsync",false);
                                    mContext.sendBroadcast(intentLaunchMode);
                                    break;

                                // Shows notification id 0 whose intent opens the Wi-Fi settings,
                                // and keeps contacts and sync untouched.
                                case APP_STATUS_RENEW_TOKEN:
                                    // show message
                                    SyncAppStatusManager.this.showNotification(
                                            mContext.getString(R.string.sync_renew_token),
                                            new Intent(
                                                    android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
                                    intentLaunchMode = new Intent("com.dalvato.SyncFirstUseManager.phonebackup.LAUNCH_MODE");
                                    intentLaunchMode.putExtra("deletecontacts",false);
                                    intentLaunchMode.putExtra("launchsync",false);
                                    mContext.sendBroadcast(intentLaunchMode);
                                    break;

                                // Only the blacklist launch mode is sent, with no "launchsync"
                                // extra.
                                case APP_STATUS_BLACKLISTED:
                                    setBlacklistedStatusSettings();
                                    break;

                                // Transient codes (still checking, aborted, roaming error) send
                                // nothing beyond ACTION_SET_APP_STATUS.
                                case APP_STATUS_ERR_ROAMING:
                                case APP_STATUS_UNKNOWN:
                                case APP_STATUS_CHECKING:
                                	break; // do nothing

                                // Every other code, for example 3, 4, 50, 51 or 100, is logged at
                                // error level and launches sync as configured, without deleting
                                // contacts.
                                default:
                                    Log.e("PHONEBACKUP_SRV", TAG + "onReceive - AppStatus = "+appStatus);
                                    intentLaunchMode = new Intent("com.dalvato.SyncFirstUseManager.phonebackup.LAUNCH_MODE");
                                    intentLaunchMode.putExtra("deletecontacts",false);
                                    intentLaunchMode.putExtra("launchsync",mbLaunchSyncOnAppStatusResult);
                                    mContext.sendBroadcast(intentLaunchMode);
                            }
                        }
                    };

                    // Invoke it into a thread to make it non blocking
                    t.start();
                }

            }else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET_AND_GET_APP_STATUS)) {
            	// The GET broadcast is sent only after reset() has cleared the cache and set
            	// ReadAppStatus to true, so the check that follows goes to the server.
            	if(!isAppStatusEnable(a_Context)){
                    if (AppConfig.DEBUG)Log.v("PHONEBACKUP_SRV", TAG + "onReceive - ACTION_RESET_AND_GET_APP_STATUS - AppStatus not enabled in wifi during firstuse!");
            	} else {
                    Thread t = new Thread() {
                        public void run() {
                        	SyncAppStatusManager.this.reset();
                        	mContext.sendBroadcast(new Intent(ACTION_GET_APP_STATUS));
                        }
                    };

                    // Invoke it into a thread to make it non blocking
                    t.start();
            	}
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET)) {
                // Unlike the fetch actions, a plain reset is not gated by isAppStatusEnable.
                Thread t = new Thread() {
                    public void run() {
                    	SyncAppStatusManager.this.reset();
                    }
                };

                // Invoke it into a thread to make it non blocking
                t.start();
            } else if (a_Intent.getAction().equals(ACTION_SET_BLACKLISTED_STATUS)){
                // Marks the app blacklisted locally without asking the server; ReadAppStatus stays
                // true so a later fetch still asks the server, and "firstLaunch" is set back to
                // true.
                SyncAppStatusManager.this._appStatus = APP_STATUS_BLACKLISTED;
                SyncAppStatusManager.this._readAppStatus = true;
                PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_SRV_NAME,"ReadAppStatus",SyncAppStatusManager.this._readAppStatus);
                PreferencesManager.setInt(SyncAppStatusManager.this.mContext,
                        PreferencesManager.PREFS_SRV_NAME, "AppStatus",
                        _appStatus);
                PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME,"firstLaunch",true);
                setBlacklistedStatusSettings();
            }
        }
    };

    /**
     * mRegistered is set only after the receiver is registered for all four actions, pairing it
     * with the unregister in onDestroy.
     */
    private void registerContentObserver() {
        IntentFilter filter = new IntentFilter(ACTION_GET_APP_STATUS);
        filter.addAction(ACTION_RESET_AND_GET_APP_STATUS);
        filter.addAction(ACTION_RESET);
        filter.addAction(ACTION_SET_BLACKLISTED_STATUS);
        Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, filter);
        mRegistered = true;
    }

    private void unregisterContentObserver() {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Defaults to true when "firstLaunch" was never written; reset() and the blacklist action set
     * it back to true.
     */
    private boolean isFirstUse(){
    	boolean  firstuse = PreferencesManager.getBoolean(mContext,
                                                PreferencesManager.PREFS_NAME, "firstLaunch", true);

    	if(AppConfig.DEBUG)Log.v("PHONEBACKUP_SRV", TAG + "isFirstUse - firstuse = "+ firstuse);

        return firstuse;
    }

    /**
     * Blocks the check only when all four hold: the Wi-Fi first-use option is off, first use is
     * pending, AppConfig.FIRSTUSE_ENABLE_WIFI is false and the device is on Wi-Fi; example: first
     * use on mobile data is allowed.
     */
    private boolean isAppStatusEnable(Context a_Context){
        return (mbEnableFirstUseAppStatusOverWifi || !isFirstUse() || AppConfig.FIRSTUSE_ENABLE_WIFI || !PhoneStateManager.isWifiNetWork(a_Context));
    }


    /**
     * Static entry point that broadcasts the blacklist action; a null context is ignored.
     */
    public static void setBlacklistedStatus(Context a_Context) {
        if(a_Context!=null)
        	a_Context.sendBroadcast(new Intent(ACTION_SET_BLACKLISTED_STATUS));
    }

    /**
     * LAUNCH_MODE that disables auto sync and asks for a SIM import without deleting contacts.
     */
    private void setBlacklistedStatusSettings(){
        Intent intentLaunchMode = new Intent("com.dalvato.SyncFirstUseManager.phonebackup.LAUNCH_MODE");
        intentLaunchMode.putExtra("disableautosync",true);
        intentLaunchMode.putExtra("deletecontacts",false);
        intentLaunchMode.putExtra("simimport", true);
        mContext.sendBroadcast(intentLaunchMode);
    }


    /**
     * Fixed debug sample built once by the static block below; DEBUG_APP_STATUS is a compile-time
     * false constant.
     */
    public static final byte[] DEBUG_APP_STATUS_DATA;
    public static int DEBUG_APP_STATUS_VALUE;
    public static  final boolean DEBUG_APP_STATUS = false;
    static
    {
        // Sample status payload for debugging
        byte[] data = new byte[10];
        data[ 3] = 0x01;
        data[ 4] = 0x02;
        data[ 8] = 0x01;
        data[ 9] = 'a';

        DEBUG_APP_STATUS_DATA = data;
        DEBUG_APP_STATUS_VALUE =  1;
    }

    /**
     * Only broadcasts the request; the result comes back asynchronously as ACTION_SET_APP_STATUS,
     * and a null context is ignored.
     */
    public static void getAppStatus(Context a_Context) {
    	if(a_Context!=null)
            a_Context.sendBroadcast(new Intent(ACTION_GET_APP_STATUS));
    }

	/**
	 * Writes ReadAppStatus before broadcasting, so true makes the next check ask the server and
	 * false makes it return the cached value.
	 */
	public static void getAppStatus(Context a_Context, boolean a_ForceReadAppStatus) {
        PreferencesManager.setBoolean(a_Context, PreferencesManager.PREFS_SRV_NAME,"ReadAppStatus",a_ForceReadAppStatus);
    	getAppStatus(a_Context);
	}

	/**
	 * Returns APP_STATUS_CHECKING without a request while another check holds _getAppStatus.
	 */
	private int getAppStatus() {
        int ret = APP_STATUS_CHECKING;
        if (_getAppStatus != null) {
            if (AppConfig.DEBUG)Log.v("PHONEBACKUP", "SyncAppStatusService - already checking appStatus");

        }else
            ret = readAppStatus();

		return ret;
	}

    /**
     * Read the application status on the server.
     */
    private int readAppStatus()
    {
        // Starts as APP_STATUS_CHECKING, so a call that finds a request in progress returns -1.
        int newAppStatusVal = APP_STATUS_CHECKING;

        if (AppConfig.DEBUG)
            Log.v("PHONEBACKUP", TAG + "checkAppStatus");

        if (_getAppStatus!=null) {
            if (AppConfig.DEBUG)
                Log.v("PHONEBACKUP", TAG + "checkAppStatus already checking appStatus");

        } else {
            // Read again on every call so the static forcing overload, which only writes the
            // preference, takes effect.
            _readAppStatus = PreferencesManager.getBoolean(mContext,
                    PreferencesManager.PREFS_SRV_NAME,
                    "ReadAppStatus", true);

            _newAppStatus = false;

            // A new BAppStatus is created for every request; _getAppStatus is
            // only set while a request is ongoing
            if(_readAppStatus){
                _getAppStatus = new BAppStatus(mContext);
    			// The account check runs first, on this worker thread, before the HTTP request.
    			mSyncManager.checkAccountSettings();

                // Blocks for up to three HTTP attempts; see BAppStatus.readAppStatus.
                newAppStatusVal = _getAppStatus.getAppStatus();

    	        // Example: the server answers 3, so ReadAppStatus becomes false and later calls
    	        // return the cached 3 without using the network; an answer of 0, 50 or -1 keeps
    	        // the server check on.
    	        if(newAppStatusVal > APP_STATUS_ERROR && newAppStatusVal <= 12) {
                    _readAppStatus = false;
                    PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_SRV_NAME,"ReadAppStatus",_readAppStatus);
                }

                // Example: cached 0 and the answer is 50, so 50 is stored and _newAppStatus is
                // true; a second answer of 50 leaves the flag false, and -1 is never stored.
                if (newAppStatusVal > -1 && newAppStatusVal != _appStatus) {
                    _appStatus = newAppStatusVal;
                    _newAppStatus = true;
                    // Save the appStatus in the configuration for further call
                    PreferencesManager.setInt(mContext, PreferencesManager.PREFS_SRV_NAME,"AppStatus",_appStatus);
                } else if (AppConfig.DEBUG)
                    Log.v("PHONEBACKUP", TAG + "appStatus = " + _appStatus
                            + " haven't changed");

    			// Cleared so that the next call can start another request.
    			_getAppStatus = null;

                if (AppConfig.DEBUG)
                    Log.v("PHONEBACKUP", TAG + "/checkAppStatus");
            }
            else
        	{
                // The value cached earlier is returned as the status when the server check is off.
                newAppStatusVal = _appStatus; // restore the detected value early stored
        	}
        }

        return newAppStatusVal;
    }

    /**
     * Class used to detected the application status on the server side.
     *
     */
    public class BAppStatus {
    	private static final String TAG = "BAppStatus - ";
        private HttpGet _get;
        private boolean _abort;
        private Context _context;

        /**
         * Construct a BAppStatus with the specified context.
         * @param a_Context The context used to retrieve the appStatus.
         */
		public BAppStatus(Context a_Context) {
        	_context = a_Context;
        }

        /**
         * Returns the current status.
         * @return The application status.
         */
        public int getAppStatus() {
            // Delegates to this class's own private readAppStatus, not the outer method of the
            // same name.
            return readAppStatus();
        }

        /**
         * Abort the previous call of getAppStatus.
         */
        public void abort() {
            // The flag stops the remaining attempts; aborting _get interrupts the current execute,
            // which the catch turns into APP_STATUS_CHECKING.
            _abort = true;
            if(_get != null) {
                if (AppConfig.DEBUG)
                    Log.v("PHONEBACKUP", TAG+"abort");
                _get.abort();
            }
        }

        private int readAppStatus() {
            int status = APP_STATUS_CHECKING;
            // Refreshes the stored settings first so that URLs from the service parameters fill
            // any empty entries.
            checkServerInfo();
            SyncProvider.TSettingsServiceInfo settings = SyncProvider.TSettingsServiceInfo.getDefault(_context);
            // A request is made only when the stored mobile URL is non-empty; otherwise the result
            // stays APP_STATUS_CHECKING.
            if(settings != null && !TextUtils.isEmpty(settings.SyncAppStatusServerUrl) ) {
            	showNotification(_context.getString(R.string.service_app_status_started), null);

                // Up to three attempts; any result other than -1 stops early, for example -1, -1,
                // 50 gives 50, while three failures give -1. An abort returns APP_STATUS_UNKNOWN
                // (-2) after hiding the notification.
                for(int i=0; i<3 ; ++i) {
            	    if (_abort){
                        if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG+"aborted");
            	        hideNotification();
                        return APP_STATUS_UNKNOWN;
                    }

                    if (AppConfig.DEBUG)Log.v("PHONEBACKUP", TAG+"readAppStatus with url = "+ settings.SyncAppStatusServerUrl);
                    if (AppConfig.DEBUG)Log.v("PHONEBACKUP", TAG+"readAppStatus with url wifi = "+ settings.SyncAppStatusServerUrlWifi);
                    status = httpGetAppStatus(settings);
                    if (status != APP_STATUS_CHECKING) {
                        break;
                    }

                }
                hideNotification();
            } else {
                Log.e("PHONEBACKUP", TAG+"readAppStatus with url NULL ");
            }

            return status;
        }

        /* Returns -1 when the network is not connected or the request fails */
        private int httpGetAppStatus(SyncProvider.TSettingsServiceInfo a_Settings)
        {
            int ret = APP_STATUS_CHECKING;

            // With no connection, no request is sent and -1 is returned, so the caller spends one
            // of its attempts.
            if(PhoneStateManager.isNetworkConnected(SyncAppStatusManager.this.mContext))
            {
            	final String url;
            	boolean isWifi = false;

                // On Wi-Fi the Wi-Fi URL is used and the device-id and token headers are added
                // later; otherwise the mobile URL is used.
                if(PhoneStateManager.isWifiNetWork(SyncAppStatusManager.this.mContext)){
            		url = a_Settings.SyncAppStatusServerUrlWifi;
            	    isWifi = true;
            	    if (AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG+"httpGetAppStatus Wifi NetWork connected ");
            	}else{
            		url = a_Settings.SyncAppStatusServerUrl;
                    if (AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG+"httpGetAppStatus 3G NetWork connected ");
            	}

                try {
                    // An IOException is logged and leaves -1, so the caller retries.
                    ret = httpGetAppStatus(url, isWifi);
                } catch (IOException e) {
                    Log.e("PHONEBACKUP_SRV", TAG+"httpGetAppStatus IOException "+e.getMessage());
                    e.printStackTrace();
                }
            }
            else
            {
                Log.e("PHONEBACKUP_SRV", TAG+"httpGetAppStatus NetWork not connected ");
            }

            return ret;
        }

        private int  httpGetAppStatus(String a_Url, boolean a_isWifi) throws IOException
        {
            int status = APP_STATUS_CHECKING;
            // A new client per attempt, with a 60 s connect timeout and a 15 s read timeout.
            HttpParams httpParameters = new BasicHttpParams();

            if (AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG+"httpGetAppStatus Url "+ a_Url);

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 60000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 15000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		    // Zero client-level retries, since readAppStatus does its own three attempts.
		    httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0,false));

		    try
            {
                // Kept in the field so abort() on another thread can cancel it.
                _get = new HttpGet(a_Url);
                _get.setHeader( "user-agent", SyncManager.getUserAgent("ServiceStatus"));

                if(a_isWifi){
                	// Each header is set only when its value from SyncManager is non-empty.
                	String uuid = getClientID();
                	if(!TextUtils.isEmpty(uuid)){
                        if (AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG+"httpGetAppStatus setHeader x-vox-deviceid "+ uuid);
                		_get.setHeader( "x-vox-deviceid", uuid );
                	}

                	String syncToken = getWifiTokenValue();
                	if(!TextUtils.isEmpty(syncToken)){
                        if (AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG+"httpGetAppStatus setHeader x-vox-auth-token");
                		_get.setHeader( "x-vox-auth-token", syncToken );
                	}
                }

                TelephonyManager tmanager = (TelephonyManager) _context.getSystemService( Context.TELEPHONY_SERVICE );
                // The device id from TelephonyManager is sent in its header only when non-empty.
                String imei = tmanager.getDeviceId();
                if(AppConfig.DEBUG)Log.v("PHONEBACKUP", TAG+"httpGetAppStatus - imei:"+imei);


                if(!TextUtils.isEmpty(imei))
                {
                    if(AppConfig.DEBUG)Log.v("PHONEBACKUP", TAG+"httpGetAppStatus - send imei");
                    _get.setHeader( "tmo-imei", imei );
                }

                // Sets the 15000 ms socket timeout again on the request's own parameters.
                _get.getParams().setParameter("http.socket.timeout", 15000);
                HttpResponse response = httpClient.execute(_get);

                HttpEntity entity = response.getEntity();
                InputStream input = entity.getContent();
                StringBuilder buf = new StringBuilder();

                // Reads the body one byte at a time and casts each byte to a char, so only
                // single-byte text decodes as written; example: "50\n" trims to "50" and parses to
                // 50.
                while(true)
                {
                    int ch = input.read();

                    if(ch == -1)
                    {
                        break;
                    }

                    buf.append((char) ch);
                }
                String str = buf.toString().trim();

                if (AppConfig.DEBUG)Log.v("PHONEBACKUP_SRV", TAG+"httpGetAppStatus = "+ str);
                // A non-numeric body, such as an empty or HTML page, throws NumberFormatException
                // and gives -1, which triggers a retry.
                status = Integer.parseInt(str);

                if(_get != null)
                {
                    // Aborting after the body is read releases the connection.
                    _get.abort();
                }
            }
            catch(NumberFormatException e)
            {
                if (AppConfig.DEBUG)Log.v("PHONEBACKUP_SRV", TAG+"httpGetAppStatus  No status");
                status = APP_STATUS_CHECKING;
            }
            catch(Exception e)
            {
                if (AppConfig.DEBUG)Log.v("PHONEBACKUP_SRV", TAG+ "httpGetAppStatus = erreur ",e);
                status = APP_STATUS_CHECKING;
            }

            // Cleared on every path, so abort() never targets a request that has finished.
            _get = null;
            return status;
        }
    }

    /**
     * The notification helpers forward to SyncManager and do nothing when no shared object was
     * given.
     */
    public void hideNotification(){
        if(mSyncManager!=null)
            mSyncManager.hideUINotification();
    }

    public void showNotification(String msg, Intent a_intent){
        if(mSyncManager!=null)
            mSyncManager.showUINotification(msg, a_intent);
    }

    public void showNotification(String msg, Intent a_Intent, int id){
        if(mSyncManager!=null)
            mSyncManager.showUINotification(msg, a_Intent,id);
    }

    /**
     * Static entry point for a plain reset; a null context is ignored.
     */
    public static void reset(Context a_Context) {
        if(a_Context!=null)
        	a_Context.sendBroadcast(new Intent(ACTION_RESET));
    }

    /**
     * Returns the state to a fresh install: status to the default, server check on, the Wi-Fi
     * token cleared when a Wi-Fi URL or its mobile fallback is set, first launch pending and terms
     * not accepted, then the SIM swap flag reset.
     */
    private void reset() {
        if (AppConfig.DEBUG)
            Log.v("PHONEBACKUP", TAG+"resetStatus");

        // Force appstatus check again
        _readAppStatus  = true;
        _appStatus = APP_STATUS_DEFAULT_VALUE;

        if (!TextUtils.isEmpty(getSyncAppStatusServerUrlWifi())){
            clearWifiToken();
        }

        // Reset the settings
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_SRV_NAME,"ReadAppStatus",_readAppStatus);
        PreferencesManager.setInt(mContext, PreferencesManager.PREFS_SRV_NAME,"AppStatus",_appStatus);
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME,"firstLaunch",true);
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME,"termsValidation",false);

        // If a sim swap was detected, then reset it
        SyncFirstUseManager.resetSimSwap(mContext);

    }

    protected String getSyncAppStatusServerUrl(){
        if(mAppStatusServerUrl != null && AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getSyncAppStatusServerUrl " + mAppStatusServerUrl);
        return mAppStatusServerUrl;
    }

    /**
     * Falls back to the mobile URL when the Wi-Fi one is empty; example: with only a mobile URL
     * configured, both stored entries get the same URL.
     */
    protected String getSyncAppStatusServerUrlWifi(){
    	String ret =null;

    	if(TextUtils.isEmpty(mAppStatusServerUrlWifi)){
    		ret = mAppStatusServerUrl;
    	}else {
    		ret =  mAppStatusServerUrlWifi;
    	}
        if(ret != null && AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getSyncAppStatusServerUrlWifi " + mAppStatusServerUrlWifi);
        return ret;
    }


    /**
     * Creates the stored settings when absent; otherwise it fills at most one empty URL per call,
     * mobile first, so with both empty the Wi-Fi URL is filled on a later call such as
     * BAppStatus.readAppStatus. It always returns true.
     */
    protected boolean checkServerInfo(){
        SyncProvider.TSettingsServiceInfo settings = SyncProvider.TSettingsServiceInfo.getDefault(mContext);
        if(settings == null){
        	settings = new SyncProvider.TSettingsServiceInfo(getSyncAppStatusServerUrl(), getSyncAppStatusServerUrlWifi());
        	if (AppConfig.DEBUG)Log.v("PHONEBACKUP_SRV", TAG+"checkServerInfo - create settings");
        	settings.create(mContext);
        }
        else if(settings.SyncAppStatusServerUrl == null || settings.SyncAppStatusServerUrl.length() == 0){
            settings.SyncAppStatusServerUrl = getSyncAppStatusServerUrl();
             settings.save(mContext);
        } else if(settings.SyncAppStatusServerUrlWifi == null || settings.SyncAppStatusServerUrlWifi.length() == 0){
        	 settings.SyncAppStatusServerUrlWifi = getSyncAppStatusServerUrlWifi();
             settings.save(mContext);
        }
         return true;
    }

    private String getWifiTokenValue(){
        return mSyncManager.getWifiTokenValue();
    }

    private String getClientID(){
        return mSyncManager.getClientID();
    }

    private void clearWifiToken(){
    	// Writing null is how the token is cleared.
    	mSyncManager.setWifiTokenValue(null);
    }

	/**
	 * This component shares no object, binds nothing, has no database components and always
	 * reports itself as started.
	 */
	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	public Object onBind(Object a_Intent) {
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
}
