/*
 * The tests share one PostgreSQL home laid out at 14.25 and run in @Order order. Order 1 upgrades
 * it to 15.20, and the Order 2 tests inspect the upgraded server. Order 3 downgrades it from the
 * upgrade's backup and compares everything with the snapshot taken before any test. The two Order
 * 2 tests share a value, so the annotation sets no order between them. Hook instances record their
 * calls in the static HOOKS list, which the upgrade test reads.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.postgres.PgHome;
import com.zoho.postgres.exception.MigrationFailureException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zoho.postgres.examples.PostgresUpgradeExample.SUPERUSER_PASSWORD;
import static com.zoho.postgres.examples.PostgresUpgradeExample.builder;
import static com.zoho.postgres.examples.PostgresUpgradeExample.configure;
import static com.zoho.postgres.examples.PostgresUpgradeExample.migrate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Major upgrade 14.25 to 15.20 through DumpMigration, the defaults it calls on the way, then the
 * major downgrade back to 14.25. The tests run in order on one server home.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MajorUpgradeTest {

    private static PgHome pg;
    private static Map<String, String> before;
    /**
     * Static so that the hooks passed into the migration config and the test that checks them
     * share one list.
     */
    private static final List<String> HOOKS = new ArrayList<>();

    @BeforeAll
    static void layOut() throws Exception {
        pg = new PgHome(MajorUpgradeTest.class, "14.25");
        // Snapshot of the contents before any migration; the upgrade compares some keys with it
        // and the downgrade compares all of it.
        before = pg.contents();
    }

    @AfterAll
    static void stop() throws Exception {
        pg.stop();
    }

    @Test
    @Order(0)
    void sanityWithoutRecordedTablesCountsTablesOutsideTheSearchPath() throws Exception {
        // No migration has run yet, so no migrated tables are recorded; sales."InvoiceLines" is
        // counted by its schema-qualified name.
        assertEquals(List.of(), MigrationStatus.getStatus().getTables());
        // A clone, so that adding "Port" leaves the shared pg.db unchanged.
        Properties db = (Properties) pg.db.clone();
        db.put("Port", db.getProperty("url").replaceFirst(".*:(\\d+)/.*", "$1"));
        assertTrue(new DefaultSanityTester().testSanity(db, db));
    }

    @Test
    @Order(1)
    void majorUpgradeCarriesRolesDataAndSequences() throws Exception {
        MigrationConfig.Builder builder = builder(pg.db, pg.backup, PgHome.zip("15.20"))
                .setTablesToSkipData(List.of("sales.audit_log"))
                .addOldDBHandler(new Hook("old"))
                .addNewDBHandler(new Hook("new"));
        // The first prepare() must refuse a backup folder that already holds a file; the file is
        // deleted so that the real run starts with an empty folder.
        Path leftover = Files.createDirectories(pg.backup).resolve("leftover.txt");
        Files.writeString(leftover, "from an earlier run");
        MigrationFailureException notEmpty = assertThrows(MigrationFailureException.class,
                () -> new PostgreSQLMigration(configure(builder, pg.home, pg.db)).prepare());
        assertEquals("Backup Location is not empty", notEmpty.getMessage());
        Files.delete(leftover);

        assertEquals(MigrationResult.SUCCESS, migrate(configure(builder, pg.home, pg.db)), "see " + pg.home.resolve("logs"));

        assertTrue(pg.serverVersion().startsWith("15.20"), pg.serverVersion());
        Map<String, String> after = pg.contents();
        // Plain tables, a quoted mixed-case table in the sales schema, and a sequence must come
        // through unchanged.
        for (String key : List.of("customers", "orders", "sales.\"InvoiceLines\"", "sales.ticket_seq")) {
            assertEquals(before.get(key), after.get(key), key);
        }
        // audit_log was named in setTablesToSkipData, so its contents entry must start with "0 ".
        assertTrue(after.get("sales.audit_log").startsWith("0 "), "skipped table keeps its schema only");
        assertEquals(List.of("sales.audit_log"), MigrationStatus.getStatus().getSkipTables());
        assertEquals("t", pg.query(null, "SELECT has_table_privilege('report_reader', 'sales.\"InvoiceLines\"', 'SELECT')"));
        // The last four calls: the new database's pre step comes before the old one's, and the old
        // one's post step comes before the new one's.
        assertEquals(List.of("new pre", "old pre", "old post", "new post"), HOOKS.subList(HOOKS.size() - 4, HOOKS.size()));
        // Path.endsWith compares whole name elements, so only a folder named exactly "_pgupgrade",
        // at most two levels below logs, matches. It must be open to its owner only.
        try (Stream<Path> scriptDirs = Files.find(pg.home.resolve("logs"), 2, (path, attributes) -> path.endsWith("_pgupgrade"))) {
            assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(scriptDirs.findFirst().orElseThrow())));
        }
    }

    @Test
    @Order(2)
    void passwordSanityAndAnalyzeAsTheMigrationCallsThem() throws Exception {
        // DefaultPasswordProvider read the superuser password from the old DBCredentialsAudit, not
        // its fallback, and the new server was initialised with it.
        assertEquals("1", pg.query("postgres", "SELECT 1"));
        // Logging in as postgres with this password must fail on the upgraded server.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(pg.db.getProperty("url"), "postgres", "Stonebraker").close());
        // DefaultSanityTester compared the row counts of every migrated table.
        assertEquals(List.of(), MigrationStatus.getStatus().getSanityFailedTables());
        Properties wrongPort = (Properties) pg.db.clone();
        // This port differs from the one in the url, so testSanity must throw before it compares
        // anything.
        wrongPort.put("Port", 7654321);
        RuntimeException mismatch = assertThrows(RuntimeException.class, () -> new DefaultSanityTester().testSanity(wrongPort, wrongPort));
        assertEquals("Port mismatch in URL for Old DB", mismatch.getMessage());
        // AnalyzePostMigration analysed the new database as postgres.
        assertEquals("0", pg.query("postgres", "SELECT count(*) FROM pg_stat_user_tables WHERE last_analyze IS NULL"));
    }

    @Test
    @Order(2)
    void dumpedCallsOfTheOldBackupFunctionsRestoreOn15() throws Exception {
        // The two functions call pg_start_backup and pg_stop_backup, names that PostgreSQL 15 no
        // longer has. The dump is kept inside the server home.
        Path dump = Files.createTempFile(pg.home, "backup-functions", ".sql");
        Files.writeString(dump, "CREATE FUNCTION start_base_backup(label text) RETURNS pg_lsn LANGUAGE sql AS $$ SELECT pg_start_backup(label, true, false) $$;\n"
                + "CREATE FUNCTION stop_base_backup() RETURNS pg_lsn LANGUAGE sql AS $$ SELECT lsn FROM pg_catalog.pg_stop_backup(false, true) $$;\n");
        MigrationConfig config = builder(pg.db, pg.backup, PgHome.zip("15.20")).build();
        config.setOldVersion(new PGVersion("14.25"));
        config.setNewVersion(new PGVersion("15.20"));
        // accept works on the dump file itself; the statements below run the file's text on the
        // 15.20 server.
        new DumpMigration.HandlePrivileges().accept(config, dump);

        try (Connection connection = DriverManager.getConnection(pg.db.getProperty("url"), "postgres", SUPERUSER_PASSWORD);
             Statement statement = connection.createStatement()) {
            // Run in one transaction and rolled back, so the functions are not left in the
            // database for the downgrade's comparison.
            connection.setAutoCommit(false);
            statement.execute(Files.readString(dump));
            connection.rollback();
        }
    }

    @Test
    @Order(3)
    void majorDowngradeRestoresTheOldServer() throws Exception {
        // An empty backup folder must make the downgrade's prepare() fail.
        Path empty = Files.createDirectories(pg.home.resolve("empty-backup"));
        MigrationFailureException noBackup = assertThrows(MigrationFailureException.class, () -> new PostgreSQLMigration(
                configure(builder(pg.db, empty, PgHome.zip("15.20")).setMigrationType(MigrationType.DOWNGRADE), pg.home, pg.db)).prepare());
        assertEquals("Backup Location is empty", noBackup.getMessage());

        // The downgrade reads pg.backup, which the upgrade test filled.
        MigrationConfig config = configure(builder(pg.db, pg.backup, PgHome.zip("15.20")).setMigrationType(MigrationType.DOWNGRADE), pg.home, pg.db);
        assertEquals(MigrationResult.SUCCESS, migrate(config), "see " + pg.home.resolve("logs"));
        assertEquals(PGVersion.DiffType.MAJOR, config.getVersionDiffType());
        assertTrue(pg.serverVersion().startsWith("14.25"), pg.serverVersion());
        // All contents must equal the first snapshot, audit_log's rows included, although the
        // upgrade skipped that table's data.
        assertEquals(before, pg.contents());
    }

    /**
     * Adds "<side> pre" and "<side> post" to HOOKS when the migration calls it for the old or new
     * database.
     */
    private static class Hook implements DBHandler {
        private final String side;

        Hook(String side) {
            this.side = side;
        }

        @Override
        public void preHandle(DBAdapter dbAdapter, DataSource dataSource) {
            HOOKS.add(side + " pre");
        }

        @Override
        public void postHandle(DBAdapter dbAdapter, DataSource dataSource) {
            HOOKS.add(side + " post");
        }
    }
}
