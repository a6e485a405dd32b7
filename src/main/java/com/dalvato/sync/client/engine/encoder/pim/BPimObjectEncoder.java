package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;
import com.dalvato.utils.BUtils;

import java.io.OutputStream;
import java.util.Date;

/**
 * Common encoder of the PIM items (contacts, events, tasks) to and from vObjects. The values
 * are read from and written to the item, or to the additional PIM that keeps the field.
 */
public abstract class BPimObjectEncoder extends BVObjectEncoder {

	/** Class field values written as names */
	private static final String[] CLASS_NAMES = { "PRIVATE", "PUBLIC", "CONFIDENTIAL" };

	protected PIMItem _pimItem;

	protected PIMList _pimList;

	protected ListIAdditionalPIM _ListIAdditionalPIM;

	/** Class field id and its private, public and confidential values */
	private int mClassId;
	private int[] mClassValues;

	/**
	 * @param a_PimList The list of the items
	 * @param a_Header The vObject header
	 * @param a_Footer The vObject footer
	 * @param a_ClassId The class field id
	 * @param a_ClassPrivate The value of a private item
	 * @param a_ClassPublic The value of a public item
	 * @param a_ClassConfidential The value of a confidential item
	 */
	public BPimObjectEncoder(PIMList a_PimList, String a_Header, String a_Footer, int a_ClassId,
			int a_ClassPrivate, int a_ClassPublic, int a_ClassConfidential) {
		super(a_Header, a_Footer);
		_pimList = a_PimList;
		_fields = new BFields(a_PimList);
		mClassId = a_ClassId;
		mClassValues = new int[] { a_ClassPrivate, a_ClassPublic, a_ClassConfidential };
	}

	/**
	 * @return the name of the synchronized module
	 */
	protected abstract String getDbId();

	/**
	 * Encode the item.
	 *
	 * @return the vObject
	 */
	public byte[] encode(PIMItem a_PimItem) throws SyncException {
		_pimItem = a_PimItem;
		return encode();
	}

	/**
	 * Decode the vObject into the item.
	 *
	 * @param a_Update Whether the item is updated
	 * @return the item type
	 */
	public int decode(boolean a_Update, byte[] a_Data, PIMItem a_PimItem) throws SyncException {
		_pimItem = a_PimItem;
		return decode(a_Update, a_Data);
	}

	/**
	 * @return the date of a UTC text (yyyyMMddTHHmmss, with a final Z for GMT)
	 */
	protected Date UTCToDate(String a_Value) {
		return BUtils.UTCToDate(a_Value);
	}

	/** @return true if an additional PIM keeps the field */
	private boolean isAdditional(int a_FieldId) {
		return _ListIAdditionalPIM != null && _ListIAdditionalPIM.isSupported(a_FieldId, 0);
	}

	@Override
	protected boolean isCompound(int a_FieldId) {
		return isAdditional(a_FieldId) ? _ListIAdditionalPIM.isCompound(a_FieldId) : super.isCompound(a_FieldId);
	}

	/**
	 * The data type of the list (0 binary, 1 boolean, 2 date, 3 int, 4 string, 5 string array)
	 * becomes the encoder's type (1 binary, 6 boolean, 3 date, 2 int, 4 string, 5 string array).
	 */
	@Override
	protected int getFieldType(int a_FieldId) {
		int type = isAdditional(a_FieldId) ? _ListIAdditionalPIM.getFieldDataType(a_FieldId) : _pimList.getFieldDataType(a_FieldId);
		switch (type) {
		case 0:
			return 1;
		case 1:
			return 6;
		case 2:
			return 3;
		case 3:
			return 2;
		case 4:
		case 5:
			return type;
		default:
			return 0;
		}
	}

	@Override
	protected int[] getFilledFields() {
		int[] fields = _pimItem.getFields();
		if (fields == null) {
			fields = new int[0];
		}
		if (_ListIAdditionalPIM == null) {
			return fields;
		}
		int[] all = new int[fields.length + _ListIAdditionalPIM.supportedFieldsCount()];
		System.arraycopy(fields, 0, all, 0, fields.length);
		int count = _ListIAdditionalPIM.getFilledFields(all, fields.length);
		int[] res = new int[count];
		System.arraycopy(all, 0, res, 0, count);
		return res;
	}

	@Override
	protected int getAttributes(int a_FieldId, int a_Index) {
		return isAdditional(a_FieldId) ? _ListIAdditionalPIM.getAttributes(a_FieldId, a_Index) : _pimItem.getAttributes(a_FieldId, a_Index);
	}

	@Override
	protected int countValues(int a_FieldId) {
		return isAdditional(a_FieldId) ? _ListIAdditionalPIM.countValues(a_FieldId) : _pimItem.countValues(a_FieldId);
	}

	/**
	 * The class field is written as its name.
	 */
	@Override
	protected String get(int a_FieldType, int a_FieldId, int a_Index) throws SyncException {
		if (a_FieldId == mClassId && a_FieldType == 2) {
			int value = getInt(a_FieldId, a_Index);
			for (int i = 0; i < mClassValues.length; ++i) {
				if (mClassValues[i] == value) {
					return CLASS_NAMES[i];
				}
			}
			return null;
		}
		return super.get(a_FieldType, a_FieldId, a_Index);
	}

	@Override
	protected int getInt(int a_FieldId, int a_Index) {
		return _pimItem.getInt(a_FieldId, a_Index);
	}

	@Override
	protected String getBoolean(int a_FieldId, int a_Index) {
		return _pimItem.getBoolean(a_FieldId, a_Index) ? "TRUE" : "FALSE";
	}

	@Override
	protected long getDate(int a_FieldId, int a_Index) {
		return isAdditional(a_FieldId) ? _ListIAdditionalPIM.getDate(a_FieldId, a_Index) : _pimItem.getDate(a_FieldId, a_Index);
	}

	@Override
	protected String getString(int a_FieldId, int a_Index) {
		return isAdditional(a_FieldId) ? _ListIAdditionalPIM.getString(a_FieldId, a_Index) : _pimItem.getString(a_FieldId, a_Index);
	}

	@Override
	protected String[] getStringArray(int a_FieldId, int a_Index) {
		return isAdditional(a_FieldId) ? _ListIAdditionalPIM.getStringArray(a_FieldId, a_Index) : _pimItem.getStringArray(a_FieldId, a_Index);
	}

	@Override
	protected byte[] getBinary(int a_FieldId, int a_Index) {
		return _pimItem.getBinary(a_FieldId, a_Index);
	}

	@Override
	protected void removeField(int a_FieldId) {
		for (int i = _pimItem.countValues(a_FieldId) - 1; i >= 0; --i) {
			_pimItem.removeValue(a_FieldId, i);
		}
	}

	/**
	 * The class field is read from its name.
	 */
	@Override
	protected void setInt(int a_FieldId, int a_AttributesId, String a_Value) {
		int value = -1;
		if (a_FieldId == mClassId) {
			for (int i = 0; i < CLASS_NAMES.length; ++i) {
				if (CLASS_NAMES[i].equalsIgnoreCase(a_Value.trim())) {
					value = mClassValues[i];
				}
			}
		}
		_pimItem.addInt(a_FieldId, a_AttributesId, value != -1 ? value : Integer.parseInt(a_Value.trim()));
	}

	@Override
	protected void setBoolean(int a_FieldId, int a_AttributesId, String a_Value) {
		_pimItem.addBoolean(a_FieldId, a_AttributesId, "TRUE".equalsIgnoreCase(a_Value.trim()) || "1".equals(a_Value.trim()));
	}

	@Override
	protected void setDate(int a_FieldId, int a_AttributesId, String a_Value) {
		long date = UTCToDate(a_Value.trim()).getTime();
		if (isAdditional(a_FieldId)) {
			_ListIAdditionalPIM.setDate(a_FieldId, 0, a_AttributesId, date);
		} else {
			_pimItem.addDate(a_FieldId, a_AttributesId, date);
		}
	}

	@Override
	protected void setString(int a_FieldId, int a_AttributesId, String a_Value) {
		if (isAdditional(a_FieldId)) {
			_ListIAdditionalPIM.setString(a_FieldId, 0, a_AttributesId, a_Value);
		} else {
			_pimItem.addString(a_FieldId, a_AttributesId, a_Value);
		}
	}

	/**
	 * The values are given the size of the list's string array, missing components being null.
	 */
	@Override
	protected void setStringArray(int a_FieldId, int a_AttributesId, String[] a_Values) {
		if (isAdditional(a_FieldId)) {
			_ListIAdditionalPIM.setStringArray(a_FieldId, 0, a_AttributesId, a_Values);
			return;
		}
		String[] values = a_Values;
		int size = _pimList.stringArraySize(a_FieldId);
		if (size > 0 && size != values.length) {
			values = new String[size];
			System.arraycopy(a_Values, 0, values, 0, Math.min(size, a_Values.length));
		}
		for (int i = 0; i < values.length; ++i) {
			if (values[i] != null && values[i].length() == 0) {
				values[i] = null;
			}
		}
		_pimItem.addStringArray(a_FieldId, a_AttributesId, values);
	}

	@Override
	protected void setBinary(int a_FieldId, int a_AttributesId, byte[] a_Data) {
		_pimItem.addBinary(a_FieldId, a_AttributesId, a_Data, 0, a_Data.length);
	}

	@Override
	protected void setForUpdate(boolean a_Update) {
		// an item is updated or created according to its id when it is committed
	}

	@Override
	protected String dateToUTC(long a_UTCValue) {
		return BUtils.dateToUTC(a_UTCValue);
	}

	@Override
	protected void checkUnsupported(int[] a_Fields, OutputStream a_Out, int a_FieldId, int a_AttributesId) throws SyncException {
	}
}
