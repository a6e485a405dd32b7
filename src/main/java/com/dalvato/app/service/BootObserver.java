package com.dalvato.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class BootObserver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {
		if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", "BootObserver - onReceive ="+a_Intent.describeContents());
		// Starts the service through an intent whose action is this interface's fully
		// qualified name, limited to the app's package.
		a_Context.startService(new Intent(IRemotePhonebackupService.class.getName()).setPackage(a_Context.getPackageName()));
	}
}
