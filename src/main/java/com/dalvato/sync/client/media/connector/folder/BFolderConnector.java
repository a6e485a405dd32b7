/*
 * Syncs album folders between the sync engine and the Albums table of the media content provider.
 * init must run first: it stores the TFolderParameters holding the Android Context, folder type
 * and filters. open, createListIds, setFolder, deleteEntry and getFilterRecord all read that
 * object. initConnector then fixes the database name that getDataStore and getLocalName report.
 * Incoming folder items go through addEntry or replaceEntry into setFolder, which decodes the
 * payload with BFolderObjectEncoder and inserts or updates a row, while deletes address rows by
 * id. A slow sync or refresh empties the table and sets mCleaned, which stops createListIds from
 * later collecting the existing row ids.
 */
package com.dalvato.sync.client.media.connector.folder;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.encoder.folder.BFolderObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TFilterCapabilities;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TSyncCapabilities;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Connector for albums.
 */
public class BFolderConnector implements IDataConnector {

    /** The columns to retrieve. */
    private static String[] LIST_ID_PROJECTION = new String[] {
            "_id"
    };

    /** The column index of the id. */
    private static final int ID_COLUMN_INDEX = 0;

    /** The database id. */
    private int _dbId;

    /** The database name. */
    private String _clientDbName;

    /** The number of items to send. */
    private int _listIdCount;

    /** The connector's capabilities. */
    private TConnectorCapabilities _capabilities;

    /** The filtering parameters. */
    private TFolderParameters _parameters;

    /** The ids. */
    private ArrayList<TSyncId> _ids;

    /** The iterator over the ids. */
    private Iterator<TSyncId> _idsEnum;
    
    /**
     * True once this connector has emptied the Albums table, either in open for a slow mode or in
     * createListIds for a slow or refresh sync. Nothing in this class sets it back to false, so
     * later createListIds calls on the same instance skip the id query.
     */
    private boolean mCleaned;

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#init(java.util.HashMap, java.io.DataInputStream)
     */
    @Override
    public void init(HashMap a_Parameters, DataInputStream dataInput) throws SyncException {
        // The "UI" entry must be a TFolderParameters, otherwise the cast throws
        // ClassCastException. Every method that touches the provider reads Context and FolderType
        // from this object, so init has to run before open, createListIds, setFolder and
        // deleteEntry.
        _parameters = (TFolderParameters) a_Parameters.get("UI");
        _capabilities = new TConnectorCapabilities();
        // These flags describe a flat store of whole items, several per package, identified by
        // hash code rather than by a mapping table. This matches hasNextFolderId returning false
        // and hasMoreData never reporting a partial item.
        _capabilities.UseHashCode = true;
        _capabilities.UseMapping = false;
        _capabilities.UseSoftDelete = false;
        _capabilities.IsHierarchical = false;
        _capabilities.SupportTruncatedItem = false;
        _capabilities.OneItemPerPackage = false;
        _capabilities.FolderContentType = null;
        // The same content type string appears in getDataStore, getSyncFolderCapabilities and
        // setFolder. setFolder rejects any item whose EncodingType differs, so changing one copy
        // without the others makes every add or replace fail with SyncException(9).
        _capabilities.ContentType = "application/vnd.omads-folder+wbxml";
    }

    /**
     * Initializes the connector.
     * @param a_Param The context.
     * @param a_DbId The client Id.
     * @param a_StrXMLParam The XML configuration parameters.
     * @param a_AdditionalParam Additionnal parameters.
     * @throws IOException In case of an IO error.
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#initConnector(java.lang.Object, int, java.util.Map, java.lang.Object)
     */
    @Override
    public void initConnector(Object a_Param,
            int a_DbId,
            Map a_StrXMLParam,
            Object a_AdditionalParam) throws IOException {
        // a_Param and a_AdditionalParam are not used. A non-empty "DbName" from the configuration
        // map wins. A missing (null) or empty value falls back to the factory default for this
        // database id.
        _dbId = a_DbId;
        String strDbName = (String) a_StrXMLParam.get("DbName");

        if (!TextUtils.isEmpty(strDbName)) {
            _clientDbName = strDbName;
        } else {
            _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_dbId);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#useNatifSyncAdapter()
     */
    @Override
    public boolean useNatifSyncAdapter() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getCapabilities()
     */
    @Override
    public final TConnectorCapabilities getCapabilities() {
        // Returns the object built in init, so this is null if init has not run.
        return _capabilities;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#open(int)
     */
    @Override
    public boolean open(int a_SyncMode) throws SyncException {
        // open reports false in every mode; the slow-mode branch is there only for its side
        // effect.
        boolean lIsOpen = false;

        // A slow mode deletes every Albums row with no selection, so albums of every _type are
        // removed, not just those of the configured FolderType. mCleaned is then set so
        // createListIds does not re-read the now empty table.
        if (PARSERENUM.SyncMode.isSlowMode(a_SyncMode)) {
            // clean the data base
            Context voxContext = (Context) _parameters.Context;
            ContentResolver cr = voxContext.getContentResolver();
            cr.delete(MediaTables.Albums.CONTENT_URI, null, null);
            mCleaned = true;
        }
        return lIsOpen;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#close(java.io.DataOutputStream)
     */
    @Override
    public void close(DataOutputStream a_DataOutput) throws SyncException {

    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#terminate()
     */
    @Override
    public void terminate() {

    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getDataStore()
     */
    @Override
    public TDataStore getDataStore() {
        // SourceRef comes from initConnector, so this must be called after it or the name is null.
        // The filter type declared here is the one whose record getFilterRecord builds.
        TDataStore datastore = new TDataStore();

        datastore.SourceRef = _clientDbName;
        datastore.EncodingPref = new TEncodingInf();
        datastore.EncodingPref.ContentType = "application/vnd.omads-folder+wbxml";
        datastore.EncodingPref.Version = "1.2";
        // Decoding preferences share the very same TEncodingInf instance as encoding preferences,
        // so a change to one is seen through the other.
        datastore.DecodingPref = datastore.EncodingPref;
        datastore.FilterRx = new TEncodingInf();
        datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
        datastore.FilterRx.Version = "1.0"; //$NON-NLS-1$
        datastore.FilterCapabilities = new TFilterCapabilities();
        datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
        datastore.FilterCapabilities.Version = "1.0"; //$NON-NLS-1$
        datastore.SyncModes = new int[] {205};
        datastore.SyncCapabilities = new TSyncCapabilities[] {getSyncFolderCapabilities()};
        datastore.SupportHierarchicalSync = false;
        datastore.MaxGuidSize = 0;
        datastore.Memory = null;

        return datastore;
    }

    /**
     * Gets the sync folder capabilities.
     * @return the folder sync capabilities
     */
    private TSyncCapabilities getSyncFolderCapabilities() {
        // Advertises the three folder properties that setFolder later reads from each decoded item
        // through getName, getUid and getCount.
        TSyncCapabilities syncCapabilities = new TSyncCapabilities();
        syncCapabilities.ContentType = "application/vnd.omads-folder+wbxml";
        syncCapabilities.Version = "1.2";

        final int itemCount = 3;
        syncCapabilities.Properties = new TProperty[itemCount];
        syncCapabilities.Properties[0] = new TProperty();
        syncCapabilities.Properties[0].Name = "name";
        syncCapabilities.Properties[1] = new TProperty();
        syncCapabilities.Properties[1].Name = "uid";
        syncCapabilities.Properties[2] = new TProperty();
        syncCapabilities.Properties[2].Name = "count";

        return syncCapabilities;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#setDataStore(com.dalvato.sync.client.engine.parser.TDataStore)
     */
    @Override
    public void setDataStore(TDataStore a_DataStore) {

    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#createListIds(boolean, boolean, long)
     */
    @Override
    public void createListIds(boolean slowSync, boolean a_Refresh, long lastSync) throws SyncException {
        // The slow or refresh branch repeats the wipe done in open and collects no ids. The other
        // branch runs only when no wipe happened yet, and lists the ids of albums of the
        // configured type.
        if (_listIdCount == 0) {
            if (slowSync || a_Refresh) {
                // Clean the data base
                Context voxContext = (Context) _parameters.Context;
                ContentResolver cr = voxContext.getContentResolver();
                cr.delete(MediaTables.Albums.CONTENT_URI, null, null);
                mCleaned = true;
            } else if (!mCleaned){
                // Prepare selection criteria
                String selectionCriteria = null;
                // The selection uses the same _type values that setFolder writes: 4 for
                // TYPE_MUSIC, 1 for TYPE_PHOTO_VIDEO, plus 2 on read. Any other FolderType, for
                // example TYPE_NONE or 3, leaves the selection null, so the query returns every
                // album.
                if (_parameters.FolderType == TFolderParameters.TYPE_MUSIC) {
                    selectionCriteria = "_type=4";
                } else if (_parameters.FolderType == TFolderParameters.TYPE_PHOTO_VIDEO) {
                    selectionCriteria = "_type=1 OR _type=2";
                }

                // Get all the managed Ids
                Context voxContext = (Context) _parameters.Context;
                ContentResolver cr = voxContext.getContentResolver();
                // Only _id is projected, which is why ID_COLUMN_INDEX is 0.
                Cursor nIdCsr = cr.query(
                        MediaTables.Albums.CONTENT_URI, LIST_ID_PROJECTION,
                        selectionCriteria, null, null);

                // A null cursor leaves _ids as it was, either null or the list from an earlier
                // call.
                if (nIdCsr != null) {
                    _ids = new ArrayList<TSyncId>(nIdCsr.getCount());
                    // Create the list of ids

                    while (nIdCsr.moveToNext()) {
                        long id = nIdCsr.getLong(ID_COLUMN_INDEX);
                        // Each row id becomes its decimal string with both numeric fields zero.
                        // For example, row 42 gives a TSyncId with id "42".
                        TSyncId syncId = new TSyncId(Long.toString(id), 0L, 0L);
                        _ids.add(syncId);
                    }

                    // The cursor is closed only after all rows have been read into _ids.
                    nIdCsr.close();
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasNextFolderId()
     */
    @Override
    public boolean hasNextFolderId() {
        // No folder ids are ever offered, consistent with IsHierarchical being false.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextFolderId()
     */
    @Override
    public TSyncId nextFolderId() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasNextId()
     */
    @Override
    public boolean hasNextId() {
        // Returns false until _idsEnum has been assigned, so hasNextId and nextSyncId never
        // dereference null.
        return (_idsEnum == null) ? false : _idsEnum.hasNext();
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextSyncId(boolean)
     */
    @Override
    public TSyncId nextSyncId(boolean a_ExitOnError) {
        // Returns null instead of throwing when no ids remain; a_ExitOnError has no effect.
        if (!hasNextId()) {
            return null;
        } else {
            return _idsEnum.next();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String nextId() {
        return null;
    }

    public void closeListeIds() {

    }

    public void disableCache() {

    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#replaceEntry(com.dalvato.sync.client.engine.engineclient.TSyncId, com.dalvato.sync.client.engine.engineclient.TSyncItem)
     */
    @Override
    public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
        // The row to update is taken from a_Entry.ClientId, not from a_Id. The return value is
        // always 0.
        setFolder(a_Entry, true);

        return 0L;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#addEntry(com.dalvato.sync.client.engine.engineclient.TSyncId, com.dalvato.sync.client.engine.engineclient.TSyncItem)
     */
    @Override
    public TSyncId addEntry(TSyncId a_ParentId,
            TSyncItem a_Entry) throws SyncException {
        // setFolder writes the new row id into a_Entry.ClientId, and that id is what the returned
        // TSyncId carries. a_ParentId is ignored because the store is flat.
        setFolder(a_Entry, false);
        TSyncId id = new TSyncId(a_Entry.ClientId, null, 0L, false, true);
        return id;
    }

    /**
     * Adds/modify a folder.
     * @param a_Entry The folder.
     * @param a_Update True if it is an update else false for insert.
     * @throws SyncException If something goes wrong.
     */
    protected void setFolder(TSyncItem a_Entry, boolean a_Update) throws SyncException {
        // A null EncodingType or any other content type goes straight to the final else and throws
        // SyncException(9) without decoding.
        if (a_Entry.EncodingType != null && a_Entry.EncodingType.equals("application/vnd.omads-folder+wbxml")) {
            BFolderObjectEncoder folder = new BFolderObjectEncoder();
            folder.decode(a_Entry.Data);
            String name = folder.getName();
            String uid = folder.getUid();
            int count = folder.getCount();

            // Name and uid are required, but count is stored as decoded without a check.
            if (name == null || uid == null) {
                if (BSyncDBLogger.isInDebugMode()) {
                    BSyncDBLogger.error("Invalid item" + " - name = " + name + " - uid = " + uid);
                }
                throw new SyncException(9);
            }

            try {
                Context voxContext = (Context) _parameters.Context;

                // Decoded count maps to _files_count, uid to _guid and name to _name. For other
                // FolderType values _type is left unset, so such rows match neither the music nor
                // the photo/video selection in createListIds.
                ContentValues values = new ContentValues(3);
                values.put("_files_count", Integer.valueOf(count));
                values.put("_guid", uid);
                values.put("_name", name);

                if (_parameters.FolderType == TFolderParameters.TYPE_MUSIC) {
                    values.put("_type", Integer.valueOf(4));
                } else if (_parameters.FolderType == TFolderParameters.TYPE_PHOTO_VIDEO) {
                    values.put("_type", Integer.valueOf(1));
                }

                if (a_Update) {
                    ContentResolver cr = voxContext.getContentResolver();
                    // ClientId must parse as a decimal long. A null or non-numeric value throws
                    // NumberFormatException, which the generic catch below turns into
                    // SyncException(9). The parsed id is appended as the last path segment of the
                    // Albums URI.
                    long id = Long.valueOf(a_Entry.ClientId).longValue();
                    Uri uri = ContentUris.withAppendedId(MediaTables.Albums.CONTENT_URI, id);
                    cr.update(uri, values, null, null);
                } else {
                    ContentResolver cr = voxContext.getContentResolver();
                    // The provider returns the URI of the new row, and its last segment becomes
                    // the item's ClientId, for example a URI ending in "/17" gives "17". A null
                    // URI throws NullPointerException, which is reported as SyncException(9).
                    Uri uri = cr.insert(MediaTables.Albums.CONTENT_URI, values);
                    a_Entry.ClientId = uri.getLastPathSegment();
                }

                // The engine gets the album name for display and sees the item as a plain entry
                // rather than a folder.
                a_Entry.Display = name;

                a_Entry.Folder = false;
            } catch (SecurityException exp) {
                if (BSyncDBLogger.isInDebugMode()) {
                    BSyncDBLogger.error(exp);
                }
                throw new SyncException(1);
            } catch (Exception exp) {
                if (BSyncDBLogger.isInDebugMode()) {
                    BSyncDBLogger.error(exp);
                }
                throw new SyncException(9);
            }
        } else {
            throw new SyncException(9);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#deleteEntry(com.dalvato.sync.client.engine.engineclient.TSyncId)
     */
    @Override
    public void deleteEntry(TSyncId a_Id) throws SyncException {
        // Delegates with the id string, so both overloads share the same error mapping.
        deleteEntry(a_Id.getId());
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#deleteEntry(java.lang.String)
     */
    @Override
    public void deleteEntry(String a_Id) throws SyncException {
        try {

            Context voxContext = (Context) _parameters.Context;
            ContentResolver cr = voxContext.getContentResolver();
            // Unlike the update path, the id is appended as given without parsing it as a number.
            // Any exception from the provider is mapped to SyncException(9).
            Uri uri = Uri.withAppendedPath(MediaTables.Albums.CONTENT_URI, a_Id);
            cr.delete(uri, null, null);

        } catch (Exception exp) {
            if (BSyncDBLogger.isInDebugMode()) {
                BSyncDBLogger.error(exp);
            }
            throw new SyncException(9);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#moveEntry(com.dalvato.sync.client.engine.engineclient.TSyncId, com.dalvato.sync.client.engine.engineclient.TSyncId)
     */
    @Override
    public void moveEntry(TSyncId a_Id,
            TSyncId a_ParentId) throws SyncException {

    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getEntry(com.dalvato.sync.client.engine.engineclient.TSyncId, int, boolean)
     */
    @Override
    public TSyncItem getEntry(TSyncId a_Id,
            int a_SizeMax,
            boolean a_Partial) throws SyncException {
        // No item content is built for a given id; the method always returns null.
        return null;
    }

    @Override
    public boolean hasMoreData() {
        // Always false, matching SupportTruncatedItem being false, so no item continues over
        // several messages.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void itemStatus(TSyncId a_Id, int a_nError) {

    }

    /**
     * Gets the database name.
     * @return The database name.
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getLocalName()
     */
    @Override
    public String getLocalName() {
        // Same value as SourceRef in getDataStore, set by initConnector.
        return _clientDbName;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getFilterRecord()
     */
    @Override
    public String getFilterRecord() {
        // Builds the syncml:filtertype-cgi record declared in getDataStore. SizeMax 500000 with
        // Extensions {"mp3","ogg"} gives "size&LT;500000&AND;EXT&EQ;mp3,ogg". SizeMax 0 with no
        // extensions gives an empty string.
        StringBuffer temp = new StringBuffer();
        // A SizeMax of zero or below adds no size clause.
        if (_parameters.SizeMax > 0L) {
            temp.append("size&LT;").append(Long.toString(_parameters.SizeMax));
        }
        if (_parameters.Extensions != null && _parameters.Extensions.length > 0) {
            // "&AND;" is only added after a size clause. Extensions alone give a record such as
            // "EXT&EQ;mp3,ogg".
            if (temp.length() > 0) {
                temp.append("&AND;");
            }
            temp.append("EXT&EQ;");
            for (int nIter = 0; nIter < _parameters.Extensions.length; nIter++) {
                // Commas go between extensions only, so the record has no trailing comma.
                if (nIter > 0) {
                    temp.append(',');
                }
                temp.append(_parameters.Extensions[nIter]);
            }
        }
        return temp.toString();
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getFilterFields()
     */
    @Override
    public TProperty[] getFilterFields() {
        // No property-level filter fields are offered beyond the cgi record.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#sendDevInf()
     */
    @Override
    public boolean sendDevInf() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getEntry(java.lang.String[], int)
     */
    @Override
    public TSyncItem getEntry(String[] a_Ids, int a_SizeMax)
    throws SyncException {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getParameters()
     */
    @Override
    public String getParameters() {
        return null;
    }

    /**
     * Allows to know if the table to sync contains data or no.
     * @return true if the table is empty else false.
     */
    public boolean isEmpty() {
        // Reports the table as empty whatever the Albums table actually holds.
        return true;
    }

    /**
     * Gets the number of items to send to the SyncML server.
     * @return The number of items to send to the SyncML server. 0 if empty.
     */
    @Override
    public int getCount() {
        // Always reports zero items to send, whatever _ids holds.
        return 0;
    }

    /**
     * The status for an item.
     * @param id The local Id of the item.
     * @param guid The guid of the item
     * @param itemError The status of the item
     */
    @Override
    public void itemStatus(TSyncId id, String guid, int itemError) {
    }
}
