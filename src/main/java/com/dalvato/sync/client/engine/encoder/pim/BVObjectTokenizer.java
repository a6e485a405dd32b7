package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

/**
 * This parses a vObject text representation.
 *
 */
public class BVObjectTokenizer extends BStringTokenizer {
	/**
	 * Constructor.
	 *
	 * @param a_Data The data
	 */
	public BVObjectTokenizer(String a_Data) {
		// Each element is one physical line, so folded quoted-printable values are rejoined in
		// parseField.
		super(a_Data, "\r\n", false);
	}

	/**
	 * Checks whether there is another TVObjectField.
	 *
	 * @return True if there is another TVObjectField
	 */
	public boolean hasMoreFields() {
		return hasMoreElements();
	}

	/**
	 * Gets the next TVObjectField.
	 *
	 * @return The TVObjectField
	 */
	public TVObjectField getNextField() {
		return parseField((String)nextElement());
	}

	/**
	 * Parses a field line into its name, parameters and values.
	 *
	 * @param a_Field The field
	 * @return The TVObjectField
	 */
	private TVObjectField parseField(String a_Field) {
		String info;
		String value;
		int pos;
		TVObjectField field;
		BStringTokenizer tokenizer;
		int i;
		String token;
		StringBuilder valueQP;

		field = null;
		if (a_Field != null && a_Field.length() > 0) {
			field = new TVObjectField();
			i = 0;
			// Spliting Field in Info and Value
			pos = a_Field.indexOf(':');
			if (pos != -1) {
				info = a_Field.substring(0, pos);
				value = a_Field.substring(pos + 1);
			} else {
				info = a_Field;
				value = "";
			}
			// Parsing Info
			tokenizer = new BStringTokenizer(info, ";", true);
			field.Name = tokenizer.getNextToken();
			while (tokenizer.hasMoreElements()) {
				token = (String)tokenizer.nextElement();
				if (token.startsWith("TYPE=")) {
					field.Type = token.substring("TYPE=".length());
				} else if (token.startsWith("CHARSET=")) {
					field.Charset = token.substring("CHARSET=".length());
				} else if (token.startsWith("ENCODING=")) {
					field.Encoding = token.substring("ENCODING=".length());
				} else {
					// parameters without a name are added to the type, separated by ;
					if (field.Type == null) {
						field.Type = token;
					} else {
						field.Type += ";" + token;
					}
				}
			}
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug("parseField() - Info: " + info);
			}

			// A trailing '=' is a soft line break. The next lines are taken from this tokenizer
			// and appended without the '=', so "A=" followed by "B" gives "AB". Hex escapes are
			// left undecoded.
			if (field.Encoding != null && field.Encoding.equals("QUOTED-PRINTABLE")) {
				token = value;
				valueQP = new StringBuilder();
				while (token.length() != 0 && token.endsWith("=")) {
					valueQP.append(token.substring(0, token.length() - 1));
					if (hasMoreElements()) {
						token = (String)nextElement();
					} else {
						token = "";
					}
				}
				valueQP.append(token);
				value = valueQP.toString();
			}

			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug("parseField() - Value: " + value);
			}
			// Parsing Value
			tokenizer = new BStringTokenizer(value, ";", true);
			field.Value = new String[tokenizer.getNbTokens()];
			while (tokenizer.hasMoreElements()) {
				field.Value[i++] = (String)tokenizer.nextElement();
			}
		}

		return field;
	}
}
