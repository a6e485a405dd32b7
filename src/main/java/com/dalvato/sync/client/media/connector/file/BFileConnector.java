/*
 * Bridges the sync engine and the device's media files (images, videos and audio), sending
 * selected files to the server in chunks and writing received files back into storage. The engine
 * calls initConnector and init first; init restores state persisted by a previous close or takes
 * the selected items from the UI parameters. Then open picks backup or restore mode, createListIds
 * builds the ids, and getEntry with itemStatus stream each file through a BFileObjectEncoder until
 * the server acknowledges it. Incoming items go through addEntry into a private temporary file,
 * which is copied into MediaStore or external storage once the last chunk arrives. close writes
 * the resume state in exactly the order init reads it, so both methods must change together.
 */
package com.dalvato.sync.client.media.connector.file;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Implements IDataConnector for files: each item carries one whole file, possibly split across
 * several messages, and the fields below keep the position reached so that an interrupted transfer
 * can resume.
 */
public class BFileConnector implements IDataConnector {

    // emmbedded db parameters
    private static final String DB_PARAMETERS = "?hierachical=false";

  
    // Temporary filen ame
    private static final String TMP_FILE_NAME = "download.tmp";

    // Connector capabilities
    private TConnectorCapabilities _capabilities;
    // origin database (client)
    private int _dbId;
    
    // Sync mode
    private int _syncMode;
    // Type of list of items
    private ArrayList<TFileId> _fileIds;
    // List of item available in the file system
    private LinkedList<TSyncId> _ids;
    // enumeration on _idxs list
    private Iterator<TSyncId> _idsEnum;
    /**
     * Set to the current time on each init.
     */
    private long _date;
    
    // Restoring items
    private boolean _restore;
    /**
     * Set when open receives sync mode 225; in restore mode it keeps itemStatus from resetting
     * _lastOffset and _lastIdValue when a file is closed.
     */
    private boolean _resume;
    /**
     * Has two uses: while receiving, addItemEntry stores the bytes received so far; while sending,
     * getItemEntry stores the chunk size so the next chunk of the same file uses the same size.
     */
    private long _lastSize;
    /**
     * Offset of the last chunk handled; when sending it is taken from the encoder on status 213,
     * and when receiving from the entry's Offset.
     */
    private long _lastOffset;
    /**
     * Id of the local file being sent while it is still truncated, or -1 when no send is in
     * progress.
     */
    private long _lastIdValue;
    /**
     * Persisted in the state stream and read back by init.
     */
    private long _lastClientId;
    /**
     * Server id of the incoming item being received; saved as an empty string when null.
     */
    private String _lastServerId;
    /**
     * Non-null while an incoming file has been partly received; addItemEntry then resumes into the
     * temporary file instead of decoding the metadata again.
     */
    private String _lastFileGuid;
    /**
     * Display name of the incoming file; also picks the file type, and so the storage destination,
     * once the last chunk arrives.
     */
    private String _lastFileName;   
    
    // Object Encoder/Decoder
    private BFileObjectEncoder _fileEncoder;
    
    /**
     * Counts createSelectiveListIds calls: the first builds _ids and the second reuses it and then
     * resets, so the list is built once per pair of calls.
     */
    private int _listIdCount;
    /**
     * Id of the file currently being sent, used by getEntry when the engine passes a null id to
     * ask for the next chunk.
     */
    private TSyncId _currentId;
    /**
     * UI parameters from init, shared by nearly every method; close sets it to null, so init must
     * run again before open.
     */
    private TFileParams _params;
    
    /**
     * Name under which the server knows this database; filled by initConnector and reported by
     * getLocalName and getDataStore.
     */
    private String _clientDbName;
    
    /**
     * Fixed capabilities: hash codes but no client mapping, no hierarchy, and truncated items with
     * one item per package, which is what lets a large file span several messages.
     */
    public BFileConnector() {
        _capabilities = new TConnectorCapabilities();
        _capabilities.UseHashCode = true;
        _capabilities.UseMapping = false;
        _capabilities.UseSoftDelete = false;
        _capabilities.IsHierarchical = false;
        _capabilities.SupportTruncatedItem = true;
        _capabilities.OneItemPerPackage = true;
        _capabilities.FolderContentType = null;
        _capabilities.ContentType = "application/vnd.omads-file+wbxml";
        _capabilities.ClearMappingIfNeeded = false;
    }

    /**
     * Takes the database name from the connector configuration map and falls back to the factory's
     * default name for this database id when it is missing or empty.
     */
    public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam, Object a_AdditionalParam)
            throws IOException {
        _dbId = a_DbId;
        String strDbName = (String) a_StrXMLParam.get("DbName");
        if (!TextUtils.isEmpty(strDbName)) {
            _clientDbName = strDbName;
        } else {
            _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_dbId);
        }
        /*
         * Set capabilities according to the connector.xml
         */
        String value = (String) a_StrXMLParam.get("SendMapping");
        // When the key is absent, SendMapping keeps the default set in TConnectorCapabilities; any
        // text other than "true", ignoring case, parses to false.
        if (value != null) {
            _capabilities.SendMapping = Boolean.parseBoolean(value);
        }
    }

    public boolean useNatifSyncAdapter() {
        return false;
    }
    
    /**
     * Returns the connector capabilities
     * 
     * @return the connector capabilities
     */
    public final TConnectorCapabilities getCapabilities() {
        return _capabilities;
    }

    /**
     * Initialize the connector, read the parameters and state to set up the
     * connector on the right context(mode).
     */
    public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException {
        // Resets the resume position before any saved state is read; -1 in _lastIdValue means no
        // file send is pending.
        _lastOffset = 0;
        _lastSize = 0;
        _lastIdValue = -1;
        _date = System.currentTimeMillis();
        _syncMode = 0;

        /*
         * Read UI parameters
         */
        _params = (TFileParams) a_Parameters.get("UI");

        /*
         * Read state
         */
        if (a_DataInput != null) {
            // State order: sync mode, client id, server id, offset, size, id value, file GUID,
            // file name, the count and pairs of file ids, the count and list of GUIDs, then the
            // exclude flag, which matches what close writes.
            try {
                _syncMode = a_DataInput.readInt();

                _lastClientId = a_DataInput.readLong();
                _lastServerId = a_DataInput.readUTF();
                _lastOffset = a_DataInput.readLong();
                _lastSize = a_DataInput.readLong();
                _lastIdValue = a_DataInput.readLong();
                _lastFileGuid = a_DataInput.readUTF();
                _lastFileName = a_DataInput.readUTF();

                /*
                 * Read ids
                 */
                int count = a_DataInput.readInt();
                if (count != 0) {
                    _fileIds = new ArrayList<TFileId>(count);
                    for (int i = 0; i < count; i++) {
                        _fileIds.add(new TFileId(a_DataInput.readLong(), a_DataInput.readInt()));
                    }
                }

                /*
                 * Read GUID
                 */
                count = a_DataInput.readInt();
                if (count != 0) {
                    _params.FileGuids = new String[count];
                    for (int i = 0; i < count; i++) {
                        _params.FileGuids[i] = a_DataInput.readUTF();
                    }
                }
                _params.ExcludeFiles = a_DataInput.readBoolean();

                // close writes an empty GUID and name when no receive was pending, so an empty
                // GUID is turned back into null here to keep the "no partial file" meaning.
                if (_lastFileGuid.length() == 0) {
                    _lastFileGuid = null;
                    _lastFileName = null;
                }
            } catch (IOException e) {
                // A read failure leaves the values read so far in place and only clears the
                // pending send id.
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.error(e);
                }
                _lastIdValue = -1;
            }
        } else if (_params.ItemIds != null) {
            _fileIds = new ArrayList<TFileId>(_params.ItemIds.length);
            for (int i = 0; i < _params.ItemIds.length; i++) {
                _fileIds.add(_params.ItemIds[i]);
            }
        }

            /*
             * Check if the data persist
             */
            Integer lastSyncMode = (Integer) a_Parameters.get("CR");
            // When the engine passes a "CR" entry while a partial download was restored, the
            // temporary file is deleted and the receive state cleared, so the next addItemEntry
            // starts the file from its first chunk.
            if (lastSyncMode != null && _lastFileName != null && _params != null) {
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.debug("Delete " + _lastFileName + " because is not complete");
                }
                try {
                    ((Context) _params.mContext).deleteFile(BFileConnector.TMP_FILE_NAME);
                } catch (Exception ex) {
                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.error(ex);
                    }
                }
                _lastFileGuid = null;
                _lastFileName = null;
                _lastSize = 0;
                _lastOffset = 0;
            }
    }

    /**
     * Called to terminate the connector
     */
    public void terminate() {
    }

    public boolean sendDevInf() {
        return false;
    }
    
    /**
     * Open the connector.
     */
    public boolean open(int a_SyncMode) throws SyncException {

        // _params is null before init and after close, so the connector cannot be opened without a
        // fresh init.
        if(_params == null) {
            throw new SyncException(5);
        }

        _listIdCount = 0;
        // Only sets _resume; the flag is never cleared here, so it stays true for the rest of this
        // instance's life.
        if (a_SyncMode == 225) {
            _resume = true;
        }

        // A sync mode restored by init takes precedence over the one passed in; the argument is
        // used only when no state was read.
        if (_syncMode == 0) {
            _syncMode = a_SyncMode;
        }

        _restore = false;
        // Import modes receive files from the server; every other mode sends local files.
        if (PARSERENUM.SyncMode.isImportMode(_syncMode)) {
            // Restore mode
            _restore = true;
        }

        return false;
    }

    /**
     * Opens a file in the application's private storage; on FileNotFoundException it returns null,
     * which addItemEntry turns into a SyncException.
     */
    private FileOutputStream openFile(String a_Path, int a_Mode) {
        FileOutputStream output;
        try {
            output = ((Context) _params.mContext).openFileOutput(a_Path, a_Mode);
        } catch (FileNotFoundException e) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.error(e);
            }
            output = null;
        }
        return output;
    }

    /**
     * Close the connector. Actions: serialize the mapping, serialize the sync
     * state
     */
    public void close(DataOutputStream a_DataOutput) throws SyncException {
        // Null fields are written as empty strings and null lists as a zero count, because
        // writeUTF rejects null and init always expects every field to be present.
        if (a_DataOutput != null) {
            /*
             * Save state
             */
            try {
                a_DataOutput.writeInt(_syncMode);

                a_DataOutput.writeLong(_lastClientId);
                if (_lastServerId != null) {
                    a_DataOutput.writeUTF(_lastServerId);
                } else {
                    a_DataOutput.writeUTF("");
                }
                a_DataOutput.writeLong(_lastOffset);
                a_DataOutput.writeLong(_lastSize);
                a_DataOutput.writeLong(_lastIdValue);
                if (_lastFileGuid != null) {
                    a_DataOutput.writeUTF(_lastFileGuid);
                    a_DataOutput.writeUTF(_lastFileName);
                } else {
                    a_DataOutput.writeUTF("");
                    a_DataOutput.writeUTF("");
                }

                /*
                 * Write ids
                 */
                if (_fileIds == null) {
                    a_DataOutput.writeInt(0);
                } else {
                    a_DataOutput.writeInt(_fileIds.size());
                    for (TFileId id : _fileIds) {
                        a_DataOutput.writeLong(id.id);
                        a_DataOutput.writeInt(id.type);
                    }
                }

                /*
                 * Save GUID
                 */
                if (_params.FileGuids == null) {
                    a_DataOutput.writeInt(0);
                } else {
                    a_DataOutput.writeInt(_params.FileGuids.length);
                    for (int i = 0; i < _params.FileGuids.length; i++) {
                        a_DataOutput.writeUTF(_params.FileGuids[i]);
                    }
                }
                a_DataOutput.writeBoolean(_params.ExcludeFiles);
            } catch (IOException e) {
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.error(e);
                }
            }
        }
        // Closing the encoder here also releases any input stream or temporary output still open
        // from an unfinished transfer.
        if (_fileEncoder != null) {
            _fileEncoder.close();
            _fileEncoder = null;
        }

        // The event handler is told the session ended, then _params is dropped, so no method that
        // reads _params may be called until the next init.
        if (_params.EventHandler != null) {
            _params.EventHandler.end(false);
        }
        _params = null;
    }

    /**
     * build listId for the specific connector
     * 
     * @param slowSync
     * @param a_RefreshForced
     * @param lastSync
     */
    public void createListIds(boolean slowSync, boolean a_RefreshForced, long lastSync) throws SyncException {
        // Only an explicit selection of file ids produces a list; with neither ids nor GUIDs there
        // is nothing to send and the enumeration stays empty.
        if (_fileIds != null) {
            createSelectiveListIds(a_RefreshForced);
        } else if (_params.FileGuids == null) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger
                        .debug("createSyncListIds - no file has been specified for backup or restore: listIds not created");
            }
        }
    }

    /**
     * Close the list of ids
     */
    public void closeListeIds() {

    }

    /**
     * Disable cache management
     */
    public void disableCache() {

    }

    /**
     * Returns prefixed id
     * 
     * @param a_FileType
     * @param a_ItemId
     * @return the prefixed id
     */
    public static String getPrefixedId(int a_FileType, long a_ItemId) {
        // Example: type 4 with id 17 gives "P:17" and type 2 gives "V:17"; any other type,
        // including 1, gives "A:17". itemStatus parses the id back by its first letter and by the
        // text after the two-character prefix.
        String id = null;
        switch (a_FileType) {
            case 2:
                id = "V:" + a_ItemId;
                break;

            case 4:
                id = "P:" + a_ItemId;
                break;

            default:
                id = "A:" + a_ItemId;
                break;
        }
        return id;
    }

    /**
     * Build the listId for the specific connector
     * 
     * @param a_RefreshForced
     * @throws SyncException
     */
    private void createSelectiveListIds(boolean a_RefreshForced) throws SyncException {

        /*
         * Load id list or reorder list
         */
        if (_listIdCount == 0) {
            // Each id carries its TFileId as parameters so getItemEntry can load the file and
            // itemStatus can remove it from _fileIds; the version value is fixed at 1.
            _ids = new LinkedList<TSyncId>();
            for (TFileId id : _fileIds) {
                TSyncId syncId = new TSyncId(BFileConnector.getPrefixedId(id.type, id.id), 1, id);
                _ids.add(syncId);
            }

            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug(_ids.size() + " files");
            }
        }

        // When the list is empty the previous iterator, if any, is left in place.
        if (_ids != null && _ids.size() > 0) {
            _idsEnum = _ids.iterator();
        }
        _listIdCount++;
        // After the second call the list is dropped, so a third call rebuilds it from _fileIds,
        // which by then no longer holds the files already published.
        if (_listIdCount == 2) {
            _ids = null;
            _listIdCount = 0;
        }
    }

    private boolean contains(Long a_Id, Long[] a_Ids) {
        boolean contains = false;

        if (a_Id != null && a_Ids != null && a_Ids.length != 0) {
            for (int i = 0; i < a_Ids.length; i++) {
                if (a_Ids[i] != null) {
                    if (a_Id.longValue() == a_Ids[i].longValue()) {
                        contains = true;
                        break;
                    }
                }
            }
        }
        return contains;
    }

    private void deletePendingFile() {
        if (_lastIdValue > -1) {
            _lastIdValue = -1;
        }

    }

    /**
     * Build id list for slow sync
     * 
     * @param a_RefreshForced
     * @throws SyncException
     */
    private void createSyncListIds(boolean a_RefreshForced) throws SyncException {
        // Load id list
        if (_listIdCount == 0) {
            Cursor cursor = ((Context) _params.mContext).getContentResolver().query(
                    TFileParams.getMediaUri(_params.MediaType), LIST_ID_PROJECTION, null, null, null);
            if (cursor != null) {
                _ids = new LinkedList<TSyncId>();
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    long modifDate = cursor.getLong(1);
                    _ids.add(new TSyncId(Long.toString(id), modifDate, null));
                }
                cursor.close();
            }
        }

        if (_ids.size() > 0) {
            _idsEnum = _ids.iterator();
        }
        _listIdCount++;
        if (_listIdCount == 2) {
            _ids = null;
            _listIdCount = 0;
        }
    }

    /**
     * Get the database name (as referenced by the server)
     */
    public String getLocalName() {
        return _clientDbName;
    }

    /**
     * Get the filter record.
     */
    public String getFilterRecord() {

        // Clauses are joined with "&AND;". Example: SizeMax 1000 and extensions {"jpg","png"} give
        // "size&LT;1000&AND;EXT&EQ;jpg,png".
        String[] ext = _params.getExt();

        // file clause
        StringBuilder temp = new StringBuilder(100);
        // A size limit of zero or less adds no size clause, and the extension clause is prefixed
        // with "&AND;" only when a size clause came before it.
        if (_params.SizeMax > 0) {
            temp.append("size&LT;");
            temp.append(Long.toString(_params.SizeMax));
        }

        if (ext != null && ext.length > 0) {
            if (temp.length() > 0) {
                temp.append("&AND;");
            }
            temp.append("EXT&EQ;");
            for (int i = 0; i < ext.length; i++) {
                if (i > 0) {
                    temp.append(',');
                }
                temp.append(ext[i]);
            }
        }
        // The GUID list is either an include list or, with ExcludeFiles, an exclude list; for
        // example GUIDs {"a","b"} with ExcludeFiles give "ID&NE;a,b".
        if (_params.FileGuids != null && _params.FileGuids.length > 0) {
            if (temp.length() > 0) {
                temp.append("&AND;");
            }
            if (_params.ExcludeFiles) {
                temp.append("ID&NE;");
            } else {
                temp.append("ID&EQ;");
            }
            for (int i = 0; i < _params.FileGuids.length; i++) {
                if (i > 0) {
                    temp.append(',');
                }
                temp.append(_params.FileGuids[i]);
            }
        }
        return temp.toString();
    }

    /**
     * Get the filter fields.
     */
    public TProperty[] getFilterFields() {
        return null;
    }

    /**
     * Get the datastore information
     */

    public TDataStore getDataStore() {
        // Describes the datastore to the server: the same file content type and version for
        // encoding and decoding, a CGI-style filter type, and the file capabilities built by
        // getSyncFileCapabilities.
        TDataStore datastore = new TDataStore();
        datastore.SourceRef = _clientDbName;
        datastore.DisplayName = datastore.SourceRef;
        datastore.EncodingPref = new TEncodingInf();
        datastore.EncodingPref.ContentType = "application/vnd.omads-file+wbxml";
        datastore.EncodingPref.Version = "1.2";
        datastore.DecodingPref = datastore.EncodingPref;

        datastore.FilterRx = new TEncodingInf();
        datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
        datastore.FilterRx.Version = "1.0";

        datastore.FilterCapabilities = new TFilterCapabilities();
        datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
        datastore.FilterCapabilities.Version = "1.0";

        datastore.FilterCapabilities.PropNames = new String[] { "size" };

        datastore.SyncModes = new int[] { 3, 4, 6 };
        datastore.SyncCapabilities = new TSyncCapabilities[] { getSyncFileCapabilities() };

        datastore.FilterCapabilities = null;

        datastore.SupportHierarchicalSync = false;
        datastore.MaxGuidSize = 0;
        datastore.Memory = null;
        return datastore;
    }

    public void setDataStore(TDataStore a_DataStore) {
    }

    /**
     * Declares the three fields the file format exchanges at field level: name, size and body.
     */
    private TSyncCapabilities getSyncFileCapabilities() {
        TSyncCapabilities syncCapabilities = new TSyncCapabilities();
        syncCapabilities.ContentType = "application/vnd.omads-file+wbxml";
        syncCapabilities.Version = "1.2";
        syncCapabilities.FieldLevel = true;
        syncCapabilities.Properties = new TProperty[3];
        syncCapabilities.Properties[0] = new TProperty();
        syncCapabilities.Properties[0].Name = "name";
        syncCapabilities.Properties[1] = new TProperty();
        syncCapabilities.Properties[1].Name = "size";
        syncCapabilities.Properties[2] = new TProperty();
        syncCapabilities.Properties[2].Name = "body";
        return syncCapabilities;
    }

    /**
     * Get information if there is more data
     * 
     * @return true if there is more data
     */
    public boolean hasMoreData() {
        // With no file open there is never more data to send.
        return _fileEncoder == null ? false : _fileEncoder.moreData();
    }

    /**
     * Example: a non-export sync with FolderGuid "F1" and SendMapping false in restore mode gives
     * "?hierachical=false&folder=F1&server-mapping=temporary&mapping=false"; an export sync
     * without a folder and with SendMapping true gives null.
     */
    public String getParameters() {
        String parameters = null;

        if (!PARSERENUM.SyncMode.isExportMode(_syncMode)) {
            parameters = DB_PARAMETERS;
        }

        if (_params.FolderGuid != null) {
            if (parameters == null) {
                parameters = "?folder=" + _params.FolderGuid;
            } else {
                parameters += "&folder=" + _params.FolderGuid;
            }
        }

        // Whenever this branch runs, parameters is non-null after the first append, so the
        // following "+=" always has a base string.
        if (!_capabilities.SendMapping) {
            if (parameters == null) {
                parameters = "?server-mapping=temporary";
            } else {
                parameters += "&server-mapping=temporary";
            }
            if (_restore) {
                parameters += "&mapping=false";
            } else {
                parameters += "&compare-items=false";
            }
        }
        return parameters;
    }

    /**
     * Get id of folder.
     */
    public boolean hasNextFolderId() {
        return false;
    }

    public TSyncId nextFolderId() {
        return null;
    }

    /**
     * Get next id.
     */
    public boolean hasNextId() {
        // Stays false until createListIds has produced a non-empty list.
        return _idsEnum == null ? false : _idsEnum.hasNext();
    }

    public TSyncId nextSyncId(boolean a_ExitOnError) {
        // Must follow a true hasNextId; the returned id carries the TFileId that getEntry uses to
        // load the file.
        return _idsEnum.next();
    }

    public String nextId() {
        return null;
    }

    /**
     * Replace an entry.
     */
    public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
        return 0;
    }

    /**
     * Add an file item on the database
     * 
     * @param a_ParentId
     * @param a_Entry
     * @throws SyncException
     * @return id of the new item
     */
    public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
        // The content type is checked only at the start of a file; later chunks of the same file
        // arrive while an encoder is already open.
        if (_fileEncoder == null) {
            if (a_Entry.EncodingType == null || !a_Entry.EncodingType.equals("application/vnd.omads-file+wbxml")) {
                throw new SyncException(9);
            }
        }
        return addItemEntry(a_ParentId, a_Entry);
    }

    /**
     * Receives one chunk of a file: on the first chunk it opens a private temporary file, later
     * chunks keep writing to it, and the last chunk moves it into media storage and returns a
     * prefixed id; a truncated chunk returns null.
     */
    private TSyncId addItemEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
        boolean saveDataEnable = false;
        boolean newFile = false;
        Uri uri = null;

        if(AppConfig.DEBUG){
            AndroidDBLogger.debug("add file on " + _clientDbName);
        }
        
        /*
         * Add the item to the database. is a new item if fileEncoder is null
         */
        if (_fileEncoder == null) {

            // Remembered so it can be saved in the state and survive a resumed session.
            _lastServerId = a_Entry.ServerId;

            long fileSizeReceive = 0;

            /*
             * Create an encoder
             */
            _fileEncoder = new BFileObjectEncoder();

            /*
             * First part of a new file: read meta-data from the entry
             */
            if (_lastFileGuid == null) {
                // First chunk of a new file: the metadata gives the GUID, name and total size, and
                // the size is checked against free space before anything is written.
                _fileEncoder.decode(a_Entry.Data, false);
                _lastFileGuid = _fileEncoder.getUid();
                _lastFileName = _fileEncoder.getFileName();

                long fs = _fileEncoder.getFileSize();
                // On lack of space the receive state is cleared so the next entry starts over, and
                // SyncException(18) is raised.
                if (!hasEnoughSpace(fs)) {
                    _fileEncoder = null;
                    _lastFileGuid = null;
                    _lastFileName = null;
                    throw new SyncException(18);
                }
            } else {
                /*
                 * Next part of the file
                 */
                newFile = true;
                // Resuming after a restart: the name comes from the saved state and the encoder is
                // told how many bytes are already in the temporary file.
                fileSizeReceive = _lastSize;
                _fileEncoder.setName(_lastFileName);
            }
            // A name is needed both to pick the destination and to build the returned id, so
            // without one the item is refused with SyncException(9).
            if (_lastFileName == null) {
                _fileEncoder = null;
                _lastFileGuid = null;
                if(AppConfig.DEBUG){
                    AndroidDBLogger.debug("_lastFileName is null");
                }
                throw new SyncException(9);
            }

            /*
             * if it is the beginning or a previous save has failed, recreate
             * the file
             */
            try {

                FileOutputStream out;
                // A new file truncates the temporary file with MODE_PRIVATE, while a resume
                // appends to it; the data of the resumed entry is kept only when its offset equals
                // the saved _lastOffset.
                if (newFile) {
                    out = openFile(TMP_FILE_NAME, Context.MODE_APPEND);
                    if (a_Entry.Offset == _lastOffset) {
                        saveDataEnable = true;
                    } else {
                        saveDataEnable = false;
                    }
                } else {
                    out = openFile(TMP_FILE_NAME, Context.MODE_PRIVATE);
                }

                if (out != null) {

                    // fileSizeReceive is 0 for a new file and the saved _lastSize when resuming,
                    // so the encoder's count of received bytes continues from where it stopped.
                    _fileEncoder.setOutput(out, fileSizeReceive);

                    /*
                     * Restore last valid state
                     */
                    if (newFile) {
                        // For a resumed file the entry data is decoded first, with saveDataEnable
                        // deciding whether it is written.
                        _fileEncoder.decode(a_Entry.Data, saveDataEnable);
                    }

                    /*
                     * Decode stream and write data on the storage
                     */
                    _fileEncoder.decode();
                    // The engine writes the remaining body through a_Entry.Output, so it must be
                    // set before this method returns.
                    a_Entry.Display = _lastFileName;
                    a_Entry.Folder = false;
                    a_Entry.Output = _fileEncoder.getOutput();
                } else {
                    _fileEncoder = null;
                    if(AppConfig.DEBUG){
                        AndroidDBLogger.debug("file is null");
                    }
                    throw new SyncException(9);
                }
            } catch (IllegalArgumentException e) {
                _fileEncoder = null;
                
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.error(e);
                }
                throw new SyncException(9);
            }
        } else {
            // Later chunk of a file already open in this session: only the output and display name
            // are handed back to the engine.
            a_Entry.Display = _fileEncoder.getFileName();
            a_Entry.Output = _fileEncoder.getOutput();
        }
        // Saved so that a resume after a restart can compare the next entry's offset with it.
        _lastOffset = a_Entry.Offset;

        TSyncId id = null;
        /*
         * Last part received, add the file to the media database
         */
        if (!a_Entry.Truncated) {
            File tmpFile;
            FileInputStream inTmpFile = null;
            // Read before the encoder is released, since the size is needed for the media row.
            long size = _fileEncoder.getFileSizeReceive();

            // Closing the output flushes the temporary file before it is copied; clearing the GUID
            // and size marks that no receive is pending any more.
            _fileEncoder.closeOutput();
            _fileEncoder = null;
            _lastFileGuid = null;
            _lastSize = 0;
            try {

                // Resolves the same private file that openFile wrote to.
                tmpFile = ((Context) _params.mContext).getFileStreamPath(BFileConnector.TMP_FILE_NAME);

                String filepath = null;
                // Type 4 files go to PHOTO_PATH when a directory name is set, otherwise through
                // MediaStore.Images, whose row is then updated with the received size.
                if (TFileParams.getFileType(_lastFileName) == 4) {
                    String dbpath;

                    if (_params.DirectoryName != null) {
                        dbpath = saveToFileSystem(tmpFile, BFileConnector.PHOTO_PATH, _lastFileName);
                        if (dbpath != null) {
                            filepath = dbpath + _lastFileName;
                        }
                    } else {
                        /*
                         * Save Image to Photo data base
                         */
                        dbpath = null;
                        // insertImage copies the file into the image store and returns the new
                        // row's URI as text; the last path segment of that URI becomes the item id
                        // below.
                        final String url = MediaStore.Images.Media.insertImage(
                                ((Context) _params.mContext).getContentResolver(), tmpFile.getPath(), _lastFileName,
                                null);
                        uri = Uri.parse(url);

                        if (uri != null) {
                            ContentValues values = new ContentValues(1);
                            values.put("_size", size);
                            ((Context) _params.mContext).getContentResolver().update(uri, values, null, null);
                        }
                    }

                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug("addItemEntry - " + uri);
                    }
                } else if (TFileParams.getFileType(_lastFileName) == 2) {
                    // Type 2 files get a video row with a fixed "video/mp4" MIME type, and the
                    // temporary file is then streamed into the row through the content resolver in
                    // 2000-byte blocks.
                    inTmpFile = new FileInputStream(tmpFile);
                    ContentValues values = new ContentValues();
                    values.put("title", _lastFileName);
                    values.put("mime_type", "video/mp4");
                    values.put("_size", size);

                    uri = ((Context) _params.mContext).getContentResolver().insert(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    // open the output stream
                    final OutputStream videoOut = ((Context) _params.mContext).getContentResolver()
                            .openOutputStream(uri);

                    copyInputToOutput(inTmpFile, videoOut, 2000);
                    videoOut.close();
                    inTmpFile.close();

                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug("addItemEntry - " + uri);
                    }
                } else if (TFileParams.getFileType(_lastFileName) == 1) {
                    /*
                     * Verify that there is no song with the same name
                     */
                    File f;
                    // Example: if "song.mp3" and "song(1).mp3" both exist in MUSIC_PATH, the loop
                    // ends with _lastFileName set to "song(2).mp3".
                    do {
                        f = new File(BFileConnector.MUSIC_PATH, _lastFileName);
                        if (f.exists()) {
                            _lastFileName = getNewFileName(_lastFileName);
                        } else {
                            break;
                        }

                    } while (true);

                    // The file is copied to disk first, and its full path is then recorded in the
                    // audio row's "_data" column.
                    String dbpath = saveToFileSystem(tmpFile, BFileConnector.MUSIC_PATH, _lastFileName);
                    if (dbpath != null) {
                        dbpath = new File(dbpath, _lastFileName).getPath();
                    }

                    ContentValues values = new ContentValues();
                    values.put("_data", dbpath);
                    values.put("title", _lastFileName);
                    values.put("_size", tmpFile.length());
                    values.put("mime_type", "audio/mp3");
                    values.put("is_music", true);

                    // The audio content URI is chosen from the destination path, so it depends on
                    // which storage volume the path is on.
                    uri = MediaStore.Audio.Media.getContentUriForPath(dbpath);
                    uri = ((Context) _params.mContext).getContentResolver().insert(uri, values);

                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug("addItemEntry - ");
                    }
                }
                // The temporary file is deleted for every type once its content has been copied.
                tmpFile.delete();

                if (uri != null) {
                    // The returned id is the media row id, prefixed by its type as itemStatus reads it.
                    id = new TSyncId(getPrefixedId(TFileParams.getFileType(_lastFileName),
                            Long.parseLong(uri.getLastPathSegment())), null);
                }

            } catch (Exception ex) {
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.error(ex);
                }

            }

            // Cleared even when storing failed, so a failed final chunk does not leave a
            // half-received file pending.
            _lastFileName = null;
        } else {
            // The bytes received so far are kept so that close can save them and a resumed session
            // can append from that point.
            _lastSize = _fileEncoder.getFileSizeReceive();
            return null;
        }
        return id;
    }

    /**
     * Checks free space on external storage with two blocks of margin; for example, with 4096-byte
     * blocks a 1,000,000-byte file needs at least 1,008,192 available bytes.
     */
    private boolean hasEnoughSpace(long fs) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        int blockSize = stat.getBlockSize();
        long availBytes = (long) blockSize * stat.getAvailableBlocks();

        if (availBytes >= (blockSize * 2 + fs)) {
            return true;
        } else {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.warn("Not enough space, available " + availBytes + " and we need "
                        + (blockSize * 2 + fs));
            }
        }

        return false;
    }

    /**
     * Copies the temporary file into dbpath followed by the optional DirectoryName, creating each
     * folder one level at a time, and returns that folder path; any failure, including an empty
     * copy, raises SyncException(14).
     */
    private String saveToFileSystem(File tmpFile, String dbpath, String filename) throws SyncException,
            FileNotFoundException, IOException {
        if (dbpath == null) {
            throw new SyncException(14);
        }

        File rep = new File(dbpath);
        if (_params == null) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.error("_params is null");
            }
        } else {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.error("DirectoryName: " + _params.DirectoryName);
            }
            if (AppConfig.DEBUG) {
                AndroidDBLogger.error("rep.canWrite(): " + rep.canWrite());
            }
        }

        // mkdir creates only the last level, so the parent of dbpath must already exist.
        if (rep.exists() == false) {
            if (rep.mkdir() == false) {
                throw new SyncException(14);
            }
        }

        // dbpath ends with "/" for PHOTO_PATH and MUSIC_PATH, so DirectoryName is appended
        // directly to it.
        if (_params != null && _params.DirectoryName != null) {
            dbpath += _params.DirectoryName;
        }

        rep = new File(dbpath);
        if ((rep.exists() == false) && (rep.mkdir() == false)) {
            throw new SyncException(14);
        }

        if (!rep.canWrite()) {
            throw new SyncException(14);
        }

        // The name comes from the received metadata, so the resolved destination must stay inside
        // the target folder; a name such as "../x" is refused.
        final File dest = new File(dbpath + "/" + filename);
        if (!isInsideFolder(rep, dest)) {
            throw new SyncException(14);
        }
        final FileInputStream inTmpFile = new FileInputStream(tmpFile);
        final FileOutputStream outImageFile = new FileOutputStream(dest);
        final long len = copyInputToOutput(inTmpFile, outImageFile, 2048);
        outImageFile.close();
        inTmpFile.close();

        // A copy of zero bytes counts as a failure, so an empty received file is not stored.
        if (len == 0L) {
            throw new SyncException(14);
        }
        return dbpath;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links, and adds a trailing
     * separator so that "/a/photo2/x" is not taken as being inside "/a/photo".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Delete the specified item from SyncId
     * 
     * @param a_id
     *            SyncId
     * @throws SyncException
     */
    public void deleteEntry(TSyncId a_Id) throws SyncException {
    }

    public void deleteEntry(String a_Id) throws SyncException {

    }

    public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
        return null;
    }

    /**
     * Get an item of the current file
     * 
     * @param a_Id
     * @param a_SizeMax
     * @param a_Partial
     * @return the sync item to add on the message or complete items
     * @throws SyncException
     */
    private TSyncItem getItemEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
        // Produces one chunk of a local file: the first call for a file loads its media row and
        // opens its body at _lastOffset, and later calls continue with the same encoder until it
        // has no more data.
        long id = -1;
        if(AppConfig.DEBUG){
            AndroidDBLogger.debug("getItemEntry, " + a_Id.getId() +", "+ a_SizeMax +", "+ a_Partial);
        }
        
        // A non-zero _lastSize means a chunk of this file was already sent, so the same chunk size
        // is reused instead of the caller's limit.
        if (_lastSize != 0) {
            a_SizeMax = (int) _lastSize;
        }

        TSyncItem syncItem = new TSyncItem();
        // If no file is opened, open it
        if (_fileEncoder == null) {
            if(AppConfig.DEBUG){
                AndroidDBLogger.debug("open file " + a_Id.getId() );
            }
            
            // The parameters are the TFileId attached by createSelectiveListIds, so this only
            // works for ids built there.
            TFileId fid = (TFileId) a_Id.getParameters();

            if (_params.EventHandler != null) {
                // inform the handler that the file upload has started
                _params.EventHandler.startFile(fid.id, fid.type);
            }

            TFileItem item = new TFileItem(fid.type);
            // The handler's startFile was already called before the load, so it fires even when
            // the file then fails to open.
            if (item.load(fid.id)) {
                _fileEncoder = new BFileObjectEncoder();
                _fileEncoder.setName(item.Name);

                try {
                    /*
                     * File is a local file -> We connecto the output sream to the
                     * fill or the part of file
                     */
                    _fileEncoder.setModificationDate(item.Modified);
                    _fileEncoder.setSize(item.Size);
                    // A partial item sends only the metadata, so the body stream is opened only
                    // for full sends, starting at _lastOffset so a resumed upload skips what the
                    // server already has.
                    if (!a_Partial) {
                        if(AppConfig.DEBUG){
                            AndroidDBLogger.debug("load file " + item.DataUri + ", size = " + item.Size);
                        }
                        
                        InputStream data = ((Context) _params.mContext).getContentResolver().openInputStream(
                                Uri.parse("file://" + item.DataUri));
                        _fileEncoder.setBody(data, _lastOffset);
                    }
                    id = fid.id;
                } catch (IOException e) {
                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.error(e);
                    }
                    throw new SyncException(12);
                }
                _currentId = a_Id;
                syncItem.EncodingType = "application/vnd.omads-file+wbxml";
                syncItem.Size = _fileEncoder.getSize();
            } else {
                if(AppConfig.DEBUG){
                    AndroidDBLogger.debug("open failed");
                }
                return null;
            }
        }

        syncItem.Display = _fileEncoder.getFileName();
        syncItem.ClientId = a_Id.getId();

        /*
         * Set item property according to the state of the file
         */
        if (a_Partial) {
            // A partial item carries the encoded metadata directly in Data.
            syncItem.Data = _fileEncoder.encode();
            syncItem.FieldLevel = true;
        } else {
            // For a full item the engine pulls the body from the encoder as Writer, limited to
            // a_SizeMax bytes for this message.
            syncItem.Offset = _lastOffset;
            _fileEncoder.setAvailableSize(a_SizeMax);

            syncItem.Writer = _fileEncoder;

            syncItem.FieldLevel = false;
        }

        /*
         * File is closed if all the data has been read
         */
        if (_fileEncoder.moreData()) {

            // id is set only when the file was opened in this call, so _lastIdValue records which
            // file a pending truncated send belongs to.
            if (id != -1) {
                _lastIdValue = id;
            }
            syncItem.Truncated = true;
        } else {
            syncItem.Truncated = false;

            // In restore mode the encoder is dropped at once; when sending, it stays open until
            // itemStatus receives the server's answer.
            if (_restore) {
                _fileEncoder = null;
                _currentId = null;
            }
        }
        // Remembered so the next chunk of this file uses the same size; itemStatus resets it to 0.
        _lastSize = a_SizeMax;
        return syncItem;
    }

    /**
     * Get an item of the current file
     * 
     * @param a_Id
     * @param a_SizeMax
     * @param a_Partial
     * @return a sync item to add on the message or complete item
     * @throws SyncException
     */
    public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
        // A null id means the engine is asking for the next chunk of the file already being sent.
        return getItemEntry(a_Id == null ? _currentId : a_Id, a_SizeMax, a_Partial);
    }

    /**
     * Handles the server's answer for an item: a state of 3 deletes the local media row, status
     * 213 with an open encoder moves the offset forward, and other statuses either close the file
     * or mark it published.
     */
    public void itemStatus(TSyncId a_Id, String a_ServerId, int a_nError) {
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("itemStatus : " + a_Id.getId() + ", error = " + a_nError);
        }

        int type;
        // Example: "V:42" gives type 2 and id 42, "P:7" gives type 4, and any other prefix, such
        // as "A:", is treated as type 1.
        if (a_Id.getId().startsWith("P")) {
            type = 4;
        } else if (a_Id.getId().startsWith("V")) {
            type = 2;
        } else {
            type = 1;
        }
        long id = Long.parseLong(a_Id.getId().substring(2));

        /*
         * Check if update is correct
         */
        if (a_Id.getState() != 3) {
            /*
             * Item has just been send: add server id
             */
            if (_fileEncoder != null && a_nError == 213) {
                // The encoder's offset is where the next chunk of this file starts.
                _lastOffset = _fileEncoder.getOffset();
            } else {
                // Traced cases: sending with status 200 skips this branch and reaches the
                // published branch below; sending with any other status except 201 closes here;
                // restoring with 200 closes here; 201 never closes here.
                if (((_restore && a_nError == 200) || (!_restore && a_nError != 200)) && a_nError != 201) {
                        if(AppConfig.DEBUG){
                            AndroidDBLogger.debug("itemStatus : close");
                        }
                        if (_fileEncoder != null) {
                            _fileEncoder.close();
                            _fileEncoder = null;
                        }
                        _currentId = null;

                        // Only a restore running in resume mode keeps the offset and pending id
                        // after a close.
                        if (!_restore || !_resume) {
                            _lastIdValue = -1;
                            _lastOffset = 0;
                        }

                        if (a_Id != null && !a_Id.isFolder()) {
                            if (_params.EventHandler != null) {
                                _params.EventHandler.endFile(id, type, a_nError);
                            }
                        }
                } else if (a_Id != null && !_restore && !a_Id.isFolder()) {
                    /*
                     * Add the item to the published list
                     */
                    if(AppConfig.DEBUG){
                        AndroidDBLogger.debug("setPublished : " + a_Id.getId());
                    }
                    
                    // The id carries the same TFileId instance that was taken from _fileIds, so it
                    // is found and removed; a published file is then not saved by close or listed
                    // again.
                    _fileIds.remove(a_Id.getParameters());

                    if (_params.EventHandler != null) {
                        _params.EventHandler.endFile(id, type, a_nError);
                    }

                    if (_fileEncoder != null) {
                        _fileEncoder.close();
                        _fileEncoder = null;
                    }
                    _currentId = null;

                    _lastIdValue = -1;
                    _lastOffset = 0;
                }
            }
        } else {
            // The id of a deleted item is resolved against the media store for its type, and the
            // row is removed through the content resolver.
            try {
                ((Context) _params.mContext).getContentResolver().delete(
                        ContentUris.withAppendedId(TFileParams.getMediaUri(type), id), null, null);
            } catch (NumberFormatException ex) {
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.debug(ex);
                }
            }
        }
        // Reset after every status, so the next getItemEntry uses the caller's size limit again.
        _lastSize = 0;
    }

    public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {
    }

    /* Query for listid database */
    private static String[] LIST_ID_PROJECTION = { "_id", "date_modified" };

    private static final int ID_COLUMN_INDEX = 0;

    private static final int MODIF_DATE_COLUMN_INDEX = 1;

    /* Query for the entry database */
    private static String[] LOAD_PROJECTION = { "_id", "date_modified", "date_added", "_size", "_display_name",
            "mime_type", "_data" };

    /**
     * Column positions within LOAD_PROJECTION, read by TFileItem.load.
     */
    private static final int ADD_DATE_COLUMN_INDEX = 2;

    private static final int SIZE_COLUMN_INDEX = 3;

    private static final int NAME_COLUMN_INDEX = 4;

    private static final int TYPE_COLUMN_INDEX = 5;

    private static final int DATA_COLUMN_INDEX = 6;

    /**
     * Both paths end with "/", which saveToFileSystem relies on when it appends DirectoryName.
     */
    public static final String PHOTO_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/photo/";

    public static final String MUSIC_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audio/";

    /**
     * Inner class, not static, because load reads the context from the enclosing connector's
     * _params; it must only be used while _params is set.
     */
    public class TFileItem {
        public long Id;
        public long Modified;
        public long Created;
        public long Size;
        public String Name;
        public String MimeType;
        public String DataUri;
        public Uri ItemUri;
        public int Type;

        public TFileItem(int a_Type) {
            Type = a_Type;
        }

        /**
         * Reads one media row by id from the store of this item's type; it returns true whenever
         * the query returns a cursor, even when the cursor has no row.
         */
        public boolean load(long a_Id) {
            boolean success;
            ItemUri = ContentUris.withAppendedId(TFileParams.getMediaUri(Type), a_Id);
            Cursor cursor = ((Context) _params.mContext).getContentResolver().query(ItemUri, LOAD_PROJECTION, null,
                    null, null);
            if (cursor != null) {
                // Retrive the szie, mime type and modified date
                if (cursor.moveToFirst()) {
                    Id = a_Id;
                    Modified = cursor.getLong(MODIF_DATE_COLUMN_INDEX);
                    Created = cursor.getLong(ADD_DATE_COLUMN_INDEX);
                    Size = cursor.getLong(SIZE_COLUMN_INDEX);
                    Name = cursor.getString(NAME_COLUMN_INDEX);
                    MimeType = cursor.getString(TYPE_COLUMN_INDEX);
                    DataUri = cursor.getString(DATA_COLUMN_INDEX);
                    // When a file path exists, the file system's last-modified time replaces the
                    // date from the media row.
                    if (DataUri != null && DataUri.length() > 0) {
                        File file = new File(DataUri);
                        Modified = file.lastModified();
                    }
                }
                cursor.close();
                // A missing or non-positive size in the media row is replaced by the file's length
                // on disk.
                if (Size <= 0 && DataUri != null && DataUri.length() > 0) {
                    File file = new File(DataUri);
                    Size = file.length();
                }
                success = true;
            } else {
                success = false;
            }
            return success;
        }
    }

    public boolean isEmpty() {
        return true;
    }

    /**
     * Counts the selected files still to be published, since itemStatus removes each published
     * one.
     */
    public int getCount() {
        return _fileIds != null ? _fileIds.size() : 0;
    }

    /**
     * Copy the data from an inputStream into an Outputstream using a buffer of
     * the given size
     * 
     * @param streamIn
     *            inputstream
     * @param streamOut
     *            outpustream
     * @param fileSize
     *            size of the copy buffer
     * @return the number of bytes copied
     * @throws IOException
     */
    public static long copyInputToOutput(InputStream streamIn, OutputStream streamOut, int fileSize) throws IOException {
        // Example with a 2000-byte buffer and a 4500-byte stream: two full blocks of 2000 are
        // written, then the last 500 bytes are copied into a smaller array when read returns -1,
        // giving a total of 4500.
        long len = 0L;
        byte[] array_byte = new byte[fileSize];
        int n = 0, i;
        do {
            i = 0;
            do {
                n = streamIn.read(array_byte, i, array_byte.length - i);
                if (n > 0) {
                    i += n;
                }
            } while (n >= 0 && i < array_byte.length);

            // The inner loop fills the buffer completely unless the stream ends, so a short block
            // can only be the last one.
            if (i > 0) {
                if (i < array_byte.length) {
                    byte[] tmpArray_byte = new byte[i];
                    System.arraycopy(array_byte, 0, tmpArray_byte, 0, i);
                    array_byte = tmpArray_byte;
                }
                len += array_byte.length;
                streamOut.write(array_byte);
            }
        } while (n >= 0);
        return len;
    }

    /*
     * util function to retrieve the name of the file and split into filename
     * with number and extention
     */
    private String getNewFileName(String fileName) {

        // The extension starts at the first dot: "song.mp3" gives "song(1).mp3", "song(1).mp3"
        // gives "song(2).mp3", and "a.b.mp3" gives "a(1).b.mp3"; a name without a dot gives null.
        int extention = fileName.indexOf('.');
        String filepath = null;
        if (extention > -1) {

            String extName = fileName.substring(extention);
            String name = fileName.substring(0, extention);
            int pos = name.lastIndexOf('(');
            int pos2 = name.lastIndexOf(')');

            int idx = -1;
            // The counter is recognised only when ")" is the last character before the extension
            // and "(" comes before it.
            if (pos != -1 && pos2 != -1 && pos2 > pos && pos2 + 1 == extention) {
                String temp = name.substring(pos + 1, pos2);
                try {
                    idx = Integer.parseInt(temp);
                } catch (NumberFormatException e) {
                    // Non-numeric text in the brackets is kept as part of the name, so
                    // "song(x).mp3" becomes "song(x)(1).mp3".
                    pos = -1;
                }
            }

            // already file exist with the same name
            if (idx == -1) {
                idx = 1;
            } else {
                idx++;
            }

            // Strips the old "(n)" before the new counter is added, so counters are not nested.
            if (pos != -1) {
                name = name.substring(0, pos);
            }
            filepath = name + "(" + Integer.toString(idx) + ")" + extName;
        }
        return filepath;
    }

    private File openNextFile(String filename) throws SyncException, IOException {
        File file;
        final File root = Environment.getExternalStorageDirectory();

        String fileNew = filename;
        for (;;) {
            fileNew = getNewFileName(fileNew);
            if (fileNew == null) {
                throw new SyncException(9);
            }

            file = new File(root, fileNew);
            if (file == null) {
                throw new SyncException(9);
            }
            if (file.exists() == false) {
                file.createNewFile();
                break;
            } else {
                filename = fileNew;
            }
        }
        return file;
    }

}
