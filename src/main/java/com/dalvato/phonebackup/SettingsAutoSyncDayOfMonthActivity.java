package com.dalvato.phonebackup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;

///===================================================
/**
 * Main activity class for setting the day of month for auto sync.
 * 
 */
public class SettingsAutoSyncDayOfMonthActivity extends SettingsStandardActivity
		implements SeekBar.OnSeekBarChangeListener, DatePicker.OnDateChangedListener {
	
	private static final String TAG = "SettingsAutoSyncDayOfMonthActivity - ";

	
	private SeekBar		mSeekBar;
	private TextView	mSeekText;
	
	private DatePicker	mDatePicker;
	private TextView	mPickerText;
	private boolean		mPickerMode;		///< true if using date picker, false for seek bar

	private int			mDayOfMonth;
	

	private final int DAY_FIELD = 31;		////< used to detect if we should switch to date picker
	private final int MONTH_FIELD = 0;
	private final int YEAR_FIELD = 2010;

	
	//================================================
	/**
	 * Called when the activity is first created. Restores the previous state.
	 */
	@Override
	public void onCreate(Bundle	icicle) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate");
		
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_autosync_dayofmonth_activity);

		// get setting data
		SharedPreferences	settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);

		// With nothing stored yet, today's day of month is the default.
		mDayOfMonth = settings.getInt("autonewsyncdayofmonth", DateTools.getCurrentDayOfMonth());

		// seek bar
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		// Progress 0..30 maps to days 1..31 by adding one. For example, day 15 is stored as
		// progress 14.
		mSeekBar.setMax(30);
		mSeekBar.setProgress(mDayOfMonth - 1);
		mSeekBar.setOnSeekBarChangeListener(this);
		
		mSeekText = (TextView) findViewById(R.id.seek_text);
		
		// date picker (if possible)
		mDatePicker = (DatePicker) findViewById(R.id.date_picker);
		// January 2010 has 31 days, so day 31 is a legal date. It also works as a marker: the only
		// field whose text reads "31" is the day field.
		mDatePicker.init(YEAR_FIELD, MONTH_FIELD, DAY_FIELD, this);
		mPickerText = (TextView) findViewById(R.id.picker_text);
		
		// attempt to look for day field in order to activate date picker
		LinearLayout pickerLayout = (LinearLayout) mDatePicker.getChildAt(0);
		if (pickerLayout != null) {
			for (int j = 0; j < pickerLayout.getChildCount(); ++j) {
				// A child that is not a LinearLayout throws here. The exception is swallowed, that
				// child is left as it is, and the scan moves on to the next field.
				try {		// if field does not exist (not valid return type) we just consider it invisible
					LinearLayout	fieldLayout = (LinearLayout) pickerLayout.getChildAt(j);
					if (fieldLayout != null) {
						boolean	dayDetected = false;

						for (int k = 0; k < fieldLayout.getChildCount(); ++k) {
							if (fieldLayout.getChildAt(k) instanceof EditText) {
								EditText 	labelView = (EditText) fieldLayout.getChildAt(1);
								String		labelValue = labelView.getText().toString();
								if (labelValue.equals(Integer.toString(DAY_FIELD))) {
									dayDetected = true;
									mPickerMode = true;
								}
							}
						}
						
						if (!dayDetected) {
							// Month and year are fixed, so every field except the day is hidden
							// and only the day can be changed.
							fieldLayout.setVisibility(View.GONE);		// hide non-day fields
						}
					}
				}
				catch (Exception ex) {
				}
			}
		}

		// set focus on date picker or seek bar
		if (mPickerMode) {
			mSeekBar.setVisibility(View.GONE);
			mSeekText.setVisibility(View.GONE);

			// Year and month stay at January 2010, so any stored day from 1 to 31 is accepted.
			mDatePicker.updateDate(YEAR_FIELD, MONTH_FIELD, mDayOfMonth);
			mDatePicker.requestFocus(View.FOCUS_DOWN);
			
		} else {
			mDatePicker.setVisibility(View.GONE);
			mPickerText.setVisibility(View.GONE);
			
			// The listener is attached after setProgress, so the label has to be filled in once
			// here.
			updateDay();
		}
		
		// buttons
		setSaveCancelButtons();
	}

	
	//================================================
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	}

	
	//================================================
	@Override
	protected void onClickSave() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onClickSave");

		if (mPickerMode) {
			// Dropping focus lets a day typed into the picker's text field be taken in before it
			// is read.
			mDatePicker.clearFocus();
			mDayOfMonth = mDatePicker.getDayOfMonth();
			
		} else {
			mDayOfMonth = mSeekBar.getProgress() + 1;
		}
		
		setSyncDayAndExit();
	}

	
	//================================================
	private void updateDay() {
		if (!mPickerMode) {
			// In seek bar mode this keeps mDayOfMonth in step with the bar on every move. It does
			// nothing in picker mode.
			mDayOfMonth = mSeekBar.getProgress() + 1;

			String	textFormat = getString(R.string.settings_dayofmonth_format);
			mSeekText.setText(String.format(textFormat, mDayOfMonth));
		}
	}
	

	//================================================
	private void setSyncDayAndExit() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setSyncDayAndExit");

		// store data
		SharedPreferences	settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);

		SharedPreferences.Editor	editor = settings.edit();
		editor.putInt("autonewsyncdayofmonth", mDayOfMonth);
		editor.commit();
		
		// now that we have the timing we want, setup the scheduler (monthly mode)
		if (SyncScheduleManager.getSyncMode(this) == 4) {
			SyncScheduleManager.resetSchedule(this, false);
		}
		
		setResult(RESULT_OK);

		finish();
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateDay();
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
