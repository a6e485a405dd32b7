/*
 * Watches Android connectivity broadcasts and turns them into connect, disconnect and switch
 * callbacks for listeners that register through a share object. onCreate must run first: it
 * fetches the context and ConnectivityManager and builds the listener list and the
 * NetworkShareObject. onStart registers the broadcast receiver and onDestroy unregisters it. Each
 * broadcast is handled on a fresh thread. That thread compares the reported network type with the
 * last remembered type, under mNetworkTypeLock, to choose which callback to fire.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class NetworkManager extends BAbstractServiceComponent
{

	/**
	 * Name given to the NetworkShareObject when onCreate builds it.
	 */
	public static final String NETWORK_SHARE_OBJECT = "NetworkShareObject";
	
	private static final String TAG = "NetworkManager - ";
	
	
	/**
	 * Set by onStart and cleared by onDestroy; isStarted reports it.
	 */
	private boolean mbStarted;
		
	private Context mContext;
	public ConnectivityManager mConnectivityManager;

	/**
	 * Last network type seen in a broadcast, or -1 before any. The -1 value decides whether a new
	 * connection is reported as a connect or as a switch. It is only read and written while
	 * mNetworkTypeLock is held.
	 */
	private int miCurrentNetworkType;

	/**
	 * Serializes the per-broadcast threads so that two of them cannot both compare and update
	 * miCurrentNetworkType at once.
	 */
	private final Object mNetworkTypeLock = new Object();
	
	private final IntentFilter mIntentFilterConnectivitChanged;
	
	/**
	 * Null until onCreate, then a CopyOnWriteArrayList. The dispatch loops iterate a snapshot, so
	 * a register or unregister during a callback doesn't throw ConcurrentModificationException.
	 */
	private List<NetworkEventListener> mNetworkEventListenerList;

	private NetworkShareObject mNetworkShareObject;
	
	
	/**
	 * Only prepares the connectivity intent filter. The context, listener list and share object
	 * stay null until onCreate, so registering a listener before then only logs an error.
	 */
	public NetworkManager()
	{
		super();
		mbStarted = false;
		miCurrentNetworkType =  -1;
		mIntentFilterConnectivitChanged = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		
		mNetworkEventListenerList = null;
		mNetworkShareObject = null;

	}

	@Override
	public void onCreate(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects)
	{
		if(AppConfig.VERBOSE)
		{
			Log.d("PHONEBACKUP_SRV", TAG+"onCreate");	
		}	
		
		// onStart and onDestroy rely on the context being set here; without it they log an error
		// instead of touching the receiver.
		mContext = (Context) a_ServiceManager.getContext();
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mNetworkEventListenerList = new CopyOnWriteArrayList<NetworkEventListener>();
		
		mNetworkShareObject = new NetworkShareObject(NETWORK_SHARE_OBJECT, this);
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion)
	{
		
	}

	@Override
	public void onStart(Object a_BundleParams)
	{	
		if(AppConfig.DEBUG)
		{
			Log.v("PHONEBACKUP_SRV", TAG+"onStart");	
		}	
		// The flag is set even when the receiver cannot be registered because onCreate never
		// supplied a context.
		mbStarted = true;
		if(mContext != null)
		{
			mContext.registerReceiver(mBroadcastReceiver, mIntentFilterConnectivitChanged);
		}
		else
		{
			Log.e("PHONEBACKUP_SRV", TAG+"onStart mContext null");	
		}
	}

	@Override
	public void onDestroy()
	{
		if(AppConfig.DEBUG)
		{
			Log.v("PHONEBACKUP_SRV", TAG+"onDestroy");	
		}
		if(mContext != null)
		{
			// Unregistering expects onStart to have registered this same receiver on this context
			// earlier.
			mContext.unregisterReceiver(mBroadcastReceiver);
			
		}
		else
		{
			Log.e("PHONEBACKUP_SRV", TAG+"onDestroy mContext null");
		}
		
		mbStarted = false;
	}

	@Override
	public boolean isStarted()
	{
		return mbStarted;
	}

	@Override
	public Object onBind(Object a_Intent)
	{
		return null;
	}

	@Override
	public ShareObject getShareObject()
	{
		return mNetworkShareObject;
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents()
	{
		return null;// no db
	}
	
	
	
	
	/**
	 * Callbacks run on the background thread created for each broadcast while mNetworkTypeLock is
	 * held, so a slow listener delays the handling of later broadcasts.
	 */
	public interface NetworkEventListener
	{
		void networkSwitch();
		
		void networkDisConnected();
		
		void networkConnected();
	}
	
	public interface INetworkEventRegister
	{
		public void registerNetworkEvent(NetworkEventListener a_NetworkEventListener);
		
		public void unregisterNetworkEvent(NetworkEventListener a_NetworkEventListener);
	}
	
	/**
	 * Inner class that works directly on the enclosing manager's listener list; it is the only
	 * shown way to add or remove listeners.
	 */
	private class NetworkShareObject extends ShareObject implements INetworkEventRegister 
	{
	    public NetworkShareObject(String a_string, Object a_object)
	    {
	    	super(a_string, a_object);
	        return ;
	    }
		
		@Override
		public void registerNetworkEvent(NetworkEventListener a_NetworkEventListener)
		{
			
			if(AppConfig.DEBUG)
			{
				Log.w("PHONEBACKUP_SRV", TAG+"registerEventListener");	
			}
			
			if(mNetworkEventListenerList != null)
			{
				if(a_NetworkEventListener != null)
				{
					// The list accepts duplicates, so registering the same listener twice makes it
					// receive every event twice.
					if(! mNetworkEventListenerList.add(a_NetworkEventListener))
					{
						Log.e("PHONEBACKUP_SRV", TAG+"registerEventListener FAILED to add event listener");	
					}
				}
				else
				{
					Log.e("PHONEBACKUP_SRV", TAG+"registerEventListener FAILED listener null");	
				}
			}
			else
			{
				Log.e("PHONEBACKUP_SRV", TAG+"setEventListener FAILED mBatteryEventListenerList null");	
			}
		}

		@Override
		public void unregisterNetworkEvent(NetworkEventListener a_NetworkEventListener)
		{
			if(AppConfig.DEBUG)
			{
				Log.w("PHONEBACKUP_SRV", TAG+"unregisterEventListener");	
			}
			
			if(mNetworkEventListenerList != null)
			{
				if(a_NetworkEventListener != null)
				{
					// remove drops only the first matching entry, so a listener registered twice
					// needs two unregister calls.
					if(! mNetworkEventListenerList.remove(a_NetworkEventListener))
					{
						Log.e("PHONEBACKUP_SRV", TAG+"unregisterEventListener FAILED to remove event listener");	
					}
				}
				else
				{
					// A null listener is treated as a request to drop every registered listener at
					// once.
					mNetworkEventListenerList.clear();
				}
			}
			else
			{
				Log.e("PHONEBACKUP_SRV", TAG+"unregisterEventListener FAILED mBatteryEventListenerList null");	
			}
		}
	}
	
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			if(AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP_SRV", TAG+"onReceive " + a_Intent.toString());	
			}
			
			// Do Asynchronously
			
			final Intent oIntent = a_Intent;
			
			// Each broadcast is handled on its own new thread so onReceive returns at once.
			// Several threads may therefore run this body, so it reads and updates
			// miCurrentNetworkType while holding mNetworkTypeLock.
			Thread t = new Thread() {

		        @Override
		        public void run() 
		        {
		        	synchronized (mNetworkTypeLock)
		        	{
		        	if (oIntent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) 
		            {
		        		if(AppConfig.DEBUG)
		    			{
		        			Log.d("PHONEBACKUP_SRV", TAG+"onReceive ConnectivityManager.CONNECTIVITY_ACTION");	
		    			}
		        		
		                if(mConnectivityManager != null)
		                {
		                	// The NetworkInfo comes from the broadcast extra rather than from
		                	// querying mConnectivityManager; the manager is only checked for null.
		                	NetworkInfo oNetworkInfo = oIntent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		                	
		                	int iNetworkInfoType = oNetworkInfo.getType();
		                	
		                	if(AppConfig.DEBUG)
		        			{
		                		Log.d("PHONEBACKUP_SRV", TAG+"onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetworkInfoType"+iNetworkInfoType);	
		        			}
		                
		                	// Example, starting at -1: a connected TYPE_WIFI broadcast differs
		                	// from -1, fires networkConnected and stores TYPE_WIFI. A later
		                	// connected TYPE_MOBILE broadcast differs from TYPE_WIFI and fires
		                	// networkSwitch. A disconnected TYPE_MOBILE broadcast then matches the
		                	// stored type and fires networkDisConnected.
		                	if(miCurrentNetworkType != iNetworkInfoType) // different network (lost + found)
		                	{	
		                		if(AppConfig.DEBUG)
		            			{
		        					Log.d("PHONEBACKUP_SRV", TAG+"onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous");	
		            			}
		                		if(oNetworkInfo.isConnected())
		                		{
		                			// A value of -1 means no type has been stored yet, so the
		                			// first connection is reported as connected rather than as a
		                			// switch.
		                			if(miCurrentNetworkType != -1) // network switch
		                			{
		                				if(AppConfig.DEBUG)
		        		    			{	
		        							Log.i("PHONEBACKUP_SRV", TAG+"onReceive update CurrentNetworkType "+miCurrentNetworkType);	
		        		    			}
		                				if(mNetworkEventListenerList != null)
		                				{
		                					for(NetworkEventListener aNetworkEventListener : mNetworkEventListenerList)
		                					{
		                						aNetworkEventListener.networkSwitch();
		                					}
		                				}
		                			}
		                			else
		                			{
		                				if(AppConfig.DEBUG)
		                				{
		                					Log.d("PHONEBACKUP_SRV", TAG+"onReceive ConnectivityManager.CONNECTIVITY_ACTION miCurrentNetworkType == -1");	
		                				}	
		                				
		                				if(mNetworkEventListenerList != null)
		                				{
		                					for(NetworkEventListener aNetworkEventListener : mNetworkEventListenerList)
		                					{
		                						aNetworkEventListener.networkConnected();
		                					}
		                				}
		                			}   		
		                		}
		                		else
		                		{
		                			if(AppConfig.DEBUG)
			            			{
		                				Log.d("PHONEBACKUP_SRV", TAG+"onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous and NOT connected");	
			            			}
		                		}
		                		// The type is stored even when the new network is not connected. A
		                		// disconnected report for a different type therefore fires no
		                		// callback, yet sends the next report of that type through the
		                		// same-type branches.
		                		miCurrentNetworkType = iNetworkInfoType;
		                	}
		                	else  if(oNetworkInfo.isConnected())
		                	{
		                		if(AppConfig.DEBUG)
		                		{
		                			Log.w("PHONEBACKUP_SRV", TAG+"onReceive oNetworkInfo Connected()");	
		                		}
		                		
		                		if(mNetworkEventListenerList != null)
		                		{
		                			for(NetworkEventListener aNetworkEventListener : mNetworkEventListenerList)
		                			{
		                				aNetworkEventListener.networkConnected();
		                			}	
		                		}
		                	}
		                	else
		                	{
		                		if(AppConfig.DEBUG)
		                		{
		                			Log.w("PHONEBACKUP_SRV", TAG+"onReceive oNetworkInfo NOT Connected()");	
		                		}
		                		
		                		if(mNetworkEventListenerList != null)
		                		{
		                			for(NetworkEventListener aNetworkEventListener : mNetworkEventListenerList)
		                			{
		                				aNetworkEventListener.networkDisConnected();
		                			}	
		                		}
		                	}
		                }
		                else
		                {
		                	// error
		                	Log.e("PHONEBACKUP_SRV", TAG+"onReceive ConnectivityManager.CONNECTIVITY_ACTION create ConnectivityManager fail");
		                }	
		            }	
		        	}
		        }
			};
			
			// Nothing waits on the thread, so callbacks may still run after onDestroy has
			// unregistered the receiver.
			t.start();	
		}
	};
}
