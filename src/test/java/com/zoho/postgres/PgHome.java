package com.zoho.postgres;

import com.zoho.postgres.examples.PostgresUpgradeExample;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A server home laid out by the example, with the installed build of one version, for one test
 * class: under target/pg-tests/<class>, on a free port.
 */
public final class PgHome {

    /**
     * The sample's tables, with the sequence whose value the migration copies by setval.
     */
    public static final List<String> TABLES = List.of("customers", "orders", "sales.\"InvoiceLines\"", "sales.audit_log");

    public final Path home;
    public final Path backup;
    public final Properties db;

    public PgHome(Class<?> testClass, String installedVersion) throws Exception {
        // One directory per test class, so classes never share a server or backup.
        home = Paths.get("target", "pg-tests", testClass.getSimpleName()).toAbsolutePath();
        backup = home.resolve("backup");
        // Read once by the framework stand-ins (the test JVM is not reused across test classes).
        System.setProperty("server.home", home.toString());
        // db holds the application's url, username and password, which query() uses.
        db = PostgresUpgradeExample.layOutServerHome(home, PostgresUpgradeExample.build(installedVersion), PostgresUpgradeExample.freePort(0));
    }

    public static Path zip(String version) throws IOException, InterruptedException {
        // The archive sits next to the build path with ".zip" appended.
        return Paths.get(PostgresUpgradeExample.build(version) + ".zip");
    }

    /**
     * The first column of the first row, as the given user (the application's when null).
     */
    public String query(String user, String sql) throws Exception {
        // Any named user connects with the superuser password.
        String password = user == null ? db.getProperty("password") : PostgresUpgradeExample.SUPERUSER_PASSWORD;
        try (Connection connection = DriverManager.getConnection(db.getProperty("url"), user == null ? db.getProperty("username") : user, password);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            // Returns null when the query yields no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Row count and a digest of every row of each sample table, and the sample sequence's state.
     */
    public Map<String, String> contents() throws Exception {
        Map<String, String> contents = new LinkedHashMap<>();
        for (String table : TABLES) {
            // ORDER BY t::text makes the digest independent of the physical row order. coalesce
            // gives an empty table "0 " followed by md5 of '', which the tests match with
            // startsWith("0 "). Table names are concatenated as written, so quoted names like
            // "InvoiceLines" must keep their quotes.
            contents.put(table, query(null, "SELECT count(*) || ' ' || md5(coalesce(string_agg(t::text, '|' ORDER BY t::text), '')) FROM " + table + " t"));
        }
        // Both last_value and is_called are compared, so the copy must carry both.
        contents.put("sales.ticket_seq", query(null, "SELECT last_value || ' ' || is_called FROM sales.ticket_seq"));
        return contents;
    }

    public String serverVersion() throws Exception {
        return query(null, "SHOW server_version");
    }

    public void stop() throws Exception {
        // Stops the new server and the old one kept under backup/pgsql_old.
        PostgresUpgradeExample.stopServers(home.resolve("pgsql"), backup.resolve("pgsql_old"));
    }
}
