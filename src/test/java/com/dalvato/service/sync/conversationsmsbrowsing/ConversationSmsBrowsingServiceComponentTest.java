package com.dalvato.service.sync.conversationsmsbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.dalvato.service.sync.PhoneWithServer;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.SmsBrowsingColumns;
import com.dalvato.sync.client.connector.sms.BSMSObjectParser;
import com.dalvato.sync.client.connector.sms.TSMS;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackupServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationSmsBrowsingServiceComponentTest {

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer();
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	/** The SMS of two conversations are backed up, then the first page of a browsing database is browsed. */
	private void backUpAndBrowse(int a_Db, String a_ConversationIds) throws Exception {
		if (a_ConversationIds == null) {
			mPhone.receiveSms("0612345678", 1000L, "See you at noon");
			mPhone.receiveSms("0698765432", 2000L, "Call me");
			mPhone.receiveSms("0612345678", 3000L, "I'm late");
			mPhone.startService();
			mPhone.waitForEvents(101, 3).close();
			assertTrue(mPhone.sync(64, 202).getBooleanExtra(SyncManager.SYNC_OK, false));
		}
		Intent browse = PhoneWithServer.startSync(a_Db, 205)
				.putExtra(SyncManager.SYNC_SERVICE_PAGE, 0).putExtra(SyncManager.SYNC_SERVICE_FOLDER_NAME, a_ConversationIds)
				.putExtra(SyncManager.SYNC_SERVICE_NB_ITEM_PER_PAGE, ConversationSmsBrowsingServiceComponent.getNbItemPerPage());
		assertTrue(mPhone.sync(browse).getBooleanExtra(SyncManager.SYNC_OK, false));
	}

	@Test
	public void deletedConversationIsDeletedOnTheServer() throws Exception {
		backUpAndBrowse(65536, null);
		Cursor c = mPhone.context.getContentResolver().query(ConversationBrowsingColumns.CONTENT_URI,
				new String[] { ConversationBrowsingColumns._ID, ConversationBrowsingColumns.MSISDN, ConversationBrowsingColumns.ITEM_COUNT },
				null, null, ConversationBrowsingColumns.DEFAULT_SORT_ORDER);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("0612345678", c.getString(1));
		assertEquals(2, c.getInt(2));
		long row = c.getLong(0);
		c.close();

		// the user deletes that conversation: marked in the cache, then the delete sync is asked for
		ContentValues deleted = new ContentValues();
		deleted.put(ConversationBrowsingColumns.IS_DELETED, 1);
		mPhone.context.getContentResolver().update(ConversationBrowsingColumns.CONTENT_URI, deleted,
				ConversationBrowsingColumns._ID + "=?", new String[] { Long.toString(row) });
		Intent result = mPhone.sync(new Intent(ConversationSmsBrowsingServiceComponent.ACTION_SYNC_DELETED_CONVERSATIONS));

		assertTrue(result.getBooleanExtra(SyncManager.SYNC_OK, false));
		List<BackupServer.Item> stored = mPhone.server.getItems(PhoneWithServer.LOGIN, "./Sms");
		assertEquals(1, stored.size());
		TSMS left = new TSMS();
		new BSMSObjectParser(left).parse(stored.get(0).data);
		assertEquals("0698765432", left.mSender);
		// and the cache no longer holds it
		mPhone.host.pass(100);
		c = mPhone.context.getContentResolver().query(ConversationBrowsingColumns.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void smsOfAConversationAreBrowsedAndADeletedOneIsDeletedOnTheServer() throws Exception {
		backUpAndBrowse(65536, null);
		Cursor c = mPhone.context.getContentResolver().query(ConversationBrowsingColumns.CONTENT_URI,
				new String[] { ConversationBrowsingColumns.SERVER_ID }, ConversationBrowsingColumns.MSISDN + "='0612345678'", null, null);
		c.moveToFirst();
		String conversation = c.getString(0);
		c.close();

		// the SMS of that conversation are browsed into the SMS cache, newest first, with their server ids
		backUpAndBrowse(131072, conversation);
		List<BackupServer.Item> stored = mPhone.server.getItems(PhoneWithServer.LOGIN, "./Sms");
		c = mPhone.context.getContentResolver().query(SmsBrowsingColumns.CONTENT_URI,
				new String[] { SmsBrowsingColumns._ID, SmsBrowsingColumns.SERVER_ID, SmsBrowsingColumns.BODY }, null, null, SmsBrowsingColumns.DEFAULT_SORT_ORDER);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("I'm late", c.getString(2));
		assertEquals(stored.get(2).id, c.getString(1));
		c.moveToNext();
		assertEquals(stored.get(0).id, c.getString(1));
		long row = c.getLong(0);
		c.close();

		// the user deletes the first SMS: marked in the cache, then the delete sync is asked for
		ContentValues deleted = new ContentValues();
		deleted.put(SmsBrowsingColumns.IS_DELETED, 1);
		mPhone.context.getContentResolver().update(SmsBrowsingColumns.CONTENT_URI, deleted, SmsBrowsingColumns._ID + "=?", new String[] { Long.toString(row) });
		assertTrue(mPhone.sync(new Intent(ConversationSmsBrowsingServiceComponent.ACTION_SYNC_DELETED_SMS)).getBooleanExtra(SyncManager.SYNC_OK, false));
		assertEquals(null, mPhone.server.getItem(PhoneWithServer.LOGIN, "./Sms", stored.get(0).id));
		assertEquals(2, mPhone.server.getItems(PhoneWithServer.LOGIN, "./Sms").size());
		mPhone.host.pass(100);
		c = mPhone.context.getContentResolver().query(SmsBrowsingColumns.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}
}
