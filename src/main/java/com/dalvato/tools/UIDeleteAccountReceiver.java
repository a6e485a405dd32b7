package com.dalvato.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * UIDeleteAccountReceiver.
 */
public class UIDeleteAccountReceiver extends BroadcastReceiver {
    /**
     * Prefix of the actions.
     */
    public static final String PREFIX = "com.dalvato.phonebackup.uideleteaccountreceiver.";
    /**
     * Action delete account request sent.
     */
    public static final String ACTION_DELETE_ACCOUNT_SENT = PREFIX + "action.updateprogress";
    /**
     * Action delete account request not sent.
     */
    public static final String ACTION_DELETE_ACCOUNT_NOT_SENT = PREFIX + "action.updatetext";
    /**
     * Action delete account succeeded.
     */
    public static final String ACTION_DELETE_ACCOUNT_OK = PREFIX + "action.updateitemname";
    /**
     * Action delete account failed.
     */
    public static final String ACTION_DELETE_ACCOUNT_FAILED = PREFIX + "action.importend";

    /**
     * Tag for logs.
     */
    private static final String TAG = "UIDeleteAccountReceiver - ";

    private Context mContext;
    private boolean mRegistered = false;

    private IDeleteAccountUIListener mListener;

    /**
     * Interface which defined methods to notify the UI of the account deletion.
     */
    public interface IDeleteAccountUIListener {

        /**
         * The delete account request was sent.
         */
        public void notifyDeleteAccountSent();

        /**
         * The delete account request was not sent.
         */
        public void notifyDeleteAccountNotSent();

        /**
         * The account was deleted.
         */
        public void notifyDeleteAccountSucceeded();

        /**
         * The account deletion failed.
         */
        public void notifyDeleteAccountFailed();

        /**
         * Called for the phone backup service's stopped broadcast. It is always delivered,
         * whatever the ignore-result setting.
         */
        public void notifyServiceStopped();

    }

    /**
     * Constructor.
     * @param a_Context
     * @param listener The listener.
     */
    public UIDeleteAccountReceiver(final Context a_Context,
                                   final IDeleteAccountUIListener listener) {
        // Nothing is registered here; register() must be called before any broadcast is delivered.
        this.mContext = a_Context;
        this.mListener = listener;
    }

    /**
     * Register the current broadcast receiver object.
     */
    public void register() {
        registerBroadcast(mContext);
    }

    /**
     * Unregister the current broadcast receiver object.
     */
    public void unregister() {
        unregisterBroadcast(mContext);

    }

    /**
     * Method to unregister broadcast receiver.
     * @param a_Context The application's context.
     */
    private void unregisterBroadcast(final Context a_Context) {
        if (a_Context != null) {

            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP_SRV", TAG + " unregisterBroadcast()");
            }
            // The flag makes repeated calls harmless. Unregistering a receiver that is not
            // registered throws IllegalArgumentException.
            if (mRegistered) {
                a_Context.unregisterReceiver(this);
                mRegistered = false;
            }
        }
    }

    /** bIgnoreDeleteAccountResult */
    private boolean mIgnoreDeleteAccountResult = true;

    /**
     * Permit to ignore or not the broadcast
     * ACTION_DELETE_ACCOUNT_OK and ACTION_DELETE_ACCOUNT_FAILED
     * These broadcasts are sent when the deletion of the account is done,
     * which can take a long time.
     *
     * @param bIgnoreDeleteAccountResult
     */
    public void setIgnoreDeleteAccountResult(boolean bIgnoreDeleteAccountResult) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + " setIgnoreDeleteAccountResult");
        }
        // The filter is built only at registration. Turning results on after register() has no
        // effect until unregister() and register() run again. Turning them off takes effect at
        // once through the check in onReceive.
        this.mIgnoreDeleteAccountResult = bIgnoreDeleteAccountResult;
    }

    /**
     * Method to register broadcast receiver.
     * @param a_Context The application's context.
     */
    private void registerBroadcast(final Context a_Context) {
        if (a_Context != null) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP_SRV", TAG + " registerBroadcast()");
            }
            // Registering twice is skipped, so the filter keeps the ignore setting that was in
            // force at the first registration.
            if (!mRegistered) {
                IntentFilter filter = new IntentFilter(ACTION_DELETE_ACCOUNT_NOT_SENT);
                filter.addAction(ACTION_DELETE_ACCOUNT_SENT);
                filter.addAction("com.dalvato.app.service.phonebackup.service.stopped");

                // The result broadcasts are registered only if they are not ignored
                if (!mIgnoreDeleteAccountResult) {
                    filter.addAction(ACTION_DELETE_ACCOUNT_FAILED);
                    filter.addAction(ACTION_DELETE_ACCOUNT_OK);
                }

                Utils.registerReceiverNotExported(a_Context, this, filter);
                mRegistered = true;
            }
        }
    }

    @Override
    public void onReceive(final Context a_Context, final Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "onReceive(): a_Intent "
                + a_Intent.toString());
        }

        // Actions are matched case-insensitively. mListener is called without a null check, so it
        // must be non-null.
        if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_SENT)) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP_SRV", TAG + "onReceive(): action delete account sent");
            }
            mListener.notifyDeleteAccountSent();
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_NOT_SENT)) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP_SRV", TAG + "onReceive(): action delete account not sent");
            }
            mListener.notifyDeleteAccountNotSent();
        }
        else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.app.service.phonebackup.service.stopped")) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP_SRV", TAG + "onReceive(): action service have stopped");
            }
            mListener.notifyServiceStopped();
        }

        // These 2 broadcasts are taken in account only if the result of the deletion is not ignored
        else if (!mIgnoreDeleteAccountResult) {
            // Actions that match nothing, or results arriving while ignored, are dropped silently.
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_OK)) {
                if (AppConfig.DEBUG) {
                  Log.d("PHONEBACKUP_SRV", TAG + "onReceive(): action delete account ok");
                }
                mListener.notifyDeleteAccountSucceeded();
            }
            else if (a_Intent.getAction().equalsIgnoreCase(ACTION_DELETE_ACCOUNT_FAILED)) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP_SRV", TAG + "onReceive(): action delete account failed");
                }
                mListener.notifyDeleteAccountFailed();
            }
        }
    }
}
