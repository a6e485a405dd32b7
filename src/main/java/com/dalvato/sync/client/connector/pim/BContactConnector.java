package com.dalvato.sync.client.connector.pim;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.pim.IListAdditionalPIMFactory;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;
import com.dalvato.sync.client.pim20.BContact;
import com.dalvato.sync.client.pim20.BContactList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Connector of the contacts database: the raw contacts of the sync account, sent and received
 * as vCards 2.1 with the fields of the additional PIMs (uid, revision). A contact is listed with
 * the hash of its version, so the engine's mapping tells which are new, changed or deleted.
 */
public class BContactConnector implements IDataConnector {

	private static final String TAG = "BContactConnector - ";

	private static final String CONTENT_TYPE = "text/x-vcard";

	private static final String CONTENT_VERSION = "2.1";

	/** What is loaded of a contact to encode it: all its fields */
	private static final int FILL_MODE = 31;

	private TConnectorCapabilities mCapabilities;

	private Context mContext;

	private int mDbId;

	private String mClientDbName;

	private ListIAdditionalPIM mListIAdditionalPIM;

	private BContactList mContactList;

	private BContactObjectEncoder mEncoder;

	private Enumeration<TSyncId> mIds;

	public BContactConnector() {
		mCapabilities = new TConnectorCapabilities();
		mCapabilities.UseHashCode = true;
		mCapabilities.UseMapping = true;
		mCapabilities.UseSoftDelete = false;
		mCapabilities.IsHierarchical = false;
		mCapabilities.SupportTruncatedItem = false;
		mCapabilities.OneItemPerPackage = false;
		mCapabilities.FolderContentType = null;
		mCapabilities.ContentType = CONTENT_TYPE;
		// the server learns the local id of each contact it adds
		mCapabilities.SendMapping = true;
	}

	@Override
	public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam, Object a_AdditionalParam) throws IOException {
		mContext = (Context) a_Param;
		mDbId = a_DbId;
		String name = (String) a_StrXMLParam.get(BConnectorFactory.DBNAMES_ENTRY);
		if (!TextUtils.isEmpty(name)) {
			mClientDbName = name;
		} else {
			mClientDbName = BConnectorFactory.getVoxDefaultDataBaseName(mDbId);
		}
		if (a_AdditionalParam instanceof IListAdditionalPIMFactory) {
			mListIAdditionalPIM = ((IListAdditionalPIMFactory) a_AdditionalParam).newListIAdditionalPIM();
		} else {
			mListIAdditionalPIM = new ListIAdditionalPIM();
		}
	}

	@Override
	public boolean useNatifSyncAdapter() {
		return false;
	}

	@Override
	public TConnectorCapabilities getCapabilities() {
		return mCapabilities;
	}

	/**
	 * Opens the account's contact list and sets up the encoder's fields: the device's, then the
	 * additional PIMs'.
	 */
	@Override
	public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException {
		TPimConnectorParameters parameters = (TPimConnectorParameters) a_Parameters.get("UI");
		try {
			mContactList = new BContactList(mDbId, mContext, AndroidDeviceFactory.createDevice(mContext));
		} catch (IOException ex) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "init - no sync account", ex);
			}
			throw new SyncException(7);
		}
		if (parameters != null) {
			mContactList.setDontReverseFormattedName(!parameters.mAscendant);
		}
		mListIAdditionalPIM.init(mContext);
		mContactList.setListIAdditionalPIM(mListIAdditionalPIM);

		IDevice device = DeviceFactory.getInstance();
		mEncoder = new BContactObjectEncoder(mContactList, mListIAdditionalPIM, device.oldEncoding());
		device.getFields(mContactList, mEncoder.getFields(), 0);
		mListIAdditionalPIM.getFields(mEncoder.getFields());
	}

	@Override
	public void terminate() {
	}

	/**
	 * A refresh from the server replaces the phone's contacts with the server's: they are deleted
	 * first.
	 */
	@Override
	public boolean open(int a_SyncMode) throws SyncException {
		if (PARSERENUM.SyncMode.isSlowMode(a_SyncMode) && PARSERENUM.SyncMode.isImportMode(a_SyncMode)) {
			createListIds(true, true, 0);
			while (hasNextId()) {
				deleteEntry(nextSyncId(true));
			}
		}
		return PARSERENUM.SyncMode.isSlowMode(a_SyncMode);
	}

	@Override
	public void close(DataOutputStream a_DataOutput) throws SyncException {
		mIds = null;
	}

	@Override
	public TDataStore getDataStore() {
		TDataStore datastore = new TDataStore();
		datastore.SourceRef = mClientDbName;
		datastore.EncodingPref = new TEncodingInf();
		datastore.EncodingPref.ContentType = CONTENT_TYPE;
		datastore.EncodingPref.Version = CONTENT_VERSION;
		datastore.DecodingPref = datastore.EncodingPref;
		datastore.SyncModes = new int[] { 200, 201, 202, 203, 204, 205 };
		datastore.SupportHierarchicalSync = false;
		datastore.MaxGuidSize = 0;
		datastore.Memory = null;
		return datastore;
	}

	@Override
	public void setDataStore(TDataStore a_DataStore) {
	}

	@Override
	public void createListIds(boolean a_Refresh, boolean a_RefreshForced, long a_LastSync) throws SyncException {
		try {
			mIds = mContactList.ids(FILL_MODE, mEncoder.getFields());
		} catch (PIMException ex) {
			throw new SyncException(6);
		}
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
		return mIds != null && mIds.hasMoreElements();
	}

	@Override
	public TSyncId nextSyncId(boolean a_ExitOnError) {
		return hasNextId() ? mIds.nextElement() : null;
	}

	@Override
	public String nextId() {
		return null;
	}

	/**
	 * Updates the contact of the entry's client id with its vCard. Its additional fields are
	 * read first, so that those the vCard lacks keep their values.
	 *
	 * @return the new hash of the contact
	 */
	@Override
	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
		checkType(a_Entry);
		BContact contact = (BContact) mContactList.getItem(Long.parseLong(a_Entry.ClientId), false, mEncoder.getFields());
		mListIAdditionalPIM.load(contact);
		mEncoder.decode(true, a_Entry.Data, contact);
		save(contact, true);
		return contact.hashCode();
	}

	/**
	 * Adds a contact from the entry's vCard.
	 *
	 * @return its id and hash
	 */
	@Override
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
		checkType(a_Entry);
		BContact contact = (BContact) mContactList.createContact();
		mEncoder.decode(false, a_Entry.Data, contact);
		save(contact, false);
		return new TSyncId(contact.getId(), 0, contact.hashCode());
	}

	private void checkType(TSyncItem a_Entry) throws SyncException {
		if (a_Entry.EncodingType != null && !a_Entry.EncodingType.equals(CONTENT_TYPE)) {
			throw new SyncException(9);
		}
	}

	private void save(BContact a_Contact, boolean a_Update) throws SyncException {
		try {
			a_Contact.commit(mEncoder.getFields());
		} catch (PIMException ex) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "save", ex);
			}
			throw new SyncException(a_Update ? 12 : 14);
		}
		mListIAdditionalPIM.save(a_Contact, a_Update);
	}

	@Override
	public void deleteEntry(TSyncId a_Id) throws SyncException {
		deleteEntry(a_Id.getId());
	}

	@Override
	public void deleteEntry(String a_Id) throws SyncException {
		mContactList.delete(a_Id);
		mListIAdditionalPIM.delete(a_Id);
	}

	@Override
	public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {
	}

	@Override
	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
		return null;
	}

	/**
	 * Reads the contact of the id as a vCard.
	 *
	 * @return the entry, null if the contact holds nothing to send
	 */
	@Override
	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
		BContact contact = (BContact) mContactList.getItem(Long.parseLong(a_Id.getId()), true, mEncoder.getFields());
		if (contact == null) {
			return null;
		}
		mListIAdditionalPIM.load(contact);
		TSyncItem item = new TSyncItem();
		item.EncodingType = CONTENT_TYPE;
		item.ClientId = a_Id.getId();
		item.Data = mEncoder.encode(contact);
		return item;
	}

	@Override
	public boolean hasMoreData() {
		return false;
	}

	@Override
	public void itemStatus(TSyncId a_Id, String a_ServerId, int a_Error) {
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
		return mContactList.count();
	}

	@Override
	public String getLocalName() {
		return mClientDbName;
	}
}
