package com.dalvato.sync.client.engine.pim.api;

/**
 * Fields and attributes the server supports, used to load and update items.
 */
public interface IFields {

	/**
	 * @return true if the field with these attributes is supported
	 */
	boolean isSupported(int a_FieldId, int a_AttributesId);

	/**
	 * @return one flag per component of a compound field (7 for an address, 5 for a name), or
	 *         null for a simple field
	 */
	boolean[] getSupportedComponents(int a_FieldId);
}
