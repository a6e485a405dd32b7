/*
 * Runs a subclass-defined action once a day at a configurable hour and minute, driven by a
 * repeating wake-up alarm and a single broadcast receiver. onStart opens the component: it builds
 * two intent filters from the subclass action names and registers the receiver on the narrower
 * one. It also creates a non-reference-counted partial wake lock, the alarm PendingIntent and the
 * exposed share object. When the alarm broadcast arrives, the wake lock is taken and the receiver
 * is re-registered on the wider filter until the subclass broadcasts a terminated or cannot-start
 * action, which swaps it back and releases the lock. onDestroy closes it all: it cancels the
 * alarm, unregisters the receiver and releases the lock.
 */
package com.dalvato.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.Utils;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of a schedule manager.
 */
public abstract class BScheduleManager extends BAbstractServiceComponent {
    
    /**
     * Log prefix
     */
    private static final String TAG = "BScheduleManager - ";
    /**
     * Used both as the default day offset for the first alarm and as the value getScheduleDelay
     * returns.
     */
    private static final int ONE_DAY = 1;
    

    /**
     * Request code of the reminder PendingIntent; because open always builds it with this code and
     * the same action, cancel and setRepeating address the same alarm.
     */
    protected static final int REQUEST_CODE_INTENT = 1;
    
    protected Context mContext;
    /**
     * Broadcast of the reminder action, created in open and null until then, so scheduling or
     * cancelling needs open to have run first.
     */
    protected PendingIntent mIntent;
    /**
     * Created in open with reference counting turned off, so one release drops the lock however
     * many times manageAction acquired it.
     */
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Filter used while idle: reminder alarm, reset (only when that action name is non-empty), set
     * schedule and on/off.
     */
    protected IntentFilter mIntentFilter;
    /**
     * Filter used while an action runs: the idle actions plus terminated, cannot-start and
     * started.
     */
    protected IntentFilter mIntentFilterFull;
    protected int mSyncHour;
    protected int mSyncMinute;
    /**
     * Both are set to 0 in onCreate, so the default trigger is midnight unless a subclass changes
     * them before scheduling.
     */
    protected int mReminderHour;
    protected int mReminderMinute;
    /**
     * Last trigger time in epoch milliseconds and period in milliseconds handed to AlarmManager by
     * scheduleNextAction.
     */
    protected long mReminderTime;
    protected long mReminderPeriod;
    protected AlarmManager mAlarmManager;
    /**
     * Set true by open and false by close; this is what isStarted reports.
     */
    private boolean mbStarted = false;
    /**
     * Keeps open from registering the receiver a second time; cleared in close right after
     * unregistering.
     */
    private boolean mbRegisteredReceiver = false;

    /**
     * Allows the service to make a synchronisation at night.
     */
    protected boolean mEnableLateNightSync = false;

    /**
     * Abstract method to get the response action of the reminder alarm
     * 
     * @return action
     */
    public abstract String getActionReminderAlarm();

    /**
     * Abstract method to get the abstract response action when reset settings
     * 
     * @return abstract response action
     */
    public abstract String getActionResetSettings();

    /**
     * start an action
     * 
     * @param a_Context Context
     */
    protected abstract void launchAction(Context a_Context);
    
    
    /**
     * manage the action started
     * 
     * @param a_Intent intent
     */
    public abstract void manageActionStarted(Intent a_Intent);

    /**
     * manage the action terminated
     * 
     * @param a_Intent intent
     */
    public abstract void manageActionTerminated(Intent a_Intent);

     /**
     * manage the action cannot start
     * 
     * @param a_Intent intent
     */
    public abstract void manageActionCannotStart(Intent a_Intent);
    
    /**
     * reset the settings of the schedule manager
     */
    protected abstract void resetSettings();
    
    /**
     * get the action when an action terminated
     * 
     * @return action action
     */
    public abstract String getActionTerminated();
    
    /**
     * get the action when an action cannot start, need to automatically reschedule an action
     * 
     * @return action action
     */
    public abstract String getActionCannotStart();
    
    /**
     * get the action when an action has started
     * 
     * @return action action
     */
    public abstract String getActionStarted();

    /**
     * Abstract method to get the set schedule action
     * 
     * @return abstract response action
     */
    public abstract String getActionSetSchedule();
    
    /**
     * Abstract method to get the set on off schedule action
     * 
     * @return abstract response action
     */
    public abstract String getActionSetOnOffSchedule();
    
    // constant for action
    public static final String PARAM_FIRST_TIME = "firstTime";
    /**
     * Int extra giving the day offset of the first alarm; when absent the receiver uses ONE_DAY.
     */
    public static final String PARAM_FIRST_DELAY = "firstDelay";
    /**
     * Boolean extra of the on/off action; a missing extra reads as false and therefore cancels the
     * alarm.
     */
    public static final String PARAM_ON_OFF = "onoff";
    
    /**
     * The name of the share object exposed by this manager.
     */
    public static final String SCHEDULE_SHARE_OBJECT = "ScheduleShareObject";
    /**
     * Created in open, so getShareObject returns null before onStart.
     */
    private ScheduleShareObject mScheduleShareObject;
    
    @Override
    public void onCreate(IServiceManager serviceManager,
                         ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
        // Only stores the context and resets the reminder time; receivers, alarms and the wake
        // lock are set up later in open.
        mContext = (Context) serviceManager.getContext();
        mReminderHour = 0;
        mReminderMinute = 0;
        
    }
    
    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {

    }

    @Override
    public void onStart(Object a_Params) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "onStart");
        }
        // Open our services
        open();
    }

    @Override
    public boolean isStarted() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);
        }
        return mbStarted;
    }

    @Override
    public void onDestroy() {
        // close our services
        close();
    }

    /** {@inheritDoc} */
    @Override
    public ShareObject getShareObject() {
        return mScheduleShareObject;
    }
    
    /**
     * This method should be overridden to check if the conditions are ok to launch an action.
     * 
     * @param a_Context Context
     * @return True if the action can be launched else false
     */
    public boolean canLaunchAction(Context a_Context) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "canLaunchAction NOT implempented");
        }
        // Default policy allows every launch; subclasses override it to add conditions, and
        // ScheduleShareObject exposes the answer to other components.
        return true;
    }
    
    /**
     * manage the current action
     * 
     * @param a_Context Context
     * @param a_Intent Intent
     */
    protected void manageAction(Context a_Context, Intent a_Intent) {
        
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "manageAction ");
        }

        // Will release lock when action ends
        mWakeLock.acquire();
        // Swap the receiver to the full filter so it hears the started, terminated and
        // cannot-start broadcasts of the action about to run; the lock acquired above is released
        // only when one of those arrives.
        mContext.unregisterReceiver(mBroadcastReceiver);
        Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, mIntentFilterFull);
        launchAction(a_Context);
    }

    /**
     * Schedule the next action.
     * 
     * @param a_Reset Flag to reset the existing alarm.
     * @param a_FirstTime Is it the first time the user has launched the action
     */
    public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime) {
        // Defaults the first trigger to tomorrow at the reminder time.
        scheduleNextAction(a_Reset, a_FirstTime, ONE_DAY);
    }
    
    /**
     * Schedule the next action.
     * 
     * @param a_Reset Flag to reset the existing alarm.
     * @param a_FirstTime Is it the first time the user has launched the action
     * @param iFirstDelayFromToday Number of day before the first launch of the action
     */
    public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime, int iFirstDelayFromToday) {
        // Starts from the current instant, so the current seconds and milliseconds are kept; only
        // hour and minute are overwritten below.
        Calendar calReminder = Calendar.getInstance();
        calReminder.setTimeInMillis(System.currentTimeMillis());
        // Without a reset the existing alarm is not cancelled before the new one is set.
        if (a_Reset) {
            // Cancel current alarm (if any) to reschedule it
            mAlarmManager.cancel(mIntent);
        }

        // move forward by the requested number of days
        calReminder.add(Calendar.DAY_OF_YEAR, iFirstDelayFromToday);

        // Example: called at Monday 22:10:37 with reminder 02:30 and a delay of 1, the trigger
        // becomes Tuesday 02:30:37. A delay of 0 targets today's reminder time, which may already
        // be past.
        calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
        calReminder.set(Calendar.MINUTE, mReminderMinute);
        mReminderTime = calReminder.getTimeInMillis();
        // Period comes from getRepeatInterval, one day by default, so a subclass changes the
        // cadence by overriding that method alone.
        mReminderPeriod = getRepeatInterval();

        // RTC_WAKEUP uses wall-clock time and wakes the device; each firing broadcasts the
        // reminder action, which the receiver hands to manageAction.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mReminderTime, mReminderPeriod,
                mIntent);

    }

    /**
     * Compute the delay before the next reminder alarm.
     * 
     * @return the schedule delay for the reminder time of today
     */
    protected long getNextAlarmTime() {

        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "getNextAlarmTime mReminderHour " + mReminderHour
                    + " mReminderMinute " + mReminderMinute);
        }

        // Builds today's date at the reminder hour and minute and returns whatever
        // getScheduleDelay gives for it, which is a day count rather than milliseconds.
        Calendar calReminder = Calendar.getInstance();
        calReminder.setTimeInMillis(System.currentTimeMillis());
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "Current Day of Month "
                    + calReminder.get(Calendar.DAY_OF_MONTH) + " Month "
                    + (calReminder.get(Calendar.MONTH) + 1) + " Year "
                    + calReminder.get(Calendar.YEAR) + " Hour of Day "
                    + calReminder.get(Calendar.HOUR_OF_DAY) + " M "
                    + calReminder.get(Calendar.MINUTE));
        }
        calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
        calReminder.set(Calendar.MINUTE, mReminderMinute);
        return getScheduleDelay(calReminder);
    }

    /**
     * Calculate the number of days to pass to get to the next schedule.
     * 
     * @param a_Calendar The calendar to check.
     * @return The scheduler interval, in days, between the current date and the next date scheduled
     *         to launch the action.
     */
    protected int getScheduleDelay(Calendar a_Calendar) {
            // The default ignores the calendar and always answers one day; subclasses override it
            // for other spacings.
            if (AppConfig.DEBUG) {
                Log.v("PHONEBACKUP_SRV", TAG + "getScheduleDelay ONE_DAY");
            }
            return ONE_DAY;
    }

    /**
     * @return the number of miliseconds between 2 schedule.
     */
    protected long getRepeatInterval() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "getRepeatInterval");
        }
        // Millisecond period passed to setRepeating; INTERVAL_DAY is 24 hours.
        return AlarmManager.INTERVAL_DAY;
    }

    /**
     * Open our services
     */
    protected void open() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "open");
        }
        PowerManager pwMgr;

        // Marked started before any setup step, so isStarted already reports true while the rest
        // of open runs.
        mbStarted = true;
        if (mbRegisteredReceiver == false) {
            // Create the intent filters
            mIntentFilter = new IntentFilter(getActionReminderAlarm());
            // The reset action is optional; an empty name is left out of both filters.
            if (TextUtils.isEmpty(getActionResetSettings()) == false) {
                mIntentFilter.addAction(getActionResetSettings());
            }
            mIntentFilter.addAction(getActionSetSchedule());
            mIntentFilter.addAction(getActionSetOnOffSchedule());
           
            // The full filter is only built here; manageAction registers it when an action starts.
            mIntentFilterFull = new IntentFilter(getActionTerminated());
            mIntentFilterFull.addAction(getActionReminderAlarm());
            if (TextUtils.isEmpty(getActionResetSettings()) == false) {
                mIntentFilterFull.addAction(getActionResetSettings());
            }
            mIntentFilterFull.addAction(getActionSetSchedule());
            mIntentFilterFull.addAction(getActionCannotStart());
            mIntentFilterFull.addAction(getActionStarted());
            mIntentFilterFull.addAction(getActionSetOnOffSchedule());


            // Only the idle filter is registered at first, and only once per open/close cycle
            // because of the flag.
            Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, mIntentFilter);
            mbRegisteredReceiver = true;
        }

        pwMgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Wake lock, alarm manager and PendingIntent are recreated on every open, even when the
        // receiver was already registered.
        mWakeLock = pwMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
        mWakeLock.setReferenceCounted(false);

        // Alarms
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getActionReminderAlarm());
        // Flags 0 and an intent carrying only the reminder action, with no extras.
        mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, intent, 0);
        
        // Create the shared objects
        mScheduleShareObject = new ScheduleShareObject(SCHEDULE_SHARE_OBJECT, this);
    }

    /**
     * Close our services
     */
    protected void close() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "close");
        }
        // Null checks cover close being called before open, when the alarm manager and wake lock
        // do not exist yet.
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mIntent);
        }
        // The flag keeps unregisterReceiver from being called on a receiver that is not
        // registered, which Android rejects with IllegalArgumentException.
        if (mbRegisteredReceiver) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mbRegisteredReceiver = false;
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        mbStarted = false;

    }
    
    /** {@inheritDoc} */
    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    /**
     * broadcast receiver for reset settings and alarm
     */
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        /*
         * (non-Javadoc)
         * 
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBACKUP_SRV", TAG + "onReceive = " + a_Intent.getAction());
            }
            // Actions are compared case-insensitively in a fixed order and the first match wins,
            // so two subclass actions with equal names always take the earlier branch.
            if (a_Intent.getAction().equalsIgnoreCase(getActionResetSettings())) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP_SRV", TAG + "==========> ACTION_RESET_SETTINGS <==========");
                }
                // Reset only delegates to the subclass; the alarm and the receiver filter are left
                // as they are.
                resetSettings();

            } else if (a_Intent.getAction().equalsIgnoreCase(
                    getActionReminderAlarm())) 
                    {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP_SRV", TAG + "==========> ALARM <==========");
                }
                // Manage action
                manageAction(a_Context, a_Intent);
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionTerminated())) {
                
                // only receive when terminated broadcast, after allows reschedule
                mContext.unregisterReceiver(this);
                // Back to the idle filter, so started, terminated and cannot-start broadcasts are
                // ignored until the next alarm.
                Utils.registerReceiverNotExported(mContext, this, mIntentFilter);

                // release the wakelock
                if (mWakeLock.isHeld()) {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "onReceive Release WakeLock "
                                + mWakeLock.toString());
                    }
                    // One release is enough because the lock is not reference counted.
                    mWakeLock.release();
                }
                
                // The subclass callback runs only after the lock is released and the idle filter
                // restored.
                manageActionTerminated(a_Intent);                
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionCannotStart())) {
                
                // only receive when terminated broadcast, after allows reschedule
                mContext.unregisterReceiver(this);
                // Same teardown as terminated; any rescheduling after a failed start is left to
                // manageActionCannotStart.
                Utils.registerReceiverNotExported(mContext, this, mIntentFilter);

                // release the wakelock
                if (mWakeLock.isHeld()) {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "onReceive Release WakeLock "
                                + mWakeLock.toString());
                    }
                    mWakeLock.release();
                }
                
                manageActionCannotStart(a_Intent);                
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionStarted())) {
                
                // release the wakelock
                if (mWakeLock.isHeld()) {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "onReceive Release WakeLock "
                                + mWakeLock.toString());
                    }
                    // Started only frees the wake lock; the receiver stays on the full filter so
                    // it still hears terminated or cannot-start.
                    mWakeLock.release();
                }
                
                manageActionStarted(a_Intent);                    
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionSetSchedule())) {
                // Always cancels and re-arms; missing extras default to not first time and
                // ONE_DAY.
                scheduleNextAction(true, a_Intent.getBooleanExtra(PARAM_FIRST_TIME, false), a_Intent.getIntExtra(PARAM_FIRST_DELAY, ONE_DAY));
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionSetOnOffSchedule())) {
                
                boolean bOnOff = a_Intent.getBooleanExtra(PARAM_ON_OFF, false);
                
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBACKUP_SRV", TAG + "onReceive bOnOff "+bOnOff);
                }
                
                // Off cancels the alarm only; the receiver stays registered, so a later on
                // broadcast can re-arm it.
                if (bOnOff == false) {
                    // we should cancel the alarm
                    mAlarmManager.cancel(mIntent);    
                } else {
                    scheduleNextAction(true, a_Intent.getBooleanExtra(PARAM_FIRST_TIME, false), a_Intent.getIntExtra(PARAM_FIRST_DELAY, ONE_DAY));
                }
                             
            }
        }
    };
    
    /**
     * The expose object interface.
     */
    public class ScheduleShareObject extends ShareObject implements ScheduleState {

        /**
         * Constructor.
         * 
         * @param name The name of the scheduler.
         * @param object The scheduler itself.
         */
        public ScheduleShareObject(String name, Object object) {
            // Stores this manager as the object exposed under the given name.
            super(name, object);
        }

        @Override
        public boolean getCanLaunchAction(Context a_Context) {
            // Delegates to the outer canLaunchAction, which answers true unless a subclass
            // overrides it.
            return canLaunchAction(a_Context);
        }

        public void runAction(Context a_Context) {
            // Calls launchAction directly, bypassing manageAction: no wake lock is taken and the
            // receiver keeps its current filter.
            launchAction(a_Context);
        }
    }

    /**
     * The interface on the shared object, for querying the schedule manager.
     */
    public static interface ScheduleState {
        /**
         * Lets holders of the share object ask whether an action may start without depending on
         * the outer class.
         */
        public boolean getCanLaunchAction(Context a_Context);
    }
}
