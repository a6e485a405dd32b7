/*
 * Shows a screen where the user picks one of five backup or sync modes (manual reminder, daily,
 * weekly, monthly, or after N changes) with radio buttons, next to icons that open a settings
 * sub-screen for that mode. onCreate gets the mode from preferences or from the saved instance
 * state, sets up the views, reorders them from a resource array and checks the matching button.
 * onCheckedChanged then keeps one button checked and opens the sub-screen for the new choice, and
 * onActivityResult moves finished sub-screens on to database selection. On save, any mode other
 * than manual first passes a checker activity; setModeAndExit then stores the mode, resets the
 * schedule and registers or removes the contact observer. The msubActivityStarted flag is set when
 * a sub-activity is launched and cleared when its result returns; while it is set, onClick
 * launches nothing.
 */
package com.dalvato.phonebackup;

import java.util.Calendar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncContactObserver;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;

/**
 * Android activity to display the mode settings screen
 */
public class SettingsModeActivity extends SettingsStandardActivity implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener
{
	/** The Application TAG name used by Log function */
	private static final String TAG = "SettingsModeActivity - ";
	
	/**
	 * Request codes tell the sub-activities apart in onActivityResult, so each launch site and
	 * that dispatch must use the same value.
	 */
	protected static final int REQUEST_CODE_REMINDER = 1;
	protected static final int REQUEST_CODE_CHECK_ACCOUNT = 2;
	protected static final int REQUEST_CODE_DAY_OF_WEEK = 3;
	protected static final int REQUEST_CODE_DAY_OF_MONTH = 4;
	protected static final int REQUEST_CODE_SELECT_DBS = 5;
	
	/////////////
	// CONTROLS
	/////////////
    /** Reminder button */
	protected ImageView mReminder;
	/** Daily button */
    private ImageView mDaily;
    /** Weekly button */
    private ImageView mWeekly;
    /** Monthly button */
    private ImageView mMonthly;
    
    /** Manual radio button */
    private RadioButton mButtonManual;
    /** Daily radio button */
    private RadioButton mButtonDaily;
    /** Weekly radio button */
    private RadioButton mButtonWeekly;
    /** Monthly radio button */
    private RadioButton mButtonMonthly;
    /** After every N changes radio button */
    private RadioButton mButtonAtChanges;
    
    /** Weekly text - comment of the radio button */
    private TextView mTextWeekly;
    /** Monthly text - comment of the radio button */
    private TextView mTextMonthly;
    ///////////////////////
    // END OF CONTROLS
    ///////////////////////
       
    /** Current sync mode */
    private int mBackupMode;
    
    /** Keys of the saved instance state */
    private static final String AT_CHANGES_IS_CHECKED = "AtChangesIsChecked";
    private static final String MANUAL_IS_CHECKED = "ManualIsChecked";
    private static final String DAILY_IS_CHECKED = "dailyIsChecked";
    private static final String MONTHLY_IS_CHECKED = "monthlyIsChecked";
    private static final String WEEKLY_IS_CHECKED = "weeklyIsChecked";
    /**
     * The mode is saved apart from the button states, so a restore gets back the mode value held
     * before the recreation.
     */
    private static final String BACKUP_MODE = "backupMode";
    
    /** Boolean that indicates if the sub-activity (start under) is started */
    protected boolean msubActivityStarted = false;
    
    /** True while the first checked-change callback must only update the enabled states */
    private boolean mSkeepFirst;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) 
    {
        if(AppConfig.DEBUG){Log.d("PHONEBACKUP", TAG + "onCreate");}

        // The order array is read here but used only at the end, by reorganizeItems; its entries
        // are indices into that method's itemIds list.
        int[] configuration = getResources().getIntArray(R.array.scheduledSyncMenuOrder);
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_mode_activity);

        
		// Mode codes used throughout are 1 reminder, 2 daily, 3 weekly, 4 monthly and 5 at
		// changes; with no stored value the screen starts in reminder mode.
		mBackupMode = PreferencesManager.getInt(this, PreferencesManager.PREFS_NAME, "backupmode", 1);
		// When syncBackupProduct returns false, the header and title texts switch to the sync
		// wording; the behaviour stays the same.
		boolean lBackupProduct = SyncManager.syncBackupProduct(this);
		if(!lBackupProduct)
		{
			((TextView) findViewById(R.id.screen_header)).setText(R.string.settings_mode_sync_header);
			((TextView) findViewById(R.id.mode_title)).setText(R.string.settings_mode_sync);
			((TextView) findViewById(R.id.mode_text)).setText(R.string.settings_choose_sync_mode);
		}
        
        // Each icon gets both listeners; onTouch passes ACTION_DOWN to onClick for reminder,
        // weekly and monthly, so those open on press, while daily opens only through the normal
        // click.
        mReminder = (ImageView) findViewById(R.id.reminder);
        mReminder.setOnClickListener(this);
        mReminder.setOnTouchListener(this);
        mDaily = (ImageView) findViewById(R.id.daily);
        mDaily.setOnClickListener(this);
        mDaily.setOnTouchListener(this);
        mWeekly = (ImageView) findViewById(R.id.weekly);
        mWeekly.setOnClickListener(this);
        mWeekly.setOnTouchListener(this);
        mMonthly = (ImageView) findViewById(R.id.monthly);
        mMonthly.setOnClickListener(this);
        mMonthly.setOnTouchListener(this);
        
        mButtonManual = (RadioButton) findViewById(R.id.buttonmodemanual);
        mButtonDaily = (RadioButton) findViewById(R.id.buttonmodedaily);
        mButtonWeekly = (RadioButton) findViewById(R.id.buttonmodeweekly);
        mButtonMonthly = (RadioButton) findViewById(R.id.buttonmodemonthly);
        mButtonAtChanges = (RadioButton) findViewById(R.id.buttonmodeatchanges);
        
        boolean hasBeenRestored = false;
        // While set, the next onCheckedChanged, caused by defaultButtonToCheck.setChecked(true)
        // below, only sets which icons are enabled and launches no sub-activity.
        mSkeepFirst = true;
        
        // On restore, the checked states are set before the listeners are attached, so they fire
        // no callback; that is why mSkeepFirst is cleared here.
        if (icicle != null)  {
            mBackupMode = icicle.getInt(BACKUP_MODE, mBackupMode);

        	/* restore the radio buttons and enabled status for all of them */
            mButtonAtChanges.setChecked(icicle.getBoolean(AT_CHANGES_IS_CHECKED));
            mButtonManual.setChecked(icicle.getBoolean(MANUAL_IS_CHECKED));
            mButtonDaily.setChecked(icicle.getBoolean(DAILY_IS_CHECKED));
            mButtonWeekly.setChecked(icicle.getBoolean(WEEKLY_IS_CHECKED));
            mButtonMonthly.setChecked(icicle.getBoolean(MONTHLY_IS_CHECKED));

            mReminder.setEnabled(icicle.getBoolean(MANUAL_IS_CHECKED));
            mDaily.setEnabled(icicle.getBoolean(DAILY_IS_CHECKED));
            mWeekly.setEnabled(icicle.getBoolean(WEEKLY_IS_CHECKED));
            mMonthly.setEnabled(icicle.getBoolean(MONTHLY_IS_CHECKED));

            hasBeenRestored = true;
            mSkeepFirst = false;
        } else	
		{
        	
        	// On a fresh start, the daily icon is hidden unless database selection is on and at
        	// least two databases are set up, the same test selectDbs uses before launching
        	// DbSelectionActivity.
        	int[] dbIds = getResources().getIntArray(R.array.databasesForAutoSync);
			if ( !AppConfig.SELECT_DBS_FOR_AUTO_SYNC || dbIds == null || dbIds.length < 2) {
	        	mDaily.setVisibility(View.GONE);
			}
        }
        
        // Listeners are attached only now, after any restore, so restored checks cannot launch
        // sub-activities.
        mButtonManual.setOnCheckedChangeListener(this);
        mButtonDaily.setOnCheckedChangeListener(this);
        mButtonWeekly.setOnCheckedChangeListener(this);
        mButtonMonthly.setOnCheckedChangeListener(this);
        mButtonAtChanges.setOnCheckedChangeListener(this);
        
        mTextWeekly = (TextView) findViewById(R.id.textmodeweekly);
        mTextMonthly = (TextView) findViewById(R.id.textmodemonthly);
        
        // This starts as the at-changes button, so the switch below keeps it for mode 5 and for
        // any mode value not listed.
        RadioButton defaultButtonToCheck = (RadioButton)findViewById(R.id.buttonmodeatchanges);

        // Initially set weekly and monthly dates
        updateSubTexts();
        
        // A null message means AFTER_N_CHANGES is below 1, and the at-changes option is then
        // hidden.
        String atChangesMessage = getAtChangesString(this);
        if(atChangesMessage == null)
        {
        	defaultButtonToCheck.setVisibility(View.GONE);
        }
        else
        {
        	defaultButtonToCheck.setText(atChangesMessage);
        }
        
        mReminder.setEnabled(mBackupMode == 1);
        // Example: stored mode 3 gives focus to the weekly icon and picks the weekly radio button
        // to check.
        switch (mBackupMode)
        {
            case 1: // reminder
                mReminder.requestFocus();
                defaultButtonToCheck = (RadioButton)findViewById(R.id.buttonmodemanual); 
                break;
            case 2: // daily
            	defaultButtonToCheck = (RadioButton)findViewById(R.id.buttonmodedaily);
            	defaultButtonToCheck.requestFocus();
                break;
            case 3: // weekly
                mWeekly.requestFocus();
                defaultButtonToCheck = (RadioButton)findViewById(R.id.buttonmodeweekly);
                break;
            case 4: // monthly
                mMonthly.requestFocus();
                defaultButtonToCheck = (RadioButton) findViewById(R.id.buttonmodemonthly); 
                break;
            case 5: // at changes
            	defaultButtonToCheck.requestFocus();
                break;
            default:
                break;
        }
        // On a fresh start this check is what the mSkeepFirst pass in onCheckedChanged handles.
        if (!hasBeenRestored){
            defaultButtonToCheck.setChecked(true);
        }
        
        // Modify the order of menu options
        reorganizeItems(configuration);

        // Add and set OK/Cancel buttons 
        setSaveCancelButtons();
    }
    
    /** 
     * Modify the displaying order of menu options
     * @param 	a_configuration	Array with the relative order of options to modify
     */
    private void reorganizeItems(int[] a_configuration)
    {
    	// The position in this array is the index the configuration refers to: 0 manual, 1 daily,
    	// 2 weekly, 3 monthly, 4 at changes.
    	final int[] itemIds = new int[] 
    	{
    			R.id.item_mode_manual, R.id.item_mode_daily,
    			R.id.item_mode_weekly, R.id.item_mode_monthly,
    			R.id.item_mode_at_changes    			
    	};
    	View[] items = new View[itemIds.length];
    	
    	LinearLayout list = (LinearLayout)findViewById(R.id.mode_list);

    	for(int i = 0; i < itemIds.length; i++)
    	{
    		// The item views are fetched before removeAllViews, so they stay held here while
    		// detached and can be added back in the new order.
    		items[i] = findViewById(itemIds[i]);
    	}
    	
    	// This also drops any separators from the layout; new separators are placed between items
    	// by the loop below.
    	list.removeAllViews();
    	
    	// Items the configuration does not name are left out. Example: {0,2,3} shows manual,
    	// separator, weekly, separator, monthly and drops daily and at-changes. An index outside 0
    	// to 4 throws ArrayIndexOutOfBoundsException.
    	for(int i = 0; i < a_configuration.length; i++)
    	{
    		if(i != 0)
    		{
    			list.addView(View.inflate(SettingsModeActivity.this, R.layout.menu_item_separator, null));
    		}
    		list.addView(items[a_configuration[i]]);
    	}
    }
    
    /**
     * This function hooks up action for the sync mode radio buttons.
     */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// This first pass only matches the icon enabled states to the button just checked, without
		// opening any sub-screen.
		if (mSkeepFirst) {
			mSkeepFirst = false;
	        final int buttonId = buttonView.getId();
	        mReminder.setEnabled(buttonId == R.id.buttonmodemanual);
	        mDaily.setEnabled(buttonId == R.id.buttonmodedaily);
	        mWeekly.setEnabled(buttonId == R.id.buttonmodeweekly);
	        mMonthly.setEnabled(buttonId == R.id.buttonmodemonthly);
			return;
		}
		
		// Uncheck events are ignored; the setChecked(false) calls made by unsetOthers come back
		// into this method with isChecked false and stop here.
		if(isChecked)
		{
			// Keeps one of the five buttons checked by clearing the other four by hand.
			unsetOthers(buttonView.getId());

			Intent intent = null;
			// The at-changes button has no case, so choosing it only clears the others. Unlike
			// onClick, these launches do not set msubActivityStarted.
			switch (buttonView.getId()) {
				case R.id.buttonmodemanual:
					intent = new Intent(this, SettingsReminderActivity.class);
					startActivityForResult(intent, REQUEST_CODE_REMINDER);
					break;
					
				case R.id.buttonmodedaily:
					
					// check if we need to first choose db to sync before to go further
					mDaily.requestFocus();
					// selectDbs may launch nothing, depending on configuration; the daily choice
					// then needs no further step.
					selectDbs();
					break;

				case R.id.buttonmodeweekly:
					intent = new Intent(this, SettingsAutoSyncDayOfWeekActivity.class);
					startActivityForResult(intent, REQUEST_CODE_DAY_OF_WEEK);
					break;

				case R.id.buttonmodemonthly:
					intent = new Intent(this, SettingsAutoSyncDayOfMonthActivity.class);
					startActivityForResult(intent, REQUEST_CODE_DAY_OF_MONTH);
					break;				
			}
		}
	}
	
	/**
	 * Only the icon of the chosen mode stays enabled; for the at-changes button all four icons are
	 * disabled.
	 */
	private void unsetOthers(int a_ButtonId)
	{
        final int buttonId = a_ButtonId;
        mReminder.setEnabled(buttonId == R.id.buttonmodemanual);
        mDaily.setEnabled(buttonId == R.id.buttonmodedaily);
        mWeekly.setEnabled(buttonId == R.id.buttonmodeweekly);
        mMonthly.setEnabled(buttonId == R.id.buttonmodemonthly);

		if(mButtonManual.getId() != a_ButtonId)
		{
			mButtonManual.setChecked(false);
		}
		if(mButtonDaily.getId() != a_ButtonId)
		{
			mButtonDaily.setChecked(false);
		}
		if(mButtonWeekly.getId() != a_ButtonId)
		{
			mButtonWeekly.setChecked(false);
		}
		if(mButtonMonthly.getId() != a_ButtonId)
		{
			mButtonMonthly.setChecked(false);
		}
		if(mButtonAtChanges.getId() != a_ButtonId)
		{
			mButtonAtChanges.setChecked(false);
		}		
	}

	
	@Override
	public boolean onTouch(View a_View, MotionEvent a_Event)
	{
	    // Only the press is handled; other actions return false so normal touch handling goes on.
	    if (a_Event.getAction() != MotionEvent.ACTION_DOWN)
	    {
	        return false;
	    }
		
		// Returning true consumes the press for the three icons that open here. Daily falls to the
		// default, so its sub-screen opens through onClick on release.
		switch (a_View.getId())
		{
	        case R.id.reminder:
	        	onClick(a_View);
	            return true;
	        case R.id.weekly:
	        	onClick(a_View);
	            return true;
	        case R.id.monthly:
	        	onClick(a_View);
	            return true;
	        default:
	            return false;
	    }
	}

	/**
	 * This hook is called for each views in the layout that have a listener
	 * @param  a_View   The view
	 */
	@Override
	public void onClick(View a_View)
	{
		if(AppConfig.DEBUG){Log.d("PHONEBACKUP", TAG + "onClick");}

		switch (a_View.getId())
		{
			case R.id.reminder:
				// The flag stops a second launch from repeated taps until onActivityResult clears
				// it for this request code.
				if (!msubActivityStarted)
				{
					// Call the reminder settings menu
					Intent intent = new Intent(this, SettingsReminderActivity.class);
					startActivityForResult(intent, REQUEST_CODE_REMINDER);
					msubActivityStarted = true;
				}
				break;
			
			case R.id.daily:
				if (!msubActivityStarted)
				{
					selectDbs();
				}
				break;
			
			case R.id.weekly:
				if (!msubActivityStarted)
				{
					Intent intent = new Intent(this, SettingsAutoSyncDayOfWeekActivity.class);
					startActivityForResult(intent, REQUEST_CODE_DAY_OF_WEEK);
					msubActivityStarted = true;
				}
				break;
			
			case R.id.monthly:
				if (!msubActivityStarted)
				{
					Intent intent = new Intent(this, SettingsAutoSyncDayOfMonthActivity.class);
					startActivityForResult(intent, REQUEST_CODE_DAY_OF_MONTH);
					msubActivityStarted = true;
				}
				break;
		}
	}
	
	/**
     * Hook called when a sub-activity started from this screen returns
     */
    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
    {
    	if(AppConfig.DEBUG){Log.d("PHONEBACKUP", TAG + "onActivityResult");}

        // Results chain on: a saved reminder with the reminder on, or a confirmed weekly or
        // monthly day, leads to database selection.
        if (a_RequestCode == REQUEST_CODE_REMINDER)
        {
        	mReminder.requestFocus();
        	msubActivityStarted = false;
        	
        	// Reminder activated ?
        	if (a_ResultCode == RESULT_OK)
        	{
        		// Reads the value just saved by SettingsReminderActivity, with the same default of
        		// true that screen uses.
        		boolean reminder = PreferencesManager.getBoolean(this, PreferencesManager.PREFS_NAME, "reminder", true);
        		if (reminder){
        			selectDbs();
        		}
        	}
        }
        else if (a_RequestCode == REQUEST_CODE_DAY_OF_WEEK)
        {
        	// Update the weekly sub-text with new values
        	mWeekly.requestFocus();
        	updateWeeklySubText();
        	
        	msubActivityStarted = false;

        	if (a_ResultCode == RESULT_OK)
        	{
        		selectDbs();
        	}
        }
        else if (a_RequestCode == REQUEST_CODE_DAY_OF_MONTH)
        {
        	// Update sub-text of monthly item with new values
        	mMonthly.requestFocus();
        	updateMonthlySubText();
        	
        	msubActivityStarted = false;

        	if (a_ResultCode == RESULT_OK)
        	{
        		selectDbs();
        	}        	
        }
        else if (a_RequestCode == REQUEST_CODE_CHECK_ACCOUNT)
        {
        	// Only a confirmed check stores the mode; otherwise the screen still closes with
        	// RESULT_OK but leaves the stored mode as it was.
        	if (a_ResultCode ==  RESULT_OK)
        	{
        		// Set the new sync mode
        		setModeAndExit();
        	}
    		else
    		{
    			setResult(RESULT_OK);
    			finish();
    		}
        }
        else if (a_RequestCode == REQUEST_CODE_SELECT_DBS)
        {
        	 // The result of database selection is not read here; it only frees the screen for the
        	 // next launch.
        	 msubActivityStarted = false;
        }
    }
    
    private void updateSubTexts()
    {
    	updateWeeklySubText();
    	updateMonthlySubText();
    }
    
    /**
     * Set the sub text of weekly item with values set by former sub-activity
     */
    private void updateWeeklySubText()
    {
    	// The stored value is matched against Calendar day constants, and the current day is used
    	// if none is stored; a value that matches none leaves the sub-text empty.
    	int dayOfWeek = PreferencesManager.getInt(this, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", DateTools.getCurrentDayOfWeek());
    	String format = getString(R.string.settings_weekly_format);
    	String formattedText = null;
    	
    	String day = null;
        switch (dayOfWeek)
        {
            case Calendar.SUNDAY:
                day = getString(R.string.settings_sunday);
                break;

            case Calendar.MONDAY:
            	day = getString(R.string.settings_monday);
                break;

            case Calendar.TUESDAY:
            	day = getString(R.string.settings_tuesday);
                break;

            case Calendar.WEDNESDAY:
            	day = getString(R.string.settings_wednesday);
                break;

            case Calendar.THURSDAY:
            	day = getString(R.string.settings_thursday);
                break;

            case Calendar.FRIDAY:
            	day = getString(R.string.settings_friday);
                break;

            case Calendar.SATURDAY:
            	day = getString(R.string.settings_saturday);
                break;
            default:
            	break;
        }
        
        if(day != null)
        {
        	// The localized day name is put into the weekly format string.
        	formattedText = String.format(format, day);
        	mTextWeekly.setText(formattedText);
        }
        else
        {
	        mTextWeekly.setText("");
        }
    }

    /**
     * Set the sub text of monthly item with value set by former sub-activity
     */	    
    private void updateMonthlySubText()
    {
    	// Without a stored day, today's day of the month is shown.
    	int dayOfMonth = PreferencesManager.getInt(this, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", DateTools.getCurrentDayOfMonth());
    	String dayOfMonthStr = Integer.toString(dayOfMonth);
    	String format = getString(R.string.settings_monthly_format);
    	String th;
    	
    	// Suffix choice: 1, 21 and 31 take st; 2 and 22 take nd; 3 and 23 take rd; all others, for
    	// example 11, 12 and 13, take th.
    	if (dayOfMonth == 1 ||  dayOfMonth == 21
    	    ||  dayOfMonth == 31)
    	{
    	    th = getString(R.string.settings_mode_monthly_st);
    	}
    	else if (dayOfMonth == 2
    	        || dayOfMonth == 22)
    	{
    	    th = getString(R.string.settings_mode_monthly_nd);
    	}
    	else if(dayOfMonth == 3
    	        || dayOfMonth == 23)
    	{
    	    th = getString(R.string.settings_mode_monthly_rd);
    	}
    	else
    	{
    	    th = getString(R.string.settings_mode_monthly_th);
    	}
    	// The format gets the number as text plus its suffix, for example "22" with the nd string.
    	String formattedText = String.format(format, dayOfMonthStr, th);

    	mTextMonthly.setText(formattedText);
    }
    
    /**
     * Get called when the save (ok) button is clicked 
     */
	@Override
	protected void onClickSave()
    {
		if(AppConfig.DEBUG){Log.d("PHONEBACKUP", TAG + "onClickSave");}
		
		// Yields -1 when no button is checked; since that is not 1, it goes through the checker
		// path as well.
		mBackupMode = getCheckedMode();

        // Any mode other than manual is checked first
        if(mBackupMode != 1)
        {
			// The checker's answer comes back in onActivityResult under
			// REQUEST_CODE_CHECK_ACCOUNT, which decides whether the mode is saved.
			Intent intent = new Intent(SettingsModeActivity.this, SettingsCheckerActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CHECK_ACCOUNT);
        }        
        else
        {
            setModeAndExit();
        }
    }
	
	public void selectDbs() {

		int[] dbIds = getResources().getIntArray(R.array.databasesForAutoSync);
		int[] syncModes = getResources().getIntArray(R.array.databasesAutoSyncSyncModes);
		int[] dbSelected = getResources().getIntArray(R.array.databasesSelectedForAutoSync);
		// Same condition that hides the daily icon in onCreate; when it fails nothing launches and
		// msubActivityStarted is left unchanged.
		if ( AppConfig.SELECT_DBS_FOR_AUTO_SYNC && dbIds != null && dbIds.length > 1) {
			Intent intent = new Intent(SettingsModeActivity.this, DbSelectionActivity.class);
			intent.putExtra("databasesIds", dbIds);
			intent.putExtra("syncModes", syncModes);
			intent.putExtra("databasesSelected", dbSelected);
			intent.putExtra("syncType", 2);
			startActivityForResult(intent, REQUEST_CODE_SELECT_DBS);
			msubActivityStarted = true;
		}
	}
	
	/**
     * Get the selected mode from the radiobuttons
     * @return 1 for reminder (manual)
     *         2 for daily
     *         3 for weekly
     *         4 for monthly
     *         5 for at changes
     *         -1 in other cases 
     */
    protected int getCheckedMode()
    {
        // Buttons are tested in mode order, so if several were checked the lowest code would win.
        return mButtonManual.isChecked() ? 1
                : mButtonDaily.isChecked() ? 2
                : mButtonWeekly.isChecked() ? 3
                : mButtonMonthly.isChecked() ? 4
                : mButtonAtChanges.isChecked() ? 5
                : -1;
    }
    
    /**
     * Save the mode to the preferences and exits the activity
     */
    private void setModeAndExit()
    {
    	if(AppConfig.DEBUG){Log.d("PHONEBACKUP", TAG + "setModeAndExit");}
        // Save the pref
		SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The popupAfterNChanges flag is cleared every time a mode is saved.
        editor.putInt("backupmode", mBackupMode);
        editor.putBoolean("popupAfterNChanges", false);
        // commit writes synchronously, so the new mode is stored before the schedule reset and the
        // finish below.
        editor.commit();
        
        // Reset the schedule
        SyncScheduleManager.resetSchedule(this, false);
        
        // Register/Unregister the change observer
        if (mBackupMode == 5)
        {
        	// Only at-changes mode keeps the contact observer registered; every other mode removes
        	// it.
        	SyncContactObserver.setObserver(this, true);
        }
        else
        {
        	SyncContactObserver.unsetObserver(this);
        }

        setResult(RESULT_OK);
        finish();        
    }
    
    public static String getAtChangesString(Context a_Context)
    {
    	String atChangesMessage = null;
    	if(AppConfig.DEBUG){Log.d("PHONEBACKUP", TAG + "getAtChangesString");}
		// Example: AFTER_N_CHANGES 10 gives prefix + "10" + suffix; 1 gives the any-change text; 0
		// or less leaves null, which hides the option.
		if(AppConfig.AFTER_N_CHANGES > 1)
		{
			String translation = a_Context.getString(R.string.settings_mode_at_every_n_changes_prefix);
			atChangesMessage = translation + AppConfig.AFTER_N_CHANGES + a_Context.getString(R.string.settings_mode_at_every_n_changes_suffix);
		}
		else if(AppConfig.AFTER_N_CHANGES == 1)
		{
			atChangesMessage = a_Context.getString(R.string.settings_mode_at_any_change);				
		}
		return atChangesMessage;
    }
    
    /**
     * Saves the radio button states and the current mode
     */
    @Override 
    protected void onSaveInstanceState(Bundle outState) {
    	// These keys are read back in the icicle branch of onCreate.
    	outState.putBoolean(DAILY_IS_CHECKED, mButtonDaily.isChecked());
    	outState.putBoolean(AT_CHANGES_IS_CHECKED, mButtonAtChanges.isChecked());
    	outState.putBoolean(MANUAL_IS_CHECKED, mButtonManual.isChecked());
    	outState.putBoolean(MONTHLY_IS_CHECKED, mButtonMonthly.isChecked());
    	outState.putBoolean(WEEKLY_IS_CHECKED, mButtonWeekly.isChecked());
    	outState.putInt(BACKUP_MODE, mBackupMode);    	
    	
    	super.onSaveInstanceState(outState);
    }
}
