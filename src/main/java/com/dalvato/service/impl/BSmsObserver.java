package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.Utils;
import com.dalvato.utils.BUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class to manage a list of SMS events listeners.
 */
public class BSmsObserver extends BAbstractServiceComponent {
    /** Private Constants */
    private static final String TAG = "BSmsObserver - ";
    private static final String TAG_SERVICE = "PHONEBACKUP_SRV";

    /**
     * Constant indicating that the SmsReceiver manager has received a unread
     * message broadcast.
     */
    protected static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Constant indicating that the SmsReceiver manager has received a unread
     * message broadcast.
     */
    protected static final String ACTION2 = "android.provider.telephony.SMS_RECEIVED";
    
    /**
     * Constant indicating that the SmsReceiver manager has received a unread
     * message broadcast.
     */
    protected static final String ACTION3 = "android.intent.action.DATA_SMS_RECEIVED";
    
    /**
     * Constant indicating that the SmsReceiver manager has received a unread
     * account message broadcast.
     */
    public static final String ACTION4 = "android.intent.action.ACCOUNT_SMS_RECEIVED";
    
	/** Share object name */
	public static final String SMS_OBSERVER_SHARE_OBJECT = "SmsObserverShareObject";
	
	private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final String[] PROJECTIONS = new String[] {"_id", "body"};

	/** Sms Interface */
    public interface ISmsEventListener {
		/**
		 * Handle a SMS.
		 * 
		 * @param a_Sms the SMS to handle.
		 */
		boolean handleSms(SmsMessage a_Sms);
		/**
		 * Handle an account SMS.
		 *
		 * @param a_Body the SMS body
		 */
		boolean handleAccountSms(String a_Body);
	}
	
	/** Share-object */
	public class SmsObserverShareObject extends ShareObject {
    	/**
    	 * Constructor
    	 * 
    	 * @param a_Name the share-object name
    	 * @param a_Object the share-object reference
    	 */
    	public SmsObserverShareObject(final String a_Name, final Object a_Object) {
    		super(a_Name, a_Object);
    	}
    	/**
    	 * Register SmsEventListener
    	 * 
    	 * @param a_SmsEventListener 
    	 */
        public void registerSmsEventListener(final ISmsEventListener a_SmsEventListener) {
			if (AppConfig.DEBUG) 
				Log.d(TAG_SERVICE, TAG + "registerSmsEventListener");
			mSmsEventListenerList.add(a_SmsEventListener);
        }
    	/**
    	 * Unregister SmsEventListener
    	 * 
    	 * @param a_SmsEventListener 
    	 */
        public void unregisterSmsEventListener(final ISmsEventListener a_SmsEventListener) {
			if (AppConfig.DEBUG) 
				Log.d(TAG_SERVICE, TAG + "unregisterSmsEventListener");
			mSmsEventListenerList.remove(a_SmsEventListener);
        }
	}
	
    /** Private Members */
    private Context 			mContext;
    private List<ISmsEventListener> mSmsEventListenerList;
    private boolean 			mRegistered;
    private String[] 			mSmsPort = null;
    private SmsObserverShareObject	mSmsObserverShareObject;
    private String[] 			mSmsBody;
    private int 				mSmsBodyNb;
    
    /* Broadcast receivers */
	private BroadcastReceiver 	mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context a_Context, final Intent a_Intent) {
			if (AppConfig.DEBUG) {
				Log.v(TAG_SERVICE, TAG + "onReceive - describeContents = " + a_Intent.describeContents());
			}
			
			if(AppConfig.DEBUG) {
				Log.v(TAG_SERVICE, TAG + "action = " + a_Intent.getAction());
			}
			mSmsBodyNb = 0;

			if (a_Intent.getAction().equalsIgnoreCase(ACTION) ||
					a_Intent.getAction().equalsIgnoreCase(ACTION2) ||
					a_Intent.getAction().equalsIgnoreCase(ACTION3)) {
				new Thread() {
					@Override
					public void run() {
						manageSms(a_Intent);
					}
				}.start();
			} else if (a_Intent.getAction().equalsIgnoreCase(ACTION4)) {
				new Thread() {
					@Override
					public void run() {
						manageAccountSms(a_Intent);
					}
				}.start();
			}
        }

        private void manageSms(final Intent a_Intent) {
			int nbDeletedSms = 0;
			SmsMessage[] msgs = null;
			Bundle bundle = a_Intent.getExtras();
			if (bundle != null)
			{
				Object[] pdus = (Object[]) bundle.get("pdus");

				msgs = new SmsMessage[pdus.length];
				mSmsBody = new String[pdus.length];
				for (int i=0; i<msgs.length; i++) {
					if(AppConfig.DEBUG) Log.v(TAG_SERVICE, TAG + "SMS data = " + BUtils.bytesToHexaRaw((byte[])pdus[i]));
					msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

					for (ISmsEventListener smsEventListener : mSmsEventListenerList) {
						if (smsEventListener.handleSms(msgs[i])) {
							abortBroadcast();
							mSmsBody[mSmsBodyNb] = msgs[i].getMessageBody();
							if (mSmsBody[mSmsBodyNb] != null)
								mSmsBodyNb++;
							break;
						}
					}
				}
				int retry=0;
				while ((retry < 5) && (nbDeletedSms < mSmsBodyNb)) {
					nbDeletedSms = deleteSMS();
					// wait and try again
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) { }
					retry++;
					if(AppConfig.DEBUG) Log.v(TAG_SERVICE, TAG + "Launch deleteSMS retry "+retry+" sms is in inbox now");
					nbDeletedSms += deleteSMS();
					if(AppConfig.DEBUG) Log.v(TAG_SERVICE, TAG + "delete item number = "+nbDeletedSms);
				}
			}
        }

        private int deleteSMS(){
        	int nbDeletedSms = 0;
        	int nbDeleted;
        	Cursor c = null;

        	if(AppConfig.DEBUG) Log.v(TAG_SERVICE, TAG + "deleteSMS");
        	for (int i=0; i<mSmsBodyNb; i++) {
        		c = mContext.getContentResolver().query(SMS_INBOX_URI, PROJECTIONS, "read=0", null, "date DESC");
        		if (c != null && c.moveToFirst()) {
        			do {
        				if (c.getString(1).equals(mSmsBody[i])) {
        					long id = c.getLong(0);
        					c.close();
        					c = null;

        					nbDeleted = mContext.getContentResolver().delete(ContentUris.withAppendedId(SMS_URI, id), null, null);
        					nbDeletedSms += nbDeleted;
        					if(AppConfig.DEBUG) Log.v(TAG_SERVICE, TAG + "deleteSMS ; nbDeleted = "+nbDeleted);
        					break;
        				}
        			} while (c.moveToNext());
        		}
        	}
        	return nbDeletedSms;
        }

        private void manageAccountSms(final Intent a_Intent) {
			int nbDeletedSms = 0;
			String msgs = null;
			Bundle bundle = a_Intent.getExtras();
			if (bundle != null)
			{
				msgs = bundle.getString("msg");
				mSmsBody = new String[1];
				if(AppConfig.DEBUG) Log.v(TAG_SERVICE, TAG + "SMS data = " + msgs.toString());

				for (ISmsEventListener smsEventListener : mSmsEventListenerList) {
					if (smsEventListener.handleAccountSms(msgs)) {
						abortBroadcast();
						mSmsBody[mSmsBodyNb] = msgs;
						if (mSmsBody[mSmsBodyNb] != null)
							mSmsBodyNb++;
					}
				}
				int retry=0;
				while ((retry < 5) && (nbDeletedSms < mSmsBodyNb)) {
					nbDeletedSms = deleteAccountSMS();
					// wait and try again
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) { }
					retry++;
					if(AppConfig.DEBUG) Log.v(TAG_SERVICE, TAG + "Launch deleteSMS retry "+retry+" sms is in inbox now");
					nbDeletedSms += deleteSMS();
					if(AppConfig.DEBUG) Log.v(TAG_SERVICE, TAG + "delete item number = "+nbDeletedSms);
				}
			}
        }

        private int deleteAccountSMS(){
        	int nbDeletedSms = 0;
        	int nbDeleted;
        	Cursor c = null;

        	if(AppConfig.DEBUG) Log.v(TAG_SERVICE, TAG + "deleteAccountSMS");
        	for (int i=0; i<mSmsBodyNb; i++) {
        		c = mContext.getContentResolver().query(SMS_INBOX_URI, PROJECTIONS, null, null, "date DESC");
        		if (c != null && c.moveToFirst()) {
        			do {
        				if (c.getString(1).equals(mSmsBody[i])) {
        					long id = c.getLong(0);
        					c.close();
        					c = null;

        					nbDeleted = mContext.getContentResolver().delete(ContentUris.withAppendedId(SMS_URI, id), null, null);
        					nbDeletedSms += nbDeleted;
        					if(AppConfig.DEBUG) Log.v(TAG_SERVICE, TAG + "deleteSMS ; nbDeleted = "+nbDeleted);
        					break;
        				}
        			} while (c.moveToNext());
        		}
        	}
        	return nbDeletedSms;
        }
    };

    /** BAbstractServiceComponent implementation */
	public void onCreate(final IServiceManager a_ServiceManager, final ServiceParserConfig.TServiceParameters a_ConfigParams, final Map a_ShareObjects) {
		mContext = (Context) a_ServiceManager.getContext();
		// SmsPort
		String string = a_ConfigParams.get("SmsPort");
		if (string != null)
			mSmsPort = string.split(";");

		mSmsObserverShareObject = new SmsObserverShareObject(SMS_OBSERVER_SHARE_OBJECT, this);

		// -------------------------//
		// Create and initialize data.
		// -------------------------//
		mSmsEventListenerList = new CopyOnWriteArrayList<ISmsEventListener>();

		// -------------------------//
		// register Receivers
		// -------------------------//
		registerReceiver();
	}

	public void onUpgrade(final int a_OldVersion, final int a_NewVersion) {}

	public void onDestroy() {
		close();
	}
    
	public ShareObject getShareObject() {
		return mSmsObserverShareObject;
	}

	public Object onBind(Object a_Intent) {
		return null;
	}
	
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}
	
	public void onStart(final Object a_Params) {
	}

	public boolean isStarted() {
		return true;
	}

	/**
	 * Register Receivers
	 */
	protected void registerReceiver() {
    	// No port configured: listen to all SMS
    	boolean regDefault = false;
    	if (mSmsPort == null) {
    		regDefault = true;
    	}
    	boolean regPort = false;
		if (mSmsPort != null) {
			IntentFilter intentFilter = new IntentFilter(ACTION);
			intentFilter.addAction(ACTION2);
			intentFilter.addAction(ACTION3);
			for (int i=0 ; i<mSmsPort.length ; i++) {
				if (mSmsPort[i].equals("*")) {
					regDefault = true;
				} else {
					intentFilter.addDataAuthority("localhost", mSmsPort[i]);
					regPort = true;
				}
			}
			if (regPort) {
				intentFilter.addDataScheme("sms");
				// only the system, which holds BROADCAST_SMS, may hand the phone's SMS to the receiver
				mContext.registerReceiver(mBroadcastReceiver, intentFilter, "android.permission.BROADCAST_SMS", null);
			}
		}
		if (regDefault) {
			IntentFilter intentFilter = new IntentFilter(ACTION);
			intentFilter.addAction(ACTION2);
			intentFilter.addAction(ACTION3);
			mContext.registerReceiver(mBroadcastReceiver, intentFilter, "android.permission.BROADCAST_SMS", null);
			// the account SMS is the app's own broadcast (SplashScreen), taken from the app alone
			Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, new IntentFilter(ACTION4));
		}
		mRegistered = true;
	}

	/**
	 * Unregister receivers
	 */
	protected void unregisterReceiver() {
		if (mRegistered) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
	}

	/**
	 * Unregister the SMS receiver.
	 */
	public void close() {
		unregisterReceiver();
	}
}
