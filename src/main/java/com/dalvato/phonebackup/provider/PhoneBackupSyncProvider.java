/*
 * Declares a sync provider subclass that adds no members, so all its behaviour comes from
 * SyncProvider.
 */
package com.dalvato.phonebackup.provider;

import com.dalvato.sync.client.provider.SyncProvider;

public class PhoneBackupSyncProvider extends SyncProvider {

}
