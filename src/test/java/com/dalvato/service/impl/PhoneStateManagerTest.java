package com.dalvato.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalvato.service.sync.PhoneWithServer;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.vallevel.phonebackup.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import host.AndroidHost;

/**
 * The phone's state as NetworkManager, BatteryExManager and PhoneStateManager see it: what refuses
 * a sync, and the SIM's country SplashScreen asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateManagerTest {

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer();
	}

	@After
	public void tearDown() throws Exception {
		battery(100);
		mPhone.close();
	}

	/** The system's sticky battery broadcast, at a_Level %. */
	private void battery(int a_Level) throws Exception {
		mPhone.context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, a_Level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		mPhone.host.pass(200);
	}

	/** The code a manual sync of the SMS is refused with, or -1 when it ran. */
	private int refusal() throws Exception {
		List<Intent> refused = mPhone.record(SyncManager.ACTION_SYNC_CANNOT_START);
		List<Intent> terminated = mPhone.record(SyncManager.ACTION_SYNC_TERMINATED);
		// as the app's scheduled sync asks
		mPhone.context.sendBroadcast(PhoneWithServer.startSync(64, 202).putExtra("roaming", SyncManager.syncWhileRoaming(mPhone.context)));
		for (int t = 0; t < 60000 && refused.isEmpty() && terminated.isEmpty(); t += 100) {
			mPhone.host.pass(100);
		}
		return refused.isEmpty() ? -1 : refused.get(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1);
	}

	@Test
	public void lowBatteryRefusesASyncAndTellsTheUser() throws Exception {
		mPhone.startService();
		battery(5);

		assertEquals(8227, refusal());
		assertEquals(mPhone.context.getString(R.string.sync_cannotrun_lowbattery),
				mPhone.notification(R.string.app_name).tickerText);

		battery(60);
		assertEquals(-1, refusal());
	}

	/** The system's connectivity broadcast: mobile data up or down. */
	private void mobileData(boolean a_Connected) throws Exception {
		NetworkInfo info = ShadowNetworkInfo.newInstance(a_Connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true,
				a_Connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(mPhone.context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(a_Connected ? info : null);
		mPhone.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		mPhone.host.pass(300);
	}

	@Test
	public void lostNetworkSuspendsTheRunningSyncWhichResumesWhenTheNetworkIsBack() throws Exception {
		mPhone.startService();
		mobileData(true);
		List<Intent> started = mPhone.record(SyncManager.ACTION_SYNC_STARTED);
		List<Intent> terminated = mPhone.record(SyncManager.ACTION_SYNC_TERMINATED);
		// the server is slow to answer: the sync is running when the network goes
		mPhone.server.hold();
		mPhone.context.sendBroadcast(PhoneWithServer.startSync(64, 202));
		for (int i = 0; i < 300 && !TVoxSyncAccount.isSyncing(mPhone.context); i++) {
			mPhone.host.pass(100);
		}

		mobileData(false);
		mPhone.server.release();
		Intent suspended = mPhone.waitFor(terminated, 60000);
		assertEquals(1, started.size());
		assertFalse(suspended.getBooleanExtra(SyncManager.SYNC_OK, true));

		mobileData(true);
		for (int i = 0; i < 600 && terminated.size() < 2; i++) {
			mPhone.host.pass(100);
		}
		assertEquals(2, started.size());
		assertTrue(terminated.get(1).getBooleanExtra(SyncManager.SYNC_OK, false));
	}

	@Test
	public void roamingRefusesASyncUnlessAllowed() throws Exception {
		mPhone.startService();
		shadowOf(mPhone.context.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(true);

		assertEquals(8216, refusal());

		// allowed in the app, and data roaming switched on in the phone's settings
		PreferencesManager.setBoolean(mPhone.context, PreferencesManager.PREFS_NAME, "roaming", true);
		Settings.Global.putInt(mPhone.context.getContentResolver(), Settings.Global.DATA_ROAMING, 1);
		assertEquals(-1, refusal());
	}

	@Test
	public void swappedSimRefusesASync() throws Exception {
		// the SIM the app saw last
		PreferencesManager.setString(mPhone.context, PreferencesManager.PREFS_SRV_NAME, PreferencesManager.PREFS_SRV_SIM_NUMBER, "89330000000000000001");
		// offline, the app can't start over with the server yet
		mobileData(false);
		mPhone.startService();

		assertEquals(8221, refusal());
	}

	@Test
	public void simSwappedWhileTheServiceRunsRefusesASync() throws Exception {
		// the phone's own SIM, seen before
		PreferencesManager.setString(mPhone.context, PreferencesManager.PREFS_SRV_NAME, PreferencesManager.PREFS_SRV_SIM_NUMBER, AndroidHost.SIM_SERIAL);
		mobileData(false);
		mPhone.startService();
		ShadowTelephonyManager telephony = shadowOf(mPhone.context.getSystemService(TelephonyManager.class));
		telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		mPhone.context.sendBroadcast(new Intent(PhoneStateManager.ACTION_SIM_STATE_CHANGED));
		mPhone.host.pass(200);

		telephony.setSimSerialNumber("89330000000000000002");
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		mPhone.context.sendBroadcast(new Intent(PhoneStateManager.ACTION_SIM_STATE_CHANGED));
		mPhone.host.pass(200);

		assertEquals(8221, refusal());
	}

	@Test
	public void simCountryAnswersTheSplashScreensRequest() throws Exception {
		mPhone.startService();
		List<Intent> results = mPhone.record(PhoneStateManager.ACTION_SIM_MCC_RESULT);

		PhoneStateManager.getSimMCC(mPhone.context);

		Intent result = mPhone.waitFor(results, 5000);
		assertNotNull(result);
		// 208, France
		assertEquals(1, result.getIntExtra(PhoneStateManager.MESSAGE_SIM_COUNTRY, -1));
		assertTrue(PreferencesManager.getInt(mPhone.context, PreferencesManager.PREFS_NAME, "simmcc", 0) == 1);
	}
}
