package com.zoho.postgres.deferred.migration;

import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ds.Record;
import com.zoho.postgres.deferred.migration.internal.status.DeferredMigrationStatus;
import com.zoho.postgres.deferred.migration.internal.status.DeferredMigrationStatusRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controller class which loads the Properties to be used for the migration and in charge of invoking the migration executions
 * and trackers with the configured migration behavior.
 *
 * Usage:
 *   // Start migration
 *   DeferredMigrationResult result = DeferredMigrationController.startMigration(oldPgsqlHome);
 *   DeferredMigrationController.startMigration(oldPgsqlHome, config);
 *
 *   // Stop migration (from another thread)
 *   DeferredMigrationController.stopMigration();
 */
public final class DeferredMigrationController {

    private static final Logger LOGGER = Logger.getLogger(DeferredMigrationController.class.getName());

    // Migration config file name
    private static final String CONFIG_FILE_NAME = "deferred-migration.properties";

    // Private constructor - this is a utility class
    private DeferredMigrationController() {
    }


    /**
     * Starts the deferred migration with the specified configuration.
     *
     * @param oldPgsqlHome Path to old PostgreSQL installation
     * @param config       Migration configuration
     * @return DeferredMigrationResult containing migration metrics
     * @throws DeferredMigrationException if migration cannot start
     */
    public static DeferredMigrationResult startMigration(final String oldPgsqlHome, final DeferredMigrationConfig config) throws DeferredMigrationException {
        // The executor is a shared singleton, so the idle check guards against a second concurrent
        // run from any caller.
        final DeferredMigrationExecutor migrationExecutor = DeferredMigrationExecutor.getInstance();

        if (!migrationExecutor.isIdle()) {
            throw new DeferredMigrationException("Deferred migration is already in progress. Cannot launch another run.");
        }
        // The supplied home always overwrites any value in the config, and the caller's config
        // object is mutated before validation.
        config.setOldPgsqlHome(oldPgsqlHome);

        try {
            config.validate();
        } catch (IllegalArgumentException e) {
            final String message = MessageFormat.format("Invalid deferred migration configuration: {0}", e.getMessage());
            LOGGER.log(Level.SEVERE, message, e);
            throw new DeferredMigrationException(message, e);
        }
        final DeferredMigrationStatusRepository repo = DeferredMigrationStatusRepository.getInstance();
        // A missing status table means no migration work exists; the result reports a total of 0
        // and the executor is never initialized.
        if (!repo.isStatusTablePresent()) {
            LOGGER.log(Level.INFO, "Deferred Table Migration Status table is not present. Skipping deferred migration.");
            // Return empty result with status table not present
            return new DeferredMigrationResult.Tracker(0).build();
        }
        final List<Record> allTables = repo.fetchAll();
        final List<Record> pendingTables = new ArrayList<>();
        int alreadyMigrated = 0;
        int alreadyFailed = 0;

        // Collecting pending table migrations, excluding the already migrated ones
        for (final Record record : allTables) {
            // Records whose status is neither pending, completed nor PERMANENTLY_FAILED are
            // counted only in the total, not in any bucket.
            final DeferredMigrationStatus status = DeferredMigrationStatus.fromCode(record.getInt("MIGRATION_STATUS"));

            if (status.isPending()) {
                pendingTables.add(record);
            } else if (status.isCompleted()) {
                alreadyMigrated++;
            } else if (status == DeferredMigrationStatus.PERMANENTLY_FAILED) {
                alreadyFailed++;
            }
        }
        // The total covers every row, so total = already migrated + already failed + pending + any
        // uncounted statuses; for example 10 rows with 6 done, 1 failed and 3 pending give a batch
        // count of 3.
        DeferredMigrationResult.Tracker tracker = new DeferredMigrationResult.Tracker(allTables.size());
        tracker.startTime(Instant.now())
               .alreadyMigratedCount(alreadyMigrated)
               .alreadyFailedCount(alreadyFailed)
               .batchCount(pendingTables.size());

        // If there are no pending tables, just return the pre-populated result which is the current deferred migration table has no pending work.
        if (pendingTables.isEmpty()) {
            try {
                // This still tries to drop the table even though permanently failed rows may
                // remain; whether it actually drops is decided by the repository.
                repo.dropStatusTableIfAllCompleted();
            } catch (DeferredMigrationException e) {
                // Log but don't fail - the result is still valid
                LOGGER.log(Level.WARNING, "Failed to drop status table when no pending tables found", e);
            }
            final DeferredMigrationResult deferredMigrationResult = tracker.endTime(Instant.now()).build();
            LOGGER.log(Level.INFO, "Deferred migration Result: {0}", deferredMigrationResult);
            return deferredMigrationResult;
        }
        // Initialize the deferred migration executor now to kickstart the actual deferred migration.
        migrationExecutor.initialize(config);

        final DeferredMigrationResult deferredMigrationResult = migrationExecutor.startMigration(pendingTables, tracker);
        LOGGER.log(Level.INFO, "Deferred migration Result: {0}", deferredMigrationResult);

        // Handle migration results
        if (deferredMigrationResult.isInterrupted()) {
            LOGGER.log(Level.INFO, "Deferred migration was interrupted during execution");
        } else if (!deferredMigrationResult.isSuccess()) {
            LOGGER.log(Level.WARNING, "Deferred migration completed with some failures.");
        } else {
            // Drop the status table if all tasks are completed
            try {
                // The status table is dropped only on a fully successful, uninterrupted run, so
                // that interrupted or failed rows stay available for the next run.
                repo.dropStatusTableIfAllCompleted();
            } catch (DeferredMigrationException e) {
                // Log but don't fail - the result is still valid
                LOGGER.log(Level.WARNING, "Failed to drop status table after successful migration", e);
            }
        }
        return deferredMigrationResult;
    }

    /**
     * Starts the deferred migration of tables, columns, index and constraints as per the deferred-migration properties file content.
     *
     * @param oldPgsqlHome Path to old PostgreSQL installation
     * @return DeferredMigrationResult containing migration metrics
     * @throws DeferredMigrationException if migration cannot start
     */
    public static DeferredMigrationResult startMigration(final String oldPgsqlHome) throws DeferredMigrationException {
        // The properties file is looked up in the "conf" directory under the server home.
        final Path serverConfigPath = Paths.get(AppResources.SERVER_HOME, "conf").toAbsolutePath().normalize();
        final DeferredMigrationConfig config = loadConfig(serverConfigPath.toString());
        return startMigration(oldPgsqlHome, config);
    }

    /**
     * Signals the migration to stop.
     */
    public static void stopMigration() {
        DeferredMigrationExecutor.getInstance().requestStop();
    }

    /**
     * Loads configuration from properties file or returns default config.
     */
    private static DeferredMigrationConfig loadConfig(String configDir) {
        final Path configFile = Paths.get(configDir, CONFIG_FILE_NAME);

        // A file that exists but cannot be parsed, or whose callback class fails to load, is
        // logged and replaced by defaults, so this overload never fails on config problems.
        if (Files.exists(configFile)) {
            try {
                LOGGER.log(Level.INFO, "Loading deferred migration config from: {0}", configFile);
                return DeferredMigrationConfig.load(configFile);
            } catch (final Exception e) {
                final String message = MessageFormat.format("Failed to load config from {0}, using defaults", configFile);
                LOGGER.log(Level.WARNING, message, e);
            }
        } else {
            LOGGER.log(Level.INFO, "No config file found at {0}, using defaults", configFile);
        }

        // Return default config with no pgsql home
        return DeferredMigrationConfig.builder().build();
    }

}
