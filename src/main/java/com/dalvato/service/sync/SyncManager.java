/*
 * Runs the sync and backup engine as a service component. create reads the service configuration
 * into fields, statics and preferences, builds the transport parameters and the BSyncLauncher, and
 * registers a broadcast receiver plus network and battery listeners. Start, stop, resume, clean
 * and reset requests arrive as broadcasts, and the receiver hands the blocking ones to worker
 * threads. startSync(Intent) gates each request on busy state, account, retry throttle and network
 * rules; launchSync then runs the launcher synchronously under a wake lock and turns its return
 * code into notifications, preferences and an ACTION_SYNC_TERMINATED broadcast. Progress reported
 * through event is moved onto the Handler's thread and rebroadcast as ACTION_SYNC_STATE, while the
 * status-bar progress notification is updated. The flags mSyncStarted, mSyncStopping,
 * mSyncSuspended and mWaiting are shared between the receiver threads, the listeners and the
 * running sync.
 */
package com.dalvato.service.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;
import com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces;
import com.dalvato.sync.client.ab_provider.SyncAdapterFactory;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.ConnectorParamFactory;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation.TConversationConnectorParameters;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.sms.TSmsCacheConnectorParameters;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.BLastSyncInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.media.BUploaderEvent;
import com.dalvato.sync.client.media.connector.file.BFileConnector;
import com.dalvato.sync.client.media.connector.file.TFileId;
import com.dalvato.sync.client.media.connector.file.TFileParams;
import com.dalvato.sync.client.media.connector.folder.TFolderParameters;
import com.dalvato.sync.client.media.connector.getFile.TGetParameters;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.BHttpClient;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;
import com.dalvato.util.PlatformLib;
import com.dalvato.utils.BBasicTransportParams;
import com.dalvato.widget.MyNotificationProgressBar;
import com.dalvato.widget.UiFromService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The service host drives this object through onCreate/create, onStart, onBind and onDestroy. It
 * is also the launcher's event sink (event), the network and battery listener, and the target of
 * the native sync adapter through startSync(String, Bundle) and stopSync().
 */
public class SyncManager extends BAbstractServiceComponent implements BSyncLauncher.ISyncLauncherEvent,
		   NetworkManager.NetworkEventListener, BatteryExManager.BatteryEventListener,
		   IABSyncLauncher{

	/** Tag for debug */
	private static final String TAG = "SyncManager - ";

	/** Synchronisation launched by the user test button on SettingsActivity */
	public static final int		SOURCE_SYNC = 0;

	/** Commands */
	public static final int    CUSTOM_CMD_OFFSET				= 100;
	public static final int    CHECK_MODIFICATION_CMD			= 10;

	/**
	 * Values for the SYNC_CMD extra. SYNC_CMD_MULTI_DBS is what startSync(Bundle) and the
	 * contact-modified path put in. Whatever value is current is echoed into notification intents,
	 * so the opened screen knows which command ran.
	 */
	public static final int    SYNC_CMD_CONTACT					= 0;
	public static final int    SYNC_CMD_MULTI_DBS				= 1;

	/**
	 * Chosen in create from the ProductLineSync flag and handed to the BSyncLauncher constructor.
	 * SyncShareObject.getProductName returns it, and the matching boolean is also stored in
	 * preferences for syncBackupProduct.
	 */
	public static final String PRODUCT_LINE_SYNC		= "sync";
	public static final String PRODUCT_LINE_BACKUP		= "backup";

	/** Synchronization type */
	private static final String SYNC_TYPE_SYNC			= "sync";
	/**
	 * setSyncType writes these to the launcher's sync infos. The string behind SYNC_TYPE_RETORE is
	 * what goes out, so changing its value changes what the launcher receives.
	 */
	private static final String SYNC_TYPE_BACKUP		= "backup";
	private static final String SYNC_TYPE_RETORE		= "restore";
	private static final String SYNC_TYPE_BROWSING		= "browsing";

	/** Synchronization launching mode */
	public static final int     SYNC_TYPE_MANUAL			= 0;
	/**
	 * Stored in TSyncParam.SyncType, which defaults to manual. canLaunchSync treats anything other
	 * than SYNC_TYPE_MANUAL as an automatic sync, and setHttpHeader turns each value into one of
	 * the SYNC_MODE_* header strings.
	 */
	public static final int     SYNC_TYPE_SCHEDULED			= 1;
	public static final int     SYNC_TYPE_CLIENT_ALERT		= 2;
	public static final int     SYNC_TYPE_SERVER_ALERT		= 3;

	/** For http HEADERS */
	private static final String SYNC_MODE_SCHEDULED		= "scheduled";
	/**
	 * Header values for x-vox-syncmode. setHttpHeader falls back to SYNC_MODE_MANUAL for any
	 * SyncType it does not list.
	 */
	private static final String SYNC_MODE_CLIENT_ALERT	= "client alert";
	private static final String SYNC_MODE_SERVER_ALERT	= "server alert";
	private static final String SYNC_MODE_MANUAL		= "manual";

	/** Notification id */
	public static final int    SYNC_NOTIF_ID            = 1;

	/** Sync service key */
	public static final String SYNC_SERVICE_DETACH		= "detachsync";

	/** Actions */
	public static final String ACTION_START_SYNC            = "com.dalvato.sync.client.phonebackup.startsync";
	/**
	 * Most of these actions are both sent and received through the context's broadcasts.
	 * registerContentObserver subscribes to the control actions, while SYNC_STARTED,
	 * SYNC_TERMINATED, SYNC_STATE and WIFI_AUTH_REQUESTED are only emitted here for the UI.
	 * EDIT_LOGIN and VIEW_MESSAGE_TOKEN_EXPIRED are used as activity intents.
	 */
	public static final String ACTION_STOP_SYNC             = "com.dalvato.sync.client.phonebackup.stopsync";
	public static final String ACTION_CLEAN_SERVICE         = "com.dalvato.sync.client.phonebackup.cleanservice";
	public static final String ACTION_RESET_SYNC_INFO       = "com.dalvato.sync.client.phonebackup.resetsyncinfo";
	public static final String ACTION_CONTACT_MODIFIED      = "com.dalvato.sync.client.phonebackup.contactmodified";
	public static final String ACTION_SYNC_STARTED          = "com.dalvato.sync.client.phonebackup.syncstarted";
	public static final String ACTION_SYNC_TERMINATED       = "com.dalvato.sync.client.phonebackup.syncterminated";
	public static final String ACTION_SYNC_STATE            = "com.dalvato.sync.client.phonebackup.syncstate";
	public static final String ACTION_WIFI_AUTH_REQUESTED   = "com.dalvato.sync.client.phonebackup.wifiauthrequested";
	public static final String ACTION_RESUME_LAST_SYNC      = "com.dalvato.sync.client.phonebackup.resumelastsync";
	public static final String ACTION_EDIT_LOGIN         	= "com.dalvato.sync.client.phonebackup.EDIT_LOGIN";
	public static final String ACTION_VIEW_MESSAGE_TOKEN_EXPIRED         	= "com.dalvato.sync.client.phonebackup.VIEW_MESSAGE_TOKEN_EXPIRED";
	public static final String ACTION_VIEW_MESSAGE_ROAMING         			= "com.dalvato.sync.client.phonebackup.VIEW_MESSAGE_ROAMING";
	public static final String ACTION_ACCOUNT_UPDATED         				= "com.dalvato.sync.client.phonebackup.accountupdated";

	public static final String ACTION_SET_ACCOUNT_SETTINGS = "com.dalvato.sync.client.phonebackup.setaccountsettings";

	public static final String ACTION_NOTIFICATION_SYNC_RESULT = "com.dalvato.phonebackup.intent.action.ACTION_NOTIFICATION_SYNC_RESULT";
	public static final String ACTION_NOTIFICATION_CLICKED = "com.dalvato.phonebackup.intent.action.NOTIFICATION_CLICKED";
	public static final String ACTION_SYNC_CANNOT_START 		= "com.dalvato.sync.client.phonebackup.synccannotstart";

	public static final String ACTION_ENABLE_AUTO_SYNC       = "com.dalvato.sync.client.phonebackup.actionenableautosync";
	public static final String ACTION_HIDE_NOTIFICATION      = "com.dalvato.sync.client.phonebackup.actionhidenotification";

	/** common key for intent message */
	public static final String SYNC_SHARE_OBJECT            	= "SyncShareObject";
	/**
	 * SYNC_SERVICE_MODES and SYNC_MODES share the string syncmodes, and SYNC_SERVICE_SYNC_TYPE and
	 * SYNC_TYPE share synctype. The receiver and TSyncParam therefore read the same extra
	 * whichever constant they use.
	 */
	public static final String SYNC_SERVICE_MODES				= "syncmodes";
	public static final String SYNC_SERVICE_RETRY_SYNC      	= "retrysync";
	public static final String SYNC_SERVICE_RETRY_ALLOWED      	= "retryallowed";
	public static final String SYNC_SERVICE_SUSPEND_ALLOWED		= "suspendallowed";
	public static final String SYNC_SERVICE_STOP_IF_NO_CHANGE	= "stopifnochange";
	public static final String SYNC_SERVICE_RESUME				= "resume";
	public static final String SYNC_SERVICE_ROAMING          	= "roaming";

	/** specific key for product line */
	public static final String SYNC_SERVICE_SYNC_TYPE       	= "synctype";

	/** specific key for browse part */
	public static final String SYNC_SERVICE_COUNT				= "count";
	public static final String SYNC_SERVICE_PAGE				= "page";
	public static final String SYNC_SERVICE_WIDTH				= "width";
	public static final String SYNC_SERVICE_HEIGHT				= "height";
	public static final String SYNC_SERVICE_MEDIA_TYPE			= "mediatype";
	public static final String SYNC_SERVICE_START_POS			= "startpos";
	public static final String SYNC_SERVICE_ITEM_LUID			= "itemluid";
	public static final String SYNC_SERVICE_ITEM_NAME			= "itemname";
	public static final String SYNC_SERVICE_NB_ITEM_PER_PAGE	= "nbItemPerPage";
	public static final String SYNC_SERVICE_FOLDER_GUID			= "folderguid";
	public static final String SYNC_SERVICE_FOLDER_NAME			= "foldername";

	/** specific key for upload part */
	public static final String SYNC_SERVICE_DATABASES			= "databases";
	/**
	 * Singular mode key. The native-adapter path stores the first requested mode under it, and
	 * startSync(Bundle) wraps it back into a one-element SYNC_MODES array, defaulting to 200.
	 */
	public static final String SYNC_SERVICE_MODE				= "syncmode";
	/**
	 * When true, startSync(Intent) rebroadcasts the same request once after launchSync returns,
	 * with this flag cleared.
	 */
	public static final String SYNC_SERVICE_RESTART_SYNC_AT_END	= "RestartSyncAtEnd";

	/** key for return message */
	public static final String SYNC_OK                      = "syncok";
	/**
	 * Keys on the broadcasts sent back to the UI. SYNC_COOKIES carries the caller's Cookie value
	 * unchanged, so an answer can be matched to its request.
	 */
	public static final String SYNC_COOKIES                 = "cookies";
	public static final String SYNC_DBS                     = "syncdbs";
	public static final String SYNC_MODES                   = "syncmodes";
	public static final String SYNC_LIST_DB                 = "synclistdb";
	public static final String SYNC_LIST_RESULTS            = "synclistresults";
	public static final String SYNC_RET_ERROR               = "syncretcode";
	public static final String SYNC_IN_PROGRESS         	= "syncinprogress";
	public static final String SYNC_TYPE         			= "synctype";
	public static final String SYNC_CMD                     = "synccmd";
	public static final String SYNC_STATE                   = "syncstate";

	/** specific contact keys */
	public static final String         CURRENT_ITEM            = "currentitem";
	public static final String         CURRENT_SIZE            = "currentsize";
	public static final String         SIZE                    = "size";
	public static final String         DATABASE_ID             = "databaseid";
	public static final String         ITEM_COUNT              = "itemcount";
	public static final String         ITEM_NAME               = "itemname";

	/** specific media keys */
	public static final String           PARAM_VALUE          = "value";
	public static final String           PARAM_RESET_URL      = "reseturl";
	public static final String           PARAM_AUTOSYNC       = "autosync";
	public static final String           PARAM_SYNCABLE       = "syncable";
	public static final String           PARAM_SIMPLE_NOTIF   = "simplenotification";
	public static final String           PARAM_CLOSE_CONNECTION   = "closeconnection";
	public static final String           PARAM_EXPLICIT_CLOSE_CONNECTION   = "explicitcloseconnection";
	public static final String           PARAM_SOURCE         = "source";

	public static final String EXCLUDE_MUSIC_FILE  = "excludemusicguids";
	public static final String EXCLUDE_VIDEOS  = "excludevideoguids";
	public static final String EXCLUDE_PHOTOS  = "excludephotoguids";
	public static final String MUSIC_FILE_IDS  = "musicids";
	public static final String VIDEO_IDS       = "videoids";
	public static final String PHOTO_IDS        = "photoids";
	public static final String MUSIC_GUIDS  = "musicguids";
	public static final String VIDEO_GUIDS       = "videoguids";
	public static final String PHOTO_GUIDS        = "photoguids";

	/** Time definitions **/
	public static final int AUTO_SYNC_INTERVAL = 15000; // 15 sec
	/**
	 * Converts the SyncRetryMinInterval setting from minutes to milliseconds: a value of 5 becomes
	 * 300000.
	 */
	private static long ONE_MIN_INTERVAL = 1000L * 60;

	/** see UserAttach **/
	public static final String CHECK_MOD_NB = "checkModNb";
	public static final String CHECK_MOD_OK = "checkModOk";

	/**
	 * Every create call overwrites these statics. They also serve as defaults for the preference
	 * reads in the static accessors, so callers holding only a Context see the last configured
	 * values once create has persisted them.
	 */
	private static String SYNC_SERVER_URL = "";
	private static String SYNC_SERVER_WIFI_URL = "";
	private static boolean SYNC_WHILE_ROAMING = false;
	private static boolean SYNC_OVER_WIFI = false;
	private static boolean AUTH_MSISDN = false;
	private static boolean BACKUP_PRODUCT = false;
	private static String PACKAGE_DOWNLOAD_URL = "";
	private static long MAX_PHOTO_SIZE = 0;
	private static long MAX_VIDEO_SIZE = 0;
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes. No configuration key changes it, and create stores it
	 * under maxmusicfilesize.
	 */
	private static long MAX_MUSIC_FILE_SIZE = 10 * 1024 * 1024; // default value (10MB)

	/**
	 * Forwarded as PARAM_EXPLICIT_CLOSE_CONNECTION in the ACTION_SYNC_TERMINATED broadcast; this
	 * class only reads it.
	 */
	public static boolean explicitConnection = false;

	/**
	 * Defaults that create replaces only when the matching configuration key is present.
	 */
	protected boolean mAllowSyncAdapterRemoval = true;
	protected boolean mProxyManagementEnabled = true;
	protected boolean mUseProxy = false;

	/**
	 * Posts ACTION_HIDE_NOTIFICATION. The receiver cancels the simple notification when
	 * a_SimpleNotif is true and the progress notification otherwise.
	 */
	public static void hideNotification(Context a_Context, boolean a_SimpleNotif){
		a_Context.sendBroadcast(new Intent(ACTION_HIDE_NOTIFICATION).putExtra(PARAM_SIMPLE_NOTIF,a_SimpleNotif));
	}

	/**
	 * The receiver ignores this request unless a sync is running, and treats a missing
	 * PARAM_CLOSE_CONNECTION as true.
	 */
	public static void stopSync(Context a_Context, boolean a_ForceCloseConnection){
		a_Context.sendBroadcast(new Intent(ACTION_STOP_SYNC).putExtra(PARAM_CLOSE_CONNECTION, a_ForceCloseConnection));
	}

	/**
	 * Asks the registered receiver to replay mOngoingSyncParam. Nothing is sent if no sync has
	 * been launched by this instance.
	 */
	public static void resumeLastSync(Context a_Context){
		a_Context.sendBroadcast(new Intent(ACTION_RESUME_LAST_SYNC));
	}

	/**
	 * The receiver does the cleanup on a new thread, so the mapping, persistent infos and cookies
	 * may still be present when this returns.
	 */
	public static void cleanService(Context a_Context){
		a_Context.sendBroadcast(new Intent(ACTION_CLEAN_SERVICE));
	}

	/**
	 * resetUrl is carried as PARAM_RESET_URL. When it is true, the receiver also re-resolves both
	 * server URLs into the default account.
	 */
	public static void resetSyncInfos(Context a_Context, boolean resetUrl){
		a_Context.sendBroadcast(new Intent(ACTION_RESET_SYNC_INFO).putExtra(SyncManager.PARAM_RESET_URL,resetUrl));
	}

	/** Class wich handles call to BSyncLaucher */
	public BSyncLauncher mRemoteSyncManager;

	/** item size in bytes */
	protected int mMaxMsgSize = 10000;
	/**
	 * Default message sizes in bytes for cellular and wifi. MaxMsgSize and MaxMsgSizeWifi override
	 * them in create, where they are copied into the transport parameters once.
	 */
	protected int mMaxMsgSizeWifi = 10000;

	/**
	 * Connection retry count and delay, likewise copied into the transport parameters by create.
	 * Changing them afterwards only affects the getters.
	 */
	protected int mConnectionRetries = 1;
	protected int mRetryDelay = 500;

	/**
	 * mWifiAuthByToken is passed to every launcher start call; mCookiesEnabled only reaches the
	 * transport parameters.
	 */
	protected boolean mCookiesEnabled;
	protected boolean mWifiAuthByToken;

	/** indicates if a sync is started */
	public boolean mSyncStarted;
	/** indicates if a sync is stopping */
	private boolean mSyncStopping;
	/** indicates if a sync is suspended by timeout or retry */
	protected boolean mSyncSuspended;
	/** indicates if a start request waits for the end of the current sync */
	private boolean mWaiting;
	/** Holds http base headers */
	protected Map mHttpHeaders;
	/** SimSwap management activated */
	protected boolean mSimSwapManagement;
	/** clean the service after a sim swap */
	protected boolean mCleanServiceAfterSimSwap;
	/** registered */
	protected boolean mRegistered;

	/**
	 * batteryLevelBad sets this when it stops a running sync. It is cleared at the start of each
	 * sync and after batteryLevelGood resumes, and it is what lets a good-battery event replay the
	 * interrupted sync.
	 */
	private boolean mSyncSuspendedBattery;
	/** SyncCaresBatteryLevel management activated */
	protected boolean mSyncCaresBatteryLevel;

	/**
	 * Used only when checkAccount has to create the default account because none exists.
	 */
	protected String mAccountLogin;
	protected String mAccountPassword;

	/** Product line */
	protected String mProductLine;
	/**
	 * Overridden by ProductLanguage when present, and passed to the BSyncLauncher constructor.
	 */
	private String mProductLanguage = "en";

	/** context */
	protected Context mContext;

	/** Notification manager */
	protected NotificationManager mNotificationManager;
	/**
	 * showNotification creates this lazily and reuses it for the life of the component. The
	 * progress updates in eventThread only touch it once it exists, so a sync-started event (21)
	 * must arrive before they can show.
	 */
	protected MyNotificationProgressBar mMyNotificationProgressBar;

	/** If true, use android contact Sync Manager */
	protected boolean mUseNatifSyncAdapter;
	/**
	 * Set only when NatifSyncAdapter is true; mUseNatifSyncAdapter then reflects isUsable. With
	 * both in place, contact-only start requests go to requestSync and status-bar progress is
	 * suppressed.
	 */
	protected ISyncAdapterInterfaces mSyncAdapterInterfaces;

	/**
	 * Passed to every launcher start. create defaults it to true and lets the Light key override
	 * it.
	 */
	private boolean mLight;

	/** current sync param */
	private TSyncParam mSyncParam;

	/** event thread */
	private final Handler mHandler = new Handler();
	/**
	 * Runnable posted to mHandler for each launcher event. event replaces it with a fresh instance
	 * whenever the previous one has not yet run.
	 */
	private ManageEventThread mManageEventThread = new ManageEventThread();

	/** the ongoing sync param */
	protected TSyncParam mOngoingSyncParam;

	/** SyncConnector factory */
	protected IConnectorFactory mConnectorFactory;
	/** SyncClient interface */
	private SyncShareObject mSyncShareObject;
	/**
	 * create looks these up by name in its shareObjects map. Each may be null, in which case the
	 * matching listener registration is skipped.
	 */
	private PhoneStateManager.PhoneStateShareObject mPhoneStateShareObject;
	private NetworkManager.INetworkEventRegister mNetworkEventRegister;
	private BatteryExManager.IBatteryExEventRegister mBatteryExEventRegister;

	/** files uploader event */
	private BUploaderEvent mFilesUploaderEvent;

	/** partial wake lock sync */
	protected PowerManager.WakeLock mWakeLock;

	/** used to show simple notification and toast */
	protected UiFromService mUiFromService;

	/** account */
	private ContactAccount mAccount;

	/** app status mode */
	protected boolean mbModeAppStatus;

	/**
	 * Retry throttle: a retry request is refused when fewer than mRetrySyncMinInterval ms have
	 * passed since mLastRetrySyncTime. With both at zero the check never refuses.
	 */
	private long mRetrySyncMinInterval = 0L;
	private long mLastRetrySyncTime = 0L;

	/** show or not sync notification in the statusbar */
	protected boolean mShowSyncNotification = true;
	/**
	 * True between onStart and onDestroy. An account update also clears it when accounts are not
	 * added at login.
	 */
	private boolean mStarted = false;

	/** Notify user on sync error */
	protected boolean mNotifyUserOnSyncError;

	/**
	 *
	 */
	public class SyncShareObject extends ShareObject implements SyncState {

		/**
		 * Inner, non-static class, so every method reads and acts on the enclosing SyncManager.
		 * create publishes one instance under SYNC_SHARE_OBJECT, and getShareObject returns it to
		 * other components.
		 */
		public SyncShareObject(String name, Object object) {
			super(name, object);
		}

		/**
		 *  (non-Javadoc)
		 * @see com.dalvato.service.sync.SyncManager.SyncState#getCanLaunchSync(boolean, boolean)
		 */
		public int getCanLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync) {
			// Not a pure query. canLaunchSync may post first-use or SIM-swap notifications, toasts
			// and broadcasts, and it hides the simple notification on the normal path.
			return canLaunchSync(a_SyncWhileRoaming, a_AutoSync);
		}

		/**
		 *  (non-Javadoc)
		 * @see com.dalvato.service.sync.SyncManager.SyncState#getModificationNumber()
		 */
		public int getModificationNumber() {
			return getModificationNb();
		}

		/**
		 *  (non-Javadoc)
		 * @see com.dalvato.service.sync.SyncManager.SyncState#getSyncing()
		 */
		public boolean getSyncing() {
			// Reports false while a stop is in progress, even though mSyncStarted is still true.
			return isSyncing();
		}

		/**
		 *  (non-Javadoc)
		 * @see com.dalvato.service.sync.SyncManager.SyncState#getDBIdEx(java.lang.String)
		 */
		public int getDBIdEx(String a_DbName) {
			return getDBId(a_DbName);
		}

		/**
		 *  (non-Javadoc)
		 * @see com.dalvato.service.sync.SyncManager.SyncState#getDBNameEx(int)
		 */
		public String getDBNameEx(int a_DbId) {
			return getDBName(a_DbId);
		}

		/**
		 *  (non-Javadoc)
		 * @see com.dalvato.service.sync.SyncManager.SyncState#getSyncServerUrlEx()
		 */
		public String getSyncServerUrlEx() {
			return getSyncServerUrl();
		}

		/* (non-Javadoc)
		 * @see com.dalvato.service.sync.SyncManager.SyncState#getSyncServerUrlWifiEx()
		 */
		public String getSyncServerUrlWifiEx() {
			return getSyncServerUrlWifi();
		}

		/**
		 *  (non-Javadoc)
		 * @see com.dalvato.service.sync.SyncManager.SyncState#hideUINotification()
		 */
		public void hideUINotification() {
			hideNotification();
		}

		/**
		 *  (non-Javadoc)
		 * @see com.dalvato.service.sync.SyncManager.SyncState#showUINotification(java.lang.String, android.content.Intent)
		 */
		public void showUINotification(String msg, Intent a_Intent) {
			showSimpleNotification(msg, a_Intent);
		}

		/**
		 * Shows a simple notification with a specific id
		 */
		public void showUINotification(String msg, Intent a_Intent, int id) {
			showSimpleNotification(msg, a_Intent, id);
		}

		/**
		 *  (non-Javadoc)
		 * @see com.dalvato.service.sync.SyncManager.SyncState#checkAccountSettings()
		 */
		public boolean checkAccountSettings() {
			// May create the default account or repair its URLs. It returns false when the native
			// contact account is missing.
			return checkAccount();
		}

		public void cleanMappingForDbs(int[] a_DbIds) {
			cleanMapping(a_DbIds);
		}

		public boolean isNatifSyncAdapter(){
			// Returns the configuration-derived flag, which create sets from isUsable.
			return mUseNatifSyncAdapter;
		}

		public String getWifiTokenValue(){

			String authToken = null;
			// Returns null when the launcher has not been built yet, that is, before create.
			if(mRemoteSyncManager != null)
				authToken = mRemoteSyncManager.getSyncInfos().getAuthToken();
			else
				Log.e("PHONEBACKUP", TAG + "getClientID mRemoteSyncManager NULL");

			return authToken;
		}

		public void setWifiTokenValue(String a_TokenValue){

			if(mRemoteSyncManager != null)
				mRemoteSyncManager.getSyncInfos().setAuthToken(a_TokenValue);
			else
				Log.e("PHONEBACKUP", TAG + "setWifiTokenValue mRemoteSyncManager NULL");
		}

		public String getClientID(){

			String s = null;
			// Null when the launcher is missing or reading the device id throws IOException; the
			// exception is only logged.
			if(mRemoteSyncManager != null){
				try {
					s = mRemoteSyncManager.getSyncInfos().getDeviceId();
				} catch (IOException e) {
					Log.e("PHONEBACKUP", TAG + "getClientID IOException" + e.getMessage());
					e.printStackTrace();
				}
			}
			else
				Log.e("PHONEBACKUP", TAG + "getClientID mRemoteSyncManager NULL");

			return s;
		}

		public boolean syncOverWifiEx(){
			return syncOverWifi();
		}

		public boolean syncWhileRoamingEx(){
			return syncWhileRoaming();
		}

		public String getProductName(){
			return mProductLine;
		}

		public String getProductLanguage(){
			return mProductLanguage;
		}
	}

	/**
	 * Single receiver for all control actions registered in registerContentObserver. Requests that
	 * can block (start, auto-sync changes, cleanup) run on their own threads, because startSync
	 * waits for a running sync to end and then runs the whole sync on the calling thread.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {

			// Each start request gets its own StartSync thread. Concurrent requests are serialised
			// by the busy and mWaiting checks in startSync(Intent), not here.
			if(a_Intent.getAction().equalsIgnoreCase(ACTION_START_SYNC)){
				final Intent oItent = a_Intent;
				Thread startSyncThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// A request naming only the contact database (getContactDBId) goes to the
						// native sync adapter instead of running directly. Any other request, or
						// the lack of a usable adapter, goes straight to startSync(Intent).
						if(mUseNatifSyncAdapter && mSyncAdapterInterfaces != null ){
							int[] oDbIds = oItent.getIntArrayExtra(SYNC_SERVICE_DATABASES);
							int[] oSyncModes = oItent.getIntArrayExtra(SYNC_SERVICE_MODES);
							if(oDbIds != null && oDbIds.length == 1){
								if(oDbIds[0] == getContactDBId()){
									// The array extras are replaced by a single SYNC_SERVICE_MODE
									// value. For example, databases {2} and modes {202} become
									// syncmode=202, which startSync(Bundle) turns back into a
									// one-element mode array.
									oItent.removeExtra(SYNC_SERVICE_DATABASES);
									oItent.removeExtra(SYNC_SERVICE_MODES);
									if(oSyncModes != null && oSyncModes.length > 0)
										oItent.putExtra(SYNC_SERVICE_MODE, oSyncModes[0]);
									mSyncAdapterInterfaces.requestSync(mContext, oItent);
								}
								else
									startSync(oItent);
							}
							else
								startSync(oItent);
						}
						else{
							startSync(oItent);
						}
					}
				});
				startSyncThread.setName("StartSync");
				startSyncThread.start();
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_STOP_SYNC)){
				// A stop request while idle is dropped, not remembered.
				if(mSyncStarted){
					stopSync(a_Intent.getBooleanExtra(PARAM_CLOSE_CONNECTION, true));
				}
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SYNC_CANNOT_START)){
				// Only a manual sync refused with 8227, the code canLaunchSync returns when the
				// battery level is bad, produces a notification here. 8227 goes into the
				// notification intent as its SYNC_RET_ERROR. Other cannot-start broadcasts carry
				// no SYNC_TYPE and so default to manual, but their codes differ.
				int retCode = a_Intent.getIntExtra(SYNC_RET_ERROR, 0);
				int type  = a_Intent.getIntExtra(SYNC_TYPE, SYNC_TYPE_MANUAL);
				// low battery error on a manual sync
				if(retCode == 8227
						&& type == SYNC_TYPE_MANUAL){
					showSimpleNotification( mContext.getString(R.string.sync_cannotrun_lowbattery), 8227);
				}
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESUME_LAST_SYNC)){
				resumeLastSync();
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_ENABLE_AUTO_SYNC)){
				// Both extras default to false, so a broadcast carrying neither key disables both
				// auto sync and syncability.
				final boolean bAutoSync = a_Intent.getBooleanExtra(SyncManager.PARAM_AUTOSYNC, false);
				final boolean bSyncable = a_Intent.getBooleanExtra(SyncManager.PARAM_SYNCABLE, false);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run(){
						enableAutoSync(bAutoSync, bSyncable);
					}
				});
				t.start();
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_CLEAN_SERVICE)){
				// Wipes mapping, persistent infos and HTTP cookies on a background thread. A
				// temporary BHttpClient is created just to call removeAllCookies.
				if(AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG +"CLEAN_SERVICE");
				new Thread(new Runnable(){
					@Override
					public void run(){
						cleanMapping();
						cleanPersistentInfos();
						// clean cookies set by http client
						BHttpClient httpClientTmp = new BHttpClient(mContext, true);
						httpClientTmp.removeAllCookies();
					}
				}).start();
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET_SYNC_INFO)){
				// Runs on the receiver's thread. resetSyncInfos itself broadcasts
				// ACTION_CLEAN_SERVICE, so the mapping cleanup follows asynchronously.
				resetSyncInfos(a_Intent.getBooleanExtra(PARAM_RESET_URL, false));
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_CONTACT_MODIFIED)){
				// isSynclaunchedOnContactModification returns false in this class, so this branch
				// runs only in subclasses that override it.
				if (isSynclaunchedOnContactModification()){
					Thread startSyncThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Traced through startSync(Bundle): SYNC_CMD is already set so it
							// stays 1, RESUME is overwritten to true and ROAMING is recomputed.
							// Because this bundle carries SYNC_MODES {202} itself, that value
							// survives the merge over the default built from SYNC_SERVICE_MODE.
							Intent oIntent = new Intent(ACTION_START_SYNC)
												.putExtra(SYNC_CMD, SYNC_CMD_MULTI_DBS)
												.putExtra(SYNC_SERVICE_DATABASES, new int[]{getContactDBId()})
												.putExtra(SYNC_MODES, new int[]{202})
												.putExtra(SYNC_SERVICE_RESUME, false)
												.putExtra(SYNC_SERVICE_ROAMING, syncWhileRoaming())
												.putExtra(SYNC_TYPE, SyncManager.SYNC_TYPE_CLIENT_ALERT)
												.putExtra(SYNC_SERVICE_RETRY_SYNC, false)
												.putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, true);
							startSync(oIntent.getExtras());
						}
					});
					startSyncThread.setName("StartSync");
					startSyncThread.start();
				}
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_HIDE_NOTIFICATION)){
				// PARAM_SIMPLE_NOTIF decides which notification id is cancelled; a missing extra
				// means the progress notification.
				if(a_Intent.getBooleanExtra(PARAM_SIMPLE_NOTIF, false))
					hideSimpleNotification();
				else
					hideNotification();
			}
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_ACCOUNT_UPDATED)){
				// A changed account invalidates everything tied to the old one: both
				// notifications, the mapping for all declared databases, the persistent sync infos
				// and then the app status.
				hideSimpleNotification();
				hideNotification();

				cleanMapping();
				cleanPersistentInfos();

				SyncAppStatusManager.reset(mContext);
				// When accounts are not created together with the login, the adapter is closed and
				// mStarted cleared, so isStarted reports false until onStart runs again.
				if(AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN == false){
					mStarted = false;
					if(mSyncAdapterInterfaces!=null)
						mSyncAdapterInterfaces.close();
				}
			}
			else if (a_Intent.getAction().equals(ACTION_SET_ACCOUNT_SETTINGS)) {
				// Registered only in debug builds (see registerContentObserver). The null URL
				// keeps the account's current server URL.
				String login = a_Intent.getStringExtra("login");
				String password = a_Intent.getStringExtra("password");
				setAccountSettings(login, password, null);
			}
			else if (a_Intent.getAction().equals("com.dalvato.service.phonebackup.simready")
					&& a_Intent.getBooleanExtra("simswap", false) && mCleanServiceAfterSimSwap) {
				// Handled only when the broadcast reports a SIM swap and CleanServiceAfterSimSwap
				// is enabled. Cleanup is requested through ACTION_CLEAN_SERVICE, so it runs on the
				// receiver's worker thread.
				if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +"sim swap => clean");
				SyncManager.cleanService(mContext);
			}
		}
	};

	//---------------------------------------------------
	//					IService
	//---------------------------------------------------
	/*
	 * (non-Javadoc)
	 * @see com.dalvato.service.impl.BAbstractServiceComponent#create(com.dalvato.service.IServiceManager, com.dalvato.service.ServiceParserConfig.TServiceParameters, java.util.Map)
	 */
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters config, Map shareObjects) {
		// All setup lives in create, so it can also be invoked directly.
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +"BSYNCMANAGER ONCREATE");
		create(serviceManager, config, shareObjects);
	}

	/**
	 * Order matters. mContext and AppConfig come first. The connector factory, product line and
	 * language must exist before the BSyncLauncher is built. The static URLs must be read before
	 * checkAccount stores them, and the share objects must be fetched before
	 * registerContentObserver registers the network and battery listeners.
	 */
	public void create(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters config, Map shareObjects) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +"BSYNCMANAGER CREATE");

		//init context
		mContext = (Context)serviceManager.getContext();

		// Init AppConfig
		new AppConfig(mContext.getResources());

		// create wake lock for performing sync
		PowerManager pw = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		// Acquired in launchSync and released in its finally block.
		mWakeLock = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncManagerWakeLock");
		// Not reference counted, so the single release in launchSync frees the lock however many
		// acquires preceded it.
		mWakeLock.setReferenceCounted(false);

		//connector factory
		mConnectorFactory = getConnectorFactory(config);

		// A true ProductLineSync selects the sync line; anything else, including a missing key,
		// selects backup. The preference key is spelled backpupproduct, and syncBackupProduct
		// reads that same spelling.
		if (PlatformLib.Boolean.parseBoolean(config.get("ProductLineSync"))) {
			PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "backpupproduct", false);
			mProductLine = PRODUCT_LINE_SYNC;
		} else {
			PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "backpupproduct", true);
			mProductLine = PRODUCT_LINE_BACKUP;
		}

		//product language
		String strProductLanguage = config.get("ProductLanguage");
		if(strProductLanguage != null){
			mProductLanguage = strProductLanguage;
		}

		//stop syncing on low battery level
		mSyncCaresBatteryLevel = PlatformLib.Boolean.parseBoolean(config.get("StopSyncLowBattery"));

		//sim swap management
		mSimSwapManagement = PlatformLib.Boolean.parseBoolean(config.get("SimSwap"));

		//for account
		mAccountLogin = config.get("AccountLogin");
		mAccountPassword = config.get("AccountPassword");
		// In canLaunchSync, decides whether a first-use refusal broadcasts to the app-status
		// manager or to the first-use manager.
		mbModeAppStatus = PlatformLib.Boolean.parseBoolean(config.get("ModeAppStatus"));

		String strAllowSyncAdapterRemoval = config.get("AllowSyncAdapterRemoval");
		if (strAllowSyncAdapterRemoval != null) {
			mAllowSyncAdapterRemoval = PlatformLib.Boolean.parseBoolean(strAllowSyncAdapterRemoval);
		}

		String strProxyManagementEnabled = config.get("ProxyManagementEnabled");
		if (strProxyManagementEnabled != null) {
			mProxyManagementEnabled = PlatformLib.Boolean.parseBoolean(strProxyManagementEnabled);
		}

		// Only the literal true, in any case, builds the native adapter. isUsable then decides
		// whether it is actually used, while mSyncAdapterInterfaces stays set for onBind and close
		// either way.
		String tmp = config.get("NatifSyncAdapter");
		if(tmp != null && tmp.equalsIgnoreCase("true")){
			mSyncAdapterInterfaces = SyncAdapterFactory.getInstance(mContext, this, mAllowSyncAdapterRemoval);
			//check if interface is usable
			mUseNatifSyncAdapter = mSyncAdapterInterfaces.isUsable();
		}

		String UseProxy = config.get("UseProxy");
		if(UseProxy != null){
			mUseProxy = PlatformLib.Boolean.parseBoolean(UseProxy);
		}

		//optimized
		mLight = true;
		String param = config.get("Light");
		if (param!=null){
			mLight = PlatformLib.Boolean.parseBoolean(param);
		}

		// Parsed as whole minutes; a non-numeric value throws NumberFormatException and aborts
		// create. Example: 2 gives 120000 ms.
		param = config.get("SyncRetryMinInterval");
		if (param!=null){
			mRetrySyncMinInterval = Long.parseLong(param)*ONE_MIN_INTERVAL;
		}

		// Connection timeouts in ms, 60000 for cellular and 180000 for wifi unless configured.
		// Both go to the transport parameters, and the cellular one also goes to the BSyncLauncher
		// constructor.
		int timeout = 60000; // default value if not set
		param = config.get("SyncConnectionTimeout");
		if(param!=null) timeout = Integer.parseInt(param);

		int timeoutWifi = 180000; // default value if not set
		param = config.get("SyncConnectionTimeoutWifi");
		if(param!=null) timeoutWifi = Integer.parseInt(param);

		// max message size for cellular network
		param = config.get("MaxMsgSize");
		// Integer.parseInt throws on a non-numeric value, so a malformed size, retry count or
		// delay aborts create.
		if(param!=null) mMaxMsgSize = Integer.parseInt(param);

		param = config.get("MaxMsgSizeWifi");
		if(param!=null) mMaxMsgSizeWifi = Integer.parseInt(param);

		//retry connection
		param = config.get("SyncConnectionRetries");
		if(param!=null) mConnectionRetries = Integer.parseInt(param);

		//retry delay
		param = config.get("RetryDelay");
		if(param!=null) mRetryDelay = Integer.parseInt(param);

		//show or not progress sync notification
		tmp = config.get("ShowSyncNotification");
		// Only the literal false disables progress notifications; any other value keeps the
		// default true.
		if(tmp != null && tmp.equalsIgnoreCase("false"))
		{
			mShowSyncNotification = false;
		}

		//show or not error sync notification
		tmp = config.get("NotifyUserOnSyncError");
		// This flag and the next two default to false, and only the literal true enables them.
		if(tmp != null && tmp.equalsIgnoreCase("true"))
		{
			mNotifyUserOnSyncError = true;
		}

		//clean the service after a sim swap
		tmp = config.get("CleanServiceAfterSimSwap");
		if(tmp != null && tmp.equalsIgnoreCase("true"))
		{
			mCleanServiceAfterSimSwap = true;
		}

		//enable Wifi auth by token
		tmp = config.get("WifiAuthByToken");
		if(tmp != null && tmp.equalsIgnoreCase("true")){
			mWifiAuthByToken = true;
		}

		// Unlike the keys just above, CookiesEnabled is converted with
		// PlatformLib.Boolean.parseBoolean.
		mCookiesEnabled = PlatformLib.Boolean.parseBoolean(config.get("CookiesEnabled"));

		//retrieve parameters values from the service configuration
		SYNC_SERVER_URL = config.get("SyncServerUrl");
		SYNC_SERVER_WIFI_URL = config.get("SyncServerWifiUrl");
		SYNC_WHILE_ROAMING = PlatformLib.Boolean.parseBoolean(config.get("SyncWhileRoaming"));
		SYNC_OVER_WIFI = PlatformLib.Boolean.parseBoolean(config.get("SyncOverWifi"));
		AUTH_MSISDN = PlatformLib.Boolean.parseBoolean(config.get("AuthMsisdn"));
		// Persisted so that the static syncAuthMsisdn and syncPackageDownloadUrl return these
		// values to callers without a SyncManager.
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "authmsisdn", AUTH_MSISDN);
		PACKAGE_DOWNLOAD_URL = config.get("PackageDownloadUrl");
		PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "packagedownloadurl", PACKAGE_DOWNLOAD_URL);

		tmp = config.get("PhotoMaxSize");
		// An empty or missing size keeps the current static value, 0 on first load. The values are
		// then persisted for syncMaxPhotoSize and syncMaxVideoSize.
		if (!TextUtils.isEmpty(tmp)) {
			MAX_PHOTO_SIZE = Long.parseLong(tmp);
		}
		tmp = config.get("VideoMaxSize");
		if (!TextUtils.isEmpty(tmp)) {
			MAX_VIDEO_SIZE = Long.parseLong(tmp);
		}

		// Save config value
		PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "maxphotosize", MAX_PHOTO_SIZE);
		PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "maxmusicfilesize", MAX_MUSIC_FILE_SIZE);
		PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "maxvideosize", MAX_VIDEO_SIZE);


		//create http transport parameters
		mHttpHeaders = new HashMap();
		BBasicTransportParams httpParams = new BBasicTransportParams();
		httpParams.setUserAgent(getUserAgent(mContext));
		httpParams.setHeaders(mHttpHeaders);
		httpParams.setProxyManagementEnabled(mProxyManagementEnabled);
		httpParams.setMaxSize(mMaxMsgSize);
		httpParams.setMaxSizeWifi(mMaxMsgSizeWifi);
		httpParams.setConnectionRetries(mConnectionRetries);
		httpParams.setConnectionTimeout(timeout);
		httpParams.setConnectionTimeoutWifi(timeoutWifi);
		httpParams.setRetryDelay(mRetryDelay);
		httpParams.setCookiesEnabled(mCookiesEnabled);

		// canLaunchSync uses it for toasts alongside the error notifications.
		mUiFromService = new UiFromService(mContext);

		//initialize mRemoteSyncManager
		mRemoteSyncManager = new BSyncLauncher(mContext, PlatformLib.Boolean.parseBoolean(config.get("EnableAuthMD5")),
				mProductLine, mProductLanguage, 2, mConnectorFactory, this,
				PlatformLib.Boolean.parseBoolean(config.get("WhiteMark")),
				timeout);
		// set http parameters
		mRemoteSyncManager.getSyncInfos().setHttpParams(httpParams);

		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs at startup, so the default account exists, with URLs filled from the statics just
		// read, before any sync request.
		checkAccount();

		//set the syncing TVoxSyncAccount value to false
		TVoxSyncAccount.setSyncing(mContext, false);

		//received PhoneState ShareObject
		mPhoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) shareObjects.get("PhoneStateShareObject");

		//registered the network listener
		mNetworkEventRegister = (NetworkManager.INetworkEventRegister) shareObjects.get("NetworkShareObject");

		//register for battery event
		mBatteryExEventRegister = (BatteryExManager.IBatteryExEventRegister) shareObjects.get("BatteryExShareObject");

		if(mNetworkEventRegister!=null)
			mNetworkEventRegister.registerNetworkEvent(this);

		// register intentfilters
		registerContentObserver();

		// Other components reach this component only through this share object.
		mSyncShareObject = new SyncShareObject(SYNC_SHARE_OBJECT,  this);

		//Instantiate files uploader Event
		mFilesUploaderEvent = new BUploaderEvent(mContext);

		// A SIM swap detected before creation triggers a clean through the receiver registered
		// just above.
		if (mPhoneStateShareObject!=null && mPhoneStateShareObject.getSimSwapped() && mCleanServiceAfterSimSwap)
			cleanService(mContext);
	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
		if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onUpgrade a_OldVersion " + a_OldVersion + "a_NewVersion " + a_NewVersion);

		if(a_OldVersion <= 211 && a_NewVersion > 211){
			if("phonebackup".equals("mydigit")){
				ConnectorParamFactory cf = ConnectorParamFactory.getInstance(mContext);
				cf.forceDevInfExchange(mContext);
			}
		}
	}

	/**
	 * Opens the native adapter only when isUsable reported it usable.
	 */
	public void open(){
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +"BSYNCMANAGER OPEN");
		if(mUseNatifSyncAdapter){
			mSyncAdapterInterfaces.open(mContext);
		}
	}

	public void onDestroy()
	{
		// Cleared before close, so isStarted is already false while teardown runs.
		mStarted = false;
		close();
	}

	public ShareObject getShareObject(){
		return mSyncShareObject;
	}

	/**
	 * Returns null when no native adapter was configured. The argument is cast to Intent.
	 */
	public Object onBind(Object a_Intent) {
		return mSyncAdapterInterfaces != null ? mSyncAdapterInterfaces.getBinder((Intent) a_Intent) : null;
	}

	//---------------------------------------------------
	//					IService
	//---------------------------------------------------
	public void onStart(Object args) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +"BSYNCMANAGER ONSTART");
		// open runs on every start, so the adapter is reopened after each onStart.
		mStarted = true;
		open();
	}

	public boolean isStarted(){
		return mStarted;
	}

	/**
	 * Rebuilds a start request from the last launched parameters with SYNC_SERVICE_RESUME forced
	 * to true, and sends it to this component's own receiver. Media ids, guids, retry and browse
	 * fields are not copied, so the replay uses TSyncParam defaults for them. Nothing is sent if
	 * no sync has been launched since creation.
	 */
	public void resumeLastSync(){
		if(mOngoingSyncParam != null){
			Intent i = new Intent(ACTION_START_SYNC);
			i.putExtra(SYNC_CMD, mOngoingSyncParam.SyncCmd);
			i.putExtra(SYNC_SERVICE_DATABASES, mOngoingSyncParam.DbIds);
			i.putExtra(SYNC_MODES, mOngoingSyncParam.SyncModes);
			i.putExtra(SYNC_SERVICE_RESUME, true);
			i.putExtra(SYNC_SERVICE_ROAMING, mOngoingSyncParam.Roaming);
			i.putExtra(SYNC_TYPE, mOngoingSyncParam.SyncType);
			i.putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, mOngoingSyncParam.StopIfNoChange);
			mContext.sendBroadcast(i);
		}
	}

	/*
	 * Display sync notification in the statusbar
	 */
	public void showNotification(String a_Msg){

		// Suppressed entirely when ShowSyncNotification is false; hideNotification honours the
		// same flag.
		if(mShowSyncNotification){
			if(mMyNotificationProgressBar == null)
				mMyNotificationProgressBar = new MyNotificationProgressBar(R.drawable.icon_status_bar, a_Msg, System.currentTimeMillis());
			else{
				// On reuse only the timestamp is refreshed here; the panel text is replaced below,
				// and the progress object keeps its other state.
				mMyNotificationProgressBar.when = System.currentTimeMillis();
			}

			Intent intent = new Intent(ACTION_NOTIFICATION_CLICKED);
			// The content intent carries SYNC_IN_PROGRESS true and the current SyncCmd.
			// FLAG_UPDATE_CURRENT makes the pending intent pick up these extras on each call.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if(mSyncParam!=null)
				intent.putExtra(SYNC_CMD, mSyncParam.SyncCmd);
			intent.putExtra(SYNC_IN_PROGRESS, true);

			// Set the info for the views that show in the notification panel.
			mMyNotificationProgressBar.setLatestEventInfo(mContext, mContext.getResources().getString(R.string.service_sync_label),
					a_Msg, PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			// Send the notification.
			mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
		}
		else{
			if (AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG +"showNotification disabled");
		}
	}

	/*
	 * Display sync notification in the statusbar
	 */
	public void showSimpleNotification(String a_Msg, int a_RetCode){
		// Tapping opens ACTION_NOTIFICATION_CLICKED, and a_RetCode travels as SYNC_RET_ERROR.
		showSimpleNotification(a_Msg, a_RetCode, ACTION_NOTIFICATION_CLICKED);
	}

	/*
	 * Display sync notification in the statusbar
	 */
	public void showSimpleNotification(String a_Msg, int a_RetCode, String a_Action){

		// These simple notifications share id R.string.app_name, so each replaces the previous one
		// and hideSimpleNotification removes whichever is shown.
		Notification notification =
			new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);

		Intent intent = new Intent(a_Action);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if(mSyncParam!=null)
			intent.putExtra(SYNC_CMD, mSyncParam.SyncCmd);
		intent.putExtra(SYNC_IN_PROGRESS, false);
		// The opened screen gets SYNC_IN_PROGRESS false and the return code, unlike the progress
		// notification's intent.
		intent.putExtra(SYNC_RET_ERROR, a_RetCode);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
				PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		// Send the notification.
		mNotificationManager.notify(R.string.app_name, notification);
	}

	/*
	 * Display sync simple notification in the statusbar
	 */
	public void showSimpleNotification(String a_Msg, Intent a_Intent){

		// A null intent yields a pending broadcast of an empty Intent, so the notification has no
		// visible tap action. Otherwise the intent starts an activity.
		Notification notification =
			new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);

		// Set the info for the views that show in the notification panel.
		if(a_Intent == null)
			notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
					PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
		else
			notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
					PendingIntent.getActivity(mContext, 0, a_Intent, PendingIntent.FLAG_UPDATE_CURRENT));

		// Send the notification.
		mNotificationManager.notify(R.string.app_name, notification);
	}

	/*
	 * Display sync simple notification with specific id in the statusbar
	 */
	public void showSimpleNotification(String a_Msg, Intent a_Intent, int id){

		Notification notification =
			new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);

		// Set the info for the views that show in the notification panel.
		if(a_Intent == null)
			notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
					PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
		else
			notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
					PendingIntent.getActivity(mContext, 0, a_Intent, PendingIntent.FLAG_UPDATE_CURRENT));
		// Only this id-specific variant cancels itself when tapped; the ones posted under
		// R.string.app_name stay until hidden.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Send the notification.
		mNotificationManager.notify(id, notification);
	}

	/**
	 *
	 */
	public void hideSimpleNotification()
	{
		// Cancels the shared simple-notification id. Notifications posted with an explicit id by
		// the three-argument overload are not affected.
		mNotificationManager.cancel(R.string.app_name);
	}

	/**
	 *
	 */
	public void hideNotification()
	{
		// Cancels the progress notification id shared by showNotification and eventThread. It is
		// skipped when notifications are disabled, matching showNotification.
		if(mShowSyncNotification)
			mNotificationManager.cancel(R.string.service_sync_started);
		else
			if (AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG +"hideNotification disabled");
	}

	/**
	 *
	 */
	protected void registerContentObserver(){

		// Every action the receiver handles is subscribed here except ACTION_SET_ACCOUNT_SETTINGS,
		// which is added only in debug builds.
		IntentFilter filter = new IntentFilter(ACTION_START_SYNC);
		filter.addAction(ACTION_STOP_SYNC);
		filter.addAction(ACTION_CLEAN_SERVICE);
		filter.addAction(ACTION_RESET_SYNC_INFO);
		filter.addAction(ACTION_RESUME_LAST_SYNC);
		filter.addAction(ACTION_ENABLE_AUTO_SYNC);
		filter.addAction(ACTION_CONTACT_MODIFIED);
		filter.addAction(ACTION_HIDE_NOTIFICATION);
		filter.addAction(ACTION_ACCOUNT_UPDATED);
		filter.addAction(ACTION_SYNC_CANNOT_START);

		filter.addAction("com.dalvato.service.phonebackup.simready");

		if(AppConfig.DEBUG) filter.addAction(ACTION_SET_ACCOUNT_SETTINGS);
		Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, filter);
		// unregisterContentObserver checks this flag, so the receiver is unregistered at most once
		// per registration.
		mRegistered = true;

		// network listener registration
		if (mNetworkEventRegister != null) {
			mNetworkEventRegister.registerNetworkEvent( this);
		}

		// battery listener registration
		if (mBatteryExEventRegister != null) {
			mBatteryExEventRegister.registerBatteryEventListener(this);
		}
	}

	/**
	 *
	 */
	private void unregisterContentObserver(){

		// Can run more than once: the receiver is unregistered only while mRegistered is true, and
		// the flag is then cleared.
		if (mRegistered) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}

		// unregister for NetWork events
		if (mNetworkEventRegister != null) {
			mNetworkEventRegister.unregisterNetworkEvent(this);
		}

		// battery listener unregistered
		if (mBatteryExEventRegister != null) {
			mBatteryExEventRegister.unregisterBatteryEventListener(this);
		}
	}

	public void close()
	{
		// The adapter is closed first, then the listeners and the receiver. Finally any pending
		// progress runnable is dropped, so no UI update runs after teardown.
		if(mSyncAdapterInterfaces != null) {
			mSyncAdapterInterfaces.close();
		}

		// unregister for NetWork events
		if (mNetworkEventRegister != null) {
			mNetworkEventRegister.unregisterNetworkEvent(this);
		}

		unregisterContentObserver();

		// remove thread
		mHandler.removeCallbacks(mManageEventThread);
	}

	/**
	 * mSyncStopping is set before the launcher is asked to stop. isSyncing therefore turns false
	 * at once, and a start request arriving meanwhile waits instead of being refused as busy.
	 */
	public void stopSync(boolean a_ForceCloseConnection)
	{
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "stopSync ");
		if(mSyncStarted){
			mSyncStopping = true;
			mRemoteSyncManager.stopSync(a_ForceCloseConnection, true);
		}
	}

	/**
	 * Blocks the calling thread, polling every 100 ms until launchSync clears mSyncStarted.
	 * mWaiting marks that one request is already waiting, so startSync refuses a second one rather
	 * than queueing it.
	 */
	public void waitEndSync(){
		if(mSyncStarted){
			mWaiting = true;
			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "startSync - sync already started, wait the end");
			do{
				try{
					Thread.sleep(100);
				}
				catch(Exception e){
				}
			}while(mSyncStarted);
			mWaiting = false;
		}
	}

	/**
	 * Only broadcasts the given intent; it reaches the receiver only if its action is
	 * ACTION_START_SYNC.
	 */
	public static void startSync(Context a_Context, Intent a_Intent){
		a_Context.sendBroadcast(a_Intent);
	}

	/**
	 * Starts the sync
	 *
	 * @param a_Authority the sync authority
	 * @param a_Extras the parameters needed for the sync
	 * @see		TSyncParam
	 */
	public void startSync(String a_Authority, Bundle a_Extras)
	{
		// Entry point for the native sync adapter; the authority is not used.
		startSync(a_Extras);
	}

	/**
	 * Starts the sync
	 * 
	 * @param a_Extras the parameters needed for the sync
	 * @see		TSyncParam
	 */
	private void startSync(Bundle a_Extras) {

		// Turns adapter extras into a start intent. Caller keys win in the final merge. RESUME,
		// ROAMING and RETRY_SYNC are always overwritten, while SYNC_CMD and SYNC_TYPE get defaults
		// only when absent.
		boolean bSyncWhileRoaming = syncWhileRoaming();

		// The base intent targets the contact database with the multi-database command; extras
		// merged below may replace both.
		Intent oIntent = (new Intent(SyncManager.ACTION_START_SYNC))
							.putExtra(SYNC_CMD, SYNC_CMD_MULTI_DBS)
							.putExtra(SYNC_SERVICE_DATABASES, new int[]{getContactDBId()});
		
		if (a_Extras != null) {
			// getInt returns -1 when the key is absent, or when it holds -1, and either case is
			// read as not set.
			if (a_Extras.getInt(SyncManager.SYNC_CMD, -1) == -1) {
				a_Extras.putInt(SyncManager.SYNC_CMD, SyncManager.SYNC_CMD_MULTI_DBS);
			}
			a_Extras.putBoolean(SyncManager.SYNC_SERVICE_RESUME, true);
			a_Extras.putBoolean(SyncManager.SYNC_SERVICE_ROAMING, bSyncWhileRoaming);
			if (a_Extras.getInt(SyncManager.SYNC_TYPE, -1) == -1) {
				a_Extras.putInt(SyncManager.SYNC_TYPE, SyncManager.SYNC_TYPE_CLIENT_ALERT);
			}
			a_Extras.putBoolean(SyncManager.SYNC_SERVICE_RETRY_SYNC, false);
					
			// A stop-if-no-change value supplied by the caller is kept. Otherwise it is derived:
			// force=true gives false, force=false gives true, no force but upload=x gives x, and
			// neither key gives true.
			if(!a_Extras.containsKey(SYNC_SERVICE_STOP_IF_NO_CHANGE)){
				
				boolean bStopIfNotChange;
				
				if(a_Extras.containsKey("force")){
					
					if(a_Extras.getBoolean("force")){
						bStopIfNotChange = false;
					}
					else{
						bStopIfNotChange = true;
					}
				}
				else if(a_Extras.containsKey("upload")){
					bStopIfNotChange = a_Extras.getBoolean("upload");
				}
				else{
					bStopIfNotChange = true;
				}
				
				a_Extras.putBoolean(SYNC_SERVICE_STOP_IF_NO_CHANGE, bStopIfNotChange);
			}
					
			// The mode array defaults to {200}, or to the single SYNC_SERVICE_MODE value.
			// putExtras then copies the bundle over it, so a bundle that already holds SYNC_MODES
			// or SYNC_SERVICE_DATABASES replaces these defaults.
			oIntent.putExtra(SyncManager.SYNC_MODES, new int[]{a_Extras.getInt(SyncManager.SYNC_SERVICE_MODE, 200)});
			oIntent.putExtras(a_Extras);
		}
		else{
			// Without extras, the request is a resumable client-alert sync of the contact database
			// in mode 200 that stops if nothing changed.
			oIntent.putExtra(SyncManager.SYNC_MODES, new int[]{200})
				.putExtra(SyncManager.SYNC_SERVICE_RESUME, true)
				.putExtra(SyncManager.SYNC_SERVICE_ROAMING, bSyncWhileRoaming)
				.putExtra(SyncManager.SYNC_TYPE, SyncManager.SYNC_TYPE_CLIENT_ALERT)
				.putExtra(SyncManager.SYNC_SERVICE_RETRY_SYNC, false)
				.putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, true);
		}
		
		// Runs on the caller's thread and blocks until the sync finishes.
		startSync(oIntent);
	}

	/**
	 * Starts the sync
	 *
	 * @param a_Intent the intent holding the parameters needed for the sync
	 * @see		TSyncParam
	 */
	public void startSync(Intent a_Intent)	{

		// Gate order: busy, already waiting, wait for the running sync, stopped while waiting,
		// account, retry throttle, network rules. Every refusal broadcasts
		// ACTION_SYNC_CANNOT_START with the request's databases, modes, cookie and retry flag. A
		// request that passes is run synchronously by launchSync.
		if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - " + a_Intent.toString());

		// Parsed before any check, so even refusals can echo the request's fields back.
		TSyncParam oSyncParam = new TSyncParam(a_Intent); //put here because needed to inform UI

		// A running sync that is not stopping refuses the request with 8219. If it is stopping,
		// the request falls through and waits for it to end.
		if(!mSyncStopping && mSyncStarted ){
			if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - sync already started");
			mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
				.putExtra(SYNC_RET_ERROR, 8219)
				.putExtra(SYNC_DBS, oSyncParam.DbIds)
				.putExtra(SYNC_MODES, oSyncParam.SyncModes)
				.putExtra(SYNC_COOKIES, oSyncParam.Cookie)
				.putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
			return;
		}
		else{

			// mSyncParam is replaced before waiting, so notifications shown by the ending sync
			// already carry the new request's SyncCmd.
			mSyncStopping = false;
			mSyncParam = oSyncParam;

			// log sync params
			if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - "+ mSyncParam.SyncCmd + " - " + mSyncParam.SyncModes.toString());

			// Only one request may wait; a second gets 8219, the same code as the busy case.
			if(mWaiting){
				if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - sync already waiting");
				mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
						.putExtra(SYNC_RET_ERROR, 8219)
						.putExtra(SYNC_DBS, oSyncParam.DbIds)
						.putExtra(SYNC_MODES, oSyncParam.SyncModes)
						.putExtra(SYNC_COOKIES, oSyncParam.Cookie)
						.putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
				return;
			}

			waitEndSync();

			// A stop requested during the wait abandons this request with 8197 rather than
			// starting it.
			if(mSyncStopping){
				if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - sync stopped");
				mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
						.putExtra(SYNC_RET_ERROR, 8197)
						.putExtra(SYNC_DBS, oSyncParam.DbIds)
						.putExtra(SYNC_MODES, oSyncParam.SyncModes)
						.putExtra(SYNC_COOKIES, oSyncParam.Cookie)
						.putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
				return;
			}

			// set syncing at true
			mSyncStarted = true;
			// Each new sync forgets any earlier battery suspension, so batteryLevelGood will not
			// replay an older request.
			mSyncSuspendedBattery = false;

			// check account
			if(!checkAccount()){
				if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - no account we do nothing");
				// mSyncStarted was set just above. Every refusal after that point must clear it
				// again, or waitEndSync would keep blocking.
				mSyncStarted = false;
				mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
					.putExtra(SYNC_RET_ERROR, 8205)
					.putExtra(SYNC_DBS, oSyncParam.DbIds)
					.putExtra(SYNC_MODES, oSyncParam.SyncModes)
					.putExtra(SYNC_COOKIES, oSyncParam.Cookie)
					.putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
				return;
			}

			// check if sync launch must be delayed or canceled
			if(oSyncParam.RetrySync){
				// Example with SyncRetryMinInterval=5 (300000 ms): a retry accepted at time T
				// records T. Another at T+120000 is refused with 8219, and one at T+300000 or
				// later is accepted and records its own time. The first retry is always accepted
				// because mLastRetrySyncTime starts at 0.
				if(mLastRetrySyncTime > 0 && (System.currentTimeMillis() - mLastRetrySyncTime) < mRetrySyncMinInterval){
					mSyncStarted = false;
					mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
							.putExtra(SYNC_RET_ERROR, 8219)
							.putExtra(SYNC_DBS, oSyncParam.DbIds)
							.putExtra(SYNC_MODES, oSyncParam.SyncModes)
							.putExtra(SYNC_COOKIES, oSyncParam.Cookie)
							.putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
					return;
				}
				// Only accepted retries update the timestamp; non-retry syncs never touch it.
				mLastRetrySyncTime = System.currentTimeMillis();
			}

			// check if we can launch the synchronisation
			int iRet = canLaunchSync(oSyncParam.Roaming, (mSyncParam.SyncType != SyncManager.SYNC_TYPE_MANUAL));

			// A network or state refusal also updates the launcher's sync type and records a
			// failed entry in the sync history, so the home screen can reflect the error. The
			// refusals above leave no history.
			if(iRet!=0){

				if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - cannot launch the sync");

				mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
				.putExtra(SYNC_RET_ERROR, iRet)
				.putExtra(SYNC_DBS, oSyncParam.DbIds)
				.putExtra(SYNC_MODES, oSyncParam.SyncModes)
				.putExtra(SYNC_COOKIES, oSyncParam.Cookie)
				.putExtra(SYNC_TYPE, oSyncParam.SyncType)
				.putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));

				mSyncStarted = false;

				// update sync infos to display Home Screen According to error
				setSyncType(mRemoteSyncManager, mSyncParam.SyncModes, mSyncParam.DbIds);

				// build ArrayList DbIds
				ArrayList<Integer> syncDatabases = new ArrayList<Integer>();
				// Boxes the requested database ids, in order, for saveHistory.
				for(int i=0;i<oSyncParam.DbIds.length;i++){
					syncDatabases.add(i, Integer.valueOf(oSyncParam.DbIds[i]));
				}
				// save a failing sync history
				SyncProvider.saveHistory(mContext,
										 0,
										 System.currentTimeMillis(),
										 0,
										 mRemoteSyncManager.getSyncInfos().getLastSyncInfos().getLastSyncType(),
										 (mSyncParam.SyncType!=SYNC_TYPE_MANUAL),
										 iRet,
										 0,
										 syncDatabases,
										 true	);
				return;
			}

			// inform the UI
			mContext.sendBroadcast(new Intent(ACTION_SYNC_STARTED)
				.putExtra(SYNC_COOKIES, oSyncParam.Cookie)
				.putExtra(SYNC_SERVICE_ITEM_LUID, oSyncParam.ItemLuid));

			// Blocks until the sync ends; launchSync clears mSyncStarted on both normal and
			// exceptional exits.
			launchSync(mSyncParam);

			// restart sync if set RestartSyncAtEnd
			if(oSyncParam.RestartSyncAtEnd){
				if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - RestartSyncAtEnd ");
				// The flag is cleared before rebroadcasting, so the restart happens only once.
				// Stop-if-no-change is forced, so the second pass ends early when nothing changed.
				// The same Intent object is modified and resent.
				a_Intent.putExtra(SYNC_SERVICE_RESTART_SYNC_AT_END, false);
				a_Intent.putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, true);
				mContext.sendBroadcast(a_Intent);
			}
		}
	}

	/**
	 * Runs one sync end to end: headers, wake lock, observer suspension, the launcher call, then
	 * interpretation of the return code. The wake lock is always released in finally, and
	 * mSyncStarted is cleared on both the normal and the exception path.
	 */
	protected void launchSync(TSyncParam a_SyncParam)
	{
		try{

			boolean result = false;

			// Reset the sync interrupted prefs
			PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 0);

			// Must come before the launcher call, because the header map is shared with the
			// transport parameters.
			setHttpHeader(a_SyncParam);

			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG +"launchSync Acquire WakeLock " + mWakeLock.toString());
			mWakeLock.acquire();

			// unregister some listeners that would trigger additional syncs
			// we do it here to unset the observers with the same context
			// that set them
			SyncContactObserver.unsetObserver(mContext);
			// The contact and event observers are detached for the whole sync, so changes the sync
			// makes itself do not trigger new syncs. They are attached again after the launcher
			// returns.
			SyncEventsManager.unsetObserver(mContext);

			int retCode;

			// multi databases synchronisation
			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "startSync - multi databases");

			// Remembered before the call, so resumeLastSync can replay this request after a
			// suspension or a stop.
			mOngoingSyncParam = a_SyncParam;
			// Returns the launcher's code, or 8194 or -1 from the local checks in
			// startSync(TSyncParam).
			retCode = startSync(a_SyncParam);

			// set syncInterrupted if necessary
			if(mSyncSuspended || mSyncStopping)
			{
				// syncinterrupted is set to 1 only when this sync was suspended or stopped and the
				// launcher still reports itself suspended. It was reset to 0 before the launch, so
				// a completed sync leaves it at 0.
				if(SyncLauncher.isSuspended()) {
					PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 1);
					PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "syncHasMediaDb", hasMediaDb(a_SyncParam.DbIds));
				}
			}

			// these errors are reported as a cellular error when not on wifi
			if ((retCode == 8206 || retCode == 8232) && !PhoneStateManager.isWifiNetWork(mContext)){
				// Off wifi, codes 8206 and 8232 are reported as 8218, the code canLaunchSync uses
				// for no connectivity. The remap happens before the dispatch below, so 8206 off
				// wifi does not reach the blacklist branch.
				retCode = 8218;
			}

			// 8209 is surfaced only when MSISDN authentication is off. It posts a notification
			// that opens ACTION_EDIT_LOGIN and, if backupmode was not 1, sets it to 1 and raises
			// the reminder flag.
			if(retCode == 8209 && !AUTH_MSISDN)
			{
				// display notification, click opens account settings screen
				showSimpleNotification(mContext.getString(R.string.message_authentification_failed), new Intent(ACTION_EDIT_LOGIN));
				if (PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1) != 1) {
					PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);
					//set the reminder to true
					PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", true);
				}
			}
			else if (retCode == 8223) {
				// account is disabled or does not exist
				PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
				// reset the reminder
				PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", false);
				// For 8223, first launch is restored, the reminder cleared and backupmode set to
				// 1. isFirstUse then makes the next canLaunchSync refuse with 8228.
				PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);
			}
			else if(retCode == 8229){
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
				// non-activity context.
				Intent intent = new Intent(ACTION_VIEW_MESSAGE_TOKEN_EXPIRED);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}

			SyncContactObserver.setObserver(mContext);
			SyncEventsManager.setObserver(mContext);

			//Reset sync scheduler in case of manual sync completion
			SyncScheduleManager.resetSchedule(mContext, false);


			// A zero launcher result is replaced by the last sync error, with 404 and 500 folded
			// to 0. Example: launcher 0 with last error 500 gives result true and code 0. Last
			// error 8212 gives result true but code 8212, so the client-full notification below
			// shows while SYNC_OK is true.
			if(retCode == 0) {

				result = true;
				// inspect last sync errors, 404 and 500 are not reported as errors
				retCode = mRemoteSyncManager.getSyncInfos().getLastSyncInfos().getLastSyncError();

				if (retCode == 404
					|| retCode == 500) {
					retCode = 0;
				}
			}

			// 8206 and 8221 both disable auto sync and syncability, then either blacklist or reset
			// the app status. 8210 disables only auto sync and keeps the account syncable.
			if(retCode==8206){
				enableAutoSync(false, false);
				SyncAppStatusManager.setBlacklistedStatus(mContext);
			}
			else if(retCode==8221){
				enableAutoSync(false, false);
				SyncAppStatusManager.reset(mContext);
			}
			else if(retCode==8210){
				if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchSync - UNKNOWN_DEVICE disable auto sync");
				enableAutoSync(false, true);
			}
			else if (retCode == 8215) {
				// 8215 records and announces a critical new version (type 2).
				setNewVersionAvailable(2);
			}
			else if (retCode == 8220) {
				showSimpleNotification(mContext.getString(R.string.sync_fair_usage_policy), null);
			}
			else if (retCode == 8208){
				showSimpleNotification(mContext.getString(R.string.sync_token_expired), null);
			}
			else if(retCode == 8212){
				// The 8212 and 8224 notifications open ACTION_NOTIFICATION_SYNC_RESULT with the
				// code attached. The 8220 and 8208 notifications have no tap action.
				showSimpleNotification(mContext.getString(R.string.notification_database_client_full), 8212, ACTION_NOTIFICATION_SYNC_RESULT);
			}
			else if(retCode == 8224){
				showSimpleNotification(mContext.getString(R.string.notification_database_server_full), 8224, ACTION_NOTIFICATION_SYNC_RESULT);
			}

			if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - sync finished with "+(result ? "success" : "failure") + " - retCode : " + retCode);

			//show WifiAuthRequested notification
			if(retCode == 8230 && PhoneStateManager.isWifiNetWork(mContext)){
				// On 8230 over wifi, the UI gets ACTION_WIFI_AUTH_REQUESTED instead of
				// ACTION_SYNC_TERMINATED, so listeners waiting for termination receive nothing for
				// this sync.
				mContext.sendBroadcast(new Intent(ACTION_WIFI_AUTH_REQUESTED)
											.putExtra(PARAM_SOURCE, SOURCE_SYNC)
											.putExtra(SYNC_COOKIES, a_SyncParam.Cookie));
			}
			else{
				// Per-database outcomes are copied into two parallel arrays: listDB[i] is the id
				// and listResults[i] its LastError.
				BLastSyncInfos infos = mRemoteSyncManager.getSyncInfos().getLastSyncInfos();
				int[] listDB = new int[infos.getNbDatabases()];
				int[] listResults = new int[listDB.length];

				for(int i=0;i<listDB.length;i++){
					listDB[i]  = infos.getDatabase(i).DbId;
					listResults[i]  = infos.getDatabase(i).LastError;
				}

				// inform the UI
				mContext.sendBroadcast(new Intent(ACTION_SYNC_TERMINATED)
				.putExtra(SYNC_OK, result)
				.putExtra(SYNC_LIST_DB, listDB)
				.putExtra(SYNC_LIST_RESULTS, listResults)
				.putExtra(SYNC_RET_ERROR, retCode)
				.putExtra(SYNC_DBS, a_SyncParam.DbIds)
				.putExtra(SYNC_MODES, a_SyncParam.SyncModes)
				.putExtra(SYNC_COOKIES, a_SyncParam.Cookie)
				.putExtra(SYNC_TYPE, a_SyncParam.SyncType)
				.putExtra(SYNC_SERVICE_RETRY_ALLOWED, a_SyncParam.RetryAllowed)
				.putExtra(PARAM_EXPLICIT_CLOSE_CONNECTION, explicitConnection));
			}

			// hide the notification
			SyncManager.hideNotification(mContext, false);
			// Clearing this releases any request blocked in waitEndSync.
			mSyncStarted = false;

		}catch(Exception ex){
			// Any exception is logged and swallowed. No ACTION_SYNC_TERMINATED is sent on this
			// path, but mSyncStarted is still cleared.
			Log.e("PHONEBACKUP_SRV", TAG + "launchSync failed exception", ex);
			mSyncStarted = false;
		}finally{

			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG +"launchSync Release WakeLock " + mWakeLock.toString());
			mWakeLock.release();
		}
	}

	/**
	 * showNewVersionNotification
	 */
	private void showNewVersionNotification(int a_NewVersionType){
		// The configured download URL wins; otherwise a market search URI built from the package
		// name is used.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(SyncManager.PACKAGE_DOWNLOAD_URL!=null && SyncManager.PACKAGE_DOWNLOAD_URL.length() > 0){
			intent.setData(Uri.parse(SyncManager.PACKAGE_DOWNLOAD_URL));
		}
		else
			intent.setData(Uri.parse("market://search?q=pname:" + mContext.getPackageName()));

		// Types 1 and 2 differ only in the message. Other values show nothing, though
		// setNewVersionAvailable still stores them.
		switch(a_NewVersionType) {
			case 1: // new version available
				showSimpleNotification(mContext.getString(R.string.update_available_text), intent);
				break;

			case 2: // critical new version
				showSimpleNotification(mContext.getString(R.string.update_critical_text), intent);
				break;
			default:
				break;
		}
	}

	/**
	 * Get the modification number of the contact database
	 *
	 * @return	the modification number
	 */
	public int getModificationNb(){
		// Counts pending changes in the contact database through a new PIM connector parameter
		// built from that database's XML parameters.
		return SyncLauncher.getNumberOfChanges(mContext, mConnectorFactory,
							new TPimConnectorParameters(mContext, null, mConnectorFactory.getXmlParameters(getContactDBId())),
							getContactDBId());
	}

	/**
	 * Always returns 0, and asks for a stop without forcing the connection closed.
	 */
	public int stopSync() {
		stopSync(false);
		return 0;
	}
	/**
	 * Starts the sync
	 *
	 * @param a_SyncParam the sync parameters
	 * @return the sync return code
	 */
	protected int startSync(TSyncParam a_SyncParam)
	{
		int retCode;

		// A missing or empty database or mode array returns 8194 without touching the launcher.
		if(a_SyncParam.DbIds==null || a_SyncParam.DbIds.length==0)
			return 8194;

		if(a_SyncParam.SyncModes==null || a_SyncParam.SyncModes.length==0)
			return 8194;

		// set the correct product line
		setSyncType(mRemoteSyncManager, a_SyncParam.SyncModes, a_SyncParam.DbIds);

		// set connector params according to current sync (depends on databases and syncmodes)
		Object[] conParameters = getConnectorParams(a_SyncParam);

		//create and initialize guids Array
		String [][] guids = null;
		// Only the first mode is inspected. With 2001 or 2003 a guid table is built, and if all
		// three guid arrays are empty the sync is abandoned with -1. For other modes guids stays
		// null.
		if(a_SyncParam.SyncModes[0] == 2001
			|| a_SyncParam.SyncModes[0] == 2003) {
			guids = getGuids(a_SyncParam.DbIds, a_SyncParam.PhotoGuids, a_SyncParam.VideoGuids,
								a_SyncParam.MusicFileGuids);

			if((a_SyncParam.PhotoGuids == null || a_SyncParam.PhotoGuids.length == 0)
					&& (a_SyncParam.MusicFileGuids == null || a_SyncParam.MusicFileGuids.length == 0)
					&& (a_SyncParam.VideoGuids == null || a_SyncParam.VideoGuids.length == 0)){
				if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "startSync - guids is null, won't sync");
				return -1;
			}
		}
		// start the synchronisation
		retCode = mRemoteSyncManager.startSync(a_SyncParam.DbIds,
			a_SyncParam.SyncModes,
			conParameters,
			guids,
			false,
			a_SyncParam.StopIfNoChange,
			a_SyncParam.Detach,
			mLight,
			!a_SyncParam.Resume,
			!a_SyncParam.SuspendAllowed,
			PhoneStateManager.getNetWorkType(mContext),
			isWifiAuthByToken(),
			isProxyUsed());

		// 8196 and 8233 mark the sync suspended, 8197 leaves the flag as it was, and any other
		// code clears it. launchSync and networkConnected read the result.
		if(retCode == 8196 || retCode == 8233){
			mSyncSuspended	= true;
		}
		else if (retCode != 8197) {
			mSyncSuspended = false;
		}

		//save last file upload time into share preferences
		saveLastFileUploadTime(a_SyncParam, retCode);

		//send media refresh broadcast
		sendMediaRefreshBroadcast(a_SyncParam);

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG +"startSync - return " + retCode);
		if(retCode==8210){
			Log.e("PHONEBACKUP_SRV", TAG +"startSync failed - UNKNOWN_DEVICE");
		}
		else if(retCode==8209){
			Log.e("PHONEBACKUP_SRV", TAG +"startSync failed - BAD_AUTHENTICATION");
		}

		// ui thread remove callbacks
		mHandler.removeCallbacks(mManageEventThread);

		// export ending hide notification
		SyncManager.hideNotification(mContext, false);
		return retCode;
	}

	private void saveLastFileUploadTime(TSyncParam a_SyncParam, int a_RetCode){

		// Only a fully successful sync records upload times, one preference per media kind that
		// had ids in the request; resetSyncInfos sets them back to 0.
		if(a_RetCode == 0){
			long now = System.currentTimeMillis();
			if(a_SyncParam.PhotoIds != null && a_SyncParam.PhotoIds.length > 0)
				PreferencesManager.setLong(mContext, "preflastsync", "photo", now);
			if(a_SyncParam.MusicIds != null && a_SyncParam.MusicIds.length > 0)
				PreferencesManager.setLong(mContext, "preflastsync", "music", now);
			if(a_SyncParam.VideoIds != null && a_SyncParam.VideoIds.length > 0)
				PreferencesManager.setLong(mContext, "preflastsync", "video", now);
		}
	}

	private void sendMediaRefreshBroadcast(TSyncParam a_SyncParam){
		// Needs both a folder and an item name. The path prefix depends on
		// TFileParams.getFileType: 4 selects PHOTO_PATH and any other type MUSIC_PATH. For folder
		// A and item b the result is prefix + A/b.
		if(a_SyncParam.FolderName != null  && a_SyncParam.ItemName != null){
			String file = a_SyncParam.FolderName + "/" + a_SyncParam.ItemName;
			int mediaType = TFileParams.getFileType(a_SyncParam.ItemName);
			if(mediaType == 4)
				file = BFileConnector.PHOTO_PATH + file;
			else
				file = BFileConnector.MUSIC_PATH + file;

			Intent i = new Intent("ActionRefreshMedia");
			i.putExtra("MediaFilename",file);
			i.putExtra("MediaContentType", (String)null);
			mContext.sendBroadcast(i);
		}
	}

	/**
	 * Communication with BSyncLauncher and UI
	 *
	 */
	public boolean event(int a_nSyncState, int a_nDbId, String a_sParam, long a_lParam1, long a_lParam2, long a_lParam3, long a_lParam4)
	{
		// Called from the launcher; the update is moved onto the thread of the Looper mHandler was
		// created on. The runnable is reused only after it has run (mFinished); otherwise a new
		// one is made, so a pending post is not overwritten. The first instance starts with
		// mFinished false, so the first event always allocates.
		if (mHandler != null && mManageEventThread != null)
		{
			if(mManageEventThread.mFinished)
				mManageEventThread.mFinished = false;
			else
				mManageEventThread = new ManageEventThread();

			mManageEventThread.mnSyncState = a_nSyncState;
			mManageEventThread.mnDbId = a_nDbId;
			mManageEventThread.msParam = a_sParam;
			mManageEventThread.mlParam1 = a_lParam1;
			mManageEventThread.mlParam2 = a_lParam2;
			mManageEventThread.mlParam3 = a_lParam3;
			mManageEventThread.mlParam4 = a_lParam4;
			mHandler.post(mManageEventThread);
		}

		return true;
	}

	/**
	 * Class which retrieves sync event on UI thread
	 *
	 */
	private class ManageEventThread implements Runnable{

		/**
		 * Set true once run completes; event clears it again before reusing the object.
		 */
		boolean mFinished;

		int mnSyncState;
		int mnDbId;
		String msParam;
		long mlParam1;
		long mlParam2;
		long mlParam3;
		long mlParam4;

		public void run(){
			// get ui notification
			eventThread(mnSyncState, mnDbId, msParam, mlParam1, mlParam2, mlParam3, mlParam4);
			mFinished = true;
		}
	}

	/**
	 * Converts one launcher state into an ACTION_SYNC_STATE broadcast, which is always sent, with
	 * per-state extras. It also updates the status-bar progress unless the native adapter is in
	 * use (silent mode). States 22 and 23 act even in silent mode.
	 */
	public boolean eventThread(int a_nSyncState, int a_nDbId, String a_sParam, long a_lParam1, long a_lParam2, long a_lParam3, long a_lParam4 )
	{
		StringBuilder strTitle = new StringBuilder(200);
		boolean bSilentMode = false;
		if(mUseNatifSyncAdapter && mSyncAdapterInterfaces != null){
			bSilentMode = true;
		}

		// create intent
		Intent i = new Intent(ACTION_SYNC_STATE);
		i.putExtra(SYNC_STATE, a_nSyncState);

		switch(a_nSyncState)
		{
			// For state 4, lParam1 is the current size, lParam2 the total size and lParam3 the
			// current item. The notification advances only when current size equals total: 512 of
			// 2048 only broadcasts, while 2048 of 2048 advances to item lParam3.
			case 4: // sending items
			{
				if (AppConfig.DEBUG)Log.w("PHONEBACKUP_SRV", TAG + "CLIENTENUM.SyncState.SENDING_ITEMS - a_sParam = "+ a_sParam + "; a_lParam1 = " + a_lParam1 + "; a_lParam2 = " + a_lParam2);
				i.putExtra(ITEM_NAME, a_sParam);
				i.putExtra(CURRENT_ITEM, a_lParam3);
				i.putExtra(CURRENT_SIZE, a_lParam1);
				i.putExtra(SIZE, a_lParam2);
				// UI notification on progress
				if(!bSilentMode){
					if (a_lParam1 == a_lParam2){
						strTitle.append(getTextSyncNotification( mContext.getString(R.string.sync_sending), a_nDbId));
						if(a_sParam != null)
							strTitle.append(" (").append(a_sParam).append(")");

						if(mMyNotificationProgressBar != null){
							if(mMyNotificationProgressBar.setProgression(strTitle,a_lParam3))
								mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
						}
						else
							if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
					}
				}
				break;
			}
			// Unlike sending, receiving updates the notification on every event regardless of
			// sizes.
			case 5: // receiving items
			{
				i.putExtra(ITEM_NAME, a_sParam);
				i.putExtra(CURRENT_ITEM, a_lParam3);
				i.putExtra(CURRENT_SIZE, a_lParam1);
				i.putExtra(SIZE, a_lParam2);

				if (AppConfig.DEBUG)Log.w("PHONEBACKUP_SRV", TAG + "CLIENTENUM.SyncState.RECEIVING_ITEMS - a_sParam = "+ a_sParam + "; a_lParam1 = " + a_lParam1 + "; a_lParam2 = " + a_lParam2);
				if(!bSilentMode){
					strTitle.append(getTextSyncNotification( mContext.getString(R.string.sync_receiving), a_nDbId));
					if(a_sParam != null)
						strTitle.append(" (").append(a_sParam).append(")");

					if(mMyNotificationProgressBar != null){
						if(mMyNotificationProgressBar.setProgression(strTitle,a_lParam3))
							mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
					}
					else if (AppConfig.DEBUG)Log.v("PHONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
				}
				break;
			}
			// showNotification creates the progress object if needed and refreshes its timestamp
			// and text.
			case 6: // suspending
			{
				if(!bSilentMode)
					showNotification(mContext.getString(R.string.sync_sync_suspending));
				break;
			}
			case 7: // suspended
			{
				if(!bSilentMode)
					showNotification(mContext.getString(R.string.sync_suspended));
				break;
			}
			// Item counts always reach the progress object, but its text changes only for a count
			// above zero.
			case 12: // number of items to send
			{
				i.putExtra(ITEM_COUNT, a_lParam1);
				i.putExtra(SIZE, a_lParam2);
				i.putExtra(DATABASE_ID, a_lParam3);

				// UI notification about number of items
				if(!bSilentMode){
					if(mMyNotificationProgressBar != null){
						mMyNotificationProgressBar.setItemCount(a_lParam1);

						if(a_lParam1 > 0){
							String s = getTextSyncNotification( mContext.getString(R.string.sync_sending), a_nDbId);
							mMyNotificationProgressBar.updateText(s);
							mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
						}
					}
					else if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
				}
				break;
			}
			case 13: // number of items to receive
			{
				i.putExtra(ITEM_COUNT, a_lParam1);
				i.putExtra(SIZE, a_lParam2);
				i.putExtra(DATABASE_ID, a_lParam3);

				// UI notification about number of items
				if(!bSilentMode){
					if(mMyNotificationProgressBar != null){
						mMyNotificationProgressBar.setItemCount(a_lParam1);

						if(a_lParam1 > 0){
							String s = getTextSyncNotification( mContext.getString(R.string.sync_receiving), a_nDbId);
							mMyNotificationProgressBar.updateText(s);
							mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
						}
					}
					else if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
				}
				break;
			}
			case 14: // finalizing
			{
				if(!bSilentMode){
					if(mMyNotificationProgressBar != null){
						mMyNotificationProgressBar.updateText(mContext.getString(R.string.sync_finalizing));
						mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
					}
					else if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
				}
				break;
			}
			// On a first sync this creates the progress object, which the count and progress
			// states need before they can update the notification.
			case 21: // sync started
			{
				// UI notification change title
				if(!bSilentMode)
					showNotification(mContext.getString(R.string.service_sync_started));
				break;
			}
			case 22: // new version available
				setNewVersionAvailable();
				break;
			// Shown even in silent mode; tapping opens the system wifi settings screen.
			case 23: // new token needed
			{
				showSimpleNotification(mContext.getString(R.string.sync_renew_token), new Intent("android.settings.WIFI_SETTINGS"));
				break;
			}
			// For state 24 only the size extra is added.
			case 24:
			{
				i.putExtra(SIZE, a_lParam2);
				break;
			}
			default:
				break;
		}

		// Broadcast state
		mContext.sendBroadcast(i);

		return true;
	}

	/**
	 * Use to inform of new version available
	 */
	protected void setNewVersionAvailable(){
		// Type 1 is the ordinary new version; launchSync uses type 2 for 8215.
		setNewVersionAvailable(1);
	}

	/**
	 * Use to inform of new version available, guided
	 *
	 * @param a_NewVersionType the new version type
	 */
	protected void setNewVersionAvailable(int a_NewVersionType){

		if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "setNewVersionAvailable - new version type: " + a_NewVersionType);
		// UI notification
		showNewVersionNotification(a_NewVersionType);

		// The type is stored under newversion and the installed versionName under
		// oldversionnumber. A failed package lookup is logged and leaves the previous name in
		// place.
		PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "newversion", a_NewVersionType);

		// save the current version name
		try{
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0);
			PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "oldversionnumber", packageInfo.versionName);
		}
		catch(Exception ex){
			Log.e("PHONEBACKUP_SRV", TAG +"new available version", ex);
		}
	}

	/**
	 * Returns a SyncClientFactory instance
	 *
	 * @return the sync connector factory
	 */
	protected IConnectorFactory getConnectorFactory(ServiceParserConfig.TServiceParameters a_ConfigParam){
		// Subclasses can return another IConnectorFactory; create calls this before building the
		// launcher.
		return new BConnectorFactory(a_ConfigParam);
	}

	/**
	 * Returns connectors params
	 * @param a_SyncParam
	 * @return Object[]
	 */
	protected Object[] getConnectorParams(TSyncParam a_SyncParam){

		// Produces one connector parameter per database, in DbIds order, and reads the mode at the
		// same index. SyncModes must therefore be at least as long as DbIds for the media and
		// browse branches.
		Object[] conParameters = new Object[a_SyncParam.DbIds.length];
		String[] fileGuids = null;
		boolean excludeFiles = false;
		long maxFileSize = 0;

		for(int i=0;i<a_SyncParam.DbIds.length;i++){

			// Asked per database, so a first sync can be flagged to its connector.
			boolean dbFirstSync = mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_SyncParam.DbIds[i]);

			int mediaType = -1;
			TFileId[] fileIds = null;

			switch(a_SyncParam.DbIds[i]){
				// Contact and 2048 use the factory's generic builder, the same as the default
				// branch.
				case 2: // contact
				case 2048:
					conParameters[i] = BConnectorFactory.newConnectorParameter(a_SyncParam.DbIds[i], mContext, null, dbFirstSync, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));

					break;

				case 4: // file
				case 4096: // photo
				case 8192: // video
				case 524288: // music

					// set default parameters
					if(a_SyncParam.DbIds[i]==4){
						mediaType = 1;
						fileIds = getFileIds(null, null, a_SyncParam.MusicIds);
						fileGuids = a_SyncParam.MusicFileGuids;
						excludeFiles = a_SyncParam.ExcludeMusicFiles;
						maxFileSize = SyncManager.MAX_MUSIC_FILE_SIZE;
					}
					else if(a_SyncParam.DbIds[i]==524288){
						mediaType = 1;
						fileIds = getFileIds(null, null, a_SyncParam.MusicIds);
						fileGuids = a_SyncParam.MusicFileGuids;
						excludeFiles = a_SyncParam.ExcludeMusicFiles;
						maxFileSize = SyncManager.MAX_MUSIC_FILE_SIZE;
					}
					else if(a_SyncParam.DbIds[i]==4096){
						mediaType = 4;
						fileIds = getFileIds(a_SyncParam.PhotoIds, null, null);
						fileGuids = a_SyncParam.PhotoGuids;
						excludeFiles = a_SyncParam.ExcludePhotos;
						maxFileSize = SyncManager.MAX_PHOTO_SIZE;
					}
					else if (a_SyncParam.DbIds[i] == 8192) {
						mediaType = 2;
						fileIds = getFileIds(null, a_SyncParam.VideoIds, null);
						fileGuids = a_SyncParam.VideoGuids;
						excludeFiles = a_SyncParam.ExcludeVideos;
						maxFileSize = SyncManager.MAX_VIDEO_SIZE;
					}

					// new object
					if (PARSERENUM.SyncMode.isExportMode(a_SyncParam.SyncModes[i])) {
						// Export modes get the local file ids and the uploader event. Import modes
						// get guids, the exclude flag and the size cap, and mode 2001 gets the
						// folder guid and name. Any other mode leaves this slot null.
						conParameters[i] = new TFileParams(mContext, mediaType, fileIds, mFilesUploaderEvent, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
					}
					else if (PARSERENUM.SyncMode.isImportMode(a_SyncParam.SyncModes[i])) {
						conParameters[i] = new TFileParams(mContext, mediaType, fileGuids, excludeFiles, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]), maxFileSize);
					}
					else if(a_SyncParam.SyncModes[i]==2001){
						conParameters[i] = new TFileParams(mContext, a_SyncParam.FolderGuid, a_SyncParam.FolderName, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
					}

					break;

				case 8: // folder
					conParameters[i] = new TFolderParameters(mContext, a_SyncParam.MediaType, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
					break;

				case 16:
				case 16384:
				case 32768:
				case 1048576:

					// Mode 2003 uses a bare TFileParams; every other mode builds a paging request
					// from the browse fields.
					if(a_SyncParam.SyncModes[i]==2003){
						conParameters[i] = new TFileParams(mContext, null, null, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
					}
					else{
						// get virtual file connector properties
						TGetParameters getParam = new TGetParameters();
						// Extensions come from the requested MediaType; the other browse fields
						// are copied as given.
						getParam.Extensions = TFileParams.getExtensions(a_SyncParam.MediaType);
						getParam.FolderGuid = a_SyncParam.FolderGuid;
						getParam.ItemLuid = a_SyncParam.ItemLuid;
						getParam.Start = a_SyncParam.StartPos;
						getParam.Number = a_SyncParam.Count;
						getParam.Width = a_SyncParam.Width;
						getParam.Height = a_SyncParam.Height;
						getParam.Context = mContext;

						// Mode 205 adds fixed DbParameters and, for MediaType 1, caps at the photo
						// size. The database-specific caps that follow override that cap. Example:
						// db 32768 with mode 205 and MediaType 1 ends with the video cap.
						if(a_SyncParam.SyncModes[i]==205){
							getParam.DbParameters = "?hierachical=false&mapping=false&server-mapping=false";
							if(a_SyncParam.MediaType == 1){
								getParam.SizeMax = SyncManager.MAX_PHOTO_SIZE;
							}
						}

						if(a_SyncParam.DbIds[i] == 16384){
							getParam.SizeMax = SyncManager.MAX_PHOTO_SIZE;
						}
						else if(a_SyncParam.DbIds[i] == 32768){
							getParam.SizeMax = SyncManager.MAX_VIDEO_SIZE;
						}

						// new object
						conParameters[i] = getParam;
					}
					break;

				case 65536: // conversation
				{
					TConversationConnectorParameters convParam = new TConversationConnectorParameters();
					if(a_SyncParam.SyncModes[i]==2003){
						convParam.context = mContext;
					}
					else{
						convParam.context = mContext;
						convParam.page = a_SyncParam.Page;
						convParam.nbItemPerPage = a_SyncParam.NbItemPerPage;
						// A folder name of favorites turns on the favourites filter.
						convParam.filterFavorite = "favorites".equals(a_SyncParam.FolderName);
					}
					conParameters[i] = convParam;
					break;
				}

				case 131072: // sms cache
				{
					TSmsCacheConnectorParameters smsParam = new TSmsCacheConnectorParameters();
					if(a_SyncParam.SyncModes[i]==2003){
						smsParam.context = mContext;
					}
					else{
						smsParam.context = mContext;
						smsParam.page = a_SyncParam.Page;
						smsParam.nbItemPerPage = a_SyncParam.NbItemPerPage;
						// For SMS, the folder name is passed as the conversation id filter.
						smsParam.filterConversationIds = a_SyncParam.FolderName;
					}
					conParameters[i] = smsParam;
					break;
				}
				default:
					conParameters[i] = BConnectorFactory.newConnectorParameter(a_SyncParam.DbIds[i], mContext, null, dbFirstSync, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
					break;
			}
		}
		return conParameters;
	}

	/**
	 * At the same time workaround of Photo/Video FileId usage
	 * @param a_PhotoIds
	 * @param a_VideoIds
	 * @return	TFileId[]
	 */
	private TFileId[] getFileIds(long[] a_PhotoIds, long []a_VideoIds, long []a_MusicFileIds){
		// Returns null when no array is given. A single non-null array is wrapped as TFileId
		// entries tagged with the kind codes getConnectorParams uses (photo 4, video 2, music 1),
		// and the uploader event is started with it.
		TFileId[] ids = null;
		if(a_PhotoIds!=null || a_VideoIds!=null || a_MusicFileIds!=null)
		{
			if(a_PhotoIds == null && a_MusicFileIds == null){
				mFilesUploaderEvent.start(null, a_VideoIds, null);
				ids = new TFileId[a_VideoIds.length];
				for(int i=0;i<ids.length;i++){
					ids[i] = new TFileId(a_VideoIds[i], 2);
				}
			}
			else if(a_VideoIds == null && a_MusicFileIds == null){
				mFilesUploaderEvent.start(a_PhotoIds, null, null);
				ids = new TFileId[a_PhotoIds.length];
				for(int i=0;i<ids.length;i++){
					ids[i] = new TFileId(a_PhotoIds[i], 4);
				}
			}
			else if(a_VideoIds == null && a_PhotoIds == null){
				mFilesUploaderEvent.start(null, null, a_MusicFileIds);
				ids = new TFileId[a_MusicFileIds.length];
				for(int i=0;i<ids.length;i++){
					ids[i] = new TFileId(a_MusicFileIds[i], 1);
				}
			}
			else{
				mFilesUploaderEvent.start(a_PhotoIds, a_VideoIds, a_MusicFileIds);
				ids = new TFileId[a_VideoIds.length + a_PhotoIds.length];
				for(int i=0;i<ids.length;i++){
					if (i<a_PhotoIds.length)
						ids[i] = new TFileId(a_PhotoIds[i], 4);
					if(i<a_MusicFileIds.length)
						ids[i] = new TFileId(a_MusicFileIds[i], 1);
					else
						ids[i] = new TFileId(a_VideoIds[i- a_PhotoIds.length], 2);
				}
			}
		}
		return ids;
	}

	/**
	 * Builds one row per database. Generic databases take the first non-null of photo, video and
	 * music guids, 4096 takes photo guids, 8192 takes video guids, and others get null. Example:
	 * dbs {4096, 16} with only video guids {g1} gives [null, [g1]].
	 */
	private String[][] getGuids(int[] a_DbIds, String[] a_PhotoIds, String[] a_VideoIds, String[] a_MusicFileIds){

		String[][] cmdIds = new String[a_DbIds.length][];

		for(int i=0;i<a_DbIds.length;i++){
			switch(a_DbIds[i]){

				case 4:
				case 16:
				case 65536:
				case 131072:
				case 524288:
					cmdIds[i] = a_PhotoIds;
					if(cmdIds[i]==null)
					{
						cmdIds[i] = a_VideoIds;
						if(cmdIds[i] == null){
							cmdIds[i] = a_MusicFileIds;
						}
					}
					break;

				case 4096: // photo
					cmdIds[i] = a_PhotoIds;
					break;

				case 8192: // video
					cmdIds[i] = a_VideoIds;
					break;

				default:
					break;
			}
		}
		return cmdIds;
	}

	/**
	 * Checks the same media ids as the file branch of getConnectorParams. A null or empty array
	 * returns false.
	 */
	private boolean hasMediaDb(int[] a_DbIds){
		if(a_DbIds != null){
			for(int i=0; i < a_DbIds.length; i++){
				switch(a_DbIds[i]){
				case 4:
				case 4096:
				case 8192:
				case 524288:
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the database name used in http headers
	 *
	 * @return the database name
	 */
	private String getDatabaseName (int a_DbId){

		// Names sent in the x-vox-db-names and x-vox-first-sync headers. Ids without a case become
		// undefined rather than failing.
		String s;
		switch(a_DbId){
			case 2:
				s = "contact";
				break;
			case 4:
				s = "file";
				break;
			case 8:
				s =  "folder";
				break;
			case 16:
			case 16384:
			case 32768:
			case 1048576:
				s =  "list";
				break;
			case 32:
				s =  "socialnetwork";
				break;
			case 64:
				s =  "sms";
				break;
			case 128:
				s =  "apps";
				break;
			case 4096:
				s = "photo";
				break;
			case 8192:
				s =  "video";
				break;
			case 524288:
				s = "music";
				break;
			default:
				s = "undefined";
				break;
		}
		return s;
	}

	/**
	 * Returns the contact database id in integer
	 *
	 *  @return the contact database id
	 */
	protected int getContactDBId(){
		// Every contact-specific path keys off this id: native adapter routing, contact-modified
		// starts, startSync(Bundle) defaults, modification counts and notification text.
		return 2;
	}

	/**
	 * Returns the contact database name
	 *
	 * @return org.contact
	 */
	protected String getContactDBName(){
		// Resolved through the connector factory; checkAccount stores it in a newly created
		// account.
		return getDBName(2);
	}

	/**
	 * Returns the database name
	 *
	 * @return database name
	 */
	protected String getDBName(int a_DbId){
		return mConnectorFactory.getDatabaseName(a_DbId);
	}

	/**
	 * Returns the database id
	 *
	 * @return database id
	 */
	protected int getDBId(String a_DbName){
		return mConnectorFactory.getDatabaseId(a_DbName);
	}

	/**
	 * Returns the sync server url
	 */
	protected String getSyncServerUrl(){
		return getServerUrl(mContext);
	}

	/**
	 * Returns the sync server url
	 */
	public static String getServerUrl(Context a_Context){
		//retrieve server url value from resources otherwise use saved value
		String strRet = a_Context.getResources().getString(R.string.sync_server_url);
		// Tries the resource string first. When it is empty, uses the saved syncserverurl
		// preference, with the static SYNC_SERVER_URL as its default.
		if(TextUtils.isEmpty(strRet)){
			if(AppConfig.DEBUG){ Log.v("PHONEBACKUP_SRV", TAG +"getServerUrl - set from AppConfig");}
			strRet = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "syncserverurl", SYNC_SERVER_URL);
		}
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG +"getServerUrl - strRet " + strRet);
		return strRet;
	}

	/**
	 * Returns the sync server url wifi
	 */
	protected String getSyncServerUrlWifi(){
		return getServerUrlWifi(mContext);
	}

	/**
	 * Returns the sync server url wifi
	 */
	public static String getServerUrlWifi(Context a_Context){
		//retrieve server url wifi  value from resources otherwise use saved value
		String strRet = a_Context.getResources().getString(R.string.sync_server_url_wifi);
		// Tries the resource string, then the saved wifi URL, then the general syncserverurl
		// preference. Example: an empty resource with no wifi URL saved or configured falls
		// through to the cellular server URL.
		if(TextUtils.isEmpty(strRet)){
			strRet = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "syncserverurlwifi", SYNC_SERVER_WIFI_URL);
			if(TextUtils.isEmpty(strRet)){
				strRet = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "syncserverurl", SYNC_SERVER_URL);
			}
		}
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG +"getServerUrlWifi - strRet " + strRet);
		return strRet;
	}

	/**
	 * Returns true if the sync is allowed over wifi
	 *
	 * @return true if the sync is allowed over wifi
	 */
	protected boolean syncOverWifi(){
		return syncOverWifi(mContext);
	}

	/**
	 * Returns true if the sync is allowed over wifi
	 *
	 * @return true if the sync is allowed over wifi
	 */
	public static boolean syncOverWifi(Context a_Context){
		// The default account's SyncWhileWifi wins. Only without an account is the preference
		// read, defaulting to the configured SYNC_OVER_WIFI.
		TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(a_Context, 0);
		return oSyncAccount != null ? oSyncAccount.SyncWhileWifi : PreferencesManager.getBoolean(a_Context, PreferencesManager.PREFS_NAME, "syncoverwifi", SYNC_OVER_WIFI);
	}

	/**
	 * Indicate if a sync is launched on contact modification
	 *
	 * @return true if a sync is launched on contact modification
	 */
	protected boolean isSynclaunchedOnContactModification(){
		// Subclasses override this to enable the ACTION_CONTACT_MODIFIED branch in the receiver.
		return false;
	}

	/**
	 * @return Indicate if it's First use
	 *
	 */
	protected boolean isFirstUse(){
		// First use means firstLaunch is still true (its default) or the terms validation flag is
		// false. Returns false when no context has been set.
		boolean bTermAndCondition;
		boolean firstuse = false;

		if(mContext != null){
			firstuse = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
			if(!firstuse){ // je verifie que l'utilisateur a accepte les Terms&Condition
				bTermAndCondition = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "termsValidation", true);
				if(!bTermAndCondition){
					firstuse = true;
				}
			}
		}
		return firstuse;
	}

	//*********************************
	//			HTTP
	//*********************************
	/**
	 * Add specific http header to syncParams
	 */
	protected void addSpecificHttpHeader(TSyncParam syncParam){ }

	/**
	 * Rebuilds all per-sync headers in the shared map: sync mode, database names, first-sync
	 * databases when there are any, then subclass additions.
	 */
	protected void setHttpHeader(TSyncParam a_SyncParam){

		// Clearing instead of reallocating keeps the map instance that the transport parameters
		// hold.
		if(mHttpHeaders == null)
			mHttpHeaders = new HashMap(); // do it only once
		else
			mHttpHeaders.clear();

		//add x-vox-syncmode httpheader
		String syncMode = SYNC_MODE_MANUAL;
		switch(a_SyncParam.SyncType){
		case SyncManager.SYNC_TYPE_SCHEDULED:
			syncMode = SYNC_MODE_SCHEDULED;
			break;
		case SyncManager.SYNC_TYPE_CLIENT_ALERT:
			syncMode = SYNC_MODE_CLIENT_ALERT;
			break;
		case SyncManager.SYNC_TYPE_SERVER_ALERT:
			syncMode = SYNC_MODE_SERVER_ALERT;
			break;
		}
		mHttpHeaders.put("x-vox-syncmode", syncMode);

		//add x-vox-db-names httpheader
		mHttpHeaders.put("x-vox-db-names", getDatabasesAsString(a_SyncParam.DbIds));

		//add x-vox-first-sync httpheader
		String temp;
		// The header is omitted, not sent empty, when no listed database is on its first sync.
		temp = getFirstSyncDatabasesAsString(a_SyncParam.DbIds);
		if(temp!=null)
			mHttpHeaders.put("x-vox-first-sync", temp);

		addSpecificHttpHeader(a_SyncParam);
	}

	/**
	 * Return DbIds as a string format
	 *
	 * @param a_DBId
	 * @return String
	 */
	public String getDatabasesAsString(int[] a_DBId){

		// Joins the header names with commas in request order, and returns null for a null or
		// empty array. Example: {2, 4096} gives contact,photo.
		String s = null;
		if(a_DBId != null && a_DBId.length != 0){
			StringBuilder buffer = new StringBuilder();
			for(int i=0;i<a_DBId.length;i++){
				buffer.append(getDatabaseName(a_DBId[i]));
				if(i < a_DBId.length-1)
					buffer.append(",");
			}
			if(buffer.length() > 0)
				s = buffer.toString();
		}
		return s;
	}

	/**
	 * Return first synchronized DbIds as a string format
	 *
	 * @param a_DBId
	 * @return String
	 */
	public String getFirstSyncDatabasesAsString(int[] a_DBId){

		// Same format, but lists only databases the launcher reports as first sync: {2, 4096} with
		// only 4096 new gives photo.
		String s = null;
		if(a_DBId != null && a_DBId.length != 0){
			StringBuilder buffer = new StringBuilder();
			for(int i=0;i<a_DBId.length;i++){
				if(mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_DBId[i])){
					if(buffer.length() > 0)
						buffer.append(",");
					buffer.append(getDatabaseName(a_DBId[i]));
				}
			}
			if(buffer.length() > 0)
				s = buffer.toString();
		}
		return s;
	}

	/**
	 * Returns the live map, so callers see the headers of the current or last sync.
	 */
	public Map getHeaders(){
		return mHttpHeaders;
	}

	/**
	 * Sets the sync type (sync, backup, restore or browsing) according to the sync modes
	 */
	protected void setSyncType(BSyncLauncher a_SyncLauncher, int[] a_SyncModes, int[] a_DbIds){

		// Defaults to sync (2). A restore or browse mode sets type 1 and the scan continues,
		// picking browsing for list databases and restore otherwise. A backup mode sets 0 and
		// stops the scan. Example: modes {205, 202} with dbs {16384, 2} ends as backup. a_DbIds
		// must be at least as long as a_SyncModes.
		String sSyncType = SYNC_TYPE_SYNC;
		int iSyncType = 2;
		for(int i=0;i<a_SyncModes.length;i++){
			if(a_SyncModes[i] == 204 || a_SyncModes[i] == 205 || a_SyncModes[i] == 209 || a_SyncModes[i] == 210){
				if(a_DbIds[i] == 16 || a_DbIds[i] == 16384 || a_DbIds[i] == 1048576 || a_DbIds[i] == 32768)
					sSyncType = SYNC_TYPE_BROWSING;
				else
					sSyncType = SYNC_TYPE_RETORE;
				iSyncType = 1;
			}
			else if(a_SyncModes[i] == 202 || a_SyncModes[i] == 203 || a_SyncModes[i] == 207 || a_SyncModes[i] == 208){
				sSyncType = SYNC_TYPE_BACKUP;
				iSyncType = 0;
				break;
			}
		}
		// Both the string and the numeric type are written on every call, refused syncs included.
		a_SyncLauncher.getSyncInfos().setSyncType(sSyncType);
		a_SyncLauncher.getSyncInfos().getLastSyncInfos().setLastSyncType(iSyncType);
	}

	//********************************
	//			ACCOUNT
	//********************************
	/**
	 * Checks account setting at startup
	 */
	protected boolean checkAccount(){

		// Makes sure the default account (index 0) exists and is complete. It then checks that the
		// account at index 1 still has a matching contact account.
		TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);

		if(syncAccount==null){
			String login = mAccountLogin;
			String password = mAccountPassword;

			// Stored before the account is created, so getSyncServerUrl and getSyncServerUrlWifi
			// can fall back to these values.
			PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "syncserverurl", SYNC_SERVER_URL);
			PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "syncserverurlwifi", SYNC_SERVER_WIFI_URL);

			// creates account
			syncAccount = new TVoxSyncAccount(login, password, getSyncServerUrl(), getSyncServerUrlWifi(), getContactDBName(), SYNC_WHILE_ROAMING, SYNC_OVER_WIFI, false);

			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "checkAccount - create account");

			syncAccount.create(mContext);
			PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "roaming", SYNC_WHILE_ROAMING);
			PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "syncoverwifi", SYNC_OVER_WIFI);
		}else if(syncAccount.SyncServerUrl == null || syncAccount.SyncServerUrl.length()==0){
			syncAccount.SyncServerUrl = getSyncServerUrl();
			syncAccount.save(mContext);
		}
		else if(syncAccount.SyncServerUrlWifi == null || syncAccount.SyncServerUrlWifi.length()==0){
			syncAccount.SyncServerUrlWifi = getSyncServerUrlWifi();
			syncAccount.save(mContext);
		}

		//update value SyncWhileWifi if new value
		if(syncAccount.SyncWhileWifi != SYNC_OVER_WIFI){
			syncAccount.SyncWhileWifi = SYNC_OVER_WIFI;
			syncAccount.save(mContext);
			PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "syncoverwifi", SYNC_OVER_WIFI);
		}

		//checking native Account
		syncAccount = TVoxSyncAccount.getDefault(mContext, 1);
		// A missing contact account broadcasts ACTION_ENABLE_AUTO_SYNC with only PARAM_VALUE set.
		// The receiver reads PARAM_AUTOSYNC and PARAM_SYNCABLE, whose defaults are false, so both
		// get disabled, and startSync refuses with 8205.
		if(syncAccount != null
			&& syncAccount.Username != null
			&& syncAccount.Label != null){
			ContactAccount contactAccount = ContactAccountFactory.createEmpty(mContext);
			contactAccount.name = syncAccount.Username;
			contactAccount.type = syncAccount.Label;

			if(!contactAccount.exist()){
				mContext.sendBroadcast(new Intent(ACTION_ENABLE_AUTO_SYNC)
				.putExtra(PARAM_VALUE, false));

				return false;
			}
		}
		return true;
	}

	/**
	 * Sets account settings
	 *
	 * @param a_Login
	 * @param a_Password
	 * @param a_Url
	 */
	protected void setAccountSettings(String a_Login, String a_Password, String a_Url) {

		if(AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "setAccountSettings()"
				+ " - login = " + a_Login
				+ " url = " + a_Url);

		// Null arguments leave existing values alone. Without an account one is created, using the
		// resolved server URL when a_Url is null.
		TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);

		if (syncAccount != null) {
			if(a_Login!=null)
				syncAccount.Username = a_Login;
			if(a_Password!=null)
				syncAccount.Password = a_Password;
			if(a_Url!=null)
				syncAccount.SyncServerUrl = a_Url;
			syncAccount.save(mContext);
		}
		else{
			//creates account
			syncAccount = new TVoxSyncAccount(a_Login, a_Password, a_Url!=null?a_Url:getSyncServerUrl(), getSyncServerUrlWifi(), getContactDBName(), SYNC_WHILE_ROAMING, SYNC_OVER_WIFI, false);
			syncAccount.create(mContext);
		}
	}

	/**
	 * Returns 0 if the sync can be launched according to network types
	 * and specific needs, an error code otherwise
	 */
	public int canLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync) {

		// Checks run in order: first use, SIM swap, battery, connectivity, then the wifi and
		// roaming rules; the first that applies decides. 8228 is the starting value and is what
		// first use returns.
		int iRet = 8228;

		if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "canLaunchSync");

		// First use also asks the app-status or first-use manager to act. When
		// NotifyUserOnSyncError is on, it also shows a notification and a toast.
		if(isFirstUse()){
			if(AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "canLaunchSync - isFirstUse");
			if(mbModeAppStatus){
				mContext.sendBroadcast(new Intent("com.dalvato.syncappstatusmanager.phonebackup.actiongetappstatus"));
			}
			else
				mContext.sendBroadcast( new Intent( "com.dalvato.SyncFirstUseManager.phonebackup.SYNC_FIRST_USE" ) );

			if(mNotifyUserOnSyncError){
				// UI notification for this error
				showSimpleNotification(mContext.getResources().getString(R.string.sync_first_use), 8228);
				if(mUiFromService != null)
					mUiFromService.makeText(mContext, mContext.getResources().getString(R.string.sync_first_use_toast), 0);
			}
		}
		else if(mSimSwapManagement && mPhoneStateShareObject.getSimSwapped()){
			// Reached only with SimSwap management enabled and a swapped SIM. Returns 8221 and, if
			// configured, notifies.
			if(AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "canLaunchSync - SIM has been swapped");

			if(mNotifyUserOnSyncError){
				// UI notification for this error
				showSimpleNotification(mContext.getResources().getString(R.string.sim_swap), 8221);
				if(mUiFromService != null)
					mUiFromService.makeText(mContext, mContext.getResources().getString(R.string.sim_swap_toast), 0);
			}

			iRet = 8221;
		}
		else{
			// hide sim swap notification
			hideSimpleNotification();

			// Refuses with 8227 only when StopSyncLowBattery is on; the receiver then notifies for
			// manual syncs.
			if(mSyncCaresBatteryLevel && BatteryExManager.isBatteryLevelBad()){
				if(AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "canLaunchSync - Battery level is too low");
				iRet = 8227;
			}
	    	else if((!mPhoneStateShareObject.getConnected())){
	    		 // No active connection gives 8218.
	    		 if(AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "canLaunchSync - No Connectivity");
	    		 iRet = 8218;
	    	}
	    	else if (syncOverWifi() && PhoneStateManager.isWifiNetWork(mContext) || a_SyncWhileRoaming || !mPhoneStateShareObject.getRoaming()) {
	    		// The outer test accepts when wifi is allowed and active, or roaming is allowed,
	    		// or the device is not roaming; this inner test still refuses wifi when syncing
	    		// over wifi is off. Examples: wifi with SyncOverWifi off and no roaming gives
	    		// 8217. Cellular while roaming with roaming disallowed gives 8216. Wifi with
	    		// SyncOverWifi on gives 0.
	    		if(!syncOverWifi() && PhoneStateManager.isWifiNetWork(mContext)){
	    			if(AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "canLaunchSync - Wifi is activated");
	        		iRet = 8217;
	    		}
	    		else{
	    			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "canLaunchSync = true");
	    			iRet = 0; // can launch sync
	    		}
	    	}
	    	else{
	    		if(AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "canLaunchSync - NetWork is roaming");
	    		iRet = 8216;
	    	}
		}
		return iRet;
	}

	//*********************************
	//			SYNC INFOS
	//*********************************
	/**
	 * Clean the mapping tables
	 */
	public void cleanMapping(int[] a_DbIds){
		// Removes mapping only for the given databases; cleanMapping() covers all databases
		// declared by the connector factory.
		mRemoteSyncManager.removeMapping(a_DbIds);
	}

	/**
	 * Clean persistent informations
	 */
	public void cleanPersistentInfos(){
		mRemoteSyncManager.cleanPersistentInfos();
	}

	/**
	 * Clean the mapping tables
	 */
	public void cleanMapping(){
		mRemoteSyncManager.removeMapping(mConnectorFactory.getDeclaredDbIds());
	}

	/**
	 * Reset Sync mapping and persistent informations.
	 *
	 * @param resetUrl
	 */
	private void resetSyncInfos(boolean resetUrl){

		// Clears the interrupted flag, the N-changes popup flag and the last upload times. It then
		// asks the receiver to clean mapping, persistent infos and cookies asynchronously.
		if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "resetSyncInfos");

		PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 0);
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "popupAfterNChanges", false);
		PreferencesManager.setLong(mContext, "preflastsync", "photo", 0);
		PreferencesManager.setLong(mContext, "preflastsync", "music", 0);
		PreferencesManager.setLong(mContext, "preflastsync", "video", 0);

		//remove mapping db
		SyncManager.cleanService(mContext);

		//reset server Url in case of server url has been updated
		if(resetUrl){
			if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "resetSyncInfos + resetUrl");
			// Re-resolves both URLs with the same fallbacks as at startup and saves them into the
			// default account.
			TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
			syncAccount.SyncServerUrl = getServerUrl(mContext);
			syncAccount.SyncServerUrlWifi = getServerUrlWifi(mContext);
			syncAccount.save(mContext);
		}
	}

	//********************************
	//			Notification
	//********************************
	/**
	 * Returns a formatted notification text
	 *
	 * @param a_Str main notification
	 *
	 * @return formated notification text
	 */
	private String getTextSyncNotification(String a_Str, int a_nDbId){
		// For the contact database the text is a_Str followed by the contact label; any other
		// database gets a_Str alone.
		StringBuilder strTitle = new StringBuilder(200);
		if(AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG +"getTextSyncNotification a_nDbId " + a_nDbId);
		if(a_nDbId == getContactDBId()){
			strTitle.append(mContext.getText(R.string.service_sync_contact));
		}
		if(!TextUtils.isEmpty(a_Str)){
	    	if(!TextUtils.isEmpty(strTitle))
	    		strTitle.insert(0, a_Str + " ");
	   	 	else
	   	 		strTitle.append(a_Str);
	    }
		if(AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG +"getTextSyncNotification strTitle " + strTitle);
		return strTitle.toString();
	}

	/**
	 * Provides sync state
	 *
	 * @return the current sync state : true if sync is started else false
	 */
	public boolean isSyncing() {
		// True from the start gate until launchSync finishes, except while a stop is pending.
		return mSyncStarted && !mSyncStopping;
	}

	/**
	 * Provides sync state
	 *
	 * @return the current sync state : true if sync is started else false
	 */
	public static boolean isSyncing(Context aContext) {
		// Reads the syncing state kept with the account, not this instance's flags; create resets
		// it to false.
		return TVoxSyncAccount.isSyncing(aContext);
	}

	/**
	 *
	 */
	public void networkSwitch() {
		if (AppConfig.DEBUG)Log.v("PHONEBACKUP_SRV", TAG + "networkSwitch");
		// A network switch is handled exactly like a new connection.
		networkConnected();
	}

	/**
	 *
	 */
	public void networkDisConnected() {
		if (AppConfig.DEBUG)Log.v("PHONEBACKUP_SRV", TAG + "networkDisConnected");
		// Marks the sync suspended before asking for a forced stop, so the next networkConnected
		// replays it.
		if(isSyncing()){
			mSyncSuspended = true;
			stopSync(mContext, true);
		}
	}

	/**
	 *
	 */
	public void networkConnected() {

		if (AppConfig.DEBUG)Log.v("PHONEBACKUP_SRV", TAG + "networkConnected");

		// Stops a running sync on a disallowed network. A previously suspended sync is replayed
		// only when neither rule fired, and the suspension flag is cleared either way. Example: a
		// disconnect during a sync, then a reconnect on allowed cellular, calls resumeLastSync.
		boolean wifi = false;
		boolean roaming = false;
		// stop sync if we switch to wifi and sync over wifi is not allowed
		if(PhoneStateManager.isWifiNetWork(mContext) && !syncOverWifi()){
			if(AppConfig.DEBUG)Log.w("PHONEBACKUP_SRV", TAG + "networkConnected WIFI network stop the sync");
			stopSync(mContext, true);
			wifi = true;
		}

		// The stop broadcast has no effect when idle, since the receiver ignores it unless a sync
		// is running.
		if(!syncWhileRoaming() && mPhoneStateShareObject!=null && mPhoneStateShareObject.getRoaming()){
			if(AppConfig.DEBUG)Log.w("PHONEBACKUP_SRV", TAG + "networkConnected Roaming network stop the sync");
			stopSync(mContext, true);
			roaming = true;
		}

		if(mSyncSuspended){
			if(!wifi && !roaming)
				resumeLastSync();
			mSyncSuspended = false;
		}
	}

	/**
	 *
	 */
	public void batteryLevelBad() {

		if(AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG +"batteryLevelBad");

		// Stops without forcing the connection closed, and remembers the suspension, only when
		// StopSyncLowBattery is on.
		if(isSyncing()){
			if(mSyncCaresBatteryLevel){
				if(AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG +"batteryLevelBad stopping current sync");
				mSyncSuspendedBattery = true;
				stopSync(false);
			}
			else{
				if(AppConfig.DEBUG)Log.w("PHONEBACKUP_SRV", TAG +"batteryLevelBad no setting stop sync when battery is low");
			}
		}
		else{
			if(AppConfig.DEBUG)Log.w("PHONEBACKUP_SRV", TAG +"batteryLevelBad no current sync");
		}
	}

	/**
	 *
	 */
	public void batteryLevelGood() {

		if(AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG +"batteryLevelGood");

		// Replays the last request only if a battery stop happened, nothing is running and the
		// setting is still on.
		if(mSyncSuspendedBattery && !isSyncing() && mSyncCaresBatteryLevel){
			if(AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG +"batteryLevelGood resume the last sync");
			resumeLastSync();
			mSyncSuspendedBattery = false;
		}
		else{
			if(AppConfig.DEBUG)Log.w("PHONEBACKUP_SRV", TAG +"batteryLevelGood no current sync or not previously suspended");
		}
	}

	/* (non-Javadoc)
	 * @see com.dalvato.service.IService#getDatabaseComponents()
	 */
	public List getDatabaseComponents() {
		// The only database component is a new SyncProvider.
		List components = new ArrayList(1);
		components.add(new SyncProvider());
		return components;
	}

	/**
	 *
	 */
	public interface SyncState{

		/**
		 * Te get the correct flag to launch a sync
		 * @param a_Roaming
		 * @return UIAdapter flag
		 */
		int getCanLaunchSync(boolean a_Roaming, boolean a_AutoSync);

		/**
		 * @return true if we use native sync adapter
		 */
		boolean isNatifSyncAdapter();

		/**
		 * get the modication number
		 * @return
		 */
		int getModificationNumber();

		/**
		 *
		 * @return
		 */
		boolean getSyncing();

		/**
		 *
		 * @return
		 */
		int getDBIdEx(String a_DbName);

		/**
		 *
		 * @param a_DbId
		 * @return
		 */
		String getDBNameEx(int a_DbId);

		/**
		 * Get the sync server url
		 *
		 * @return the sync server url
		 */
		String getSyncServerUrlEx();

		/**
		 * Get the sync server url wifi
		 *
		 * @return the sync server url wifi
		 */
		String getSyncServerUrlWifiEx();

		/**
		 *
		 * @return
		 */
		void hideUINotification();

		/**
		 *
		 * @param a_Msg
		 */
		void showUINotification(String a_Msg, Intent a_Intent);

		/**
		 *
		 * @param a_DbIds
		 */
		void cleanMappingForDbs(int[] a_DbIds);

		/**
		 * @return true if the account settings are valid
		 */
		boolean checkAccountSettings();

		/**
		 *
		 */
		String getWifiTokenValue();

		/**
		 *
		 */
		void setWifiTokenValue(String a_TokenValue);

		/**
		 *
		 */
		String getClientID();

		/**
		 *
		 */
		boolean syncOverWifiEx();

		/**
		 *
		 */
		boolean syncWhileRoamingEx();

		/**
		 *
		 */
		String getProductName();

		/**
		 *
		 */
		String getProductLanguage();
	}

	//*********************************
	//			ACCESSOR
	//*********************************

	/**
	 * Returns backup product value
	 */
	public static boolean syncBackupProduct(Context a_context){
		// Each of these accessors reads the value create persisted, with the current static as
		// default. A null context returns false, an empty string or the static itself.
		return a_context != null ? PreferencesManager.getBoolean(a_context, PreferencesManager.PREFS_NAME, "backpupproduct", BACKUP_PRODUCT) : false;
	}
	/**
	 * Returns auth msisdn value
	 */
	public static boolean syncAuthMsisdn(Context a_context){
		return a_context != null ? PreferencesManager.getBoolean(a_context, PreferencesManager.PREFS_NAME, "authmsisdn", AUTH_MSISDN) : false;
	}

	/**
	 * Returns package download url
	 */
	public static String syncPackageDownloadUrl(Context a_context){
		return a_context != null ? PreferencesManager.getString(a_context, PreferencesManager.PREFS_NAME, "packagedownloadurl", PACKAGE_DOWNLOAD_URL) : "";
	}

	/**
	 * Returns Max photo size to upload
	 */
	public static long syncMaxPhotoSize(Context a_context){
		return a_context != null ? PreferencesManager.getLong(a_context, PreferencesManager.PREFS_NAME, "maxphotosize", MAX_PHOTO_SIZE) : MAX_PHOTO_SIZE;
	}

	/**
	 * Returns Max video size to upload
	 */
	public static long syncMaxVideoSize(Context a_context){
		return a_context != null ? PreferencesManager.getLong(a_context, PreferencesManager.PREFS_NAME, "maxvideosize", MAX_VIDEO_SIZE) : MAX_VIDEO_SIZE;
	}

	/*
	 * Returns true if Sync While roaming is activate
	 */
	private boolean syncWhileRoaming(){
		return syncWhileRoaming(mContext);
	}

	/*
	 * Returns true if sync while roaming is activate
	 */
	public static boolean syncWhileRoaming(Context a_Context){
		// Requires both the app's roaming preference and the system data_roaming setting equal to
		// 1. A missing system setting counts as 0, and so as false.
		boolean bAutorisationRoaming = false;
		if(PreferencesManager.getBoolean(a_Context, PreferencesManager.PREFS_NAME, "roaming", SYNC_WHILE_ROAMING)){
			long roaming = 0L;
			try {
				roaming = Settings.Secure.getLong(a_Context.getContentResolver(), "data_roaming");
			} catch (Settings.SettingNotFoundException e) {
				if(AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG + "syncWhileRoaming", e);
			}
			if(AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG + "syncWhileRoaming = "+(roaming == 1));
			bAutorisationRoaming = (roaming == 1);
		}
		else{
			if(AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV", TAG + "syncWhileRoaming = false");
		}
		return bAutorisationRoaming;
	}

	/**
	 * Is proxy management enabled ?
	 */
	public boolean isProxyManagementEnabled() {
		return mProxyManagementEnabled;
	}

	public boolean isProxyUsed(){
		return mUseProxy;
	}

	/**
	 * Returns connection retries number
	 */
	public int getConnectionReties(){
		return mConnectionRetries;
	}

	/**
	 * Returns max message size for cellular network
	 */
	public int getMaxSize(){
		return mMaxMsgSize;
	}

	/**
	 * Returns max message size for wifi network
	 */
	public int getMaxSizeWifi(){
		return mMaxMsgSizeWifi;
	}

	/**
	 * Returns retry delay
	 */
	public int getRetryDelay(){
		return mRetryDelay;
	}

	/**
	 *
	 */
	public boolean areCookiesEnabled(){
		return mCookiesEnabled;
	}

	/**
	 *
	 */
	public boolean isWifiAuthByToken(){
		return mWifiAuthByToken;
	}

	/**
	 * Get userAgent
	 */
	public String getUserAgent(Object a_Context) {
		// Builds the user agent that create stores in the transport parameters.
		String ret;

		if ("phonebackup".equals("mydigit")
				&& a_Context != null) {
			ret = getUserAgentForMyDigit("SyncClient", (Context) a_Context);
		} else {
			ret = getUserAgent("SyncClient");
		}

		return ret;
	}

	/**
	 * Get userAgent
	 */
	public static String getUserAgent(String a_AppName) {
		// Slash-separated: brand, model, build fingerprint, Android release and the application
		// name.
		return Build.BRAND
				+ "/" + Build.MODEL
				+ "/" + Build.FINGERPRINT
				+ "/" + Build.VERSION.RELEASE
				+ "/" + a_AppName;
	}

	/**
	 * Get user agent for mydigit
	 */
	public static String getUserAgentForMyDigit(String a_AppName, Context a_Context) {

		// Builds a prefix, app name, version name, model and Android release, then the active
		// network type: WIFI, 2G for GPRS or EDGE, 3G for UMTS, and UNKNOWN otherwise or without a
		// network.
		String ua = "BYTEL/";

		PackageManager pm = a_Context.getPackageManager();

		try {

			PackageInfo pi = pm.getPackageInfo(a_Context.getPackageName(), 0);

			// append version, model and Android version
			ua += a_Context.getResources().getString(R.string.app_name) + "/" +
					pi.versionName + "/" +
					Build.MODEL + "/" +
					Build.VERSION.RELEASE + "/";

			// get connection type
			ConnectivityManager connec =  (ConnectivityManager)a_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connec.getActiveNetworkInfo();

			if (networkInfo != null) {
				String networkType = networkInfo.getTypeName();
				if (networkType.compareTo("WIFI") == 0) {
					ua += "WIFI";
				} else if (networkType.compareTo("MOBILE") == 0) {
	    			// get cellular technology
	    			TelephonyManager tm = (TelephonyManager) (a_Context.getSystemService(Context.TELEPHONY_SERVICE));
	    			int phoneType = tm.getNetworkType();
	            	switch (phoneType) {
	                	case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE:
	                		ua += "2G";
	                		break;
	                	case TelephonyManager.NETWORK_TYPE_UMTS:
	                		ua += "3G";
	                		break;
					default:
						ua += "UNKNOWN";
						break;
				}
			} else {
				ua += "UNKNOWN";
			}
		} else {
				ua += "UNKNOWN";
			}

		} catch (PackageManager.NameNotFoundException exception) {

			// A missing package returns the prefix alone, without network information.
			if(AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "getUserAgent ", exception);

		} catch (Exception e) {

			// Any other failure appends UNKNOWN to whatever was already built.
			Log.e("PHONEBACKUP_SRV", TAG + "getUserAgent ", e);
			ua += "UNKNOWN";
		}

		return ua;
	}

	//*********************************
	//			SYNC PARAMS
	//*********************************

	public static void enableSyncable(Context a_Context, boolean a_Syncable){
	    	// Turns auto sync on only when the synconceperday UI preference is 0.
	    	int frequency = PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_UI_NAME, "synconceperday", 0);
	    	enableAutoSync(a_Context, (frequency==0), a_Syncable);
	}

	public static void enableAutoSync(Context a_Context, boolean a_AutoSync, boolean a_Syncable)
    {
		// A null context sends nothing.
		if(a_Context!=null){
			a_Context.sendBroadcast( new Intent(ACTION_ENABLE_AUTO_SYNC)
				.putExtra(PARAM_AUTOSYNC, a_AutoSync)
				.putExtra(PARAM_SYNCABLE, a_Syncable));
		}
    }

	/**
	 *
	 * @param a_AutoSync
	 * @param a_Syncable
	 */
	private void enableAutoSync(boolean a_AutoSync, boolean a_Syncable){

		if (AppConfig.DEBUG)Log.i("PHONEBACKUP", TAG + "enableAutoSync - AutoSync = " + a_AutoSync + " - Syncable = " + a_Syncable);

		// Applies both flags to the contact account matching the account at index 1. Nothing
		// happens when that account does not exist.
		TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(mContext, 1);
		if(oSyncAccount!=null){
			mAccount = ContactAccountFactory.createEmpty();
			mAccount.name = oSyncAccount.Username;
			mAccount.type = oSyncAccount.Label;
			if (mAccount != null){
				mAccount.enableAutoSync(a_AutoSync);
				mAccount.enableSyncable(a_Syncable);
			}
		}
	}

	/**
	 * Holds sync params
	 */
	public class TSyncParam{

		/**
		 * One start request decoded from intent extras. Absent extras leave arrays and strings
		 * null and numbers 0, except SuspendAllowed and RetryAllowed (true), MediaType (-1) and
		 * SyncType (manual).
		 */
		public int       SyncCmd;
	    public long      Cookie;
	    public int[]     DbIds;
	    public int[]	 SyncModes;
	    public int       Count;
	    public boolean   Resume;
	    public boolean   SuspendAllowed;
	    public boolean	 Roaming;
	    public boolean   StopIfNoChange;

	    // params for upload
	    public long[]    PhotoIds;
	    public long[]    MusicIds;
	    public long[]    VideoIds;

	    public String   FolderName;
	    public String   FolderGuid;
	    public String   ItemName;
	    public String   ItemLuid;

	    public String[] PhotoGuids;
	    public String[] VideoGuids;
	    public String[] MusicFileGuids;

	    public boolean	ExcludeMusicFiles;
	    public boolean	ExcludePhotos;
	    public boolean	ExcludeVideos;

	    // params for browse
	    public int      StartPos;
	    public int      Width;
	    public int      Height;
	    public int      Page;
	    public int      NbItemPerPage;
	    public int      MediaType;

	    // params for sync type only
	    public int 		SyncType;
	    public boolean	RetrySync;
	    public boolean	RetryAllowed;
	    public boolean 	Detach;
	    public boolean	RestartSyncAtEnd;

	    /**
	     * Built once per request in startSync(Intent). Resume and SuspendAllowed are passed to the
	     * launcher inverted.
	     */
	    public TSyncParam(Intent a_Intent)
	    {
	    	this.SyncCmd = a_Intent.getIntExtra(SyncManager.SYNC_CMD, 0);
	    	this.Cookie = a_Intent.getLongExtra(SyncManager.SYNC_COOKIES, 0);
	    	this.DbIds = a_Intent.getIntArrayExtra(SyncManager.SYNC_SERVICE_DATABASES);
	    	this.SyncModes = a_Intent.getIntArrayExtra(SyncManager.SYNC_MODES);
	    	this.Count = a_Intent.getIntExtra(SyncManager.SYNC_SERVICE_COUNT, 0);
	    	this.Resume = a_Intent.getBooleanExtra(SyncManager.SYNC_SERVICE_RESUME, false);
	    	this.SuspendAllowed = a_Intent.getBooleanExtra(SyncManager.SYNC_SERVICE_SUSPEND_ALLOWED, true);
	    	this.Roaming = a_Intent.getBooleanExtra(SyncManager.SYNC_SERVICE_ROAMING, false);
	    	this.StopIfNoChange = a_Intent.getBooleanExtra(SyncManager.SYNC_SERVICE_STOP_IF_NO_CHANGE, false);
	    	this.PhotoIds = a_Intent.getLongArrayExtra(PHOTO_IDS);
	    	this.MusicIds = a_Intent.getLongArrayExtra(MUSIC_FILE_IDS);
	    	this.VideoIds = a_Intent.getLongArrayExtra(VIDEO_IDS);
	    	this.FolderName = a_Intent.getStringExtra(SyncManager.SYNC_SERVICE_FOLDER_NAME);
	    	this.FolderGuid = a_Intent.getStringExtra(SyncManager.SYNC_SERVICE_FOLDER_GUID);
	    	this.ItemName =a_Intent.getStringExtra(SyncManager.SYNC_SERVICE_ITEM_NAME);
	    	this.ItemLuid = a_Intent.getStringExtra(SyncManager.SYNC_SERVICE_ITEM_LUID);
	    	this.PhotoGuids = a_Intent.getStringArrayExtra(SyncManager.PHOTO_GUIDS);
	    	this.VideoGuids = a_Intent.getStringArrayExtra(SyncManager.VIDEO_GUIDS);
	    	this.MusicFileGuids = a_Intent.getStringArrayExtra(SyncManager.MUSIC_GUIDS);
	    	this.ExcludeMusicFiles = a_Intent.getBooleanExtra(SyncManager.EXCLUDE_MUSIC_FILE, false);
	    	this.ExcludePhotos = a_Intent.getBooleanExtra(SyncManager.EXCLUDE_PHOTOS, false);
	    	this.ExcludeVideos = a_Intent.getBooleanExtra(SyncManager.EXCLUDE_VIDEOS, false);
	    	this.StartPos = a_Intent.getIntExtra(SyncManager.SYNC_SERVICE_START_POS, 0);
	    	this.Width = a_Intent.getIntExtra(SyncManager.SYNC_SERVICE_WIDTH, 0);
	    	this.Height = a_Intent.getIntExtra(SyncManager.SYNC_SERVICE_HEIGHT, 0);
	    	this.Page = a_Intent.getIntExtra(SyncManager.SYNC_SERVICE_PAGE, 0);
	    	this.NbItemPerPage = a_Intent.getIntExtra(SyncManager.SYNC_SERVICE_NB_ITEM_PER_PAGE, 0);
	    	this.MediaType = a_Intent.getIntExtra(SyncManager.SYNC_SERVICE_MEDIA_TYPE, -1);
	    	this.SyncType = a_Intent.getIntExtra(SyncManager.SYNC_TYPE, SyncManager.SYNC_TYPE_MANUAL);
	    	this.RetrySync = a_Intent.getBooleanExtra(SyncManager.SYNC_SERVICE_RETRY_SYNC, false);
	    	this.RetryAllowed = a_Intent.getBooleanExtra(SyncManager.SYNC_SERVICE_RETRY_ALLOWED, true);
	    	// Detach is read under the SYNC_SERVICE_DETACH key, detachsync.
	    	this.Detach	= a_Intent.getBooleanExtra(SyncManager.SYNC_SERVICE_DETACH, false);
	    	this.RestartSyncAtEnd =  a_Intent.getBooleanExtra(SyncManager.SYNC_SERVICE_RESTART_SYNC_AT_END, false);
	    }
	}
}
