package com.dalvato.sync.client.launcher;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.DeviceListParserConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.BDataManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.BSyncManager;
import com.dalvato.sync.client.engine.engineclient.BUserInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.engineclient.TDeviceInfo;
import com.dalvato.sync.client.engine.engineclient.TSyncInf;
import com.dalvato.sync.client.engine.engineclient.TUids;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.tools.VersionTools;
import com.dalvato.utils.BSyncDBLogger;

import java.io.IOException;

/**
 * Launch a synchronisation to the BLanguila engine.
 */
public class BSyncLauncher implements ISyncEvent {

	/**
	 * Sync client event interface.
	 * 
	 */
	public interface ISyncLauncherEvent {
		/**
		 * <ul>
		 * <li> nSyncState: Progression information message; Value : SyncMLEvent_Enum</li>
		 * <li> pDisplay: Graphics information from the event</li>
		 * <li> nSendBytes: Sent number of bytes</li>
		 * <li> nTotalBytes: Total number of bytes </li>
		 * <li> nSendItem: Sent number of item</li>
		 * <li> nTotalItem: Total number of item</li>
		 * </ul>
		 */
		public boolean event(int nSyncState, int nDbId, String pDisplay,
				long nSendBytes, long nTotalBytes, long nSendItem,
				long nTotalItem);
	}

	private IConnectorFactory _connectorFactory;
	private ISyncLauncherEvent _event;
	private BSyncInfos _syncInfos;
	private Object _context;

	/**
	 * Unique constructor: manage the modules factory.
	 * 
	 * @param a_Context
	 *            Application context
	 * @param a_Secure
	 *            Use MD5 authentication
	 * @param a_ProducName
	 *            Product name
	 * @param a_ProductLanguage
	 *            Language of the sync client
	 * @param a_DbId
	 *            Databases parameters for sync.
	 * @param a_ConnectorFactory
	 *            Connector factory
	 * @param a_Event
	 *            Sync events listener - Used for progression Bar
	 * @param a_WhiteMark
	 *            White mark product
	 * @param a_SyncTimeout
	 *            Connection time out
	 */

	public BSyncLauncher(Object a_Context, boolean a_Secure, String a_ProducName, String a_ProductLanguage, int a_DbId,
			IConnectorFactory a_ConnectorFactory, ISyncLauncherEvent a_Event,
			boolean a_WhiteMark, int a_SyncTimeout) {
		_connectorFactory = a_ConnectorFactory;
		_event = a_Event;
		_context = a_Context;

		// The logger is initialised first so the steps below can report errors through it.
		BSyncDBLogger.init(new AndroidDBLogger());

		// manage new devices parsing file

		DeviceFactory.createInstance(a_Context,
				DeviceListParserConfig.getDeviceAuthorized(a_Context),
				a_ProducName, a_WhiteMark);
		// getInstance is used only after createInstance above has built the device factory.
		TDeviceInfo minfo = DeviceFactory.getInstance().getSystemInfo();

		// Device details are logged only in debug builds.
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "BSyncLauncher - deviceId = "
					+ minfo.TEL_DEVICE_ID);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV",
					"BSyncLauncher - deviceSoftwareVersion = "
							+ minfo.TEL_SOFTWARE_VERSION);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "BSyncLauncher - build version = "
					+ minfo.VERSION_RELEASE);
		}
		if (AppConfig.DEBUG) {
			Log
					.d("PHONEBACKUP_SRV", "BSyncLauncher - build sdk = "
							+ minfo.VERSION_SDK);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV",
					"BSyncLauncher - build incremental = "
							+ minfo.VERSION_INCREMENTAL);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "BSyncLauncher - id = " + minfo.ID);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "BSyncLauncher - device = " + minfo.DEVICE);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "BSyncLauncher - board = " + minfo.BOARD);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "BSyncLauncher - brand = "
					+ minfo.MANUFACTURER);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "BSyncLauncher - fingerprint = "
					+ minfo.FINGERPRINT);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "BSyncLauncher - model = " + minfo.MODEL);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "BSyncLauncher - product = "
					+ minfo.PRODUCT);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "BSyncLauncher - host = " + minfo.HOST);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "BSyncLauncher - model = " + minfo.MODEL);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", "BSyncLauncher - msisdn = " + minfo.MSISDN);
		}
		String swv = minfo.TEL_SOFTWARE_VERSION;
		if (swv != null) {
			String[] temp = swv.split("/");
			if (temp != null && temp.length > 1) {
				String toAdd = temp[1];
			}
		}

		String version = VersionTools.getVersionName(_context);
		// manage db selection
		AppSyncConfig config = new AppSyncConfig();
		config.DBS = a_DbId;
		config.DBS_SYNCED = 0;
		config.DBS_AUTO_SYNCED = "";
		config.PRODUCT_NAME = a_ProducName;
		config.VERSION = version;
		config.LANGUAGE = a_ProductLanguage;
		config.ADD_MSG_ID_PARAMETER = true;
		config.CONNECTION_TIME_OUT = a_SyncTimeout;
		config.ADAPTATIVE_DELAY = 0;
		config.AUTH_MD5 = a_Secure;

		try {
			// An IOException here is logged only in debug builds, and construction then fails with it as cause.
			_syncInfos = new BSyncInfos(new BUserInfos(a_Context), config, a_Context);
		} catch (IOException e) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(e);
			}
			throw new IllegalStateException("Unable to build sync infos", e);
		}
		_syncInfos.load();

		// The launcher singleton is created from the loaded sync infos; startSync and stopSync use
		// it through getInstance.
		SyncLauncher.newInstance(_syncInfos);

	}

	/**
	 * Clean memory before deleting
	 */
	public void clean() {
		if (_syncInfos != null) {
			_syncInfos.clean();
		}
	}

	/**
	 * Starts the synchronization session.
	 * 
	 * @param a_DbIds
	 *            For each database a sync Id
	 * @param a_SyncModes
	 *            For each database a sync mode
	 * @param a_ConnectorParam
	 *            For each database a connection Param
	 * @param a_Ids
	 *            Two dimensional tab of Ids by db type TwoWay only
	 * @param a_ForceSlowSync
	 *            force slow sync for all databases
	 * @param a_Detach
	 *            Keep the connection alive when sync is over
	 * @param a_StopIfNoChange
	 *            Stop sync if there is no changes
	 * @param a_Light
	 *            for light sync
	 * @param a_NoResume
	 *            don't resume
	 * @param a_NoSuspend
	 *            not possible to stop the sync
	 * @param a_NetworkType
	 *            Type of network used. Could be WIFI, EDGE, CDMA, ...
	 * @param a_WifiAuthByToken
	 *            Authenticate by token over WIFI
	 * @param a_ProxyUsed
	 *            True if a proxy is used
	 */
	public int startSync(int[] a_DbIds, int[] a_SyncModes,
			Object[] a_ConnectorParam, String[][] a_Ids,
			boolean a_ForceSlowSync, boolean a_StopIfNoChange,
			boolean a_Detach, boolean a_Light, boolean a_NoResume,
			boolean a_NoSuspend, String a_NetworkType,
			boolean a_WifiAuthByToken, boolean a_ProxyUsed) {

		int dbIds = 0;
		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", "BSyncLauncher - StartSync");
		}
		TVoxSyncAccount.setSyncing(_context, true);
		// The flag is a bit set handed to start or resume. Bit 2 is set for a_StopIfNoChange, bit
		// 4 is set when a_Detach is false (inverted), and bit 8 for a_NoSuspend. For example,
		// stop-if-no-change true, detach false and no-suspend true give 2 | 4 | 8 = 14.
		int flag = (a_StopIfNoChange ? 2
				: 0);
		flag |= (a_Detach ? 0 : 4);
		flag |= (a_NoSuspend ? 8 : 0);

		// get information from the default sync account
		TVoxSyncAccount syncAccount = TVoxSyncAccount
				.getDefault(_context, 0);
		// The login and password come from the default account. If there are no user infos,
		// nothing is configured and 8194 is returned.
		BUserInfos userInfos = getSyncInfos().getUserInfos();
		if (userInfos != null) {
			userInfos.setLogin(syncAccount.Username);
			userInfos.setPassword(syncAccount.Password);
			getSyncInfos().setSequential(true);
			getSyncInfos().setNetworkType(a_NetworkType);

			// The ids are combined with OR, so each one is treated as a bit. For example, ids {1,
			// 4} give a databases-synced mask of 5.
			for (int j = 0; j < a_DbIds.length; j++) {
				dbIds |= a_DbIds[j];
			}

			getSyncInfos().setSyncMlLight(a_Light);
			getSyncInfos().setDatabasesSynced(dbIds);
			getSyncInfos().setServerURLs(syncAccount.SyncServerUrl,
					syncAccount.SyncServerUrlWifi);
			// The previous databases are freed before the loop below adds the ones for this call.
			getSyncInfos().getLastSyncInfos().freeDataBases();
			getSyncInfos().setWifiAuthByToken(a_WifiAuthByToken);
			getSyncInfos().setProxyUsed(a_ProxyUsed);

			// Add each database to sync

			for (int i = 0; i < a_DbIds.length; i++) {

				TUids[] uids = null;

				// a_Ids may be null, and any row may be null, which gives that database no server
				// uids. When a_Ids is not null it must have at least a_DbIds.length rows.
				// a_SyncModes and a_ConnectorParam must have that many entries too.
				if (a_Ids != null && a_Ids[i] != null) {
					uids = new TUids[a_Ids[i].length];
					for (int j = 0; j < a_Ids[i].length; j++) {
						uids[j] = new TUids();
						uids[j].ServerUid = a_Ids[i][j];
					}
				}

				// When a slow sync is forced, every mode is converted with toSlowSync; otherwise
				// each mode is passed as given.
				getSyncInfos().addDatabase(
						a_DbIds[i],
						(a_ForceSlowSync ? PARSERENUM.SyncMode
								.toSlowSync(a_SyncModes[i]) : a_SyncModes[i]),
						a_ConnectorParam[i], uids);
			}

			// Only start mode 3 marks the last sync as not automatic; any other mode marks it
			// automatic.
			if (getSyncInfos().getStartSyncMode() == 3) {
				getSyncInfos().getLastSyncInfos().setLastSyncAuto(false);
			} else {
				getSyncInfos().getLastSyncInfos().setLastSyncAuto(true);
			}
			getSyncInfos().setNewVersion(null);

			// resume if possible
			if (!a_NoResume && !a_ForceSlowSync && SyncLauncher.isSuspended()) {
				if (AppConfig.DEBUG) {
					Log.v("PHONEBACKUP_SRV", "BSyncLauncher - Resume");
				}
				return SyncLauncher.getInstance().resume(_connectorFactory,
						this, flag);
			} else {
				if (AppConfig.DEBUG) {
					Log.v("PHONEBACKUP_SRV", "BSyncLauncher - Start");
				}
				return SyncLauncher.getInstance().start(_connectorFactory,
						this, flag);
			}

		}
		// return an internal error if it was impossible to
		// load information about last databases synced and accounts data
		return 8194;
	}

	/**
	 * Stops an existing synchronization session. This method can be called from
	 * another thread.
	 * 
	 * @param a_ForceCloseConnection
	 *            close the connection if true
	 * @param a_SaveSuspendInfos
	 *            must save or not the statistics
	 */
	public void stopSync(boolean a_ForceCloseConnection,
			boolean a_SaveSuspendInfos) {
		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", "BSyncLauncher - StopSync - "
					+ a_SaveSuspendInfos);
		}
		// a_SaveSuspendInfos is only logged here; only a_ForceCloseConnection reaches the
		// launcher.
		SyncLauncher.getInstance().stop(a_ForceCloseConnection);
	}

	/**
	 * <ul>
	 * <li>nSyncState: Progression status message.</li>
	 * <li>nDbId: Current db Id (used for multi databases support)</li>
	 * Values for nSyncState: SyncMLEvent_Enum
	 * <li>uDetail: Internal information for progress bar management</li>
	 */
	public boolean event(int a_nSyncState, int a_nDbId, TSyncInf a_EventInf) {
		// -1 marks a value the event did not supply.
		String pDisplay = null;
		long nSendBytes = -1;
		long nTotalBytes = -1;
		long nSendItem = -1;
		long nTotalItem = -1;

		if (AppConfig.DEBUG) {
			StringBuffer tempBufer = new StringBuffer("event(");
			tempBufer.append("a_nSyncState=").append(a_nSyncState);
			tempBufer.append(", _nDbId=").append(a_nDbId);

			if (a_EventInf != null) {
				tempBufer.append(", EventInf: ");
				tempBufer.append("SendedItem=").append(a_EventInf.SendedItem);
				tempBufer.append(", ItemCount=").append(a_EventInf.ItemCount);
				tempBufer.append(", SendedSize=").append(a_EventInf.SendedSize);
				tempBufer.append(", Size=").append(a_EventInf.Size);
				tempBufer.append(", Display=").append(a_EventInf.Display);
			} else {
				tempBufer.append(", a_EventInf=null");
			}

			tempBufer.append(")");

			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug(tempBufer.toString());
			}
		}
		switch (a_nSyncState) {
		case 4:
		case 5:
			if (a_EventInf != null) {
				pDisplay = a_EventInf.Display;
				nSendBytes = a_EventInf.SendedSize;
				nTotalBytes = a_EventInf.Size;
				nSendItem = a_EventInf.SendedItem;
				nTotalItem = a_EventInf.ItemCount;
			}
			break;
		case 12:
		case 13:
		case 24:
			if (a_EventInf != null) {
				// For these states the listener's slots are reused: nSendBytes carries the item
				// count and nSendItem carries the database id, not byte or item progress.
				nSendBytes = a_EventInf.ItemCount;
				nTotalBytes = a_EventInf.Size;
				nSendItem = a_nDbId;
			}
			break;
		case 7:
		case 8:

			// Clears the syncing flag that startSync set to true. The first-sync reset below runs
			// only when a_nDbId is 0, and then for every database recorded in the last sync infos.
			TVoxSyncAccount.setSyncing(_context, false);

			int count = getSyncInfos().getLastSyncInfos()
					.getNbDatabases();
			for (int i = 0; i < count; i++) {
				if (a_nDbId == 0) {
					TDataBaseParameters dbParam = getSyncInfos()
							.getLastSyncInfos().getLastDatabase(i);
					getSyncInfos()
							.unsetDatabaseFirstSync(dbParam.DbId);
				}
			}
			break;
		default:
			break;
		}

		// With no listener the event is accepted (true). Otherwise the listener's answer is
		// returned. States not handled above pass null and -1 values.
		return (_event == null ? true : _event.event(a_nSyncState, a_nDbId,
				pDisplay, nSendBytes, nTotalBytes, nSendItem, nTotalItem));
	}

	/**
	 * Remove all of the uid from BLanguila Engine. This does not stop the
	 * current sync.
	 * 
	 * @param a_DbIds
	 *            tab of db available on the device.
	 */
	public void removeMapping(int[] a_DbIds) {
		// A null array removes nothing.
		if (a_DbIds != null) {
			for (int i = 0; i < a_DbIds.length; i++) {
				BDataManager.removeMapping(_context, a_DbIds[i]);
			}
		}
	}

	/**
	 * Clean permanent information (suspend information)
	 */
	public void cleanPersistentInfos() {
		// Session, first-sync, user and last-sync data are cleaned before the suspended infos are
		// removed through the connector factory.
		getSyncInfos().clean();
		getSyncInfos().resetFirstSync();
		getSyncInfos().getUserInfos().clean();
		getSyncInfos().getLastSyncInfos().clean();
		BSyncManager.removeSuspendedInfos(_connectorFactory, getSyncInfos());
	}

	public BSyncInfos getSyncInfos() {
		return _syncInfos;
	}
}
