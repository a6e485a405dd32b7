/*
 * Shows help as HTML in a WebView. The main text depends on SyncManager.syncBackupProduct
 * (backup-and-restore or sync wording) and the account paragraph on AppConfig.EDIT_SYNC_URL,
 * giving four combinations. Its buttons open terms, FAQ and help URLs in a viewer, or prefill an
 * SMS to tell a friend.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncManager;

public class HelpActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "HelpActivity - ";

	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate");
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.help_activity);

		// Two resource ids are chosen here and formatted below together with three colours.
		// Subtracting 0xFF000000 from an opaque colour such as 0xFF336699 leaves 0x336699, its RGB
		// part.
		final int help_text_resId;
		final int help_text_my_account_resId;
		// Example: a backup product with EDIT_SYNC_URL false gets backup_restore_help_text with
		// backup_help_text_edit_url_unavailable.
		if(SyncManager.syncBackupProduct(this)){
			help_text_resId = R.string.backup_restore_help_text;
			if(AppConfig.EDIT_SYNC_URL){
				help_text_my_account_resId = R.string.backup_help_text_edit_url_available ;
			}else{
				help_text_my_account_resId = R.string.backup_help_text_edit_url_unavailable;
			}
		}else{
			help_text_resId =R.string.sync_help_text;
			if(AppConfig.EDIT_SYNC_URL){
				help_text_my_account_resId = R.string.sync_help_text_edit_url_available ;
			}else{
				help_text_my_account_resId = R.string.sync_help_text_edit_url_unavailable;
			}
		}

		// Arg: text color, link text color, header text color, app name, account text
		String help_text = getResources().getString(help_text_resId,
				getResources().getColor(R.color.text_color) - 0xFF000000,
				getResources().getColor(R.color.link_text_color) - 0xFF000000,
				getResources().getColor(R.color.title_color) - 0xFF000000,
				getString(R.string.app_name),
				getString(help_text_my_account_resId)
				);

		WebView webview = (WebView) findViewById(R.id.help_text);
		// The transparent background lets the layout behind show through the page.
		webview.setBackgroundColor(getResources().getColor(R.color.transparent));
		// With a null base URL the page loads as about:blank.
		webview.loadDataWithBaseURL(null, help_text, "text/html", "utf-8", null);

		View button = findViewById(R.id.button_terms);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.button_faq);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.button_help);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.button_tell_a_friend);
		if (button != null) {
			button.setOnClickListener(this);
			// The listener is set even when the button is hidden, but a GONE view receives no
			// clicks.
			if (!AppConfig.ENABLE_RM_FEATURE) {
				button.setVisibility(View.GONE);
			}
		}
	}

	public void onClick(View a_View) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onClick");
		// 0 means there is no URL to open. This is the case for tell-a-friend and for any other
		// view.
		int urlId = 0;
		if (a_View.getId() == R.id.button_terms) {
			urlId = R.string.more_info_url_terms;
		} else if (a_View.getId() == R.id.button_faq) {
			urlId = R.string.more_info_url_faq;
		} else if (a_View.getId() == R.id.button_help) {
			urlId = R.string.more_info_url_help;
		} else if (a_View.getId() == R.id.button_tell_a_friend) {
			sendSms();
		}
		if (urlId != 0) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getText(urlId).toString()));
			startActivity(i);
		}
	}

	public void sendSms() {

		// Sets no recipient and only prefills the message body, using the sms_body extra and this
		// MIME type.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", getString(R.string.tell_a_friend_text));
		sendIntent.setType("vnd.android-dir/mms-sms");
		startActivity(sendIntent);
	}
}
