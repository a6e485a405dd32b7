/*
 * Entry screen of the setup wizard. Its button either opens the terms screen for acceptance or
 * goes straight to launchNextActivity, which may ask whether to back up now, then checks the
 * account through SettingsCheckerActivity and starts the first sync. Each step is started for a
 * result, and onActivityResult routes to the next one by request code. Any terms-screen result
 * except RESULT_CANCELED is passed on and ends this screen. resetAutoSyncMode, shared with
 * TermsConditionsActivity, runs on each path here before PhoneBackupActivity is opened.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.PreferencesManager;

public class WelcomeActivity extends Activity implements View.OnClickListener {

	/** log tag. */
	private static final String TAG = "WelcomeActivity - ";
    public static final String PARAM_SIM_COUNTRY = "simCountry";

	/**
	 * Passed to the sync popup as an extra button result; the ASK_FOR_SYNC branch treats it as
	 * skipping the first sync.
	 */
	public static final int RESULT_NEXT = 8;

	/** request codes for onActivityResult. */
	public static final int REQUEST_CODE_SYNC = 1;
	public static final int REQUEST_CODE_TC = 2;
	public static final int REQUEST_CODE_CHECK_ACCOUNT = 3;
	public static final int REQUEST_CODE_SIM_IMPORT = 4;
	public static final int REQUEST_CODE_ASK_FOR_SIM_IMPORT = 5;
	public static final int REQUEST_CODE_AUTH_NEEDED = 6;
	public static final int REQUEST_CODE_ASK_FOR_SYNC = 7;
	private boolean mWaitFor3g;

    private int mSimCountry;
    
	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onCreate");
		}
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.welcome_activity);
        
		mSimCountry = getIntent().getIntExtra(PARAM_SIM_COUNTRY, 0);
		
		if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate mSimCountry: " + mSimCountry);
		
		TextView text = (TextView) findViewById(R.id.welcome_text);
		TextView terms = (TextView) findViewById(R.id.welcome_link_terms);
		Button button = (Button) findViewById(R.id.button_activate);

		// With terms validation on, the button leads to the terms screen instead of finishing
		// setup, so its label changes.
		if (AppConfig.TERMS_VALIDATION) {
			button.setText(R.string.button_continue);
		}

		if (terms != null) {
			terms.setText(Html.fromHtml(getResources().getString(
					R.string.terms_link)));
		}

		// The button goes through an anonymous listener, not this activity's onClick, whose switch
		// handles only the terms link.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View a_View) {
				doNextStep();
			}
		});
	}

	@Override
	public void onClick(View a_View) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onClick");
		}

		switch (a_View.getId()) {

		case R.id.welcome_link_terms:
			Intent i = new Intent(this, TermsConditionsActivity.class);
			// Opened with validation off, so the terms are only shown, unless TERMS_VALIDATION
			// forces the buttons on.
			i.putExtra(TermsConditionsActivity.PARAM_VALIDATE_SCREEN, false);
			startActivityForResult(i, REQUEST_CODE_TC);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode,
			Intent a_Data) {
		
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onActivityResult");
		}
		switch (a_RequestCode) {
		case REQUEST_CODE_SYNC:
			// Result 10 means a cancel further down the chain and is passed on. Otherwise the main
			// screen opens, and this activity finishes without calling setResult, so its caller
			// receives RESULT_CANCELED.
			if(a_ResultCode == 10){
				setResult(a_ResultCode);
				finish();
			} else {
				startActivity(new Intent(this, PhoneBackupActivity.class).putExtra(
						"dontshowpopup", true));
				finish();
			}
			
			break;
		case REQUEST_CODE_TC:
			// Pressing back on the terms screen gives RESULT_CANCELED and keeps this screen open;
			// accept, decline (11) and cancel (10) results are passed on, and this screen
			// finishes.
			if (a_ResultCode != Activity.RESULT_CANCELED) {
				setResult(a_ResultCode);
				finish();
			}
			break;
		case REQUEST_CODE_SIM_IMPORT:
			launchNextActivity();
			break;
		case REQUEST_CODE_CHECK_ACCOUNT:
			if (a_ResultCode == Activity.RESULT_CANCELED) {
				setResult(a_ResultCode);
				finish();
			} else {
				// The schedule is reset only once the account check has succeeded, right before
				// the first sync starts.
				resetAutoSyncMode(this, AppConfig.FIRST_SCHEDULE_N_1);
				Intent intent = PhoneBackupActivity.getFirstSyncIntent(this);
				intent.putExtra("waitfor3g", mWaitFor3g);
				startActivityForResult(intent,
						REQUEST_CODE_SYNC);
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
		case REQUEST_CODE_ASK_FOR_SYNC:
			// Any result other than RESULT_OK or RESULT_NEXT, such as dismissing the popup, leaves
			// this screen open with nothing started.
			if (a_ResultCode == Activity.RESULT_OK) {
				startActivityForResult(new Intent(this,
						SettingsCheckerActivity.class), REQUEST_CODE_CHECK_ACCOUNT);
			} else if (a_ResultCode == RESULT_NEXT) {
				resetAutoSyncMode(this, AppConfig.FIRST_SCHEDULE_N_1);
				startActivity(new Intent(this, PhoneBackupActivity.class).putExtra(
						"dontshowpopup", true));
				finish();
			}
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
		default:
			break;
		}
	}

	private void doNextStep() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "doNextStep");
		}

		if(AppConfig.DEBUG){
			Log.d("PHONEBACKUP", TAG + "AppConfig.TERMS_VALIDATION  "+AppConfig.TERMS_VALIDATION);
		}
		
		if (AppConfig.TERMS_VALIDATION) {

			if(AppConfig.DEBUG){
				Log.d("PHONEBACKUP", TAG + "TERMS_VALIDATION true ");
			}
			
			Intent i = new Intent(this, TermsConditionsActivity.class);
			i.putExtra(TermsConditionsActivity.PARAM_VALIDATE_SCREEN, true);
			i.putExtra(TermsConditionsActivity.PARAM_SIM_COUNTRY, mSimCountry);
			startActivityForResult(i, REQUEST_CODE_TC);
		} else {
			launchNextActivity();
		}
	}

	private void launchNextActivity() {
		// Without a first sync, the wizard completes here; the default result is RESULT_CANCELED,
		// since setResult is not called.
		if (!AppConfig.LAUNCH_FIRST_SYNC) {
			resetAutoSyncMode(this, AppConfig.FIRST_SCHEDULE_N_1);
			startActivity(new Intent(this, PhoneBackupActivity.class));
			finish();
		} else {
			if (AppConfig.ENABLE_REQUEST_FOR_SYNC_POPUP) {
				PopupActivity.launchPopup(this,
						R.string.popup_request_backup_title,
						getString(R.string.popup_request_backup_text),
						R.string.button_yes, R.string.button_no,
						RESULT_NEXT, REQUEST_CODE_ASK_FOR_SYNC);
			} else {
				startActivityForResult(new Intent(this,
						SettingsCheckerActivity.class), REQUEST_CODE_CHECK_ACCOUNT);
			}
		}
	}
	/**
	 * Also called from TermsConditionsActivity. Mode 0 is MODE_PRIVATE. commit() writes
	 * synchronously, so the flags (the terms accepted among them) are stored before the schedule
	 * is reset.
	 */
	public static void resetAutoSyncMode(Context a_Context, boolean a_FirstTime) {
		SharedPreferences settings = a_Context.getSharedPreferences(
				PreferencesManager.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("firstLaunch", false);
		editor.putBoolean(PreferencesManager.PREFS_TERMS_VALIDATED, true);
		editor.putBoolean("reminder", true);
		// The flags and reminder are written in one commit; firstLaunch false and terms validated
		// true are set on every call, whatever a_FirstTime is.
		editor.commit();
		
		// a_FirstTime only reaches the schedule reset; every caller in these files passes
		// AppConfig.FIRST_SCHEDULE_N_1.
		SyncScheduleManager.resetSchedule(a_Context, a_FirstTime);
		SyncScheduleManager.resetSettings(a_Context);
	}
}
