package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.BSyncMLWriter;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TFilter;
import com.dalvato.sync.client.engine.parser.TGet;
import com.dalvato.sync.client.engine.parser.TItem;
import com.dalvato.sync.client.engine.parser.TMap;
import com.dalvato.sync.client.engine.parser.TMapItem;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TResults;
import com.dalvato.sync.client.engine.parser.TSourceTarget;
import com.dalvato.sync.client.engine.parser.TSyncCmd;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used to manage a request request sync ( Get / Delete / Number
 * Of Changes ).
 */
public class BCmdsEngine
{
	/**
	 * the association Map List
	 */
	private Vector							_mapList;

	/**
	 * the current command identifier
	 */
	private int								_cmdId;

	/**
	 * the current SyncML message identifier
	 */
	private int								_msgId;

	/**
	 * the BSyncManager class which manage list of bCmdEngine
	 */
	private BSyncManager					_manager;

	/**
	 * the TDataBaseParameters structure which contains all information to
	 * synchronize the information contained in this structure
	 */
	private TDataBaseParameters				_databaseParameters;

	/**
	 * IF TRUE Indicates that the command is terminated. Set in endMessage(),
	 * reset when a command is sent, read in isTerminated()
	 */
	private boolean							_terminated;

	/**
	 * the BDataManager which contains the connector associated to the current
	 * database id
	 */
	private BDataManager					_dataManager;

	/**
	 * the ISyncEvent which define the callback method to notify the continuation 
	 * of synchronization 
	 */
	private ISyncEvent						_syncEvent;

	/**
	 * IF TRUE Indicates that the recepion of data is started, ussed to notify
	 * the title of the database synchronization only once
	 */
	private boolean							_started;

	/**
	 * used to store the mapping between client and server UID
	 */
	private Hashtable						_mapResume;

	/**
	 * Clinet identifer for the datasync application
	 */
	private String							_clientId;

	/**
	 * Informations about synchronization "download"
	 */
	private TSyncInf						_eventInf;

	/**
	 * The number of items that have been received.
	 */
	private int								_itemCount;

	/**
	 * Constructor used to create the clinet command engine
	 * 
	 * @param a_Manager
	 *            the sync manager
	 * @param a_Database
	 *            the database parameters
	 * @param a_SyncEvent
	 *            the sync event which contains all callback needed for sync
	 * @param a_DataInput
	 *            the data input used to get stream data (sync input)
	 * @param a_ClientId
	 *            the client id, provided by sync engine
	 * @throws IOException
	 *             if file can't be accessed
	 */
	public BCmdsEngine(BSyncManager a_Manager, TDataBaseParameters a_Database,
	        ISyncEvent a_SyncEvent, DataInputStream a_DataInput, String a_ClientId)
	        throws IOException
	{
		this._manager = a_Manager;
		this._databaseParameters = a_Database;
		this._syncEvent = a_SyncEvent;
		this._clientId = a_ClientId;
		_eventInf = new TSyncInf();

		// _mapList and _dataManager are created only for task 2001; sendDeleteItems opens its own
		// connector instead.
		if (_databaseParameters.nSyncTask == 2001)
		{
			initGetItems(a_DataInput, a_ClientId);
		}
	}

	/**
	 * Initialises the map list and the data manager for a Get items request.
	 * 
	 * @param a_DataInput
	 *            data input stream , if whe use the resume method, information
	 *            on mapping table are stored in file and get from this stream
	 * @param a_ClientId
	 *            the clinet id
	 * @throws IOException
	 *             whe accessing to the PIM database
	 */
	private void initGetItems(DataInputStream a_DataInput, String a_ClientId)
	        throws IOException
	{
		_mapList = new Vector();
		HashMap param = new HashMap();
		param.put("SE", _syncEvent);
		if (_databaseParameters.ConnectorParameters != null)
		{
			param.put("UI", _databaseParameters.ConnectorParameters);
		}

		if (a_DataInput != null)
		{
			// loadMap reads from a_DataInput before the stream is handed to BDataManager, so the
			// map entries must come first in that stream.
			loadMap(a_DataInput);
		}

		_dataManager = new BDataManager(
				_manager.getConnectorFactory(),
		        _syncEvent, false, _databaseParameters.DbId, param, a_DataInput,
		        a_ClientId, _manager.getSyncInfos().getContext());
	}

	public TDataBaseParameters getDataBaseParameters()
	{
		return _databaseParameters;
	}

	/**
	 * This method send the SyncCommand in SyncMLWriter and build the
	 * replication command for the current database synchronization.
	 * 
	 * @param a_Writer
	 *            the parser which send the Command in client message
	 * @throws SyncException
	 *             Indicates that a synchronization exception occurred.
	 * @throws IOException
	 *             if an IO error occured in parser when writing data.
	 */
	public void sendCmd(BSyncMLWriter a_Writer) throws SyncException,
	        IOException
	{
		if (_databaseParameters.nSyncTask == 2001)
		{
			sendGetItems(a_Writer);
		} else if (_databaseParameters.nSyncTask == 2002)
		{
			sendNumberOfChanges(a_Writer);
		} else if (_databaseParameters.nSyncTask == 2003)
		{
			sendDeleteItems(a_Writer);
		}
	}

	/**
	 * The data manager's record takes precedence over the database parameters, and only that
	 * record is marked INCLUSIVE. Field properties follow the same precedence and overwrite any
	 * FieldProperties set with the record. An empty record or empty array in the parameters counts
	 * as absent.
	 */
	private void setFilter(TSourceTarget a_Target)
	{
		String sFilterRecord = _dataManager.getFilterRecord();
		TProperty[] pFilterField = _dataManager.getFilterFields();
		if (sFilterRecord != null)
		{
			a_Target.Filter = new TFilter();
			a_Target.Filter.Record = sFilterRecord;
			a_Target.Filter.FilterType = "INCLUSIVE";
		} else if (_databaseParameters.FilterRecord != null
		        && _databaseParameters.FilterRecord.length() > 0)
		{
			a_Target.Filter = new TFilter();
			a_Target.Filter.Record = _databaseParameters.FilterRecord;
			a_Target.Filter.FieldProperties = _databaseParameters.FilterFields;
		}
		if (pFilterField != null)
		{
			if (a_Target.Filter == null)
			{
				a_Target.Filter = new TFilter();
			}
			a_Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
			a_Target.Filter.FieldProperties = pFilterField;
		} else if (_databaseParameters.FilterFields != null
		        && _databaseParameters.FilterFields.length > 0)
		{
			if (a_Target.Filter == null)
			{
				a_Target.Filter = new TFilter();
			}
			a_Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
			a_Target.Filter.FieldProperties = _databaseParameters.FilterFields;
		}
	}

	public void sendGetItems(BSyncMLWriter a_Writer) throws SyncException,
	        IOException
	{
		TGet get = new TGet();
		_dataManager.open(2001, false);

		get.CmdId = _manager.getCmdId();
		get.EMI = _dataManager.getRemoteName();
		String ret = _dataManager.getParameters();
		if (ret != null)
		{
			// Parameters are appended directly to the remote name, with no separator added here.
			get.EMI += ret;
		}
		// One item per Uid, in the same order; a Source is added only for a non-empty client uid.
		get.Items = new TItem[_databaseParameters.Uids.length];
		for (int iIndex = 0; iIndex < _databaseParameters.Uids.length; iIndex++)
		{
			get.Items[iIndex] = new TItem();
			get.Items[iIndex].Target = new TSourceTarget();
			get.Items[iIndex].Target.LocUri = 
				_databaseParameters.Uids[iIndex].ServerUid;

			if (_databaseParameters.Uids[iIndex].ClientUid != null
			        && _databaseParameters.Uids[iIndex].ClientUid.length() > 0)
			{
				get.Items[iIndex].Source = new TSourceTarget();
				get.Items[iIndex].Source.LocUri = 
					_databaseParameters.Uids[iIndex].ClientUid;
			}

			setFilter(get.Items[iIndex].Target);
		}

		a_Writer.get(get);

		// The ids are recorded after writing so isSyncCmd can match the server's Results to this
		// Get. _terminated stays false until endMessage sees Final.
		_terminated = false;
		_cmdId = get.CmdId;
		_msgId = _manager.getMsgId();
	}

	public void sendDeleteItems(BSyncMLWriter a_Writer) throws SyncException
	{
		TSyncCmd del = new TSyncCmd(3);
		del.CmdId = _manager.getCmdId();
		IDataConnector connector;
		try
		{
			// The connector is needed only for its local name; an IOException becomes
			// SyncException code 20.
			connector = _manager.getConnectorFactory().newConnector(
			        _databaseParameters.DbId, _manager.getSyncInfos().getContext());
		} catch (IOException e)
		{
			throw new SyncException(20, e.getMessage());
		}

		del.EMI = connector.getLocalName();

		del.Items = new TItem[_databaseParameters.Uids.length];
		for (int iIndex = 0; iIndex < _databaseParameters.Uids.length; iIndex++)
		{
			del.Items[iIndex] = new TItem();
			del.Items[iIndex].Target = new TSourceTarget();
			del.Items[iIndex].Target.LocUri = 
				_databaseParameters.Uids[iIndex].ServerUid;

			if (_databaseParameters.Uids[iIndex].ClientUid != null
			        && _databaseParameters.Uids[iIndex].ClientUid.length() > 0)
			{
				del.Items[iIndex].Source = new TSourceTarget();
				del.Items[iIndex].Source.LocUri = 
					_databaseParameters.Uids[iIndex].ClientUid;
			}
		}

		try
		{
			a_Writer.delete(del);
		} catch (SyncParserException e)
		{
			// Every parser failure is rethrown as a SyncException carrying the same type code.
			int exceptionCode = e.getExceptionType();
			switch (exceptionCode)
			{
				case 7:
				{
					throw new SyncException(e.getExceptionType());
				}

				default:
					throw new SyncException(e.getExceptionType());
			}

		}

		_terminated = false;
		_cmdId = del.CmdId;
		_msgId = _manager.getMsgId();
	}

	public void sendNumberOfChanges(BSyncMLWriter a_Writer)
	        throws SyncException
	{

	}

	/**
	 * Call when a results element is received, it will manage all type of
	 * result (number of changes, get...)
	 * 
	 * @param a_Results
	 *            -
	 * @return the TOutputStream corresponding to the result item or null if the
	 *         Result command is a another sync command (number of change...)
	 * @throws IOException
	 *             if the data for a replace contact can't be added into the pim
	 *             database
	 */
	public TOutputStream results(TResults a_Results) throws IOException
	{
		TOutputStream ret = null;

		if (_databaseParameters.nSyncTask == 2001)
		{
			ret = resultsGetItems(a_Results);
		} else if (_databaseParameters.nSyncTask == 2002)
		{
			resultsNumberOfChanges(a_Results);
		}
		return ret;
	}

	/**
	 * If the Results command is a response to a Get, add item to the Pim
	 * database.
	 * 
	 * @param a_Results
	 *            Results command recevied in server message
	 * @return the TOutputStream corresponding to the result item or null if the
	 *         Result command is a another sync command (number of change...)
	 * @throws IOException
	 *             if the data for a replace contact can't be added into the pim
	 *             database
	 */
	public TOutputStream resultsGetItems(TResults a_Results) throws IOException
	{
		TOutputStream ret = null;
		// Event 13 is sent once, on the first result, with the number of requested uids as the
		// item count.
		if (!_started)
		{
			_started = true;
			_eventInf.ItemCount = _databaseParameters.Uids.length;
			if (_syncEvent != null)
			{
				_syncEvent.event(13, 
						_databaseParameters.DbId, _eventInf);
			}
		}

		int nRet;

		// On resume, a result with a server id but no client target takes its client id from the
		// loaded map. Each entry is removed once used, and the table is dropped when empty, so
		// later results skip this lookup.
		if (_mapResume != null && a_Results.Items[0].Source != null
		        && a_Results.Items[0].Source.LocUri != null
		        && (a_Results.Items[0].Target == null || a_Results.Items[0].Target.LocUri == null))
		{
			if (a_Results.Items[0].Target == null)
			{
				a_Results.Items[0].Target = new TSourceTarget();
			}
			a_Results.Items[0].Target.LocUri = 
				(String) _mapResume.remove(a_Results.Items[0].Source.LocUri);
			if (_mapResume.size() == 0)
			{
				_mapResume = null;
			}
		}

		TSyncItem item = new TSyncItem();
		if (a_Results.Items[0].Target != null)
		{
			item.ClientId = a_Results.Items[0].Target.LocUri;
		} else
		{
			// With no target, the client id falls back to the Results TargetRef.
			item.ClientId = a_Results.TargetRef;
		}

		if (a_Results.Items[0].Source != null)
		{
			item.ServerId = a_Results.Items[0].Source.LocUri;
		}
		if (a_Results.Items[0].TargetParent != null)
		{
			item.ClientParentId = a_Results.Items[0].TargetParent.LocUri;
		}
		if (a_Results.Items[0].SourceParent != null)
		{
			item.ServerParentId = a_Results.Items[0].SourceParent.LocUri;
		}
		item.EncodingType = a_Results.Items[0].Meta.Type;
		item.Data = a_Results.Items[0].Data;
		item.Truncated = a_Results.Items[0].Truncated;

		if (a_Results.Items[0].Meta.EMI != null)
		{
			// The Meta EMI is parsed as the item's offset in decimal, e.g. "2048" gives 2048.
			item.Offset = Integer.parseInt(a_Results.Items[0].Meta.EMI);
		}

		// Once replaceEntry returns 420, 8212 is recorded and every later result is reported as
		// 420 without reaching the data manager.
		if (_databaseParameters.LastError != 8212)
		{
			nRet = _dataManager.replaceEntry(item);

			if (nRet == 420)
			{
				_databaseParameters.LastError = 8212;
			}

			if (item.Output != null && item.Output.id == null)
			{
				item.Output.id = item.ServerId;
			}
			ret = item.Output;

		} else
		{
			nRet = 420;
		}

		// Runs for skipped items too, so progress still counts them.
		receivingItem(a_Results, item);

		// A 201 adds a client/server pair to the Map list; with no client id there is nothing to
		// map, and the status becomes 500.
		if (nRet == 201)
		{
			if (item.ClientId == null || item.ClientId.length() == 0)
			{
				nRet = 500;
			} else
			{
				TMapItem nm = new TMapItem();
				nm.Source = new TSourceTarget();
				nm.Source.LocUri = item.ClientId;
				nm.Target = new TSourceTarget();
				nm.Target.LocUri = item.ServerId;
				_mapList.addElement(nm);
			}
		}

		// Status 213 is not recorded; every other status, including 420 and 500, is.
		if (nRet != 213)
		{
			addSyncResult(item.ClientId, 1, nRet);
		}
		return ret;
	}

	/**
	 * If the Result command is in response to a Number OF Changes Command, it
	 * store the number of changes
	 * 
	 * @param a_Results
	 *            Results command recevied in server message
	 */
	public void resultsNumberOfChanges(TResults a_Results)
	{
		if (!_started)
		{
			_started = true;
			// Needs at least two items: the first holds the item count and the second the size,
			// both as decimal text, e.g. "12" and "3400".
			if (a_Results.Items != null && a_Results.Items.length > 1)
			{
				_eventInf.ItemCount = Integer.parseInt(new String(
				        a_Results.Items[0].Data));
				_eventInf.Size = Integer.parseInt(new String(
				        a_Results.Items[1].Data));
				if (_syncEvent != null)
				{
					_syncEvent.event(13, 
							_databaseParameters.DbId, _eventInf);
				}
			}
		}
	}

	private void receivingItem(TResults a_Results, TSyncItem a_Item)
	{
		// A truncated chunk does not advance _itemCount. After 3 whole items, a chunk of the
		// fourth reports 4 only if the data manager supports truncated items, otherwise 3.
		if (!a_Results.Items[0].Truncated)
		{
			_itemCount++;
			_eventInf.SendedItem = _itemCount;

		} else
		{
			_eventInf.SendedItem = _itemCount;
			if (_dataManager.supportTruncatedItem())
			{
				_eventInf.SendedItem++;
			}
		}

		if (a_Results.Items[0].Meta.Size != null)
		{
			_eventInf.Size = Long.parseLong(a_Results.Items[0].Meta.Size);
		}
		_eventInf.Display = a_Item.Display;
		_eventInf.ItemId = a_Item.ServerId;
		// On an item's first chunk SendedSize starts at its offset, then grows by each chunk's
		// data length: offset 0 with chunks of 1000 and 500 gives 1000, then 1500. With no data,
		// the output's current size replaces it.
		if (_eventInf.SendedSize == 0)
		{
			_eventInf.SendedSize = a_Item.Offset;
		}

		if (a_Results.Items[0].Data != null)
		{
			_eventInf.SendedSize += a_Results.Items[0].Data.length;
		} else if (a_Item.Output != null)
		{
			_eventInf.SendedSize = a_Item.Output.currentSize;
		}
		_eventInf.ItemCount = _databaseParameters.Uids.length;
		if (_syncEvent != null)
		{
			_syncEvent.event(5, _databaseParameters.DbId, _eventInf);
		}

		// finish a whole item
		if (!a_Item.Truncated)
		{
			// Progress is kept across chunks of a truncated item and cleared only once the item is
			// complete.
			_eventInf.clear();
		}
	}

	/**
	 * Stored in item return, used by delete cmd and get item. It simply add an
	 * entry in the database item return structure which will be send in
	 * callback when synchronization is finished
	 */
	private void addSyncResult(String a_Id, int a_nType, int a_nError)
	{
		// Null ids are not recorded; a repeated id replaces its earlier entry in ItemsStatus.
		if (a_Id != null)
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug("addSyncResult() - DbId = "
				        + _databaseParameters.DbId + " Type = " + a_nType
				        + " Id = " + a_Id + " Error = " + a_nError);
			}

			TSyncResult syncRet = new TSyncResult();
			syncRet.Id = a_Id;
			syncRet.nError = a_nError;
			syncRet.Type = a_nType;

			if (_databaseParameters.ItemsStatus == null)
			{
				_databaseParameters.ItemsStatus = new HashMap();
			}
			_databaseParameters.ItemsStatus.put(syncRet.Id, syncRet);
		}
	}

	private void loadMap(DataInputStream a_DataInput)
	{
		_mapResume = new Hashtable();
		String sServerId;
		String sClientId;
		try
		{
			// Layout: an int count, then count pairs of UTF strings, client id before server id.
			// Entries are keyed by server id because resultsGetItems looks them up by the result's
			// source. An IOException keeps the pairs read so far.
			int count = a_DataInput.readInt();
			for (int iIndex = 0; iIndex < count; iIndex++)
			{
				sClientId = a_DataInput.readUTF();
				sServerId = a_DataInput.readUTF();
				_mapResume.put(sServerId, sClientId);
			}
		} catch (IOException e)
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.error(e);
			}
		}
		// An empty table becomes null so resultsGetItems skips the resume lookup.
		if (_mapResume.size() == 0)
		{
			_mapResume = null;
		}
	}

	/**
	 * Sends a Map command with the mappings collected from the results, if
	 * any.
	 * 
	 * @param a_Writer
	 *            the parser which send the Map command
	 * @throws IOException
	 *             if the Map command can't be written
	 */
	public void sendMap(BSyncMLWriter a_Writer) throws IOException
	{
		// No Map is sent unless some result returned 201; items keep their arrival order.
		if (_mapList.size() > 0)
		{
			Enumeration e = _mapList.elements();
			TMap map = new TMap();

			map.CmdId = _manager.getCmdId();
			map.Source = new TSourceTarget();
			map.Source.LocUri = _dataManager.getLocalName();
			map.Target = new TSourceTarget();
			map.Target.LocUri = _dataManager.getRemoteName();

			map.Items = new TMapItem[_mapList.size()];
			int iIndex = 0;
			while (e.hasMoreElements())
			{
				map.Items[iIndex++] = (TMapItem) e.nextElement();
			}

			a_Writer.map(map);
		}
	}

	/**
	 * Initialise start of message.
	 */
	public void startMessage()
	{

	}

	/**
	 * Call when end of message was attained
	 * 
	 * @param a_Final
	 *            if the message reprensents the `Final element on it
	 */
	public void endMessage(boolean a_Final)
	{
		// Set to true only when the message carries Final; sending a command resets it.
		_terminated = a_Final;
	}

	/**
	 * return if the current command is terminated when the Final element is
	 * read for a Results command associated to this current command
	 */
	public boolean isTerminated()
	{
		return _terminated;
	}

	/**
	 * Indicates that the sync is terminated ( nor error or success ).
	 */
	public void terminate()
	{

	}

	/**
	 * Check if a command is associated to this replicator
	 * 
	 * @param a_CmdId
	 *            -
	 * @param a_MsgId
	 *            -
	 * @return TRUE if the command is associated to this replicator
	 */
	public boolean isSyncCmd(int a_CmdId, int a_MsgId)
	{
		// Both ids must match, since command ids are only unique within one SyncML message.
		return (_cmdId == a_CmdId && _msgId == a_MsgId);
	}
}
