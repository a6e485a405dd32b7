/*
 * Shows a reminder screen whose header and body text depend on the sync action in the launching
 * intent, and removes the reminder notification as soon as the screen is created. The accept
 * button starts SyncActivity and closes this screen. It passes the backup action only for backup
 * products, along with the database ids and sync modes used for automatic sync. The decline button
 * closes the screen with RESULT_CANCELED, and onActivityResult passes a child's result code
 * straight through before finishing.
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
import android.widget.Button;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.SyncScheduleManager;

public class ReminderActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "ReminderActivity - ";
	
	/**
	 * A string resource id reused as the notification id; cancel below only removes a notification
	 * posted under this same id.
	 */
	public static final int NOTIFICATION_ID	= R.string.notification_reminder_text;
	public static final String INTENT_SYNC_ACTION = "synaction";
	public static final int SYNC_ACTION_BACKUP = 1;
	public static final int SYNC_ACTION_RESTORE = 2;
	public static final int SYNC_ACTION_SYNC = 3;
	
	// Graphical
	private Button		mButtonBackup;
	private Button		mButtonCancel;
	
	// Internal
	private int mSyncAction = SYNC_ACTION_SYNC;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle icicle)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onCreate");
		super.onCreate(icicle);
		
		// Inflate the UI
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reminder_activity);

		// Set listeners
		mButtonBackup = (Button) findViewById(R.id.button_accept);
		mButtonBackup.setOnClickListener(this);
		
		mButtonCancel = (Button) findViewById(R.id.button_decline);
		mButtonCancel.setOnClickListener(this);
		
		// A missing extra falls back to SYNC; a value with no case below, such as 2 (restore),
		// keeps whatever texts the layout defines.
		mSyncAction = getIntent().getIntExtra(INTENT_SYNC_ACTION, SYNC_ACTION_SYNC);
		TextView header = (TextView) findViewById(R.id.screen_header);
		TextView backupTextView = (TextView) findViewById(R.id.backup_reminder_text);
		
		switch(mSyncAction) {
			case SYNC_ACTION_BACKUP:
				header.setText(R.string.backup_reminder_header);
				backupTextView.setText(R.string.backup_reminder_text);
				break;
			case SYNC_ACTION_SYNC:
				header.setText(R.string.sync_reminder_header);
				backupTextView.setText(R.string.sync_reminder_text);
				break;			
		}
		
		NotificationManager noMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		noMan.cancel(NOTIFICATION_ID);

	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onActivityResult");
		// Relays the returned result code unchanged to whoever started this screen, then closes.
		setResult(a_ResultCode);
		finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onClick");
		switch(v.getId())
		{
			case(R.id.button_accept):
				doNextStep();
				break;
			case(R.id.button_decline):
				doPreviewStep();
				break;
		}
	}	
    
	private void doNextStep() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"doNextStep");
		Intent intent = new Intent(this, SyncActivity.class);

		// For non-backup products no action extra is added, so SyncActivity receives only the two
		// arrays.
		if (SyncManager.syncBackupProduct(this)) {
			// Goto Backup
			intent.putExtra(INTENT_SYNC_ACTION, SYNC_ACTION_BACKUP);	
		}

		// Row 0 holds database ids and row 1 the matching sync modes, sent as two parallel int
		// arrays.
		int[][] dbIdsAndSyncModes = SyncScheduleManager.getDbIdsAndSyncModesForAutoSync(this);
		
		intent.putExtra("databasesids", dbIdsAndSyncModes[0]);
		intent.putExtra("syncmodes", dbIdsAndSyncModes[1]);

		startActivity(intent);
		// Finishing removes the reminder from the back stack, so leaving SyncActivity does not
		// return here.
		finish();
	}	
	
	private void doPreviewStep() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"doPreviewStep");
		setResult(RESULT_CANCELED);
		finish();		
	}

}
