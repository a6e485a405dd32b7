package com.dalvato.phonebackup.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.vallevel.phonebackup.R;
import com.dalvato.phonebackup.DbSelectionActivity;
import com.dalvato.phonebackup.SyncActivity;
import com.dalvato.service.sync.PhoneWithServer;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.PreferencesManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowVideoView;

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

	private static final String LOGIN = PhoneWithServer.LOGIN;

	private PhoneWithServer mPhone;

	private SyncManager mSyncManager;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneWithServer().startService();
		mSyncManager = (SyncManager) mPhone.component("SyncManager");
	}

	@After
	public void tearDown() throws Exception {
		mPhone.close();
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
		return ContentUris.parseId(mPhone.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
	}

	/** Runs the main thread and its clock until the condition holds, the app's threads working meanwhile */
	private static void waitFor(Callable<Boolean> a_Condition) throws Exception {
		for (int i = 0; i < 400 && !a_Condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(a_Condition.call());
	}

	/** The local selection of photos (1) or videos (2) as the database screen opens it for a backup */
	private MediaLocalSelectionActivity openLocalSelection(int a_MediaType) throws Exception {
		final MediaLocalSelectionActivity activity = Robolectric.buildActivity(MediaLocalSelectionActivity.class,
				new Intent(mPhone.context, MediaLocalSelectionActivity.class).putExtra("mediatype", a_MediaType)
						.putExtra("dbid", a_MediaType == 1 ? 4096 : 8192)).setup().get();
		final ListView grid = (ListView) activity.findViewById(R.id.grid);
		waitFor(() -> grid.getChildCount() > 0);
		return activity;
	}

	/** The grid's cell that shows the media of that id, or null */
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
		return null;
	}

	/** The thumbnail the cell of that media shows, or null */
	private static Bitmap thumbnailOf(Activity a_Activity, String a_Id) {
		View cell = cellOf(a_Activity, a_Id);
		Drawable drawable = cell == null ? null : ((ImageView) cell.findViewById(R.id.photo)).getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/** Runs a manual sync as the sync screen starts it, and gives the result the service broadcasts */
	private int sync(Intent a_Start) {
		List<Intent> results = mPhone.record(SyncManager.ACTION_SYNC_TERMINATED);
		mSyncManager.startSync(a_Start.putExtra("synccmd", 1).putExtra("resume", false).putExtra("synctype", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		return results.get(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1);
	}

	@Test
	public void photoChosenInTheLocalSelectionIsBackedUpThenDatedAndLeftOutOfTheNewOnes() throws Exception {
		long beach = addPhoto("beach.jpg", 320, 240);
		long forest = addPhoto("forest.jpg", 240, 320);
		MediaLocalSelectionActivity selection = openLocalSelection(1);
		View beachCell = cellOf(selection, Long.toString(beach));
		assertTrue(thumbnailOf(selection, Long.toString(beach)) != null);
		assertEquals(View.INVISIBLE, beachCell.findViewById(R.id.sync_date).getVisibility());

		beachCell.performClick();
		selection.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent result = shadowOf(selection).getResultIntent();
		assertArrayEquals(new String[] { Long.toString(beach) }, result.getStringArrayExtra("syncids"));

		assertEquals(0, sync(new Intent(SyncManager.ACTION_START_SYNC).putExtra("databases", new int[] { 4096 })
				.putExtra("syncmodes", new int[] { 202 }).putExtra("photoids", new long[] { beach })
				.putExtra("mediatype", 4)));

		List<BackupServer.Item> items = mPhone.server.getItems(LOGIN, "./Photo");
		assertEquals(1, items.size());
		FileObject photo = FileObject.parse(items.get(0).data);
		assertEquals("beach.jpg", photo.name);
		assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg").toPath()),
				photo.body);

		// the next selection offers the new photos and dates the one backed up
		selection = openLocalSelection(1);
		assertEquals(selection.getString(R.string.media_selection_button_select_new),
				((TextView) selection.findViewById(R.id.button_left)).getText().toString());
		assertEquals(View.VISIBLE, cellOf(selection, Long.toString(beach)).findViewById(R.id.sync_date).getVisibility());
		assertEquals(View.INVISIBLE, cellOf(selection, Long.toString(forest)).findViewById(R.id.sync_date).getVisibility());
		selection.findViewById(R.id.button_left).performClick();
		selection.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertArrayEquals(new String[] { Long.toString(forest) }, shadowOf(selection).getResultIntent().getStringArrayExtra("syncids"));
	}

	@Test
	public void photoAboveTheMaximumSizeIsLeftOutOfTheLocalSelection() throws Exception {
		long small = addPhoto("small.jpg", 64, 48);
		long large = addPhoto("large.jpg", 1280, 960);
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		PreferencesManager.setLong(mPhone.context, PreferencesManager.PREFS_NAME, "maxphotosize",
				(new File(dcim, "small.jpg").length() + new File(dcim, "large.jpg").length()) / 2);

		MediaLocalSelectionActivity selection = openLocalSelection(1);
		assertNotNull(cellOf(selection, Long.toString(small)));
		assertNull(cellOf(selection, Long.toString(large)));
	}

	@Test
	public void musicSelectedWholeIsStillBackedUpAfterTheScreenTurns() throws Exception {
		ActivityController<DbSelectionActivity> screen = Robolectric.buildActivity(DbSelectionActivity.class,
				new Intent(mPhone.context, DbSelectionActivity.class).putExtra(DbSelectionActivity.INTENT_SELECT_DB_IDS, new int[] { 2, 524288 })
						.putExtra(DbSelectionActivity.INTENT_SELECT_SYNC_MODES, new int[] { 202, 202 })
						.putExtra(DbSelectionActivity.INTENT_SELECT_DB_SELECTED, new int[] { 1, 0 })).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.database_selection_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("mediatype", 4).putExtra("selectall", 1));

		screen.recreate();
		screen.get().findViewById(R.id.button_positive).performClick();
		Intent result = shadowOf(screen.get()).getResultIntent();
		assertArrayEquals(new int[] { 2, 524288 }, result.getIntArrayExtra(DbSelectionActivity.INTENT_SELECT_DB_IDS));
		assertTrue(result.getBooleanExtra(DbSelectionActivity.INTENT_EXCLUDE_MUSIC_FILE, false));
	}

	/** A photo as the server holds it from an earlier backup */
	private String putServerPhoto(String a_Name, int a_Width, int a_Height) throws Exception {
		BufferedImage image = new BufferedImage(a_Width, a_Height, BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		FileObject file = new FileObject();
		file.name = a_Name;
		file.modified = FileObject.utc(System.currentTimeMillis());
		file.body = jpeg.toByteArray();
		return mPhone.server.putItem(LOGIN, "./Photo", FileObject.CONTENT_TYPE, file.encode());
	}

	@Test
	public void remoteSelectionListsTheServersPhotosWithTheirThumbnails() throws Exception {
		String beach = putServerPhoto("beach.jpg", 320, 240);
		String forest = putServerPhoto("forest.jpg", 240, 320);

		final MediaRemoteSelectionActivity selection = Robolectric.buildActivity(MediaRemoteSelectionActivity.class,
				new Intent(mPhone.context, MediaRemoteSelectionActivity.class).putExtra("mediatype", 1).putExtra("dbid", 16384))
				.setup().get();
		final ListView grid = (ListView) selection.findViewById(R.id.grid);
		// the thumbnails come through the download cache once the list is in
		waitFor(() -> {
			return thumbnailOf(selection, beach) != null && thumbnailOf(selection, forest) != null;
		});

		assertEquals(1, grid.getAdapter().getCount());
		Bitmap thumbnail = thumbnailOf(selection, beach);
		int size = (int) selection.getResources().getDimension(R.dimen.thumbnail_size);
		// scaled by the server to fit the thumbnail size the screen asked for
		assertEquals(size, thumbnail.getWidth());
		assertEquals(size * 240 / 320, thumbnail.getHeight());
		assertEquals(View.GONE, cellOf(selection, beach).findViewById(R.id.icon).getVisibility());
		assertEquals(String.format(selection.getString(R.string.media_remote_selection_title), 2, selection.getString(R.string.photos)),
				((TextView) selection.findViewById(R.id.title)).getText().toString());
		assertTrue(selection.findViewById(R.id.button_left).isEnabled());

		// the photo chosen goes back to the database screen by its server id
		cellOf(selection, forest).performClick();
		selection.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertArrayEquals(new String[] { forest }, shadowOf(selection).getResultIntent().getStringArrayExtra("syncids"));
	}

	@Test
	public void restoringAPhotoWritesItsFileAndItsMediaStoreRow() throws Exception {
		putServerPhoto("beach.jpg", 320, 240);
		String forest = putServerPhoto("forest.jpg", 240, 320);
		int bytes = FileObject.parse(mPhone.server.getItem(LOGIN, "./Photo", forest).data).body.length;

		assertEquals(0, sync(new Intent(SyncManager.ACTION_START_SYNC).putExtra("databases", new int[] { 4096 })
				.putExtra("syncmodes", new int[] { 204 }).putExtra("photoguids", new String[] { forest })
				.putExtra("excludephotoguids", false).putExtra("mediatype", 4)));

		Cursor photos = mPhone.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA },
				null, null, null);
		assertEquals(1, photos.getCount());
		photos.moveToFirst();
		assertEquals("forest.jpg", photos.getString(0));
		assertEquals(bytes, photos.getLong(1));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photos.getString(2), bounds);
		photos.close();
		assertEquals(240, bounds.outWidth);
		assertEquals(320, bounds.outHeight);
	}

	@Test
	public void photoSharedFromTheGalleryIsBackedUp() throws Exception {
		long beach = addPhoto("beach.jpg", 320, 240);
		addPhoto("forest.jpg", 240, 320);

		final List<Intent> terminated = mPhone.record(SyncManager.ACTION_SYNC_TERMINATED);

		Robolectric.buildActivity(SyncActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, beach)))
				.setup();
		waitFor(() -> !terminated.isEmpty());

		assertArrayEquals(new int[] { 4096 }, terminated.get(0).getIntArrayExtra(SyncManager.SYNC_DBS));
		assertEquals(0, terminated.get(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertEquals(1, mPhone.server.getItems(LOGIN, "./Photo").size());
		assertEquals("beach.jpg", FileObject.parse(mPhone.server.getItems(LOGIN, "./Photo").get(0).data).name);
	}

	@Test
	public void videoPreviewFromTheLocalSelectionPlaysTheVideoFile() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/party.mp4");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DATA, file.getPath());
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		long party = ContentUris.parseId(mPhone.context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));
		MediaLocalSelectionActivity selection = openLocalSelection(2);

		// a long press on the video opens its menu, where the user picks the preview
		selection.onCreateContextMenu(new ContextMenuBuilder(selection), cellOf(selection, Long.toString(party)), null);
		selection.onContextItemSelected(new RoboMenuItem(MediaLocalSelectionActivity.MENU_PREVIEW));

		Intent preview = shadowOf(selection).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), preview.getComponent().getClassName());
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, preview).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_preview));
		assertEquals(file.getPath(), video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}
}
