package com.dalvato.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.dalvato.service.sync.PhoneWithServer;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.PreferencesManager;
import com.vallevel.phonebackup.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		mPhone.context.sendBroadcast(new Intent(SyncManager.ACTION_START_SYNC).putExtra("synccmd", 1)
				.putExtra("databases", new int[] { 64 }).putExtra("syncmodes", new int[] { 202 }));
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
				shadowOf(mPhone.context.getSystemService(NotificationManager.class)).getNotification(R.string.app_name).tickerText);

		battery(60);
		assertEquals(-1, refusal());
	}

	@Test
	public void roamingRefusesASyncUnlessAllowed() throws Exception {
		mPhone.startService();
		shadowOf(mPhone.context.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(true);

		assertEquals(8216, refusal());
	}

	@Test
	public void swappedSimRefusesASync() throws Exception {
		// the SIM the app saw last
		PreferencesManager.setString(mPhone.context, PreferencesManager.PREFS_SRV_NAME, PreferencesManager.PREFS_SRV_SIM_NUMBER, "89330000000000000001");
		shadowOf(mPhone.context.getSystemService(TelephonyManager.class)).setSimSerialNumber("89330000000000000002");
		mPhone.startService();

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
