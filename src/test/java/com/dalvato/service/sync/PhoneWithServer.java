package com.dalvato.service.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.dalvato.app.service.BackupService;
import com.dalvato.phonebackup.provider.PhoneBackupCoreDatabaseProvider;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.event.Event;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.SmsTools;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import host.AndroidHost;
import server.BackupServer;

/**
 * The app on a phone (the host and its providers) whose user has an account on the backup server
 * stand-in: the terms accepted, the service running its components, the account pointed at the server.
 */
public final class PhoneWithServer {

	public static final String LOGIN = "ann";
	public static final String PASSWORD = "secret";
	public final Context context = RuntimeEnvironment.getApplication();
	public final AndroidHost host;
	public final BackupServer server = new BackupServer();
	BackupService service;

	public PhoneWithServer() throws Exception {
		endJournalThreads();
		host = new AndroidHost();
		// the device is made once per process
		ReflectionHelpers.setStaticField(DeviceFactory.class, "_device", null);
		Robolectric.setupContentProvider(PhoneBackupCoreDatabaseProvider.class, "com.dalvato.phonebackup.provider");
		server.start();
		server.addUser(LOGIN, PASSWORD);
		PreferencesManager.setBoolean(context, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		PreferencesManager.setBoolean(context, PreferencesManager.PREFS_NAME, "termsValidation", true);
	}

	/** Starts the service as the system does; the account it creates is pointed at the server. */
	public PhoneWithServer startService() {
		return startService(BackupService.class);
	}

	/**
	 * Starts the service with parameters of its components set as another product's
	 * servicefactory.xml sets them: component, key, value, and so on.
	 */
	public PhoneWithServer startService(String... a_ComponentKeyValues) {
		ConfiguredService.sParameters = a_ComponentKeyValues;
		return startService(ConfiguredService.class);
	}

	/** The app's service, some parameters set otherwise. */
	public static class ConfiguredService extends BackupService {
		static String[] sParameters;

		@Override
		public List<ServiceParserConfig.TServiceComponentClass> loadConfig() {
			List<ServiceParserConfig.TServiceComponentClass> config = super.loadConfig();
			for (ServiceParserConfig.TServiceComponentClass component : config) {
				for (int i = 0; i < sParameters.length; i += 3) {
					if (component._name.equals(sParameters[i])) {
						ReflectionHelpers.<Map<String, String>>getField(component._parameters, "mValues").put(sParameters[i + 1], sParameters[i + 2]);
					}
				}
			}
			return config;
		}
	}

	private PhoneWithServer startService(Class<? extends BackupService> a_Service) {
		context.startService(new Intent(context, a_Service));
		host.runStartedServices();
		service = (BackupService) host.getService(a_Service);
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

	public IServiceComponent component(String a_Name) {
		Object factory = ReflectionHelpers.getField(service, "_ServiceFactory");
		Map<String, IServiceComponent> components = ReflectionHelpers.getField(factory, "_ServiceComponents");
		return components.get(a_Name);
	}

	/** Records the broadcasts of an action from now on. */
	public List<Intent> record(String a_Action) {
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
	public Intent waitFor(List<Intent> a_Received, long a_MaxMillis) throws InterruptedException {
		for (long t = 0; t < a_MaxMillis && a_Received.isEmpty(); t += 100) {
			host.pass(100);
		}
		return a_Received.isEmpty() ? null : a_Received.get(0);
	}

	/** The alarm the app set for a broadcast of that action, or null. */
	public ShadowAlarmManager.ScheduledAlarm alarm(String a_Action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (a_Action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** The notification the app shows under that id, or null. */
	public Notification notification(int a_Id) {
		return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(a_Id);
	}

	/** The activity the notification opens, as the system resolves its intent. */
	public Intent opens(Notification a_Notification) {
		Intent intent = shadowOf(a_Notification.contentIntent).getSavedIntent();
		if (intent.getComponent() == null) {
			intent = new Intent(intent).setClassName(context,
					context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		}
		return intent;
	}

	/** Time goes by until the alarm's time, and the host fires it. */
	public void fire(ShadowAlarmManager.ScheduledAlarm a_Alarm) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, a_Alarm.triggerAtTime - System.currentTimeMillis())));
		shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(a_Alarm);
	}

	/** The request for a sync of one database, as the app's screens and components send it. */
	public static Intent startSync(int a_Db, int a_Mode) {
		return new Intent(SyncManager.ACTION_START_SYNC).putExtra("synccmd", 1)
				.putExtra("databases", new int[] { a_Db }).putExtra("syncmodes", new int[] { a_Mode });
	}

	/** The sync the app runs when it is asked for one, as its screens and components ask. */
	public Intent sync(int a_Db, int a_Mode) throws InterruptedException {
		return sync(startSync(a_Db, a_Mode));
	}

	/** Sends a start-sync request and gives the result the service broadcasts. */
	public Intent sync(Intent a_StartSync) throws InterruptedException {
		List<Intent> terminated = record(SyncManager.ACTION_SYNC_TERMINATED);
		context.sendBroadcast(a_StartSync);
		return waitFor(terminated, 60000);
	}

	/** An SMS the phone received, in its inbox. */
	public void receiveSms(String a_From, long a_Date, String a_Body) {
		ContentValues sms = new ContentValues();
		sms.put(SmsTools.ADDRESS, a_From);
		sms.put(SmsTools.DATE, a_Date);
		sms.put(SmsTools.BODY, a_Body);
		context.getContentResolver().insert(SmsTools.SMS_INBOX_URI, sms);
	}

	/** The system hands an SMS the phone received to the app (the broadcast with its PDU). */
	public void deliverSms(String a_From, String a_Body) throws Exception {
		context.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu(a_From, a_Body) }), "android.permission.BROADCAST_SMS");
	}

	/** The PDU of an SMS as the network delivers it (SMS-DELIVER, UCS-2 text). */
	private static byte[] pdu(String a_From, String a_Body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // the SMSC's address is left out
		pdu.write(0x04); // SMS-DELIVER, no more messages
		pdu.write(a_From.length());
		pdu.write(0x81); // national number
		for (int i = 0; i < a_From.length(); i += 2) {
			int high = i + 1 < a_From.length() ? a_From.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | (a_From.charAt(i) - '0'));
		}
		pdu.write(0); // protocol id
		pdu.write(0x08); // UCS-2
		pdu.write(new byte[] { 0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00 }); // time stamp
		byte[] text = a_Body.getBytes("UTF-16BE");
		pdu.write(text.length);
		pdu.write(text);
		return pdu.toByteArray();
	}

	/** The journal rows of a type, with the given columns, once there are a_Count of them. */
	public Cursor waitForEvents(int a_Type, int a_Count, String... a_Columns) throws InterruptedException {
		for (int i = 0; ; i++) {
			Cursor c = context.getContentResolver().query(Event.CONTENT_URI, a_Columns, "_type=?",
					new String[] { String.valueOf(a_Type) }, "_begin ASC");
			if (c.getCount() >= a_Count || i == 150) {
				return c;
			}
			c.close();
			host.pass(100);
		}
	}

	public void close() throws InterruptedException {
		endJournalThreads();
		host.shutdown();
		server.stop();
	}

	/** Waits for the journal's first import, which the service starts on its own thread. */
	public void waitForJournal() throws InterruptedException {
		joinJournalThreads(false);
	}

	/**
	 * The journal's background imports of an earlier phone end first: the stores they read are
	 * this test's once the host is set up again. A pending refresh is woken up.
	 */
	private static void endJournalThreads() throws InterruptedException {
		joinJournalThreads(true);
	}

	private static void joinJournalThreads(boolean a_Interrupt) throws InterruptedException {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith("com.dalvato.service.event.")) {
					if (a_Interrupt) {
						thread.getKey().interrupt();
					}
					thread.getKey().join(10000);
					break;
				}
			}
		}
	}
}
