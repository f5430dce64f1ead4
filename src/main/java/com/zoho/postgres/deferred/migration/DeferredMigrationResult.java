package com.zoho.postgres.deferred.migration;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable result object containing comprehensive outcomes of a deferred migration batch.
 *
 * <p>This object encapsulates all details about which tables have been successfully migrated, which failed,
 * and their current status (SUCCESS, FAILURE, INTERRUPTED or NONE).
 *
 * <h3>Status Determination Logic</h3>
 * <p>The overall migration status is automatically determined based on table outcomes:</p>
 * <ul>
 *   <li><b>INTERRUPTED:</b> The migration was interrupted</li>
 *   <li><b>SUCCESS:</b> All processed tables migrated successfully</li>
 *   <li><b>FAILURE:</b> At least one table failed to migrate</li>
 *   <li><b>NONE:</b> No tables were available for migration</li>
 * </ul>
 *
 * <h3>Usage Examples</h3>
 * <pre>{@code
 * // Check if migration completed successfully
 * if (result.isSuccess()) {
 *     System.out.println("All tables migrated!");
 * }
 *
 * // Log detailed results
 * log.info("Migration summary: {} succeeded, {} failed out of {} total",
 *          result.getTotalMigratedTablesCount(),
 *          result.getTotalFailedTablesCount(),
 *          result.getTotalTablesCount());
 * }</pre>
 */
public class DeferredMigrationResult {

    /**
     * Migration status enumeration.
     *
     * <p>Determines the high-level outcome of a deferred migration batch.</p>
     *
     */
    private enum Status {
        /**
         * No tables were available for migration.
         * No table was processed in this batch and no previously migrated or failed tables were counted.
         */
        NONE,

        /**
         * All tables in the batch migrated successfully.
         * The migration completed without any errors.
         */
        SUCCESS,

        /**
         * At least one table failed to migrate.
         * However, other tables (if any) may have succeeded.
         */
        FAILURE,

        /**
         * Migration was interrupted before completion.
         * Some tables may have been processed, but the batch did not finish.
         */
        INTERRUPTED
    }

    /**
     * The overall migration status.
     * <p>
     * This is automatically computed based on the outcomes of processed tables.
     */
    private final Status status;

    /**
     * List of successfully migrated table names.
     * <p>
     * These tables have been copied to the new server, and all rows have been already verified.
     */
    private final List<String> migratedTables;

    /**
     * List of table names that failed during this batch.
     * <p>
     * These tables failed during migration in the current batch.
     * (tables that were already in FAILED state when the batch started are tracked separately
     * via {@link Tracker#alreadyFailedTablesCount}).
     */
    private final List<String> failedTables;

    /**
     * Names of tables whose migration stopped because of an interruption or abort in this batch.
     * Any entry makes both isInterrupted() and the computed status report an interruption, even
     * when the interrupted flag is false.
     */
    private final List<String> interruptedTables;

    /**
     * Total number of tables in the source database.
     */
    private final int totalTablesCount;

    /**
     * Number of tables considered for migration in this batch.
     */
    private final int batchTablesCount;

    /**
     * If the migration was interrupted.
     * <p>
     * This can happen even if some tables were processed.
     */
    private final boolean isInterrupted;

    /**
     * Number of tables that were already migrated before this run.
     */
    private final int alreadyMigratedTablesCount;

    /**
     * Number of tables that were already in failure state before this run.
     */
    private final int alreadyFailedTablesCount;

    /**
     * Both default to the moment the tracker was created, so if endTime is never set the reported
     * duration covers only the time up to tracker creation.
     */
    private final Instant startTime;
    private final Instant endTime;

    /**
     * Creates an immutable snapshot of the given tracker's state.
     *
     * @param tracker the tracker holding the accumulated outcomes
     * @param status the computed overall status
     */
    private DeferredMigrationResult(Tracker tracker, Status status) {
        this.status = status;
        // Each list is copied before wrapping, so later calls on the tracker do not change a
        // result that was already built.
        migratedTables = Collections.unmodifiableList(new ArrayList<>(tracker.migratedTables));
        failedTables = Collections.unmodifiableList(new ArrayList<>(tracker.failedTables));
        interruptedTables = Collections.unmodifiableList(new ArrayList<>(tracker.interruptedTables));
        totalTablesCount = tracker.totalTablesCount;
        batchTablesCount = tracker.batchTablesCount;
        isInterrupted = tracker.isInterrupted;
        alreadyMigratedTablesCount = tracker.alreadyMigratedTablesCount;
        alreadyFailedTablesCount = tracker.alreadyFailedTablesCount;
        startTime = tracker.startTime;
        endTime = tracker.endTime;
    }

    /**
     * Returns the total number of tables successfully migrated across all runs.
     * <p>
     * This includes tables migrated in the current batch and previous runs.
     *
     * @return total migrated tables count (currently migrated + already migrated)
     */
    public int getTotalMigratedTablesCount() {
        // Adds the size of this batch's list to the carried-over count, for example 3 migrated now
        // plus 10 earlier gives 13. A table counted in both would be counted twice.
        return migratedTables.size() + alreadyMigratedTablesCount;
    }

    /**
     * Returns the total number of tables that failed migration across all runs.
     * <p>
     * This includes tables failed in the current batch and previously failed tables.
     *
     * @return total failed tables count (currently failed + already failed)
     */
    public int getTotalFailedTablesCount() {
        return failedTables.size() + alreadyFailedTablesCount;
    }

    /**
     * @return the number of tables yet to be migrated
     */
    public int getTotalPendingTablesCount() {
        // Whatever is neither migrated nor failed counts as pending, interrupted tables included.
        // For example 50 total, 13 migrated and 2 failed leaves 35. The value is not clamped, so
        // counts that exceed the total give a negative number.
        return totalTablesCount - getTotalMigratedTablesCount() - getTotalFailedTablesCount();
    }

    public boolean isInterrupted() {
        // Matches the first check in computeStatus, so this returns true exactly when the status
        // is INTERRUPTED.
        return isInterrupted || !interruptedTables.isEmpty();
    }

    /**
     * Checks if the migration completed successfully with all tables migrated.
     * <p>
     * This is a convenience method equivalent to checking if status is SUCCESS.
     *
     * @return true if all tables in the batch migrated successfully, false otherwise
     */
    public boolean isSuccess() {
        // Because failures from earlier runs also give FAILURE, this stays false while any table
        // is still counted as failed from a previous run, even if every table in this batch
        // succeeded.
        return status == Status.SUCCESS;
    }

    /**
     * Returns the total number of tables in the source database.
     *
     * @return total tables count
     */
    public int getTotalTablesCount() {
        return totalTablesCount;
    }

    /**
     * Multi-line dump of every field, meant for logs. Table lists are printed in full, so a large
     * batch gives a long message.
     */
    @Override
    public String toString() {
        // Prints the raw interrupted flag instead of isInterrupted(), so the line can read false
        // while the status reads INTERRUPTED.
        return "DeferredMigrationResult{\n" +
                "  status = " + status +
                "\n  migrated tables = " + migratedTables +
                "\n  failed tables = " + failedTables +
                "\n  interrupted tables = " + interruptedTables +
                "\n  total tables = " + totalTablesCount +
                "\n  total tables in current batch = " + batchTablesCount +
                "\n  isInterrupted = " + isInterrupted +
                "\n  already migrated tables count = " + alreadyMigratedTablesCount +
                "\n  already failed tables count = " + alreadyFailedTablesCount +
                "\n  start time = " + startTime +
                "\n  end time = " + endTime +
                "\n}";
    }

    /**
     * Internal tracker for accumulating migration state during a batch run.
     *
     * <p>This builder-like class is used internally during migration execution to track
     * table outcomes and then produce the final immutable result object.</p>
     *
     */
    static class Tracker {

        /**
         * Total number of tables in the source database.
         */
        private final int totalTablesCount;

        /**
         * Number of tables considered for migration in this batch.
         */
        private int batchTablesCount = 0;

        /**
         * Names of successfully migrated tables in this batch.
         */
        private final List<String> migratedTables = new ArrayList<>();

        /**
         * Names of tables that failed during this batch.
         */
        private final List<String> failedTables = new ArrayList<>();

        /**
         * Only filled by markInterrupted. It is a separate list so that interrupted tables count
         * neither as migrated nor as failed.
         */
        private final List<String> interruptedTables = new ArrayList<>();

        /**
         * If the migration was interrupted
         */
        private boolean isInterrupted = false;

        /**
         * Number of tables that were already migrated before this run.
         */
        private int alreadyMigratedTablesCount = 0;

        /**
         * Number of tables that were already failed before this run.
         */
        private int alreadyFailedTablesCount = 0;

        /**
         * Initialized so that a result built without explicit times never holds null instants.
         */
        private Instant startTime = Instant.now();
        private Instant endTime = Instant.now();

        /**
         * Creates a new tracker for the given total table count.
         *
         * @param totalTablesCount total number of tables in the source database
         */
        Tracker(int totalTablesCount) {
            this.totalTablesCount = totalTablesCount;
        }

        /**
         * Records a successful migration for the given table.
         *
         * @param tableName the table name
         * @return this tracker for chaining
         */
        Tracker markMigrated(String tableName) {
            migratedTables.add(tableName);
            return this;
        }

        /**
         * Records a failed migration for the given table.
         *
         * @param tableName the table name
         * @return this tracker for chaining
         */
        Tracker markFailed(String tableName) {
            failedTables.add(tableName);
            return this;
        }

        /**
         * Recording even one interrupted table forces the final status to INTERRUPTED, whatever
         * the other outcomes were.
         */
        Tracker markInterrupted(String tableName) {
            interruptedTables.add(tableName);
            return this;
        }

        /**
         * Sets the number of tables included in the current batch.
         *
         * @param batchTablesCount batch size
         * @return this tracker for chaining
         */
        Tracker batchCount(int batchTablesCount) {
            this.batchTablesCount = batchTablesCount;
            return this;
        }

        /**
         * Sets the number of tables already migrated prior to this run.
         *
         * @param alreadyMigratedTablesCount count of previously migrated tables
         * @return this tracker for chaining
         */
        Tracker alreadyMigratedCount(int alreadyMigratedTablesCount) {
            this.alreadyMigratedTablesCount = alreadyMigratedTablesCount;
            return this;
        }

        /**
         * Sets the number of tables already failed prior to this run.
         *
         * @param alreadyFailedTablesCount count of previously failed tables
         * @return this tracker for chaining
         */
        Tracker alreadyFailedCount(int alreadyFailedTablesCount) {
            this.alreadyFailedTablesCount = alreadyFailedTablesCount;
            return this;
        }

        Tracker startTime(Instant startTime) {
            this.startTime = startTime;
            return this;
        }

        Tracker endTime(Instant endTime) {
            this.endTime = endTime;
            return this;
        }

        /**
         * Batch-level flag, separate from per-table interruptions. Either one alone makes the
         * status INTERRUPTED.
         */
        Tracker interrupted(boolean isInterrupted) {
            this.isInterrupted = isInterrupted;
            return this;
        }

        /**
         * Returns the total number of tables in the source database.
         *
         * @return total tables count
         */
        int getTotalTablesCount() {
            return totalTablesCount;
        }

        /**
         * Returns the number of tables already failed prior to this run.
         *
         * @return previously failed tables count
         */
        int getAlreadyFailedTablesCount() {
            return alreadyFailedTablesCount;
        }

        /**
         * Returns the batch size for the current run.
         *
         * @return batch tables count
         */
        int getBatchTablesCount() {
            return batchTablesCount;
        }

        /**
         * Returns the number of tables already migrated prior to this run.
         *
         * @return previously migrated tables count
         */
        int getAlreadyMigratedTablesCount() {
            return alreadyMigratedTablesCount;
        }

        /**
         * Builds the final immutable result object.
         * <p>
         * The status is automatically computed based on the tracked outcomes.
         *
         * @return immutable migration result
         */
        DeferredMigrationResult build() {
            // The status is computed once, when the result is built. Changes to the tracker after
            // build() never reach the result already returned.
            return new DeferredMigrationResult(this, computeStatus());
        }

        /**
         * Computes the overall migration status based on table outcomes.
         *
         * <p><strong>Status Logic:</strong></p>
         * <ul>
         *   <li>If interruption occurred: INTERRUPTED</li>
         *   <li>If no tables processed (no lists, no counters): NONE</li>
         *   <li>If any failures (current or previous runs): FAILURE</li>
         *   <li>Otherwise: SUCCESS</li>
         * </ul>
         *
         * @return the computed migration status
         */
        private Status computeStatus() {
            // Interruption is checked first, so a batch with failures or successes still reports
            // INTERRUPTED when it was cut short.
            if (isInterrupted || !interruptedTables.isEmpty()) {
                return Status.INTERRUPTED;
            }
            // No tables were processed
            if (migratedTables.isEmpty()
                    && failedTables.isEmpty()
                    && alreadyMigratedTablesCount == 0
                    && alreadyFailedTablesCount == 0) {
                // Tables counted only in batchTablesCount do not rule out NONE: a batch with a
                // non-zero size but no recorded outcomes and no carried-over counts is still NONE.
                return Status.NONE;
            }

            // All tables succeeded (no failures in current or previous runs)
            if (failedTables.isEmpty() && alreadyFailedTablesCount == 0) {
                return Status.SUCCESS;
            }

            // At least one failure occurred
            return Status.FAILURE;
        }
    }
}
