/*
 * No-op DeferredMigrationCallback: every event hook ignores its arguments. Both decision hooks
 * return false, so retries are never skipped and old tables are never truncated. Subclasses can
 * override only the hooks they need.
 */
package com.zoho.postgres.deferred.migration.callback;

import com.zoho.postgres.deferred.migration.DeferredMigrationResult;

public class DefaultDeferredMigrationCallback implements DeferredMigrationCallback {

    @Override
    public void onMigrationStart(int totalTables, int pendingTables, int alreadyCompleted, int alreadyFailed) {
    }

    @Override
    public void onProgress(int totalTablesCount, int processedTablesCount) {
    }

    @Override
    public void onMigrationComplete(DeferredMigrationResult result) {
    }

    @Override
    public void onTableStart(String tableName) {

    }

    @Override
    public void onTableSuccess(String tableName) {

    }

    @Override
    public void onTableFailure(String tableName, Exception exception) {

    }

    @Override
    public boolean skipRetry(String tableName, int attemptNumber, int maxAttempts, Exception lastException) {
        // False keeps retrying until maxAttempts is reached, whatever the exception.
        return false;
    }

    @Override
    public boolean truncateOldTableAfterMigration(String tableName) {
        // False leaves the old table's data in place after a successful migration.
        return false;
    }
}
