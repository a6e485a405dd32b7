package com.dalvato.service.sync.conversationsmsbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.dalvato.service.sync.PhoneWithServer;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns;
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

	@Test
	public void deletedConversationIsDeletedOnTheServer() throws Exception {
		// the SMS of two conversations are backed up
		mPhone.receiveSms("0612345678", 1000L, "See you at noon");
		mPhone.receiveSms("0698765432", 2000L, "Call me");
		mPhone.receiveSms("0612345678", 3000L, "I'm late");
		mPhone.startService();
		mPhone.waitForEvents(101, 3).close();
		assertTrue(mPhone.sync(64, 202).getBooleanExtra(SyncManager.SYNC_OK, false));

		// the first page of the conversations kept on the server is browsed
		Intent browse = new Intent(SyncManager.ACTION_START_SYNC).putExtra("synccmd", 1)
				.putExtra("databases", new int[] { 65536 }).putExtra("syncmodes", new int[] { 205 })
				.putExtra(SyncManager.SYNC_SERVICE_PAGE, 0)
				.putExtra(SyncManager.SYNC_SERVICE_NB_ITEM_PER_PAGE, ConversationSmsBrowsingServiceComponent.getNbItemPerPage());
		assertTrue(mPhone.sync(browse).getBooleanExtra(SyncManager.SYNC_OK, false));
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
}
