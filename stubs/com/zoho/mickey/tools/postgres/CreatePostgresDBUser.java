// Stand-in for the framework tool that creates the application's PostgreSQL user.
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.mickey.tools.CreateDBUser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CreatePostgresDBUser implements CreateDBUser {

    /**
     * Creates the role, or resets its password when it exists, with LOGIN and CREATEDB. The
     * superuser itself is left unchanged. The statement is built by the server's format() from
     * bound values, so names and passwords are quoted by PostgreSQL.
     */
    @Override
    public void createUser(DBAdapter dbAdapter, String url, String superUser, String superUserPassword, String userName, String password, String userType) throws SQLException {
        if (userName.equals(superUser)) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(url, superUser, superUserPassword)) {
            boolean exists;
            try (PreparedStatement check = connection.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?")) {
                check.setString(1, userName);
                try (ResultSet rs = check.executeQuery()) {
                    exists = rs.next();
                }
            }
            String statementSQL;
            try (PreparedStatement format = connection.prepareStatement(exists
                    ? "SELECT format('ALTER ROLE %I WITH LOGIN CREATEDB PASSWORD %L', ?, ?)"
                    : "SELECT format('CREATE ROLE %I WITH LOGIN CREATEDB PASSWORD %L', ?, ?)")) {
                format.setString(1, userName);
                format.setString(2, password);
                try (ResultSet rs = format.executeQuery()) {
                    rs.next();
                    statementSQL = rs.getString(1);
                }
            }
            try (Statement statement = connection.createStatement()) {
                statement.execute(statementSQL);
            }
        }
    }
}
