package com.dalvato.widget;

import android.database.Cursor;

/**
 * Finds, in a cursor sorted on one text column, where each letter of an alphabet begins.
 */
public class AlphabetIndexer {

	private final Cursor mCursor;
	private final int mColumnIndex;
	private final String[] mAlphabet;

	public AlphabetIndexer(Cursor a_Cursor, int a_SortedColumnIndex, String[] a_Alphabet) {
		mCursor = a_Cursor;
		mColumnIndex = a_SortedColumnIndex;
		mAlphabet = a_Alphabet;
	}

	/**
	 * @return the position of the first row whose text sorts at or after the letter a_Section, or
	 *         the row count when none does or a_Section is past the alphabet
	 */
	public int indexOf(int a_Section) {
		int count = mCursor.getCount();
		if (a_Section < 0 || a_Section >= mAlphabet.length) {
			return a_Section < 0 ? 0 : count;
		}
		String letter = mAlphabet[a_Section];
		int saved = mCursor.getPosition();
		int low = 0;
		int high = count;
		// Binary search for the first row not before the letter
		while (low < high) {
			int middle = (low + high) >>> 1;
			mCursor.moveToPosition(middle);
			String value = mCursor.getString(mColumnIndex);
			if (value == null || value.compareToIgnoreCase(letter) < 0) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		mCursor.moveToPosition(saved);
		return low;
	}
}
