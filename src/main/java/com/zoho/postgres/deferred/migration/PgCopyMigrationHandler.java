package com.zoho.postgres.deferred.migration;

import com.zoho.postgres.deferred.migration.internal.status.DeferredMigrationStatus;
import com.zoho.postgres.deferred.migration.internal.status.DeferredMigrationStatusRepository;
import com.zoho.postgres.deferred.migration.internal.utils.PgOpsUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyOut;

/**
 * PostgreSQL-specific migrator that streams table rows using COPY APIs with full transactional safety.
 * <p>
 * This migrator provides efficient table migration using PostgreSQL's COPY protocol in binary format,
 * which reads data directly from the source using {@code COPY ... TO STDOUT (FORMAT BINARY)} and
 * writes to the destination using {@code COPY ... FROM STDIN (FORMAT BINARY)}.
 * </p>
 * <p>
 * The migrator assumes the destination table already exists. If the table does not exist,
 * migration will fail.
 * </p>
 * <p>
 * <strong>Transactional Safety:</strong>
 * </p>
 * <ul>
 *   <li>Status updates and copied data are committed together in a single destination transaction</li>
 *   <li>Row count verification happens before the commit</li>
 *   <li>Any failure rolls back the destination transaction</li>
 * </ul>
 */

final class PgCopyMigrationHandler {

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(PgCopyMigrationHandler.class.getName());

    /**
     * Constructs a new migrator.
     */
    PgCopyMigrationHandler() {
    }

    /**
     * Executes the migration for the configured deferred table.
     * <p>
     * This method performs the following steps within a single destination transaction:
     * </p>
     * <ol>
     *   <li>Update status table to IN_PROGRESS</li>
     *   <li>Stream binary data from source table to destination table using COPY OUT/IN</li>
     *   <li>Verify row counts match between source and destination</li>
     *   <li>Update status table to COMPLETED</li>
     *   <li>Commit the transaction</li>
     * </ol>
     *
     * @param context migration context containing table, data sources, and configuration
     * @throws Exception if migration fails (data is rolled back)
     */
    void migrate(MigrationContext context) throws Exception {
        final String tableName = context.getDeferredTable().getTableName();
        final String safeTable = PgOpsUtil.sanitizeTableName(context.getDeferredTable().getTableNameInDBCase());
        DeferredMigrationStatusRepository repo = DeferredMigrationStatusRepository.getInstance();
        LOGGER.log(Level.INFO, "Starting migration for table: {0}", tableName);
        try (Connection srcConn = context.getSrcDataSource().getConnection();
             Connection destConn = context.getDestDataSource().getConnection()) {
            // IN_PROGRESS, the copied rows and COMPLETED share one destination transaction. Other
            // sessions therefore never see IN_PROGRESS, and a failure leaves neither rows nor a
            // status change behind.
            destConn.setAutoCommit(false);
            // The flag is used instead of a catch so that rollback also runs for Errors and any
            // other Throwable.
            boolean success = false;
            try {
                // Mark IN_PROGRESS on destination DB
                repo.updateStatus(destConn, tableName, DeferredMigrationStatus.IN_PROGRESS);
                streamCopy(tableName, safeTable, srcConn, destConn);
                // Reached only after streamCopy has checked that the row counts match, so
                // COMPLETED is never committed together with a partial copy.
                repo.updateStatus(destConn, tableName, DeferredMigrationStatus.COMPLETED);
                destConn.commit();
                success = true;
            } finally {
                if (!success) {
                    try {
                        destConn.rollback();
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO,
                                MessageFormat.format("Rollback failed for table: {0}", tableName), e);
                    }
                }
                try {
                    // Restored so the pooled connection does not stay in manual-commit mode. A
                    // failure here is only logged, so it cannot hide the original exception.
                    destConn.setAutoCommit(true);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING,
                            MessageFormat.format("Failed to reset auto-commit for table: {0}", tableName), e);
                }
            }
        } catch (Exception e) {
            // Interrupts and abort signals are logged at FINE, so expected shutdowns do not show
            // up as SEVERE errors. The exception is rethrown unchanged either way.
            boolean isAbort = Thread.currentThread().isInterrupted() || PgOpsUtil.isAbortSignal(e);
            LOGGER.log(isAbort ? Level.FINE : Level.SEVERE,
                    "Migration " + (isAbort ? "aborted" : "failed") + " for table: " + tableName, e);
            throw e;
        }
    }

    /**
     * Streams data from source to destination using PostgreSQL COPY API in binary format.
     *
     * <p>This method:</p>
     * <ul>
     *   <li>Opens a COPY OUT stream from source table in binary format</li>
     *   <li>Reads binary data chunk by chunk</li>
     *   <li>Writes each chunk to destination via COPY IN stream</li>
     *   <li>Verifies source and destination row counts match</li>
     * </ul>
     *
     * @param tableName table name for error messages and logging
     * @param sanitizedTableName sanitized table name used in the COPY statements
     * @param srcConn source database connection
     * @param destConn destination database connection
     * @throws Exception if streaming fails or row count mismatch detected
     */
    private void streamCopy(String tableName, String sanitizedTableName, Connection srcConn, Connection destConn) throws Exception {
        CopyOut outCopyApi = srcConn.unwrap(PGConnection.class).getCopyAPI()
                .copyOut("COPY " + sanitizedTableName + " TO STDOUT (FORMAT BINARY);");
        CopyIn inCopyApi = null;
        try {
            inCopyApi = destConn.unwrap(PGConnection.class).getCopyAPI()
                    .copyIn("COPY " + sanitizedTableName + " FROM STDIN (FORMAT BINARY);");
            byte[] buf;
            // readFromCopy returns null once the source stream ends. Every chunk is written
            // immediately, so a whole table is never held in memory.
            while ((buf = outCopyApi.readFromCopy()) != null) {
                // Checked once per chunk, so an interrupt stops a long copy partway through. The
                // cleanup below then cancels both streams.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Migration interrupted for table: " + tableName);
                }
                inCopyApi.writeToCopy(buf, 0, buf.length);
            }
            // endCopy returns the number of rows the destination received. Those rows are not
            // visible until the outer transaction commits.
            long destCount = inCopyApi.endCopy();
            long sourceCount = outCopyApi.getHandledRowCount();

            // A mismatch, for example source=1000 and destination=998, throws an exception, and
            // the caller then rolls back the whole destination transaction.
            if (sourceCount != destCount) {
                String msg = "Row count mismatch for table " + tableName + ": source=" + sourceCount + ", destination=" + destCount;
                throw new DeferredMigrationException(msg);
            }
            LOGGER.log(Level.INFO, "Migrated table {0}. Rows={1}", new Object[]{tableName, destCount});

        } catch (Exception ex) {
            try {
                // An active COPY must be cancelled before the connection can run other statements,
                // such as the rollback that follows. Cancel failures are only logged, so the
                // original exception is still rethrown.
                if (outCopyApi.isActive()) outCopyApi.cancelCopy();
            } catch (Exception ex1) {
                LOGGER.log(Level.INFO, MessageFormat.format("Copyout cancel failed for table: {0}", tableName), ex1);
            }
            try {
                if (inCopyApi != null && inCopyApi.isActive()) inCopyApi.cancelCopy();
            } catch (Exception ex2) {
                LOGGER.log(Level.INFO, MessageFormat.format("CopyIN cancel failed for table: {0}", tableName), ex2);
            }
            throw ex;
        }
    }

}
