/*
 * Receives files pushed by the sync engine, decodes each one with BFileObjectEncoder and stores
 * its name, size, uid, date and optional thumbnail or screen bytes through Thumbnail.save into the
 * media content provider. The engine is expected to call initConnector and init before open, then
 * addEntry once per packet; a file may arrive across several truncated packets, and the encoder,
 * the Thumbnail being filled, the thumbnail byte stream and the id carry the partial item from one
 * call to the next. Outgoing methods report no items, so the connector only receives.
 * getFilterRecord, getFilterFields and getParameters turn the TGetParameters from init into the
 * request asking the server for a page of files.
 */
package com.dalvato.sync.client.media.connector.getFile;

import android.content.Context;
import android.text.TextUtils;

import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TFilterCapabilities;
import com.dalvato.sync.client.engine.parser.TPropParam;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TSyncCapabilities;
import com.dalvato.sync.client.media.connector.file.TFileParams;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Connector to save received files
 * 
 */
public class BGetConnector implements IDataConnector {

    public static final int ITEM = 101;

    /**
     * Client db name
     */
    private String _clientDbName;

    /**
     * True when opened with sync mode 2001; the body is then saved as a screen image
     */
    private boolean mGetMode;

    /**
     * Capabilities of the connector
     */
    private TConnectorCapabilities _capabilities;

    /**
     * To decode file content
     */
    private BFileObjectEncoder _fileEncoder;

    /**
     * Current item saved
     */
    private Thumbnail _currentRmsFile;

    /**
     * Current Guid
     */
    private TSyncId _currentId;

    /**
     * Current position of file
     */
    private int mCurrentPos;

    /**
     * Current thumbnail data
     */
    private ByteArrayOutputStream _currentThumbnail;

    /**
     * User parameters
     */
    private TGetParameters _parameters;
    
    /**
     * Data base Id
     */
    private int _dbId;
    
    
    @Override
    public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam, Object a_AdditionalParam) throws IOException {
        
        // The db id also picks the default local database name when no "DbName" entry is given.
        _dbId = a_DbId;
        
        final String strDbName = (String) a_StrXMLParam.get("DbName");
        
        // A null or empty "DbName" both fall back to the factory default for this db id.
        if (!TextUtils.isEmpty(strDbName)) {
            _clientDbName = strDbName;
        } else {
            _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_dbId);
        }        
    }

    @Override
    public boolean useNatifSyncAdapter() {
        return false;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#init(java.util.HashMap, java.io.DataInputStream)
    */
    public void init(HashMap a_Parameters, DataInputStream dataInput) throws SyncException {
        // The "UI" entry must hold a non-null TGetParameters: the next lines and every filter
        // method read _parameters without a null check.
        _parameters = (TGetParameters)a_Parameters.get("UI");

        _capabilities = new TConnectorCapabilities();
        _capabilities.UseHashCode = true;
        _capabilities.UseMapping = false;
        _capabilities.UseSoftDelete = false;
        _capabilities.IsHierarchical = false;
        // Lets the engine deliver one file over several packets, which addEntry joins while
        // Truncated is true.
        _capabilities.SupportTruncatedItem = true;
        _capabilities.OneItemPerPackage = false;
		_capabilities.FolderContentType = null;		
		_capabilities.ContentType="application/vnd.omads-file+wbxml";
        _capabilities.SendMapping = false;
        
        // Positions given to saved files count up from the requested start index, so a page
        // starting at 20 numbers its files 20, 21, 22 and so on.
        mCurrentPos = _parameters.Start;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getCapabilities()
    */
    public final TConnectorCapabilities getCapabilities() {
        return _capabilities;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#terminate()
    */
    public void terminate() {}

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#open(int)
    */
    public boolean open(int a_SyncMode) throws SyncException {

        // Only sets the flag; nothing in this class clears it, and addEntry passes it to
        // Thumbnail.save, which then writes the body to "_screen" instead of "_thumbnail".
        if (a_SyncMode == 2001)
            mGetMode = true;

        return true;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#close(java.io.DataOutputStream)
    */
    public void close(DataOutputStream a_DataOutput) throws SyncException {
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getDataStore()
    */
    public TDataStore getDataStore() {
        TDataStore datastore = new TDataStore();

        // The local name sent to the server is the one chosen in initConnector.
        datastore.SourceRef = _clientDbName;

        // EncodingPref
        datastore.EncodingPref = new TEncodingInf();
        datastore.EncodingPref.ContentType = "application/vnd.omads-file+wbxml";
        datastore.EncodingPref.Version = "1.2";

        // DecodingPref
        datastore.DecodingPref = datastore.EncodingPref;

        // The cgi filter type announced here is the syntax getFilterRecord produces.
        datastore.FilterRx = new TEncodingInf();
        datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
        datastore.FilterRx.Version = "1.0";

        datastore.FilterCapabilities = new TFilterCapabilities();
        datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
        datastore.FilterCapabilities.Version = "1.0";
        // These keywords match the first two terms getFilterRecord always writes.
        datastore.FilterCapabilities.KeyWords = new String[] { "NUMBER", "START" };

        // SyncModes
        datastore.SyncModes = new int[] { 205 };

        // SyncCapabilities
        datastore.SyncCapabilities = new TSyncCapabilities[] { getSyncFileCapabilities() };

        datastore.SupportHierarchicalSync = false;
        
        datastore.MaxGuidSize = 0;
        datastore.Memory = null;

        return datastore;
    }

    /**
     * Return the sync file capabilities
     * 
     * @return the sync file capabilities
     */
    private TSyncCapabilities getSyncFileCapabilities() {
        // Describes the file object fields this store accepts, with field-level sync enabled.
        TSyncCapabilities syncCapabilities = new TSyncCapabilities();

        // Set data model information
        syncCapabilities.ContentType = "application/vnd.omads-file+wbxml";
        syncCapabilities.Version = "1.2";

        syncCapabilities.FieldLevel = true;

        // The array holds exactly five properties, filled in order at indexes 0 to 4.
        syncCapabilities.Properties = new TProperty[5];
        syncCapabilities.Properties[0] = new TProperty();
        syncCapabilities.Properties[0].Name = "name";

        syncCapabilities.Properties[1] = new TProperty();
        syncCapabilities.Properties[1].Name = "size";

        syncCapabilities.Properties[2] = new TProperty();
        syncCapabilities.Properties[2].Name = "body";

        syncCapabilities.Properties[3] = new TProperty();
        syncCapabilities.Properties[3].Name = "thumbnailSize";

        syncCapabilities.Properties[4] = new TProperty();
        syncCapabilities.Properties[4].Name = "uid";

        return syncCapabilities;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#setDataStore(com.dalvato.sync.client.engine.parser.TDataStore)
    */
    public void setDataStore(TDataStore a_DataStore) {}

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#createListIds(boolean, boolean, long)
    */
    public void createListIds(boolean slowSync, boolean refresh, long lastSync) throws SyncException {}

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasNextFolderId()
    */
    public boolean hasNextFolderId() {
        return false;
    }
    
    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextFolderId()
    */
    public TSyncId nextFolderId() {
        return null;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasNextId()
    */
    public boolean hasNextId() {
        return false;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextSyncId(boolean)
    */
    public TSyncId nextSyncId(boolean a_ExitOnError) {
        return null;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextId()
    */
    public String nextId() {
        return null;
    }

    public void closeListeIds() {}

    public void disableCache() {}

    public boolean sendDevInf() {
        return false;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#replaceEntry(com.dalvato.sync.client.engine.engineclient.TSyncId, com.dalvato.sync.client.engine.engineclient.TSyncItem)
    */
    public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
        return 0;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#addEntry(com.dalvato.sync.client.engine.engineclient.TSyncId, com.dalvato.sync.client.engine.engineclient.TSyncItem)
    */
    public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
        // Stays null while an item is still incomplete, so the engine only gets an id once the
        // file is saved.
        TSyncId result = null;

        // First packet
        if (_fileEncoder == null) {
            // Check
            if (a_Entry.EncodingType == null || !a_Entry.EncodingType.equals("application/vnd.omads-file+wbxml"))
                throw new SyncException(9);

            // A new encoder marks that an item is in progress; later calls see it non-null and
            // take the continuation branch.
            _fileEncoder = new BFileObjectEncoder();

            // Decodes the header fields of the first packet; the body is pulled only below, when
            // an output is set.
            _fileEncoder.decode(a_Entry.Data, false);

            // Get fields
            String fileName = _fileEncoder.getFileName();

            long size = _fileEncoder.getFileSize();

            String uid = _fileEncoder.getUid();

            Date created = BUtils.UTCToDate(_fileEncoder.getModified());

            // The body size, not the file size read above, becomes the stored size.
            long bodySize = _fileEncoder.getBodySize();
            
            String url = _fileEncoder.getUrl();

            // Check
            if (fileName == null || uid == null) {
                // Dropping the encoder before throwing makes the next call treat its packet as the
                // first of a new item.
                _fileEncoder = null;
                throw new SyncException(9);
            }

            try {
                _currentRmsFile = new Thumbnail();
                _currentRmsFile.setName(fileName);
                _currentRmsFile.setSize(bodySize);
                _currentRmsFile.setUid(uid);
                _currentRmsFile.setUrl(url);
                _currentRmsFile.setCreated(created.getTime());
                // Each new item takes the next position, and the counter is never reset, so
                // positions stay unique for this connector.
                _currentRmsFile.setPos(mCurrentPos++);

                // Get type of the file
                int type = TFileParams.getFileType(fileName);

                // getFileType 4 is stored as type 1, 2 as 2, and anything else as 4;
                // Thumbnail.save writes body bytes only for types 1 and 2.
                if (type == 4)
                    _currentRmsFile.setType(1);
                else if (type == 2)
                    _currentRmsFile.setType(2);
                else {
                    _currentRmsFile.setType(4);
                }
                

                // Create thumbnail
                if (size > 0) {
                    // Thumbnail bytes are collected only when the file size is above zero;
                    // otherwise the saved body stays null.
                    _currentThumbnail = new ByteArrayOutputStream();
                    _fileEncoder.setOutput(_currentThumbnail);
                    _fileEncoder.decode();
                }

                a_Entry.Display = fileName;
                a_Entry.Folder = false;
                // Setting the id last means the finally block below only resets state when
                // building the item failed before this point.
                _currentId = new TSyncId(uid, null, 0, false, true, null);
            } catch (IllegalArgumentException e1) {
                if (BSyncDBLogger.isInDebugMode())
                    BSyncDBLogger.error(e1);
                // Parameter errors and security errors map to different SyncException codes; the
                // item state is cleared in the finally block in both cases.
                throw new SyncException(9);
            } catch (SecurityException e1) {
                if (BSyncDBLogger.isInDebugMode())
                    BSyncDBLogger.error(e1);
                throw new SyncException(1);
            } finally {
                // The id is set only when the item was built, so the next call starts a new item.
                if (_currentId == null) {
                    _fileEncoder = null;
                    _currentThumbnail = null;
                    _currentRmsFile = null;
                }
            }
        }
        // Other packet
        else {
            // Continuation packets carry no header, so the display name comes from the first
            // packet's decoded data.
            a_Entry.Display = _fileEncoder.getFileName();

            // Further data is decoded into the same encoder, which still writes to the thumbnail
            // stream set on the first packet.
            _fileEncoder.decode(a_Entry.Data, false);
        }

        // Save
        if (a_Entry.Truncated == false) {
            // Save body
            if (_currentThumbnail != null) {
                // Runs once the last packet has arrived; the stream holds all decoded bytes from
                // every packet of this item.
                _currentRmsFile.setBody(_currentThumbnail.toByteArray());

                _currentThumbnail = null;
            }

            // Save
            _currentRmsFile.save((Context) _parameters.Context, _parameters.ItemLuid, mGetMode);

            // Clearing the file, encoder and id here lets the next addEntry start a new item.
            _currentRmsFile = null;

            result = _currentId;

            _fileEncoder.closeOutput();
            _fileEncoder = null;

            _currentId = null;
        }

        // For a three-packet file, the first two calls return null and the third returns the id
        // built from the uid.
        return result;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#deleteEntry(com.dalvato.sync.client.engine.engineclient.TSyncId)
    */
    public void deleteEntry(TSyncId a_Id) throws SyncException {
        // Only logs; no stored row is removed.
        if (BSyncDBLogger.isInDebugMode())
            BSyncDBLogger.debug("File deleted");
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#moveEntry(com.dalvato.sync.client.engine.engineclient.TSyncId, com.dalvato.sync.client.engine.engineclient.TSyncId)
    */
    public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {}

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getEntry(com.dalvato.sync.client.engine.engineclient.TSyncId, int, boolean)
    */
    public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
        return null;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getEntry(java.lang.String[], int)
    */
    public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException  {
        return null;
    }
    
    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasMoreData()
    */
    public boolean hasMoreData() {
        return false;
    }

    /* (non-Javadoc)
    * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getLocalName()
    */
    public String getLocalName() {
        return _clientDbName;
    }

    public void itemStatus(TSyncId a_Id, int a_nError) {

    }

    public boolean useHashCode() {
        return false;
    }

    public boolean useMapping() {
        return false;
    }

    /**
     * Get a filter record using the parameters of the form
     * 
     * @return the filter record
     */
    public String getFilterRecord() {
        // Example: Number 10, Start 0, Extensions {"jpg","png"}, SizeMax 500 gives
        // "NUMBER&EQ;10&AND;START&EQ;0&AND;EXT&EQ;jpg,png&AND;size&LT;500".
        StringBuffer temp = new StringBuffer(100);
        // Number and start are always sent, even when zero.
        temp.append("NUMBER").append("&EQ;").append(Integer.toString(_parameters.Number));
        temp.append("&AND;");
        temp.append("START").append("&EQ;").append(_parameters.Start);

        // Extensions are joined with commas after EXT; a null or empty array leaves the EXT term
        // out.
        if (_parameters.Extensions != null && _parameters.Extensions.length > 0) {
            temp.append("&AND;");
            temp.append("EXT").append("&EQ;");
            for (int i = 0; i < _parameters.Extensions.length; i++) {
                if (i > 0) {
                    temp.append(',');
                }
                temp.append(_parameters.Extensions[i]);
            }
        }

        // A size limit of zero or less means no limit, so no size term is added.
        if (_parameters.SizeMax > 0) {
            temp.append("&AND;");
            temp.append("size").append("&LT;").append(Long.toString(_parameters.SizeMax));
        }

        return temp.toString();
    }

    /**
     * Build filter fields
     * <body> <size>0</size> <uid /> </body>
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getFilterFields()
     */
    public TProperty[] getFilterFields() {
        TProperty[] filterFields;

        // No body
        if (_parameters.NoBody) {
            // NoBody asks for a body of size 0 plus the uid, so the server sends the file
            // description without content.
            filterFields = new TProperty[2];

            filterFields[0] = new TProperty();
            filterFields[0].Name = "body";
            filterFields[0].PropParams = new TPropParam[1];
            filterFields[0].PropParams[0] = new TPropParam();
            filterFields[0].PropParams[0].Name = "size";
            filterFields[0].PropParams[0].Type = "int";
            filterFields[0].PropParams[0].ValEnums = new String[] { Integer.toString(0) };

            filterFields[1] = new TProperty();
            filterFields[1].Name = "uid";
        }
        // Thumbnail
        else {
            // Otherwise asks for a thumbnail scaled to the given width and height, for example
            // width 96 and height 96 give ValEnums "96" and "96", plus the uid.
            filterFields = new TProperty[2];

            filterFields[0] = new TProperty();
            filterFields[0].Name = "thumbnail";
            filterFields[0].PropParams = new TPropParam[2];

            filterFields[0].PropParams[0] = new TPropParam();
            filterFields[0].PropParams[0].Name = "width";
            filterFields[0].PropParams[0].Type = "int";
            filterFields[0].PropParams[0].ValEnums = new String[] { Integer.toString(_parameters.Width) };

            filterFields[0].PropParams[1] = new TPropParam();
            filterFields[0].PropParams[1].Name = "height";
            filterFields[0].PropParams[1].Type = "int";
            filterFields[0].PropParams[1].ValEnums = new String[] { Integer.toString(_parameters.Height) };

            filterFields[1] = new TProperty();
            filterFields[1].Name = "uid";
        }

        return filterFields;
    }

    public String getParameters() {
        // With DbParameters null and FolderGuid "abc" the result is "?folder=abc"; with
        // DbParameters "?a=1" it is "?a=1&folder=abc"; with both null it is null.
        String parameters = _parameters.DbParameters;

        if (_parameters.FolderGuid != null) {
            if (parameters == null)
                parameters = "?folder=" + _parameters.FolderGuid;
            else
                parameters += "&folder=" + _parameters.FolderGuid;
        }

        return parameters;
    }

	public boolean isEmpty() {		
		// Reports an empty local store with a count of zero, matching hasNextId, so nothing is
		// ever sent from this side.
		return true;
	}
	
	@Override
	public int getCount() {
		return 0;
	}

    @Override
    public void deleteEntry(String id) throws SyncException {
        
    }

    @Override
    public void itemStatus(TSyncId id, String serverId, int error) {
        
    }
}
