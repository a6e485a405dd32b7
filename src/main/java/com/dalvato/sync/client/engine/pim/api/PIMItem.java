package com.dalvato.sync.client.engine.pim.api;

/**
 * An item of a PIM list. Values are read and written by field id and index; the data types
 * of the fields are 0 binary, 1 boolean, 2 date, 3 int, 4 string and 5 string array.
 */
public interface PIMItem {

	PIMList getPIMList();

	/** @return the ids of the fields that hold a value */
	int[] getFields();

	int countValues(int a_Field);

	int getAttributes(int a_Field, int a_Index);

	String getString(int a_Field, int a_Index);

	int getInt(int a_Field, int a_Index);

	boolean getBoolean(int a_Field, int a_Index);

	long getDate(int a_Field, int a_Index);

	byte[] getBinary(int a_Field, int a_Index);

	String[] getStringArray(int a_Field, int a_Index);

	void setString(int a_Field, int a_Index, int a_Attributes, String a_Value);

	void setInt(int a_Field, int a_Index, int a_Attributes, int a_Value);

	void setBoolean(int a_Field, int a_Index, int a_Attributes, boolean a_Value);

	void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value);

	void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length);

	void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Value);

	void addString(int a_Field, int a_Attributes, String a_Value);

	void addInt(int a_Field, int a_Attributes, int a_Value);

	void addBoolean(int a_Field, int a_Attributes, boolean a_Value);

	void addDate(int a_Field, int a_Attributes, long a_Value);

	void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length);

	void addStringArray(int a_Field, int a_Attributes, String[] a_Value);

	void removeValue(int a_Field, int a_Index);

	boolean isModified();

	String[] getCategories();

	void addToCategory(String a_Category);

	void removeFromCategory(String a_Category);

	int maxCategories();

	/** Saves the item in its list, with the fields the server supports. */
	void commit(IFields a_Fields) throws PIMException;

	/** @return the local id of the item */
	String getId();

	String getUid();
}
