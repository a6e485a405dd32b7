/*
 * Serves the system account manager for this app's sync account type. Adding an account is handed
 * off: addAccount returns a bundle whose intent opens LoginActivity with the caller's response
 * attached, so the account manager starts that activity. The credential, token, feature and
 * property calls only log when AppConfig.DEBUG is set and return null. The answer on whether the
 * user may remove the account comes from the flag given at construction, which stays fixed for the
 * instance.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * ABAccountAuthenticator.
 * Manage the account
 * Have a menu option to delete the account independently of the application.
 */
public class ABAccountAuthenticator extends AbstractAccountAuthenticator {

	private static final String TAG = "ABAccountAuthenticator - ";

	/**
	 * Kept so that addAccount can build an explicit intent to LoginActivity.
	 */
	private Context   mContext;
	/**
	 * Returned as the removal answer; when it is false, the account manager refuses to remove the
	 * account.
	 */
	private boolean   mAllowSyncAdapterRemoval;


	/**
	 * Constructor
	 * @param a_Context
	 * @param a_AllowSyncAdapterRemoval
	 */
	public ABAccountAuthenticator(Context a_Context, boolean a_AllowSyncAdapterRemoval) {
		super(a_Context);
		mContext = a_Context;
		mAllowSyncAdapterRemoval = a_AllowSyncAdapterRemoval;
	}

	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#addAccount(android.accounts.AccountAuthenticatorResponse, java.lang.String, java.lang.String, java.lang.String[], android.os.Bundle)
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse a_Response, String a_AccountType, String a_AuthTokenType, String[] a_RequiredFeatures, Bundle a_Options) throws NetworkErrorException {
		// KEY_INTENT tells the account manager to launch the activity instead of taking a finished
		// result. The KEY_ACCOUNT_AUTHENTICATOR_RESPONSE extra lets that
		// AccountAuthenticatorActivity report its outcome back to the waiting caller. The
		// requested account type, token type, features and options are not read.
		final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, new Intent(mContext, LoginActivity.class).putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, a_Response));
        return result;
	}

	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#confirmCredentials(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, android.os.Bundle)
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		if(AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", "ABAccountAuthenticator - confirmCredentials");
		}
		// Follows the same pattern as the other operations below: a debug log line and a null
		// bundle, with no credential checked.
		return null;
	}

	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#editProperties(android.accounts.AccountAuthenticatorResponse, java.lang.String)
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {		
		if(AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", "ABAccountAuthenticator - editProperties");
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#getAuthToken(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String, android.os.Bundle)
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException 
	{		
		if(AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", "ABAccountAuthenticator - getAuthToken");
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#getAuthTokenLabel(java.lang.String)
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		if(AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", "ABAccountAuthenticator - getAuthTokenLabel");
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#hasFeatures(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String[])
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
		if(AppConfig.DEBUG) {
			// Concatenating the array prints its object reference, not the feature names.
			Log.v("PHONEBACKUP_SRV", "ABAccountAuthenticator - hasFeatures: " + features);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#updateCredentials(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String, android.os.Bundle)
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		if(AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", "ABAccountAuthenticator - updateCredentials");
		}
		return null;
	}

	/**
	 * Allow to the user to remove the account.
	 */
	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
		Bundle bundle = new Bundle();
		// KEY_BOOLEAN_RESULT carries the answer. For example, an instance constructed with true
		// gives true back for every removal request.
		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, mAllowSyncAdapterRemoval);
		return bundle;
	}
}
