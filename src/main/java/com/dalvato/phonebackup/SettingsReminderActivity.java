package com.dalvato.phonebackup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.PreferencesManager;

/**
 * Android activity to display the reminder settings screen
 */
public class SettingsReminderActivity extends SettingsStandardActivity implements View.OnTouchListener
{
	/** The Application TAG name used by Log function */
	private static final String TAG = "SettingsReminderActivity - ";
		
	//////////////////
	// Controls
	//////////////////
	
	/** Reminder option */
	private ToggleButton mButton;
	
	private View mToggleView;
	
	///////////////////
	// End of controls
	///////////////////
    
    /**
     * Called when the activity is first created.
     * @param  icicle   The saved instance
     */
    @Override
    public void onCreate(Bundle icicle) 
    {
        if(AppConfig.DEBUG){Log.d("PHONEBACKUP", TAG + "onCreate");}
        
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The roaming layout is reused; its title and header texts are replaced just below.
        setContentView(R.layout.settings_roaming_activity);

        ((TextView) findViewById(R.id.mode_title)).setText(R.string.settings_reminder_text);
        ((TextView) findViewById(R.id.screen_header)).setText(R.string.reminder_header);
        
        SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE);

        mToggleView = findViewById(R.id.toggle_layout);
        mToggleView.setOnClickListener(this);		
        mToggleView.setOnTouchListener(this);
        
        ((TextView) findViewById(R.id.toggle_text)).setText(R.string.settings_reminder);
        mButton = (ToggleButton) findViewById(R.id.toggle_button);
        // default value for reminder is true
        mButton.setChecked(settings.getBoolean("reminder", true));

        // Add and set OK/Cancel buttons 
        setSaveCancelButtons();
    }
    
    @Override protected void onResume() {
        if(AppConfig.DEBUG){Log.d("PHONEBACKUP", TAG + "onResume");}
    	
        super.onResume();

        View divider = findViewById(R.id.divider);
        // Gives focus to the divider on every resume, so focus does not start on the toggle row.
        divider.requestFocus();

    }
    
    /**
     * Get called when the save button is clicked 
     */
    @Override
    protected void onClickSave()
    {
        if(AppConfig.DEBUG){Log.d("PHONEBACKUP", TAG + "onClickSave");}

        boolean reminder = mButton.isChecked();

        SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("reminder", reminder);
        editor.commit();

        // the activate trigger task if mode reminder
        int mode = SyncScheduleManager.getSyncMode(this);
        // The schedule is reset only while the stored mode is 1, the reminder mode; other modes
        // keep their schedule.
        if (mode == 1)
        {
        	SyncScheduleManager.resetSchedule(this, false);
        }

        setResult(RESULT_OK);
        finish();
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
			case R.id.toggle_layout:
			case R.id.toggle_button:
				mButton.setChecked(!mButton.isChecked());
				break;
		}
	}
	
	@Override
	public boolean onTouch(View a_View, MotionEvent a_Event)
	{
		if(AppConfig.DEBUG){Log.d("PHONEBACKUP", TAG + "onTouch");}
		
		switch (a_View.getId())
		{
			case R.id.toggle_layout:
			case R.id.toggle_button:
				// Returning false below lets the click still happen, so the layout click flips the
				// toggle after taking focus.
				if(a_Event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Avoid any issue in the specific case where the call comes from a click on the button
					mToggleView.requestFocus();
				}
				break;
		}
		return false;
	}
	
	
}
