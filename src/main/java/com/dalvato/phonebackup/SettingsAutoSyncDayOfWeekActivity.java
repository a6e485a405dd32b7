/*
 * Lets the user pick the weekday for weekly auto sync using radio buttons. onCreate loads the
 * stored Calendar weekday constant from shared preferences, defaulting to today's weekday, and
 * checks the matching button. onClickSave maps the checked button id back to a Calendar constant.
 * setSyncDayAndExit then saves it, rebuilds the schedule only when the sync mode is 3, and closes
 * with RESULT_OK.
 */
package com.dalvato.phonebackup;

import java.util.Calendar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;

///===================================================
/**
 * Main activity class for setting the day of week for auto sync.
 * 
 */
public class SettingsAutoSyncDayOfWeekActivity extends SettingsStandardActivity {
	
	private static final String TAG = "SettingsAutoSyncDayOfWeekActivity - ";

	
	/**
	 * Holds a java.util.Calendar day constant, from SUNDAY (1) to SATURDAY (7), the same value
	 * that is stored under the preference key.
	 */
	private int 			mDayOfWeek;
	

	//================================================
	/**
	 * Called when the activity is first created. Restores the previous state.
	 */
	@Override
	public void onCreate(Bundle	icicle) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate");
		
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_autosync_dayofweek_activity);

		// get setting data
		SharedPreferences	settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);

		// When nothing has been saved yet, the default is the current weekday from DateTools.
		mDayOfWeek = settings.getInt("autonewsyncdayofweek", DateTools.getCurrentDayOfWeek());

		// select radio button
		RadioButton	dayButton = null;

		// A stored value outside the seven Calendar constants leaves dayButton null, so no button
		// starts checked.
		switch (mDayOfWeek) {
		case Calendar.MONDAY:
			dayButton = (RadioButton) findViewById(R.id.buttondaymonday);
			break;
			
		case Calendar.TUESDAY:
			dayButton = (RadioButton) findViewById(R.id.buttondaytuesday);
			break;
			
		case Calendar.WEDNESDAY:
			dayButton = (RadioButton) findViewById(R.id.buttondaywednesday);
			break;
			
		case Calendar.THURSDAY:
			dayButton = (RadioButton) findViewById(R.id.buttondaythursday);
			break;
			
		case Calendar.FRIDAY:
			dayButton = (RadioButton) findViewById(R.id.buttondayfriday);
			break;
			
		case Calendar.SATURDAY:
			dayButton = (RadioButton) findViewById(R.id.buttondaysaturday);
			break;
			
		case Calendar.SUNDAY:
			dayButton = (RadioButton) findViewById(R.id.buttondaysunday);
			break;
		}

		if (dayButton != null) {
			dayButton.setChecked(true);
			dayButton.requestFocus();
		}

		// buttons
		setSaveCancelButtons();
	}

	
	//================================================
	@Override
	protected void onClickSave() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onClickSave");

		RadioGroup	radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		int			radioId = radioGroup.getCheckedRadioButtonId();

		// If no button is checked, the id matches no case and mDayOfWeek keeps the value loaded in
		// onCreate, so that day is saved again.
		switch (radioId) {
		case R.id.buttondaymonday:
			mDayOfWeek = Calendar.MONDAY;
			break;
			
		case R.id.buttondaytuesday:
			mDayOfWeek = Calendar.TUESDAY;
			break;
			
		case R.id.buttondaywednesday:
			mDayOfWeek = Calendar.WEDNESDAY;
			break;

		case R.id.buttondaythursday:
			mDayOfWeek = Calendar.THURSDAY;
			break;

		case R.id.buttondayfriday:
			mDayOfWeek = Calendar.FRIDAY;
			break;
			
		case R.id.buttondaysaturday:
			mDayOfWeek = Calendar.SATURDAY;
			break;
			
		case R.id.buttondaysunday:
			mDayOfWeek = Calendar.SUNDAY;
			break;
		}

		setSyncDayAndExit();
	}

	
	//================================================
	private void setSyncDayAndExit() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setSyncDayAndExit");

		// store data
		SharedPreferences	settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);

		SharedPreferences.Editor	editor = settings.edit();
		editor.putInt("autonewsyncdayofweek", mDayOfWeek);
		// commit writes synchronously, so the new day is stored before the schedule reset below
		// runs.
		editor.commit();
		
		// now that we have the timing we want, setup the scheduler (weekly mode)
		if (SyncScheduleManager.getSyncMode(this) == 3) {
			// In any other sync mode the day is only stored, and the current schedule is left
			// unchanged.
			SyncScheduleManager.resetSchedule(this, false);
		}
		
		setResult(RESULT_OK);

		finish();
	}
}
