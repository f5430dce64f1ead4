// Stand-in for the persistence framework's default data source plug-in: a data source of the
// PostgreSQL JDBC driver, built from the "url", "username" and "password" properties. It opens a
// new connection per request and holds no pool, so nothing is left to release on destroy.
package com.adventnet.ds;

import org.postgresql.ds.PGSimpleDataSource;

import java.util.Properties;

import javax.sql.DataSource;

public class DefaultDataSourcePlugIn implements DataSourcePlugIn {

    private final PGSimpleDataSource dataSource = new PGSimpleDataSource();

    public DefaultDataSourcePlugIn(Properties dbProps) {
        dataSource.setURL(dbProps.getProperty("url"));
        dataSource.setUser(dbProps.getProperty("username"));
        dataSource.setPassword(dbProps.getProperty("password"));
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void destroy(boolean force) {
    }
}
