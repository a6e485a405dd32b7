/*
 * Shows the databases handed in by the caller and lets the user toggle the ordinary ones, or open
 * a media browser for the photo, video and music ones. It then returns the chosen database ids and
 * sync modes as the activity result. onCreate checks three parallel intent arrays, derives a media
 * type for each row and seeds the checked set from a stored bitmask or from the caller's flags.
 * DbPickerInf exposes that shared state to the list adapter. Media picks come back through
 * onActivityResult into per-type fields that survive recreation through the saved-instance bundle.
 * setResultsAndExit merges checked rows with media rows that have items picked; if a sync is
 * already running, the user is asked first.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.media.MediaLocalSelectionActivity;
import com.dalvato.phonebackup.media.MediaRemoteSelectionActivity;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class DbSelectionActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = "DbSelectionActivity - ";

	/**
	 * Bundle keys, one per field below. onSaveInstanceState and onRestoreInstanceState must use
	 * the same key for each field, or the value is lost on recreation.
	 */
	private static final String STATE_OUT_CHECKED_INDEXES = "mCheckedList";
	private static final String STATE_OUT_PHOTO_IDS = "mPhotoIds";
	private static final String STATE_OUT_VIDEO_IDS = "mVideoIds";
	private static final String STATE_OUT_SELECT_ALL_PHOTOS = "mSelectAllPhotos";
	private static final String STATE_OUT_SELECT_ALL_VIDEOS = "mSelectAllVideos";
	private static final String STATE_OUT_TOTAL_ITEM_COUNT_PHOTO = "mTotalItemCountPhoto";
	private static final String STATE_OUT_RECEIVED_ITEM_COUNT_PHOTO = "mReceivedItemCountPhoto";
	private static final String STATE_OUT_START_SYNC_POS_PHOTO = "mStartSyncPosPhoto";
	private static final String STATE_OUT_ITEM_LIMIT_PHOTO = "mItemLimitPhoto";
	private static final String STATE_OUT_TOTAL_ITEM_COUNT_VIDEO = "mTotalItemCountVideo";
	private static final String STATE_OUT_RECEIVED_ITEM_COUNT_VIDEO = "mReceivedItemCountVideo";
	private static final String STATE_OUT_START_SYNC_POS_VIDEO = "mStartSyncPosVideo";
	private static final String STATE_OUT_ITEM_LIMIT_VIDEO = "mItemLimitVideo";
	private static final String STATE_OUT_MUSIC_IDS = "mMusicIds";
	private static final String STATE_OUT_SELECT_ALL_MUSIC_FILE = "mSelectAllMusicFile";
	private static final String STATE_OUT_TOTAL_ITEM_COUNT_MUSIC_FILE = "mTotalItemCountMusicFile";
	private static final String STATE_OUT_RECEIVED_ITEM_COUNT_MUSIC_FILE = "mReceivedItemCountMusicFile";
	private static final String STATE_OUT_START_SYNC_POS_MUSIC_FILE = "mStartSyncPosMusicFile";
	private static final String STATE_OUT_ITEM_LIMIT_MUSIC_FILE = "mItemLimitMusicFile";

	/**
	 * Extra names shared with the caller. onCreate reads the ids, modes and selected-flag arrays;
	 * setResultsAndExit writes ids, modes, media id arrays and exclude flags.
	 */
	public static final String INTENT_SELECT_PHOTO_IDS = "photoids";
	public static final String INTENT_SELECT_MUSIC_FILE_IDS = "musicids";
	public static final String INTENT_SELECT_VIDEO_IDS = "videoids";
	public static final String INTENT_SELECT_SYNC_MODES = "syncModes";
	public static final String INTENT_SELECT_DB_SELECTED = "databasesSelected";
	public static final String INTENT_SELECT_DB_IDS = "databasesIds";
	public static final String INTENT_SELECT_SYNC_TYPE = "syncType";
	public static final String INTENT_EXCLUDE_PHOTOS = "excludephotos";
	public static final String INTENT_EXCLUDE_MUSIC_FILE = "excludemusic";
	public static final String INTENT_EXCLUDE_VIDEOS = "excludevideos";

	/**
	 * Request codes that onActivityResult dispatches on.
	 */
	public static final int REQUEST_CODE_BROWSE_MEDIA = 1;
	public static final int REQUEST_CODE_ACTIVATE_WIFI = 2;
	public static final int REQUEST_CODE_WIFI_SETTINGS = 3;
	public static final int REQUEST_CODE_NEW_SYNC = 4;

	/**
	 * Values of the sync-type extra. Each type uses its own preferences key, so the three flows
	 * remember separate selections. Any type other than backup browses media through the remote
	 * selection activity.
	 */
	public static final int TYPE_BACKUP_OR_SYNC = 0;
	public static final int TYPE_RESTORE = 1;
	public static final int TYPE_AUTOSYNC = 2;

	private ListView mListView;
	private Button mSaveButton;
	private Drawable mSelectedIcon;
	private Drawable mUnselectedIcon;
	/**
	 * mDbIds, mSyncModes and mMediaTypes are parallel arrays indexed by list position.
	 * mCheckedList holds positions, not database ids.
	 */
	private int[] mDbIds;
	private int[] mSyncModes;
	private List<Integer> mCheckedList;
	/**
	 * Preferences key chosen from mSyncType; the last saved selection mask is stored under it.
	 */
	private String mPrefsKey;
	private int mSyncType;
	private int[] mMediaTypes;
	/**
	 * For each media type the browser's state is kept: the chosen ids, a select-all value and four
	 * paging counters. A positive select-all value is used as the item count in place of the ids.
	 * The counters are only passed back to the browser on the next visit.
	 */
	private String[] mPhotoIds;
	private int mSelectAllPhotos;
	private int mTotalItemCountPhoto;
	private int mReceivedItemCountPhoto;
	private int mStartSyncPosPhoto;
	private int mItemLimitPhoto;
	private String[] mMusicFileIds;
	private int mSelectAllMusicFile;
	private int mTotalItemCountMusicFile;
	private int mReceivedItemCountMusicFile;
	private int mStartSyncPosMusicFile;
	private int mItemLimitMusicFile;
	private String[] mVideoIds;
	private int mSelectAllVideos;
	private int mTotalItemCountVideo;
	private int mReceivedItemCountVideo;
	private int mStartSyncPosVideo;
	private int mItemLimitVideo;
	/**
	 * Last Wi-Fi state seen by refreshList, so the list is redrawn only when it changes.
	 */
	private boolean mWifiEnabled;
	/**
	 * Both receivers are created lazily on first registration and then reused.
	 */
	private NetworkReceiver mNetworkReceiver;
	private SyncReceiver mSyncReceiver;

	@Override
	public void onCreate(Bundle a_SavedInstanceState) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onCreate");
		}

		super.onCreate(a_SavedInstanceState);

		// A missing extra falls back to the backup flow.
		mSyncType = getIntent().getIntExtra(INTENT_SELECT_SYNC_TYPE, TYPE_BACKUP_OR_SYNC);

		switch (mSyncType) {
		case TYPE_BACKUP_OR_SYNC: {
			mPrefsKey = "dbsselection";
			break;
		}

		case TYPE_RESTORE: {
			mPrefsKey = "dbsselectionrestore";
			break;
		}
		case TYPE_AUTOSYNC: {
			mPrefsKey = "dbsselectionautosync";
			break;
		}
		}

		// -1 means no mask was ever saved for this flow. Otherwise the value is the OR of the
		// database ids that setResultsAndExit stored.
		int previouslySelectedDatabases = PreferencesManager.getInt(this, PreferencesManager.PREFS_NAME,
				mPrefsKey, -1);
		mCheckedList = new ArrayList<Integer>();

		mDbIds = getIntent().getIntArrayExtra(INTENT_SELECT_DB_IDS);
		mSyncModes = getIntent().getIntArrayExtra(INTENT_SELECT_SYNC_MODES);
		int[] selectedDatabasesNew = getIntent().getIntArrayExtra(INTENT_SELECT_DB_SELECTED);

		// All three arrays must be present and of equal length, with at least two databases.
		// Otherwise the activity ends cancelled before any layout is set.
		if ((mDbIds == null) || (mDbIds.length == 0) || (mDbIds.length == 1) || (mSyncModes == null)
				|| (mSyncModes.length != mDbIds.length) || (selectedDatabasesNew == null)
				|| (selectedDatabasesNew.length != mDbIds.length)) {
			setResult(RESULT_CANCELED);
			finish();

			return;
		}
		mMediaTypes = new int[mDbIds.length];
		// Media types: 1 = photo, 2 = video, 4 = music, 0 = not a media database
		for (int i = 0; i < mMediaTypes.length; i++) {
			// These three ids are the photo, music and video databases, as their labels in
			// getUserReadableDataBaseName show. Every other id gets media type 0.
			if (mDbIds[i] == 4096) {
				mMediaTypes[i] = 1;
			} else if (mDbIds[i] == 524288) {
				mMediaTypes[i] = 4;
			} else if (mDbIds[i] == 8192) {
				mMediaTypes[i] = 2;
			} else {
				mMediaTypes[i] = 0;
			}
		}

		String[] dbNames = new String[mDbIds.length];
		for (int i = 0; i < mDbIds.length; i++) {
			int dbId = this.mDbIds[i];
			dbNames[i] = getUserReadableDataBaseName(dbId);
			// Without a stored mask, the caller's flags decide (1 means checked). With one, a row
			// is checked when all its id bits are set. For example, a stored 66 checks ids 2 and
			// 64, since 66 & 2 == 2 and 66 & 64 == 64, but not 32.
			if (((previouslySelectedDatabases == -1) && (selectedDatabasesNew[i] == 1))
					|| ((previouslySelectedDatabases != -1) && ((previouslySelectedDatabases & dbId) == dbId))) {
				mCheckedList.add(i);
			}
		}

		// Android requires requestWindowFeature to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_db_activity);

		// The backup flow keeps the header and title texts from the layout.
		switch (mSyncType) {
		case TYPE_RESTORE: {
			((TextView) findViewById(R.id.screen_header)).setText(R.string.database_selection_restore_header);
			((TextView) findViewById(R.id.title)).setText(R.string.database_selection_restore_list_title);
			break;
		}
		case TYPE_AUTOSYNC: {
			((TextView) findViewById(R.id.screen_header)).setText(R.string.database_selection_autosync_header);
			((TextView) findViewById(R.id.title)).setText(R.string.database_selection_autosync_list_title);
			break;
		}
		}

		mSaveButton = (Button) findViewById(R.id.button_positive);
		mSaveButton.setText(R.string.button_ok);
		// Save starts disabled when no row is checked; a media pick can enable it later.
		mSaveButton.setEnabled(!mCheckedList.isEmpty());
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View a_View) {
				onClickSave();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.button_negative);
		cancelButton.setText(R.string.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View a_View) {
				onClickCancel();
			}
		});

		mListView = (ListView) findViewById(R.id.database_selection_list);
		// These icons go to the adapter and are also swapped directly on a row's image in
		// onItemClick.
		mSelectedIcon = getResources().getDrawable(R.drawable.toggle_on_normal);
		mUnselectedIcon = getResources().getDrawable(R.drawable.toggle_off_normal);
		// The adapter reads checked state and counts through DbPickerInf, which looks at the live
		// fields, so changes only need notifyDataSetChanged.
		DbArrayAdapter adapter = new DbArrayAdapter(this, R.layout.select_db_list_item, R.id.database_name, dbNames,
				new DbPickerInf(), mSelectedIcon, mUnselectedIcon, mSyncType);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(adapter);

		// The browsing table is emptied only on a fresh start, on a worker thread off the UI
		// thread. A recreated activity keeps its rows.
		if (a_SavedInstanceState == null) {
			// First activity creation: clear the previous media browsing selection
			new Thread() {
				@Override
				public void run() {
					DbSelectionActivity.this.getContentResolver().delete(MediaTables.Browsing.CONTENT_URI, null, null);
				}
			}.start();
		}
	}

	/**
	 * Registered in onResume and unregistered in onPause, and only while
	 * ENABLE_BUTTON_WIFI_SETTINGS is on.
	 */
	private void registerNetworkObserver() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "registerNetworkObserver");
		}
		if (mNetworkReceiver == null) {
			mNetworkReceiver = new NetworkReceiver();
		}
		if (mNetworkReceiver != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			this.registerReceiver(mNetworkReceiver, intentFilter);
		}
	}

	private void unregisterNetworkObserver() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "unregisterNetworkObserver");
		}
		if (mNetworkReceiver != null) {
			this.unregisterReceiver(mNetworkReceiver);
		}
	}

	/**
	 * Registered once the user agrees to stop a running sync. Only the terminated action triggers
	 * anything in SyncReceiver.
	 */
	private void registerSyncStateObserver() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "registerSyncStateObserver");
		}
		if (mSyncReceiver == null) {
			mSyncReceiver = new SyncReceiver();
		}
		if (mSyncReceiver != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.dalvato.sync.client.phonebackup.syncstate");
			intentFilter.addAction("com.dalvato.sync.client.phonebackup.syncterminated");
			Utils.registerReceiverNotExported(this, mSyncReceiver, intentFilter);
		}
	}

	private void unregisterSyncStateObserver() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "unregisterSyncStateObserver");
		}
		if (mSyncReceiver != null) {
			this.unregisterReceiver(mSyncReceiver);
		}
	}

	@Override
	protected void onResume() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onResume");
		}
		super.onResume();
		// refreshList also runs here to pick up Wi-Fi changes made while the activity was paused.
		if (AppConfig.ENABLE_BUTTON_WIFI_SETTINGS) {
			registerNetworkObserver();
			refreshList();
		}
	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onPause");
		}
		if (AppConfig.ENABLE_BUTTON_WIFI_SETTINGS) {
			unregisterNetworkObserver();
		}
		super.onPause();
	}

	/**
	 * The adapter is refreshed only when the Wi-Fi state differs from the last one seen.
	 * mWifiEnabled starts false, so the first call redraws only if Wi-Fi is on.
	 */
	private void refreshList() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "refreshList");
		}
		boolean wasWifiEnabled = mWifiEnabled;

		mWifiEnabled = PhoneStateManager.isWifiNetWork(getBaseContext());

		if ((wasWifiEnabled != mWifiEnabled) && (mListView != null)) {
			DbArrayAdapter adapter = (DbArrayAdapter) mListView.getAdapter();
			if (adapter != null) {
				adapter.refreshWifiStatus(getBaseContext());
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Checked positions are saved as an int array. Null media id arrays are saved as null and come
	 * back null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle a_Bundle) {
		super.onSaveInstanceState(a_Bundle);
		a_Bundle.putIntArray(STATE_OUT_CHECKED_INDEXES, getCheckedDbIndexes());
		a_Bundle.putStringArray(STATE_OUT_PHOTO_IDS, mPhotoIds);
		a_Bundle.putStringArray(STATE_OUT_VIDEO_IDS, mVideoIds);
		a_Bundle.putInt(STATE_OUT_SELECT_ALL_PHOTOS, mSelectAllPhotos);
		a_Bundle.putInt(STATE_OUT_SELECT_ALL_VIDEOS, mSelectAllVideos);
		a_Bundle.putInt(STATE_OUT_TOTAL_ITEM_COUNT_PHOTO, mTotalItemCountPhoto);
		a_Bundle.putInt(STATE_OUT_RECEIVED_ITEM_COUNT_PHOTO, mReceivedItemCountPhoto);
		a_Bundle.putInt(STATE_OUT_START_SYNC_POS_PHOTO, mStartSyncPosPhoto);
		a_Bundle.putInt(STATE_OUT_ITEM_LIMIT_PHOTO, mItemLimitPhoto);
		a_Bundle.putInt(STATE_OUT_TOTAL_ITEM_COUNT_VIDEO, mTotalItemCountVideo);
		a_Bundle.putInt(STATE_OUT_RECEIVED_ITEM_COUNT_VIDEO, mReceivedItemCountVideo);
		a_Bundle.putInt(STATE_OUT_START_SYNC_POS_VIDEO, mStartSyncPosVideo);
		a_Bundle.putInt(STATE_OUT_ITEM_LIMIT_VIDEO, mItemLimitVideo);
		a_Bundle.putStringArray(STATE_OUT_MUSIC_IDS, mMusicFileIds);
		a_Bundle.putInt(STATE_OUT_SELECT_ALL_MUSIC_FILE, mSelectAllMusicFile);
		a_Bundle.putInt(STATE_OUT_TOTAL_ITEM_COUNT_MUSIC_FILE, mTotalItemCountMusicFile);
		a_Bundle.putInt(STATE_OUT_RECEIVED_ITEM_COUNT_MUSIC_FILE, mReceivedItemCountMusicFile);
		a_Bundle.putInt(STATE_OUT_START_SYNC_POS_MUSIC_FILE, mStartSyncPosMusicFile);
		a_Bundle.putInt(STATE_OUT_ITEM_LIMIT_MUSIC_FILE, mItemLimitMusicFile);

	}

	/**
	 * Runs after onCreate, so it replaces the checked list seeded from preferences with the user's
	 * own. The adapter reads it through DbPickerInf, so the list needs no rebinding.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle a_Bundle) {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onRestoreInstanceState");
		}

		if (a_Bundle != null) {
			int[] checkedDbIndexes = a_Bundle.getIntArray(STATE_OUT_CHECKED_INDEXES);
			if (checkedDbIndexes != null) {
				mCheckedList = new ArrayList<Integer>();
				for (int i = 0; i < checkedDbIndexes.length; i++) {
					mCheckedList.add(checkedDbIndexes[i]);
				}

			}

			mPhotoIds = a_Bundle.getStringArray(STATE_OUT_PHOTO_IDS);
			mVideoIds = a_Bundle.getStringArray(STATE_OUT_VIDEO_IDS);
			mSelectAllPhotos = a_Bundle.getInt(STATE_OUT_SELECT_ALL_PHOTOS);
			mSelectAllVideos = a_Bundle.getInt(STATE_OUT_SELECT_ALL_VIDEOS);
			mTotalItemCountPhoto = a_Bundle.getInt(STATE_OUT_TOTAL_ITEM_COUNT_PHOTO);
			mReceivedItemCountPhoto = a_Bundle.getInt(STATE_OUT_RECEIVED_ITEM_COUNT_PHOTO);
			mStartSyncPosPhoto = a_Bundle.getInt(STATE_OUT_START_SYNC_POS_PHOTO);
			mItemLimitPhoto = a_Bundle.getInt(STATE_OUT_ITEM_LIMIT_PHOTO);
			mTotalItemCountVideo = a_Bundle.getInt(STATE_OUT_TOTAL_ITEM_COUNT_VIDEO);
			mReceivedItemCountVideo = a_Bundle.getInt(STATE_OUT_RECEIVED_ITEM_COUNT_VIDEO);
			mStartSyncPosVideo = a_Bundle.getInt(STATE_OUT_START_SYNC_POS_VIDEO);
			mItemLimitVideo = a_Bundle.getInt(STATE_OUT_ITEM_LIMIT_VIDEO);
			mMusicFileIds = a_Bundle.getStringArray(STATE_OUT_MUSIC_IDS);
			mSelectAllMusicFile = a_Bundle.getInt(STATE_OUT_SELECT_ALL_MUSIC_FILE);
			mTotalItemCountMusicFile = a_Bundle.getInt(STATE_OUT_TOTAL_ITEM_COUNT_MUSIC_FILE);
			mReceivedItemCountMusicFile = a_Bundle.getInt(STATE_OUT_RECEIVED_ITEM_COUNT_MUSIC_FILE);
			mStartSyncPosMusicFile = a_Bundle.getInt(STATE_OUT_START_SYNC_POS_MUSIC_FILE);
			mItemLimitMusicFile = a_Bundle.getInt(STATE_OUT_ITEM_LIMIT_MUSIC_FILE);
		}
		super.onRestoreInstanceState(a_Bundle);
	}

	/**
	 * Copies the boxed positions into a plain array that a Bundle can hold.
	 */
	private int[] getCheckedDbIndexes() {
		int[] checkedIndexes = new int[mCheckedList.size()];
		int index = 0;
		for (Integer item : mCheckedList) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "onSaveInstanceState, index = " + item);
			}
			checkedIndexes[index++] = item;
		}
		return checkedIndexes;
	}

	protected void onClickSave() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onClickSave");
		}
		if (hasMediaItemSelected()) {
			PhoneStateManager.isWifiNetWork(this);
		}

		// When a sync is running, a yes/no popup is shown and its answer arrives as
		// REQUEST_CODE_NEW_SYNC. Otherwise the result is sent at once.
		if (SyncManager.isSyncing(this)) {
			PopupActivity.launchPopupNoTitle(this, R.string.popup_new_sync, R.string.button_yes, R.string.button_no,
					REQUEST_CODE_NEW_SYNC);
		} else {
			setResultsAndExit();
		}
	}

	/**
	 * True when any media type has ids chosen or a positive select-all value.
	 */
	private boolean hasMediaItemSelected() {
		return (mPhotoIds != null && mPhotoIds.length > 0) || (mVideoIds != null && mVideoIds.length > 0)
				|| (mMusicFileIds != null && mMusicFileIds.length > 0) || mSelectAllPhotos > 0
				|| mSelectAllMusicFile > 0 || mSelectAllVideos > 0;
	}

	protected void onClickCancel() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onClickCancel");
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Sizes the result arrays as the checked rows plus one for each media type with a selection.
	 * It then walks positions in order, so the output keeps the caller's order. Example: ids [2,
	 * 4096, 64], positions 0 and 2 checked, three photo ids picked. checkedCount becomes 3, the
	 * result is [2, 4096, 64] with matching modes, and the stored mask is 66.
	 */
	protected void setResultsAndExit() {
		Intent intent = new Intent();
		int[] checkedDbs;
		int newSelectedDbs = 0;
		int index = 0;
		int checkedCount = mCheckedList.size();
		boolean mustAddPhotoDb = false;
		boolean mustAddVideoDb = false;
		boolean mustAddMusicDb = false;

		if (mSelectAllPhotos > 0 || (mPhotoIds != null && mPhotoIds.length > 0)) {
			mustAddPhotoDb = true;
			checkedCount++;
		}

		if (mSelectAllMusicFile > 0 || (mMusicFileIds != null && mMusicFileIds.length > 0)) {
			mustAddMusicDb = true;
			checkedCount++;
		}

		if (mSelectAllVideos > 0 || (mVideoIds != null && mVideoIds.length > 0)) {
			mustAddVideoDb = true;
			checkedCount++;
		}

		checkedDbs = new int[checkedCount];
		int checkedSyncModes[] = new int[checkedCount];
		for (int i = 0; i < mDbIds.length; i++) {
			if (mCheckedList.contains(i)) {
				checkedDbs[index] = mDbIds[i];
				// Only checked rows go into the stored mask. Media rows added just for their picks
				// are left out.
				newSelectedDbs |= checkedDbs[index];
				checkedSyncModes[index] = mSyncModes[i];
				index++;
			} else {
				if (mMediaTypes[i] == 1 && mustAddPhotoDb) {
					checkedDbs[index] = mDbIds[i];
					checkedSyncModes[index] = mSyncModes[i];

					// The photo ids and their exclude flag are put in the intent only when the
					// photo row is added here. The exclude flag is true whenever select-all is
					// positive.
					intent.putExtra(INTENT_SELECT_PHOTO_IDS, mPhotoIds);
					intent.putExtra(INTENT_EXCLUDE_PHOTOS, mSelectAllPhotos > 0);
					index++;
				} else if (mMediaTypes[i] == 4 && mustAddMusicDb) {
					checkedDbs[index] = mDbIds[i];
					checkedSyncModes[index] = mSyncModes[i];

					intent.putExtra(INTENT_SELECT_MUSIC_FILE_IDS, mMusicFileIds);
					intent.putExtra(INTENT_EXCLUDE_MUSIC_FILE, mSelectAllMusicFile > 0);
					index++;
				} else if (mMediaTypes[i] == 2 && mustAddVideoDb) {
					checkedDbs[index] = mDbIds[i];
					checkedSyncModes[index] = mSyncModes[i];

					intent.putExtra(INTENT_SELECT_VIDEO_IDS, mVideoIds);
					intent.putExtra(INTENT_EXCLUDE_VIDEOS, mSelectAllVideos > 0);
					index++;
				}
			}
		}

		// The mask is saved before finishing, so the next visit to this flow starts with the same
		// rows checked.
		PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME, mPrefsKey, newSelectedDbs);
		intent.putExtra(INTENT_SELECT_DB_IDS, checkedDbs);
		intent.putExtra(INTENT_SELECT_SYNC_MODES, checkedSyncModes);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> a_AdapterView, View a_View, int a_Position, long a_Id) {
		// The row's tag must hold its toggle ImageView. A row without one is ignored, and so is a
		// disabled row.
		ImageView icon = (ImageView) a_View.getTag();
		if (icon == null) {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBACKUP", TAG + "Error in onItemClick: tag null");
			}

			return;
		}

		if (!a_View.isEnabled()) {
			return;
		}

		// Ordinary rows toggle in place. a_Id is used as the position, so the adapter's item ids
		// must equal positions.
		if (mMediaTypes[a_Position] == 0) {
			// Casting to Integer selects remove(Object); a plain int would remove by index
			// instead.
			boolean removed = mCheckedList.remove((Integer) ((int) a_Id));
			if (removed) {
				icon.setImageDrawable(mUnselectedIcon);
			} else {
				mCheckedList.add((int) a_Id);
				icon.setImageDrawable(mSelectedIcon);
			}
			// Save stays enabled while either a row is checked or some media is picked.
			mSaveButton.setEnabled(!mCheckedList.isEmpty() || hasMediaItemSelected());
		} else {
			Intent intent;
			int photoDbId;
			int musicDbId;
			int videoDbId;
			// The backup flow browses local media with the same ids as the list. Restore and
			// autosync open the remote browser with another set of database ids.
			if (mSyncType == TYPE_BACKUP_OR_SYNC) {
				intent = new Intent(this, MediaLocalSelectionActivity.class);
				photoDbId = 4096;
				musicDbId = 524288;
				videoDbId = 8192;
			} else {
				intent = new Intent(this, MediaRemoteSelectionActivity.class);
				photoDbId = 16384;
				videoDbId = 32768;
				musicDbId = 1048576;
			}

			// All seven fields of the clicked type are handed out, so the browser resumes with the
			// earlier selection and paging.
			if (mMediaTypes[a_Position] == 1) {
				intent.putExtra("dbid", photoDbId);
				intent.putExtra("syncids", mPhotoIds);
				intent.putExtra("selectall", mSelectAllPhotos);
				intent.putExtra("totalitemcount", mTotalItemCountPhoto);
				intent.putExtra("receiveditemcount", mReceivedItemCountPhoto);
				intent.putExtra("startsyncpos", mStartSyncPosPhoto);
				intent.putExtra("itemlimit", mItemLimitPhoto);
			} else if (mMediaTypes[a_Position] == 4) {
				intent.putExtra("dbid", musicDbId);
				intent.putExtra("syncids", mMusicFileIds);
				intent.putExtra("selectall", mSelectAllMusicFile);
				intent.putExtra("totalitemcount", mTotalItemCountMusicFile);
				intent.putExtra("receiveditemcount", mReceivedItemCountMusicFile);
				intent.putExtra("startsyncpos", mStartSyncPosMusicFile);
				intent.putExtra("itemlimit", mItemLimitMusicFile);
			} else {
				intent.putExtra("dbid", videoDbId);
				intent.putExtra("syncids", mVideoIds);
				intent.putExtra("selectall", mSelectAllVideos);
				intent.putExtra("totalitemcount", mTotalItemCountVideo);
				intent.putExtra("receiveditemcount", mReceivedItemCountVideo);
				intent.putExtra("startsyncpos", mStartSyncPosVideo);
				intent.putExtra("itemlimit", mItemLimitVideo);
			}

			// The media type is sent along and read back in onActivityResult to decide which
			// fields to update.
			intent.putExtra("mediatype", mMediaTypes[a_Position]);

			startActivityForResult(intent, REQUEST_CODE_BROWSE_MEDIA);
		}
	}

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onActivityResult");
		}

		switch (a_RequestCode) {
		case REQUEST_CODE_BROWSE_MEDIA:
			// Result code 10 from the browser is passed on to this activity's caller, and this
			// activity finishes too.
			if (a_ResultCode == 10) {
				setResult(10);
				finish();
			} else if (a_Data != null) {
				// Types 1 and 4 are photo and music; any other value updates the video fields.
				if (a_Data.getIntExtra("mediatype", 0) == 1) {
					mPhotoIds = a_Data.getStringArrayExtra("syncids");
					mSelectAllPhotos = a_Data.getIntExtra("selectall", 0);
					mTotalItemCountPhoto = a_Data.getIntExtra("totalitemcount", 0);
					mReceivedItemCountPhoto = a_Data.getIntExtra("receiveditemcount", 0);
					mStartSyncPosPhoto = a_Data.getIntExtra("startsyncpos", 0);
					mItemLimitPhoto = a_Data.getIntExtra("itemlimit", 0);
				} else if (a_Data.getIntExtra("mediatype", 0) == 4) {
					mMusicFileIds = a_Data.getStringArrayExtra("syncids");
					mSelectAllMusicFile = a_Data.getIntExtra("selectall", 0);
					mTotalItemCountMusicFile = a_Data.getIntExtra("totalitemcount", 0);
					mReceivedItemCountMusicFile = a_Data.getIntExtra("receiveditemcount",
							0);
					mStartSyncPosMusicFile = a_Data.getIntExtra("startsyncpos", 0);
					mItemLimitMusicFile = a_Data.getIntExtra("itemlimit", 0);
				} else {
					mVideoIds = a_Data.getStringArrayExtra("syncids");
					mSelectAllVideos = a_Data.getIntExtra("selectall", 0);
					mTotalItemCountVideo = a_Data.getIntExtra("totalitemcount", 0);
					mReceivedItemCountVideo = a_Data.getIntExtra("receiveditemcount", 0);
					mStartSyncPosVideo = a_Data.getIntExtra("startsyncpos", 0);
					mItemLimitVideo = a_Data.getIntExtra("itemlimit", 0);
				}
				((DbArrayAdapter) mListView.getAdapter()).notifyDataSetChanged();
				mSaveButton.setEnabled(!mCheckedList.isEmpty() || hasMediaItemSelected());
			}
			break;
		case REQUEST_CODE_ACTIVATE_WIFI:
			// If the user cancels, the system Wi-Fi settings screen opens instead.
			if (a_ResultCode == RESULT_CANCELED) {
				startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_WIFI_SETTINGS);
			}
			break;

		case REQUEST_CODE_WIFI_SETTINGS:
			if (AppConfig.ENABLE_BUTTON_WIFI_SETTINGS) {
				refreshList();
			}
			break;

		case REQUEST_CODE_NEW_SYNC:
			// On yes, the terminated broadcast is watched before the sync is stopped, so
			// setResultsAndExit runs once the sync ends. A value of 1 is also stored under
			// "syncinterruptedby".
			if (a_ResultCode == RESULT_OK) {
				registerSyncStateObserver();
				SyncManager.stopSync(this, false);
				PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME,
						"syncinterruptedby", 1);
			}
			break;
		}
	}

	/**
	 * Maps a database id to its label string. Ids with no case here return null.
	 */
	public String getUserReadableDataBaseName(int a_DbId) {
		String dbName;
		switch (a_DbId) {
		case 2:
			dbName = getString(R.string.database_contact);
			break;
		case 32:
			dbName = getString(R.string.database_sn);
			break;
		case 64:
			dbName = getString(R.string.database_sms);
			break;
		case 1024:
			dbName = getString(R.string.database_feed);
			break;
		case 512:
			dbName = getString(R.string.database_profile);
			break;
		case 256:
			dbName = getString(R.string.database_message);
			break;
		case 4:
			dbName = getString(R.string.database_file);
			break;
		case 4096:
			dbName = getString(R.string.database_photo);
			break;
		case 8192:
			dbName = getString(R.string.database_video);
			break;
		case 524288:
			dbName = getString(R.string.database_music);
			break;
		case 2048:
			dbName = getString(R.string.database_event);
			break;
		default:
			dbName = null;
			break;
		}
		return dbName;
	}

	/**
	 * Lets the list adapter ask for per-position state without holding the activity's fields.
	 */
	public interface PickerInf {

		public boolean isChecked(int a_Position);

		public boolean isMedia(int a_Position);

		public int getItemCount(int a_Position);
	}

	private final class DbPickerInf implements PickerInf {

		@Override
		public boolean isChecked(int a_Position) {
			return mCheckedList.contains(a_Position);
		}

		@Override
		public int getItemCount(int a_Position) {
			switch (mMediaTypes[a_Position]) {
			case 1:
				if (mSelectAllPhotos > 0) {
					return mSelectAllPhotos;
				} else if (mPhotoIds != null) {
					return mPhotoIds.length;
				}
				break;
			case 4:
				if (mSelectAllMusicFile > 0) {
					return mSelectAllMusicFile;
				} else if (mMusicFileIds != null) {
					return mMusicFileIds.length;
				}
				break;
			case 2:
				if (mSelectAllVideos > 0) {
					return mSelectAllVideos;
				} else if (mVideoIds != null) {
					return mVideoIds.length;
				}
				break;
			}

			return 0;
		}

		@Override
		public boolean isMedia(int a_Position) {
			return (mMediaTypes[a_Position] != 0);
		}

	}

	/**
	 * Redraws the list on each connectivity change while the activity is resumed.
	 */
	public class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG + "NetworkObserver::onReceive " + a_Intent.getAction());
			}

			if (a_Intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
				refreshList();
			}
		}
	}

	/**
	 * Unregisters itself before sending the result, so the activity finishes with no receiver left
	 * registered. Sync-state broadcasts are received but ignored.
	 */
	public class SyncReceiver extends BroadcastReceiver {
		int syncState = -1;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebackup.syncterminated")) {
				unregisterSyncStateObserver();
				setResultsAndExit();
			}
		}
	}
}
