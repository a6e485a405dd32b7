/*
 * Stand-in for the Android media store (authority "media", android.provider.MediaStore), which
 * Robolectric does not have: a plain ContentProvider over SQLite. Images, video and audio share
 * one table of files with one id space, as on a phone; each row's file lies on Robolectric's
 * external storage (Pictures/, Movies/, Music/ unless the row names its own _data) and is read and
 * written through openFile. The images' and videos' thumbnails are rows of their own, each with
 * its file, and a thumbnail asked through ContentResolver.loadThumbnail (MediaStore's getThumbnail)
 * is the item's thumbnail file, or a photo's own file when it has none.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProviderStub extends ContentProvider {

	public static final String AUTHORITY = MediaStore.AUTHORITY;

	// The store's media_type codes (MediaStore.Files.FileColumns)
	private static final int IMAGE = 1;
	private static final int AUDIO = 2;
	private static final int VIDEO = 3;

	// Uri codes: media type * 10, + 1 for one row; thumbnails of images 100, of videos 300
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "*/images/media", IMAGE * 10);
		MATCHER.addURI(AUTHORITY, "*/images/media/#", IMAGE * 10 + 1);
		MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO * 10);
		MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO * 10 + 1);
		MATCHER.addURI(AUTHORITY, "*/video/media", VIDEO * 10);
		MATCHER.addURI(AUTHORITY, "*/video/media/#", VIDEO * 10 + 1);
		MATCHER.addURI(AUTHORITY, "*/images/thumbnails", IMAGE * 100);
		MATCHER.addURI(AUTHORITY, "*/images/thumbnails/#", IMAGE * 100 + 1);
		MATCHER.addURI(AUTHORITY, "*/video/thumbnails", VIDEO * 100);
		MATCHER.addURI(AUTHORITY, "*/video/thumbnails/#", VIDEO * 100 + 1);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _data TEXT,"
						+ " _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER,"
						+ " date_modified INTEGER, orientation INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0,"
						+ " is_music INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE image_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
						+ " image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
				db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
						+ " video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static int match(Uri uri) {
		final int code = MATCHER.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return code;
	}

	/** The table of a uri code, and for files the media type it is limited to */
	private static String table(int code) {
		return code >= 100 ? (code / 100 == IMAGE ? "image_thumbnails" : "video_thumbnails") : "files";
	}

	private static String where(int code, String selection) {
		final StringBuilder where = new StringBuilder();
		if (code < 100) {
			where.append("media_type=?");
		}
		if (code % 10 == 1) {
			where.append(where.length() > 0 ? " AND " : "").append("_id=?");
		}
		if (selection != null && selection.length() > 0) {
			where.append(where.length() > 0 ? " AND " : "").append('(').append(selection).append(')');
		}
		return where.length() > 0 ? where.toString() : null;
	}

	/** The values of where's own terms, then the caller's */
	private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
		final List<String> args = new ArrayList<String>();
		if (code < 100) {
			args.add(Integer.toString(code / 10));
		}
		if (code % 10 == 1) {
			args.add(Long.toString(ContentUris.parseId(uri)));
		}
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[args.size()]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final int code = match(uri);
		final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table(code));
		final Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, where(code, selection),
				whereArgs(code, uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final int code = match(uri);
		if (code % 10 == 1) {
			throw new IllegalArgumentException("Insert into a row " + uri);
		}
		final ContentValues row = new ContentValues(values);
		if (code < 100) {
			final int type = code / 10;
			final long now = System.currentTimeMillis() / 1000;
			row.put("media_type", type);
			if (!row.containsKey("date_added")) {
				row.put("date_added", now);
			}
			if (!row.containsKey("date_modified")) {
				row.put("date_modified", now);
			}
			String name = row.getAsString("_display_name");
			if (name == null) {
				name = row.getAsString("_data") != null ? new File(row.getAsString("_data")).getName()
						: row.getAsString("title");
				row.put("_display_name", name);
			}
			if (row.getAsString("title") == null && name != null) {
				row.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
			}
			if (row.getAsString("_data") == null) {
				row.put("_data", newFile(type, name).getPath());
			}
			final File file = new File(row.getAsString("_data"));
			if (!row.containsKey("_size") && file.exists()) {
				row.put("_size", file.length());
			}
		}
		final long id = mHelper.getWritableDatabase().insert(table(code), null, row);
		if (id < 0) {
			return null;
		}
		final Uri itemUri = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(itemUri, null);
		return itemUri;
	}

	/** A file not used yet in the type's folder of the external storage, named after the item */
	private static File newFile(int type, String name) {
		final File dir = new File(Environment.getExternalStorageDirectory(),
				type == IMAGE ? "Pictures" : type == VIDEO ? "Movies" : "Music");
		dir.mkdirs();
		if (name == null) {
			name = "media";
		}
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String ext = dot > 0 ? name.substring(dot) : "";
		File file = new File(dir, name);
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, base + " (" + i + ")" + ext);
		}
		return file;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final int code = match(uri);
		final int count = mHelper.getWritableDatabase().update(table(code), values, where(code, selection),
				whereArgs(code, uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final int code = match(uri);
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final String where = where(code, selection);
		final String[] args = whereArgs(code, uri, selectionArgs);
		// As on a phone, a row's file goes with it
		final Cursor files = db.query(table(code), new String[] { "_data" }, where, args, null, null, null);
		while (files.moveToNext()) {
			if (!files.isNull(0)) {
				new File(files.getString(0)).delete();
			}
		}
		files.close();
		final int count = db.delete(table(code), where, args);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/** The file of one row, named by its _data */
	private File fileOf(Uri uri) throws FileNotFoundException {
		final int code = match(uri);
		String path = null;
		if (code % 10 == 1) {
			final Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		if (path == null) {
			throw new FileNotFoundException("No file for " + uri);
		}
		return new File(path);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		final File file = fileOf(uri);
		if (!"r".equals(mode)) {
			file.getParentFile().mkdirs();
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
			throws FileNotFoundException {
		final int code = match(uri);
		if (opts == null || !opts.containsKey(ContentResolver.EXTRA_SIZE) || code >= 100 || code % 10 != 1) {
			return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
		}
		// A thumbnail: the item's own thumbnail file, the smallest one, or a photo's own file
		final int type = code / 10;
		File file = null;
		if (type != AUDIO) {
			final Cursor cursor = mHelper.getReadableDatabase().query(table(type * 100), new String[] { "_data" },
					(type == IMAGE ? "image_id" : "video_id") + "=?",
					new String[] { Long.toString(ContentUris.parseId(uri)) }, null, null, "width");
			if (cursor.moveToFirst()) {
				file = new File(cursor.getString(0));
			}
			cursor.close();
		}
		if (file == null && type == IMAGE) {
			file = fileOf(uri);
		}
		if (file == null) {
			throw new FileNotFoundException("No thumbnail for " + uri);
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
				AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	@Override
	public String getType(Uri uri) {
		final int code = match(uri);
		if (code < 100 && code % 10 == 1) {
			final Cursor cursor = query(uri, new String[] { "mime_type" }, null, null, null);
			final String type = cursor.moveToFirst() ? cursor.getString(0) : null;
			cursor.close();
			return type;
		}
		return null;
	}
}
