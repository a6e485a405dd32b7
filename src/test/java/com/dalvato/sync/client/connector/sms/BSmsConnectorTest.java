package com.dalvato.sync.client.connector.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.dalvato.app.AppConfig;
import com.dalvato.service.event.Event;
import com.dalvato.service.sync.PhoneWithServer;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.SmsTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Wbxml;

@RunWith(RobolectricTestRunner.class)
public class BSmsConnectorTest {

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer().startService();
	}

	@After
	public void tearDown() throws Exception {
		AppConfig.ENABLE_RESTORE_SMS = false;
		mPhone.close();
	}

	private int count(Uri a_Uri) {
		Cursor c = mPhone.context.getContentResolver().query(a_Uri, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void restoreWritesTheServersSmsIntoThePhoneOnlyWhenTheConfigEnablesIt() throws Exception {
		// an SMS backed up earlier, as the server keeps it
		Wbxml.Node sms = new Wbxml.Node("Message").leaf("Folder", "Inbox").leaf("Received", 1000L)
				.leaf("Sender", "0612345678").leaf("NbAttachments", 1);
		Wbxml.Node attachment = sms.add("Attachment").leaf("Name", "body").leaf("MimeType", "text/plain");
		attachment.add("Body").opaque = "See you at noon".getBytes("UTF-8");
		mPhone.server.putItem(PhoneWithServer.LOGIN, "./Sms", BSMSObjectEncoder.CONTENT_TYPE, Wbxml.write(sms, 3, 1, Wbxml.SMS));

		mPhone.sync(64, 204);
		assertEquals(0, count(SmsTools.SMS_URI));
		assertEquals(0, count(Event.CONTENT_URI));

		AppConfig.ENABLE_RESTORE_SMS = true;
		assertTrue(mPhone.sync(64, 204).getBooleanExtra(SyncManager.SYNC_OK, false));
		Cursor c = mPhone.context.getContentResolver().query(SmsTools.SMS_INBOX_URI, SmsTools.PROJECTIONS, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("0612345678", c.getString(SmsTools.PHONE_COLUMN_INDEX));
		assertEquals(1000L, c.getLong(SmsTools.DATE_COLUMN_INDEX));
		assertEquals("See you at noon", c.getString(SmsTools.BODY_COLUMN_INDEX));
		long smsId = c.getLong(SmsTools.ID_COLUMN_INDEX);
		c.close();
		// the journal holds it too, tied to the phone's SMS
		c = mPhone.context.getContentResolver().query(Event.CONTENT_URI, new String[] { "_type", "_exid", "_data" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(101, c.getInt(0));
		assertEquals(smsId, c.getLong(1));
		assertEquals("See you at noon", c.getString(2));
		c.close();
	}
}
