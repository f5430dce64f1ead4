// Stand-in for the persistence framework's relational API: the database adapter and connections
// of the application database. It is set up on first use from conf/database_params.conf under the
// server home.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

public class RelationalAPI {

    private static RelationalAPI instance;

    private final DBAdapter dbAdapter;
    private final DataSource dataSource;

    private RelationalAPI(Properties dbProps) {
        this.dbAdapter = PersistenceInitializer.createDBAdapter(dbProps);
        dbProps.putAll(dbAdapter.splitConnectionURL(dbProps.getProperty("url")));
        if (dbProps.getProperty("password") != null) {
            dbProps.setProperty("password", PersistenceUtil.getDBPasswordProvider().getPassword(dbProps.getProperty("password")));
        }
        this.dbAdapter.initialize(dbProps);
        this.dataSource = new DefaultDataSourcePlugIn(dbProps).getDataSource();
    }

    public static synchronized RelationalAPI getInstance() {
        if (instance == null) {
            Properties dbProps = new Properties();
            try (InputStream in = Files.newInputStream(PersistenceUtil.getDBConfFile())) {
                dbProps.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + PersistenceUtil.getDBConfFile(), e);
            }
            instance = new RelationalAPI(dbProps);
        }
        return instance;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Prepares the query's UPDATE on the connection. The caller binds the update columns, in the
     * order they were set, to parameters 1..n; the criteria value is bound here as the last one.
     */
    public PreparedStatement createUpdateStatement(UpdateQuery updateQuery, Connection connection) throws SQLException, QueryConstructionException {
        PreparedStatement statement = connection.prepareStatement(dbAdapter.getSQLGenerator().getSQLForUpdate(updateQuery));
        if (updateQuery.getCriteria() != null) {
            statement.setObject(updateQuery.getUpdateColumns().size() + 1, updateQuery.getCriteria().getValue());
        }
        return statement;
    }

    /**
     * Runs the query with the values bound to its "?" parameters; closing the result closes the
     * statement, not the connection.
     */
    public DataSet executeQuery(Connection connection, String sql, Object[] values) throws SQLException {
        PreparedStatement statement = prepareStatement(connection, sql, Arrays.asList(values));
        try {
            return new DataSet(statement, statement.executeQuery());
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    /**
     * Prepares the statement with the values bound in order. Values go as text of unspecified
     * type, which the server converts to the type the statement needs; an enum goes by name.
     */
    public PreparedStatement prepareStatement(Connection connection, String sql, List<?> values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                if (value == null) {
                    statement.setNull(i + 1, Types.OTHER);
                } else {
                    statement.setObject(i + 1, value instanceof Enum ? ((Enum<?>) value).name() : value.toString(), Types.OTHER);
                }
            }
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
        return statement;
    }
}
