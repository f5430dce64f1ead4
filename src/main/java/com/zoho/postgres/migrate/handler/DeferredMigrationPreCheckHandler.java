/*
 * Stops a major upgrade while a deferred table migration in the old database is still unfinished.
 * preHandle looks up the status table's id in TableDetails and, if the table exists, reads every
 * row of it. If any row has a nonzero MIGRATION_STATUS, it refuses to continue. Otherwise it
 * removes the table's TableDetails entry and drops the table in one transaction on the same
 * connection. Every failure, including the pending-entries case, reaches the caller as a
 * RuntimeException.
 */
package com.zoho.postgres.migrate.handler;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;
import com.zoho.postgres.migrate.DBHandler;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class DeferredMigrationPreCheckHandler implements DBHandler {

    private static final Logger LOGGER = Logger.getLogger(DeferredMigrationPreCheckHandler.class.getName());
    /**
     * Used both as the TABLE_NAME value searched for in TableDetails and as the name of the table
     * that is read and dropped.
     */
    private static final String STATUS_TABLE_NAME = "DEFERRED_TABLE_MIGRATION_STATUS";

    /**
     * Checks for the existence of the deferred table migration status table and if it exists,
     * checks if there are any pending deferred table entries. If there are any pending deferred table entries,
     * it will throw an exception. If there are no pending deferred table entries,
     * it will delete the deferred table migration status table .
     *
     * @param pgdbAdapter the PostgreSQL database adapter
     * @param dataSource  the data source of original database.
     */
    @Override
    public void preHandle(DBAdapter pgdbAdapter, DataSource dataSource) {
        // One connection to the old database is shared by the lookup, the read and the drop, and
        // it is closed when preHandle returns.
        try (Connection connection = dataSource.getConnection()) {
            int tableId = getStatusTableID(pgdbAdapter, connection);
            if (tableId == -1) {//table does not exist
                LOGGER.log(Level.INFO, "Deferred table migration status table does not exist in old database.");
                return;
            }

            LOGGER.log(Level.INFO, "Deferred table migration status table already exists. Checking for pending deferred table entries");
            List<Record> deferredTableEntries = getDeferredTableEntries(pgdbAdapter, connection);
            // A row counts as pending when MIGRATION_STATUS is anything other than 0. For rows
            // with statuses 0, 2 and 0, the list holds only the second row's TABLE_NAME.
            List<String> pendingDeferredTableEntries = deferredTableEntries.stream()
                    .filter(record -> record.getInt("MIGRATION_STATUS") != 0)
                    .map(record -> record.getString("TABLE_NAME"))
                    .collect(Collectors.toList());
            if (!pendingDeferredTableEntries.isEmpty()) {
                LOGGER.log(Level.SEVERE, "There are pending deferred table entries in the Deferred table migration status table. Hence cannot proceed with the upgrade. Pending deferred table entries are :: {0}", pendingDeferredTableEntries);
                throw new IllegalStateException("Previous deferred migration is still pending. Cannot proceed with major upgrade");
            }
            LOGGER.log(Level.INFO, "Dropping the Deferred table migration status table as there are no pending deferred table entries");
            dropDeferredMigrationStatusTable(pgdbAdapter, connection, tableId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking for pending deferred table entries", e);
            throw new RuntimeException("Exception occurred while checking for pending deferred table entries", e);
        }
    }

    /**
     * Returns the TABLE_ID of the status table from TableDetails, or -1 when no row matches. If
     * several rows match, only the first is used.
     */
    private int getStatusTableID(DBAdapter pgdbAdapter, Connection connection) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TableDetails"));
        selectQuery.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
        Criteria nameCheck = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), STATUS_TABLE_NAME, QueryConstants.EQUAL);
        selectQuery.setCriteria(nameCheck);
        String sql = pgdbAdapter.getSQLGenerator().getSQLForSelect((Query) selectQuery);
        List<Record> records = Records.sql(sql).connection(connection).collect(RecordCollectors.toReadOnlyList());
        return records.isEmpty() ? -1 : records.get(0).getAsInt("TABLE_ID");
    }

    /**
     * Reads TABLE_NAME, MIGRATION_PRIORITY and MIGRATION_STATUS from all rows with no filter. The
     * result is read-only and may be empty, which preHandle treats as nothing pending.
     */
    private static List<Record> getDeferredTableEntries(DBAdapter pgdbAdapter, Connection connection) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(STATUS_TABLE_NAME));
            selectQuery.addSelectColumn(Column.getColumn(STATUS_TABLE_NAME, "TABLE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(STATUS_TABLE_NAME,"MIGRATION_PRIORITY"));
            selectQuery.addSelectColumn(Column.getColumn(STATUS_TABLE_NAME,"MIGRATION_STATUS"));
            String selectSQL = pgdbAdapter.getSQLGenerator().getSQLForSelect((Query) selectQuery);
            return Records.sql(selectSQL).connection(connection).collect(RecordCollectors.toReadOnlyList());
        } catch (QueryConstructionException e) {
            LOGGER.log(Level.SEVERE, "Failed to construct query to fetch deferred table entries", e);
            throw e;
        }
    }

    /**
     * Deletes the table's TableDetails row and drops the table itself inside one transaction, so a
     * failed drop also rolls back the deleted TableDetails row.
     */
    private void dropDeferredMigrationStatusTable(DBAdapter pgdbAdapter, Connection connection, int tableId) throws Exception {
        boolean success = false;
        try (Statement statement = connection.createStatement()) {
            // Auto-commit is turned off before any change, so the delete and the drop are
            // committed together below.
            connection.setAutoCommit(false);
            Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_ID"), tableId, QueryConstants.EQUAL);
            DeleteQuery deleteQuery = new DeleteQueryImpl("TableDetails");
            deleteQuery.setCriteria(criteria);
            String deleteSQL = pgdbAdapter.getSQLGenerator().getSQLForDelete(deleteQuery);
            int executeUpdate = statement.executeUpdate(deleteSQL);
            // Exactly one row must be deleted; a count of 0 or of 2 or more aborts before the
            // table is dropped, and the throw leads to the rollback below.
            if (executeUpdate != 1) {
                LOGGER.log(Level.SEVERE, "Failed to delete the Deferred table migration status table entry from TABLEDETAILS. Expected to delete 1 row but deleted {0} rows", executeUpdate);
                throw new IllegalStateException("Failed to delete the Deferred table migration status table entry from TABLEDETAILS. Expected to delete 1 row but deleted " + executeUpdate + " rows");
            }
            pgdbAdapter.dropTable(statement, STATUS_TABLE_NAME, false, Collections.emptyList());
            LOGGER.log(Level.INFO, "Dropped the Deferred table migration status table");
            connection.commit();
            success = true;
        } catch (Exception e) {
            // The rollback runs here and again in finally, because success is still false. The
            // second call only logs its own failure, and the original exception is rethrown.
            connection.rollback();
            LOGGER.log(Level.SEVERE, "Exception occurred while dropping the Deferred table migration status table :: {0}", e);
            throw e;
        } finally {
            // Covers failures that skip the catch block above, such as an exception thrown by the
            // rollback call itself.
            if (!success) {
                try {
                    connection.rollback();
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Rollback failed for status table drop operation", e);
                }
            }
            try {
                // Auto-commit is restored on every path, so the connection goes back to preHandle
                // in its original mode.
                connection.setAutoCommit(true);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Failed to reset auto-commit for status table drop operation", e);
            }
        }
    }
}
