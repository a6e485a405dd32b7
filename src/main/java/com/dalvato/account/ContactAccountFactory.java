package com.dalvato.account;

import android.content.Context;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;

/**
 * Creates the contact accounts of the device (ContactsContract accounts).
 */
public class ContactAccountFactory {

	/** An account without name and type, bound to no context */
	public static ContactAccount createEmpty() {
		return new ContactAccount20();
	}

	/** An account without name and type */
	public static ContactAccount createEmpty(Context a_Context) {
		return new ContactAccount20(a_Context);
	}

	/** The account the contacts are imported into: the application's sync account */
	public static ContactAccount createDefaultAccount() {
		final ContactAccount account = new ContactAccount20();
		account.name = AppConfig.SYNC_ACCOUNT_NAME;
		account.type = AppConfig.SYNC_ACCOUNT_TYPE;
		return account;
	}

	/** The saved list of selected accounts bound to the context, null when none was saved */
	public static ContactAccount[] deserialize(Context a_Context) {
		final ContactAccount[] accounts = new ContactAccountAccess20(a_Context).deserialize();
		if (accounts != null) {
			for (ContactAccount account : accounts) {
				if (account != null) {
					account.setContext(a_Context);
				}
			}
		}
		return accounts;
	}

	/** The device accounts, filtered as ContactAccountAccess20.queryContactAccounts does */
	public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context, String a_ExcludedSyncAdapter,
			boolean a_bReadOnlyFilter, ContactAccountParserConfig a_Config, boolean a_bOnlyAccountsWithContact) {
		return new ContactAccountAccess20(a_Context).queryContactAccounts(a_ExcludedSyncAdapter, a_bReadOnlyFilter,
				a_Config, a_bOnlyAccountsWithContact);
	}
}
