/*
 * Turns system screen-off and screen-on broadcasts into sleep and awake calls on registered
 * listeners, acting as a service component driven by onCreate, onStart and onDestroy. onCreate
 * must run first: it takes the context, creates the listener list and share object, and reads the
 * sleep delay from the "SleepDelay" parameter. onStart registers the broadcast receiver, which
 * handles each broadcast on a new thread. A screen-off posts a delayed message whose handler
 * notifies sleep, and a screen-on either cancels that pending message or notifies awake. Listeners
 * are added and removed through the share object returned by getShareObject.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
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

public class ScreenSaverManager extends BAbstractServiceComponent {

	private static final String TAG = "ScreenSaverManager - ";
	
	/**
	 * Name under which onCreate creates the share object.
	 */
	public static final String SCREEN_SAVER_SHARE_OBJECT = "ScreenSaverShareObject";

	/**
	 * Default delay, in seconds, before listeners are told the device sleeps.
	 */
	private static int SCREEN_SAVER_SHUTDOWN_DELAY = 0;
	
	private Context mContext;
	
    private ScreenSaverShareObject mScreenSaverShareObject;

	private boolean mbStarted = false;

	/**
	 * Stays null until onCreate, so every reader checks for null first. It is created as a
	 * CopyOnWriteArrayList, so receiver threads and the handler can iterate it while listeners are
	 * registered or removed, without a ConcurrentModificationException.
	 */
	protected List<ScreenSaverEventListener> mScreenSaverEventListenerList = null;

	/**
	 * Seconds between screen-off and the sleep notification. At zero, the default unless the
	 * config sets it, screen-off posts nothing, and a screen-on with listeners present always goes
	 * straight to awake.
	 */
	private int mSleepDelay = SCREEN_SAVER_SHUTDOWN_DELAY;
	
	// Delayed message telling the listeners that the device went to sleep
	final private Handler mHandler = new Handler()
	{
		// Overriding dispatchMessage handles every message posted to this handler, whatever its
		// what value, by calling sleep on each listener. The no-argument Handler constructor binds
		// it to the looper of the thread that creates the manager, so sleep runs there and not on
		// the receiver's worker thread.
		@Override
		public void dispatchMessage(Message msg) 
		{				
			if ( mScreenSaverEventListenerList!=null )
			{
				for (ScreenSaverEventListener aScreenSaverEventListener : mScreenSaverEventListenerList)
					aScreenSaverEventListener.sleep();
			}			
		}
	}; // mHandler

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		public void onReceive(final Context a_Context, final Intent a_Intent)
		{
			if (AppConfig.DEBUG)
				Log.d("PHONEBACKUP_SRV", TAG + "onReceive "+a_Intent.toString());
			
			final Intent oIntent = a_Intent;
			// Each broadcast is handled on a fresh thread so onReceive returns at once. Two
			// broadcasts close together may therefore be processed in either order.
			Thread t = new Thread()
			{
				public void run()
				{
					// With no listeners registered, screen events are dropped outright, so no
					// sleep message is ever posted.
					if ( mScreenSaverEventListenerList!=null && !mScreenSaverEventListenerList.isEmpty() )
					{
						if ( oIntent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF) )
						{
							if ( mSleepDelay>0 )
							{
								if (AppConfig.DEBUG)
									Log.d("PHONEBACKUP_SRV", TAG + "onReceive ACTION_SCREEN_OFF postdelayMessage mSleepDelay "+mSleepDelay);

								// Message id 1 marks the pending sleep. The delay is converted to
								// milliseconds, so a SleepDelay of 5 posts it 5000 ms ahead.
								mHandler.sendEmptyMessageDelayed(1, mSleepDelay*1000);
							}
						}
						else if ( oIntent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON) )
						{
							// A screen-on before the delay ends cancels the pending sleep and
							// skips awake, because listeners never saw sleep. Once the message has
							// run, the else branch reports awake.
							if ( mHandler.hasMessages(1) )
							{
								if (AppConfig.VERBOSE)
									Log.d("PHONEBACKUP_SRV", TAG + "onReceive ACTION_SCREEN_ON removePendingMessage");
								
								mHandler.removeMessages(1);
							}
							else
							{
								if (AppConfig.VERBOSE)
									Log.d("PHONEBACKUP_SRV", TAG + "onReceive ACTION_SCREEN_ON parse listener");

								if ( mScreenSaverEventListenerList!=null )
								{
									for (ScreenSaverEventListener aScreenSaverEventListener : mScreenSaverEventListenerList)
									{
										if (AppConfig.VERBOSE)
											Log.d("PHONEBACKUP_SRV", TAG + "onReceive ACTION_SCREEN_ON invoke awake");
										aScreenSaverEventListener.awake();
									}
								}
							}
						}
					}
				}
			};
			t.start();
		}
	}; // mBroadcastReceiver

	public interface ScreenSaverEventListener
	{
		/**
		 * Launch phone and screen sleep 
		 */
		public void sleep();
		
		/**
		 * Launch when phone is active again...
		 */
		public void awake();
	}
	
	public interface IScreenSaverEventRegister
	{
        public void registerScreenSaverEventListener(ScreenSaverEventListener a_EventListener );
        
        public void unregisterScreenSaverEventListener(ScreenSaverEventListener a_EventListener );
    }
	
	//
	// ServiceManager interface : BAbstractServiceComponent 
	//
	
	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) 
	{
		if (AppConfig.VERBOSE)
			Log.d("PHONEBACKUP_SRV", TAG + "onCreate");
		
		// Kept so onStart and onDestroy can register and unregister the receiver. The service
		// manager's context is cast here, so it must be a Context.
		mContext = (Context)a_ServiceManager.getContext();
		
		mScreenSaverEventListenerList = new CopyOnWriteArrayList<ScreenSaverEventListener>();
		
	    // Allocate the share object...
	    mScreenSaverShareObject = new ScreenSaverShareObject(SCREEN_SAVER_SHARE_OBJECT, this);

	    mSleepDelay = SCREEN_SAVER_SHUTDOWN_DELAY;
	    // A value Integer.parseInt rejects, such as "5s", throws NumberFormatException out of
	    // onCreate. A null result keeps the default.
	    String param = a_ConfigParams.get("SleepDelay");;
	    if ( param!=null )
	    	mSleepDelay = Integer.parseInt(param);
	}

	public void close() 
	{
	}

	/**
	 * onBind
	 */
	@Override
	public Object onBind(Object a_Intent) 
	{
		return null;
	}
	
	@Override
	public void onStart(Object a_BundleParams)
	{
		if (AppConfig.DEBUG)
			Log.v("PHONEBACKUP_SRV", TAG + "onStart");
		
		// Set before registration, so isStarted reports true even when the context is null and no
		// receiver was registered.
		mbStarted = true;
		
		 // Create the filter to register to screen off events.
	    IntentFilter lIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

	    // Add screen on action ...
	    lIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
	    
	    if (mContext!=null)
	    	mContext.registerReceiver(mBroadcastReceiver, lIntentFilter);
	    else
	    	Log.e("PHONEBACKUP_SRV", TAG + "onStart mContext null");
	}

	@Override
	public void onDestroy() 
	{
		if (AppConfig.DEBUG)
			Log.v("PHONEBACKUP_SRV", TAG + "onDestroy");
		
		// Assumes onStart registered the receiver, since Context.unregisterReceiver throws
		// IllegalArgumentException for a receiver that was never registered.
		if ( mContext!=null )
			mContext.unregisterReceiver(mBroadcastReceiver);
		else
			Log.e("PHONEBACKUP_SRV", TAG + "onDestroy mContext null");
		mbStarted = false;
	}
	
	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) 
	{
	}

	@Override
	public boolean isStarted() 
	{
		return mbStarted;
	}
	
	@Override
	public ShareObject getShareObject()
	{
		return mScreenSaverShareObject;
	}

	//
	// ServiceManager interface : BAbstractServiceComponent 
	//

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() 
	{		
		return null;
	}
	
	//
	// ShareObject
	//
	
	/*
	 * Share object used to register screen saver event listeners
	 */
	
	private class ScreenSaverShareObject extends ShareObject implements IScreenSaverEventRegister 
	{
		public ScreenSaverShareObject(String a_sName, Object a_oObject) 
		{
	        // Passes the manager itself as the object this share object carries.
	        super(a_sName, a_oObject);
	    }

		/**
		 * The list's add always returns true, so the same listener can be added twice and is then
		 * notified twice.
		 */
		public void registerScreenSaverEventListener(ScreenSaverEventListener a_EventListener )
		{
			if (AppConfig.DEBUG)
				Log.w("PHONEBACKUP_SRV", TAG + "registerEventListener");

			if ( mScreenSaverEventListenerList!=null )
			{
				if ( a_EventListener!=null )
				{
		  			if ( !mScreenSaverEventListenerList.add(a_EventListener) )
		  				Log.e("PHONEBACKUP_SRV", TAG + "registerEventListener FAILED to add event listener");
				}
				else
					Log.e("PHONEBACKUP_SRV", TAG + "registerEventListener FAILED listener null");
			}
			else
				Log.e("PHONEBACKUP_SRV", TAG + "setEventListener FAILED mBatteryEventListenerList null");
		}
		
		public void unregisterScreenSaverEventListener(ScreenSaverEventListener a_EventListener )
		{
			if (AppConfig.DEBUG)
				Log.w("PHONEBACKUP_SRV", TAG + "unregisterEventListener");

			if ( mScreenSaverEventListenerList!=null )
			{
				// A null listener removes every registered listener rather than failing. A
				// listener not in the list is only logged.
				if ( a_EventListener!=null )
				{
		  			if ( !mScreenSaverEventListenerList.remove(a_EventListener) )
		  				Log.e("PHONEBACKUP_SRV", TAG + "unregisterEventListener FAILED to remove event listener");
				}
				else
					mScreenSaverEventListenerList.clear();
			}
			else
				Log.e("PHONEBACKUP_SRV", TAG + "unregisterEventListener FAILED mBatteryEventListenerList null");
		}
	}
}
