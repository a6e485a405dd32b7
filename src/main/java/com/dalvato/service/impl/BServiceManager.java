/*
 * Decides whether a service manager may use the network right now. The context and the
 * connectivity and telephony system services come from the context constructor or from onCreate;
 * the no-argument constructor leaves them null until onCreate runs. canConnect combines the active
 * network with four subclass policy answers and returns one yes or no. Most refusals are also
 * reported through the subclass displayUI hook with one of the error constants.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.Map;

/**
 * Service Manager helper class.
 * The purpose is to factorize code that must be identical in all services.
 */
public abstract class BServiceManager extends BroadcastReceiver  {

    /** Log prefix for this class */
    private static final String TAG = "BServiceManager - ";

    /** Context of the current service manager */
    protected Context mContext;
    /** Connectivity manager */
    private ConnectivityManager mConnectivityManager;
    /** Telephony manager to get some informations on network */
    private TelephonyManager mTelephonyManager;

    /** ----------------------- Constants for errors ----------------------- */
    /** Error : no connectivity */
    protected static final int ERROR_NONETWORK      = 0;
    /** Error : network is roaming */
    protected static final int ERROR_ROAMING        = 1;
    /** Error : no sufficient battery level */
    protected static final int ERROR_NOBATTERY      = 2;
    /** Error : there's a pending update */
    protected static final int ERROR_UPDATE         = 3;

    /**
     * Default empty constructor.
     */
    public BServiceManager() {
        // Default empty constructor
    }

    /**
     * Constructor.
     *
     * @param a_Context The current service context.
     */
    public BServiceManager(Context a_Context) {
        // A null context leaves all three fields null; canConnect then reports ERROR_NONETWORK
        // instead of throwing, unless onCreate fills them later.
        if (a_Context != null) {
            mContext = a_Context;
            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
        } else {
            // Logged as an error rather than thrown, so construction still succeeds.
            Log.e("PHONEBACKUP_SRV", TAG + "BServiceManager FAILED null parameter");
        }
    }

    /**
     * Called once to initialize this component from the framework. Allocate your resources here,
     * but don't start any engines.
     *
     * @param serviceManager The service manager providing the context.
     * @param a_ConfigParams The service configuration parameters.
     * @param a_ShareObjects The map of all the available shared objects.
     */
    public void onCreate(IServiceManager serviceManager,
                         ServiceParserConfig.TServiceParameters a_ConfigParams, Map<String,ShareObject> a_ShareObjects) {
        // Overwrites whatever the constructor stored, so the service manager's context wins when
        // both are used.
        mContext = (Context) serviceManager.getContext();
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
    }

    /**
     * Called once then the service is destroyed. Free your resources here.
     */
    public void onDestroy() {
    }

    /**
     * No binding is offered; callers always get null.
     */
    public Object onBind(Intent a_Intent) {
        return null;
    }

    /**
     * Called to check if the current service manager is allowed to consume data
     * from the network while WIFI off.
     * This method should be overridden by the current service manager.
     * @return true if the current service has permission to access
     * data network with WIFI off, else false.
     */
    protected abstract boolean canConnectWhenWifiOff();

    /**
     * Called to check if the current service manager is allowed to consume data
     * from the network while roaming.
     * This method should be overridden by the current service manager.
     * @return true if the current service has permission to access
     * data network while roaming, else false.
     */
    protected abstract boolean canConnectWhileRoaming();

    /**
     * Called to check if the current service manager is allowed to consume data
     * from the network with a low battery.
     * This method should be overriden by the current service manager.
     *
     * @return true if the current service has permission to access
     * data network with a low battery, else false.
     */
    protected abstract boolean canConnectWhenBatteryLow();

    /**
     * Called to check if the current service manager is allowed to consume data
     * from the network while waiting for an update.
     * This method should be overriden by the current service manager.
     * @return true if the current service has permission to consume data
     * from the network while waiting for an update, else false.
     */
    protected abstract boolean canConnectWhileWaitingForUpdate();

    /**
     * Check whether or not the service can connect to the network.
     *
     * @return true if the service can use the network, else return false.
     */
    protected boolean canConnect() {
        // Reads the four policies afresh on every call, so subclasses may base them on current
        // settings.
        return canConnect(canConnectWhenWifiOff(), canConnectWhileRoaming(),
                          canConnectWhenBatteryLow(), canConnectWhileWaitingForUpdate());
    }

    /**
     * Check if the network is available and have other parameters authorizing the network.
     *
     * @param a_UseDataConnectWhenWifiOff True if WIFI is off but you can use data.
     * This parameter is a description from the device settings.
     * @param a_DataWhileRoaming If we can use data when roaming is enabled.
     * @param a_DataWithLowBattery If we can use data when battery is low.
     * @param a_canConnectWhileWaitingForUpdate If we can use data while waiting for an update.
     * @return True if everything is ready for using data, else return false.
     */
    protected boolean canConnect(boolean a_UseDataConnectWhenWifiOff,
                                 boolean a_DataWhileRoaming,
                                 boolean a_DataWithLowBattery,
                                 boolean a_canConnectWhileWaitingForUpdate) {
        // Starts false and becomes true on only two paths: an active WIFI network, or a connected
        // non-WIFI network that passes every policy check.
        boolean bNetworkConnected = false;
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "canConnect");
        }
        // Check if the connectivity manager is valid
        if (mConnectivityManager == null) {
            // Without a connectivity manager nothing else can be checked, so the call reports no
            // network and returns false.
            Log.e("PHONEBACKUP_SRV", TAG + "canConnect - No ConnectivityManager");
            displayUI(ERROR_NONETWORK);
        } else {
            // Get the current active network info (WIFI or data connection on cellular or else)
            NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
            if (netInfo == null) {
                // No active network is refused with a log entry only; displayUI is not called.
                Log.e("PHONEBACKUP_SRV", TAG + "canConnect - No ActiveNetworkInfo");
            } else {
                // WIFI is accepted without consulting the roaming, battery or update policies.
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "canConnect - NetWork on WIFI");
                    }
                    bNetworkConnected = true;

                } else {
                    // When data use without WIFI is not allowed, the call is refused silently with
                    // no displayUI.
                    if (!a_UseDataConnectWhenWifiOff) {
                        if (AppConfig.DEBUG) {
                            Log.v("PHONEBACKUP_SRV", TAG + "canConnect - No WIFI and no "
                                   + "data connection");
                        }
                    } else {
                        // For a connected non-WIFI network the telephony network type is read
                        // next; an unknown type is refused with a log entry only.
                        if (netInfo.isConnected()) {
                            // Can use NetWork
                            int iNetworkType = mTelephonyManager.getNetworkType();
                            if (AppConfig.DEBUG) {
                                Log.v("PHONEBACKUP_SRV", TAG + "canConnect - NetWork type "
                                       + iNetworkType);
                            }
                            // Check if nettype is available
                            if (iNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                                Log.e("PHONEBACKUP_SRV", TAG + "canConnect - NetWork type unavailable "
                                       + iNetworkType);
                            } else {
                                // Check for other parameters to know if we limit the
                                // data usage on network or not
                                // First check if data can be used when roaming
                                if (a_DataWhileRoaming == false && mTelephonyManager != null
                                        && true == mTelephonyManager.isNetworkRoaming()) {
                                    if (AppConfig.DEBUG) {
                                        Log.v("PHONEBACKUP_SRV", TAG + "canConnect - "
                                               + "NetWork is roaming");
                                    }

                                    // Display UI to inform the user that we cannot use roaming
                                    displayUI(ERROR_ROAMING);
                                }
                                // Then check if we can use data connection with
                                // a low battery level
                                else if (false == a_DataWithLowBattery
                                        && BatteryExManager.isBatteryLevelBad()) {
                                    // The battery level is read only when low-battery use is
                                    // disallowed, through BatteryExManager.isBatteryLevelBad, and
                                    // a bad level reports ERROR_NOBATTERY.
                                    if (AppConfig.DEBUG) {
                                        Log.v("PHONEBACKUP_SRV", TAG + "canConnect - Battery "
                                               + "is low");
                                    }

                                    // Display UI to inform the user that we cannot
                                    // use data connection with low battery
                                    displayUI(ERROR_NOBATTERY);
                                }
                                else if (a_canConnectWhileWaitingForUpdate == false) {
                                    // A false update flag refuses at this point whatever the other
                                    // checks found, so on a non-WIFI network
                                    // canConnectWhileWaitingForUpdate must return true for the
                                    // call to succeed.
                                    if (AppConfig.DEBUG) {
                                        Log.v("PHONEBACKUP_SRV", TAG + "canConnect - Wainting for update");
                                    }
                                    
                                    // Display UI to inform the user that we cannot
                                    // use data connection because we wait for updates
                                    displayUI(ERROR_UPDATE);
                                } else {
                                    // We can finaly use the data connection on the network
                                    if (AppConfig.DEBUG) {
                                        Log.v("PHONEBACKUP_SRV", TAG + "canConnect = true");
                                    }
                                    bNetworkConnected = true;
                                }
                            }
                        } else {
                            // An active non-WIFI network that is not connected reports
                            // ERROR_NONETWORK.
                            if (AppConfig.DEBUG) {
                                Log.v("PHONEBACKUP_SRV", TAG + "canConnect - NetWork is unavailable");
                            }

                            // Display UI to inform the user that we cannot use data connection
                            displayUI(ERROR_NONETWORK);
                        }
                    }
                }
            }
        }
        // Callers receive only the boolean; on the reporting paths the reason has already been
        // passed to displayUI.
        return bNetworkConnected;
    }

    /**
     * Called if an error has occurred. The goal of the method is to tell the
     * user that the Service has some difficulties to connect to
     * the network. The error type is used for choosing the user interface.
     *
     * @param a_ErrorType The type of the error.
     */
    protected abstract void displayUI(int a_ErrorType);
}
