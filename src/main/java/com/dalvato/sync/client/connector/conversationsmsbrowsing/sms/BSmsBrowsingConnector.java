package com.dalvato.sync.client.connector.conversationsmsbrowsing.sms;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.SmsBrowsingColumns;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.sms.BSMSObjectEncoder;
import com.dalvato.sync.client.connector.sms.BSMSObjectParser;
import com.dalvato.sync.client.connector.sms.TSMS;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TFilterCapabilities;
import com.dalvato.sync.client.engine.parser.TProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The SMS browsing database (131072): one page of the SMS of some conversations kept on the
 * server, received as SMS objects into the sms_browsing cache.
 */
public class BSmsBrowsingConnector implements IDataConnector {

	private static final String TAG = "BSmsBrowsingConnector - ";

	private String _clientDbName;

	private TSmsCacheConnectorParameters mParameters;

	private TConnectorCapabilities mCapabilities;

	private boolean mMustDelete;

	public void init(HashMap parameters, DataInputStream dataInput) throws SyncException {
		mParameters = (TSmsCacheConnectorParameters) parameters.get("UI");

		// the connector only receives items
		mCapabilities = new TConnectorCapabilities();
		mCapabilities.UseHashCode = true;
		mCapabilities.ContentType = BSMSObjectEncoder.CONTENT_TYPE;
	}

	public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam, Object a_AdditionalParam) throws IOException {
		final String name = (String) a_StrXMLParam.get(BConnectorFactory.DBNAMES_ENTRY);
		_clientDbName = !TextUtils.isEmpty(name) ? name : BConnectorFactory.getVoxDefaultDataBaseName(a_DbId);
	}

	public boolean useNatifSyncAdapter() {
		return false;
	}

	public TConnectorCapabilities getCapabilities() {
		return mCapabilities;
	}

	public void terminate() {
	}

	public boolean open(int a_SyncMode) throws SyncException {
		// the first item of the session replaces the stored page
		mMustDelete = true;
		return true;
	}

	public void close(DataOutputStream a_DataOutput) throws SyncException {
		mMustDelete = false;
	}

	public TDataStore getDataStore() {
		TDataStore datastore = new TDataStore();
		datastore.SourceRef = _clientDbName;
		datastore.EncodingPref = new TEncodingInf();
		datastore.EncodingPref.ContentType = BSMSObjectEncoder.CONTENT_TYPE;
		datastore.EncodingPref.Version = BSMSObjectEncoder.CONTENT_VERSION;
		datastore.DecodingPref = datastore.EncodingPref;
		datastore.FilterRx = new TEncodingInf();
		datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
		datastore.FilterRx.Version = "1.0";
		datastore.FilterCapabilities = new TFilterCapabilities();
		datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
		datastore.FilterCapabilities.Version = "1.0";
		// the keywords written by getFilterRecord
		datastore.FilterCapabilities.KeyWords = new String[] { "NUMBER", "START", "CONVERSATIONID" };
		datastore.SyncModes = new int[] { 205 };
		return datastore;
	}

	public void setDataStore(TDataStore a_DataStore) {
	}

	public boolean sendDevInf() {
		return false;
	}

	public void createListIds(boolean a_bFirstSync, boolean a_bOnlyAdd, long a_StartDate) throws SyncException {
	}

	public boolean hasNextFolderId() {
		return false;
	}

	public TSyncId nextFolderId() {
		return null;
	}

	public boolean hasNextId() {
		return false;
	}

	public TSyncId nextSyncId(boolean a_Deleted) {
		return null;
	}

	public String nextId() {
		return null;
	}

	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
		return 0;
	}

	public TSyncId addEntry(TSyncId a_NewParentId, TSyncItem a_Entry) throws SyncException {
		if (!BSMSObjectEncoder.CONTENT_TYPE.equals(a_Entry.EncodingType)) {
			throw new SyncException(9);
		}
		final TSMS sms = new TSMS();
		new BSMSObjectParser(sms).parse(a_Entry.Data);

		final String conversationIds = mParameters.filterConversationIds != null ? mParameters.filterConversationIds : "";
		if (mMustDelete) {
			// first item of the session: drop the previously stored page
			mParameters.context.getContentResolver().delete(SmsBrowsingColumns.CONTENT_URI,
					"page=? and conversation_ids=? and is_deleted=0", new String[] { String.valueOf(mParameters.page), conversationIds });
			mMustDelete = false;
		}

		final ContentValues cv = new ContentValues();
		cv.put(SmsBrowsingColumns.SERVER_ID, sms.serverId);
		cv.put(SmsBrowsingColumns.MSISDN, sms.mSender);
		cv.put(SmsBrowsingColumns.SENT_DATE, sms.mReceived);
		cv.put(SmsBrowsingColumns.BODY, sms.getSmsText());
		cv.put(SmsBrowsingColumns.IS_SENT, sms.folderToIsSent());
		cv.put(SmsBrowsingColumns.IS_FAVORITE, sms.isFavorite);
		cv.put(SmsBrowsingColumns.PAGE, mParameters.page);
		cv.put(SmsBrowsingColumns.CONVERSATION_IDS, conversationIds);
		cv.put(SmsBrowsingColumns.IS_DELETED, false);
		final Uri inserted = mParameters.context.getContentResolver().insert(SmsBrowsingColumns.CONTENT_URI, cv);
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "addEntry " + inserted);
		return inserted != null ? new TSyncId(inserted.getLastPathSegment(), null) : null;
	}

	public void deleteEntry(TSyncId a_Id) throws SyncException {
	}

	public void deleteEntry(String a_Id) throws SyncException {
	}

	public void moveEntry(TSyncId a_Id, TSyncId a_NewParentId) throws SyncException {
	}

	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Truncate) throws SyncException {
		return null;
	}

	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
		return null;
	}

	public void itemStatus(TSyncId a_Id, String a_CmdRef, int a_Status) {
	}

	public int getCount() {
		return 0;
	}

	public boolean hasMoreData() {
		return false;
	}

	public String getLocalName() {
		return _clientDbName;
	}

	public String getParameters() {
		return "?server-mapping=false&mapping=false";
	}

	public String getFilterRecord() {
		// pages start at 0: page 2 of 30 starts at 60
		final StringBuilder res = new StringBuilder(100);
		res.append("NUMBER&EQ;").append(mParameters.nbItemPerPage);
		res.append("&AND;START&EQ;").append(mParameters.nbItemPerPage * mParameters.page);
		if (!TextUtils.isEmpty(mParameters.filterConversationIds)) {
			res.append("&AND;CONVERSATIONID&EQ;").append(mParameters.filterConversationIds);
		}
		return res.toString();
	}

	public TProperty[] getFilterFields() {
		return null;
	}
}
