/*
 * Receive-only sync connector that stores one page of conversation summaries from the server in
 * the conversation-browsing content provider. init takes the "UI" parameter object, which supplies
 * the context, page number, page size and favorite filter, and builds the capabilities and a
 * contact lookup. initConnector fixes the source name that getDataStore and getLocalName report.
 * After open, the first addEntry deletes the stored rows of the current page, and each received
 * item is parsed by BConversationMessageObjectParser and inserted with a contact-based merge key.
 * The enumeration and read methods report no local data, so nothing is sent back.
 */
package com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation;

import android.content.ContentValues;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider;
import com.dalvato.sync.client.connector.BConnectorFactory;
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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * ConversationConnector.
 * 
 */
public class BConversationBrowsingConnector implements IDataConnector {

	/**
	 * Checked against each incoming item's encoding type and advertised in the capabilities, the
	 * data store and the sync capabilities.
	 */
	private static final String CONTENT_TYPE = "application/conversation+wbxml";

	private static final String CONTENT_VERSION = "1.0";

	private static final String TAG = new StringBuilder(BConversationBrowsingConnector.class.getSimpleName()).append(" - ").toString();

	private String _clientDbName;

	private int _DbId;
	
	/**
	 * Supplied by init and read by addEntry, getFilterRecord and getFilterFields, so init must run
	 * before any of them.
	 */
	private TConversationConnectorParameters mParameters;
	
	/**
	 * Set by open and cleared by the first addEntry or by close, so the page is deleted at most
	 * once per session.
	 */
	private boolean mMustDelete;

	private ContactAccess mContactAccess;

	private TConnectorCapabilities mCapabilities;

	/**
	 * Counts items received since open; it is only written to the debug log at close.
	 */
	private int mNbReceivedItems;

	/**
	 * {@inheritDoc}
	 * 
	 */
	public void init(HashMap parameters, DataInputStream dataInput) throws SyncException {
		// The "UI" entry must be a TConversationConnectorParameters; its context is used right
		// away to create the contact access.
		mParameters = (TConversationConnectorParameters) parameters.get("UI");

		mCapabilities = new TConnectorCapabilities();
		// Items are compared by hash code and no id mapping is kept; getParameters also asks for
		// no mapping.
		mCapabilities.UseHashCode = true;
		mCapabilities.UseMapping = false;
		mCapabilities.UseSoftDelete = false;
		mCapabilities.IsHierarchical = false;
		mCapabilities.SupportTruncatedItem = false;
		mCapabilities.OneItemPerPackage = false;
		mCapabilities.FolderContentType = null;
		mCapabilities.ContentType = CONTENT_TYPE;
		mCapabilities.SendMapping = false;
		
		mContactAccess = ContactAccessFactory.create(mParameters.context);
	}

	/**
	 * initConnector.
	 * 
	 * @param a_Param Object
	 * @param a_DbId int
	 * @param a_StrXMLParam Map
	 * @param a_AdditionalParam Object
	 * @throws IOException
	 */
	public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam, Object a_AdditionalParam) throws IOException {
		_DbId = a_DbId;
		
		// Use source ref in config file if exist else use default one
		final String name = (String) a_StrXMLParam.get(BConnectorFactory.DBNAMES_ENTRY);
		// A non-empty DbName from the connector's configuration wins; otherwise the default name
		// for the database id is used.
		if (!TextUtils.isEmpty(name)) {
			_clientDbName = name;
		} else {
			_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_DbId);
		}
	}

	/**
	 * useNatifSyncAdapter.
	 * 
	 * @return boolean
	 */
	public boolean useNatifSyncAdapter() {
		return false;
	}

	/**
	 * getCapabilities. {@inheritDoc}
	 * 
	 * @return TConnectorCapabilities
	 */
	public final TConnectorCapabilities getCapabilities() {
		return mCapabilities;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public void terminate() {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws SyncException
	 */
	public boolean open(int a_SyncMode) throws SyncException {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "open a_SyncMode="+a_SyncMode);
		// Arms the one-time deletion for the new session and restarts the received-item count.
		mMustDelete = true;
		mNbReceivedItems = 0;
		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws SyncException
	 */
	public void close(DataOutputStream a_DataOutput) throws SyncException {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "close mNbReceivedItems="+mNbReceivedItems);
		mMustDelete = false;
	}

	/**
	 * getDataStore. {@inheritDoc}
	 * 
	 * @return TDataStore
	 */
	public TDataStore getDataStore() {

		TDataStore datastore = new TDataStore();
		datastore.SourceRef = _clientDbName;
		datastore.EncodingPref = new TEncodingInf();
		datastore.EncodingPref.ContentType = CONTENT_TYPE;
		datastore.EncodingPref.Version = CONTENT_VERSION;
		// Decoding shares the same TEncodingInf object as encoding, so a change to one also
		// changes the other.
		datastore.DecodingPref = datastore.EncodingPref;
		datastore.FilterRx = new TEncodingInf();
		datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
		datastore.FilterRx.Version = "1.0";
		datastore.FilterCapabilities = new TFilterCapabilities();
		datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
		datastore.FilterCapabilities.Version = "1.0";
		// These keywords are the ones getFilterRecord uses to request a page.
		datastore.FilterCapabilities.KeyWords = new String[] { "NUMBER", "START" };
		datastore.SyncModes = new int[] { 205 };
		datastore.SyncCapabilities = new TSyncCapabilities[] { getSyncCapabilities() };
		datastore.SupportHierarchicalSync = false;
		datastore.MaxGuidSize = 0;
		datastore.Memory = null;

		return datastore;
	}

	/**
	 * getSyncCapabilities.
	 * 
	 * @return TSyncCapabilities
	 */
	private TSyncCapabilities getSyncCapabilities() {
		final TSyncCapabilities syncCapabilities = new TSyncCapabilities();
		syncCapabilities.ContentType = CONTENT_TYPE;
		syncCapabilities.Version = "1.0";
		syncCapabilities.FieldLevel = true;
		// Advertises five property names, with field-level support.
		syncCapabilities.Properties = new TProperty[5];

		syncCapabilities.Properties[0] = new TProperty();
		syncCapabilities.Properties[0].Name = "id";
		
		syncCapabilities.Properties[1] = new TProperty();
		syncCapabilities.Properties[1].Name = "msisdn";

		syncCapabilities.Properties[2] = new TProperty();
		syncCapabilities.Properties[2].Name = "itemCount";

		syncCapabilities.Properties[3] = new TProperty();
		syncCapabilities.Properties[3].Name = "body";
		
		syncCapabilities.Properties[4] = new TProperty();
		syncCapabilities.Properties[4].Name = "favorite";		
		
		return syncCapabilities;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public void setDataStore(TDataStore a_DataStore) {
		// do nothing
	}

	/**
	 * sendDevInf.
	 * 
	 * @return boolean
	 */
	public boolean sendDevInf() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws SyncException
	 */
	public void createListIds(boolean a_bFirstSync, boolean a_bOnlyAdd, long a_StartDate) throws SyncException {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return boolean
	 */
	public boolean hasNextFolderId() {

		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return TSyncId
	 */
	public TSyncId nextFolderId() {
		return null;
	}

	/**
	 * hasNextId. {@inheritDoc}
	 * 
	 * @return boolean
	 */
	public boolean hasNextId() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return TSyncId
	 */
	public TSyncId nextSyncId(boolean a_Deleted) {
		return null;
	}

	/**
	 * nextId. {@inheritDoc}
	 * 
	 * @return String
	 */
	public String nextId() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return long
	 * @throws SyncException
	 */
	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {

		return 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return TSyncId
	 * @throws SyncException
	 */
	public TSyncId addEntry(TSyncId a_NewParentId, TSyncItem a_Entry) throws SyncException {
		// don't care about folder hierarchy

		if (a_Entry.EncodingType == null || !a_Entry.EncodingType.equals(CONTENT_TYPE)) {
			// An item with a missing or different content type is rejected before anything is
			// deleted or stored.
			throw new SyncException(9);
		}
		// Only rows of the current page that are not marked deleted are removed, so other pages
		// stay cached.
		if (mMustDelete) {
			// first item of the session: drop the previously stored page
			mParameters.context.getContentResolver().delete(ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI, 
					"page=" + mParameters.page + " and is_deleted=0",
					null);
			mMustDelete = false;
		}
		mNbReceivedItems++;
		
		final TConversationMessage m = new TConversationMessage();
		final BConversationMessageObjectParser parser = new BConversationMessageObjectParser(m);
		// Parsing is outside the try below, so a parse SyncException reaches the caller as is,
		// while storage errors are wrapped.
		parser.parse(a_Entry.Data);

		Uri insertedConversationBrowsingUri;
		try {
		ContentValues cv = new ContentValues();
		cv.put("server_id", m.conversationId);
		
		cv.put("msisdn", m.msisdn);
		cv.put("sent_date", m.sentDate);
		cv.put("body", m.body);
		cv.put("item_count", m.itemCount);
		cv.put("is_favorite", m.isFavorite);
		cv.put("page", mParameters.page);
		cv.put("favorite_filter", mParameters.filterFavorite);
		cv.put("is_deleted", false);


		ContactHandle contactHandle = mContactAccess.getContactHandleWithPhoneNumber(m.msisdn);
		// With no contact found, rows are merged on the number's caller-ID minimal-match form;
		// otherwise they are merged on the contact id, so numbers of one contact share a key.
		if (contactHandle.ContactId == -1L) {
			// No matching contact: merge on the phone number
			cv.put("merge_id", PhoneNumberUtils.toCallerIDMinMatch(m.msisdn));
		} else {
			cv.put("merge_id", String.valueOf(contactHandle.ContactId));
		}

		insertedConversationBrowsingUri = mParameters.context.getContentResolver().insert(ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI, cv);
		} catch(Exception e) {
			throw new SyncException(9, e.getMessage());
		}

		// The new row id (the last URI segment) becomes the sync id; a failed insert that returns
		// no URI gives null.
		return insertedConversationBrowsingUri != null ? new TSyncId(insertedConversationBrowsingUri.getLastPathSegment(), null) : null;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	public void deleteEntry(TSyncId a_Id) throws SyncException {
	}

	/**
	 * deleteEntry. {@inheritDoc}
	 * 
	 */
	public void deleteEntry(String a_Id) throws SyncException {
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public void moveEntry(TSyncId a_Id, TSyncId a_NewParentId) throws SyncException {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return TSyncItem
	 * @throws SyncException
	 */
	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Truncate) throws SyncException {
		return null;
	}

	/**
	 * getEntry. {@inheritDoc}
	 * 
	 * @return TSyncItem
	 */
	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
		return null;
	}

	/**
	 * itemStatus.
	 * 
	 * @param a_Id TSyncId
	 * @param a_CmdRef String
	 * @param a_Status int
	 */
	public void itemStatus(TSyncId a_Id, String a_CmdRef, int a_Status) {
	}

	/**
	 * getCount. {@inheritDoc}
	 * 
	 * @return int
	 */
	public int getCount() {

		return 0;
	}

	/**
	 * hasMoreData.
	 * 
	 * @return boolean
	 */
	public boolean hasMoreData() {
		return false;
	}

	/**
	 * getLocalName.
	 * 
	 * @return String
	 */
	public String getLocalName() {
		return _clientDbName;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public String getParameters() {
		// Query string appended to the request; it disables both server and client mapping.
		final String parameters = "?server-mapping=false&mapping=false";

		return parameters;
	}

	/**
	 * Page request in the filter syntax: with 20 items per page and page 2 the result is
	 * "NUMBER&EQ;20&AND;START&EQ;40". If pages are counted from 0, page 0 starts at item 0.
	 */
	public String getFilterRecord() {
		final StringBuilder res = new StringBuilder(100);
		
		res.append("NUMBER");
		res.append("&EQ;");
		res.append(mParameters.nbItemPerPage);
		res.append("&AND;");
		res.append("START");
		res.append("&EQ;");
		res.append(mParameters.nbItemPerPage * mParameters.page);
		
		return res.toString();
	}

	/**
	 * A single "favorite" property whose one boolean parameter lists the current filter value, for
	 * example "true".
	 */
	public TProperty[] getFilterFields() {
		final TProperty[] p = { new TProperty() };
		p[0].Name = "favorite";
		p[0].PropParams = new TPropParam[1];
		p[0].PropParams[0] = new TPropParam();
		p[0].PropParams[0].Name = "favorite";
		p[0].PropParams[0].Type = "boolean";
		p[0].PropParams[0].ValEnums = new String[] { String.valueOf(mParameters.filterFavorite) };
		
		return p;
	}
}
