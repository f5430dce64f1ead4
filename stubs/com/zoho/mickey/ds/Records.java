// Stand-in for the framework's fluent query runner: Records.sql(sql) or Records.query(selectQuery),
// then optionally .connection(connection), then .collect(collector) or .stream() runs the query and
// gives its rows as Records. A select query becomes parameterised SQL through the application
// database's SQL generator. Without a connection one of the application database is used and
// closed again.
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Stream;

public class Records {

    private final String sql;
    private final SelectQuery selectQuery;
    private Connection connection;

    private Records(String sql, SelectQuery selectQuery) {
        this.sql = sql;
        this.selectQuery = selectQuery;
    }

    public static Records sql(String sql) {
        return new Records(sql, null);
    }

    public static Records query(SelectQuery selectQuery) {
        return new Records(null, selectQuery);
    }

    public Records connection(Connection connection) {
        this.connection = connection;
        return this;
    }

    /**
     * Runs the query and collects every row. A given connection stays open.
     */
    public <R> R collect(Collector<? super Record, ?, R> collector) throws SQLException {
        return read().stream().collect(collector);
    }

    /**
     * Runs the query and streams its rows, all read before the stream is returned. A database
     * error is thrown as an IllegalStateException.
     */
    public Stream<Record> stream() {
        try {
            return read().stream();
        } catch (SQLException e) {
            throw new IllegalStateException("Query failed: " + e.getMessage(), e);
        }
    }

    private List<Record> read() throws SQLException {
        if (connection != null) {
            return read(connection);
        }
        try (Connection own = RelationalAPI.getInstance().getConnection()) {
            return read(own);
        }
    }

    private List<Record> read(Connection on) throws SQLException {
        List<Object> params = new ArrayList<>();
        String query = sql;
        if (query == null) {
            try {
                query = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForSelect(selectQuery, params);
            } catch (QueryConstructionException e) {
                throw new SQLException(e.getMessage(), e);
            }
        }
        List<Record> rows = new ArrayList<>();
        try (PreparedStatement statement = RelationalAPI.getInstance().prepareStatement(on, query, params);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                rows.add(new Record(resultSet));
            }
        }
        return rows;
    }
}
