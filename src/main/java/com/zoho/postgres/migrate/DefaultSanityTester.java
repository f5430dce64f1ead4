/*
 * Verifies a migrated PostgreSQL database against the old one over JDBC. It first compares how
 * many ordinary tables each side has, then compares row counts table by table. Tables whose counts
 * disagree are stored in the shared MigrationStatus. Tables to count come from MigrationStatus,
 * falling back to every schema-qualified table in the old database. Tables listed as skipped pass
 * only when the new database holds zero rows for them.
 */
package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultSanityTester implements PostgreSQLSanity {
    private static final Logger LOGGER = Logger.getLogger(PostgreSQLSanity.class.getName());

    @Override
    public List<String> getTableNamesForSanity(String url, String username, String password) throws SQLException {
        // The connection is opened only to list tables and is closed before the names are
        // returned.
        try (Connection oldConnection = DriverManager.getConnection(url, username, password)) {
            return getQualifiedTables(oldConnection);
        }
    }

    /**
     * Names are unqualified and span all schemas, so one name in two schemas appears twice; only
     * used for the count comparison.
     */
    private List<String> getTables(Connection connection) throws SQLException {
        List<String> tableList = new ArrayList<>();
        DatabaseMetaData md = connection.getMetaData();
        String []types = {"TABLE"};
        try(ResultSet rs = md.getTables(null, null, "%", types)) {
            while (rs.next()) {
                tableList.add(rs.getString("TABLE_NAME"));
            }
        }
        return tableList;
    }

    /**
     * Produces schema.table strings, the form getCount splits back into two quoted identifiers.
     */
    private List<String> getQualifiedTables(Connection connection) throws SQLException {
        List<String> tableList = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tableList.add(rs.getString("TABLE_SCHEM") + "." + rs.getString("TABLE_NAME"));
            }
        }
        return tableList;
    }

    @Override
    public boolean testSanity(Properties oldDBProps, Properties newDBProps) throws Exception {
        String oldURL = oldDBProps.getProperty("url");
        String oldPort = String.valueOf(oldDBProps.get("Port"));
        // The port check is a plain substring test: Port 5432 passes for any URL containing 5432.
        // A missing Port becomes the text null, so the check throws unless the URL contains that
        // text.
        if (!oldURL.contains(oldPort)) {
            throw new RuntimeException("Port mismatch in URL for Old DB");
        }
        String newURL = newDBProps.getProperty("url");
        String newPort = String.valueOf(newDBProps.get("Port"));
        if (!newURL.contains(newPort + "")) {
            throw new RuntimeException("Port mismatch in URL for New DB");
        }
        // Loading the driver class registers it so DriverManager can resolve the postgresql URLs.
        Class.forName("org.postgresql.Driver");
        List<String> migratedTables = MigrationStatus.getStatus().getTables();
        List<String> skipTables = MigrationStatus.getStatus().getSkipTables();
        if (migratedTables == null || migratedTables.isEmpty()) {
            migratedTables = getTableNamesForSanity(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
        }
        List<String> failedTableNames = new ArrayList<>();

        // The new DB falls back to superuser_pass when password is missing or empty.
        String newPassword = (newDBProps.getProperty("password") == null || newDBProps.getProperty("password").isEmpty()) ? newDBProps.getProperty("superuser_pass") : newDBProps.getProperty("password");
        try (
                Connection oldConnection = DriverManager.getConnection(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
                Connection newConnection = DriverManager.getConnection(newURL, newDBProps.getProperty("username"), newPassword);
                Statement oldStatement = oldConnection.createStatement();
                Statement newStatement = newConnection.createStatement();
        ) {
            //sanity check for tables in both db
            if(!sanitizeTableDetails(oldConnection,newConnection)){
                // Returning here skips counting and leaves the sanity-failed tables in
                // MigrationStatus unchanged.
                return false;
            }

            for (String tableName : migratedTables) {
                long oldCount = getCount(oldStatement, tableName);
                long newCount = getCount(newStatement, tableName);
                Level logLevel = Level.INFO;
                // A mismatch causes one recount on the old side with index scans off for that
                // session, switched back on afterwards. Example: old 100, new 102, recount gives
                // 102, so the table passes and is logged at INFO.
                if (newCount != oldCount) {
                    oldStatement.execute("SET enable_indexscan = off");
                    //recount in the old DB with index scans disabled.
                    oldCount = getCount(oldStatement, tableName);
                    oldStatement.execute("SET enable_indexscan = on");
                    if (newCount != oldCount) {
                        logLevel = Level.SEVERE;
                        failedTableNames.add(tableName);
                    }
                }
                // Positional arguments put the table name last, with old and new counts
                // right-aligned in ten characters.
                LOGGER.log(logLevel, String.format("[Migrated] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
            }

            // Skipped tables are expected to be empty in the new DB; their old count is only
            // logged.
            for (String tableName : skipTables) {
                long oldCount = getCount(oldStatement, tableName);
                long newCount = getCount(newStatement, tableName);
                if (newCount != 0) {
                    LOGGER.log(Level.SEVERE, String.format("[Skipped] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                    failedTableNames.add(tableName);
                }else {
                    LOGGER.log(Level.INFO, String.format("[Skipped] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                }

            }
        }

        if (!failedTableNames.isEmpty()) {
            LOGGER.log(Level.SEVERE, "Sanity failed for tables :: {0}", failedTableNames);
        }
        // The list is stored even when empty, and the result is true only when no table failed.
        MigrationStatus.getStatus().setSanityFailedTables(failedTableNames);
        return failedTableNames.isEmpty();
    }

    /**
     * Only the number of table names is compared, so equal counts pass even if the names differ.
     * When the new DB has more, removeAll strips every name also in the old DB. A mismatch is
     * tolerated only if exactly cstore_auto_explain_stats remains, e.g. old 50 and new 51 with
     * that extra table.
     */
    private boolean sanitizeTableDetails(Connection oldConnection, Connection newConnection) throws SQLException {
        List<String> tablesInNewDB = getTables(newConnection);
        List<String> tablesInOldDB = getTables(oldConnection);
        String cstoreAutoExplainStats = "cstore_auto_explain_stats";
        LOGGER.log(Level.INFO, "Table count in newDB :: {0}  :: oldDB :: {1}" , new Object []{tablesInNewDB.size(), tablesInOldDB.size()});
        if(tablesInOldDB.size() == tablesInNewDB.size()){
            LOGGER.log(Level.INFO, "Same table count in both databases!!");
            return true;
        }
        LOGGER.log(Level.SEVERE, "Different table count in both databases!!");
        if(tablesInNewDB.size() > tablesInOldDB.size()) {
            tablesInNewDB.removeAll(tablesInOldDB);
            LOGGER.log(Level.SEVERE, "New DB has more tables with old DB missing :: {0} :: tables", tablesInNewDB);
            if(tablesInNewDB.size() == 1) {
                boolean isCstoreTable = tablesInNewDB.contains(cstoreAutoExplainStats);
                if (isCstoreTable) {
                    LOGGER.log(Level.INFO,"{0} table is the extra table ,hence ignoring the count mismatch", cstoreAutoExplainStats);
                    return true;
                }
            }
        }
        else{
            tablesInOldDB.removeAll(tablesInNewDB);
            LOGGER.log(Level.SEVERE, "Old DB has more tables with new DB missing :: {0}  :: tables", tablesInOldDB);
        }
        return false;
    }

    /**
     * public.orders becomes "public"."orders" with embedded double quotes doubled, and a dotless
     * name is quoted alone. A name with more than one dot is used as given.
     */
    private long getCount(Statement statement, String tableName) throws SQLException {
        if (tableName.contains(".")) {
            String[] split = tableName.split("\\.");
            if (split.length == 2) {
                tableName = "\"" + split[0].replace("\"", "\"\"") + "\".\"" + split[1].replace("\"", "\"\"") + "\"";
            }
        } else {
            tableName = "\"" + tableName.replace("\"", "\"\"") + "\"";
        }
        try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM  " + tableName)) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }
}
