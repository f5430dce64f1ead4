package com.zoho.postgres.examples;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.tools.postgres.CreatePostgresDBUser;
import com.zoho.mickey.tools.postgres.SetupPostgresDB;
import com.zoho.postgres.deferred.migration.internal.utils.PgOpsUtil;
import com.zoho.postgres.migrate.DeleteUtil;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationResult;
import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.migrate.MigrationUtil;
import com.zoho.postgres.migrate.PostgreSQLMigration;
import com.zoho.postgres.migrate.handler.AnalyzePostMigration;
import com.zoho.postgres.notification.MigrationNotifier;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Does the host product's part around com.zoho.postgres. It lays out a server home with the
 * bundled PostgreSQL of an installed build and the application's data in it, builds the
 * MigrationConfig as the migration expects it (MigrationConfig.Builder, then server home, source
 * adapter and database home) and runs PostgreSQLMigration.prepare(), migrate() and cleanup() to
 * upgrade to the build of a zip. Then it shows the rows the new server holds and stops it.
 *
 * {@code PostgresUpgradeExample [installed build folder] [new build zip]}, by default
 * target/postgres-builds/pgsql-14.25 and pgsql-15.20.zip, which examples/postgres/prepare-builds.sh
 * lays out (run here when they are missing). The server home is target/postgres-example (or -Dserver.home), the server listens on
 * 127.0.0.1 at the port of examples/postgres/server-home/conf/database_params.conf, or another free
 * one when that is taken (or -Dpg.port); the migration's log goes to logs/migration.log there.
 */
public class PostgresUpgradeExample {

    /**
     * Password of the superuser postgres of the laid-out server, kept in DBCredentialsAudit.
     */
    public static final String SUPERUSER_PASSWORD = "Postgres-pw1";
    private static final Path SAMPLES = Paths.get("examples", "postgres");
    private static final MigrationNotifier PRINTER = (status, type, pattern, args) ->
            System.out.println("[" + type + "] " + MessageFormat.format(pattern, args));

    public static void main(String[] args) throws Exception {
        Path installed = args.length > 0 ? Paths.get(args[0]) : build("14.25");
        Path newBuild = args.length > 1 ? Paths.get(args[1]) : Paths.get(build("15.20") + ".zip");
        Path home = Paths.get(System.getProperty("server.home", "target/postgres-example")).toAbsolutePath();
        // Written back as an absolute path, so later readers of the property get the same folder
        // whatever the working directory.
        System.setProperty("server.home", home.toString());

        // freePort runs even when -Dpg.port is given, because the default argument is evaluated
        // first. 55432 is used only if it and 55433 are free.
        Properties dbParams = layOutServerHome(home, installed, Integer.getInteger("pg.port", freePort(55432)));
        System.out.println("Installed server: " + MigrationUtil.getPostgresVersion(home.resolve("pgsql").toString())
                + " in " + home + ", application data laid out");

        // Order matters: the builder is built, then server home, source adapter and database home
        // are set on the built config.
        MigrationResult result = migrate(configure(builder(dbParams, home.resolve("backup"), newBuild.toAbsolutePath()), home, dbParams));
        System.out.println("Migration result: " + result + " (log: " + home.resolve("logs/migration.log") + ")");
        if (result == MigrationResult.FAILURE) {
            System.out.println("Failure reason: " + MigrationStatus.getStatus().getFailureReason());
        }
        try (Connection connection = DriverManager.getConnection(dbParams.getProperty("url"), dbParams.getProperty("username"), dbParams.getProperty("password"));
             Statement statement = connection.createStatement()) {
            print(statement, "SELECT version()");
            print(statement, "SELECT 'customers' AS table_name, count(*) FROM customers UNION ALL SELECT 'orders', count(*) FROM orders"
                    + " UNION ALL SELECT 'sales.InvoiceLines', count(*) FROM sales.\"InvoiceLines\" UNION ALL SELECT 'sales.audit_log', count(*) FROM sales.audit_log");
            print(statement, "SELECT c.id, c.name, c.email, o.amount, o.placed_at, o.details FROM customers c JOIN orders o ON o.customer_id = c.id ORDER BY o.id LIMIT 5");
        } finally {
            // Stops the server even when a query fails.
            stopServers(home.resolve("pgsql"));
        }
        // Exit code 0 only for SUCCESS; every other result gives 1.
        System.exit(result == MigrationResult.SUCCESS ? 0 : 1);
    }

    /**
     * The folder of a build laid out by examples/postgres/prepare-builds.sh under
     * target/postgres-builds, beside its zip; the script is run when the zip is missing.
     */
    public static synchronized Path build(String version) throws IOException, InterruptedException {
        Path builds = Paths.get("target", "postgres-builds");
        // Only the zip is checked: a missing zip reruns the script even if the folder exists.
        if (!Files.exists(builds.resolve("pgsql-" + version + ".zip"))) {
            Process script = new ProcessBuilder("sh", SAMPLES.resolve("prepare-builds.sh").toString(), builds.toString()).inheritIO().start();
            if (script.waitFor() != 0) {
                throw new IOException("examples/postgres/prepare-builds.sh failed");
            }
        }
        return builds.resolve("pgsql-" + version).toAbsolutePath();
    }

    /**
     * Lays out a new server home from the samples and the installed build, initialises its data
     * directory through bin/initPgsql.sh, starts the server (port 0 keeps the sample's port) and
     * fills it with the application's user, database and data. Returns the database parameters,
     * with "db.home". The migration's log goes to logs/migration.log.
     */
    public static Properties layOutServerHome(Path home, Path installedBuild, int port) throws Exception {
        // Stops a server left running by an earlier run before its data directory is deleted.
        stopServers(home.resolve("pgsql"));
        DeleteUtil.delete(home);
        FileUtils.copyDirectory(SAMPLES.resolve("server-home").toFile(), home.toFile());
        FileUtils.copyDirectory(installedBuild.toFile(), home.resolve("pgsql").toFile());
        Files.createDirectories(home.resolve("logs"));
        // Logging goes to the file before initPgsql and the adapter run, so their records land in
        // migration.log.
        logTo(home);

        Path confFile = home.resolve("conf/database_params.conf");
        if (port > 0) {
            Files.writeString(confFile, Files.readString(confFile).replaceFirst(":\\d+/", ":" + port + "/"));
        }
        MigrationUtil.executeInitPgsqlScript(home.toString(), home.resolve("pgsql").toString(), SUPERUSER_PASSWORD, "scram-sha-256");

        Properties dbParams = FileUtils.readPropertyFile(confFile.toFile());
        dbParams.setProperty("db.home", home.resolve("pgsql").toString());
        String url = dbParams.getProperty("url");
        String user = dbParams.getProperty("username");
        String password = dbParams.getProperty("password");
        String templateUrl = url.replaceFirst("/[^/?]+(\\?.*)?$", "/template1");
        PostgresDBAdapter adapter = adapter(dbParams);
        // The server must be running before extensions, user and database can be created.
        adapter.startDB(url, "install", null);
        // Extensions go into template1 before createDB, so the new database, copied from
        // template1, has them.
        new SetupPostgresDB().createExtensions(adapter, templateUrl, "postgres", SUPERUSER_PASSWORD);
        new CreatePostgresDBUser().createUser(adapter, templateUrl, "postgres", SUPERUSER_PASSWORD, user, password, "default");
        adapter.createDB(url, user, password);
        try (Connection connection = DriverManager.getConnection(templateUrl, "postgres", SUPERUSER_PASSWORD);
             Statement statement = connection.createStatement()) {
            // A cluster-wide role, created once on the fresh cluster; CREATE ROLE fails if it
            // already exists.
            statement.execute("CREATE ROLE report_reader NOLOGIN");
        }
        try (Connection connection = DriverManager.getConnection(url, user, password);
             Statement statement = connection.createStatement();
             PreparedStatement audit = connection.prepareStatement("INSERT INTO DBCredentialsAudit VALUES (?, ?, now())")) {
            // The whole file is sent in one execute call. The audit insert comes after it, so
            // DBCredentialsAudit must exist by then.
            statement.execute(Files.readString(SAMPLES.resolve("sample-data.sql")));
            audit.setString(1, "postgres");
            audit.setString(2, SUPERUSER_PASSWORD);
            audit.executeUpdate();
        }
        return dbParams;
    }

    /**
     * The builder as the host fills it: backup folder, new build, progress printed, the host's
     * schemas and ANALYZE of the new database once the data is in.
     */
    public static MigrationConfig.Builder builder(Properties dbParams, Path backupLocation, Path newBuild) {
        return new MigrationConfig.Builder(dbParams)
                .setBackupLocation(backupLocation.toString())
                .setBuildLocation(newBuild.toString())
                .setMigrationNotifier(PRINTER)
                .setSchemaProvider(connection -> new HashSet<>(Arrays.asList("public", "sales")))
                .addNewDBHandler(new AnalyzePostMigration());
    }

    /**
     * Builds the configuration and sets what the migration reads from the host: server home,
     * source adapter and database home (the server home's pgsql).
     */
    public static MigrationConfig configure(MigrationConfig.Builder builder, Path home, Properties dbParams) throws Exception {
        MigrationConfig config = builder.build();
        config.setServerHome(home.toString());
        config.setSrcDbAdapter(adapter(dbParams));
        config.setDbHome(home.resolve("pgsql").toFile());
        return config;
    }

    public static MigrationResult migrate(MigrationConfig config) throws Exception {
        PostgreSQLMigration migration = new PostgreSQLMigration(config);
        // prepare runs outside the try: cleanup runs only once prepare has returned, whether
        // migrate returns or throws.
        migration.prepare();
        try {
            return migration.migrate();
        } finally {
            migration.cleanup();
        }
    }

    public static PostgresDBAdapter adapter(Properties dbParams) {
        // The cast needs parameters that describe a PostgreSQL adapter, otherwise it throws
        // ClassCastException.
        PostgresDBAdapter adapter = (PostgresDBAdapter) PersistenceInitializer.createDBAdapter(dbParams);
        adapter.initialize(dbParams);
        return adapter;
    }

    /**
     * The given port when it and the next one (where the migration starts the old server) are
     * free, otherwise (or for 0) a free port the system picks.
     */
    public static int freePort(int port) throws IOException {
        // 0 or a negative port goes straight to a system-chosen port.
        if (port > 0 && Starter.isPortFree(port) && Starter.isPortFree(port + 1)) {
            return port;
        }
        // The port is released when the socket closes, so another process could take it before the
        // server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Stops the server of each PostgreSQL home whose data directory holds a running server.
     */
    public static void stopServers(Path... pgHomes) throws Exception {
        for (Path pgHome : pgHomes) {
            // A postmaster.pid file counts as a running server, even one left after a crash.
            if (Files.exists(pgHome.resolve("data/postmaster.pid"))) {
                PgOpsUtil.stopDB(pgHome.toString());
            }
        }
    }

    /**
     * Sends every log record to the server home's logs/migration.log instead of the console.
     */
    public static void logTo(Path home) throws IOException {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            // Every root handler, the console one included, is removed and closed, so records no
            // longer reach the console.
            root.removeHandler(handler);
            handler.close();
        }
        // Appends to an existing log file.
        FileHandler file = new FileHandler(home.resolve("logs/migration.log").toString(), true);
        file.setFormatter(new SimpleFormatter());
        root.addHandler(file);
    }

    private static void print(Statement statement, String sql) throws Exception {
        try (ResultSet rs = statement.executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // Each row prints as " " then " | value" per column; SQL NULL prints as "null".
                StringBuilder row = new StringBuilder(" ");
                for (int i = 1; i <= columns; i++) {
                    row.append(" | ").append(rs.getString(i));
                }
                System.out.println(row);
            }
        }
    }
}
