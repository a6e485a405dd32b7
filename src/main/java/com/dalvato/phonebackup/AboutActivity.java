/*
 * Shows the about screen. The three getters give the base class the layout, the version text view
 * and the version prefix string. onCreate can then rewrite a second text line with a URL. Clicks
 * are accepted but do nothing.
 */
package com.dalvato.phonebackup;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.widget.AboutAbstractActivity;

/**
 * Activity displaying about dialog.
 * 
 */
public class AboutActivity extends AboutAbstractActivity implements View.OnClickListener {
	private static final String TAG = "AboutActivity - ";

	/** Activity creation callback. */
	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "onCreate");
		super.onCreate(icicle);

		// If about_url is empty, the second text line keeps its layout text. Otherwise the URL is
		// formatted into the about_text2 string.
		String aboutUrl = getString(R.string.about_url);
		if (!TextUtils.isEmpty(aboutUrl)) {
			TextView aboutText = (TextView) findViewById(R.id.about_text2);
			String aboutTextString = getString(R.string.about_text2, aboutUrl);
			aboutText.setText(aboutTextString);
		}	
	}

	@Override
	public int getLayoutRes() {
		return R.layout.about_activity;
	}

	@Override
	public int getVersionViewResId() {
		return R.id.about_version;
	}

	@Override
	public int getVersionPrefixStringId() {
		return R.string.version_prefix;
	}

	@Override
	public void onClick(View view) {
	}
}
