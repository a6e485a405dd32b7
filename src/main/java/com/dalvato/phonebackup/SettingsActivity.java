/*
 * Shows a settings menu with up to four entries (account, sync mode, roaming and language), each
 * with a subtext summarizing its current value. A resource int array decides which entries appear.
 * Clicking an entry opens its editor screen for a result. On return, the matching value is
 * reloaded and the subtexts refreshed; for language, the chosen locale is applied and the activity
 * restarts itself. getLogin, getMode and getRoaming only fill the cached m* fields, and
 * updateSubTexts only copies those fields into views, so the loaders must run before it.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;

import java.util.Locale;

public class SettingsActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "SettingsActivity - ";
	
	// Request codes
	public static final int REQUEST_CODE_ACCOUNT = 1;
	public static final int REQUEST_CODE_MODE = 2;
	public static final int REQUEST_CODE_ROAMING = 3;
	public static final int REQUEST_CODE_CHANGE_LANGUAGE = 4;

	// Graphical
    private View mAccount;
    private TextView mAccountSubText;
    
    private View mMode;
	private TextView mModeSubText;
	
	private View mRoaming;
	private TextView mRoamingSubText;

	private View mLanguage;
	private TextView mLanguageSubText;

	// Internal
	private String mAccountLogin = "";
	private String mBackupModeStr;
	private boolean mRoamingActivated;

	
	@Override
	public void onCreate(Bundle icicle) 
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onCreate");
		super.onCreate(icicle);
		
		// Index 0 is account, 1 mode, 2 roaming and 3 language; 0 hides the item and any other
		// value shows it, so a non-null array needs at least four entries.
		int[] conf = getResources().getIntArray(R.array.settingMainMenuOrder);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_activity);
		
		// Get visible items
		mAccount = findViewById(R.id.account);
		if (conf == null || conf[0] != 0) {
			mAccount.setOnClickListener(this);
			// Subtext fields stay null for hidden items, which is how updateSubTexts knows to skip
			// them.
			mAccountSubText = (TextView) findViewById(R.id.text1_sub);
			getLogin();
		}
		else {
			mAccount.setVisibility(View.GONE);
			// INVISIBLE hides the divider but keeps its space, unlike the GONE used for the item
			// itself.
			findViewById(R.id.account_divider).setVisibility(View.INVISIBLE);
		}
		
		mMode = findViewById(R.id.mode);
		if (conf == null || conf[1] != 0) {
			mMode.setOnClickListener(this);
			mModeSubText = (TextView) findViewById(R.id.text2_sub);
			getMode();
		}
		else
			mMode.setVisibility(View.GONE);

		// Use the sync label for the mode item when the product is not a backup one
		if (!SyncManager.syncBackupProduct(this)) {
			TextView mode = (TextView) findViewById(R.id.text2);
			mode.setText(R.string.settings_mode_sync);
		}

		mRoaming = findViewById(R.id.roaming);
		if (conf == null || conf[2] != 0) {
			mRoaming.setOnClickListener(this);
			mRoamingSubText = (TextView) findViewById(R.id.text3_sub);
			getRoaming();
		}
		else
			mRoaming.setVisibility(View.GONE);

		mLanguage = findViewById(R.id.language);
		if (conf == null || conf[3] != 0) {
			mLanguage.setOnClickListener(this);
			mLanguageSubText = (TextView) findViewById(R.id.text4_sub);
		}
		else
			mLanguage.setVisibility(View.GONE);
		
		updateSubTexts();
	}	
	
    /**
     * Get the user login
     */
    private void getLogin() {
    	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"getLogin");
    	
        // Note : by default there is only one account
        TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(this,0);
    	// With no account, mAccountLogin keeps its previous value, which is "" on first load.
    	if (syncAccount != null) {
    		mAccountLogin = syncAccount.Username;
    	}
    }    
	
    /**
     * Get the sync mode
     */
    private void getMode() {
    	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"getMode");
    	
        int backupMode = SyncScheduleManager.getSyncMode(this);
        // Modes 1 to 5 map to labels; any other value leaves mBackupModeStr as it was, which is
        // null before the first successful load.
        switch(backupMode)
        {
        	case 1:
        		mBackupModeStr = getString(R.string.settings_mode_manual);
        		break;
        	case 2:
        		mBackupModeStr = getString(R.string.settings_mode_daily);
        		break;
        	case 3:
        		mBackupModeStr = getString(R.string.settings_mode_weekly);
        		break;
        	case 4:
        		mBackupModeStr = getString(R.string.settings_mode_monthly);
        		break;
        	case 5:
        		// The label for mode 5 is built by SettingsModeActivity rather than read from a
        		// fixed string.
        		mBackupModeStr = SettingsModeActivity.getAtChangesString(this);
        		break;
        }    	
    }
    
    /**
     * Get the roaming state
     */
    private void getRoaming() {
    	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"getRoaming");
    	
        SharedPreferences preferences = getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE);
    	// A missing "roaming" key reads as false, so the subtext shows the deactivated text.
    	mRoamingActivated = preferences.getBoolean("roaming", false);
    }
    
    /**
     * Update subtexts : login, backup mode, roaming and language
     */
    private void updateSubTexts() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"updateSubTexts");
		    
		if (mAccountSubText != null)
			mAccountSubText.setText(mAccountLogin);
		
		if (mModeSubText != null)
			mModeSubText.setText(mBackupModeStr);
		
		if (mRoamingSubText != null) {
			if (mRoamingActivated)
				mRoamingSubText.setText(getString(R.string.settings_roaming_activated));
			else
				mRoamingSubText.setText(getString(R.string.settings_roaming_deactivated));
		}
		
		if (mLanguageSubText != null) {
			String language = getLanguagePreference();

			// ResId stays 0 when nothing matches, for example for a stored "German", and the
			// subtext then keeps the text from the layout; matching ignores case, so "english"
			// also maps.
			int ResId = 0;
			if(language.equalsIgnoreCase("English"))
				ResId = R.string.language_english;
			else if(language.equalsIgnoreCase("Arabic"))
				ResId = R.string.language_arabic;
			else if(language.equalsIgnoreCase("French"))
				ResId = R.string.language_french;
			if(ResId != 0)
				mLanguageSubText.setText(ResId);
		}
			
    }
	
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onActivityResult");
		
		switch(a_RequestCode) 
		{
		case (REQUEST_CODE_ACCOUNT):
			getLogin();
			updateSubTexts();
			break;
		case (REQUEST_CODE_MODE):
			getMode();
			getLogin();
			updateSubTexts();
			break;
		case (REQUEST_CODE_ROAMING):
			getRoaming();
			updateSubTexts();
			break;
		case (REQUEST_CODE_CHANGE_LANGUAGE):
			// Only an OK result applies the stored language; a cancelled language screen leaves
			// the locale and the activity unchanged.
			if(a_ResultCode == RESULT_OK) {
				String language = getLanguagePreference();
				setLanguageConfiguration(language);
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onActivityResult : language Selected  " + language);
			}
			break;
		default:
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onActivityResult : unknown requestCode " + a_RequestCode);
			break;
		}
	}

	@Override
	public void onClick(View a_View)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onClick");
		
		// Each row opens its editor with its own request code, so onActivityResult knows which
		// cached value to reload.
		switch(a_View.getId())
		{
			case(R.id.account):
				startActivityForResult(new Intent(this, SettingsAccountActivity.class), REQUEST_CODE_ACCOUNT);
				break;
			case(R.id.mode):
				startActivityForResult(new Intent(this, SettingsModeActivity.class), REQUEST_CODE_MODE);
				break;
			case(R.id.roaming):
				startActivityForResult(new Intent(this, SettingsRoamingActivity.class), REQUEST_CODE_ROAMING);
				break;
			case(R.id.language):
				startActivityForResult(new Intent(this, LanguagesActivity.class), REQUEST_CODE_CHANGE_LANGUAGE);
				break;
		}
	}

	public String getLanguagePreference() 
	{		
		// Falls back to "English" when no language has been stored yet.
		String preferredLanguage = PreferencesManager.getString(getApplicationContext(),PreferencesManager.PREFS_NAME, "ApplicationLanguage", "English");
		return preferredLanguage;
	}
	
	public void setLanguageConfiguration(String a_Language)
	{
		// Works on a copy so the live configuration changes only through updateConfiguration
		// below.
		Configuration c = new Configuration(getResources().getConfiguration());
		
		// A language matching none of the three strings keeps the current locale, but the activity
		// still restarts.
		if (a_Language.equals(getString(R.string.language_english))) {
			c.locale = Locale.ENGLISH;
		}
		else if(a_Language.equals(getString(R.string.language_arabic))) {
			c.locale = new Locale("ar");
		}
		else if(a_Language.equals(getString(R.string.language_french))) {
			c.locale = new Locale("fr");
		}

		getResources().updateConfiguration(c, getResources().getDisplayMetrics());		
		
		// Restart the activity without animation to apply the new locale
		Intent intent = getIntent();
		// Disabling transitions before finishing and before starting, together with the
		// no-animation flag, makes the restart look like an in-place refresh; reusing getIntent
		// keeps the original extras.
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();		
		
		overridePendingTransition(0, 0);
		startActivity(intent);
	}
}
