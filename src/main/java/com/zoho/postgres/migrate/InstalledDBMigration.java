package com.zoho.postgres.migrate;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler for a database the product does not bundle or start itself. Its server and data belong
 * to the installation it runs on, so neither an upgrade nor a downgrade touches them: both only
 * record the run and report SUCCESS, leaving the server in the state it was found in.
 */
public class InstalledDBMigration implements PGMigrate {

    private static final Logger LOGGER = Logger.getLogger(InstalledDBMigration.class.getName());

    @Override
    public MigrationResult upgrade(MigrationConfig migrationConfig) throws Exception {
        return skip(migrationConfig, "upgrade");
    }

    @Override
    public MigrationResult downgrade(MigrationConfig migrationConfig) throws Exception {
        return skip(migrationConfig, "downgrade");
    }

    /**
     * Shared by upgrade and downgrade; operation only names the direction in the log line.
     */
    private MigrationResult skip(MigrationConfig migrationConfig, String operation) {
        LOGGER.log(Level.INFO, "Database of type {0} is not bundled, hence its {1} is left to the installed database",
                new Object[]{migrationConfig.getSrcDbAdapter().getDBType(), operation});
        // Start and end are stamped back to back, so the recorded run takes almost no time.
        MigrationStatus.getStatus().setStartTime(System.currentTimeMillis());
        // The post-migration status is copied from the pre-migration one, because this handler
        // never changes the server.
        MigrationStatus.getStatus().setPostMigrationDBStatus(MigrationStatus.getStatus().getPreMigrationDBStatus());
        MigrationStatus.getStatus().setEndTime(System.currentTimeMillis());
        return MigrationResult.SUCCESS;
    }

    /**
     * Nothing is moved or stopped, so there is nothing to prepare, follow up or clean up.
     */
    @Override
    public void preInvokeMigration(MigrationConfig migrationConfig) {
    }

    @Override
    public void postInvokeMigration(MigrationConfig migrationConfig) {
    }

    @Override
    public void cleanup() {
    }
}
