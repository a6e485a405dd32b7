package com.dalvato.sync.client.engine.pim.api;

/**
 * A list of PIM items and the fields it supports.
 */
public interface PIMList {

	int[] getSupportedFields();

	boolean isSupportedField(int a_Field);

	/** @return the data type of the field: 0 binary, 1 boolean, 2 date, 3 int, 4 string, 5 string array */
	int getFieldDataType(int a_Field);

	/** @return the number of elements of a string array field, 0 for other fields */
	int stringArraySize(int a_Field);

	/** @return true if the formatted name is stored first part first */
	boolean getDontReverseFormattedName();
}
