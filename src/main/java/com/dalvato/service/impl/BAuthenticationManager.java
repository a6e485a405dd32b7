/*
 * Runs as a service component that, once started, listens for the authentication-failed broadcast
 * and hands it to the subclass through launchAction. onCreate must come first because it takes the
 * context from the service manager, and registering and unregistering the receiver both need that
 * context. onStart marks the component started and registers the receiver once; onDestroy
 * unregisters it and clears the started flag.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.Utils;

import java.util.List;
import java.util.Map;

public abstract class BAuthenticationManager extends BAbstractServiceComponent {

    public static final String ACTION_AUTHENTICATION_FAILED = "com.dalvato.phonebackup.authenticationfailed";
    
	private static final String TAG = "BAuthenticationManager - ";
	
    protected Context mContext;
    private boolean mbStarted = false;
    /**
     * mbStarted only feeds isStarted, while this flag stops a second registration and stops
     * unregistering a receiver that is not registered, which Context.unregisterReceiver rejects
     * with an exception.
     */
    private boolean mBroadcastRegistered;

    /**
     * Broadcast receiver
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent)
        {
			if (AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP", TAG + "onReceive");
			}
			// The filter admits only this action, but the comparison still ignores case before the
			// subclass is called.
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_AUTHENTICATION_FAILED))
            {
				launchAction();
            }
        }
    };

    public List getDatabaseComponents() 
    {
        return null;
    }

    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams,
            Map a_ShareObjects)
    {
		if (AppConfig.DEBUG)
		{
			Log.d("PHONEBACKUP_SRV", TAG + "OnCreate");
		}
        mContext = (Context)a_ServiceManager.getContext();
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion)
    {
    }

    @Override
    public void onStart(Object a_BundleParams)
    {
		if (AppConfig.DEBUG)
		{
			Log.d("PHONEBACKUP_SRV", TAG + "onStart");
		}
    	open();
    }

    @Override
    public boolean isStarted()
    {
		if (AppConfig.DEBUG)
		{
			Log.d("PHONEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);
		}
        return mbStarted;
    }

    @Override
    public void onDestroy()
    {
        // The receiver is removed before the started flag is cleared; calling onDestroy without an
        // earlier onStart does nothing to the receiver because of the registration flag.
        unregisterBroadcast();
    	close();
    }

    @Override
    public Object onBind(Object a_Intent)
    {
        return null;
    }

    @Override
    public ShareObject getShareObject()
    {
        return null;
    }
    
    /**
     * To be implemented
     */
    public abstract void launchAction();
    
    // =====================
    // Implementation
    // =====================
    
    private void registerBroadcast()
    {
		if (AppConfig.DEBUG)
		{
			Log.d("PHONEBACKUP", TAG + "registerBroadcast");
		}
		if (!mBroadcastRegistered)
		{
			IntentFilter intentFilter = new IntentFilter(ACTION_AUTHENTICATION_FAILED);
			// Registration goes through the Utils helper, and setting the flag afterwards means a
			// repeated open never registers a second time.
			Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, intentFilter);
			mBroadcastRegistered = true;
		}
    }
    
    private void unregisterBroadcast()
    {
		if (AppConfig.DEBUG)
		{
			Log.d("PHONEBACKUP", TAG + "unregisterBroadcast");
		}
		if (mBroadcastRegistered)
		{
		    mContext.unregisterReceiver(mBroadcastReceiver);
		    mBroadcastRegistered = false;
		}
    }
    
    protected void open()
    {
        mbStarted = true;
        registerBroadcast();
    }
    
    private void close()
    {
        mbStarted = false;
    }
}
