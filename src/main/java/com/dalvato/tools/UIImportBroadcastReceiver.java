/*
 * Relays import progress broadcasts to a BImportAbstract.IImportUIListener. The constructor
 * registers the receiver at once, with a non-exported registration done through Utils, for the six
 * ACTION_ values. onReceive matches the action case-insensitively, reads the int or string extra
 * named by the matching MSG_ key, and calls the matching listener method. An ACTION_END broadcast
 * also detaches the receiver unless its intent says otherwise. close detaches it explicitly, and
 * mRegistered keeps unregisterReceiver from running for a receiver that is already detached.
 */
package com.dalvato.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * UIImportBroadcastReceiver.
 */
public class UIImportBroadcastReceiver extends BroadcastReceiver {
    /**
     * Prefix of the actions and messages.
     */
    public static final String PREFIX = "com.dalvato.phonebackup.UIImportBroadcastReceiver.";
    /**
     * Action update value.
     */
    public static final String ACTION_UPDATE_PROGRESS = PREFIX + "action.updateprogress";
    /**
     * Action update text.
     */
    public static final String ACTION_UPDATE_TEXT = PREFIX + "action.updatetext";
    /**
     * Action update item name.
     */
    public static final String ACTION_UPDATE_ITEM_NAME = PREFIX + "action.updateitemname";
    /**
     * Action send count.
     */
    public static final String ACTION_SEND_COUNT = PREFIX + "action.sendcount";
    /**
     * Action end of process.
     */
    public static final String ACTION_END = PREFIX + "action.importend";
    /**
     * Action import step.
     */
    public static final String ACTION_IMPORT_STEP = PREFIX + "action.importstep";
    /**
     * Message update value.
     */
    public static final String MSG_IMPORT_UPDATE_PROGRESS = PREFIX + "msg.updateprogress";
    /**
     * Message update text.
     */
    public static final String MSG_IMPORT_UPDATE_TEXT = PREFIX + "msg.updatetext";
    /**
     * Message update item name.
     */
    public static final String MSG_IMPORT_UPDATE_ITEM_NAME = PREFIX + "msg.updateitemname";
    /**
     * Message send count.
     */
    public static final String MSG_IMPORT_SEND_COUNT = PREFIX + "msg.sendcount";

    /**
     * Message unregister broadcast.
     */
    public static final String EXTRA_UNREGISTERRECEIVER = PREFIX + "msg.unregisterReciever";

    /**
     * Tag for logs.
     */
    private static final String TAG = "UIImportBroadcastReceiver - ";

    /**
     * Kept so that close() and the self-unregistering on ACTION_END use the same context that
     * registerBroadcast registered with.
     */
    private Context mContext;
    /**
     * May be null; every dispatch branch checks it before calling, and a null listener makes the
     * broadcast a no-op.
     */
    private BImportAbstract.IImportUIListener mListener;
    /**
     * Guards unregisterBroadcast, so close() after an ACTION_END that already unregistered does
     * nothing instead of calling unregisterReceiver again.
     */
    private boolean mRegistered = false;

    /**
     * Constructor.
     * @param a_Context
     * @param a_Listener The listener.
     */
    public UIImportBroadcastReceiver(final Context a_Context,
                                     final BImportAbstract.IImportUIListener a_Listener) {
        // Registration happens inside the constructor, so broadcasts are delivered as soon as the
        // object exists and the caller does not need to call open().
        this.mContext = a_Context;
        this.mListener = a_Listener;
        open();
    }

    /**
     * Registers the receiver again, for example after an ACTION_END broadcast or close() detached
     * it.
     */
    public void open() {
        registerBroadcast(mContext);
    }

    /**
     * Detaches the receiver; when it is no longer registered, the mRegistered check makes this a
     * no-op.
     */
    public void close() {
        unregisterBroadcast(mContext);
    }

    /**
     * Method to unregister broadcast receiver.
     * @param a_Context The application's context.
     */
    private void unregisterBroadcast(final Context a_Context) {
        // A null context skips both logging and unregistering, and leaves mRegistered unchanged.
        if (a_Context != null) {

            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "unregisterBroadcast()");
            }

            if (mRegistered) {
                a_Context.unregisterReceiver(this);
                mRegistered = false;
            }
        }

    }

    /**
     * Method to register broadcast receiver.
     * @param a_Context The application's context.
     */
    private void registerBroadcast(final Context a_Context) {
        if (a_Context != null) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "registerBroadcast()");
            }

            mRegistered = true;
            // The filter holds exactly the six actions that onReceive dispatches on; a new action
            // must be added both here and in onReceive.
            IntentFilter filter = new IntentFilter(ACTION_END);
            filter.addAction(ACTION_UPDATE_PROGRESS);
            filter.addAction(ACTION_UPDATE_TEXT);
            filter.addAction(ACTION_UPDATE_ITEM_NAME);
            filter.addAction(ACTION_SEND_COUNT);
            filter.addAction(ACTION_IMPORT_STEP);
            Utils.registerReceiverNotExported(a_Context, this, filter);

        }
    }

    @Override
    public void onReceive(final Context a_Context, final Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onReceive(): a_Intent "
                + a_Intent.toString());
        }

        // The branches are exclusive; each broadcast triggers at most one listener call.
        if (a_Intent.getAction().equalsIgnoreCase(ACTION_END)) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "onReceive(): action import end");
            }

            // A missing count extra gives 0, which is still passed to ImportEnd, unlike
            // ACTION_SEND_COUNT, which drops values of 0 or less.
            final int count = a_Intent.getIntExtra(MSG_IMPORT_SEND_COUNT, 0);
            if (mListener != null) {
                mListener.ImportEnd(count);

                // Defaults to true, so the receiver detaches after the end broadcast unless the
                // sender explicitly puts false. This only happens when a listener is set.
                final boolean bUnregister =
                    a_Intent.getBooleanExtra(EXTRA_UNREGISTERRECEIVER, true);

                if (bUnregister) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBACKUP", TAG + "onReceive(): unregisterBroadcast");
                    }
                    // Uses mContext, the registering context, rather than the context passed to
                    // onReceive.
                    unregisterBroadcast(mContext);
                }

            }
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_UPDATE_ITEM_NAME)) {
            // May be null when the extra is absent; it is forwarded as is.
            final String itemName = a_Intent.getStringExtra(MSG_IMPORT_UPDATE_ITEM_NAME);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "onReceive(): action update item name");
            }

            if (mListener != null) {
                mListener.ImportsetItemName(itemName);
            }

        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_UPDATE_TEXT)) {
            final int res = a_Intent.getIntExtra(MSG_IMPORT_UPDATE_TEXT, 0);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "onReceive(): action update text");
            }
            // A missing or zero value is dropped, so ImportsetText only ever receives a positive
            // int.
            if (mListener != null && res > 0) {
                mListener.ImportsetText(res);
            }

        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_UPDATE_PROGRESS)) {

            final int progress = a_Intent.getIntExtra(MSG_IMPORT_UPDATE_PROGRESS, 0);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "onReceive(): action update progress");
            }

            // Progress is passed as an increment, not an absolute value; zero or negative steps
            // are ignored.
            if (mListener != null && progress > 0) {
                mListener.ImportIncrementProgressBy(progress);
            }

        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SEND_COUNT)) {
            final int count = a_Intent.getIntExtra(MSG_IMPORT_SEND_COUNT, 0);
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "onReceive(): action send count");
            }

            // A count of 0 or less never reaches ImportsetCount.
            if (mListener != null && count > 0) {
                mListener.ImportsetCount(count);
            }
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STEP)) {

            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "onReceive(): action import step");
            }
            if (mListener != null) {
                // Carries no extra; the listener is only told that a step happened.
                mListener.ImportStep();
            }
        }

    }
}
