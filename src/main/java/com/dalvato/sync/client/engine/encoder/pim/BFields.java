package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The fields a vObject encoder writes and reads: the name of each field and of its attribute
 * bits. An attribute value is written as the names of its bits joined by ',' (512 | 4 gives
 * "FAX,WORK") and is supported when each of its bits has a name. Filled by the device
 * (IDevice.getFields) and by the additional PIMs.
 */
public class BFields implements IFields {

	private PIMList mList;

	/** Field name by field id */
	private Map<Integer, String> mNames = new HashMap<Integer, String>();

	/** Field id by field name; a field added later under the same name wins */
	private Map<String, Integer> mIds = new HashMap<String, Integer>();

	/** Attribute bit names by field id */
	private Map<Integer, Map<Integer, String>> mAttributes = new HashMap<Integer, Map<Integer, String>>();

	/**
	 * @param a_List The list whose items are encoded, which gives the size of compound fields
	 */
	public BFields(PIMList a_List) {
		mList = a_List;
	}

	/**
	 * Add a field, supported without attributes.
	 */
	public void addField(int a_FieldId, String a_Name) {
		mNames.put(a_FieldId, a_Name);
		mIds.put(a_Name.toUpperCase(Locale.US), a_FieldId);
		if (!mAttributes.containsKey(a_FieldId)) {
			mAttributes.put(a_FieldId, new HashMap<Integer, String>());
		}
	}

	/**
	 * Add a field that an additional PIM keeps.
	 */
	public void addExtendedField(int a_FieldId, String a_Name) {
		addField(a_FieldId, a_Name);
	}

	/**
	 * Name an attribute bit of a field. Bit 0x80 named "PREF" lets the field mark its preferred
	 * value.
	 */
	public void addAttribute(int a_FieldId, int a_Bit, String a_Name) {
		Map<Integer, String> bits = mAttributes.get(a_FieldId);
		if (bits != null) {
			bits.put(a_Bit, a_Name.toUpperCase(Locale.US));
		}
	}

	public boolean isSupported(int a_FieldId, int a_AttributesId) {
		Map<Integer, String> bits = mAttributes.get(a_FieldId);
		if (bits == null) {
			return false;
		}
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((a_AttributesId & bit) != 0 && !bits.containsKey(bit)) {
				return false;
			}
		}
		return true;
	}

	public boolean[] getSupportedComponents(int a_FieldId) {
		int size = (mList != null ? mList.stringArraySize(a_FieldId) : 0);
		if (size <= 0) {
			return null;
		}
		boolean[] components = new boolean[size];
		for (int i = 0; i < size; ++i) {
			components[i] = true;
		}
		return components;
	}

	/**
	 * @return the name of the field, null if it is unknown
	 */
	public String getFieldName(int a_FieldId) {
		return mNames.get(a_FieldId);
	}

	/**
	 * @return the names of the attribute bits joined by ',', null for no attributes or an
	 *         unsupported value
	 */
	public String getAttributesName(int a_FieldId, int a_AttributesId) {
		if (a_AttributesId == 0 || !isSupported(a_FieldId, a_AttributesId)) {
			return null;
		}
		Map<Integer, String> bits = mAttributes.get(a_FieldId);
		StringBuilder name = new StringBuilder();
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((a_AttributesId & bit) != 0) {
				if (name.length() > 0) {
					name.append(',');
				}
				name.append(bits.get(bit));
			}
		}
		return name.toString();
	}

	/**
	 * @return the id of the field, -1 if it is unknown
	 */
	public int getFieldId(String a_FieldName) {
		Integer id = (a_FieldName != null ? mIds.get(a_FieldName.toUpperCase(Locale.US)) : null);
		return (id != null ? id : -1);
	}

	/**
	 * @param a_AttributesName Attribute names separated by ',' or ';', in any order
	 * @return the attributes id, 0 for no name, -1 if the field or a name is unknown
	 */
	public int getAttributesId(String a_FieldName, String a_AttributesName) {
		int fieldId = getFieldId(a_FieldName);
		if (fieldId == -1) {
			return -1;
		}
		int attributes = 0;
		if (a_AttributesName != null) {
			Map<Integer, String> bits = mAttributes.get(fieldId);
			BStringTokenizer names = new BStringTokenizer(a_AttributesName.toUpperCase(Locale.US), ",;", false);
			while (names.hasMoreElements()) {
				String name = names.getNextToken().trim();
				int bit = 0;
				for (Map.Entry<Integer, String> entry : bits.entrySet()) {
					if (entry.getValue().equals(name)) {
						bit = entry.getKey();
						break;
					}
				}
				if (bit == 0) {
					return -1;
				}
				attributes |= bit;
			}
		}
		return attributes;
	}

	/**
	 * @return true if values of the field may be marked preferred
	 */
	public boolean hasPreferred(int a_FieldId, int a_AttributesId) {
		Map<Integer, String> bits = mAttributes.get(a_FieldId);
		return bits != null && bits.containsKey(0x80);
	}
}
