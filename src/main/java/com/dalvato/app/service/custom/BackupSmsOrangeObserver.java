/*
 * Schedules a reminder notification for a user who has not launched the app yet, driven by
 * incoming SMS broadcasts. All of it runs only while the "neverlaunched" preference (default true)
 * holds. onCreate either listens for SMS or, when a stored alarm time is still ahead, re-arms that
 * alarm and listens for it. Each SMS works out a fire time, stores it as "lastalarmtime", switches
 * the receiver to the alarm filter and sets a wakeup alarm. When the alarm broadcast arrives, the
 * object goes back to listening for SMS and posts the notification. Because the object is its own
 * receiver, it is unregistered before each new registration, so only one filter is active at a
 * time.
 */
package com.dalvato.app.service.custom;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.SplashScreen;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Serves both as the service component and as the broadcast receiver it registers.
 */
public class BackupSmsOrangeObserver extends BroadcastReceiver implements IServiceComponent {

	private static final String TAG = "BackupSmsOrangeObserver - ";

	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String ACTION2 = "android.intent.action.DATA_SMS_RECEIVED";
	public static final String ACTION_STIMULATION_ALARM = "com.dalvato.app.service.stimulationalarm";

	/**
	 * A fixed request code makes every getBroadcast call refer to one PendingIntent, so a later
	 * set replaces the pending alarm and close cancels whichever one is current.
	 */
	private static final int REQUEST_CODE_INTENT = 1;

	/**
	 * When true, reminders are spaced by at least a day, as computed in onReceive.
	 */
	private boolean mIncentiveOncePerDay;
	/**
	 * Delay in milliseconds between an SMS and the reminder.
	 */
	private long mIncentiveDelay;
	
	private NotificationManager mNotificationManager;
	private AlarmManager mAlarmManager;

	private PendingIntent mIntent;

	private IntentFilter mSmsFilter;
	private IntentFilter mAlarmFilter;
	
	private boolean mRegistered;

	private Context mContext;

	protected static final int SERVICE_VERSION = 5000;

	/* (non-Javadoc)
	 * @see com.dalvato.service.IServiceComponent#getShareObject()
	 */
	@Override
	public ShareObject getShareObject() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.service.IServiceComponent#isStarted()
	 */
	@Override
	public boolean isStarted() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.service.IServiceComponent#onBind(java.lang.Object)
	 */
	@Override
	public IBinder onBind(Object a_ServiceInterfaceClass) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.service.IServiceComponent#onCreate(com.dalvato.service.IServiceManager, com.dalvato.service.ServiceParserConfig.TServiceParameters, java.util.Map)
	 */
	@Override
	public void onCreate(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters a_ServiceParameters, Map a_ShareObjects) {
		mContext = (Context) a_ServiceManager.getContext();
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences settings = mContext.getSharedPreferences( PreferencesManager.PREFS_NAME, 0 );
		// parseBoolean gives false for a missing value or anything other than "true" in any case.
		mIncentiveOncePerDay = Boolean.parseBoolean(a_ServiceParameters.get("IncentiveOncePerDay"));
		String val = a_ServiceParameters.get("IncentiveDelay");
		if(null != val) {
			// Converts minutes to milliseconds, for example "30" gives 1,800,000. The product is
			// computed in int, so it fits only up to 35791 minutes. A non-numeric value throws
			// NumberFormatException out of onCreate.
			mIncentiveDelay = 60000 * Integer.parseInt(val);
		}
		else {
			// Defaults to one hour.
			mIncentiveDelay = 3600000L;
		}
		// Once the app has been launched, nothing is registered, so onReceive never runs.
		if( settings.getBoolean( "neverlaunched",true)) {			
			mSmsFilter = new IntentFilter(ACTION);
			mSmsFilter.addAction(ACTION2);
			mAlarmFilter = new IntentFilter(ACTION_STIMULATION_ALARM);

			mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

			long last = settings.getLong( "lastalarmtime", -1);
			// -1 means no time is stored. A stored time at or before now is not re-armed; the
			// component waits for the next SMS instead.
			if( last == -1 || last <= System.currentTimeMillis() ) {
				registerSmsObserver();
			}
			else {
				Intent i = new Intent( ACTION_STIMULATION_ALARM );

				// Same request code and action as in onReceive, so this matches the alarm set
				// before the process restarted.
				mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, i, PendingIntent.FLAG_UPDATE_CURRENT);

				if( AppConfig.DEBUG ) {
					Calendar time = Calendar.getInstance();
					time.setTimeInMillis(last);
					// DAY_OF_WEEK-1 logs Sunday as 0; MONTH+1 is added because Calendar months
					// start at 0.
					Log.v("PHONEBACKUP_SRV", TAG+" Set again previous alarm Scheduled Alarm Day of Month " + time.get(Calendar.DAY_OF_MONTH) + " Day of Week " + (time.get(Calendar.DAY_OF_WEEK)-1) + " Month " +  ( time.get(Calendar.MONTH)+1 ) + " Year " + time.get(Calendar.YEAR) + " HoD " + time.get(Calendar.HOUR_OF_DAY) + " M " + time.get(Calendar.MINUTE));
				}

				mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP fires at the wall-clock time and wakes the device.
				mAlarmManager.set( AlarmManager.RTC_WAKEUP, last, mIntent );
				registerAlarmObserver();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.service.IServiceComponent#getDatabaseComponents()
	 */
	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.service.IServiceComponent#onStart(java.lang.Object)
	 */
	@Override
	public void onStart(Object a_ServiceInterfaceClass) {
	}

	/* (non-Javadoc)
	 * @see com.dalvato.service.IServiceComponent#onDestroy()
	 */
	@Override
	public void onDestroy() {
		close();
	}

	private void registerSmsObserver() {
		// Dropping the current registration first stops the alarm filter and the SMS filter from
		// being active together.
		unregisterObserver();

		// only the system, which holds BROADCAST_SMS, may hand the phone's SMS to the receiver
		mContext.registerReceiver(this, mSmsFilter, "android.permission.BROADCAST_SMS", null);
		mRegistered = true;
	}

	private void registerAlarmObserver() {
		unregisterObserver();

		Utils.registerReceiverNotExported(mContext, this, mAlarmFilter);
		mRegistered = true;
	}

	private void unregisterObserver() {
		if(mRegistered) {
			mContext.unregisterReceiver(this);
			mRegistered = false;
		}
	}

	/**
	 * Close the service registration. </br>
	 * Must be called when the service must be closed.
	 */
	public void close() {
		unregisterObserver();
		// mAlarmManager stays null when no alarm was ever set.
		if(null != mAlarmManager) {
			mAlarmManager.cancel(mIntent);
		}
	}

	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {
		if( AppConfig.DEBUG ){
			Log.v("PHONEBACKUP_SRV", TAG+"a_Intent.getAction() = "+a_Intent.getAction());
		}
		// Switches back to SMS listening before notifying, so the next SMS schedules the next
		// reminder.
		if( a_Intent.getAction().equalsIgnoreCase(ACTION_STIMULATION_ALARM)) {
			registerSmsObserver();
			showNotification();
		}
		else if( a_Intent.getAction().equalsIgnoreCase(ACTION) || a_Intent.getAction().equalsIgnoreCase(ACTION2) ) {
			SharedPreferences settings = mContext.getSharedPreferences( PreferencesManager.PREFS_NAME, 0 );

			// Checked again at each SMS because the user may have launched the app since onCreate.
			if( settings.getBoolean( "neverlaunched",true)) {
					mAlarmManager = (AlarmManager) a_Context.getSystemService(Context.ALARM_SERVICE);
					Intent i = new Intent( ACTION_STIMULATION_ALARM );

					mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, i, PendingIntent.FLAG_UPDATE_CURRENT);

					long last = -1L;
					if( mIncentiveOncePerDay) {
						long lastAlarmTime = settings.getLong( "lastalarmtime", -1);
						long currentTime = System.currentTimeMillis();

						// For example, stored 08:00 yesterday and now 09:00 today is 25 hours, at
						// least 24, so the result is now plus the delay. A stored time still ahead
						// gives a negative difference and falls to the else branch.
						if( lastAlarmTime == -1 
								|| ( currentTime - lastAlarmTime ) >= 86400000L) {
							last = currentTime+mIncentiveDelay;
						}
						else {
							// Was already set up and not displayed

							Calendar time = Calendar.getInstance();
							time.setTimeInMillis(lastAlarmTime);

							Calendar timeNow = Calendar.getInstance();
							timeNow.setTimeInMillis(System.currentTimeMillis());

							// Compares only the day number of the year. For a stored 10:00 and now
							// 15:00 on the same day, the reminder moves to 15:00 tomorrow. For a
							// stored 22:00 yesterday and now 07:00, it becomes now plus the delay.
							if( time.get(Calendar.DAY_OF_YEAR) == timeNow.get(Calendar.DAY_OF_YEAR) ) {
								// It was set up today, postpone to tomorrow
								// Time of the alarm is the same day of current time
								timeNow.add(Calendar.DAY_OF_YEAR, 1);
								last = timeNow.getTimeInMillis();
							}
							else {
								// It was set up before today, set up after the incentive delay
								last = currentTime+mIncentiveDelay;
							}
						}
					}
					else {						
						// With no daily limit, every SMS pushes the alarm back to now plus the
						// delay, because set replaces the earlier alarm for the same
						// PendingIntent.
						last = System.currentTimeMillis()+mIncentiveDelay;
					}
					if (last != -1L) {
						if( AppConfig.DEBUG ) {
							Calendar time = Calendar.getInstance();
							time.setTimeInMillis(last);
							Log.v("PHONEBACKUP_SRV", TAG+"Scheduled Alarm Day of Month " + time.get(Calendar.DAY_OF_MONTH) + " Day of Week " + (time.get(Calendar.DAY_OF_WEEK)-1) + " Month " +  ( time.get(Calendar.MONTH)+1 ) + " Year " + time.get(Calendar.YEAR) + " HoD " + time.get(Calendar.HOUR_OF_DAY) + " M " + time.get(Calendar.MINUTE));
						}
						SharedPreferences.Editor edit = settings.edit();
						// Persisted so that onCreate can re-arm the alarm after the process
						// restarts.
						edit.putLong("lastalarmtime", last);
						edit.commit();
						
						// Stops listening for SMS until the alarm fires.
						registerAlarmObserver();
						mAlarmManager.set( AlarmManager.RTC_WAKEUP, last, mIntent );						
					}
					else if( AppConfig.DEBUG ) {
						Log.v("PHONEBACKUP_SRV", TAG+" Alarm not scheduled ");
					}
			}
		}
	}

	public void showNotification() {
		Notification notification = new Notification (R.drawable.status_notification, mContext.getText(R.string.app_name), System.currentTimeMillis());               

		Intent i = new Intent( mContext, SplashScreen.class );
		// Carries a boolean extra for the splash screen.
		i.putExtra("discoverservice", true);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, i, 0);

		notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), mContext.getText(R.string.notification_discover), contentIntent);
		// Posted under the resource id of its text, so a repeat replaces the previous
		// notification.
		mNotificationManager.notify(R.string.notification_discover, notification);
	}
	

	@Override
	public int getServiceVersion() {
		return SERVICE_VERSION;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.service.IServiceComponent#onUpgrade(int, int)
	 */
	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {

	}
	
}
