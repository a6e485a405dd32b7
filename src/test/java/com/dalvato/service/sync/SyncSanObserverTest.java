package com.dalvato.service.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncSanObserverTest {

	private PhoneWithServer mPhone;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer().startService();
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
	}

	/** A server alerted sync notification (SAN 1.2) asking for one sync of one database. */
	private static byte[] san(int a_SanSyncType, String a_ServerUri) throws Exception {
		ByteArrayOutputStream notification = new ByteArrayOutputStream();
		String serverId = "PhoneBackup";
		notification.write(new byte[] { 0x03, 0x18, 0, 0, 0 }); // version 1.2, background, server initiated
		notification.write(new byte[] { 0x00, 0x2A }); // session id
		notification.write(serverId.length());
		notification.write(serverId.getBytes("US-ASCII"));
		notification.write(1 << 4); // one sync
		notification.write(a_SanSyncType << 4);
		notification.write(new byte[] { 0, 0, 0 }); // content type
		notification.write(a_ServerUri.length());
		notification.write(a_ServerUri.getBytes("US-ASCII"));
		ByteArrayOutputStream san = new ByteArrayOutputStream();
		san.write(MessageDigest.getInstance("MD5").digest(notification.toByteArray()));
		san.write(notification.toByteArray());
		return san.toByteArray();
	}

	private static Intent wapPush(byte[] a_Data) {
		return new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
				.setType("application/vnd.syncml.ds.notification").putExtra("data", a_Data);
	}

	@Test
	public void wapPushAlertStartsASyncOfTheDatabaseItNames() throws Exception {
		List<Intent> terminated = mPhone.record(SyncManager.ACTION_SYNC_TERMINATED);

		// the system, which holds BROADCAST_WAP_PUSH, hands the WAP push to the app; 7 asks for a
		// one-way sync from the client
		mPhone.context.sendBroadcast(wapPush(san(7, "./Sms")), "android.permission.BROADCAST_WAP_PUSH");

		Intent result = mPhone.waitFor(terminated, 60000);
		assertArrayEquals(new int[] { 64 }, result.getIntArrayExtra(SyncManager.SYNC_DBS));
		assertArrayEquals(new int[] { 202 }, result.getIntArrayExtra(SyncManager.SYNC_MODES));
		assertEquals(3, result.getIntExtra(SyncManager.SYNC_TYPE, -1)); // server alert
		assertTrue(result.getBooleanExtra(SyncManager.SYNC_OK, false));
	}

	@Test
	public void wapPushFromAnAppWithoutThePermissionStartsNoSync() throws Exception {
		List<Intent> started = mPhone.record(SyncManager.ACTION_SYNC_STARTED);

		mPhone.context.sendBroadcast(wapPush(san(7, "./Sms")));

		assertNull(mPhone.waitFor(started, 2000));
	}
}
