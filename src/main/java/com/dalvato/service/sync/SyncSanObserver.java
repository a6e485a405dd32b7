/*
 * Listens for WAP push broadcasts that carry SyncML DS notifications, turns each one into a list
 * of sync parameters, and asks the sync client to start a sync. onCreate takes the context and the
 * shared SyncShareObject, then registers the receiver, so it must run before any push can be
 * handled. The receiver parses each push with BSanParser and passes the results to launchSync.
 * launchSync maps the modes, drops entries it cannot use and sends the start-sync broadcast.
 * onDestroy and close unregister the receiver, and mRegistered keeps that step from running twice.
 */
package com.dalvato.service.sync;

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
import com.dalvato.service.impl.BSanParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class that observes the incoming WAP push messages for the SAN sync 
 */
public class SyncSanObserver extends BAbstractServiceComponent
{
	/** Tag for logs */
	private static final String TAG = "SyncSanObserver - ";
	/** the service context */
	protected Context mContext;
	/** Whether the broadcast receiver is registered */
	private boolean mRegistered;
	/** the SyncShareObject */
	private SyncManager.SyncShareObject mSyncManager;
	/** Type for SAN push notifications */
	private static final String TYPE = "application/vnd.syncml.ds.notification";
	/** Action to receive WAP_PUSH messages */
	private static final String ACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	/** the SAN parser */
	private BSanParser mSanParser;
	/** Broadcast receiver configuration */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		// Each push with data builds a new parser fed with mSyncManager and the raw bytes. A sync
		// is launched only when parsing yields at least one SyncParams entry; a push with no data
		// is only logged.
		@Override  
		public void onReceive(Context a_Context, Intent a_Intent) {
			if ( a_Intent.getAction().equals(ACTION) )	{
				if ( a_Intent.getType().equals(TYPE) ) {
					byte data[] = a_Intent.getByteArrayExtra("data");
					if (null != data && data.length > 0) {
						// A new parser for each push keeps SyncParams from an earlier message from
						// leaking into this one.
						mSanParser = new BSanParser();
						mSanParser.parse(mSyncManager, data);
						if (null != mSanParser.SyncParams && mSanParser.SyncParams.length > 0) {
							launchSync(mSanParser.SyncParams);
						}					
					} else  {
						if (AppConfig.DEBUG)
							Log.v("PHONEBACKUP_SRV", TAG + "no data");
					}																
				}
			}
		}  
	};
	
	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ServiceParameter,
	    Map a_ShareObjects) 
	{
		mContext = (Context)a_ServiceManager.getContext();
		// This object is used twice: the parser reads it, and launchSync looks up database ids
		// through it.
		mSyncManager = (SyncManager.SyncShareObject)a_ShareObjects.get("SyncShareObject");
		// Registration comes last because the receiver depends on both mContext and mSyncManager
		// being set.
		registerContentObserver();
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) 
	{
	}

	@Override
	public void onDestroy() 
	{
		close();
	}

	@Override
	public ShareObject getShareObject() 
	{
		return null;
	}

	@Override
	public Object onBind(Object a_Intent)	{
		return null;
	}

	@Override
	public List getDatabaseComponents()	{
		return null;
	}

	@Override
	public void onStart(Object a_Params)	{
	}

	@Override
	public boolean isStarted()	{
		// Always reports started, since the receiver is registered in onCreate and not in onStart.
		return true;
	}
	
	protected void registerContentObserver() 
	{
		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP_SRV", TAG + "registerContentObserver");
		
		try {
			IntentFilter filter;

			// The filter matches both the action and the MIME type, so pushes with another content
			// type never reach onReceive.
			filter = new IntentFilter(ACTION, TYPE);

			// only the system, which holds BROADCAST_WAP_PUSH, may hand a WAP push to the receiver
			mContext.registerReceiver(mBroadcastReceiver, filter, "android.permission.BROADCAST_WAP_PUSH", null);
			// The flag is set only after registering succeeds, so unregister is never called for a
			// receiver that was never added.
			mRegistered = true;
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// On a malformed MIME type no receiver is registered and mRegistered stays false.
			if (AppConfig.DEBUG)
				Log.d("PHONEBACKUP_SRV", TAG + "registerContentObserver Exception ",e);
		}
		
	}
	
	protected void unregisterContentObserver() 
	{
		// Because of this guard, a second close, or a close after a failed registration, does
		// nothing.
		if (mRegistered) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
	}

	/** Ends the component */
	public void close() 
	{
		unregisterContentObserver();

	}
	
	protected void launchSync(BSanParser.TSyncParam[] a_SyncParams ) {
		ArrayList<Integer> dbIDs = new ArrayList<Integer>(a_SyncParams.length);
		ArrayList<Integer> syncModes = new ArrayList<Integer>(a_SyncParams.length);
		
		int syncMode; 
		for (int i = 0; i < a_SyncParams.length; i++ ) {
			// Map the SAN sync mode to the client sync mode
			switch (a_SyncParams[i].SyncMode) {
				case 206 :
					syncMode = 200;
					if (AppConfig.DEBUG)
						Log.v("PHONEBACKUP_SRV", TAG + "2 way sync");
					break;
				case 207 :
					syncMode = 202;
					if (AppConfig.DEBUG)
						Log.v("PHONEBACKUP_SRV", TAG + "1 way client");
					break;
				case 209 :
					syncMode = 204;
					if (AppConfig.DEBUG)
						Log.v("PHONEBACKUP_SRV", TAG + "1 way server");
					break;
				case 210 :
					syncMode = 205;
					if (AppConfig.DEBUG)
						Log.v("PHONEBACKUP_SRV", TAG + "server refresh");
					break;
				case 208 :
					syncMode = 203;
					if (AppConfig.DEBUG)
						Log.v("PHONEBACKUP_SRV", TAG + "client refresh");
					break;
				default :
					// Do nothing if the sync mode is not supported
					if (AppConfig.DEBUG)
						Log.v("PHONEBACKUP_SRV", TAG + "sync mode NOT SUPPORTED");
					syncMode = 0;
					break;
			}
			if (0 != syncMode) {
				// Check if the database is known
				int dbId = mSyncManager.getDBIdEx(a_SyncParams[i].ServerUri);
				if (-1 != dbId) {
					dbIDs.add(dbId);
					syncModes.add(syncMode);
				} else {
					if (AppConfig.DEBUG)
						Log.v("PHONEBACKUP_SRV", "SanObserver - Sync database " + a_SyncParams[i].ServerUri + " Not supported");					
				}
			}
		}
		
		
		// The lists are copied into int arrays for the intent extras. Here j always equals i, so
		// both arrays keep the list order.
		if (dbIDs.size() > 0 ) {
			int j = 0;
			int[] phoneBackUpDbIDs = new int[dbIDs.size()];
			int[] syncModes1 = new int[syncModes.size()];
			for (int i = 0; i < dbIDs.size(); i++) {
				phoneBackUpDbIDs[j] = dbIDs.get(i);
				syncModes1[j] = syncModes.get(j);
				if (AppConfig.DEBUG)
					Log.v("PHONEBACKUP_SRV", TAG +  "launchSync db : " +  phoneBackUpDbIDs[j] + " mode : " + syncModes1[j]);
				j++;
			}									
			// Syncing is switched on before the request is broadcast.
			SyncManager.enableSyncable(mContext, true);
			// The request is a fresh sync, not a resumed or retried one, and it does not stop when
			// nothing has changed. Its roaming flag comes from SyncManager.syncWhileRoaming.
			Intent intentSync = new Intent("com.dalvato.sync.client.phonebackup.startsync");
			intentSync.putExtra("synccmd", 1);
			intentSync.putExtra("databases", phoneBackUpDbIDs);
			intentSync.putExtra("syncmodes", syncModes1);				
			intentSync.putExtra("resume", false);
			intentSync.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
			intentSync.putExtra("synctype", 3);
			intentSync.putExtra("retrysync", false);
			intentSync.putExtra("stopifnochange", false);
			mContext.sendBroadcast(intentSync);					
		
		}  else {
			if (AppConfig.DEBUG)
				Log.v("PHONEBACKUP_SRV", TAG + "launchSync nothing to sync");
		}
	}
}
