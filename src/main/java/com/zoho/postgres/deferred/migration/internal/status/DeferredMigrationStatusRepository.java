package com.zoho.postgres.deferred.migration.internal.status;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;
import com.zoho.postgres.deferred.migration.DeferredMigrationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Repository for the DEFERRED_TABLE_MIGRATION_STATUS table.
 * Centralizes all database operations for status tracking.
 */
public class DeferredMigrationStatusRepository {

    /**
     * Single shared instance; it keeps no per-call state, each method opens or receives its own
     * connection.
     */
    private static final Logger LOGGER = Logger.getLogger(DeferredMigrationStatusRepository.class.getName());

    public static final String STATUS_TABLE = "DEFERRED_TABLE_MIGRATION_STATUS";

    private static final String COL_TABLE_NAME = "TABLE_NAME";
    private static final String COL_TABLE_NAME_DBCASE = "TABLE_NAME_DBCASE";
    private static final String COL_STATUS = "MIGRATION_STATUS";
    private static final String COL_PRIORITY = "MIGRATION_PRIORITY";
    private static final String COL_TIMESTAMP = "LAST_UPDATED";

    private static final DeferredMigrationStatusRepository INSTANCE = new DeferredMigrationStatusRepository();

    private DeferredMigrationStatusRepository() {
    }

    public static DeferredMigrationStatusRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Check if the status table exists in the database.
     */
    public boolean isStatusTablePresent() throws DeferredMigrationException {
        // Looks only in the public schema and by the lower-case name, since PostgreSQL folds
        // unquoted names to lower case.
        String sql = "SELECT EXISTS (SELECT 1 FROM pg_tables WHERE schemaname='public' AND tablename='deferred_table_migration_status');";
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            // An empty result is treated as the table being absent.
            return rs.next() && rs.getBoolean(1);
        } catch (Exception e) {
            throw new DeferredMigrationException("Failed to check status table presence", e);
        }
    }

    /**
     * Fetches all rows from deferred migration status table.
     */
    public List<Record> fetchAll() throws DeferredMigrationException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(STATUS_TABLE));
            selectQuery.addSelectColumn(Column.getColumn(STATUS_TABLE, COL_TABLE_NAME));
            selectQuery.addSelectColumn(Column.getColumn(STATUS_TABLE, COL_TABLE_NAME_DBCASE));
            selectQuery.addSelectColumn(Column.getColumn(STATUS_TABLE, COL_PRIORITY));
            selectQuery.addSelectColumn(Column.getColumn(STATUS_TABLE, COL_STATUS));
            // Descending priority, so the highest MIGRATION_PRIORITY rows come first.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(STATUS_TABLE, COL_PRIORITY), false));
            return Records.query(selectQuery).connection(conn).collect(RecordCollectors.toReadOnlyList());
        } catch (Exception e) {
            throw new DeferredMigrationException("Failed to fetch deferred tables from " + STATUS_TABLE, e);
        }
    }

    /**
     * Drops the DEFERRED_TABLE_MIGRATION_STATUS table.
     */
    private void dropStatusTable() {
        try {
            // Failure is only logged; the table stays and the drop is attempted again on a later
            // run when all rows are still COMPLETED.
            DataAccess.dropTable(STATUS_TABLE);
            LOGGER.log(Level.INFO, "Successfully dropped {0} table", STATUS_TABLE);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, MessageFormat.format(
                    "Failed to drop {0} table. Will be retried on next run.", STATUS_TABLE), e);
        }
    }

    /**
     * Check if all records in the status table have terminal statuses (COMPLETED or PERMANENTLY_FAILED).
     */
    public boolean areAllStatusesTerminal() throws DeferredMigrationException {
        List<Record> records = fetchAll();
        // An empty table returns false, so no rows never counts as all terminal.
        return !records.isEmpty() && records.stream()
            .allMatch(r -> DeferredMigrationStatus.fromCode(r.getInt(COL_STATUS)).isTerminal());
    }

    /**
     * Check if there are any records with non-COMPLETED status.
     */
    private boolean hasAnyIncompleteStatus() throws DeferredMigrationException {
        List<Record> records = fetchAll();
        // An empty table returns false, meaning nothing is incomplete.
        return records.stream()
            .anyMatch(r -> !DeferredMigrationStatus.fromCode(r.getInt(COL_STATUS)).isCompleted());
    }

    /**
     * Drops the status table if all tables are completed. Otherwise, status table is left untouched.
     */
    public void dropStatusTableIfAllCompleted() throws DeferredMigrationException {
        List<Record> currentTables = fetchAll();
        // PERMANENTLY_FAILED counts as incomplete here, so the table is kept unless every row is
        // COMPLETED; an empty table is dropped.
        boolean incomplete = currentTables.stream().anyMatch(r -> !DeferredMigrationStatus.fromCode(r.getInt(COL_STATUS)).isCompleted());

        if (!incomplete) {
            LOGGER.log(Level.INFO, "All {0} tables migrated successfully. Dropping deferred migration status table.", currentTables.size());
            dropStatusTable();
        }
    }

    /**
     * Determines if post-migration cleanup should be deferred.
     * Returns true if status table exists AND has entries that are NOT all COMPLETED.
     * Returns false if all tables are COMPLETED (safe to drop).
     */
    public boolean shouldDeferPostMigrationCleanup() throws DeferredMigrationException {
        // Absence of the table means nothing is pending, so cleanup may proceed.
        if (!isStatusTablePresent()) {
            return false;
        }
        return hasAnyIncompleteStatus();
    }

    /**
     * Updates the migration status of a table in the DEFERRED_TABLE_MIGRATION_STATUS.
     *
     * @param connection Database connection to use
     * @param tableName Name of the table to update
     * @param status New status to set
     */
    public void updateStatus(Connection connection, String tableName, DeferredMigrationStatus status) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(STATUS_TABLE);
        updateQuery.setUpdateColumn(COL_STATUS, status.getCode());
        updateQuery.setUpdateColumn(COL_TIMESTAMP, new Timestamp(System.currentTimeMillis()));

        Criteria criteria = new Criteria(Column.getColumn(STATUS_TABLE, COL_TABLE_NAME), tableName, QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria);

        try (PreparedStatement updateStatement = RelationalAPI.getInstance().createUpdateStatement(updateQuery, connection);) {
            // Parameter order must match the setUpdateColumn order above: status first, then
            // timestamp.
            updateStatement.setInt(1, status.getCode());
            updateStatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

            final int updateRowCount = updateStatement.executeUpdate();
            // A missing status row is an error rather than a silent no-op.
            if(updateRowCount == 0) {
                throw new DeferredMigrationException("No rows updated for table: " + tableName + " with status: " + status);
            }
        }
    }
}
