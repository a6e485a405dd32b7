package com.dalvato.service.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessTest;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PreferencesManager;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The contact-change sync of the "at changes" mode: SyncContactObserver watches the contacts (when
 * Android's sync adapter doesn't, NatifSyncAdapter false), ContactRevisionManager records the
 * changed ones, and the sync starts or the user is asked first.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncContactObserverTest {

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer();
		PreferencesManager.setInt(mPhone.context, PreferencesManager.PREFS_NAME, "backupmode", 5);
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	private long addContact(String a_Name, String a_Number) {
		return ContactAccessTest.addPhoneContact(mPhone.context, AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE, a_Name, a_Number);
	}

	private int revisions(long a_RawContactId) {
		Cursor c = mPhone.context.getContentResolver().query(Sync.ContactRevision.CONTENT_URI, new String[] { "rawcontactversion" },
				"rawcontactid=?", new String[] { String.valueOf(a_RawContactId) }, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void changedContactIsRecordedAndBackedUp() throws Exception {
		mPhone.startService("SyncManager", "NatifSyncAdapter", "false");
		// the product's number of changes before a sync (AfterNChanges)
		AppConfig.AFTER_N_CHANGES = 1;
		// the phone has been on for a while (no sync in the first minute after boot)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		List<Intent> terminated = mPhone.record(SyncManager.ACTION_SYNC_TERMINATED);

		long rawId = addContact("Ann Lee", "0612345678");

		Intent result = mPhone.waitFor(terminated, 60000);
		assertNotNull(result);
		assertArrayEquals(mPhone.context.getResources().getIntArray(com.vallevel.phonebackup.R.array.databasesForContactAutoSync),
				result.getIntArrayExtra(SyncManager.SYNC_DBS));
		assertEquals(SyncManager.SYNC_TYPE_CLIENT_ALERT, result.getIntExtra(SyncManager.SYNC_TYPE, -1));
		assertTrue(result.getBooleanExtra(SyncManager.SYNC_OK, false));
		assertEquals(1, revisions(rawId));
	}

	@Test
	public void enoughChangesAskTheUserFirstWhenPromptAtChanges() throws Exception {
		mPhone.startService("SyncManager", "NatifSyncAdapter", "false", "SyncContactObserver", "PromptAtChanges", "true");
		AppConfig.AFTER_N_CHANGES = 2;
		List<Intent> started = mPhone.record(SyncManager.ACTION_SYNC_STARTED);

		addContact("Ann Lee", "0612345678");
		addContact("Bob Ray", "0698765432");
		for (int i = 0; i < 300 && !PreferencesManager.getBoolean(mPhone.context, PreferencesManager.PREFS_NAME, "popupAfterNChanges", false); i++) {
			mPhone.host.pass(100);
		}

		assertTrue(PreferencesManager.getBoolean(mPhone.context, PreferencesManager.PREFS_NAME, "popupAfterNChanges", false));
		assertTrue(started.isEmpty());
	}
}
