/*
 * Shows a popup activity with a title, a message and up to two buttons, and reports the pressed
 * button back to the caller as an activity result. The static launchers put resource ids and a
 * message string into an intent and start the activity for a result. onCreate reads those extras,
 * hiding the title, icon and separator when the title id is 0, and hiding the negative button when
 * its label id is 0. onClick finishes with RESULT_OK for the positive button or with the caller's
 * negative code.
 */
package com.dalvato.phonebackup.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;

/**
 * Simple activity to display popup
 */
public class PopupActivity extends Activity implements OnClickListener {
	private static final String TAG = "PopupActivity - ";

	public static final String INTENT_TITLE = "popuptitle";

	public static final String INTENT_TEXT = "popuptext";

	/**
	 * Extra key for a ready-made message string, which onCreate reads only when the INTENT_TEXT
	 * resource id is 0.
	 */
	public static final String INTENT_TEXT_STR = INTENT_TEXT + "str";

	public static final String INTENT_BUTTON_POSITIVE = "button_positive";

	public static final String INTENT_BUTTON_NEGATIVE = "button_negative";
	
	/**
	 * Result code returned when the negative button is pressed. Launchers that take no such code
	 * pass 0, which equals Activity.RESULT_CANCELED.
	 */
	public static final String INTENT_BUTTON_CODE_NEGATIVE = "button_code_negative";
	
	/**
	 * onCreate reads this key, but none of the launchers here set it, so a caller must build its
	 * own intent to hide the icon.
	 */
	public static final String INTENT_HIDE_ICON = "popuphideicon";

	private TextView mPopupTextView;

	private TextView mPopupTitleView;

	private Button mPositiveButton;

	private Button mNegativeButton;

	private int mTitleID;

	private int mTextResID;

	private String mTextString;

	private int mButtonPositiveResID;

	private int mButtonNegativeResID;

	private int mButtonCodeNegative;
	
	public static void launchPopup(Activity a_Activity, int a_Title, int a_Text, int a_ButtonPositive,
            int a_ButtonNegative, int a_RequestCode) {
	    // Resolves the text resource to a string here, so this path delivers the message through
	    // INTENT_TEXT_STR.
	    launchPopup(a_Activity, a_Title, a_Activity.getString(a_Text), a_ButtonPositive, a_ButtonNegative, a_RequestCode);
	}
	
	public static void launchPopup(Activity a_Activity, int a_Title, String a_TextStr, int a_ButtonPositive,
            int a_ButtonNegative, int a_RequestCode) {
	    // Delegates with a negative result code of 0.
	    launchPopup(a_Activity, a_Title, a_TextStr, a_ButtonPositive, a_ButtonNegative, 0, a_RequestCode);
	}
	
	public static void launchPopup(Activity a_Activity, int a_Title, String a_TextStr, int a_ButtonPositive,
            int a_ButtonNegative, int a_ButtonCodeNegative, int a_RequestCode) {
	    
		if(AppConfig.DEBUG) {
		    Log.d("PHONEBACKUP", TAG + "launchPopup");
		}
		
		Intent i = new Intent(a_Activity, PopupActivity.class);
        i.putExtra(PopupActivity.INTENT_TITLE, a_Title);
        i.putExtra(PopupActivity.INTENT_TEXT_STR, a_TextStr);
        i.putExtra(PopupActivity.INTENT_BUTTON_POSITIVE, a_ButtonPositive);
        i.putExtra(PopupActivity.INTENT_BUTTON_NEGATIVE, a_ButtonNegative);
        i.putExtra(PopupActivity.INTENT_BUTTON_CODE_NEGATIVE, a_ButtonCodeNegative);
        // INTENT_TEXT is not put here, so onCreate reads it as 0 and shows the string extra
        // instead.
        a_Activity.startActivityForResult(i, a_RequestCode);
	}
	
	public static void launchPopupNoTitle(Activity a_Activity, int a_Text, int a_ButtonPositive,
            int a_ButtonNegative, int a_RequestCode) {
	    // Passing title 0 makes onCreate hide the title, icon and separator.
	    launchPopup(a_Activity, 0, a_Text, a_ButtonPositive, a_ButtonNegative, a_RequestCode);
	}
	
	public static void launchPopupNoTitle(Activity a_Activity, int a_Text, int a_ButtonPositive,
            int a_ButtonNegative, int a_ButtonCodeNegative, int a_RequestCode) {
	    launchPopup(a_Activity, 0, a_Activity.getString(a_Text), a_ButtonPositive, a_ButtonNegative, a_ButtonCodeNegative, a_RequestCode);
	}
    
    public static void launchPopupNoNegative(Activity a_Activity, int a_Title, int a_Text, int a_ButtonPositive, int a_RequestCode) {
        // A negative label of 0 hides the negative button, leaving a single-button popup.
        launchPopup(a_Activity, a_Title, a_Text, a_ButtonPositive, 0, a_RequestCode);
    }

	@Override
	protected void onCreate(Bundle icicle) {

		if(AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onCreate");
        }
		
		super.onCreate(icicle);
		
		// Window features must be requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_activity);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt returns 0 for absent keys, so a missing title or negative label behaves like
			// an explicit 0 and hides that element.
			this.mTitleID = extras.getInt(INTENT_TITLE);
			this.mTextResID = extras.getInt(INTENT_TEXT);
			// A nonzero text resource id takes precedence, and the string is read only when that
			// id is 0.
			if (this.mTextResID == 0) {
				this.mTextString = extras.getString(INTENT_TEXT_STR);
			}
			this.mButtonPositiveResID = extras.getInt(INTENT_BUTTON_POSITIVE);
			this.mButtonNegativeResID = extras.getInt(INTENT_BUTTON_NEGATIVE);
			this.mButtonCodeNegative  = extras.getInt(INTENT_BUTTON_CODE_NEGATIVE, 0);
			
			if(extras.getBoolean(INTENT_HIDE_ICON, false)) {
                View popupIcon = findViewById(R.id.popup_icon);
                popupIcon.setVisibility(View.GONE);
            }
			
		} else {
			if(AppConfig.DEBUG) {
				Log.e("PHONEBACKUP", TAG + "onCreate: no extras in intent");
			}
		}

		// initialisation TextView popup title
		mPopupTitleView = (TextView) findViewById(R.id.popup_title);
		if (this.mTitleID == 0) {
			// case no title : we hide the title, icon and separator
			mPopupTitleView.setVisibility(View.GONE);
			View popupIcon = findViewById(R.id.popup_icon);
			popupIcon.setVisibility(View.GONE);

			View popupSeparator = findViewById(R.id.popup_separator);
			popupSeparator.setVisibility(View.GONE);
		} else
			mPopupTitleView.setText(this.mTitleID);

		// initialisation TextView popup text
		mPopupTextView = (TextView) findViewById(R.id.popup_text);
		// The text view shows the resource when its id is positive, otherwise the string; with
		// neither, the view is left unchanged.
		if (mTextResID > 0) {
			mPopupTextView.setText(this.mTextResID);
		} else if (this.mTextString != null) {
			mPopupTextView.setText(this.mTextString);
		} else {
			if(AppConfig.DEBUG) {
				Log.e("PHONEBACKUP", TAG + "onCreate fail mPopupTextView");
			}
		}

		// initialisation positive button
		mPositiveButton = (Button) findViewById(R.id.button_positive);
		// Unlike the title and the negative button, this label has no zero check, so every launch
		// must supply a positive button string resource.
		mPositiveButton.setText(mButtonPositiveResID);
		mPositiveButton.setOnClickListener(this);

		// initialisation negative button
		mNegativeButton = (Button) findViewById(R.id.button_negative);
		if (mButtonNegativeResID == 0) {
			mNegativeButton.setVisibility(View.GONE);
		} else {
			mNegativeButton.setText(mButtonNegativeResID);
			// The click listener is attached only when the negative button is shown.
			mNegativeButton.setOnClickListener(this);
		}
	}

	public void onClick(View view) {
        if(AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onClick");
        }
        
		switch (view.getId()) {

		// Clic positif, sur le bouton BUTTON_POSITIVE
		case R.id.button_positive:

			setResult(Activity.RESULT_OK);
			finish();
			break;

		// Clic negatif, sur le bouton BUTTON_NEGATIVE
		case R.id.button_negative:

			// Returns the caller's negative code; with the default of 0 the caller sees
			// RESULT_CANCELED.
			setResult(this.mButtonCodeNegative);
			finish();
			break;

		// Clicks from any other view leave the activity open.
		default:
			break;
		}
	}
}
