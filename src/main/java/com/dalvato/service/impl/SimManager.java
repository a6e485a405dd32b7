/*
 * Runs a SIM contact import on a background thread and relays its progress to the UI as
 * broadcasts. onCreate stores the context, and onStart must follow it: open marks the component
 * started and registers one receiver for the start and stop actions, then start launches the
 * worker. The worker builds a SimImport that reports back through the listener callbacks, and each
 * callback becomes one broadcast. mSimImport and mCanceled are written on the worker thread and
 * read by cancel on whichever thread calls close.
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
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.Utils;

import java.util.List;
import java.util.Map;

public class SimManager extends BAbstractServiceComponent implements BImportAbstract.IImportListener {
	public static final String PREFIX = "com.dalvato.phonebackup.SimManager.";
	public static final String NAME = SimManager.class.getSimpleName();
	private static final String TAG = NAME + " - ";
	public static final String ACTION_IMPORT_START = PREFIX + "action.importstart";
	public static final String ACTION_IMPORT_STOP = PREFIX + "action.importclose";
	private boolean mCanceled = false;
	private Context mContext;
	private SimImport mSimImport = null;
	private boolean mbStarted = false;
	private boolean mRegistered = false;
	private Thread mImportThread = null;
	
	
	/**
	 * Has an effect only while some SimManager has its receiver registered, which is after open
	 * and before onDestroy.
	 */
	public static final void startSimCopy(Context context) {
		context.sendBroadcast(new Intent(ACTION_IMPORT_START));
	}
	
	/**
	 * The receiver maps this to close, which cancels the current import but leaves the receiver
	 * registered, so a later start broadcast can run a new import.
	 */
	public static final void stopSimCopy(Context context) {
		context.sendBroadcast(new Intent(ACTION_IMPORT_STOP));
	}

	@Override
	public Object onBind(Object intent) {
		return null;
	}

	@Override
	public void onCreate(IServiceManager serviceManager,
			ServiceParserConfig.TServiceParameters configParams, Map shareObjects) {
		if ( AppConfig.DEBUG ) {
			Log.v("PHONEBACKUP_SRV", TAG + "onCreate");
		}

		// Every receiver registration and progress broadcast uses this context, so onCreate must
		// run before onStart.
		mContext = (Context) serviceManager.getContext();
	}

	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
	}
	
	private void registerBroadcast() {
		if ( AppConfig.DEBUG ) {
			Log.d("PHONEBACKUP", TAG + "registerBroadcast()");
		}
		// One receiver handles both actions; onReceive tells them apart by the action string.
		final IntentFilter filter=new IntentFilter(ACTION_IMPORT_START);
		filter.addAction(ACTION_IMPORT_STOP);
		Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, filter);
		
		// unregisterBroadcast checks this flag, so calling it again, or before registration, does
		// nothing.
		mRegistered = true;
	}
	
	private void unregisterBroadcast() {
		if ( AppConfig.DEBUG ) {
			Log.d("PHONEBACKUP", TAG + "unregisterBroadcast()");
		}
		if ( mRegistered ) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
	}
	
	@Override
	public void onDestroy() {
		if ( AppConfig.DEBUG ) {
			Log.v("PHONEBACKUP_SRV", TAG + "onDestroy");
		}
		// The receiver is removed first, then any running import is cancelled and its SimImport
		// closed.
		unregisterBroadcast();
		close();
	}

	@Override
	public void onStart(Object params) {
		if ( AppConfig.DEBUG ) {
			Log.v("PHONEBACKUP_SRV", TAG + "onStart");
		}
		// open runs first, so the start and stop broadcasts are already handled once the worker
		// thread exists.
		open();
		start();
	}
	
	protected void open() {
		if ( AppConfig.DEBUG ) {
			Log.v("PHONEBACKUP_SRV", TAG + "open");
		}
		mbStarted = true;
		registerBroadcast();		
	}
	
	protected void close() {
		if ( AppConfig.DEBUG ) {
			Log.v("PHONEBACKUP_SRV", TAG + "close");
		}
		// The flag is set and the cancel is passed to the SimImport before it is closed.
		// mSimImport keeps its reference after this call.
		cancel();
		
		if (mSimImport != null) {
			mSimImport.close();
		}
	}
	
	private void start() {
		if ( AppConfig.DEBUG ) {
			Log.d("PHONEBACKUP", TAG + "startImport()");
		}
		// Only one import runs at a time. A start request while the previous thread is alive is
		// ignored; a finished thread is simply replaced.
		if (mImportThread != null && mImportThread.isAlive()) {
			return;
		}
		
		Thread t = new Thread() {
			@Override
			public void run() {
				// Cleared so that an import can run again after an earlier close.
				mCanceled = false;
				// Each run gets a fresh SimImport with this manager as its listener. getThis is
				// needed because inside the anonymous Thread, this is the thread.
				mSimImport = new SimImport(mContext, getThis());
				startImport(mSimImport);
			}
		};
		mImportThread = t;
		t.start();
	}
	
	private SimManager getThis() {
		return this;
	}
	
	/**
	 * The steps run in a fixed order: query, report the count, import the items, report the end.
	 * Cancellation is checked only once, before the query; a later stop reaches the work through
	 * mSimImport.cancel. An InterruptedException ends the run without sendEnd.
	 */
	private void startImport(BImportAbstract importObject) {
		if (!mCanceled) {
			try {
				importObject.startQuery();
				importObject.sendCount();
				importObject.invokeImport();
				importObject.sendEnd();
			} catch (InterruptedException e) {
				if ( AppConfig.DEBUG ) {
					Log.d("PHONEBACKUP_SRV", TAG + "startImport", e);
				}
			}
		}
	}
	
	private void cancel() {
		// The flag only stops startImport if it is set before the check there; an import already
		// under way depends on the forwarded cancel.
		mCanceled = true;
		if (mSimImport != null) {
			mSimImport.cancel();
		}
	}
	
	@Override
	public void sendCount(int count) {
		// The listener callbacks run on the import thread, and each wraps its value in an intent
		// for the UI receiver.
		final Intent intent = new Intent(
				"com.dalvato.phonebackup.UIImportBroadcastReceiver.action.sendcount");
		intent.putExtra("com.dalvato.phonebackup.UIImportBroadcastReceiver.msg.sendcount", count);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void sendEnd() {
		final Intent intent = new Intent(
				"com.dalvato.phonebackup.UIImportBroadcastReceiver.action.importend");
		mContext.sendBroadcast(intent);
	}
	
	@Override
	public void sendEnd(int result) {
		final Intent intent = new Intent(
				"com.dalvato.phonebackup.UIImportBroadcastReceiver.action.importend");
		intent.putExtra("com.dalvato.phonebackup.UIImportBroadcastReceiver.msg.sendcount", result);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void sendProgress(int progress) {
		final Intent intent = new Intent(
				"com.dalvato.phonebackup.UIImportBroadcastReceiver.action.updateprogress");
		// one item processed per call
		intent.putExtra("com.dalvato.phonebackup.UIImportBroadcastReceiver.msg.updateprogress", 1);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void sendItemName(String name) {
		final Intent intent = new Intent(
				"com.dalvato.phonebackup.UIImportBroadcastReceiver.action.updateitemname");
		intent.putExtra("com.dalvato.phonebackup.UIImportBroadcastReceiver.msg.updateitemname", name);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void sendText(int textId) {
		final Intent intent = new Intent(
				"com.dalvato.phonebackup.UIImportBroadcastReceiver.action.updatetext");
		intent.putExtra("com.dalvato.phonebackup.UIImportBroadcastReceiver.msg.updatetext", textId);
		mContext.sendBroadcast(intent);
	}
	
	@Override
	public List getDatabaseComponents() {
		// No database components or shared object are exposed, unlike ContactRevisionManager.
		return null;
	}

	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	public boolean isStarted() {
		if ( AppConfig.DEBUG ) {
			Log.d("PHONEBACKUP_SRV", TAG + "isStarted mbStarted "+mbStarted);
		}
		// Only open sets this, and neither close nor onDestroy resets it, so it stays true after
		// the first start.
		return mbStarted;
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ( AppConfig.DEBUG ) {
				Log.d("PHONEBACKUP_SRV", TAG + "onReceive " + intent.toString());
			}
			// The comparison ignores case. Stop calls close rather than unregisterBroadcast, so
			// the receiver keeps listening.
			if (intent.getAction().equalsIgnoreCase(ACTION_IMPORT_START)) {
				if ( AppConfig.DEBUG ) {
					Log.d("PHONEBACKUP", TAG + "onReceive(): action import start");
				}
				start();				
			} else if (intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STOP)) {
				if ( AppConfig.DEBUG ) {
					Log.d("PHONEBACKUP", TAG + "onReceive(): action import stop");
				}
				close();
			}
		}
	};
	
}
