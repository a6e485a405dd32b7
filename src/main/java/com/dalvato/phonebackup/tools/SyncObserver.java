/*
 * Turns sync broadcasts into Handler messages. onReceive reads the action and extras of each
 * intent, fills a Bundle keyed by the MESSAGE_ constants and then sends it to the Handler given at
 * construction, unless a state case returns early. Three actions are handled: a sync state update,
 * a termination and a failure to start. Any other action still sends a message whose step text is
 * empty. Step texts come from string resources looked up through the constructor's Context, and
 * the stored sync type only selects which suspending text state 6 shows.
 */
package com.dalvato.phonebackup.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Config;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;

/**
 * a Broadcast receiver used to listen for sync broadcast
 * 
 */
public class SyncObserver extends BroadcastReceiver {

	private Context mContext;

	/**
	 * Holds one of the SYNC_TYPE_ constants. onReceive reads it only to choose the suspending text
	 * for state 6, and any value other than restore or backup gets the two-way text.
	 */
	private int mSyncType;

	/**
	 * Receives at most one Message per broadcast handled by onReceive, so this Handler decides on
	 * which thread the progress data is processed.
	 */
	private Handler mHandler;

	public static final int SYNC_TYPE_BACKUP = 1;

	public static final int SYNC_TYPE_RESTORE = 2;

	public static final int SYNC_TYPE_2WAY = 3;

	/**
	 * These are the Bundle keys read by the Handler's code. SyncStep is put in every message sent,
	 * while the other keys are put only by the states or actions that fill them.
	 */
	public static final String MESSAGE_SYNC_STEP = "SyncStep";

	public static final String MESSAGE_ITEMS_COUNT = "ItemsCount";

	public static final String MESSAGE_DATABASE_ID = "DatabaseId";

	public static final String MESSAGE_ITEM_NAME = "ItemName";

	public static final String MESSAGE_SIZE_CURRENT = "SizeCurrent";

	public static final String MESSAGE_SIZE_TOTAL = "SizeTotal";

	public static final String MESSAGE_ITEM_CURRENT = "ItemCurrent";

	public static final String MESSAGE_SYNC_STATUS = "SyncStatus";

	public static final String MESSAGE_SYNC_ERROR = "SyncError";

	private Runnable mUpdateResults;

	private static final String TAG = "SyncObserver - ";

	public SyncObserver(Context a_Context, Handler a_Handler,
			Runnable a_UpdateResults, int a_SyncType) {
		mContext = a_Context;
		mSyncType = a_SyncType;
		mHandler = a_Handler;
		mUpdateResults = a_UpdateResults;
	}

	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {

		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "onReceive" + a_Intent.describeContents());
		}

		String syncStep = "";
		// A fresh Message and Bundle are built for each broadcast, so no value from an earlier
		// intent carries over into the next message.
		Message msg = new Message();
		Bundle data = new Bundle();

		if (a_Intent.getAction().equalsIgnoreCase(
				"com.dalvato.sync.client.phonebackup.syncstate")) {
			/****************************************************************************
			 * -------------------------------------------------------
			 * RECEPTION D'UN SYNC STATE INTENT : recuperation de l'etat de la
			 * synchronisation -------------------------------------------------------
			 ***************************************************************************/

			int syncState = a_Intent.getIntExtra("syncstate", -1);
			System.out.println("******  SyncObserver SyncState  :  "+syncState);
			switch (syncState) {
			case 0:
				syncStep = mContext.getString(R.string.sync_intializing);
				break;

			case 1:
				syncStep = mContext.getString(R.string.sync_connecting);
				break;

			case 2:
				syncStep = mContext.getString(R.string.sync_authenticating);
				break;

			case 6:
				if (mSyncType == SYNC_TYPE_RESTORE) {
					syncStep = mContext
							.getString(R.string.sync_restore_suspending);
				} else if (mSyncType == SYNC_TYPE_BACKUP) {
					syncStep = mContext
							.getString(R.string.sync_backup_suspending);
				} else {
					syncStep = mContext.getString(R.string.sync_sync_suspending);
				}
				break;

			case 11:
				syncStep = mContext.getString(R.string.sync_checking_differences);
				break;

			case 12:
				// The count arrives as a long and is narrowed to int. A zero count returns without
				// sending anything. Example: itemcount 250, databaseid 3 and size 4096 give
				// ItemsCount 250, DatabaseId 3, SizeTotal 4096 and the checking differences text.
				int itemcount = (int) a_Intent.getLongExtra(
						"itemcount", 0);
				if (itemcount == 0)
					return;
				data.putInt(MESSAGE_ITEMS_COUNT, itemcount);
				data.putInt(MESSAGE_DATABASE_ID, (int) a_Intent.getLongExtra(
						"databaseid", 0));
				data.putLong(MESSAGE_SIZE_TOTAL, a_Intent.getLongExtra(
						"size", 0));
				syncStep = mContext.getString(R.string.sync_checking_differences);
				break;

			case 13:
				// Handled exactly like state 12, including the early return on a zero count.
				itemcount = (int) a_Intent.getLongExtra("itemcount",
						0);
				if (itemcount == 0)
					return;
				data.putInt(MESSAGE_ITEMS_COUNT, itemcount);
				data.putInt(MESSAGE_DATABASE_ID, (int) a_Intent.getLongExtra(
						"databaseid", 0));
				data.putLong(MESSAGE_SIZE_TOTAL, a_Intent.getLongExtra(
						"size", 0));
				syncStep = mContext.getString(R.string.sync_checking_differences);
				break;

			case 4:
				data.putCharSequence(MESSAGE_ITEM_NAME, a_Intent
						.getStringExtra("itemname"));
				data.putLong(MESSAGE_ITEM_CURRENT, a_Intent
						.getLongExtra("currentitem", 0));
				long currentSize = a_Intent.getLongExtra(
						"currentsize", 0);
				data.putLong(MESSAGE_SIZE_CURRENT, currentSize);
				long size = a_Intent.getLongExtra("size", 0);
				// SizeTotal is added only when the reported size exceeds the current size. For
				// currentsize 500 and size 2000 both values are sent, while a size of 500 or less
				// leaves SizeTotal out of the message.
				if (size > currentSize)
					data.putLong(MESSAGE_SIZE_TOTAL, size);
				syncStep = mContext.getString(R.string.sync_send_item);
				break;

			case 5:
				data.putCharSequence(MESSAGE_ITEM_NAME, a_Intent
						.getStringExtra("itemname"));
				data.putLong(MESSAGE_ITEM_CURRENT, a_Intent
						.getLongExtra("currentitem", 0));
				currentSize = a_Intent.getLongExtra(
						"currentsize", 0);
				data.putLong(MESSAGE_SIZE_CURRENT, currentSize);
				// Mirrors state 4 for received items, differing only in the step text.
				size = a_Intent.getLongExtra("size", 0);
				if (size > currentSize)
					data.putLong(MESSAGE_SIZE_TOTAL, size);
				syncStep = mContext.getString(R.string.sync_receive_item);
				break;

			case 14:
				syncStep = mContext.getString(R.string.sync_finalizing);
				break;

			case 7:
				syncStep = mContext.getString(R.string.sync_suspended);
				break;

			case 18:
				syncStep = mContext.getString(R.string.sync_checking_differences);
				break;

			// Any unlisted state, including the -1 read when the syncstate extra is missing,
			// returns before a message is sent.
			default:
				return;
			}
		} else

		if (a_Intent.getAction().equalsIgnoreCase(
				"com.dalvato.sync.client.phonebackup.syncterminated")) {
			/****************************************************************************
			 * -------------------------------------------------------
			 * RECEPTION D'UN SYNC TERMINATED INTENT
			 * -------------------------------------------------------
			 ***************************************************************************/

			if (Config.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG + "Sync terminated");
			}

			// A missing syncok extra counts as success, and a missing syncretcode counts as 0.
			data.putBoolean(MESSAGE_SYNC_STATUS, a_Intent.getBooleanExtra(
					"syncok", true));
			data.putInt(MESSAGE_SYNC_ERROR, a_Intent.getIntExtra(
					"syncretcode", 0));
			syncStep = mContext.getString(R.string.sync_terminated);
		}

		else if (a_Intent.getAction().equalsIgnoreCase(
				"com.dalvato.sync.client.phonebackup.synccannotstart")) {
			/****************************************************************************
			 * -------------------------------------------------------
			 * RECEPTION D'UN SYNC CAN NOT START INTENT
			 * -------------------------------------------------------
			 ***************************************************************************/

			int retCode = a_Intent.getIntExtra("syncretcode", 0);

			// 8219: a sync is already in progress
			if (retCode != 8219) {

				if (Config.DEBUG) {
					Log.v("PHONEBACKUP_SRV", TAG + "Sync forbidden");
				}

				// Any return code other than 8219 reports failure with error 8196 and the
				// forbidden text; the two checks below then replace that error with the received
				// code for 8217 or 8227. Example: retCode 8217 gives SyncStatus false and
				// SyncError 8217, while retCode 8219 sends only an empty SyncStep.
				data.putInt(MESSAGE_SYNC_ERROR,
						8196);
				data.putBoolean(MESSAGE_SYNC_STATUS, false);
				syncStep = mContext.getString(R.string.sync_forbidden);
			} else {
				if (Config.DEBUG) {
					Log.v("PHONEBACKUP_SRV", TAG + "Sync already started");
				}
			}

			if (retCode == 8217) {
				data.putInt(MESSAGE_SYNC_ERROR, retCode);
			}
			if (retCode == 8227) {
				data.putInt(MESSAGE_SYNC_ERROR, retCode);
			}

		}

		// Every path that reaches this point sends exactly one message, with SyncStep set even
		// when it is empty.
		data.putString(MESSAGE_SYNC_STEP, syncStep);
		msg.setData(data);
		mHandler.sendMessage(msg);

	}
}
