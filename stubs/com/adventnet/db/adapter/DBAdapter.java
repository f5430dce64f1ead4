// Stand-in for the persistence framework's database adapter: connection URL parsing, server start
// and stop, database creation and the SQL generator of one database type.
package com.adventnet.db.adapter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

public interface DBAdapter {

    /**
     * Keeps the database properties (url, username, password, db.home, ...) and sets up the
     * initializer with them.
     */
    void initialize(Properties dbProps);

    Properties getDBProps();

    DBInitializer getDBInitializer();

    /**
     * The database type in lower case, such as "postgres".
     */
    String getDBType();

    /**
     * True when the product runs this database server from its own installation (db.home).
     */
    boolean isBundledDB();

    /**
     * Splits a JDBC URL into "Server" (String), "Port" (Integer) and "DBName" (String).
     */
    Properties splitConnectionURL(String url);

    /**
     * Starts the server of db.home on the port of the URL; true once it accepts connections. The
     * purpose and startup properties are not needed by this stand-in.
     */
    boolean startDB(String url, String purpose, Properties startupProps) throws IOException;

    void shutDownDB(String url, String userName, String password) throws IOException;

    SQLGenerator getSQLGenerator();

    /**
     * Throws when the connected server is not a supported version.
     */
    void validateVersion(Connection connection) throws SQLException;

    /**
     * Creates the database named in the URL unless it exists, connecting as the given user.
     */
    void createDB(String url, String userName, String password) throws SQLException;

    /**
     * Readies a freshly created database for the application.
     */
    void prepareDatabase(Connection connection) throws SQLException;

    void dropTable(Statement statement, String tableName, boolean cascade, List<?> dependentTables) throws SQLException;
}
