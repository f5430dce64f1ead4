/*
 * Supplies the password for the postgres user of the source database during migration; any other
 * user name, or null, gets null. For a source that is not PostgreSQL, it returns a fixed fallback
 * string at once. For a PostgreSQL source whose persistence configuration sets StartDBServer, it
 * starts the old server from the backup's pgsql_old directory, reads the stored postgres password
 * from DBCredentialsAudit, decodes it through the persistence password provider, and stops the
 * server again. When that setting is off, no row is found, or any step throws, the same fallback
 * string is returned.
 */
package com.zoho.postgres.password;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceUtil;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPasswordProvider implements PasswordProvider{

    private static final Logger LOGGER = Logger.getLogger(DefaultPasswordProvider.class.getName());

    @Override
    public String getPassword(MigrationConfig migrationConfig, String userName) {

        if (userName != null && userName.equals("postgres")) {
            Properties srcDbParams = migrationConfig.getSrcDbParams();
            // Only the text of the JDBC URL is checked; a URL without "jdbc:postgresql" gets the
            // fallback without any configuration being read.
            if (!srcDbParams.getProperty("url").contains("jdbc:postgresql")) {
                return "Stonebraker";
            }
            String dbHome = migrationConfig.getBackupLocation() + File.separator + "pgsql_old";
            // The path is server home/conf/Persistence/persistence-configurations.xml. If parsing
            // it throws, the catch below logs the error and the fallback is returned.
            Path confFilePath = Paths.get(migrationConfig.getServerHome(), "conf", "Persistence", "persistence-configurations.xml");
            try {
                ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());
                // Any value other than "true" (case ignored) leaves the server unstarted and
                // returns the fallback.
                boolean startDBServer = Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));
                if (startDBServer) {
                    try {
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DBCredentialsAudit"));
                        Column passwordColumn = new Column("DBCredentialsAudit", "PASSWORD");
                        // The PASSWORD column is given the SCHAR type both on the column and on
                        // its definition, with matching table and column names.
                        passwordColumn.setDataType("SCHAR");
                        ColumnDefinition columnDefinition = new ColumnDefinition();
                        columnDefinition.setColumnName("PASSWORD");
                        columnDefinition.setTableName("DBCredentialsAudit");
                        columnDefinition.setDataType("SCHAR");
                        passwordColumn.setDefinition(columnDefinition);
                        selectQuery.addSelectColumn(passwordColumn);
                        selectQuery.setCriteria(new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL));

                        // The server is started inside the try, so the finally stops it whether
                        // the query succeeds, returns early or throws.
                        MigrationUtil.startDB(migrationConfig.getSrcDbAdapter(), dbHome, srcDbParams.getProperty("url"));
                        try (Connection connection = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
                             Statement statement = connection.createStatement();
                             ResultSet resultSet = statement.executeQuery(migrationConfig.getSrcDbAdapter().getSQLGenerator().getSQLForSelect((Query) selectQuery))) {
                            if (resultSet.next()) {
                                // Only the first matching row is used, and its stored value passes
                                // through the password provider before being returned.
                                return PersistenceUtil.getDBPasswordProvider().getPassword(resultSet.getString("PASSWORD"));
                            } else {
                                LOGGER.log(Level.SEVERE, "Password not available in DB.");
                            }
                        }
                    } finally {
                        MigrationUtil.stopDB(migrationConfig.getSrcDbAdapter(), dbHome, srcDbParams.getProperty("url"));
                    }

                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            return "Stonebraker";
        }
        return null;
    }


}
