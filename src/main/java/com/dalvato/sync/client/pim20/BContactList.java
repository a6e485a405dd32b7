package com.dalvato.sync.client.pim20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.service.sync.SyncAccountManager;
import com.dalvato.sync.client.ab_provider.pim20.ABSyncAdapter;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Encapsulate database access to PIM elements
 *
 */
public class BContactList implements ContactList {

    private static final String TAG = "BContactList - ";

    // Context
    protected Context _context;
    protected String _clientDbName;
    protected int mDbId;
    
    protected Account mAccount;

    protected IAndroidDevice mIAndroidDevice;

    protected int[] mSupportedFields;
    protected SparseBooleanArray mSupportedFieldsMap;
    protected SparseIntArray mVersionMap;

    protected boolean mDontReverseFormattedName;

    protected SyncAccountManager mSyncAccountManager;

    protected ListIAdditionalPIM mListIAdditionalPIM;

    /**
     * @param a_DbId Database's id of this instance
     * @param a_Param Context
     * @param a_AndroidDevice Device's TAGs locker
     * @throws IOException if the sync account is not found
     */
    public BContactList(int a_DbId, Object a_Param, IAndroidDevice a_AndroidDevice) throws IOException {
        // Throws ClassCastException unless a_Param is a Context.
        _context = (Context)a_Param;
        mDbId = a_DbId;
        mIAndroidDevice = a_AndroidDevice;
        AccountManager accountManager = AccountManager.get(_context);
        Account[] accounts = accountManager.getAccountsByType(ABSyncAdapter.ACCOUNT_TYPE);
        if (accounts != null && accounts.length > 0) {
            // Only the first account of ABSyncAdapter.ACCOUNT_TYPE is kept. With none, mAccount
            // stays null and getAccount returns null.
            mAccount = accounts[0];
        }
        _clientDbName = BConnectorFactoryBase.getVoxDefaultDataBaseName(mDbId);
        mSyncAccountManager = new SyncAccountManager(_context);

        // Must follow the assignment of mIAndroidDevice, which decides which fields go into the
        // map.
        buildSupportedFields();

    }

    /**
     * @return False by default
     */
    public boolean usePersonalSyncAdapter() {
    	// Subclasses can override this to return true.
    	return false;
    }
    
    /**
     * @return Database entry's id on this instance
     */
    public int getDbId() {
        return mDbId;
    }

    /**
     * @return Context
     */
    public Object getParameters() {
        return _context;
    }

    /**
     * @return The account whose raw contacts the list holds
     */
    public SyncAccountManager getSyncAccountManager() {
        return mSyncAccountManager;
    }

    /**
     * @return The additional PIMs asked about each contact listed in a fast sync, or null
     */
    public ListIAdditionalPIM getListIAdditionalPIM() {
        return mListIAdditionalPIM;
    }

    public void setListIAdditionalPIM(ListIAdditionalPIM a_ListIAdditionalPIM) {
        mListIAdditionalPIM = a_ListIAdditionalPIM;
    }

    /**
     * @return TAGs locker
     */
    public IAndroidDevice getIAndroidDevice() {
        return mIAndroidDevice;
    }

    /**
     * @return the Reverse FormattedName
     */
    public boolean getDontReverseFormattedName() {
        return mDontReverseFormattedName;
    }

    /**
     * @param a_DontReverseFormattedName Set reverse FormattedName
     */
    public void setDontReverseFormattedName(boolean a_DontReverseFormattedName) {
        mDontReverseFormattedName = a_DontReverseFormattedName;
    }

    /**
     * Do nothing
     */
    public void setGroupId(String a_GroupId) {
        // Method not managed
    }

    /**
     * @return Null
     */
    public String getGroupId() {
        return null;
    }

    /**
     * Do nothing
     */
    public void addCategory(String a_Category) {
        // Method not managed
    }

    /**
     * Do nothing
     */
    public void close() {
        // Method not managed
    }

    /**
     * Do nothing
     */
    public void deleteCategory(String a_Category, boolean a_DeleteOnlyEmpty) {
        // Method not managed
    }

    /**
     * @return Null
     */
    public String getArrayElementLabel(int a_Field, int a_Attr) {
        // Method not managed
        return null;
    }

    /**
     * @return Null
     */
    public String getAttributeLabel(int a_Attr) {
        // Method not managed
        return null;
    }

    /**
     * @return Null
     */
    public String[] getCategories() {
        // Method not managed
        return null;
    }

    /**
     * @return Data type
     */
    public int getFieldDataType(int a_Field) {
        // Field 100 and 106 share one type, as do 101 and 114; every unlisted field falls to the
        // default.
        switch (a_Field) {
            case 100:
            case 106:
            case 109:
                return 5;
            case 101:
            case 114:
            case 119:
                return 2;
            case 102:
                return 3;
            case 110:
                return 0;
            case 1315:
                return 1;

            default:
                return 4;


        }
    }

    /**
     * @return Null
     */
    public String getFieldLabel(int a_Field) {
        // Method not managed
        return null;
    }

    /**
     * @return Client name
     */
    public String getName() {
        return _clientDbName;
    }

    /**
     * @return Null
     */
    public int[] getSupportedArrayElements(int a_Field) {
        // Method not managed
        return null;
    }

    /**
     * @return Array of attributes for a fields
     */
    public int[] getSupportedAttributes(int a_Field) {
        int[] array;
        // A new array is built on each call, so callers may change it freely. Fields not listed
        // return null.
        switch (a_Field) {
            case 100:
                array = new int[] {
                        32,
                        8,
                        512,
                };
                break;

            case 103:
                array = new int[] {
                        32,
                        8,
                        512,
                        16,
                };
                break;

            case 110:
                array = new int[] {
                        1,
                        2
                };
                break;

            case 115:
                array = new int[] {
                        8,
                        16,
                        512,
                        516,
                        12,
                        64,
                        32,
                        2,
                        1024,
                        36,
                        528,
                        576,
                        2048,
                        4608,
                        4096,
                        8192,
                        16384,
                        32768,
                        1,
                        65536,
                };
                break;
                
            default:
                array = null;
                break;
        }
        return array;
    }

    /**
     * Build fields supported by the instance with results from the TAGs locker
     */
    public void buildSupportedFields() {

        // Holds a reference to BContact._supportedFields itself, so getSupportedFields returns
        // that shared array with no device filtering.
        mSupportedFields = BContact._supportedFields;
        mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);

        for (int item : mSupportedFields) {
            // Only fields the device reports get a true entry. With no device, the map stays empty
            // and every field reads as unsupported.
            if (mIAndroidDevice != null && mIAndroidDevice.supportField(item)) {
                mSupportedFieldsMap.put(item, true);
            }
        }
    }

    /**
     * @return All fields supported by the instance
     */
    public int[] getSupportedFields() {
        return mSupportedFields;
    }

    /**
     * @return False
     */
    public boolean isCategory(String category) {
        // Method not managed
        return false;
    }

    /**
     * @return False
     */
    public boolean isSupportedArrayElement(int a_Field, int a_ArrayElements) {
        // Method not managed
        return false;
    }

    /**
     * @return False
     */
    public boolean isSupportedAttribute(int a_Field, int a_Attr) {
        // Method not managed
        return false;
    }

    /**
     * @return True if the field is supported
     */
    public boolean isSupportedField(int a_Field) {
        // SparseBooleanArray returns false for keys never put, so unknown fields are unsupported.
        return mSupportedFieldsMap.get(a_Field);
    }

    /**
     * @return Null
     */
    public Enumeration<PIMItem> items() {
        // Method not managed
        return null;
    }

    /**
     * @param a_FillMode Fields to fill
     * @param a_Fields Fields to load
     * 
     * @return Enumeration of contact Id
     */
    public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields) throws PIMException {
        // Returns a new enumeration on each call, built from this list's context and settings.
        return new RawIdEnumeration(_context, this, a_FillMode, a_Fields);
    }

    /**
     * @return Null
     */
    public Enumeration<PIMItem> items(PIMItem a_Item) {
        // Method not managed
        return null;
    }


    /**
     * @param a_Id Contact id
     * @param a_IsForLull True if you want to load the contact in mode for lull
     * @param a_Fields Fields to load
     * 
     * @return Contact where the Id matches
     */
    public BContact getContact(long a_Id, boolean a_IsForLull, IFields a_Fields)
            throws PIMException {

        BContact contact = (BContact) createContact(a_Id);

        // For lull the contact is loaded at once with fill mode 31. Otherwise it is only flagged
        // for update and nothing is loaded here.
        if (a_IsForLull) {
            contact.load(31, a_Fields);
        } else {
            contact.setForUpdate(true);
        }
        return contact;
    }

    /**
     * @return Null
     */
    public Enumeration<PIMItem> items(String a_Key) {
        // Method not managed
        return null;
    }

    /**
     * @return Null
     */
    public Enumeration<PIMItem> itemsByCategory(String a_Category) {
        // Method not managed
        return null;
    }

    /**
     * @return 0
     */
    public int maxCategories() {
        // Method not managed
        return 0;
    }

    /**
     * @return 0
     */
    public int maxValues(int a_Field) {
        // Method not managed
        return 0;
    }

    /**
     * Do nothing
     */
    public void renameCategory(String a_CurrentCategory, String a_NewCategory) {
        // Method not managed
    }

    /**
     * @param a_Field Field from witch we want to know the array size
     * 
     * @return Array size of field
     */
    public int stringArraySize(int a_Field) {
        int size = 0;
        // Field 100 has 7 elements and field 106 has 5; every other field reports 0.
        switch (a_Field)
        {
            case 100:
                size = 7;
                break;

            case 106:
                size = 5;
                break;
        }
        return size;
    }

    /**
     * @return An empty Contact
     */
    public Contact createContact() {
        Contact newContact;
        try {
            // An id of -1 creates a contact that has no database row yet. A PIMException yields
            // null rather than propagating.
            newContact = createContact(-1);
        } catch (PIMException e) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP_SRV", "BContactList - " + " createContact", e);
            }
            newContact = null;
        }
        return newContact;
    }

    /**
     * @param a_Id Contact Id
     * 
     * @return Create new BContact with the associate Id
     */
    public Contact createContact(long a_Id) throws PIMException {

        // create new BContact
        return new BContact(_context, a_Id, this);
    }

    /**
     * @return Null
     */
    public BContact importContact(Contact a_ContactToImport) {
        // Method not managed
        return null;
    }

    /**
     * Remove contact from the database
     */
    public void removeContact(Contact aContact) throws PIMException {

        ((BContact) aContact).deleteContact();
    }

    
    public void delete(String a_Id) {

    	// Throws NumberFormatException unless a_Id parses as a long.
    	BContact.deleteContact(_context, this, Long.parseLong(a_Id));
    	
    }
    
    public void updateContactUID(String a_Id, String serverId) {
    	// Method not managed
    }
    
    public void deleteContactExtraInfo(String a_Id) {
    	// Runs the same removal as delete(String), which covers the whole contact, not just extra
    	// data.
    	delete(a_Id);
    }
        
    public int count() {
    	return RawIdEnumeration.getCount(_context, this);
    }

    public PIMItem getItem(long a_RawbContactId, boolean a_IsForLull, IFields a_Fields) {
        PIMItem item;
        try {
            // A PIMException is logged in debug builds only and turned into a null result.
            item = getContact(a_RawbContactId, a_IsForLull, a_Fields);
        } catch (PIMException e) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP_SRV", "BContactList - " + "getItem ", e);
            }
            item = null;
        }
        return item;
    }
    
    protected Uri addCallerIsSyncAdapter(Uri uri) {
    	// Always marks the URI, unlike the Uid helper, which checks usePersonalSyncAdapter first.
    	return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
    

    public Account getAccount() {
    	return mAccount;
    }
    
	@Override
	public boolean supportDetectionModifications() {
		return true;
	}

}
