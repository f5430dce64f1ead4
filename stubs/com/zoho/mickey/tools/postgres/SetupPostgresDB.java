// Stand-in for the framework tool that sets up a PostgreSQL server for the application.
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class SetupPostgresDB {

    /**
     * Creates the extensions the application needs (citext) in the database of the URL, so that
     * databases later created from it have them too.
     */
    public void createExtensions(DBAdapter dbAdapter, String url, String userName, String password) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, userName, password);
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE EXTENSION IF NOT EXISTS citext");
        }
    }
}
