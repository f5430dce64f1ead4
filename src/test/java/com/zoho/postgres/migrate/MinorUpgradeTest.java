/*
 * Upgrades a 14.23 home to 14.25 and then downgrades it back to 14.23, in Order, on one server
 * home. The system identifier read before any test must match after each run, showing the same
 * data directory is kept. The second test reads the timing MigrationStatus kept from the first,
 * and the third inserts a row on 14.25 so the downgrade must carry data written after the upgrade.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.zoho.postgres.PgHome;
import com.zoho.postgres.exception.MigrationFailureException;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zoho.postgres.examples.PostgresUpgradeExample.builder;
import static com.zoho.postgres.examples.PostgresUpgradeExample.configure;
import static com.zoho.postgres.examples.PostgresUpgradeExample.migrate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Minor upgrade 14.23 to 14.25 (binary folders swapped, data directory kept), then the minor
 * downgrade back to 14.23, which keeps the data written in between. In order, on one server home.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MinorUpgradeTest {

    private static PgHome pg;
    /**
     * Read from the data directory before any migration; it stays equal only if the data directory
     * is kept.
     */
    private static String systemIdentifier;

    @BeforeAll
    static void layOut() throws Exception {
        pg = new PgHome(MinorUpgradeTest.class, "14.23");
        systemIdentifier = PostgresConfUtil.getSystemIdentifier(pg.home.resolve("pgsql").toFile());
    }

    @AfterAll
    static void stop() throws Exception {
        pg.stop();
    }

    @Test
    @Order(1)
    void minorUpgradeSwapsBinariesAndKeepsData() throws Exception {
        Map<String, String> before = pg.contents();
        // A minimum of 14.24 above the installed 14.23 makes prepare() throw with the exact
        // message checked below.
        MigrationFailureException tooOld = assertThrows(MigrationFailureException.class, () -> new PostgreSQLMigration(
                configure(builder(pg.db, pg.backup, PgHome.zip("14.25")).setMinimumVersion("14.24"), pg.home, pg.db)).prepare());
        assertEquals("Minimum Required version is 14.24. Current version is 14.23", tooOld.getMessage());

        MigrationConfig config = configure(builder(pg.db, pg.backup, PgHome.zip("14.25")).setMinimumVersion("14.0"), pg.home, pg.db);
        assertEquals(MigrationResult.SUCCESS, migrate(config), "see " + pg.home.resolve("logs"));
        // 14.23 and 14.25 share major version 14, so the difference is MINOR.
        assertEquals(PGVersion.DiffType.MINOR, config.getVersionDiffType());
        assertTrue(pg.serverVersion().startsWith("14.25"), pg.serverVersion());
        assertEquals(systemIdentifier, PostgresConfUtil.getSystemIdentifier(pg.home.resolve("pgsql").toFile()));
        assertEquals(before, pg.contents());
        // The old build's server binary is kept under backup/pgsql_old.
        assertTrue(new File(pg.backup.toFile(), "pgsql_old/bin/postgres").exists());
    }

    @Test
    @Order(2)
    void minorUpgradeRecordsTheTimeItTook() {
        // Uses the start and end times kept in MigrationStatus by the upgrade of Order 1 in this
        // JVM.
        long millis = MigrationStatus.getStatus().getEndTime() - MigrationStatus.getStatus().getStartTime();
        assertTrue(millis >= 0 && millis < 600_000, millis + " ms");
    }

    @Test
    @Order(3)
    void minorDowngradeRestoresOldBinariesWithNewerData() throws Exception {
        // The row is added before the snapshot, so the downgrade must keep data written on 14.25.
        pg.query(null, "INSERT INTO customers (name) VALUES ('Added on 14.25') RETURNING id");
        Map<String, String> before = pg.contents();

        // Same 14.25 zip, with the type set to DOWNGRADE; the server must come back as 14.23.
        MigrationConfig config = configure(builder(pg.db, pg.backup, PgHome.zip("14.25")).setMigrationType(MigrationType.DOWNGRADE), pg.home, pg.db);
        assertEquals(MigrationResult.SUCCESS, migrate(config), "see " + pg.home.resolve("logs"));
        assertEquals(PGVersion.DiffType.MINOR, config.getVersionDiffType());
        assertTrue(pg.serverVersion().startsWith("14.23"), pg.serverVersion());
        assertEquals(systemIdentifier, PostgresConfUtil.getSystemIdentifier(pg.home.resolve("pgsql").toFile()));
        assertEquals(before, pg.contents());
    }
}
