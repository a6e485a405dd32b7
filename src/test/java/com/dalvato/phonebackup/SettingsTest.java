package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.ListActivity;
import android.content.ContentValues;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private AndroidHost mHost;
	private PhoneBackupActivity mMenu;
	private SettingsActivity mSettings;

	/** A later launch, after a backup: the main menu, then its settings row. */
	@Before
	public void setUp() throws Exception {
		mHost = new AndroidHost();
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		ContentValues backup = new ContentValues();
		backup.put("status", 0);
		backup.put("date", System.currentTimeMillis());
		mApp.getContentResolver().insert(Sync.History.CONTENT_URI, backup);
		mHost.launch();
		mMenu = mHost.follow(PhoneBackupActivity.class, 20000);
		clickRow(mMenu, R.string.main_settings);
		mSettings = mHost.follow(SettingsActivity.class, 5000);
	}

	@After
	public void tearDown() {
		mHost.shutdown();
	}

	/** Clicks the main menu row whose tag is that string. */
	private static void clickRow(ListActivity a_Menu, int a_Text) {
		ListView list = a_Menu.getListView();
		for (int i = 0; i < list.getChildCount(); i++)
			if (Integer.valueOf(a_Text).equals(list.getChildAt(i).getTag()))
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
	}

	private static String text(android.view.View a_Screen, int a_Id) {
		return ((TextView) a_Screen.findViewById(a_Id)).getText().toString();
	}

	private static String text(android.app.Activity a_Screen, int a_Id) {
		return text(a_Screen.getWindow().getDecorView(), a_Id);
	}

	@Test
	public void accountScreenSavesLoginAndPasswordAndAsksForAMissingLogin() throws Exception {
		mSettings.findViewById(R.id.account).performClick();
		SettingsAccountActivity account = mHost.follow(SettingsAccountActivity.class, 5000);
		((EditText) account.findViewById(R.id.account_password)).setText("secret");
		account.findViewById(R.id.button_positive).performClick();

		PopupActivity popup = mHost.follow(PopupActivity.class, 5000);
		assertEquals(popup.getString(R.string.popup_no_login), text(popup, R.id.popup_text));
		popup.findViewById(R.id.button_negative).performClick();
		assertSame(account, mHost.follow(SettingsAccountActivity.class, 5000));
		assertNull(TVoxSyncAccount.getDefault(mApp, 0).Password);

		((EditText) account.findViewById(R.id.account_login)).setText("alice");
		account.findViewById(R.id.button_positive).performClick();
		assertSame(mSettings, mHost.follow(SettingsActivity.class, 5000));
		TVoxSyncAccount saved = TVoxSyncAccount.getDefault(mApp, 0);
		assertEquals("alice", saved.Username);
		assertEquals("secret", saved.Password);
		assertEquals("alice", text(mSettings, R.id.text1_sub));
	}

	@Test
	public void weeklyModeStoresTheChosenDayAndSchedulesTheSyncOnIt() throws Exception {
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(mApp, 0);
		account.Username = "alice";
		account.Password = "secret";
		account.save(mApp);
		int[] dayIds = { 0, R.id.buttondaysunday, R.id.buttondaymonday, R.id.buttondaytuesday, R.id.buttondaywednesday,
				R.id.buttondaythursday, R.id.buttondayfriday, R.id.buttondaysaturday };
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;

		mSettings.findViewById(R.id.mode).performClick();
		SettingsModeActivity mode = mHost.follow(SettingsModeActivity.class, 5000);
		mode.findViewById(R.id.buttonmodeweekly).performClick();
		SettingsAutoSyncDayOfWeekActivity dayOfWeek = mHost.follow(SettingsAutoSyncDayOfWeekActivity.class, 5000);
		String dayName = ((RadioButton) dayOfWeek.findViewById(dayIds[day])).getText().toString();
		dayOfWeek.findViewById(dayIds[day]).performClick();
		dayOfWeek.findViewById(R.id.button_positive).performClick();
		assertSame(mode, mHost.follow(SettingsModeActivity.class, 5000));
		assertEquals(String.format(mode.getString(R.string.settings_weekly_format), dayName), text(mode, R.id.textmodeweekly));

		// saving goes through the account check, then the schedule is set
		mode.findViewById(R.id.button_positive).performClick();
		assertSame(mSettings, mHost.follow(SettingsActivity.class, 5000));
		mHost.pass(300);
		assertEquals(mSettings.getString(R.string.settings_mode_weekly), text(mSettings, R.id.text2_sub));
		assertEquals(3, PreferencesManager.getInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 0));
		assertEquals(day, PreferencesManager.getInt(mApp, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", 0));

		long time = PreferencesManager.getLong(mApp, PreferencesManager.PREFS_NAME, "scheduletime", -1);
		ShadowAlarmManager.ScheduledAlarm scheduled = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (alarm.triggerAtTime == time)
				scheduled = alarm;
		assertNotNull(scheduled);
		assertEquals(7 * AlarmManager.INTERVAL_DAY, scheduled.interval);
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(time);
		assertEquals(day, when.get(Calendar.DAY_OF_WEEK));
		assertTrue(time > System.currentTimeMillis());
	}

	/** The language of that row chosen in the settings' language screen: the settings reopened in it. */
	private SettingsActivity chooseLanguage(SettingsActivity a_Settings, int a_Row) throws Exception {
		a_Settings.findViewById(R.id.language).performClick();
		LanguagesActivity languages = mHost.follow(LanguagesActivity.class, 5000);
		ListView list = languages.getListView();
		list.performItemClick(list.getChildAt(a_Row), a_Row, a_Row);
		return mHost.follow(SettingsActivity.class, 5000);
	}

	/** The text of the main menu's first row, once the settings screen is left with Back. */
	private String menuAfterBack(SettingsActivity a_Settings) throws Exception {
		a_Settings.onBackPressed();
		assertSame(mMenu, mHost.follow(PhoneBackupActivity.class, 5000));
		return text(mMenu.getListView().getChildAt(0), R.id.text);
	}

	@Test
	public void chosenFrenchIsStoredAndTheSettingsAndTheMenuReadInTheLanguageChosen() throws Exception {
		SettingsActivity reopened = chooseLanguage(mSettings, 1);
		assertNotSame(mSettings, reopened);
		assertTrue(mSettings.isFinishing());
		assertEquals("French", PreferencesManager.getString(mApp, PreferencesManager.PREFS_NAME, "ApplicationLanguage", null));
		assertEquals(Locale.FRENCH, reopened.getResources().getConfiguration().locale);
		assertEquals("Mode de sauvegarde", text(reopened, R.id.text2));
		assertEquals("Non autorisé en itinérance", text(reopened, R.id.text3_sub));
		assertEquals("French", text(reopened, R.id.text4_sub));
		assertEquals("Sauvegarde", menuAfterBack(reopened));

		clickRow(mMenu, R.string.main_settings);
		assertEquals("Backup", menuAfterBack(chooseLanguage(mHost.follow(SettingsActivity.class, 5000), 0)));
	}
}
