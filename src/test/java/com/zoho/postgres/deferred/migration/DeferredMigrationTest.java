/*
 * Runs a 14.25 to 15.20 upgrade that leaves three tables empty, then copies them with
 * DeferredMigrationController while the new server runs. The main test keeps a fixed order:
 * upgrade with a deferred-table provider, write the status rows by hand, get refused with a zero
 * pool, stop at the first table, then finish with two threads and compare with the snapshot taken
 * before the upgrade. The pre-check handler must throw while any row is pending and pass once the
 * status table is dropped. The two timing tests drive DeferredTableDataMigrator directly on a
 * table that does not exist, with no status table present.
 */
package com.zoho.postgres.deferred.migration;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.zoho.postgres.PgHome;
import com.zoho.postgres.deferred.migration.callback.DefaultDeferredMigrationCallback;
import com.zoho.postgres.migrate.DeferredTable;
import com.zoho.postgres.migrate.MigrationResult;
import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.migrate.handler.DeferredMigrationPreCheckHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zoho.postgres.examples.PostgresUpgradeExample.adapter;
import static com.zoho.postgres.examples.PostgresUpgradeExample.builder;
import static com.zoho.postgres.examples.PostgresUpgradeExample.configure;
import static com.zoho.postgres.examples.PostgresUpgradeExample.migrate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tables deferred during a major upgrade (14.25 to 15.20) and copied afterwards, while the new
 * server runs, by DeferredMigrationController; their status is kept in the status table.
 */
class DeferredMigrationTest {

    /**
     * Laid out once with a 14.25 build and shared by all tests in the class.
     */
    private static PgHome pg;

    @BeforeAll
    static void layOut() throws Exception {
        pg = new PgHome(DeferredMigrationTest.class, "14.25");
    }

    @AfterAll
    static void stop() throws Exception {
        pg.stop();
    }

    @Test
    void deferredTablesAreCopiedLaterWithBinaryCopy() throws Exception {
        Map<String, String> before = pg.contents();
        // Names the three tables the provider returns for the upgrade to leave for later, each
        // with an integer the upgrade receives.
        Map<String, Integer> deferred = Map.of("orders", 10, "sales.\"InvoiceLines\"", 5, "sales.audit_log", 1);
        assertEquals(MigrationResult.SUCCESS, migrate(configure(builder(pg.db, pg.backup, PgHome.zip("15.20"))
                .setDeferredTableProvider(connection -> deferred), pg.home, pg.db)), "see " + pg.home.resolve("logs"));
        // contents() gives "count md5", so an empty table's entry starts with "0 ".
        assertTrue(pg.contents().get("orders").startsWith("0 "), "deferred table keeps its schema only");
        // Must come before the controller calls, which work from the status table created here.
        recordDeferredTables();

        PostgresDBAdapter adapter = adapter(pg.db);
        DataSource dataSource = new DefaultDataSourcePlugIn(pg.db).getDataSource();
        DeferredMigrationPreCheckHandler preCheck = new DeferredMigrationPreCheckHandler();
        // Three rows with status -1 are pending, so the pre-check throws.
        assertThrows(RuntimeException.class, () -> preCheck.preHandle(adapter, dataSource), "upgrade refused while tables are pending");

        String oldHome = pg.backup.resolve("pgsql_old").toString();
        // A pool size of 0 is refused with DeferredMigrationException before any table is copied.
        assertThrows(DeferredMigrationException.class,
                () -> DeferredMigrationController.startMigration(oldHome, DeferredMigrationConfig.builder().threadPoolSize(0).build()));

        // StopAtFirstTable asks to stop as the first table starts, so the run ends interrupted
        // with no table counted as migrated.
        DeferredMigrationResult stopped = DeferredMigrationController.startMigration(oldHome,
                DeferredMigrationConfig.builder().migrationCallback(new StopAtFirstTable()).build());
        assertTrue(stopped.isInterrupted(), stopped.toString());
        assertEquals(0, stopped.getTotalMigratedTablesCount(), stopped.toString());
        // After the stop all three rows still hold -1, which is why the next pre-check still
        // throws.
        assertEquals("3", pg.query(null, "SELECT count(*) FROM DEFERRED_TABLE_MIGRATION_STATUS WHERE MIGRATION_STATUS = -1"));
        assertThrows(RuntimeException.class, () -> preCheck.preHandle(adapter, dataSource));

        // The third run copies all three; contents must then equal the snapshot taken before the
        // upgrade, sequence state included.
        DeferredMigrationResult done = DeferredMigrationController.startMigration(oldHome, DeferredMigrationConfig.builder().threadPoolSize(2).build());
        assertTrue(done.isSuccess(), done.toString());
        assertEquals(before, pg.contents());
        // to_regclass gives null when no relation has that name.
        assertNull(pg.query(null, "SELECT to_regclass('deferred_table_migration_status')"), "status table dropped once all are completed");
        // Must not throw now that no table is pending.
        preCheck.preHandle(adapter, dataSource);
    }

    /**
     * With one attempt the only waits are between status writes; two gaps of 2000 ms give the 4000
     * ms lower bound.
     */
    @Test
    void theFailedStatusIsWrittenWithTheStatusUpdateRetries() throws Exception {
        // the status table is missing: 3 writes, 2 s apart
        assertTrue(millisToFail(DeferredMigrationConfig.builder().migrationMaxAttempts(1).statusUpdateRetryDelayMs(2000)) >= 4000);
    }

    @Test
    void aTableGivesUpAtOnceAfterItsLastAttempt() throws Exception {
        // Finishing under 10 s shows the 20 s retry delay is not waited after the only attempt.
        assertTrue(millisToFail(DeferredMigrationConfig.builder().migrationMaxAttempts(1).migrationRetryDelay(20_000)) < 10_000);
    }

    /**
     * Migrates a table while there is no status table, so the copy and every status write fail;
     * how long it took to fail.
     */
    private static long millisToFail(DeferredMigrationConfig.DeferredMigrationConfigBuilder config) throws Exception {
        // One data source serves as both source and destination; the table "missing" does not
        // exist there, so the copy fails.
        DataSource dataSource = new DefaultDataSourcePlugIn(pg.db).getDataSource();
        long start = System.currentTimeMillis();
        // call() runs on this thread and reports the failure in its result instead of throwing.
        TableMigrationResult result = new DeferredTableDataMigrator(MigrationContext.builder().config(config.build())
                .deferredTable(new DeferredTable("missing", "missing", 1)).srcDataSource(dataSource).destDataSource(dataSource).build()).call();
        assertEquals(TableMigrationResult.Status.FAILED, result.getStatus());
        return System.currentTimeMillis() - start;
    }

    /**
     * The host's part after the upgrade: the status table with one PENDING row per deferred table,
     * registered in TableDetails.
     */
    private static void recordDeferredTables() throws Exception {
        try (Connection connection = DriverManager.getConnection(pg.db.getProperty("url"), pg.db.getProperty("username"), pg.db.getProperty("password"));
             Statement statement = connection.createStatement();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO DEFERRED_TABLE_MIGRATION_STATUS VALUES (?, ?, ?, -1, now())")) {
            // The columns are in the order the insert fills them: name, name in database case,
            // priority, then status -1 and the current time.
            statement.execute("CREATE TABLE DEFERRED_TABLE_MIGRATION_STATUS (TABLE_NAME VARCHAR(200) PRIMARY KEY, TABLE_NAME_DBCASE VARCHAR(200),"
                    + " MIGRATION_PRIORITY INTEGER, MIGRATION_STATUS INTEGER, LAST_UPDATED TIMESTAMP)");
            statement.execute("INSERT INTO TableDetails (TABLE_NAME) VALUES ('DEFERRED_TABLE_MIGRATION_STATUS')");
            // MigrationStatus holds the deferred tables of the upgrade just run in this JVM, so
            // this must follow migrate.
            for (DeferredTable table : MigrationStatus.getStatus().getDeferredTablesInfo()) {
                insert.setString(1, table.getTableName());
                insert.setString(2, table.getTableNameInDBCase());
                insert.setInt(3, table.getPriority());
                insert.executeUpdate();
            }
        }
    }

    /**
     * Asks to stop as the first table starts and holds that table until the stop interrupts it.
     */
    public static class StopAtFirstTable extends DefaultDeferredMigrationCallback {
        /**
         * Holds the table for up to 10 s so the stop has time to interrupt it; restoring the
         * interrupt flag lets the caller see the interruption.
         */
        @Override
        public void onTableStart(String tableName) {
            DeferredMigrationController.stopMigration();
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
