package com.dalvato.service.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.dalvato.app.service.BackupService;
import com.dalvato.phonebackup.provider.PhoneBackupCoreDatabaseProvider;
import com.dalvato.service.IServiceComponent;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.AndroidHost;
import server.BackupServer;

/**
 * The app on a phone (the host and its providers) whose user has an account on the backup server
 * stand-in: the terms accepted, the service running its components, the account pointed at the server.
 */
final class PhoneWithServer {

	static final String LOGIN = "ann";
	static final String PASSWORD = "secret";

	final Context context = RuntimeEnvironment.getApplication();
	final AndroidHost host;
	final BackupServer server = new BackupServer();
	BackupService service;

	PhoneWithServer() throws Exception {
		host = new AndroidHost();
		// the phone's IMEI, the device id the app syncs under; the device is made once per process
		ReflectionHelpers.setStaticField(DeviceFactory.class, "_device", null);
		shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		Robolectric.setupContentProvider(PhoneBackupCoreDatabaseProvider.class, "com.dalvato.phonebackup.provider");
		server.start();
		server.addUser(LOGIN, PASSWORD);
		PreferencesManager.setBoolean(context, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		PreferencesManager.setBoolean(context, PreferencesManager.PREFS_NAME, "termsValidation", true);
	}

	/** Starts the service as the system does; the account it creates is pointed at the server. */
	PhoneWithServer startService() {
		service = Robolectric.buildService(BackupService.class).create().get();
		String url = server.getUrl();
		PreferencesManager.setString(context, PreferencesManager.PREFS_NAME, "syncserverurl", url);
		PreferencesManager.setString(context, PreferencesManager.PREFS_NAME, "syncserverurlwifi", url);
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(context, 0);
		account.Username = LOGIN;
		account.Password = PASSWORD;
		account.SyncServerUrl = url;
		account.SyncServerUrlWifi = url;
		account.save(context);
		return this;
	}

	IServiceComponent component(String a_Name) {
		Object factory = ReflectionHelpers.getField(service, "_ServiceFactory");
		Map<String, IServiceComponent> components = ReflectionHelpers.getField(factory, "_ServiceComponents");
		return components.get(a_Name);
	}

	/** Records the broadcasts of an action from now on. */
	List<Intent> record(String a_Action) {
		final List<Intent> received = new ArrayList<Intent>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				received.add(a_Intent);
			}
		}, new IntentFilter(a_Action));
		return received;
	}

	/** Lets time go by until a broadcast was recorded, at most a_MaxMillis. */
	Intent waitFor(List<Intent> a_Received, long a_MaxMillis) throws InterruptedException {
		for (long t = 0; t < a_MaxMillis && a_Received.isEmpty(); t += 100) {
			host.pass(100);
		}
		return a_Received.isEmpty() ? null : a_Received.get(0);
	}

	/** The sync the app runs when it is asked for one, as its screens and components ask. */
	Intent sync(int a_Db, int a_Mode) throws InterruptedException {
		List<Intent> terminated = record(SyncManager.ACTION_SYNC_TERMINATED);
		context.sendBroadcast(new Intent(SyncManager.ACTION_START_SYNC).putExtra("synccmd", 1)
				.putExtra("databases", new int[] { a_Db }).putExtra("syncmodes", new int[] { a_Mode }));
		return waitFor(terminated, 60000);
	}

	void close() {
		if (service != null) {
			service.onDestroy();
		}
		host.shutdown();
		server.stop();
	}
}
