package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;

/**
 * ABSyncAdapter.
 *
 * Sync adapter class to be used with the addressbook sync
 */
public class ABSyncAdapter extends AbstractThreadedSyncAdapter implements OnAccountsUpdateListener {


	private static final String TAG = "ABSyncAdapter - ";


	/**
	 * The same values as the AppConfig constants that onAccountsUpdated compares against, so both
	 * checks match the same account.
	 */
	public final static String ACCOUNT_NAME = AppConfig.SYNC_ACCOUNT_NAME;
	public final static String ACCOUNT_TYPE = AppConfig.SYNC_ACCOUNT_TYPE;


	private IABSyncLauncher mSyncLauncher = null;
	

	public static final boolean UNGROUPED_VISIBLE = true; // Let Android display all contacts in the UI (not only those who are affected to a group)

	private AccountManager mAccountManager = null;


	/**
	 * Constructor
	 * @param contextActivity
	 * @param syncLauncher
	 */
	public ABSyncAdapter(Context contextActivity,
			IABSyncLauncher syncLauncher) {
		// true lets the framework mark an account whose syncable state is unknown as syncable,
		// instead of calling onPerformSync for initialization.
		super(contextActivity, true);
		mSyncLauncher = syncLauncher;
	}

	/**
	 * Open the sync adapter, connect account manager event on it
	 * @param accountManager
	 */
	public void open(AccountManager accountManager) {
		mAccountManager = accountManager;
		// A null handler sends callbacks to the main thread. true calls onAccountsUpdated at once
		// with the current accounts, so an absent account is reported at open time too.
		mAccountManager.addOnAccountsUpdatedListener(this, null, true);
	}

	/**
	 * Close the sync adapter, disconnect account manager event from it
	 */
	public void close() {
		// Allows close without a prior open.
		if (mAccountManager != null)
			mAccountManager.removeOnAccountsUpdatedListener(this);
	}

	/**
	 * Launch synchronization through the sync launcher.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// The framework treats the sync as over once this returns; syncResult is left untouched.
		if(AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "onPerformSync, authority = " + authority);
		}
		// Launch the synchronization async task
		mSyncLauncher.startSync(authority, extras);

		if(AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "/onPerformSync");
		}
	}

	@Override
	public void onSyncCanceled() {
		if(AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "onSyncCanceled");
		}
		// Sync is already canceled, you don't need to call "cancel" or "stopSelf"
		mSyncLauncher.stopSync();
	}

	/**
	 * Broadcast an update when the sync account is no longer registered
	 */
	@Override
	public void onAccountsUpdated(Account[] accounts) {
		// Both name and type must match. The broadcast goes out on every account change for as
		// long as the account is absent.
		boolean accountIsFound = false;
		for (Account account : accounts) {
			if (account.name.equals(AppConfig.SYNC_ACCOUNT_NAME) && account.type.equals(AppConfig.SYNC_ACCOUNT_TYPE)) {
				accountIsFound = true;
				break;
			}
		}

		if (!accountIsFound)
			getContext().sendBroadcast(new Intent("com.dalvato.sync.client.phonebackup.accountupdated"));
	}
}
