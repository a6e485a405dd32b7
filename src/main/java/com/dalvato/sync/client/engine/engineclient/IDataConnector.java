package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A connector gives the engine access to one local database.
 */
public interface IDataConnector {

	/**
	 * Called by the factory once the connector is created.
	 * 
	 * @param a_Param the context
	 * @param a_DbId the database id
	 * @param a_StrXMLParam the connector's configuration entries
	 * @param a_AdditionalParam connector specific (additional PIM factory)
	 */
	public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam, Object a_AdditionalParam)
			throws IOException;

	public boolean useNatifSyncAdapter();

	public TConnectorCapabilities getCapabilities();

	/**
	 * @param a_Parameters "SE" the ISyncEvent, "UI" the connector parameters, "SYNC" and "CR"
	 * @param a_DataInput the state saved by close() on a suspend, or null
	 */
	public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException;

	public void terminate();

	/**
	 * @param a_SyncMode the sync mode or task
	 * @return true if the connector needs a refresh
	 */
	public boolean open(int a_SyncMode) throws SyncException;

	/**
	 * @param a_DataOutput where the state is saved for a resume, or null
	 */
	public void close(DataOutputStream a_DataOutput) throws SyncException;

	public TDataStore getDataStore();

	public void setDataStore(TDataStore a_DataStore);

	/**
	 * Build the list of ids that hasNextId/nextSyncId walk.
	 */
	public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync)
			throws SyncException;

	public boolean hasNextFolderId();

	public TSyncId nextFolderId();

	public boolean hasNextId();

	public TSyncId nextSyncId(boolean a_ExitOnError);

	public String nextId();

	/**
	 * @return the new hash code of the item
	 */
	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException;

	/**
	 * @return the id of the new item, null while chunks of it are still expected
	 */
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException;

	public void deleteEntry(TSyncId a_Id) throws SyncException;

	public void deleteEntry(String a_Id) throws SyncException;

	public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException;

	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException;

	/**
	 * @param a_Id the item, null for the next chunk of the current one
	 */
	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException;

	/**
	 * @return true while chunks of the current item remain to be sent
	 */
	public boolean hasMoreData();

	/**
	 * Status the server gave for an item.
	 */
	public void itemStatus(TSyncId a_Id, String a_ServerId, int a_nError);

	public String getFilterRecord();

	public TProperty[] getFilterFields();

	public boolean sendDevInf();

	/**
	 * @return the query appended to the database name, or null
	 */
	public String getParameters();

	public int getCount();

	public String getLocalName();
}
