package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.DeviceService;
import com.dalvato.service.impl.SimManager;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.UIImportBroadcastReceiver;

/**
 * Activity which imports data from sim card
 * 
 * Requires the {@link UIImportBroadcastReceiver} to receive broadcast
 * from the import component
 * 
 */
public class SimImportActivity extends Activity implements BImportAbstract.IImportUIListener, View.OnClickListener 
{

	/***************************************
	 * data members
	 ***************************************/
        /** TAG for logging */
    private static final String TAG = "SimImportActivity - ";
    
    // Identifier onActivityResult
    private static final int REQUEST_CODE_NONE = -1;
    /**
     * This doubles as the popup's request code. mPopupId holds it while the confirmation is open
     * and REQUEST_CODE_NONE otherwise.
     */
    private static final int REQUEST_CODE_CONFIRM_ABORT = 0;
    
	/** import broadcast receiver to receive imports broadcasts */
	private UIImportBroadcastReceiver mImportBroadcastReceiver = null;

    /** total count */
    private int miCount = 0;
    
    /** current progression */
    private int miCurrentProgression = 0;

    /** button */
    private Button mButton;

    /** status of import */
    private boolean mImportFinished;

	/** the percentage of import */
	private TextView mTextViewProgress;

	/** the progress bar */
	private ProgressBar mProgressHorizontal;

	/** the text contacts */
	private TextView mTextContact;

    /** the current name of the contact imported */
    private String mCurrentContactName;
    
    /** Id of a popup, used to know which popup was displayed. */
    private int mPopupId = REQUEST_CODE_NONE;

	/***************************************
	 * Activity lifecycle 
	 ***************************************/
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle icicle) 
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate");
		super.onCreate(icicle);

        // inflate panel
		setContentView(R.layout.sim_import_activity);
		
        // get UI component
        mTextViewProgress = (TextView) findViewById(R.id.contact_count);
        mTextContact = (TextView) findViewById(R.id.contact_name);
        mProgressHorizontal = (ProgressBar) findViewById(R.id.contact_progress_bar);
        mButton = (Button) findViewById(R.id.button_next);
        mButton.setOnClickListener(this);

        // Orientation is locked before the import starts, because a rotation would recreate the
        // activity and onDestroy would then stop the import.
        blockOrientation();
		
        // create the import broadcast receiver
		mImportBroadcastReceiver = new UIImportBroadcastReceiver(this, this);

		// start import
		startServiceAndImport();
	}

    // implements OnClickListener
    /** {@inheritDoc} */
    public void onClick(View v)
    {
        if (v.getId() == R.id.button_next)
        {
            // Once the import has ended, the button reads Done and returns RESULT_OK. Before that,
            // it asks for confirmation to abort.
            if (mImportFinished)
            {
                setResult(RESULT_OK);
                finish();
            }
            else
            {
                // Ask for a confirmation before stopping the import
                mPopupId = REQUEST_CODE_CONFIRM_ABORT;
                PopupActivity.launchPopupNoTitle(
            			this,
            			R.string.popup_stop_sim_import,
            			R.string.button_yes,
            			R.string.button_no,
            			mPopupId);
            }
        }
    }

	/** {@inheritDoc} */
    @Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
	{
		switch (a_RequestCode)
		{
            // RESULT_OK from the popup stops the import and returns RESULT_CANCELED. Any other
            // result lets the import continue.
            case REQUEST_CODE_CONFIRM_ABORT:
            {
            	// Reset the popup identifier
            	if (mPopupId == REQUEST_CODE_CONFIRM_ABORT) {
            		// The id is cleared so ImportEnd does not try to close a popup that is already
            		// gone.
            		mPopupId = REQUEST_CODE_NONE;
            	}

            	if(a_ResultCode == RESULT_OK)
            	{
            		// Stop import
            		stopImportation();
            		
            		setResult(RESULT_CANCELED);
            		finish();
            	}
            } break;
	        
	        default: 
	        {
	        	break;
	        }
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy()
	{
		// This runs on every exit, including after a finished or aborted import, so the stop
		// broadcast can be sent more than once.
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP",TAG + "onDestroy");
		
		// Tell Service to stop importation 
        stopImportation();

        // unregister broadcast receiver to get no more messages
        mImportBroadcastReceiver.close();

		super.onDestroy();
	}
	
	/***************************************
	 * import control
	 ***************************************/	
	/** Start service and perform business import */
	public void startServiceAndImport()
	{
    	// The import runs in the service. Progress comes back through mImportBroadcastReceiver,
    	// which is created before this call.
    	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "startServiceAndImport");

		/** the service starts its component, which imports; once started, it imports again on the start broadcast */
		DeviceService.startService(this, "SimManager", null);
		SimManager.startSimCopy(this);
	}

	/** Perform stop importation */
	private void stopImportation()
	{
		// Stopping is only requested by broadcast. This method does not wait for the import to
		// end.
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "stopImportation");

		/** ask the service to close the import */
		sendBroadcast(new Intent("com.dalvato.phonebackup.SimManager.action.importclose"));
	}

	/***************************************
	 * inherited methods
	 ***************************************/
    // imports from base import
	public void ImportEnd(int a_Count)
	{		
	    // If the abort confirmation is still open, it is closed using its request code, so a
	    // finished import cannot be aborted.
	    if(mPopupId != REQUEST_CODE_NONE){
	    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "ImportEnd - remove popup");
	    	finishActivity(mPopupId);
	    	mPopupId = REQUEST_CODE_NONE;
	    }
	    mImportFinished = true;
	    TextView text;
        // Zero and one have their own strings. Larger counts are formatted into sim_import_done,
        // so 25 gives that text with 25 filled in.
        if (a_Count == 0) {
    	    text = (TextView) findViewById(R.id.import_step);
            text.setText(R.string.sim_import_done_0);
        } else if (a_Count == 1) {
            text = (TextView) findViewById(R.id.import_step);
            text.setText(R.string.sim_import_done_1);
        } else {
        	text = (TextView) findViewById(R.id.import_step);
            text.setText(String.format(this.getString(R.string.sim_import_done), a_Count));
        }
	    	    
	    // hide progress bar and contact count 
	    mProgressHorizontal.setVisibility(View.INVISIBLE);
	    mTextViewProgress.setVisibility(View.INVISIBLE);
	    mTextContact.setVisibility(View.INVISIBLE);
	    
	    // hide animation
	    View view = findViewById(R.id.animation);
        view.setVisibility(View.INVISIBLE);
        
        // show status
        findViewById(R.id.status).setVisibility(View.VISIBLE);
        
        // the button now closes the activity
        mButton.setText(R.string.button_done);
	}

    /**
     * Progress accumulates across calls. UI work is posted to mHandler, so the caller may be on
     * another thread.
     */
    public void ImportIncrementProgressBy(int a_Count)
    {
        // don't update anything but send message to update progress bar and contact count
        miCurrentProgression += a_Count;
        mHandler.post(mUpdateProgressBar);
        mHandler.post(mUpdateContactName);
    }
    
    public void ImportsetText(int a_Resource)
    {
        // no text info to display
    }
    
    /**
     * The maximum should be set before progress arrives, because the percentage is computed
     * against miCount.
     */
    public void ImportsetCount(int a_Count) { 
       miCount = a_Count;
       mProgressHorizontal.setMax(miCount);
    }

    public void ImportStep(){
        // no step info to display
    }

    public void ImportsetItemName(String a_ItemName)  
	{
		// Display the last contact name
        mCurrentContactName = a_ItemName;
        // don't touch to UI on caller thread
	}
	   
    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event)
    {
        // Intercept the back and call buttons
        boolean returnValue = true;
        // Back and call are consumed, so the screen can only be left through the button or its
        // abort popup.
        switch (a_KeyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                returnValue = true;
                break;
            }
            case KeyEvent.KEYCODE_CALL:
            {
                returnValue = true;
                break;
            }
            default:
            {
                // Call the super-class method for the other keys
                returnValue = super.onKeyDown(a_KeyCode, a_Event);
                break;
            }
        }
        return returnValue;
    }

    /**
     * This is created with the activity on the main thread, so posted runnables update views
     * there.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mUpdateProgressBar = new Runnable()
	{
		public void run()
		{
        	// Display the progress
            if((miCurrentProgression >= 0))
            {
            	// The percentage uses integer division, so 7 of 30 gives 700/30 = 23 %. A count of
            	// zero shows 0 instead of dividing by zero.
            	mProgressHorizontal.setProgress(miCurrentProgression);

                // Display the percentage
                int percentage = (miCurrentProgression == 0 || miCount == 0) ? 0 : (miCurrentProgression*100/miCount);
                mTextViewProgress.setText(percentage + " %");
            }
		}
	};

    private final Runnable mUpdateContactName = new Runnable() {
        // This reads the name when it runs, so names set between posts can be skipped.
        public void run() { mTextContact.setText(mCurrentContactName);
        }
    };

    /** set the screen orientation according to actual orientation */
    private void blockOrientation()
    {
        // The current orientation is pinned. An undefined orientation falls back to NOSENSOR.
        switch (getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

}
