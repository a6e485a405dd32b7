package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.dalvato.app.service.BackupService;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactAccessTest;
import com.dalvato.phonebackup.provider.PhoneBackupCoreDatabaseProvider;
import com.dalvato.service.event.Event;
import com.dalvato.tools.SmsTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.CallLogProviderStub;
import host.ContactsProviderStub;
import host.SmsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class SyncEventsManagerTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/** The phone's stores and the app's provider, as on a phone. */
	public static void setUpPhone() {
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(SmsProviderStub.class, SmsProviderStub.AUTHORITIES);
		Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(PhoneBackupCoreDatabaseProvider.class, "com.dalvato.phonebackup.provider");
	}

	/** An SMS the phone received. */
	public static void receiveSms(Context a_Context, String a_From, long a_Date, String a_Body) {
		ContentValues sms = new ContentValues();
		sms.put(SmsTools.ADDRESS, a_From);
		sms.put(SmsTools.DATE, a_Date);
		sms.put(SmsTools.BODY, a_Body);
		a_Context.getContentResolver().insert(SmsTools.SMS_INBOX_URI, sms);
	}

	/** The journal rows of a type, with the given columns, once there are a_Count of them. */
	public static Cursor waitForEvents(Context a_Context, int a_Type, int a_Count, String... a_Columns) throws Exception {
		for (int i = 0; ; i++) {
			Cursor c = a_Context.getContentResolver().query(Event.CONTENT_URI, a_Columns, "_type=?",
					new String[] { String.valueOf(a_Type) }, "_begin ASC");
			if (c.getCount() >= a_Count || i == 1500) {
				return c;
			}
			c.close();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Before
	public void setUp() {
		setUpPhone();
	}

	@Test
	public void smsOfTheInboxReachTheJournal() throws Exception {
		receiveSms(mContext, "0612345678", 1000L, "See you at noon");
		receiveSms(mContext, "0698765432", 2000L, "Call me");
		Robolectric.buildService(BackupService.class).create();

		Cursor c = waitForEvents(mContext, 101, 2, "_status", "_msisdn", "_data", "_begin");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0)); // received
		assertEquals("0612345678", c.getString(1));
		assertEquals("See you at noon", c.getString(2));
		assertEquals(1000L, c.getLong(3));
		c.moveToNext();
		assertEquals("Call me", c.getString(2));
		c.close();
	}

	@Test
	public void incomingCallIsJournaledWithItsContact() throws Exception {
		long rawId = ContactAccessTest.addPhoneContact(mContext, null, null, "Ann Lee", "06 12 34 56 78");
		Robolectric.buildService(BackupService.class).create();
		// the journal observes the call log once its first import is done
		for (int i = 0; i < 500 && shadowOf(mContext.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI).isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "0612345678");
		call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		call.put(CallLog.Calls.DURATION, 42);
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);

		Cursor c = waitForEvents(mContext, 100, 1, "_status", "_msisdn", "_lparam", "_rawcontactid", "_contactid");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0)); // incoming
		assertEquals("0612345678", c.getString(1));
		assertEquals(42L, c.getLong(2));
		assertEquals(rawId, c.getLong(3));
		assertEquals(ContactAccessFactory.create(mContext).getContactHandleWithPhoneNumber("0612345678").ContactId, c.getLong(4));
		c.close();
	}
}
