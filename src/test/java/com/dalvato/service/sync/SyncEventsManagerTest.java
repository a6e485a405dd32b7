package com.dalvato.service.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;

import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactAccessTest;
import com.dalvato.service.event.BFeedObjectParser;
import com.dalvato.service.event.TEvent;
import com.dalvato.sync.client.connector.sms.BSMSObjectParser;
import com.dalvato.sync.client.connector.sms.TSMS;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.SmsTools;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackupServer;

@RunWith(RobolectricTestRunner.class)
public class SyncEventsManagerTest {

	private PhoneWithServer mPhone;
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer();
		mContext = mPhone.context;
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	/** A call with 0612345678 that the phone's call log records */
	private void addCall(int a_Type, long a_Duration, long a_Date) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "0612345678");
		call.put(CallLog.Calls.TYPE, a_Type);
		call.put(CallLog.Calls.DURATION, a_Duration);
		call.put(CallLog.Calls.DATE, a_Date);
		mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
	}

	@Test
	public void smsOfTheInboxReachTheJournalAndAreBackedUp() throws Exception {
		mPhone.receiveSms("0612345678", 1000L, "See you at noon");
		mPhone.receiveSms("0698765432", 2000L, "Call me");
		mPhone.startService();

		Cursor c = mPhone.waitForEvents(101, 2, "_status", "_msisdn", "_data", "_begin");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0)); // received
		assertEquals("0612345678", c.getString(1));
		assertEquals("See you at noon", c.getString(2));
		assertEquals(1000L, c.getLong(3));
		c.close();

		Intent result = mPhone.sync(64, 202);
		assertTrue(result.getBooleanExtra(SyncManager.SYNC_OK, false));
		List<BackupServer.Item> stored = mPhone.server.getItems(PhoneWithServer.LOGIN, "./Sms");
		assertEquals(2, stored.size());
		TSMS first = new TSMS();
		new BSMSObjectParser(first).parse(stored.get(0).data);
		assertEquals("0612345678", first.mSender);
		assertEquals(1000L, first.mReceived);
		assertEquals("Inbox", first.mFolder);
		assertEquals("See you at noon", first.getSmsText());
	}

	@Test
	public void smsArrivingIsBackedUpWhenTheBackupIsDoneAtChanges() throws Exception {
		PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 5);
		mPhone.startService();
		mPhone.waitForJournal();
		List<Intent> terminated = mPhone.record(SyncManager.ACTION_SYNC_TERMINATED);

		mPhone.receiveSms("0612345678", System.currentTimeMillis(), "On my way");

		Intent result = mPhone.waitFor(terminated, 30000);
		assertArrayEquals(new int[] { 64 }, result.getIntArrayExtra(SyncManager.SYNC_DBS));
		assertTrue(result.getBooleanExtra(SyncManager.SYNC_OK, false));
		List<BackupServer.Item> stored = mPhone.server.getItems(PhoneWithServer.LOGIN, "./Sms");
		assertEquals(1, stored.size());
		TSMS sms = new TSMS();
		new BSMSObjectParser(sms).parse(stored.get(0).data);
		assertEquals("On my way", sms.getSmsText());
	}

	@Test
	public void incomingCallIsJournaledWithItsContactAndBackedUpAsFeed() throws Exception {
		long rawId = ContactAccessTest.addPhoneContact(mContext, null, null, "Ann Lee", "06 12 34 56 78");
		mPhone.startService();
		// the journal observes the call log once its first import is done
		mPhone.waitForJournal();

		addCall(CallLog.Calls.INCOMING_TYPE, 42, System.currentTimeMillis());

		Cursor c = mPhone.waitForEvents(100, 1, "_status", "_msisdn", "_lparam", "_rawcontactid", "_contactid");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0)); // incoming
		assertEquals("0612345678", c.getString(1));
		assertEquals(42L, c.getLong(2));
		assertEquals(rawId, c.getLong(3));
		assertEquals(ContactAccessFactory.create(mContext).getContactHandleWithPhoneNumber("0612345678").ContactId, c.getLong(4));
		c.close();

		// the calls of the journal go to the server as the feed
		assertTrue(mPhone.sync(1024, 202).getBooleanExtra(SyncManager.SYNC_OK, false));
		List<BackupServer.Item> stored = mPhone.server.getItems(PhoneWithServer.LOGIN, "./Feeds");
		assertEquals(1, stored.size());
		TEvent feed = new TEvent();
		new BFeedObjectParser(feed).parse(stored.get(0).data);
		assertEquals(100, feed.Type);
		assertEquals("0612345678", feed.Msisdn);
		assertEquals(42L, feed.LParam);
	}

	@Test
	public void callAndSentSmsDatedBeforeARefreshThatFoundNothingAreJournaled() throws Exception {
		// a call in progress and an SMS waiting in the outbox while the journal's first import finds nothing
		long started = System.currentTimeMillis() - 60000;
		mPhone.startService();
		mPhone.waitForJournal();

		// both are written later with their earlier dates: the call once it ends, the SMS once it is sent
		addCall(CallLog.Calls.OUTGOING_TYPE, 60, started);
		ContentValues sms = new ContentValues();
		sms.put(SmsTools.ADDRESS, "0698765432");
		sms.put(SmsTools.DATE, started);
		sms.put(SmsTools.BODY, "Sent at last");
		mContext.getContentResolver().insert(SmsTools.SMS_SENT_URI, sms);

		Cursor calls = mPhone.waitForEvents(100, 1, "_begin");
		assertEquals(1, calls.getCount());
		calls.close();
		Cursor sent = mPhone.waitForEvents(101, 1, "_status", "_data");
		assertEquals(1, sent.getCount());
		sent.moveToFirst();
		assertEquals(2, sent.getInt(0)); // sent
		assertEquals("Sent at last", sent.getString(1));
		sent.close();
	}
}
