package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncAccountManager;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;
import com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.io.IOException;

/**
 * BSyncAdapter.
 *
 * Sync Adapter for the address book
 */
public class BSyncAdapter implements ISyncAdapterInterfaces {

	private static final String TAG = "BSyncAdapter - ";

	private ABSyncAdapter mABSyncAdapter;

	private ABAccountAuthenticator mABAccountAuthenticator;


	/**
	 * Constructor
	 * @param context
	 * @param syncLauncher
	 */
	public BSyncAdapter(Context context,
			IABSyncLauncher syncLauncher,
			boolean a_AllowSyncAdapterRemoval) {

		// Both share one context. Only the authenticator gets the removal flag, and only the sync
		// adapter gets the launcher.
		mABSyncAdapter = new ABSyncAdapter(context, syncLauncher);
		mABAccountAuthenticator = new ABAccountAuthenticator(context, a_AllowSyncAdapterRemoval);

	}

	/**
	 * Allow to know if the sync-adapter is usable
	 * 
	 * @return true always
	 */
	@Override
	public boolean isUsable() {
		return true;
	}
	

	/**
	 * Get the sync adapter binder provided by the sync adapter
	 * 
	 * @param intent
	 *            The intent through which the binding is.
	 * @return The sync adapter or authenticator binder matching the intent action.
	 */
	@Override
	public IBinder getBinder(Intent intent) {
		// A null or unknown action returns null, so no binder is given for that binding.
		String action = intent.getAction();
		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "getBinder, action = " + action);
		}

		if (action != null) {
			// represents the binder interface for a sync adapter
			if (action.equals("android.content.SyncAdapter"))
				return mABSyncAdapter.getSyncAdapterBinder();
			// represents the binder interface for an account authenticator.
			// The account manager uses those to perform operations such as
			// login, add account, getting credentials, extended properties, ...
			else if (action.equals("android.accounts.AccountAuthenticator"))
				return mABAccountAuthenticator.getIBinder();
		}
		return null;
	}

	/**
	 * Open the adapter.
	 * Add the specific account in the account manager for the first time this application is launched.
	 * Allow the creation of account or only install on the system where sync adapters are available.
	 */
	@Override
	public void open(Context context) {
		// Any existing account of this type counts as present, whatever its name. It skips
		// creation and sync setup.
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account(
				ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE);

		Account[] availAccounts = accountManager.getAccountsByType(ABSyncAdapter.ACCOUNT_TYPE);
		if(AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "open, addAccountExplicitly");
		}

		// A failed addAccountExplicitly is only logged; the steps after it still run.
		if (availAccounts == null || availAccounts.length == 0) {
			// Add the account ...
			if(!accountManager.addAccountExplicitly(account, ABSyncAdapter.ACCOUNT_NAME, null))
				Log.e("PHONEBACKUP_SRV", TAG + "open, addAccountExplicitly failed for " + ABSyncAdapter.ACCOUNT_NAME);

			// ... and enable the application to sync automatically
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			// The desired behavior is to have a sync instead a querySyncResults + startSync.
			// And enable the application to sync automatically
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
			
			// true only on first creation, so the contacts display setting is written once. The
			// else branch refreshes the stored record without touching it.
			saveSyncAdapterAccount(context, ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE, true);

		} else {
			if(AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "open, addAccountExplicitly account already exists");
			}
			// In this case, the account already exists, we consider that it's a reboot of the application
			// So we update the account info
			saveSyncAdapterAccount(context, ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE, false);
		}

		// Registered last so the immediate callback sees the account just added rather than
		// broadcasting its absence.
		mABSyncAdapter.open(accountManager);
	}

	/**
	 * Close the sync adapter
	 */
	@Override
	public void close() {
		mABSyncAdapter.close();
	}

	/**
	 * Save the information about the synchronization adapter account
	 *
	 * @param context The application context
	 * @param username Used account name
	 * @param label Label to be displayed into the phone (Notifications, Accounts, etc.)
	 * @param setDisplayOptions If we have permissions to set display options for the created account
	 * @return True if the set of information is successful, false otherwise
	 */
	public static boolean saveSyncAdapterAccount(Context context, String username, String label, boolean setDisplayOptions) {
		// Keeps one default record of type 1. It is created when missing. Otherwise only its
		// username and label are overwritten; its type and default flag stay as they were.
		if(AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "saveSyncAdapterAccount");
		}
		
		// Null input returns false before anything is stored.
		if((context == null) || (username == null) || (label == null))  {
			Log.e("PHONEBACKUP_SRV", TAG + "saveSyncAdapterAccount, invalid parameter");
			return false;
		}

		// Looked up with the same type 1 that is set on creation below.
		TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(context, 1);
		if(oSyncAccount == null) {
			// The default account does not exist, we create it
			oSyncAccount = new TVoxSyncAccount();
	
			oSyncAccount.Username = username;
			oSyncAccount.Label = label;
			oSyncAccount.Type = 1;
			oSyncAccount.Default = true;
	
			if(!oSyncAccount.create(context)) {
				// Unable to create into the database
				if(AppConfig.DEBUG) {
					Log.e("PHONEBACKUP", TAG + "saveSyncAdapterAccount unable to create data");
				}
				// Showing a dialog needs a context with a window, such as an Activity. The second
				// setMessage replaces the empty one. On failure, contacts settings are not
				// touched.
				new AlertDialog.Builder(context)
				.setMessage("")
				.setTitle("phonebackup")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.sync_error_creating_account)
				.setNeutralButton(R.string.ok, null).setCancelable(true).show();
				return false;
			}
		}
		else {
			// Save new information about tVox account
			oSyncAccount.Username = username;
			oSyncAccount.Label = label;
	
			if(!oSyncAccount.save(context)) {
				// Unable to save into the database
				if(AppConfig.DEBUG) {
					Log.e("PHONEBACKUP", TAG + "saveSyncAdapterAccount unable to save data");
				}
				new AlertDialog.Builder(context)
				.setMessage("")
				.setTitle("phonebackup")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.sync_error_updating_account)
				.setNeutralButton(R.string.ok, null).setCancelable(true).show();
				return false;
			}
		}

		// Call it only if the application can do it (new AdressBook and sync enabled)

		if(setDisplayOptions) {
			if(AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "saveSyncAdapterAccount, set the display option");
			}

			if(context !=null) {
				// label is stored as the account type, so callers pass the account type as label,
				// as open does. The update runs first and the insert only when no row matched.
				// This avoids a second settings row for the same name and type.
				ContentValues values = new ContentValues(3);
				values.put(ContactsContract.Settings.ACCOUNT_NAME, username);
				values.put(ContactsContract.Settings.ACCOUNT_TYPE, label);
				// setDisplayOptions is always true at this point, so contacts outside any group
				// become visible.
				values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, setDisplayOptions);
				int result = context.getContentResolver().update(ContactsContract.Settings.CONTENT_URI,
						values,
						ContactsContract.Settings.ACCOUNT_NAME + "= ? AND "
						+ ContactsContract.Settings.ACCOUNT_TYPE + "= ?",
						new String[] { username, label });
				if(result == 0) {
					context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
				}
			}
			else {
				if(AppConfig.DEBUG) {
					Log.e("PHONEBACKUP", TAG + "saveSyncAdapterAccount invalid context");
				}
			}
		}


		return true;
	}

	/**
	 * Request a manual synchronization of the contacts for the sync account.
	 */
	@Override
	public void requestSync(Context context,
			Intent intent) {

		if(AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "requestSync ");
		}
		try {
			// An IOException from here on is only logged, and no sync is requested.
			SyncAccountManager oSyncAccountManager = new SyncAccountManager(context);
			if(AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG + "launchAction oSyncAccountManager "+ oSyncAccountManager.getAccount().name+" "+oSyncAccountManager.getAccount().type);
			}
			// A null intent requests nothing. A non-null intent's extras are forwarded, so callers
			// can pass extra sync options.
			if(intent != null) {
				Bundle oBundle = intent.getExtras();
				if (oBundle == null) {
					oBundle = new Bundle();
				}
				// A manual sync runs at once, without waiting for the automatic-sync setting or
				// backoff.
				oBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				ContentResolver.requestSync(oSyncAccountManager.getAccount(), ContactsContract.AUTHORITY, oBundle);
			}
			else {
				Log.e("PHONEBACKUP_SRV", TAG + "requestSync invalid parameter");
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			if(AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG + "requestSync exception " + e.getCause());
			}
		}
	}
}
