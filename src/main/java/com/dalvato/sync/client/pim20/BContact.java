package com.dalvato.sync.client.pim20;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.TDataType;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Android implementation of contact.
 * 
 * Field ids used below: 100 address, 101 birthday, 103 email, 105 formatted name,
 * 106 name, 107 nickname, 108 note, 109 organization, 110 photo, 114 revision,
 * 115 phone, 116 title, 117 uid, 118 url, 119 anniversary, 1100 IM, 1315 starred.
 */
public class BContact implements Contact {
	private static final String TAG = "BContact - ";

	/**
	 * Phone types handled by this class. The constructor turns each of these lists into a lookup
	 * set; the order inside a list does not matter.
	 */
	private static final Integer[] phoneTypes = { new Integer(Phone.TYPE_MOBILE), new Integer(Phone.TYPE_HOME),
		new Integer(Phone.TYPE_WORK), new Integer(Phone.TYPE_FAX_WORK), new Integer(Phone.TYPE_FAX_HOME),
		new Integer(Phone.TYPE_PAGER), new Integer(Phone.TYPE_OTHER), new Integer(Phone.TYPE_CAR),
		new Integer(Phone.TYPE_ISDN), new Integer(Phone.TYPE_OTHER_FAX), new Integer(Phone.TYPE_WORK_MOBILE),
		new Integer(Phone.TYPE_WORK_PAGER), new Integer(Phone.TYPE_CALLBACK), new Integer(Phone.TYPE_COMPANY_MAIN),
		new Integer(Phone.TYPE_MAIN), new Integer(Phone.TYPE_RADIO), new Integer(Phone.TYPE_TELEX),
		new Integer(Phone.TYPE_TTY_TDD), new Integer(Phone.TYPE_ASSISTANT), new Integer(Phone.TYPE_MMS),
		new Integer(Phone.TYPE_CUSTOM) };

	private static final Integer[] emailTypes = { new Integer(Email.TYPE_OTHER), new Integer(Email.TYPE_HOME),
		new Integer(Email.TYPE_WORK), new Integer(Email.TYPE_MOBILE), new Integer(Email.TYPE_CUSTOM) };

	private static final Integer[] addressTypes = { new Integer(StructuredPostal.TYPE_OTHER),
		new Integer(StructuredPostal.TYPE_HOME), new Integer(StructuredPostal.TYPE_WORK),
		new Integer(StructuredPostal.TYPE_CUSTOM) };

	private static final Integer[] imTypes = { new Integer(Im.TYPE_OTHER), new Integer(Im.TYPE_HOME),
		new Integer(Im.TYPE_WORK), };
	
	private static final Integer[] urlTypes = { new Integer(Website.TYPE_HOMEPAGE),
		new Integer(Website.TYPE_BLOG), new Integer(Website.TYPE_PROFILE),
		new Integer(Website.TYPE_HOME), new Integer(Website.TYPE_WORK),
		new Integer(Website.TYPE_FTP), new Integer(Website.TYPE_OTHER)};
	
	/** Supported phone type in Android. */
	protected SparseBooleanArray mPhoneSupportedTypes;

	/** Supported email type in Android. */
	protected SparseBooleanArray mEmailSupportedTypes;

	/** Supported im type in Android. */
	protected SparseBooleanArray mImSupportedTypes;
	
	/** Supported address type in Android. */
	protected SparseBooleanArray mAddrSupportedTypes;
	
	/** Supported URL type in Android. */
	protected SparseBooleanArray mUrlSupportedTypes;

	/**
	 * Holds the class-wide IDs identifying fields supported by this
	 * implementation. If new PIM fields become supported they should be added
	 * here.
	 */
	public static final int[] _supportedFields = { 
		117, 106, 107, 109, 116, 108, 115, 103, 100, 101, 119, 118, 110, 1315, 1100
	};

	/**
	 * Context used to access the contacts provider.
	 */
	protected Context _context;

	/** Content uri. */
	protected Uri _contactUri;

	/**
	 * Hold this Contact's parent list.
	 */
	protected BContactList _pimList;

	/** Format Name. */
	protected String _formattedName;

	/** Other name components. */
	protected TDataType mName;

	/** Nickname. */
	protected String mNickname;

	/** Organisation. */
	protected String _org;

	/** Title. */
	protected String _title;

	/** Photo Data. */
	protected byte[] _photoData;

	/**
	 * Holds the length of the photo data.
	 */
	protected int mPhotoLengthHashCode = 0;

	/** Note. */
	protected String _note;

	/** Revision. */
	protected String _revision;

	/** Uid. */
	protected String mUid;

	/** Raw contact pimID id. */
	public long _rawContactId;

	/** Phones numbers. */
	protected TDataType[] _phones;

	/** Emails. */
	protected TDataType[] _emails;

	/** IM */
	protected TDataType[] mIms;

	/** Address fields. */
	protected TDataType[] _address;

	/** Birthday. */
	protected String mBirthday;

	/** Anniversary. */
	protected String mAnniversary;
	
	/** Url. */
	protected TDataType[] mUrls;


	/** For update. */
	protected boolean _forUpdate;
	
	/** RawContact version. */
	private int mRawContactVersion;
	
	/** Starred fiels. */
	protected int mStarred;

	/**
	 * Constructs a representation of a single Android Contact.
	 * 
	 * @param a_Context
	 *            Application context
	 * @param a_Id
	 *            representing the current contact.
	 */
	public BContact(Context a_Context, long a_Id, BContactList a_PimList) throws PIMException {
		// A negative id leaves _contactUri null. load(Cursor, boolean) fills the id and URI only
		// in that state, and load(int, IFields) does nothing until a URI exists.
		_context = a_Context;
		_rawContactId = a_Id;
		_pimList = a_PimList;
		if (_rawContactId >= 0) {
			_contactUri = contactUri(_rawContactId, _pimList);
		}
		// Only the Android types listed in the static arrays are loaded, compared and deleted.
		// Rows of any other type are left untouched by update.
		mPhoneSupportedTypes = new SparseBooleanArray(phoneTypes.length);
		for (int i = 0; i < phoneTypes.length; ++i) {
			mPhoneSupportedTypes.put(phoneTypes[i], true);
		}
		mEmailSupportedTypes = new SparseBooleanArray(emailTypes.length);
		for (int i = 0; i < emailTypes.length; ++i) {
			mEmailSupportedTypes.put(emailTypes[i], true);
		}

		mImSupportedTypes = new SparseBooleanArray(imTypes.length);
		for (int i = 0; i < imTypes.length; ++i) {
			mImSupportedTypes.put(imTypes[i], true);
		}
		
		mAddrSupportedTypes = new SparseBooleanArray(addressTypes.length);
		for (int i = 0; i < addressTypes.length; ++i) {
			mAddrSupportedTypes.put(addressTypes[i], true);
		}
		
		mUrlSupportedTypes = new SparseBooleanArray(urlTypes.length);
		for (int i = 0; i < urlTypes.length; ++i) {
			mUrlSupportedTypes.put(urlTypes[i], true);
		}
	}

	/**
	 * Get the URI for the appropriate id, in the appropriate vcard type.
	 * 
	 * @param a_Id
	 *            ID
	 * @param a_PimList
	 *            PIM list
	 * @return the contact Uri
	 */
	public static Uri contactUri(long a_Id, BContactList a_PimList) {
		// Appends the id to the raw contact URI of the sync account manager. parseContactUri reads
		// it back.
		return ContentUris.withAppendedId(a_PimList.getSyncAccountManager().getContactRawUri(), a_Id);
	}

	/**
	 * Get the ID of the contact given a URI.
	 * 
	 * @param a_ContactUri
	 *            the contact Uri
	 * 
	 * @return The Id.
	 */
	public static long parseContactUri(Uri a_ContactUri) {
		// The last path segment must be the numeric id, or Long.parseLong throws
		// NumberFormatException.
		return Long.parseLong(a_ContactUri.getLastPathSegment());
	}

	/**
	 * Set the string value based on the field type.
	 * 
	 * @param a_Type
	 *            BlackBerry field type
	 * @param a_Data
	 *            Data string.
	 */
	private void setString(int a_Type, String a_Data) {
		// a_Data must not be null. Every value is trimmed, and a note also has CRLF turned into
		// LF.
		switch (a_Type) {
			case 105:
				_formattedName = a_Data.trim();
				break;
			case 117:
				mUid = a_Data.trim();
				break;
			case 116:
				_title = a_Data.trim();
				break;
			case 107:
				mNickname = a_Data.trim();
				break;
			case 108:
				_note = a_Data.trim().replace("\r\n", "\n");
				break;
			default:
				break;
		}
	}

	/**
	 * Get the string value of the given field.
	 * 
	 * @param a_Type
	 *            one of the valid field IDs supported by this class
	 * @return string-value of the field if one exists, or null if it does
	 *         not.
	 */
	private String getString(int a_Type) {

		switch (a_Type) {
			case 105:
				return _formattedName;
			case 117:
				return mUid;
			case 116:
				return _title;
			case 107:
				return mNickname;
			case 108:
				return _note;
			default:
				break;
		}
		return null;
	}

	/**
	 * Specify the current date as the given value.
	 * @param a_Type BlackBerry field type
	 * @param a_Date Date value
	 */
	public void setDate(int a_Type, long a_Date) {
		// Dates are kept in the device string format, the same text that is written to
		// Event.START_DATE.
		switch (a_Type) {
			case 101:
				mBirthday = _pimList.getIAndroidDevice().birthdayToDeviceFormat(a_Date);
				break;
			case 119:
				mAnniversary = _pimList.getIAndroidDevice().birthdayToDeviceFormat(a_Date);
				break;
			default:
				break;
		}
	}

	/**
	 * Get the date value of the given field.
	 * 
	 * @param a_Type
	 *            BlackBerry field type
	 * @return date value, 0 if the field is not a date
	 */
	public long getDate(int a_Type) {
		// Unlisted fields return 0. For revision 114, _revision must hold a decimal string.
		long result = 0;
		switch (a_Type) {
			case 101:
				result = _pimList.getIAndroidDevice().birthdayFromDeviceFormat(mBirthday);
				break;
			case 114:
				result = Long.parseLong(_revision);
				break;
			case 119:
				result = _pimList.getIAndroidDevice().birthdayFromDeviceFormat(mAnniversary);
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Obtains the string value of the specified field.
	 * 
	 * @param a_Field
	 *            field of the contact to be queried
	 * @param a_Index
	 *            index of the element to be queried within the field
	 * 
	 * @return the string value of the contact field; null indicates that the
	 *         field did not contain a value
	 */
	public String getString(int a_Field, int a_Index) {
		String result = null;
		switch (a_Field) {

			case 100:
			case 103:
			case 115:
			case 118:
				TDataType[] dataType = getDataType(a_Field);
				if (dataType != null && dataType.length > a_Index) {
					result = dataType[a_Index].Data1;
				}
				break;

			case 1100:
				dataType = getDataType(a_Field);
				if (dataType != null && dataType.length > a_Index) {
					//use IM<CUSTOM>:******
					if (DeviceFactory.getInstance().oldEncoding() == true) {
						// The old encoding puts the protocol name before the handle, so an AIM
						// handle "name" is returned as "AIM:name". getImData splits it back on the
						// first ':'.
						result = getProtocolName(dataType[a_Index].Data2, dataType[a_Index].Data3);
						result += dataType[a_Index].Data1;
					}
					else { //Simple : ********
						result = dataType[a_Index].Data1;
					}
				}
				break;
				
			case 107:
			case 105:
			case 116:
			case 108:
			case 117:
				result = getString(a_Field);
				break;

			default:
				break;
		}
		return result;
	}
	
	/** Decode an IM value depending on the current encoding.
	 * @param a_Attribute Attribute value
	 * @param a_Value Im value
	 * @return IM data
	 */
	private TImData getImData(int a_Attribute, String a_Value) {
		TImData imData = null;
		// The old encoding carries the protocol inside the value as "PROTOCOL:handle", with the
		// prefix matched ignoring case. Example: "AIM:name" gives handle "name" with PROTOCOL_AIM.
		// "name" and ":name" give CUSTOM with no label. "XYZ:name" gives CUSTOM with label "XYZ".
		if (DeviceFactory.getInstance().oldEncoding() == true) {
			int semiColumnIndex = a_Value.indexOf(':');
			if (semiColumnIndex != -1) {
				imData = new TImData(a_Value.substring(semiColumnIndex + 1));
			}
			else {
				imData = new TImData(a_Value);
			}
			//Collect protocol
			if (semiColumnIndex > 0) {
				String protocol = a_Value.substring(0, semiColumnIndex);
	
				if (protocol.equalsIgnoreCase("AIM")) {
					imData.AndroidProtocol = Im.PROTOCOL_AIM;
				} else if (protocol.equalsIgnoreCase("GTALK")) {
					imData.AndroidProtocol = Im.PROTOCOL_GOOGLE_TALK;
				} else if (protocol.equalsIgnoreCase("ICQ")) {
					imData.AndroidProtocol = Im.PROTOCOL_ICQ;
				} else if (protocol.equalsIgnoreCase("JABBER")) {
					imData.AndroidProtocol = Im.PROTOCOL_JABBER;
				} else if (protocol.equalsIgnoreCase("MSN")) {
					imData.AndroidProtocol = Im.PROTOCOL_MSN;
				} else if (protocol.equalsIgnoreCase("QQ")) {
					imData.AndroidProtocol = Im.PROTOCOL_QQ;
				} else if (protocol.equalsIgnoreCase("SKYPE")) {
					imData.AndroidProtocol = Im.PROTOCOL_SKYPE;
				} else if (protocol.equalsIgnoreCase("YMSGR")) {
					imData.AndroidProtocol = Im.PROTOCOL_YAHOO;
				} else {
					imData.AndroidProtocol = Im.PROTOCOL_CUSTOM;
					imData.CustomLabel = protocol;
				}
			}
			else { //No protocol
				imData.AndroidProtocol = Im.PROTOCOL_CUSTOM;
			}
		}
		else { //Android encoding
			// The new encoding carries the protocol as one bit above the low 16 bits of the
			// attribute, and the whole value is the handle. The type bits and the primary bit 0x80
			// sit in the low 16 bits and are dropped here. Example: 0x10000 | 8 = 65544 keeps
			// 65536 and gives PROTOCOL_AIM. No protocol bit, or more than one, gives CUSTOM.
			int attributes = (a_Attribute & (~0xFFFF));
			//We use protocol attribute
			imData = new TImData(a_Value);
			switch (attributes) {
				case 65536:
					imData.AndroidProtocol = Im.PROTOCOL_AIM;
					break;
				case 16777216:
					imData.AndroidProtocol = Im.PROTOCOL_GOOGLE_TALK;
					break;
				case 131072:
					imData.AndroidProtocol = Im.PROTOCOL_ICQ;
					break;
				case 262144:
					imData.AndroidProtocol = Im.PROTOCOL_JABBER;
					break;
				case 524288:
					imData.AndroidProtocol = Im.PROTOCOL_MSN;
					break;
				case 134217728:
					imData.AndroidProtocol = Im.PROTOCOL_NETMEETING;
					break;
				case 33554432:
					imData.AndroidProtocol = Im.PROTOCOL_QQ;
					break;
				case 67108864:
					imData.AndroidProtocol = Im.PROTOCOL_SKYPE;
					break;
				case 4194304:
					imData.AndroidProtocol = Im.PROTOCOL_YAHOO;
					break;
				default:
					imData.AndroidProtocol = Im.PROTOCOL_CUSTOM;
					break;
			}
		}
		return imData;
	}
	
	/** Transform a ConstactsContract.CommonDataKinds.Im Type into a BlackBerry attribute.
	 * @param a_AndroidType Android Im type.
	 * @param a_Protocol Im protocol from the database.
	 * @return BlackBerry attribute for this kind.
	 */
	private int getAttributeFromTypeAndProtocol(int a_AndroidType, String a_Protocol) {
		// Maps an IM type and protocol to a server attribute: HOME gives 8, WORK 512, OTHER 32,
		// any other type 0. The protocol bit is added only under the new encoding. Example: WORK
		// with the Skype protocol gives 512 | 0x4000000 = 67109376.
		int result = 0;
		switch (a_AndroidType) {
    		case Im.TYPE_HOME:
    			result = 8;
    			break;
    		case Im.TYPE_WORK:
    			result = 512;
    			break;
    		case Im.TYPE_OTHER:
    			result = 32;
    			break;
    		default:
    			break;
		}
		if (a_Protocol != null && DeviceFactory.getInstance().oldEncoding() == false) {
			// The stored protocol must be a decimal string, or Integer.parseInt throws
			// NumberFormatException.
			int protocol = Integer.parseInt(a_Protocol);
			switch (protocol) {
				case Im.PROTOCOL_AIM:
					result |= 0x10000;
					break;
				case Im.PROTOCOL_MSN:
					result |= 0x80000;
					break;
				case Im.PROTOCOL_YAHOO:
					result |= 0x400000;
					break;
				case Im.PROTOCOL_SKYPE:
					result |= 0x4000000;
					break;
				case Im.PROTOCOL_QQ:
					result |= 0x2000000;
					break;
				case Im.PROTOCOL_GOOGLE_TALK:
					result |= 0x1000000;
					break;
				case Im.PROTOCOL_ICQ:
					result |= 0x20000;
					break;
				case Im.PROTOCOL_JABBER:
					result |= 0x40000;
					break;
				case Im.PROTOCOL_NETMEETING:
					result |= 0x80000;
					break;
				default:
					break;
			}
		}
		return result;
	}

	/**
	 * Get the old encoding prefix of an IM value.
	 * @param a_Protocol Android Im protocol.
	 * @param a_CustomLabel Custom protocol label.
	 * @return The protocol name followed by ':'.
	 */
	private String getProtocolName(String a_Protocol, String a_CustomLabel) {
		// Builds the old-encoding prefix. Example: the Yahoo protocol gives "YMSGR:" and a custom
		// protocol labelled "XYZ" gives "XYZ:". A null or unlisted protocol gives ":".
		if (a_Protocol != null) {
			int protocol = Integer.parseInt(a_Protocol);
			switch (protocol) {
				case Im.PROTOCOL_CUSTOM:
					return a_CustomLabel == null ? ":" : a_CustomLabel + ":";
				case Im.PROTOCOL_AIM:
					return "AIM:";
				case Im.PROTOCOL_MSN:
				case Im.PROTOCOL_NETMEETING:
					return "MSN:";
				case Im.PROTOCOL_YAHOO:
					return "YMSGR:";
				case Im.PROTOCOL_SKYPE:
					return "SKYPE:";
				case Im.PROTOCOL_QQ:
					return "QQ:";
				case Im.PROTOCOL_GOOGLE_TALK:
					return "GTALK:";
				case Im.PROTOCOL_ICQ:
					return "ICQ:";
				case Im.PROTOCOL_JABBER:
					return "JABBER:";
				default:
					break;
			}
		}
		return ":";
	}

	/**
	 * Returns data type in this class corresponding to androids data type.
	 * @param a_Field the data field.
	 * @return the data type, it could be null if a_Field is not one of addr,
	 * email, phone, im, url.
	 */
	private TDataType[] getDataType(int a_Field) {
		TDataType[] result = null;
		switch (a_Field) {
			case 100:
				result = _address;
				break;
			case 103:
				result = _emails;
				break;
			case 115:
				result = _phones;
				break;
			case 1100:
				result = mIms;
				break;
			case 118:
				result = mUrls;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Transform BlackBerry attributes into an Android ConstactsContract.CommonDataKinds type. 
	 * @param a_Field BlackBerry field type, by example: ADDR, EMAIL, PHONE.
	 * @param a_Attribute Value of BlackBerry attribute.
	 * @return androidType Value of android type.
	 */
	private int getAndroidAttribute(int a_Field, int a_Attribute) {
		// Maps a server attribute to an Android type after removing the primary bit 0x80, which
		// setString reads on its own. Example: 0x80 | 512 = 640 for a phone gives TYPE_WORK.
		// Unknown combinations give 0.
		int result = 0;

		//Remove PRIMARY bit : this is reserved for update
		int attributes = a_Attribute & ~0x80;
		switch (a_Field) {
			case 115:
				switch (attributes) {
					case 1:
						result = Phone.TYPE_ASSISTANT;
						break;
					case 2:
						result = Phone.TYPE_CAR;
						break;
					case 8:
						result = Phone.TYPE_HOME;
						break;
					case 12:
						result = Phone.TYPE_FAX_HOME;
						break;
					case 16:
						result = Phone.TYPE_MOBILE;
						break;
					case 32:
						result = Phone.TYPE_OTHER;
						break;
					case 36:
						result = Phone.TYPE_OTHER_FAX;
						break;
					case 64:
						result = Phone.TYPE_PAGER;
						break;
					case 512:
						result = Phone.TYPE_WORK;
						break;
					case 516:
						result = Phone.TYPE_FAX_WORK;
						break;
					case 528:
						result = Phone.TYPE_WORK_MOBILE;
						break;
					case 576:
						result = Phone.TYPE_WORK_PAGER;
						break;
					case 1024:
						result = Phone.TYPE_ISDN;
						break;
					case 2048:
						result = Phone.TYPE_CALLBACK;
						break;
					case 4096:
						result = Phone.TYPE_MAIN;
						break;
					case 4608:
						result = Phone.TYPE_COMPANY_MAIN;
						break;
					case 8192:
						result = Phone.TYPE_RADIO;
						break;
					case 16384:
						result = Phone.TYPE_TELEX;
						break;
					case 32768:
						result = Phone.TYPE_TTY_TDD;
						break;
					case 65536:
						result = Phone.TYPE_MMS;
						break;
					case 131072:
						result = Phone.TYPE_CUSTOM;
						break;
					default:
						result = 0;
				}
				break;
			// Address attributes other than 8, 32, 512 and 131072 fall through to the URL table,
			// so the stored postal type becomes a Website type value. An attribute unknown to both
			// tables gives 0.
			case 100:
				switch (attributes) {
					case 8:
						return StructuredPostal.TYPE_HOME;
					case 32:
						return StructuredPostal.TYPE_OTHER;
					case 512:
						return StructuredPostal.TYPE_WORK;
					case 131072:
						return StructuredPostal.TYPE_CUSTOM;
					default:
						break;
				}
				// other address attributes are mapped like URL ones
				// fall through
			case 118:
				switch (attributes) {
					case 1:
						result = Website.TYPE_HOMEPAGE;
						break;
					case 2:
						result = Website.TYPE_BLOG;
						break;
					case 4:
						result = Website.TYPE_PROFILE;
						break;
					case 8:
						result = Website.TYPE_HOME;
						break;
					case 16:
						result = Website.TYPE_FTP;
						break;
					case 32:
						result = Website.TYPE_OTHER;
						break;
					case 512:
						result = Website.TYPE_WORK;
						break;
					default:
						result = 0;
				}
				break;
			case 1100:
				// IM attributes keep the protocol above the low 16 bits, so only the low 16 bits
				// select the type.
				switch (attributes & 0xFFFF) {
					case 8:
						result = Im.TYPE_HOME;
						break;
					case 512:
						result = Im.TYPE_WORK;
						break;
					case 32:
						result = Im.TYPE_OTHER;
						break;
					default:
						result = 0;
				}
				break;
			case 103:
				switch (attributes) {
					case 8:
						result = Email.TYPE_HOME;
						break;
					case 512:
						result = Email.TYPE_WORK;
						break;
					case 32:
						result = Email.TYPE_OTHER;
						break;
					case 16:
						result = Email.TYPE_MOBILE;
						break;
					case 131072:
						result = Email.TYPE_CUSTOM;
						break;
					default:
						result = 0;
				}
				break;
			default:
				result = 0;
		}
		return result;
	}

	/** Transform a ConstactsContract.CommonDataKinds.* Type into a BlackBerry attribute.
	 * @param a_Field BlackBerry field type, by example: ADDR, EMAIL, PHONE.
	 * @param a_AndroidType Value of android type.
	 * @return Value of attribute.
	 */
	private int getAttributeFromType(int a_Field, int a_AndroidType) {
		// Each pair here mirrors getAndroidAttribute, so a type that is read, sent and received
		// back keeps its value. Example: Phone.TYPE_FAX_WORK gives 516, and 516 gives
		// TYPE_FAX_WORK.
		switch (a_Field) {
			case 115:
				switch (a_AndroidType) {
					case Phone.TYPE_CUSTOM:
						return 131072;
					case Phone.TYPE_HOME:
						return 8;
					case Phone.TYPE_MOBILE:
						return 16;
					case Phone.TYPE_WORK:
						return 512;
					case Phone.TYPE_FAX_WORK:
						return 516;
					case Phone.TYPE_FAX_HOME:
						return 12;
					case Phone.TYPE_PAGER:
						return 64;
					case Phone.TYPE_OTHER:
						return 32;
					case Phone.TYPE_CALLBACK:
						return 2048;
					case Phone.TYPE_CAR:
						return 2;
					case Phone.TYPE_COMPANY_MAIN:
						return 4608;
					case Phone.TYPE_ISDN:
						return 1024;
					case Phone.TYPE_MAIN:
						return 4096;
					case Phone.TYPE_OTHER_FAX:
						return 36;
					case Phone.TYPE_RADIO:
						return 8192;
					case Phone.TYPE_TELEX:
						return 16384;
					case Phone.TYPE_TTY_TDD:
						return 32768;
					case Phone.TYPE_WORK_MOBILE:
						return 528;
					case Phone.TYPE_WORK_PAGER:
						return 576;
					case Phone.TYPE_ASSISTANT:
						return 1;
					case Phone.TYPE_MMS:
						return 65536;
					default:
						return 0;
				}
			case 103:
				switch (a_AndroidType) {
					case Email.TYPE_CUSTOM:
						return 131072;
					case Email.TYPE_HOME:
						return 8;
					case Email.TYPE_WORK:
						return 512;
					case Email.TYPE_OTHER:
						return 32;
					case Email.TYPE_MOBILE:
						return 16;
					default:
						return 0;
				}
			// Address types not listed here fall through to the URL table, then to the
			// organization table, before giving 0.
			case 100:
				switch (a_AndroidType) {
					case StructuredPostal.TYPE_CUSTOM:
						return 131072;
					case StructuredPostal.TYPE_HOME:
						return 8;
					case StructuredPostal.TYPE_WORK:
						return 512;
					case StructuredPostal.TYPE_OTHER:
						return 32;
					default:
						break;
				}
				// other address types are mapped like URL ones
				// fall through
			case 118:
				switch (a_AndroidType) {
					case Website.TYPE_HOMEPAGE:
						return 1;
					case Website.TYPE_BLOG:
						return 2;
					case Website.TYPE_PROFILE:
						return 4;
					case Website.TYPE_HOME:
						return 8;
					case Website.TYPE_WORK:
						return 512;
					case Website.TYPE_FTP:
						return 16;
					case Website.TYPE_OTHER:
						return 32;
					default:
						break;
				}
				// fall through
			case 109:
				// Organization types: WORK gives 512, OTHER 32 and CUSTOM 131072. URL and address
				// types also reach this table when their own table has no match.
				switch (a_AndroidType) {
					case Organization.TYPE_CUSTOM:
						return 131072;
					case Organization.TYPE_WORK:
						return 512;
					case Organization.TYPE_OTHER:
						return 32;
					default:
						break;
				}
				break;
			default:
				break;
		}

		return 0;
	}

	/**
	 * Obtains the integer value of the specified field. There are no
	 * integer fields in this implementation, so 0 is always returned.
	 * 
	 * @param a_Field
	 *            one of the valid field IDs supported by this
	 *            class and listed in the PIMItem class documentation
	 * @param a_Index
	 *            index within the field to be queried
	 * @return always 0
	 */
	public int getInt(int a_Field, int a_Index) {
		return 0;
	}

	/**
	 * Not supported.
	 * @param a_Field BlackBerry field type
	 * @return always 0
	 */
	public int getInt(int a_Field) {
		return 0;
	}

	/**
	 * Not supported as no operation.
	 * @param a_Field BlackBerry field type
	 * @param a_Index index identifying a field that can have
	 * multiple values
	 */
	public void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
	}

	/**
	 * Get the attributes of a field value. For the photo, 2 is returned for a
	 * PNG photo (the 8 'magic numbers' listed in the PNG spec are detected)
	 * and 1 otherwise.
	 * 
	 * @param a_Field
	 *            type
	 * @param a_Index
	 *            Index
	 * @return field attributes, bitwise ORed.
	 */
	public int getAttributes(int a_Field, int a_Index) {
		// Combines the type attribute with the primary bit 0x80. Example: a primary WORK email
		// gives 512 | 0x80 = 640. The photo gives 2 for PNG data, 1 for any other non-empty data
		// and 0 when absent.
		int result = 0;
		switch (a_Field) {
			case 110:
				if (_photoData != null && _photoData.length > 0) {
					if (isPngPhoto() == true) {
						result = 2;
					} else {
						result = 1;
					}
				}
				break;
			case 100:
			case 103:
			case 115:
			case 118:
				TDataType[] dataType = getDataType(a_Field);
				if (dataType != null && dataType.length > a_Index) {
					result = getAttributeFromType(a_Field, dataType[a_Index].Type);
					if (dataType[a_Index].IsPrimary == true) {
						result |= 0x80;
					}
				}
				break;
			case 1100:
				dataType = getDataType(a_Field);
				if (dataType != null && dataType.length > a_Index) {
					result = getAttributeFromTypeAndProtocol(dataType[a_Index].Type, dataType[a_Index].Data2);
					if (dataType[a_Index].IsPrimary == true) {
						result |= 0x80;
					}
				}
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Check if the photo is a PNG photo.
	 * @return True if the photo is a PNG photo, false if it is a JPEG photo.
	 */
	private boolean isPngPhoto() {
		// Compares the first 8 bytes with the PNG file signature. Data shorter than 8 bytes is
		// never PNG.
		boolean result = false;
		if (_photoData != null && _photoData.length >= 8
				&& _photoData[0] == (byte) 137
				&& _photoData[1] == (byte) 80
				&& _photoData[2] == (byte) 78
				&& _photoData[3] == (byte) 71
				&& _photoData[4] == (byte) 13
				&& _photoData[5] == (byte) 10
				&& _photoData[6] == (byte) 26
				&& _photoData[7] == (byte) 10) {
				result = true;
		}
		return result;
	}
	
	/**
	 * Gets all currently set fields in this contact item. The starred field
	 * is always included.
	 * 
	 * @return all defined fields in this contact item as an int[].
	 */
	public int[] getFields() {
		// Lists only fields that hold a value, in a fixed order, with 1315 always appended last.
		// The result is trimmed to the number of entries written. Field 106 counts as set whenever
		// mName exists, even with every component null.
		int pos = 0;
		int[] supportedFields = BContact._supportedFields;
		int[] fields = new int[supportedFields.length + 1];

		if (_formattedName != null && _formattedName.length() > 0) {
			fields[pos++] = 105;
		}
		if (mName != null) {
			fields[pos++] = 106;
		}
		if (mNickname != null && mNickname.length() > 0) {
			fields[pos++] = 107;
		}
		if (_org != null && _org.length() > 0) {
			fields[pos++] = 109;
		}
		if (_title != null && _title.length() > 0) {
			fields[pos++] = 116;
		}

		if (_phones != null && _phones.length > 0) {
			fields[pos++] = 115;
		}

		if (_emails != null && _emails.length > 0) {
			fields[pos++] = 103;
		}

		if (mIms != null && mIms.length > 0) {
			fields[pos++] = 1100;
		}

		if (_note != null && _note.length() > 0) {
			fields[pos++] = 108;
		}

		if (_address != null && _address.length > 0) {
			fields[pos++] = 100;
		}

		if (mBirthday != null && mBirthday.length() > 0) {
			fields[pos++] = 101;
		}

		if (mAnniversary != null && mAnniversary.length() > 0) {
			fields[pos++] = 119;
		}

		if (mUrls != null && mUrls.length > 0) {
			fields[pos++] = 118;
		}

		if (_photoData != null && _photoData.length > 0) {
			fields[pos++] = 110;
		}

		if (mUid != null && mUid.length() > 0) {
			fields[pos++] = 117;
		}

		// This is always supported.
		fields[pos++] = 1315;

		// Keep only the fields that are set.
		if (pos < fields.length) {
			int[] triminatedList = new int[pos];
			for (int i = 0; i < triminatedList.length; i++) {
				triminatedList[i] = fields[i];
			}
			fields = triminatedList;
		}

		return fields;
	}

	/**
	 * Count the number of values of a field.
	 * @param a_Field Field to count.
	 * @return Number of values, 0 if none or unsupported.
	 */
	public int countValues(int a_Field) {
		// Starts at 1, so a single-valued field reports one value unless it is empty. Multi-valued
		// fields report their array length, 1315 always reports 1, and unknown fields report 0.
		int result = 1;
		switch (a_Field) {
			case 100:
				result = _address != null && _address.length != 0 ? _address.length : 0;
				break;
			case 101:
				if (mBirthday == null || mBirthday.length() == 0) {
					result = 0;
				}
				break;
			case 103:
				result = _emails != null && _emails.length != 0 ? _emails.length : 0;
				break;
			case 105:
				if (_formattedName == null || _formattedName.length() == 0) {
					result = 0;
				}
				break;
			case 106:
				if (mName == null) {
					result = 0;
				}
				break;
			case 107:
				if (mNickname == null || mNickname.length() == 0) {
					result = 0;
				}
				break;
			case 108:
				if (_note == null || _note.length() == 0) {
					result = 0;
				}
				break;
			case 109:
				if (_org == null || _org.length() == 0) {
					result = 0;
				}
				break;
			case 110:
				if (_photoData == null || _photoData.length == 0) {
					result = 0;
				}
				break;
			case 114:
				if (_revision == null || _revision.length() == 0) {
					result = 0;
				}
				break;
			case 115:
				result = _phones != null && _phones.length != 0 ? _phones.length : 0;
				break;
			case 116:
				if (_title == null || _title.length() == 0) {
					result = 0;
				}
				break;
			case 117:
				if (mUid == null || mUid.length() == 0) {
					result = 0;
				}
				break;
			case 118:
				result = mUrls == null ? 0 : mUrls.length;
				break;
			case 119:
				if (mAnniversary == null || mAnniversary.length() == 0) {
					result = 0;
				}
				break;
			case 1100:
				result = mIms == null ? 0 : mIms.length;
				break;
			case 1315:
				break;
			default:
				result = 0;
				break;
		}
		return result;
	}

	/**
	 * Get the id of this contact.
	 * @return The raw contact id as a string.
	 */
	public String getId() {
		return Long.toString(_rawContactId);
	}

	/**
	 * Get the uid of this contact.
	 * @return The uid.
	 */
	public String getUid() {
		return mUid;
	}

	/**
	 * Get the raw contact version read at load time.
	 * @return The raw contact version.
	 */
	public int getRawContactVersion() {
		return mRawContactVersion;
	}

	/**
	 * Not supported.
	 */
	public boolean isModified() {
		return false;
	}

	/**
	 * Set a string value of a given field.
	 * 
	 * @param a_Field
	 *            field of the contact to be modified
	 * @param a_Index
	 *            index of the element to be modified within the field
	 * @param a_Attributes
	 *            bitwise valid values defined in this interface
	 * @param a_Value
	 *            new value to be set
	 */
	public void setString(int a_Field, int a_Index, int a_Attributes, String a_Value) {
		// Bit 0x80 of the attributes marks the value as primary. The remaining bits choose the
		// Android type.
		boolean isPrimary = true;
		if ((a_Attributes & 0x80) <= 0) {
			isPrimary = false;
		}
		switch (a_Field) {
			case 103:
			case 115:
			case 118:
				TDataType[] dataType = getDataType(a_Field);
				// a_Index is not read. Every call appends a new entry at the end of the array.
				TDataType[] newDataType = setData(dataType, getAndroidAttribute(a_Field, a_Attributes), a_Value, isPrimary);
				setDataType(a_Field, newDataType);
				break;
			case 1100:
				dataType = getDataType(a_Field);
				TImData imData = getImData(a_Attributes, a_Value);
				newDataType = setData(dataType, getAndroidAttribute(a_Field, a_Attributes), imData.Value, isPrimary);
				// setData appends, so the new IM is the last entry, and its protocol and custom
				// label are written there as Data2 and Data3. Under the new encoding CustomLabel
				// stays null.
				newDataType[newDataType.length - 1].Data2 = String.valueOf(imData.AndroidProtocol);
				newDataType[newDataType.length - 1].Data3 = imData.CustomLabel;
				setDataType(a_Field, newDataType);
				break;
			case 107:
			case 105:
			case 116:
			case 108:
			case 117:
				setString(a_Field, a_Value);
				break;
			default:
				break;
		}
	}

	/**
	 * Set a value into the array of dataType and return the complete array.
	 * @param a_DataType Current array of TDataType.
	 * @param a_Type Type of the data.
	 * @param a_Data Data to set.
	 * @param a_IsPrimary True if this is the primary field.
	 * @return The array with the new entry at the end.
	 */
	protected TDataType[] setData(TDataType[] a_DataType, int a_Type, String a_Data, boolean a_IsPrimary) {
		// Always appends by copying into an array one entry longer; an existing entry is never
		// replaced. Example: a 2-entry array returns a 3-entry array with the new value at index
		// 2. A null or empty input gives a one-entry array.
		TDataType[] value = a_DataType;
		int pos = -1;
		if (a_DataType == null || a_DataType.length == 0) {
			value = new TDataType[1];
			value[0] = new TDataType();
			pos = 0;
		}

		//Create new entry at the end
		if (pos == -1) {
			pos = value.length;
			TDataType[] value2 = new TDataType[pos + 1];
			for (int i = 0; i < value.length; i++) {
				value2[i] = value[i];
			}
			value = value2;
			value[pos] = new TDataType();
		}

		value[pos].Type = a_Type;
		value[pos].Data1 = a_Data;
		value[pos].IsPrimary = a_IsPrimary;

		return value;
	}

	/**
	 * Set values into the array of dataType and return the complete array.
	 * @param a_DataType Current array of TDataType.
	 * @param a_Type Type of the data.
	 * @param a_Data Data to set.
	 * @return The array with the new entry at the end.
	 */
	protected TDataType[] setData(TDataType[] a_DataType, int a_Type, String[] a_Data) {
		// Same append rule as the single-value variant. a_Data must hold at least 7 entries, which
		// are copied to Data1 to Data7.
		TDataType[] value = a_DataType;
		int pos = -1;
		if (a_DataType == null || a_DataType.length == 0) {
			value = new TDataType[1];
			value[0] = new TDataType();
			pos = 0;
		}

		//Create new entry at the end
		if (pos == -1) {
			pos = value.length;
			TDataType[] value2 = new TDataType[pos + 1];
			for (int i = 0; i < value.length; i++) {
				value2[i] = value[i];
			}
			value = value2;
			value[pos] = new TDataType();
		}

		value[pos].Type = a_Type;
		value[pos].Data1 = a_Data[0];
		value[pos].Data2 = a_Data[1];
		value[pos].Data3 = a_Data[2];
		value[pos].Data4 = a_Data[3];
		value[pos].Data5 = a_Data[4];
		value[pos].Data6 = a_Data[5];
		value[pos].Data7 = a_Data[6];

		return value;
	}

	/**
	 * Set the right array to the real field value.
	 * @param a_Field Field to set.
	 * @param a_DataType DateType value corresponding to.
	 */
	private void setDataType(int a_Field, TDataType[] a_DataType) {
		switch (a_Field) {
			case 100:
				_address = a_DataType;
				break;
			case 103:
				_emails = a_DataType;
				break;
			case 115:
				_phones = a_DataType;
				break;
			case 1100:
				mIms = a_DataType;
				break;
			case 118:
				mUrls = a_DataType;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Not supported, no operation.
	 * @param a_Field BlackBerry field type
	 * @param a_Value integer value for the field
	 */
	public void setInt(int a_Field, int a_Value) {
	}

	/**
	 * Not supported, no operation.
	 * @param field BlackBerry field type
	 * @param index index identifying a field that can have
	 * multiple values
	 * @param attributes of the newly set value
	 * @param value integer value for the field
	 */
	public void setInt(int field, int index, int attributes, int value) {
	}

	/**
	 * Returns the value of a boolean field.
	 * @param a_Field Field of boolean type.
	 * @param a_Index Index of the obtain value for a field that could be multi
	 * 		valued.
	 * @return The obtained boolean status.
	 */
	public boolean getBoolean(int a_Field, int a_Index) {
		// Starred is true only when mStarred is exactly 1.
		boolean result = false;
		switch (a_Field) {
			case 1315:
				if (mStarred == 1) {
					result = true;
				}
				break;
			default:
				break;
		}
		return result;
	}

	public void setBoolean(int a_Field, int a_Index, int a_Attributes, boolean a_Value) {
		// Only 1315 is handled. The value is kept as 1 or 0, the form written to
		// RawContacts.STARRED.
		switch (a_Field) {
			case 1315:
				mStarred = a_Value ? 1 : 0;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Specify the current date as the given value.
	 * 
	 * @param a_Field
	 *            to add the value to
	 * @param a_Index
	 *            index identifying a field that can have multiple values
	 * @param a_Attributes
	 *            to be added along with the new value
	 * @param a_Value
	 *            date to be added to the field
	 */
	public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
		setDate(a_Field, a_Value);
	}

	/**
	 * Adds a string value of a given attribute.
	 * 
	 * @param a_Field
	 *            to add the value to
	 * @param a_Attributes
	 *            bitwise OR of attribute constants
	 * @param a_Value
	 *            to be added to the field
	 */
	public void addString(int a_Field, int a_Attributes, String a_Value) {
		// Same as setString with index 0. For multi-valued fields that index is not read, so each
		// call appends.
		setString(a_Field, 0, a_Attributes, a_Value);
	}

	/**
	 * Adds an array of string values of a given attribute.
	 * 
	 * @param a_Field
	 *            to add the value to
	 * @param a_Attributes
	 *            bitwise logical OR of attribute constants
	 * @param a_Value
	 *            to be added to the field
	 */
	public void addStringArray(int a_Field, int a_Attributes, String[] a_Value) {
		// For an address this appends an entry; for a name or an organization it replaces the
		// value.
		setStringArray(a_Field, 0, a_Attributes, a_Value);
	}

	/**
	 * Adds a byte[] (binary) value. A contact can only have one photo so only
	 * the a_Value will be used.
	 * 
	 * @param a_Field
	 *            to add the value to
	 * @param a_Attributes
	 *            bitwise OR of attribute constants
	 * @param a_Value
	 *            to be added to the field
	 */
	public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
		// Stores the array reference as given. a_Offset and a_Length are not applied, so the whole
		// array is taken as the photo.
		switch (a_Field) {
			case 110:
				_photoData = a_Value;
				if (_photoData != null) {
					// Records the photo length. A null photo leaves the previous length unchanged.
					mPhotoLengthHashCode = _photoData.length;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Adds the boolean value to the field.
	 *
	 * @param a_Field
	 *            to add the value to
	 * @param a_Attributes
	 *            bitwise OR of attribute constants
	 * @param a_Value
	 *            to be added to the field
	 */
	public void addBoolean(int a_Field, int a_Attributes, boolean a_Value) {
		setBoolean(a_Field, 0, a_Attributes, a_Value);
	}

	/**
	 * Adds a date value to the field.

	 * @param a_Field
	 *            to add the value to
	 * @param a_Attributes
	 *            bitwise OR of the attribute constants
	 * @param a_Value
	 *            to be added to the field
	 */
	public void addDate(int a_Field, int a_Attributes, long a_Value) {
		setDate(a_Field, 0, a_Attributes, a_Value);
	}

	/**
	 * Adds an integer value of a given attribute to the given field.
	 * 
	 * @param a_Field
	 *            to add the value to
	 * @param a_Attributes
	 *            bitwise OR of attribute constants
	 * @param a_Value
	 *            value to be added to the field
	 */
	public void addInt(int a_Field, int a_Attributes, int a_Value) {
		setInt(a_Field, 0, a_Attributes, a_Value);
	}

	/**
	 * Commits (saves) a contact to the contact list.
	 * 
	 * @param a_Fields Fields supported by the server.
	 * @exception PIMException
	 */
	public void commit(IFields a_Fields) throws PIMException {
		save(a_Fields);
	}

	/**
	 * Obtains the byte[] value of the specified field.
	 * 
	 * @param a_Field
	 *            field to query
	 * @param a_Index
	 *            index within the field to be queried
	 * @return byte[] of value of the contact field
	 */
	public byte[] getBinary(int a_Field, int a_Index) {
		byte[] result = null;
		switch (a_Field) {
			case 110:
				result = _photoData;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Obtains the date value of the specified field.
	 * 
	 * @param a_Field
	 *            one of the valid field IDs supported by this class and listed
	 *            in the PIMItem class documentation
	 * @param a_Index
	 *            index within the field to be queried
	 * @return date value held in the database
	 */
	public long getDate(int a_Field, int a_Index) {
		return getDate(a_Field);
	}

	/**
	 * Returns a list of any categories this contact item is a member of.
	 * 
	 * @return Always null, categories are not supported.
	 */
	public String[] getCategories() {
		return null;
	}

	/**
	 * Not supported : no operation.
	 * @param a_Category Category to add.
	 */
	public void addToCategory(String a_Category) {
	}

	/**
	 * Not supported : no operation.
	 * @param a_Category Category to remove.
	 */
	public void removeFromCategory(String a_Category) {
	}

	/**
	 * Not supported : no operation.
	 */
	public int maxCategories() {
		return 0;
	}

	/**
	 * Get the PIM list associated with the item.
	 * @return The PIM list associated with the item
	 */
	public PIMList getPIMList() {
		return _pimList;
	}

	/**
	 * Sets the value of this string array.
	 * 
	 * @param a_Field to add the value to
	 * @param a_Index index within the field to be set
	 * @param a_Attributes bitwise valid values defined in this interface
	 * @param a_Values to be added to the field
	 */
	public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values) {
		// Only the first entry is used for an organization. An address needs exactly 7 entries and
		// a name exactly 5; any other length is ignored without error.
		if (a_Field == 109 && a_Values != null) {
			_org = a_Values[0];
		}
		else if (a_Field == 100 && a_Values != null && a_Values.length == 7) {
			TDataType[] dataType = getDataType(a_Field);
			TDataType[] newDataType = setData(dataType, getAndroidAttribute(a_Field, a_Attributes), a_Values);
			setDataType(a_Field, newDataType);
		}
		else if (a_Field == 106 && a_Values != null && a_Values.length == 5) {
			// Name order is Data1 family, Data2 given, Data3 middle, Data4 prefix and Data5
			// suffix, the same order create() and loadOthers use.
			mName = new TDataType();
			mName.Data1 = a_Values[0];
			mName.Data2 = a_Values[1];
			mName.Data3 = a_Values[2];
			mName.Data4 = a_Values[3];
			mName.Data5 = a_Values[4];
		}
	}

	/**
	 * Obtains the string array value of the specified field.
	 * 
	 * @param a_Field
	 *            to be queried
	 * @param a_Index
	 *            index within the field to be queried
	 * @return String array with 7 entry for an address, 5 entry for a name or
	 *         1 entry for an organization
	 */
	public String[] getStringArray(int a_Field, int a_Index) {
		// Organization and name always return an array, with null entries when unset. An address
		// returns null when a_Index is out of range.
		String[] result = null;
		if (a_Field == 109) {
			result = new String[1];
			if (_org != null) {
				result[0] = _org;
			}
		} else if (a_Field == 100) {
			TDataType[] dataType = getDataType(a_Field);
			if (dataType != null && dataType.length > a_Index) {
				// Address order is POBOX, NEIGHBORHOOD, STREET, CITY, REGION, POSTCODE, COUNTRY,
				// matching Data1 to Data7 in create().
				result = new String[] { dataType[a_Index].Data1,
					dataType[a_Index].Data2,
					dataType[a_Index].Data3,
					dataType[a_Index].Data4,
					dataType[a_Index].Data5,
					dataType[a_Index].Data6,
					dataType[a_Index].Data7 };
			}
		} else if (a_Field == 106) {
			result = new String[5];
			if (mName != null) {
				result[0] = mName.Data1;
				result[1] = mName.Data2;
				result[2] = mName.Data3;
				result[3] = mName.Data4;
				result[4] = mName.Data5;
			}
		}
		return result;
	}

	/**
	 * Not supported.
	 * @return always 0
	 */
	public int getPreferredIndex(int field) {
		return 0;
	}

	/**
	 * Not supported : no operation.
	 * 
	 * @param a_Field to be deleted.
	 * @param a_Index index within the field to be deleted
	 */
	public void removeValue(int a_Field, int a_Index) {
	}
			
	/**
	 * Reset the update flag.
	 * @param a_ForUpdate True if this contact is be retrieved for update.
	 */
	public void setForUpdate(boolean a_ForUpdate) {
		_forUpdate = a_ForUpdate;
	}
	
	/**
	 * Save the new contact or update the existing contact datas.
	 * @param a_Fields Fields supported by the server.
	 * @return True is the contact have been created, false if updated.
	 * @exception PIMException
	 */
	public boolean save(IFields a_Fields) throws PIMException {
		// A raw contact id of -1 means the contact is not in the provider yet, so it is created.
		// Any other id is updated in place.
		boolean result = false;
		if (_rawContactId == -1) {
			create();
			result = true;
		}
		else {
			update(a_Fields);
		}
		return result;
	}

	/**
	 * Creates a new contact and inserts it into the database.
	 * Using batch to ensure the atomicity of this operation.
	 * @throws PIMException
	 *             if the contact can not be created
	 */
	public void create() throws PIMException {
		//Create a contact
		ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
		
		// ///////
		// RAW CONTACT
		opList.add(ContentProviderOperation.newInsert(
				_pimList.addCallerIsSyncAdapter(_pimList.getSyncAccountManager().getContactRawUri()))
			.withValue(RawContacts.STARRED, mStarred)
			.build());
		
		// ///////////////
		// Create new entry NAME
		if (mName != null) {
			// The raw contact insert added just above must stay first in opList. Every data row
			// takes RAW_CONTACT_ID from result 0 through withValueBackReference, and res[0].uri is
			// later read as the new raw contact.
			opList.add(ContentProviderOperation.newInsert(
					_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.FAMILY_NAME, mName.Data1)
				.withValue(StructuredName.GIVEN_NAME, mName.Data2)
				.withValue(StructuredName.MIDDLE_NAME, mName.Data3)
				.withValue(StructuredName.PREFIX, mName.Data4)
				.withValue(StructuredName.SUFFIX, mName.Data5)
				.build());
		}
		
		
		// ///////////////
		// Create new entry NICKNAME
		if (mNickname != null) {
			opList.add(ContentProviderOperation.newInsert(
					_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
				.withValue(Nickname.NAME, mNickname)
				.build());
		}

		// ////////////////////
		// Create new entry ORGANIZATION
		if (_org != null || _title != null) {
			// A single organization row holds both company and title and is always typed WORK, so
			// a title without a company still creates the row.
			opList.add(ContentProviderOperation.newInsert(
					_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
				.withValue(Organization.COMPANY, _org)
				.withValue(Organization.TITLE, _title)
				.withValue(Organization.TYPE, Organization.TYPE_WORK)
				.build());
		}

		// ////////////////////
		// Create new entry Note
		if (_note != null) {
			opList.add(ContentProviderOperation.newInsert(
				_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
				.withValue(Note.NOTE, _note)
				.build());
		}

		// ////////////////////
		// Create new entry PHONE
		if (_phones != null) {
			for (TDataType dataType : _phones) {
				opList.add(ContentProviderOperation.newInsert(
						_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, dataType.Data1)
					.withValue(Phone.TYPE, dataType.Type)
					.withValue(Phone.IS_PRIMARY, dataType.IsPrimary == true ? 1 : 0)
					.build());
			}
		}

		// ////////////////////
		// Create new entry EMAIL
		if (_emails != null) {
			for (TDataType dataType : _emails) {
				opList.add(ContentProviderOperation.newInsert(
						_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, dataType.Data1)
					.withValue(Email.TYPE, dataType.Type)
					.withValue(Email.IS_PRIMARY, dataType.IsPrimary == true ? 1 : 0)
					.build());
			}
		}

		// ////////////////////
		// Create new entry IM
		if (mIms != null) {
			for (TDataType dataType : mIms) {
				opList.add(ContentProviderOperation.newInsert(
						_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
					.withValue(Im.TYPE, dataType.Type)
					.withValue(Im.DATA, dataType.Data1)
					.withValue(Im.PROTOCOL, dataType.Data2)
					.withValue(Im.IS_PRIMARY, dataType.IsPrimary == true ? 1 : 0)
					.withValue(Im.CUSTOM_PROTOCOL, dataType.Data3)
					.build());
			}
		}

		// ////////////////////
		// Create new entry Address
		if (_address != null) {
			for (TDataType dataType : _address) {
				opList.add(ContentProviderOperation.newInsert(
						_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(StructuredPostal.TYPE, dataType.Type)
					.withValue(StructuredPostal.POBOX, dataType.Data1)
					.withValue(StructuredPostal.NEIGHBORHOOD, dataType.Data2)
					.withValue(StructuredPostal.STREET, dataType.Data3)
					.withValue(StructuredPostal.CITY, dataType.Data4)
					.withValue(StructuredPostal.REGION, dataType.Data5)
					.withValue(StructuredPostal.POSTCODE, dataType.Data6)
					.withValue(StructuredPostal.COUNTRY, dataType.Data7)
					.withValue(StructuredPostal.IS_PRIMARY, dataType.IsPrimary == true ? 1 : 0)
					.build());
			}
		}

		// ////////////////////////////////////
		// Create new entry Photo
		if (_photoData != null) {
			opList.add(ContentProviderOperation.newInsert(
						_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
				.withValue(Photo.PHOTO, _photoData)
				.build());
		}

		// ////////////////////
		// Create new entry BIRTHDAY
		if (mBirthday != null) {
			opList.add(ContentProviderOperation.newInsert(
					_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
				.withValue(Event.START_DATE, mBirthday)
				.withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
				.build());
		}

		// ////////////////////
		// Create new entry ANNIVERSARY
		if (mAnniversary != null) {
			opList.add(ContentProviderOperation.newInsert(
					_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
				.withValue(Event.START_DATE, mAnniversary)
				.withValue(Event.TYPE, Event.TYPE_ANNIVERSARY)
				.build());
		}
		// ////////////////////
		// Create new entry URL
		if (mUrls != null) {
			for (TDataType dataType : mUrls) {
				opList.add(ContentProviderOperation.newInsert(
						_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
					.withValue(Website.URL, dataType.Data1)
					.withValue(Website.TYPE, dataType.Type)
					.withValue(Website.IS_PRIMARY, dataType.IsPrimary == true ? 1 : 0)
					.build());
			}
		}

		// ////////////////////////////////////
		// Apply everything at the same time.
		try {
			// Everything is applied in one batch. When it returns one result per operation, result
			// 0 is the new raw contact, and the last segment of its URI becomes _rawContactId.
			ContentProviderResult[] res = _context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, opList);
			// Get the created result
			if (res != null && res.length == opList.size()) {
				_contactUri = res[0].uri;
				// A null raw contact URI is treated as a failure. The PIMException thrown here is
				// caught below and rethrown with the same message and code.
				if (_contactUri == null) {
					throw new PIMException("Can not create new contact", 1);
				}
				_rawContactId = Long.parseLong(_contactUri.getLastPathSegment());
				
				//Add to visible group for compatibility with some phone
				setAsVisible(_rawContactId, _pimList.getSyncAccountManager().getAccount());
				
			} else if (res != null && res.length > 1 && res[0].uri != null) {
				// If we create something somewhere, we should delete it.
				Uri contactDataUri = res[0].uri;
				// On a shorter result that still created the raw contact, that raw contact is
				// deleted again by its id.
				deleteContact(_context, _pimList, Long.parseLong(contactDataUri.getLastPathSegment()));
			}
		} catch (Exception e) {
			// Any exception from the batch or from the steps above ends as PIMException code 1.
			throw new PIMException("Can not create new contact", 1);
		}
	}

	/**
	 * If the device needs to add contact to a visible group.
	 * @param a_RawContactId New contact added raw id.
	 * @param a_Account current account used for comparison.
	 * @return Number of visible group found.
	 */
	private int setAsVisible(long a_RawContactId, Account a_Account) {
		IDevice deviceInterface = DeviceFactory.getInstance();
		
		// Runs only when the device asks for contacts to be forced visible, and only for a known
		// account and a positive raw contact id. Otherwise it returns 0 without touching the
		// provider.
		if (deviceInterface == null || deviceInterface.forceContactAsVisible() == false
				|| a_Account == null || a_RawContactId <= 0) {
			return 0;
		}
		Uri uri = Groups.CONTENT_URI;
		String[] projection = new String[] { Groups._ID, Groups.TITLE };
		String selection = Groups.GROUP_VISIBLE + " = 1 AND "
			+ Groups.ACCOUNT_NAME + "=? AND "
			+ Groups.ACCOUNT_TYPE + " = ?";
		String[] selectionArgs = new String[] { a_Account.name, a_Account.type };

		// Get all visible groups
		Cursor cr = _context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

		// Only the first visible group of the account is used. The membership row is inserted
		// directly, outside the batch that created the contact.
		if (cr.moveToFirst()) {
			// Add the first group to this rawContact
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "Adding to visible group : " + cr.getString(1));
			}

			ContentValues values = new ContentValues();
			values.put(GroupMembership.RAW_CONTACT_ID, a_RawContactId);
			values.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
			values.put(GroupMembership.GROUP_ROW_ID, cr.getLong(0));

			_context.getContentResolver().insert(Data.CONTENT_URI, values);
			cr.close();
			return 1;
		}
		return 0; //No visible group found
	}

	/**
	 * Apply the contact received from the server to the existing Android Contact.
	 * @param a_Fields Fields supported by the server.
	 * @exception PIMException
	 */
	public void update(IFields a_Fields) throws PIMException {
		// Reconciles the stored rows with this object in one pass over all data rows of the raw
		// contact, collecting updates, deletes and inserts into a single batch. Rows are touched
		// only for kinds and types the server supports, so data the server cannot represent
		// survives the update.
		boolean matchN = false, matchNickName = false, matchO = false, 
			matchNT = false, matchAn = false, matchP = false;
		// Per-type counters of the device rows seen so far. They pair the n-th device row of a
		// type with the n-th local value of that same type.
		Map<Integer, Integer> phoneEntryNumber = new HashMap<Integer, Integer>(phoneTypes.length);
		Map<Integer, Integer> emailEntryNumber = new HashMap<Integer, Integer>(emailTypes.length);
		Map<Integer, Integer> imEntryNumber = new HashMap<Integer, Integer>(imTypes.length);
		Map<Integer, Integer> urlEntryNumber = new HashMap<Integer, Integer>(urlTypes.length);

		// Per-component support flags from the server. The address array must hold at least 7
		// entries and the name array at least 5, in the Data1 to Data7 and Data1 to Data5 order.
		boolean[] addrSupComponents = a_Fields.getSupportedComponents(100);
		boolean[] nameSupComponents = a_Fields.getSupportedComponents(106);


		// First get all Data entries of this rawContact.
		Cursor cr = _context.getContentResolver().query(
			_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI),
			null,
			Data.RAW_CONTACT_ID + "=?",
			new String[] { String.valueOf(_rawContactId) }, null);
		// A null cursor, or a raw contact with no data rows (handled at the end), goes to
		// create(), which inserts a new raw contact.
		if (cr == null) {
			create();
		} else {
			ContentProviderOperation.Builder builder = null;
			if (cr.moveToFirst()) {
				ArrayList<TDataType> matchId = new ArrayList<TDataType>(cr.getCount());
				ArrayList<TDataId> addrId = new ArrayList<TDataId>(4);

				// Get the id of item to update. Now check and update only
				// our needed fields.
				ArrayList<ContentProviderOperation> items = new ArrayList<ContentProviderOperation>();
				long dataId = 0;
				boolean birthdayDoneAlready;
				// When the device does not support birthdays the flag starts true, so birthday
				// rows are neither updated nor deleted and no birthday is inserted after the loop.
				if (_pimList.getIAndroidDevice().supportField(101) == false) {
					birthdayDoneAlready = true; //No need to check for birthday we don't support it on this device
				}
				else {
					birthdayDoneAlready = false;
				}
				do {
					String type = cr.getString(cr.getColumnIndex(Data.MIMETYPE));
					
					// Only the first organization row that passes the support check is handled.
					// Once matchO is set, later organization rows match no branch and stay
					// unchanged.
					if (matchO == false
						&& Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(type) == true) {
						dataId = cr.getLong(cr.getColumnIndex(Data._ID));
						int orgType = cr.getInt(cr.getColumnIndex(Organization.TYPE));
						//If field is UNSUPPORTED, don't modify anything.
						if (DeviceFactory.getInstance().oldEncoding() == false
							|| a_Fields.isSupported(109, getAttributeFromType(109, orgType)) == true) {
							// Delete existing entry because it is not set anymore.
							if (_org == null && _title == null) {
								// Company and title are both gone locally, so the whole row is
								// removed. Both values live in this one row.
								items.add(ContentProviderOperation.newDelete(
										_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
									.build());
								matchO = true;
							}
							else {
								String tmpOrg = cr.getString(cr.getColumnIndex(Organization.COMPANY));
								String tmpTitle = cr.getString(cr.getColumnIndex(Organization.TITLE));

								// True when the company or the title differs, with null on both
								// sides counting as equal. Example: device and local company both
								// null and equal titles give no update.
								if (((_org != null || tmpOrg != null)
									&& (tmpOrg == null || tmpOrg.equals(_org) == false))
									|| ((_title != null || tmpTitle != null)
									&& (tmpTitle == null || tmpTitle.equals(_title) == false))) {
									builder = ContentProviderOperation.newUpdate(
										_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
									.withValue(Organization.COMPANY, _org)
									.withValue(Organization.TITLE, _title)
									.withValue(Organization.TYPE, Organization.TYPE_WORK);
									items.add(builder.build());
								}
								matchO = true;
							}
						}
					}
					// /////////////////
					// NICK NAME
					else if (matchNickName == false 
						&& Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(type) == true
						&& a_Fields.isSupported(107, 0) == true) {
						dataId = cr.getLong(cr.getColumnIndex(Data._ID));
						// A local nickname updates the first nickname row and ends matching for
						// that kind. With no local nickname, matchNickName never becomes true, so
						// every nickname row is deleted.
						if (mNickname != null) {
							String tmpS = cr.getString(cr.getColumnIndex(Nickname.NAME));
							if (tmpS == null || tmpS.equals(mNickname) == false) {
								builder = ContentProviderOperation.newUpdate(
									_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
								.withValue(Nickname.NAME, mNickname);
								items.add(builder.build());
							}
							matchNickName = true;
						}
						else {
							items.add(ContentProviderOperation.newDelete(
									_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
								.build());
						}
					}
					// ///////////////////////
					// Note
					else if (matchN == false && 
						Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(type) == true
						&& a_Fields.isSupported(108, 0) == true) {
						dataId = cr.getLong(cr.getColumnIndex(Data._ID));
						// Same rule as the nickname: the first note row is updated, or every note
						// row is deleted when there is no local note.
						if (_note != null) {
							String tmpS = cr.getString(cr.getColumnIndex(Note.NOTE));
							if (tmpS == null || tmpS.equals(_note) == false) {
								builder = ContentProviderOperation.newUpdate(
									_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
								.withValue(Note.NOTE, _note);
								items.add(builder.build());
							}
							matchN = true;
						}
						else {
							items.add(ContentProviderOperation.newDelete(
									_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
								.build());
						}
					}
					// /////////////////
					// NAME
					else if (matchNT == false && 
						StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(type) == true) {
						dataId = cr.getLong(cr.getColumnIndex(Data._ID));
						// Without a local name, every structured name row is deleted. With one,
						// only the components the server supports are compared.
						if (mName != null) {
							String tmpFamily = cr.getString(cr.getColumnIndex(StructuredName.FAMILY_NAME));
							String tmpGiven = cr.getString(cr.getColumnIndex(StructuredName.GIVEN_NAME));
							String tmpMiddle = cr.getString(cr.getColumnIndex(StructuredName.MIDDLE_NAME));
							String tmpPrefix = cr.getString(cr.getColumnIndex(StructuredName.PREFIX));
							String tmpSuffix = cr.getString(cr.getColumnIndex(StructuredName.SUFFIX));

							//We update only fields that have been modified
							if ((nameSupComponents[0] == true 
								&& (mName.Data1 != null || tmpFamily != null)
								&& (tmpFamily == null || tmpFamily.equals(mName.Data1) == false))
								|| (nameSupComponents[1] == true
								&& (mName.Data2 != null || tmpGiven != null)
								&& (tmpGiven == null || tmpGiven.equals(mName.Data2) == false))
								|| (nameSupComponents[2] == true
								&& (mName.Data3 != null || tmpMiddle != null)
								&& (tmpMiddle == null || tmpMiddle.equals(mName.Data3) == false))
								|| (nameSupComponents[3] == true
								&& (mName.Data4 != null || tmpPrefix != null)
								&& (tmpPrefix == null || tmpPrefix.equals(mName.Data4) == false))
								|| (nameSupComponents[4] == true
								&& (mName.Data5 != null || tmpSuffix != null)
								&& (tmpSuffix == null || tmpSuffix.equals(mName.Data5) == false))) {
								// Unsupported components are left out of the update rather than
								// written as null, so the device keeps their values.
								builder = ContentProviderOperation.newUpdate(
									_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)));
								if (nameSupComponents[0] == true) {
									builder.withValue(StructuredName.FAMILY_NAME, mName.Data1);
								}
								if (nameSupComponents[1] == true) {
									builder.withValue(StructuredName.GIVEN_NAME, mName.Data2);
								}
								if (nameSupComponents[2] == true) {
									builder.withValue(StructuredName.MIDDLE_NAME, mName.Data3);
								}
								if (nameSupComponents[3] == true) {
									builder.withValue(StructuredName.PREFIX, mName.Data4);
								}
								if (nameSupComponents[4] == true) {
									builder.withValue(StructuredName.SUFFIX, mName.Data5);
								}
								items.add(builder.build());
							}
							matchNT = true;
						}
						else {
							items.add(
								ContentProviderOperation.newDelete(
									_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
								.build());
						}
					}
					// /////////////////
					// PHOTO DATA
					else if (matchP == false && Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(type) == true
						&& a_Fields.isSupported(110, 0) == true) {
						dataId = cr.getLong(cr.getColumnIndex(Data._ID));
						// The photo row is rewritten whenever a local photo exists; the bytes are
						// not compared.
						if (_photoData != null) {
							builder = ContentProviderOperation.newUpdate(
								_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
							.withValue(Photo.PHOTO, _photoData);
							items.add(builder.build());
							matchP = true;
						}
						else {
							items.add(
								ContentProviderOperation.newDelete(
									_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
								.build());
						}
					}
					// /////////////////////////////
					// BIRTHDAY / ANNIVERSARY, while one of them is still to be done
					else if (Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(type) == true
						&& (birthdayDoneAlready == false || matchAn == false)) {
						dataId = cr.getLong(cr.getColumnIndex(Data._ID));

						// Each event row is checked for birthday first, then for anniversary. A
						// row of any other event type is left alone.
						if (birthdayDoneAlready == false
								&& cr.getInt(cr.getColumnIndex(Event.TYPE)) == Event.TYPE_BIRTHDAY
								&& a_Fields.isSupported(101, 0) == true) {
							if (mBirthday != null) {
								String tmpS = cr.getString(cr.getColumnIndex(Event.START_DATE));
								// The date text is compared ignoring case and rewritten only when
								// it differs.
								if (tmpS == null || tmpS.equalsIgnoreCase(mBirthday) == false) {
									builder = ContentProviderOperation.newUpdate(
										_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
									.withValue(Event.START_DATE, mBirthday);
									items.add(builder.build());
								}
								birthdayDoneAlready = true;
							}
							else  { //Delete
								items.add(
									ContentProviderOperation.newDelete(
											_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
										.build());
								birthdayDoneAlready = true;
							}
						}
						else if (matchAn == false
								&& cr.getInt(cr.getColumnIndex(Event.TYPE)) == Event.TYPE_ANNIVERSARY
								&& a_Fields.isSupported(119, 0) == true) {
							if (mAnniversary != null) {
								String tmpS = cr.getString(cr.getColumnIndex(Event.START_DATE));
								if (tmpS == null || tmpS.equalsIgnoreCase(mAnniversary) == false) {
									builder = ContentProviderOperation.newUpdate(
										_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
									.withValue(Event.START_DATE, mAnniversary);
									items.add(builder.build());
								}
								matchAn = true;
							}
							else { //Delete
								items.add(
									ContentProviderOperation.newDelete(
											_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
										.build());
								matchAn = true;
							}
						}
					}
					// ////////////////////
					// web site URL
					else if (Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(type) == true) {
						dataId = cr.getLong(cr.getColumnIndex(Data._ID));
						String tmpS = null;
						int dataType = Website.TYPE_OTHER;
						
						//Update one of URL : use the index
						tmpS = cr.getString(cr.getColumnIndex(Website.TYPE));
						// A missing or empty URL type is read as OTHER, as in loadOthers.
						if (tmpS == null || tmpS.length() == 0) {
							dataType = Website.TYPE_OTHER;
						}
						else {
							dataType = cr.getInt(cr.getColumnIndex(Website.TYPE));
						}

						if (mUrls != null && mUrls.length > 0) {
							Integer intType = new Integer(dataType);
							Integer index = urlEntryNumber.get(intType);
							if (index == null) {
								index = new Integer(1);
							} else {
								index = new Integer(index + 1);
							}
							urlEntryNumber.put(intType, index);
							TDataType dataTypeSet = getUrl(dataType, index - 1);
							if (dataTypeSet != null) {
								matchId.add(dataTypeSet);
								tmpS = cr.getString(cr.getColumnIndex(Website.URL));
								if (tmpS == null || tmpS.equalsIgnoreCase(dataTypeSet.Data1) == false) {
									builder = ContentProviderOperation.newUpdate(
										_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
									.withValue(Website.URL, dataTypeSet.Data1)
									.withValue(Website.IS_PRIMARY, dataTypeSet.IsPrimary == true ? 1 : 0);
									items.add(builder.build());
								}
							} else if (mUrlSupportedTypes.get(dataType)
									&& a_Fields.isSupported(118, getAttributeFromType(118, dataType)) == true) {
								// No more values of this type, so delete this one
								items.add(
									ContentProviderOperation.newDelete(
											_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
										.build());
							}
						} else if (mUrlSupportedTypes.get(dataType)
								&& a_Fields.isSupported(118, getAttributeFromType(118, dataType)) == true) {
							items.add(
								ContentProviderOperation.newDelete(
									_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
								.build());
						}
					}
					// ////////////////////
					// Phone NUMBER
					else if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(type) == true) {
						dataId = cr.getLong(cr.getColumnIndex(Data._ID));
						String tmpS = null;

						int dataType = cr.getInt(cr.getColumnIndex(Phone.TYPE));
						
						// With no local phones at all, every device phone of a type listed here
						// and supported by the server is deleted. Rows of other types survive,
						// because loadOthers never loaded them.
						if (_phones != null && _phones.length > 0) {
							Integer intType = new Integer(dataType);
							// Device rows are paired with local values by type and rank. The count
							// starts at 1 here and the lookup rank at 0, hence index - 1. Example:
							// device HOME rows A and B and a single local HOME value X give A
							// updated to X and B deleted.
							Integer index = phoneEntryNumber.get(intType);
							if (index == null) {
								index = new Integer(1);
							} else {
								index = new Integer(index + 1);
							}
							phoneEntryNumber.put(intType, index);
							TDataType dataTypeSet = getPhoneNumber(dataType, index - 1);
							if (dataTypeSet != null) {
								// Paired local values are remembered, so the insert pass after the
								// loop adds only the local values that found no device row.
								matchId.add(dataTypeSet);
								tmpS = cr.getString(cr.getColumnIndex(Phone.NUMBER));
								// The number is compared ignoring case and rewritten only when it
								// differs. A change of the primary flag alone does not trigger an
								// update. The type is not rewritten because pairing already
								// required equal types.
								if (tmpS == null || tmpS.equalsIgnoreCase(dataTypeSet.Data1) == false) {
									builder = ContentProviderOperation.newUpdate(
										_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
									.withValue(Phone.NUMBER, dataTypeSet.Data1)
									.withValue(Phone.IS_PRIMARY, dataTypeSet.IsPrimary == true ? 1 : 0);
									items.add(builder.build());
								}
							}
							else if (mPhoneSupportedTypes.get(dataType)
									&& a_Fields.isSupported(115, getAttributeFromType(115, dataType)) == true) {
								//No more values of this type, delete this one.
								items.add(
									ContentProviderOperation.newDelete(
											_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
										.build());
							}
						} else if (mPhoneSupportedTypes.get(dataType)
								&& a_Fields.isSupported(115, getAttributeFromType(115, dataType)) == true) { //We must check field support
							items.add(
								ContentProviderOperation.newDelete(
									_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
								.build());
						}
					}
					// ////////////////////
					// EMAIL NUMBER
					else if (Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(type) == true) {
						dataId = cr.getLong(cr.getColumnIndex(Data._ID));
						String tmpS = null;

						//In case of type is not here, we set to OTHER type
						int dataType = Email.TYPE_OTHER;
						// A missing or empty type is read as OTHER, the same rule loadOthers uses,
						// so the rank counting here agrees with the loaded array.
						tmpS = cr.getString(cr.getColumnIndex(Email.TYPE));
						if (tmpS == null || tmpS.length() == 0) {
							dataType = Email.TYPE_OTHER;
						}
						else {
							dataType = cr.getInt(cr.getColumnIndex(Email.TYPE));
						}
						
						if (_emails != null && _emails.length > 0) {
							Integer intType = new Integer(dataType);
							Integer index = emailEntryNumber.get(intType);
							if (index == null) {
								index = new Integer(1);
							} else {
								index = new Integer(index + 1);
							}
							emailEntryNumber.put(intType, index);
							TDataType dataTypeSet = getEmail(dataType, index - 1);
							if (dataTypeSet != null) {
								matchId.add(dataTypeSet);
								tmpS = cr.getString(cr.getColumnIndex(Email.DATA));
								if (tmpS == null || tmpS.equalsIgnoreCase(dataTypeSet.Data1) == false) {
									builder = ContentProviderOperation.newUpdate(
										_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
									.withValue(Email.DATA, dataTypeSet.Data1)
									.withValue(Email.IS_PRIMARY, dataTypeSet.IsPrimary == true ? 1 : 0);
									items.add(builder.build());
								}
							} else if (mEmailSupportedTypes.get(dataType)
									&& a_Fields.isSupported(103, getAttributeFromType(103, dataType)) == true) {
								// No more values of this type, so delete this one
								items.add(
									ContentProviderOperation.newDelete(
											_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
										.build());
							}
						} else if (mEmailSupportedTypes.get(dataType)
								&& a_Fields.isSupported(103, getAttributeFromType(103, dataType)) == true) {
							//We must check field support before deleting.
							items.add(
									ContentProviderOperation.newDelete(
											_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
										.build());
						}
					}
					// ////////////////////
					// IM DATA
					else if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(type) == true) {
						dataId = cr.getLong(cr.getColumnIndex(Data._ID));
						String tmpS = null;

						//Update one of IM : use the index						
						int dataType = cr.getInt(cr.getColumnIndex(Im.TYPE));
						String dataProtocol = cr.getString(cr.getColumnIndex(Im.PROTOCOL));

						if (mIms != null && mIms.length > 0) {
							// The rank counter is keyed by the attribute from
							// getAttributeFromTypeAndProtocol. Under the new encoding that
							// attribute includes the protocol bit; under the old one it holds only
							// the type bits.
							int attribute = getAttributeFromTypeAndProtocol(dataType, dataProtocol);
							Integer intType = new Integer(attribute);
							Integer index = imEntryNumber.get(intType);
							if (index == null) {
								index = new Integer(1);
							} else {
								index = new Integer(index + 1);
							}
							imEntryNumber.put(intType, index);
							TDataType dataTypeSet = getIm(dataType, dataProtocol, index - 1);
							if (dataTypeSet != null) {
								matchId.add(dataTypeSet);
								tmpS = cr.getString(cr.getColumnIndex(Im.DATA));
								String customProtocol = cr.getString(cr.getColumnIndex(Im.CUSTOM_PROTOCOL));

								// An update is issued when the handle differs ignoring case, when
								// the device protocol is missing or differs, or when the custom
								// protocol differs and at least one side has one. Two null custom
								// protocols count as equal.
								if (tmpS == null || tmpS.equalsIgnoreCase(dataTypeSet.Data1) == false
									|| dataProtocol == null || dataProtocol.equals(dataTypeSet.Data2) == false
									|| ((customProtocol == null || customProtocol.equals(dataTypeSet.Data3) == false)
										&& (customProtocol != null || dataTypeSet.Data3 != null))) {

									builder = ContentProviderOperation.newUpdate(
										_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
									.withValue(Im.DATA, dataTypeSet.Data1)
									.withValue(Im.PROTOCOL, dataTypeSet.Data2)
									.withValue(Im.IS_PRIMARY, dataTypeSet.IsPrimary == true ? 1 : 0)
									.withValue(Im.CUSTOM_PROTOCOL, dataTypeSet.Data3);
									items.add(builder.build());
								}
							} else if (mImSupportedTypes.get(dataType)
									&& a_Fields.isSupported(1100, getAttributeFromTypeAndProtocol(dataType, dataProtocol)) == true) {
								// No more values of this type, so delete this one
								items.add(
										ContentProviderOperation.newDelete(
												_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
											.build());
							}
						} else if (mImSupportedTypes.get(dataType)
								&& a_Fields.isSupported(1100, getAttributeFromTypeAndProtocol(dataType, dataProtocol)) == true) {
							items.add(
									ContentProviderOperation.newDelete(
											_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
										.build());
						}
					}
					// ////////////////////
					// Address
					else if (StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(type) ==  true) {
						boolean matched = false;
						dataId = cr.getLong(cr.getColumnIndex(Data._ID));

						int dataType = cr.getInt(cr.getColumnIndex(StructuredPostal.TYPE));
						//If we have some value to push
						if (_address != null && _address.length > 0) {
							String structTmpData1 = cr.getString(cr.getColumnIndex(StructuredPostal.POBOX));
							String structTmpData2 = cr.getString(cr.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
							String structTmpData3 = cr.getString(cr.getColumnIndex(StructuredPostal.STREET));
							String structTmpData4 = cr.getString(cr.getColumnIndex(StructuredPostal.CITY));
							String structTmpData5 = cr.getString(cr.getColumnIndex(StructuredPostal.REGION));
							String structTmpData6 = cr.getString(cr.getColumnIndex(StructuredPostal.POSTCODE));
							String structTmpData7 = cr.getString(cr.getColumnIndex(StructuredPostal.COUNTRY));
							
							//Search if we have an address of same content.
							for (int i = 0; i < _address.length; ++i) {
								// Used marks a local address already paired with a device row, so
								// two identical device rows cannot both pair with the same local
								// address. The flag is set on the stored TDataType and stays set
								// after this call returns.
								if (_address[i].Used == true) { //Already done
									continue;
								}				
								if (_address[i].Type != dataType) { //Not the same data type, continue
									continue;
								}
																
								// A device address matches a local one when every component the
								// server supports is equal, or null on both sides. Unsupported
								// components are not compared, so a difference only in those still
								// counts as a match. Components run POBOX, NEIGHBORHOOD, STREET,
								// CITY, REGION, POSTCODE, COUNTRY, the same order as Data1 to
								// Data7.
								if ((addrSupComponents[0] == false || (_address[i].Data1 == null && structTmpData1 == null) || (structTmpData1 != null && structTmpData1.equals(_address[i].Data1)))
									&& (addrSupComponents[1] == false || (_address[i].Data2 == null && structTmpData2 == null) || (structTmpData2 != null && structTmpData2.equals(_address[i].Data2)))
									&& (addrSupComponents[2] == false || (_address[i].Data3 == null && structTmpData3 == null) || (structTmpData3 != null && structTmpData3.equals(_address[i].Data3)))
									&& (addrSupComponents[3] == false || (_address[i].Data4 == null && structTmpData4 == null) || (structTmpData4 != null && structTmpData4.equals(_address[i].Data4)))
									&& (addrSupComponents[4] == false || (_address[i].Data5 == null && structTmpData5 == null) || (structTmpData5 != null && structTmpData5.equals(_address[i].Data5)))
									&& (addrSupComponents[5] == false || (_address[i].Data6 == null && structTmpData6 == null) || (structTmpData6 != null && structTmpData6.equals(_address[i].Data6)))
									&& (addrSupComponents[6] == false || (_address[i].Data7 == null && structTmpData7 == null) || (structTmpData7 != null && structTmpData7.equals(_address[i].Data7)))) {
									_address[i].Used = true;
									matched = true;
									break;
								}
							}
							// Every device address row seen with local addresses present is
							// recorded, matched or not. An unmatched row (Used false) may be
							// reused below for a changed local address of the same type, and is
							// otherwise deleted after the reuse pass.
							addrId.add(new TDataId(dataId, dataType, matched)); //Used to get value that has been modified
						}
						
						//Does not have any address to match and we should delete this one
						else {
							//We must check if the field is supported before deleting it.
							if (mAddrSupportedTypes.get(dataType) && a_Fields.isSupported(100, getAttributeFromType(100, dataType)) == true) {
								// Recorded as already used, so the reuse pass and the final delete
								// pass both skip a row that is already queued for deletion.
								addrId.add(new TDataId(dataId, dataType, true)); //Already modified
								items.add(
									ContentProviderOperation.newDelete(
										_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
									.build());
							}
						}
					}
				} while (cr.moveToNext());
				cr.close();

				// ////////////////////////////////
				// Create the entries not found.
				// NAME
				if (matchNT == false && mName != null) {
					// Kinds not matched to an existing row are inserted with the known raw contact
					// id instead of a back reference, because the raw contact already exists.
					builder = ContentProviderOperation.newInsert(
						_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
					.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.FAMILY_NAME, mName.Data1)
					.withValue(StructuredName.GIVEN_NAME, mName.Data2)
					.withValue(StructuredName.MIDDLE_NAME, mName.Data3)
					.withValue(StructuredName.PREFIX, mName.Data4)
					.withValue(StructuredName.SUFFIX, mName.Data5);
					items.add(builder.build());
				}
				// NICK NAME
				if (matchNickName == false && mNickname != null) {
					builder = ContentProviderOperation.newInsert(
						_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
					.withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
					.withValue(Nickname.NAME, mNickname);
					items.add(builder.build());						
				}
				// ORG
				if (matchO == false && (_org != null || _title != null)) {
					builder = ContentProviderOperation.newInsert(
						_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
					.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, _org)
					.withValue(Organization.TITLE, _title)
					.withValue(Organization.TYPE, Organization.TYPE_WORK);
					items.add(builder.build());
				}
				// NOTE
				if (matchN == false && _note != null) {
					builder = ContentProviderOperation.newInsert(
						_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
					.withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
					.withValue(Note.NOTE, _note);
					items.add(builder.build());
				}
				// PHOTO
				if (matchP == false && _photoData != null) {
					builder = ContentProviderOperation.newInsert(
							_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
						.withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
						.withValue(Photo.PHOTO, _photoData);
					items.add(builder.build());
				}
				// BIRTHDAY
				if (birthdayDoneAlready == false && mBirthday != null) {
					builder = ContentProviderOperation.newInsert(
							_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
						.withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
						.withValue(Event.START_DATE, mBirthday)
						.withValue(Event.TYPE, Event.TYPE_BIRTHDAY);
					items.add(builder.build());
				}
				// ANNIVERSARY
				if (matchAn == false && mAnniversary != null) {
					builder = ContentProviderOperation.newInsert(
						_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
					.withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
					.withValue(Event.START_DATE, mAnniversary)
					.withValue(Event.TYPE, Event.TYPE_ANNIVERSARY);
					items.add(builder.build());
				}
				// PHONE
				if (_phones != null) {
					for (int i = 0; i < _phones.length; ++i) {
						// Local phones not paired with a device row are new and get inserted.
						// Entries with a null number are skipped.
						if (matchId.contains(_phones[i]) == false) {
							String tmpS = _phones[i].Data1;
							if (tmpS != null) {
								builder = ContentProviderOperation.newInsert(
										_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
									.withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
									.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
									.withValue(Phone.NUMBER, _phones[i].Data1)
									.withValue(Phone.TYPE, _phones[i].Type)
									.withValue(Phone.IS_PRIMARY, _phones[i].IsPrimary == true ? 1 : 0);
								items.add(builder.build());
							}
						}
					}
				}
				// EMAIL
				if (_emails != null) {
					for (int i = 0; i < _emails.length; ++i) {
						if (matchId.contains(_emails[i]) == false) {
							String tmpS = _emails[i].Data1;
							if (tmpS != null) {
								builder = ContentProviderOperation.newInsert(
										_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
									.withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
									.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
									.withValue(Email.DATA, _emails[i].Data1)
									.withValue(Email.TYPE, _emails[i].Type)
									.withValue(Email.IS_PRIMARY, _emails[i].IsPrimary == true ? 1 : 0);
								items.add(builder.build());
							}
						}
					}
				}
				// IMs
				if (mIms != null) {
					for (int i = 0; i < mIms.length; ++i) {
						if (matchId.contains(mIms[i]) == false) {
							// An IM is inserted only when it has both a handle and a protocol.
							if (mIms[i].Data1 != null && mIms[i].Data2 != null) {
								builder = ContentProviderOperation.newInsert(
										_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
									.withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
									.withValue(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
									.withValue(Im.TYPE, mIms[i].Type)
									.withValue(Im.DATA, mIms[i].Data1)
									.withValue(Im.PROTOCOL, mIms[i].Data2)
									.withValue(Im.IS_PRIMARY, mIms[i].IsPrimary == true ? 1 : 0)
									.withValue(Im.CUSTOM_PROTOCOL, mIms[i].Data3);
								items.add(builder.build());
							}
						}
					}
				}
				// Address
				if (_address != null) {
					ContentProviderOperation.Builder builder2 = null;
					for (int i = 0; i < _address.length; ++i) {
						if (_address[i].Used == false) {
							// A changed local address overwrites the first leftover device row of
							// the same type, instead of deleting one row and inserting another.
							// Only supported components are written, so the device keeps its value
							// for the others.
							TDataId tmpId = getDataId(addrId, _address[i].Type);
							if (tmpId != null) { //We have a copy to modify
								builder2 = ContentProviderOperation.newUpdate(
										_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, tmpId.Id)));
								if (addrSupComponents[0]) {
									builder2.withValue(StructuredPostal.POBOX, _address[i].Data1);
								}
								if (addrSupComponents[1]) {
									builder2.withValue(StructuredPostal.NEIGHBORHOOD, _address[i].Data2);
								}
								if (addrSupComponents[2]) {
									builder2.withValue(StructuredPostal.STREET, _address[i].Data3);
								}
								if (addrSupComponents[3]) {
									builder2.withValue(StructuredPostal.CITY, _address[i].Data4);
								}
								if (addrSupComponents[4]) {
									builder2.withValue(StructuredPostal.REGION, _address[i].Data5);
								}
								if (addrSupComponents[5]) {
									builder2.withValue(StructuredPostal.POSTCODE, _address[i].Data6);
								}
								if (addrSupComponents[6]) {
									builder2.withValue(StructuredPostal.COUNTRY, _address[i].Data7);
								}
								items.add(builder2.build());
								tmpId.Used = true;
							}

							//Create new one only if neither modified one to change now and we have some content
							else if (
									(addrSupComponents[0] && _address[i].Data1 != null)
									|| (addrSupComponents[1] && _address[i].Data2 != null)
									|| (addrSupComponents[2] && _address[i].Data3 != null)
									|| (addrSupComponents[3] && _address[i].Data4 != null)
									|| (addrSupComponents[4] && _address[i].Data5 != null)
									|| (addrSupComponents[5] && _address[i].Data6 != null)
									|| (addrSupComponents[6] && _address[i].Data7 != null)) {
								// No leftover row of this type: the address is inserted only if at
								// least one supported component is non-null, so an address holding
								// only unsupported components is not created.
								builder = ContentProviderOperation.newInsert(
										_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
									.withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
									.withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
									.withValue(StructuredPostal.TYPE, _address[i].Type)
									.withValue(StructuredPostal.POBOX, _address[i].Data1)
									.withValue(StructuredPostal.NEIGHBORHOOD, _address[i].Data2)
									.withValue(StructuredPostal.STREET, _address[i].Data3)
									.withValue(StructuredPostal.CITY, _address[i].Data4)
									.withValue(StructuredPostal.REGION, _address[i].Data5)
									.withValue(StructuredPostal.POSTCODE, _address[i].Data6)
									.withValue(StructuredPostal.COUNTRY, _address[i].Data7)
									.withValue(StructuredPostal.IS_PRIMARY, _address[i].IsPrimary == true ? 1 : 0);
								items.add(builder.build());
							}
						}
					}
				}
				// Delete unused addr
				for (TDataId tmpId : addrId) {
					// Leftover device rows that no local address claimed are deleted, but only for
					// types listed in addressTypes and supported by the server. Rows of any other
					// type are kept untouched.
					if (tmpId.Used == false
						&& mAddrSupportedTypes.get(tmpId.Type)
						&& a_Fields.isSupported(100, getAttributeFromType(100, tmpId.Type)) == true) {
						builder = ContentProviderOperation.newDelete(
							_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, tmpId.Id)));
						items.add(builder.build());
					}
				}
				// URL
				if (mUrls != null) {
					for (int i = 0; i < mUrls.length; ++i) {
						if (matchId.contains(mUrls[i]) == false) {
							String tmpS = mUrls[i].Data1;
							if (tmpS != null) {
								builder = ContentProviderOperation.newInsert(
										_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
									.withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
									.withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
									.withValue(Website.URL, mUrls[i].Data1)
									.withValue(Website.TYPE, mUrls[i].Type)
									.withValue(Website.IS_PRIMARY, mUrls[i].IsPrimary == true ? 1 : 0);
								items.add(builder.build());
							}
						}
					}
				}
				//To start or stop starring.
				if (a_Fields.isSupported(1315, 0) == true) {
					if (AppConfig.DEBUG) {
						Log.d("PHONEBACKUP_SRV", TAG + "update - set RawContact " + _rawContactId
								+ " favorite status to : " + mStarred);
					}
					// Starred is stored on the raw contact, not in a data row. It is written on
					// every update where the server supports the field, whether or not it changed.
					builder = ContentProviderOperation.newUpdate(
							_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(
								_pimList.getSyncAccountManager().getContactRawUri(), _rawContactId)))
						.withValue(ContactsContract.RawContacts.STARRED, mStarred);
					items.add(builder.build());
				}
				
				//Execute all operation at once
				try {
					// All updates, deletes and inserts go in one batch. If the batch throws, the
					// error is logged and reported as PIMException code 1.
					_context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, items);
				} catch (Exception e) {
					Log.e("PHONEBACKUP_SRV", TAG, e);
					throw new PIMException("Can not update contact", 1);
				}
			} else { //This contact does not provides any data
				cr.close();
				create();
			}
		}
	}

	/** Get the first unused data id of the given type.
	 * @param a_DataIds Array of id.
	 * @param a_Type Type of the data.
	 * @return Null if not found, the corresponding data.
	 */
	private TDataId getDataId(ArrayList<TDataId> a_DataIds, int a_Type) {
		// Returns the first leftover device row of the type without marking it. The caller sets
		// Used after reusing the row.
		TDataId dataId = null;
		if (a_DataIds != null && a_DataIds.isEmpty() == false) {
			for (int i = 0; i < a_DataIds.size(); ++i) {
				dataId = a_DataIds.get(i);
				if (dataId != null && dataId.Used == false && dataId.Type == a_Type) {
					return dataId;
				}
			}
		}
		return null;
	}

	/**
	 * Create a contact and load its data from the database.
	 * @param a_Context Application context.
	 * @param a_PimList PIM list.
	 * @param a_Cursor Raw contact cursor.
	 * @param a_Fields Fields supported by the server.
	 * @return Loaded contact data.
	 * @throws PIMException If the load fail.
	 */
	public static BContact createAndLoad(Context a_Context, BContactList a_PimList, Cursor a_Cursor,
			IFields a_Fields) throws PIMException {
		long time1 = 0;
		if (AppConfig.DEBUG) {
			time1 = System.currentTimeMillis();
		}
		// The id -1 keeps the URI unset, so load(Cursor, boolean) takes the id, starred flag and
		// version from the cursor row.
		BContact bc = new BContact(a_Context, -1, a_PimList);
		bc.load(a_Cursor, true);
		bc.loadOthers(30, a_Fields);

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "loadSync - createAndLoad, due = " + (System.currentTimeMillis() - time1));
		}
		return bc;
	}
	
	/**
	 * Read version and id from the raw contact cursor.
	 * @param a_Cursor the cursor we use.
	 * @param a_Requery If true, we read hash code from the Raw Contact to guaranty that it is the last one,
	 * 		no false reported when delete occur and all SyncData are sync'ed simultaneously.
	 * @return The id and hash code.
	 */
	public static TSyncId getVersionAndId(Context a_Context, BContactList a_PimList, Cursor a_Cursor,
			boolean a_Requery) {
		// Same column layout as load: 0 id, 1 starred, 2 version.
		int hashcode = a_Cursor.getInt(2); //VERSION
		long id = a_Cursor.getLong(0);
		
		//We read raw hashcode to guaranty that it is the last one
		if (a_Requery == true) {
			// The requery reads the version from index 2 of its own projection, so that projection
			// must keep the version at index 2. Starred still comes from the original cursor.
			Cursor cr = a_Context.getContentResolver().query(
					RawContacts.CONTENT_URI,
					RawIdEnumeration.PROJ_RAW_CONTACTS,
					RawContacts._ID + " =?",
					new String[] { Long.toString(id) },
					null);
			if (cr != null) {
				if (cr.moveToFirst() == true) {
					hashcode = cr.getInt(2);
				}
				cr.close();
			}
		}
		//Version and starred hashed together
		hashcode = BUtils.combineHash(hashcode, a_Cursor.getInt(1));

		// Version and starred are combined with the same call and order as hashCode(), so both
		// give the same value for an unchanged contact.
		return new TSyncId(Long.toString(id), 0, hashcode);
	}

	/**
	 * Read id, starred and version from the raw contact cursor.
	 * @param a_Cursor Raw contact cursor.
	 * @param a_ForVersion If the load is for version checking only.
	 * @exception PIMException if the contact was not fetched
	 */
	private void load(Cursor a_Cursor, boolean a_ForVersion) throws PIMException {
		// Cursor columns: 0 raw contact id, 1 starred, 2 version. The call has no effect once the
		// URI is set.
		if (a_Cursor != null && _contactUri == null) {
			_rawContactId = a_Cursor.getLong(0);
			mStarred = a_Cursor.getInt(1);
			mRawContactVersion = a_Cursor.getInt(2);
			_contactUri = BContact.contactUri(_rawContactId, _pimList);
		}
	}

	/**
	 * Read all infos from this contact. For Android a contact can have
	 * multi-value of its content, so we construct an array of all of these data.
	 * 
	 * @param a_Load Level of data to load.
	 * @param a_Fields Supported fields by server.
	 * @exception PIMException if the item is empty
	 */
	protected void loadOthers(int a_Load, IFields a_Fields) throws PIMException {
		ArrayList<TDataType> address = null;
		ArrayList<TDataType> emails = null;
		ArrayList<TDataType> phones = null;
		ArrayList<TDataType> ims = null;
		ArrayList<TDataType> urls = null;
		
		boolean firstTime = true;
		// Reads every data row of the raw contact. Single-valued kinds keep the first row found.
		// Multi-valued kinds keep each row whose type is listed here and supported by the server,
		// the same checks update applies before deleting.
		Cursor cur = _context.getContentResolver().query(
			_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI),
			null,
			Data.RAW_CONTACT_ID + "=?",
			new String[] { String.valueOf(_rawContactId) }, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				if (firstTime == true) {
					// Starred is taken from the RawContacts.STARRED column of the first data row.
					mStarred = cur.getInt(cur.getColumnIndex(RawContacts.STARRED));
				}
				do {
					String mimeType = cur.getString(cur.getColumnIndex(Data.MIMETYPE));
					
					if (StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType) == true) {
						if (mName == null) {
							mName = new TDataType();
							//Don't mess up order because it is important here.
							mName.Data1 = cur.getString(cur.getColumnIndex(StructuredName.FAMILY_NAME));
							mName.Data2 = cur.getString(cur.getColumnIndex(StructuredName.GIVEN_NAME));
							mName.Data3 = cur.getString(cur.getColumnIndex(StructuredName.MIDDLE_NAME));
							mName.Data4 = cur.getString(cur.getColumnIndex(StructuredName.PREFIX));
							mName.Data5 = cur.getString(cur.getColumnIndex(StructuredName.SUFFIX));
						}
					}
					// Nick name
					else if (Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType) == true && a_Fields.isSupported(107, 0) == true) { //Without TYPE
						if (mNickname == null) {
							mNickname = cur.getString(cur.getColumnIndex(Nickname.NAME));
						}
					}
					// Organisation
					else if (Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType) ==  true) {
						if (_org == null && _title == null) {
							// Under the old encoding the organization is loaded only when the
							// server supports the attribute of its type, with a missing type read
							// as WORK. Under the new encoding it is always loaded.
							if (DeviceFactory.getInstance().oldEncoding() == true) {
								int iType = Organization.TYPE_WORK;
								String tmpS = cur.getString(cur.getColumnIndex(Organization.TYPE));
								if (tmpS == null || tmpS.length() == 0) {
									iType = Organization.TYPE_WORK;
								}
								else {
									iType = cur.getInt(cur.getColumnIndex(Organization.TYPE));
								}
								if (a_Fields.isSupported(109, getAttributeFromType(109, iType)) == true) {
									_org = cur.getString(cur.getColumnIndex(Organization.COMPANY));
									_title = cur.getString(cur.getColumnIndex(Organization.TITLE));
								}
							}
							else {
								_org = cur.getString(cur.getColumnIndex(Organization.COMPANY));
								_title = cur.getString(cur.getColumnIndex(Organization.TITLE));
							}
						}
					}
					// Note
					else if (Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType) == true && a_Fields.isSupported(108, 0) == true) { //Without TYPE
						if (_note == null) {
							_note = cur.getString(cur.getColumnIndex(Note.NOTE));
						}
					}
					// Phones numbers
					else if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType) == true) {
						if (phones == null) {
							phones = new ArrayList<TDataType>(cur.getCount());
						}
						TDataType dataType = new TDataType();
						dataType.Type = cur.getInt(cur.getColumnIndex(Phone.TYPE));
						// A row of an unlisted or unsupported type is not loaded. Its list is
						// still created and may stay empty.
						if (mPhoneSupportedTypes.get(dataType.Type)
							&& a_Fields.isSupported(115, getAttributeFromType(115, dataType.Type)) == true) {
							dataType.IsPrimary = cur.getInt(cur.getColumnIndex(Phone.IS_PRIMARY)) == 1 ? true : false;
							dataType.Data1 = cur.getString(cur.getColumnIndex(Phone.NUMBER));
							phones.add(dataType);
						}
					}
					// Emails
					else if (Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType) == true) {
						if (emails == null) {
							emails = new ArrayList<TDataType>(cur.getCount());
						}
						TDataType dataType = new TDataType();
						//In case of type is not here, we set to OTHER type
						String tmpS = cur.getString(cur.getColumnIndex(Email.TYPE));
						// A missing or empty type is read as OTHER; update applies the same rule.
						if (tmpS == null || tmpS.length() == 0) {
							dataType.Type = Email.TYPE_OTHER;
						}
						else {
							dataType.Type = cur.getInt(cur.getColumnIndex(Email.TYPE));
						}
						if (mEmailSupportedTypes.get(dataType.Type)
								&& a_Fields.isSupported(103, getAttributeFromType(103, dataType.Type)) == true) {
							dataType.IsPrimary = cur.getInt(cur.getColumnIndex(Email.IS_PRIMARY)) == 1 ? true : false;
							dataType.Data1 = cur.getString(cur.getColumnIndex(Email.DATA));
							emails.add(dataType);
						}
					}
					// IMs
					else if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType) == true) {
						if (ims == null) {
							ims = new ArrayList<TDataType>(cur.getCount());
						}
						TDataType dataType = new TDataType();
						dataType.Type = cur.getInt(cur.getColumnIndex(Im.TYPE));
						dataType.Data2 = cur.getString(cur.getColumnIndex(Im.PROTOCOL));
						dataType.Data3 = cur.getString(cur.getColumnIndex(Im.CUSTOM_PROTOCOL));
						// IM support is checked with the attribute built from type and protocol,
						// so under the new encoding the server must support that protocol bit too.
						if (mImSupportedTypes.get(dataType.Type) && a_Fields.isSupported(1100, getAttributeFromTypeAndProtocol(dataType.Type, dataType.Data2))) {
							dataType.IsPrimary = cur.getInt(cur.getColumnIndex(Im.IS_PRIMARY)) == 1 ? true : false;
							dataType.Data1 = cur.getString(cur.getColumnIndex(Im.DATA));
							ims.add(dataType);
						}
					}
					// Address
					else if (StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType) ==  true) {
						if (address == null) {
							address = new ArrayList<TDataType>(cur.getCount());
						}
						TDataType dataType = new TDataType();
						dataType.Type = cur.getInt(cur.getColumnIndex(StructuredPostal.TYPE));
						if (mAddrSupportedTypes.get(dataType.Type)
								&& a_Fields.isSupported(100, getAttributeFromType(100, dataType.Type)) == true) {
							dataType.IsPrimary = cur.getInt(cur.getColumnIndex(StructuredPostal.IS_PRIMARY)) == 1 ? true : false;
							dataType.Data1 = cur.getString(cur.getColumnIndex(StructuredPostal.POBOX));
							dataType.Data2 = cur.getString(cur.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
							dataType.Data3 = cur.getString(cur.getColumnIndex(StructuredPostal.STREET));
							dataType.Data4 = cur.getString(cur.getColumnIndex(StructuredPostal.CITY));
							dataType.Data5 = cur.getString(cur.getColumnIndex(StructuredPostal.REGION));
							dataType.Data6 = cur.getString(cur.getColumnIndex(StructuredPostal.POSTCODE));
							dataType.Data7 = cur.getString(cur.getColumnIndex(StructuredPostal.COUNTRY));
							address.add(dataType);
						}
					}
					// Photo
					else if (Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType) ==  true && a_Fields.isSupported(110, 0) == true) { //Without TYPE
						if (_photoData == null) {
							_photoData = cur.getBlob(cur.getColumnIndex(Photo.PHOTO));
						}
					}
					// Url
					else if (Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType) == true && a_Fields.isSupported(118, 0) == true) { //No explicit TYPE
						if (urls == null) {
							urls = new ArrayList<TDataType>(cur.getCount());
						}
						TDataType dataType = new TDataType();
						String tmpS = cur.getString(cur.getColumnIndex(Website.TYPE));
						if (tmpS == null || tmpS.length() == 0) {
							dataType.Type = Website.TYPE_OTHER;
						}
						else {
							dataType.Type = cur.getInt(cur.getColumnIndex(Website.TYPE));
						}
						
						if (mUrlSupportedTypes.get(dataType.Type) &&
							a_Fields.isSupported(118, getAttributeFromType(118, dataType.Type)) == true) {
							dataType.IsPrimary = cur.getInt(cur.getColumnIndex(Website.IS_PRIMARY)) == 1 ? true : false;
							dataType.Data1 = cur.getString(cur.getColumnIndex(Website.URL));
							urls.add(dataType);
						}
					}
					else if (Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType) == true) {
						//Birthday
						if (cur.getInt(cur.getColumnIndex(Event.TYPE)) == Event.TYPE_BIRTHDAY
								&& a_Fields.isSupported(101, 0) == true) {
							// A birthday is kept only when both the server and the device support
							// it. The anniversary below follows the same rule.
							if (mBirthday == null && _pimList.getIAndroidDevice().supportField(101) == true) { //No Type
								mBirthday = cur.getString(cur.getColumnIndex(Event.START_DATE));
							}
						}
						//Anniversay
						else if (cur.getInt(cur.getColumnIndex(Event.TYPE)) == Event.TYPE_ANNIVERSARY
								&& a_Fields.isSupported(119, 0) == true) {
							if (mAnniversary == null && _pimList.getIAndroidDevice().supportField(119) == true) { //No Type
								mAnniversary = cur.getString(cur.getColumnIndex(Event.START_DATE));
							}
						}
					}
				} while (cur.moveToNext());
				// Set all resized fields.
				if (phones != null && phones.size() > 0) {
					// Arrays are assigned only when at least one row was kept, so an empty kind
					// stays null, which getFields and countValues treat as absent.
					_phones = new TDataType[phones.size()];
					phones.toArray(_phones);
				}

				if (emails != null && emails.size() > 0) {
					_emails = new TDataType[emails.size()];
					emails.toArray(_emails);
				}
				
				if (ims != null && ims.size() > 0) {
					mIms = new TDataType[ims.size()];
					ims.toArray(mIms);
				}
				
				if (address != null && address.size() > 0) {
					_address = new TDataType[address.size()];
					address.toArray(_address);
				}

				if (urls != null && urls.size() > 0) {
					mUrls = new TDataType[urls.size()];
					urls.toArray(mUrls);
				}
			}
			cur.close();
		}
		// Runs even when the query returned no rows, so a raw contact with no usable data always
		// throws.
		checkItem();
	}

	/**
	 * Check if the returned item contains usable information. Never create empty
	 * BContact.
	 * @throws PIMException Raised if this item is not useful to process.
	 */
	private void checkItem() throws PIMException {
		// A name counts only when at least one component is non-empty; every other kind counts as
		// soon as it is present. Code 12 marks the item as empty.
		if ((mName == null || 
			(TextUtils.isEmpty(mName.Data1) == true && TextUtils.isEmpty(mName.Data2) == true
			&& TextUtils.isEmpty(mName.Data3) == true && TextUtils.isEmpty(mName.Data4) == true
			&& TextUtils.isEmpty(mName.Data5) == true))
		 	&& (_address == null || _address.length == 0)
		 	&& (_phones == null || _phones.length == 0)
		 	&& (_emails == null || _emails.length == 0)
		 	&& (mIms == null || mIms.length == 0)
		 	&& (mUrls == null || mUrls.length == 0)
		 	&& mAnniversary == null
		 	&& mBirthday == null
		 	&& _photoData == null
			&& _org == null
		 	&& _title == null 
		 	&& _note == null
		 	&& mNickname == null) {
			Log.e("PHONEBACKUP_SRV", "loadOthers - empty item");
			//No content, we create nothing
			throw new PIMException("This Item is invalid", 12);
		}
	}
	
	/**
	 * Load the data from the database using this id.
	 * @param a_Load the level of data to load.
	 * @param a_Fields Fields supported by this local server.
	 * @exception PIMException if the item is empty
	 */
	public void load(int a_Load, IFields a_Fields) throws PIMException {
		if (_contactUri != null) {
			loadOthers(a_Load, a_Fields);
		}
	}

	/**
	 * Search the data corresponding to the type and pos values.
	 * @param a_DataType Array of datas.
	 * @param a_Pos We search the value based on the type and the position.
	 * @param a_Type Type searched. 
	 * @return The TDataType value, null if not found.
	 */
	protected TDataType getData(TDataType[] a_DataType, int a_Pos, int a_Type) {
		// a_Pos counts only entries of a_Type, skipping null entries. Example: types HOME, WORK,
		// HOME with a_Type HOME and a_Pos 1 return the third entry.
		TDataType value = null;
		int pos = 0;
		if (a_DataType == null || a_DataType.length == 0) {
			return value;
		}
		for (int i = 0; i < a_DataType.length; ++i) {
			if (a_DataType[i] == null) {
				continue;
			}
			if (a_DataType[i].Type == a_Type) {
				if (pos == a_Pos) {
					return a_DataType[i];
				}
				++pos;
			}
		}
		return value;
	}

	/**
	 * Get the phone number corresponding to the type of phone.
	 * @param a_Type The phone number type to search.
	 * @param a_Pos If phone number of same type exists, we get the string number at this pos. 
	 * @return TDataType the searched phone number, null if not found.
	 */
	protected TDataType getPhoneNumber(int a_Type, int a_Pos) {
		return getData(_phones, a_Pos, a_Type);
	}

	/**
	 * Get the email corresponding to the email type.
	 * @param a_Type The email type to search.
	 * @param a_Pos If email of same type exists, we get the email at this pos. 
	 * @return TDataType the searched email address, null if not found.
	 */
	protected TDataType getEmail(int a_Type, int a_Pos) {
		return getData(_emails, a_Pos, a_Type);
	}

	/**
	 * Get the IM corresponding to the type and protocol.
	 * @param a_Type The im data type to search.
	 * @param a_Protocol Protocol corresponding to the type.
	 * @param a_Pos If IMs of same type and protocol exist, get the one at this pos.
	 * @return TDataType The value of Im specified in parameters, null if not found.
	 */
	protected TDataType getIm(int a_Type, String a_Protocol, int a_Pos) {
		// Same ranking as getData, but an entry must also have a non-null protocol equal to
		// a_Protocol.
		TDataType value = null;
		int pos = 0;
		if (mIms == null || mIms.length == 0) {
			return value;
		}
		for (int i = 0; i < mIms.length; ++i) {
			if (mIms[i] == null) {
				continue;
			}
			if (mIms[i].Type == a_Type && mIms[i].Data2 != null && mIms[i].Data2.equals(a_Protocol)) {
				if (pos == a_Pos) {
					return mIms[i];
				}
				++pos;
			}
		}
		return value;
	}

	/**
	 * Get the address corresponding to the address type.
	 * @param a_Type The address type to search.
	 * @param a_Pos If address of same type exists, we get the address at this pos. 
	 * @return TDataType the searched address, null if not found.
	 */
	protected TDataType getAddress(int a_Type, int a_Pos) {
		return getData(_address, a_Pos, a_Type);
	}

	/**
	 * Get the URL corresponding the web site type.
	 * @param a_Type The web site type to search.
	 * @param a_Pos If url of same type exists, we get the url at this pos. 
	 * @return TDataType the searched url, null if not found.
	 */
	protected TDataType getUrl(int a_Type, int a_Pos) {
		return getData(mUrls, a_Pos, a_Type);
	}

	/** Delete this record. */
	public void deleteContact() {
		deleteContact(_context, _pimList, _rawContactId);
	}

	/**
	 * Delete the contact associated by this a_RawId.
	 * @param a_Context Context of this call.
	 * @param a_PimList PimList to use for this call.
	 * @param a_RawId Id of the contact to delete.
	 */
	public static void deleteContact(Context a_Context, BContactList a_PimList, long a_RawId) {
		// Deletes the whole raw contact by id, not individual data rows.
		a_Context.getContentResolver().delete(
			a_PimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(
				a_PimList.getSyncAccountManager().getContactRawUri(), a_RawId)),
				null, null);
	}

	/**
	 * Hash of the raw contact version and starred status.
	 * @return The hash code.
	 */
	public int hashCode() {
		// A zero version means the row was not loaded from a cursor, so version and starred are
		// read from the provider, combined in the order getVersionAndId uses. If the raw contact
		// is not found, the result is 0.
		int hashcode = mRawContactVersion;
		if (mRawContactVersion == 0) {
			Cursor cr = _context.getContentResolver().query(
					ContentUris.withAppendedId(_pimList.getSyncAccountManager().getContactRawUri(), _rawContactId),
					new String[] { RawContacts.VERSION, RawContacts.STARRED }, null, null, null);
			if (cr != null) {
				if (cr.moveToFirst()) {
					hashcode = cr.getInt(0);
					hashcode = BUtils.combineHash(hashcode, cr.getInt(1));
				}
				cr.close();
			}
		} else {
			hashcode = BUtils.combineHash(hashcode, mStarred);
		}
		return hashcode;
	}

	/**
	 * Class holding the meta-data for a single data.
	 */
	class TDataId {
		/**
		 * Id is the data row id and Type its Android type. Used is true once the row is matched,
		 * reused or queued for deletion.
		 */
		public long Id;
		public int Type;
		public boolean Used;

		public TDataId(long a_id, int a_Type, boolean a_Used) {
			Id = a_id;
			Type = a_Type;
			Used = a_Used;
		}
	}

	/** Holds given IM data depending on current format. Simple or complex (Android). */
	private class TImData {
		/**
		 * AndroidProtocol holds an Im.PROTOCOL_* value. CustomLabel is set only under the old
		 * encoding, for an unrecognised prefix.
		 */
		int AndroidProtocol;
		String CustomLabel;
		String Value;

		TImData(String a_Value) {
			Value = a_Value;
		}
	}
}
