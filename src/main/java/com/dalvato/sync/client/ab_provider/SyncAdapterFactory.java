package com.dalvato.sync.client.ab_provider;

import android.content.Context;

import com.dalvato.sync.client.ab_provider.pim20.BSyncAdapter;

/**
 * Creates the address book sync adapter.
 */
public class SyncAdapterFactory {
	public static ISyncAdapterInterfaces getInstance(Context a_Context, IABSyncLauncher a_SyncLauncher,
			boolean a_AllowSyncAdapterRemoval) {
		return new BSyncAdapter(a_Context, a_SyncLauncher, a_AllowSyncAdapterRemoval);
	}
}
