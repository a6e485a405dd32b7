/*
 * Decides which contacts account sync should use and builds a raw-contacts URI limited to it. The
 * constructor resolves the account at once from the default TVoxSyncAccount, with three outcomes.
 * A null label marks an empty account. A label whose account exists sets mAccount. A label whose
 * account is missing throws IOException. If getDefault returns null, nothing is set, so the URI
 * stays unscoped and isEmptyAccount returns false.
 */
package com.dalvato.service.sync;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.io.IOException;

public class SyncAccountManager {
	private static final String TAG = "SyncAccountManager - ";
	protected Context mContext;
	protected Account mAccount;
	protected boolean mEmptyAccount;

	/**
	 * Construction fails with IOException when the configured account does not exist on the
	 * device.
	 */
	public SyncAccountManager(Context context) throws IOException {
		mContext = context;
		load();
	}


	private void load() throws IOException {
		TVoxSyncAccount voxSyncAccount = TVoxSyncAccount.getDefault(mContext, 1);
		// if the label of the account is null there is no account
		if ( voxSyncAccount != null ) {
			if (voxSyncAccount.Label != null) {
				// The account's Username becomes the name and its Label becomes the type of the
				// account checked with exist.
				ContactAccount contactAccount = ContactAccountFactory.createEmpty(mContext);
				contactAccount.name = voxSyncAccount.Username;
				contactAccount.type = voxSyncAccount.Label;

				if (contactAccount.exist()) {
					mAccount = new Account(contactAccount.name,contactAccount.type);
				} else {
					if ( AppConfig.DEBUG ) { 
						Log.d("PHONEBACKUP_SRV", TAG + " BContactList, no account found with the type = " 
								+ voxSyncAccount.Label + " and the name = " + voxSyncAccount.Username);
					}
					throw new IOException("No account found with the type = " 
							+ voxSyncAccount.Label + " and the name = " + voxSyncAccount.Username);
				}
			} else {
				mAccount = null;
				mEmptyAccount = true;
			}
		}
	}

	
	public Uri getContactRawUri() {
		// A null account covers both the empty-account case and the case with no default sync
		// account, and both return the full unscoped table.
		if (mAccount == null) {
			return ContactsContract.RawContacts.CONTENT_URI;
		}
		else {
			// Example: name "a" and type "t" produce the RawContacts URI with account_name=a and
			// account_type=t query parameters.
			return ContactsContract.RawContacts.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, mAccount.name)
					.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, mAccount.type).build();
		}
	}

	public boolean isEmptyAccount() {
		return mEmptyAccount;
	}
	
	public Account getAccount() {
		return mAccount;
	}
	
}
