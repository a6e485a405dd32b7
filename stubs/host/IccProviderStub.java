/*
 * Stand-in for the SIM card's phone book (content://icc/adn), which Robolectric does not have: a
 * plain ContentProvider over SQLite. As on a phone, an entry is added with its "tag" (name),
 * "number" and "emails" (comma separated), and the entries are read back with the columns name,
 * number, emails and _id.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class IccProviderStub extends ContentProvider {

	public static final String AUTHORITY = "icc";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, emails TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static void checkAdn(Uri uri) {
		if (!"/adn".equals(uri.getPath())) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		checkAdn(uri);
		return mHelper.getReadableDatabase().query("adn", projection != null ? projection
				: new String[] { "name", "number", "emails", "_id" }, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkAdn(uri);
		final ContentValues entry = new ContentValues();
		entry.put("name", values.getAsString("tag"));
		entry.put("number", values.getAsString("number"));
		entry.put("emails", values.getAsString("emails"));
		final long id = mHelper.getWritableDatabase().insert("adn", null, entry);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("SIM entries are only added and read");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("SIM entries are only added and read");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
