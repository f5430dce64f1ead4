/*
 * Migrates a PostgreSQL database through an inherited flow, but moves table data as per-table file
 * round trips run in parallel. The handler runs roles, schema, data, sequences, post-data objects
 * and post-data privileges in that order, and overrides only the DATA section. That section queues
 * one DataMigrator per table on a ParallelProcessExecutor. Each DataMigrator copies a table out of
 * the source into a UTF-8 text file in the script directory, then truncates the destination table
 * and copies the file back in within one transaction, checking that the row counts match. A table
 * is retried a few times before its failure fails the whole migration.
 */
package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.process.ParallelProcessExecutor;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class FileDumpMigration extends DumpMigration{
    private static final Logger LOGGER = Logger.getLogger(FileDumpMigration.class.getName());

    /**
     * Keeps every inherited step of PG14MigrationHandler except the DATA section, which is
     * replaced below.
     */
    protected static class PGFileMigrationHandler extends PG14MigrationHandler {

        @Override
        public boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
            dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
            // The table list comes from the shared MigrationStatus; it must be non-null, or the
            // DATA section throws IllegalStateException.
            List<String> tableList = MigrationStatus.getStatus().getTables();

            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema");
            migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, null, Arrays.asList("pg_catalog"), null);
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data");
            // DATA runs after PRE_DATA so the target tables exist, and before POST_DATA, whose
            // constraints and indexes are then built over rows already loaded.
            migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, tableList, null, Arrays.asList("pg_catalog"), null);

            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating sequences");
            // Sequences are handled after the data load, because COPY moves rows only and does not
            // advance sequence values.
            migrateSequences(migrationConfig, scriptDir, srcDbParams, destDbParams);
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes");
            migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, null, Arrays.asList("pg_catalog"), null);
            dumpPostDataPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);

            return true;
        }

        @Override
        protected void migrateSection(MigrationConfig migrationConfig, File scriptDir, Section section, Properties srcDbParams, Properties destDbParams, List<String> sortedTableList, List<String> excludeTableList, List<String> excludeSchemaList, String database) throws Exception {
            // Every section other than DATA goes to the parent unchanged.
            if (section != Section.DATA) {
                super.migrateSection(migrationConfig, scriptDir, section, srcDbParams, destDbParams, sortedTableList, excludeTableList, excludeSchemaList, database);
                return;
            }

            // Any leftover DATA.sql from the inherited flow is removed; this path writes one file
            // per table instead.
            Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");
            if (dataFile.toFile().exists()) {
                DeleteUtil.delete(dataFile);
            }

            if (sortedTableList == null) {
                throw new IllegalStateException("Table list cannot be null");
            }

            int jobCount = migrationConfig.getJobCount();
            String connectionMaxSize = srcDbParams.getProperty("maxsize");
            // The job count is changed only when maxsize is set and is smaller than the configured
            // job count. In that case it is capped at maxsize.
            if (connectionMaxSize != null) {
                // A non-numeric maxsize throws NumberFormatException here. Example: with 8 jobs
                // and maxsize 5, 5 workers run; with maxsize 10, 8 workers run.
                int maxSize = Integer.parseInt(connectionMaxSize);
                if (jobCount > maxSize) {
                    jobCount = maxSize;
                }
            }
            LOGGER.log(Level.INFO, "Number of tables to migrate {0} ", sortedTableList.size());
            LOGGER.log(Level.INFO, "Number of jobs {0} ", jobCount);
            ParallelProcessExecutor executorPool = new ParallelProcessExecutor(jobCount);
            try {
                List<Future<Boolean>> migrationTasks = new ArrayList<>();
                for (String tableName : sortedTableList) {
                    LOGGER.log(Level.INFO, "Queueing data migration for the table {0}", tableName);
                    // Each table gets its own file, scriptDir/<table>.txt, so parallel workers
                    // never share a file.
                    Future<Boolean> migrationTask = executorPool.submitTaskForWorker(new DataMigrator(srcDbParams, destDbParams, tableName, scriptDir.getAbsolutePath() + File.separator + tableName + ".txt"));
                    migrationTasks.add(migrationTask);
                }
                // All tasks finish before any result is read, so the get calls below do not wait
                // on running work.
                executorPool.waitForTaskCompletion();
                for (Future<Boolean> migrationTask : migrationTasks) {
                    // An exception thrown inside DataMigrator.call reaches this point wrapped in
                    // an ExecutionException and is handled by the catch below.
                    Boolean migrated = migrationTask.get();
                    if (!migrated) {
                        throw new MigrationFailureException("Migration task failed");
                    }
                }
            }catch (Exception e){
                // Any failure, including a false result, stops the remaining workers before being
                // rethrown as MigrationFailureException; close in finally runs on both paths.
                executorPool.interruptPool(e);
                throw new MigrationFailureException("Migration failed", e);
            } finally {
                executorPool.close();
            }
        }

    }

    /**
     * Returns the file-based handler's class name, which the parent uses to pick the handler for
     * data migration.
     */
    @Override
    protected String getDataMigrationClass(MigrationConfig migrationConfig) {
        return PGFileMigrationHandler.class.getName();
    }

    /**
     * Copies one table from source to destination through a temporary file, opening fresh
     * connections for each attempt.
     */
    static class DataMigrator implements Callable<Boolean> {

        Properties srcDbParams;
        Properties destDbParams;
        String tableName;
        String fileLocation;
        /**
         * This is the number of retries after the first attempt, so a table gets up to four
         * attempts with a one-second pause before each retry.
         */
        int retryCount = 3;

        public DataMigrator(Properties srcDbParams, Properties destDbParams, String tableName, String fileLocation) {
            this.srcDbParams = srcDbParams;
            this.destDbParams = destDbParams;
            this.tableName = tableName;
            this.fileLocation = fileLocation;
        }

        @Override
        public Boolean call() throws Exception {
            long start = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "Invoking data migration for table {0}", tableName);
            boolean isMigrated = migrate();
            int trialCount = 0;
            // Trace: the first attempt fails, the first retry fails and the second succeeds; the
            // loop breaks with trialCount at 2. If all four attempts fail, the exception below is
            // thrown.
            while (trialCount < retryCount) {
                if (isMigrated) {
                    break;
                } else {
                    LOGGER.log(Level.INFO, "Retrying data migration for table {0}", tableName);
                    Thread.sleep(1000);
                    isMigrated = migrate();
                }
                trialCount++;
            }
            if (!isMigrated) {
                throw new MigrationFailureException("All attempts to migrate table " + tableName + " has been exhausted");
            }
            long timeTaken = System.currentTimeMillis() - start;
            LOGGER.log(Level.INFO, "Migrated {0} in {1} ms", new Object[]{tableName, timeTaken});
            return isMigrated;
        }

        /**
         * Reports failure as false instead of throwing, so call can retry; the finally block
         * removes the data file on every path.
         */
        private boolean migrate() throws Exception {
            Path dataFile = (new File(fileLocation)).toPath();
            try (Connection sourceConnection = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
                 Connection destConnection = DriverManager.getConnection(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
                long sourceCount = 0;
                long destCount = 0;
                // Autocommit is off so the TRUNCATE and the COPY commit together; COPY FREEZE is
                // accepted by PostgreSQL only when the table was truncated or created in the
                // current transaction.
                destConnection.setAutoCommit(false);
                CopyManager sourceCopyManager = new CopyManager((BaseConnection) sourceConnection);
                CopyManager destCopyManager = new CopyManager((BaseConnection) destConnection);
                LOGGER.log(Level.INFO, "Migrating {0}", tableName);
                String resolvedTableName = resolveTableName(tableName);
                // The whole table is written to the file, and the writer is closed before the file
                // is reopened for reading.
                try (final OutputStreamWriter fWriter = new OutputStreamWriter(Files.newOutputStream(dataFile), StandardCharsets.UTF_8)) {
                    sourceCount = sourceCopyManager.copyOut("COPY " + resolvedTableName + " TO STDOUT;", fWriter);
                }
                // A retry runs TRUNCATE again, so rows from an earlier partial load are cleared
                // first.
                try (final InputStreamReader freader = new InputStreamReader(Files.newInputStream(dataFile), StandardCharsets.UTF_8); Statement truncateStmt = destConnection.createStatement()) {
                    truncateStmt.executeUpdate("TRUNCATE " + resolvedTableName);
                    destCount = destCopyManager.copyIn("COPY " + resolvedTableName + " FROM STDIN WITH FREEZE;", freader);
                    destConnection.commit();
                } catch (Exception exception) {
                    // Only SQL errors roll back explicitly; other errors, such as file read
                    // failures, leave the uncommitted transaction to the connection close.
                    if(exception instanceof SQLException) {
                        destConnection.rollback();
                    }
                    LOGGER.log(Level.SEVERE, "Exception occurred while migrating data of table " + tableName, exception);
                    return false;
                }
                // A row count mismatch is checked after the commit, so the loaded rows stay until
                // the next attempt truncates them again.
                if (sourceCount != destCount) {
                    LOGGER.log(Level.SEVERE, "Inconsistent data migration in table {0} Source row count = {1} :: Destination row count = {2}", new Object[]{tableName, sourceCount, destCount});
                    return false;
                }
                DeleteUtil.delete(dataFile);
                return true;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while migrating data of table " + tableName, e);
                return false;
            } finally {
                // Covers the paths that return before the explicit delete, so a retry never reads
                // a stale file.
                if (dataFile.toFile().exists()) {
                    DeleteUtil.delete(dataFile);
                }
            }
        }

        // Quotes the identifier parts, doubling embedded quotes
        private String resolveTableName(String tableName) {
            // Examples: public.orders becomes "public"."orders"; a.b.c splits into three parts and
            // is quoted whole as one identifier; a name without a dot is quoted as is.
            if(tableName.contains(".")) {
                String [] split = tableName.split("\\.");
                if(split.length == 2) {
                    return "\"" + split[0].replace("\"", "\"\"") + "\".\"" + split[1].replace("\"", "\"\"") + "\"";
                }
                return "\"" + tableName.replace("\"", "\"\"") + "\"";
            }
            return "\"" + tableName.replace("\"", "\"\"") + "\"";
        }

    };
    
}
