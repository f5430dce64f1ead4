// Stand-in for the persistence framework's PostgreSQL database adapter.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgresDBAdapter implements DBAdapter {

    /**
     * jdbc:postgresql://host[:port]/database[?options]
     */
    private static final Pattern URL_PATTERN = Pattern.compile("jdbc:postgresql://([^:/?]+)(?::(\\d+))?/([^?]*)(\\?.*)?");
    private static final int MINIMUM_MAJOR_VERSION = 10;

    private final DefaultPostgresDBInitializer dbInitializer = new DefaultPostgresDBInitializer();
    private final SQLGenerator sqlGenerator = new PostgresSQLGenerator();
    private Properties dbProps = new Properties();

    @Override
    public void initialize(Properties dbProps) {
        this.dbProps = dbProps;
        dbInitializer.initialize(dbProps);
    }

    @Override
    public Properties getDBProps() {
        return dbProps;
    }

    @Override
    public DefaultPostgresDBInitializer getDBInitializer() {
        return dbInitializer;
    }

    @Override
    public String getDBType() {
        return "postgres";
    }

    @Override
    public boolean isBundledDB() {
        return dbProps.get("db.home") != null;
    }

    @Override
    public Properties splitConnectionURL(String url) {
        Matcher matcher = URL_PATTERN.matcher(url);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid PostgreSQL JDBC URL: " + url);
        }
        Properties properties = new Properties();
        properties.put("Server", matcher.group(1));
        properties.put("Port", matcher.group(2) == null ? 5432 : Integer.parseInt(matcher.group(2)));
        properties.put("DBName", matcher.group(3));
        return properties;
    }

    @Override
    public boolean startDB(String url, String purpose, Properties startupProps) throws IOException {
        Properties urlParts = splitConnectionURL(url);
        return dbInitializer.startDBServer((Integer) urlParts.get("Port"), urlParts.getProperty("Server"), dbProps.getProperty("username"));
    }

    @Override
    public void shutDownDB(String url, String userName, String password) throws IOException {
        Properties urlParts = splitConnectionURL(url);
        dbInitializer.stopDBServer((Integer) urlParts.get("Port"), urlParts.getProperty("Server"), userName, password);
    }

    @Override
    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    @Override
    public void validateVersion(Connection connection) throws SQLException {
        int majorVersion = connection.getMetaData().getDatabaseMajorVersion();
        if (majorVersion < MINIMUM_MAJOR_VERSION) {
            throw new SQLException("PostgreSQL " + majorVersion + " is not supported; " + MINIMUM_MAJOR_VERSION + " or later is needed");
        }
    }

    /**
     * Connects to template1 of the same server and creates the database of the URL, owned by the
     * connecting user, unless it exists.
     */
    @Override
    public void createDB(String url, String userName, String password) throws SQLException {
        Matcher matcher = URL_PATTERN.matcher(url);
        if (!matcher.matches()) {
            throw new SQLException("Invalid PostgreSQL JDBC URL: " + url);
        }
        String dbName = matcher.group(3);
        String templateUrl = url.substring(0, matcher.start(3)) + "template1" + (matcher.group(4) == null ? "" : matcher.group(4));
        try (Connection connection = DriverManager.getConnection(templateUrl, userName, password)) {
            try (PreparedStatement exists = connection.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
                exists.setString(1, dbName);
                try (ResultSet rs = exists.executeQuery()) {
                    if (rs.next()) {
                        return;
                    }
                }
            }
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE DATABASE \"" + dbName.replace("\"", "\"\"") + "\"");
            }
        }
    }

    /**
     * A new database needs nothing more here: the extensions are created in template1 beforehand
     * and so come with it.
     */
    @Override
    public void prepareDatabase(Connection connection) {
    }

    @Override
    public void dropTable(Statement statement, String tableName, boolean cascade, List<?> dependentTables) throws SQLException {
        statement.execute("DROP TABLE IF EXISTS " + sqlGenerator.getDBSpecificTableName(tableName) + (cascade ? " CASCADE" : ""));
    }
}
