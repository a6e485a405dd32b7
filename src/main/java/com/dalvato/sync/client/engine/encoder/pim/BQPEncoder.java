package com.dalvato.sync.client.engine.encoder.pim;

import java.io.ByteArrayOutputStream;

/**
 * Quoted-printable decoder for vObject values: "=XX" gives the byte XX, and "=" at the end of
 * a line (a soft line break) joins the line with the next one.
 */
public class BQPEncoder {

	public BQPEncoder() {
	}

	/**
	 * Decode the bytes from a_Start to a_End (excluded).
	 *
	 * @return the decoded bytes
	 */
	public byte[] decode(byte[] a_Data, int a_Start, int a_End) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(a_End - a_Start);
		int i = a_Start;
		while (i < a_End) {
			byte b = a_Data[i];
			if (b != '=') {
				out.write(b);
				++i;
			} else if (i + 1 < a_End && a_Data[i + 1] == '\n') {
				i += 2;
			} else if (i + 2 < a_End && a_Data[i + 1] == '\r' && a_Data[i + 2] == '\n') {
				i += 3;
			} else if (i + 2 < a_End && hex(a_Data[i + 1]) >= 0 && hex(a_Data[i + 2]) >= 0) {
				out.write((hex(a_Data[i + 1]) << 4) | hex(a_Data[i + 2]));
				i += 3;
			} else {
				// a lone '=' is kept as it is
				out.write(b);
				++i;
			}
		}
		return out.toByteArray();
	}

	private static int hex(byte a_Char) {
		return Character.digit((char) a_Char, 16);
	}
}
