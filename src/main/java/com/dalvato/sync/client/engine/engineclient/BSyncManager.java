package com.dalvato.sync.client.engine.engineclient;

import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.connection.BConnectionFactory;
import com.dalvato.sync.client.connector.ConnectorParamFactory;
import com.dalvato.sync.client.connector.IConnectorParam;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.parser.BSyncMLReader;
import com.dalvato.sync.client.engine.parser.BSyncMLWriter;
import com.dalvato.sync.client.engine.parser.IEncoderWriter;
import com.dalvato.sync.client.engine.parser.ISyncMLEvent;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TAlert;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TDevInf;
import com.dalvato.sync.client.engine.parser.TFilter;
import com.dalvato.sync.client.engine.parser.TGet;
import com.dalvato.sync.client.engine.parser.TItem;
import com.dalvato.sync.client.engine.parser.TMap;
import com.dalvato.sync.client.engine.parser.TMapItem;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TResults;
import com.dalvato.sync.client.engine.parser.TSourceTarget;
import com.dalvato.sync.client.engine.parser.TStatus;
import com.dalvato.sync.client.engine.parser.TSync;
import com.dalvato.sync.client.engine.parser.TSyncCmd;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TSyncHdr;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.Base64;
import com.dalvato.utils.MD5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * One SyncML session with the server: it authenticates, alerts each database with its mode and
 * anchors, sends the changes of the connectors and applies the server's, sends the map, and runs
 * the Get / Delete tasks (2001, 2003) through BCmdsEngine. A stopped session keeps what it needs
 * to resume in BSuspendInfos; the outcome goes to BLastSyncInfos.
 */
public class BSyncManager {

	/** Message size used when the transport gives none */
	private static final int DEFAULT_MAX_MSG_SIZE = 10000;

	/** Room kept in a message for the envelope of an item and the end of the message */
	private static final int ITEM_RESERVE = 256;

	/** Below this room, no other item is put in a message that already holds one */
	private static final int MIN_FREE_SIZE = 512;

	private static final int MAX_REDIRECTS = 5;

	private static final String AUTH_BASIC = "syncml:auth-basic";

	private static final String AUTH_MD5 = "syncml:auth-md5";

	private static final String FORMAT_B64 = "b64";

	/** Alert codes outside the sync modes */
	private static final int ALERT_NEXT_MESSAGE = 222;

	private static final int ALERT_SUSPEND = 224;

	private static final int ALERT_RESUME = 225;

	/** What the session sends next */
	private static final int PHASE_INIT = 1;

	private static final int PHASE_CLIENT_SYNC = 2;

	private static final int PHASE_MAP = 3;

	/** Kinds of commands waiting for their status */
	private static final int SENT_ALERT = 1;

	private static final int SENT_SYNC = 2;

	private static final int SENT_ITEM = 3;

	private static final int SENT_DEVINF = 4;

	/** A database synchronized through a data manager */
	private static class TDb {
		TDataBaseParameters Params;
		BDataManager Dm;
		boolean Opened;
		/** Mode agreed with the server */
		int Mode;
		String LocalName;
		String RemoteUri;
		boolean Failed;
		boolean SyncSent;
		boolean SendDone;
		/** An item read that did not fit in the last message, with its bytes */
		TSyncItem Pending;
		byte[] PendingData;
		/** Command of the item whose chunks are on their way */
		int ChunkCmd;
		int SentItems;
		int ReceivedItems;
		int ToReceive;
		ArrayList<TMapItem> MapItems = new ArrayList<TMapItem>();
	}

	/** A command of the last messages, waiting for its status */
	private static class TSent {
		int Kind;
		TDb Db;
		int Cmd;
		String ClientId;
		String ServerId;
	}

	private IConnectorFactory _connectorFactory;

	private ISyncEvent _syncEvent;

	private BSyncInfos _syncInfos;

	private ArrayList<TDb> _dbs = new ArrayList<TDb>();

	private ArrayList<BCmdsEngine> _engines = new ArrayList<BCmdsEngine>();

	private BConnectionManager _connection;

	private String _url;

	private String _deviceId;

	private String _sessionId;

	private int _msgId;

	private int _cmdId;

	private int _serverMsgId;

	private int _maxMsgSize;

	private boolean _resume;

	private boolean _saveSuspendInfos = true;

	private volatile boolean _stop;

	private volatile boolean _suspendedByClient;

	private boolean _suspendedByServer;

	/** Whether the session ran to its end, even if a database of it failed */
	private boolean _completed;

	/** Authentication state of the session */
	private boolean _authenticated;

	private boolean _authRetry;

	private boolean _authRetried;

	private String _authType;

	/** Error that ends the session, from a status of the server */
	private int _error;

	private boolean _final;

	/** Whether the last message of the client's package 3 was sent */
	private boolean _clientFinal;

	private boolean _devInfSent;

	private TDb _currentDb;

	private ArrayList<TStatus> _statuses = new ArrayList<TStatus>();

	private HashMap<String, TSent> _sent = new HashMap<String, TSent>();

	public BSyncManager(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, BSyncInfos a_SyncInfos) {
		_connectorFactory = a_ConnectorFactory;
		_syncEvent = a_SyncEvent;
		_syncInfos = a_SyncInfos;
	}

	/**
	 * Forget what a stopped session kept to resume.
	 */
	public static void removeSuspendedInfos(IConnectorFactory a_ConnectorFactory, BSyncInfos a_SyncInfos) {
		new BSuspendInfos(a_SyncInfos.getContext()).clean();
	}

	/**
	 * @return true when a stopped session can be resumed
	 */
	public boolean isSuspended() {
		return new BSuspendInfos(_syncInfos.getContext()).alreadyExist();
	}

	public boolean isSuspendedByClient() {
		return _suspendedByClient;
	}

	public boolean isSuspendedByServer() {
		return _suspendedByServer;
	}

	public void setSaveSuspendInfos(boolean a_Save) {
		_saveSuspendInfos = a_Save;
	}

	public IConnectorFactory getConnectorFactory() {
		return _connectorFactory;
	}

	public BSyncInfos getSyncInfos() {
		return _syncInfos;
	}

	/**
	 * @return the next command id of the message being written
	 */
	public int getCmdId() {
		return ++_cmdId;
	}

	/**
	 * @return the id of the message being written
	 */
	public int getMsgId() {
		return _msgId;
	}

	/**
	 * Open the databases of the last sync infos and look for their changes.
	 */
	public void initialize() {
		// a new session: what a stopped one kept is of no use anymore
		new BSuspendInfos(_syncInfos.getContext()).clean();
		Iterator it = _syncInfos.getLastSyncInfos().getDatabases();
		while (it != null && it.hasNext()) {
			TDataBaseParameters params = (TDataBaseParameters) it.next();
			open(params, null);
		}
	}

	/**
	 * Open again the databases of a stopped session from its suspend infos, which are then
	 * forgotten.
	 * 
	 * @param a_ConnectorParameters connector parameters by database id
	 */
	public void resume(Hashtable a_ConnectorParameters) {
		_resume = true;
		BSuspendInfos infos = new BSuspendInfos(_syncInfos.getContext());
		infos.load();
		Vector arrays = infos.getByteArrays();
		for (int i = 0; arrays != null && i < arrays.size(); i++) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) arrays.elementAt(i)));
				int dbId = in.readInt();
				int task = in.readInt();
				TUids[] uids = null;
				int count = in.readInt();
				if (count > 0) {
					uids = new TUids[count];
					for (int j = 0; j < count; j++) {
						uids[j] = new TUids();
						uids[j].ServerUid = BSyncInfos.readString(in);
						uids[j].ClientUid = BSyncInfos.readString(in);
					}
				}
				TDataBaseParameters params = _syncInfos.getLastSyncInfos().addDatabase(dbId, task,
						a_ConnectorParameters != null ? a_ConnectorParameters.get(Integer.valueOf(dbId)) : null, uids);
				open(params, isTask(task) ? null : in);
			} catch (IOException ex) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(ex);
				}
			}
		}
		infos.clean();
	}

	private void open(TDataBaseParameters a_Params, DataInputStream a_In) {
		try {
			if (isTask(a_Params.nSyncTask)) {
				_engines.add(new BCmdsEngine(this, a_Params, _syncEvent, null, getDeviceIdOrNull()));
				return;
			}
			TDb db = new TDb();
			db.Params = a_Params;
			db.Mode = a_Params.nSyncTask;
			_dbs.add(db);
			HashMap params = new HashMap();
			if (_syncEvent != null) {
				params.put("SE", _syncEvent);
			}
			if (a_Params.ConnectorParameters != null) {
				params.put("UI", a_Params.ConnectorParameters);
			}
			params.put("SYNC", Boolean.TRUE);
			db.Dm = new BDataManager(_connectorFactory, _syncEvent, false, a_Params.DbId, params, a_In,
					getDeviceIdOrNull(), _syncInfos.getContext());
			db.Dm.open(a_Params.nSyncTask, _resume);
			db.Opened = true;
			db.LocalName = db.Dm.getLocalName();
			db.RemoteUri = db.Dm.getRemoteName();
			if (db.Dm.getParameters() != null) {
				db.RemoteUri += db.Dm.getParameters();
			}
			if (db.Dm.isResfresh()) {
				db.Mode = PARSERENUM.SyncMode.toSlowSync(db.Mode);
			}
			// changes are looked for only where the client sends them
			if (clientSends(db.Mode)) {
				db.Dm.checkModifications(false);
			}
		} catch (SyncException ex) {
			failed(a_Params, toRetCode(ex));
		} catch (IOException ex) {
			failed(a_Params, CLIENTENUM.RetCode.DATABASE_NOT_FOUND);
		}
	}

	private void failed(TDataBaseParameters a_Params, int a_Error) {
		if (AppConfig.DEBUG) {
			BSyncDBLogger.error("database " + a_Params.DbId + " failed: " + a_Error);
		}
		a_Params.LastError = a_Error;
		TDb db = findDb(a_Params.DbId);
		if (db != null) {
			db.Failed = true;
		}
	}

	/**
	 * @return the ids of the databases of the session
	 */
	public int[] getDbIds() {
		int[] ids = new int[_dbs.size() + _engines.size()];
		int i = 0;
		for (TDb db : _dbs) {
			ids[i++] = db.Params.DbId;
		}
		for (BCmdsEngine engine : _engines) {
			ids[i++] = engine.getDataBaseParameters().DbId;
		}
		return ids;
	}

	/**
	 * @return the number of items to send for a database, or to get or delete for a task
	 */
	public int getNumberOfChanges(int a_DbId) {
		TDb db = findDb(a_DbId);
		if (db != null) {
			return db.Opened ? db.Dm.getItemsChanges() : 0;
		}
		for (BCmdsEngine engine : _engines) {
			TDataBaseParameters params = engine.getDataBaseParameters();
			if (params.DbId == a_DbId) {
				return params.Uids != null ? params.Uids.length : 0;
			}
		}
		return 0;
	}

	public boolean refreshIfEmptyChanges(int a_DbId) {
		TDb db = findDb(a_DbId);
		return db != null && db.Opened && db.Dm.refreshIfEmptyChanges();
	}

	/**
	 * Stop the session; it is kept to be resumed unless setSaveSuspendInfos(false) was called.
	 */
	public void stop(boolean a_ForceCloseConnection) {
		_stop = true;
		_suspendedByClient = true;
		event(CLIENTENUM.SyncState.SUSPENDING, 0, null);
		for (TDb db : _dbs) {
			if (db.Dm != null) {
				db.Dm.stop();
			}
		}
		if (a_ForceCloseConnection && _connection != null) {
			_connection.stop();
		}
	}

	/**
	 * Run the session.
	 * 
	 * @return the result, a CLIENTENUM.RetCode
	 */
	public int synchronise() {
		long start = System.currentTimeMillis();
		int ret;
		try {
			ret = session();
		} catch (SyncException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(ex);
			}
			ret = toRetCode(ex);
		} catch (IOException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(ex);
			}
			ret = CLIENTENUM.RetCode.COMMUNICATION;
		} catch (Exception ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(ex);
			}
			ret = CLIENTENUM.RetCode.INTERNAL;
		}
		if (_stop && _suspendedByClient) {
			ret = CLIENTENUM.RetCode.STOPPED;
		}
		end(ret, start);
		return ret;
	}

	private int session() throws IOException, SyncException {
		BUserInfos user = _syncInfos.getUserInfos();
		if (user == null || TextUtils.isEmpty(user.getLogin())) {
			return CLIENTENUM.RetCode.LOGIN_MISSING;
		}
		if (TextUtils.isEmpty(user.getPassword())) {
			return CLIENTENUM.RetCode.PWD_MISSING;
		}
		_url = _syncInfos.getServerUrl();
		if (TextUtils.isEmpty(_url)) {
			return CLIENTENUM.RetCode.URL_MISSING;
		}
		// a session with no database left has nothing to do
		int dbError = firstDbError();
		if (dbError != 0 && _engines.isEmpty() && !hasOpenDb()) {
			return dbError;
		}
		try {
			_deviceId = _syncInfos.getDeviceId();
		} catch (IOException ex) {
			return CLIENTENUM.RetCode.INTERNAL;
		}
		_sessionId = Long.toString(System.currentTimeMillis() % 100000);
		AppSyncConfig config = _syncInfos.getConfig();
		_authType = config != null && config.AUTH_MD5 ? AUTH_MD5 : AUTH_BASIC;
		_maxMsgSize = _syncInfos.getMaxMsgSize();
		if (_maxMsgSize <= 0) {
			_maxMsgSize = DEFAULT_MAX_MSG_SIZE;
		}
		_connection = BConnectionFactory.createConnectionManager(_syncInfos, null, _syncEvent,
				_syncInfos.getHttpParams());
		_connection.setSyncType(_syncInfos.getSyncType());
		_connection.setResume(_resume);
		event(CLIENTENUM.SyncState.CONNECTING, 0, null);

		int phase = PHASE_INIT;
		byte[] message = initMessage();
		for (;;) {
			exchange(message);
			if (_stop) {
				return CLIENTENUM.RetCode.STOPPED;
			}
			if (_error != 0) {
				return _error;
			}
			if (_suspendedByServer) {
				return CLIENTENUM.RetCode.OK;
			}
			if (_authRetry) {
				_authRetry = false;
				_statuses.clear();
				message = initMessage();
			} else if (phase == PHASE_CLIENT_SYNC && !_clientFinal) {
				// the server took a message of the package: the next one
				message = syncMessage();
			} else if (!_final) {
				message = nextMessage();
			} else if (phase == PHASE_INIT && hasOpenDb()) {
				phase = PHASE_CLIENT_SYNC;
				message = syncMessage();
			} else if (phase != PHASE_MAP) {
				phase = PHASE_MAP;
				message = mapMessage();
			} else {
				break;
			}
		}
		_completed = true;
		int error = firstDbError();
		return error != 0 ? error : CLIENTENUM.RetCode.OK;
	}

	/**
	 * Send a message, following the server's redirections, and read its answer.
	 */
	private void exchange(byte[] a_Message) throws IOException, SyncException {
		int redirects = 0;
		int read;
		for (;;) {
			try {
				read = _connection.sendPackage(_url, a_Message);
				break;
			} catch (HttpRedirectException ex) {
				if (++redirects > MAX_REDIRECTS) {
					throw ex;
				}
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug("redirected to " + ex.getUrl());
				}
				_url = ex.getUrl();
			}
		}
		if (_stop) {
			return;
		}
		byte[] reply = _connection.getResult();
		if (reply == null) {
			throw new SyncException(SyncException.NO_RESPONSE);
		}
		_final = false;
		new BSyncMLReader(new Reply()).parse(reply, read > 0 ? read : reply.length);
	}

	// Messages ---------------------------------------------------------------

	private BSyncMLWriter startMessage() throws SyncException {
		_msgId++;
		_cmdId = 0;
		TSyncHdr hdr = new TSyncHdr();
		hdr.SessionID = _sessionId;
		hdr.MsgID = _msgId;
		hdr.Target = sourceTarget(_url);
		hdr.Source = sourceTarget(_deviceId);
		if (!_authenticated) {
			hdr.CredType = _authType;
			hdr.CredFormat = FORMAT_B64;
			hdr.CredData = credentials();
		}
		hdr.MaxMsgSize = _maxMsgSize;
		BSyncMLWriter writer = new BSyncMLWriter();
		writer.startMessage(hdr);
		for (TStatus status : _statuses) {
			status.CmdId = getCmdId();
			writer.status(status);
		}
		_statuses.clear();
		return writer;
	}

	/**
	 * Package 1: an Alert per database, the commands of the tasks, the device infos if needed.
	 */
	private byte[] initMessage() throws IOException, SyncException {
		_sent.clear();
		BSyncMLWriter writer = startMessage();
		for (TDb db : _dbs) {
			if (db.Failed || !db.Opened) {
				continue;
			}
			TAlert alert = new TAlert();
			alert.CmdId = getCmdId();
			alert.Data = _resume ? ALERT_RESUME : db.Mode;
			TItem item = new TItem();
			item.Target = sourceTarget(db.RemoteUri);
			item.Source = sourceTarget(db.LocalName);
			String record = db.Dm.getFilterRecord();
			TProperty[] fields = db.Dm.getFilterFields();
			if (record != null || fields != null) {
				item.Target.Filter = new TFilter();
				if (record != null) {
					item.Target.Filter.Record = record;
					item.Target.Filter.FilterType = "INCLUSIVE";
				}
				if (fields != null) {
					item.Target.Filter.FieldType = BSyncMLWriter.DEVINF_TYPE;
					item.Target.Filter.FieldProperties = fields;
				}
			}
			alert.Items = new TItem[] { item };
			long last = db.Dm.getLastSyncDate();
			alert.Last = last > 0 ? Long.toString(last) : null;
			alert.Next = Long.toString(db.Dm.getNewSyncDate());
			writer.alert(alert);
			sent(alert.CmdId, SENT_ALERT, db, 0, null, null);
		}
		for (BCmdsEngine engine : _engines) {
			engine.sendCmd(writer);
		}
		if (needDevInf()) {
			int cmdId = getCmdId();
			writer.put(cmdId, devInf());
			sent(cmdId, SENT_DEVINF, null, 0, null, null);
		}
		return writer.endMessage(true);
	}

	/**
	 * Package 3, in as many messages as needed: a Sync per database with the client's changes.
	 * _final tells whether this is the last message of the package.
	 */
	private byte[] syncMessage() throws IOException, SyncException {
		BSyncMLWriter writer = startMessage();
		writeMaps(writer);
		boolean done = true;
		for (TDb db : _dbs) {
			if (db.Failed || !db.Opened || (db.SyncSent && db.SendDone)) {
				continue;
			}
			TSync sync = new TSync();
			sync.CmdId = getCmdId();
			sync.Target = sourceTarget(db.RemoteUri);
			sync.Source = sourceTarget(db.LocalName);
			if (!db.SyncSent && clientSends(db.Mode)) {
				if (db.Dm.isResfresh()) {
					// a refresh sends every item: the connector lists them now
					db.Dm.prepareItems();
				}
				sync.NumberOfChanges = db.Dm.getItemsChanges();
				TSyncInf inf = new TSyncInf();
				inf.ItemCount = sync.NumberOfChanges;
				event(CLIENTENUM.SyncState.SENDING_NUMBER_OF_CHANGES, db.Params.DbId, inf);
			}
			writer.startSync(sync);
			sent(sync.CmdId, SENT_SYNC, db, 0, null, null);
			db.SyncSent = true;
			db.SendDone = !clientSends(db.Mode) || sendChanges(writer, db);
			writer.endSync();
			if (!db.SendDone) {
				done = false;
				break;
			}
		}
		_clientFinal = done;
		return writer.endMessage(done);
	}

	/**
	 * Write the changes of a database while the message has room.
	 * 
	 * @return true when all of them are written
	 */
	private boolean sendChanges(BSyncMLWriter a_Writer, TDb a_Db) throws IOException, SyncException {
		int items = 0;
		for (;;) {
			if (_stop) {
				return false;
			}
			int free = _maxMsgSize - a_Writer.getLength() - ITEM_RESERVE;
			if (items > 0 && (free < MIN_FREE_SIZE || a_Db.Dm.oneItemPerPackage())) {
				return false;
			}
			TSyncItem item = a_Db.Pending;
			byte[] data = a_Db.PendingData;
			a_Db.Pending = null;
			a_Db.PendingData = null;
			if (item == null) {
				item = a_Db.Dm.getNextReplaced(Math.max(free, MIN_FREE_SIZE));
				if (item == null) {
					break;
				}
				data = item.Writer != null ? encode(item.Writer) : item.Data;
			}
			int length = data != null ? data.length : 0;
			if (items > 0 && a_Writer.getLength() + length + ITEM_RESERVE > _maxMsgSize) {
				a_Db.Pending = item;
				a_Db.PendingData = data;
				return false;
			}
			writeItem(a_Writer, a_Db, item, data);
			items++;
			if (item.Truncated) {
				// the next chunk goes in the next message, once this one is taken
				return false;
			}
		}
		TSyncId deleted;
		while ((deleted = a_Db.Dm.getNextDeleted()) != null) {
			TSyncCmd cmd = new TSyncCmd(PARSERENUM.CmdType.DELETE);
			cmd.CmdId = getCmdId();
			TItem item = new TItem();
			item.Source = sourceTarget(deleted.getId());
			if (deleted.mSyncId != null) {
				item.Target = sourceTarget(deleted.mSyncId);
			}
			cmd.Items = new TItem[] { item };
			try {
				a_Writer.delete(cmd);
			} catch (SyncParserException ex) {
				throw new SyncException(ex.getExceptionType(), ex.getMessage());
			}
			sent(cmd.CmdId, SENT_ITEM, a_Db, PARSERENUM.CmdType.DELETE, deleted.getId(), deleted.mSyncId);
			addResult(a_Db.Params, deleted.getId(), CLIENTENUM.ResultType.DELETE_ON_SERVER, CLIENTENUM.ItemStatus.SENDING);
			if (_maxMsgSize - a_Writer.getLength() < MIN_FREE_SIZE) {
				return false;
			}
		}
		return true;
	}

	private static byte[] encode(IEncoderWriter a_Writer) throws SyncException {
		try {
			return BSyncMLWriter.encode(a_Writer);
		} catch (SyncParserException ex) {
			throw new SyncException(ex.getExceptionType(), ex.getMessage());
		}
	}

	private void writeItem(BSyncMLWriter a_Writer, TDb a_Db, TSyncItem a_Item, byte[] a_Data) throws SyncException {
		int cmdType;
		if (a_Item.State == 4) {
			cmdType = a_Db.ChunkCmd;
		} else {
			cmdType = a_Item.State == 2 ? PARSERENUM.CmdType.REPLACE : PARSERENUM.CmdType.ADD;
		}
		a_Db.ChunkCmd = cmdType;
		TSyncCmd cmd = new TSyncCmd(cmdType);
		cmd.CmdId = getCmdId();
		TItem item = new TItem();
		item.Source = sourceTarget(a_Item.ClientId);
		if (cmdType == PARSERENUM.CmdType.REPLACE && a_Item.SyncId != null) {
			item.Target = sourceTarget(a_Item.SyncId);
		}
		if (a_Item.ClientParentId != null) {
			item.SourceParent = sourceTarget(a_Item.ClientParentId);
		}
		item.Meta = new TItem.TMeta();
		item.Meta.Type = a_Item.EncodingType;
		if (a_Item.State != 4 && (a_Item.Truncated || a_Item.Size > 0)) {
			item.Meta.Size = Long.toString(a_Item.Size);
		}
		item.Data = a_Data;
		item.Truncated = a_Item.Truncated;
		cmd.Items = new TItem[] { item };
		if (cmdType == PARSERENUM.CmdType.REPLACE) {
			a_Writer.replace(cmd);
		} else {
			a_Writer.add(cmd);
		}
		sent(cmd.CmdId, SENT_ITEM, a_Db, cmdType, a_Item.ClientId, a_Item.SyncId);
		addResult(a_Db.Params, a_Item.ClientId, cmdType == PARSERENUM.CmdType.REPLACE
				? CLIENTENUM.ResultType.UPDATE_ON_SERVER : CLIENTENUM.ResultType.ADD_ON_SERVER,
				CLIENTENUM.ItemStatus.SENDING);

		TSyncInf inf = new TSyncInf();
		if (!a_Item.Truncated) {
			a_Db.SentItems++;
		}
		inf.SendedItem = a_Db.SentItems;
		inf.ItemCount = a_Db.Dm.getItemsChanges();
		inf.Display = a_Item.Display;
		inf.ItemId = a_Item.ClientId;
		int length = a_Data != null ? a_Data.length : 0;
		inf.Size = a_Item.Size > 0 ? a_Item.Size : length;
		inf.SendedSize = a_Item.Truncated ? a_Item.Offset + length : inf.Size;
		event(CLIENTENUM.SyncState.SENDING_ITEMS, a_Db.Params.DbId, inf);
	}

	/**
	 * Statuses, maps, and Alert 222 that asks the server for the next message of its package.
	 */
	private byte[] nextMessage() throws IOException, SyncException {
		BSyncMLWriter writer = startMessage();
		writeMaps(writer);
		TAlert alert = new TAlert();
		alert.CmdId = getCmdId();
		alert.Data = ALERT_NEXT_MESSAGE;
		TItem item = new TItem();
		item.Target = sourceTarget(_url);
		item.Source = sourceTarget(_deviceId);
		alert.Items = new TItem[] { item };
		writer.alert(alert);
		return writer.endMessage(true);
	}

	/**
	 * Package 5: the last statuses and the maps of the items the client added.
	 */
	private byte[] mapMessage() throws IOException, SyncException {
		event(CLIENTENUM.SyncState.FINALIZING, 0, null);
		BSyncMLWriter writer = startMessage();
		writeMaps(writer);
		for (BCmdsEngine engine : _engines) {
			// only a Get keeps a map
			if (engine.getDataBaseParameters().nSyncTask == 2001) {
				engine.sendMap(writer);
			}
		}
		return writer.endMessage(true);
	}

	private void writeMaps(BSyncMLWriter a_Writer) {
		for (TDb db : _dbs) {
			if (db.MapItems.isEmpty()) {
				continue;
			}
			TMap map = new TMap();
			map.CmdId = getCmdId();
			map.Target = sourceTarget(db.RemoteUri);
			map.Source = sourceTarget(db.LocalName);
			map.Items = db.MapItems.toArray(new TMapItem[db.MapItems.size()]);
			a_Writer.map(map);
			db.MapItems.clear();
		}
	}

	private void sent(int a_CmdId, int a_Kind, TDb a_Db, int a_Cmd, String a_ClientId, String a_ServerId) {
		TSent sent = new TSent();
		sent.Kind = a_Kind;
		sent.Db = a_Db;
		sent.Cmd = a_Cmd;
		sent.ClientId = a_ClientId;
		sent.ServerId = a_ServerId;
		_sent.put(_msgId + "/" + a_CmdId, sent);
	}

	// Authentication ---------------------------------------------------------

	/**
	 * @return the Cred data: b64(login:password), or for MD5
	 *         b64(md5(b64(md5(login:password)):nonce))
	 */
	private String credentials() {
		BUserInfos user = _syncInfos.getUserInfos();
		byte[] userPassword = (user.getLogin() + ":" + user.getPassword()).getBytes(StandardCharsets.UTF_8);
		if (!AUTH_MD5.equals(_authType)) {
			return new String(Base64.encodeBase64(userPassword));
		}
		byte[] digest = Base64.encodeBase64(new MD5(userPassword).getDigest());
		String nonce = _syncInfos.getNonce();
		byte[] nonceBytes = nonce != null ? Base64.decodeBase64(nonce.getBytes(StandardCharsets.UTF_8)) : new byte[0];
		byte[] data = new byte[digest.length + 1 + nonceBytes.length];
		System.arraycopy(digest, 0, data, 0, digest.length);
		data[digest.length] = ':';
		System.arraycopy(nonceBytes, 0, data, digest.length + 1, nonceBytes.length);
		return new String(Base64.encodeBase64(new MD5(data).getDigest()));
	}

	/**
	 * Status of the header of a message sent with credentials.
	 */
	private void authStatus(TStatus a_Status) {
		if (a_Status.NextNonce != null) {
			_syncInfos.setNonce(a_Status.NextNonce);
		}
		int code = a_Status.Data;
		if (code == 200 || code == 212) {
			_authenticated = true;
			event(CLIENTENUM.SyncState.AUTHENTICATED, 0, null);
		} else if ((code == 401 || code == 407) && a_Status.ChalType != null && !_authRetried
				&& (AUTH_MD5.equals(a_Status.ChalType) || !AUTH_BASIC.equals(_authType))) {
			// the server asks again with a new nonce: once more with it
			_authRetried = true;
			_authRetry = true;
			_authType = a_Status.ChalType;
		} else if (code == 217) {
			event(CLIENTENUM.SyncState.RENEW_TOKEN, 0, null);
		} else if (code >= 300) {
			_error = statusToRetCode(code);
		}
	}

	/**
	 * @return true when the server refused the message: its commands are not taken
	 */
	private boolean rejected() {
		return _authRetry || _error != 0;
	}

	// Server message ---------------------------------------------------------

	/**
	 * Takes the commands of a server message as the reader finds them.
	 */
	private class Reply implements ISyncMLEvent {

		public void header(TSyncHdr a_Header) {
			_serverMsgId = a_Header.MsgID;
			if (!TextUtils.isEmpty(a_Header.RespURI)) {
				_url = a_Header.RespURI;
			}
			if (a_Header.MaxMsgSize > 0 && a_Header.MaxMsgSize < _maxMsgSize) {
				_maxMsgSize = (int) a_Header.MaxMsgSize;
			}
			TStatus status = queueStatus(0, "SyncHdr", 200);
			status.TargetRef = a_Header.Target != null ? a_Header.Target.LocUri : null;
			status.SourceRef = a_Header.Source != null ? a_Header.Source.LocUri : null;
		}

		public void status(TStatus a_Status) {
			if (a_Status.CmdRef == 0) {
				if (!_authenticated) {
					authStatus(a_Status);
				}
				return;
			}
			if (rejected()) {
				return;
			}
			TSent sent = _sent.remove(a_Status.MsgRef + "/" + a_Status.CmdRef);
			if (sent == null) {
				return;
			}
			int code = a_Status.Data;
			switch (sent.Kind) {
			case SENT_ALERT:
				if (code == 508) {
					// refresh required
					sent.Db.Dm.refresh();
					sent.Db.Mode = PARSERENUM.SyncMode.toSlowSync(sent.Db.Params.nSyncTask);
				} else if (code == 217) {
					event(CLIENTENUM.SyncState.RENEW_TOKEN, sent.Db.Params.DbId, null);
				} else if (code >= 300) {
					failed(sent.Db.Params, statusToRetCode(code));
				}
				break;
			case SENT_SYNC:
				if (code >= 300) {
					failed(sent.Db.Params, statusToRetCode(code));
				}
				break;
			case SENT_ITEM:
				String serverId = a_Status.TargetRef != null ? a_Status.TargetRef : sent.ServerId;
				sent.Db.Dm.itemStatus(sent.Cmd, sent.ClientId, serverId, code);
				TSyncResult result = sent.ClientId != null && sent.Db.Params.ItemsStatus != null
						? (TSyncResult) sent.Db.Params.ItemsStatus.get(sent.ClientId) : null;
				if (result != null) {
					result.nError = code;
				}
				break;
			case SENT_DEVINF:
				_devInfSent = code < 300;
				break;
			}
		}

		public void alert(TAlert a_Alert) {
			if (rejected()) {
				return;
			}
			TStatus status = queueStatus(a_Alert.CmdId, "Alert", 200);
			if (a_Alert.Data == ALERT_NEXT_MESSAGE) {
				return;
			}
			if (a_Alert.Data == ALERT_SUSPEND) {
				_suspendedByServer = true;
				return;
			}
			TItem item = a_Alert.Items != null && a_Alert.Items.length > 0 ? a_Alert.Items[0] : null;
			TDb db = item != null ? matchDb(item.Target, item.Source) : null;
			if (item != null) {
				status.TargetRef = item.Target != null ? item.Target.LocUri : null;
				status.SourceRef = item.Source != null ? item.Source.LocUri : null;
			}
			if (db == null || !db.Opened) {
				return;
			}
			int mode = a_Alert.Data;
			if (mode >= 200 && mode <= 210) {
				if (PARSERENUM.SyncMode.isSlowMode(mode) && !db.Dm.isResfresh()) {
					db.Dm.refresh();
				}
				db.Mode = mode;
			}
		}

		public void startSync(TSync a_Sync) {
			_currentDb = null;
			if (rejected()) {
				return;
			}
			TStatus status = queueStatus(a_Sync.CmdId, "Sync", 200);
			status.TargetRef = a_Sync.Target != null ? a_Sync.Target.LocUri : null;
			status.SourceRef = a_Sync.Source != null ? a_Sync.Source.LocUri : null;
			_currentDb = matchDb(a_Sync.Target, a_Sync.Source);
			if (_currentDb == null || !_currentDb.Opened) {
				status.Data = 404;
				_currentDb = null;
			} else if (a_Sync.NumberOfChanges >= 0) {
				_currentDb.ToReceive = a_Sync.NumberOfChanges;
				TSyncInf inf = new TSyncInf();
				inf.ItemCount = a_Sync.NumberOfChanges;
				// the state broadcasts' size: the count the remote selection pages through and the
				// conversation browsing reads
				inf.Size = a_Sync.NumberOfChanges;
				event(CLIENTENUM.SyncState.RECEIVING_NUMBER_OF_CHANGES, _currentDb.Params.DbId, inf);
				event(CLIENTENUM.SyncState.TOTAL_NUMBER_OF_ITEMS, _currentDb.Params.DbId, inf);
			}
		}

		public TOutputStream syncCmd(TSyncCmd a_Cmd) throws IOException {
			String name = a_Cmd.CmdType == PARSERENUM.CmdType.ADD ? "Add"
					: a_Cmd.CmdType == PARSERENUM.CmdType.REPLACE ? "Replace" : "Delete";
			TOutputStream output = null;
			if (rejected()) {
				return null;
			}
			for (int i = 0; a_Cmd.Items != null && i < a_Cmd.Items.length; i++) {
				TItem item = a_Cmd.Items[i];
				TStatus status = queueStatus(a_Cmd.CmdId, name, 404);
				status.SourceRef = item.Source != null ? item.Source.LocUri : null;
				status.TargetRef = item.Target != null ? item.Target.LocUri : null;
				if (_currentDb != null) {
					output = receive(_currentDb, a_Cmd.CmdType, item, status);
				}
			}
			return output;
		}

		public void endSync() {
			_currentDb = null;
		}

		public void get(TGet a_Get) {
			queueStatus(a_Get.CmdId, "Get", 406);
		}

		public void put(int a_CmdId, TDevInf a_DevInf) {
			queueStatus(a_CmdId, "Put", 200);
		}

		public TOutputStream results(TResults a_Results) throws IOException {
			if (rejected()) {
				return null;
			}
			TStatus status = queueStatus(a_Results.CmdId, "Results", 200);
			TItem item = a_Results.Items != null && a_Results.Items.length > 0 ? a_Results.Items[0] : null;
			status.SourceRef = item != null && item.Source != null ? item.Source.LocUri : null;
			for (BCmdsEngine engine : _engines) {
				if (engine.isSyncCmd(a_Results.CmdRef, a_Results.MsgRef)) {
					TDataBaseParameters params = engine.getDataBaseParameters();
					IdentityHashMap<Object, Object> before = new IdentityHashMap<Object, Object>();
					if (params.ItemsStatus != null) {
						for (Object result : params.ItemsStatus.values()) {
							before.put(result, result);
						}
					}
					TOutputStream output = engine.results(a_Results);
					// the status is the one the engine recorded for this item, 213 for a chunk
					status.Data = item != null && item.Truncated ? 213 : 200;
					if (params.ItemsStatus != null) {
						for (Object result : params.ItemsStatus.values()) {
							if (!before.containsKey(result)) {
								status.Data = ((TSyncResult) result).nError;
							}
						}
					}
					return output;
				}
			}
			return null;
		}

		public void map(TMap a_Map) {
			queueStatus(a_Map.CmdId, "Map", 200);
		}

		public void endMessage(boolean a_Final) {
			_final = a_Final;
			for (BCmdsEngine engine : _engines) {
				engine.endMessage(a_Final);
			}
		}
	}

	/**
	 * Apply an item of the server to a database.
	 * 
	 * @return the stream for the next chunk of a truncated item
	 */
	private TOutputStream receive(TDb a_Db, int a_CmdType, TItem a_Item, TStatus a_Status) throws IOException {
		TSyncItem item = new TSyncItem();
		item.ServerId = a_Item.Source != null ? a_Item.Source.LocUri : null;
		item.ClientId = a_Item.Target != null ? a_Item.Target.LocUri : null;
		item.ServerParentId = a_Item.SourceParent != null ? a_Item.SourceParent.LocUri : null;
		item.ClientParentId = a_Item.TargetParent != null ? a_Item.TargetParent.LocUri : null;
		if (a_Item.Meta != null) {
			item.EncodingType = a_Item.Meta.Type;
			if (a_Item.Meta.Size != null) {
				item.Size = Long.parseLong(a_Item.Meta.Size.trim());
			}
		}
		item.Data = a_Item.Data;
		item.Truncated = a_Item.Truncated;
		item.SyncId = item.ServerId;
		item.State = a_CmdType;

		int code;
		int type;
		if (a_CmdType == PARSERENUM.CmdType.DELETE) {
			code = item.ClientId != null && a_Db.Dm.deleteEntry(item.ClientId) == 0 ? 200 : 500;
			type = CLIENTENUM.ResultType.DELETE_ON_CLIENT;
		} else {
			code = a_Db.Dm.replaceEntry(item);
			type = a_CmdType == PARSERENUM.CmdType.ADD ? CLIENTENUM.ResultType.ADD_ON_CLIENT
					: CLIENTENUM.ResultType.UPDATE_ON_CLIENT;
			if (item.ClientId != null && code != 213) {
				a_Db.Dm.itemStatus(a_CmdType, item.ClientId, item.ServerId, code);
			}
			if (code == 201 && item.ClientId != null && item.ServerId != null && a_Db.Dm.sendMapping()) {
				TMapItem map = new TMapItem();
				map.Source = sourceTarget(item.ClientId);
				map.Target = sourceTarget(item.ServerId);
				a_Db.MapItems.add(map);
			}
		}
		a_Status.Data = code;
		if (code != 213) {
			addResult(a_Db.Params, item.ClientId != null ? item.ClientId : item.ServerId, type, code);
		}

		TSyncInf inf = new TSyncInf();
		if (!item.Truncated) {
			a_Db.ReceivedItems++;
		}
		inf.SendedItem = a_Db.ReceivedItems;
		inf.ItemCount = a_Db.ToReceive;
		inf.Display = item.Display;
		inf.ItemId = item.ServerId;
		inf.Size = item.Size;
		if (item.Output != null) {
			inf.SendedSize = item.Output.currentSize;
		} else if (item.Data != null) {
			inf.SendedSize = item.Data.length;
		}
		event(CLIENTENUM.SyncState.RECEIVING_ITEMS, a_Db.Params.DbId, inf);

		if (item.Truncated && item.Output != null && item.Output.id == null) {
			item.Output.id = item.ServerId;
		}
		return item.Truncated ? item.Output : null;
	}

	/**
	 * Queue the status of a server command for the next message.
	 */
	private TStatus queueStatus(int a_CmdRef, String a_Cmd, int a_Code) {
		TStatus status = new TStatus();
		status.MsgRef = _serverMsgId;
		status.CmdRef = a_CmdRef;
		status.Cmd = a_Cmd;
		status.Data = a_Code;
		_statuses.add(status);
		return status;
	}

	// End of the session -----------------------------------------------------

	/**
	 * Close the databases, keep what a stopped session needs to resume, record the results.
	 */
	private void end(int a_Ret, long a_Start) {
		boolean suspend = _suspendedByServer || (_suspendedByClient && _saveSuspendInfos);
		BSuspendInfos suspendInfos = suspend ? new BSuspendInfos(_syncInfos.getContext(), _dbs.size()) : null;
		for (TDb db : _dbs) {
			if (!db.Opened) {
				continue;
			}
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = null;
				if (suspend) {
					out = new DataOutputStream(bytes);
					writeDatabase(out, db.Params);
				}
				// a database that went well keeps its state when another of the session failed
				int action = a_Ret == CLIENTENUM.RetCode.OK || suspend || (_completed && !db.Failed)
						? BDataManager.SAVE : BDataManager.NOTHING;
				db.Dm.close(action, db.Params.ItemsStatus, db.Params.FoldersStatus, out);
				if (suspend) {
					out.flush();
					suspendInfos.add(bytes.toByteArray());
				}
			} catch (IOException ex) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(ex);
				}
			}
		}
		for (BCmdsEngine engine : _engines) {
			engine.terminate();
			if (suspend && !engine.isTerminated()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					writeDatabase(new DataOutputStream(bytes), engine.getDataBaseParameters());
					suspendInfos.add(bytes.toByteArray());
				} catch (IOException ex) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(ex);
					}
				}
			}
		}
		if (suspend) {
			suspendInfos.save();
		}
		if (_connection != null) {
			_connection.close();
		}

		if (a_Ret == CLIENTENUM.RetCode.OK && !suspend) {
			_syncInfos.setFirstSync(false);
			if (_devInfSent) {
				connectorParam().resetDevInfExchange(_syncInfos.getContext());
			}
		}

		BLastSyncInfos last = _syncInfos.getLastSyncInfos();
		last.setLastSyncError(0);
		last.determineSyncResult();
		if (a_Ret != CLIENTENUM.RetCode.OK) {
			last.setLastSyncError(a_Ret);
		}
		long now = System.currentTimeMillis();
		last.setLastSyncDate(now);
		last.setLastSyncDuration((now - a_Start) / 1000);
		if (_connection != null) {
			last.setLastSyncSize(_connection.getSizeSent() + _connection.getSizeReceived());
		}
		last.save();
	}

	/**
	 * What resume() needs to open a database again: its id, task and uids.
	 */
	private static void writeDatabase(DataOutputStream a_Out, TDataBaseParameters a_Params) throws IOException {
		a_Out.writeInt(a_Params.DbId);
		a_Out.writeInt(a_Params.nSyncTask);
		int count = a_Params.Uids != null ? a_Params.Uids.length : 0;
		a_Out.writeInt(count);
		for (int i = 0; i < count; i++) {
			BSyncInfos.writeString(a_Out, a_Params.Uids[i].ServerUid);
			BSyncInfos.writeString(a_Out, a_Params.Uids[i].ClientUid);
		}
	}

	// Helpers ----------------------------------------------------------------

	private boolean needDevInf() {
		AppSyncConfig config = _syncInfos.getConfig();
		if (config != null && config.NO_DEVINF) {
			return false;
		}
		IConnectorParam param = connectorParam();
		param.updateExchangeDevInf(_syncInfos.getContext());
		if (param.needDevInfExchange()) {
			return true;
		}
		for (TDb db : _dbs) {
			if (db.Opened && !db.Failed && db.Dm.sendDevInf()) {
				return true;
			}
		}
		return false;
	}

	private IConnectorParam connectorParam() {
		return ConnectorParamFactory.getInstance(_syncInfos.getContext());
	}

	private TDevInf devInf() {
		TDevInf devInf = new TDevInf();
		IDevice device = DeviceFactory.getInstance();
		if (device != null) {
			devInf.Man = device.getManufacturer();
			devInf.Mod = device.getModel();
			devInf.OEM = device.getOEM();
			devInf.FwV = device.getSoftwareVersion();
		}
		AppSyncConfig config = _syncInfos.getConfig();
		devInf.SwV = config != null ? config.VERSION : null;
		devInf.DevId = _deviceId;
		devInf.DevTyp = "phone";
		devInf.UTC = true;
		devInf.SupportLargeObjs = true;
		devInf.SupportNumberOfChanges = true;
		ArrayList<TDataStore> stores = new ArrayList<TDataStore>();
		for (TDb db : _dbs) {
			TDataStore store = db.Opened ? db.Dm.getDataStore() : null;
			if (store != null) {
				stores.add(store);
			}
		}
		devInf.DataStores = stores.toArray(new TDataStore[stores.size()]);
		return devInf;
	}

	/**
	 * The database a server command is for: its target is the client's local name, its source
	 * the server's.
	 */
	private TDb matchDb(TSourceTarget a_Target, TSourceTarget a_Source) {
		for (TDb db : _dbs) {
			if ((a_Target != null && (equals(a_Target.LocUri, db.LocalName) || equals(a_Target.LocUri, db.RemoteUri)))
					|| (a_Source != null && equals(a_Source.LocUri, db.RemoteUri))) {
				return db;
			}
		}
		return _dbs.size() == 1 ? _dbs.get(0) : null;
	}

	private TDb findDb(int a_DbId) {
		for (TDb db : _dbs) {
			if (db.Params.DbId == a_DbId) {
				return db;
			}
		}
		return null;
	}

	private boolean hasOpenDb() {
		for (TDb db : _dbs) {
			if (db.Opened && !db.Failed) {
				return true;
			}
		}
		return false;
	}

	private int firstDbError() {
		for (TDb db : _dbs) {
			if (db.Params.LastError != 0) {
				return db.Params.LastError;
			}
		}
		return 0;
	}

	private static void addResult(TDataBaseParameters a_Params, String a_Id, int a_Type, int a_Error) {
		if (a_Id == null) {
			return;
		}
		if (a_Params.ItemsStatus == null) {
			a_Params.ItemsStatus = new HashMap();
		}
		TSyncResult result = new TSyncResult();
		result.Id = a_Id;
		result.Type = a_Type;
		result.nError = a_Error;
		a_Params.ItemsStatus.put(a_Id, result);
	}

	private void event(int a_State, int a_DbId, TSyncInf a_Inf) {
		if (_syncEvent != null) {
			_syncEvent.event(a_State, a_DbId, a_Inf);
		}
	}

	private String getDeviceIdOrNull() {
		try {
			return _syncInfos.getDeviceId();
		} catch (IOException ex) {
			return null;
		}
	}

	private static boolean isTask(int a_Task) {
		return a_Task == 2001 || a_Task == 2002 || a_Task == 2003;
	}

	/**
	 * @return true when the client sends its changes in this mode
	 */
	private static boolean clientSends(int a_Mode) {
		return !PARSERENUM.SyncMode.isImportMode(a_Mode);
	}

	private static TSourceTarget sourceTarget(String a_LocUri) {
		TSourceTarget st = new TSourceTarget();
		st.LocUri = a_LocUri;
		return st;
	}

	private static boolean equals(String a_First, String a_Second) {
		return a_First != null && a_First.equals(a_Second);
	}

	/**
	 * @return the result of a session ended by a SyncML status of the server
	 */
	private static int statusToRetCode(int a_Status) {
		switch (a_Status) {
		case 401:
		case 407:
			return CLIENTENUM.RetCode.BAD_AUTHENTICATION;
		case 402:
		case 405:
			return CLIENTENUM.RetCode.NOT_ALLOWED;
		case 403:
			return CLIENTENUM.RetCode.FORBIDDEN;
		case 404:
			return CLIENTENUM.RetCode.DATABASE_NOT_FOUND;
		case 412:
			return CLIENTENUM.RetCode.INFORMATION_MISSING;
		case 417:
		case 503:
			return CLIENTENUM.RetCode.SERVICE_UNAVAILABLE;
		case 420:
			return CLIENTENUM.RetCode.DATABASE_SERVER_FULL;
		case 601:
			return CLIENTENUM.RetCode.ROAMING_NOT_ALLOWED;
		default:
			return CLIENTENUM.RetCode.COMMAND_FAILED;
		}
	}

	/**
	 * @return the result of a session ended by an exception
	 */
	private static int toRetCode(SyncException a_Exception) {
		switch (a_Exception.getExceptionType()) {
		case SyncException.LOGIN_MISSING:
			return CLIENTENUM.RetCode.LOGIN_MISSING;
		case SyncException.PWD_MISSING:
			return CLIENTENUM.RetCode.PWD_MISSING;
		case SyncException.URL_MISSING:
			return CLIENTENUM.RetCode.URL_MISSING;
		case SyncException.DATABASE_OPEN_ERROR:
		case SyncException.DATABASE_NOT_FOUND:
			return CLIENTENUM.RetCode.DATABASE_NOT_FOUND;
		case SyncException.NO_RESPONSE:
			return CLIENTENUM.RetCode.NO_RESPONSE;
		case SyncException.DATABASE_FULL_ERROR:
			return CLIENTENUM.RetCode.DATABASE_CLIENT_FULL;
		case SyncException.CONNECTION_ERROR:
		case SyncException.CONNECTION_TIME_OUT:
		case SyncException.CONNECTION_NO_RETRY:
		case SyncException.HTTP_REDIRECT:
			return CLIENTENUM.RetCode.COMMUNICATION;
		case SyncException.UNAUTHORIZED:
			return CLIENTENUM.RetCode.BAD_AUTHENTICATION;
		case SyncException.FORBIDDEN:
			return CLIENTENUM.RetCode.FORBIDDEN;
		case SyncException.HTTP_CONNECTION_ERROR:
			return CLIENTENUM.RetCode.HTTP_COMMUNICATION;
		default:
			return CLIENTENUM.RetCode.INTERNAL;
		}
	}
}
