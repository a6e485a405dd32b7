package com.dalvato.phonebackup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ToggleButton;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.tools.PreferencesManager;

/**
 * Activity to enable/disable roaming. 
 */
public class SettingsRoamingActivity extends SettingsStandardActivity implements android.view.View.OnTouchListener {

    // TAG of the activity
    private final static String TAG = "SettingsRoamingActivity - ";

    /** View containing the toggle button */
    private View mToggleView;
    /** Toggle button : ON = roaming is allowed */
    private ToggleButton mButton;
 
	/**
	 * {@inheritDoc}
	 * @see com.dalvato.phonebackup.SettingsStandardActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
        
	    if (AppConfig.DEBUG) {
	        Log.d("PHONEBACKUP", TAG + "onCreate");
	    }
	    
		super.onCreate(icicle);

		// Hide the window title
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// This must come after requestWindowFeature, because Android rejects window feature
		// requests once content has been set.
		setContentView(R.layout.settings_roaming_activity);
		
		// Get the preferences to restore the current selection
		SharedPreferences settings = getSharedPreferences( PreferencesManager.PREFS_NAME, 0);

		// Get the view containing the toggle button
		mToggleView = findViewById(R.id.toggle_layout);
        // Clicks on the row go to this class's onClick, which flips the toggle, and not to the
        // parent's version, which only logs.
        mToggleView.setOnClickListener(this);
        // The touch listener returns false, so the click is still delivered after focus is taken.
        mToggleView.setOnTouchListener(this);
        
        // Restore the button state from the preferences
        mButton = (ToggleButton) findViewById(R.id.toggle_button);
        // If roaming was never saved, the toggle starts off, so roaming is disallowed by default.
        mButton.setChecked(settings.getBoolean("roaming", false));
        
        // The layout must contain button_positive and button_negative, or this call fails.
        setSaveCancelButtons();
	}

	/**
	 * {@inheritDoc}
	 * @see android.app.Activity#onResume()
	 */
	@Override
    protected void onResume() {

	    if (AppConfig.DEBUG) {
	        Log.d("PHONEBACKUP", TAG + "onResume");
	    }
	    
		super.onResume();
		
		View view = findViewById(R.id.divider);
		// Focus goes to the divider on every resume, so the toggle row does not start out focused.
		view.requestFocus();
    }

	/**
	 * {@inheritDoc}
	 * @see com.dalvato.phonebackup.SettingsStandardActivity#onClickSave()
	 */
    @Override
	protected void onClickSave() {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onClickSave");
        }
        
        boolean allowRoaming = mButton.isChecked();

		// Set in the preferences
		SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("roaming", allowRoaming);
        // commit() writes synchronously, so the value is stored before RESULT_OK reaches the
        // caller.
        editor.commit();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * {@inheritDoc}
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View a_View) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onClick");
        }
        
        switch (a_View.getId()) {
            case R.id.toggle_layout:
            // Only the displayed state changes here. Nothing is written until Save is pressed.
            case R.id.toggle_button:        
                // Toggle the selection
                mButton.setChecked(!mButton.isChecked());                
            break;
          
        default:            
            break;
        }
    }

    /**
     * {@inheritDoc}
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     * We grab the focus to disable the focus on other views.
     */
    public boolean onTouch(View a_View, MotionEvent a_Event) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onTouch");
        }

        switch (a_View.getId()) {
            case R.id.toggle_layout:
            case R.id.toggle_button:        
                // Focus is taken only on ACTION_DOWN. Later events of the gesture pass through
                // unconsumed.
                if (a_Event.getAction() == MotionEvent.ACTION_DOWN) {
                    mToggleView.requestFocus();
                }
            break;
          
        default:            
            break;
        }
        
        // Event not consumed
        return false;
    }
}
