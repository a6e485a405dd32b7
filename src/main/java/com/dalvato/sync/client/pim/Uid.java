/*
 * Keeps one extended field, 5020, holding a UID string for a raw contact, stored in the contacts
 * provider as a Data row with UID_MIME_TYPE and the value in DATA1. load and preLoadInFastSync
 * read that row through loadUidFromDatabase; when none is found, a generateUid overload builds a
 * UID from the name and a phone number (or the id) and inserts it with save. mUid is the single
 * shared value: set by loadUidFromDatabase, setString and generateUid, and read by save, getString
 * and the field-count methods. init must run first, since the provider calls use mContext and
 * generation uses mGenerator.
 */
package com.dalvato.sync.client.pim;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim20.BContactList;
import com.dalvato.tools.UidCalculator;

import java.util.ArrayList;
import java.util.Map;

/**
 * Additional PIM to store UID
 *
 */
public class Uid implements IAdditionalPIM {

    /**
     * Supported count of AdditionalPIM fields
     */
    private static final int SUPPORTED_FIELD_COUNT = 1;

    /**
     * MIME type of "Uid" for Android
     */
	public static final String UID_MIME_TYPE = "com.dalvato.mime/uid";

	/**
     * Data type of "Uid" for Android
     */
    public static final String UID_DATA_TYPE = Data.DATA1;

	/**
	 * Current UID for the item being handled; null means nothing is loaded, set or generated yet.
	 */
	private String mUid;

	private UidCalculator mGenerator;

	private Context mContext;

	@Override
	public void init(Object a_Context) {
		mContext = (Context) a_Context;
		mGenerator = UidCalculator.getInstance(true);
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public void configure(Map a_Params) {
	}

    @Override
	public int getType() {
		return 5020;
	}

    @Override
	public int supportedFieldsCount() {
		return SUPPORTED_FIELD_COUNT;
	}

    @Override
	public boolean isSupported(int a_FieldId, int a_AttributesId) {
		return a_FieldId == 5020;
	}

    @Override
	public void getFields(BFields aFields) {
		aFields.addExtendedField(5020, "UID");
	}

    @Override
	public int getFilledFields(int[] a_Fields, int a_Pos) {
		// Writes 5020 at a_Pos and returns the next free position, e.g. a_Pos 3 with a UID gives
		// a_Fields[3] = 5020 and returns 4; the caller must leave room in the array.
		if (mUid != null) {
			a_Fields[a_Pos++] = 5020;
		}
		return a_Pos;
	}

    @Override
	public int countValues(int a_Field) {
		return (a_Field == 5020 && mUid != null) ? 1 : 0;
	}

    @Override
	public void load(PIMItem a_PimItem) {
		// A stored UID is only ever looked up, never created, for ids of -1 or below, which covers
		// a contact created without an id.
		long rawId = Integer.parseInt(a_PimItem.getId());
		if (rawId > -1) {
			BContactList pimList = (BContactList) a_PimItem.getPIMList();
			String uid = loadUidFromDatabase(rawId, uriWithCallerIsSyncAdapter(pimList, Data.CONTENT_URI)); 
			// Either no UID row exists or its DATA1 is null; in both cases a fresh UID is
			// generated and inserted.
			if (uid == null) {
				generateUid(a_PimItem);
			}
		}
	}
	
	private Uri uriWithCallerIsSyncAdapter(BContactList list, Uri uri) {
		Uri outUri = uri;
		// BContactList's own usePersonalSyncAdapter returns false, so the URI stays unchanged
		// unless the list answers true.
		if (list.usePersonalSyncAdapter()) {
			outUri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		}
		return outUri;
	}
	

    @Override
    public void save(PIMItem a_PimItem, boolean a_Update) {
        final long rawId = Integer.parseInt(a_PimItem.getId());
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        BContactList pimList = (BContactList) a_PimItem.getPIMList();
        save(rawId, a_Update, uriWithCallerIsSyncAdapter(pimList, Data.CONTENT_URI));
    }
    
    public void save(final long rawId, boolean a_Update, Uri uri) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        boolean requestApplyRequired = false;

        // An update only touches rows already tagged with UID_MIME_TYPE for this raw contact, and
        // only when mUid is non-empty. An insert always adds a new row, even when mUid is null.
        if (a_Update) {
            if (mUid != null && mUid.length() > 0) {
                ops.add(ContentProviderOperation.newUpdate(uri).withSelection(
                            Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                            new String[] {
                                Long.toString(rawId), UID_MIME_TYPE
                            }).withValue(UID_DATA_TYPE, mUid).build());
                requestApplyRequired = true;
            }
        } else {
            ops.add(ContentProviderOperation.newInsert(uri)
                    .withValue(Data.RAW_CONTACT_ID, rawId)
                    .withValue(Data.MIMETYPE, UID_MIME_TYPE)
                    .withValue(UID_DATA_TYPE, mUid)
                    .build());
            requestApplyRequired = true;
        }
        
        // The batch is applied only when an operation was queued; provider errors are printed and
        // swallowed, so callers get no sign of failure.
        if (requestApplyRequired) {
            try {
                mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            catch (OperationApplicationException e) {
                e.printStackTrace();
            } 
        }
    
    }

    @Override
	public void delete(PIMItem a_PimItem) {
		final long rawId = Integer.parseInt(a_PimItem.getId());
		
		BContactList pimList = (BContactList) a_PimItem.getPIMList();
		Cursor cur = mContext.getContentResolver().query(uriWithCallerIsSyncAdapter(pimList, Data.CONTENT_URI),
				null,
				Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[]{String.valueOf(rawId), UID_MIME_TYPE},
				null);

		if (cur != null) {
			// Only the first matching UID row is removed, by its _ID; any further rows for the
			// same raw contact stay.
			if (cur.moveToNext()) {
				long id = cur.getLong(cur.getColumnIndex(Data._ID));
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ops.add(ContentProviderOperation.newDelete(uriWithCallerIsSyncAdapter(pimList, ContentUris.withAppendedId(Data.CONTENT_URI, id)))
		            		.build());
				try {
					mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				}
				catch (RemoteException e) {
				    e.printStackTrace();
				}
				catch (OperationApplicationException e) {
				    e.printStackTrace();
				}
			}
			cur.close();
		}
	}

    @Override
	public void delete(String a_Id) {
	}

    @Override
	public String[] getStringArray(int a_Field, int a_Index) {
		return null;
	}

    @Override
	public void setStringArray(int a_Field, int a_Index, int a_Attributes,
			String[] a_Values) {
	}

    @Override
	public int getFieldDataType(int a_Field) {
		return (a_Field == 5020 ? 4 : -1);
	}

    @Override
	public int getAttributes(int a_Field, int a_Pos) {
		return (a_Field == 5020 ? 0 : -1);
	}

    @Override
	public int stringArraySize(int a_Field) {
		return -1;
	}

    @Override
	public boolean isCompound(int a_Field) {
		return (a_Field == 5020);
	}

    @Override
	public String getString(int a_Field, int a_Index) {
		return (a_Field == 5020) ? mUid : null;
	}

    @Override
	public void setString(int a_Field, int a_Index, int a_Attributes,
			String a_Value) {
		// Null values are ignored, so setString cannot clear an existing UID.
		if (a_Field == 5020 && a_Value != null) {
			mUid = a_Value;
		}
	}

	private void generateUid(PIMItem a_PimItem) {
		// Search for first name, last name, mobilePhone
		String firstName = null;
		String lastName = null;
		String mobilePhone = null;
		// Names
		String[] names = a_PimItem.getStringArray(106, 0);
		if (names != null) {
			lastName = names[0];
			firstName = names[1];
		}
		// Preferred Phone 
		int count = a_PimItem.countValues(115);
		int attributes;
		// Takes the first value of field 115 whose attributes have bit 0x80 set; later flagged
		// values are ignored.
		for (int i=0 ; i<count ; i++) {
			attributes = a_PimItem.getAttributes(115, i);
			if ((attributes & 0x80) > 0) {
				mobilePhone = a_PimItem.getString(115, i);
				break;
			}
		}
		// If no preferred number : use the item id
		if (mobilePhone == null) {
			mobilePhone = a_PimItem.getId();
		}
		
		mUid = mGenerator.generateUid(firstName, lastName, mobilePhone);
		// Always inserts rather than updates, since this path is reached only after no UID was
		// found.
		save(a_PimItem, false);
	}
	
	private void generateUid(long a_RawId) {
		// Search for first name, last name, mobilePhone
		String firstName = null;
		String lastName = null;
		String mobilePhone = null;
		ContentResolver cr = mContext.getContentResolver();
		// Reads the name and phone rows of the raw contact directly from Data.CONTENT_URI, without
		// the sync-adapter parameter.
		Cursor cur = cr.query(Data.CONTENT_URI,
				null,
				Data.RAW_CONTACT_ID + "=? AND (" + Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?)",
				new String[]{String.valueOf(a_RawId), Phone.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE},
				null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					final String mimeType = cur.getString(cur.getColumnIndex(Data.MIMETYPE));
					// Rows are scanned in cursor order, so when several name rows or several
					// primary phones exist, the last one seen wins.
					if (StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
						lastName = cur.getString(cur.getColumnIndex(StructuredName.FAMILY_NAME));
						firstName = cur.getString(cur.getColumnIndex(StructuredName.GIVEN_NAME));
					}
					else if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
						final int preferred = cur.getInt(cur.getColumnIndex(Phone.IS_PRIMARY));
						if (preferred == 1) {
							mobilePhone = cur.getString(cur.getColumnIndex(Phone.NUMBER));
						}
					}
				} while (cur.moveToNext());
				
				cur.close();
				
				// If no preferred number : use the raw contact id
				if (mobilePhone == null) {
					// Without a primary phone the raw id stands in, e.g. raw id 42 gives "42".
					mobilePhone = Long.toString(a_RawId);
				}
		
				mUid = mGenerator.generateUid(firstName, lastName, mobilePhone);
				save(a_RawId, false, Data.CONTENT_URI);		
			}
			else {
				// With no name or phone rows at all, no UID is generated or saved and mUid keeps
				// its previous value.
				cur.close();
			}
		}
		
	}
	
    @Override
	public long getDate(int a_Field, int a_Index) {
		return 0;
	}

    @Override
	public void setDate(int a_Field, int a_Index, int a_Attributes,
			long a_Value) {
	}

    @Override
    public boolean preLoadInFastSync(Cursor a_Cursor) {
        if (a_Cursor != null) {
            // The raw contact id is read from the cursor's Contacts._ID column; if that column is
            // missing nothing is done and false is returned.
            final int rawIdId = a_Cursor.getColumnIndex(Contacts._ID);
            if (rawIdId > -1) {
                final long rawId = a_Cursor.getLong(rawIdId);
                final String uid = loadUidFromDatabase(rawId, Data.CONTENT_URI); 
                if (uid == null) {
                    generateUid(rawId);
                    // True signals that a UID had to be generated and written; false covers an
                    // existing UID as well as a null cursor or missing column.
                    return true;
                }
            }
        }
        return false;
    
    }

    public String loadUidFromDatabase(long a_RawId, Uri a_uri){
        Cursor cur = mContext.getContentResolver().query(a_uri, null, 
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", 
                new String[]{Long.toString(a_RawId), UID_MIME_TYPE }, null);
        String uid= null;
        if (cur != null) {
                int size = cur.getCount();
                if (size > 0) {
                        if (cur.moveToNext()) {
                                // mUid is overwritten only when a row is found; with no row it
                                // keeps whatever an earlier call left there, while the return
                                // value is still null.
                                mUid = cur.getString(cur.getColumnIndex(UID_DATA_TYPE));
                                uid = mUid; 
                        }
                }
                // Close the cursor in every case
                cur.close();
        }
        return uid;
}

}
