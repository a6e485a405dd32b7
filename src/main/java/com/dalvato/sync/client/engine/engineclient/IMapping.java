package com.dalvato.sync.client.engine.engineclient;

import java.util.Iterator;

/**
 * Mapping of a database: what is known of each item since the last sync (TSyncId), and the dates
 * of the last sync. Changes made with a_Delayed true wait for a commit.
 */
public interface IMapping {

	public void load();

	/**
	 * Store the dates of the sync.
	 */
	public void save();

	/**
	 * Empty the mapping, stored entries and dates included.
	 */
	public void removeAll();

	public boolean isEmpty();

	public long getLastStartSyncDate();

	public void setLastStartSyncDate(long a_Date);

	public long getLastEndSyncDate();

	public void setLastEndSyncDate(long a_Date);

	public void add(TSyncId a_Id);

	public void add(TSyncId a_Id, boolean a_Delayed);

	public void update(TSyncId a_Id, boolean a_Delayed);

	public void update(String a_ItemId, String a_SyncId, long a_Hashcode, int a_Status,
			long a_SyncDate);

	/**
	 * Take a loaded entry out of the ones getLastEntries() returns.
	 */
	public TSyncId getAndRemove(String a_Id);

	public TSyncId get(String a_Id);

	public boolean exist(String a_Id);

	/**
	 * Keep the entry as it is stored: the new id takes its sync date and status.
	 */
	public void setUnchanged(TSyncId a_Id);

	/**
	 * @return the loaded entries that getAndRemove() did not take (TSyncId)
	 */
	public Iterator getLastEntries();

	public void delete(TSyncId a_Id);

	public void delete(TSyncId a_Id, boolean a_Delayed);

	public void removeWithValue(String a_Id);

	public void commit();

	public void commit(String a_Id);

	public void commitIfNeeded();

	public String getItemIdWithSyncId(String a_SyncId);

	public void dump();
}
