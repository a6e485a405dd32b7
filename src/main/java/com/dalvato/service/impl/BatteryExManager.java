/*
 * Watches the system battery-changed broadcast and tells registered listeners whether the battery
 * level counts as bad or good, as a service component with an onCreate, onStart and onDestroy life
 * cycle. onCreate reads the two percentage thresholds from the configuration and builds the
 * listener list and the share object. onStart registers the receiver, so onCreate must run first
 * for the context and the list to exist. Each broadcast is handled on a fresh thread, which scales
 * both percentages to the broadcast's scale, compares the level, sets the static bad-level flag
 * and notifies every listener. Other components register their listeners through the share object
 * returned by getShareObject.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * Class to manage extented battery features
 * 
 */
public class BatteryExManager extends BAbstractServiceComponent {

    /**
     * Intent received from battery status
     */
    private final IntentFilter mIntentFilterBatteryChanged = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    /**
     * Interface to define to registered event.
     */
    public interface BatteryEventListener {

        /**
         * Notification of a battery level too low.
         */
        void batteryLevelBad();

        /**
         * Notification of a battery level good.
         */
        void batteryLevelGood();
    }

    /**
     * Names of the {@link ShareObject} offered by this object.
     */
    public final static String BATTERY_EX_SHARE_OBJECT = "BatteryExShareObject"; //$NON-NLS-1$

    /**
     * Share object handed out by getShareObject and created in onCreate, so it is null before
     * onCreate runs; its register and unregister methods work on this instance's listener list.
     */
    private BatteryExShareObject mBatteryExShareObject;

    /**
     * Indicate the status of this component.
     */
    private boolean mbStarted = false;

    /**
     * Android context to support broadcast receiver registration
     */
    private Context mContext;

    /**
     * Listener on registered event.
     */
    private List<BatteryEventListener> mBatteryEventListenerList = null;

    /**
     * Battery level percentage at or under which the level is bad
     */
    private int miRatioBatteryLimitForAutoDisconnect = 10;

    /**
     * Battery level percentage above which the level is good again
     */
    private int miRatioBatteryLimitForAutoConnect = 15;

    /**
     * Allow to know if the battery level is BAD or GOOD
     */
    private static boolean mbBadLevel = false;

    /**
     * Log prefix
     */
    private static final String TAG = "BatteryExManager - ";

    /**
     * Extra of battery level broadcast
     */
    private static final String EXTRA_LEVEL = "level";

    /**
     * Extra of battery plugged state broadcast
     */
    private static final String EXTRA_PLUGGED = "plugged";

    /**
     * Extra of battery scale broadcast
     */
    private static final String EXTRA_SCALE = "scale";

    /**
     * Default bad threshold in percent, used when LevelBad is absent or outside 1 to 100, or when
     * the final check in onCreate rejects the pair.
     */
    private static final int RATIO_BATTERY_LIMIT_LOW = 10;

    /**
     * Default good threshold in percent; it is above RATIO_BATTERY_LIMIT_LOW, so the defaults
     * always pass the ordering check in onCreate.
     */
    private static final int RATIO_BATTERY_LIMIT_HIGH = 15;

    /**
     * Stores the context, creates the listener list and the share object, then sets the two
     * thresholds from the optional LevelBad and LevelGood entries, falling back to the defaults; a
     * non-numeric entry makes Integer.parseInt throw NumberFormatException out of this method.
     */
    @Override
    public void onCreate(final IServiceManager a_ServiceManager, final ServiceParserConfig.TServiceParameters a_ConfigParams,
        final Map a_ShareObjects) {
        if (AppConfig.VERBOSE) {
            Log.d("PHONEBACKUP_SRV", TAG + "onCreate"); //$NON-NLS-1$
        }

        // The context is kept for registerReceiver in onStart and for unregisterReceiver in
        // onDestroy.
        mContext = (Context)a_ServiceManager.getContext();
        // Init event listener
        mBatteryEventListenerList = new CopyOnWriteArrayList<BatteryEventListener>();

        mBatteryExShareObject = new BatteryExShareObject(BATTERY_EX_SHARE_OBJECT, this);

        // get config value
        miRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;

        // LevelBad is read first because LevelGood is validated against the bad threshold it
        // leaves behind.
        String pszLevelBad = a_ConfigParams.get("LevelBad");
        if (pszLevelBad != null) {
            int loLevelBad = Integer.parseInt(pszLevelBad);
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP_SRV", TAG + "onCreate LevelBad from config " + loLevelBad); //$NON-NLS-1$
            }

            // Only percentages from 1 to 100 are taken; 0, negative values and values above 100
            // keep the default of 10.
            if ((loLevelBad > 0) && (loLevelBad <= 100)) {
                miRatioBatteryLimitForAutoDisconnect = loLevelBad;
                if (AppConfig.DEBUG) {
                    Log.w("PHONEBACKUP_SRV", TAG + "onCreate miRatioBatteryLimitForAutoDisconnect " //$NON-NLS-1$
                        + miRatioBatteryLimitForAutoDisconnect);
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.w("PHONEBACKUP_SRV", TAG + "onCreate bad LevelBad from config "); //$NON-NLS-1$
                }
            }
        }

        miRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;

        String pszLevelGood = a_ConfigParams.get("LevelGood");
        if (pszLevelGood != null) {
            int loLevelGood = Integer.parseInt(pszLevelGood);
            if (AppConfig.DEBUG) {
                Log.w("PHONEBACKUP_SRV", TAG + "onCreate levelGood from config " + loLevelGood); //$NON-NLS-1$
            }

            // LevelGood only has to exceed the current bad threshold; no upper bound is checked
            // here.
            if (loLevelGood > miRatioBatteryLimitForAutoDisconnect) {
                miRatioBatteryLimitForAutoConnect = loLevelGood;
            } else {
                if (AppConfig.DEBUG) {
                    Log.w("PHONEBACKUP_SRV", TAG + "onCreate bad levelGood from config "); //$NON-NLS-1$
                }
            }
        }

        // Check battery values
        if (miRatioBatteryLimitForAutoConnect <= miRatioBatteryLimitForAutoDisconnect) {
            // Reached when LevelBad was raised but LevelGood was not given or was rejected:
            // LevelBad 50 with no LevelGood leaves the good threshold at 15, and 15 <= 50 resets
            // both to 10 and 15.
            if (AppConfig.DEBUG) {
                Log.w("PHONEBACKUP_SRV", TAG + "onCreate invalid value from config , then used default value"); //$NON-NLS-1$
            }
            miRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;
            miRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;
        }
    }

    /**
     * Marks the component started before registering, so isStarted reports true even when the
     * context is null and no receiver is registered.
     */
    @Override
    public void onStart(final Object a_BundleParams) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "onStart"); //$NON-NLS-1$
        }
        mbStarted = true;
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state to the receiver, and listeners get a first notification soon after start.
        if (mContext != null) {
            mContext.registerReceiver(mBroadcastReceiver, mIntentFilterBatteryChanged);
        } else {
            Log.e("PHONEBACKUP_SRV", TAG + "onStart mContext null"); //$NON-NLS-1$
        }
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public void open() {
    }

    /**
     * Returns null, so this component offers nothing to bind to.
     */
    @Override
    public Object onBind(final Object a_Intent) {
        return null;
    }

    /**
     * Unregisters the receiver registered in onStart and clears the started flag; the listener
     * list and mbBadLevel are left unchanged, so the last computed state stays readable through
     * isBatteryLevelBad.
     */
    @Override
    public void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "onDestroy"); //$NON-NLS-1$
        }

        if (mContext != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } else {
            Log.e("PHONEBACKUP_SRV", TAG + "onDestroy mContext null"); //$NON-NLS-1$
        }

        mbStarted = false;
    }

    @Override
    public boolean isStarted() {
        return mbStarted;
    }

    @Override
    public ShareObject getShareObject() {
        return mBatteryExShareObject;
    }

    /**
     * Returns null because this component declares no database components.
     */
    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    /**
     * Static, so any code can query the last computed state without a reference to this component;
     * it reads false until the first broadcast has been processed.
     */
    public static boolean isBatteryLevelBad() {
        return mbBadLevel;
    }

    /**
     * Empty because this component has no stored data to migrate between versions.
     */
    @Override
    public void onUpgrade(final int a_OldVersion, final int a_NewVersion) {
    }

    /**
     * Registration of listeners on battery level events.
     */
    public interface IBatteryExEventRegister {

        /**
         * Registration of a listener on battery level events
         * 
         * @param a_BatteryEventListener
         *            listener to register for this event
         * 
         */
        void registerBatteryEventListener(BatteryEventListener a_BatteryEventListener);

        /**
         * Unregistration of a listener on battery level events, or of all
         * listeners when null
         * 
         * @param a_BatteryEventListener
         *            listener to unregister for this event
         * 
         */
        void unregisterBatteryEventListener(BatteryEventListener a_BatteryEventListener);
    }

    /**
     * Battery Shared Object. This class gives access to the listener
     * registration in the service scope.
     */
    private class BatteryExShareObject extends ShareObject implements IBatteryExEventRegister {

        /**
         * 
         * @param name
         *            Name of this share object
         * @param component
         *            Object that implements this share object.
         */
        public BatteryExShareObject(final String name, final Object component) {
            super(name, component);
        }

        /**
         * Appends a non-null listener; a null listener, or a list that onCreate has not yet
         * created, is only logged and otherwise ignored.
         */
        @Override
        public void registerBatteryEventListener(final BatteryEventListener a_BatteryEventListener) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBACKUP_SRV", TAG + "registerEventListener"); //$NON-NLS-1$
            }
            if (mBatteryEventListenerList != null) {
                if (a_BatteryEventListener != null) {
                    // The list's add always returns true, and duplicates are kept. A listener
                    // registered twice is notified twice per broadcast.
                    if (!mBatteryEventListenerList.add(a_BatteryEventListener)) {
                        Log.e("PHONEBACKUP_SRV", TAG + "registerEventListener FAILED to add event listener"); //$NON-NLS-1$
                    }
                } else {
                    Log.e("PHONEBACKUP_SRV", TAG + "registerEventListener FAILED listener null"); //$NON-NLS-1$
                }
            } else {
                Log.e("PHONEBACKUP_SRV", TAG + "setEventListener FAILED mBatteryEventListenerList null"); //$NON-NLS-1$
            }
        }

        /**
         * Removes one listener, or every listener when given null; removing a listener that was
         * never added logs an error and changes nothing.
         */
        @Override
        public void unregisterBatteryEventListener(final BatteryEventListener a_BatteryEventListener) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBACKUP_SRV", TAG + "unregisterEventListener"); //$NON-NLS-1$
            }
            if (mBatteryEventListenerList != null) {
                if (a_BatteryEventListener != null) {
                    // remove takes out only the first matching entry, so a listener added twice
                    // stays registered once.
                    if (!mBatteryEventListenerList.remove(a_BatteryEventListener)) {
                        Log.e("PHONEBACKUP_SRV", TAG + "unregisterEventListener FAILED to remove event listener"); //$NON-NLS-1$
                    }
                } else {
                    mBatteryEventListenerList.clear();
                }
            } else {
                Log.e("PHONEBACKUP_SRV", TAG + "unregisterEventListener FAILED mBatteryEventListenerList null"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Broadcast receiver triggered by system event.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        // Hands the intent to a new thread so the listener callbacks run off the receiver's
        // thread; each broadcast gets its own thread, so two broadcasts that arrive close together
        // are processed independently of each other.
        @Override
        public void onReceive(final Context a_Context, final Intent a_Intent) {
            if (AppConfig.VERBOSE) {
                Log.d("PHONEBACKUP_SRV", TAG + "onReceive " + a_Intent.toString()); //$NON-NLS-1$
            }

            // process the intent outside of the receiver thread
            final Intent oIntent = a_Intent;
            Thread t = new Thread() {
                @Override
                public void run() {
                    // The action is checked again inside the thread; the filter only admits
                    // ACTION_BATTERY_CHANGED, and this comparison ignores case.
                    if (oIntent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                        if (AppConfig.VERBOSE) {
                            Log.d("PHONEBACKUP_SRV", TAG + "onReceive " + oIntent.toString()); //$NON-NLS-1$
                        }
                        // The scale is the unit the level is measured against; getInt returns 0
                        // when the extra is missing, which makes both limits 0, so while unplugged
                        // level 0 is bad and any level above 0 is good.
                        int iMaxBatLevel = oIntent.getExtras().getInt(EXTRA_SCALE);

                        int iBatLevel = oIntent.getExtras().getInt(EXTRA_LEVEL);
                        if (AppConfig.VERBOSE) {
                            Log.d("PHONEBACKUP_SRV", TAG + "onReceive ACTION_BATTERY_CHANGED battery level " //$NON-NLS-1$
                                + iBatLevel + " iMaxBatLeval " + iMaxBatLevel); //$NON-NLS-1$
                        }
                        // calculate level bad
                        int iBatteryLevelLimit = (miRatioBatteryLimitForAutoDisconnect
                            * iMaxBatLevel)
                            / 100;

                        // calculate level good
                        int iRatioBatteryLimitForAutoConnect = (miRatioBatteryLimitForAutoConnect
                            * iMaxBatLevel)
                            / 100;

                        // Both limits above were converted from percent to the broadcast's units
                        // with truncating integer division: with scale 200 and thresholds 10 and
                        // 15 the limits are 20 and 30, and with scale 255 they are 25 and 38.
                        if (AppConfig.VERBOSE) {
                            Log.d("PHONEBACKUP_SRV", TAG
                                + "onReceive ACTION_BATTERY_CHANGED battery level limit " //$NON-NLS-1$
                                + iBatteryLevelLimit);
                        }

                        // The plugged extra is 0 on battery power and nonzero for any charging
                        // source; a missing extra also reads as 0, which counts as unplugged.
                        int oiPlugged = oIntent.getExtras().getInt(EXTRA_PLUGGED);

                        // Unplugged levels are sorted into three bands; while plugged in, the
                        // level is not looked at and the state is reported good.
                        if (oiPlugged == 0) {
                            // At or under the bad limit the state is bad: with scale 100 and the
                            // default thresholds, level 10 is bad and level 11 moves on to the
                            // good-limit check.
                            if (iBatLevel > iBatteryLevelLimit) {
                                if (AppConfig.DEBUG) {
                                    Log.d("PHONEBACKUP_SRV", TAG
                                        + "onReceive ACTION_BATTERY_CHANGED batteryLevelGood "); //$NON-NLS-1$
                                }
                                // Between the two limits the state is still reported bad, so level
                                // 12 of 100 with thresholds 10 and 15 is bad and only 16 or more
                                // is good. Listeners are notified on every broadcast, not only
                                // when the state changes.
                                if (iBatLevel > iRatioBatteryLimitForAutoConnect) {
                                    mbBadLevel = false;
                                    if (mBatteryEventListenerList != null) {
                                        for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
                                            aBatteryEventListener.batteryLevelGood();
                                        }
                                    }
                                } else {
                                    if (AppConfig.DEBUG) {
                                        Log.d("PHONEBACKUP_SRV", TAG
                                            + "onReceive ACTION_BATTERY_CHANGED not completly Good "); //$NON-NLS-1$
                                    }
                                    mbBadLevel = true;
                                    if (mBatteryEventListenerList != null) {
                                        for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
                                            aBatteryEventListener.batteryLevelBad();
                                        }
                                    }
                                }
                            } else {
                                if (AppConfig.DEBUG) {
                                    Log.d("PHONEBACKUP_SRV", TAG
                                        + "onReceive ACTION_BATTERY_CHANGED batteryLevelBad"); //$NON-NLS-1$
                                }
                                mbBadLevel = true;
                                if (mBatteryEventListenerList != null) {
                                    for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
                                        aBatteryEventListener.batteryLevelBad();
                                    }
                                }
                            }
                        } else {
                            if (AppConfig.VERBOSE) {
                                Log.w("PHONEBACKUP_SRV", TAG
                                    + "onReceive ACTION_BATTERY_CHANGED SUB/ AC plugged"); //$NON-NLS-1$
                            }
                            // Any charging source clears the bad flag and reports good, even when
                            // the level is under the bad limit.
                            mbBadLevel = false;
                            if (mBatteryEventListenerList != null) {
                                for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
                                    aBatteryEventListener.batteryLevelGood();
                                }
                            }
                        }
                    }
                }
            };
            // The thread is started and not joined, so onReceive returns before the listeners have
            // been notified.
            t.start();
        }
    };
}
