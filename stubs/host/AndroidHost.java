/*
 * Stand-in for the Android system's part in running the app, where Robolectric doesn't do it:
 * the install-time grant of the manifest's permissions, the installed sync adapters (the app's own,
 * from res/xml/sync_contacts.xml), the providers of the phone that the app reads (the stand-ins of
 * this folder), room on its storage, the phone's IMEI and a ready SIM, the activities and services
 * the app starts (Robolectric only records them: here they are created and run, a service once and
 * then fed each start; a result goes to the activity that asked for it, once that one is back in
 * front; finishActivity(requestCode) closes what the caller started under that code; an intent with
 * FLAG_ACTIVITY_CLEAR_TOP closes the screens above an open one of its activity, which a single-top
 * intent reaches through onNewIntent; a finished activity is destroyed; an intent that no activity
 * answers throws, as on a phone, and the browser answers web addresses by printing them), Android's
 * sync manager (the syncs requested for an account run through the sync adapter its service binds,
 * and a change of the phone's contacts that no sync adapter made requests an upload sync of the
 * accounts synced automatically), the account settings' "Add account", the phone's settings moved
 * to Settings.Global read through Settings.Secure, and time going by for the app's delays and its
 * background threads while the main thread runs what is due.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityTaskManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.IActivityClientController;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.vallevel.phonebackup.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;
import org.xmlpull.v1.XmlPullParser;

public class AndroidHost {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	/** The phone's IMEI and its SIM's serial number. */
	public static final String IMEI = "356938035643809";
	public static final String SIM_SERIAL = "89330123456789012345";
	/** Android waits this long after a change of the phone's data before its upload sync. */
	private static final long LOCAL_SYNC_DELAY = 30000;
	private static final ComponentName BROWSER = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
	private final Map<Activity, ActivityController<? extends Activity>> mActivities = new LinkedHashMap<Activity, ActivityController<? extends Activity>>();
	private final Set<Activity> mPaused = new HashSet<Activity>();
	private final List<Launch> mLaunches = new ArrayList<Launch>();
	/** Who started each intent the app started: an activity, or another context. */
	private final Map<Intent, Context> mCallers = Collections.synchronizedMap(new IdentityHashMap<Intent, Context>());
	/** The finishActivity calls not yet carried out: the caller's token and the request code. */
	private final List<Object[]> mFinishRequests = Collections.synchronizedList(new ArrayList<Object[]>());
	private final Set<String> mMovedToGlobal = new HashSet<String>();
	private final SyncAdapterType mSyncAdapter;
	private final Map<Account, Long> mUploads = new HashMap<Account, Long>();
	private int mNotified;
	private volatile boolean mSyncing;
	private int mStartId;

	/** An activity the app started, the activity that started it, if any, and the request code it expects the result under. */
	private static final class Launch {
		Activity caller;
		Activity child;
		Intent intent;
		int requestCode = -1;
	}

	/** Installs the app on this host: permissions, sync adapters, the phone's providers and SIM. */
	public AndroidHost() throws Exception {
		PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(mApp).grantPermissions(info.requestedPermissions);
		// the system holds the permissions of its calls to the app
		shadowOf(mApp).grantPermissions(Process.myPid(), Process.SYSTEM_UID, Manifest.permission.ACCOUNT_MANAGER);
		// an intent no installed activity answers throws ActivityNotFoundException, as on a phone
		shadowOf(mApp).checkActivities(true);

		XmlResourceParser parser = mApp.getResources().getXml(R.xml.sync_contacts);
		while (parser.next() != XmlPullParser.START_TAG) {
		}
		mSyncAdapter = new SyncAdapterType(
				parser.getAttributeValue(ANDROID_NS, "contentAuthority"), parser.getAttributeValue(ANDROID_NS, "accountType"),
				parser.getAttributeBooleanValue(ANDROID_NS, "userVisible", true),
				parser.getAttributeBooleanValue(ANDROID_NS, "supportsUploading", true));
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { mSyncAdapter });
		ContentResolver.setMasterSyncAutomatically(true);

		// the browser answers web addresses
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addCategory(Intent.CATEGORY_BROWSABLE);
		web.addDataScheme("http");
		web.addDataScheme("https");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(BROWSER);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(BROWSER, web);

		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(IccProviderStub.class, IccProviderStub.AUTHORITY);
		Robolectric.setupContentProvider(SmsProviderStub.class, SmsProviderStub.AUTHORITIES);
		Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(MediaStoreProviderStub.class, MediaStoreProviderStub.AUTHORITY);

		// the phone's storage: 4 GB, 1 GB of it free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);

		TelephonyManager telephony = mApp.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setDeviceId(IMEI);
		shadowOf(telephony).setSimSerialNumber(SIM_SERIAL);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setSimOperator("20801");
		shadowOf(telephony).setSimCountryIso("fr");

		// who starts each activity, and the activities closed by the request code they were started under
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
			@Override
			public Instrumentation.ActivityResult onStartActivity(Context a_Who, Intent a_Intent, Bundle a_Options) {
				mCallers.put(a_Intent, a_Who);
				return null;
			}
		});
		final IActivityClientController system = ActivityTaskManager.getService().getActivityClientController();
		ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
				IActivityClientController.class.getClassLoader(), new Class<?>[] { IActivityClientController.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object a_Proxy, Method a_Method, Object[] a_Args) throws Throwable {
						if (a_Method.getName().equals("finishSubActivity"))
							mFinishRequests.add(new Object[] { a_Args[0], a_Args[2] });
						try {
							return a_Method.invoke(system, a_Args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				}));
		// the phone's settings moved to Settings.Global read the same through Settings.Secure
		Settings.Secure.getMovedToGlobalSettings(mMovedToGlobal);
		for (String name : mMovedToGlobal)
			readMovedSetting(name);
		mApp.getContentResolver().registerContentObserver(Settings.Global.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean a_SelfChange, Uri a_Uri) {
				if (mMovedToGlobal.contains(a_Uri.getLastPathSegment()))
					readMovedSetting(a_Uri.getLastPathSegment());
			}
		});
	}

	/** Launches the app as the home screen does: its launcher activity. */
	public Activity launch() {
		return start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
	}

	/** Creates, starts and resumes the activity that answers the intent. */
	public Activity start(Intent a_Intent) {
		ComponentName component = component(a_Intent);
		// Robolectric writes the component into the intent it is given: the app's own stays as sent
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(load(component.getClassName(), Activity.class), new Intent(a_Intent));
		Activity activity = controller.setup().get();
		mActivities.put(activity, controller);
		return activity;
	}

	private ComponentName component(Intent a_Intent) {
		if (a_Intent.getComponent() != null)
			return a_Intent.getComponent();
		ResolveInfo info = mApp.getPackageManager().resolveActivity(a_Intent, 0);
		return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/** Runs the services started since the last call: each is created once and gets each start. */
	public void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			ServiceController<? extends Service> service = service(intent);
			if (service != null)
				service.withIntent(intent).startCommand(0, ++mStartId);
		}
	}

	/**
	 * The running service that answers the intent (its component, else the one the manifest
	 * declares for it), created when none runs; null when no service answers.
	 */
	private ServiceController<? extends Service> service(Intent a_Intent) {
		String name;
		if (a_Intent.getComponent() != null) {
			name = a_Intent.getComponent().getClassName();
		} else {
			ResolveInfo info = mApp.getPackageManager().resolveService(a_Intent, 0);
			if (info == null)
				return null;
			name = info.serviceInfo.name;
		}
		Class<? extends Service> type = load(name, Service.class);
		for (ServiceController<? extends Service> running : mServices.values())
			if (type.isInstance(running.get()))
				return running;
		ServiceController<? extends Service> service = Robolectric.buildService(type, a_Intent).create();
		mServices.put(name, service);
		return service;
	}

	/** The running service of that class, or null. */
	public Service getService(Class<? extends Service> a_Class) {
		for (ServiceController<? extends Service> service : mServices.values())
			if (a_Class.isInstance(service.get()))
				return service.get();
		return null;
	}

	/** Binds the app's service for an action, as Android does for a sync adapter or an account authenticator. */
	public IBinder bind(String a_Action) {
		Intent intent = new Intent(a_Action).setPackage(mApp.getPackageName());
		ServiceController<? extends Service> service = service(intent);
		return service == null ? null : service.get().onBind(intent);
	}

	/**
	 * Android's sync manager: an upload sync is requested for the accounts synced automatically once
	 * the phone's contacts changed, other than by a sync adapter, a while ago; then the sync
	 * requested for an account of the app's sync adapter, if any, runs through that adapter, one at
	 * a time.
	 */
	private void runRequestedSyncs() {
		List<ShadowContentResolver.NotifiedUri> notified = shadowOf(mApp.getContentResolver()).getNotifiedUris();
		for (; mNotified < notified.size(); mNotified++) {
			ShadowContentResolver.NotifiedUri change = notified.get(mNotified);
			if (change.syncToNetwork && mSyncAdapter.authority.equals(change.uri.getAuthority()) && mSyncAdapter.supportsUploading())
				for (Account account : AccountManager.get(mApp).getAccountsByType(mSyncAdapter.accountType))
					if (!mUploads.containsKey(account))
						mUploads.put(account, SystemClock.uptimeMillis() + LOCAL_SYNC_DELAY);
		}
		for (Account account : new ArrayList<Account>(mUploads.keySet())) {
			if (mUploads.get(account) <= SystemClock.uptimeMillis()) {
				mUploads.remove(account);
				if (ContentResolver.getMasterSyncAutomatically() && ContentResolver.getSyncAutomatically(account, mSyncAdapter.authority)) {
					Bundle upload = new Bundle();
					upload.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
					ContentResolver.requestSync(account, mSyncAdapter.authority, upload);
				}
			}
		}
		if (mSyncing)
			return;
		for (Account account : AccountManager.get(mApp).getAccountsByType(mSyncAdapter.accountType)) {
			ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, mSyncAdapter.authority);
			if (status == null || status.syncRequests == 0 || ContentResolver.getIsSyncable(account, mSyncAdapter.authority) <= 0)
				continue;
			status.syncRequests = 0;
			mSyncing = true;
			// the call comes from the system
			ShadowBinder.setCallingUid(Process.SYSTEM_UID);
			try {
				ISyncAdapter.Stub.asInterface(bind("android.content.SyncAdapter")).startSync(new ISyncContext.Stub() {
					@Override
					public void sendHeartbeat() {
					}

					@Override
					public void onFinished(SyncResult a_Result) {
						mSyncing = false;
					}
				}, mSyncAdapter.authority, account, status.syncExtras);
			} catch (RemoteException e) {
				throw new IllegalStateException(e);
			} finally {
				ShadowBinder.setCallingUid(Process.myUid());
			}
			return;
		}
	}

	/**
	 * Lets a_Millis go by: the app's background threads run in real time, and the main thread runs
	 * each message they and the app post as soon as it is due, as a phone's does; the started
	 * services run.
	 */
	public void pass(long a_Millis) throws InterruptedException {
		long start = System.nanoTime();
		long t = 0;
		do {
			long now = Math.min(a_Millis, (System.nanoTime() - start) / 1000000);
			if (now > t) {
				runStartedServices();
				runRequestedSyncs();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - t));
				t = now;
			} else {
				shadowOf(Looper.getMainLooper()).idle();
				LockSupport.parkNanos(200000);
			}
		} while (t < a_Millis);
		runStartedServices();
		runRequestedSyncs();
	}

	/** As on Android since 4.2, a Settings.Secure read of a setting moved to Settings.Global answers its Global value. */
	private void readMovedSetting(String a_Name) {
		ContentResolver resolver = mApp.getContentResolver();
		Settings.Secure.putString(resolver, a_Name, Settings.Global.getString(resolver, a_Name));
	}

	/**
	 * "Add account" of Android's account settings for that account type: the system binds the app's
	 * authenticator, asks it for a new account and opens the screen it answers.
	 */
	public void addAccount(String a_AccountType) throws RemoteException {
		final Bundle[] answer = new Bundle[1];
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		try {
			IAccountAuthenticator.Stub.asInterface(bind(AccountManager.ACTION_AUTHENTICATOR_INTENT)).addAccount(new IAccountAuthenticatorResponse.Stub() {
				@Override
				public void onResult(Bundle a_Result) {
					answer[0] = a_Result;
				}

				@Override
				public void onRequestContinued() {
				}

				@Override
				public void onError(int a_Code, String a_Message) {
				}
			}, a_AccountType, null, null, new Bundle());
		} finally {
			ShadowBinder.setCallingUid(Process.myUid());
		}
		Intent screen = answer[0] == null ? null : (Intent) answer[0].getParcelable(AccountManager.KEY_INTENT);
		if (screen != null)
			mApp.startActivity(new Intent(screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Lets time go by, opens each activity the app starts and hands each finished activity's result
	 * to the one that asked for it, until the app waits (nothing new for a_QuietMillis) or
	 * a_MaxMillis went by. Returns the front activity, or null when the app closed.
	 */
	public Activity follow(long a_QuietMillis, long a_MaxMillis) throws InterruptedException {
		long quiet = 0;
		for (long t = 0; t < a_MaxMillis && quiet < a_QuietMillis; t += 100, quiet += 100) {
			pass(100);
			if (openStarted() | deliverResults())
				quiet = 0;
		}
		return front();
	}

	/**
	 * As follow, until the front activity is an a_Screen and nothing is left to open or hand back:
	 * returns it, or null after a_MaxMillis.
	 */
	public <T extends Activity> T follow(Class<T> a_Screen, long a_MaxMillis) throws InterruptedException {
		long t = 0;
		boolean busy;
		do {
			pass(100);
			busy = openStarted() | deliverResults();
			t += 100;
		} while (t < a_MaxMillis && (busy || !a_Screen.isInstance(front())));
		return a_Screen.isInstance(front()) ? a_Screen.cast(front()) : null;
	}

	private boolean openStarted() {
		List<Intent> started = new ArrayList<Intent>();
		List<ShadowActivity.IntentForResult> forResult = new ArrayList<ShadowActivity.IntentForResult>();
		Intent intent;
		ShadowActivity.IntentForResult request;
		// the host keeps the latest first: the app's order is the reverse
		while ((intent = shadowOf(mApp).getNextStartedActivity()) != null)
			started.add(0, intent);
		while ((request = shadowOf(mApp).getNextStartedActivityForResult()) != null)
			forResult.add(request);
		for (Intent next : started) {
			Context who = mCallers.remove(next);
			if (BROWSER.equals(component(next))) {
				System.out.println("Browser: " + next.getDataString());
				continue;
			}
			if (clearTop(next))
				continue;
			Launch launch = new Launch();
			launch.caller = who instanceof Activity ? (Activity) who : null;
			launch.intent = next;
			for (ShadowActivity.IntentForResult r : forResult)
				if (r.intent == next)
					launch.requestCode = r.requestCode;
			Activity front = front();
			if (front != null && mPaused.add(front))
				mActivities.get(front).pause();
			launch.child = start(next);
			mLaunches.add(launch);
		}
		return !started.isEmpty();
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP, when an activity of the intent is open: the screens above it close,
	 * then a single-top one gets the intent through onNewIntent (true), another closes too (false:
	 * a new one is made).
	 */
	private boolean clearTop(Intent a_Intent) {
		if ((a_Intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0)
			return false;
		String name = component(a_Intent).getClassName();
		Activity open = null;
		for (Activity activity : mActivities.keySet())
			if (!activity.isFinishing() && activity.getClass().getName().equals(name))
				open = activity;
		if (open == null)
			return false;
		boolean above = false;
		for (Activity activity : mActivities.keySet()) {
			if (above && !activity.isFinishing())
				activity.finish();
			above |= activity == open;
		}
		if ((a_Intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
			open.finish();
			return false;
		}
		if (mPaused.add(open))
			mActivities.get(open).pause();
		mActivities.get(open).newIntent(a_Intent);
		return true;
	}

	/**
	 * Carries out the finishActivity calls, hands each finished activity's result to its caller once
	 * that one is in front, resumes the front activity and destroys the finished ones.
	 */
	private boolean deliverResults() {
		boolean changed = false;
		// as on Android, finishActivity closes what the caller started under that request code, with RESULT_CANCELED
		while (!mFinishRequests.isEmpty()) {
			Object[] finish = mFinishRequests.remove(0);
			for (Launch launch : mLaunches)
				if (launch.caller != null && launch.caller.getActivityToken() == finish[0] && launch.requestCode == (Integer) finish[1]
						&& !launch.child.isFinishing()) {
					launch.child.setResult(Activity.RESULT_CANCELED);
					launch.child.finish();
				}
		}
		Activity front = front();
		for (Iterator<Launch> i = mLaunches.iterator(); i.hasNext();) {
			Launch launch = i.next();
			if (!launch.child.isFinishing())
				continue;
			// a result waits until its caller is back in front; an activity that finishes, or none, gets none
			if (launch.caller == null || launch.requestCode < 0 || launch.caller.isFinishing()) {
				i.remove();
				changed = true;
			} else if (launch.caller == front && mPaused.contains(front)) {
				shadowOf(front).receiveResult(launch.intent, shadowOf(launch.child).getResultCode(), shadowOf(launch.child).getResultIntent());
				i.remove();
				changed = true;
			}
		}
		if (front != null && !front.isFinishing() && mPaused.remove(front)) {
			mActivities.get(front).resume();
			changed = true;
		}
		// then, as on Android, each finished activity is destroyed
		for (Iterator<Map.Entry<Activity, ActivityController<? extends Activity>>> i = mActivities.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Activity, ActivityController<? extends Activity>> activity = i.next();
			if (activity.getKey().isFinishing()) {
				if (!mPaused.remove(activity.getKey()))
					activity.getValue().pause();
				activity.getValue().stop().destroy();
				i.remove();
			}
		}
		return changed;
	}

	/** The last opened activity that is not finishing, or null. */
	public Activity front() {
		Activity front = null;
		for (Activity activity : mActivities.keySet())
			if (!activity.isFinishing())
				front = activity;
		return front;
	}

	/** Stops the services the host runs. */
	public void shutdown() {
		for (ServiceController<? extends Service> service : mServices.values())
			service.destroy();
		mServices.clear();
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> load(String a_Name, Class<T> a_Type) {
		try {
			return (Class<? extends T>) Class.forName(a_Name).asSubclass(a_Type);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(a_Name + " is not in the build", e);
		}
	}
}
