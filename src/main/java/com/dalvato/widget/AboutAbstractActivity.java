/*
 * Base screen for an About dialog. On creation it hides the title bar and inflates the layout a
 * subclass supplies. It then fills a subclass-chosen text view with a prefix string followed by
 * the installed package's versionName. All three abstract getters are read during onCreate, so
 * they must already return valid resource ids at that point.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public abstract class AboutAbstractActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		// requestWindowFeature must run before setContentView, because window features cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutRes());

		TextView txtVersion = (TextView) findViewById(getVersionViewResId());

		String version = "";
		// Any failure while reading package info or the prefix string leaves version empty, so the
		// view shows blank text instead of stopping the screen.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = getString(getVersionPrefixStringId()) + pi.versionName;
		} catch (Exception e) {

		}

		txtVersion.setText(version);
	}

	/**
	 * Method that provides layout resource id of the dialog
	 * 
	 * @return the layout resource id
	 */
	public abstract int getLayoutRes();

	/**
	 * Method that provides version string id of the dialog
	 * 
	 * @return the resource id of the version prefix string
	 */
	public abstract int getVersionPrefixStringId();

	/**
	 * Method that provides resource id of the view where version has to be
	 * placed
	 * 
	 * @return the resource id
	 */
	public abstract int getVersionViewResId();
}
