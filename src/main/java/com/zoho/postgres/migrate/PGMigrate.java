package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;

/**
 * A migration handler: upgrades or downgrades the PostgreSQL installation described by the
 * MigrationConfig. preInvokeMigration and postInvokeMigration wrap the move of the binaries.
 */
public interface PGMigrate {

    MigrationResult upgrade(MigrationConfig migrationConfig) throws Exception;

    MigrationResult downgrade(MigrationConfig migrationConfig) throws Exception;

    void preInvokeMigration(MigrationConfig migrationConfig) throws Exception;

    void postInvokeMigration(MigrationConfig migrationConfig) throws Exception;

    /**
     * cleanup alone is limited to MigrationFailureException; the other methods may throw any
     * Exception.
     */
    void cleanup() throws MigrationFailureException;
}
