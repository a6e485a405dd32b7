package com.dalvato.phonebackup;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;

/**
 * Parent class for settings activities with Save/Cancel buttons 
 */
public class SettingsStandardActivity extends Activity implements View.OnClickListener {

    // TAG of the activity
	private static final String TAG = "SettingsStandardActivity - ";

    /**
	 * Menu identifier for save option
	 */
	private static final int SAVE_OPTION = 0;

	/**
	 * Menu identifier for cancel option
	 */
	private static final int CANCEL_OPTION = 1;	    
	
    /**
     * {@inheritDoc}
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle icicle) {
     
        super.onCreate(icicle);
    }
    
	/**
	 * Set the listeners of the "Save" and "Cancel" buttons.
	 */
	protected void setSaveCancelButtons() {
        
        Button button;
 
        // "Save" button clicked
		button = (Button) findViewById(R.id.button_positive);
		// Anonymous listeners keep Save and Cancel clicks away from onClick, which subclasses
		// override for their own views.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View a_View) {
				onClickSave();
			}
		});
		
    	// "Cancel" button clicked
		button = (Button) findViewById(R.id.button_negative);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View a_View) {
				onClickCancel();
			}
		});
	}
		
    /**
     * {@inheritDoc}
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View a_View) {

        // This only logs. Subclasses override it to handle their own clickable views.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onClick");
        }
    }
    
    /**
     * Called when the save button is clicked
     */
    protected void onClickSave() {
        
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onClickSave");
        }

        // The base class has nothing to persist. Subclasses that override this must call setResult
        // and finish themselves.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Called when the cancel button is clicked
     */
    protected void onClickCancel() {
        
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onClickCancel");
        }
        
        // Cancel writes nothing, so any change the user made on screen is dropped.
        setResult(RESULT_CANCELED);
        finish();
        
    }
    
    /**
	 * {@inheritDoc}
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu a_Menu) {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onCreateOptionsMenu");
		}

		// Order of menu by Resources
		final int[] settingsOptionMenuOrder = getResources().getIntArray(R.array.settingsOptionMenuOrder);

		// Tests if the resource is coherent
		if (settingsOptionMenuOrder.length < 2) {
			// There is a difference between the number of elements in
			// settings_option_menu_order and the number of options
			// available in onCreateOptionsMenu.
			if (AppConfig.DEBUG) {
                Log.e("PHONEBACKUP", TAG + "onCreateOptionsMenu : " +
					"settings_option_menu_order contains only " + settingsOptionMenuOrder.length + " elements (it should be at least 2).");
			}
			// Returning false means no options menu is shown when the order array has fewer than
			// two entries.
			return false;
		}

		// Entry 0 sets the menu order of Save and entry 1 sets Cancel. Any further entries are
		// ignored.
		a_Menu.add(Menu.NONE, SAVE_OPTION, settingsOptionMenuOrder[0], R.string.button_save).setIcon(android.R.drawable.ic_menu_save);
		a_Menu.add(Menu.NONE, CANCEL_OPTION, settingsOptionMenuOrder[1], R.string.button_cancel).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem a_MenuItem) {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onOptionsItemSelected");			
		}

	    // Handle the selected options
	    boolean returnValue = true;	    
	    
	    // Item ids 0 and 1 are the ones added in onCreateOptionsMenu. Any other id returns false
	    // so the platform can handle it.
	    switch (a_MenuItem.getItemId()) {
	        
	        case SAVE_OPTION:
	            onClickSave();
	        	break;
	        	
	        case CANCEL_OPTION:
	            onClickCancel();
	        	break;
	        	
	        default:
	        	returnValue = false;
	        	break;
	    }
		
		return returnValue;
	}

}
