package com.dalvato.sync.client.ab_provider;

import android.os.Bundle;

/**
 * What the address book sync adapter asks of the application: start or stop a contact sync.
 */
public interface IABSyncLauncher {
	public void startSync(String a_Authority, Bundle a_Extras);

	public int stopSync();
}
