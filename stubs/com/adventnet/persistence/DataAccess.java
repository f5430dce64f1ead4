// Stand-in for the persistence framework's data access API over JDBC to the application
// database: queries become parameterised SQL through the database's SQL generator. Inside a
// transaction (runInNewTransaction) every call uses the transaction's connection; otherwise each
// call runs on its own connection in auto-commit. Rows of a select with joins are read as rows of
// the query's base table.
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataAccess {

    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();

    private static final Map<String, List<String>> PRIMARY_KEYS = new ConcurrentHashMap<>();

    /**
     * Work done in one transaction.
     */
    public interface TransactionalWork {
        void run() throws DataAccessException;
    }

    private interface SQLWork<T> {
        T run(Connection connection, SQLGenerator generator) throws SQLException, QueryConstructionException, DataAccessException;
    }

    /**
     * Runs the work in a new transaction, committed when it ends normally and rolled back when it
     * throws; each statement may take up to timeoutSeconds. A transaction of the caller is set
     * aside meanwhile.
     */
    public static void runInNewTransaction(int timeoutSeconds, TransactionalWork work) throws DataAccessException {
        Connection outer = TRANSACTION.get();
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement timeout = connection.prepareStatement("SELECT set_config('statement_timeout', ?, true)")) {
                timeout.setString(1, timeoutSeconds * 1000L + "ms");
                timeout.execute();
            }
            TRANSACTION.set(connection);
            try {
                work.run();
                connection.commit();
            } catch (DataAccessException | RuntimeException | Error e) {
                connection.rollback();
                throw e;
            } finally {
                TRANSACTION.set(outer);
            }
        } catch (SQLException e) {
            throw new DataAccessException("Transaction failed", e);
        }
    }

    private static <T> T execute(SQLWork<T> work) throws DataAccessException {
        SQLGenerator generator = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
        try {
            Connection transaction = TRANSACTION.get();
            if (transaction != null) {
                return work.run(transaction, generator);
            }
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                return work.run(connection, generator);
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /**
     * Every column of the table's rows where the criteria holds (all rows for null).
     */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(new Column(tableName, "*"));
        selectQuery.setCriteria(criteria);
        return get(selectQuery);
    }

    public static DataObject get(SelectQuery selectQuery) throws DataAccessException {
        return execute((connection, generator) -> {
            List<Object> params = new ArrayList<>();
            String sql = generator.getSQLForSelect(selectQuery, params);
            WritableDataObject dataObject = new WritableDataObject();
            try (PreparedStatement statement = RelationalAPI.getInstance().prepareStatement(connection, sql, params);
                 ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    columns.add(metaData.getColumnLabel(i));
                }
                while (resultSet.next()) {
                    List<Object> values = new ArrayList<>();
                    for (int i = 1; i <= columns.size(); i++) {
                        values.add(resultSet.getObject(i));
                    }
                    dataObject.addReadRow(Row.read(selectQuery.getTable().getTableName(), columns, values));
                }
            }
            return dataObject;
        });
    }

    /**
     * Inserts the rows added to the data object.
     */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    /**
     * Inserts the query's rows; a row whose primary key is present is skipped or updates it, as
     * the query's condition says.
     */
    public static void add(InsertQueryImpl insertQuery) throws DataAccessException {
        execute((connection, generator) -> {
            for (Row row : insertQuery.getRows()) {
                insert(connection, generator, row, insertQuery.getCondition());
            }
            return null;
        });
    }

    /**
     * Inserts the rows added to the data object and updates, by primary key, the rows changed.
     */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    private static DataObject write(DataObject dataObject) throws DataAccessException {
        WritableDataObject writable = (WritableDataObject) dataObject;
        execute((connection, generator) -> {
            for (Row row : writable.getAddedRows()) {
                insert(connection, generator, row, null);
            }
            for (Row row : writable.getUpdatedRows()) {
                updateRow(connection, row);
            }
            return null;
        });
        writable.clearChanges();
        return dataObject;
    }

    /**
     * Returns the number of rows updated.
     */
    public static int update(UpdateQuery updateQuery) throws DataAccessException {
        return execute((connection, generator) -> {
            List<Object> params = new ArrayList<>();
            String sql = generator.getSQLForUpdate(updateQuery, params);
            try (PreparedStatement statement = RelationalAPI.getInstance().prepareStatement(connection, sql, params)) {
                return statement.executeUpdate();
            }
        });
    }

    /**
     * Deletes the rows of the criteria's table where it holds.
     */
    public static int delete(Criteria criteria) throws DataAccessException {
        return delete(criteria.getColumn().getTableAlias(), criteria);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        deleteQuery.setCriteria(criteria);
        return delete(deleteQuery);
    }

    public static int delete(DeleteQuery deleteQuery) throws DataAccessException {
        return execute((connection, generator) -> {
            List<Object> params = new ArrayList<>();
            String sql = generator.getSQLForDelete(deleteQuery, params);
            try (PreparedStatement statement = RelationalAPI.getInstance().prepareStatement(connection, sql, params)) {
                return statement.executeUpdate();
            }
        });
    }

    private static void insert(Connection connection, SQLGenerator generator, Row row, InsertQueryImpl.Condition condition) throws SQLException, QueryConstructionException {
        List<Object> params = new ArrayList<>();
        String sql = generator.getSQLForInsert(row, condition, getPrimaryKey(connection, row.getTableName()), params);
        try (PreparedStatement statement = RelationalAPI.getInstance().prepareStatement(connection, sql, params)) {
            statement.executeUpdate();
        }
    }

    /**
     * Sets every column of the row, where the primary key has the values it was read with.
     */
    private static void updateRow(Connection connection, Row row) throws SQLException, DataAccessException {
        List<String> primaryKey = getPrimaryKey(connection, row.getTableName());
        if (primaryKey.isEmpty() || row.getOriginalValues().isEmpty()) {
            throw new DataAccessException("Row of " + row.getTableName() + " cannot be updated without a primary key read from the database", null);
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(row.getTableName()).append(" SET ");
        List<Object> params = new ArrayList<>();
        List<String> assignments = new ArrayList<>();
        for (String column : row.getColumns()) {
            assignments.add(column + " = ?");
            params.add(row.get(column));
        }
        sql.append(String.join(", ", assignments)).append(" WHERE ");
        List<String> keyConditions = new ArrayList<>();
        for (String column : primaryKey) {
            keyConditions.add(column + " = ?");
            params.add(row.getOriginalValues().get(column.toUpperCase(Locale.ENGLISH)));
        }
        sql.append(String.join(" AND ", keyConditions));
        try (PreparedStatement statement = RelationalAPI.getInstance().prepareStatement(connection, sql.toString(), params)) {
            statement.executeUpdate();
        }
    }

    private static List<String> getPrimaryKey(Connection connection, String tableName) throws SQLException {
        List<String> primaryKey = PRIMARY_KEYS.get(tableName.toLowerCase(Locale.ENGLISH));
        if (primaryKey == null) {
            List<String> columns = new ArrayList<>();
            try (ResultSet keys = connection.getMetaData().getPrimaryKeys(null, null, tableName.toLowerCase(Locale.ENGLISH))) {
                while (keys.next()) {
                    columns.add(keys.getString("COLUMN_NAME"));
                }
            }
            primaryKey = Collections.unmodifiableList(columns);
            PRIMARY_KEYS.put(tableName.toLowerCase(Locale.ENGLISH), primaryKey);
        }
        return primaryKey;
    }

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
