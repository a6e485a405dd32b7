package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * This class is the common implementation of the vCard and vCalendar encoders.
 *
 */
public abstract class BVObjectEncoder {
	/**
	 * Cursor state shared between nextField and decode. Next is the offset where the current line
	 * starts, or the CR that ends it once a field is found. Value is the offset of the first value
	 * byte, or -1 if no ':' has been seen yet.
	 */
	protected static class TField {
		public boolean B64;
		public String Name;
		public int Next;
		public boolean QP;
		public String Type;
		public boolean UTF8;
		public int Value;
		public TField() {
		}
	}

	private static final byte[] TYPE = "TYPE=".getBytes();
	private static final byte[] ENCODING = "ENCODING=".getBytes();
	private static final byte[] CHARSET = "CHARSET=".getBytes();
	private static final byte[] UTF8 = "UTF-8".getBytes();
	private static final byte[] BASE64 = "BASE64".getBytes();
	private static final byte[] QUOTED_PRINTABLE = "QUOTED-PRINTABLE".getBytes();
	private static final byte[] CODES = "0123456789ABCDEF".getBytes();
	/**
	 * Binary data that starts with one of these signatures is Base64-encoded by encode. Any other
	 * data is written as it is, although the line still says ENCODING=BASE64.
	 */
	private static final byte[][] MAGIC_NUMBERS = new byte[][] {
		{ (byte)0xFF, (byte)0xD8 }, // JPEG
		{ 'G', 'I', 'F' }, // GIF
		{ (byte)0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A }, // PNG
		{ 'B', 'M' } // BMP
	};

	private byte[] _vobjectHeader;
	private byte[] _vobjectFooter;
	private BQPEncoder _qpEncoder;

	protected BFields _fields;
	protected ByteArrayOutputStream _bufferOut;

	protected boolean _oldEncoding;

	/**
	 * Constructor.
	 *
	 * @param a_VObjectHeader The header
	 * @param a_VObjectFooter The footer
	 */
	public BVObjectEncoder(String a_VObjectHeader, String a_VObjectFooter) {
		try {
			_vobjectHeader = a_VObjectHeader.getBytes("US-ASCII");
			_vobjectFooter = a_VObjectFooter.getBytes("US-ASCII");
		} catch (Exception ex) {
		}
		_qpEncoder = new BQPEncoder();
		// This buffer is shared by every encode call and reset at the start of each one, so an
		// instance cannot build two objects at once.
		_bufferOut = new ByteArrayOutputStream(1024);
	}

	/**
	 * Gets fields.
	 *
	 * @return fields
	 */
	public BFields getFields() {
		return _fields;
	}

	/**
	 *
	 * @param a_FieldId The field identifier
	 * @param a_AttributesId The attribute identifier
	 * @return true if the given field is supported, false if not
	 */
	public boolean isSupported(int a_FieldId, int a_AttributesId) {
		return (_fields != null ? _fields.isSupported(a_FieldId, a_AttributesId) : false);
	}

	/**
	 *
	 * @param a_FieldId The field identifier
	 * @return the field name corresponding to the identifier
	 */
	protected String getFieldName(int a_FieldId) {
		return (_fields != null ? _fields.getFieldName(a_FieldId) : null);
	}

	/**
	 *
	 * @param a_FieldId field identifier
	 * @param a_AttributesId attribute identifier
	 * @return attribute name corresponding to identifiers
	 */
	protected String getAttributesName(int a_FieldId, int a_AttributesId) {
		return (_fields != null ? _fields.getAttributesName(a_FieldId, a_AttributesId) : null);
	}

	/**
	 *
	 * @param a_FieldName field name
	 * @return field identifier corresponding to name
	 */
	protected int getFieldId(String a_FieldName) {
		return (getFields() != null ? _fields.getFieldId(a_FieldName) : -1);
	}

	/**
	 *
	 * @param a_FieldName field name
	 * @param a_AttributesName attribute name
	 * @return attribute identifier corresponding to names
	 */
	protected int getAttributesId(String a_FieldName, String a_AttributesName) {
		return (getFields() != null ? _fields.getAttributesId(a_FieldName, a_AttributesName) : -1);
	}

	/**
	 *
	 * @return the identifier of the revision field, which is kept on update; -1 if none
	 */
	protected int getRevisionId() {
		return -1;
	}

	protected abstract int getFieldType(int a_FieldId);

	protected abstract int getItemType();

	protected abstract int[] getFilledFields();

	protected abstract int getAttributes(int a_FieldId, int a_Index);

	protected abstract int countValues(int a_FieldId);

	protected abstract int getInt(int a_FieldId, int a_Index);

	protected abstract String getBoolean(int a_FieldId, int a_Index);

	protected abstract long getDate(int a_FieldId, int a_Index);

	protected abstract String getString(int a_FieldId, int a_Index);

	protected abstract String[] getStringArray(int a_FieldId, int a_Index);

	protected abstract byte[] getBinary(int a_FieldId, int a_Index);

	protected abstract void removeField(int a_FieldId);

	protected abstract void setInt(int a_FieldId, int a_AttributesId, String a_Value);

	protected abstract void setBoolean(int a_FieldId, int a_AttributesId, String a_Value);

	protected abstract void setDate(int a_FieldId, int a_AttributesId, String a_Value);

	protected abstract void setString(int a_FieldId, int a_AttributesId, String a_Value);

	protected abstract void setStringArray(int a_FieldId, int a_AttributesId, String[] a_Value);

	protected abstract void setBinary(int a_FieldId, int a_AttributesId, byte[] a_Data);

	protected abstract void setForUpdate(boolean a_Update);

	protected abstract String dateToUTC(long a_UTCValue);

	/**
	 * Handles a field value whose attributes are not supported.
	 *
	 * @param a_Fields The filled fields
	 * @param a_Out The output
	 * @param a_FieldId The field id
	 * @param a_AttributesId The attributes id
	 */
	protected abstract void checkUnsupported(int[] a_Fields, OutputStream a_Out, int a_FieldId, int a_AttributesId) throws SyncException;

	/**
	 * Encode all of the filled fields between the header and the footer.
	 *
	 * @return The encoded object
	 */
	protected byte[] encode() throws SyncException {
		int[] res;
		int i, j;
		String sz;
		byte[] buf;
		int fieldType;
		int nbValues;
		int attributesId;

		// Each entry is a field id. A field with several values produces one line per value.
		res = getFilledFields();

		try {
			_bufferOut.reset();
			_bufferOut.write(_vobjectHeader);
		} catch (UnsupportedEncodingException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug(ex);
			}
			throw new SyncException(12);
		} catch (Exception ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug(ex);
			}
			throw new SyncException(12);
		}

		// Failures are contained per field and logged, so one bad field drops only its own lines
		// and the header and footer are still written.
		for (i = 0; i < res.length; ++i) {
			try {
				nbValues = countValues(res[i]);
				// Type 0 means the field is never written. Type 1 is binary. All other types are
				// formatted as text by get.
				if ((fieldType = getFieldType(res[i])) != 0) {
					for (j = 0; j < nbValues; ++j) {
						attributesId = getAttributes(res[i], j);
						if (isSupported(res[i], attributesId)) {
							try {
								if (fieldType == 1) {
									buf = getBinary(res[i], j);
									if (buf != null && buf.length > 0) {
										encode(_bufferOut, res[i], attributesId, null, buf);
									}
								} else {
									// Null and empty values produce no line at all.
									if ((sz = get(fieldType, res[i], j)) != null && sz.length() > 0) {
										encode(_bufferOut, res[i], attributesId, sz, null);
									}
								}
							} catch (SyncException ex) {
								if (AppConfig.DEBUG) {
									BSyncDBLogger.debug(ex.getMessage() + ", continue to encode field at position +1");
								}
							}
						} else {
							// The subclass decides what to do with an attribute combination the
							// field table does not support. It may write to the same buffer.
							checkUnsupported(res, _bufferOut, res[i], attributesId);
						}
					}
				}
			} catch (Exception ex) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug(ex.getMessage() + ", continue to encode other fields");
				}
			}
		}

		try {
			_bufferOut.write(_vobjectFooter);
			return _bufferOut.toByteArray();
		} catch (UnsupportedEncodingException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug(ex);
			}
			throw new SyncException(12);
		} catch (IOException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug(ex);
			}
			throw new SyncException(12);
		}
	}

	/**
	 * Get the value of a field as a string.
	 *
	 * @param a_FieldType The field type
	 * @param a_FieldId The field id
	 * @param a_Index The index
	 * @return The value, or null if there is none
	 */
	protected String get(int a_FieldType, int a_FieldId, int a_Index) throws SyncException {
		String value;
		String[] array;
		StringBuilder sz;
		boolean null_value;
		int i;

		// Type codes: 6 boolean, 2 int, 3 date (formatted by dateToUTC), 4 string, 5 compound
		// string.
		switch (a_FieldType) {
		case 6:
			value = getBoolean(a_FieldId, a_Index);
			break;

		case 2:
			value = String.valueOf(getInt(a_FieldId, a_Index));
			break;

		case 3:
			value = dateToUTC(getDate(a_FieldId, a_Index));
			break;

		case 4:
			value = getString(a_FieldId, a_Index);
			break;

		// Components are joined with ';' and empty ones keep their slot, so {"Doe", "", "John"}
		// becomes "Doe;;John". If every component is empty, the result is null and the field is
		// skipped, for example {"", ""}.
		case 5:
			null_value = true;
			array = getStringArray(a_FieldId, a_Index);
			sz = new StringBuilder(300);
			for (i = 0; i < array.length; i++) {
				if (i > 0) {
					sz.append(";");
				}
				if (array[i] != null && array[i].length() > 0) {
					sz.append(escape(array[i]));
					null_value = false;
				}
			}
			value = (null_value ? null : sz.toString());
			break;

		default:
			value = null;
			break;
		}

		return value;
	}

	/**
	 * Encode fields into one -> << Field-Name; Field-Type : Field-Value >>.
	 *
	 * @param a_Out The output
	 * @param a_FieldId The field id
	 * @param a_AttributesId The attributes id
	 * @param a_Value The value
	 * @param a_Data The data
	 */
	protected void encode(OutputStream a_Out,
			int a_FieldId,
			int a_AttributesId,
			String a_Value,
			byte[] a_Data) throws SyncException {
		String fieldName;
		String fieldAttr;
		byte[] buf;

		fieldName = getFieldName(a_FieldId);
		if (fieldName == null || fieldName.length() < 1) {
			return;
		}
		try {
			a_Out.write(fieldName.getBytes("US-ASCII"));

			// Old encoding writes "HOME,VOICE" as ";HOME;VOICE". Otherwise, and always for binary
			// data, it is written as ";TYPE=HOME,VOICE".
			if ((fieldAttr = getAttributesName(a_FieldId, a_AttributesId)) != null) {
				a_Out.write(';');

				// old encoding writes the attributes as separate parameters
				// instead of a TYPE= list
				if (_oldEncoding && a_Data == null) {
					fieldAttr = fieldAttr.replace(",", ";");
				} else {
					a_Out.write(TYPE);
				}
				a_Out.write(fieldAttr.getBytes("US-ASCII"));
			}

			// Binary lines are not folded. The whole payload goes on one line.
			if (a_Data != null) {
				a_Out.write(';');

				// write encoding type
				a_Out.write(ENCODING);
				a_Out.write(BASE64);
				a_Out.write(':');

				buf = (hasMagicNumber(a_Data) ? Base64.encodeBase64(a_Data) : a_Data);
				if (buf != null) {
					a_Out.write(buf);
				}
			} else {
				encodeValue(a_Out, a_Value);
			}

			a_Out.write('\r');
			a_Out.write('\n');
		} catch (UnsupportedEncodingException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug(ex);
			}
			throw new SyncException(12);
		} catch (IOException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug(ex);
			}
			throw new SyncException(12);
		}
	}

	/**
	 * Escape the characters ";" and "\".
	 *
	 * @param a_Value The value
	 * @return The string with escape characters
	 */
	protected String escape(String a_Value) throws SyncException {
		ByteArrayOutputStream bufOut = new ByteArrayOutputStream();

		try {
			byte[] buf = a_Value.getBytes("UTF-8");

			// Loop through the buffer
			for (int i = 0; i < buf.length; ++i) {
				// Escaping byte by byte is enough because UTF-8 continuation and lead bytes are
				// all 0x80 or above and never equal ';' or '\'. "a;b\c" becomes "a\;b\\c".
				if (buf[i] == ';' || buf[i] == '\\') {
					bufOut.write('\\');
					bufOut.write(buf[i]);
				} else {
					bufOut.write(buf[i]);
				}
			}
			return bufOut.toString("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug(ex);
			}
			throw new SyncException(12);
		}
	}

	/**
	 * Encode value by converting the value to quoted printable and assigning UTF-8
	 * encoding.
	 *
	 * @param a_Out The output
	 * @param a_Value The value
	 */
	private void encodeValue(OutputStream a_Out, String a_Value) throws SyncException {
		boolean utf8;
		byte[] buf;
		int charCount = 0;

		try {
			utf8 = false;
			buf = a_Value.getBytes("UTF-8");
			for (int i = 0; i < buf.length; ++i) {
				// Java bytes are signed, so UTF-8 bytes of 0x80 and above are negative and caught
				// by the < 0x20 test. The > 0x7F test never matches.
				if (buf[i] < 0x20 || buf[i] > 0x7F) {
					utf8 = true;
					break;
				}
			}

			// Values longer than 76 bytes are forced to quoted-printable so they can be folded
			// with soft line breaks. Because of this the plain branch below never reaches the fold
			// limit.
			if (buf.length > 76) {
				utf8 = true;
			}

			if (utf8) {
				a_Out.write(';');
				a_Out.write(CHARSET);
				a_Out.write(UTF8);
				a_Out.write(';');
				a_Out.write(ENCODING);
				a_Out.write(QUOTED_PRINTABLE);
			}

			a_Out.write(':');

			// Loop through the buffer
			for (int i = 0; i < buf.length; ++i) {
				if (utf8) {
					// (CH).equals("=") not allowed
					if (buf[i] != '=' && buf[i] >= 0x20 && buf[i] <= 0x7F) {
						charCount = addNewLineIfNeeded(a_Out, charCount, 1);
						a_Out.write(buf[i]);
					} else if (buf[i] == 0x0D || buf[i] == 0x0A) {
						// CR, LF or a CRLF pair all become one "=0D=0A". Reserving 6 columns keeps
						// the sequence from being split by a soft break. For example "a\r\nb"
						// becomes "a=0D=0Ab".
						charCount = addNewLineIfNeeded(a_Out, charCount, 6);
						a_Out.write('=');
						a_Out.write('0');
						a_Out.write('D');
						a_Out.write('=');
						a_Out.write('0');
						a_Out.write('A');
						if (buf[i] == 0x0D && (i + 1) < buf.length && buf[i + 1] == 0x0A) {
							++i;
						}
					} else {
						charCount = addNewLineIfNeeded(a_Out, charCount, 3);
						a_Out.write('=');
						// The mask drops the sign extension from the shift. The byte 0xC3 becomes
						// "=C3", so "é" (C3 A9) becomes "=C3=A9".
						a_Out.write(CODES[(buf[i] >> 4) & 0x0F]);
						a_Out.write(CODES[(buf[i]) & 0x0F]);
					}
				} else {
					charCount = addNewLineIfNeeded(a_Out, charCount, 1);
					a_Out.write(buf[i]);
				}
			}
		} catch (UnsupportedEncodingException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug(ex);
			}
			throw new SyncException(12);
		} catch (IOException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug(ex);
			}
			throw new SyncException(12);
		}
	}

	/**
	 *
	 * @param a_Out The output
	 * @param a_Count The number of characters on the current line
	 * @param a_Size The size
	 * @return The count
	 * @throws IOException
	 */
	private int addNewLineIfNeeded(OutputStream a_Out, int a_Count, int a_Size) throws IOException {
		// Only value bytes written after ':' are counted. The field name and parameters are not.
		// Each line holds at most 76 value characters plus the trailing '='. With a count of 75
		// and a size of 3, this breaks the line and returns 3.
		if (a_Count + a_Size > 76) {
			a_Out.write('=');
			a_Out.write('\r');
			a_Out.write('\n');
			a_Count = 0;
		}
		return a_Count + a_Size;
	}

	/**
	 *
	 * @param a_Data The data
	 * @param a_Offset The offset
	 * @param a_Pattern The pattern
	 * @return true if the offset of the data starts with the pattern, false if not
	 */
	private boolean startsWith(byte[] a_Data, int a_Offset, byte[] a_Pattern) {
		boolean res;
		int i;
		int j;
		res = true;
		i = a_Offset;
		j = 0;
		// Matching stops at the end of the data. A pattern that runs past the end therefore
		// matches on the bytes that exist, and an offset past the end always matches.
		while (i < a_Data.length && j < a_Pattern.length) {
			if (a_Data[i] != a_Pattern[j]) {
				res = false;
				break;
			}
			++i;
			++j;
		}
		return res;
	}

	/**
	 * Set the parameters.
	 *
	 * @param a_Data The data
	 * @param a_Field The field
	 * @param a_Params The parameters
	 * @param a_ParamCount The number of parameters
	 */
	private void setParameters(byte[] a_Data, TField a_Field, int[] a_Params, int a_ParamCount) throws UnsupportedEncodingException {
		int i;

		i = 0;

		// a_Params[i] is the offset of the ';' that opens parameter i. a_Params[i + 1] is the next
		// ';' or the ':'. The caller must store the ':' offset at index a_ParamCount.
		while (i < a_ParamCount) {
			if (startsWith(a_Data, a_Params[i] + 1, ENCODING)) {
				if (startsWith(a_Data, a_Params[i] + ENCODING.length + 1, BASE64)) {
					a_Field.B64 = true;
				} else if (startsWith(a_Data, a_Params[i] + ENCODING.length + 1, QUOTED_PRINTABLE)) {
					a_Field.QP = true;
				}
			} else if (startsWith(a_Data, a_Params[i] + 1, CHARSET)) {
				if (startsWith(a_Data, a_Params[i] + CHARSET.length + 1, UTF8)) {
					a_Field.UTF8 = true;
				}
			} else if (startsWith(a_Data, a_Params[i] + 1, TYPE)) {
				a_Field.Type = new String(a_Data, a_Params[i] + TYPE.length + 1, a_Params[i + 1] - a_Params[i] - TYPE.length - 1, "US-ASCII");
			} else if (_oldEncoding) {
				if (a_Field.Type == null) {
					a_Field.Type = new String(a_Data, a_Params[i] + 1, a_Params[i + 1] - a_Params[i] - 1, "US-ASCII");
				} else {
					a_Field.Type += "," + new String(a_Data, a_Params[i] + 1, a_Params[i + 1] - a_Params[i] - 1, "US-ASCII");
				}
			}
			++i;
		}
	}

	/**
	 * Read the next field from the data.
	 *
	 * @param a_Data The data
	 * @param a_Field The field
	 * @return true if another field exists, false if not
	 */
	protected boolean nextField(byte[] a_Data, TField a_Field) throws SyncException // NO_UCD
	{
		int[] params;
		int paramCount;
		boolean res;
		int i;
		int j;
		int fin;

		res = false;
		i = a_Field.Next;
		paramCount = 0;
		// params[0] ends the field name, so it holds the first ';' or, with no parameters, the
		// ':'.
		params = new int[10];
		fin = -1;
		a_Field.Name = null;
		a_Field.Type = null;
		a_Field.B64 = false;
		a_Field.QP = false;
		a_Field.UTF8 = false;
		a_Field.Value = -1;

		while (fin == -1) {
			if (i >= a_Data.length) {
				fin = i;
			} else if (a_Data[i] == '\r') {
				// A CR before any ':' is treated as an empty line. The scan restarts two bytes
				// later, which assumes an LF follows. decode relies on this to step over a CR it
				// left Next on.
				if (a_Field.Value == -1) {
					// empty line: skip CR LF
					a_Field.Next = i + 2;
					paramCount = 0;
					++i;
				} else if (i <= 0 || a_Data[i - 1] != '=' || !a_Field.QP) {
					// end of the field unless it is a quoted printable soft line break
					fin = i;
				}
			} else if (a_Field.Value == -1) {
				if (a_Data[i] == ':') {
					a_Field.Value = i + 1;
					params[paramCount] = i;
					try {
						setParameters(a_Data, a_Field, params, paramCount);
					} catch (UnsupportedEncodingException ex) {
						a_Field.Next = fin + 2;
						return nextField(a_Data, a_Field);
					}
				} else if (a_Data[i] == ';') {
					params[paramCount] = i;
					++paramCount;
					// Grows by 10 as soon as the array is full, so params[paramCount] always has
					// room for the ':' offset.
					if (paramCount == params.length) {
						int[] newParams = new int[params.length + 10];
						for (j = 0; j < paramCount; ++j) {
							newParams[j] = params[j];
						}
						params = newParams;
					}
				}
			}
			++i;
		}

		do {
			if (a_Field.Value == -1) // no value found
			{
				break;
			}

			try {
				a_Field.Name = new String(a_Data, a_Field.Next, params[0] - a_Field.Next, "US-ASCII");
			} catch (UnsupportedEncodingException ex) {
				a_Field.Next = fin + 2;
				return nextField(a_Data, a_Field);
			}
			// Reports another field only if the CRLF is followed by at least one more byte. The
			// last line, normally the footer, yields false with Next still at its start, and
			// decode then skips it.
			if ((a_Data.length - fin) >= 3) {
				res = true;
				a_Field.Next = fin;
			}
		}
		while (false);

		return res;
	}

	/**
	 * Split the data between the two positions into tokens at unescaped semicolons.
	 *
	 * @param a_Data The data
	 * @param a_Start The start position
	 * @param a_End The end position
	 * @param a_UTF8 Whether the encoder should use UTF8
	 * @param a_Compound Whether the value is compound and must be split
	 * @return String array
	 */
	private String[] tokenize(byte[] a_Data, int a_Start, int a_End, boolean a_UTF8, boolean a_Compound) {
		String[] res;
		ArrayList out;
		ByteArrayOutputStream bufOut;
		int i;

		res = null;
		out = new ArrayList();
		bufOut = new ByteArrayOutputStream(1024);

		// In compound mode "\;" and "\\" collapse to their second byte and only unescaped ';'
		// splits. Other backslashes are kept. "Doe\;Jr;John" gives {"Doe;Jr", "John"}, and "a;"
		// gives {"a", ""}.
		for (i = a_Start; i < a_End; ++i) {
			if (a_Data[i] == '\\') {
				if (a_Compound && (a_End - i) >= 2 && (a_Data[i + 1] == ';' || a_Data[i + 1] == '\\')) {
					++i;
				}

				bufOut.write(a_Data[i]);
			} else if (a_Compound && a_Data[i] == ';') {
				try {
					if (a_UTF8) {
						out.add(new String(bufOut.toByteArray(), "UTF-8"));
					} else {
						out.add(new String(bufOut.toByteArray(), "US-ASCII"));
					}
				} catch (UnsupportedEncodingException ex) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.debug(ex);
					}
					out.add("");
				}
				bufOut.reset();
			} else {
				bufOut.write(a_Data[i]);
			}
		}

		if (a_End > a_Start) {
			try {
				if (a_UTF8) {
					out.add(new String(bufOut.toByteArray(), "UTF-8"));
				} else {
					out.add(new String(bufOut.toByteArray(), "US-ASCII"));
				}
			} catch (UnsupportedEncodingException ex) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug(ex);
				}
				out.add("");
			}
		}

		// An empty range returns null rather than an empty array.
		if (out.size() > 0) {
			res = new String[out.size()];
			out.toArray(res);
		}

		return res;
	}

	/**
	 * Remove the filled fields.
	 */
	private void removeFields() {
		int rev;
		int[] list;
		int i;

		list = getFilledFields();
		if (list != null) {
			rev = getRevisionId();
			for (i = 0; i < list.length; ++i) {
				// Only fields supported with attribute id 0 are removed. The revision field
				// survives.
				if (rev != list[i] && isSupported(list[i], 0)) {
					removeField(list[i]);
				}
			}
		}
	}

	/**
	 * Decode
	 *
	 * @param a_Update Whether the item is updated
	 * @param a_Data The data
	 * @return The item type
	 */
	protected int decode(boolean a_Update, byte[] a_Data) throws SyncException {
		setForUpdate(a_Update);

		// if update, remove all previous field (except revision)
		if (a_Update) {
			// Clearing first means fields absent from the incoming data are dropped from the item.
			removeFields();
		}

		boolean isMore;
		TField fields;
		byte[] b64;
		String[] values;
		boolean null_value;
		int i;

		fields = new TField();
		fields.Next = 0;

		isMore = true;
		while (isMore) {
			isMore = nextField(a_Data, fields);
			if (fields.Value == -1) {
				break;
			}

			// Value >= Next means the value is empty, or this is the final line, whose Next was
			// never advanced.
			if (fields.Value >= fields.Next) {
				if (isMore) {
					fields.Next += 2;
				}
				continue;
			}

			int fieldId = getFieldId(fields.Name);
			if (fieldId == -1) {
				if (isMore) {
					fields.Next += 2;
				}
				continue;
			}

			int attributesId = getAttributesId(fields.Name, fields.Type);
			if (attributesId == -1) {
				if (isMore) {
					fields.Next += 2;
				}
				continue;
			}

			if (isSupported(fieldId, attributesId)) {
				if (!fields.B64) {
					if (fields.QP) {
						byte[] qp_data = _qpEncoder.decode(a_Data, fields.Value, fields.Next);
						values = tokenize(qp_data, 0, qp_data.length, fields.UTF8, isCompound(fieldId));
					} else {
						values = tokenize(a_Data, fields.Value, fields.Next, fields.UTF8, isCompound(fieldId));
					}

					if (values != null && values.length >= 1) {
						null_value = true;
						for (i = 0; i < values.length; ++i) {
							if (values[i] != null && values[i].length() > 0) {
								null_value = false;
								break;
							}
						}
						if (null_value) {
							// Next is left on the CR here. The next nextField call skips it as an
							// empty line, and the same happens for unsupported fields.
							continue;
						}
						// check if we know how to get data according this field
						// type
						try {
							switch (getFieldType(fieldId)) {
							case 6:
								setBoolean(fieldId, attributesId, values[0]);
								break;

							case 2:
								setInt(fieldId, attributesId, values[0]);
								break;

							case 3:
								setDate(fieldId, attributesId, values[0]);
								break;

							case 4:
								setString(fieldId, attributesId, values[0]);
								break;

							case 5:
								setStringArray(fieldId, attributesId, values);
								break;

							default:
								break;
							}
						} catch (Exception ex) {
							if (AppConfig.DEBUG) {
								BSyncDBLogger.debug("decode - problem setting value to field "
										+ fieldId + "/" + getFieldName(fieldId));
								BSyncDBLogger.debug(ex);
							}
						}
					} else {
						continue;
					}
				} else {
					b64 = new byte[fields.Next - fields.Value];
					System.arraycopy(a_Data, fields.Value, b64, 0, b64.length);
					b64 = Base64.decodeBase64(b64);
					setBinary(fieldId, attributesId, b64);
				}

				if (isMore) {
					fields.Next += 2;
				}
			}
		}

		return getItemType();
	} // decode()

	/**
	 * Checks to see whether a field is compound.
	 *
	 * @param a_FieldId The field id
	 * @return true if the field is compound, false if not
	 */
	protected boolean isCompound(int a_FieldId) {
		return false;
	}

	/**
	 * Check to see if there is a magic number.
	 *
	 * @param a_Data The data
	 * @return true if there is a magic number, false if not
	 */
	protected boolean hasMagicNumber(byte[] a_Data) {
		boolean result = false;
		// Data of 10 bytes or fewer never counts as an image, even if it carries a signature.
		if (a_Data != null && a_Data.length > 10) {
			for (int i = 0; i < MAGIC_NUMBERS.length; i++) {
				int j = 0;
				while (j < MAGIC_NUMBERS[i].length && a_Data[j] == MAGIC_NUMBERS[i][j])
					j++;
				if (j == MAGIC_NUMBERS[i].length) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
