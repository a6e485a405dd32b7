package com.dalvato.sync.client.engine.encoder.pim.event;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.RepeatRule;
import com.dalvato.utils.BUtils;

import java.util.Date;
import java.util.Enumeration;

/**
 *
 * This encoder is used to encode Events PIM objects.
 * It can be used to encode/decode any event objects.
 *
 */
public class BEventObjectEncoder extends BPimObjectEncoder {

	/** TAG */
	private static final String TAG = "BEventObjectEncoder - ";

	/** BPimPacket Name */
	private static final String DB_ID = "eventinfos";

	/** Start of VCALENDAR element */
	private static final String VCALENDAR_HEADER = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n";

	/** End of VCALENDAR element */
	private static final String VCALENDAR_TRAILER = "END:VEVENT\r\nEND:VCALENDAR\r\n";

	/** Database ID for the UNTIMED field. */
	private static final int FIELD_UNTIMED_VALUE_ID = 1101;

	/** String value for FALSE. */
	private static final String UNTIMED_VALUE_FALSE = "FALSE";

	/** String value for TRUE. */
	private static final String UNTIMED_VALUE_TRUE = "TRUE";

	/** Database ID for the repeat rule field. */
	private static final int REPEAT_RELATED_FIELD_ID = 1100;

	/** Database ID for the exception dates field. */
	private static final int FIELD_EXCEPTIONS_ID = 1102;

	/** Database ID for the entry type field. */
	private static final int FIELD_ENTRY_TYPE_ID = 1103;

	/** Start date of the current item. */
	private String mStart;

	/** End date of the current item. */
	private String mEnd;

	/** Alarm date of the current item. */
	private String mAlarm;

	/** Attributes of the start date. */
	private int mStartAttributeId;

	/** Attributes of the end date. */
	private int mEndAttributeId;

	/** Attributes of the alarm. */
	private int mAlarmAttributesId;

	/** Entry type. */
	private int mEntryType;

	/** Flag to indicate if an untimed event. */
	private boolean mIsUntimedEvent;

	/**
	 * Tells if the current PIMItem has an end date set or not
	 */
	private boolean mHasEndDateFilled;

	/** Week in month masks: 1+ to 5+, then 1- to 5- */
	private static final int[] WEEKS = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };

	/**
	 * Creates a new BEventObjectEncoder instance.
	 * We specify here all the headers and trailers of the current encoder and
	 * the field ids used by the superclass.
	 * This information allows in superclass to perform more generic encoding
	 * methods.
	 *
	 * @param a_PimList PIMList to set.
	 */
	public BEventObjectEncoder(final PIMList a_PimList) {
		super(a_PimList, VCALENDAR_HEADER, VCALENDAR_TRAILER, 101,
				201, 202,
				200);
	} // BEventObjectEncoder

	/** @return the database id */
	@Override
	protected String getDbId() {
		return DB_ID;
	}

	/**
	 * Encodes the item. The cached start, end and alarm values are reinitialized first.
	 *
	 * @param a_PimItem PIM item to encode.
	 *
	 * @return the converted bytes
	 *
	 * @throws SyncException	A Sync exception if conversion finds an invalid value.
	 */
	@Override
	public byte[] encode(final PIMItem a_PimItem) throws SyncException {
		_pimItem = a_PimItem;

		// Re-init to avoid to keep outdated values from previous encoding
		mStart = null;
		mEnd = null;
		mAlarm = null;

		// The entry type must be known before super.encode, because get() reads it for dates, the
		// repeat rule and the untimed field.
		mEntryType = getItemType();
		byte[] returnedObject = super.encode(a_PimItem);

		// Reset the cached values
		mEntryType = 0;
		mStart = null;
		mEnd = null;

		return returnedObject;
	}

	/**
	 * Decodes an object from a sequence of bytes.
	 *
	 * @param a_Update True to update an existing object. False to create a new
	 *            object.
	 * @param a_Buffer The byte array containing the input stream to decode.
	 * @param a_PimItem PIM item to set field of.
	 *
	 * @return the result of the superclass decoding.
	 *
	 * @exception SyncException A Sync exception if conversion finds an
	 *                invalid value.
	 */
	@Override
	public int decode(final boolean a_Update, final byte[] a_Buffer, final PIMItem a_PimItem)
			throws SyncException {

		// Re-init to avoid to keep outdated values from previous decoding
		mStart = null;
		mEnd = null;
		mAlarm = null;
		mEntryType = 0;
		mIsUntimedEvent = false;

		// The superclass calls setString, setBoolean, setDate and setInt during decoding. These
		// fill the cached dates and the entry type, so they are reset above to keep values from
		// the previous item out.
		int offset = super.decode(a_Update, a_Buffer, a_PimItem);

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "decode - Item type is "
					+ CLIENTENUM.DatabaseTypeId.toString(mEntryType));
		}
		return offset;
	} // decode

	/**
	 * Convert this object to string.
	 *
	 * @param a_FieldType Type of field of the current value to convert.
	 * @param a_FieldId ID of the field of the current value to convert.
	 * @param a_Index Index of the current value to convert.
	 *
	 * @return the converted item field
	 *
	 * @throws SyncException
	 *             A Sync exception if conversion finds an invalid value.
	 */
	@Override
	protected String get(final int a_FieldType, final int a_FieldId, final int a_Index)
			throws SyncException {
		String _result;

		if (a_FieldType == 3) {
			if (a_FieldId == 106) {
				long datal;

				datal = getDate(106, a_Index);

				switch (mEntryType) {
					case 2:
					case 3:
						// Strip the time stamp from the date
						_result = BUtils.toUtc(new Date(datal)).substring(0, 8) + "T000000";

						break;
					default:
						_result = BUtils.toUtc(new Date(datal));
						break;
				}
				mStart = _result;
			} else if (a_FieldId == 102) {
				// For entry type 2 the stored end date is ignored, and the end is always the start
				// day at T240000.
				if (mEntryType == 2) {
					// End date is the start day at 24:00
					long datal = getDate(106, a_Index);

					// Strip the time stamp from the date
					_result = BUtils.toUtc(new Date(datal)).substring(0, 8) + "T240000";
				} else {
					// mHasEndDateFilled comes from getFilledFields, which must run earlier in the
					// same encode. An unfilled end is derived from the start date.
					if (!mHasEndDateFilled) {
						long datal = getDate(106, a_Index);

						// If end date is empty, set it with start-date
						if (mEntryType == 3) {
							// The end is rounded with the next 0 am date
							_result = BUtils.toUtc(new Date(datal)).substring(0, 8) + "T240000";
						} else {
							_result = BUtils.toUtc(new Date(datal));
						}

						if (AppConfig.DEBUG) {
							Log
									.d("PHONEBACKUP_SRV", TAG
											+ "get() - No end date filled. Get start date. Field "
											+ a_FieldId + " result=" + _result);
						}
					} else if (mEntryType == 3) {
						// Subtracting 1 ms moves an end at 000000 of day N+1 into day N, which is
						// then written as day N T240000. An end exactly at midnight therefore does
						// not spill into the next day.
						long datal = getDate(102, a_Index);

						// Subtract 1 ms so that an end at midnight is rounded
						// to the previous day
						datal = datal - 1;
						_result = BUtils.toUtc(new Date(datal));

						// Strip the time stamp from the date
						_result = _result.substring(0, 8) + "T240000";
					} else {
						long datal = getDate(102, a_Index);
						_result = BUtils.toUtc(new Date(datal));
					}
				}
			} else {
				long datal = getDate(a_FieldId, a_Index);
				_result = BUtils.toUtc(new Date(datal));
			}

		} else if (a_FieldId == 100
				&& _pimList.isSupportedField(106)) {

			long datal = getDate(106, a_Index);
			int delta = _pimItem.getInt(100, 0);
			// Field 100 holds seconds before the start. A delta of 900 gives an alarm 15 minutes
			// before the start. The product is an int, so deltas above 2147483 seconds overflow.
			datal = datal - delta * 1000;
			_result = BUtils.toUtc(new Date(datal));

		} else if (a_FieldId == REPEAT_RELATED_FIELD_ID) {
			// An event can have only 1 repeat rule.
			// Store it in a string and return it.
			_result = getRRule(_pimItem);
		} else if (a_FieldId == FIELD_EXCEPTIONS_ID) {
			// An event can be an exception for a repetition. It must then have
			// this field set if it is the case.
			_result = getExDate(_pimItem);
		} else if (a_FieldId == FIELD_UNTIMED_VALUE_ID) {
			// Untimed event field value
			if (mEntryType != 3
					&& mEntryType != 2) {
				_result = UNTIMED_VALUE_FALSE;
			} else {
				_result = UNTIMED_VALUE_TRUE;
			}
		} else if (a_FieldId == FIELD_ENTRY_TYPE_ID) {
			// Entry type of the event
			_result = CLIENTENUM.DatabaseTypeId.toString(mEntryType);
		} else if (a_FieldId == 103) {
			_result = super.get(a_FieldType, a_FieldId, a_Index);
		} else if (a_FieldId == 104) {
			_result = super.get(a_FieldType, a_FieldId, a_Index);
		} else {
			_result = super.get(a_FieldType, a_FieldId, a_Index);
		}
		return _result;
	} // get

	/**
	 * @return the item type
	 */
	@Override
	protected int getItemType() {
		// With no item the type is 0, the same value that encode and decode use as the reset
		// state.
		if (_pimItem == null) {
			return 0;
		}

		int _itemType = 1;

		// First case : It is an untimed event ?
		boolean isUntimedEvent = _pimItem.getBoolean(FIELD_UNTIMED_VALUE_ID, 0);

		if (isUntimedEvent) {
			// An untimed event is type 2 only when its rule is yearly (frequency 19) with interval
			// 1. Every other untimed event is type 3, and timed events stay type 1.
			RepeatRule rrule = ((Event) _pimItem).getRepeat();
			// A yearly untimed event with an interval of 1 is an appointment
			if (rrule != null) {
				// Yearly event
				if (rrule.getInt(0) == 19) {
					if (rrule.getInt(128) == 1) {
						_itemType = 2;
					} else {
						_itemType = 3;
					}
				} else {
					_itemType = 3;
				}
			} else {
				_itemType = 3;
			}
		}

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "getItemType() - ITEM TYPE: "
					+ CLIENTENUM.DatabaseTypeId.toString(_itemType));
		}

		return _itemType;
	} // getItemType

	/**
	 * Return the revision ID field, its value stored deeply in database is
	 * modified at each update.
	 *
	 * @return the revision id
	 */
	@Override
	protected int getRevisionId() {
		return 105;
	} // getRevisionId

	/**
	 * @return the filled fields, this will search if the "end-date" is filled in DB. If and only if, the end-date is
	 *         supported by DB
	 */
	@Override
	protected int[] getFilledFields() {
		int[] _result = null;
		Event _currentEvent = (Event) _pimItem;
		RepeatRule _rrule = _currentEvent.getRepeat();
		_result = _pimItem.getFields();
		int[] _temp = null;

		// Special case for 1100, 1101, 1102, 1103 and END-DATE fields
		mHasEndDateFilled = false;

		if (_result != null) {
			_temp = _result;
			_result = new int[_temp.length + 2];

			// check if end-date has been filled
			for (int i = 0; i < _temp.length; i++) {
				if (_temp[i] == 102) {
					// END_DATE exist on current filled item
					mHasEndDateFilled = true;
				}

				_result[i] = _temp[i];
			}

			// The untimed and entry type fields are appended only when the item reports fields.
			// The repeat fields come after the item's own fields, so the start date is encoded
			// before getRRule reads mStart.
			_result[_temp.length] = FIELD_UNTIMED_VALUE_ID;
			_result[_temp.length + 1] = FIELD_ENTRY_TYPE_ID;

			//If DB support END-DATE Field and not filled
			if (!mHasEndDateFilled
					&& isSupported(102, 0)) {
				// Encode anyway
				if (AppConfig.DEBUG) {
					Log
							.d("PHONEBACKUP_SRV", TAG
									+ "getFilledFields adding field END if supported");
				}
				_temp = _result;
				_result = new int[_temp.length + 1];

				for (int i = 0; i < _temp.length; i++) {
					_result[i] = _temp[i];
				}
				_result[_temp.length] = 102;
			}
		}

		//DONE WITH END-DATE FEATURE

		if (_rrule != null) {
			// Beware : _rrule.getExceptDates() can return an empty or null
			// object.
			Enumeration _exDates = _rrule.getExceptDates();

			if (AppConfig.DEBUG) {
				Log
						.d("PHONEBACKUP_SRV", TAG
								+ "getFilledFields : getRepeat() returned something");
			}

			if (_exDates == null || !_exDates.hasMoreElements()) {
				if (AppConfig.DEBUG) {
					Log
							.d("PHONEBACKUP_SRV", TAG
									+ "getFilledFields : getExceptDates() returned nothing");
				}
			} else {
				if (AppConfig.DEBUG) {
					Log
							.d("PHONEBACKUP_SRV", TAG
									+ "getFilledFields : getExceptDates() returned something");
				}
			}

			if (_result != null) {
				_temp = _result;

				if (_exDates != null && _exDates.hasMoreElements()) {
					// Exceptions date
					_result = new int[_temp.length + 2];
				} else {
					// Only repeat date
					_result = new int[_temp.length + 1];
				}

				for (int i = 0; i < _temp.length; i++) {
					_result[i] = _temp[i];
				}

				_result[_temp.length] = REPEAT_RELATED_FIELD_ID;

				if (_result.length == _temp.length + 2) {
					_result[_temp.length + 1] = FIELD_EXCEPTIONS_ID;
				}
			} else {
				// With no item fields, only the repeat fields are listed.
				if (_exDates != null && _exDates.hasMoreElements()) {
					// Repeat and exceptions date
					_result = new int[] { REPEAT_RELATED_FIELD_ID,
							FIELD_EXCEPTIONS_ID };
				} else {
					// Only repeat date
					_result = new int[] { REPEAT_RELATED_FIELD_ID };
				}
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG
						+ "getFilledFields : getRepeat() returned NULL");
			}
		}

		return _result;
	} // getFilledFields

	/**
	 * Returns the data type of the specified field. The type must be one of the
	 * specified types for all fields in the getFields()' field array, otherwise
	 * any call of get(<fieldType>, <fieldId>, <index>) for a given index of
	 * this field will fail.
	 *
	 * @param a_FieldId ID of the field to use in the list.
	 *
	 * @return One of the encoded types for this field.
	 *
	 */
	@Override
	protected int getFieldType(final int a_FieldId) {
		int _result;

		if (a_FieldId == REPEAT_RELATED_FIELD_ID
				|| a_FieldId == FIELD_EXCEPTIONS_ID) {
			_result = 4;
		} else if (a_FieldId == FIELD_UNTIMED_VALUE_ID) {
			_result = 6;
		} else if (a_FieldId == FIELD_ENTRY_TYPE_ID) {
			_result = 4;
		} else {
			_result = super.getFieldType(a_FieldId);
		}
		return _result;
	} // getFieldType

	/**
	 * convert the item type
	 */
	private void convertEntryType() {
		// Only type 1 is converted to 3. This is called after both the untimed flag and the entry
		// type are decoded, so either order gives the same result.
		if (mIsUntimedEvent
				&& (mEntryType == 1)) {
			mEntryType = 3;

			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG
						+ "convertEntryType ENTRY_TYPE converted to: "
						+ CLIENTENUM.DatabaseTypeId.toString(mEntryType));
			}
		}
	} // convertEntryType

	/**
	 * Set the string value. It must conform to the converted formatting
	 * convention.
	 *
	 * @param a_FieldId ID of the field to set.
	 * @param a_AttributesId ID of the field attribute.
	 * @param a_Value Value to set.
	 */
	@Override
	protected void setString(final int a_FieldId, final int a_AttributesId,
			final String a_Value) {

		if (a_FieldId == REPEAT_RELATED_FIELD_ID) {
			// Recurring events receipt : set the fields according to string
			// information
			if (a_Value != null) {
				setRRule(a_Value, _pimItem);
			}
		} else if (a_FieldId == FIELD_EXCEPTIONS_ID) {
			// Event being exceptions of a recurring event receipt
			if (a_Value != null) {
				setExceptDates(a_Value, _pimItem);
			}
		} else if (a_FieldId == FIELD_ENTRY_TYPE_ID) {
			mEntryType = CLIENTENUM.DatabaseTypeId.parseInt(a_Value);

			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG
						+ "setString ENTRY_TYPE (before conversion): "
						+ CLIENTENUM.DatabaseTypeId.toString(mEntryType));
			}
			// Call convert
			convertEntryType();

			// Set the period value for appointments
			if (mEntryType == 2) {
				// Entry type 2 also sets field 1001 to 1002 through the integer setter.
				super.setInt(1001,
						a_AttributesId, String
								.valueOf(1002));
			}
		} else {
			super.setString(a_FieldId, a_AttributesId, a_Value);
		}
	} // setString

	/**
	 * Set the boolean value.
	 *
	 * @param a_FieldId ID of the field to set.
	 * @param a_AttributesId ID of the field attribute.
	 * @param a_Value Value to set.
	 */
	@Override
	protected void setBoolean(final int a_FieldId, final int a_AttributesId,
			final String a_Value) {
		if (a_FieldId == FIELD_UNTIMED_VALUE_ID) {
			// Get the value of untimed event and set it in
			// mIsUntimedEvent attribute.
			mIsUntimedEvent = UNTIMED_VALUE_TRUE.equalsIgnoreCase(a_Value);

			// Alter the start date
			setStartDateAccordingToUntimed();

			// Alter the end date
			setEndDateAccordingToUntimed();

			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "setBoolean UNTIMED: "
						+ mIsUntimedEvent);
			}
			// Call convert.
			convertEntryType();

			super.setBoolean(FIELD_UNTIMED_VALUE_ID,
					a_AttributesId, a_Value);
		} else {
			super.setBoolean(a_FieldId, a_AttributesId, a_Value);
		}
	}

	/**
	 * Set the start date to the start of the day if untimed.
	 *
	 * @return TRUE if it was set according to untimed.
	 */
	private boolean setStartDateAccordingToUntimed() {
		boolean result = false;

		// Convert the start date if untimed event.
		if (mIsUntimedEvent) {
			if (mStart != null) {
				// Keep only the day.
				mStart = mStart.substring(0, 8) + "T" + "000000"
						+ "Z";

				super.setDate(106,
						mStartAttributeId, mStart);

				result = true;
			}
		}

		return result;
	}

	/**
	 * Set the end date to next day if untimed.
	 *
	 * @return TRUE if it was set according to untimed.
	 */
	private boolean setEndDateAccordingToUntimed() {
		boolean result = false;

		// Convert the end date if untimed event.
		if (mIsUntimedEvent) {
			if (mEnd != null) {
				// Keep only the day.
				mEnd = mEnd.substring(0, 8) + "T" + "000000"
						+ "Z";

				// Untimed event end date must be at midnight of the next day
				mEnd = dateToUTC(UTCToDate(mEnd).getTime() + 24 * 60 * 60 * 1000);

				super.setDate(102, mEndAttributeId,
						mEnd);

				result = true;
			}
		}

		return result;
	}

	/**
	 * Set the integer value. It must conform to the converted formatting
	 * convention, which means that any format exception should be thrown.
	 *
	 * @param a_FieldId ID of the field to set.
	 * @param a_AttributesId ID of the field attribute.
	 * @param a_Value Value to set.
	 */
	@Override
	protected void setInt(final int a_FieldId, final int a_AttributesId,
			final String a_Value) {
		if (a_FieldId == 100) {

			// Save the alarm, to compute the value with start date.
			if (a_Value != null && a_Value.length() != 0) {
				mAlarmAttributesId = a_AttributesId;
				mAlarm = a_Value;

				// Without a start date the alarm is only cached, and setDate handles it once the
				// start arrives.
				if (mStart != null) {
					setAlarm();
				}
			}
		} else {
			super.setInt(a_FieldId, a_AttributesId, a_Value);
		}
	}

	/**
	 * Sets the date field.
	 * Parses incoming date and sets this value to the PIMItem.
	 *  End dates at 24:00 are changed to 00:00 of the same date.
	 *
	 * @param a_FieldId		ID of the date field within the PIMItem
	 * @param a_AttributesId	The attributes ID of this field
	 * @param a_Value			The value
	 */
	@Override
	protected void setDate(final int a_FieldId, final int a_AttributesId,
			final String a_Value) {
		String newDate = a_Value;
		boolean alreadySet = false;

		if (a_FieldId == 106) {
			mStartAttributeId = a_AttributesId;
			mStart = newDate;

			// The alarm can arrive before or after the start. Whichever arrives second triggers
			// setAlarm.
			if (mAlarm != null) {
				setAlarm();
			}

			// Convert the start date if it's an untimed event
			alreadySet = setStartDateAccordingToUntimed();
		} else if (a_FieldId == 102) {
			if (newDate != null) {
				// If the date ends with T240000, change it to T000000
				if (newDate.endsWith("240000Z")) {
					// Change to midnight to be consistent.
					newDate = newDate.substring(0, 8) + "T" + "000000"
							+ "Z";
				} else if (newDate.endsWith("240000")) {
					// Change to midnight to be consistent.
					newDate = newDate.substring(0, 8) + "T" + "000000";
				}
			}

			mEnd = newDate;
			mEndAttributeId = a_AttributesId;

			// Convert the end date if it's an untimed event
			alreadySet = setEndDateAccordingToUntimed();
		}

		// Else set the data to the Item.
		if (!alreadySet) {
			super.setDate(a_FieldId, a_AttributesId, newDate);
		}
	}

	/**
	 * Set alarm.
	 */
	private void setAlarm() {
		try {
			long data = UTCToDate(mStart).getTime();
			long alarm = UTCToDate(mAlarm).getTime();
			// This is the number of seconds from the alarm to the start. A start at 10:00 and an
			// alarm at 09:45 give 900. Parse failures are caught and logged only in debug builds.
			int intValue = (int) ((data - alarm) / 1000);
			super.setInt(100, mAlarmAttributesId, String.valueOf(intValue));

			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", //
						TAG + "setAlarm Integer field "
								+ 100 + "/"
								+ getFieldName(100)
								+ ", " + mAlarmAttributesId + "/"
								+ getAttributesName(
										100,
										mAlarmAttributesId) + " set to: "
								+ intValue);
			}
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "setAlarm SET fails..", e);
			}
		}
	} // setAlarm

	/**
	 * Gets the attributes of a field at a given position.
	 *
	 * @param a_FieldId ID of the field to use in the list.
	 * @param a_Pos Position of field within the list of fields.
	 *
	 * @return The attributes. Returns 0 for the fields handled by this encoder.
	 */
	@Override
	protected int getAttributes(final int a_FieldId, final int a_Pos) {
		if (a_FieldId == REPEAT_RELATED_FIELD_ID
				|| a_FieldId == FIELD_EXCEPTIONS_ID
				|| a_FieldId == FIELD_UNTIMED_VALUE_ID
				|| a_FieldId == FIELD_ENTRY_TYPE_ID
				|| (a_FieldId == 102 && !mHasEndDateFilled)) {
			// The synthetic fields and an unfilled end date have no item attributes, so 0 is
			// returned.
			return 0;
		} else {
			return _pimItem.getAttributes(a_FieldId, a_Pos);
		}
	}

	/**
	 * Gets the number of values in a specific field.
	 *
	 * @param a_FieldId ID of the field to use in the list.
	 *
	 * @return Count of fields. Returns 0 if there are none.
	 */
	@Override
	protected int countValues(final int a_FieldId) {
		int _result;

		if (a_FieldId == REPEAT_RELATED_FIELD_ID) {
			_result = ((Event) _pimItem).getRepeat() == null ? 0 : 1;
		} else if (a_FieldId == FIELD_EXCEPTIONS_ID) {
			// One value if at least one exception date is returned.
			if (((Event) _pimItem).getRepeat() == null) {
				_result = 0;
			} else {
				Enumeration dates = ((Event) _pimItem).getRepeat()
						.getExceptDates();

				if (dates == null || !dates.hasMoreElements()) {
					_result = 0;
				} else {
					_result = 1;
				}
			}
		} else if (a_FieldId == FIELD_UNTIMED_VALUE_ID) {
			// There is only one untimed value
			_result = 1;
		} else if (a_FieldId == FIELD_ENTRY_TYPE_ID) {
			// There is only one entry type
			_result = 1;
		} else if (a_FieldId == 102) {
			// An unfilled end date still counts one value, which get() derives from the start.
			if (!mHasEndDateFilled) {
				// Encode anyway
				_result = 1;
			} else {
				_result = _pimItem.countValues(a_FieldId);
			}
		} else {
			_result = _pimItem.countValues(a_FieldId);
		}

		return _result;
	}

	/**
	 * Removes a field from the PIM item.
	 * The repeat rule field clears the repeat rule; the exceptions, untimed
	 * and entry type fields are ignored.
	 *
	 * @param  	a_FieldId 		The field id
	 */
	@Override
	protected void removeField(final int a_FieldId) {
		// Clearing the repeat field removes the whole rule. The exceptions, untimed and entry type
		// fields are not item fields of their own here, so they are skipped.
		if (a_FieldId == REPEAT_RELATED_FIELD_ID) {
			((Event) _pimItem).setRepeat(null);
		} else if (a_FieldId != FIELD_EXCEPTIONS_ID
				&& a_FieldId != FIELD_UNTIMED_VALUE_ID
				&& a_FieldId != FIELD_ENTRY_TYPE_ID) {
			super.removeField(a_FieldId);
		}
	}

	/**
	 * Returns the exception dates of the PIMItem, separated by ';'.
	 * @param a_Item The corresponding PIMItem object
	 *
	 * @return The String containing all the exception dates, or null.
	 */
	public String getExDate(final PIMItem a_Item) {
		StringBuffer buffer = null;
		RepeatRule rrule = ((Event) a_Item).getRepeat();

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "getExDate");
		}

		if (rrule == null) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG
						+ "getExDate return NULL, rrule=NULL");
			}

			return null;
		}

		Enumeration itr = rrule.getExceptDates();

		if (itr != null) {
			// getExceptDates may return an empty or null enumeration
			while (itr.hasMoreElements()) {
				// Dates are joined with ';'. The result is null when there is no rule or no
				// exception date, never an empty string.
				if (buffer == null) {
					buffer = new StringBuffer(10);
				} else {
					buffer.append(';');
				}

				buffer.append(BUtils.toUtc((Date) itr.nextElement()));
			}
		}

		if (buffer != null) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG
						+ "getExDate, string result=" + buffer);
			}
			return buffer.toString();
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG
						+ "getExDate, string result=null");
			}
			return null;
		}
	} // getExDate

	/**
	 * Gets rrule value.
	 *
	 * @param a_Item the PIM item
	 *
	 * @return the rrule value
	 */
	public String getRRule(final PIMItem a_Item) {
		String _r = null;

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "getRRule");
		}

		RepeatRule vr = ((Event) a_Item).getRepeat();

		if (vr == null) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG
						+ "getRRule return NULL, rrule=NULL");
			}

			return null;
		}

		int flds[] = vr.getFields();

		if (flds == null || flds.length < 1) {
			if (AppConfig.DEBUG) {
				Log
						.d("PHONEBACKUP_SRV", TAG
								+ "getRRule return NULL, fields == null || fields.length < 1");
			}

			return null;
		} else {
			for (int i = 1; i < flds.length; i++) {
				// The fields of the rule are OR-ed into flds[0] so that one presence mask can be
				// tested below. For example, 0x80 means an interval is set, 0x20 a count, and 0x40
				// an end date.
				flds[0] |= flds[i];
			}
		}

		int interval = 1;

		if ((flds[0] & 0x80) != 0) {
			interval = vr.getInt(128);
		}

		switch (vr.getInt(0)) {
		case 16:
			_r = "D" + interval + " ";
			break;
		case 17:
			_r = "W" + interval + " ";

			if ((flds[0] & 2) != 0) {
				_r += getDayInWeek(vr.getInt(2));
			}
			break;
		case 18:
			if ((flds[0] & 1) != 0) {
				_r = "MD" + interval + " " + vr.getInt(1)
						+ " ";
			} else if ((flds[0] & 0x10) != 0
					&& (flds[0] & 2) != 0) {
				_r = "MP" + interval + " ";
				_r += getWeekInMonth(vr.getInt(16));
				_r += getDayInWeek(vr.getInt(2));
			} else {
				_r = "MD" + interval + " ";
			}
			break;
		case 19:
			if ((flds[0] & 4) != 0) {
				_r = "YD" + interval + " " + vr.getInt(4)
						+ " ";
			} else if ((flds[0] & 8) != 0) {
				_r = "YM" + interval + " ";
				_r += getMonthInYear(vr.getInt(8));
			} else {
				_r = "YM" + interval + " ";
				// A yearly rule with neither day in year nor month uses the start month with its
				// leading zero dropped, so "07" becomes "7". mStart is only filled once get() has
				// encoded field 106.
				if (mStart != null) {
					String month = mStart.substring(4, 6);

					if (month.charAt(0) == '0') {
						month = month.substring(1);
					}
					_r += month + " ";
				}
			}
			break;
		default:
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG
						+ "getRRule return NULL : "
						+ "rrule.getInt(RepeatRule.FREQUENCY) is undefined");
			}

			return null;
		}

		// Entry type 2 always gets "#0", whatever count or end the rule holds.
		if (mEntryType == 2) {
			_r += "#0";
		} else if ((flds[0] & 0x20) != 0) {
			_r += "#" + vr.getInt(32);
		} else if ((flds[0] & 0x40) != 0) {
			// An end date is appended with no '#'. setRRule reads a 15 or 16 character last token
			// as an end date.
			_r += BUtils.dateToUTC(vr.getDate(64));
		} else {
			_r += "#0";
		}

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG
					+ "getRRule, rrule object=not null, string result=" + _r);
		}

		return _r;
	} // getRRule

	/**
	 * Gets all the days in the given week.
	 *
	 * @param a_Days the bitfield mask representing all the days which the day number can apply
	 *
	 * @return All the days of a given week
	 */
	private String getDayInWeek(final int a_Days) {
		String _r = "";

		// These masks match setDayInWeek. Sunday is the highest bit but is written last.
		if ((a_Days & 0x8000) != 0) {
			_r += "MO ";
		}
		if ((a_Days & 0x4000) != 0) {
			_r += "TU ";
		}
		if ((a_Days & 0x2000) != 0) {
			_r += "WE ";
		}
		if ((a_Days & 0x1000) != 0) {
			_r += "TH ";
		}
		if ((a_Days & 0x800) != 0) {
			_r += "FR ";
		}
		if ((a_Days & 0x400) != 0) {
			_r += "SA ";
		}
		if ((a_Days & 0x10000) != 0) {
			_r += "SU ";
		}

		return _r;
	}

	/**
	 * Gets all the week in the given month.
	 *
	 * @param a_Weeks the bitfield mask representing all the weeks which the day number can apply
	 *
	 * @return All the weeks of the given month
	 */
	private String getWeekInMonth(final int a_Weeks) {
		String _r = "";

		// These bits follow the WEEKS order: 1+ to 5+, then 1- to 5-.
		if ((a_Weeks & 1) != 0) {
			_r += "1+ ";
		}
		if ((a_Weeks & 2) != 0) {
			_r += "2+ ";
		}
		if ((a_Weeks & 4) != 0) {
			_r += "3+ ";
		}
		if ((a_Weeks & 8) != 0) {
			_r += "4+ ";
		}
		if ((a_Weeks & 0x10) != 0) {
			_r += "5+ ";
		}
		if ((a_Weeks & 0x20) != 0) {
			_r += "1- ";
		}
		if ((a_Weeks & 0x40) != 0) {
			_r += "2- ";
		}
		if ((a_Weeks & 0x80) != 0) {
			_r += "3- ";
		}
		if ((a_Weeks & 0x100) != 0) {
			_r += "4- ";
		}
		if ((a_Weeks & 0x200) != 0) {
			_r += "5- ";
		}

		return _r;
	}

	/**
	 * Get all the month in the given year.
	 *
	 * @param a_Monthes the bitfield mask representing all the monthes
	 *
	 * @return All the monthes of the given year.
	 */
	private String getMonthInYear(final int a_Monthes) {
		String _r = "";

		// These masks are the inverse of setMonthInYear. Month 1 is 0x20000.
		if ((a_Monthes & 0x20000) != 0) {
			_r += "1 ";
		}
		if ((a_Monthes & 0x40000) != 0) {
			_r += "2 ";
		}
		if ((a_Monthes & 0x80000) != 0) {
			_r += "3 ";
		}
		if ((a_Monthes & 0x100000) != 0) {
			_r += "4 ";
		}
		if ((a_Monthes & 0x200000) != 0) {
			_r += "5 ";
		}
		if ((a_Monthes & 0x400000) != 0) {
			_r += "6 ";
		}
		if ((a_Monthes & 0x800000) != 0) {
			_r += "7 ";
		}
		if ((a_Monthes & 0x1000000) != 0) {
			_r += "8 ";
		}
		if ((a_Monthes & 0x2000000) != 0) {
			_r += "9 ";
		}
		if ((a_Monthes & 0x4000000) != 0) {
			_r += "10 ";
		}
		if ((a_Monthes & 0x8000000) != 0) {
			_r += "11 ";
		}
		if ((a_Monthes & 0x10000000) != 0) {
			_r += "12 ";
		}

		return _r;
	}

	// /////////
	// SETTERS //
	// /////////

	/**
	 * Sets the rrule values.
	 *
	 * @param a_RRule the rrule string from which the values will be
	 *            searched in order to being set
	 * @param a_Item The PIMItem object to complete
	 */
	protected void setRRule(final String a_RRule, final PIMItem a_Item) {
		char card[] = a_RRule.toCharArray();
		String endDate = null;
		int i = 0, j = 0;
		int count = -1;

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "setRRule(" + a_RRule + ")");
		}

		while (i < card.length && card[i] != ' ')
			i++;
		j = card.length - 1;
		while (j > i && card[j] != ' ')
			j--;
		// Rejects the rule unless it has a space after a leading token of at least two characters
		// and a last token of at least two characters. Since && binds tighter than ||, i == j (a
		// single space, with nothing between the leading and last tokens) is rejected only when
		// the rule is not daily.
		if (i == card.length || i < 2 || j > card.length - 3 || i == j
				&& card[0] != 'D') {
			return;
		}
		// The last token is either "#n", a repeat count where "#0" leaves count at 0, or a bare
		// end date of 15 or 16 characters such as yyyyMMddTHHmmss with an optional Z.
		if (card[j + 1] == '#') {
			count = 0;
			for (int k = j + 2; k < card.length; k++) {
				if (card[k] < '0' || card[k] > '9') {
					return;
				}
				count *= 10;
				count += card[k] - '0';
			}
		} else if (j == card.length - 17 || j == card.length - 16) {
			endDate = a_RRule.substring(j + 1);
		} else {
			return;
		}
		// The interval is the single character just before the first space. Only one digit, 1 to
		// 9, is read, and longer leading tokens fail the i == 2 and i == 3 checks below.
		if (card[i - 1] < '1' || card[i - 1] > '9') {
			return;
		}
		// Despite its name, this value is the interval digit and is passed as setFields' interval
		// argument.
		int frequency = card[i - 1] - '0';
		// An existing rule is reused, so exception dates decoded earlier through setExceptDates
		// are kept.
		RepeatRule rrule = ((Event) a_Item).getRepeat();

		if (rrule == null) {
			rrule = new RepeatRule();
		}
		switch (card[0]) {
		case 'D':
			// A daily rule takes no day list between the leading and last tokens.
			if (i == 2) {
				setFields(16, frequency, count, endDate, rrule);
			} else {
				return;
			}
			break;
		case 'W':
			if (i == 2) {
				if ((i = setDayInWeek(card, 3, j, rrule)) != -1) {
					setFields(17, frequency, count, endDate,
							rrule);
				} else {
					return;
				}
			} else {
				return;
			}
			break;
		case 'M':
			// Monthly and yearly leading tokens are three characters, as in "MD1", "MP1", "YD1"
			// and "YM1", so the values start at index 4.
			if (i == 3) {
				if (card[1] == 'D') {
					i = setDayInMonth(card, 4, j, rrule);
				} else if (card[1] == 'P') {
					if ((i = setWeekInMonth(card, 4, j, rrule)) != -1) {
						i = setDayInWeek(card, i, j, rrule);
					}
				} else {
					return;
				}
				if (i != -1) {
					setFields(18, frequency, count, endDate,
							rrule);
				} else {
					return;
				}
			} else {
				return;
			}
			break;
		case 'Y':
			if (i == 3) {
				if (card[1] == 'D') {
					i = setDayInYear(card, 4, j, rrule);
				} else if (card[1] == 'M') {
					i = setMonthInYear(card, 4, j, rrule);
					// The day in month comes from characters 6 to 8 of the start date
					// (yyyyMMdd...). If the start date has not been decoded yet, no day in month
					// is set.
					if (mStart != null) {
						// The day in month is taken from the start date
						rrule.setInt(1, Integer
								.parseInt(mStart.substring(6, 8)));
					}
				} else {
					return;
				}
				if (i != -1) {
					setFields(19, frequency, count, endDate,
							rrule);
				} else {
					return;
				}
			} else {
				return;
			}
			break;
		// An unknown leading letter still stores the rule unchanged. This is a new empty rule if
		// the item had none.
		default:
			break;
		}
		((Event) a_Item).setRepeat(rrule);
	}

	/**
	 * Sets the exception dates.
	 *
	 * @param a_ExceptDates the exception dates
	 * @param a_Item The PIMItem object to complete
	 */
	private void setExceptDates(final String a_ExceptDates,
			final PIMItem a_Item) {
		RepeatRule rrule = ((Event) a_Item).getRepeat();
		// Dates are separated by ';', the separator getExDate writes. A rule is created if none
		// exists, so exceptions may be decoded before the repeat rule.
		String[] exDates = BUtils.split(a_ExceptDates, ';', true);

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "setExceptDates(" + a_ExceptDates
					+ ")");
		}

		if (rrule == null) {
			rrule = new RepeatRule();
		}

		for (int i = 0; i < exDates.length; i++) {
			rrule.addExceptDate(UTCToDate(exDates[i]).getTime());
		}
		((Event) a_Item).setRepeat(rrule);
	}

	/**
	 * Sets the fields.
	 *
	 * @param afrequency the afrequency
	 * @param interval the interval
	 * @param count the count
	 * @param endDate the end date
	 * @param vrule the vrule
	 */
	private void setFields(final int afrequency, final int interval,
			final int count, final String endDate, final RepeatRule vrule) {

		// Any exception is only logged. A frequency or interval already set stays on the rule.
		try {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "setFields(" + afrequency
						+ "," + interval + "," + count + "," + endDate + ")");
			}

			vrule.setInt(0, afrequency);

			if (AppConfig.DEBUG) {
				Log
						.d(
								"PHONEBACKUP_SRV",
								TAG
										+ "setFields -->"
										+ "\n\t\tEnd-Date: "
										+ endDate
										+ "\n\t\tFrequency: "
										+ afrequency
										+ "\n\t\tInterval: "
										+ interval
										+ "\n\t\tCount: "
										+ count
										+ "\n\t\tRepeatRule.INTERVAL: 128"
										+ "\n\t\tRepeatRule.COUNT: 32"
										+ "\n\t\tRepeatRule.END: 64"
										+ "\n\t\t(a_SupportedRepeatRuleMask & RepeatRule.END): 64"
										+ "\n\t\t(a_SupportedRepeatRuleMask & RepeatRule.COUNT): 32"
										+ "\n\t\t(a_SupportedRepeatRuleMask & RepeatRule.INTERVAL): 128");

			}

			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "setFields RepeatRule.FREQUENCY set to "
						+ afrequency);
			}

			vrule.setInt(128, interval);

			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "setFields RepeatRule.INTERVAL set to "
						+ interval);
			}

			// A count takes precedence over an end date. Count 0 (from "#0") sets neither, so the
			// rule has no bound.
			if (count > 0) {
				vrule.setInt(32, count);

				if (AppConfig.DEBUG) {
					Log.d("PHONEBACKUP_SRV", TAG + "setFields RepeatRule.COUNT set to "
							+ count);
				}
			} else if (endDate != null) {
				vrule.setDate(64, BUtils.UTCToDate(endDate)
						.getTime());

				if (AppConfig.DEBUG) {
					Log.d("PHONEBACKUP_SRV", TAG + "setFields RepeatRule.END set to "
							+ endDate);
				}
			}
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "setFields --> :" + e);
			}
		}
	}

	/**
	 * Sets the day in week.
	 *
	 * @param c c
	 * @param i i
	 * @param j j
	 * @param evr evr
	 *
	 * @return the int
	 */
	private int setDayInWeek(final char c[], int i, final int j,
			final RepeatRule evr) {
		int daysInWeek = 0;

		// Each day token is two letters and a space, hence the step of 3. Parsing stops at j, the
		// last space. For "W1 MO WE #0", tokens at 3 and 6 give the mask 0x8000|0x2000 = 0xA000,
		// and the method returns 9.
		for (; i < j; i += 3) {
			// A day not followed by a space discards all days gathered so far and makes the call
			// return -1. An unknown day name only stops the loop and keeps the earlier days.
			if (c[i + 2] != ' ') {
				daysInWeek = 0;
				break;
			}
			if (c[i] == 'M' && c[i + 1] == 'O') {
				daysInWeek |= 0x8000;
			} else if (c[i] == 'T' && c[i + 1] == 'U') {
				daysInWeek |= 0x4000;
			} else if (c[i] == 'W' && c[i + 1] == 'E') {
				daysInWeek |= 0x2000;
			} else if (c[i] == 'T' && c[i + 1] == 'H') {
				daysInWeek |= 0x1000;
			} else if (c[i] == 'F' && c[i + 1] == 'R') {
				daysInWeek |= 0x800;
			} else if (c[i] == 'S' && c[i + 1] == 'A') {
				daysInWeek |= 0x400;
			} else if (c[i] == 'S' && c[i + 1] == 'U') {
				daysInWeek |= 0x10000;
			} else {
				break;
			}
		}
		if (daysInWeek == 0) {
			return -1;
		}
		evr.setInt(2, daysInWeek);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG
					+ "setDayInWeek /RepeatRule.DAY_IN_WEEK set to "
					+ daysInWeek);
		}
		// The returned index is where parsing stopped. For "MP" rules the day tokens are read from
		// the index setWeekInMonth returns.
		return i;
	}

	/**
	 * Sets the day in month.
	 *
	 * @param c c
	 * @param i i
	 * @param j j
	 * @param evr evr
	 *
	 * @return the int
	 */
	private int setDayInMonth(final char c[], final int i, final int j,
			final RepeatRule evr) {
		// A span holding more than one number contains a space, so toInt returns 0 and the rule is
		// rejected.
		int dayInMonth = toInt(c, i, j, 2);

		if (dayInMonth < 1 || dayInMonth > 31) {
			return -1;
		}

		evr.setInt(1, dayInMonth);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG
					+ "setDayInMonth RepeatRule.DAY_IN_MONTH set to "
					+ dayInMonth);
		}
		return j;
	}

	/**
	 * Sets the week in month.
	 *
	 * @param c c
	 * @param i i
	 * @param j j
	 * @param evr evr
	 *
	 * @return the int
	 */
	private int setWeekInMonth(final char c[], int i, final int j,
			final RepeatRule evr) {
		int weekInMonth = 0;

		// Week tokens are a digit 1 to 5 followed by '+' or '-' and a space. "2+" maps to WEEKS[1]
		// = 2, and "2-" maps to WEEKS[1 + 5] = 64.
		for (; i < j; i += 3) {
			if (c[i + 2] != ' ') {
				weekInMonth = 0;
				break;
			}
			boolean minus = true;

			if (c[i + 1] == '+') {
				minus = false;
			} else if (c[i + 1] != '-') {
				break;
			}
			if (c[i] < '1' || c[i] > '5') {
				break;
			}
			int index = c[i] - '1';

			if (minus) {
				index += 5;
			}
			weekInMonth |= WEEKS[index];
		}
		if (weekInMonth == 0) {
			return -1;
		}
		evr.setInt(16, weekInMonth);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG
					+ "setWeekInMonth RepeatRule.WEEK_IN_MONTH set to "
					+ weekInMonth);
		}
		// Returns the index of the first token that is not a week, which is where the day-in-week
		// tokens start.
		return i;
	}

	/**
	 * Sets the day in year.
	 *
	 * @param c c
	 * @param i i
	 * @param j j
	 * @param evr evr
	 *
	 * @return the int
	 */
	private int setDayInYear(final char c[], final int i, final int j,
			final RepeatRule evr) {
		int dayInYear = toInt(c, i, j, 3);

		if (dayInYear < 1 || dayInYear > 366) {
			return -1;
		}
		evr.setInt(4, dayInYear);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG
					+ "setDayInYear RepeatRule.DAY_IN_YEAR set to "
					+ dayInYear);
		}
		return j;
	}

	/**
	 * Sets the month in year.
	 *
	 * @param c c
	 * @param i i
	 * @param j j
	 * @param evr evr
	 *
	 * @return the int
	 */
	private int setMonthInYear(final char c[], final int i, final int j,
			final RepeatRule evr) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "setMonthInYear(a_Chars," + i + "," + j
					+ ",a_RRule)");
		}

		int monthInYear = -1;
		int intValue = toInt(c, i, j, 2);

		if (intValue < 1 || intValue > 12) {
			return -1;
		}

		// Month m maps to 0x20000 shifted left by m - 1. Month 3 gives 524288 = 0x80000, the same
		// mask getMonthInYear tests.
		switch (intValue) {
		case 1:
			monthInYear = 131072;
			break;
		case 2:
			monthInYear = 262144;
			break;
		case 3:
			monthInYear = 524288;
			break;
		case 4:
			monthInYear = 1048576;
			break;
		case 5:
			monthInYear = 2097152;
			break;
		case 6:
			monthInYear = 4194304;
			break;
		case 7:
			monthInYear = 8388608;
			break;
		case 8:
			monthInYear = 16777216;
			break;
		case 9:
			monthInYear = 33554432;
			break;
		case 10:
			monthInYear = 67108864;
			break;
		case 11:
			monthInYear = 134217728;
			break;
		case 12:
			monthInYear = 268435456;
			break;
		}
		evr.setInt(8, monthInYear);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG
					+ "setMonthInYear RepeatRule.MONTH_IN_YEAR set to "
					+ monthInYear);
		}
		return j;
	}

	/**
	 * Parses a substring in the char array to get an integer. The char array is
	 * searched from <code>start</code> until <code>end</code>. If the sub
	 * string matches and int syntax, then the int is returned. If the sub
	 * string is too long or any character is not a number then
	 * <code>0</code> is returned.
	 *
	 * @param c char array to parse.
	 * @param start start.
	 * @param end end.
	 * @param max The maximum size of the string to cast to int.
	 *
	 * @return the value as an int or 0 if the char array is not an int.
	 */
	private int toInt(final char c[], int start, final int end, final int max) {
		int intValue = 0;

		// The length test lets a span of up to max + 1 characters through. An empty span returns
		// 0. Callers bound the result with their own range checks, which also reject that 0.
		if (end > start + max + 1) {
			return intValue;
		}

		for (; start < end;) {
			if (c[start] < '0' || c[start] > '9') {
				return 0;
			}
			intValue *= 10;
			intValue += c[start++] - '0';
		}
		return intValue;
	}
}
