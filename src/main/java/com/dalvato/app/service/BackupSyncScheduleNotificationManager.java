/*
 * Keeps a broadcast receiver registered while the component lives and turns each of six broadcast
 * actions into showing or cancelling one of three status-bar notifications. onCreate builds the
 * filter, fetches the system notification manager and then registers the receiver; onDestroy
 * unregisters it and cancels every notification the app has posted. Each notification is keyed by
 * a string resource id, so a show and its matching hide use the same id, and a repeated show
 * replaces the earlier one instead of adding another. The other component callbacks return null or
 * true, or do nothing.
 */
package com.dalvato.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.AuthNeededActivity;
import com.dalvato.phonebackup.ReminderActivity;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.Utils;

import java.util.List;
import java.util.Map;

public class BackupSyncScheduleNotificationManager extends
		BAbstractServiceComponent {

	private static final String TAG = "BackupSyncScheduleNotificationManager - ";

	/**
	 * Action of the intent opened by the cannot-sync notification; it is read from the activity
	 * class, so the sender and the activity's filter share one string.
	 */
	public static final String INTENT_ACTION_VIEW_HISTORY=com.dalvato.phonebackup.PhoneBackupActivity.INTENT_ACTION_VIEW_HISTORY;
	public static final int NOTIFICATION_ID = R.string.notification_cannotsyncschedule_text;
	
	/**
	 * Context obtained from the service manager and used for receiver registration, resource text
	 * and pending intents.
	 */
	private Context mContext;
	
	protected NotificationManager mNotificationManager;
	
	/**
	 * Current receiver instance; it is null whenever nothing is registered.
	 */
	private NotificationManagerObserver mNotificationManagerObserver;
	
	private IntentFilter mIntentFilter;
	
	/**
	 * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
	 * registered.
	 */
	private boolean mRegistered;

	
	@Override
	public void onCreate(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters serviceparameters, Map a_ShareObjects) {
		mContext = (Context) a_ServiceManager.getContext();
		// Every action added here must also have a branch in
		// NotificationManagerObserver.onReceive, or its broadcasts are delivered and then ignored.
		mIntentFilter = new IntentFilter("com.dalvato.SyncScheduleManager.phonebackup.showcannotsyncschedulenotification");
		mIntentFilter.addAction("com.dalvato.SyncScheduleManager.phonebackup.shownotification");
		mIntentFilter.addAction("com.dalvato.SyncScheduleManager.phonebackup.hidecannotsyncschedulenotification");
		mIntentFilter.addAction("com.dalvato.SyncScheduleManager.phonebackup.showauthneedednotification");
		mIntentFilter.addAction("com.dalvato.SyncScheduleManager.phonebackup.hideauthneedednotification");
		mIntentFilter.addAction("com.dalvato.sync.client.phonebackup.syncstarted");
		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Registered last, after mNotificationManager is set, because every receiver branch uses
		// it.
		registerIntentFilter();
	}
	
	@Override
	public void onDestroy() {
		unregisterIntentFilter();
		// cancelAll removes every notification this app posted, not only the three raised here.
		mNotificationManager.cancelAll();
	}
	
	private void registerIntentFilter() {
		// Dropping any earlier receiver first means a repeated call never leaves two receivers
		// registered for the same actions.
		unregisterIntentFilter();
		
		mNotificationManagerObserver = new NotificationManagerObserver();
		Utils.registerReceiverNotExported(mContext, mNotificationManagerObserver, mIntentFilter);
		mRegistered = true;
	}

	private void unregisterIntentFilter() {
		if(mRegistered) {
			if(mNotificationManagerObserver != null) {
				mContext.unregisterReceiver(mNotificationManagerObserver);
				mNotificationManagerObserver = null;
			}
	
			mRegistered = false;
		}
	}

	/**
	 * Dispatches on the action with a case-insensitive comparison; an action that matches no
	 * branch does nothing.
	 */
	public class NotificationManagerObserver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {			
			if( AppConfig.DEBUG){
				Log.v("PHONEBACKUP_SRV", "NotificationManagerObserver - a_Intent.getAction() ="+a_Intent.getAction());
			}
			if( a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.phonebackup.showcannotsyncschedulenotification")) {
				showCantLaunchSyncScheduleNotification();		
			}
			else if( a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.phonebackup.shownotification")){
				showNotification();
			}
			else if( a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.phonebackup.hidecannotsyncschedulenotification")) {				
				hideCantLaunchSyncScheduleNotification();		
			}
			else if( a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.phonebackup.showauthneedednotification")) {				
				showAuthNeededNotification();		
			}
			else if( a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.phonebackup.hideauthneedednotification")) {				
				hideAuthNeededNotification();		
			}
			// Hide the cannot-sync notification once a sync is started
			else if( a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebackup.syncstarted")) {
				// Uses the same cancel as the explicit hide action.
				hideCantLaunchSyncScheduleNotification();		
			}
		}
	}	
	
	public void showCantLaunchSyncScheduleNotification() {
		Notification notification = new Notification (R.drawable.status_notification, mContext.getText(R.string.app_name), System.currentTimeMillis());               

		Intent i = new Intent( INTENT_ACTION_VIEW_HISTORY );
		// Request code 0 with no flags reuses an existing matching PendingIntent as it stands.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, i, 0);

		notification.setLatestEventInfo(mContext, mContext.getText(R.string.notification_no_connection_title), mContext.getText(R.string.notification_cannotsyncschedule_text), contentIntent);
		// Posted under the same resource id that hideCantLaunchSyncScheduleNotification cancels.
		mNotificationManager.notify(R.string.notification_cannotsyncschedule_text, notification);
	}
	
	public void hideCantLaunchSyncScheduleNotification() {
		mNotificationManager.cancel(R.string.notification_cannotsyncschedule_text);
	}

	public void showNotification() {
		Notification notification = new Notification (R.drawable.status_notification, mContext.getText(R.string.app_name), System.currentTimeMillis());               

		Intent i = new Intent( mContext, ReminderActivity.class );
		// NEW_TASK is needed because the activity is started from a non-activity context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		// The "synaction" extra is set to 1 only when syncBackupProduct returns true.
		if( SyncManager .syncBackupProduct(mContext))
			i.putExtra("synaction", 1);
		// FLAG_UPDATE_CURRENT matters here because PendingIntent matching ignores extras; without
		// it, an older pending intent would keep a stale "synaction" value.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(mContext, mContext.getText(R.string.notification_reminder_title), mContext.getText(R.string.notification_reminder_text), contentIntent);
		// Uses its own id, so the reminder can be shown alongside the other two notifications. In
		// this class only cancelAll in onDestroy removes it.
		mNotificationManager.notify(R.string.notification_reminder_text, notification);
	}

	public void showAuthNeededNotification() {
		Notification notification = new Notification (R.drawable.status_notification, mContext.getText(R.string.app_name), System.currentTimeMillis());               

		Intent i = new Intent( mContext, AuthNeededActivity.class );
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		// Also request code 0, but the target component differs, so this is a separate
		// PendingIntent from the reminder's.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, i, 0);

		notification.setLatestEventInfo(mContext, mContext.getText(R.string.notification_authneeded_title), mContext.getText(R.string.notification_authneeded_text), contentIntent);
		mNotificationManager.notify(R.string.notification_authneeded_text, notification);
		
	}
	
	public void hideAuthNeededNotification() {
		// Cancels the id that showAuthNeededNotification posted under.
		mNotificationManager.cancel(R.string.notification_authneeded_text);
	}	
	
	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	public boolean isStarted() {
		return true;
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	@Override
	public void onStart(Object a_ServiceInterfaceClass) {
		
	}

	@Override
	public IBinder onBind(Object a_ServiceInterfaceClass) {
		return null;
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
		
	}

}
