// Stand-in for the framework's fluent query runner: Records.sql(sql) or Records.query(selectQuery),
// then .connection(connection).collect(collector) runs the query on that connection and collects
// its rows as Records.
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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

    /**
     * The query is turned into SQL by the application database's SQL generator.
     */
    public static Records query(SelectQuery selectQuery) {
        return new Records(null, selectQuery);
    }

    public Records connection(Connection connection) {
        this.connection = connection;
        return this;
    }

    /**
     * Runs the query and collects every row. The connection stays open.
     */
    public <R> R collect(Collector<? super Record, ?, R> collector) throws SQLException {
        Stream.Builder<Record> rows = Stream.builder();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(getSQL())) {
            while (resultSet.next()) {
                rows.add(new Record(resultSet));
            }
        }
        return rows.build().collect(collector);
    }

    private String getSQL() throws SQLException {
        if (sql != null) {
            return sql;
        }
        try {
            return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForSelect(selectQuery);
        } catch (QueryConstructionException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
