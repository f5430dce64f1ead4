package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;

import javax.sql.DataSource;

/**
 * Hook run against the old or the new database during a major upgrade: preHandle once the server
 * is started and postHandle after the data has been migrated. Both do nothing by default, so a
 * handler overrides only the step it needs.
 */
public interface DBHandler {

    /**
     * Called with the started server's adapter and data source; the default leaves the database
     * untouched.
     */
    default void preHandle(DBAdapter dbAdapter, DataSource dataSource) {
    }

    default void postHandle(DBAdapter dbAdapter, DataSource dataSource) {
    }
}
