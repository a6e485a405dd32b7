/*
 * Stand-in for the phone's call log (content://call_log/calls), which Robolectric does not have: a
 * plain ContentProvider over SQLite with the columns of CallLog.Calls that the app reads (_id,
 * number, date, duration, type, new). As on a phone, each change is notified on the calls uri.
 * Registered with Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog.Calls;

public class CallLogProviderStub extends ContentProvider {

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
						+ " duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The selection for the calls uri, or for one call. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().isEmpty() || !"calls".equals(uri.getPathSegments().get(0)) || uri.getPathSegments().size() > 2) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return uri.getPathSegments().size() == 2
				? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	/** The caller's values, then the call's id for one call */
	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		return uri.getPathSegments().size() == 2
				? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { Long.toString(ContentUris.parseId(uri)) })
				: selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query("calls", projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		where(uri, null);
		final ContentValues call = new ContentValues(values);
		if (!call.containsKey(Calls.DATE)) {
			call.put(Calls.DATE, System.currentTimeMillis());
		}
		final long id = mHelper.getWritableDatabase().insert("calls", null, call);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final int count = mHelper.getWritableDatabase().update("calls", values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final int count = mHelper.getWritableDatabase().delete("calls", where(uri, selection), whereArgs(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
