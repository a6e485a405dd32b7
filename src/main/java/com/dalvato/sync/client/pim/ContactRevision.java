/*
 * Keeps a revision timestamp for each contact in a separate table, reached through
 * Sync.ContactRevision.CONTENT_URI and keyed by raw contact id, and exposes it as one extra field
 * with id 5100 named "REV". load reads the stored revision into mRevision, and when no row exists
 * it inserts one stamped with the current time. The field getters then report that cached value.
 * save writes a new timestamp on update or inserts a fresh row otherwise, and delete removes the
 * row. init must run first, because every provider call uses the stored context.
 */
package com.dalvato.sync.client.pim;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim20.BContact;
import com.dalvato.sync.client.provider.Sync;

import java.util.Map;

public class ContactRevision implements IAdditionalPIM {

    /**
     * the context used to get access to the ContentProvider
     */
    private Context mContext;
    
    /**
     * Last modification timestamp of a contact
     */
    private long mRevision;

    /**
     * The argument is cast to Context, so passing any other type throws ClassCastException here
     * and no provider call is ever made.
     */
    @Override
    public void init(Object a_Context) {
        mContext = (Context) a_Context;        
    }

    @Override
    public void configure(Map a_Params) {
    }

    @Override
    public int getType() {
        return 5100;
    }

    /**
     * The constant 0 adds a fixed contribution when ListIAdditionalPIM folds the handlers' hash
     * codes together.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public int supportedFieldsCount() {
        return 1;
    }

    @Override
    public boolean isSupported(int a_FieldId, int a_AttributesId) {
        return a_FieldId == 5100;
    }

    @Override
    public void getFields(BFields a_Fields) {
        a_Fields.addExtendedField(5100, "REV");
    }

    /**
     * Writes id 5100 at a_Pos only when a revision was loaded, and returns the next free index.
     * For example, a_Pos 3 returns 4, or 3 when mRevision is 0.
     */
    @Override
    public int getFilledFields(int[] a_Fields, int a_Pos) {
        if (mRevision != 0) {          
            a_Fields[a_Pos++] = 5100;
        }
        return a_Pos;
    }

    @Override
    public int countValues(int a_Field) {        
        if (a_Field == 5100 && mRevision != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void load(PIMItem a_PimItem) {
        // An item with id "-1" causes no query at all, and mRevision is left untouched.
        if (!a_PimItem.getId().equals("-1")) {
            //Read the corresponding value which is stored in a table
            Cursor c = mContext.getContentResolver().query(
                    Sync.ContactRevision.CONTENT_URI,
                    new String[] {
                        "revision",
                    },
                    "rawcontactid=?",
                    new String[]{ a_PimItem.getId() },
                    null
            );
            // Reset before reading, so a null cursor leaves 0, which hides the field from
            // getFilledFields and countValues.
            mRevision = 0;
            if (c != null) {
                if (c.moveToFirst()) {
                    mRevision = c.getLong(0);
                    c.close();
                } else {
                    c.close();
                    //If the entry doesn't exist in our table, then create one !
                    mRevision = System.currentTimeMillis();
                    ContentValues values = new ContentValues(3);                    
                    int rawContactVersion = ((BContact) a_PimItem).getRawContactVersion();
                    
                    values.put("rawcontactid", Long.parseLong(a_PimItem.getId()));
                    values.put("rawcontactversion", rawContactVersion);
                    values.put("revision", mRevision);
                    mContext.getContentResolver().insert(Sync.ContactRevision.CONTENT_URI, values);
                }                
            }            
        } 
    }


    @Override
    public void save(PIMItem a_PimItem, boolean a_Update) {
        int rawContactVersion = ((BContact) a_PimItem).getRawContactVersion();
        
        // On update, the version is read again from the platform raw contact row. A new row starts
        // at version 0. Both branches store the current time as the revision.
        if (a_Update) {
            ContentValues values = new ContentValues(2);
            rawContactVersion = getRawContactVersion(Long.parseLong(a_PimItem.getId()));
            
            values.put("rawcontactversion", rawContactVersion);
            values.put("revision", System.currentTimeMillis());
            mContext.getContentResolver().update(Sync.ContactRevision.CONTENT_URI, values, "rawcontactid=?", new String[]{ a_PimItem.getId() } );
        } else {
            ContentValues values = new ContentValues(3);
            values.put("rawcontactid", Long.parseLong(a_PimItem.getId()));
            values.put("rawcontactversion", 0);
            values.put("revision", System.currentTimeMillis());
            mContext.getContentResolver().insert(Sync.ContactRevision.CONTENT_URI, values);
        }      
    }   

    /**
     * Reads RawContacts.VERSION for the id from the platform contacts provider, and returns 0 when
     * the cursor is null or empty. The cursor is closed on both non-null paths.
     */
    private int getRawContactVersion(long rawContactId) {
        Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
        Cursor c = mContext.getContentResolver().query(
                rawContactUri,
                new String[] { ContactsContract.RawContacts.VERSION },
                null,
                null,
                null
        );
        if (c != null) {
            if (c.moveToFirst()) {
                int version = c.getInt(0);
                c.close();
                return version;
            } else {
                c.close();
            }
        }
        return 0;        
    }

    @Override
    public void delete(PIMItem a_PimItem) {
        delete(a_PimItem.getId());
    }

    /**
     * Deletes every row whose rawcontactid equals a_Id. The PIMItem overload forwards here with
     * the item's id.
     */
    @Override
    public void delete(String a_Id) {        
        //Delete the corresponding row
        mContext.getContentResolver().delete(Sync.ContactRevision.CONTENT_URI, "rawcontactid=?", new String[]{ a_Id });
    }

    /**
     * Returns the value cached by the last load, for field 5100 only, and ignores a_Index. Any
     * other field returns 0.
     */
    @Override
    public long getDate(int a_Field, int a_Index) {
        if (a_Field == 5100) {
            return mRevision;
        } else {
            return 0;
        }
    }

    @Override
    public String[] getStringArray(int a_Field, int a_Index) {
        return null;
    }

    @Override
    public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
    }

    @Override
    public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values) {
    }

    /**
     * Returns -1 for fields it does not own, which ListIAdditionalPIM reads as "not mine" and then
     * keeps searching.
     */
    @Override
    public int getFieldDataType(int a_Field) {
        if (a_Field == 5100) {
            return 2;
        } else {
            return -1;
        }
    }

    @Override
    public int getAttributes(int a_Field, int a_Index) {
        if (a_Field == 5100) {
            return 0;
        } else {
            return -1;
        }        
    }

    /**
     * Always returns -1, so ListIAdditionalPIM never takes a string array size from this handler.
     */
    @Override
    public int stringArraySize(int a_Field) {
        return -1;
    }

    @Override
    public boolean isCompound(int a_Field) {
        return false;
    }

    @Override
    public String getString(int a_Field, int a_Index) {
        return null;
    }

    @Override
    public void setString(int a_Field, int a_Index, int a_Attributes, String a_Values) {
    }

    /**
     * Never asks for a preload, so it adds nothing to the combined answer in ListIAdditionalPIM.
     */
    @Override
    public boolean preLoadInFastSync(Cursor a_Cursor) {
        return false;
    }
}
