/*
 * Stand-in for the phone's SMS store, which Robolectric does not have: a plain ContentProvider over
 * SQLite serving content://sms (every message, one by id, the inbox "sms/inbox" and the sent box
 * "sms/sent") and, over the same messages, content://mms-sms (the conversations, one per phone
 * number, and "messages/byphone/<number>" that gives a number's thread). A message put into the
 * inbox gets type 1, into the sent box type 2; deleting a conversation deletes its messages. As on
 * a phone, each change is notified on content://sms and content://mms-sms/conversations.
 * Registered for both authorities: Robolectric.setupContentProvider(SmsProviderStub.class, AUTHORITIES).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class SmsProviderStub extends ContentProvider {

	public static final String AUTHORITIES = "sms;mms-sms";

	private static final int TYPE_INBOX = 1;
	private static final int TYPE_SENT = 2;

	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");

	private static final int SMS = 1;
	private static final int SMS_ID = 2;
	private static final int INBOX = 3;
	private static final int INBOX_ID = 4;
	private static final int SENT = 5;
	private static final int SENT_ID = 6;
	private static final int CONVERSATIONS = 7;
	private static final int CONVERSATION_ID = 8;
	private static final int BY_PHONE = 9;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("sms", null, SMS);
		MATCHER.addURI("sms", "#", SMS_ID);
		MATCHER.addURI("sms", "inbox", INBOX);
		MATCHER.addURI("sms", "inbox/#", INBOX_ID);
		MATCHER.addURI("sms", "sent", SENT);
		MATCHER.addURI("sms", "sent/#", SENT_ID);
		MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
		MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION_ID);
		MATCHER.addURI("mms-sms", "messages/byphone/*", BY_PHONE);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
						+ " person INTEGER, date INTEGER, read INTEGER DEFAULT 0, type INTEGER, subject TEXT, body TEXT)");
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static int match(Uri uri) {
		final int code = MATCHER.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return code;
	}

	/** The box a uri stands for, 0 for all messages. */
	private static int box(int code) {
		return code == INBOX || code == INBOX_ID ? TYPE_INBOX : code == SENT || code == SENT_ID ? TYPE_SENT : 0;
	}

	/** A selection and its values: the caller's, then the uri's own terms (its box, its message or thread). */
	private static final class Where {
		String selection;
		String[] args;

		Where(Uri uri, int code, String selection, String[] selectionArgs) {
			this.selection = selection;
			args = selectionArgs;
			if (box(code) != 0) {
				and("type=?", box(code));
			}
			if (code == SMS_ID || code == INBOX_ID || code == SENT_ID) {
				and("_id=?", ContentUris.parseId(uri));
			} else if (code == CONVERSATION_ID) {
				and("thread_id=?", ContentUris.parseId(uri));
			}
		}

		private void and(String term, long value) {
			selection = DatabaseUtils.concatenateWhere(selection, term);
			args = DatabaseUtils.appendSelectionArgs(args, new String[] { Long.toString(value) });
		}
	}

	private long threadOf(SQLiteDatabase db, String address) {
		final ContentValues thread = new ContentValues();
		thread.put("address", address);
		db.insertWithOnConflict("threads", null, thread, SQLiteDatabase.CONFLICT_IGNORE);
		return DatabaseUtils.longForQuery(db, "SELECT _id FROM threads WHERE address=?", new String[] { address });
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(SMS_URI, null);
		getContext().getContentResolver().notifyChange(CONVERSATIONS_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = mHelper.getReadableDatabase();
		final int code = match(uri);
		if (code == BY_PHONE) {
			return db.query("threads", new String[] { "_id AS thread_id" }, "address=?",
					new String[] { uri.getLastPathSegment() }, null, null, null);
		}
		if (code == CONVERSATIONS) {
			// one row per thread: its latest message and the count
			return db.query("sms", projection != null ? projection : new String[] { "thread_id", "address",
					"MAX(date) AS date", "COUNT(*) AS message_count", "body AS snippet" },
					selection, selectionArgs, "thread_id", null, sortOrder);
		}
		final Where where = new Where(uri, code, selection, selectionArgs);
		return db.query("sms", projection, where.selection, where.args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final int code = match(uri);
		if (code != SMS && code != INBOX && code != SENT) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final ContentValues message = new ContentValues(values);
		if (box(code) != 0) {
			message.put("type", box(code));
		}
		if (!message.containsKey("date")) {
			message.put("date", System.currentTimeMillis());
		}
		final String address = message.getAsString("address");
		if (!TextUtils.isEmpty(address)) {
			message.put("thread_id", threadOf(db, address));
		}
		final long id = db.insert("sms", null, message);
		if (id < 0) {
			return null;
		}
		notifyChange();
		return ContentUris.withAppendedId(code == SMS ? SMS_URI : uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final int code = match(uri);
		if (code == CONVERSATIONS || code == CONVERSATION_ID || code == BY_PHONE) {
			throw new UnsupportedOperationException("Cannot update " + uri);
		}
		final Where where = new Where(uri, code, selection, selectionArgs);
		final int count = mHelper.getWritableDatabase().update("sms", values, where.selection, where.args);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final int code = match(uri);
		if (code == CONVERSATIONS || code == BY_PHONE) {
			throw new UnsupportedOperationException("Cannot delete " + uri);
		}
		final Where where = new Where(uri, code, selection, selectionArgs);
		final int count = mHelper.getWritableDatabase().delete("sms", where.selection, where.args);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
