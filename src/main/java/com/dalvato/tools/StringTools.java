package com.dalvato.tools;

import android.util.SparseIntArray;

public class StringTools {
    /**
     * Capitalizes a String changing the first character to title case as per {@link Character#toTitleCase(char)}. No
     * other characters are changed.<p>
     *
     * @param str  the String to capitalize, may be null
     * @return the capitalized String, <code>null</code> if null String input
     */
	public static String capitalize(String str) {
		if (str != null) {
			final int strLen = str.length();
			if (strLen != 0) {
				final StringBuilder buffer = 
					new StringBuilder(strLen)
					.append(Character.toTitleCase(str.charAt(0)))
					.append(str.substring(1));
				str = buffer.toString();
			}
		}
		return str;
	}
	
	private static SparseIntArray sAccentReplaceMap;
	
	/**
	 * Replaces each mapped accented character with its plain letter and copies every other
	 * character unchanged. A null s throws NullPointerException.
	 */
	public static String stripAccents(String s) {
		synchronized (StringTools.class) {
			// The map is built once, under the class lock. orig and repl must stay the same length
			// and aligned by index.
			if (sAccentReplaceMap == null) {
				String orig = "àáâãäåÀÁÂÃÄÅèéêëÈÉÊËìíîïÌÍÎÏòóôõöÒÓÔÕÖùúûüÙÚÛÜýÿÝçÇßñÑ";
				String repl = "aaaaaaAAAAAAeeeeEEEEiiiiIIIIoooooOOOOOuuuuUUUUyyYcCsnN";
				int i;
				sAccentReplaceMap = new SparseIntArray(orig.length());
				for (i = 0; i < orig.length(); i++) {
					sAccentReplaceMap.put(orig.charAt(i), repl.charAt(i));
				}
			}
		}

		StringBuilder res = new StringBuilder();
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char origChar = s.charAt(i);
			int replChar = sAccentReplaceMap.get(origChar);
			// SparseIntArray.get returns 0 for a missing key, so 0 means "no replacement".
			if (replChar == 0)
				res.append(origChar);
			else
				res.append((char) replChar);
		}
		return res.toString();
	}

	/*
	 * Find the Levenshtein distance between two Strings.
	 *
	 * <p>This is the number of changes needed to change one String into
	 * another, where each change is a single character modification (deletion,
	 * insertion or substitution).</p>
	 *
	 * <pre>
	 * StringTools.getLevenshteinDistance(null, *)             = IllegalArgumentException
	 * StringTools.getLevenshteinDistance(*, null)             = IllegalArgumentException
	 * StringTools.getLevenshteinDistance("","")               = 0
	 * StringTools.getLevenshteinDistance("","a")              = 1
	 * StringTools.getLevenshteinDistance("aaapppp", "")       = 7
	 * StringTools.getLevenshteinDistance("frog", "fog")       = 1
	 * StringTools.getLevenshteinDistance("fly", "ant")        = 3
	 * StringTools.getLevenshteinDistance("elephant", "hippo") = 7
	 * StringTools.getLevenshteinDistance("hippo", "elephant") = 7
	 * StringTools.getLevenshteinDistance("hippo", "zzzzzzzz") = 8
	 * StringTools.getLevenshteinDistance("hello", "hallo")    = 1
	 * </pre>
	 *
	 * @param s  the first String, must not be null
	 * @param t  the second String, must not be null
	 * @return result distance
	 * @throws IllegalArgumentException if either String input <code>null</code>
	 */
	public static int getLevenshteinDistance(String s, String t) {
		if (s == null || t == null) {
			throw new IllegalArgumentException("Strings must not be null");
		}

		/*
			 Rather than a matrix of size s.length() + 1 by t.length() + 1, two
			 single-dimensional arrays of length s.length() + 1 are kept.  The first, d,
			 is the 'current working' distance array that maintains the newest distance cost
			 counts as we iterate through the characters of String s.  Each time we increment
			 the index of String t we are comparing, d and p are switched, so p retains
			 the previous cost counts as required by the algorithm (taking the minimum of
			 the cost count to the left, up one, and diagonally up and to the left
			 of the current cost count being calculated).
		   */

		int n = s.length(); // length of s
		int m = t.length(); // length of t

		// An empty string needs as many edits as the other string's length.
		if (n == 0) {
			return m;
		} else if (m == 0) {
			return n;
		}

		// Swapping makes s the shorter string, so the two rows are sized by it. For lengths 8 and
		// 5 the arrays hold 6 entries, not 9.
		if (n > m) {
			// swap the input strings to consume less memory
			String tmp = s;
			s = t;
			t = tmp;
			n = m;
			m = t.length();
		}

		int p[] = new int[n+1]; //'previous' cost array, horizontally
		int d[] = new int[n+1]; // cost array, horizontally
		int _d[]; //placeholder to assist in swapping p and d

		// indexes into strings s and t
		int i; // iterates through s
		int j; // iterates through t

		char t_j; // jth character of t

		int cost; // cost

		for (i = 0; i<=n; i++) {
			p[i] = i;
		}

		for (j = 1; j<=m; j++) {
			t_j = t.charAt(j-1);
			d[0] = j;

			for (i=1; i<=n; i++) {
				cost = s.charAt(i-1)==t_j ? 0:1;
				// minimum of cell to the left+1, to the top+1, diagonally left and up +cost
				d[i] = Math.min(Math.min(d[i-1]+1,
				p[i]+1),
				p[i-1]+cost);
			}

			// copy current distance counts to 'previous row' distance counts
			_d = p;
			p = d;
			d = _d;
		}

		// our last action in the above loop was to switch d and p, so p now
		// actually has the most recent cost counts
		return p[n];
	}
}
