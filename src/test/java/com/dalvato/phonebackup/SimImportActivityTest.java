package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.BackupService;
import com.dalvato.service.DeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ContactsProviderStub;
import host.IccProviderStub;

@RunWith(RobolectricTestRunner.class)
public class SimImportActivityTest {

	private static void addSimEntry(Context a_Context, String a_Tag, String a_Number) {
		ContentValues entry = new ContentValues();
		entry.put("tag", a_Tag);
		entry.put("number", a_Number);
		a_Context.getContentResolver().insert(Uri.parse("content://icc/adn"), entry);
	}

	/** The phone's providers with those SIM entries (tag, number, ...), and the app's service created. */
	private static Context phoneWithSim(String... a_TagsAndNumbers) {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(IccProviderStub.class, IccProviderStub.AUTHORITY);
		for (int i = 0; i < a_TagsAndNumbers.length; i += 2)
			addSimEntry(context, a_TagsAndNumbers[i], a_TagsAndNumbers[i + 1]);
		Robolectric.buildService(BackupService.class).create();
		return context;
	}

	/** The SIM import screen, opened and left until its import has ended. */
	private static SimImportActivity importScreen() throws InterruptedException {
		SimImportActivity activity = Robolectric.buildActivity(SimImportActivity.class).setup().get();
		Button button = (Button) activity.findViewById(R.id.button_next);
		for (int i = 0; i < 500 && !activity.getString(R.string.button_done).equals(button.getText().toString()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return activity;
	}

	@Test
	public void simEntriesBecomePhoneContactsWithProgressOnScreen() throws Exception {
		Context context = phoneWithSim("Ann Lee/H", "0612345678", "Bob Ray", "0698765432");

		SimImportActivity activity = importScreen();

		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.contact_progress_bar);
		assertEquals(2, progress.getMax());
		assertEquals(2, progress.getProgress());
		assertEquals(String.format(activity.getString(R.string.sim_import_done), 2),
				((TextView) activity.findViewById(R.id.import_step)).getText().toString());

		Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, ContactsContract.RawContacts.ACCOUNT_TYPE },
				null, null, Phone.DISPLAY_NAME);
		assertEquals(2, phones.getCount());
		phones.moveToFirst();
		assertEquals("Ann Lee", phones.getString(0));
		assertEquals("0612345678", phones.getString(1));
		assertEquals(Phone.TYPE_HOME, phones.getInt(2));
		assertEquals(AppConfig.SYNC_ACCOUNT_TYPE, phones.getString(3));
		phones.moveToNext();
		assertEquals("Bob Ray", phones.getString(0));
		assertEquals("0698765432", phones.getString(1));
		assertEquals(Phone.TYPE_MOBILE, phones.getInt(2));
		phones.close();
	}

	@Test
	public void screenImportsAgainOnceTheServiceHasImported() throws Exception {
		Context context = phoneWithSim("Ann Lee", "0612345678");
		// the first use copies the SIM by starting the component
		DeviceService.startService(context, "SimManager", null);
		for (int i = 0; i < 500 && count(context) < 1; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		SimImportActivity activity = importScreen();
		assertEquals(activity.getString(R.string.sim_import_done_1), ((TextView) activity.findViewById(R.id.import_step)).getText().toString());
		assertEquals(2, count(context));
	}

	private static int count(Context a_Context) {
		Cursor phones = a_Context.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null);
		int count = phones.getCount();
		phones.close();
		return count;
	}
}
