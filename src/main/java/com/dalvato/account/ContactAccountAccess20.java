package com.dalvato.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.service.devices.BHtcSenseDevice;
import com.dalvato.service.devices.BSamsungDevice;
import com.dalvato.service.devices.IAndroidDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactAccountAccess20 extends ContactAccountAccess {

	private static final String TAG = "ContactAccountAccess20 - ";

	// Created lazily on first read-only check
	private IAndroidDevice mAndroidDevice;
	
	public ContactAccountAccess20(final Context a_Context) {

		super(a_Context);
	}
	
	/**
	 * Read-only types known to the device are checked first. Otherwise the first sync adapter of
	 * the same type decides, and a type with no registered adapter counts as writable.
	 */
	@Override
	public boolean isReadOnly(String accountType) {
		boolean readOnlyResult = false;
	    if (mAndroidDevice == null) {
	    	mAndroidDevice = AndroidDeviceFactory.createDevice(mContext);
	    }
	    boolean isKnownReadOnlyAccount = mAndroidDevice.isContactAccountTypeReadOnly(accountType);
	    if (isKnownReadOnlyAccount == true) {
	    	readOnlyResult = true;
	    } else {
	        SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
	        for (SyncAdapterType syncAdapterType : syncAdapterTypes) {
	        	if (syncAdapterType.accountType.equals(accountType)) {
	        		readOnlyResult = (!syncAdapterType.supportsUploading());
	        		break;
	        	}
	        }
	    }
	    return readOnlyResult;
	}

	public ContactAccount20[] getOrderedAccounts() {

		new ArrayList<ContactAccount>(5);
		ArrayList<ContactAccount> accounts = getListOrderedAccounts(true);
		ContactAccount20[] orderedAccounts = new ContactAccount20[accounts.size()];
		// This path never adds XML accounts, so every element is a ContactAccount20 and fits this
		// array type.
		accounts.toArray(orderedAccounts);
		return orderedAccounts;
	}

	private ArrayList<ContactAccount> getListOrderedAccounts(boolean a_bAddEmptyAccount) {

		ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>(5);

		if (mContext == null) {
			throw new IllegalArgumentException("Don't call getOrderedAccounts with a null context");
		}

		final AccountManager accountManager = AccountManager.get(mContext);
		final Account[] accs = accountManager.getAccounts();

		// Cas specifique au compte qui n'est pas enregistre
		// dans le gestionnaire de comptes android
		if (a_bAddEmptyAccount == true) {
			accounts.add(new ContactAccount20(mContext, "emptyaccountname", "emptyaccounttype", false));
		}

		for (final Account acc : accs) {
			accounts.add(new ContactAccount20(mContext, acc.name, acc.type, isReadOnly(acc.type)));
		}

		// Sort list with sAccountComparator (custom comparator)
		Collections.sort(accounts, ContactAccount20.sAccountComparator);
		return accounts;
	}

	private ArrayList<ContactAccount> getListOrderedAccounts(boolean a_bAddEmptyAccount, ContactAccountParserConfig a_ContactAccountParserConfig) {

		ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>(5);

		if (mContext == null) {
			throw new IllegalArgumentException("Don't call getOrderedAccounts with a null context");
		}

		final AccountManager accountManager = AccountManager.get(mContext);
		final Account[] accs = accountManager.getAccounts();

		// Cas specifique au compte qui n'est pas enregistre
		// dans le gestionnaire de comptes android
		if (a_bAddEmptyAccount == true) {
			accounts.add(new ContactAccount20(mContext, "emptyaccountname", "emptyaccounttype", false));
		}

		for (final Account acc : accs) {
			accounts.add(new ContactAccount20(mContext, acc.name, acc.type, isReadOnly(acc.type)));
		}

		// Sort list with sAccountComparator (custom comparator)
		Collections.sort(accounts, ContactAccount20.sAccountComparator);

		// XML accounts are added after sorting, and each one goes to index 0. They therefore come
		// before the sorted device accounts, in reverse file order: XML entries A then B give a
		// list starting B, A.
		addAccountFromXml(accounts, a_ContactAccountParserConfig);

		return accounts;
	}

	@Override
	public ArrayList<ContactAccount> queryContactAccounts(String a_strExcludedSyncAdapter, boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig, boolean a_OnlyAccountsWithContact) {

		// Retourne un tableau de comptes avec tous les types de comptes (y compris ceux en readonly)
		final ArrayList<ContactAccount> oArrayList = getListOrderedAccounts(false, a_contactAccountParserConfig);

		// Filtre les accounts
		//  - readonly si booleen readOnly == true
		//  - sans contact si booleen withContact == true
		//  - si le type d'account est un, ou contient un des types supportes par le sponsor
		//  - typename vide
		int i = 0;
		// The index only advances when the element is kept, because remove(i) shifts the next
		// element into slot i. Kept accounts get setFullDataDescriptor before being returned.
		while(i < oArrayList.size()) {
			boolean removeFromList = false;

			// The read-only test takes priority over every other test. Type matching uses
			// contains, so any type holding the excluded adapter or AppConfig.SYNC_ACCOUNT_TYPE as
			// a substring is dropped. The SYNC_ACCOUNT_TYPE test only runs when an excluded
			// adapter is given.
			if (bReadOnlyFilter == true && oArrayList.get(i).readOnly) {
				removeFromList = true;
			}
			else if (TextUtils.isEmpty(a_strExcludedSyncAdapter) == false) {
				if (TextUtils.isEmpty(oArrayList.get(i).type) == true
						|| oArrayList.get(i).type.contains(a_strExcludedSyncAdapter) == true
						|| oArrayList.get(i).type.contains(AppConfig.SYNC_ACCOUNT_TYPE) == true) {
					removeFromList = true;
				}
				else if (a_OnlyAccountsWithContact == true && oArrayList.get(i).hasContact() == false) {
					removeFromList = true;
				}
			}
			else if (TextUtils.isEmpty(oArrayList.get(i).type) == true) {
				removeFromList = true;
			}else if(a_OnlyAccountsWithContact == true && oArrayList.get(i).hasContact() == false){
				removeFromList = true;
			}
			if (removeFromList == true) {
				oArrayList.remove(i);
			}else{
				oArrayList.get(i).setFullDataDescriptor();
				i++;
			}
		}

		return oArrayList;
	}

	private void addAccountFromXml(ArrayList<ContactAccount> a_Accounts, ContactAccountParserConfig a_ContactAccountParserConfig) {

		// Pour un compte du telephone de type COM.ANDROID.LOCAL, il n'y a pas le displayLabel dans le content provider settings
		// Hors la rubrique "Telephone" est dans la bonne langue
		// Si un compte COM.ANDROID local est present dans la liste des comptes poussee par ContentResolver
		// on va chercher le displayLabel dans le xml de config
		if ( (a_Accounts == null)
			|| (a_ContactAccountParserConfig == null) ) {
			return;
		}

		List<ContactAccount> oListXmlAccounts = a_ContactAccountParserConfig.getContactAccountComponents();
		if (oListXmlAccounts != null) {

			int i = 0;
			while (i < oListXmlAccounts.size()) {
				if ((oListXmlAccounts.get(i) != null)) {
					// An entry without a name gives its label, icon and hidden name to the first
					// device account of its type, matched ignoring case, which moves to the front.
					// If there is no such account, the entry is dropped.
					if (TextUtils.isEmpty(oListXmlAccounts.get(i).name)) {
						// Replace the device account of that type by the xml one, keeping the device account name
						final ContactAccount acctFromXml = oListXmlAccounts.get(i);

						final ContactAccount account = getAndRemoveAccountForType(a_Accounts, acctFromXml.type);
						if (account != null) {
							// The XML entry itself stays without a name, so the next query of the
							// same parser config replaces the device account again.
							account.displayLabel = acctFromXml.displayLabel;
							account.icon = acctFromXml.icon;
							account.setNameVisible(acctFromXml.isNameVisible());
							a_Accounts.add(0, account);
						}
					} else {
						// A named entry with a manufacturer is added only on a matching device:
						// samsung on BSamsungDevice, htcsense on BHtcSenseDevice. Any other
						// manufacturer value is never added.
						if (TextUtils.isEmpty(oListXmlAccounts.get(i)._manufacturer) == false) {
							// Check manufacturer
							if (AndroidDeviceFactory.createDevice(mContext) instanceof BSamsungDevice) {
								if (oListXmlAccounts.get(i)._manufacturer.equalsIgnoreCase("samsung")) {
									a_Accounts.add(0, oListXmlAccounts.get(i));
								}
							}

							if (AndroidDeviceFactory.createDevice(mContext) instanceof BHtcSenseDevice) {
								if (oListXmlAccounts.get(i)._manufacturer.equalsIgnoreCase("htcsense")) {
									a_Accounts.add(0, oListXmlAccounts.get(i));
								}
							}
						}
						else {
							a_Accounts.add(0, oListXmlAccounts.get(i));
						}
					}
				}
				i++;
			}
		}
	}

	/**
	 * Removes and returns only the first account whose type matches ignoring case. Returns null
	 * when the list is null or nothing matches.
	 */
	private final static ContactAccount getAndRemoveAccountForType(ArrayList<ContactAccount> a_Accounts, String a_type) {
		ContactAccount account = null;

		if (a_Accounts != null) {
			for (int i = 0; i < a_Accounts.size(); i++) {
				if (a_Accounts.get(i).type.equalsIgnoreCase(a_type)) {
					account = a_Accounts.remove(i);
					break;
				}
			}
		}

		return account;
	}
}
