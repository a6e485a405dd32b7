package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

/**
 * Account settings: login, password and, when AppConfig allows, the server URLs. Values are
 * written to the default account only on save.
 */
public class SettingsAccountActivity extends SettingsStandardActivity
{
	private static final String TAG = "SettingsAccountActivity - ";

	public static final String INTENT_EMPTY_FIELD = "emptyField";
	
	private static final int REQUEST_LOGIN_MISSING = 0;
	private static final int REQUEST_PASSWORD_MISSING = 1;
	
	public static final String INTENT_SAVE_ANYWAY = "emptyField";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle icicle)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onCreate");
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The URL rows start hidden in the layout and are shown only when their flag is set.
        setContentView(R.layout.settings_account_activity);
        //* Show and hide elements according AppConfig
        if (AppConfig.EDIT_SYNC_URL) {
        	//* These elements should not be drawn by default in settings_account_activity.xml
        	View view;
	        view = findViewById(R.id.account_url_text);
	        view.setVisibility(View.VISIBLE);
	        
	        view = findViewById(R.id.account_url);
	        view.setVisibility(View.VISIBLE);        
        }
        
        //* These elements should not be drawn by default in settings_account_activity.xml
        if (AppConfig.EDIT_SYNC_URL_WIFI) {
        	View view;
    		view = findViewById(R.id.account_url_wifi_text);
            view.setVisibility(View.VISIBLE);
            
            view = findViewById(R.id.account_url_wifi);
            view.setVisibility(View.VISIBLE);
        }
        
        //* Fill EditText's with fillViews
        fillViews();
        setLinkSelectionListener();
       
        //* Give the focus to the empty field given by the caller
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
	        // 1 focuses the login field and 2 the password field. Any other value, including the
	        // default 0, leaves the focus as the layout sets it.
	        switch(extras.getInt(INTENT_EMPTY_FIELD, 0)) { //* Value 0 is not expected 
	        	case 1:
	        		View view = findViewById(R.id.account_login);
	        		view.requestFocus();
	        		break;
	        	case 2:
	        		View view2 = findViewById(R.id.account_password);
	        		view2.requestFocus();
	        		break;
	        	default:
	        		break;
	        };
        }
        
        //* After all those modifications, only display ok/cancel and quit behaviors around settings_account_activity.xml
        setSaveCancelButtons();
	}
	
	/**
	 * Fill Widget at position "a_ViewId" with text "a_Value".
	 * 
	 * @param a_ViewId view where text will be inserted
	 * @param a_Value text to insert
	 */
	protected void setText(int a_ViewId, String a_Value)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"setText");
		// A null value leaves the field as it is, and an id without a view is ignored.
		if (a_Value != null)
		{
			EditText text = (EditText) findViewById(a_ViewId);
			if (text != null)
			{
				text.setText(a_Value);
			}
		}
	}
	
	/**
	 * Get the String of a EditText at a_ViewId.
	 * @param a_ViewId
	 * @return the userInput or null if a_ViewId is not an EditText
	 */
	protected String getEditText(int a_ViewId)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"getEditText");
		String result = null;
		EditText text = (EditText) findViewById(a_ViewId);
		if (text != null) {
			// An empty field gives "", not null. Null means only that the view is absent.
			result = text.getText().toString();
		}
        return result;
	}
	
	/**
	 * Save the entered values into the default account and reset the sync
	 * infos when the credentials or the server URL have changed.
	 */
	protected void fillSettings()
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"fillSettings");
		boolean isNew = false;
		boolean isChanged = false;
		
		String oldLogin = null;
		String oldPassword = null;
		String oldServerUrl = null;

		// Get the account account or create one
		TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(this,0);
		// With no default account a new one is created, and the old values stay null.
		if (syncAccount == null)
		{
			syncAccount = new TVoxSyncAccount();
			isNew = true;
		}
		else
		{
			oldLogin = syncAccount.Username;
			oldPassword = syncAccount.Password;
			oldServerUrl = syncAccount.SyncServerUrl;
		}

		// Set values
		syncAccount.Username = getEditText(R.id.account_login);
		syncAccount.Password = getEditText(R.id.account_password);

		// The wifi URL is copied from the same field. When the URL can't be edited, an existing
		// account keeps its URL and only a new account gets the default one.
		if (AppConfig.EDIT_SYNC_URL)
		{
			// Set the same URL for wifi and native network
			syncAccount.SyncServerUrl = getEditText(R.id.account_url);
			syncAccount.SyncServerUrlWifi = getEditText(R.id.account_url);
		}
		else if (isNew)
		{
			// Use default URL
			syncAccount.SyncServerUrl = SyncManager.getServerUrl(this);
		}
		
		if (AppConfig.EDIT_SYNC_URL_WIFI)
		{
			// Overrides the wifi URL copied above when it has its own field.
			syncAccount.SyncServerUrlWifi = getEditText(R.id.account_url_wifi);
		}

		syncAccount.Default = true;
			
		// Fill and save into database
		if (isNew)
		{
			// A new account is created, not saved, and never triggers the reset of sync infos
			// below.
			syncAccount.Database = BConnectorFactoryBase.getVoxDefaultDataBaseName(2);
			syncAccount.create(this);
		}
		else
		{
			syncAccount.save(this);
			// A missing or empty old value counts as a change. For example, an old login of "" and
			// a new login of "bob" resets the sync infos.
			if (	oldLogin == null
					|| oldLogin.length() == 0
					|| !oldLogin.equals(syncAccount.Username)
					|| oldPassword == null
					|| oldPassword.length() == 0
					|| !oldPassword.equals(syncAccount.Password)){
				isChanged = true;	
			}
			
			// The server URL counts only when it can be edited
			if (AppConfig.EDIT_SYNC_URL)
			{
				// The URL is compared only when it is editable, since otherwise it cannot differ.
				isChanged = isChanged || oldServerUrl == null
				|| oldServerUrl.length() == 0
				|| !oldServerUrl.equals(syncAccount.SyncServerUrl);	
			}
			
			if (isChanged) {
				SyncManager.resetSyncInfos(this, false);
			}
		}
	}
		
	/**
	 * Display the default account values, or the default ones when there is no account.
	 */
	protected void fillViews()
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"fillView");
		// Display the account values
		TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(this,0);

		if(syncAccount != null){
			setText(R.id.account_login, syncAccount.Username);
			setText(R.id.account_password, syncAccount.Password);

			if (AppConfig.EDIT_SYNC_URL)
			{
				setText(R.id.account_url, syncAccount.SyncServerUrl);
			}
			if (AppConfig.EDIT_SYNC_URL_WIFI)
			{
				setText(R.id.account_url_wifi, syncAccount.SyncServerUrlWifi);
			}
		}
		else{
			setText(R.id.account_login, "");
			setText(R.id.account_password, "");
			if (AppConfig.EDIT_SYNC_URL)
			{
				setText(R.id.account_url, SyncManager.getServerUrl(this));
			}
			if (AppConfig.EDIT_SYNC_URL_WIFI)
			{
				setText(R.id.account_url_wifi, SyncManager.getServerUrlWifi(this));
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onClickSave()
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onClickSave");
		String login = getEditText(R.id.account_login);
		String password = getEditText(R.id.account_password);
		
		// Login is checked first. With both fields empty only the login popup appears, and the
		// password is checked only once the login is filled.
		if (login == null || login.length() == 0){
			PopupActivity.launchPopup(this, R.string.popup_error_title, 
					  R.string.popup_no_login, R.string.button_ok, R.string.button_cancel,
					  REQUEST_LOGIN_MISSING);
			
		}
		else
		if (password == null || password.length() == 0){
			PopupActivity.launchPopup(this, R.string.popup_error_title, 
					  R.string.popup_no_password, R.string.button_ok, R.string.button_cancel,
					  REQUEST_PASSWORD_MISSING);
		}
		else {
			saveAndExit(Activity.RESULT_OK);
		}
	}
	
	/**
	 * The request codes 0 and 1 belong to the popups. Any other result saves and returns
	 * RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onActivityResult");
		// [begin] Receive login and password popup result
		if(a_RequestCode == REQUEST_LOGIN_MISSING)
		{
			//* User accepts to save anyway
			if (a_ResultCode == Activity.RESULT_OK) {
				// The account is saved despite the empty field, but the caller receives
				// RESULT_CANCELED.
				saveAndExit(Activity.RESULT_CANCELED);				
			}
			//* Field empty == user want to modify it
			else {
				View view = findViewById(R.id.account_login);
				view.requestFocus();
			} 
		}
		else if(a_RequestCode == REQUEST_PASSWORD_MISSING)
		{
			//* User accepts to save anyway
			if (a_ResultCode == Activity.RESULT_OK) {
				saveAndExit(Activity.RESULT_CANCELED);				
			}
			//* Field empty == user want to modify it
			else {
				View view = findViewById(R.id.account_password);
				view.requestFocus();
			} 
 	 	}
		// [end] Receive login and password popup result
		else
		{
			saveAndExit(Activity.RESULT_OK);
		}
	}
	
	private void saveAndExit(int a_Response)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"saveAndExit");
		// Saved before setting the result and finishing, so the caller sees the stored account.
		fillSettings();
		setResult(a_Response);
		finish();		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// URL fields are stored only when shown, under the same keys read back on restore.
		outState.putString("login", getEditText(R.id.account_login));
		outState.putString("password", getEditText(R.id.account_password));
		if (AppConfig.EDIT_SYNC_URL)
		{
			outState.putString("server_url", getEditText(R.id.account_url));			
		}
		if (AppConfig.EDIT_SYNC_URL_WIFI)
		{
			outState.putString("server_url_wifi", getEditText(R.id.account_url_wifi));
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Called first so these values replace the fields the framework restored. Absent keys give
		// null, which setText ignores.
		super.onRestoreInstanceState(savedInstanceState);
		setText(R.id.account_login, savedInstanceState.getString("login"));
		setText(R.id.account_password, savedInstanceState.getString("password"));
		if (AppConfig.EDIT_SYNC_URL)
		{
	        setText(R.id.account_url, savedInstanceState.getString("server_url"));			
		}
		if (AppConfig.EDIT_SYNC_URL_WIFI)
		{
			setText(R.id.account_url_wifi, savedInstanceState.getString("server_url_wifi"));
		}
	}
	
    protected void setLinkSelectionListener(){
		Log.d(TAG, "setLinkSelectionListener");
    	TextView accountCredentialText = (TextView)findViewById(R.id.account_credential_text);
    	accountCredentialText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick of account credential link");
		    	// Opens the URL held in a string resource with any app that handles ACTION_VIEW.
		    	Intent showBrowserIntent = new Intent(Intent.ACTION_VIEW, 
		    			Uri.parse(SettingsAccountActivity.this.getText(R.string.account_credential_wap_url).toString()));
		    	SettingsAccountActivity.this.startActivity(showBrowserIntent);
			}
    	});
    }
}
