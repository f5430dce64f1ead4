// Stand-in for the persistence framework's data access API; only the table drop.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

public class DataAccess {

    /**
     * Drops the table together with its row in the framework's TableDetails metadata table, when
     * that table exists, in one transaction.
     */
    public static void dropTable(String tableName) throws SQLException {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection()) {
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                boolean hasTableDetails;
                try (ResultSet rs = statement.executeQuery("SELECT to_regclass('tabledetails') IS NOT NULL")) {
                    hasTableDetails = rs.next() && rs.getBoolean(1);
                }
                if (hasTableDetails) {
                    try (PreparedStatement delete = connection.prepareStatement("DELETE FROM TableDetails WHERE TABLE_NAME = ?")) {
                        delete.setString(1, tableName);
                        delete.executeUpdate();
                    }
                }
                relationalAPI.getDBAdapter().dropTable(statement, tableName, false, Collections.emptyList());
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            }
        }
    }
}
