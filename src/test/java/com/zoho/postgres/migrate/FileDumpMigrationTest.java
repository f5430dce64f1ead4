/*
 * Upgrades 14.25 to 15.20 with the data copied by FileDumpMigration, named by class in the
 * configuration. A misspelt class name must fail already in prepare(), with that name in the
 * message. The run asks for 4 jobs on a connection pool of maxsize 3, and the migration log must
 * show 3 jobs. Contents and server version are checked against the snapshot and 15.20.
 */
package com.zoho.postgres.migrate;

import com.zoho.postgres.PgHome;
import com.zoho.postgres.exception.MigrationFailureException;

import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zoho.postgres.examples.PostgresUpgradeExample.builder;
import static com.zoho.postgres.examples.PostgresUpgradeExample.configure;
import static com.zoho.postgres.examples.PostgresUpgradeExample.migrate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Major upgrade 14.25 to 15.20 whose data goes table by table, in parallel, through FileDumpMigration,
 * selected by class name in the configuration.
 */
class FileDumpMigrationTest {

    private static PgHome pg;

    @BeforeAll
    static void layOut() throws Exception {
        pg = new PgHome(FileDumpMigrationTest.class, "14.25");
    }

    @AfterAll
    static void stop() throws Exception {
        pg.stop();
    }

    @Test
    void fileDumpMigrationCopiesEachTableInParallel() throws Exception {
        Map<String, String> before = pg.contents();
        // A clone, so setting maxsize leaves pg.db untouched for other uses.
        Properties db = (Properties) pg.db.clone();
        db.setProperty("maxsize", "3");
        // Only prepare() runs here, so a bad handler name is refused before any server is touched.
        MigrationFailureException misspelt = assertThrows(MigrationFailureException.class, () -> new PostgreSQLMigration(configure(
                builder(db, pg.backup, PgHome.zip("15.20")).setMigrationHandler("com.zoho.postgres.migrate.FileDumpMigratoin"), pg.home, db)).prepare());
        assertTrue(misspelt.getMessage().contains("FileDumpMigratoin"), misspelt.getMessage());

        MigrationConfig config = configure(builder(db, pg.backup, PgHome.zip("15.20"))
                .setMigrationHandler(FileDumpMigration.class.getName()).setJobCount(4), pg.home, db);
        assertEquals(MigrationResult.SUCCESS, migrate(config), "see " + pg.home.resolve("logs"));
        // After the run the configuration holds the handler instance made from the class name.
        assertInstanceOf(FileDumpMigration.class, config.getMigrationHandler());
        assertTrue(pg.serverVersion().startsWith("15.20"), pg.serverVersion());
        assertEquals(before, pg.contents());
        assertTrue(Files.readString(pg.home.resolve("logs/migration.log")).contains("Number of jobs 3"), "job count capped at maxsize");
    }
}
