package com.dalvato.service.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One row of the event table (calls, SMS and feeds) served by {@link EventProvider}.
 * Types: feed up to 6, link 7 to 99, 100 call, 101 SMS.
 * Status: 1 in, 2 sent, 3 missed, 4 out, 5 unsent, 6 new, 9 delivered.
 */
public class TEvent
{
	private static final String TAG = "TEvent - ";

	private static final int STATUS_SENT = 2;
	private static final int STATUS_UNSENT = 5;

	/**
	 * The columns read by the sync.
	 */
	public static final String[] PROJECTION_SYNC = new String[] {
		"_id", "_mergeid", "_type", "_read", "_status", "_priority", "_begin", "_msisdn", "_data", "_lparam",
		"_created", "_modified", "_contactid", "_rawcontactid", "_contactlookupkey", "_exid", "_service"
	};

	public long Id;
	public int Type;
	public int Read;
	public int Status;
	public int Priority;
	public long Begin;
	public String Msisdn;
	public String Data;
	public long LParam;
	public long Created;
	public long Modified;
	public long ContactId;
	public long RawContactId;
	public String ContactLookupKey;
	/**
	 * The id of the item in its source (the SMS id of the phone).
	 */
	public long ExId;
	/**
	 * The contact as known by the server; not stored.
	 */
	public long ContactGUID;
	/**
	 * The service as carried by a feed, and its stored value.
	 */
	public String Service;
	public int ServiceId;
	/**
	 * The key which groups the events of a conversation, see createMergeId.
	 */
	public String sMergeId;

	/**
	 * The events of a contact are merged under its id, the others under their msisdn.
	 */
	public static String createMergeId(long a_ContactId, String a_Msisdn)
	{
		return a_ContactId > 0 ? String.valueOf(a_ContactId) : a_Msisdn;
	}

	public void setContactHandle(ContactHandle a_ContactHandle)
	{
		if (a_ContactHandle != null)
		{
			ContactId = a_ContactHandle.ContactId;
			RawContactId = a_ContactHandle.RawContactId;
			ContactLookupKey = a_ContactHandle.LookupKey;
		}
	}

	/**
	 * Converts the service carried by a feed to its stored value.
	 */
	public void serviceToInt()
	{
		if (!TextUtils.isEmpty(Service) && TextUtils.isDigitsOnly(Service))
			ServiceId = Integer.parseInt(Service);
	}

	public ContentValues toValues()
	{
		ContentValues values = new ContentValues(16);
		values.put("_mergeid", sMergeId != null ? sMergeId : createMergeId(ContactId, Msisdn));
		values.put("_type", Type);
		values.put("_read", Read);
		values.put("_status", Status);
		values.put("_priority", Priority);
		values.put("_begin", Begin);
		values.put("_msisdn", Msisdn);
		values.put("_data", Data);
		values.put("_lparam", LParam);
		values.put("_created", Created);
		values.put("_modified", Modified);
		values.put("_contactid", ContactId);
		values.put("_rawcontactid", RawContactId);
		values.put("_contactlookupkey", ContactLookupKey);
		values.put("_exid", ExId);
		values.put("_service", ServiceId);
		return values;
	}

	/**
	 * Inserts the event and sets its id.
	 * @param a_Notify false to insert without notifying the observers.
	 */
	public void insertInDatabase(Context a_Context, boolean a_Notify)
	{
		Uri uri = a_Context.getContentResolver().insert(EventProvider.appendNotification(Event.CONTENT_URI, a_Notify), toValues());
		if (uri != null)
			Id = ContentUris.parseId(uri);
		else
			Log.e("PHONEBACKUP", TAG + "insertInDatabase failed");
	}

	/**
	 * Loads an event.
	 * @param a_Projection the columns to read.
	 * @param a_Id the row id.
	 * @return false if there is no such row.
	 */
	public boolean load(Context a_Context, String[] a_Projection, String a_Id)
	{
		boolean found = false;
		Cursor c = a_Context.getContentResolver().query(Uri.withAppendedPath(Event.CONTENT_URI, a_Id), a_Projection, null, null, null);
		if (c != null)
		{
			if (c.moveToFirst())
			{
				found = true;
				Id = getLong(c, "_id");
				sMergeId = getString(c, "_mergeid");
				Type = (int) getLong(c, "_type");
				Read = (int) getLong(c, "_read");
				Status = (int) getLong(c, "_status");
				Priority = (int) getLong(c, "_priority");
				Begin = getLong(c, "_begin");
				Msisdn = getString(c, "_msisdn");
				Data = getString(c, "_data");
				LParam = getLong(c, "_lparam");
				Created = getLong(c, "_created");
				Modified = getLong(c, "_modified");
				ContactId = getLong(c, "_contactid");
				RawContactId = getLong(c, "_rawcontactid");
				ContactLookupKey = getString(c, "_contactlookupkey");
				ExId = getLong(c, "_exid");
				ServiceId = (int) getLong(c, "_service");
			}
			c.close();
		}
		return found;
	}

	private static long getLong(Cursor a_Cursor, String a_Column)
	{
		int index = a_Cursor.getColumnIndex(a_Column);
		return index < 0 ? 0 : a_Cursor.getLong(index);
	}

	private static String getString(Cursor a_Cursor, String a_Column)
	{
		int index = a_Cursor.getColumnIndex(a_Column);
		return index < 0 ? null : a_Cursor.getString(index);
	}

	public static int getEventCount(Context a_Context)
	{
		int count = 0;
		Cursor c = a_Context.getContentResolver().query(Event.CONTENT_URI, new String[] { "_id" }, null, null, null);
		if (c != null)
		{
			count = c.getCount();
			c.close();
		}
		return count;
	}

	/**
	 * Removes the events of a type whose item is no longer in the phone's SMS.
	 */
	public static void removeEventDeleted(Context a_Context, int a_Type)
	{
		HashSet<Long> smsIds = new HashSet<Long>();
		Cursor c = a_Context.getContentResolver().query(Uri.parse("content://sms"), new String[] { "_id" }, null, null, null);
		if (c == null)
			return;
		while (c.moveToNext())
			smsIds.add(c.getLong(0));
		c.close();

		ArrayList<Long> deleted = new ArrayList<Long>();
		c = a_Context.getContentResolver().query(Event.CONTENT_URI, new String[] { "_id", "_exid" },
				"_type=?", new String[] { String.valueOf(a_Type) }, null);
		if (c != null)
		{
			while (c.moveToNext())
			{
				if (!smsIds.contains(c.getLong(1)))
					deleted.add(c.getLong(0));
			}
			c.close();
		}
		for (Long id : deleted)
			a_Context.getContentResolver().delete(ContentUris.withAppendedId(Event.CONTENT_URI, id), null, null);

		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "removeEventDeleted, " + deleted.size() + " removed");
	}

	public static void updateContactIds(Context a_Context, long a_Id, ContactHandle a_ContactHandle)
	{
		ContentValues values = new ContentValues(3);
		values.put("_contactid", a_ContactHandle.ContactId);
		values.put("_rawcontactid", a_ContactHandle.RawContactId);
		values.put("_contactlookupkey", a_ContactHandle.LookupKey);
		a_Context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_Id), values, null, null);
	}

	public static void setAsSent(Context a_Context, long a_Id)
	{
		setStatus(a_Context, a_Id, STATUS_SENT);
	}

	/**
	 * @param a_Reason the reason of the failure, kept in _lparam.
	 */
	public static void setAsUnSent(Context a_Context, long a_Id, int a_Reason)
	{
		ContentValues values = new ContentValues(2);
		values.put("_status", STATUS_UNSENT);
		values.put("_lparam", a_Reason);
		a_Context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_Id), values, null, null);
	}

	public static void setStatus(Context a_Context, long a_Id, int a_Status)
	{
		ContentValues values = new ContentValues(1);
		values.put("_status", a_Status);
		a_Context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_Id), values, null, null);
	}
}
