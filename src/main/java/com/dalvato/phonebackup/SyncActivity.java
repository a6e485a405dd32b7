/*
 * Drives and displays one backup, restore or sync run. onCreate reads the run parameters from
 * intent extras, or builds them from files shared by another app, then posts mDisplayPopupOrSync.
 * That runnable checks the Wi-Fi and roaming settings before startSync sends a start broadcast to
 * the sync service. Progress comes back as broadcasts that a SyncObserver turns into mHandler
 * messages; handleMessage copies the bundle keys into fields and calls updateResultsInUi, which
 * draws either the progress bar or, once a SyncError key arrives, a result screen or error popup.
 * Popups are child activities: mPopupId holds the request code of the one open, and
 * onActivityResult routes each answer to a retry, stop, exit or update download.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.tools.SyncObserver;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.media.connector.file.TFileParams;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Activity for the display of the synchronization state
 * 
 */
public class SyncActivity extends Activity implements View.OnClickListener {

    /**
     * Prefix of the log messages.
     */
    private static final String TAG = "SyncActivity - ";
    
    /**
     * Request code of the network-issue popup; in onActivityResult a result of 10 finishes with 10
     * and RESULT_OK exits with RESULT_OK.
     */
    private static final int REQUEST_CODE_NETWORK_ALERT = 0;
    
    /**
     * Request code shared by the unknown-device, low-battery and generic error popups; their
     * result is handled only while mPopupId is set.
     */
    private static final int REQUEST_CODE_SYNC_ALERT = 1;
    
    /**
     * Request code for SettingsAccountActivity opened after the account alert; RESULT_OK there
     * resends the sync with the same parameters.
     */
    private static final int REQUEST_CODE_BAD_ACCOUNT = 2;
    
    /**
     * Request code of the stop confirmation popup raised by onClickCancel.
     */
    private static final int REQUEST_CODE_CONFIRM_ABORT = 3;
    
    /**
     * Request code of the roaming confirmation popup; RESULT_OK sets mAcceptRoaming and starts the
     * sync with roaming allowed.
     */
    private static final int REQUEST_CODE_CONFIRM_ROAMING = 4;

    /**
     * Request code of the account-error alert shown for sync error 8209; its answer either
     * finishes or opens account settings.
     */
    private static final int REQUEST_CODE_ALERT_BAD_ACCOUNT = 5;

    /**
     * Request code of the critical update popup.
     */
    private static final int REQUEST_CODE_VERSION_CRITICAL = 6;
    
    /**
     * Request code of the optional update popup, raised by onClick on a finished screen when the
     * newversion preference is 1.
     */
    private static final int REQUEST_CODE_VERSION_AVAILABLE = 7;
    
    /**
     * Activity result code for OnActivityResult when auth is needed
     */
    private static final int REQUEST_CODE_AUTH_NEEDED = 8;
    
    /**
     * Request code of the popup shown when the server is full.
     */
    private static final int REQUEST_CODE_SERVER_FULL = 9;

    /**
     * Request code of the popup shown when the client is full.
     */
    private static final int REQUEST_CODE_CLIENT_FULL = 10;
    
    private static final int REQUEST_CODE_NONE = -1;
    
    /**
     * The activity itself, kept so the runnable, the polling thread and the helpers can reach a
     * Context.
     */
    private Context mContext;
    
    /**
     * Intent extra asking to resume synchronization (if any).
     */
    public static final String INTENT_SYNC_RESUME = "resumesync";
    
    /**
     * Intent extra giving the action to do (backup, restore or sync).
     */
    public static final String INTENT_SYNC_ACTION = "synaction";
    
    /**
     * Extra holding the int array of database ids; onCreate cancels the activity if it or
     * INTENT_SYNC_MODES is absent and no shared files supply them.
     */
    public static final String INTENT_SYNC_DB_IDS = "databasesids";
    
    /**
     * Extra holding the int array of sync modes; shareFromGallery builds it with one mode for each
     * database id it adds.
     */
    public static final String INTENT_SYNC_MODES = "syncmodes";
    
    /**
     * Extra holding photo ids as strings: for restore they are sent as guids, otherwise
     * getLongArray parses them to longs.
     */
    public static final String INTENT_PHOTO_IDS = "photoids";
    
    /**
     * When true, photo ids do not count toward mSyncingMultimedia, and for a restore the flag goes
     * with the guid list as excludephotoguids.
     */
    public static final String INTENT_EXCLUDE_PHOTOS = "excludephotos";
    
    /**
     * Extra holding video ids, handled the same way as photo ids.
     */
    public static final String INTENT_VIDEO_IDS = "videoids";

    /**
     * Exclusion flag for video ids, used like INTENT_EXCLUDE_PHOTOS.
     */
    public static final String INTENT_EXCLUDE_VIDEOS = "excludevideos";

    /**
     * Extra holding music file ids, handled the same way as photo ids.
     */
    public static final String INTENT_MUSIC_FILE_IDS = "musicids";

    /**
     * Exclusion flag for music ids, used like INTENT_EXCLUDE_PHOTOS.
     */
    public static final String INTENT_EXCLUDE_MUSIC_FILE = "excludemusic";
    
    /**
     * Intent extra asking to display sync result immediately.
     */
    public static final String INTENT_SHOW_SYNC_RESULT = "showsyncresult";
    
    /**
     * Progress units per item: the bar max is items times 100, so part of an item's bytes can fill
     * part of a step; 5 items give a max of 500.
     */
    private static final int PRECISION = 100;
    
    /**
     * No switch in this class has a case for this value, so it falls into their default branches.
     */
    public static final int SYNC_ACTION_NONE    = 0;
    
    /**
     * Backup selects the backup texts, and getResult reads ResultsValues[0][0] for it.
     */
    public static final int SYNC_ACTION_BACKUP  = 1;
    
    /**
     * Restore sends media ids as guid strings and triggers the media-mounted broadcast for
     * restored music.
     */
    public static final int SYNC_ACTION_RESTORE = 2;
    
    /**
     * Default when the INTENT_SYNC_ACTION extra is missing.
     */
    public static final int SYNC_ACTION_SYNC    = 3;
    
    /**
     * Intent extra asking to wait for the network before starting the sync.
     */
    public static final String INTENT_WAIT_FOR_3G = "waitfor3g";

    /**
     * Started for sync error 8223; if no activity handles it, the error is only logged and the
     * screen stays.
     */
    public static final String ACTION_SYNC_NOT_ALLOWED = "com.dalvato.phonebackup.SYNC_NOT_ALLOWED";
    /**
     * Started by displaySyncResult; if an activity handles it, this one finishes with 10,
     * otherwise the built-in result view is shown.
     */
    public static final String ACTION_SYNC_COMPLETED = "com.dalvato.phonebackup.SYNC_COMPLETED";
    /**
     * The action to do (backup, restore or sync)
     */
    private int mSyncAction = SYNC_ACTION_SYNC;
    
    /**
     * Shows the action in progress and is later replaced by the colored one-line result.
     */
    private TextView mTextView;
    
    /**
     * Shows the name of the item being transferred.
     */
    private TextView mName;

    /**
     * Shows the "current/total" item counter, hidden while the count is 0.
     */
    private TextView mViewItemsCount;
    
    /**
     * Determinate bar whose max is the item count times PRECISION.
     */
    private ProgressBar mProgressBar;
    
    /**
     * Animation kept visible while the run is active and hidden on a result.
     */
    private ProgressBar mProgressView;
    
    /**
     * Set after the user confirms stop; later step messages show the suspending text, and the
     * finished state closes the activity instead of showing a result.
     */
    private boolean mSyncStopped;

    /**
     * Stop button during a run; once finished it becomes the done button, and onClick exits or
     * offers an update instead of asking to stop.
     */
    private Button mButton;

    /**
     * Status icon shown with the built-in result, hidden in the full result when the error is
     * nonzero.
     */
    private ImageView mStatusView;
    
    /**
     * Shows mText, the current step text.
     */
    private TextView mStatus;
    
    /**
     * Receiver that forwards the sync broadcasts to mHandler; registered in onCreate, unregistered
     * and nulled in onDestroy.
     */
    private SyncObserver mSyncObserver;
    
    /**
     * Matches the terminated, state and cannot-start broadcasts.
     */
    private IntentFilter mIntentFilter;
    
	/**
	 * Set when a message carries SyncError or a notification opens the result; it switches
	 * updateResultsInUi to result mode and onClick to exit mode.
	 */
	private boolean mSyncFinished;

	/**
	 * Last error code; 0 and 8225 lead to the result display, and other values select a popup or
	 * action in updateResultsInUi.
	 */
	private int mSyncError;
	
	/**
	 * Sent as the resume extra by every startSync call.
	 */
	private boolean mResumeSync;
	
	/**
	 * Database ids sent to the service, from the intent or from shareFromGallery.
	 */
	private int[] mDbIds;
	
	/**
	 * Sync modes sent with mDbIds.
	 */
	private int[] mSyncModes;
	
	private String[] mPhotoIds;
	
	private String[] mVideoIds;
	
	private String[] mMusicFileIds;

	private boolean mExcludePhotos;
	
	private boolean mExcludeMusicFiles;
	
	private boolean mExcludeVideos;
	
	/**
	 * Label of the database being synced, chosen from the DatabaseId key and formatted into the
	 * item step texts.
	 */
	private String mDbName = "";
	
	/**
	 * True when any media id list is present and not excluded; after a successful authentication
	 * such a run finishes with result 1801 instead of retrying here.
	 */
	private boolean mSyncingMultimedia = false;
	
	/**
	 * Set at the authenticating step and cleared at connecting; errors 8196 and 8233 take the
	 * generic error path only when it is set, and it marks the interruption in the
	 * syncinterruptedby preference.
	 */
	private boolean mSyncHasBegun;
	/**
	 * From INTENT_WAIT_FOR_3G; makes mDisplayPopupOrSync poll for a connection before starting.
	 */
	private boolean mWaitFor3g;
	
	/**
	 * Request code of the popup currently displayed, -1 if none.
	 */
	private int mPopupId = -1;

	/**
	 * Raw step string of the last message, compared case-insensitively with the step resource
	 * strings.
	 */
	private String mSyncStep;

	/**
	 * Name of the current item; set to an empty string when a new count arrives, and kept when a
	 * message brings a null name.
	 */
	private String mItemName;

	/**
	 * Number of items in the current database; 0 hides the counter and leaves the bar max
	 * unchanged.
	 */
	private int mItemsCount;

	/**
	 * Bytes of the current item sent so far.
	 */
	private long mCurrentSize;

	/**
	 * Byte size of the current item; reset to 0 on every item change, so the bar falls back to
	 * whole steps until a new size arrives.
	 */
	private long mTotalSize;

	/**
	 * Current item number from the service, capped at mItemsCount; the bar treats it as the item
	 * in transfer, hence the minus one when a byte fraction is added.
	 */
	private int mCurrentItem;

	/**
	 * Text shown in mStatus, built from the step in handleMessage.
	 */
	private String mText;

	/**
	 * Set once the user accepts the roaming popup, and passed to later restarts so that acceptance
	 * is kept.
	 */
	private boolean mAcceptRoaming;

	/**
	 * Handler for the ACTION_SYNC_STATE intent sent from 
	 * the service.
	 */
	private final Handler mHandler = new Handler(){
		
		/**
		 * Updates the screen according to current state
		 */
		@Override
		public void handleMessage(Message a_Msg) {
			// Each bundle key is optional and is read on its own, so one message can update
			// several fields; the screen is redrawn once at the end.
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "handleMessage");
			}
			
			// Known database ids map to localized labels; any other id gives an empty label, which
			// then fills the item step texts.
			if (a_Msg.getData().containsKey("DatabaseId")) {
				int dbId = a_Msg.getData().getInt("DatabaseId");
				switch (dbId) {
				case 2:
					mDbName = getString(R.string.sync_contact_db);
					break;
				case 2048:
					mDbName = getString(R.string.sync_event_db);
					break;
				case 4:
					mDbName = getString(R.string.sync_file_db);
					break;
				case 4096:
					mDbName = getString(R.string.sync_photo_db);
					break;
				case 524288:
					mDbName = getString(R.string.sync_music_db);
					break;
				case 8192:
					mDbName = getString(R.string.sync_video_db);
					break;
				case 64:
					mDbName = getString(R.string.sync_sms_db);
					break;
				default:
					mDbName = "";
					break;
				}
			}
			
			// Get the step for conveying to the user.
			if (a_Msg.getData().containsKey("SyncStep")) {

				// The step is stored first because both the reset block and the text choice below
				// compare it, and updateResultsInUi shows only the derived mText.
				mSyncStep = a_Msg.getData().getString("SyncStep");
				
				// A new sync has started after the previous one finished:
				// reset the screen.
				if (mSyncFinished && (mSyncStep.equalsIgnoreCase(getString(R.string.sync_checking_differences))	||
									  mSyncStep.equalsIgnoreCase(getString(R.string.sync_intializing))			||
									  mSyncStep.equalsIgnoreCase(getString(R.string.sync_connecting)))) {
					
					if (AppConfig.DEBUG) {
						Log.d("PHONEBACKUP", TAG + "handleMessage resuming sync");
					}
					
	                // Restore the stop button.
	                mSyncFinished = false;
	                // Cleared so that an error in the new run before authenticating is judged as
	                // an early one.
	                mSyncHasBegun = false;

	                mSyncStopped = false;
	                mButton.setText(R.string.button_stop);

	                mProgressView.setVisibility(View.VISIBLE);
	                mStatus.setVisibility(View.VISIBLE);

	                mItemName = null;
	                mItemsCount = 0;
	                mCurrentItem = 0;

	                mName.setText("");
	                mName.setVisibility(View.VISIBLE);

	                mProgressBar.setProgress(0);
	                mProgressBar.setVisibility(View.VISIBLE);

	                mViewItemsCount.setText("");
	                mViewItemsCount.setVisibility(View.VISIBLE);

		            // Remove any popup still displayed.
		            if (mPopupId != -1) {
		            	if (AppConfig.DEBUG) {
		            		Log.d("PHONEBACKUP", TAG + "handleMessage remove popup");
		            	}
		            	// Closes the child popup started with this request code; clearing mPopupId
		            	// lets a later error open a new popup.
		            	finishActivity(mPopupId);
		            	mPopupId = -1;
		            }					
				}
				
				// While a stop is pending, any step shows the action's suspending text instead of
				// the step itself.
				if (mSyncStopped) {
					
					switch (mSyncAction) {
						case SYNC_ACTION_BACKUP:
							mText = getString(R.string.sync_backup_suspending);
							break;
						case SYNC_ACTION_RESTORE:
							mText = getString(R.string.sync_restore_suspending);
							break;
						case SYNC_ACTION_SYNC:
							mText = getString(R.string.sync_sync_suspending);
							break;
						default:
							if (AppConfig.DEBUG) {
								Log.e("PHONEBACKUP", TAG + "handleMessage: unknown syncAction: " + mSyncAction);
							}
					}		
				} else if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_connecting))) {
					// Connecting clears mSyncHasBegun and authenticating sets it, so an error
					// arriving between the two counts as early.
					mText = mSyncStep;
					mSyncHasBegun = false;
				} else
				if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_authenticating))) {
					mText = mSyncStep;
					mSyncHasBegun = true;
				} else
				if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_checking_differences))) {
					mText = mSyncStep;
				} else
				if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_receive_item)) ||
					mSyncStep.equalsIgnoreCase(getString(R.string.sync_send_item)) ||
					mSyncStep.equalsIgnoreCase(getString(R.string.sync_sync_item))	) {
					// The item step strings are format patterns whose placeholder takes the
					// database label, so the status names the database being transferred.
					mText = String.format(mSyncStep, mDbName);
				} else {
					// Any other step clears the status text.
					mText = "";
				}
			}
			
			// Get items count.
			if (a_Msg.getData().containsKey("ItemsCount")) {
				
				// A new count starts a new database: the counter restarts and the bar max becomes
				// count times PRECISION, so 12 items give 1200.
				mCurrentItem = 0;
				mItemsCount = a_Msg.getData().getInt("ItemsCount");

				if (mItemsCount != 0) {
					mViewItemsCount.setVisibility(View.VISIBLE);
					mProgressBar.setMax(mItemsCount * PRECISION);
				}

				mItemName = "";
			}
			
			// Get current item being transmitted.
			if (a_Msg.getData().containsKey("ItemCurrent")) {
				
				int previousItem = mCurrentItem;
				// The long value is narrowed to int and capped at the total, so the counter never
				// shows more than mItemsCount.
				mCurrentItem = (int)a_Msg.getData().getLong("ItemCurrent");

				if (mCurrentItem > mItemsCount) {
					mCurrentItem = mItemsCount;
				}
				
				// A new item drops the old byte total so stale sizes cannot place the bar inside
				// the wrong item.
				if (mCurrentItem != previousItem) {
					mTotalSize = 0;
				}
			}
			
			// Get current item name.
			if (a_Msg.getData().containsKey("ItemName")) {
				
				String name = a_Msg.getData().getString("ItemName");

				// A null name keeps the previous one on screen.
				if (name != null) {
					mItemName = name;
				}
			}

			// Get a current item size being transmitted if available.
			if (a_Msg.getData().containsKey("SizeCurrent")) {
				
				mCurrentSize = a_Msg.getData().getLong("SizeCurrent");
				
			}			

			// Get the total size of the current item if available.
			if (a_Msg.getData().containsKey("SizeTotal")) {

				mTotalSize = a_Msg.getData().getLong("SizeTotal");
				
			}
			
			// Get the synchronization error code.  
			if (a_Msg.getData().containsKey("SyncError")) {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBACKUP", TAG + "handleMessage sync finished");
				}
				// Any SyncError key, even 0, marks the run finished, and updateResultsInUi then
				// takes the result path.
				mSyncFinished = true;
				mSyncError = a_Msg.getData().getInt("SyncError");
			}
			
			// When the layout has this web view, it is kept from taking the initial focus.
			View v = findViewById(R.id.sync_result_details_media);
			if ( v != null) {
			    ((WebView)v).getSettings().setNeedInitialFocus(false);
			}
			
	        // Redraws from the fields, whether or not this message changed them.
	        updateResultsInUi();
		}
	};

	/**
	 * Starts the sync, or first asks for roaming confirmation or waits
	 * for the network when needed.
	 */
	private final Runnable mDisplayPopupOrSync = new Runnable() {
		@Override
		public void run() {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "mDisplayPopupOrSync.run()");
			}
			// Checks run in order: Wi-Fi-only mode on Wi-Fi starts at once; otherwise roaming
			// without the roaming preference asks first; otherwise the mWaitFor3g flag polls;
			// otherwise the sync starts directly.
			SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);
			if (SyncManager.syncOverWifi(mContext) && PhoneStateManager.isWifiNetWork(mContext)) {
				startSync(mDbIds, mSyncModes, mResumeSync, false);
			} else if (!settings.getBoolean("roaming", false) && PhoneStateManager.isRoamingNetwork(mContext)) {
				// The answer comes back in onActivityResult under REQUEST_CODE_CONFIRM_ROAMING.
				PopupActivity.launchPopupNoTitle(SyncActivity.this,
												 R.string.popup_roaming,
												 R.string.button_yes,
												 R.string.button_no,
												 REQUEST_CODE_CONFIRM_ROAMING);
			} else if (mWaitFor3g) {
				waitFor3gAndStartSync();
			} else {
				startSync(mDbIds, mSyncModes, mResumeSync, false);
			}
		}
	};
	
	/**
	 * Logs the raw flags and the three launch flags it tests; each test masks one bit, so other
	 * flags do not change the outcome.
	 */
	private void logFlags(Intent a_Intent) {
	    if (a_Intent != null) {
	    	int flags = a_Intent.getFlags();
	    	if (AppConfig.DEBUG) {
	    		Log.d("PHONEBACKUP", TAG + "FLAGS = " + flags);
	    	}
	    	if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
	        	if (AppConfig.DEBUG) {
	        		Log.d("PHONEBACKUP", TAG + "found FLAG_ACTIVITY_NEW_TASK");
	        	}
	    	}
	    	if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == Intent.FLAG_ACTIVITY_SINGLE_TOP) {
	        	if (AppConfig.DEBUG) {
	        		Log.d("PHONEBACKUP", TAG + "found FLAG_ACTIVITY_SINGLE_TOP");
	        	}
	    	}
	    	if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
	        	if (AppConfig.DEBUG) {
	        		Log.d("PHONEBACKUP", TAG + "found FLAG_ACTIVITY_CLEAR_TOP");
	        	}
	    	}
	    }
	}

    /**
     * Reads the sync parameters from the intent, sets up the screen and
     * either starts the sync or displays the result of a finished one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBACKUP", TAG + "onCreate");
    	}
        super.onCreate(savedInstanceState);
        logFlags(getIntent());
        // Locks the current orientation, so turning the device does not recreate the activity and
        // lose the progress kept in fields.
        blockOrientation();   
        
        mContext = this;
        String action = getIntent().getAction();   
        boolean showSyncResult = false;
        
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBACKUP", TAG + "onCreate: action = " + action);
    	}

    	// A notification result with 8212 or 8224, the client-full and server-full codes, skips
    	// reading the run parameters and goes straight to the result screen.
    	if (action != null && action.equalsIgnoreCase("com.dalvato.phonebackup.intent.action.ACTION_NOTIFICATION_SYNC_RESULT")) {
    		mSyncError = getIntent().getIntExtra("syncretcode", 0);
        	if (AppConfig.DEBUG) {
        		Log.d("PHONEBACKUP", TAG + "onCreate: retcode = " + mSyncError);
        	}	    			
    		if (mSyncError == 8212 ||
    			mSyncError == 8224) {
    			showSyncResult = true;

    			// The notification that opened this screen is removed.
    			SyncManager.hideNotification(mContext, true);
    		}
    	}

        // Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Attach the UI XML content.
		setContentView(R.layout.sync_activity);
		
    	if (!showSyncResult) {
	    	if (AppConfig.DEBUG) {
	    		Log.d("PHONEBACKUP", TAG + "onCreate: mSyncAction initialization begin");
	    	}
	        // Without the extra, the action defaults to a full sync.
	        mSyncAction  	 = getIntent().getIntExtra(INTENT_SYNC_ACTION, SYNC_ACTION_SYNC);
	    	if (AppConfig.DEBUG) {
	    		Log.d("PHONEBACKUP", TAG + "onCreate: mSyncAction initialization end");
	    	}
	        mResumeSync  	 = getIntent().getBooleanExtra(INTENT_SYNC_RESUME, false);	        
	        mDbIds			 = getIntent().getIntArrayExtra(INTENT_SYNC_DB_IDS);
	        mSyncModes		 = getIntent().getIntArrayExtra(INTENT_SYNC_MODES);
	        mPhotoIds		 = getIntent().getStringArrayExtra(INTENT_PHOTO_IDS);
	        mVideoIds		 = getIntent().getStringArrayExtra(INTENT_VIDEO_IDS);
	        mMusicFileIds	 = getIntent().getStringArrayExtra(INTENT_MUSIC_FILE_IDS);
	        mExcludeMusicFiles = getIntent().getBooleanExtra(INTENT_EXCLUDE_MUSIC_FILE, false);
	        mExcludePhotos 	 = getIntent().getBooleanExtra(INTENT_EXCLUDE_PHOTOS, false);
	        mExcludeVideos 	 = getIntent().getBooleanExtra(INTENT_EXCLUDE_VIDEOS, false);

	        mWaitFor3g       = getIntent().getBooleanExtra(INTENT_WAIT_FOR_3G, false);
	        
	        // Files shared from another app replace the id arrays with ones built from their URIs;
	        // a false return cancels the activity before anything starts.
	        if(Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()) ||
                    Intent.ACTION_SEND.equals(getIntent().getAction()))
	        {
	            boolean isSuccess = shareFromGallery();
	            if(!isSuccess){
	                if (AppConfig.DEBUG) {
	                    Log.e("PHONEBACKUP", TAG + "onCreate wrong parameters in send intent");
	                }    
	                setResult(Activity.RESULT_CANCELED);
	                finish();
	                return;
	            }
	        }
	        // && binds tighter than ||, so each list counts only when it is present and not
	        // excluded.
	        mSyncingMultimedia = (mPhotoIds != null && ! mExcludePhotos ||
	        					  mMusicFileIds != null && ! mExcludeMusicFiles ||
	        					  mVideoIds != null && ! mExcludeVideos);
	        // Both arrays are required, whether they come from extras or shareFromGallery; without
	        // them the activity cancels.
	        if (mDbIds == null || mSyncModes == null) {
	            if (AppConfig.DEBUG) {
	                Log.e("PHONEBACKUP", TAG + "onCreate wrong parameters in intent");
	            }    
	            setResult(Activity.RESULT_CANCELED);
	            finish();
	            return;
	        }
    	}
        // Local references to UI.
        mName 	  = (TextView) findViewById(R.id.contact_name);
        mStatus   = (TextView) findViewById(R.id.sync_status);
    	TextView screenHeader = (TextView) findViewById(R.id.screen_header);
    	mTextView = (TextView) findViewById(R.id.sync_type);
    	
    	if (!showSyncResult) {
	    	// Picks the progress text and header for the action; an unknown action leaves the
	    	// layout texts and only logs.
	    	switch (mSyncAction) {
	    		case SYNC_ACTION_BACKUP:
	    			mTextView.setText(R.string.backup_progress);
	    			screenHeader.setText(R.string.backup_header);
	    			break;
	    		case SYNC_ACTION_RESTORE:
	    			mTextView.setText(R.string.restore_progress);
	    			screenHeader.setText(R.string.restore_header);
	    			break;
	    		case SYNC_ACTION_SYNC:
	    			mTextView.setText(R.string.sync_progress);
	    			screenHeader.setText(R.string.sync_header);
	    			break;
				default:
					if (AppConfig.DEBUG) {
						Log.e("PHONEBACKUP", TAG + "onCreate: unknown syncAction: " + mSyncAction);
					}
	    	}
    	}    
        
        mProgressView  = (ProgressBar) findViewById(R.id.animation);
        
        mStatusView    = (ImageView) findViewById(R.id.status);
        
        mViewItemsCount  = (TextView) findViewById(R.id.contact_count);
        mViewItemsCount.setVisibility(View.INVISIBLE);
        
        mProgressBar   = (ProgressBar) findViewById(R.id.contact_progress_bar);
        // mItemsCount is still 0 here, so the bar starts with max 0 until an ItemsCount message
        // sets it.
        mProgressBar.setMax(mItemsCount);
        
        mButton        = (Button) findViewById(R.id.stop_sync);
	    mButton.setOnClickListener(this);
        
	    // The layout variant decides the result style: when db_sync_status exists, the
	    // per-database result is shown.
	    mFullSyncResult = (findViewById(R.id.db_sync_status) != null);
	    
        // Set up our intent filter.
        mIntentFilter = new IntentFilter("com.dalvato.sync.client.phonebackup.syncterminated");
        // The filter covers the run ending, progress updates and a start refusal.
        mIntentFilter.addAction("com.dalvato.sync.client.phonebackup.syncstate");
        mIntentFilter.addAction("com.dalvato.sync.client.phonebackup.synccannotstart");
        
        // Create observer to deal with intents
        mSyncObserver = new SyncObserver(this, mHandler, null, 1);

        // Register the observer for the sync broadcasts.
        Utils.registerReceiverNotExported(this, mSyncObserver, mIntentFilter);
        
		// The start is posted to the main-thread handler, so it runs after onCreate returns and
		// after the observer above is registered.
		if (!showSyncResult) {
	        // Start synchronization by posting a runnable.  The runnable checks
			// what mode we're in.  The goal here is to launch a dialog if those
			// conditions are true, or simply start the sync if they aren't.
	        mHandler.post(mDisplayPopupOrSync);
		} else {
			// Result-only path: progress widgets are hidden and the stored result is shown without
			// starting a run.
			mSyncFinished = true;
			mProgressView.setVisibility(View.INVISIBLE);
			mStatus.setVisibility(View.INVISIBLE);
			mName.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mViewItemsCount.setVisibility(View.INVISIBLE);
			displaySyncResult();
		}
    }

    private void blockOrientation() 
    {
    	// Requests the orientation in use at creation; an undefined or square configuration falls
    	// back to no-sensor.
    	switch (getResources().getConfiguration().orientation) {
	    	case Configuration.ORIENTATION_PORTRAIT:
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    		break;
	    	case Configuration.ORIENTATION_LANDSCAPE:
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    		break;
	    	default:
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    	}    	
	}
    
    
    @Override
    protected void onResume() {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBACKUP", TAG + "onResume");
    	}
    	super.onResume();
    }

    @Override
    protected void onPause() {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBACKUP", TAG + "onPause");
    	}
    	super.onPause();
    }

    @Override
    protected void onDestroy() {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBACKUP", TAG + "onDestroy");
    	}
        // Hides the notification and unregisters the observer; nulling the field keeps a second
        // call from unregistering again.
        SyncManager.hideNotification(mContext, true);
        if (mSyncObserver != null) {
        	unregisterReceiver(mSyncObserver);
        	mSyncObserver = null;
        }
    	super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBACKUP", TAG + "dispatchKeyEvent");
    	}
        // The event is only logged and passed on unchanged.
        event.getAction();
        return super.dispatchKeyEvent(event);
    }    

	/**
	 * Asks the user to confirm the stop with a text matching the action; storing the request code
	 * in mPopupId lets a finishing run or a new run close the popup.
	 */
	protected void onClickCancel() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onClickCancel");
		}
		
	    // Ask the user to confirm the stop.
		int popupText = 0;
		switch (mSyncAction) {
    		case SYNC_ACTION_BACKUP:
    			popupText = R.string.stop_backup;
    			break;
    		case SYNC_ACTION_RESTORE:
    			popupText = R.string.stop_restore;
    			break;
    		case SYNC_ACTION_SYNC:
    			popupText = R.string.stop_sync;
    			break;
			default:
				if (AppConfig.DEBUG) {
					Log.e("PHONEBACKUP", TAG + "onClickCancel: unknown syncAction: " + mSyncAction);
				}
		}		
		mPopupId = REQUEST_CODE_CONFIRM_ABORT;
	    PopupActivity.launchPopupNoTitle(this, 
				  						 popupText, 
				  						 R.string.button_yes, 
				  						 R.string.button_no,
				  						 mPopupId);
	}

	/**
	 * Builds the start broadcast for the sync service. Roaming is allowed if the roaming
	 * preference is set or the caller passes true. Each media list goes under its own keys: for a
	 * restore as string guids plus the exclude flag, otherwise as long ids. The mediatype bits are
	 * photos 4, music 1 and videos 2, so photos with videos give 6.
	 */
	private void startSync(int[]a_DbIds, int[]a_SyncModes, boolean a_Resume, boolean a_ConfirmRoaming) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "startSync");
		}
		SharedPreferences settings = mContext.getSharedPreferences(PreferencesManager.PREFS_NAME, 0); 
        boolean roaming = settings.getBoolean("roaming", false);
        if (!roaming) {
			roaming = a_ConfirmRoaming;				        	
        }
        
        int mediaType = 0;
        
    	// Starting new synchronization session. 
		Intent i = new Intent("com.dalvato.sync.client.phonebackup.startsync");
		i.putExtra("synccmd", 1);
		i.putExtra("databases", a_DbIds);
		i.putExtra("syncmodes", a_SyncModes);
		i.putExtra("resume", a_Resume);
		i.putExtra("roaming", roaming);
		i.putExtra("synctype", 0);
		i.putExtra("retrysync", false);
		i.putExtra("stopifnochange", false);
		if (mPhotoIds != null) {
			// Assigned rather than OR-ed because photos are checked first.
			mediaType = 4;
			if (mSyncAction == SYNC_ACTION_RESTORE) {
				i.putExtra("photoguids", mPhotoIds);
				i.putExtra("excludephotoguids", mExcludePhotos);
			} else {
				i.putExtra("photoids", getLongArray(mPhotoIds));
			}
		}
		if (mMusicFileIds != null) {
			mediaType |= 1;
			if (mSyncAction == SYNC_ACTION_RESTORE) {
				i.putExtra("musicguids", mMusicFileIds);
				i.putExtra("excludemusicguids", mExcludeMusicFiles);
			} else {
				i.putExtra("musicids", getLongArray(mMusicFileIds));
			}
		}
		if (mVideoIds != null) {
			mediaType |= 2;
			if (mSyncAction == SYNC_ACTION_RESTORE) {
				i.putExtra("videoguids", mVideoIds);
				i.putExtra("excludevideoguids", mExcludeVideos);
			} else {
				i.putExtra("videoids", getLongArray(mVideoIds));
			}
		}
		i.putExtra("mediatype", mediaType);		
		mContext.sendBroadcast(i);

	}
	
	/**
	 * Parses each id with Long.parseLong into a same-length array; a non-numeric id throws
	 * NumberFormatException to the caller, and an empty array gives an empty result.
	 */
	private long [] getLongArray(String[] a_Ids) {
		long[] result = new long[a_Ids.length];
		for (int i = 0; i < a_Ids.length; i++) {
			result[i] = Long.parseLong(a_Ids[i]);
		}
		return result;
	}
	
	/**
	 * Polls connectivity on a new thread once a second for at most 30 checks, about 30 seconds,
	 * then calls startSync whether or not it connected, so the broadcast goes out from that
	 * thread.
	 */
	private void waitFor3gAndStartSync() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "waitFor3gAndStartSync");
		}
		new Thread() {
		    @Override
		    public void run() {
		    	int count = 0;
		    	boolean connected;
		    	do {
		    		connected = PhoneStateManager.isNetworkConnected(SyncActivity.this);
		    		if (connected) {
		    			if (AppConfig.DEBUG) {
							Log.d("PHONEBACKUP", TAG + "connected!");
						}   	
		    		} else {
		    			try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
			    			if (AppConfig.DEBUG) {
								Log.e("PHONEBACKUP", TAG + "onActivityResult", e);
							}   	
						}
		    		}
		    		// The count rises on both branches, so a connection found at the first check
		    		// ends the loop after one try.
		    		count++;
		    	} while (!connected && count < 30);

				// mAcceptRoaming is passed so that a roaming acceptance given earlier still holds.
				startSync(mDbIds, mSyncModes, mResumeSync, mAcceptRoaming);
		    }
		}.start();
	}
	
	/**
	 * Called from the sub activity, when the launched intent is stopped. 
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onActivityResult");
		}						

		// Routes each child activity's result by its request code; codes with no case exit with
		// RESULT_OK.
		switch (a_RequestCode) {

    		case REQUEST_CODE_VERSION_AVAILABLE:
		    	
    			if (a_ResultCode == Activity.RESULT_OK) {
    				// Update accepted: the download starts and the activity finishes with 10;
    				// declining exits with RESULT_OK.
    				PhoneBackupActivity.startDownloadNewVersion(this);
    				setResult(10);					
    				finish();
    			} else {
    				exitResultOK();
    			}

		    	break;
		    	
    		case REQUEST_CODE_VERSION_CRITICAL:

    			if (a_ResultCode == Activity.RESULT_OK) {
    				PhoneBackupActivity.startDownloadNewVersion(this);
    				setResult(10);					
    				finish();
    			} else {
    				exitResultOK();
    			}
    			
		    	break;
		    	
    		case REQUEST_CODE_CLIENT_FULL:
    		case REQUEST_CODE_SERVER_FULL:

    			// With the full result layout the result is already on screen, so closing the
    			// popup keeps the activity open.
    			if (mFullSyncResult) {
    				// result already displayed
    			} else {
    				exitResultOK();
    			}
    			break;

    		case REQUEST_CODE_ALERT_BAD_ACCOUNT:
			    			    
                // If syncAuthMsisdn returns true the activity just finishes; otherwise account
                // settings open, and their answer comes under REQUEST_CODE_BAD_ACCOUNT.
                if (SyncManager.syncAuthMsisdn(this)) {
                    finish();
                } else {
                    mPopupId = -1;
                    Intent i = new Intent(this, SettingsAccountActivity.class);
                    startActivityForResult(i, REQUEST_CODE_BAD_ACCOUNT);
                }
                
                break;
                
    		case REQUEST_CODE_BAD_ACCOUNT:
    			
    			if (a_ResultCode == Activity.RESULT_OK) {
    				// New account accepted: the progress widgets return, the error state is
    				// cleared and the same run is sent again.
    				mProgressView.setVisibility(View.VISIBLE);
    				mStatus.setVisibility(View.VISIBLE);
    				mName.setVisibility(View.VISIBLE);
    				mProgressBar.setVisibility(View.VISIBLE);

    				// Retry with new account value.
					mBadAccountStarted = false;
				    mSyncFinished = false;
				    mSyncError 	  = 0;
			        startSync(mDbIds, mSyncModes, mResumeSync, mAcceptRoaming);
    			} else {
    				exitResultOK();
    			}
    			break;
    			
    		case REQUEST_CODE_CONFIRM_ROAMING:
    			
    			if (a_ResultCode == Activity.RESULT_OK) {
    				mAcceptRoaming = true;
 					startSync(mDbIds, mSyncModes, mResumeSync, mAcceptRoaming);
    			} else {
    				exitResultOK();
    			}
    			break;    		
	    			
    		case REQUEST_CODE_AUTH_NEEDED:
    			if (a_ResultCode == Activity.RESULT_OK) {
    				// After authentication, media runs return to the caller with 1801; others
    				// clear the error and go through the network wait before retrying.
    				if (mSyncingMultimedia) {
    					setResult(1801);
    					finish();
    				} else {
						mProgressView.setVisibility(View.VISIBLE);
						mStatus.setVisibility(View.VISIBLE);
						mName.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.VISIBLE);

						// Retry with new account value.
					    mSyncFinished = false;
					    mSyncError 	  = 0;
						waitFor3gAndStartSync();
    				}
    			} else {
    				finish(); // or layout will stay forever
    			}
    			break;    		

    		case REQUEST_CODE_CONFIRM_ABORT:

    			// Clears mPopupId only if it still names this popup, leaving any other recorded
    			// popup alone.
    			if (mPopupId == REQUEST_CODE_CONFIRM_ABORT) {
    				mPopupId = -1;
    			}
    			if (a_ResultCode == Activity.RESULT_OK) {
    				// Cancel synchronization altogether. We provide the code
    				// that the activity class should expect upon its return.
    				// Also, if sync is left in a pending state (thread not killed),
    				// we disable the stop button immediately.
    				
					if (!mSyncFinished && !TVoxSyncAccount.isSyncing(mContext)) {
	    				setResult(10);
	    				finish();
    				}

					// Stop the sync.
                    SyncManager.stopSync(this, false);
				    mButton.setEnabled(false);
					mName.setVisibility(View.INVISIBLE);
					mProgressBar.setVisibility(View.INVISIBLE);
					mViewItemsCount.setVisibility(View.INVISIBLE);
					// mSyncStopped makes the next finished state close the activity rather than
					// show a result.
					mSyncStopped = true;
					
					// Record that the sync was interrupted by the user.
		            SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0); 
		            SharedPreferences.Editor editor = settings.edit();
		            // The value 1 records a stop by the user; the result and full-storage paths
		            // write 0, and an error after authenticating writes 2.
		            editor.putInt("syncinterruptedby", 1);
					editor.commit();
				}
    			break;

    		case REQUEST_CODE_NETWORK_ALERT:
    			if (mPopupId != -1) {
    				mPopupId = -1;
    				// A result of 10, or the complete network popup disabled, finishes with 10;
    				// RESULT_OK exits OK, and any other code only clears mPopupId.
    				if (a_ResultCode == 10 || !AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
    					setResult(10);
						finish();
    				} else if (a_ResultCode == Activity.RESULT_OK) {
    					exitResultOK();
    				}
    			} 						
    			break;
    			
    		case REQUEST_CODE_SYNC_ALERT:
    			// Handled only while a popup is recorded; mPopupId is cleared only on the OK path.
    			if (mPopupId != -1) {
	    			if (a_ResultCode == 10) {
						setResult(10);
						finish();
	    			} else if (a_ResultCode == Activity.RESULT_OK) {
	    				exitResultOK();
	    				mPopupId = -1;
	    			}						
    			}
    			break;
	    			
    		default:
    			exitResultOK();
    			break;						
		}
	}
	
    /**
     * Updates the UI when synchronization state changes.
     */
    private void updateResultsInUi() {
    	
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBACKUP", TAG + "updateResultsInUi");
    	}
    	
    	// Result mode closes any open popup, then either finishes after a user stop or maps
    	// mSyncError; progress mode draws the counter and bar.
    	if (mSyncFinished) {
    		
    		// Remove any popup if needed in order to
    		// display the synchronization result.
    		if (mPopupId != -1) {
    			if (AppConfig.DEBUG) {
    				Log.d("PHONEBACKUP", TAG + "updateResultsInUi remove popup");
    			}
    			finishActivity(mPopupId);
    			mPopupId = -1;
    		}
    	
    		if (mSyncStopped) {
    			finish();
    		} else {
	
    			mProgressView.setVisibility(View.INVISIBLE);
    			mStatus.setVisibility(View.INVISIBLE);
    			mName.setVisibility(View.INVISIBLE);
    			mProgressBar.setVisibility(View.INVISIBLE);
    			mViewItemsCount.setVisibility(View.INVISIBLE);
	
    			// 0 and 8225 show the result, and in the per-database list 8225 is shown as a
    			// partial sync.
    			if (mSyncError == 0 ||
    				mSyncError == 8225) {
    				displaySyncResult();
    			} else
    			if (mSyncError == 8224) {
    				// Server full: the interruption record is reset, the full layout shows the
    				// result and may return a media-specific text, and 0 falls back to the generic
    				// server-full text.
    				PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME,
    						"syncinterruptedby", 0);

    				if (mPopupId == -1) {
	    				mPopupId = REQUEST_CODE_SERVER_FULL;
	    				int id = 0;
	    				if (mFullSyncResult) {
				    		id = displaySyncResult();
	    				}
    					if (id == 0) {
    						id = R.string.popup_database_server_full;
    					}

    					PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, id,
											                R.string.button_ok, mPopupId);
			    	}	
    			} else
    			if (mSyncError == 8212) {
    				// Client full, handled like server full with the client texts and request
    				// code.
    				PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME,
    						"syncinterruptedby", 0);

    				if (mPopupId == -1) {
	    				mPopupId = REQUEST_CODE_CLIENT_FULL;
	    				int id = 0;
	    				if (mFullSyncResult) {
				    		id = displaySyncResult();
	    				}
    					if (id == 0) {
    						id = R.string.popup_database_client_full;
    					}

    					PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, id,
											                R.string.button_ok, mPopupId);
			    	}	
    			} else
    			if (mSyncError == 8209) {
    				// 8209 opens the account-error alert unless mBadAccountStarted is set, and
    				// only when no popup is open.
    				if (!mBadAccountStarted) {
    					if (mPopupId == -1) {
			    			mPopupId = REQUEST_CODE_ALERT_BAD_ACCOUNT;
        					PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, 
        														R.string.popup_account_error,
        														R.string.button_ok, mPopupId);
    					}
    				}
    			} else
    			if(mSyncError == 8206){
    			    if (mPopupId == -1) {
    			        mPopupId  = -1;
                        PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, 
                                                            R.string.popup_renew_token_forbidden_error,
                                                            R.string.button_ok, mPopupId);    			        
    			    }
    			}
    			else
    			if (mSyncError != 8196 &&
    				mSyncError != 8233 ||
    				mSyncHasBegun) {
    				// 8210 shows the unknown-device popup under the shared alert code.
    				if (mSyncError == 8210) {
    					mButton.setText(R.string.button_done);
	    				if (mPopupId == -1) {
	    					mPopupId = REQUEST_CODE_SYNC_ALERT;
			    			PopupActivity.launchPopup(this, R.string.popup_error_title,
					    								  getString(R.string.popup_sync_unknown_device), 
					    								  R.string.button_ok, 
					    								  R.string.button_quit, 
					    								  REQUEST_CODE_CLIENT_FULL,
					    								  mPopupId);
	    				}	
    				} else
    				if (mSyncError == 8223) {
						try
						{
							// 8223 hands over to an external activity and finishes with 10;
							// without one, the activity stays with nothing shown.
							startActivity(new Intent(ACTION_SYNC_NOT_ALLOWED));
							setResult(10);
				            finish();
						}
						catch (ActivityNotFoundException e)
						{
							// no custom activity found
							if (AppConfig.DEBUG) {
								Log.e("PHONEBACKUP", TAG + "No activity found for: " + ACTION_SYNC_NOT_ALLOWED);
							}									
						}
                    }else
                    if (mSyncError == 8215) {
	    				// 8215 offers the critical update; yes starts the download, no exits.
	    				if (mPopupId == -1) {
        		    		mPopupId = REQUEST_CODE_VERSION_CRITICAL;
        		    		PopupActivity.launchPopup(
                                this,
                                R.string.update_title,
                                R.string.update_critical_text,
                                R.string.button_yes,
                                R.string.button_no,
                                mPopupId);
	    				}
        			} else
                    if (mSyncError == 8232) {
                        // 8232 and 8217 both open AuthNeededActivity, whose result is handled
                        // under REQUEST_CODE_AUTH_NEEDED.
                        startActivityForResult(new Intent(this, AuthNeededActivity.class), REQUEST_CODE_AUTH_NEEDED);
                    } else
                    if (mSyncError == 8217) {
                        startActivityForResult(new Intent(this, AuthNeededActivity.class), REQUEST_CODE_AUTH_NEEDED);
                    } else 
                    if (mSyncError == 8227) {
                		// 8227 shows the low-battery popup.
                		if (mPopupId == -1) {
            				mPopupId = REQUEST_CODE_SYNC_ALERT;
    		    			PopupActivity.launchPopup(this, R.string.popup_error_title,
    						    								  getString(R.string.sync_cannotrun_lowbattery), 
    								    						  R.string.button_ok, 
    								    						  R.string.button_quit, 
    								    						  REQUEST_CODE_CLIENT_FULL,
    								    						  mPopupId);
                		}
                    } else {
	    				// an error occurs and display the default popup	
                    	if (mSyncHasBegun) {
        	    			// Any other error after authenticating records an interruption with
        	    			// value 2 before the popup.
        	    			PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME,
        			            		    "syncinterruptedby", 2);
                    	}
                    	mButton.setText(R.string.button_done);
        				
        				// A bad battery level replaces the generic issue text with the low-battery
        				// one.
        				if (BatteryExManager.isBatteryLevelBad()){
        				    if (mPopupId == -1) {
                				mPopupId = REQUEST_CODE_SYNC_ALERT;
                		    	PopupActivity.launchPopup(this, R.string.popup_error_title,
                		    								  getString(R.string.sync_cannotrun_lowbattery),
                		    								  R.string.button_ok,
                		    								  R.string.button_quit, 
                		    								  REQUEST_CODE_CLIENT_FULL,
                		    								  mPopupId);
        				    }
                        }else{
	        				// an error occurs and display the default popup
		    				if (mPopupId == -1) {
	    						mPopupId = REQUEST_CODE_SYNC_ALERT;
				    			PopupActivity.launchPopup(this, R.string.popup_error_title,
				    								  	      getString(R.string.popup_sync_issue), 
				    								  		  R.string.button_ok, 
				    								  		  R.string.button_quit, 
				    								  		  REQUEST_CODE_CLIENT_FULL,
				    								  		  mPopupId);
		    				}	
                        }	
    				}
    			} else {
    				// Early network failure: the title and negative button are set only when the
    				// complete network popup is enabled, and the text depends on the Wi-Fi-only
    				// setting.
    				mButton.setText(R.string.button_done);
    				int resTitle = 0, resButtonNegative = 0, resText = 0;
    				if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
    					resTitle = R.string.popup_error_title;
    					resButtonNegative = R.string.button_quit;
    				}
    				if (SyncManager.syncOverWifi(this)) {
    					resText = R.string.popup_network_issue_wifi_auth;
    				} else
    				{
    					resText = R.string.popup_network_issue;
    				}
    				if (mPopupId == -1) {
	    				mPopupId = REQUEST_CODE_NETWORK_ALERT;
    					PopupActivity.launchPopup(this, resTitle,
						    					  	  getString(resText), 							
			    								  	  R.string.button_ok,
			    								  	  resButtonNegative,
			    								  	  REQUEST_CODE_CLIENT_FULL,
			    								  	  mPopupId);
						
    				}	

    			}
    			
    		}
    		
    	} else {
    		// Progress mode copies the fields to the widgets; the counter stays hidden after a
    		// stop.
    		mStatus.setText(mText);
    		mName.setText(mItemName);
    		
    		if (mItemsCount == 0) {
    			mViewItemsCount.setVisibility(View.INVISIBLE);
    		} else {
    			mViewItemsCount.setText(new StringBuilder(String.valueOf(mCurrentItem)).append("/").append(mItemsCount));
    			if (!mSyncStopped) {
    				mViewItemsCount.setVisibility(View.VISIBLE);
    			}
    		}
    		
			// With a known size the bar adds the byte fraction: 5 items give max 500, and item 3
			// with 40 of 100 bytes gives (3-1)*100+40 = 240; without a size, item 3 gives 300.
			// Multiplying as long before dividing avoids int overflow for large byte counts.
			if (mTotalSize != 0) {
				mProgressBar.setProgress((mCurrentItem-1)*PRECISION + (int)(mCurrentSize*(long)PRECISION/mTotalSize));
			} else {
				mProgressBar.setProgress(mCurrentItem*PRECISION);
			}
    	}
    }

    /**
     * True when the layout has the per-database status view; set in onCreate.
     */
    private boolean mFullSyncResult;
	/**
	 * Checked before the 8209 account alert, and cleared when a new account is retried.
	 */
	private boolean mBadAccountStarted;
	
	/**
	 * Resets the interruption record, then tries the ACTION_SYNC_COMPLETED activity; if it starts,
	 * this activity finishes with 10 and returns 0. Otherwise it shows the built-in result: the
	 * action and whether the error is 0 pick the text, and it returns the media-specific
	 * full-storage text from displayFullSyncResult, or 0.
	 */
	private int displaySyncResult() {
		int popupResId = 0;
		int syncResult = 0;
		try {
			PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME,
					"syncinterruptedby", 0);
			// call custom activity of first layout
			startActivity(new Intent(ACTION_SYNC_COMPLETED));
			setResult(10);
            finish();
		} catch (ActivityNotFoundException ex) {
			// no custom activity found
				mButton.setText(R.string.button_done);
				mStatusView.setVisibility(View.VISIBLE);
			
				switch (mSyncAction) {
		    		case SYNC_ACTION_BACKUP:
		    			if (mSyncError == 0) {
			    			syncResult = R.string.backup_success;
		    			} else {
			    			syncResult = R.string.backup_partial;
		    			}
		    			break;
		    		case SYNC_ACTION_RESTORE:
		    			if (mSyncError == 0) {
			    			syncResult = R.string.restore_success;
		    			} else {
			    			syncResult = R.string.restore_partial;
		    			}
		    			break;
		    		case SYNC_ACTION_SYNC:
		    			if (mSyncError == 0) {
			    			syncResult = R.string.sync_success;
		    			} else {
			    			syncResult = R.string.sync_partial;
		    			}
		    			break;
					default:
						if (AppConfig.DEBUG) {
							Log.e("PHONEBACKUP", TAG + "updateResultsInUi: unknown syncAction: " + mSyncAction);
						}
		    	}	    	
	    		
	    		// mFullSyncResult is true if the layout can display
	    		// the result of each database

	    		if (mFullSyncResult) {
		    		popupResId = displayFullSyncResult(syncResult);
		    		
	    		} else {
	    			// For the success texts the first nine characters are colored red.
	    			SpannableStringBuilder stringColorBuilder = new SpannableStringBuilder( this.getResources().getString(syncResult));
	    			if (syncResult == R.string.backup_success || syncResult == R.string.restore_success) {
	    				ForegroundColorSpan redColor = new ForegroundColorSpan(Color.RED);
	    				stringColorBuilder.setSpan(redColor, 0, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE );
	    			}
	    			mTextView.setText(stringColorBuilder);
	    			// After restoring music, ACTION_MEDIA_MOUNTED is broadcast for the external
	    			// storage root so the media index picks up the new files.
	    			if (mSyncAction == SYNC_ACTION_RESTORE && mMusicFileIds != null && mMusicFileIds.length > 0) {
		    			mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
							                              Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
	    			}
	    		}
		}
		return popupResId;
	}

	/**
	 * Loads the last stored history entry and writes one status line per database under the action
	 * result. It returns a media-specific full-storage text when a photo, music or video database
	 * ended with 8212 or 8224, with the last such database winning, else 0. It also fills the
	 * history link and the web link.
	 */
	private int displayFullSyncResult(int a_SyncResultId) {
		SyncProvider.TVoxSyncHistory last = SyncProvider.loadHistory(this);
		StringBuilder builder = new StringBuilder("");			
		int dbResId = 0;
		int news_status;
		
		int syncResult = 0;
		// The status icon is hidden only for a nonzero error.
		if (mSyncError != 0) {
		    mStatusView.setVisibility(View.INVISIBLE);
		}
		mTextView.setVisibility(View.INVISIBLE);
		TextView view = (TextView) findViewById(R.id.sync_result);
		view.setVisibility(View.VISIBLE);
		SpannableStringBuilder stringColorBuilder = new SpannableStringBuilder( this.getResources().getString(a_SyncResultId));
		if (a_SyncResultId == R.string.backup_success || a_SyncResultId == R.string.restore_success) {
			ForegroundColorSpan redColor = new ForegroundColorSpan(Color.RED);
			stringColorBuilder.setSpan(redColor, 0, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE );
		}
		view.setText(stringColorBuilder);	

		if (last.Databases != null) {
			for (TDataBaseParameters dataBaseParams : (ArrayList<TDataBaseParameters>) last.Databases) {
				
				boolean currentMedia = false;
				news_status = 0;
				// Maps the database id to its label; media databases set currentMedia so a
				// full-storage error selects the media popup text.
				switch (dataBaseParams.DbId) {
					case 2:
						dbResId = R.string.database_contact;
						break;
					case 2048:
						dbResId = R.string.database_event;
						break;
					case 4096:
						dbResId = R.string.database_photo;
						currentMedia = true;
						break;
					case 524288:
						dbResId = R.string.database_music;
						currentMedia = true;
						break;
					case 8192:
						dbResId = R.string.database_video;
						currentMedia = true;
						break;
					case 64:
						dbResId = R.string.database_sms;
						break;
				}
				
				// The per-database error selects the status text; any code other than 0, 8225,
				// 8212 and 8224 shows as failed.
				switch (dataBaseParams.LastError) {
					case 0:
						news_status = R.string.history_status_ok;
						break;
					case 8225:
						news_status = R.string.history_status_partial_sync;
						break;
					case 8212: {
						news_status = R.string.history_status_database_client_full;
				   		if (currentMedia) {
				   			syncResult = R.string.popup_database_client_full_media;
				   		}
						break;
					} case 8224: {
						news_status = R.string.history_status_database_server_full;
				   		if (currentMedia) {
				   			syncResult = R.string.popup_database_server_full_media;
				   		}
						break;
					} default:
						news_status = R.string.history_status_ko;
				}	
				if (builder.length() > 0) {
					builder.append("\n");
				}
				// The db_sync_status pattern takes the database label and status, and lines are
				// joined with newlines without a trailing one.
				builder.append(String.format(getString(R.string.db_sync_status), getString(dbResId), getString(news_status)));
				// A music database in a restore triggers the media-mounted broadcast, once for
				// each such entry.
				if (mSyncAction == SYNC_ACTION_RESTORE && dataBaseParams.DbId == 524288) {
	    			mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
							                          Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}
			}
		}
		view = (TextView) findViewById(R.id.db_sync_status);
		view.setVisibility(View.VISIBLE);
		view.setText(builder);
		
		view = (TextView) findViewById(R.id.sync_result_details);
		view.setVisibility(View.VISIBLE);							
		// History type 0 or 2 shows the backup history text, any other type the restore one;
		// tapping either opens SyncHistoryActivity.
		if (last.Type == 0 ||
			last.Type == 2) {
			view.setText(R.string.check_backup_history);
        } else {
        	view.setText(R.string.check_restore_history);
        }
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View a_V) {    
            	showHistory();
            }});                
		
        view = (TextView) findViewById(R.id.sync_result_url_web);
	    view.setVisibility(View.VISIBLE);								
	    // The link resource is parsed as HTML, and LinkMovementMethod makes its links clickable.
	    view.setText( Html.fromHtml(getResources().getString(R.string.sync_result_url)));
	    view.setMovementMethod(LinkMovementMethod.getInstance());
	    
		return syncResult;									
	}
	
	public void showHistory() {
		startActivity(new Intent(this, SyncHistoryActivity.class));
	}
	
	/** 
	 *  Returns the first result value for the current sync action.
	 */
	public int getResult(TDataBaseParameters dataBaseParams) {
		int addedDevice = 0;
		switch (mSyncAction) {
    		case SYNC_ACTION_BACKUP:
    			addedDevice = dataBaseParams.ResultsValues[0][0];
				break;
    		case SYNC_ACTION_RESTORE:
    			addedDevice = dataBaseParams.ResultsValues[2][0];
				break;
		}
		return addedDevice;
	}
	   
    /**
     * Handles onClick events from Android.
     */
	@Override
    public void onClick(View a_View) {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBACKUP", TAG + "onClick");
    	}
		// On a finished screen, a newversion preference of 1 offers the update and otherwise exits
		// OK; while running, the button asks to confirm the stop.
		switch (a_View.getId()) {
			case R.id.stop_sync:
				if (mSyncFinished) {
					SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);
					int flagNewVersion = settings.getInt("newversion", 0);
			        if (flagNewVersion==1) {
			    		mPopupId = REQUEST_CODE_VERSION_AVAILABLE;
	        			PopupActivity.launchPopup(this, R.string.update_title,
	        											R.string.update_available_text,
	        											R.string.button_yes,
	        											R.string.button_no,
	        											mPopupId);
			        } else {
		    			exitResultOK();
			        }
				} else {
					onClickCancel();
				}
				break;
	    }
	}
    
	/**
	 * Ends the activity with RESULT_OK; most decline and close paths use it.
	 */
	private void exitResultOK() {
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBACKUP", TAG + "onNewIntent");
    	}
        logFlags(newIntent);
        // setIntent makes getIntent return the new intent; only a notification result with 8212 or
        // 8224 changes the screen, and any other intent is just stored.
        setIntent(newIntent);
    	
        String action = getIntent().getAction();   
        
        if (AppConfig.DEBUG) {
    		Log.d("PHONEBACKUP", TAG + "onNewIntent: action = " + action);
    	}
        
		if (action != null && action.equalsIgnoreCase("com.dalvato.phonebackup.intent.action.ACTION_NOTIFICATION_SYNC_RESULT")) {
    		mSyncError = getIntent().getIntExtra("syncretcode", 0);
        	if (AppConfig.DEBUG) {
        		Log.d("PHONEBACKUP", TAG + "onNewIntent: retcode = " + mSyncError);
        	}	    			
    		if (mSyncError == 8212 ||
    			mSyncError == 8224) {

    			SyncManager.hideNotification(mContext, true);

	    		mSyncFinished = true;

		        mProgressView.setVisibility(View.INVISIBLE);
		        mStatus.setVisibility(View.INVISIBLE);
		        mName.setVisibility(View.INVISIBLE);
		        mProgressBar.setVisibility(View.INVISIBLE);
		        mViewItemsCount.setVisibility(View.INVISIBLE);
		        
	    		displaySyncResult();		    		
    		}
    	}		
	}
    
    /**
     * Turns shared stream URIs into id arrays. SEND brings one URI and other actions a list. A
     * file URI inside the app's data directory is rejected; other files are added to the
     * MediaStore by extension and their content URI replaces them. The last path segment then
     * becomes the media id, and a path containing images, video or audio selects the photo, video
     * or music database with mode 202. Returns false if any file was rejected or unsupported or an
     * exception occurred, and true when no EXTRA_STREAM is present.
     */
    public boolean shareFromGallery() {
        boolean isSuccess = true;
        System.out.println("$$$$ getIntent().getAction(): " + getIntent().getAction());
        if (getIntent().getExtras().containsKey(Intent.EXTRA_STREAM)) {
            try {
                ArrayList<Uri> uriList = new ArrayList<Uri>();
                ArrayList<String> sendPhotoIds = new ArrayList<String>();
                ArrayList<String> sendVideoIds = new ArrayList<String>();
                ArrayList<String> sendMusicFileIds = new ArrayList<String>();
                ArrayList<Integer> sendSyncModes = new ArrayList<Integer>();
                ArrayList<Integer> sendDbIds = new ArrayList<Integer>();
                Uri uriSend;
                if(!("android.intent.action.SEND".equals(getIntent().getAction()))) {
                    uriList = getIntent().getExtras().getParcelableArrayList(Intent.EXTRA_STREAM);
                }
                else { // "android.intent.action.SEND"
                    try{
                        uriSend = (Uri) getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM);
                        uriList.add(uriSend);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }

                if (uriList != null && !uriList.isEmpty()) {

                    Iterator<Uri> iterator = uriList.iterator();

                    while (iterator.hasNext()) {
                        Uri uri = iterator.next();
                        System.out.println("$$$$ uri path : " + uri.getPath());
                        System.out.println("$$$$ uri : " + uri);
                        System.out.println("$$$$ uri.getScheme() : " + uri.getScheme());
                        // A content URI path such as /external/images/media/42 yields id 42 in the
                        // photo database.
                        String path = uri.getPath().trim();
                        if (uri.getScheme().equals("file")) {
                            File tmpFile = new File(path).getCanonicalFile();
                            // Files under the app's private data directory are skipped and the
                            // result becomes false, while the other URIs are still processed.
                            if (isInPrivateStorage(tmpFile)) {
                                isSuccess = false;
                                continue;
                            }
                            // The display name is the last path segment, without any leading dot.
                            String fileName = path.substring(path.lastIndexOf("/")+1);
                            if (fileName.startsWith(".")) {
                                fileName = fileName.substring(1);
                            }
                            // The extension is the text after the last dot, matched
                            // case-sensitively against the photo and video extension lists.
                            String extn = path.substring(path.lastIndexOf(".")+1);
                            if(Arrays.asList(TFileParams.getExtPhoto()).contains(extn)) {
                                uri = Uri.parse(MediaStore.Images.Media.insertImage(mContext.getContentResolver(),tmpFile.getPath(), fileName,null));
                            } else {
                                if(Arrays.asList(TFileParams.getExtVideo()).contains(extn)) {
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Video.Media.TITLE, fileName);
                                    uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                                } else {
                                    isSuccess = false;
                                }
                            }
                            // The path is replaced by the new content URI's path, so the
                            // classification below sees the MediaStore form.
                            if(uri != null) {
                                path = uri.getPath().trim();
                            }
                        }
                        if(uri != null) {
                            // A URI whose path contains none of the three words adds nothing to
                            // the lists.
                            if(path.contains("images")) {
                                sendSyncModes.add(202);
                                sendDbIds.add(4096);
                                String mediaId = path.substring(path.lastIndexOf("/") + 1);
                                System.out.println("$$$$ image mediaId - " + mediaId);
                                sendPhotoIds.add(mediaId);
                            }
                            else {
                                if(path.contains("video")) {
                                    sendSyncModes.add(202);
                                    sendDbIds.add(8192);
                                    String mediaId = path.substring(path.lastIndexOf("/") + 1);
                                    System.out.println("$$$$ video mediaId - " + mediaId);
                                    sendVideoIds.add(mediaId);
                                } else {
                                    if (path.contains("audio")) {
                                        sendSyncModes.add(202);
                                        sendDbIds.add(524288);
                                        String mediaId = path.substring(path.lastIndexOf("/") + 1);
                                        System.out.println("$$$$ music mediaId - " + mediaId);
                                        sendMusicFileIds.add(mediaId);
                                    }
                                }
                            }
                        }
                    }

                    try {
                        int i;
                        // Each field is overwritten only when its list is non-empty, so otherwise
                        // the values read from the intent extras remain.
                        if (sendPhotoIds != null && sendPhotoIds.size() > 0) {
                            mPhotoIds = new String[sendPhotoIds.size()];
                            for (i = 0; i < sendPhotoIds.size(); i++) {
                                mPhotoIds[i] = sendPhotoIds.get(i);
                            }
                        }

                        if (sendVideoIds != null && sendVideoIds.size() > 0) {
                            mVideoIds = new String[sendVideoIds.size()];
                            for (i = 0; i < sendVideoIds.size(); i++) {
                                mVideoIds[i] = sendVideoIds.get(i);
                            }
                        }
                        if (sendMusicFileIds != null && sendMusicFileIds.size() > 0) {
                            mMusicFileIds = new String[sendMusicFileIds.size()];
                            for (i = 0; i < sendMusicFileIds.size(); i++) {
                                mMusicFileIds[i] = sendMusicFileIds.get(i);
                            }
                        }
                        if (sendDbIds != null && sendDbIds.size() > 0) {
                            mDbIds = new int[sendDbIds.size()];
                            for (i = 0; i < sendDbIds.size(); i++) {
                                mDbIds[i] = sendDbIds.get(i).intValue();
                            }
                        }
                        if (sendSyncModes != null && sendSyncModes.size() > 0) {
                            mSyncModes = new int[sendSyncModes.size()];
                            for (i = 0; i < sendSyncModes.size(); i++) {
                                mSyncModes[i] = sendSyncModes.get(i).intValue();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("$$$$ EXCEPTION : " + e);
                        return false;
                    }
                }

            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
                return false;
            }
        }
        return isSuccess;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links resolve first; it matches the
     * data directory itself or anything under it, and adding the separator stops a sibling such as
     * /data/data/app2 from matching /data/data/app.
     */
    private boolean isInPrivateStorage(File a_File) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String filePath = a_File.getCanonicalPath();
        return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
    }
}
