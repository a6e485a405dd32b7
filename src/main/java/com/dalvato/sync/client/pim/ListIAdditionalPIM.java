/*
 * Holds an ordered list of IAdditionalPIM handlers and presents them to the sync code as one
 * handler. Lifecycle and per-item calls (init, load, save, delete) go to every handler in list
 * order. Value accessors route a field to handlers whose getType() equals the field id.
 * getFieldDataType, getAttributes and stringArraySize instead take the first non-negative answer.
 * init only reaches handlers already in the list, so register handlers first. The looping methods
 * treat an empty list as having no extra fields and return 0, false or null.
 */
package com.dalvato.sync.client.pim;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;

/**
 * This class define a list of IAdditionalPIM objects
 * and single and list operation on them.
 */
public class ListIAdditionalPIM {

    /**
     * Log TAG for all IAdditionalPIM operations
     */
    private static final String TAG = "ListIAdditionalPIM - ";
    
    /**
     * the context passed to the registered IAdditionalPIM objects
     */
    private Context mContext;
    
    /**
     * IAdditionalPIM Arraylist
     */
    private ArrayList mListIAdditionalPIM;
    
    /**
     * Constructor always defines a new IAdditionalPIM ArrayList
     */
    public ListIAdditionalPIM() {
        // The list is raw: add rejects null, so each stored element is a non-null handler, and
        // every reader casts elements back to IAdditionalPIM.
        this.mListIAdditionalPIM = new ArrayList();
    }
    
    /**
     * Clear the list of IAdditionalPIM objects
     */
    public void clear() {
        // Clearing drops the handlers but leaves the stored context, so handlers added later still
        // need another init call.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "clear : ");
        }
        if (this.mListIAdditionalPIM != null) {
            this.mListIAdditionalPIM.clear();
        } else {
            Log.e("PHONEBACKUP", TAG + "clear error mListIAdditionalPIM null");
        }
    }
    
    /**
     * Add an IAdditionalPIM to the List of IAdditionalPIM objects
     */
    public boolean add(IAdditionalPIM a_IAdditionalPIM) {
        // Returns the result of ArrayList.add, which is true on success, or false for a null
        // argument. Duplicates are accepted, and a handler added twice receives every fan-out call
        // twice.
        boolean b_ret = false;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "add : ");
        }
        if (a_IAdditionalPIM != null) {
            if (this.mListIAdditionalPIM != null) {
                b_ret = this.mListIAdditionalPIM.add(a_IAdditionalPIM);
            } else {
                Log.e("PHONEBACKUP", TAG + "add error mListIAdditionalPIM null");
            }
        } else {
            Log.e("PHONEBACKUP", TAG + "add error paremeter null");
        }
        
        return b_ret;
    }
    
    /**
     * Remove an IAdditionalPIM from the List of IAdditionalPIM objects
     */
    public boolean remove(IAdditionalPIM a_IAdditionalPIM) {
        // ArrayList.remove(Object) removes only the first entry equal to the argument, as judged
        // by the handler's own equals.
        boolean b_ret = false;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "remove : ");
        }
        if (a_IAdditionalPIM != null) {
            if (this.mListIAdditionalPIM != null) {
                b_ret = this.mListIAdditionalPIM.remove(a_IAdditionalPIM);
            } else {
                Log.e("PHONEBACKUP", TAG + "remove error mListIAdditionalPIM null");
            }
        } else {
            Log.e("PHONEBACKUP", TAG + "remove error paremeter null");
        }
        
        return b_ret;
    }
    
    /**
     * Initialize all the registered IAdditionalPIM objects
     */
    public void init(Context a_Context) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "init : ");
        }
        // The context is stored even when the list is empty. Every handler present now receives
        // the same object, and handlers added afterwards receive nothing.
        this.mContext = a_Context;
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0)) {
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                additionPIMClass.init(this.mContext);
            }
        }        
    }
    
    /**
     * Return the number of optional supported fields by all 
     * the registered IAdditionalPIM objects
     */
    public int supportedFieldsCount() {
        // Sums each handler's count. For example, a single ContactRevision contributes 1, so two
        // of them give 2.
        int iSupFields = 0;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "supportedFieldsCount : ");
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0)) {
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                iSupFields = iSupFields + additionPIMClass.supportedFieldsCount();
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "supportedFieldsCount : iSupFields " + iSupFields);
        }
        return iSupFields;
    }
    
    /**
     * Return true if a given field is supported by any of the
     * registered IAdditionalPIM objects
     */
    public boolean isSupported(int a_FieldId, int a_AttributesId) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "getFields : ");
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0))
        { 
            // Asks every handler in turn and stops at the first yes. Unlike the value accessors,
            // it does not compare getType().
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                if (additionPIMClass.isSupported(a_FieldId, a_AttributesId) == true) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Fill the list BFields with all fields supported by 
     * the registered IAdditionalPIM objects
     */
    public void getFields(BFields a_Fields) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "getFields : ");
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0))
        { 
            // Each handler appends its own extended fields to the same BFields, so the fields
            // appear in list order.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                additionPIMClass.getFields(a_Fields);
            }
        }
    }
    
    /**
     * Call getFilledFields for each of the registered IAdditionalPIM and
     * fill the given a_Fields array with all the field ids collected from
     * each of the registered IAdditionalPIM objects
     */
    public int getFilledFields(int[] a_Fields, int a_Pos) {
        // Threads the write position through the handlers in list order. For example, with a_Pos
        // 5, a handler that writes one id returns 6, and a following handler that writes none also
        // returns 6. The caller's array must have room for every id written.
        int pos = a_Pos;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "getFields : ");
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0))
        { 
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                pos = additionPIMClass.getFilledFields(a_Fields, pos);
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "supportedFieldsCount : pos " + pos);
        }
        return pos;
    }
    
    /**
     * Search the IAdditionalPIM that handle a given field and return
     * the corresponding array counter
     */
    public int countValues(int a_Field) {
        int icountValues= 0;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "countValues : ");
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0))
        { 
            // There is no break, so when two handlers share a type, the last one's count wins. A
            // field that no handler owns yields 0.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                if (a_Field == additionPIMClass.getType()) {
                    icountValues = additionPIMClass.countValues(a_Field);
                }
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "supportedFieldsCount : icountValues " + icountValues);
        }
        return icountValues;
    }
    
    /**
     * Call the load function for each of the registered IAdditionalPIM objects
     */
    public void load(PIMItem a_PimItem) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "load : a_RawContactId ");
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0))
        { 
            // Every handler loads for the same item, whatever fields it owns, so per-handler
            // caches such as a revision are refreshed together.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                additionPIMClass.load(a_PimItem);
            }
        }
    }
    
    /**
     * Call the save function for each of the registered IAdditionalPIM objects
     */
    public void save(PIMItem a_PimItem, boolean a_Update) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "save()");
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0))
        { 
            // a_Update is passed unchanged to each handler, which chooses between update and
            // insert on its own.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                additionPIMClass.save(a_PimItem, a_Update);
            }
        }        
    }
    
    /**
     * Call the delete function for each of the registered IAdditionalPIM objects
     */
    public void delete(PIMItem a_PimItem) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "delete : a_PimItem ");
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0))
        { 
            // Each handler removes its own data for the item, and list order decides the order of
            // the deletions.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                additionPIMClass.delete(a_PimItem);
            }
        }
    }
    
    /**
     * Call the delete function for each of the registered IAdditionalPIM objects
     */
    public void delete(String a_Id) throws SyncException {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "delete : a_Id " + a_Id);
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0))
        { 
            // Same fan-out as the PIMItem overload, but keyed by the raw id string.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                additionPIMClass.delete(a_Id);
            }
        }
    }
    
    /**
     * Call the getDate function for the corresponding IAdditionalPIM object
     */
    public long getDate(int a_Field, int a_Index) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "getDate : a_Field " + a_Field);
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0)) 
        { 
            // Returns the answer of the first handler whose type equals the field, or 0 when none
            // matches.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                if (a_Field == additionPIMClass.getType()) {
                    return additionPIMClass.getDate(a_Field, a_Index);
                }
            }
        }
        return 0;
    }
    
    /**
     * Call the getStringArray function for the corresponding IAdditionalPIM object
     */
    public String[] getStringArray(int a_Field, int a_Index) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "getStringArray : a_Field " + a_Field);
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0)) 
        { 
            // Routed by getType() like getDate. Null means either no owner or an owner with no
            // array.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                if (a_Field == additionPIMClass.getType()) {
                    return additionPIMClass.getStringArray(a_Field, a_Index);
                }
            }
        }
        return null;
    }
    
    /**
     * Call the setDate function for the corresponding IAdditionalPIM object
     */
    public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "setDate : a_Field " + a_Field 
                    + " a_Index " + a_Index + " a_Attributes " + a_Attributes
                    + " a_Values " + a_Value);
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0))
        { 
            // Unlike the getters, this loop does not stop at a match, so every handler of that
            // type receives the value.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                if (a_Field == additionPIMClass.getType()) {
                    additionPIMClass.setDate(a_Field, a_Index, a_Attributes, a_Value);
                }
            }
        }        
    }
    
    /**
     * Call the setStringArray function for the corresponding IAdditionalPIM object
     */
    public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "setStringArray : a_Field " + a_Field 
                    + " a_Index " + a_Index + " a_Attributes " + a_Attributes
                    + " a_Values " + a_Values.toString());
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0))
        { 
            // Same routing as setDate: all handlers whose type matches receive the values.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                if (a_Field == additionPIMClass.getType()) {
                    additionPIMClass.setStringArray(a_Field, a_Index, a_Attributes, a_Values);
                }
            }
        }                
    }
    
    /**
     * Call the getString function for the corresponding IAdditionalPIM object
     */
    public String getString(int a_Field, int a_Index) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "getString : a_Field " + a_Field);
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0)) 
        { 
            // Returns the first matching handler's string, or null when no handler's type equals
            // the field.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                if (a_Field == additionPIMClass.getType()) {
                    return additionPIMClass.getString(a_Field, a_Index);
                }
            }
        }
        return null;
    }
    
    /**
     * Call the setString function for the corresponding IAdditionalPIM object
     */
    public void setString(int a_Field, int a_Index, int a_Attributes, String a_Values) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "setString : a_Field " + a_Field 
                    + "a_Index " + a_Index + "a_Attributes" + a_Attributes
                    + "a_Values" + a_Values.toString());
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0))
        { 
            // Delivered to every handler whose type matches, with no early return.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                if (a_Field == additionPIMClass.getType()) {
                    additionPIMClass.setString(a_Field, a_Index, a_Attributes, a_Values);
                }
            }
        }                
    }
    
    /**
     * Search the appropriate IAdditionalPIM object and call its
     * getFieldDataType function. Return the value returned by this function.
     */
    public int getFieldDataType(int a_Field) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "getFieldDataType : a_Field " + a_Field);
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0)) 
        { 
            // Depends on handlers returning a negative value for fields they do not own. The first
            // non-negative answer wins. The fallback 0 cannot be told apart from a real type code
            // 0.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                int attr = additionPIMClass.getFieldDataType(a_Field);
                if (attr >= 0) {
                    return attr;
                }
            }
        }
        return 0;        
    }
    
    /**
     * Search the appropriate IAdditionalPIM object and call its
     * getAttributes function. Return the value returned by this function.
     */
    public int getAttributes(int a_Field, int a_Index) {

        int attr;
        
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "getAttributes : a_Field " + a_Field
                    + "a_Index " + a_Index);
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0)) { 
            // First non-negative answer wins. For example, ContactRevision returns 0 for field
            // 5100, and -1 for other fields so the search moves on.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                attr = additionPIMClass.getAttributes(a_Field, a_Index);
                if (attr >= 0) {
                    return attr;
                }
            }
        }
        return 0;
    }
    
    /**
     * Search the appropriate IAdditionalPIM object and call its
     * stringArraySize function. Return the value returned by this function.
     */
    public int stringArraySize(int a_Field) {

        int attr;
        
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "getAttributes : a_Field " + a_Field);
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0)) { 
            // First non-negative size wins, and 0 is returned when every handler answers negative.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                attr = additionPIMClass.stringArraySize(a_Field);
                if (attr >= 0) {
                    return attr;
                }
            }
        }
        return 0;
    }
    
    /**
     * Call the isCompound function for each of the registered IAdditionalPIM objects
     * until one is found that handles the requested field
     */
    public boolean isCompound(int a_Field) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "getAttributes : a_Field " + a_Field);
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0)) 
        { 
            // Not filtered by getType(): the first handler that reports true decides the answer.
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                if (additionPIMClass.isCompound(a_Field) == true) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Starting from -1, combine the hashcodes computed by all
     * the registered IAdditionalPIM objects
     */
    @Override
    public int hashCode() {

        // Starts at -1 and folds each handler's hash in list order through BUtils.combineHash. The
        // result therefore depends on the order of the handlers, and an empty list gives -1.
        int hashcode = -1; 
        
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "hashCode");
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0)) 
        { 
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                hashcode = BUtils.combineHash(hashcode, additionPIMClass.hashCode());
            }
        }
        return hashcode;
    }

    /**
     * Return true if any of the registered IAdditionalPIM objects
     * asks for a preload during a fast sync
     */
    public boolean preLoadInFastSync(Cursor a_Cursor) {
        boolean b_ret = false;
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "preLoadInFastSync");
        }
        if ((this.mListIAdditionalPIM != null) && (this.mListIAdditionalPIM.size() > 0)) { 
            for (int i=0; i<this.mListIAdditionalPIM.size(); i++) {
                IAdditionalPIM additionPIMClass = (IAdditionalPIM) this.mListIAdditionalPIM.get(i);
                // The non-short-circuit | means every handler still receives the cursor after an
                // earlier one has returned true.
                b_ret = b_ret | additionPIMClass.preLoadInFastSync(a_Cursor);
            }
        }
        
        return b_ret;
    }
        

}
