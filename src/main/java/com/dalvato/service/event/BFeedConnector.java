package com.dalvato.service.event;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * BFeedConnector class.
 */
public class BFeedConnector implements IDataConnector {
    /**
     * Connector parameters.
     */
    private TConnectorParameters _parameters;
    /**
     * Connector capabilities.
     */
    private TConnectorCapabilities _capabilities;
    /**
     * Id list.
     */
    private List<TSyncId> _ids;
    /**
     * Iterator on client ids.
     */
    private Iterator<TSyncId> _idsEnum;
    /**
     * Data base id.
     */
    private int _DbId;

    /**
     * Created in init(); getEntry() uses it for phone number lookups.
     */
    private ContactAccess _contactAccess;
    /**
     * Client database name.
     */
    private String _clientDbName;

    /**
     * Counts createListIds() calls within a pair; it is only ever 0 or 1 between calls.
     */
    private int _listIdCount;


    /**
     * BFeedConnector constructor.
     */
    public BFeedConnector() {
        _capabilities = new TConnectorCapabilities();
        _capabilities.UseHashCode = false;
        // Mapping is enabled; the ids this connector returns from addEntry() are local row ids.
        _capabilities.UseMapping = true;
        _capabilities.UseSoftDelete = false;
        _capabilities.IsHierarchical = false;
        _capabilities.OneItemPerPackage = false;
        _capabilities.SupportTruncatedItem = false;
        _capabilities.FolderContentType = null;
        _capabilities.ContentType = "application/dalvato-feed+wbxml";
    }

    /**
     * Init the connector.
     *
     * @param a_Param connector parameters
     * @param a_DbId class id for database storage
     * @param a_StrXMLParam additional parameters from xml connector
     *            configuration
     * @param a_AdditionalParam others parameters
     * @throws IOException
     *             thrown if error
     */
     @Override
    public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam, Object a_AdditionalParam) throws IOException {
        // DbName from the XML configuration wins. A missing or empty value falls back to the
        // default name for this database id.
        _DbId = a_DbId;
        String strDbName = (String) a_StrXMLParam.get("DbName");
        if (!TextUtils.isEmpty(strDbName)) {
            _clientDbName = strDbName;
        } else {
            _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_DbId);
        }
    }

    @Override
    public boolean useNatifSyncAdapter() {
      return false;
    }

    /**
     * Gets capabilities.
     *
     * @return TConnectorCapabilities
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getCapabilities()
     */
    @Override
    public final TConnectorCapabilities getCapabilities() {
        return _capabilities;
    }

    /**
     * Init the connector.
     * @param a_Parameters parameters
     * @param a_DataInput not used
     * @throws SyncException if error
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#init(java.util.HashMap,java.io.DataInputStream)
     */
    @Override
    public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException {
      // The "UI" entry must hold TConnectorParameters whose mContext is a Context. Every query in
      // this class casts it.
      _parameters = (TConnectorParameters) a_Parameters.get("UI");
      _contactAccess = ContactAccessFactory.create((Context) _parameters.mContext);
    }

    /**
     * Terminate connector.
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#terminate()
     */
    @Override
    public void terminate() {
        // Nothing to do
    }

    /**
     * After init the data store.
     * @param a_SyncMode sync mode
     * @return '<code>true</code>' if slow sync, else '<code>false</code>'
     * @throws SyncException thrown if error
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#open(int)
     */
    @Override
    public boolean open(int a_SyncMode) throws SyncException {
        return PARSERENUM.SyncMode.isSlowMode(a_SyncMode);
    }

    /**
     * After sync operations this method is called before close.
     * <p>Nothing to do.</p>
     * @param a_DataOutput not used.
     * @throws SyncException if error.
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#close(java.io.DataOutputStream)
     */
    @Override
    public void close(DataOutputStream a_DataOutput) throws SyncException {

    }

    /**
     * Request the data store.
     * @return data store
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getDataStore()
     */
    @Override
    public TDataStore getDataStore() {
        TDataStore datastore = new TDataStore();
        datastore.SourceRef = _clientDbName;
        datastore.EncodingPref = new TEncodingInf();
        datastore.EncodingPref.ContentType = "application/dalvato-feed+wbxml";
        datastore.EncodingPref.Version = "1.0";
        // Decoding shares the same TEncodingInf object as encoding, so a change to one changes the
        // other.
        datastore.DecodingPref = datastore.EncodingPref;
        datastore.SyncModes = new int[] {200, 205};
        datastore.SupportHierarchicalSync = false;
        datastore.MaxGuidSize = 0;
        datastore.Memory = null;
        return datastore;
    }

    /**
     * Sets data store.
     * @param a_DataStore not used
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#setDataStore(com.dalvato.sync.client.engine.parser.TDataStore)
     */
    @Override
    public void setDataStore(TDataStore a_DataStore) {
    }

    /**
     * Load all the ids of the database table.
     * @return list of id
     */
    private List<TSyncId> loadIds() {
        // Only rows with _type up to 100 are listed. getCount() uses the same filter, so the count
        // matches the ids handed out.
        String[] projection = {
                "_id", "_modified"
        };
        Cursor cursor = ((Context) _parameters.mContext).getContentResolver().query(
                Event.CONTENT_URI,
                projection,
                "_type<=100", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                List<TSyncId> list = new ArrayList<TSyncId>(cursor.getCount());
                do {
                    // Each id is the row id as a decimal string, with _modified as its timestamp.
                    // getEntry(), replaceEntry() and deleteEntry() append or parse it back as the
                    // row id.
                    list.add(new TSyncId(Long.toString(cursor.getLong(0)), cursor.getLong(1), null));
                }
                while (cursor.moveToNext());
                cursor.close();
                return list;
            }
            cursor.close();
        }
        // Returns null rather than an empty list when no row matches or the cursor is null.
        return null;
    }

    /**
     * Create the list of client ids.
     * @param a_SlowSync not used
     * @param a_Refresh not used
     * @param a_LastSync not used
     * @throws SyncException if error
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#createListIds(boolean,
     *      boolean, long)
     */
    @Override
    public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync) throws SyncException {
        // The table is read only on the first of each pair of calls. The second call reuses that
        // list and restarts its iterator, then the list and counter reset. Example: call 1 loads
        // and counts 1; call 2 reuses the list and resets to 0; call 3 loads again.
        if (_listIdCount == 0) {
            _ids = loadIds();
        }
        if (_ids != null && _ids.size() > 0) {
            _idsEnum = _ids.iterator();
        }
        _listIdCount ++;
        if (_listIdCount == 2) {
            _ids = null;
            _listIdCount = 0;
        }
    }

    /**
     * Tests if there is more folder ids. Folder not used in this connecetor.
     * @return always '<code>false</code>'
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasNextFolderId()
     */
    @Override
    public boolean hasNextFolderId() {
        return false;
    }

    /**
     * Get the next folder id. Folder not used in this connecetor.
     * @return allways '<code>null</code>'
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextFolderId()
     */
    @Override
    public TSyncId nextFolderId() {
        return null;
    }

    /**
     * Tests if there is more ids.
     * @return "true" if there is more ids.
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasNextId()
     */
    @Override
    public boolean hasNextId() {
        // Returns false before any list has been built, while _idsEnum is still null.
        return _idsEnum == null ? false : _idsEnum.hasNext();
    }

    /**
     * Get next sync ids.
     * @param a_ExitOnError not used
     * @return next sync ids
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextSyncId(boolean)
     */
    @Override
    public TSyncId nextSyncId(boolean a_ExitOnError) {
        if (!hasNextId()) return null;
        return _idsEnum.next();
    }

    /**
     * Get next id.
     * @return next id
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextId()
     */
    @Override
    public String nextId() {
        // Ids are handed out only through nextSyncId(); this always returns null.
        return null;
    }

    /**
     * Replace entry.
     * @param a_Id target id
     * @param a_Entry entry to replace
     * @return always 0
     * @throws SyncException thrown if error
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#replaceEntry(com.dalvato.sync.client.engine.engineclient.TSyncId,
     *      com.dalvato.sync.client.engine.engineclient.TSyncItem)
     */
    @Override
    public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
    	// Only the feed content type is accepted. Anything else, including a missing type, fails
    	// with code 9 before parsing.
    	if (a_Entry.EncodingType == null || 
    			!a_Entry.EncodingType.equals("application/dalvato-feed+wbxml")) {
    		throw new SyncException(9);
    	}
        TEvent feed = new TEvent();
        IEventConnector iIEventConnector = getIEventConnector();
        BFeedObjectParser parser = new BFeedObjectParser(feed);
        parser.parse(a_Entry.Data);
        parser.close();
        // Type 100 must name a contact by GUID or carry an msisdn.
        if (feed.Type == 100 && feed.ContactGUID <= 0 && TextUtils.isEmpty(feed.Msisdn)) {
        	throw new SyncException(9);
        }
        // The GUID is turned into a local contact only when a subclass supplies an
        // IEventConnector.
        if (feed.ContactGUID > 0 && iIEventConnector != null) {
        	feed.setContactHandle(iIEventConnector.getContactHandle(
        			(Context) _parameters.mContext, feed.ContactGUID, _contactAccess));
        }
        feed.serviceToInt();
        // ClientId is used as the row id in the path, and it is parsed as a long once a row is
        // updated.
        int result = ((Context) _parameters.mContext).getContentResolver().update(
                Uri.withAppendedPath(Event.CONTENT_URI, a_Entry.ClientId), feed.toValues(), null, null);
        // When no row is updated the hook is skipped, but 0 is returned either way.
        if (result != 0) {
        	feed.Id = Long.parseLong(a_Entry.ClientId);
        	if (iIEventConnector != null) {
        		iIEventConnector.onUpdateEntry((Context) _parameters.mContext, feed);
        	}
        }
        return 0;
    }

    /**
     * Returns null here. Contact lookup, GUID mapping and the insert and update hooks are all
     * skipped unless a subclass overrides this method.
     */
    public IEventConnector getIEventConnector(){
        return null;
    }
    /**
     * Columns loaded by getEntry(); subclasses can override the projection.
     */
    public String[] getProjectionSync(){
        return TEvent.PROJECTION_SYNC;
    }
    /**
     * Add entry.
     * @param a_ParentId not used
     * @param a_Entry entry to add
     * @return the id of the added entry, or '<code>null</code>' if not added
     * @throws SyncException thrown if error
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#addEntry(com.dalvato.sync.client.engine.engineclient.TSyncId,
     *      com.dalvato.sync.client.engine.engineclient.TSyncItem)
     */
    @Override
    public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
      if (a_Entry.EncodingType == null || 
        			!a_Entry.EncodingType.equals("application/dalvato-feed+wbxml")) {
        		throw new SyncException(9);
        }
      	TEvent feed = new TEvent();
      	IEventConnector iIEventConnector = getIEventConnector();
      	BFeedObjectParser parser = new BFeedObjectParser(feed);
      	parser.parse(a_Entry.Data);
      	parser.close();
      	if (AppConfig.DEBUG) Log.i("PHONEBACKUP", "BFeedConnector--------------ADD ENTRY-------------------");
      	if (AppConfig.DEBUG) Log.i("PHONEBACKUP", "BFeedConnectoraddEntry type:"+feed.Type);
    	if (AppConfig.DEBUG) Log.i("PHONEBACKUP", "BFeedConnectoraddEntry Msisdn:"+feed.Msisdn);
    	if (AppConfig.DEBUG) Log.i("PHONEBACKUP", "BFeedConnectoraddEntry GUID:"+feed.ContactGUID);
      	// The same rule as in replaceEntry(), checked before any contact is resolved.
      	if (feed.Type == 100 && feed.ContactGUID <= 0 && TextUtils.isEmpty(feed.Msisdn)) {
          	throw new SyncException(9);
        }
    	if (AppConfig.DEBUG) Log.i("PHONEBACKUP", "BFeedConnectorContactGUID:"+feed.ContactGUID);
        if (feed.ContactGUID > 0 && iIEventConnector != null) {
        	if (AppConfig.DEBUG) Log.i("PHONEBACKUP", "BFeedConnectorfeed.ContactGUID > 0 && iIEventConnector != null");
        	feed.setContactHandle(iIEventConnector.getContactHandle(
        			(Context) _parameters.mContext, feed.ContactGUID, _contactAccess));
        	if (AppConfig.DEBUG) Log.i("PHONEBACKUP", "BFeedConnectorfeed.ContactId:"+feed.ContactId);
        }
        // A GUID alone passes the first check. Here type 100 also needs a contact id set from that
        // GUID, unless an msisdn is present.
        if (feed.Type == 100 && feed.ContactId <= 0 && TextUtils.isEmpty(feed.Msisdn)) {
        	throw new SyncException(9);
        }
        // synced incoming calls are marked read; for outgoing calls and SMS the creation date is the begin date
        if (feed.Type == 1) {
        	feed.Status = 1;
        } else if (feed.Type == 3 | feed.Type == 100) {
        	// A Begin of zero or less keeps the parsed Created value. getEntry() applies the
        	// reverse fallback.
        	if (feed.Begin > 0) {
        		feed.Created = feed.Begin;
        	}
        }
        if (AppConfig.DEBUG) Log.i("PHONEBACKUP", "BFeedConnectorfeed.Status:"+feed.Status);
        feed.serviceToInt();
        // Inserted without the appendNotification URI that newEvent() uses.
        Uri result = ((Context) _parameters.mContext).getContentResolver().insert(Event.CONTENT_URI, feed.toValues());
        if (AppConfig.DEBUG) Log.i("PHONEBACKUP", "BFeedConnectorresult:"+result);
        if (AppConfig.DEBUG) Log.i("PHONEBACKUP", "BFeedConnector--------------END ADD ENTRY-------------------");
        if (result != null) {
        	// The new row id, taken from the last URI segment, becomes the client id returned for
        	// mapping.
        	feed.Id = Long.parseLong(result.getLastPathSegment());
            if (iIEventConnector != null) {
                iIEventConnector.onInsertEntry((Context) _parameters.mContext, feed);
            }
            return new TSyncId(result.getLastPathSegment(), null);
        }
        // null tells the engine the item was not added.
        return null;
    }

    /**
     * Delete entry.
     * @param a_Id id to delete
     * @throws SyncException thrown if error
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#deleteEntry(com.dalvato.sync.client.engine.engineclient.TSyncId)
     */
    @Override
    public void deleteEntry(TSyncId a_Id) throws SyncException {
        // Deleting nothing fails with code 11, the same code getEntry() uses for a row it cannot
        // load.
        int size = ((Context) _parameters.mContext).getContentResolver().delete(
                Uri.withAppendedPath(Event.CONTENT_URI, a_Id.getId()), null, null);
        if (size <= 0) {
        	throw new SyncException(11);
        }
    }

    /**
     * Move item. Not implemented.
     * @param a_Id not used
     * @param a_ParentId not used
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#moveEntry(com.dalvato.sync.client.engine.engineclient.TSyncId,
     *      com.dalvato.sync.client.engine.engineclient.TSyncId)
     */
    @Override
    public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {
        // Nothing to do

    }

    /**
     * Get entry. Not implemented.
     * @param a_Ids not used
     * @param a_SizeMax not used
     * @return always '<code>null</code>'
     * @throws SyncException thrown if error
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getEntry(java.lang.String[],
     *      int)
     */
    @Override
    public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
        return null;
    }

    /**
     * Get feed entry with a specified id.
     * @param a_Id the id of the entry
     * @param a_SizeMax not used
     * @param a_Partial not used
     * @return the entry
     * @throws SyncException thrown if error
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getEntry(com.dalvato.sync.client.engine.engineclient.TSyncId,
     *      int, boolean)
     */
    @Override
    public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
        // A null id returns null instead of throwing.
        if (a_Id == null) {
            if (AppConfig.DEBUG) BSyncDBLogger.debug("bad id");
            return null;
        }
        TEvent item = new TEvent();
        IEventConnector iIEventConnector = getIEventConnector();
        if (!item.load((Context) _parameters.mContext, getProjectionSync(), a_Id.getId())) {
        	throw new SyncException(11);
        }
        // Events stored without a raw contact are linked lazily. The msisdn is looked up, and any
        // match is written back to the row, so later reads skip the lookup.
        if (item.RawContactId <= 0 && !TextUtils.isEmpty(item.Msisdn) && iIEventConnector != null) {
        	ContactHandle contactHandle = _contactAccess.getContactHandleWithPhoneNumber(item.Msisdn);
        	if (contactHandle.RawContactId > 0) {
        		item.RawContactId = contactHandle.RawContactId;
        		TEvent.updateContactIds((Context) _parameters.mContext, Long.parseLong(a_Id.getId()), contactHandle);
        	}
        }
        if (item.RawContactId > 0 &&  iIEventConnector != null) {
        	// A GUID is sent only for events tied to a raw contact, and only when a subclass
        	// supplies an IEventConnector.
        	item.ContactGUID = iIEventConnector.getContactGUID((Context) _parameters.mContext, item.RawContactId);
        }
        // Items always go out with a begin date, falling back to the creation date.
        if (item.Begin <= 0) {
        	item.Begin = item.Created;
        }
        BFeedObjectEncoder encoder = new BFeedObjectEncoder(item);
        TSyncItem syncItem = new TSyncItem();
        syncItem.EncodingType = "application/dalvato-feed+wbxml";
        syncItem.ClientId = a_Id.getId();
        syncItem.Data = encoder.encode(true);
        return syncItem;
    }

    /**
     * Tests if there is more data to send in case of iteration.
     * @return '<code>false</code>' in this implementation
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasMoreData()
     */
    @Override
    public boolean hasMoreData() {
        return false;
    }

    /**
     * Item status. <p>Nothing to do.</p>
     * @param a_Id not used.
     * @param a_nError not used.
     */
    public void itemStatus(TSyncId a_Id, int a_nError) {

    }
    
    @Override
    public void itemStatus(TSyncId id, String serverId, int error) {
    	
    }

    /**
     * Get the filter. Not implemented.
     * @return always '<code>null</code>'
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getFilterRecord()
     */
    @Override
    public String getFilterRecord() {
        return null;
    }

    /**
     * Get filters fields. Not implemented.
     * @return always '<code>null</code>'
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getFilterFields()
     */
    @Override
    public TProperty[] getFilterFields() {
        return null;
    }

    /**
     * Sends device informations. Not implemented.
     * @return always '<code>false</code>'
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#sendDevInf()
     */
    @Override
    public boolean sendDevInf() {
        return false;
    }

    /**
     * Get parameters. Not implemented.
     * @return always '<code>null</code>'
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getParameters()
     */
    @Override
    public String getParameters() {
        return null;
    }

    /**
     * Gets the number of event in the store.
     * @return item count
     */
    @Override
    public int getCount() {
        // Uses the same _type<=100 filter as loadIds(), so the count matches the listed ids. A
        // null cursor counts as 0.
        int count = 0;
        Cursor cursor = ((Context) _parameters.mContext).getContentResolver().query(
                Event.CONTENT_URI,
                new String[] {
                        "_id"
                },
                "_type<=100", null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Get the name of a connector.
     * @return the client database name
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getLocalName()
     */
    @Override
    public String getLocalName() {
        return _clientDbName;
    }

    /**
     * Delete entry.
     * @param a_Id id to delete
     * @throws SyncException thrown if error
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#deleteEntry(String)
     */
    @Override
    public void deleteEntry(String a_Id) throws SyncException {
        // Same rule as the TSyncId overload: zero rows deleted throws code 11.
        int size = ((Context) _parameters.mContext).getContentResolver().delete(
                Uri.withAppendedPath(Event.CONTENT_URI, a_Id), null, null);
        if (size <= 0) {
        	throw new SyncException(11);
        }
        if (AppConfig.DEBUG) BSyncDBLogger.debug("BFeedConnector, deleteEntry, id = " + a_Id);
    }
}
