/*
 * Shows the terms text in a WebView and, when acceptance is required, runs the rest of the setup
 * wizard: the optional SIM import popup, the account check and the first sync. Each step is
 * started for a result, and onActivityResult picks the next one by request code, so
 * launchNextActivity, the popups and the sync form one callback-driven chain. Accepting first
 * stores the wizard flags through WelcomeActivity.resetAutoSyncMode. Declining finishes with
 * result 11, cancelling a step finishes with result 10, and a completed flow opens
 * PhoneBackupActivity and finishes with RESULT_OK.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;

/**
 * Activity to show terms and conditions.
 * 
 */
public class TermsConditionsActivity extends Activity implements View.OnClickListener {

	/** log tag. */
	private static final String TAG = "TermsConditionsActivity - ";
    public static final String PARAM_SIM_COUNTRY = "simCountry";

	/** the validate ok button. */
	private Button mAcceptButton;

	/** the validate refuse button. */
	private Button mRefuseButton;
	/**
	 * Read from PARAM_VALIDATE_SCREEN; false means the screen is only for reading, as when
	 * WelcomeActivity opens it from its terms link.
	 */
	private boolean mValidate;
    public static final String PARAM_VALIDATE_SCREEN = "validateScreen";

	/** request codes for onActivityResult. */
	public static final int REQUEST_CODE_CHECK_ACCOUNT = 1;
	public static final int REQUEST_CODE_SYNC = 2;
	public static final int REQUEST_CODE_SIM_IMPORT = 3;
	public static final int REQUEST_CODE_ASK_FOR_SIM_IMPORT = 4;
	public static final int REQUEST_CODE_AUTH_NEEDED = 5;
	private boolean mWaitFor3g;
    private int mSimCountry;
	
	@Override
	protected void onCreate(Bundle icicle) {
		// requestWindowFeature must run before setContentView, or Android throws, so the title
		// removal comes first.
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onCreate");
		}
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.terms_conditions_activity);
		
		// A missing extra defaults to true, so the accept and decline buttons show unless a caller
		// passes false.
		mValidate = getIntent().getBooleanExtra(PARAM_VALIDATE_SCREEN, true);
        
        mSimCountry = getIntent().getIntExtra(PARAM_SIM_COUNTRY, 0);

		mAcceptButton = (Button) findViewById(R.id.button_accept);
		mRefuseButton = (Button) findViewById(R.id.button_decline);

		// The buttons are hidden only when both the app-wide TERMS_VALIDATION flag and this
		// screen's extra are false; if either is true, both buttons get this activity as listener.
		if (!AppConfig.TERMS_VALIDATION && !mValidate) {
			mAcceptButton.setVisibility(View.GONE);
			mRefuseButton.setVisibility(View.GONE);
		} else {
			mAcceptButton.setOnClickListener(this);
			mRefuseButton.setOnClickListener(this);
		}

		setWebView();
	}

	/**
	 * Set the webview to display terms.
	 */
	private void setWebView() {

		WebView webview = (WebView) findViewById(R.id.terms_text);

		if (webview != null) {
			int help_text_resId = 0;
			help_text_resId = R.string.terms;

			// Each color has 0xFF000000 subtracted before it is passed as a format argument; for
			// an opaque color such as 0xFF336699, this removes the alpha byte and leaves 0x336699,
			// which is 3368601.
			String text = getResources().getString(help_text_resId,
					getResources().getColor(R.color.text_color) - 0xFF000000, // Color
																				// text
																				// -> Dec
					getResources().getColor(R.color.link_text_color) - 0xFF000000, // Color
																					// link
																					// ->
																					// Dec
					getResources().getColor(R.color.title_color) - 0xFF000000); // Color
																				// title
																				// ->
																				// Dec

			webview.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			// With a null base URL the HTML is shown as a standalone page.
			webview.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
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
	protected void onActivityResult(int a_RequestCode, int a_ResultCode,
			Intent a_Data) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onActivityResult");
		}
		switch (a_RequestCode) {
		case REQUEST_CODE_CHECK_ACCOUNT:
            // A cancelled account check ends the wizard with result 10, which WelcomeActivity
            // passes on because it is not RESULT_CANCELED.
            if(a_ResultCode == Activity.RESULT_CANCELED) {
            	setResult(10);
            	finish();
            	break;
            }
            Intent i = PhoneBackupActivity.getFirstSyncIntent(this);
            // mWaitFor3g is only set to true after an AUTH_NEEDED result of RESULT_OK; otherwise
            // the sync gets false.
            i.putExtra("waitfor3g", mWaitFor3g);
            startActivityForResult(i, REQUEST_CODE_SYNC);
			break;
		case REQUEST_CODE_SYNC:
			// Result 10 from the sync is passed on unchanged; any other result counts as success
			// and opens the main screen without its popup.
			if (a_ResultCode == 10) {
				setResult(a_ResultCode);
				finish();	
				break;
			}
			
			startActivity(new Intent(this, PhoneBackupActivity.class).putExtra(
						"dontshowpopup", true));
				setResult(RESULT_OK);
				finish();
			break;
		// After SIM import, whatever its result, the wizard continues.
		case REQUEST_CODE_SIM_IMPORT:
			launchNextActivity();
			break;
		case REQUEST_CODE_ASK_FOR_SIM_IMPORT:
			if (a_ResultCode == Activity.RESULT_OK) {
				// SIM import activity
				startActivityForResult(new Intent(this,
						SimImportActivity.class), REQUEST_CODE_SIM_IMPORT);
			} else {
				launchNextActivity();
			}
			break;
		case REQUEST_CODE_AUTH_NEEDED:
			if (a_ResultCode == Activity.RESULT_OK) {
				mWaitFor3g = true;
				if (AppConfig.LAUNCH_SIM_IMPORT) {
					PopupActivity.launchPopup(this,
							R.string.popup_import_sim_title,
							R.string.popup_import_sim_text,
							R.string.button_yes, R.string.button_no,
							REQUEST_CODE_ASK_FOR_SIM_IMPORT);
				} else {
					launchNextActivity();
				}
			} else {
				setResult(10);
				finish();
			}
			break;
		// Results for unknown request codes are passed back to the caller, and the screen closes.
		default:
			setResult(a_ResultCode);
			finish();
			break;
		}    
	}

	@Override
	public void onClick(View v) {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onClick");
		}

		switch (v.getId()) {
			case R.id.button_accept:
				doNextStep();
				break;
			case R.id.button_decline:
				doPreviewStep();
				break;
			default:
				break;
		}

	}

	/**
	 * Do next step of wizard and go to PhoneBackupActivity
	 */
	private void doNextStep() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "doNextStep");
		}
		
		// Records the terms as validated before any further step runs, so a later cancel still
		// leaves them accepted.
		WelcomeActivity.resetAutoSyncMode(this, AppConfig.FIRST_SCHEDULE_N_1);

		if (AppConfig.LAUNCH_SIM_IMPORT) {
			PopupActivity.launchPopup(this,
					R.string.popup_import_sim_title,
					R.string.popup_import_sim_text,
					R.string.button_yes, R.string.button_no,
					REQUEST_CODE_ASK_FOR_SIM_IMPORT);
		} else {
			launchNextActivity();
		}
	}

	/**
	 * Either hands off to the account check, whose result then drives the sync chain above, or
	 * skips straight to the main screen and reports success.
	 */
	private void launchNextActivity() {

		if (AppConfig.LAUNCH_FIRST_SYNC) {
			startActivityForResult(new Intent(this,
					SettingsCheckerActivity.class),
					REQUEST_CODE_CHECK_ACCOUNT);
		} else {
			startActivity(new Intent(this, PhoneBackupActivity.class));
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Display previous step of wizard and go to previous activity.
	 */
	private void doPreviewStep() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "doPreviewStep");
		}
		
		// Result 11 marks a decline; WelcomeActivity passes it on and finishes too.
		setResult(11);
		finish();
	}

}
