package com.dalvato.sync.client.pim20;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.util.Enumeration;

/**
 * Lists the raw contacts of the sync account, each as its id with the hash of its version and
 * starred flag. The additional PIMs of the list may complete each contact first (its uid), in
 * which case its version is read again.
 */
public class RawIdEnumeration implements Enumeration<TSyncId> {

	/** Raw contact columns: 0 id, 1 starred, 2 version */
	public static final String[] PROJ_RAW_CONTACTS = {
		RawContacts._ID, RawContacts.STARRED, RawContacts.VERSION
	};

	/** Raw contacts deleted by the user stay in the provider until synced */
	private static final String SELECTION = RawContacts.DELETED + "=0";

	private Context mContext;

	private BContactList mList;

	private Cursor mCursor;

	/**
	 * @param a_FillMode What is loaded of each contact when it is read (not needed to list them)
	 * @param a_Fields The fields supported by the server (not needed to list them)
	 */
	public RawIdEnumeration(Context a_Context, BContactList a_List, int a_FillMode, IFields a_Fields) {
		mContext = a_Context;
		mList = a_List;
		mCursor = query(a_Context, a_List);
		if (mCursor != null && !mCursor.moveToFirst()) {
			mCursor.close();
			mCursor = null;
		}
	}

	private static Cursor query(Context a_Context, BContactList a_List) {
		return a_Context.getContentResolver().query(a_List.getSyncAccountManager().getContactRawUri(),
				PROJ_RAW_CONTACTS, SELECTION, null, RawContacts._ID);
	}

	/**
	 * @return the number of raw contacts of the sync account
	 */
	public static int getCount(Context a_Context, BContactList a_List) {
		int count = 0;
		Cursor cursor = query(a_Context, a_List);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	public boolean hasMoreElements() {
		return mCursor != null;
	}

	public TSyncId nextElement() {
		if (mCursor == null) {
			return null;
		}
		ListIAdditionalPIM additionalPIMs = mList.getListIAdditionalPIM();
		boolean changed = (additionalPIMs != null && additionalPIMs.preLoadInFastSync(mCursor));
		TSyncId id = BContact.getVersionAndId(mContext, mList, mCursor, changed);
		if (!mCursor.moveToNext()) {
			mCursor.close();
			mCursor = null;
		}
		return id;
	}
}
