package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.tools.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private AndroidHost mHost;

	@After
	public void tearDown() {
		mHost.shutdown();
	}

	/** Clicks the main menu's row whose tag is the given text id */
	private static void click(PhoneBackupActivity a_Menu, int a_TextId) {
		ListView list = a_Menu.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (Integer.valueOf(a_TextId).equals(row.getTag())) {
				list.performItemClick(row, i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + a_Menu.getString(a_TextId));
	}

	@Test
	public void aboutShowsTheVersionAndMoreInfoShowsTheHelp() throws Exception {
		mHost = new AndroidHost();
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		mHost.launch();
		PhoneBackupActivity menu = mHost.follow(PhoneBackupActivity.class, 20000);

		click(menu, R.string.main_about);
		AboutActivity about = mHost.follow(AboutActivity.class, 5000);
		assertEquals(about.getString(R.string.version_prefix) + "1.0",
				((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.finish();

		menu = mHost.follow(PhoneBackupActivity.class, 5000);
		click(menu, R.string.main_more_info);
		HelpActivity help = mHost.follow(HelpActivity.class, 5000);
		String page = shadowOf((WebView) help.findViewById(R.id.help_text)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains(help.getString(R.string.app_name)));
	}
}
