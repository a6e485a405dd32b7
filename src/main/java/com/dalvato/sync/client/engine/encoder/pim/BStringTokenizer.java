package com.dalvato.sync.client.engine.encoder.pim;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Splits a string at any of the delimiter characters. Empty tokens are kept only when asked,
 * so "a;;b" gives "a", "", "b" with them and "a", "b" without.
 */
public class BStringTokenizer implements Enumeration {

	private ArrayList<String> mTokens = new ArrayList<String>();

	private int mNext;

	/**
	 * @param a_Data The string to split
	 * @param a_Delims The delimiter characters
	 * @param a_KeepEmpty Whether empty tokens are kept
	 */
	public BStringTokenizer(String a_Data, String a_Delims, boolean a_KeepEmpty) {
		int start = 0;
		for (int i = 0; i <= a_Data.length(); ++i) {
			if (i == a_Data.length() || a_Delims.indexOf(a_Data.charAt(i)) != -1) {
				if (a_KeepEmpty || i > start) {
					mTokens.add(a_Data.substring(start, i));
				}
				start = i + 1;
			}
		}
	}

	public boolean hasMoreElements() {
		return mNext < mTokens.size();
	}

	public Object nextElement() {
		return getNextToken();
	}

	/**
	 * @return the next token, or null when there is none
	 */
	public String getNextToken() {
		return hasMoreElements() ? mTokens.get(mNext++) : null;
	}

	/**
	 * @return the number of tokens
	 */
	public int getNbTokens() {
		return mTokens.size();
	}
}
