package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.tools.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	private AndroidHost mHost;

	@Before
	public void setUp() throws Exception {
		mHost = new AndroidHost();
	}

	@After
	public void tearDown() {
		mHost.shutdown();
	}

	/** Launches the app and goes through the welcome screen to the terms. */
	private Activity terms() throws Exception {
		mHost.launch();
		mHost.follow(WelcomeActivity.class, 20000).findViewById(R.id.button_activate).performClick();
		return mHost.follow(TermsConditionsActivity.class, 5000);
	}

	@Test
	public void acceptedTermsLeadThroughTheSimOfferToTheMainMenuAndLaterLaunchesGoStraightThere() throws Exception {
		terms().findViewById(R.id.button_accept).performClick();
		Activity popup = mHost.follow(PopupActivity.class, 5000);
		assertEquals(popup.getString(R.string.popup_import_sim_text),
				((TextView) popup.findViewById(R.id.popup_text)).getText().toString());

		popup.findViewById(R.id.button_negative).performClick();
		assertNotNull(mHost.follow(PhoneBackupActivity.class, 5000));
		assertFalse(PreferencesManager.getBoolean(popup, PreferencesManager.PREFS_NAME, "firstLaunch", true));

		mHost.launch();
		assertNotNull(mHost.follow(PhoneBackupActivity.class, 20000));
	}

	@Test
	public void declinedTermsCloseTheApp() throws Exception {
		terms().findViewById(R.id.button_decline).performClick();
		assertNull(mHost.follow(300, 5000));
		// the next launch is a first launch again
		assertTrue(PreferencesManager.getBoolean(RuntimeEnvironment.getApplication(), PreferencesManager.PREFS_NAME, "firstLaunch", true));
	}
}
