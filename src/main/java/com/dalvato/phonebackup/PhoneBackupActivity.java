/*
 * Shows the app's main menu as a list built from the mainMenuOrder resource, and turns a tapped
 * row into a backup, restore or sync, or opens another screen such as history, settings, help,
 * about or account. Starting a sync runs through a chain of child activities tied together by
 * request codes: an optional critical-update popup, then the settings checker, then an optional
 * database selection screen, and finally SyncActivity, with onActivityResult choosing each next
 * step. The chain shares state through fields (mSyncAction, mResume, mSyncHasMediaDb,
 * mWaitForWifiActivation) and through values kept in shared preferences. On a fresh launch, a
 * Runnable posted from onCreate may show startup popups for a new version, a backup reminder, a
 * change-count prompt or an interrupted sync.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncContactObserver;
import com.dalvato.service.sync.SyncEventsManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;

/**
 * Main activity of the application - main menu
 */
public class PhoneBackupActivity extends ListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Intent action for manage account
	 */
	public static final String ACTION_MANAGE_ACCOUNT = "com.dalvato.phonebackup.MANAGE_ACCOUNT";
	
	/**
	 * Intent action for settings edition
	 */
	public static final String ACTION_EDIT_SETTINGS = "com.dalvato.phonebackup.EDIT_SETTINGS";
	
	/**
	 * Intent action for history viewing
	 */
	public static final String INTENT_ACTION_VIEW_HISTORY = "android.intent.action.VIEW_HISTORY";

	/**
	 * Intent param for don't show the popup
	 */
	public static final String PARAM_DONT_SHOW_POPUP = "dontshowpopup";
	
	/**
	 * The tag for usage of Logs
	 */
	private static final String TAG = "PhoneBackupActivity - ";

	/**
	 * Array of text in main activity
	 */
    public static final int[] TextIds = {
		R.string.main_backup,    
		R.string.main_restore,
        R.string.main_sync,
        R.string.main_more_info,
        R.string.main_history,
        R.string.main_settings,
        R.string.main_about,
        // Account should always be the latest
        R.string.settings_account,
        };

    /**
     * Array of icons in main activity
     */
    public static final int[] IconIds = {
        R.drawable.icon_backup,    
        R.drawable.icon_restore,   
        R.drawable.icon_sync,      
        R.drawable.icon_more_info, 
        R.drawable.icon_history,   
        R.drawable.icon_settings,  
        R.drawable.icon_about,
        // Account should always be the latest
        R.drawable.icon_account,
        };
    
	/**
	 * The key telling that the activity state was already loaded
	 */
	private final static String ALREADY_LOAD = "alreadyLoad";

	/**
	 * Number of view layout (different sync actions)
	 */
	public static final int COUNT_VIEW_LAYOUT_SYNC = 5;

	/**
	 * Number of view layout (different sync actions)
	 */
	public static final int COUNT_VIEW_LAYOUT_BACKUP = 6;

	/**
	 * request code value for sync activity
	 */
	public static final int REQUEST_CODE_SYNC = 1;

	/**
	 * request code value for bad account activity
	 */
	public static final int REQUEST_CODE_BAD_ACCOUNT = 2;

	/**
	 * request code value for infos activity
	 */
	public static final int REQUEST_CODE_INFOS = 3;

	/**
	 * request code value for help activity
	 */
	public static final int REQUEST_CODE_HELP = 4;

	/**
	 * request code value for settings activity
	 */
	public static final int REQUEST_CODE_SETTINGS = 5;

	/**
	 * request code value for reminder popup
	 */
	public static final int REQUEST_CODE_REMINDER = 6;

	/**
	 * request code value for AT n changes popup
	 */
	public static final int REQUEST_CODE_AT_CHANGES = 7;

	/**
	 * request code value for settings checker activity
	 */
	public static final int REQUEST_CODE_CHECK_ACCOUNT = 8;

	/**
	 * request code value for resume sync popup
	 */
	public static final int REQUEST_CODE_SYNC_INTERRUPTED = 9;

	/**
	 * request code value for resume sync popup
	 */
	public static final int REQUEST_CODE_CLICK_SYNC_INTERRUPTED = 10;

	/**
	 * request code value for manage account activity
	 */
	public static final int REQUEST_CODE_MANAGE_ACCOUNT = 11;

	/**
	 * request code value for select databases popup
	 */
	public static final int REQUEST_CODE_SELECT_DBS = 12;

	/**
	 * request code value for version critical popup
	 */
	public static final int REQUEST_CODE_VERSION_CRITICAL = 13;

	/**
	 * request code value for activate wifi network activity
	 */
	public static final int REQUEST_CODE_ACTIVATE_WIFI = 14;

	/**
	 * request code value for wifi settings activity
	 */
	public static final int REQUEST_CODE_WIFI_SETTINGS = 15;

	/**
	 * result code value for launching sync activity
	 */
	public static final int RESULT_CODE_LAUNCH_SYNC = 1801;

	/**
	 * The array of text ids
	 */
	private int[] mTextIds;
	
	/**
	 * The array of icon ids 
	 */
	private int[] mIconIds;
	
	/**
	 * The adapter to display the main menu
	 */
	private BIconsListAdapter mAdapter;

	/**
	 * The current view layout count
	 */
	private int mCountViewLayout;
	
	/**
	 * The current sync action
	 */
	private int mSyncAction = 0;
	
	/**
	 * boolean for if the last sync has media db
	 */
	private boolean mSyncHasMediaDb;
	
	/**
	 * The context of this activity
	 */
	private Context mContext;

	/**
	 * Boolean value if the last sync failed
	 */
	private boolean mSyncInterrupted = false;

	/**
	 * History of last sync
	 */
	private SyncProvider.TVoxSyncHistory mHistory;
	
	/**
	 * network receiver
	 */
	private NetworkReceiver mNetworkReceiver;
	
	/**
	 * Boolean to known if we are waiting for wifi network activation or not 
	 */
	private boolean mWaitForWifiActivation;
	
	/**
	 * preferences 
	 */
	private SharedPreferences settings;
	
	/**
	 * Boolean to known if we are resuming a stopped sync or not 
	 */
	private boolean mResume;
	
    /**
     * Handler to launch popups
     */
    private Handler mHandler = new Handler();

    /**
     * Get the new version status
     * @return
     */
    private int getNewVersion() {
        // The stored newversion flag counts only while the installed versionName still matches the
        // name saved under oldversionnumber. A value of 0 skips the package lookup entirely.
        int newVersion = settings.getInt("newversion", 0);
        if (newVersion != 0) {
            try {
                // The installed version name is compared case-insensitively with the saved one.
                // When both are non-empty and differ, the app was updated after the flag was set.
                PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0); 
                String currVersionName = pkgInfo.versionName;
                String oldVersionName = settings.getString("oldversionnumber", "");
                if (oldVersionName != null && oldVersionName.length() > 0 &&
                        currVersionName != null && currVersionName.length() > 0 && !currVersionName.equalsIgnoreCase(oldVersionName)) {
                    // already autoupdated
                    newVersion = 0;
                    // Clearing both keys makes later calls return 0 without another lookup. For
                    // example, flag 2 with saved name 1.0 and installed 1.1 becomes 0 here, so no
                    // critical-update popup is shown.
                    SharedPreferences.Editor prefEditor = settings.edit();
                    prefEditor.putInt("newversion", newVersion);
                    prefEditor.putString("oldversionnumber", "");
                    // commit writes synchronously, so onClickStartSync already sees the cleared
                    // newversion when it reads it later.
                    prefEditor.commit();
                }
            } catch (Exception catchall) {
                // Any failure, such as the package lookup throwing, leaves the stored flag
                // untouched and returns it as it was read.
                if(AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "onCreate", catchall);
            }
        }
        return newVersion;
    }
    
	/**
	 * Display the popup if we have a database sync interrupted.
	 * @param a_SyncAction		The current action
	 * @return					true if a popup is displayed
	 */
	private boolean checkAndDisplayResume(int a_SyncAction) {
		// Re-reads the interruption state from preferences at click time rather than relying on
		// the values read in onCreate, so the decision reflects what is stored now.
		settings = getSharedPreferences(PreferencesManager.PREFS_NAME, MODE_PRIVATE);
		mSyncInterrupted = settings.getInt("syncinterrupted", 0) != 0;
		mSyncHasMediaDb = settings.getBoolean("syncHasMediaDb", false);
		// This overwrites mSyncAction with the stored last action. When a popup follows, that
		// value equals the tapped action, because the popup is only shown when the two match.
		mSyncAction = settings.getInt("synclastaction", 0);
		// A popup is only considered when the interrupted sync was the same kind as the tapped
		// row. For example, an interrupted restore (2) does not stop a backup tap (1).
		boolean dialogDisplayed = mSyncInterrupted && (mSyncAction == a_SyncAction);

		if (dialogDisplayed) {
			// displayResumePopup still returns false when syncinterruptedby is 0, and the caller
			// then starts a complete sync.
			dialogDisplayed = displayResumePopup(REQUEST_CODE_CLICK_SYNC_INTERRUPTED);
		}
		// If no sync or dialog not displayed, restart complete sync
		return dialogDisplayed;
	}
	
	/**
	 * Picks the resume popup text from mSyncAction and the stored syncinterruptedby value, then
	 * launches the popup. Returns false without showing anything when syncinterruptedby is 0.
	 */
	private boolean displayResumePopup(int a_RequestCode) {
		int textId;
        
        boolean dialogDisplayed = false;
        
        int syncInterruptedBy = settings.getInt("syncinterruptedby", 0);
        // If the last sync has been interrupted (2 means it failed)
        if (syncInterruptedBy != 0) {
        	// This default text is kept when mSyncAction is none of 1, 2 or 3.
        	textId = R.string.popup_sync_interrupted;
        	// Action 1 is backup, 2 restore and 3 sync. For each action, syncinterruptedby 2
        	// selects the failure wording and any other non-zero value the interruption wording.
        	// For example, action 2 with value 2 gives popup_last_restore_failure.
        	switch (mSyncAction) {
        		case 1: // backup
                    if (syncInterruptedBy == 2) {
            			textId = R.string.popup_last_backup_failure;
                    } else {
                		textId = R.string.popup_backup_interrupted;
                    }
                    break;
    
                case 2: // restore
                    if (syncInterruptedBy == 2) {
                		textId = R.string.popup_last_restore_failure;
                    } else {
                		textId = R.string.popup_restore_interrupted;
                    }
                    break;
    
                case 3: // sync
                    if (syncInterruptedBy == 2) {
                    	textId = R.string.popup_last_sync_failure;
                    } else {
                    	textId = R.string.popup_sync_interrupted;
                    }
                    break;
        	}

        	// The 12 passed here is the same number that onActivityResult treats as its own result
        	// case for both resume request codes.
        	PopupActivity.launchPopupNoTitle(this,
        			textId,
        			R.string.button_resume_sync_positive,
        			R.string.button_resume_sync_negative,
        			12,
        			a_RequestCode);
        	dialogDisplayed = true;
        }
        
		return dialogDisplayed;
	}	

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate");

        boolean alreadyLoad = false;
        boolean displayPopup = true;

		// mainMenuOrder holds indexes into TextIds and IconIds, so it both selects and orders the
		// rows. For example, {0, 2, 7} gives Backup, Sync and Account rows in that order. Every
		// value must lie in 0..7, or the copy loop below throws.
		int[] mainMenuOrder = getResources().getIntArray(R.array.mainMenuOrder);

        // ALREADY_LOAD is only present when onSaveInstanceState ran before this creation. In that
        // case the startup popups are not posted again.
        if ((savedInstanceState != null )&& savedInstanceState.getBoolean(ALREADY_LOAD)) {
			alreadyLoad = true;
        }
		// Check if synch is interrupted on one of the syncactions
		settings = getSharedPreferences(PreferencesManager.PREFS_NAME, MODE_PRIVATE);
		// These values feed the startup check in mDisplayPopups. mSyncAction here is the last
		// action that startSync stored.
		mSyncInterrupted = settings.getInt("syncinterrupted", 0) != 0;
		mSyncHasMediaDb = settings.getBoolean("syncHasMediaDb", false);
		mSyncAction = settings.getInt("synclastaction", 0);
		if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate: mSyncInterrupted=" + mSyncInterrupted);
		
		// mContext is used later by startSync and by the popup Runnable.
		mContext = this;
        // Declare main view content
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Init activity
        this.setContentView(R.layout.phonebackup_activity);
		// The row count follows mainMenuOrder rather than TextIds, so rows can be dropped or
		// reordered through resources alone.
		mCountViewLayout = mainMenuOrder.length;
		mTextIds = new int[mCountViewLayout];
		mIconIds = new int[mCountViewLayout];
		for (int i = 0; i < mainMenuOrder.length; i++) {
			mTextIds[i] = TextIds[mainMenuOrder[i]];
			mIconIds[i] = IconIds[mainMenuOrder[i]];
		}
        // load history
		mHistory = SyncProvider.loadHistory(this);

        // Prepare the ListView
        final ListView list = (ListView) findViewById (android.R.id.list);
        // The activity handles row clicks itself and dispatches on the tag that getView sets on
        // each row.
        list.setOnItemClickListener(this);
        // mAdapter must exist before onResume and onActivityResult call notifyDataSetChanged or
        // refresh on it.
        mAdapter = new BIconsListAdapter(this);
        setListAdapter(mAdapter);
        
        Bundle bundle = getIntent().getExtras();
        // Only an explicit true value suppresses the popups. A missing extra or false leaves them
        // on.
        if (bundle != null && bundle.containsKey(PARAM_DONT_SHOW_POPUP)) {
        	if(bundle.getBoolean(PARAM_DONT_SHOW_POPUP)) {
        		displayPopup = false;
        	} else {
        		displayPopup = true;
        	}
        	
        }
        // If we can, let's look to display a popup
        // popup associated with upgrade
        if (displayPopup && !alreadyLoad) {
        	// Posting to the main-thread handler runs the popup checks after onCreate and the
        	// current main-thread message have finished.
        	mHandler.post(mDisplayPopups);
        }

        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null) {
        	// The VIEW_HISTORY action opens the history screen (only when a dated history exists,
        	// see displayHistory) and then finishes this activity.
        	if (intent.getAction().equalsIgnoreCase(INTENT_ACTION_VIEW_HISTORY)) {
                // launch history activity
        		displayHistory();
        		// come back on phonebackup
        		finish();
        	}
        }
        
        // The receiver is registered under the same flag that onDestroy checks before
        // unregistering, which keeps the two calls paired.
        if (AppConfig.ENABLE_BUTTON_WIFI_SETTINGS) {
            registerNetworkObserver();
        }
    }
  
    /**
     * Activity onDestroy
     */
    @Override
    protected void onDestroy() {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onDestroy");
        if (AppConfig.ENABLE_BUTTON_WIFI_SETTINGS) {
            unregisterNetworkObserver();
        }
        
        super.onDestroy();
    }
	
    /**
     * Activity onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Portrait orientation is requested again on every resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        // The rows are redrawn on resume only while no dated history is loaded. Once a history is
        // present, the list is refreshed from onActivityResult instead.
        if (mHistory == null || mHistory.Date == 0) {
        	mAdapter.notifyDataSetChanged();
        }
    }
	
    /**
     * Register the listener for network modifications
     */
    private void registerNetworkObserver() {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "registerNetworkObserver");
        // The receiver is created once and reused on later registrations.
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();
        }
        if (mNetworkReceiver != null) {
            // Register for network modifications
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // The receiver is registered on this activity, so it gets CONNECTIVITY_ACTION
            // broadcasts only between this call and unregisterNetworkObserver.
            registerReceiver(mNetworkReceiver, filter);
        }
    }

    /**
     * Unregister the listener for network modifications
     */
    private void unregisterNetworkObserver() {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "unregisterNetworkObserver");
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
        }
    }

	/***************************************
	 * 
	 * Handler for item click
	 * 
	 ***************************************/
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onItemClick");
		// Every click begins as a new request. Only the wifi and resume paths set mResume to true,
		// and startSync forwards it to SyncActivity as resumesync.
		mResume = false;
		// The tag is the row's string resource id set in getView, so dispatch works by id whatever
		// order mainMenuOrder gives the rows.
		Integer id_action =(Integer) view.getTag();
		switch(id_action) {
			case R.string.main_more_info:
				displayHelp();
				break;
	        case R.string.main_backup:
	    	    // Sync actions use 1 for backup, 2 for restore and 3 for sync. When a resume popup
	    	    // is shown instead, the choice is completed in onActivityResult under
	    	    // REQUEST_CODE_CLICK_SYNC_INTERRUPTED.
	    	    if (!checkAndDisplayResume(1)) {
    				// Start backup
    				mSyncAction = 1;
	    			onClickStartSync();
	    	    }
				break;
	        case R.string.main_sync:
				if (!checkAndDisplayResume(3)) {
					 //starts sync
					mSyncAction = 3;
					onClickStartSync();
				}
				break;
	        case R.string.main_restore:
				if (!checkAndDisplayResume(2)) {
					// Start restore
					mSyncAction = 2;
					onClickStartSync();
				}
				break;
	        case R.string.main_history:
				// Does nothing when no dated history exists; getView also draws this row disabled
				// in that case.
				displayHistory();
				break;
			case R.string.main_about:
				displayInfos();
				break;
			case R.string.main_settings:
				displaySettings();
				break;
        	case R.string.settings_account:
        		displayAccount();
	        	break;
			default:
				break;
		}
	}

    @Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onActivityResult");
		// A result of 10 from any child is passed upward before the request code is examined: this
		// activity sets 10 as its own result and closes.
		if (a_ResultCode == 10) {
			// Forward the result code to the caller and close
			setResult(a_ResultCode);
			finish();
		} else {
			switch (a_RequestCode) {
				case REQUEST_CODE_SYNC:
					// RESULT_CODE_LAUNCH_SYNC restarts the whole chain from the version and
					// settings checks, after dbsselection is stored as -1.
					if(RESULT_CODE_LAUNCH_SYNC == a_ResultCode) {
						// Sync must be launched from sync failed
						PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME, "dbsselection", -1);
						this.onClickStartSync();
					} else {
						// For any other result, history is reloaded and the rows redrawn, so the
						// History row's enabled state follows the latest stored sync.
						mHistory = SyncProvider.loadHistory(this);
	        			mAdapter.refresh();
					}
					break;
				case REQUEST_CODE_CHECK_ACCOUNT:
					if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onActivityResult:REQUEST_CODE_CHECK_ACCOUNT ");
					// Any non-zero result from the settings checker continues the chain: a resume
					// reuses the full database lists through resumeSync, and a new sync lets the
					// user choose through selectDatabases. A result of 0 stops here.
					if (a_ResultCode != 0) {
						if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onActivityResult:mResume "  + mResume);
						if (mResume) {
							if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onActivityResult:calling resumeSync ");
							resumeSync();
						} else {
							selectDatabases();
						}
					}
					break;
				case REQUEST_CODE_SYNC_INTERRUPTED:
				case REQUEST_CODE_CLICK_SYNC_INTERRUPTED:
					// RESULT_OK resumes through the wifi check. Result 12 starts a new sync when
					// the popup came from a click, or clears the action when it came from startup.
					// Any other result closes this activity with result 10.
					if (a_ResultCode == Activity.RESULT_OK) {
						checkWifiBeforeResume();
					} else if (a_ResultCode == 12) {
						if (a_RequestCode == REQUEST_CODE_CLICK_SYNC_INTERRUPTED) {
							this.onClickStartSync();
						} else {
							mSyncAction = 0;
						}
					} else {
						setResult(10);
						finish();
					}
					break;
				case REQUEST_CODE_SELECT_DBS:
					if (Activity.RESULT_OK == a_ResultCode) {
						// Nothing starts when the selection screen returns no databases. The media
						// id arrays and exclude flags are passed on to SyncActivity unchanged.
						int[] databasesIds = a_Data.getIntArrayExtra("databasesIds");
						if (databasesIds != null && databasesIds.length > 0) {
							int[] syncModes = a_Data.getIntArrayExtra("syncModes");
							String[] photoids = a_Data.getStringArrayExtra("photoids");
							String[] videoids = a_Data.getStringArrayExtra("videoids");
							String[] musicids = a_Data.getStringArrayExtra("musicids");
							boolean excludemusic = a_Data.getBooleanExtra("excludemusic", false);
							boolean excludephotos = a_Data.getBooleanExtra("excludephotos", false);
							boolean excludevideos = a_Data.getBooleanExtra("excludevideos", false);
							startSync(databasesIds, syncModes, photoids, videoids, musicids, excludemusic, excludephotos, excludevideos);
						}
					}
					break;
				case REQUEST_CODE_REMINDER:
					// Accepting the reminder or the change-count prompt always starts a backup
					// (action 1).
					if (a_ResultCode == Activity.RESULT_OK) {
						mSyncAction = 1;
	        			onClickStartSync();
					}
					break;
				case REQUEST_CODE_AT_CHANGES:
					if (a_ResultCode == Activity.RESULT_OK) {
						// Start sync
						mSyncAction = 1;
						onClickStartSync();
					}
					break;
				case REQUEST_CODE_VERSION_CRITICAL:
					// Accepting the critical update opens the download page and closes the menu
					// with RESULT_CANCELED. Refusing leaves the menu open, but onClickStartSync
					// shows the same popup on each sync attempt while newversion stays 2.
					if (a_ResultCode == Activity.RESULT_OK) {
						startDownloadNewVersion(this);
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
					break;
				case REQUEST_CODE_ACTIVATE_WIFI:
					// A cancelled wifi activation popup falls back to the system wifi settings
					// screen. That screen's return, under REQUEST_CODE_WIFI_SETTINGS, always
					// continues with checkWifiBeforeResume.
					if (a_ResultCode == Activity.RESULT_CANCELED) {
						Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivityForResult(wifiIntent, REQUEST_CODE_WIFI_SETTINGS);
					} else {
						mWaitForWifiActivation = false;
					}
					break;
				case REQUEST_CODE_WIFI_SETTINGS:
					checkWifiBeforeResume();
					break;
				case REQUEST_CODE_SETTINGS:
					mHistory = SyncProvider.loadHistory(this);
					// the rows are redrawn in the language the settings may have changed
					mAdapter.refresh();
					break;
				// Nothing follows account management.
				case REQUEST_CODE_MANAGE_ACCOUNT:
					break;
				default:
					if (AppConfig.DEBUG) {
						Log.d("PHONEBACKUP", TAG + "onActivityResult : unknown requestCode " +a_RequestCode );
					}
					break;
			}
		}
	}	

	/**
	 * Resumes an interrupted sync by clearing the wifi wait, marking the run as a resume and
	 * restarting the checks through onClickStartSync. The settings checker's result then leads to
	 * resumeSync instead of database selection.
	 */
	private void checkWifiBeforeResume() {
		// Wifi state is only queried when the interrupted sync included media data.
		if (mSyncHasMediaDb) {
			PhoneStateManager.isWifiNetWork(this);
		}
		mWaitForWifiActivation = false;
		mResume = true;
		onClickStartSync();
	}

	private void displayHistory() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "displayHistory");
		// A Date of 0 means no sync has been recorded, so nothing opens.
		// AppConfig.DISPLAY_MULTIPLE_HISTORY chooses between the history list and the single
		// last-sync screen.
		if (mHistory != null && mHistory.Date != 0) {
			if (AppConfig.DISPLAY_MULTIPLE_HISTORY) {
				startActivity(new Intent(this, HistoryListActivity.class));
			} else {
				startActivity(new Intent(this, SyncHistoryActivity.class));
			}
		}
	}

	private void displaySettings() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "displaySettings");
		// Settings and account screens are started by implicit action. If no activity handles the
		// action, the exception is caught and the click has no effect beyond a debug log.
		try {
			startActivityForResult(new Intent(ACTION_EDIT_SETTINGS), REQUEST_CODE_SETTINGS);
		} catch (ActivityNotFoundException e) {
			if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "No activity found for: " + ACTION_EDIT_SETTINGS);
		}
	}

	private void displayInfos() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "displayInfos");
		startActivity(new Intent(this, AboutActivity.class));
	}

	private void displayHelp() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "displayHelp");
		startActivity(new Intent(this, HelpActivity.class));
	}

	private void displayAccount() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "displayAccount");
        try {
			startActivityForResult(new Intent(ACTION_MANAGE_ACCOUNT), REQUEST_CODE_MANAGE_ACCOUNT);
        } catch (ActivityNotFoundException e) {
            if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "No activity found for: " + ACTION_MANAGE_ACCOUNT);
        }
	}

	/**
	 * Every sync start passes through here. A stored newversion of 2 shows the critical-update
	 * popup instead of syncing; otherwise SettingsCheckerActivity runs and its result continues
	 * the chain under REQUEST_CODE_CHECK_ACCOUNT. settings is assigned in onCreate, so it is set
	 * before any click or result arrives.
	 */
	private void onClickStartSync() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onClickStartSync");
		// Check for new version
        int newVersion = settings.getInt("newversion", 0);
        if (newVersion == 2) {
            // 2 is critical new version, don't leave them if they want to sync
            PopupActivity.launchPopup(this, R.string.update_title, R.string.update_critical_text, R.string.button_yes, R.string.button_no, REQUEST_CODE_VERSION_CRITICAL);
        } else {
        	Intent settingsCheckerIntent = new Intent(this,SettingsCheckerActivity.class);
			startActivityForResult(settingsCheckerIntent, REQUEST_CODE_CHECK_ACCOUNT);
        }
	}

	/**
	 * Loads the database ids, their sync modes and their default selections for the current action
	 * from three parallel resource arrays, which must have the same length. A restore also sets
	 * syncType to 1 for the selection screen.
	 */
	private void selectDatabases() {
		if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "selectDatabases called ");
		
		int[] databasesIds = null;
		int[] syncModes = null;
		int[] databasesSelected = null;
		int syncType = 0;
		
		switch (mSyncAction) {
		case 1: // backup
			if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "case SyncActivity.SYNC_ACTION_BACKUP  ");
            databasesIds = getResources().getIntArray(R.array.databasesToBackup);
            syncModes = getResources().getIntArray(R.array.databasesBackupSyncModes);
            databasesSelected = getResources().getIntArray(R.array.databasesSelectedForBackup);
			break;
		case 2: // restore
            databasesIds = getResources().getIntArray(R.array.databasesToRestore);
            syncModes = getResources().getIntArray(R.array.databasesRestoreSyncModes);
            databasesSelected = getResources().getIntArray(R.array.databasesSelectedForRestore);
            syncType = 1;
			break;
		case 3: // sync
			if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "case SyncActivity.SYNC_ACTION_SYNC  ");
            databasesIds = getResources().getIntArray(R.array.databasesToSync);
            syncModes = getResources().getIntArray(R.array.databasesSyncSyncModes);
            databasesSelected = getResources().getIntArray(R.array.databasesSelectedForSync);
			break;
		default:
			break;
		}


		if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "dbIds  " + databasesIds);
		if(databasesIds!=null && AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "dbIds.length  " + databasesIds.length);
		// Below Eclair, entries with ids 4096, 8192 and 524288 are removed from all three arrays.
		// A counting pass sizes the new arrays, and a copying pass keeps the positions aligned.
		// For example, ids {1, 4096, 2} with modes {a, b, c} become {1, 2} and {a, c}.
		if (Integer.parseInt(Build.VERSION.SDK)<Build.VERSION_CODES.ECLAIR) {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "SDK lesser  " );
			// remove the databases 4096, 8192 and 524288 on older SDKs
			int realSize = databasesIds.length;
			for (int i = 0; i < databasesIds.length; i++) {
				if (databasesIds[i] == 4096 || 
						databasesIds[i] == 8192 || 
						databasesIds[i] == 524288 ) {
					realSize--;
				}
			}
			
			// New arrays are only built when at least one entry was removed; otherwise the
			// resource arrays are used as read.
			if (realSize < databasesIds.length) {
				int[] databasesIds2 = new int[realSize];
				int[] syncModes2 = new int[realSize];
	            int[] databasesSelected2 = new int[realSize];
				int pos = 0;
				for (int i = 0; i < databasesIds.length; i++) {
					if (databasesIds[i] != 4096 &&  
							databasesIds[i] != 8192 &&
							databasesIds[i] != 524288) {
						databasesIds2[pos] = databasesIds[i];
						syncModes2[pos] = syncModes[i];
			            databasesSelected2[pos] = databasesSelected[i];
			            pos++;
					}
				}
				databasesIds = databasesIds2;
				syncModes = syncModes2;
	            databasesSelected = databasesSelected2;
			}
		}
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "dbIds later " + databasesIds );
		if (databasesIds != null && AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "dbIds.length later  " + databasesIds.length);
		// With two or more databases the user chooses in DbSelectionActivity, whose result returns
		// under REQUEST_CODE_SELECT_DBS. With one database or none, the sync starts directly with
		// no media ids.
		if (databasesIds != null && databasesIds.length > 1) {
			// Launch databases selection activity
			Intent intent = new Intent(this, DbSelectionActivity.class);
			intent.putExtra("databasesIds", databasesIds);
			intent.putExtra("syncModes", syncModes);
			intent.putExtra("databasesSelected", databasesSelected);
			intent.putExtra("syncType", syncType);
			startActivityForResult(intent, REQUEST_CODE_SELECT_DBS);
		} else {
			startSync(databasesIds, syncModes);
		}
	}
	
	
	/**
	 * Rebuilds the full database and mode lists for mSyncAction with no selection screen and no
	 * SDK filtering. An action outside 1 to 3 passes null arrays to startSync.
	 */
	private void resumeSync() {
		if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "startSync");
	
		int[] databasesIds = null;
		int[] syncModes = null;
		
		switch (mSyncAction) {
		case 1: // backup
            databasesIds = getResources().getIntArray(R.array.databasesToBackup);
            syncModes = getResources().getIntArray(R.array.databasesBackupSyncModes);
			break;
		case 2: // restore
            databasesIds = getResources().getIntArray(R.array.databasesToRestore);
            syncModes = getResources().getIntArray(R.array.databasesRestoreSyncModes);
			break;
		case 3: // sync
            databasesIds = getResources().getIntArray(R.array.databasesToSync);
            syncModes = getResources().getIntArray(R.array.databasesSyncSyncModes);
			break;
		default:
			break;
		}

		startSync(databasesIds, syncModes);
	}
	
	/**
	 * Starts a sync without media id lists and without any exclusion flags.
	 */
	private void startSync(int[] databasesIds, int[] syncModes) {
		startSync(databasesIds, syncModes, null, null, null, false, false, false);
	}

	private void startSync(int[] databasesIds, int[] syncModes, String[] photosIds, String[] videosIds, String[] musicsIds, boolean excludemusic, boolean excludephotos, boolean excludevideos) {
		
		// The action is stored before launching, so a later onCreate or checkAndDisplayResume can
		// tell which kind of sync an interruption belongs to.
		PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "synclastaction", mSyncAction);

		// Every choice travels to SyncActivity as an extra, and its result returns under
		// REQUEST_CODE_SYNC.
		Intent syncIntent = new Intent(this, SyncActivity.class);

		// Add sync action
		syncIntent.putExtra("synaction", mSyncAction);
		syncIntent.putExtra("resumesync", mResume);

		// Add selected databases datas
		syncIntent.putExtra("databasesids", databasesIds);
		syncIntent.putExtra("syncmodes", syncModes);
		
		// Add selected medias datas
		syncIntent.putExtra("photoids", photosIds);
		syncIntent.putExtra("videoids", videosIds);
		syncIntent.putExtra("musicids", musicsIds);
		syncIntent.putExtra("excludemusic", excludemusic);
		syncIntent.putExtra("excludephotos", excludephotos);
		syncIntent.putExtra("excludevideos", excludevideos);
        
		// Launch sync activity
		startActivityForResult(syncIntent, REQUEST_CODE_SYNC);		
	}

	/**
	 * Builds a SyncActivity intent for a first sync from the databasesForFirstSync resources. The
	 * action extra is set to 1 only when SyncManager reports a backup product; otherwise no action
	 * extra is added.
	 */
	public static Intent getFirstSyncIntent(Context a_Context) {
		Intent syncIntent = new Intent(a_Context, SyncActivity.class);
		if (SyncManager.syncBackupProduct(a_Context)) {
			syncIntent.putExtra("synaction", 1);
		}
		
		// Add selected databases datas
        int[] databasesIds = a_Context.getResources().getIntArray(R.array.databasesForFirstSync);
        int[] syncModes = a_Context.getResources().getIntArray(R.array.databasesFirstSyncSyncModes);
		syncIntent.putExtra("databasesids", databasesIds);
		syncIntent.putExtra("syncmodes", syncModes);
		
		return syncIntent;
	}
	
	public static void startDownloadNewVersion(Activity a_Activity) {
        Intent versionIntent = new Intent(Intent.ACTION_VIEW);
        // A non-empty URL from SyncManager is opened directly. Otherwise a market search for this
        // package name is viewed.
        String PackageUrl = SyncManager.syncPackageDownloadUrl(a_Activity);
        if (PackageUrl != null && PackageUrl.length() > 0) {
        	versionIntent.setData(Uri.parse(PackageUrl));
        } else {
        	versionIntent.setData(Uri.parse("market://search?q=pname:" + a_Activity.getPackageName()));
        }
        a_Activity.startActivity(versionIntent);
	}
    
	/**
	 * Displays the startup popups (new version, reminder, after n changes, interrupted sync)
	 * */
    private final Runnable mDisplayPopups = new Runnable() {
        // Checks run in order: critical update, then either the reminder (backupmode 1) or the
        // change-count prompt (backupmode 5), then the interrupted-sync popup. The reminder and
        // change-count branches return once their popup is launched; the critical-update branch
        // does not.
        public void run() {
        	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "mDisplayPopups.run()");
        	//Check if a new version is available
        	int newVersion = getNewVersion();
        	// backupmode defaults to 1 when it was never stored.
        	int backupMode = settings.getInt("backupmode", 1);
        	if (newVersion == 2) {
                PopupActivity.launchPopup(PhoneBackupActivity.this, R.string.update_title, R.string.update_critical_text, R.string.button_yes, R.string.button_no, REQUEST_CODE_VERSION_CRITICAL);
            } else if (backupMode == 1 &&	mHistory != null && 
                    mHistory.Date != 0 && 
                    settings.getBoolean("reminder", false)) {
            	long now = System.currentTimeMillis();
            	// The reminder fires when the last sync is more than 30 days old: 30*24*60*60*1000
            	// = 2,592,000,000 ms. The long literal keeps this from overflowing int, whose
            	// limit is 2,147,483,647.
            	if (now - mHistory.Date > 30L*24*60*60*1000) { // 30 days difference
            		PopupActivity.launchPopupNoTitle(PhoneBackupActivity.this, 
            				R.string.popup_reminder, 
            				R.string.button_positive_popup_reminder, 
            				R.string.button_negative_popup_reminder, 
            				REQUEST_CODE_REMINDER);
            		// Returning here skips the interrupted-sync check. When the reminder is not
            		// due, control falls through to that check.
            		return;
            	}
            } else if (backupMode == 5) {
            	// The flag is reset to false right after the prompt is launched, so the prompt
            	// appears once per time the flag is set. The contact and event observers'
            	// setObserver methods are then called with this activity.
            	if (settings.getBoolean("popupAfterNChanges", false)) {
            		String question = "";
            		if (SyncManager.syncBackupProduct(mContext)) {
                    	question = getString(R.string.popup_backup_changes,AppConfig.AFTER_N_CHANGES);
            		} else {
            			question = getString(R.string.popup_sync_changes,AppConfig.AFTER_N_CHANGES);
            		}
            		PopupActivity.launchPopup(PhoneBackupActivity.this, 
    						0, 
    						question, 
    						R.string.button_yes, 
    						R.string.button_no, 
    						REQUEST_CODE_AT_CHANGES);
        			SharedPreferences.Editor prefEditor = settings.edit();
    				prefEditor.putBoolean("popupAfterNChanges", false);
    				prefEditor.commit();
                    SyncContactObserver.setObserver(mContext);
                    SyncEventsManager.setObserver(mContext);
            		return;
            	}
            }
            
            // check if sync has been interrupted
            if (mSyncInterrupted && mSyncAction != 0) {
            	displayResumePopup(REQUEST_CODE_SYNC_INTERRUPTED);
            }

            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "end of mDisplayPopups.run()");
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks the saved state so that a recreated activity skips the startup popups in onCreate.
        outState.putBoolean(ALREADY_LOAD, true);
        super.onSaveInstanceState(outState);
    }

    /**********************************************************************
     * 
     * 	Adapter - To fill the listview.
     * 
     **********************************************************************/
	public class BIconsListAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	
	    public BIconsListAdapter(Context context) {
	        // Cache the LayoutInflate to avoid asking for a new one each time.
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	
	    /**
	     * The number of items in the list is the number of main menu entries.
	     *
	     * @see android.widget.ListAdapter#getCount()
	     */
	    public int getCount() {
	        return mCountViewLayout;
	    }
	
	    /**
	     * Since the data comes from an array, just returning the index is
	     * sufficent to get at the data.
	     *
	     * @see android.widget.ListAdapter#getItem(int)
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	
	    /**
	     * Use the array index as a unique id.
	     *
	     * @see android.widget.ListAdapter#getItemId(int)
	     */
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Make a view to hold each row.
	     *
	     * @see android.widget.ListAdapter#getView(int, android.view.View,
	     *      android.view.ViewGroup)
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call. The tag holds the text resource id that
			// onItemClick switches on.
			View view = mInflater.inflate(R.layout.item_list, parent, false);
			TextView text = (TextView) view.findViewById(R.id.text);
			ImageView image = (ImageView) view.findViewById(R.id.icon);
            text.setText(mTextIds[position]);
            image.setImageResource(mIconIds[position]);
			// The History row is drawn disabled when no dated history exists; displayHistory
			// checks the same condition.
			if (mTextIds[position] == R.string.main_history && (mHistory == null || mHistory.Date == 0)) {
				view.setEnabled(false);
				text.setEnabled(false);
				image.setEnabled(false);
			} else {
				view.setEnabled(true);
				text.setEnabled(true);
				image.setEnabled(true);
			}
			view.setTag(mTextIds[position]);
	        return view;
	    }
	    
	    /**
	     * Called after mHistory is reloaded, so getView re-evaluates the History row.
	     */
	    public void refresh() {
	    	this.notifyDataSetChanged();
	    }
	}
	
    /**************************************************
     * 
     * 	Receiver for network modification.
     *
     **************************************************/
	public class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "NetworkObserver::onReceive "+intent.getAction());
			
			// Acts only while mWaitForWifiActivation is set. Once wifi is reported, the sync
			// resumes through onClickStartSync, as in checkWifiBeforeResume.
			if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (mWaitForWifiActivation) {
					if (PhoneStateManager.isWifiNetWork(PhoneBackupActivity.this)) {
						// Closes the activity that was started with REQUEST_CODE_ACTIVATE_WIFI, if
						// it is still open.
						finishActivity(REQUEST_CODE_ACTIVATE_WIFI);
						// The wait is cleared before restarting, so a further connectivity
						// broadcast does not start a second sync.
						mWaitForWifiActivation = false;
						mResume = true;
						onClickStartSync();
					}
				}
 			}
		}
	}

}
