/*
 * Stand-in for the Android system's part in running the app, where Robolectric doesn't do it:
 * the install-time grant of the manifest's permissions, the installed sync adapters (the app's own,
 * from res/xml/sync_contacts.xml), the providers of the phone that the app reads (the stand-ins of
 * this folder), room on its storage, a ready SIM, the activities and services the app starts
 * (Robolectric only records them: here they are created and run, a service once and then fed each
 * start, and results go back to the activity that asked; an intent that no activity answers throws,
 * as on a phone), and time going by for the app's delays and its background threads.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.vallevel.phonebackup.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;
import org.xmlpull.v1.XmlPullParser;

public class AndroidHost {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
	private final Map<Activity, ActivityController<? extends Activity>> mActivities = new LinkedHashMap<Activity, ActivityController<? extends Activity>>();
	private final Set<Activity> mPaused = new HashSet<Activity>();
	private final List<Launch> mLaunches = new ArrayList<Launch>();
	private int mStartId;

	/** An activity the app started, by whom, and the request code it expects the result under. */
	private static final class Launch {
		Activity parent;
		Activity child;
		Intent intent;
		int requestCode = -1;
		boolean done;
	}

	/** Installs the app on this host: permissions, sync adapters, the phone's providers and SIM. */
	public AndroidHost() throws Exception {
		PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(mApp).grantPermissions(info.requestedPermissions);
		// an intent no installed activity answers throws ActivityNotFoundException, as on a phone
		shadowOf(mApp).checkActivities(true);

		XmlResourceParser parser = mApp.getResources().getXml(R.xml.sync_contacts);
		while (parser.next() != XmlPullParser.START_TAG) {
		}
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(
				parser.getAttributeValue(ANDROID_NS, "contentAuthority"), parser.getAttributeValue(ANDROID_NS, "accountType"),
				parser.getAttributeBooleanValue(ANDROID_NS, "userVisible", true),
				parser.getAttributeBooleanValue(ANDROID_NS, "supportsUploading", true)) });

		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(IccProviderStub.class, IccProviderStub.AUTHORITY);
		Robolectric.setupContentProvider(SmsProviderStub.class, SmsProviderStub.AUTHORITIES);
		Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(MediaStoreProviderStub.class, MediaStoreProviderStub.AUTHORITY);

		// the phone's storage: 4 GB, 1 GB of it free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);

		TelephonyManager telephony = (TelephonyManager) mApp.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setSimOperator("20801");
		shadowOf(telephony).setSimCountryIso("fr");
	}

	/** Launches the app as the home screen does: its launcher activity. */
	public Activity launch() {
		return start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
	}

	/** Creates, starts and resumes the activity that answers the intent. */
	public Activity start(Intent a_Intent) {
		ComponentName component = a_Intent.getComponent();
		if (component == null) {
			ResolveInfo info = mApp.getPackageManager().resolveActivity(a_Intent, 0);
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(load(component.getClassName(), Activity.class), a_Intent);
		Activity activity = controller.setup().get();
		mActivities.put(activity, controller);
		return activity;
	}

	/** Runs the services started since the last call: each is created once and gets each start. */
	public void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
			if (info == null)
				continue;
			String name = info.serviceInfo.name;
			ServiceController<? extends Service> service = mServices.get(name);
			if (service == null) {
				service = Robolectric.buildService(load(name, Service.class), intent).create();
				mServices.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++mStartId);
		}
	}

	/** The running service of that class, or null. */
	public Service getService(Class<? extends Service> a_Class) {
		ServiceController<? extends Service> service = mServices.get(a_Class.getName());
		return service == null ? null : service.get();
	}

	/**
	 * Lets a_Millis go by, in steps: the app's background threads run in real time, its main thread
	 * runs what they and the app post, the started services run.
	 */
	public void pass(long a_Millis) throws InterruptedException {
		for (long t = 0; t < a_Millis; t += 50) {
			runStartedServices();
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		runStartedServices();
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
			Launch launch = new Launch();
			launch.parent = front();
			launch.intent = next;
			for (ShadowActivity.IntentForResult r : forResult)
				if (r.intent == next)
					launch.requestCode = r.requestCode;
			if (launch.parent != null && mPaused.add(launch.parent))
				mActivities.get(launch.parent).pause();
			launch.child = start(next);
			mLaunches.add(launch);
		}
		return !started.isEmpty();
	}

	private boolean deliverResults() {
		boolean delivered = false;
		for (Launch launch : mLaunches) {
			if (!launch.done && launch.child.isFinishing() && launch.parent != null) {
				launch.done = true;
				// as on Android, an activity that is finishing gets no result and stays paused
				if (!launch.parent.isFinishing()) {
					if (launch.requestCode >= 0)
						shadowOf(launch.parent).receiveResult(launch.intent, shadowOf(launch.child).getResultCode(),
								shadowOf(launch.child).getResultIntent());
					if (!launch.parent.isFinishing() && front() == launch.parent && mPaused.remove(launch.parent))
						mActivities.get(launch.parent).resume();
					delivered = true;
				}
			}
		}
		return delivered;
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
