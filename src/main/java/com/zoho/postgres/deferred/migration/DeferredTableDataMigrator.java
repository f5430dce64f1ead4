package com.zoho.postgres.deferred.migration;

import com.zoho.postgres.deferred.migration.callback.DeferredMigrationCallback;
import com.zoho.postgres.deferred.migration.internal.status.DeferredMigrationStatus;
import com.zoho.postgres.deferred.migration.internal.status.DeferredMigrationStatusRepository;
import com.zoho.postgres.deferred.migration.internal.utils.PgOpsUtil;
import com.zoho.postgres.migrate.DeferredTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Executes end-to-end migration for a single deferred table with retry logic and status tracking.
 *
 * <p>This is an internal class responsible for the complete lifecycle of migrating a single table,
 * including retry logic, callback notification, and atomic status updates.</p>
 *
 * <p><strong>Key Responsibilities:</strong></p>
 * <ul>
 *   <li>Retry migration on failure (up to configured max attempts)</li>
 *   <li>Support callback-based retry decision</li>
 *   <li>Atomically update status with rollback on failure</li>
 *   <li>Invoke callback lifecycle hooks</li>
 * </ul>
 *
 */
final class DeferredTableDataMigrator implements Callable<TableMigrationResult> {

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(DeferredTableDataMigrator.class.getName());

    /**
     * Migration context containing all required data and configuration.
     * <p>
     * This includes:
     * <ul>
     *   <li>Table to migrate</li>
     *   <li>Source and destination data sources</li>
     *   <li>Deferred migration configuration (retry settings, callback, etc.)</li>
     * </ul>
     */
    private final MigrationContext migrationContext;

    /**
     * Constructs a new table migrator with the given migration context.
     *
     * @param migrationContext migration context containing table, sources, and configuration
     */
    DeferredTableDataMigrator(MigrationContext migrationContext) {
        this.migrationContext = migrationContext;
    }

    /**
     * Executes the complete migration workflow for this table with automatic retries.
     *
     * <p><strong>Workflow Steps:</strong></p>
     * <ol>
     *   <li><strong>Start Migration:</strong> Notify the callback that the table is starting</li>
     *   <li><strong>Attempt Loop:</strong> Retry up to configured max attempts</li>
     *   <li><strong>Execute:</strong> Run migration via {@link PgCopyMigrationHandler}</li>
     *   <li><strong>Success Handling:</strong> Notify callback and run post-migration actions</li>
     *   <li><strong>Failure Handling:</strong> Check callback for retry decision</li>
     *   <li><strong>Retry Delay:</strong> Wait configured delay before next attempt</li>
     *   <li><strong>Final Failure:</strong> Notify callback and optionally mark as PERMANENTLY_FAILED based on config</li>
     * </ol>
     *
     * <p><strong>Retry Behavior:</strong></p>
     * <ul>
     *   <li>Delay between retries is configurable via {@link DeferredMigrationConfig}</li>
     *   <li>Callback can decide whether to retry or give up</li>
     *   <li>If all attempts exhausted, optionally mark as PERMANENTLY_FAILED</li>
     *   <li>Interruption or an abort signal stops the migration without further retries</li>
     * </ul>
     *
     * @return {@link TableMigrationResult} indicating success, failure or interruption
     * @throws Exception as declared by {@link Callable#call()}
     */
    @Override
    public TableMigrationResult call() throws Exception {
        DeferredMigrationConfig deferredMigrationConfig = migrationContext.getConfig();
        DeferredTable deferredTable = migrationContext.getDeferredTable();
        // Exceptions thrown by the callback are caught inside notifyCallback, so a faulty callback
        // never stops the migration.
        notifyCallback(() -> deferredMigrationConfig.getMigrationCallback().onTableStart(deferredTable.getTableName()));
        AtomicReference<Exception> lastException = new AtomicReference<>();
        // Attempts are numbered from 1. If max attempts is zero or less, the loop never runs and
        // the table goes straight to the failure path with a null exception.
        int trialCount = 1;
        while (trialCount <= deferredMigrationConfig.getMigrationMaxAttempts()) {
            // Checked before each attempt, so an interrupt that arrives during the retry sleep or
            // between attempts stops the work before any new COPY starts.
            if (Thread.currentThread().isInterrupted()) {
                LOGGER.log(Level.FINE, "Stopping migration for table {0} due to interruption", deferredTable.getTableName());
                return TableMigrationResult.interrupted(deferredTable);
            }
            try {
                // A new handler is created for each attempt. The handler rolls back its own
                // destination transaction on failure, so each retry starts from clean data.
                PgCopyMigrationHandler migrationHandler = new PgCopyMigrationHandler();
                migrationHandler.migrate(migrationContext);
                LOGGER.log(Level.INFO, "Successfully migrated table {0} on attempt {1}", new Object[]{deferredTable.getTableName(), trialCount});
                notifyCallback(() -> deferredMigrationConfig.getMigrationCallback().onTableSuccess(deferredTable.getTableName()));
                // Runs only after the handler has committed, so the source table is truncated only
                // once the copied data and COMPLETED status are durable on the destination.
                invokePostMigrationActions();
                return TableMigrationResult.succeeded(deferredTable);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, so the caller
                // and the executor can still see it.
                Thread.currentThread().interrupt();
                LOGGER.log(Level.FINE, "Deferred migration interrupted for table {0} during attempt {1}; skipping retries", new Object[]{deferredTable.getTableName(), trialCount});
                return TableMigrationResult.interrupted(deferredTable);
            } catch (Exception e) {
                lastException.set(e);
                // Many JDBC errors hide an interrupt inside a plain SQLException. Checking the
                // flag here keeps such errors from being treated as retryable failures.
                if (Thread.currentThread().isInterrupted()) {
                    Thread.currentThread().interrupt();
                    LOGGER.log(Level.FINE, "Stopping migration for table {0} due to interruption after attempt {1}", new Object[]{deferredTable.getTableName(), trialCount});
                    return TableMigrationResult.interrupted(deferredTable);
                }
                // An abort signal counts as an interruption, not a failure, so the table is
                // neither retried nor marked PERMANENTLY_FAILED.
                if (PgOpsUtil.isAbortSignal(e)) {
                    LOGGER.log(Level.FINE, "Stopping migration for table {0} due to abort signal after attempt {1}", new Object[]{deferredTable.getTableName(), trialCount});
                    return TableMigrationResult.interrupted(deferredTable);
                }
                if (!shouldRetry(deferredTable, deferredMigrationConfig, trialCount, e) || trialCount == deferredMigrationConfig.getMigrationMaxAttempts()) {
                    break;
                }
                // If the sleep is interrupted, the result is "interrupted" rather than "failed",
                // and the failure callback is never called.
                if (!sleepBeforeRetry(deferredTable, deferredMigrationConfig, trialCount)) {
                    return TableMigrationResult.interrupted(deferredTable);
                }
                ++trialCount;
            }
        }
        // Reached both after all attempts run out and after the callback stops retries early, so
        // lastException always holds the last error seen.
        notifyCallback(() -> deferredMigrationConfig.getMigrationCallback().onTableFailure(deferredTable.getTableName(), lastException.get()));
        if (deferredMigrationConfig.isPermanentFailureOnExhaustion()) {
            LOGGER.log(Level.SEVERE, "Marking table {0} as PERMANENTLY_FAILED after exhausting all retry attempts", new Object[]{deferredTable.getTableName()});
            try {
                // Uses the status-update retries and delay for the status write. With
                // throwOnFailure false, failures are only logged, so in practice the catch below
                // is reached only if that argument changes.
                this.updateStatusWithRetry(migrationContext.getDestDataSource(), deferredTable.getTableName(), DeferredMigrationStatus.PERMANENTLY_FAILED, deferredMigrationConfig.getStatusUpdateMaxRetries(), deferredMigrationConfig.getStatusUpdateRetryDelayMs(), false);
            } catch (DeferredMigrationException e) {
                if (!PgOpsUtil.isAbortSignal(e)) {
                    // If this update fails, the table keeps its earlier status, which allows it to
                    // be picked up again in a later run.
                    LOGGER.log(Level.SEVERE, MessageFormat.format("Failed to mark table {0} as PERMANENTLY_FAILED. Table will be retried indefinitely until status update succeeds.", deferredTable.getTableName()), e);
                }

            }
        }
        return TableMigrationResult.failed(deferredTable);
    }

    /**
     * Invokes post-migration actions after successful migration.
     *
     * <p>This method performs actions based on callback configuration:</p>
     * <ul>
     *   <li>Truncate old table if {@link DeferredMigrationCallback#truncateOldTableAfterMigration(String)} returns true</li>
     * </ul>
     *
     * <p>All exceptions from this method are caught and logged to prevent failing the overall migration.</p>
     */
    private void invokePostMigrationActions() {
        try {
            DeferredTable deferredTable = migrationContext.getDeferredTable();
            DeferredMigrationCallback callback = migrationContext.getConfig().getMigrationCallback();
            if (callback.truncateOldTableAfterMigration(deferredTable.getTableName())) {
                try (Connection conn = migrationContext.getSrcDataSource().getConnection()) {
                    // The name is passed through the sanitizer because it is concatenated into the
                    // SQL. A bind parameter cannot be used for an identifier.
                    String safeTableName = PgOpsUtil.sanitizeTableName(deferredTable.getTableNameInDBCase());
                    String truncateSQL = "TRUNCATE TABLE " + safeTableName;
                    try (PreparedStatement stmt = conn.prepareStatement(truncateSQL)) {
                        stmt.executeUpdate();
                        LOGGER.log(Level.INFO, "Successfully truncated old table {0} after migration", deferredTable.getTableName());
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, MessageFormat.format("Failed to truncate old table {0} after migration", deferredTable.getTableName()), e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, MessageFormat.format("Exception occurred during post-migration actions for old table {0}", migrationContext.getDeferredTable().getTableName()), e);
        }
    }

    /**
     * Determines whether to retry migration based on callback decision.
     *
     * @param deferredTable the table being migrated
     * @param config deferred migration configuration
     * @param attempt current attempt number (1-based)
     * @param e the exception that occurred
     * @return true if should retry, false otherwise
     */
    private boolean shouldRetry(DeferredTable deferredTable, DeferredMigrationConfig config, int attempt, Exception e) {
        DeferredMigrationCallback callback = config.getMigrationCallback();
        // Returning true from the callback ends the retry loop and leads straight to the final
        // failure handling. The attempt number and the max attempts are passed so the callback can
        // make its own policy decisions.
        if (callback.skipRetry(deferredTable.getTableName(), attempt, config.getMigrationMaxAttempts(), e)) {
            LOGGER.log(Level.INFO, "Callback decided to skip retry table {0}", deferredTable.getTableName());
            return false;
        }
        return true;
    }

    /**
     * Sleeps for the configured retry delay before next attempt.
     *
     * @param deferredTable the table being migrated
     * @param config deferred migration configuration
     * @param attempt current attempt number (1-based)
     * @return true if sleep completed successfully, false if interrupted
     */
    private boolean sleepBeforeRetry(DeferredTable deferredTable, DeferredMigrationConfig config, int attempt) {
        long delay = config.getMigrationRetryDelay();
        LOGGER.log(Level.WARNING, "Retrying migration for table {0} (attempt {1}/{2}) after {3}ms", new Object[]{deferredTable.getTableName(), attempt, config.getMigrationMaxAttempts(), delay});
        try {
            // A fixed delay with no backoff. For example, 3 max attempts with a 5000 ms delay adds
            // up to 10 s of waiting before giving up.
            Thread.sleep(delay);
            return true;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            LOGGER.log(Level.FINE, "Migration interrupted during sleep for table: {0}", deferredTable.getTableName());
            return false;
        }

    }

    /**
     * Invokes a callback action safely, catching and logging any exceptions.
     *
     * <p>Callback failures are logged but do not propagate to prevent callbacks
     * from breaking the migration workflow.</p>
     *
     * @param action the callback action to invoke
     */
    private void notifyCallback(Runnable action) {
        try {
            action.run();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, MessageFormat.format("Exception occurred during callback invocation for table {0}", this.migrationContext.getDeferredTable().getTableName()), e);
        }
    }


    /**
     * Updates migration status with retry logic and transactional safety.
     *
     * <p>This method ensures status updates are reliable:</p>
     * <ul>
     *   <li>Retries status update up to configured max attempts</li>
     *   <li>Wraps update in a transaction with automatic rollback on failure</li>
     *   <li>Logs warnings if updates fail after all retries</li>
     * </ul>
     *
     * <p><strong>Transactional Safety:</strong></p>
     * <pre>
     * - setAutoCommit(false)
     * - updateStatus(...)
     * - commit() or rollback()
     * - setAutoCommit(true) in finally block
     * </pre>
     *
     * @param dataSource destination database data source
     * @param tableName table name
     * @param status new status to set
     * @param maxAttempts maximum retry attempts
     * @param retryDelayMs delay between retries in milliseconds
     * @param throwOnFailure whether to throw exception on failure
     * @throws DeferredMigrationException if update fails and throwOnFailure is true
     */
    private void updateStatusWithRetry(DataSource dataSource, String tableName, DeferredMigrationStatus status, int maxAttempts, long retryDelayMs, boolean throwOnFailure) throws DeferredMigrationException {
        DeferredMigrationStatusRepository repository = DeferredMigrationStatusRepository.getInstance();
        Exception lastException = null;
        int attempt = 1;
        while (attempt <= maxAttempts) {
            // Checked before each attempt so that an interrupted thread does not start new
            // database work. The interrupt flag is left set.
            if (Thread.currentThread().isInterrupted()) {
                Thread.currentThread().interrupt();
                if (throwOnFailure) {
                    throw new DeferredMigrationException("Status update interrupted for table: " + tableName);
                }
                return;
            }
            try (Connection connection = dataSource.getConnection()) {
                // Runs the update in its own transaction, so a failed write is rolled back and
                // does not leave partial changes on the pooled connection.
                connection.setAutoCommit(false);
                try {
                    repository.updateStatus(connection, tableName, status);
                    connection.commit();
                } catch (Exception e) {
                    connection.rollback();
                    throw e;
                } finally {
                    // Auto-commit is restored before the connection goes back to the pool, so the
                    // next user does not inherit manual-commit mode.
                    connection.setAutoCommit(true);
                }
                return;
            } catch (Exception e) {
                lastException = e;
                // An abort ends the retries at once and sets the interrupt flag, so the caller
                // sees it as an interruption.
                if (PgOpsUtil.isAbortSignal(e)) {
                    Thread.currentThread().interrupt();
                    break;
                }
                LOGGER.log(Level.FINE, "Failed to update {0} status for table {1} (attempt {2}/{3}): {4}", new Object[]{status, tableName, attempt, maxAttempts, e.getMessage()});
                if (attempt == maxAttempts) {
                    LOGGER.log(Level.WARNING, "Status update failed after all retries", e);
                }

                // No sleep follows the last attempt, so the method exits right after the final
                // failure.
                if (attempt < maxAttempts) {
                    try {
                        Thread.sleep(retryDelayMs);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                ++attempt;
            }
        }
        // lastException is null only when no attempt was made, for example when maxAttempts is
        // zero or less. In that case nothing is thrown, even with throwOnFailure set.
        if (throwOnFailure && lastException != null) {
            throw new DeferredMigrationException("Failed to update status for table: " + tableName + " after " + maxAttempts + " attempts", lastException);
        }
    }

}
