/*
 * Reads two optional settings into static fields, then listens for broadcasts that drive delete
 * syncs of the conversation and sms browsing caches. When one of the two local actions arrives,
 * the matching method collects the server_id of every cache row flagged is_deleted=1 and
 * broadcasts a start-sync request carrying those ids. The sync client's terminated and state
 * broadcasts come back to the same receiver. A successful terminated broadcast purges the flagged
 * rows of the table it names. A state broadcast reporting zero changes removes the unflagged
 * conversation rows. onCreate must run before onStart, because it sets the context that onStart,
 * onDestroy and the receiver all use.
 */
package com.dalvato.service.sync.conversationsmsbrowsing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.tools.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversationSmsBrowsingServiceComponent extends BAbstractServiceComponent {

	private static final String TAG = ConversationSmsBrowsingServiceComponent.class.getName() + " - ";

	/**
	 * Broadcasting either action makes the receiver collect the flagged rows of the matching cache
	 * table and request a delete sync for them.
	 */
	public static final String ACTION_SYNC_DELETED_CONVERSATIONS = "ACTION_SYNC_DELETED_CONVERSATIONS";
	public static final String ACTION_SYNC_DELETED_SMS = "ACTION_SYNC_DELETED_SMS";

	/* Sms expiration delay, configurable with the "SmsExpirationDelay" parameter. */
	private static int sSmsExpirationDelay = 30;	

	/* Nb of items to show per page in conversation browsing mode. */
	private static int sNbItemPerPage = 30;
	
	/**
	 * Set in onCreate from the service manager and used by onStart, onDestroy and the receiver, so
	 * calling those before onCreate hits a null context.
	 */
	private Context mContext;

	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
		// Load configuration
		String strParam;
		// Each parameter is optional, and a missing key keeps the static default of 30; a
		// non-numeric value makes Integer.parseInt throw, which ends onCreate before mContext is
		// assigned.
		strParam = a_ConfigParams.get("SmsExpirationDelay");
		if (strParam != null) {
			// The setting is kept in a static field, so every instance and the static getters see
			// the value from the last onCreate.
			sSmsExpirationDelay = Integer.parseInt(strParam);
		}

		strParam = a_ConfigParams.get("NbItemPerPage");
		if (strParam != null) {
			sNbItemPerPage = Integer.parseInt(strParam);
		}
		
		mContext =  (Context) a_ServiceManager.getContext();
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	@Override
	public void onStart(Object a_BundleParams) {
		super.onStart(a_BundleParams);
		
		// Registers one filter for the two local delete requests plus the sync client's terminated
		// and state broadcasts.
		final IntentFilter intentFilter = new IntentFilter(ACTION_SYNC_DELETED_CONVERSATIONS);
		intentFilter.addAction(ACTION_SYNC_DELETED_SMS);
		intentFilter.addAction("com.dalvato.sync.client.phonebackup.syncterminated");
		intentFilter.addAction("com.dalvato.sync.client.phonebackup.syncstate");
		
		// Register the previous intent filter
		Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, intentFilter);
	}

	/**
	 * Android's unregisterReceiver throws IllegalArgumentException if the receiver was never
	 * registered, so this relies on onStart having run.
	 */
	@Override
	public void onDestroy() {

		// Unregister all receivers
		mContext.unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public List getDatabaseComponents() {
		// Each call returns a new one-element list holding a new provider instance for the
		// browsing cache tables.
		List lComponent = new ArrayList(1);
		lComponent.add(new ConversationSmsBrowsingContentProvider());
		return lComponent;
	}
	
	/**
	 * Get the configured sms expiration delay.
	 * @return The sms expiration delay.
	 */
	public static int getSmsExpirationDelay() {
		return sSmsExpirationDelay;
	}

	/**
	 * Get the number of items to show per page in conversation browsing mode.
	 * @return The number of items to show per page in conversation browsing mode.
	 */
	public static int getNbItemPerPage() {
		return sNbItemPerPage;
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the action string; any action not matched here is ignored.
			final String action = intent.getAction();

			if (ACTION_SYNC_DELETED_CONVERSATIONS.equals(action)) {
				syncDeletedConversations(context);
			} else if (ACTION_SYNC_DELETED_SMS.equals(action)) {
				syncDeletedSms(context);
			} else if ("com.dalvato.sync.client.phonebackup.syncterminated".equals(action)) {
				final int[] lSyncMode = intent.getIntArrayExtra("syncmodes");
				// The purge needs three things: the first sync mode is 2003, the syncok extra is
				// true, and the first database id matches a cache table. A failed sync leaves the
				// flagged rows in place, so a later delete request sends them again.
				if (lSyncMode.length > 0 && lSyncMode[0] == 2003 && intent.getBooleanExtra("syncok", false)) {
					final int[] nDBUids = intent.getIntArrayExtra("syncdbs");
					if (nDBUids.length > 0) {
						// 65536 is the database id sent by syncDeletedConversations and 131072 the
						// one sent by syncDeletedSms, so a success purges only the table whose
						// deletions went out.
						if (nDBUids[0] == 65536) {
							if (AppConfig.DEBUG) {
								Log.d("PHONEBACKUP", TAG + "Delete sync terminated for conversations: purging cache");
							}
							// Purge data in Cache
							mContext.getContentResolver().delete(ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI, "is_deleted=1", null);
						} else if (nDBUids[0] == 131072) {
							if (AppConfig.DEBUG) {
								Log.d("PHONEBACKUP", TAG + "Delete sync terminated for sms: purging cache");
							}
							// Purge data in Cache
							mContext.getContentResolver().delete(ConversationSmsBrowsingContentProvider.SmsBrowsingColumns.CONTENT_URI, "is_deleted=1", null);
						}
					}
				}
			} else if ("com.dalvato.sync.client.phonebackup.syncstate".equals(intent.getAction())) {
				// A default of -1 for both extras means a broadcast missing them matches neither
				// 13 nor 65536.
				final int state = intent.getIntExtra("syncstate", -1);
				final long databaseId = intent.getLongExtra("databaseid", -1);
				
				if (state == 13 && databaseId == 65536) {
					if (AppConfig.DEBUG) {
						Log.d("PHONEBACKUP", TAG + "onReceive intent=" + intent);
					}

					// The size extra is read as a long and narrowed to int, and a missing extra
					// gives -1. Only an exact 0 triggers the purge below, which drops every
					// unflagged conversation row but keeps the flagged rows still waiting for
					// their delete sync.
					final int nbChanges = (int)intent.getLongExtra("size", -1);             
					if (AppConfig.DEBUG) {
						Log.d("PHONEBACKUP", TAG + "nbChanges=" + nbChanges);
					}
					
					// If no changes were received
					if (nbChanges == 0) {
						// Purge data in Cache
						mContext.getContentResolver().delete(ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI, "is_deleted=0", null);
					}
				}
			}
		}
	};

	/**
	 * Start a synchronization between the client and server to delete conversation items.
	 * @param context The context used to query the cache and send the broadcast.
	 */
	protected void syncDeletedConversations(Context context) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "syncDeletedConversations");
		}
		// The current time in milliseconds goes into the cookies extra; nothing in this class
		// reads it back.
		final long l = System.currentTimeMillis();
		final Intent intent = new Intent("com.dalvato.sync.client.phonebackup.startsync");
		intent.putExtra("cookies", l);
		intent.putExtra("databases", new int[]{65536});
		intent.putExtra("syncmodes", new int[]{2003});
		
		final List<String> lItemIDs = new ArrayList<String>();

		// Only server_id of rows flagged is_deleted=1 is read, and the finally block closes the
		// cursor even if reading fails.
		Cursor c = context.getContentResolver().query(ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI, new String[]{"server_id"}, "is_deleted=1", null, null);

		try {
			while(c.moveToNext()) {
				lItemIDs.add(c.getString(0));
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
		// Returning here means a start-sync request is never sent with an empty id list, and the
		// intent built above is dropped.
		if(lItemIDs.size() == 0) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "syncDeletedConversations no items to delete: don't start a sync");
			}
			return;
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "syncDeletedConversations "+lItemIDs.size() + " items to delete");
			}
		}
		
		// The ids travel as a String array in the photoguids extra; for example, two flagged rows
		// with server ids "a" and "b" send {"a", "b"}.
		intent.putExtra("photoguids", (Serializable)lItemIDs.toArray(new String[lItemIDs.size()]));
		intent.putExtra("suspendallowed", false);
		intent.putExtra("synctype", 0);
		intent.putExtra("retryallowed", false);
		// A later terminated broadcast with mode 2003, database 65536 and syncok true makes the
		// receiver delete these flagged rows.
		context.sendBroadcast(intent);
		
	}  
	
	
	
	/**
	 * Start a synchronization between the client and server to delete sms items.
	 * @param context The context used to query the cache and send the broadcast.
	 */
	protected void syncDeletedSms(Context context) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "syncDeletedSms");
		}
		final long l = System.currentTimeMillis();
		final Intent intent = new Intent("com.dalvato.sync.client.phonebackup.startsync");
		intent.putExtra("cookies", l);
		// Same flow as syncDeletedConversations but on the sms table and database id 131072, which
		// the receiver's purge branch checks.
		intent.putExtra("databases", new int[]{131072});
		intent.putExtra("syncmodes", new int[]{2003});

		final List<String> lItemIDs = new ArrayList<String>();

		// The cursor over flagged sms rows is read for server_id and closed in finally.
		Cursor c = context.getContentResolver().query(ConversationSmsBrowsingContentProvider.SmsBrowsingColumns.CONTENT_URI, new String[]{"server_id"}, "is_deleted=1", null, null);
		try {
			while(c.moveToNext()) {
				lItemIDs.add(c.getString(0));
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
		// With no flagged sms rows there is nothing to push, so no broadcast is sent.
		if(lItemIDs.size() == 0) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "syncDeletedSms no items to delete: don't start a sync");
			}
			return;
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "syncDeletedSms " + lItemIDs.size() + " items to delete");
			}
		}
		intent.putExtra("photoguids", (Serializable)lItemIDs.toArray(new String[lItemIDs.size()]));
		intent.putExtra("suspendallowed", false);
		intent.putExtra("synctype", 0);
		intent.putExtra("retryallowed", false);
		// A successful terminated broadcast for database 131072 purges the sms rows sent here.
		context.sendBroadcast(intent);
	}
}
