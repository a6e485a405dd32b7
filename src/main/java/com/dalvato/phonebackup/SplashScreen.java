/*
 * Shows a splash screen and opens the next screen only once three conditions hold: a minimum
 * display time has passed, the SIM country code has arrived by broadcast, and, when configured, a
 * wifi authentication check against the sync server is done. onCreate applies the language and
 * starts the local service. onResume then either opens the discovery screen or calls
 * startApplication, which starts the timer thread, the SIM polling thread and the auth check
 * thread. Each of these posts mStartActivity to the main-thread handler, and startContextActivity
 * returns early until every flag is set, so whichever finishes last opens WelcomeActivity or
 * PhoneBackupActivity. Results from the discovery, alert and authentication screens come back
 * through onActivityResult.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.IRemotePhonebackupService;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.BHttpClient;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.SmsTools;
import com.dalvato.tools.Utils;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Splash Screen Activity
 *
 */
public class SplashScreen extends Activity {
    /**
     * key to mLaunchDiscovery in the bundle
     */
    public final static String DISCOVER_SERVICE = "discoverservice";
    /**
     * key to mDiscoveryLaunched in the bundle
     */
    public final static String DISCOVER_LAUNCHED = "discoverlaunched";

    /**
     * TAG for debugging log
     */
    private static final String TAG = "SplashScreen - ";

    /**
     * Minimum duration of the splash screen
     */
    private static final int SPLASH_MIN_DURATION = 2000;

    /**
     * Launch or not Discovery activity
     */
    private boolean mLaunchDiscovery = false;

    /**
     * Discovery activity launched
     */
    private boolean mDiscoveryLaunched = false;

    /**
     * Handler
     */
    private final Handler mHandler = new Handler();

    /**
     * timeout
     */
    private boolean mTimeout;
    /**
     * Context
     */
    private Context mContext;

    /**
     * True mean it is first launch
     */
    protected boolean mFirstLaunch;

    /**
     * Unique identifier of the result of DebugActivity
     */
    private static final int REQUEST_CODE_DEBUG_ACTIVITY = 0;
    /**
     * Unique identifier of the result of DiscoverActivity
     */
    private static final int REQUEST_CODE_DISCOVER = 1;
    /**
     * Unique identifier of the result of the alert popup
     */
    private static final int REQUEST_CODE_ALERT = 2;
    /**
     * Unique identifier of the result of AuthNeededActivity
     */
    private static final int REQUEST_CODE_AUTH_NEEDED = 3;

    /**
     * Status code returned when the request could not be done
     */
    private static final int WASSUP_ERROR_ID = -1;

    /**
     * True when check authentication over
     */
    private boolean mWifiAuthCheckDone;

    /**
     * Contains the sim card MCC
     */
    private int mSimCountry;

    /**
     * True once the SIM MCC has been received
     */
    private boolean mSimReady;

    /**
     * Intent filter for SIM MCC receiver
     */
    private IntentFilter mIntentFilterSim;

    /**
     * SIM MCC receiver
     */
    private SimMCCObserver mSimMCCObserver;

    /**
     * Abort request of SIM MCC
     */
    private boolean mAbortSimTimer;

    /**
     * Next activity launched
     */
    private boolean mNextActivityLaunched;

    @Override
    public void onCreate(Bundle a_SavedInstanceState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onCreate");
        }

        super.onCreate(a_SavedInstanceState);
        System.out.println("$$$Splash screen  onCreate");

        // set context
        mContext = this;
        // The constructor runs before any AppConfig field is read below; the instance itself is
        // not kept.
        new AppConfig(getResources());
        // Copy the sync version stored under the old class name to the new one
        fixingSYNCAND1989();
        // Set the default language as configured
        setLanguageConfiguration(AppConfig.APPLICATION_LANGUAGE);
        // The stored choice falls back to the configured default language when no preference has
        // been saved yet.
        final String userLanguage = PreferencesManager.getString(getApplicationContext(),
                PreferencesManager.PREFS_NAME, "ApplicationLanguage",
                AppConfig.APPLICATION_LANGUAGE);

        final int order[] = getResources().getIntArray(R.array.settingMainMenuOrder);
        // The user's language replaces the default only when the fourth entry of
        // settingMainMenuOrder equals 1; otherwise the default set just above stays. Both calls
        // come before setContentView, so the layout is inflated with the chosen locale.
        if (userLanguage != null && order[3] == 1) {
            setLanguageConfiguration(userLanguage);
        }
        // Boot local service
        startService(new Intent(IRemotePhonebackupService.class.getName()).setPackage(getPackageName()));

        // Do not display the title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Display
        setContentView(R.layout.splashscreen_activity);

        System.out.println("$$$Splash screen  onCreate in else");
        // Get version from manifest
        final String version = getString(R.string.version_prefix);

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            final String versionLabel = version + pi.versionName;
        } catch (Exception e) {
        }

        // Launch discovery service if true
        mLaunchDiscovery = getIntent().getBooleanExtra(DISCOVER_SERVICE, false);
    }

    /**
     * Start the application
     */
    private void startApplication() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "startApplication");
        }

        
        System.out.println("$$$ SplashScreen startApplication");
        // A missing "firstLaunch" key counts as a first launch. startApplication can run on every
        // onResume and again after discovery, and each call starts a fresh timer.
        SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);
        mFirstLaunch = settings.getBoolean("firstLaunch", true);

     // Start timeout thread
        Thread timeoutThread = new Thread() {
            // Sleeps the minimum duration on a background thread, then posts to mHandler so
            // startContextActivity runs on the main thread. If the sleep is interrupted, mTimeout
            // stays false but the post still happens, and the attempt stops at the timeout check.
            // Example: the SIM code arrives at 800 ms and is turned away; the post at 2000 ms
            // passes this check.
            @Override
            public void run() {
                try {
                    sleep(SPLASH_MIN_DURATION);
                    mTimeout = true;
                } catch (Exception e) {
                } // Ignore

                mHandler.post(mStartActivity);

            }
        };

        timeoutThread.start();

        // The flag is cleared once and written with commit, which is synchronous, so it is stored
        // before the screen moves on.
        if (settings.getBoolean("neverlaunched", true)) {
            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("neverlaunched", false);
            editor.commit();
        }

        // The SIM observer and polling are set up only until the country code has been received;
        // later calls skip this block.
        if (mSimReady == false) {
            // Register receiver for MCC
            mIntentFilterSim = new IntentFilter("com.dalvato.service.phonebackup.mccresult");

            // Any earlier observer is unregistered first, so repeated calls from onResume never
            // leave two receivers on the same action.
            if (mSimMCCObserver != null) {
                unregisterReceiver(mSimMCCObserver);
            }

            mSimMCCObserver = new SimMCCObserver();
            Utils.registerReceiverNotExported(this, mSimMCCObserver, mIntentFilterSim);

            final SplashScreen screen = this;
            // start SIM state timeout
            Thread simTimeoutThread = new Thread() {
                @Override
                public void run() {

                    // Asks PhoneStateManager for the SIM code every 2000 ms until
                    // stopSimMccRequests sets the abort flag, from the observer or from onDestroy.
                    // Exceptions are swallowed so the loop keeps polling.
                    while (mAbortSimTimer == false) {
                        try {
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBACKUP", TAG + "startApplication request SIM MCC");
                            }

                            PhoneStateManager.getSimMCC(screen);

                            sleep(2000);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            };

            simTimeoutThread.start();
        }

        // Request check authentication only with Wifi connection
        if (AppConfig.CHECK_WIFI_AUTH_AT_LAUNCH) {
            // The check runs only on a wifi connection during a first launch. In every other case
            // the flag is set at once, so startContextActivity does not wait on it.
            if (PhoneStateManager.isWifiNetWork(this) && mFirstLaunch) {

                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG + "startApplication - wifi detected, checking authentication");
                }

                // Tells the user that a network step is in progress while the check runs.
                final TextView text = (TextView) findViewById(R.id.splash_step);
                text.setVisibility(View.VISIBLE);
                text.setText(R.string.splash_step);

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        String urlWifi;

                        // The default account's wifi URL is preferred; SyncManager supplies one
                        // when no account exists.
                        final TVoxSyncAccount lAccount = TVoxSyncAccount.getDefault(mContext, 0);

                        if (lAccount != null) {
                            urlWifi = lAccount.SyncServerUrlWifi;
                        } else {
                            urlWifi = SyncManager.getServerUrlWifi(SplashScreen.this.mContext);
                        }

                        // The flag is appended as a query string, so a URL that already has one
                        // ends up with two question marks.
                        final String request = urlWifi + "?checkaccess=true";

                        // The blocking request runs on this background thread, not the main
                        // thread.
                        int status = sendRequest(request);

                        // 200 ends the check and retries the start; 403 asks the user to
                        // authenticate; any other code, including -1 for a failed request, opens
                        // the alert popup.
                        switch (status) {
                        // Check done otherwise, no network activity done
                            case HttpURLConnection.HTTP_OK:
                                mWifiAuthCheckDone = true;
                                mHandler.post(mStartActivity);
                                break;

                        // authentication is required, send intent to suggest
                        // the user to auth
                            case HttpURLConnection.HTTP_FORBIDDEN:
                                // The outcome returns in onActivityResult under
                                // REQUEST_CODE_AUTH_NEEDED, which either retries the start or
                                // closes the splash screen.
                                final Intent intent = new Intent(SplashScreen.this, AuthNeededActivity.class);
                                SplashScreen.this.startActivityForResult(intent, REQUEST_CODE_AUTH_NEEDED);
                                break;

                        // error about sync => open alert popup
                            default:
                                // When the popup closes, onActivityResult receives
                                // REQUEST_CODE_ALERT and finishes the splash screen as canceled.
                                PopupActivity.launchPopupNoNegative(SplashScreen.this, R.string.popup_error_title,
                                        R.string.popup_sync_issue, R.string.button_ok, REQUEST_CODE_ALERT);
                                break;
                        }
                    }
                };

                t.start();

            }
            // not Wifi connection => continue
            else {
                mWifiAuthCheckDone = true;
            }
        }
    }

    /**
     * Send a request using HTTP client
     * 
     * @param a_URL
     *            request
     * @return status code : negative for error scenario
     */
    private int sendRequest(String a_URL) {
        // Starts at -1, so an exception or a missing status line returns -1 and the caller takes
        // its default branch.
        int lStatusCode = WASSUP_ERROR_ID;

        try {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "sendRequest - URL = " + a_URL);
            }

            HttpParams lParams = new BasicHttpParams();
            // Allows 60 seconds to connect and 15 seconds between reads.
            HttpConnectionParams.setConnectionTimeout(lParams, 60000);
            HttpConnectionParams.setSoTimeout(lParams, 15000);

            final BHttpClient client = new BHttpClient(mContext, true, lParams);
            // Without a "wassup" cookie no request is sent, and the result is reported as 403,
            // which sends the user to the authentication screen.
            if (client.hasCookie("wassup")) {
                HttpGet get = new HttpGet(a_URL);

                HttpResponse response = client.executeWithCookies(get);
                final StatusLine status = response.getStatusLine();
                if (status != null) {
                    lStatusCode = status.getStatusCode();
                }

                // Only the status line is needed, so the request is aborted instead of reading the
                // body.
                get.abort();
            } else {
                lStatusCode = HttpURLConnection.HTTP_FORBIDDEN;
            }
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "exception with sendRequest", e);
            }
        }

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "sendRequest - return status code = " + lStatusCode);
        }

        return lStatusCode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle a_SavedInstanceState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onRestoreInstanceState");
        }

        // Restoring both flags after the activity is recreated keeps discovery from opening a
        // second time.
        if (a_SavedInstanceState != null) {
            mLaunchDiscovery = a_SavedInstanceState.getBoolean(DISCOVER_SERVICE);
            mDiscoveryLaunched = a_SavedInstanceState.getBoolean(DISCOVER_LAUNCHED);
        }

        super.onRestoreInstanceState(a_SavedInstanceState);
    }

    @Override
    protected void onResume() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onResume");
           
        }

        System.out.println("$$$Splash screen  onResume");
        // shown again (back from Discover or the authentication): the next screen may open
        mNextActivityLaunched = false;
        // When discovery was requested and already opened, onResume does nothing here. The flow
        // then goes on from onActivityResult, which runs before this method on return.
        if (mLaunchDiscovery) {
        	System.out.println("inside mLaunchDiscovery");
            if (!mDiscoveryLaunched) {
            	System.out.println("inside mmmmmmm");
            // The launch is posted so it runs after onResume has finished. The flag is set right
            // away so the next onResume does not post it again.
            mHandler.post(mDisplayDiscover);
                mDiscoveryLaunched = true;
            }

        } else {
        	System.out.println("inside else");
            // Without discovery, every resume restarts the timer and the checks.
            startApplication();
        }

        super.onResume();
        
    }

    @Override
    protected void onSaveInstanceState(Bundle a_OutState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onSaveInstanceState");
        }

        // Saves the same two flags that onRestoreInstanceState reads back.
        a_OutState.putBoolean(DISCOVER_SERVICE, mLaunchDiscovery);
        a_OutState.putBoolean(DISCOVER_LAUNCHED, mDiscoveryLaunched);

        super.onSaveInstanceState(a_OutState);
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onPause");
        }

        super.onPause();
        // Set once the screen is covered, so runnables still posted by the worker threads cannot
        // open the next screen in the background. onResume clears it again.
        mNextActivityLaunched = true;
    }

    @Override
    protected void onDestroy() {
        // Stops the polling thread and unregisters the receiver so it is not leaked once the
        // activity is gone.
        stopSimMccRequests();
        super.onDestroy();
    }

    /**
     * Stops the SIM MCC requests and releases their receiver
     */
    private void stopSimMccRequests() {
        // Cancel timer request
        mAbortSimTimer = true;

        // unregister receiver
        if (mSimMCCObserver != null) {
            // The field is set to null afterwards because the observer and onDestroy can both
            // reach this point, and unregistering the same receiver twice throws
            // IllegalArgumentException.
            unregisterReceiver(mSimMCCObserver);
            mSimMCCObserver = null;
        }
    }

    /**
     * Start the welcome activity on first launch, otherwise the main menu, once the splash timeout, the SIM
     * information and the wifi authentication check are all done
     */
    protected void startContextActivity() {
        // Called from every posted mStartActivity. Each early return waits for a later post to try
        // again, so only the call that finds all conditions met goes on.
        if (false == mNextActivityLaunched) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "startContextActivity");
            }

            if (mTimeout == false) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG + "startContextActivity splash timeout not over");
                }

                return;
            }

            if (mSimReady == false) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG + "startContextActivity sim info not yet available");
                }

                return;
            }

            // The auth flag matters only when the launch check is configured; otherwise it is
            // never set and is ignored here.
            if (AppConfig.CHECK_WIFI_AUTH_AT_LAUNCH && mWifiAuthCheckDone == false) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG + "startContextActivity wifi auth check not over");
                }

                return;
            }

            // Set before starting the activity, so mStartActivity runs that are already queued
            // find it true and do nothing.
            mNextActivityLaunched = true;

            // On a first launch the inbox is scanned for a settings message before WelcomeActivity
            // opens with the SIM country code as the extra "simCountry".
            if (mFirstLaunch) {
                // Check if the User has configured account before from the server.
                checkUserAccount();

                startActivity(new Intent(this, WelcomeActivity.class).putExtra("simCountry", mSimCountry));

            } else {

                // Otherwise start main menu
                startActivity(new Intent(this, PhoneBackupActivity.class));
            }
            // Finishing removes the splash screen from the back stack.
            finish();
        }
    }

    /**
     * Handle the results of the discovery, alert and authentication activities
     * 
     * @param a_RequestCode
     *            code of activity calling this method
     * @param a_ResultCode
     *            result of the activity
     * @param a_Data
     *            intent
     */

    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onActivityResult");
        }

        // DiscoverActivity returns custom codes. 10 clears "neverlaunched" and continues with
        // startApplication; 11 clears it and closes; any other code closes without touching the
        // flag.
        if (a_RequestCode == REQUEST_CODE_DISCOVER) { // DiscoverActivity
            
            SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            if (a_ResultCode == 10) {
                editor.putBoolean("neverlaunched", false);
                editor.commit();
                startApplication();
            } else if (a_ResultCode == 11) {
                editor.putBoolean("neverlaunched", false);
                editor.commit();
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else if (a_RequestCode == REQUEST_CODE_ALERT) { // alert popup
            // The alert popup's result code is ignored: closing it always ends the splash screen
            // as canceled.
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (a_RequestCode == REQUEST_CODE_AUTH_NEEDED) {
            // RESULT_OK counts as a finished auth check and retries the start. Any other result
            // closes the screen without setting a result.
            if (a_ResultCode == RESULT_OK) {
                mWifiAuthCheckDone = true;
                mHandler.post(mStartActivity);
            } else {
                finish();
            }
        } else {
            
            // Any other request code, such as the debug activity's, closes the splash screen as
            // canceled.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Copy the sync version stored under the old sync manager class name to the new class name
     */
    private void fixingSYNCAND1989() {
        String oldClassName = "com.dalvato.app.service.BackupSyncManager";
        String newClassName = "com.dalvato.service.sync.SyncManager";
        String DatabaseFile = "coredb";
        // -1 marks an absent key in the "coredb" preferences. Example: old value 3 and no new
        // value, so the new key gets 3. If the new key already holds 5, it is kept. A stored -1 is
        // treated as absent.
        int IntOldValue = PreferencesManager.getInt(this, DatabaseFile, oldClassName, -1);
        if (IntOldValue > -1) {
            int IntNewValue = PreferencesManager.getInt(this, DatabaseFile, newClassName, -1);
            if (IntNewValue == -1) {
                PreferencesManager.setInt(this, DatabaseFile, newClassName, IntOldValue);
            }
        }
    }

    /**
     * Handle SIM MCC result
     */
    public class SimMCCObserver extends BroadcastReceiver {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBACKUP_SRV", TAG + "SimMCCObserver::onReceive " + a_Intent.getAction());
            }

            // The action is compared case-insensitively, so only the MCC result action registered
            // in startApplication gets past this check.
            if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.service.phonebackup.mccresult") == true) {
                // Polling stops first so no further requests are sent once the code has arrived.
                stopSimMccRequests();

                if (AppConfig.DEBUG) {
                    Log.v("PHONEBACKUP_SRV", TAG + "Sim is ready");
                }

                // Init MCC
                mSimCountry = a_Intent.getIntExtra("simCountry", 0);

                if (AppConfig.DEBUG) {
                    Log.v("PHONEBACKUP_SRV", TAG + "mSimCountry: " + mSimCountry);
                }

                // Set before the post below, so the queued startContextActivity sees the SIM
                // condition met.
                mSimReady = true;

                if (AppConfig.DEBUG) {
                    Log.v("PHONEBACKUP_SRV", TAG + "SimMCCObserver::onReceive sim ready");
                }

                // Request starting the Main Activity
                mHandler.post(mStartActivity);
            }
        }
    }

    // ================== Runnables ==================

    /**
     * Start application
     */
    private final Runnable mStartActivity = new Runnable() {
        // Posted by the timer, the SIM observer, the auth check and the auth result, so every path
        // reaches startContextActivity on the main thread.
        public void run() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "mStartActivity.run()");
            }

            startContextActivity();
        }
    };

    /**
     * Display discovery
     */
    private final Runnable mDisplayDiscover = new Runnable() {
        public void run() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "mDisplayDiscover.run()");
            }

            // The result comes back as REQUEST_CODE_DISCOVER in onActivityResult.
            final Intent intent = new Intent(mContext, DiscoverActivity.class);
            SplashScreen.this.startActivityForResult(intent, REQUEST_CODE_DISCOVER);
        }
    };
    
    /**
     * This method is used to get the text from the Server when user launches for the first time and check if the User
     * has already configured from the server.
     */
    boolean checkUserAccount() {
        // Returns false only when the inbox query gives no cursor, and true otherwise, even when
        // nothing matches. startContextActivity ignores the return value.
        final Context context = mContext;
        // Search messages from the Inbox.
        final long dateFilter = System.currentTimeMillis() - AppConfig.RECEIVED_SMS_SCAN_DURATION;

        final Cursor cursor = SmsTools.searchInboxByDate(context, dateFilter, " DESC");

        if (cursor == null) {
            return false;
        }

        int noOfCountInbox = cursor.getCount();
        if (AppConfig.DEBUG) {
            Log.d(TAG, "SMS Count :" + noOfCountInbox);
        }

        if (noOfCountInbox > 0) {
            cursor.moveToFirst();
        } else {
            // An empty inbox within the window counts as a normal result.
            return true;
        }

        // Walks at most the cursor's row count, counting down once per skipped row, so the loop
        // ends after the last row even without a match.
        while (noOfCountInbox > 0) {

            // Get text
            final String body = cursor.getString(6);
            if (AppConfig.DEBUG) {
                Log.d(TAG, "SMS Body : " + body);
            }

            // Test if 'SMS For Settings' prefix exists
            if (body != null && body.startsWith("0051")) {
                if (AppConfig.DEBUG) {
                    Log.d(TAG, "SMS [SMS For Settings]: " + body);
                }

                // Launch intent to analyze text
                final Intent intent = new Intent("android.intent.action.ACCOUNT_SMS_RECEIVED");
                // Limited to this package, so only the app's own receivers get the message text
                // under the "msg" extra.
                intent.setPackage(context.getPackageName());
                final Bundle bundle = new Bundle();

                bundle.putString("msg", cursor.getString(6));
                intent.putExtras(bundle);
                context.sendOrderedBroadcast(intent, null);

                if (AppConfig.DEBUG) {
                    Log.d(TAG, "SMS Broadcast Done : " + body);
                }
                break;
            } else {
                cursor.moveToNext();
                noOfCountInbox--;
            }
        }
        return true;

    }
    
    /**
     * This method is used to set the application language
     * 
     * @param a_UserLanguage
     *            : The language which is used for applying to the application
     */
    public void setLanguageConfiguration(String a_UserLanguage) {
        // Works on a copy of the current configuration. A name other than English, Arabic or
        // French, or their two-letter codes, leaves the locale unchanged. Example: "fr" and
        // "French" both give Locale("fr").
        Configuration config = new Configuration(getResources().getConfiguration());
        if (a_UserLanguage.equalsIgnoreCase("English") || a_UserLanguage.equalsIgnoreCase("en")) {
            config.locale = Locale.ENGLISH;
        } else if (a_UserLanguage.equalsIgnoreCase("Arabic") || a_UserLanguage.equalsIgnoreCase("ar")) {
            config.locale = new Locale("ar");
        } else if (a_UserLanguage.equalsIgnoreCase("French") || a_UserLanguage.equalsIgnoreCase("fr")) {
            config.locale = new Locale("fr");
        }

        // Pushes the changed locale into this activity's Resources, so strings loaded after this
        // call use it.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
}
