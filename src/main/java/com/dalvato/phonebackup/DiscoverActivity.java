/*
 * Asks the user whether to discover the app. Each of its three buttons sets a distinct result code
 * and closes the screen, so the caller can read the choice in onActivityResult. Opening the screen
 * also cancels the discover notification.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;

public class DiscoverActivity extends Activity implements View.OnClickListener {

    /**
     * The codes are chained: RESULT_DISCOVER is 10, RESULT_DONT_REMIND is 11 and RESULT_QUIT is
     * 12. They stay apart from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_DISCOVER = 10;
    public static final int RESULT_DONT_REMIND = RESULT_DISCOVER + 1;
    public static final int RESULT_QUIT = RESULT_DONT_REMIND + 1;
    
	private static final String TAG = "DiscoverActivity - ";

    /**
     * Matches the id cancelled in onCreate.
     */
    public static final int NOTIFICATION_ID = R.string.notification_discover;
    
	private Button mDiscoverButton;
	private Button mDontRemindButton;
	private Button mQuitButton;
    
	@Override
	protected void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate");
	    super.onCreate(icicle);

	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    setContentView(R.layout.discover_activity);

	    mDiscoverButton = (Button) findViewById(R.id.button_discover);
	    mDiscoverButton.setOnClickListener(this);
	    mDontRemindButton = (Button) findViewById(R.id.button_dont_remind);
	    mDontRemindButton.setOnClickListener(this);
	    mQuitButton = (Button) findViewById(R.id.button_quit);
	    mQuitButton.setOnClickListener(this);

	    // hide notification
	    NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(R.string.notification_discover);
	}

	@Override
	protected void onResume() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onResume");
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onPause");
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onClick");
		
		// Any other view id falls through without setting a result or finishing.
		switch (v.getId()) {
		case R.id.button_discover:
			// Each case sets its result before finish so the caller receives it. The Back key
			// instead returns RESULT_CANCELED.
			setResult(RESULT_DISCOVER);
			finish();
			break;
		case R.id.button_dont_remind:
			setResult(RESULT_DONT_REMIND);
			finish();
			break;
		case R.id.button_quit:
			setResult(RESULT_QUIT);
			finish();
			break;
		}
	}
}
