package com.dalvato.sync.client.engine.encoder.pim.contact;

import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;
import com.dalvato.utils.BUtils;

import java.io.OutputStream;

/**
 * Encoder specific to VCARD in vCard2.1 and PIMItem specific to Contact
 */
public class BContactObjectEncoder extends BPimObjectEncoder
{
	/** DB id of the module */
	private static final String		DB_ID	= "contactinfos";

	/**
	 * Main constructor of the class, which construct a new
	 * BContactObjectEncoder object
	 * 
	 * @param a_PimList
	 *            the ContactList which manage this BContactObjectEncoder
	 *            object.
	 * @param a_ListIAdditionalPIM
	 *            addtionnal fields
	 * @param a_OldEncoding
	 *            is true set use old PREF tags encoding
	 */
	public BContactObjectEncoder(PIMList a_PimList,
			ListIAdditionalPIM a_ListIAdditionalPIM, boolean a_OldEncoding)
	{
		// Each encoded contact is wrapped in this vCard 2.1 header and footer; every line ends
		// with CRLF, as vCard lines require.
		super(a_PimList, "BEGIN:VCARD\r\nVERSION:2.1\r\n", "END:VCARD\r\n", 102,
				201, 202, 200);
		_ListIAdditionalPIM = a_ListIAdditionalPIM;
		// When true, getAttributesId also accepts PREF tags that are not a trailing ",PREF", such
		// as "PREF,WORK" or a bare "PREF".
		_oldEncoding = a_OldEncoding;
	}

	/**
	 * Get the ID of the synchronized module
	 * 
	 * @return the DB_ID
	 */
	@Override
	protected String getDbId()
	{
		return DB_ID;
	}

	/**
	 * Gets the type of the pim object
	 * 
	 * @return the type of the pim object
	 */
	@Override
	protected int getItemType()
	{
		return 5;
	}

	/**
	 * Test if the corresponding field type and attributes are supported by the
	 * current pim object
	 * 
	 * @param a_FieldId
	 *            the field type
	 * @param a_AttributesId
	 *            the field attributes
	 * @return true if the FieldId + AttributesId are supported by this pim
	 *         object, otherwise false
	 */
	@Override
	public boolean isSupported(int a_FieldId, int a_AttributesId)
	{
		// ignore the preferred flag
		if ((a_AttributesId & 0x80) != 0)
		{
			// With the bit cleared, attributes 0x81 are checked as 0x01, so a preferred value is
			// supported whenever its plain form is.
			a_AttributesId &= ~0x80;
		}
		return super.isSupported(a_FieldId, a_AttributesId);
	}

	/**
	 * Get the field type for a given field id
	 * 
	 * @return the field type for a given field id
	 */
	@Override
	protected int getFieldType(int a_FieldId)
	{
		// Field 105 is reported as type 5 here instead of the base class mapping; get and
		// setStringArray also handle 105 on their own.
		if (a_FieldId == 105)
		{
			return 5;
		}
		return super.getFieldType(a_FieldId);
	}

	/**
	 * Gets the attributs corresponding to the field value of the pim item and
	 * his position
	 * 
	 * @param a_FieldId
	 *            the field id
	 * @param a_Pos
	 *            the field position
	 * @return the field attributes which describes the field
	 */
	@Override
	protected int getAttributes(int a_FieldId, int a_Pos)
	{
		int iAtt = super.getAttributes(a_FieldId, a_Pos);
		// The base class may return the preferred bit. It is kept only when _fields has a
		// preferred entry for this field and these attributes. If _fields is null, the bit is left
		// as it is.
		if ((iAtt & 0x80) != 0)
		{
			if (_fields != null && !_fields.hasPreferred(a_FieldId, iAtt))
			{
				//remove the preferred attributes
				iAtt &= ~0x80;
			}
		}
		return iAtt;
	}

	/**
	 * Get the attributes name for a given field id
	 * 
	 * @param a_FieldId
	 *            the field id
	 * @param a_AttributesId
	 *            the attributes id
	 * @return the attributes name, with PREF added for preferred attributes
	 */
	@Override
	protected String getAttributesName(int a_FieldId, int a_AttributesId)
	{
		String sRet = null;
		if (getFields() != null)
		{
			// The preferred bit is stripped before the name lookup and written back as a PREF tag.
			// A plain name "WORK" becomes "WORK,PREF", and a lookup that gives no name becomes
			// just "PREF".
			if ((a_AttributesId & 0x80) != 0)
			{

				sRet = _fields.getAttributesName(a_FieldId, a_AttributesId
						& ~0x80);
				if (sRet != null)
				{
					sRet += ",PREF";
				} else
				{
					sRet = "PREF";
				}
			}

			else
			{
				sRet = _fields.getAttributesName(a_FieldId, a_AttributesId);
			}
		}
		// Null when no fields are defined.
		return sRet;
	}

	/**
	 * Get the attributes id from its name for a given field id.
	 * 
	 * @param a_FieldName
	 *            Field name this.
	 * @param a_AttributesName
	 *            Attributes name.
	 * @return the attributes id, with the preferred flag for PREF tags, or -1
	 *         if no fields are defined
	 */
	@Override
	protected int getAttributesId(String a_FieldName, String a_AttributesName)
	{
		int iRet = -1;
		if (getFields() != null)
		{
			if (a_AttributesName != null)
			{
				// PREF tags at the end
				if (a_AttributesName.endsWith(",PREF"))
				{
					// Drop the five characters of ",PREF" and look up the rest, so "WORK,PREF"
					// returns the id of "WORK" with 0x80 set. An unknown tag gives -1, and -1 |
					// 0x80 is still -1.
					String sTag = a_AttributesName.substring(0,
							a_AttributesName.length() - 5);
					iRet = _fields.getAttributesId(a_FieldName, sTag);
					return iRet | 0x80;
				} else if (_oldEncoding)
				{
					// PREF tags without a comma
					int iIndex = a_AttributesName.indexOf("PREF");
					// Only reached when ",PREF" is not at the end. "PREF,WORK" and "A,PREF,B" lose
					// the tag and become "WORK" and "A,B".
					if (iIndex != -1)
					{
						String sTag = a_AttributesName.replace(",PREF", "")
								.replace("PREF,", "");
						// A bare "PREF" leaves nothing to look up, so the lookup gets a null
						// attribute name.
						if (sTag.equals("PREF"))
						{
							sTag = null;
						}
						return _fields.getAttributesId(a_FieldName, sTag)
								| 0x80;
					}
				}
			}
			// Names without PREF, and every name when _oldEncoding is false and ",PREF" is not at
			// the end, are looked up unchanged.
			iRet = _fields.getAttributesId(a_FieldName, a_AttributesName);
		}
		return iRet;
	}

	/**
	 * Get the revision id
	 * 
	 * @return the revision id
	 */
	@Override
	protected int getRevisionId()
	{
		return 114;
	}

	/**
	 * Gets the data have the specified field from Pim.STRING field types.
	 * 
	 * @param a_FieldType
	 *            the type of the field
	 * @param a_FieldId
	 *            the field id (used if a field items is a compound field)
	 * @param a_Index
	 *            Index of the field instance this field. Use this index in
	 *            methods like contact.getString(fieldID, index). May be zero if
	 *            there is only one instance.
	 * @return the String data or null if there is only one instance.
	 * @throws SyncException
	 *             Indicates this is an invalid object.
	 */
	@Override
	protected String get(int a_FieldType, int a_FieldId, int a_Index)
			throws SyncException
	{
		String sRet = null;
		if (a_FieldId == 105)
		{
			// Field 105 is produced only for index 0 of a present item; any other index gives
			// null.
			if (a_Index == 0 && _pimItem != null)
			{
				sRet = getFormattedName();
			}
		} else if (a_FieldId == 101
				|| a_FieldId == 119)
		{
			// Fields 101 and 119 are stored as dates and written as UTC text, with the device
			// factory choosing GMT-only and old-encoding formatting.
			long lBirthday = _pimItem.getDate(a_FieldId, a_Index);
			sRet = BUtils.dateToUTC(lBirthday, DeviceFactory.getInstance()
					.supportsOnlyGmtTime(), DeviceFactory.getInstance()
					.oldEncoding(), true);
		} else
		{
			sRet = super.get(a_FieldType, a_FieldId, a_Index);
		}

		return sRet;
	}

	/**
	 * Add the array of String data, to specified field.
	 * 
	 * @param a_FieldId
	 *            the fiel id
	 * @param a_AttributesId
	 *            the field attributes
	 * @param a_Values
	 *            a string array values
	 */
	@Override
	protected void setStringArray(int a_FieldId, int a_AttributesId,
			String[] a_Values)
	{
		// Field 105 is stored as one string, second part first, joined by a space and trimmed.
		// {"A","B"} is stored as "B A", which getFormattedName turns back into "A;B". A missing or
		// empty second part stores only "A", with no space.
		if (a_FieldId == 105)
		{
			if (a_Values.length == 1 || a_Values[1] == null
					|| a_Values[1].length() == 0)
			{
				super.setString(a_FieldId, a_AttributesId, a_Values[0].trim());
			} else if (a_Values[0] == null || a_Values[0].length() == 0)
			{
				// An empty first part keeps a trailing space after the second part.
				super.setString(a_FieldId, a_AttributesId,
						a_Values[1].trim() + " ");
			} else
			{
				super.setString(
						a_FieldId,
						a_AttributesId,
						a_Values[1].trim() + " " + a_Values[0].trim());
			}
		} else
		{
			super.setStringArray(a_FieldId, a_AttributesId, a_Values);
		}
	}

	/**
	 * this method return a boolean value to check if the fields list contains
	 * the name field
	 * 
	 * @param a_FieldIds
	 *            the list of the field ids in integers
	 * @return true if the list contains the name field id else false
	 */
	private boolean hasNameId(int[] a_FieldIds)
	{
		boolean bRet = false;
		// Stops at the first 106; an empty array gives false.
		for (int iIndex = 0; iIndex < a_FieldIds.length; iIndex++)
		{
			if (a_FieldIds[iIndex] == 106)
			{
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	/**
	 * Gets the formated name stored with a space separator. It returns the
	 * part after the first space, ';' and the part before it, or the reverse
	 * when the list asks not to reverse the formatted name
	 * 
	 * @return the formatted name depending on the device type
	 * @throws SyncException
	 *             during the name retrieving
	 */
	private String getFormattedName() throws SyncException
	{
		// Splits only on the first space. By default "B A" gives "A;B", or "B;A" when the list
		// sets getDontReverseFormattedName. A value with no space is returned as stored, and a
		// null or empty value gives null.
		String sRet = _pimItem.getString(105, 0);
		if (sRet != null && sRet.length() >= 1)
		{
			int iPos = sRet.indexOf(' ');
			if (iPos != -1)
			{
				if (_pimList.getDontReverseFormattedName())
				{
					sRet = escape(sRet.substring(0, iPos)) + ";"
							+ escape(sRet.substring(iPos + 1).trim());
				} else
				{
					sRet = escape(sRet.substring(iPos + 1).trim()) + ";"
							+ escape(sRet.substring(0, iPos));
				}
			}
		} else
		{
			sRet = null;
		}
		return sRet;
	}

	/**
	 * Check if the given field is a field with a different type between client
	 * and server (eg. Compound on server side and simple on client side)
	 * 
	 * @param a_FieldIds
	 *            The list of available field ids
	 * @param a_Out
	 *            the output stream to encode the contact
	 * @param a_FieldId
	 *            the id of the field to test
	 * @param a_AttributesId
	 *            the attributes id of the field to test
	 * @throws SyncException
	 *             a SyncException
	 */
	@Override
	protected void checkUnsupported(int[] a_FieldIds, OutputStream a_Out,
			int a_FieldId, int a_AttributesId) throws SyncException
	{
		// When the field list lacks 106, a 106 property is written from the same formatted name as
		// 105, so the output still carries it.
		if (a_FieldId == 105 && !hasNameId(a_FieldIds)) // add the name field
		{
			super.encode(a_Out, 106, 0,
					getFormattedName(), null);
		}
	}

	/**
	 * Test if a field is a compound field (containing several sub fields)
	 * 
	 * @param a_FieldId
	 *            the field id
	 * @return true if it is a compound field
	 */
	@Override
	protected boolean isCompound(int a_FieldId)
	{
		// This list only widens the base class answer; it never makes a field the base treats as
		// compound into a simple one.
		return a_FieldId == 106
				|| a_FieldId == 105
				|| a_FieldId == 100
				|| a_FieldId == 109
				|| a_FieldId == 1220
				|| a_FieldId == 1225
				|| a_FieldId == 1226
				|| a_FieldId == 1227
				|| a_FieldId == 1210
				|| a_FieldId == 1211
				|| a_FieldId == 1202
				|| a_FieldId == 1201
				|| a_FieldId == 1203
				|| super.isCompound(a_FieldId);
	}

	/**
	 * This class contain a StringField for a Contact
	 */
	public static class TStringField
	{
		/** the field type */
		public int		Field;
		/** the field attributes */
		public int		Attribute;
		/** the field values */
		public String	Value;

		/**
		 * Class's constructor create a new object with his fields type,
		 * attributes and values
		 * 
		 * @param a_Field
		 *            the field type
		 * @param a_Attribute
		 *            the field attributes
		 * @param a_Value
		 *            the field values
		 */
		public TStringField(int a_Field, int a_Attribute, String a_Value)
		{
			super();
			Field = a_Field;
			Attribute = a_Attribute;
			Value = a_Value;
		}
	}
}
