/*
 * Activity that the authenticator's add-account intent opens to create the single sync account.
 * onCreate finishes at once when an account of the sync type already exists. Otherwise a LoginTask
 * shows a progress dialog and, in the background, adds the account through saveAccount when
 * AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN is set. The pause flag kept by onResume and
 * onPause decides whether the task's result may close the dialog and the activity.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;

/**
 * LoginActivity.
 * 
 * Activity started by the account authenticator to create the sync account
 * when it does not exist yet.
 */
public class LoginActivity extends AccountAuthenticatorActivity {

	private static final String TAG = "LoginActivity - ";

	private AccountManager mAccountManager;

	/**
	 * Set while the activity is paused, so that onPostExecute leaves the dialog and the activity
	 * untouched.
	 */
	private boolean mPaused;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAccountManager = AccountManager.get(this);
		Account account = null;

		Account[] availAccounts = mAccountManager.getAccountsByType(ABSyncAdapter.ACCOUNT_TYPE);

		// If an account has already created
		if ((availAccounts != null) && (availAccounts.length > 0)) {
			account = availAccounts[0];
			Log.e("PHONEBACKUP_SRV", TAG + "onCreate, account found = " + account.name);

			// Only the first existing account is logged, and no second account is added.
			finish();
		}
		else {
			LoginTask t = new LoginTask(this);
			t.execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
	}

	@Override
	protected void onPause() {
		mPaused = true;
		super.onPause();
	}

	public static boolean saveAccount(Context context, AccountManager accountManager) {
		return saveAccount(context, accountManager, true, true);
	}

	/**
	 * Returns false without changing any sync setting when addAccountExplicitly fails, for example
	 * because the account already exists. On success, syncable is set to 1 or 0, auto-sync follows
	 * a_bAutoSync, and the account is recorded with display options enabled.
	 */
	public static boolean saveAccount(Context context, AccountManager accountManager, boolean a_bAutoSync, boolean a_bSyncable) {
		Account account = new Account(ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE);
		
		if(AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "saveAccount");
		}
		
		if (accountManager.addAccountExplicitly(account, ABSyncAdapter.ACCOUNT_NAME, null)) {
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			if (a_bSyncable) {
				ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			}
			else {
				ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
			}

			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, a_bAutoSync);
			BSyncAdapter.saveSyncAdapterAccount(context, ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE, true);
			return true;
		}
		return false;
	}


	/**
	 * Background task creating the sync account while a progress dialog is shown
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean> {


		Context mContext;
		ProgressDialog mDialog = null;

		LoginTask(Context c) {
			mContext = c;
			// Shown from the constructor, so the dialog is already up before execute starts the
			// background work.
			mDialog = ProgressDialog.show(c, "", getResources().getString(R.string.ui_activity_authenticating_waiting), true, false);
			mDialog.setCancelable(true);
		}
		
		@Override
		public Boolean doInBackground(String... args) {
			Account account = new Account(ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE);

			boolean result = true;
			// With this flag off, no account is created, yet true is returned so that the activity
			// still finishes.
			if(!AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN) {
				if(AppConfig.DEBUG) {
					Log.w("PHONEBACKUP_SRV", TAG + "onCreate, account SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN");
				}
				result = true;
			}
			else {
				result = saveAccount(mContext, LoginActivity.this.mAccountManager);
			}

			return result;
		}

		@Override
		public void onPostExecute(Boolean result) {
			// The finish happens only on success. On failure the dialog closes but the activity
			// stays open.
			if (!mPaused) {
				mDialog.dismiss();
				if (result)
					finish();
			}
		}
	}
}
