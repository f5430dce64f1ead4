package com.zoho.postgres.deferred.migration;

import com.zoho.cp.ExceptionSorter;

import java.sql.SQLException;

/**
 * ExceptionSorter for deferred migration connections that never treats an SQLException as fatal.
 */
public class DeferredMigrationExceptionSorter implements ExceptionSorter {
    /**
     * Returning false keeps the pool from discarding a connection on a failed statement, so
     * retries can reuse it.
     */
    @Override
    public boolean isExceptionFatal(SQLException e) {
        return false;
    }

    /**
     * Left empty on purpose: no exception is ever marked fatal.
     */
    @Override
    public void checkAndSetFatality(SQLException e) {

    }
}
