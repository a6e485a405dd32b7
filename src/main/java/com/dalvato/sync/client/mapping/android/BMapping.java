package com.dalvato.sync.client.mapping.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.IMapping;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.utils.BSyncDBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mapping of a database kept in the provider's tables: sync/syncids (one row an item: item id,
 * sync id, hash, status, sync date) and sync/syncinf (the dates of the last sync).
 * <p>
 * The entries live in memory between load() and save(). A change made with a_Delayed true waits
 * for a commit (the server's status for the item); save() stores the committed changes and the
 * dates. removeAll() empties the tables at once.
 */
public class BMapping implements IMapping {

	private static final String TAG = "BMapping - ";

	private static final String[] PROJECTION = { Sync.Ids.ITEMID, Sync.Ids.SYNCID,
			Sync.Ids.HASHCODE, Sync.Ids.STATUS, Sync.Ids.SYNC_DATE };

	private static final String WHERE_DB = Sync.Ids.DB_ID + "=?";

	private static final String WHERE_ITEM = Sync.Ids.DB_ID + "=? AND " + Sync.Ids.ITEMID + "=?";

	private final ContentResolver mResolver;

	private final String mDbId;

	private long mLastStartSyncDate;

	private long mLastEndSyncDate;

	/**
	 * The entries by item id
	 */
	private HashMap<String, TSyncId> mEntries = new HashMap<String, TSyncId>();

	/**
	 * The loaded entries that getAndRemove has not taken yet
	 */
	private HashMap<String, TSyncId> mLastEntries = new HashMap<String, TSyncId>();

	/**
	 * Delayed changes waiting for a commit; a null value deletes the item
	 */
	private LinkedHashMap<String, TSyncId> mPending = new LinkedHashMap<String, TSyncId>();

	/**
	 * Committed changes that save() stores; a null value deletes the item
	 */
	private LinkedHashMap<String, TSyncId> mChanged = new LinkedHashMap<String, TSyncId>();

	public BMapping(Context a_Context, int a_DbId) {
		mResolver = a_Context.getContentResolver();
		mDbId = Integer.toString(a_DbId);
	}

	/**
	 * The sync date of each item of a database, by item id.
	 */
	public static Map<String, Long> getSyncDateMap(Context a_Context, int a_DbId) {
		HashMap<String, Long> dates = new HashMap<String, Long>();
		Cursor cursor = a_Context.getContentResolver().query(Sync.Ids.CONTENT_URI,
				new String[] { Sync.Ids.ITEMID, Sync.Ids.SYNC_DATE }, WHERE_DB,
				new String[] { Integer.toString(a_DbId) }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				dates.put(cursor.getString(0), cursor.getLong(1));
			}
			cursor.close();
		}
		return dates;
	}

	public void load() {
		mEntries.clear();
		mPending.clear();
		mChanged.clear();
		mLastStartSyncDate = 0;
		mLastEndSyncDate = 0;

		Cursor cursor = mResolver.query(Sync.LastSyncInf.CONTENT_URI, new String[] {
				Sync.LastSyncInf.LAST_START_SYNC, Sync.LastSyncInf.LAST_END_SYNC },
				Sync.LastSyncInf.DB_ID + "=?", new String[] { mDbId }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mLastStartSyncDate = cursor.getLong(0);
				mLastEndSyncDate = cursor.getLong(1);
			}
			cursor.close();
		}

		cursor = mResolver.query(Sync.Ids.CONTENT_URI, PROJECTION, WHERE_DB, new String[] { mDbId },
				null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				TSyncId id = new TSyncId(cursor.getString(0), 0L, cursor.getLong(2));
				id.mSyncId = cursor.getString(1);
				id.setStatus(cursor.getInt(3));
				id.setSyncDate(cursor.getLong(4));
				mEntries.put(id.getId(), id);
			}
			cursor.close();
		}
		mLastEntries = new HashMap<String, TSyncId>(mEntries);

		if (AppConfig.DEBUG) {
			BSyncDBLogger.debug(TAG + "load " + mDbId + ": " + mEntries.size() + " entries");
		}
	}

	public void save() {
		for (Map.Entry<String, TSyncId> change : mChanged.entrySet()) {
			String[] args = new String[] { mDbId, change.getKey() };
			TSyncId id = change.getValue();
			if (id == null) {
				mResolver.delete(Sync.Ids.CONTENT_URI, WHERE_ITEM, args);
			} else {
				ContentValues values = new ContentValues();
				values.put(Sync.Ids.SYNCID, id.mSyncId);
				values.put(Sync.Ids.HASHCODE, id.getHashcode());
				values.put(Sync.Ids.STATUS, id.getStatus());
				values.put(Sync.Ids.SYNC_DATE, id.getSyncDate());
				if (mResolver.update(Sync.Ids.CONTENT_URI, values, WHERE_ITEM, args) == 0) {
					values.put(Sync.Ids.DB_ID, mDbId);
					values.put(Sync.Ids.ITEMID, id.getId());
					mResolver.insert(Sync.Ids.CONTENT_URI, values);
				}
			}
		}
		mChanged.clear();

		ContentValues values = new ContentValues();
		values.put(Sync.LastSyncInf.LAST_START_SYNC, mLastStartSyncDate);
		values.put(Sync.LastSyncInf.LAST_END_SYNC, mLastEndSyncDate);
		if (mResolver.update(Sync.LastSyncInf.CONTENT_URI, values, Sync.LastSyncInf.DB_ID + "=?",
				new String[] { mDbId }) == 0) {
			values.put(Sync.LastSyncInf.DB_ID, mDbId);
			mResolver.insert(Sync.LastSyncInf.CONTENT_URI, values);
		}
	}

	public void removeAll() {
		mEntries.clear();
		mLastEntries.clear();
		mPending.clear();
		mChanged.clear();
		mLastStartSyncDate = 0;
		mLastEndSyncDate = 0;
		mResolver.delete(Sync.Ids.CONTENT_URI, WHERE_DB, new String[] { mDbId });
		mResolver.delete(Sync.LastSyncInf.CONTENT_URI, Sync.LastSyncInf.DB_ID + "=?",
				new String[] { mDbId });
	}

	public boolean isEmpty() {
		return mEntries.isEmpty();
	}

	public long getLastStartSyncDate() {
		return mLastStartSyncDate;
	}

	public void setLastStartSyncDate(long a_Date) {
		mLastStartSyncDate = a_Date;
	}

	public long getLastEndSyncDate() {
		return mLastEndSyncDate;
	}

	public void setLastEndSyncDate(long a_Date) {
		mLastEndSyncDate = a_Date;
	}

	public void add(TSyncId a_Id) {
		add(a_Id, false);
	}

	public void add(TSyncId a_Id, boolean a_Delayed) {
		put(a_Id.getId(), a_Id, a_Delayed);
	}

	public void update(TSyncId a_Id, boolean a_Delayed) {
		put(a_Id.getId(), a_Id, a_Delayed);
	}

	public void update(String a_ItemId, String a_SyncId, long a_Hashcode, int a_Status,
			long a_SyncDate) {
		TSyncId id = new TSyncId(a_ItemId, 0L, a_Hashcode);
		id.mSyncId = a_SyncId;
		id.setStatus(a_Status);
		id.setSyncDate(a_SyncDate);
		put(a_ItemId, id, false);
	}

	public TSyncId getAndRemove(String a_Id) {
		return mLastEntries.remove(a_Id);
	}

	public TSyncId get(String a_Id) {
		return mEntries.get(a_Id);
	}

	public boolean exist(String a_Id) {
		return mEntries.containsKey(a_Id);
	}

	public void setUnchanged(TSyncId a_Id) {
		TSyncId stored = mEntries.get(a_Id.getId());
		if (stored != null) {
			a_Id.setSyncDate(stored.getSyncDate());
			a_Id.setStatus(stored.getStatus());
		}
		mEntries.put(a_Id.getId(), a_Id);
		mLastEntries.remove(a_Id.getId());
	}

	public Iterator getLastEntries() {
		return new ArrayList<TSyncId>(mLastEntries.values()).iterator();
	}

	public void delete(TSyncId a_Id) {
		delete(a_Id, false);
	}

	public void delete(TSyncId a_Id, boolean a_Delayed) {
		put(a_Id.getId(), null, a_Delayed);
	}

	public void removeWithValue(String a_Id) {
		put(a_Id, null, false);
	}

	public void commit() {
		for (String id : new ArrayList<String>(mPending.keySet())) {
			commit(id);
		}
	}

	/**
	 * The server took the item: its pending change is committed, with the current time as sync
	 * date for an item sent (new or updated). An item whose state is back to unchanged keeps what
	 * is stored.
	 */
	public void commit(String a_Id) {
		if (!mPending.containsKey(a_Id)) {
			return;
		}
		TSyncId id = mPending.remove(a_Id);
		if (id != null) {
			if (id.getState() == 0) {
				return;
			}
			id.setSyncDate(System.currentTimeMillis());
		}
		mChanged.put(a_Id, id);
	}

	public void commitIfNeeded() {
		if (!mPending.isEmpty()) {
			commit();
		}
	}

	public String getItemIdWithSyncId(String a_SyncId) {
		for (TSyncId id : mEntries.values()) {
			if (a_SyncId != null && a_SyncId.equals(id.mSyncId)) {
				return id.getId();
			}
		}
		return null;
	}

	public void dump() {
		if (AppConfig.DEBUG) {
			BSyncDBLogger.debug(TAG + "db " + mDbId + " start " + mLastStartSyncDate + " end "
					+ mLastEndSyncDate);
			for (TSyncId id : mEntries.values()) {
				BSyncDBLogger.debug(TAG + id.getId() + " syncId " + id.mSyncId + " hash "
						+ id.getHashcode() + " status " + id.getStatus() + " date "
						+ id.getSyncDate());
			}
		}
	}

	/**
	 * Set (a_Id not null) or remove an entry; the change waits for a commit if delayed.
	 */
	private void put(String a_ItemId, TSyncId a_Id, boolean a_Delayed) {
		if (a_Id != null) {
			mEntries.put(a_ItemId, a_Id);
		} else {
			mEntries.remove(a_ItemId);
		}
		mLastEntries.remove(a_ItemId);
		if (a_Delayed) {
			mPending.put(a_ItemId, a_Id);
		} else {
			mPending.remove(a_ItemId);
			mChanged.put(a_ItemId, a_Id);
		}
	}
}
