/*
 * Shows the legal notice screen without a title bar. It then reads the legal_notice raw resource
 * on a background thread through RawDataAyncLoader, whose doInBackground calls
 * getRawRessourcesString.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class AboutNoticeActivity extends Activity {

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because the platform rejects it
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.about_notice_activity);

        RawDataAyncLoader loader = new RawDataAyncLoader();
        loader.execute(R.raw.legal_notice);
    }

	/**
	 * Reads a raw resource and returns its content as a UTF-8 string.
	 */
	protected String getRawRessourcesString(int ressourcesID) {
		Resources res = getResources();
		InputStream in_s = res.openRawResource(ressourcesID);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the stream one byte at a time until read returns -1. If an IOException stops the
		// copy, the bytes already read are still decoded below.
		try {
			int b = in_s.read();
			while (b != -1) {
				out.write(b);
				b = in_s.read();
			}
			in_s.close();
		} catch (IOException e) {
			if (AppConfig.DEBUG)
				e.printStackTrace();
		}

		// Stays null only if the UTF-8 charset is unsupported.
		String byteArrayString = null;
		try {
			byteArrayString = out.toString("utf-8");
		} catch (UnsupportedEncodingException e) {
			if (AppConfig.DEBUG)
				e.printStackTrace();
		}
		
		return byteArrayString;
	}
	
	private class RawDataAyncLoader extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			
			// Only the first resource id is read; any extra params are ignored.
			int ressourcesID = params[0];
			String resString = getRawRessourcesString(ressourcesID);

			return resString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
		}
		

	}
	
}
