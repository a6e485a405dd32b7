package com.dalvato.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.dalvato.app.service.BackupService;
import com.dalvato.app.service.BootObserver;
import com.dalvato.phonebackup.provider.PhoneBackupCoreDatabaseProvider;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingServiceComponent;
import com.dalvato.tools.PreferencesManager;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	private static Map<String, IServiceComponent> components(DeviceService a_Service) {
		Object factory = ReflectionHelpers.getField(a_Service, "_ServiceFactory");
		return ReflectionHelpers.getField(factory, "_ServiceComponents");
	}

	@Test
	public void bootStartsTheServiceOfTheApp() {
		new BootObserver().onReceive(mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BackupService.class.getName(),
				mContext.getPackageManager().resolveService(started, 0).serviceInfo.name);
	}

	@Test
	public void serviceCreatesTheDeclaredComponentsAndPublishesTheirShareObjects() {
		BackupService service = Robolectric.buildService(BackupService.class).create().get();
		Map<String, IServiceComponent> components = components(service);

		assertEquals("NetworkShareObject", components.get("NetworkManager").getShareObject().getName());
		assertEquals("BatteryExShareObject", components.get("BatteryExManager").getShareObject().getName());
		assertEquals("ContactRevisionShareObject", components.get("ContactRevisionManager").getShareObject().getName());
		// autostart components are started at once, the others wait for a start command
		assertTrue(components.get("NetworkManager").isStarted());
		assertTrue(components.get("TrackManager").isStarted());
		assertFalse(components.get("ContactRevisionManager").isStarted());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());

		service.onDestroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
	}

	@Test
	public void providerCreatesTheTablesOfItsComponentsAndAnswersQueries() {
		Robolectric.setupContentProvider(PhoneBackupCoreDatabaseProvider.class, "com.dalvato.phonebackup.provider");
		ContentResolver resolver = mContext.getContentResolver();

		ContentValues values = new ContentValues();
		values.put(ConversationBrowsingColumns.MSISDN, "+33612345678");
		values.put(ConversationBrowsingColumns.BODY, "hello");
		values.put(ConversationBrowsingColumns.IS_DELETED, 0);
		Uri row = resolver.insert(ConversationBrowsingColumns.CONTENT_URI, values);

		Cursor c = resolver.query(row, new String[] { ConversationBrowsingColumns.BODY }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("hello", c.getString(0));
		c.close();
		// the events of one contact make one conversation whatever their numbers
		long[][] events = { { 7, 611111111 }, { 7, 622222222 }, { 0, 633333333 } };
		for (long[] e : events) {
			TEvent event = new TEvent();
			event.Type = 101;
			event.ContactId = e[0];
			event.Msisdn = "0" + e[1];
			event.insertInDatabase(mContext, false);
			assertTrue(event.Id > 0);
		}
		c = resolver.query(Event.CONTENT_FILTER_CONVERSATION_DISTINCT_URI, new String[] { "_msisdn" }, null, null, null);
		assertEquals(2, c.getCount());
		c.close();
		// the component's table version is kept under its entry in the config
		assertEquals(1, PreferencesManager.getInt(mContext, "coredb", ConversationSmsBrowsingServiceComponent.class.getName(), -1));
		// the first path segment selects the component: an unknown one answers nothing
		assertNull(resolver.query(Uri.parse("content://com.dalvato.phonebackup.provider/nosuch/table"), null, null, null, null));
	}

	@Test
	public void startServiceCommandStartsTheNamedComponentOnce() throws Exception {
		BackupService service = Robolectric.buildService(BackupService.class).create().get();
		IServiceComponent revision = components(service).get("ContactRevisionManager");
		final AtomicInteger started = new AtomicInteger();
		mContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				if ("ContactRevisionManager".equals(a_Intent.getStringExtra("serviceName")))
					started.incrementAndGet();
			}
		}, new IntentFilter(DeviceService.ACTION_MANAGER_STARTED));

		DeviceService.startService(mContext, "ContactRevisionManager", null);
		for (int i = 0; i < 500 && (started.get() == 0 || !revision.isStarted()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(revision.isStarted());
		assertEquals(1, started.get());

		// a started component is not started again, an unknown name starts nothing
		DeviceService.startService(mContext, "ContactRevisionManager", null);
		DeviceService.startService(mContext, "NoSuchComponent", null);
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, started.get());
		assertNotNull(components(service).get("ContactRevisionManager"));
	}
}
