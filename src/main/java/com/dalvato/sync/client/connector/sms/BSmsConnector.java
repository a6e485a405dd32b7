package com.dalvato.sync.client.connector.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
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
import com.dalvato.tools.SmsTools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SMS database (64): the SMS of the journal (events of type 101) sent as SMS objects. SMS
 * from the server are written into the phone and the journal when the configuration enables
 * the SMS restore (EnableRestoreSms).
 */
public class BSmsConnector implements IDataConnector {

    private static final String TAG = "BSmsConnector - ";

    private static final String SMS_SELECTION = "_type=101";

    private TConnectorParameters _parameters;
    private TConnectorCapabilities _capabilities;
    private Iterator<TSyncId> _idsEnum;
    private String _clientDbName;
    private ContactAccess _contactAccess;

    public BSmsConnector() {
        _capabilities = new TConnectorCapabilities();
        // the ids handed out are the journal's row ids
        _capabilities.UseMapping = true;
        _capabilities.SendMapping = true;
        _capabilities.ContentType = BSMSObjectEncoder.CONTENT_TYPE;
    }

    @Override
    public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam, Object a_AdditionalParam) throws IOException {
        String strDbName = (String) a_StrXMLParam.get(BConnectorFactory.DBNAMES_ENTRY);
        _clientDbName = !TextUtils.isEmpty(strDbName) ? strDbName : BConnectorFactory.getVoxDefaultDataBaseName(a_DbId);
    }

    @Override
    public boolean useNatifSyncAdapter() {
        return false;
    }

    @Override
    public TConnectorCapabilities getCapabilities() {
        return _capabilities;
    }

    @Override
    public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException {
        _parameters = (TConnectorParameters) a_Parameters.get("UI");
        _contactAccess = ContactAccessFactory.create(getContext());
    }

    private Context getContext() {
        return (Context) _parameters.mContext;
    }

    @Override
    public void terminate() {
    }

    @Override
    public boolean open(int a_SyncMode) throws SyncException {
        return PARSERENUM.SyncMode.isSlowMode(a_SyncMode);
    }

    @Override
    public void close(DataOutputStream a_DataOutput) throws SyncException {
    }

    @Override
    public TDataStore getDataStore() {
        TDataStore datastore = new TDataStore();
        datastore.SourceRef = _clientDbName;
        datastore.EncodingPref = new TEncodingInf();
        datastore.EncodingPref.ContentType = BSMSObjectEncoder.CONTENT_TYPE;
        datastore.EncodingPref.Version = BSMSObjectEncoder.CONTENT_VERSION;
        datastore.DecodingPref = datastore.EncodingPref;
        datastore.SyncModes = new int[] { 200, 202, 204 };
        return datastore;
    }

    @Override
    public void setDataStore(TDataStore a_DataStore) {
    }

    @Override
    public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync) throws SyncException {
        List<TSyncId> ids = new ArrayList<TSyncId>();
        Cursor cursor = getContext().getContentResolver().query(Event.CONTENT_URI, new String[] { "_id", "_modified" },
                SMS_SELECTION, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(new TSyncId(Long.toString(cursor.getLong(0)), cursor.getLong(1), null));
            }
            cursor.close();
        }
        _idsEnum = ids.iterator();
    }

    @Override
    public boolean hasNextFolderId() {
        return false;
    }

    @Override
    public TSyncId nextFolderId() {
        return null;
    }

    @Override
    public boolean hasNextId() {
        return _idsEnum != null && _idsEnum.hasNext();
    }

    @Override
    public TSyncId nextSyncId(boolean a_ExitOnError) {
        return hasNextId() ? _idsEnum.next() : null;
    }

    @Override
    public String nextId() {
        return null;
    }

    /**
     * The SMS of an object as a journal event.
     */
    private TEvent toEvent(TSyncItem a_Entry) throws SyncException {
        if (!BSMSObjectEncoder.CONTENT_TYPE.equals(a_Entry.EncodingType)) {
            throw new SyncException(9);
        }
        TSMS sms = new TSMS();
        new BSMSObjectParser(sms).parse(a_Entry.Data);
        if (TextUtils.isEmpty(sms.mSender)) {
            throw new SyncException(9);
        }
        TEvent event = new TEvent();
        event.Type = 101;
        event.Status = sms.folderToStatus();
        event.Priority = 3;
        event.Msisdn = sms.mSender;
        event.Data = sms.getSmsText();
        event.Begin = sms.mReceived;
        event.Created = sms.mReceived;
        event.Modified = sms.mReceived;
        ContactHandle contactHandle = _contactAccess.getContactHandleWithPhoneNumber(sms.mSender);
        event.setContactHandle(contactHandle);
        return event;
    }

    @Override
    public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
        TEvent event = toEvent(a_Entry);
        // the row keeps its link to the phone's SMS
        ContentValues values = event.toValues();
        values.remove("_exid");
        if (getContext().getContentResolver().update(Uri.withAppendedPath(Event.CONTENT_URI, a_Entry.ClientId), values, null, null) <= 0) {
            throw new SyncException(11);
        }
        return 0;
    }

    @Override
    public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
        TEvent event = toEvent(a_Entry);
        if (!AppConfig.ENABLE_RESTORE_SMS) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "addEntry, SMS restore disabled");
            return null;
        }
        // the SMS goes back into the phone, and into the journal under its new id
        Uri sms = SmsTools.restoreSMS(getContext(), event.Msisdn, Long.toString(event.Begin),
                Integer.toString(event.Status), event.Data);
        if (sms == null) {
            throw new SyncException(14);
        }
        event.ExId = Long.parseLong(sms.getLastPathSegment());
        event.insertInDatabase(getContext(), true);
        return event.Id > 0 ? new TSyncId(Long.toString(event.Id), null) : null;
    }

    @Override
    public void deleteEntry(TSyncId a_Id) throws SyncException {
        deleteEntry(a_Id.getId());
    }

    @Override
    public void deleteEntry(String a_Id) throws SyncException {
        if (getContext().getContentResolver().delete(Uri.withAppendedPath(Event.CONTENT_URI, a_Id), null, null) <= 0) {
            throw new SyncException(11);
        }
    }

    @Override
    public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {
    }

    @Override
    public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
        return null;
    }

    @Override
    public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
        if (a_Id == null) {
            return null;
        }
        TSMS sms = new TSMS();
        if (!sms.load(getContext(), a_Id.getId())) {
            throw new SyncException(11);
        }
        TSyncItem syncItem = new TSyncItem();
        syncItem.EncodingType = BSMSObjectEncoder.CONTENT_TYPE;
        syncItem.ClientId = a_Id.getId();
        syncItem.Data = new BSMSObjectEncoder(sms).encode();
        return syncItem;
    }

    @Override
    public boolean hasMoreData() {
        return false;
    }

    @Override
    public void itemStatus(TSyncId a_Id, String a_ServerId, int a_nError) {
    }

    @Override
    public String getFilterRecord() {
        return null;
    }

    @Override
    public TProperty[] getFilterFields() {
        return null;
    }

    @Override
    public boolean sendDevInf() {
        return false;
    }

    @Override
    public String getParameters() {
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        Cursor cursor = getContext().getContentResolver().query(Event.CONTENT_URI, new String[] { "_id" },
                SMS_SELECTION, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    @Override
    public String getLocalName() {
        return _clientDbName;
    }
}
