package com.dalvato.sync.client.engine.pim.api;

import android.database.Cursor;

import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.SyncException;

import java.util.Map;

/**
 * An extra field of the items of a list, kept outside the item (its uid, its revision...).
 * The getters of the data type, attributes and array size answer -1 for a field that is not
 * this object's.
 */
public interface IAdditionalPIM {

	void init(Object a_Context);

	/** Takes the parameters of its entry in the configuration. */
	void configure(Map a_Params);

	/** @return the id of its field */
	int getType();

	int supportedFieldsCount();

	boolean isSupported(int a_FieldId, int a_AttributesId);

	/** Adds its fields to the encoder's fields. */
	void getFields(BFields a_Fields);

	/** Writes the ids of its fields that hold a value from a_Pos on, and returns the next position. */
	int getFilledFields(int[] a_Fields, int a_Pos);

	int countValues(int a_Field);

	/** Reads its values for the item. */
	void load(PIMItem a_PimItem);

	/** Stores its values for the item, after it was added or updated. */
	void save(PIMItem a_PimItem, boolean a_Update);

	void delete(PIMItem a_PimItem);

	void delete(String a_Id) throws SyncException;

	long getDate(int a_Field, int a_Index);

	void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value);

	String getString(int a_Field, int a_Index);

	void setString(int a_Field, int a_Index, int a_Attributes, String a_Value);

	String[] getStringArray(int a_Field, int a_Index);

	void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values);

	int getFieldDataType(int a_Field);

	int getAttributes(int a_Field, int a_Index);

	int stringArraySize(int a_Field);

	boolean isCompound(int a_Field);

	/**
	 * Called for each row of the raw contacts listed in a fast sync.
	 *
	 * @return true if it changed the item, so that its version must be read again
	 */
	boolean preLoadInFastSync(Cursor a_Cursor);
}
