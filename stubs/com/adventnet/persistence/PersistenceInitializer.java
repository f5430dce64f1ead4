// Stand-in for the persistence framework's initializer; only the factories the migration uses.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.DataSourcePlugIn;

import java.util.Properties;

public class PersistenceInitializer {

    /**
     * A new, not yet initialized adapter for the database of the properties' URL; PostgreSQL is the
     * only one this stand-in knows.
     */
    public static DBAdapter createDBAdapter(Properties dbProps) {
        String url = dbProps.getProperty("url");
        if (url == null || !url.startsWith("jdbc:postgresql:")) {
            throw new IllegalArgumentException("No database adapter for URL " + url);
        }
        return new PostgresDBAdapter();
    }

    /**
     * Instantiates the named plug-in class through its constructor taking the database properties.
     */
    public static DataSourcePlugIn createDataSourcePlugIn(String className, Properties dbProps) throws Exception {
        return (DataSourcePlugIn) Thread.currentThread().getContextClassLoader().loadClass(className)
                .getConstructor(Properties.class).newInstance(dbProps);
    }
}
