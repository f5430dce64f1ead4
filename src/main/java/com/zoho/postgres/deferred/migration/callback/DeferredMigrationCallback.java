package com.zoho.postgres.deferred.migration.callback;

import com.zoho.postgres.deferred.migration.DeferredMigrationResult;

/**
 * Callback interface for deferred table migration events.
 */
public interface DeferredMigrationCallback {

    /**
     * Called when migration starts.
     *
     * @param totalTables Total number of tables to migrate
     * @param pendingTables Number of tables pending migration
     * @param alreadyCompleted Number of tables already completed
     * @param alreadyFailed Number of tables already failed
     */
    void onMigrationStart(int totalTables, int pendingTables, int alreadyCompleted, int alreadyFailed);

    /**
     * Called to report progress during migration.
     *
     * @param totalTables Total tables to migrate
     * @param processedCount Number of processed tables
     */
    void onProgress(int totalTables, int processedCount);

    /**
     * Called when overall migration completes.
     *
     * @param result Overall migration result
     */
    void onMigrationComplete(DeferredMigrationResult result);

    /**
     * Called when starting to migrate a specific table.
     *
     * @param tableName Table being migrated
     */
    void onTableStart(String tableName);

    /**
     * Called when a table migration succeeds.
     *
     * @param tableName Table that was successfully migrated
     */
    void onTableSuccess(String tableName);

    /**
     * Called when a table migration fails.
     *
     * @param tableName Table that failed
     * @param exception Exception that caused the failure
     */
    void onTableFailure(String tableName, Exception exception);

    /**
     * Called to check if a failed table should be skipped from further retries.
     *
     * @param tableName The table that failed
     * @param attemptNumber Current attempt number
     * @param maxAttempts Maximum allowed attempts
     * @param lastException The exception from the most recent attempt
     * @return true to skip further retries, false to continue retrying
     */
    boolean skipRetry(String tableName, int attemptNumber, int maxAttempts, Exception lastException);

    /**
     * Called after successful migration of a table, before cleaning up the old table.
     * @param tableName Table that was successfully migrated
     * @return true to clean up old table, false to skip cleaning of old table.
     */
    boolean truncateOldTableAfterMigration(String tableName);

}
