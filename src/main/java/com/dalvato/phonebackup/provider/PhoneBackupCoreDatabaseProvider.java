/*
 * Declares a database provider subclass that adds no members, so all its behaviour comes from
 * CoreDatabaseProvider.
 */
package com.dalvato.phonebackup.provider;

import com.dalvato.service.CoreDatabaseProvider;

public class PhoneBackupCoreDatabaseProvider extends CoreDatabaseProvider {

}
