// Stand-in for the persistence framework's initializer: the factories the migration uses, the
// settings of conf/persistence-configurations.xml under the server home, and the start of the
// persistence layer for a tool run outside the server.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.persistence.internal.AppResources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Logger;

public class PersistenceInitializer {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());

    private static ConfigurationParser configurationParser;

    /**
     * The value of the named setting in conf/persistence-configurations.xml, or null when it or
     * the file is missing.
     */
    public static synchronized String getConfigurationValue(String name) {
        File confFile = Paths.get(AppResources.SERVER_HOME, "conf", "persistence-configurations.xml").toFile();
        if (!confFile.exists()) {
            return null;
        }
        if (configurationParser == null) {
            try {
                configurationParser = new ConfigurationParser(confFile.getPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return configurationParser.getConfigurationValue(name);
    }

    /**
     * Connects to the application database configured under the server home; the configuration
     * directory given is that one.
     */
    public static void initializeDB(String confDir) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            LOGGER.info("Connected to the database configured in " + confDir);
        }
    }

    /**
     * The framework's modules are not part of this stand-in; the database is all a tool needs.
     */
    public static void initializeMickey(boolean startModules) {
        LOGGER.info("Persistence initialized");
    }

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
