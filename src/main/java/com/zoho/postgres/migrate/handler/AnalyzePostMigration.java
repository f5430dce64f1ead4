/*
 * Refreshes planner statistics on a bundled database after migration by running ANALYZE as the
 * superuser, then forces a checkpoint; for any other database it does nothing. The version check
 * only chooses which form of ANALYZE runs and never stops the run.
 */
package com.zoho.postgres.migrate.handler;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.postgres.migrate.DBHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class AnalyzePostMigration implements DBHandler {
    private static final Logger LOGGER = Logger.getLogger(AnalyzePostMigration.class.getName());
    /**
     * Performs ANALYZE on the entire bundled db so that the table stats are
     * updated after the migration, and then triggers a manual checkpoint.
     */
    @Override
    public void postHandle(DBAdapter dbAdapter, DataSource dataSource) {
        if (dbAdapter.isBundledDB()) {
            String analyzeSQL = "ANALYZE";
            try {
                // Only the first two version components are used: "13.4" becomes 13.4, which is
                // above 12.0, so SKIP_LOCKED is added, while "11.9" keeps plain ANALYZE. A version
                // string with no dot throws here, is caught below, and leaves plain ANALYZE in
                // place.
                String[] versionIndex = dbAdapter.getDBInitializer().getVersion().split("\\.");
                String shortVersion = versionIndex[0]+"."+versionIndex[1];
                Float dbVer = new Float(shortVersion);
                if (dbVer > 12.0f) {
                    analyzeSQL = "ANALYZE (SKIP_LOCKED true)";
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception occurred while getting db version", e);
            }

            String superUserPassword = (String) dbAdapter.getDBProps().get("superuser_pass");
            String url = dbAdapter.getDBProps().getProperty("url");
            // Connects as the postgres superuser with the password from the adapter's properties,
            // not through the given data source. An SQL failure in either statement is logged and
            // not rethrown, so the migration carries on.
            try (Connection connection = DriverManager.getConnection(url, "postgres", superUserPassword);
                 Statement statement = connection.createStatement();) {
                LOGGER.log(Level.INFO, "Analyzing all tables in the database");
                statement.execute(analyzeSQL);
                LOGGER.log(Level.INFO, "Analyzing completed.");
                LOGGER.log(Level.INFO, "Triggering a manual checkpoint");
                // Runs only after ANALYZE has succeeded, on the same statement.
                statement.execute("checkpoint");
                LOGGER.log(Level.INFO, "Checkpoint completed.");
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while analyzing tables", e);
            }
        }
    }
}
