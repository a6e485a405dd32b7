/*
 * Describes one contacts account as a name and type pair plus display, read-only, exclusion and
 * sync fields, and declares the operations a concrete account must supply for loading, querying,
 * registering and sync settings. Identity for equals and hashCode is the name and type only. The
 * Android context and the icon are transient, so an instance read back from a stream has neither
 * and needs setContext before any call that uses a context. empty() stores sentinel name and type
 * strings, which subclasses treat as an empty account.
 */
package com.dalvato.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class ContactAccount  implements Serializable {
	
	 /////////////////////////////////////////////////////////////////////////////////// 
	// Variables
	///////////////////////////////////////////////////////////////////////////////////	
	static final private String TAG = "ContactAccount - ";
	
	/**
	 * Fixed serialization identifier; changing it makes account lists written with the current
	 * value fail to read back with an InvalidClassException.
	 */
	protected static final long serialVersionUID = 6034044314589513430L;
	
	/**
	 * Sentinel pair written by empty(); the query builders in ContactAccount20 treat either
	 * sentinel like a null or empty string and turn it into IS NULL.
	 */
	public static final String EMPTY_ACCOUNT_NAME = "emptyaccountname";
	public static final String EMPTY_ACCOUNT_TYPE = "emptyaccounttype";	
	public String name;
	public String type;
	public CharSequence displayLabel;
	public boolean readOnly;
	public boolean excluded;
	/**
	 * -1 marks "no sync account id" in the constructors that set it and in empty(); the
	 * Context-only constructor leaves it at the Java default 0.
	 */
	public long syncAccountId;
	
	public String _manufacturer; /// contains the manifacturer if applicable
	
	/**
	 * Transient, so it is null after deserialization; ContactAccount20.setFullDataDescriptor fills
	 * it again only while displayLabel is also empty.
	 */
	public transient Drawable icon = null;
	/**
	 * Transient: a deserialized account has no context until setContext is called.
	 */
	protected transient Context mContext = null;
	protected boolean mbNameVisisble = true;
	 
	 /////////////////////////////////////////////////////////////////////////////////// 
	// Constructors
	///////////////////////////////////////////////////////////////////////////////////
	public ContactAccount()
	{
		mContext = null;
		this.name = null;
		this.type = null;
		this.displayLabel = null;
		this.icon = null;
		this.readOnly = false;
		this.excluded = false;
		this.syncAccountId = -1L;
	}
	 
	/**
	 * Sets only the context; name and type stay null and syncAccountId stays 0, unlike in the
	 * other constructors.
	 */
	public ContactAccount(Context a_Context)
	{
		mContext = a_Context;
	}
	
	public ContactAccount(Context a_Context, String a_Name, String a_Type,boolean a_ReadOnly)
	 {
		 mContext = a_Context;
		 this.name = a_Name;
		 this.type = a_Type;
		 this.icon = null;
		 this.displayLabel = null;
		 this.readOnly = a_ReadOnly;
		 this.excluded = false;
		 this.syncAccountId = -1L;
	 }
	
	 /////////////////////////////////////////////////////////////////////////////////// 
	// Methods
	///////////////////////////////////////////////////////////////////////////////////
	@Override
	public int hashCode() {
		// Mixes name, then type, with factor 31, counting null as 0. For name "a" and type "t":
		// (31*1+97)*31+116 = 4084. This uses the same two fields that equals compares, so equal
		// accounts hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison: a ContactAccount20 never equals an instance of another subclass,
		// even with the same name and type.
		if (getClass() != obj.getClass())
			return false;
		ContactAccount other = (ContactAccount) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}
	
	public void setContext(Context a_Context)
	{
		mContext = a_Context;
	}	
	
	public abstract void loadDefaultAccount(); /// load the default account

	/** load the first writable account holding a raw contact of the given contact */
	public abstract void loadFirstValidAccount(ContactHandle a_ContactHandle); 
	
	public abstract void loadFirstValidAccountAndUpdateContact(ContactHandle a_ContactHandle);
	/**
	 * Load the first writable account of the given config holding a raw contact of the given contact,
	 * leaving out the accounts of the ignored config
	 */
	public abstract void loadFirstValidAccountAndIgnoreAccounts(ContactHandle a_ContactHandle,
			ContactAccountParserConfig config, ContactAccountParserConfig ignoredConfig);

	public abstract void loadAccount(String a_StrAccountName);
	
	public abstract  StringBuilder getQuerySelection();
			
	public abstract boolean exist();
	
	public abstract boolean register();
	
	public abstract boolean unregister();
	
	public abstract boolean retrieveAccountName();
	
	public abstract void changePassword(String a_Password);
	
	public abstract boolean isEmpty();
	
	public abstract void setFullDataDescriptor();
	
	/**
	 * Resets to the sentinel pair rather than to null; ContactAccount20.isEmpty and its query
	 * builders recognize both forms.
	 */
	public void empty()
		{
		this.name = EMPTY_ACCOUNT_NAME;
		this.type = EMPTY_ACCOUNT_TYPE;
		this.icon = null;
		this.displayLabel = null;
		this.readOnly = false;
		this.excluded = false;
		this.syncAccountId = -1L;
		}
	
	public  abstract StringBuilder getQuerySelectionFirstWritableAccount(long a_ContactId);
	
	public abstract void enableAutoSync(boolean a_Enable);
	
	public abstract void enableSyncable(boolean a_Enable);
	
	/**
	 * Check if account have at least one contact
	 * @return true if contact found, false otherwise
	 */
	public abstract boolean hasContact();
	
	public boolean isNameVisible() {
		return mbNameVisisble;
	}

	public void setNameVisible(boolean bNameVisisble) {
		mbNameVisisble = bNameVisisble;
	}
	
	/** check if the account is for synchronization */
	public abstract boolean isSyncable();
	
	// Serialization Interface
    private void writeObject( ObjectOutputStream aOutputStream ) throws IOException {
    	aOutputStream.defaultWriteObject();

    	if(AppConfig.DEBUG){Log.d("PHONEBACKUP_SRV", TAG+"writeObject name "+name+ " type "+type);}
  	}

  	private void readObject( ObjectInputStream aInputStream ) throws ClassNotFoundException, IOException {
  		// Restores the non-transient fields; icon and mContext come back null, so the owner must
  		// call setContext before using the account.
  		aInputStream.defaultReadObject();
  		
  		if(AppConfig.DEBUG){Log.d("PHONEBACKUP_SRV", TAG+"readObject name "+name+ " type "+type);}
	}


}
