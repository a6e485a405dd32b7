package com.dalvato.service.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.dalvato.service.download.DownloadTables.FileCache;
import com.dalvato.service.sync.PhoneWithServer;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download cache the media screens get their files from, and its daily clean-up. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	private static final byte[] PICTURE = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

	private PhoneWithServer mPhone;

	/** A web server holding one picture; it counts the requests. */
	private HttpServer mWeb;

	private final AtomicInteger mRequests = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer().startService();
		mWeb = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mWeb.createContext("/picture.jpg", exchange -> {
			mRequests.incrementAndGet();
			exchange.sendResponseHeaders(200, PICTURE.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(PICTURE);
			}
		});
		mWeb.start();
	}

	@After
	public void tearDown() throws Exception {
		mWeb.stop(0);
		mPhone.close();
	}

	private Cursor cached(long a_Id) {
		Cursor c = mPhone.context.getContentResolver().query(FileCache.CONTENT_URI, new String[] { FileCache.STATUS, FileCache.DATA },
				FileCache._ID + "=?", new String[] { String.valueOf(a_Id) }, null);
		c.moveToFirst();
		return c;
	}

	@Test
	public void fileIsDownloadedOnceServedFromTheCacheAndCleanedAfterItsAge() throws Exception {
		DownloadManager.DownloadShareObject downloads = (DownloadManager.DownloadShareObject) mPhone.component("DownloadManager").getShareObject();
		String url = "http://" + mWeb.getAddress().getHostString() + ":" + mWeb.getAddress().getPort() + "/picture.jpg";
		List<Intent> downloaded = mPhone.record(DownloadManager.ACTION_FILE_DOWNLOADED);

		DownloadManager.FileInfos file = downloads.getFile(url, "guid-1");
		assertFalse(file.Downloaded);
		assertNotNull(mPhone.waitFor(downloaded, 10000));
		Cursor c = cached(file.TransacId);
		assertEquals(FileCache.STATUS_DOWNLOADED, c.getInt(0));
		assertArrayEquals(PICTURE, c.getBlob(1));
		c.close();

		// asked again: from the cache
		assertTrue(downloads.getFile(url, "guid-1").Downloaded);
		assertEquals(1, mRequests.get());

		// not used for 8 days: the daily clean-up drops it
		ContentValues old = new ContentValues();
		old.put(FileCache.LAST_ACCESS_DATE, System.currentTimeMillis() - 8 * 86400000L);
		mPhone.context.getContentResolver().update(ContentUris.withAppendedId(FileCache.CONTENT_URI, file.TransacId), old, null, null);
		mPhone.fire(mPhone.alarm(DownloadManager.ACTION_CLEAN_CACHE));
		mPhone.host.pass(200);

		c = mPhone.context.getContentResolver().query(FileCache.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
