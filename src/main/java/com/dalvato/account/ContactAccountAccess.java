/*
 * Base for account queries: subclasses report read-only account types and list accounts, while
 * this class stores and restores a selected account array as one Java-serialized object in the
 * app's private file "accountlist". serialize and deserialize work as a pair through that file
 * name, and each does nothing without a context. I/O and class errors are swallowed and logged
 * only when AppConfig.DEBUG is set.
 */
package com.dalvato.account;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public abstract class ContactAccountAccess {
	 
	 /////////////////////////////////////////////////////////////////////////////////// 
	// Constants
	///////////////////////////////////////////////////////////////////////////////////
	static final private String TAG = "ContactAccountAccess - ";
	/**
	 * Name of the private file that both serialize and deserialize use; each serialize call
	 * overwrites it.
	 */
	public static final String FILENAME_ACCOUNT_LIST_SELECTED ="accountlist";
	  protected Context mContext = null;
	  
	  /////////////////////////////////////////////////////////////////////////////////// 
		// Constructors
	///////////////////////////////////////////////////////////////////////////////////
		public	ContactAccountAccess(Context a_Context) {mContext = a_Context;} 
	 
	 /////////////////////////////////////////////////////////////////////////////////// 
	// Methods
	///////////////////////////////////////////////////////////////////////////////////
		/** 
		 * Check if the account is read only
		 * @param a_StrAccountType The account type
		 * @return true if the account is read only, false otherwise
		 */
		public  abstract boolean isReadOnly(String a_StrAccountType);
		
		public abstract ArrayList<ContactAccount> queryContactAccounts(String a_StrSelection, boolean a_bFirst,
				ContactAccountParserConfig config, boolean ignoreAccounts);

		/**
		 * Serialize account list
		 * @param a_arrayContactAccount account list to serialize
		 */
		public void serialize(ContactAccount[] a_arrayContactAccount)
		{
		  		// A null context skips saving silently. MODE_PRIVATE replaces any earlier file,
		  		// and the whole array is written as a single object, so the reader must cast it
		  		// back to ContactAccount[].
		  		if(mContext != null)
		  		{
		  			 // Saving of object in a file
		  			try {
		  				 FileOutputStream fos;
		  				fos  = mContext.openFileOutput(FILENAME_ACCOUNT_LIST_SELECTED, Context.MODE_PRIVATE);
				        ObjectOutputStream out;
				        out = new ObjectOutputStream(fos);
				        out.writeObject(a_arrayContactAccount);
				        out.close();	
						} catch (FileNotFoundException e) {
							if(AppConfig.DEBUG){Log.d("PHONEBACKUP_SRV", TAG+"serialize",e);}

						} catch (IOException e) {
							if(AppConfig.DEBUG){Log.d("PHONEBACKUP_SRV", TAG+"serialize",e);}

						}
		  		}
		}

		/**
		 * Deserialize account list
		 * @return account list stored in the serialized file, null if file not found or error occurred
		 */
		public ContactAccount[] deserialize()
		{
					// Stays null for a null context, a missing file, an unknown class or an I/O
					// error, so callers must treat null as "no saved list".
					ContactAccount[] retArrayContactAccount = null;

			
  		if(mContext != null)
  		{
  			try {
  				FileInputStream fos;
  				fos = mContext.openFileInput(FILENAME_ACCOUNT_LIST_SELECTED);
  			    ObjectInputStream in;
  				in = new ObjectInputStream(fos);
  				try {
					// The restored accounts have null context and icon because those fields are
					// transient; call setContext on each account before using it.
					retArrayContactAccount = (ContactAccount[])in.readObject();
				} catch (ClassNotFoundException e) {
					if(AppConfig.DEBUG){Log.d("PHONEBACKUP_SRV", TAG+"deserialize",e);}

				}
				  in.close();	

				} 
			  catch (FileNotFoundException e) 
				{

				} catch (IOException e) {
					if(AppConfig.DEBUG){Log.d("PHONEBACKUP_SRV", TAG+"deserialize",e);}
				
				}
  			}
			return retArrayContactAccount;
		}

}
