package com.dalvato.service.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.dalvato.service.sync.PhoneWithServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The table of installed applications that BApplicationManager keeps through ApplicationProvider. */
@RunWith(RobolectricTestRunner.class)
public class BApplicationManagerTest {

	@Rule
	public TemporaryFolder mApks = new TemporaryFolder();

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer();
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	/** The host installs a package, with its label, version, icon and apk. */
	private void install(String a_Package, String a_Label, int a_Version, boolean a_System) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = a_Package;
		info.versionCode = a_Version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = a_Package;
		info.applicationInfo.nonLocalizedLabel = a_Label;
		info.applicationInfo.flags = a_System ? ApplicationInfo.FLAG_SYSTEM : 0;
		File apk = mApks.newFile(a_Package + ".apk");
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(mPhone.context.getPackageManager()).installPackage(info);
		shadowOf(mPhone.context.getPackageManager()).setApplicationIcon(a_Package,
				new BitmapDrawable(mPhone.context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}

	/** The row of a package: name, version, status, whether it has an icon; null when absent. */
	private String row(String a_Package) {
		Cursor c = mPhone.context.getContentResolver().query(Application.CONTENT_URI,
				new String[] { "_name", "_version", "_status", "_icon" }, "_packagename=?", new String[] { a_Package }, null);
		String row = c.moveToFirst() ? c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + (c.getBlob(3) != null) : null;
		c.close();
		return row;
	}

	private String waitForRow(String a_Package, String a_Row) throws InterruptedException {
		for (int i = 0; i < 150 && !a_Row.equals(row(a_Package)); i++) {
			mPhone.host.pass(100);
		}
		return row(a_Package);
	}

	@Test
	public void installedApplicationsAreListedAndFollowedAsThePhoneAddsAndRemovesThem() throws Exception {
		install("com.example.notes", "Notes", 3, false);
		install("com.android.settings", "Settings", 1, true);
		mPhone.startService();

		assertEquals("Notes 3 1 true", waitForRow("com.example.notes", "Notes 3 1 true"));
		assertEquals(null, row("com.android.settings"));

		// the system says a package was installed, then that the first one was removed
		install("com.example.maps", "Maps", 7, false);
		mPhone.context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
		assertEquals("Maps 7 1 true", waitForRow("com.example.maps", "Maps 7 1 true"));
		mPhone.context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
		// kept, marked removed
		assertEquals("Notes 3 2 true", waitForRow("com.example.notes", "Notes 3 2 true"));
		assertTrue(BApplication.isApplicationExist(mPhone.context, "com.example.notes"));
	}
}
