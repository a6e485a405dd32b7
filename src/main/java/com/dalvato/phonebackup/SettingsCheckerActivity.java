package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

///===========================================================
/**
 * Main activity class that check account status.
 * 
 */
public class SettingsCheckerActivity extends Activity {
	private static final String TAG = "SettingsChecker - ";

	private static final int REQUEST_CODE_ALERT_BAD_ACCOUNT		= 1;		// request code of Alert message for empty user name/password
	private static final int REQUEST_CODE_BAD_ACCOUNT			= 2;		// request code of the settings account activity
	
	public static final int LOGIN_FIELD_EMPTY = 1;
	public static final int PASSWORD_FIELD_EMPTY = 2;

	private Handler		mHandler = new Handler();
	
	private int			mEmptyField = 0;

	
	//===================================
	/** 
	 * Called when the activity is first launched. Starts the account check process.
	 * 
	 */
	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate");

		super.onCreate(icicle);

		// When this returns true, the login check is skipped and the activity ends with RESULT_OK
		// without showing its layout.
		if (SyncManager.syncAuthMsisdn(this)) {
			setResult(RESULT_OK);
			finish();
			
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.settings_checker_activity);
	
			// Posting defers the check until after onCreate returns, and it still runs on the UI
			// thread.
			mHandler.post(mCheckAccount);
		}
	}
	

	//===================================
	/** 
	 * Called when a sub-activity exits. 
	 * Used to process results of user comfirmations of sub-popups.
	 * 
	 * @param	a_RequestCode		Code set when starting the activity.
	 * @param	a_ResultCode		Code set when the activity returns the result.
	 * @param	a_Data				Carry additionnal data.
	 */
	@Override
	protected void onActivityResult(final int a_RequestCode, final int a_ResultCode, final Intent a_Data) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onActivityResult");
		
		// The loop is alert, then account settings, then a recheck. It repeats until the account
		// is complete or the user backs out of a step.
		if (a_RequestCode == REQUEST_CODE_ALERT_BAD_ACCOUNT) {
			if (a_ResultCode == RESULT_OK) {
				Intent 		settings = new Intent(this, SettingsAccountActivity.class);
				// mEmptyField was set in checkAccount before this result could arrive, so it names
				// the field that is missing.
				settings.putExtra("emptyField", mEmptyField);
				startActivityForResult(settings, REQUEST_CODE_BAD_ACCOUNT);
			
			} else {
				// Any result other than RESULT_OK is passed straight back to the caller.
				setResult(a_ResultCode);
				finish();
			}
			
		} else if (a_RequestCode == REQUEST_CODE_BAD_ACCOUNT) {
			if (a_ResultCode == RESULT_OK) {		// recheck account once user creation has completed
				checkAccount();
				
			} else {
				setResult(a_ResultCode);
				finish();
			}
		}
	}
	
	
	//==========================================================================
	// Local Methods
	//==========================================================================

	//===================================
	/**
	 * Check account from preferences
	 */
	private void checkAccount() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "checkAccount");
		
		// check login/password
		TVoxSyncAccount	account = TVoxSyncAccount.getDefault(this, 0);

		// A null or empty user name counts as a missing login. The password is checked only when a
		// name is present.
		if (account != null && account.Username != null && account.Username.length() != 0) {		// we have an account name
			if (account.Password == null || account.Password.length() == 0) {					// check password
				PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, R.string.popup_password_missing, R.string.button_ok, REQUEST_CODE_ALERT_BAD_ACCOUNT);
				// This is assigned after the popup is launched. It is read only in
				// onActivityResult, which runs later.
				mEmptyField = PASSWORD_FIELD_EMPTY;
				
			} else {
				setResult(RESULT_OK);
				finish();
			}
			
		} else {
			PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, R.string.popup_login_missing, R.string.button_ok, REQUEST_CODE_ALERT_BAD_ACCOUNT);
			mEmptyField = LOGIN_FIELD_EMPTY;
		}
	}

	//===================================
	/** 
	 * Run the account check in the UI thread
	 */
	private final Runnable mCheckAccount = new Runnable() {
		public void run() {
			checkAccount();
		}
	};
}
