/*
 * Implements the contacts account on top of the Android account framework and the contacts
 * provider. It finds accounts through a lazily created ContactAccountAccess20, builds SQL
 * selection strings over the raw contacts account_name and account_type columns, and adds, removes
 * or configures accounts through AccountManager and the ContentResolver sync settings. The load
 * methods walk an account list, probe RawContacts with the built selections, and copy the first
 * matching account's name and type into this object, falling back to empty(). After
 * deserialization, setContext must run first, because getContactAccountAccess throws on a null
 * context.
 */
package com.dalvato.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;

import java.util.Comparator;
import java.util.List;

public class ContactAccount20 extends ContactAccount {

	 /////////////////////////////////////////////////////////////////////////////////// 
	// Variables
	///////////////////////////////////////////////////////////////////////////////////	
	static final private String TAG = "ContactAccount20 - ";

	private static final long serialVersionUID = 6034044314589513430L;
	
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	/**
	 * Transient and null after deserialization or after the no-argument constructor;
	 * getContactAccountAccess recreates it on demand.
	 */
	private transient ContactAccountAccess20 mContactAccountAccess20;

	/**
	 * the standard order is alphabetical but the phone and google accounts are on the top of the list
	 */
	public static final Comparator<ContactAccount> sAccountComparator = new Comparator<ContactAccount>() { 
		// Sorts by type, not by name. A first account whose type is the empty sentinel gives -1,
		// and so does a Google first account. A second account with the sentinel or Google type
		// gives 1; otherwise the types are compared in String order. Example: "com.google" vs
		// "org.example" gives -1, while "org.example" vs "com.google" gives 1.
		public int compare(ContactAccount a_Account1, ContactAccount a_Account2) { 
			int result = 0;
			if (!EMPTY_ACCOUNT_TYPE.equals(a_Account1.type)) {
				if (EMPTY_ACCOUNT_TYPE.equals(a_Account2.type)) {
					result = 1;
				} else if (!GOOGLE_ACCOUNT_TYPE.equals(a_Account1.type)) {
					if (GOOGLE_ACCOUNT_TYPE.equals(a_Account2.type)) {
						result = 1;
					} else {
						result = a_Account1.type.compareTo(a_Account2.type);
					}
				} else {
					result = -1;
				}
			} else {
				result = -1;
			}
			return result;
			} 
		};
	 
	 /////////////////////////////////////////////////////////////////////////////////// 
	// Constructors
	///////////////////////////////////////////////////////////////////////////////////
	public ContactAccount20() {}
	 
	public ContactAccount20(Context a_Context)
	{
		super(a_Context);
		mContactAccountAccess20 = new ContactAccountAccess20(mContext);
	}
	
	public ContactAccount20(Context a_Context, String a_Name, String a_Type,boolean a_ReadOnly)
	 {
		super(a_Context,a_Name,a_Type,a_ReadOnly);
		mContactAccountAccess20 = new ContactAccountAccess20(mContext);
	 }
	
	@Override
	public void setContext(Context a_Context)
	{
		super.setContext(a_Context);
		// Rebuilds the helper so it holds the new context instead of the one captured earlier.
		mContactAccountAccess20 = new ContactAccountAccess20(mContext);
	}

	 /////////////////////////////////////////////////////////////////////////////////// 
	// Methods
	///////////////////////////////////////////////////////////////////////////////////
	private ContactAccountAccess20 getContactAccountAccess() {
		// Fails fast on a missing context, which is the state of a freshly deserialized account,
		// before any query runs.
		if (mContext == null) {
			throw new IllegalArgumentException("Don't call ContactAccountAccess20 with a null context");
		}
		
		if (mContactAccountAccess20 == null) {
			 mContactAccountAccess20 = new ContactAccountAccess20(mContext);
		}
		return mContactAccountAccess20;
	}
	
	@Override
	public void loadDefaultAccount()
	{
		// Takes the first account, in the helper's order, whose type the helper reports as
		// writable; if none qualifies, the account is reset to the sentinel pair.
		ContactAccount20[] arrayAccount = getContactAccountAccess().getOrderedAccounts();
		for(ContactAccount20 oAccount:arrayAccount)
		{
			if(!getContactAccountAccess().isReadOnly(oAccount.type))
			{
				name = oAccount.name;
				type = oAccount.type;;
				readOnly = false;
				return ;
			}
	    }
		empty();
	}

	@Override
	public void loadFirstValidAccount(ContactHandle a_ContactHandle)
	 {
		// Runs the same search without touching the handle; the AndUpdateContact variant also
		// stores the found raw contact id in it.
		loadFirstValidAccount(a_ContactHandle, false);
	 }

	@Override
	public void loadFirstValidAccountAndUpdateContact(ContactHandle a_ContactHandle)
	{
		loadFirstValidAccount(a_ContactHandle, true);
	}

	@Override
	public  StringBuilder getQuerySelection()
	{
		return getQuerySelection(name, type);
	}
	
	public  StringBuilder getQuerySelection(long a_ContactId)
	{
		return getQuerySelection(a_ContactId, name, type);
	}
	
	
	/** load the first writable account holding a raw contact of the given contact */
	protected void loadFirstValidAccount(ContactHandle a_ContactHandle, boolean a_bUpdateContactHandle)
		 {
		// Accounts flagged readOnly are skipped without a query. For each other account,
		// RawContacts is queried with contact_id plus that account's name and type selection, and
		// the first row's _ID marks the match.
		ContactAccount20[] arrayAccount = getContactAccountAccess().getOrderedAccounts();
		if (mContext == null) {
			throw new IllegalArgumentException("Don't call loadFirstValidAccount with a null context");
		}
		// Only a contact with an id can have raw contacts
		if(a_ContactHandle.ContactId > 0)
		{
			long rawcontacId = -1L;
			Cursor cursor;
			for(ContactAccount20 oAccount:arrayAccount)
			{
				if(!oAccount.readOnly)
				{
					cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
							new String[]
							{ RawContacts._ID },getQuerySelection(a_ContactHandle.ContactId, oAccount.name, oAccount.type)
							.toString(), null, null);
					if (cursor != null)
					{
						if (cursor.moveToFirst())
							rawcontacId = cursor.getLong(0);
						cursor.close();
					}
				}
				
				if(rawcontacId != -1)
				{
					if(a_bUpdateContactHandle)
						a_ContactHandle.RawContactId = rawcontacId;
					name = oAccount.name;
					type = oAccount.type;
					readOnly = oAccount.readOnly;
					return ;
				}
			}
		}
		empty();
	}

	@Override
	public void loadFirstValidAccountAndIgnoreAccounts(ContactHandle a_ContactHandle,
			ContactAccountParserConfig config, ContactAccountParserConfig ignoredConfig) {
		if (mContext == null) {
			throw new IllegalArgumentException("Don't call loadFirstValidAccountAndIgnoreAccounts with a null context");
		}
		
		// Candidates come from the given config rather than from the ordered account list; every
		// element must be a ContactAccount20, or toArray throws ArrayStoreException.
		List<ContactAccount> listAccount = getContactAccountAccess().queryContactAccounts(null,false, config, false);
		ContactAccount20[] arrayAccount = new ContactAccount20[listAccount.size()];
		listAccount.toArray(arrayAccount);
		
		long rawcontacId = -1L;
		
		// calculate excluded account selection
		List<ContactAccount> excludedlistAccount = ignoredConfig.getContactAccountComponents();
		ContactAccount20[] excludedArrayAccount = new ContactAccount20[excludedlistAccount.size()];
		excludedlistAccount.toArray(excludedArrayAccount);
		String excludedAccountSelectionString = getQuerySelectionExcludeAccount(excludedArrayAccount).toString();
		
		// Only a contact with an id can have raw contacts
		if(a_ContactHandle.ContactId > 0)
		{
			StringBuilder oSelection;
			Cursor cursor;
			for(ContactAccount20 oAccount:arrayAccount)
			{
				if(!oAccount.readOnly)
				{				
					oSelection = getQuerySelection(a_ContactHandle.ContactId, oAccount.name, oAccount.type);
					
					// remove excluded account
					if (!TextUtils.isEmpty(excludedAccountSelectionString)) {
						oSelection.append(" AND ");
						oSelection.append(excludedAccountSelectionString);
					}
					
					cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
							new String[]
							{ RawContacts._ID }, oSelection.toString(), null, null);
					if (cursor != null)
					{
						if (cursor.moveToFirst())
							rawcontacId = cursor.getLong(0);
						cursor.close();
					}
				}
				
				if(rawcontacId != -1)
				{
					name = oAccount.name;
					type = oAccount.type;
					readOnly = oAccount.readOnly;
					return ;
				}
			}
		}
		empty();
	}

	@Override
	public void loadAccount(String a_StrAccountName)
	{
	    // A null or empty name loads the default writable account, and a name not found among the
	    // ordered accounts resets to empty(). Matching is on the name alone, so when two accounts
	    // share a name, the first in order wins.
	    if(!TextUtils.isEmpty(a_StrAccountName))
	    {
			ContactAccount20[] arrayAccount = getContactAccountAccess().getOrderedAccounts();
	
			for(ContactAccount account:arrayAccount)
			{
				if(a_StrAccountName.equals(account.name))
				{
					this.name = account.name;
					this.type = account.type;
					// Read-only is recomputed from the type rather than copied from the listed
					// account.
					this.readOnly = getContactAccountAccess().isReadOnly(account.type);
					return ;
				}
		    }
			empty();
	    }
	    else
	    	loadDefaultAccount();
	}
	
	@Override
	public boolean isEmpty()
		{
		// Empty means both fields are null or empty, or both hold the sentinels. A known type with
		// a null name is therefore not empty, so retrieveAccountName can fill in the name.
		return  ((TextUtils.isEmpty(type) && TextUtils.isEmpty(name))  || (EMPTY_ACCOUNT_TYPE.equals(type) && EMPTY_ACCOUNT_NAME.equals(name)));
		}

	@Override
	public boolean exist()
		{
		// Empty accounts report false. Otherwise the AccountManager accounts of this type are
		// checked for the exact name, and only if none matches is the contacts provider's Settings
		// table queried for a row with this name and type.
		boolean bFound = false;
		if (mContext == null) {
			throw new IllegalArgumentException("Don't call isInstalled with a null context");
		}
		
		// check if account exists
		if(!isEmpty())
		{
			AccountManager accountManager = AccountManager.get(mContext);
			
			Account[] arrayAccount = accountManager.getAccountsByType(type);
			for (Account acc:arrayAccount) {
				if(name.equals(acc.name))
				{
					bFound = true;
					break;
				}
			}
			
			
			if(!bFound)
		    {
			   	// check with content provider as well
				Cursor oCursor = mContext.getContentResolver().query(Settings.CONTENT_URI ,
	       		      	new String[]{Settings.ACCOUNT_NAME},
	       		      	Settings.ACCOUNT_NAME + "= ? AND " + Groups.ACCOUNT_TYPE + "= ?" , new String[]{name, type}, null);
		   		 if(oCursor != null)
				 {
				 	// Any row counts, so an account known only to the contacts provider, and not
				 	// to AccountManager, also returns true.
				 	if(oCursor.getCount() > 0)
				 		 bFound = true;
				 	oCursor.close();
				 }
		    }
		}
		
			return bFound;
		}
	
	@Override
	public boolean retrieveAccountName()
	{
		boolean bFound = false;
		if (mContext == null) {
			throw new IllegalArgumentException("Don't call isInstalled with a null context");
		}
		
		if(!isEmpty())
		{
			AccountManager accountManager = AccountManager.get(mContext);
			
			Account[] arrayAccount = accountManager.getAccountsByType(type);
			// Takes the first account AccountManager returns for the type and overwrites name with
			// it. With several accounts of type "com.google", only the first one's name is kept.
			if(arrayAccount.length != 0)
			{
				Account acc = arrayAccount[0];
				this.name = acc.name;
				bFound = true;
			}
		}
		
		
		return bFound;
	}
	
	@Override
	public boolean register()
	{
		if(AppConfig.DEBUG){Log.d("PHONEBACKUP_SRV", TAG+"register name "+name+ " type "+type);}	
		boolean bRegistered = false;
		AccountManager accountManager = AccountManager.get(mContext);
		// Empty accounts are never added. An existing account counts as registered; otherwise it
		// is added with no password and no user data, and false is returned when AccountManager
		// refuses.
		if(!isEmpty())
		{
			if(exist())
				bRegistered = true;
			else
			{
				Account account = new Account(name, type);
		
				if(accountManager.addAccountExplicitly(account, null, null))
					bRegistered = true;	
				else
				{
					if(AppConfig.DEBUG){Log.e("PHONEBACKUP_SRV", TAG+"register addAccountExplicitly FAILED ");}
				}
			}
		}

		return bRegistered;
	}
	
	@Override
	public boolean unregister()
	{
		if(AppConfig.DEBUG){Log.d("PHONEBACKUP_SRV", TAG+"unregister name "+name+ " type "+type);}	
		boolean bUnregistered = false;
		AccountManager accountManager = AccountManager.get(mContext);
	    // True means removal was requested for an existing account; the returned future is not
	    // read, so removal may still be pending when this returns.
	    if(exist())
	    {
		     final Account account = new Account(name, type);
		     accountManager.removeAccount(account, null, null);
		     bUnregistered = true;
	    }
	     return bUnregistered;
	}

	
	@Override
	public void changePassword(String a_Password)
	{
		AccountManager accountManager = AccountManager.get(mContext);
	    // Does nothing for an empty account.
	    if(!isEmpty())
	    {
		final Account account = new Account(name, type);
	    accountManager.setPassword(account,a_Password);
	    }
	}
	
	@Override
	public  StringBuilder getQuerySelectionFirstWritableAccount(long a_ContactId)
		// get the first writable account
	 {
	    // Builds a filter that leaves out read-only accounts; with read-only account ("a","t") and
	    // contact 5 it yields ((account_name IS NOT 'a' OR account_type IS NOT 't')) AND contact_id=5.
	    StringBuilder oSelection =  new StringBuilder();
	    oSelection.delete(0, oSelection.length());
	    ContactAccount20[] arrayAccount = getContactAccountAccess().getOrderedAccounts();
		 for(ContactAccount oAccount:arrayAccount)
		 {
			 // Each read-only account with a real name and type adds one exclusion clause; with no
			 // such accounts, the result is only contact_id=<id>.
			 if(oAccount.readOnly) // Only for readonly account
			 {
				 if(oSelection.length() == 0)
					oSelection.append("(");
				 if(!TextUtils.isEmpty(oAccount.name) && !oAccount.name.equalsIgnoreCase(EMPTY_ACCOUNT_NAME) &&
						 !TextUtils.isEmpty(oAccount.type) && !oAccount.type.equalsIgnoreCase(EMPTY_ACCOUNT_TYPE))
				{
					 // Length 1 means only the opening parenthesis is present, so the first clause
					 // gets no leading AND.
					 if((oSelection.length()) > 1)
						oSelection.append(" AND ");
					oSelection.append("(");
					oSelection.append(RawContacts.ACCOUNT_NAME);
					oSelection.append(" IS NOT ");
					oSelection.append(DatabaseUtils.sqlEscapeString(oAccount.name));
					oSelection.append(" OR ");
					oSelection.append(RawContacts.ACCOUNT_TYPE);
					oSelection.append(" IS NOT ");
					oSelection.append(DatabaseUtils.sqlEscapeString(oAccount.type));
					oSelection.append(")");
				}
			}
		 }
		// Closes the group opened by the first read-only account before the contact id condition
		// is joined.
		if(oSelection.length() >0)
		{
			oSelection.append(")");
			oSelection.append(" AND ");
		}
		oSelection.append(RawContacts.CONTACT_ID);
		oSelection.append("=");
		oSelection.append(a_ContactId);
	return oSelection;
	}
	
	 private StringBuilder getQuerySelection( long a_ContactId, String a_Name, String a_Type)
	   {
	     StringBuilder oSelection  = new StringBuilder();
	     oSelection.delete(0, oSelection.length());
	     // Example: contact 5 with a phone account that has null name and type gives contact_id=5
	     // AND account_name IS NULL AND account_type IS NULL.
	     oSelection.append(RawContacts.CONTACT_ID);
	     oSelection.append("=");
	     oSelection.append(a_ContactId);
	     oSelection.append(" AND ");
	     oSelection.append(getQuerySelection(a_Name, a_Type).toString());
	      return oSelection;
	   }
	 
	 private StringBuilder getQuerySelection( String a_Name, String a_Type)
	   {
	     StringBuilder oSelection  = new StringBuilder();
	     oSelection.append(RawContacts.ACCOUNT_NAME);
	     // Null, empty or sentinel values become IS NULL; other values are quoted by
	     // sqlEscapeString, so the name a'b becomes account_name='a''b'.
	     if(TextUtils.isEmpty(a_Name) || a_Name.equalsIgnoreCase(EMPTY_ACCOUNT_NAME)) // phone have an empty name		 
	    	 oSelection.append(" IS NULL");
	     else
	     {
	    	 oSelection.append("=");
	    	 oSelection.append(DatabaseUtils.sqlEscapeString(a_Name));
	     }
	    oSelection.append(" AND ");
	    oSelection.append(RawContacts.ACCOUNT_TYPE);
	    if(TextUtils.isEmpty(a_Type) || a_Type.equalsIgnoreCase(EMPTY_ACCOUNT_TYPE)) // phone have an empty account
	    	oSelection.append(" IS NULL");
	    else
	    {
	    	oSelection.append("=");
	    	oSelection.append(DatabaseUtils.sqlEscapeString(a_Type));
	    }
	    return oSelection;
	  }
	 
 /**
  * Each excluded account adds (name IS NOT x OR type IS NOT y), joined with AND; an empty array or only
  * sentinel accounts gives an empty builder.
  */
 public  StringBuilder getQuerySelectionExcludeAccount(ContactAccount20[] arrayAccount)
 {
	 StringBuilder oSelection  = new StringBuilder();
	 for(ContactAccount oAccount:arrayAccount)
	 {
		if(!TextUtils.isEmpty(oAccount.name) && !oAccount.name.equalsIgnoreCase(EMPTY_ACCOUNT_NAME) &&
				 !TextUtils.isEmpty(oAccount.type) && !oAccount.type.equalsIgnoreCase(EMPTY_ACCOUNT_TYPE))
		{
			// The builder starts empty, so this check only puts AND between the second and later
			// clauses.
			if((oSelection.length()) > 1)
				oSelection.append(" AND ");
			oSelection.append("(");
			oSelection.append(RawContacts.ACCOUNT_NAME);
			oSelection.append(" IS NOT ");
			oSelection.append(DatabaseUtils.sqlEscapeString(oAccount.name));
			oSelection.append(" OR ");
			oSelection.append(RawContacts.ACCOUNT_TYPE);
			oSelection.append(" IS NOT ");
			oSelection.append(DatabaseUtils.sqlEscapeString(oAccount.type));
			oSelection.append(")");
		}
	}
	return oSelection;
 }
	
 @Override
 public void setFullDataDescriptor()
 {
	 // Runs only when both the label and the icon are missing, as after deserialization with no
	 // stored label; if no authenticator matches the type, both stay as they were.
	 if(TextUtils.isEmpty(displayLabel) && (icon == null))
	 {
		 // We have no label and icon for the account
		AccountManager mAccountManager = AccountManager.get(mContext);
		AuthenticatorDescription[] descriptions = mAccountManager.getAuthenticatorTypes();
		for (int i = 0; i < descriptions.length; i++) 
		{
			if (descriptions[i].type.equals(type)) 
			{
			      String packageName = descriptions[i].packageName;
                  PackageManager pm = mContext.getPackageManager();
		     	  if(descriptions[i].labelId != 0)
			      		{
				      		// A non-zero label id that does not resolve throws
				      		// IllegalArgumentException instead of leaving the label unset.
				      		displayLabel = pm.getText(packageName, descriptions[i].labelId, null);
				            if(displayLabel == null)
				                throw new IllegalArgumentException("LabelID provided, but label not found");
			        	} 
				  else 
					  {
					    // No label defined
					    displayLabel = "";
					  }
	
					  // Without an icon id, the system default application icon is used; a
					  // non-zero id that fails to resolve throws IllegalArgumentException.
					  if(descriptions[i].iconId != 0) 
					  {
					    icon = pm.getDrawable(packageName, descriptions[i].iconId, null);
					    if(icon == null)
					      throw new IllegalArgumentException("IconID provided, but drawable not found");
					  } 
					  else 
					    // No icon defined, use default
						  icon = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
				  // Stops at the first authenticator whose type matches.
				  break;
			 }
		 }
	 }
 }

 @Override
 public void enableAutoSync(boolean a_Enable)
 {
	 // Builds a framework Account from the current name and type and sets automatic sync for the
	 // contacts authority.
	 Account account = new Account(name, type);
	 if(a_Enable)
		 ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
	 else
		 ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
 }
 
 @Override  
 public void enableSyncable(boolean a_Enable)
 {
	 // The syncable state is stored as 1 or 0 for the contacts authority; isSyncable reads it
	 // back.
	 Account account = new Account(name, type);
	 if(a_Enable)
		 ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
	 else
		 ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
 }
 
 @Override
 public boolean hasContact()
 {
	 boolean bFound = false;
	 
	 // Hands the counting to the contact access created for this context and returns true for any
	 // positive count.
	 if(ContactAccessFactory.create(mContext).getCount(this) > 0)
		 bFound = true;
	 
	 return bFound;
 }
 
 /** check if the account is for synchronization */
 @Override
 public boolean isSyncable() {
	 // getIsSyncable returns a positive value for syncable, 0 for not syncable and a negative
	 // value when unknown; only a positive value counts as syncable here.
	 int intSyncable = ContentResolver.getIsSyncable(new Account(name, type), ContactsContract.AUTHORITY);
	 boolean bIsSyncable = intSyncable > 0;
	 return bIsSyncable;
 }
}
