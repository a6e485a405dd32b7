package com.dalvato.sync.client.config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Database helpers.
 */
public class TDbUtils {

	/**
	 * Write one text column of the rows of a_Uri that a_Where selects. The provider throws if the
	 * column does not exist.
	 */
	public static void setString(ContentResolver a_Resolver, Uri a_Uri, String a_Where,
			String a_Column, String a_Value) {
		ContentValues values = new ContentValues();
		values.put(a_Column, a_Value);
		a_Resolver.update(a_Uri, values, a_Where, null);
	}
}
