// Stand-in for the persistence framework's result of a query run through RelationalAPI: the
// rows of a JDBC result set, read with 1-based column indexes. Closing it closes the statement.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {

    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(int columnIndex) throws SQLException {
        return resultSet.getObject(columnIndex);
    }

    /**
     * SQL NULL gives null.
     */
    public Boolean getAsBoolean(int columnIndex) throws SQLException {
        boolean value = resultSet.getBoolean(columnIndex);
        return resultSet.wasNull() ? null : value;
    }

    /**
     * SQL NULL gives null.
     */
    public Long getAsLong(int columnIndex) throws SQLException {
        long value = resultSet.getLong(columnIndex);
        return resultSet.wasNull() ? null : value;
    }

    @Override
    public void close() throws SQLException {
        statement.close();
    }
}
