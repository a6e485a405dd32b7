/*
 * Tells the user that authentication is needed. The wording is "expired" or "never authenticated",
 * depending on whether a cookie named COOKIE_NAME is stored. It then clears all cookies and the
 * matching notification. Its button opens the system Wi-Fi settings. On return, a background
 * thread polls the network state and finishes with RESULT_OK once Wi-Fi is no longer reported.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.tools.BHttpClient;

public class AuthNeededActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = AuthNeededActivity.class.getSimpleName() + " - ";
	public static final String COOKIE_NAME = "wassup";
	public static final int REQUEST_CODE_WIFI_SETTINGS = 1;
	/**
	 * Same value as the id passed to NotificationManager.cancel in onCreate, so a notification
	 * posted with this id is cleared when the screen opens.
	 */
	public static final int NOTIFICATION_ID = R.string.notification_authneeded_text;
	
	/** Activity creation callback. */
	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate");
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.auth_needed_activity);

	    ((TextView) findViewById(R.id.screen_header)).setText(R.string.auth_needed_header);

		BHttpClient httpClient = new BHttpClient(this, true);
		// The cookie must be checked before removeAllCookies on the next line. Otherwise every
		// visit would show the never-authenticated text.
		boolean cookieExpired = httpClient.hasCookie(COOKIE_NAME);
		httpClient.removeAllCookies();
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView text = (TextView) findViewById(R.id.text);
		
		if (cookieExpired) {
			title.setText(R.string.auth_needed_expired_title);
			text.setText(R.string.auth_needed_expired_text);
		}
		else {
			title.setText(R.string.auth_needed_never_title);
			text.setText(R.string.auth_needed_never_text);
		}
		
	    View button = findViewById(R.id.button_wifi_settings);
	    if (button != null) {
	    	button.setOnClickListener(this);
		}
	    
	    // hide notification
	    NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(R.string.notification_authneeded_text);
	}
	
	public void onClick(View a_View) {
		startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_WIFI_SETTINGS);
	}
	
    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onActivityResult");
        
        switch (a_RequestCode) {
        case REQUEST_CODE_WIFI_SETTINGS :
                    
        	new Thread() {
        		public void run() {
        			boolean wifi;
                    // Checks at most five times, sleeping 500 ms after each check that still finds
                    // Wi-Fi. If Wi-Fi stays on, the thread gives up after about 2.5 s and the
                    // activity stays open.
                    int i = 0;
        			do {
    					wifi = PhoneStateManager.isWifiNetWork(AuthNeededActivity.this);
    					if (wifi) {
    						try {
    							Thread.sleep(500);
    						} catch (InterruptedException e) {
    							if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "onActivityResult", e);
    						}
    					}
        				i++;
        			} while (wifi && (i < 5));
        			// Reached on the first check that finds no Wi-Fi, which can be the very first
        			// one.
        			if (!wifi) {
        				// wifi is off
        				setResult(RESULT_OK);
        				finish();
        			}
        		}
        	}.start();
        	break;
        	
        default : break;
        }
    }
}
