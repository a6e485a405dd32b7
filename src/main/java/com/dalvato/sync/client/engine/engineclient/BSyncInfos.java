package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.utils.ITransportParams;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * What the engine needs to run a session: the user, the client settings, the transport settings,
 * the server and network of this sync, and the last sync infos. The first-use flag, the Wi-Fi
 * auth token and the server's next nonce are kept between syncs.
 */
public class BSyncInfos extends BPersistentObject {

	private static final String OBJECT_ID = "syncinfos";

	/** Start sync mode of a sync the user started himself */
	private static final int START_SYNC_MANUAL = 3;

	private BUserInfos _userInfos;

	private AppSyncConfig _config;

	private Object _context;

	private BLastSyncInfos _lastSyncInfos;

	private ITransportParams _httpParams;

	private boolean _firstSync = true;

	private String _authToken;

	private String _nonce;

	private String _networkType;

	private boolean _wifiAuthByToken;

	private boolean _proxyUsed;

	private boolean _sequential;

	private boolean _syncMlLight;

	private int _databasesSynced;

	private String _serverUrl;

	private String _serverUrlWifi;

	private String _newVersion;

	private String _syncType;

	private String _deviceId;

	public BSyncInfos(BUserInfos a_UserInfos, AppSyncConfig a_Config, Object a_Context) throws IOException {
		super(a_Context);
		_userInfos = a_UserInfos;
		_config = a_Config;
		_context = a_Context;
		_lastSyncInfos = new BLastSyncInfos(a_Context);
	}

	@Override
	public void load() {
		super.load();
		_lastSyncInfos.load();
	}

	@Override
	public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException {
		_firstSync = a_DataInputStream.readBoolean();
		_authToken = readString(a_DataInputStream);
		_nonce = readString(a_DataInputStream);
	}

	@Override
	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException {
		a_DataOutputStream.writeBoolean(_firstSync);
		writeString(a_DataOutputStream, _authToken);
		writeString(a_DataOutputStream, _nonce);
	}

	static String readString(DataInputStream a_In) throws IOException {
		return a_In.readBoolean() ? a_In.readUTF() : null;
	}

	static void writeString(DataOutputStream a_Out, String a_Value) throws IOException {
		a_Out.writeBoolean(a_Value != null);
		if (a_Value != null) {
			a_Out.writeUTF(a_Value);
		}
	}

	@Override
	public void setDefaultValues() {
		_firstSync = true;
		_authToken = null;
		_nonce = null;
	}

	@Override
	public String getObjectId() {
		return OBJECT_ID;
	}

	/**
	 * The next sync is the first use of the application again.
	 */
	public void resetFirstSync() {
		setFirstSync(true);
	}

	public boolean isFirstSync() {
		return _firstSync;
	}

	public void setFirstSync(boolean a_FirstSync) {
		if (_firstSync != a_FirstSync) {
			_firstSync = a_FirstSync;
			_hasChanged = true;
			save();
		}
	}

	public BUserInfos getUserInfos() {
		return _userInfos;
	}

	public BLastSyncInfos getLastSyncInfos() {
		return _lastSyncInfos;
	}

	public AppSyncConfig getConfig() {
		return _config;
	}

	public Object getContext() {
		return _context;
	}

	public ITransportParams getHttpParams() {
		return _httpParams;
	}

	public void setHttpParams(ITransportParams a_HttpParams) {
		_httpParams = a_HttpParams;
	}

	public boolean addsMsgIdParameter() {
		return _config != null && _config.ADD_MSG_ID_PARAMETER;
	}

	/**
	 * @return the key of the device model, sent with each message
	 */
	public String getXVoxKey() {
		IDevice device = DeviceFactory.getInstance();
		return device != null ? device.getDeviceKey() : null;
	}

	public String getAuthToken() {
		return _authToken;
	}

	public void setAuthToken(String a_AuthToken) {
		_authToken = a_AuthToken;
		_hasChanged = true;
		save();
	}

	/**
	 * @return the nonce the server gave for the next MD5 authentication
	 */
	public String getNonce() {
		return _nonce;
	}

	public void setNonce(String a_Nonce) {
		_nonce = a_Nonce;
		_hasChanged = true;
		save();
	}

	public String getNetworkType() {
		return _networkType;
	}

	public void setNetworkType(String a_NetworkType) {
		_networkType = a_NetworkType;
	}

	public boolean isWifi() {
		return "wifi".equals(_networkType);
	}

	public boolean isWifiAuthByToken() {
		return _wifiAuthByToken;
	}

	public void setWifiAuthByToken(boolean a_WifiAuthByToken) {
		_wifiAuthByToken = a_WifiAuthByToken;
	}

	public boolean isProxyUsed() {
		return _proxyUsed;
	}

	public void setProxyUsed(boolean a_ProxyUsed) {
		_proxyUsed = a_ProxyUsed;
	}

	/**
	 * @return the connection timeout of the current network in ms
	 */
	public int getConnectionTimeout() {
		int timeout = 0;
		if (_httpParams != null) {
			timeout = isWifi() ? _httpParams.getConnectionTimeoutWifi() : _httpParams.getConnectionTimeout();
		}
		if (timeout <= 0 && _config != null) {
			timeout = _config.CONNECTION_TIME_OUT;
		}
		return timeout > 0 ? timeout : 60000;
	}

	/**
	 * @return the delay in ms before a message is sent again
	 */
	public long getRetryDelay() {
		return _httpParams != null ? _httpParams.getRetryDelay() : 0;
	}

	/**
	 * @return the largest message the client sends on the current network, 0 when not set
	 */
	public int getMaxMsgSize() {
		if (_httpParams == null) {
			return 0;
		}
		return isWifi() ? _httpParams.getMaxSizeWifi() : _httpParams.getMaxSize();
	}

	/**
	 * @return the id of the device, its source in each message
	 * @throws IOException when the device gives none
	 */
	public String getDeviceId() throws IOException {
		if (_deviceId == null) {
			IDevice device = DeviceFactory.getInstance();
			if (device == null) {
				throw new IOException("No device");
			}
			_deviceId = device.getDeviceId();
		}
		return _deviceId;
	}

	public boolean isDatabaseFirstSync(int a_DbId) {
		Boolean firstSync = _lastSyncInfos.getFirstSync(a_DbId);
		return firstSync == null || firstSync.booleanValue();
	}

	public void unsetDatabaseFirstSync(int a_DbId) {
		_lastSyncInfos.setFirstSync(a_DbId, false);
	}

	public void setSequential(boolean a_Sequential) {
		_sequential = a_Sequential;
	}

	public void setSyncMlLight(boolean a_SyncMlLight) {
		_syncMlLight = a_SyncMlLight;
	}

	public void setDatabasesSynced(int a_DbIds) {
		_databasesSynced = a_DbIds;
	}

	public void setServerURLs(String a_Url, String a_WifiUrl) {
		_serverUrl = a_Url;
		_serverUrlWifi = a_WifiUrl;
	}

	/**
	 * @return the server of the current network: the Wi-Fi one on Wi-Fi when it is set
	 */
	public String getServerUrl() {
		if (isWifi() && _serverUrlWifi != null && _serverUrlWifi.length() > 0) {
			return _serverUrlWifi;
		}
		return _serverUrl;
	}

	public TDataBaseParameters addDatabase(int a_DbId, int a_SyncMode, Object a_ConnectorParam, TUids[] a_Uids) {
		return _lastSyncInfos.addDatabase(a_DbId, a_SyncMode, a_ConnectorParam, a_Uids);
	}

	/**
	 * @return 3 when the user started the sync (the sync mode header of the transport is
	 *         "manual"), 0 otherwise
	 */
	public int getStartSyncMode() {
		Map headers = _httpParams != null ? _httpParams.getHeaders() : null;
		if (headers != null && "manual".equals(headers.get("x-vox-syncmode"))) {
			return START_SYNC_MANUAL;
		}
		return 0;
	}

	public void setNewVersion(String a_NewVersion) {
		_newVersion = a_NewVersion;
	}

	/**
	 * @return "sync", "backup", "restore" or "browsing", sent in the headers of each message
	 */
	public String getSyncType() {
		return _syncType;
	}

	public void setSyncType(String a_SyncType) {
		_syncType = a_SyncType;
	}
}
