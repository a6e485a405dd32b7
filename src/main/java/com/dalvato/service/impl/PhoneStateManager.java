package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

import java.util.List;
import java.util.Map;

/**
 * The Class PhoneStateManager.
 */
public class PhoneStateManager extends BAbstractServiceComponent implements
		NetworkManager.NetworkEventListener {

	/**
	 * Phone state queries exposed through the share object.
	 * 
	 */
	public interface PhoneState {
		public boolean getWifi();

		public boolean getRoaming();

		public boolean getConnected();

		public boolean getSimSwapped();
	}

	public class PhoneStateShareObject extends ShareObject implements PhoneState {

		public PhoneStateShareObject(String name, Object object) {
			super(name, object);
		}

		public boolean getWifi() {
			return PhoneStateManager.this.isWifi();
		}

		public boolean getRoaming() {
			return PhoneStateManager.this.isRoaming();
		}

		public boolean getConnected() {
			return PhoneStateManager.this.isConnected();
		}

		public boolean getSimSwapped() {
			return PhoneStateManager.this.isSimSwapped();
		}

		public String getIMSI() {
			return PhoneStateManager.this.getIMSI();
		}
	}

	/** Log message prefix. */
	private static final String TAG = "PhoneStateManager - ";

	/** The Constant MESSAGE_SIM_NUMBER. */
	public static final String MESSAGE_SIM_NUMBER = "simnumber";

	/** The Constant MESSAGE_SIM_SWAP. */
	public static final String MESSAGE_SIM_SWAP = "simswap";

	/** The Constant MESSAGE_SIM_NETWORK. */
	public static final String MESSAGE_SIM_NETWORK = "simNetwork";

	/** The Constant MESSAGE_SIM_COUNTRY. */
	public static final String MESSAGE_SIM_COUNTRY = "simCountry";

	public static final String MESSAGE_SIM_MCC_MNC = "simMccMnc";

	/** The Constant DEBUG_SIM_MCC_VALUE. */
	public static final int DEBUG_SIM_MCC_VALUE = 0;

	/** The Constant DEBUG_SIM_MNC_VALUE. */
	public static final int DEBUG_SIM_MNC_VALUE = 0;

	/** The Constant ACTION_SIM_STATE_CHANGED. */
	public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

	/** The Constant ACTION_SIM_MCC_RESULT. */
	public static final String ACTION_SIM_MCC_RESULT = "com.dalvato.service.phonebackup.mccresult";

	public static final String ACTION_SIM_MCC_MNC_RESULT = "com.dalvato.service.phonebackup.mccmncresult";

	/** The Constant ACTION_GET_SIM_MCC. */
	public static final String ACTION_GET_SIM_MCC = "com.dalvato.service.phonebackup.getsimmcc";

	public static final String ACTION_GET_SIM_MCC_AND_MNC = "com.dalvato.service.phonebackup.getsimmccandmnc";

	/** The Constant ACTION_SIM_READY_RESULT. */
	public static final String ACTION_SIM_READY_RESULT = "com.dalvato.service.phonebackup.simready";

	/** The Constant ACTION_CHECK_SIM_SWAP. */
	public static final String ACTION_CHECK_SIM_SWAP = "com.dalvato.service.phonebackup.checksimswap";

	/** The Constant ACTION_RESET_SIM_SWAP. */
	public static final String ACTION_RESET_SIM_SWAP = "com.dalvato.service.phonebackup.resetsimswap";

	/** The Constant ACTION_RESET_SIM_NUMBER. */
	public static final String ACTION_RESET_SIM_NUMBER = "com.dalvato.service.phonebackup.resetsimnumber";

	public static final String ACTION_DEACTIVATE_WIFI = "com.dalvato.service.phonebackup.deactivatewifi";

	public static final String ACTION_ACTIVATE_WIFI = "com.dalvato.service.phonebackup.activatewifi";

	public static final String ACTION_3G_NETWORK_ACTIVATED = "com.dalvato.service.phonebackup.3gnetworkactivated";

	public static final String EMULATOR_MCC_MNC = "310260";

	/** The Constant PHONESTATE_SHARE_OBJECT. */
	public static final String PHONESTATE_SHARE_OBJECT = "PhoneStateShareObject";

	/** The Constant SIM_MCC_647. */
	public static final String SIM_MCC_647 = "647";

	/** The Constant SIM_MCC_208. */
	public static final String SIM_MCC_208 = "208";

	/** The Constant SIM_MCC_234. */
	public static final String SIM_MCC_234 = "234";

	/** The Constant SIM_MCC_260. */
	public static final String SIM_MCC_260 = "260";

	protected boolean mSimSwap;

	protected String mSimNumber;

	protected String mOldSimNumber;

	protected String mSimMccMnc;

	protected boolean mSimMccReady;

	protected boolean mSimNumberReady;

	// NetWork object

	private NetworkManager.INetworkEventRegister mNetworkEventRegister;

	/** The m telephony manager. */
	protected TelephonyManager mTelManager;

	/** The m connectivity manager. */
	protected ConnectivityManager mConnectivityManager;

	/** The m wifi manager. */
	protected WifiManager mWifiManager;

	/** The m registered. */
	protected boolean mRegistered;

	/** The m context. */
	protected Context mContext;

	protected PhoneStateShareObject mPhoneStateShareObject;

	/**
	 * Asks the manager to reset the saved SIM number.
	 * 
	 * @param a_Context
	 *            The component context
	 */
	public static void resetSimNumber(Context a_Context) {

		Intent intent = new Intent(ACTION_RESET_SIM_NUMBER);

		a_Context.sendBroadcast(intent);
	}

	/**
	 * Reset sim swap.
	 * 
	 * @param a_Context
	 *            the a_ context
	 */
	public static void resetSimSwap(Context a_Context) {

		Intent intent = new Intent(ACTION_RESET_SIM_SWAP);

		a_Context.sendBroadcast(intent);
	}

	/**
	 * Asks the manager to broadcast the SIM swap state.
	 * 
	 * @param a_Context
	 *            The component context
	 */
	public static void getSimSwap(Context a_Context) {

		Intent intent = new Intent(ACTION_CHECK_SIM_SWAP);

		a_Context.sendBroadcast(intent);
	}

	/**
	 * Asks the manager to disable the Wifi.
	 * 
	 * @param a_Context
	 *            The component context
	 */
	public static void deactivateWifi(Context a_Context) {

		Intent intent = new Intent(ACTION_DEACTIVATE_WIFI);

		a_Context.sendBroadcast(intent);
	}

	/**
	 * Asks the manager to enable the Wifi.
	 * 
	 * @param a_Context
	 *            The component context
	 */
	public static void activateWifi(Context a_Context) {

		Intent intent = new Intent(ACTION_ACTIVATE_WIFI);

		a_Context.sendBroadcast(intent);
	}

	/**
	 * Retreive the MCC Receives the SIM MCC using an action
	 * 
	 * @param a_Context
	 *            The component context
	 */
	public static void getSimMCC(Context a_Context) {

		Intent intent = new Intent(ACTION_GET_SIM_MCC);

		a_Context.sendBroadcast(intent);
	}

	/**
	 * Gets the MCC and MNC.
	 * 
	 * @param a_Context
	 *            the a_ context
	 */
	public static void getSimMccMnc(Context a_Context) {

		Intent intent = new Intent(ACTION_GET_SIM_MCC_AND_MNC);

		a_Context.sendBroadcast(intent);
	}

	/**
	 * Retreive the network type.
	 * 
	 * @return true, it is a wifi network
	 */
	public static boolean isWifiNetWork(Context a_Context) {

		String typename = getNetWorkType(a_Context);
		if (typename != null) {
			return typename.equals("wifi");
		} else {
			return false;
		}
	}

	/**
	 * Gets the net work type.
	 */
	public static String getNetWorkType(Context a_Context) {

		// Retreive the connectivity manager service
		ConnectivityManager connectivityManager = (ConnectivityManager) a_Context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {

			// Get the active network info
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();

			if (activeNetInfo != null) {
				switch (activeNetInfo.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					return "wifi";

				case ConnectivityManager.TYPE_MOBILE:

					// we test all the 3G network types
					switch (activeNetInfo.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_UMTS:
						return "3g";

					case TelephonyManager.NETWORK_TYPE_EDGE:
						return "edge";

					case TelephonyManager.NETWORK_TYPE_GPRS:
						return "gprs";

					case TelephonyManager.NETWORK_TYPE_CDMA:
						return "cdma";
					}
					break;
				}
			}
		}
		return "unknown";
	}

	/**
	 * Checks if is roaming network.
	 * 
	 * @param a_Context
	 *            the a_ context
	 * @return true, if is roaming network
	 */
	public static boolean isRoamingNetwork(Context a_Context) {

		TelephonyManager telMan = (TelephonyManager) a_Context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMan != null)
			return telMan.isNetworkRoaming();

		return false;
	}

	public static boolean isNetworkConnected(Context a_Context) {

		// Retreive the connectivity manager service
		ConnectivityManager connectivityManager = (ConnectivityManager) a_Context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {

			// Get the active network info
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();

			if (activeNetInfo != null) {
				if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				} else {
					TelephonyManager oTelephonyManager = (TelephonyManager) a_Context
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (oTelephonyManager != null) {
						// Fall back on the telephony data connection state
						return oTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;
					}
				}
			}
		}

		return false;
	}

	/** The flag indicating if we should save a new SIM number if the SIM was swaped. */
	private boolean mSaveNewSimNumberOnSwap = false;

	/** Broadcast receiver of the manager. */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		/**
		 * {@inheritDoc}
		 */
		public void onReceive(Context a_Context, final Intent a_Intent) {

			Thread t = new Thread() {
				@Override
				public void run() {
					if (a_Intent.getAction().equalsIgnoreCase(
							ACTION_GET_SIM_MCC)) {

						if (AppConfig.DEBUG)
							Log.v("PHONEBACKUP_SRV",
									TAG + "onReceive GET_SIM_MCC");

						if (mSimMccReady) {
							sendSimMcc(mContext);
						}

					} else if (a_Intent.getAction().equalsIgnoreCase(
							ACTION_GET_SIM_MCC_AND_MNC)) {

						if (AppConfig.DEBUG)
							Log.d("PHONEBACKUP_SRV", TAG
									+ "onReceive GET_SIM_MCC_AND_MNC");

						if (mSimMccReady) {
							sendSimMccMnc(mContext);
						}
					}

					else if (a_Intent.getAction().equalsIgnoreCase(
							ACTION_SIM_STATE_CHANGED)) {
						// SIM state has changed

						if (AppConfig.DEBUG)
							Log.v("PHONEBACKUP_SRV", TAG
									+ "onReceive SIM_STATE_CHANGED");

						if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
							if (AppConfig.DEBUG)
								Log.v("PHONEBACKUP_SRV", TAG + "SIM state absent");

							// Absent sim

							mSimNumberReady = true;
							mSimMccReady = true;
							mSimNumber = null;
							mSimMccMnc = null;

							sendSimMcc(mContext);

						} else if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
							// Sim is ready

							// SIM NUMBER
							if (!mSimNumberReady || mSimNumber == null) {
								// SIM has just changed
								mSimNumber = mTelManager.getSimSerialNumber();

								if (AppConfig.DEBUG)
									Log.v("PHONEBACKUP_SRV", TAG
											+ "SIM serial number: "
											+ mSimNumber);

								if (mSimNumber != null
										&& mSimNumber.length() > 0) {
									// Sim is ok

									mSimNumberReady = true;

									// Set the swap parameter

									if ((mOldSimNumber != null)
											&& (mOldSimNumber.length() != 0)) {
										if (!mSimNumber
												.equalsIgnoreCase(mOldSimNumber)) {
											mSimSwap = true;
											if (mSaveNewSimNumberOnSwap) {
												// save the SIM number
												saveSimNumber(mSimNumber);
											}
										}
									}

									if ((mOldSimNumber == null)
											|| (mOldSimNumber.length() == 0)) {

										// No previous SIM number, save it
										saveSimNumber(mSimNumber);
									}

									// Now notify the UIs of the swap
									sendSimSwap(mContext);
								}
							}

							// MCC code
							if (!mSimMccReady || mSimMccMnc == null) {
								// SIM has been inserted
								mSimMccMnc = mTelManager.getSimOperator();

								if (AppConfig.DEBUG)
									Log.v("PHONEBACKUP_SRV", TAG + "MCC+MNC: "
											+ mSimMccMnc);

								if (mSimMccMnc != null
										&& mSimMccMnc.length() > 0) {
									mSimMccReady = true;
									sendSimMcc(mContext);
								}
							}

						}
					}

					else if (a_Intent.getAction().equalsIgnoreCase(
							ACTION_CHECK_SIM_SWAP)) {

						// on return ACTION_SIM_READY_RESULT
						if (AppConfig.VERBOSE)
							Log.v("PHONEBACKUP_SRV",
									TAG
											+ "onReceive ACTION_CHECK_SIM_SWAP");

						// Now notify the UIs of the swap
						if (mSimNumberReady) {
							sendSimSwap(mContext);
						}
					}

					else if (a_Intent.getAction().equalsIgnoreCase(
							ACTION_RESET_SIM_SWAP)) {

						mSimSwap = false;
						// save the SIM number
						saveSimNumber(mSimNumber);
					} else if (a_Intent.getAction().equalsIgnoreCase(
							ACTION_RESET_SIM_NUMBER)) {

						// Reset the SIM number so that it comes "a new one" the
						// next time
						saveSimNumber("");
					} else if (a_Intent.getAction().equalsIgnoreCase(
							ACTION_DEACTIVATE_WIFI)) {

						deactvateWifi();
					} else if (a_Intent.getAction().equalsIgnoreCase(
							ACTION_ACTIVATE_WIFI)) {

						actvateWifi();
					}
				}
			};
			t.start();
		}
	};



	/**
	 * Instantiates a new phone state manager.
	 */
	public PhoneStateManager() {
	}

	/**
	 * {@inheritDoc}
	 */

	public void onCreate(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters a_ServiceParameters,
			Map a_ServiceShareObjects) {

		mContext = (Context) a_ServiceManager.getContext();

		if (a_ServiceParameters != null) {
			mSaveNewSimNumberOnSwap = Boolean.parseBoolean(a_ServiceParameters
					.get("SaveNewSimNumberOnSwap"));
		}

		IntentFilter filter = new IntentFilter(ACTION_GET_SIM_MCC);

		filter.addAction(ACTION_CHECK_SIM_SWAP);
		filter.addAction(ACTION_RESET_SIM_SWAP);
		filter.addAction(ACTION_RESET_SIM_NUMBER);
		filter.addAction(ACTION_DEACTIVATE_WIFI);
		filter.addAction(ACTION_ACTIVATE_WIFI);
		filter.addAction(ACTION_GET_SIM_MCC_AND_MNC);

		// the app's own actions come from the app alone; the SIM state comes from the system
		Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, filter);
		mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_SIM_STATE_CHANGED));
		mRegistered = true;

		mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		mTelManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		mNetworkEventRegister = (NetworkManager.INetworkEventRegister) a_ServiceShareObjects
				.get("NetworkShareObject");
		if (mNetworkEventRegister != null)
			mNetworkEventRegister.registerNetworkEvent(this);
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		mOldSimNumber = getPreviousSimNumber();

		if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {

			// Absent sim
			mSimNumberReady = true;
			mSimMccReady = true;
			sendSimMcc(mContext);

		} else if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_READY) {

			// Check if we have MCC+MNC
			mSimMccMnc = mTelManager.getSimOperator();

			if (AppConfig.DEBUG)
				Log.v("PHONEBACKUP_SRV", TAG + "MCC+MNC : " + mSimMccMnc);

			// Check if some SIM number is available
			mSimNumber = mTelManager.getSimSerialNumber();

			if (mSimNumber != null && mSimNumber.length() > 0) {
				// Sim is ok

				if (mOldSimNumber != null && mOldSimNumber.length() != 0) {

					// Already saved sim number

					// New sim number?
					if (mSimNumber != null
							&& (!mSimNumber.equalsIgnoreCase(mOldSimNumber))) {
						mSimSwap = true;

						if (mSaveNewSimNumberOnSwap) {
							// save the SIM number
							saveSimNumber(mSimNumber);
						}
					}
				}

				mSimNumberReady = true;

				// is there any previous SIM number saved
				if ((mOldSimNumber == null) || (mOldSimNumber.length() == 0)) {
					saveSimNumber(mSimNumber);
				}

				// Now notify the UIs of the swap
				sendSimSwap(mContext);
			}

			if (debugSimMCC() || ((mSimMccMnc != null) && (mSimMccMnc.length() > 0))) {

				mSimMccReady = true;
				sendSimMcc(mContext);
			}
		}

		mPhoneStateShareObject = new PhoneStateShareObject(
				PHONESTATE_SHARE_OBJECT, this);

	}

	/**
	 * {@inheritDoc}
	 */

	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	/**
	 * {@inheritDoc}
	 */

	public void onDestroy() {
		close();
	}

	/**
	 * {@inheritDoc}
	 */
	public ShareObject getShareObject() {
		return mPhoneStateShareObject;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object onBind(Object object) {
		// not used
		return null;
	}

	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	/**
	 * Unregisters the network listener and the broadcast receiver.
	 */
	public void close() {

		if (AppConfig.VERBOSE)
			Log.d("PHONEBACKUP_SRV", TAG + "close");

		if (mNetworkEventRegister != null)
			mNetworkEventRegister.unregisterNetworkEvent(this);

		if (mRegistered) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
	}

	/**
	 * Check if we are currently connected.
	 * 
	 * @return true if the phone is connected
	 */
	private boolean isConnected() {

		boolean connected = false;

		if (mConnectivityManager != null) {

			// Check a network connection is available
			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
			if (info != null) {
				if (!info.isConnected()) {
					if (AppConfig.DEBUG)
						Log.v("PHONEBACKUP_SRV", TAG
								+ "canLaunchSync - NetWork is unavailable");
				} else {
					connected = true;
				}
			} else {
				if (AppConfig.DEBUG)
					Log.v("PHONEBACKUP_SRV", TAG
							+ "canLaunchSync - No ActiveNetworkInfo");
			}
		}

		return connected;
	}

	/**
	 * Check if we are currently roaming or not.
	 * 
	 * @return true if the phone is roaming
	 */
	private boolean isRoaming() {
		return mTelManager.isNetworkRoaming();
	}

	private boolean isWifi() {
		boolean wifi = false;
		if (mConnectivityManager != null) {

			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
			if ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI))
				wifi = true;

		}
		return wifi;
	}

	/**
	 * Checks if the SIM is swapped.
	 * 
	 * @return the true is the SIM is swapped
	 */
	protected boolean isSimSwapped() {
		return mSimNumberReady & mSimSwap;
	}

	/**
	 * Retrieves the IMSI.
	 * 
	 * @return the subscriber id
	 */
	private String getIMSI() {
		return mTelManager.getSubscriberId();
	}

	/**
	 * Sends the Sim update by broadcast.
	 * 
	 * @param a_Context
	 *            The component context
	 */
	protected void sendSimSwap(Context a_Context) {

		Intent intent = new Intent(ACTION_SIM_READY_RESULT).putExtra(
				MESSAGE_SIM_SWAP, mSimSwap);

		// Send the intent
		mContext.sendBroadcast(intent);

	}

	protected void deactvateWifi() {

		mWifiManager.setWifiEnabled(false);
		wifiDeactivationDone();

	}

	protected void actvateWifi() {

		mWifiManager.setWifiEnabled(true);
		wifiActivationDone();

	}

	// NetworkEventListener methods
	/**
	 * {@inheritDoc}
	 */
	public void networkConnected() {
		if (mConnectivityManager != null) {
			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
			if ((info != null) && (info.getType() == ConnectivityManager.TYPE_MOBILE)) {
				if (AppConfig.DEBUG)
					Log.v("PHONEBACKUP_SRV",
							TAG
									+ "MyPhoneStateListener.onDataConnectionStateChanged 3G network activated");
				mContext.sendBroadcast(new Intent(
						"com.dalvato.service.phonebackup.3gnetworkactivated"));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void networkDisConnected() {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	public void networkSwitch() {
		networkConnected();
	}

	public boolean isStarted() {
		return true;
	}

	public void onStart(Object params) {
	}

	/**
	 * Debug sim mcc.
	 * 
	 * @return true, if successful
	 */
	protected boolean debugSimMCC() {
		return false;
	}

	/**
	 * Sends the Country Sim update by broadcast.
	 * 
	 * @param a_Context
	 *            The component context
	 */
	protected void sendSimMcc(Context a_Context) {

		int currntSimMcc = 0;
		int simMcc = PreferencesManager.getInt(a_Context,
				PreferencesManager.PREFS_NAME,
				"simmcc",
				0);

		if (mSimMccMnc != null && mSimMccMnc.length() > 2) {
			String mcc = mSimMccMnc.substring(0, 3);

			if (mcc.equalsIgnoreCase(SIM_MCC_208)
					|| mcc.equalsIgnoreCase(SIM_MCC_647)) {
				// First country group
				currntSimMcc = 1;
			} else if (mcc.equalsIgnoreCase(SIM_MCC_234)
					|| mcc.equalsIgnoreCase(SIM_MCC_260)) {
				// Second country group
				currntSimMcc = 2;
			} else {
				// Other
				currntSimMcc = 3;
			}
		}
		
		if (simMcc == 0) {
			// Save the SIM country, it is the first time it is launched
			PreferencesManager.setInt(a_Context,
					PreferencesManager.PREFS_NAME,
					"simmcc",
					currntSimMcc);
		} else if (currntSimMcc != 0 && simMcc != currntSimMcc) {
			// Sim MCC has changed

			if (AppConfig.DEBUG)
				Log.v("PHONEBACKUP_SRV", TAG
						+ "sendSimMcc new Sim with different MCC");
			// it is a different mcc, all sync infos must be reset
			SyncManager.resetSyncInfos(mContext, true);

			// save the new SIM country
			PreferencesManager.setInt(a_Context,
					PreferencesManager.PREFS_NAME,
					"simmcc",
					currntSimMcc);
		}

		if (AppConfig.DEBUG)
			Log.v("PHONEBACKUP_SRV", TAG + "sendSimMcc internal country "
					+ currntSimMcc);

		Intent intent = new Intent(ACTION_SIM_MCC_RESULT).putExtra(
				MESSAGE_SIM_COUNTRY, currntSimMcc);

		// Send the intent
		mContext.sendBroadcast(intent);

	}

	/**
	 * Sends the network update by broadcast.
	 * 
	 * @param a_Context
	 *            The component context
	 */
	protected void sendSimMccMnc(Context a_Context) {
		int simMcc = 0;
		int simMnc = 0;
		String simMccMnc = null;

		if ((mSimMccMnc != null) && (mSimMccMnc.length() >= 5)) {
			String mcc = mSimMccMnc.substring(0, 3);
			String mnc = mSimMccMnc.substring(3);

			simMcc = Integer.parseInt(mcc);
			simMnc = Integer.parseInt(mnc);

			simMccMnc = mSimMccMnc;

		}

		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP_SRV", TAG + "sendSimMccMnc country " + simMcc
					+ ", network " + simMnc);

		Intent intent = new Intent(ACTION_SIM_MCC_MNC_RESULT)
				.putExtra(MESSAGE_SIM_COUNTRY, simMcc)
				.putExtra(MESSAGE_SIM_NETWORK, simMnc)
				.putExtra(MESSAGE_SIM_MCC_MNC, simMccMnc);

		// Send the intent
		mContext.sendBroadcast(intent);
	}

	/**
	 * Gets the saved SIM number
	 * 
	 * @return the previous sim number
	 */
	protected String getPreviousSimNumber() {
		return PreferencesManager.getString(mContext,
				PreferencesManager.PREFS_SRV_NAME,
				PreferencesManager.PREFS_SRV_SIM_NUMBER,
				"");
	}

	/**
	 * Save the SIM number in the application preferences
	 * 
	 * @param a_simNumber
	 *            the sim number
	 */
	protected void saveSimNumber(String a_simNumber) {
		PreferencesManager.setString(mContext,
				PreferencesManager.PREFS_SRV_NAME,
				PreferencesManager.PREFS_SRV_SIM_NUMBER,
				a_simNumber);
	}

	protected void wifiDeactivationDone() {

		PreferencesManager.setBoolean(mContext,
				PreferencesManager.PREFS_NAME,
				"wifideactivated",
				true);

	}

	protected void wifiActivationDone() {

		PreferencesManager.setBoolean(mContext,
				PreferencesManager.PREFS_NAME,
				"wifideactivated",
				false);

	}

}
