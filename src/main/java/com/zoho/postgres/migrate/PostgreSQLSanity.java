package com.zoho.postgres.migrate;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

/**
 * Verifies a migrated database against the old one. testSanity gets the connection properties of
 * the old and the new database and returns false when they differ.
 */
public interface PostgreSQLSanity {

    boolean testSanity(Properties oldDBProps, Properties newDBProps) throws Exception;

    /**
     * Lists the tables to check, read from the database at url with the given credentials.
     */
    List<String> getTableNamesForSanity(String url, String username, String password) throws SQLException;
}
