package com.zoho.postgres.password;

import com.zoho.postgres.migrate.MigrationConfig;

/**
 * Supplies the password of a database user, such as the "postgres" superuser, for a migration.
 */
public interface PasswordProvider {
    String getPassword(MigrationConfig migrationConfig, String userName) throws Exception;
}
