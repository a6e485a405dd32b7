/*
 * Lets the user pick which remote photos, videos or audio files to restore, by having a sync
 * service fetch the remote listing in pages and showing it as a selectable gallery. A sync is
 * started by broadcast and tagged with a time-based cookie, and the nested receiver follows the
 * service's state, termination, refusal and download broadcasts, matching termination against that
 * cookie. The total reported during the sync drives placeholder rows inserted into the browsing
 * table, which a query reads back with a row limit that grows by one page per press of the more
 * button. Missing thumbnails are requested by broadcast, and the cursor is requeried when
 * downloads arrive. Pressing back returns the selection and the paging counters to the caller, so
 * the screen can be reopened where it stopped.
 */
package com.dalvato.phonebackup.media;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.PhoneBackupActivity;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.media.MediaTools;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

public class MediaRemoteSelectionActivity extends MediaSelectionActivity {
	/**
	 * Intent extra keys that init() reads and save() writes into the result, so a caller can
	 * reopen the screen with the same paging state.
	 */
	public static final String PARAM_TOTAL_ITEM_COUNT = "totalitemcount";
	public static final String PARAM_RECEIVED_ITEM_COUNT = "receiveditemcount";
	public static final String PARAM_START_SYNC_POS = "startsyncpos";
	public static final String PARAM_ITEM_LIMIT = "itemlimit";
	
	/**
	 * Request code of the popup asking whether to stop a sync that is already running;
	 * onActivityResult handles the answer.
	 */
	public static final int REQUEST_CODE_NEW_SYNC = 4;
	
	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; the paging counters,
	 * sync state and cookie survive a recreation, while mAcceptRoaming, mStartPos and mCount are
	 * not saved.
	 */
	private final static String STATE_OUT_SYNC_COOKIE = "mSyncCookie";
	private final static String STATE_OUT_TOTAL_ITEM_COUNT = "mTotalItemCount";
	private final static String STATE_OUT_RECEIVED_ITEM_COUNT = "mReceivedItemCount";
	private final static String STATE_OUT_START_SYNC_POS = "mStartSyncPos";
	private final static String STATE_OUT_ITEM_LIMIT = "mItemLimit";
	private final static String STATE_OUT_SYNC_STATE = "mSyncState";
	
	/**
	 * Values of mSyncState: waiting before any sync, in progress after startSync, and terminated
	 * once this screen's termination broadcast arrives or the screen opens with a known total.
	 */
	private final static int SYNC_STATE_WAITING = 0;
	private final static int SYNC_STATE_IN_PROGRESS = 1;
	private final static int SYNC_STATE_TERMINATED = 2;

    private final static int REQUEST_CODE_ALERT_BAD_ACCOUNT = 5;
    private final static int REQUEST_CODE_ALERT_SIZE = 10;
    private final static int REQUEST_CODE_CONFIRM_ROAMING = 11;
    private static final int REQUEST_CODE_VERSION_CRITICAL = 6;
    private static final int REQUEST_CODE_VERSION_AVAILABLE = 7;

    /**
     * mPopupId starts at REQUEST_CODE_NONE, and displayErrorIfAny launches a popup only while it
     * still holds that value, so later errors do not stack further popups.
     */
    private final static int REQUEST_CODE_NONE = -1;
	private final static int REQUEST_CODE_SYNC_ALERT = 1;
    private final static int REQUEST_CODE_NETWORK_ALERT = 0; 
    private int mPopupId = REQUEST_CODE_NONE;
    
	/**
	 * Lets startQuery cancel a pending query before it issues a new one.
	 */
	private final static int QUERY_TOKEN = 42;
	
	private final static String TAG = MediaRemoteSelectionActivity.class.getSimpleName() + " - ";   
   
    private Context mContext;
    private ProgressBar mProgressIcon;
    private Button mButtonMore;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Created together with the activity on the main thread; it carries the posted sync decision
	 * and the delayed requeries.
	 */
	private Handler mHandler = new Handler();
	
	private SyncEventReceiver mSyncEventReceiver;
    
    /**
     * Comes from the launching intent or from the size extra of a sync state broadcast; zero on
     * first entry makes init start a sync.
     */
    private int mTotalItemCount;
	/**
	 * Number of placeholder rows inserted into the browsing table so far; the more button compares
	 * it with mItemLimit to decide between a wider query and a new sync page.
	 */
	private int mReceivedItemCount;
	/**
	 * Start position of the latest sync page; each more click that needs a new sync moves it
	 * forward by one sync page (THUMB_PAGE_COUNT pages).
	 */
	private int mStartSyncPos;
	/**
	 * Maximum number of rows the query returns; one page at first, then one more page per more
	 * click.
	 */
	private int mItemLimit;
	private int mSyncState;
	/**
	 * Cookie of the sync this screen started; it is zeroed when that sync's termination arrives,
	 * so later broadcasts no longer match it.
	 */
	private long mSyncCookie;
	/**
	 * Set while a requery is posted, so repeated triggers collapse into a single run.
	 */
	private boolean mRequerying;
	private String mAlbumGuid;
	
	/**
	 * Arguments that mDisplayPopupOrSync and the roaming popup result pass to startSync; they must
	 * be set before that runnable is posted.
	 */
	private int mStartPos;
	private int mCount;
	/**
	 * Sent as the roaming extra of the start sync broadcast; it becomes true when the roaming
	 * question is skipped outside Wi-Fi or answered yes.
	 */
	private boolean mAcceptRoaming;
	
	/**
	 * Requeries the adapter's cursor so rows filled in by downloads appear, then clears
	 * mRequerying so the next trigger can schedule another run.
	 */
	private Runnable mRequery = new Runnable() {
		@Override
		public void run() {
			if (mAdapter.getCursor() != null) {
				System.out.println("$$$$$ MediaRemoteSelection mRequery run() in getcursor");
				mAdapter.getCursor().requery();
			}
			mRequerying = false;
			System.out.println("$$$$$ MediaRemoteSelection mRequery run()");
		}
	};
	
	/**
	 * Chooses how to start a sync for mStartPos and mCount: at once when the Wi-Fi-only setting
	 * holds and Wi-Fi is active; through a confirmation popup when roaming is not allowed in the
	 * preferences and the network is roaming; otherwise at once with roaming accepted. The popup's
	 * answer comes back under REQUEST_CODE_CONFIRM_ROAMING.
	 */
	private final Runnable mDisplayPopupOrSync = new Runnable() {
		@Override
		public void run() {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "mDisplayPopupOrSync.run()");
			
			SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);
			if (SyncManager.syncOverWifi(mContext) && PhoneStateManager.isWifiNetWork(mContext)) {
				startSync(mStartPos, mCount);
			}
			else if (!settings.getBoolean("roaming", false) && PhoneStateManager.isRoamingNetwork(mContext)) {
				// Ask the user to confirm the sync while roaming
				PopupActivity.launchPopupNoTitle(MediaRemoteSelectionActivity.this,
						R.string.popup_roaming, R.string.button_yes, R.string.button_no, REQUEST_CODE_CONFIRM_ROAMING);
			}
			else {
				mAcceptRoaming = true;
				startSync(mStartPos, mCount);
			}
		}
	};
	
    /**
     * The receiver is registered here and unregistered in onDestroy, so it listens for the whole
     * life of the activity. Only a fresh start with a null icicle runs init; a recreation relies
     * on onRestoreInstanceState.
     */
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

    	mContext = this;
        
        TextView textScreenHeader = (TextView)findViewById(R.id.screen_header);
     	// Type 1 gets the photo header, and every other type, audio included, gets the video
     	// header.
     	if (mMediaType == 1) {
     		textScreenHeader.setText(R.string.photo_selection_restore_header);
     	}
     	else { // Video
     		textScreenHeader.setText(R.string.video_selection_restore_header);
     	}
    	
    	mButtonMore = (Button) findViewById(R.id.button_next);
    	// The more button stays hidden until the total is known to exceed the rows shown.
    	mButtonMore.setVisibility(View.GONE);
    	mButtonMore.setOnClickListener(this);
    	
    	mSyncEventReceiver = new SyncEventReceiver();

    	PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
    							PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SyncUIWakeLock");
		// Without reference counting, one release undoes any number of acquire calls from onResume
		// and startSync.
		mWakeLock.setReferenceCounted(false);
		
		IntentFilter intentFilter = new IntentFilter("com.dalvato.sync.client.phonebackup.syncstate");
		intentFilter.addAction("com.dalvato.sync.client.phonebackup.syncterminated");
		intentFilter.addAction("com.dalvato.sync.client.phonebackup.synccannotstart");
		intentFilter.addAction("com.dalvato.service.download.phonebackup.filedownloaded");
		// All four actions end up in SyncEventReceiver.onReceive.
		Utils.registerReceiverNotExported(this, mSyncEventReceiver, intentFilter);
    	
		mProgressIcon = (ProgressBar) findViewById(R.id.progressbar);
		
		if (icicle == null) {
			init();
		}
    }

    /**
     * Swaps the gallery and the selection count for the spinner while the listing is fetched, and
     * back again. The more button changes only while rows remain beyond mItemLimit; otherwise it
     * keeps its current visibility.
     */
    private void setProgressIcon(boolean show) {
    	mGallery.setVisibility(show ? View.GONE : View.VISIBLE);
    	mSelectedCount.setVisibility(show ? View.GONE : View.VISIBLE);
    	if (mItemLimit < mTotalItemCount) {
    		mButtonMore.setVisibility(show ? View.GONE : View.VISIBLE);
    	}
		mProgressIcon.setVisibility(show ? View.VISIBLE: View.GONE);
    }   
    
	/**
	 * In select-all mode mSelectedIds holds the excluded items, so the count is the total minus
	 * those: 50 items with 3 unticked gives 47. Otherwise it holds the ticked items.
	 */
	protected void setSelectedCount() {
		int selectedCount = 0;
		if (mSelectAll) {
			selectedCount = mTotalItemCount - mSelectedIds.size();
		}
		else {
			selectedCount = mSelectedIds.size();
		}
    	mSelectedCount.setText(
    			String.format(getResources().getString(R.string.media_selection_count),
    						  selectedCount));
    }

    @Override
	protected void setTexts() {
    	TextView textTitle = (TextView)findViewById(R.id.title);
    	TextView textText = (TextView)findViewById(R.id.text);
    	TextView textText2 = (TextView)findViewById(R.id.text2);

		int textTitleId = R.string.media_remote_selection_title;
		int restoreType;
    	int nameId;
		
		if (mMediaType == 1) {
	    	nameId = mTotalItemCount <= 1 ? R.string.photo : R.string.photos;
	    	restoreType = R.string.photos;
		}
		else if (mMediaType == 2) {
			nameId = mTotalItemCount <= 1 ? R.string.video : R.string.videos;
	    	restoreType = R.string.videos;
		}
		else {
			nameId = mTotalItemCount <= 1 ? R.string.audio : R.string.audios;
	    	restoreType = R.string.audios;
		}

		textTitle.setText(String.format(getString(textTitleId), mTotalItemCount, getString(nameId)));
		textText.setText(String.format(getString(R.string.media_remote_selection_text), getString(restoreType)));
		textText2.setText(String.format(getString(R.string.media_remote_selection_text2), getString(restoreType)));

    	if (mTotalItemCount == 0) {
			mButtonLeft.setEnabled(false);
			mButtonRight.setEnabled(false);
    	}
    	else {
        	mButtonMore.setEnabled(mItemLimit < mTotalItemCount);
    	}
	}

	/**
	 * A zero total means no listing is known yet, so the spinner shows and a sync starts, unless
	 * one is already running, in which case the user is first asked to stop it. A known total
	 * means the listing is already in the browsing table, so the method only queries it.
	 */
	private void init() {
		// Get the extra
    	Intent intent = getIntent();
    	
    	mTotalItemCount = intent.getIntExtra(PARAM_TOTAL_ITEM_COUNT, 0);
    	mReceivedItemCount = intent.getIntExtra(PARAM_RECEIVED_ITEM_COUNT, 0);
    	mStartSyncPos = intent.getIntExtra(PARAM_START_SYNC_POS, 0);
    	mItemLimit = intent.getIntExtra(PARAM_ITEM_LIMIT, 0);
    	
    	if (mItemLimit == 0) {
    		// A caller that passes no limit gets one page.
    		mItemLimit = AppConfig.THUMB_PAGE_SIZE;
    	}
    	
    	// Check if first run
    	if (mTotalItemCount == 0) {
        	setProgressIcon(true);
    		
    		if (SyncManager.isSyncing(this) == true) {
                // launch new sync alert (yes -> stop current sync, no -> leave the screen)
                PopupActivity.launchPopupNoTitle(MediaRemoteSelectionActivity.this,
                        R.string.popup_new_sync, R.string.button_yes, R.string.button_no, REQUEST_CODE_NEW_SYNC);
    		}
    		else {
    	    	mStartPos = 0;
    	    	// The first sync fetches THUMB_PAGE_COUNT pages while only one page is shown: with
    	    	// 3 pages of 20, it fetches 60 items and shows 20.
    	    	mCount = AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE;
    	    	// Posted rather than run directly, so the decision and any popup it launches run
    	    	// on a later pass of the main loop, after onCreate has finished.
    	    	mHandler.post(mDisplayPopupOrSync);
    		}
    	}
    	else {
    		// Marking the sync as terminated makes a later onRestoreInstanceState query again
    		// rather than wait for a sync.
    		mSyncState = SYNC_STATE_TERMINATED;
    		
    		setSelectedCount();
    		
            // List is too big: display next button
            if (mItemLimit < mTotalItemCount) {
            	mButtonMore.setEnabled(true);
            	mButtonMore.setVisibility(View.VISIBLE);
            }
    		
    		startQuery();
    	}
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// The lock is taken again only while a sync runs, because onPause released it.
		if (mSyncState == SYNC_STATE_IN_PROGRESS) {
			mWakeLock.acquire();
		}
	}
	
	@Override
	protected void onPause() {
        // Release wake lock
		mWakeLock.release();
		super.onPause();
	}
    
    @Override
    protected void onDestroy() {
    	// Pairs with the registration in onCreate.
    	unregisterReceiver(mSyncEventReceiver);
    	super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt(STATE_OUT_TOTAL_ITEM_COUNT, mTotalItemCount);
    	outState.putInt(STATE_OUT_RECEIVED_ITEM_COUNT, mReceivedItemCount);
    	outState.putInt(STATE_OUT_START_SYNC_POS, mStartSyncPos);
    	outState.putInt(STATE_OUT_ITEM_LIMIT, mItemLimit);
    	outState.putInt(STATE_OUT_SYNC_STATE, mSyncState);
    	outState.putLong(STATE_OUT_SYNC_COOKIE, mSyncCookie);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
    	super.onRestoreInstanceState(inState);
    	
    	if (inState != null) {
    		mTotalItemCount = inState.getInt(STATE_OUT_TOTAL_ITEM_COUNT);
    		mReceivedItemCount = inState.getInt(STATE_OUT_RECEIVED_ITEM_COUNT);
    		mStartSyncPos = inState.getInt(STATE_OUT_START_SYNC_POS);
    		mItemLimit = inState.getInt(STATE_OUT_ITEM_LIMIT);
    		mSyncState = inState.getInt(STATE_OUT_SYNC_STATE);
    		mSyncCookie = inState.getLong(STATE_OUT_SYNC_COOKIE);
    		
    		if (mSyncState == SYNC_STATE_TERMINATED) {
        		setSelectedCount();
        		
        		mButtonMore.setEnabled(mItemLimit < mTotalItemCount);
        		
        		startQuery();
    		}
    		else {
            	setProgressIcon(true);
    		}
    	}
    }

    /**
     * Disables more so no further page is requested mid-sync, keeps the screen on, and stores the
     * cookie the receiver uses to recognise this sync's end.
     */
    protected void startSync(int start, int count) {
    	mSyncState = SYNC_STATE_IN_PROGRESS;
    	mButtonMore.setEnabled(false);
    	mWakeLock.acquire();
    	
    	mSyncCookie = startThumbnailSync(this, null, start, count);
    }
    
	/**
	 * Broadcasts a start sync request for this screen's database and media type covering count
	 * items from startPos, with square thumbnails sized from the thumbnail dimension. The current
	 * time in milliseconds is sent as the cookie and also returned, so the caller can match the
	 * termination broadcast. albumGuid is passed on as the folder extra; startSync always passes
	 * null.
	 */
	public long startThumbnailSync(Context context, String albumGuid, int startPos, int count) {
		// Set time as cookie
		long cookie = System.currentTimeMillis();
		
		// Get thumbnail size
		int size = (int)context.getResources().getDimension(R.dimen.thumbnail_size);
		
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "startThumbnailSync - " + albumGuid + " - " + startPos + " - " + count);
		
		// Broadcast start sync intent
		Intent syncIntent = new Intent("com.dalvato.sync.client.phonebackup.startsync");
		syncIntent.putExtra("cookies", cookie);
		syncIntent.putExtra("databases", new int[] {mDbId});
		syncIntent.putExtra("syncmodes", new int[] {205});
		syncIntent.putExtra("suspendallowed", false);
		syncIntent.putExtra("mediatype", MediaTools.convertToFileType(mMediaType));
		syncIntent.putExtra("folderguid", albumGuid);
		syncIntent.putExtra("startpos", startPos);
		syncIntent.putExtra("count", count);
		syncIntent.putExtra("width", size);
		syncIntent.putExtra("height", size);
		syncIntent.putExtra("synctype", 0);
		syncIntent.putExtra("retryallowed", false);
		
		syncIntent.putExtra("roaming", mAcceptRoaming);
		
		context.sendBroadcast(syncIntent);
		
		return cookie;
	}
	
	public void startQuery() {
        // Cancelling first drops any query still in flight, so only the newest limit reaches the
        // adapter.
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        // The limit is appended to the sort order, so the rows of this media type come back by
        // position and only the first mItemLimit of them are returned.
        mQueryHandler.startQuery(QUERY_TOKEN, null, MediaTables.Browsing.CONTENT_URI_JOIN,
        		new String[] {"browsing._id",
        					  "browsing._guid",
        					  "browsing._url",
        					  "filecache._data",
        					  "browsing._name"},
        		"_type=?", new String[] { Integer.toString(mMediaType) }, "_pos ASC  LIMIT " + mItemLimit);
	}
	
	@Override
	public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.button_left:
    		mSelectAll = true;
    		mSelectedIds.clear();
    		mAdapter.notifyDataSetChanged();
    		break;
    		
    	case R.id.button_right:
    		mSelectAll = false;
    		mSelectedIds.clear();
    		mAdapter.notifyDataSetChanged();
    		break;
    		
        case R.id.button_next:
           	// When placeholder rows already exist beyond the limit, a wider query is enough: with
           	// 60 received and a limit of 20, the limit becomes 40. Otherwise the limit still
           	// grows, the sync position moves forward one sync page, placeholders are added on a
           	// worker thread, and a new sync goes through the roaming check.
           	if (mItemLimit < mReceivedItemCount) {
           		mItemLimit += AppConfig.THUMB_PAGE_SIZE;
           		// Once the limit reaches the total, there is nothing more to show.
           		if (mItemLimit >= mTotalItemCount) {
           			mButtonMore.setEnabled(false);
           		}
           		startQuery();
           		
           		// Type 4 has no thumbnails to request.
           		if (mMediaType != 4) {
           			getThumbnails();
           		}
           	}
           	else {
           		mItemLimit += AppConfig.THUMB_PAGE_SIZE;
           		mStartSyncPos += AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE;
           		new Thread() {
           			@Override
           			public void run() {
                   		addBlankThumbnails();	
           			}
           		}.start();
           		mStartPos = mStartSyncPos;
           		mCount = AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE;
           		mHandler.post(mDisplayPopupOrSync);
           	}
            break;
            
    	default:
    		ImageCache cacheItem = (ImageCache)v.getTag();
    		if (cacheItem.MediaId != null) {
	    		// remove returns false when the id was absent, which makes this a toggle: add and
	    		// tick the id if it is missing, untick it if it was removed.
	    		if (mSelectedIds.remove(cacheItem.MediaId) == false) {
	    			if (AppConfig.DEBUG) {
	    				Log.d("PHONEBACKUP", TAG + "onClick, selected imageId = " + cacheItem.MediaId);
	    			}
	    			mSelectedIds.add(cacheItem.MediaId);
	    			setCheckView(cacheItem, true);
	    		}
	    		else {
	    			setCheckView(cacheItem, false);
	    		}
    		}
    		break;
    	}
    	setSelectedCount();
    	checkSelectedCount();
	}
	
    /**
     * Requests thumbnails for the newest page only: a limit of 40 with pages of 20 asks for 20
     * items starting at position 20.
     */
    private void getThumbnails() {
       	Intent intent = new Intent("ActionGetRemoteThumbnails");
       	intent.putExtra("StartPos", mItemLimit - AppConfig.THUMB_PAGE_SIZE);
       	intent.putExtra("Count", AppConfig.THUMB_PAGE_SIZE);
       	intent.putExtra("Type", mMediaType);
       	sendBroadcast(intent);
    }
	
	/**
	 * Inserts placeholder rows with consecutive positions after those already received, at most
	 * one sync page and never past the total: with 130 total, 120 received and a sync page of 60,
	 * it inserts 10 rows at positions 120 to 129. mReceivedItemCount grows by that count only
	 * after the insert and the query.
	 */
	private void addBlankThumbnails() {
		int count = Math.min(AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE, mTotalItemCount - mReceivedItemCount);
       	ContentValues[] valuesArray = new ContentValues[count];

       	for (int i = 0; i < count; i++) {
       		valuesArray[i] = new ContentValues(2);
       		valuesArray[i].put("_pos", mReceivedItemCount + i);
       		valuesArray[i].put("_type", mMediaType);
       	}
       	
       	getContentResolver().bulkInsert(MediaTables.Browsing.CONTENT_URI, valuesArray);
       	
    	startQuery();
    	
    	mReceivedItemCount += count;
	}
	
	/**
	 * Counts items to restore the same way setSelectedCount does and compares them with the alert
	 * limit of the photo, video or audio type. mShowSizeAlert records whether the count is under
	 * the limit: with a limit of 100, moving from 99 to 100 shows the popup, 101 does not, and
	 * dropping back to 99 allows it to show again.
	 */
	private void checkSelectedCount() {
		int picCount;
		if (mSelectAll) {
			picCount = mTotalItemCount - mSelectedIds.size();
		}
		else {
			picCount = mSelectedIds.size();
		}
		
		int restoreTypeCountLimit = 0;
    	int nameId = 0;
    	
    	if (mMediaType == 1) {
    		restoreTypeCountLimit = AppConfig.ALERT_PHOTO_RESTORE_COUNT;
	    	nameId = picCount <= 1 ? R.string.photo : R.string.photos;
    	}
    	
    	if (mMediaType == 2) {
    		restoreTypeCountLimit = AppConfig.ALERT_VIDEO_RESTORE_COUNT;
	    	nameId = picCount <= 1 ? R.string.video : R.string.videos;
    	}
    	else if (mMediaType == 4) {
    		restoreTypeCountLimit = AppConfig.ALERT_MUSIC_RESTORE_COUNT;
	    	nameId = picCount <= 1 ? R.string.audio : R.string.audios;
    	}
    	
		// Check if number of items to restore is big enough to display size alert
		if (mShowSizeAlert && picCount >= restoreTypeCountLimit) {
			String message = String.format(getString(R.string.popup_restore_time), picCount, getString(nameId));
			PopupActivity.launchPopup(MediaRemoteSelectionActivity.this,
					0, message,
					R.string.button_ok, 0,
					REQUEST_CODE_ALERT_SIZE);
		}
		
		// Show the size popup again only once back under the limit
    	mShowSizeAlert = picCount < restoreTypeCountLimit;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Stop sync if in progress
        	if (mSyncState == SYNC_STATE_IN_PROGRESS) {
        		SyncManager.stopSync(this, true);
        	}
        	
        	save();
        	
        	break;
            
        default:
            handled = super.onKeyDown(keyCode, event);
        	break;
        }
        
        return handled;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (AppConfig.DEBUG) {
    	   Log.d("PHONEBACKUP", TAG + "onActivityResult");
    	}
        switch (requestCode) {
            case REQUEST_CODE_ALERT_SIZE:
                break;
            case REQUEST_CODE_CONFIRM_ROAMING:
            	if(resultCode == RESULT_OK) {
            		mAcceptRoaming = true;
            		startSync(mStartPos, mCount);
            	}
            	else {
                    setResult(RESULT_OK);
                    finish();
            	}
            	break;

            case REQUEST_CODE_VERSION_CRITICAL:
            case REQUEST_CODE_VERSION_AVAILABLE:
    			if (resultCode == RESULT_OK) {
                    PhoneBackupActivity.startDownloadNewVersion(this);
                    setResult(10);
    			}
    			else {
                    setResult(RESULT_OK);
    			}
                finish();
    			break;
            case REQUEST_CODE_NEW_SYNC:
            	// interrupt current sync and relaunch the new one
            	if(resultCode == RESULT_OK) {
            		if (AppConfig.DEBUG) {
            			Log.d("PHONEBACKUP", TAG + "action : calling stop with true ");
            		}
            		SyncManager.explicitConnection = true;
            		SyncManager.stopSync(this, false);
            		PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME, "syncinterruptedby", 1);
            	} 
            	else {
	            	mSyncState = SYNC_STATE_WAITING;
	            	setResult(RESULT_OK);
	                finish();
	            }
                break;
            default:
            	if (resultCode == RESULT_OK || resultCode == 10) {
            		setResult(resultCode);
		    		finish();
            	}
            	break;
        }
    }  
    
    @Override
    protected boolean bindThumbnailView(View view, Context context, Cursor cursor) {
    	boolean defaultThumbnail = true;
    	ImageCache cacheItem = (ImageCache)view.getTag();
        cacheItem.MediaId = cursor.getString(1);
        
		// Manage music file name
		if (mMediaType == 4) {
			try {
				String name = cursor.getString(4);
	        	// A row without a name yet gets one requery 100 ms later, guarded by mRequerying
	        	// so that many such rows schedule only one.
	        	if (name == null) {
	        		if (mRequerying == false) {
	        			mRequerying = true;
	        			mHandler.postDelayed(mRequery, 100);
	        		}
	        	}
	        	else {
	        		cacheItem.MediaNameView.setText(name);
	        	}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
    	if (mMediaType != 4) {
	        // Cached data is decoded directly, and a broadcast with the guid touches the cache
	        // entry.
	        if (!cursor.isNull(3)) { // Check if thumbnail
	            byte[] data = cursor.getBlob(3);
	                try {
	                	// Touch cache
	                	Intent intent = new Intent("ActionTouchFile");
	                	intent.putExtra("Guid", cacheItem.MediaId);
	                	sendBroadcast(intent);
	    				
	                    Bitmap bitmap = null;
	                    try {
	    					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	    				}
	                    catch (Exception ex) {
	    					ex.printStackTrace();
	    				}
	                    if (bitmap != null) {
	                    	defaultThumbnail = false;
	                    }
	                    cacheItem.ThumbnailView.setImageBitmap(bitmap);
	                }
	                catch(OutOfMemoryError e)	{
	                	cacheItem.ThumbnailView.setImageBitmap(null);
	                }
	        }
	        else {
	            // Download thumbnail
	            Intent intent = new Intent("ActionGetRemoteThumbnails");
	            intent.putExtra("Url", cursor.getString(2));
	            intent.putExtra("Guid", cacheItem.MediaId);
	            sendBroadcast(intent);
	
	            cacheItem.ThumbnailView.setImageBitmap(null);
	        }
    	}
        
        cacheItem.CheckView.setVisibility(View.VISIBLE);
        // The tick state follows membership in mSelectedIds.
        setCheckView(cacheItem, mSelectedIds.contains(cacheItem.MediaId));
        return defaultThumbnail;
    }
    
    /**
     * Chooses an error popup from the sync return code. It acts when the code is non-zero or when
     * the spinner is still visible, so a code of 0 that leaves the spinner up still gets the
     * generic sync popup. Each branch first checks mPopupId, so only the first error is shown.
     */
    private void displayErrorIfAny(int syncRetCode) {
    	// Display a popup for the sync error, unless one is already shown
    	if ((syncRetCode != 0) || (mProgressIcon.getVisibility() == View.VISIBLE)) {
    		if (syncRetCode == 8209) {
    			// Account error
                if (mPopupId == REQUEST_CODE_NONE) {
                	mPopupId = REQUEST_CODE_ALERT_BAD_ACCOUNT;
                	PopupActivity.launchPopupNoNegative(this,
                			R.string.popup_error_title, R.string.popup_account_error,
                			R.string.button_ok, mPopupId);
				}
    		}
    		else if (syncRetCode == 8206) {
    			// Token renewal forbidden
                if (mPopupId == REQUEST_CODE_NONE) {
                	mPopupId = REQUEST_CODE_NONE;
                	PopupActivity.launchPopupNoNegative(this,
                			R.string.popup_error_title, R.string.popup_renew_token_forbidden_error,
                			R.string.button_ok, mPopupId);
				}
    		}
    		else if (syncRetCode == 8196
    				|| syncRetCode == 8233) {
                if (mPopupId == REQUEST_CODE_NONE) {
	                mPopupId = REQUEST_CODE_NETWORK_ALERT;
                    int titleId = 0;
                    int negativeId = 0;
                    // The title and the quit button are set only when this configuration flag is
                    // on.
                    if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
                        titleId = R.string.popup_error_title;
                        negativeId = R.string.button_quit;
                    }
                    
                    int messageId;
                    // The message differs when the Wi-Fi-only sync setting is on.
                    if (SyncManager.syncOverWifi(this)) {
                        messageId = R.string.popup_network_issue_wifi_auth;
                    }
                    else {
                        messageId = R.string.popup_network_issue;
                    }
                    PopupActivity.launchPopup(this,
                    		titleId, getString(messageId),
                            R.string.button_ok, negativeId,
                            REQUEST_CODE_ALERT_SIZE, mPopupId);
                }
            }
    		else if (syncRetCode == 8210) {
    			// Unknown device
                if (mPopupId == REQUEST_CODE_NONE) {
                	mPopupId = REQUEST_CODE_SYNC_ALERT;
                    PopupActivity.launchPopup(this,
                    		R.string.popup_error_title, getString(R.string.popup_sync_unknown_device),
                    		R.string.button_ok, R.string.button_quit,
                            REQUEST_CODE_ALERT_SIZE, mPopupId);
                }
    		}
    		else if (syncRetCode == 8215) {
    			// Client version not supported
                if (mPopupId == REQUEST_CODE_NONE) {
                	mPopupId = REQUEST_CODE_VERSION_CRITICAL;
                	PopupActivity.launchPopup(this,
                			R.string.update_title, R.string.update_critical_text,
                			R.string.button_yes, R.string.button_no,
                			mPopupId);
                }
    		}
    		else if (syncRetCode == 8227) {
    			// Low battery
                if (mPopupId == REQUEST_CODE_NONE) {
                	mPopupId = REQUEST_CODE_SYNC_ALERT;
                    PopupActivity.launchPopup(this,
                    		R.string.popup_error_title, getString(R.string.sync_cannotrun_lowbattery),
                    		R.string.button_ok, R.string.button_quit,
                            REQUEST_CODE_ALERT_SIZE, mPopupId);
                }
            }
    		else {
	            // Alert user
                if (mPopupId == REQUEST_CODE_NONE) {
                	mPopupId = REQUEST_CODE_SYNC_ALERT;
                    PopupActivity.launchPopup(this,
                    		R.string.popup_error_title, getString(R.string.popup_sync_issue),
                    		R.string.button_ok, R.string.button_quit,
                            REQUEST_CODE_ALERT_SIZE, mPopupId);
                }
    		}
    	}
    }

    /**
     * Returns the ids and, in select-all mode, the number of items selected, which turns the ids
     * into exclusions: 50 total with 3 excluded returns 47 and those 3 ids. When select-all leaves
     * no items, the id array is sent as null. The paging state is returned under the keys init
     * reads.
     */
    protected void save() {
    	int size = mSelectedIds.size();
    	String selectedIds[] = new String[size];
    	
    	int i = 0;
        for (String id : mSelectedIds) {
        	selectedIds[i++] = id;
        }
        
        int selectAllCount = 0;
        if (mSelectAll) {
        	selectAllCount = mTotalItemCount - mSelectedIds.size(); 
        	if (selectAllCount == 0) {
        		selectedIds = null;
        	}
        }
        
    	Intent intent =  new Intent();
    	intent.putExtra("mediatype", mMediaType);
    	intent.putExtra("syncids", selectedIds);
    	intent.putExtra("selectall", selectAllCount);
    	
    	intent.putExtra(PARAM_TOTAL_ITEM_COUNT, mTotalItemCount);
    	intent.putExtra(PARAM_RECEIVED_ITEM_COUNT, mReceivedItemCount);
    	intent.putExtra(PARAM_START_SYNC_POS, mStartSyncPos);
    	intent.putExtra(PARAM_ITEM_LIMIT, mItemLimit);
    	
    	setResult(RESULT_OK, intent);
    	finish();
    }
	
    /**
     * Download notices schedule one requery a second later. A termination or refusal first
     * restarts the first sync page when the connection was closed explicitly, then ends this
     * screen's sync if the cookie matches. State broadcasts with state 13 or 24 carry the total
     * item count.
     */
    public class SyncEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, Intent intent) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "SyncEventReceiver action: " + intent.getAction());
			
			// Check if file downloaded
			if (intent.getAction().equals("com.dalvato.service.download.phonebackup.filedownloaded")) {
	        	if (mRequerying == false) {
	    			mRequerying = true;
					mHandler.postDelayed(mRequery, 1000); // Requery in a second
	        	}
			}
			else if (intent.getAction().equals("com.dalvato.sync.client.phonebackup.syncterminated") || intent.getAction().equals("com.dalvato.sync.client.phonebackup.synccannotstart")) {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "SyncEventReceiver action explicit:    " + intent.getBooleanExtra("explicitcloseconnection", false));
				if (intent.getBooleanExtra("explicitcloseconnection", false)) {
		        	setProgressIcon(true);
					SyncManager.explicitConnection = false;
		    		mStartPos = 0;
		    		mCount = AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE;
		    		mHandler.post(mDisplayPopupOrSync);
				}
				// getLongExtra falls back to -1, which never equals a cookie taken from the
				// current time or the zeroed cookie.
				if (mSyncCookie == intent.getLongExtra("cookies", -1)) {
		            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "SyncEventReceiver current sync");
		            
		            mSyncCookie = 0;
		            
		            if (intent.getAction().equals("com.dalvato.sync.client.phonebackup.synccannotstart")) {
		            	// A refused sync leaves no listing, so the total is zeroed and the query
		            	// runs again.
		            	mTotalItemCount = 0;
	            		startQuery();
		            }
		            else {
		            	if (mMediaType != 4) {
		                	getThumbnails();
		            	}
		            	mButtonMore.setEnabled(mItemLimit < mTotalItemCount);
		            }
					mSyncState = SYNC_STATE_TERMINATED;
					
        			// Release wake lock
					mWakeLock.release();
					
		            displayErrorIfAny(intent.getIntExtra("syncretcode", 0));
	            }
			    else if (intent.getAction().equals("com.dalvato.sync.client.phonebackup.syncterminated") && !intent.getBooleanExtra("explicitcloseconnection", false)) {
			    	setProgressIcon(true);
			    	int startPos = 0;
			    	int count = AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE; 
		            startSync(startPos, count);
			    }
			}
			else { // Sync state
				int state = intent.getIntExtra("syncstate", -1);
				if (state == 13 || state == 24) {
					// The size arrives as a long and is narrowed to int; a missing extra gives -1.
					mTotalItemCount = (int) intent.getLongExtra("size", -1);
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "SyncEventReceiver - mTotalItemCount = " + mTotalItemCount);
					setSelectedCount();
		
					// Placeholders are added only on the first report, while none exist yet; this
					// also hides the spinner and reveals the gallery.
					if (mReceivedItemCount == 0) {
		               	addBlankThumbnails();
		            	
		            	setProgressIcon(false);
			    	}
				}
			}
		}
    };

}
