/*
 * Relays the sync client's started and terminated broadcasts to registered ISyncEventListener
 * objects. A caller builds it with a Context, calls open to register for the two actions, adds
 * listeners, and calls close to unregister and drop every listener. Each broadcast is handled on a
 * new thread. A static flag remembers across all instances whether a sync is in progress, so
 * listeners added late still hear about it.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.Utils;

import java.util.concurrent.CopyOnWriteArrayList;

public class SyncEventReceiver extends BroadcastReceiver {

	private static final String TAG = "SyncEventReceiver - ";

	/**
	 * Interface to implement to be advised of synchronization's events.
	 */
	public static interface ISyncEventListener {
		/**
		 * Synchronization starts.
		 */
		void onSyncStarted();

		/**
		 * Synchronization ends.
		 */
		void onSyncEnded(Context a_Context, Intent a_Intent);
	}

	private IntentFilter mIntentFilter;
	private Context mContext;
	/**
	 * Static, so shared by every instance; the start action sets it, the terminate action clears
	 * it, and registerSyncListener reads it.
	 */
	private static boolean msSyncStarted = false;
	/**
	 * A copy-on-write list lets the notifier threads iterate while listeners are added or removed
	 * on other threads.
	 */
	private CopyOnWriteArrayList mSyncEventListeners;
	/**
	 * Lets close skip unregisterReceiver when open never registered this receiver.
	 */
	private boolean mObserverRegistered = false;

	/**
	 * Creates the receiver for the given context.
	 */
	public SyncEventReceiver(Context a_Context) {
		mContext = a_Context;
		mIntentFilter = new IntentFilter();
		mIntentFilter
				.addAction("com.dalvato.sync.client.phonebackup.syncstarted");
		mIntentFilter
				.addAction("com.dalvato.sync.client.phonebackup.syncterminated");

		mSyncEventListeners = new CopyOnWriteArrayList();
	}

	/**
	 * Open the implementation.
	 */
	public void open() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "open");
		}
		if (mContext != null) {
			mObserverRegistered = true;
			Utils.registerReceiverNotExported(mContext, this, mIntentFilter);
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "open context is null");
			}

		}
	}

	/**
	 * Close the implementation.
	 */
	public void close() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "close");
		}
		if ((mContext != null) && (mObserverRegistered)) {
			mContext.unregisterReceiver(this);
			mObserverRegistered = false;
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "close context is null");
			}
		}
		// Passing null clears every listener.
		this.unregisterSyncListener(null);
	}

	/**
	 * Register an observer to be notified about the synchronization events.
	 * 
	 * @param a_UISyncEventObserver
	 *            the observer to register.
	 */
	public void registerSyncListener(ISyncEventListener a_UISyncEventObserver) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "registerSyncObserver");
		}
		if (a_UISyncEventObserver != null) {
			// Duplicates are ignored. If a sync is already running, the new listener gets
			// onSyncStarted at once on the caller's thread.
			mSyncEventListeners.addIfAbsent(a_UISyncEventObserver);
			if (msSyncStarted) {
				a_UISyncEventObserver.onSyncStarted();
			}
		} else {
			Log.e("PHONEBACKUP", TAG
					+ "registerSyncObserver a_UISyncEventObserver == null");
		}
	}

	/**
	 * Unregister an observer to no longuer be notified about the
	 * synchronization.
	 * 
	 * @param a_UISyncEventObserver
	 */
	public void unregisterSyncListener(ISyncEventListener a_UISyncEventObserver) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "unregisterSyncObserver");
		}
		if (mSyncEventListeners != null) {
			if (a_UISyncEventObserver != null) {
				// Removing an unknown listener only logs an error.
				if (mSyncEventListeners.remove(a_UISyncEventObserver) == false) {
					Log
							.e(
									"PHONEBACKUP_SRV",
									TAG
											+ "unregisterEventListener FAILED to remove event listener");
				}

			} else {
				// unregister(null) all
				mSyncEventListeners.clear();
			}
		} else {
			Log
					.e("PHONEBACKUP_SRV", TAG
							+ "unregisterEventListener FAILED a_UISyncEventObserver null");
		}
	}

	@Override
	public void onReceive(final Context a_Context, final Intent a_Intent) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onReceive");
		}

		// Notify the listeners on a separate thread
		final Intent oIntent = a_Intent;
		final Context oContext = a_Context;
		// Listeners run off the thread that received the broadcast, so they may block without
		// delaying onReceive and must not assume the main thread.
		Thread t = new Thread() {
			@Override
			public void run() {
				if (oIntent.getAction().equalsIgnoreCase(
						"com.dalvato.sync.client.phonebackup.syncstarted")) {
					SyncEventReceiver.msSyncStarted = true;

					if (AppConfig.DEBUG) {
						Log.d("PHONEBACKUP", TAG + "onReceive Sync started");
					}
					for (Object listener : mSyncEventListeners) {
						ISyncEventListener eventObserver = (ISyncEventListener) listener;
						if (eventObserver != null) {
							eventObserver.onSyncStarted();
						}
					}

				} else if (oIntent
						.getAction()
						.equalsIgnoreCase(
								"com.dalvato.sync.client.phonebackup.syncterminated")) {
					// End listeners receive the context and intent so they can read the
					// broadcast's extras.
					SyncEventReceiver.msSyncStarted = false;

					for (Object listener : mSyncEventListeners) {
						ISyncEventListener eventObserver = (ISyncEventListener) listener;
						if (eventObserver != null) {
							eventObserver.onSyncEnded(oContext, oIntent);
						}
					}

				}
			}
		};
		t.start();
	}
}
