package com.dalvato.phonebackup.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.service.BackupService;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import host.AndroidHost;
import server.BackupServer;
import server.FileObject;

/**
 * Photos through the media screens and the sync service against the backup server stand-in: the
 * local selection and its backup, the remote selection and the restore, a photo shared into a
 * backup. Photos are real JPEG files, so the media store's thumbnails decode (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaSyncTest {

	private static final String LOGIN = "alice";

	private static final String PASSWORD = "secret";

	private final Context mContext = RuntimeEnvironment.getApplication();

	private BackupServer mServer;

	private BackupService mService;

	private SyncManager mSyncManager;

	@Before
	public void setUp() throws Exception {
		new AndroidHost();
		ReflectionHelpers.setStaticField(DeviceFactory.class, "_device", null);
		TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		mServer = new BackupServer();
		mServer.start();
		mServer.addUser(LOGIN, PASSWORD);
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		new TVoxSyncAccount(LOGIN, PASSWORD, mServer.getUrl(), mServer.getUrl(), "./Address", false, true, false)
				.create(mContext);
		mService = Robolectric.buildService(BackupService.class).create().get();
		Object factory = ReflectionHelpers.getField(mService, "_ServiceFactory");
		Map<String, IServiceComponent> components = ReflectionHelpers.getField(factory, "_ServiceComponents");
		mSyncManager = (SyncManager) components.get("SyncManager");
	}

	@After
	public void tearDown() {
		mService.onDestroy();
		mServer.stop();
	}

	/** A JPEG taken by the camera: its file in DCIM and its media store row */
	private long addPhoto(String a_Name, int a_Width, int a_Height) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		File file = new File(dir, a_Name);
		BufferedImage image = new BufferedImage(a_Width, a_Height, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, a_Width / 2, a_Height / 2);
		ImageIO.write(image, "jpg", file);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		return ContentUris.parseId(mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
	}

	/** Runs the main thread until the condition holds, the app's threads working meanwhile */
	private static void waitFor(Callable<Boolean> a_Condition) throws Exception {
		for (int i = 0; i < 200 && !a_Condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(a_Condition.call());
	}

	/** The local selection of photos as the database screen opens it for a backup */
	private MediaLocalSelectionActivity openLocalSelection() throws Exception {
		final MediaLocalSelectionActivity activity = Robolectric.buildActivity(MediaLocalSelectionActivity.class,
				new Intent(mContext, MediaLocalSelectionActivity.class).putExtra("mediatype", 1).putExtra("dbid", 4096))
				.setup().get();
		final ListView grid = (ListView) activity.findViewById(R.id.grid);
		waitFor(() -> grid.getChildCount() > 0);
		return activity;
	}

	/** The grid's cell that shows the media of that id */
	private static View cellOf(Activity a_Activity, String a_Id) {
		ListView grid = (ListView) a_Activity.findViewById(R.id.grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				View cell = row.getChildAt(j);
				if (cell.getVisibility() == View.VISIBLE && a_Id.equals(((MediaSelectionActivity.ImageCache) cell.getTag()).MediaId)) {
					return cell;
				}
			}
		}
		throw new AssertionError("no cell for " + a_Id);
	}

	/** Runs a manual sync as the sync screen starts it, and gives the result the service broadcasts */
	private int sync(Intent a_Start) {
		final List<Integer> results = new ArrayList<Integer>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				results.add(a_Intent.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
			}
		};
		mContext.registerReceiver(receiver, new IntentFilter(SyncManager.ACTION_SYNC_TERMINATED));
		mSyncManager.startSync(a_Start.putExtra("synccmd", 1).putExtra("resume", false).putExtra("synctype", 0));
		shadowOf(Looper.getMainLooper()).idle();
		mContext.unregisterReceiver(receiver);
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void photoChosenInTheLocalSelectionIsBackedUpAndShowsItsBackupDate() throws Exception {
		long beach = addPhoto("beach.jpg", 320, 240);
		long forest = addPhoto("forest.jpg", 240, 320);
		MediaLocalSelectionActivity selection = openLocalSelection();
		View beachCell = cellOf(selection, Long.toString(beach));
		assertEquals(View.INVISIBLE, beachCell.findViewById(R.id.sync_date).getVisibility());

		beachCell.performClick();
		selection.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent result = shadowOf(selection).getResultIntent();
		assertArrayEquals(new String[] { Long.toString(beach) }, result.getStringArrayExtra("syncids"));

		assertEquals(0, sync(new Intent(SyncManager.ACTION_START_SYNC).putExtra("databases", new int[] { 4096 })
				.putExtra("syncmodes", new int[] { 202 }).putExtra("photoids", new long[] { beach })
				.putExtra("mediatype", 4)));

		List<BackupServer.Item> items = mServer.getItems(LOGIN, "./Photo");
		assertEquals(1, items.size());
		FileObject photo = FileObject.parse(items.get(0).data);
		assertEquals("beach.jpg", photo.name);
		assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg").toPath()),
				photo.body);

		// the next selection offers the new photos and dates the one backed up
		selection = openLocalSelection();
		assertEquals(selection.getString(R.string.media_selection_button_select_new),
				((TextView) selection.findViewById(R.id.button_left)).getText().toString());
		assertEquals(View.VISIBLE, cellOf(selection, Long.toString(beach)).findViewById(R.id.sync_date).getVisibility());
		assertEquals(View.INVISIBLE, cellOf(selection, Long.toString(forest)).findViewById(R.id.sync_date).getVisibility());
	}
}
