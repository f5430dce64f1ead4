package com.zoho.postgres.migrate;

/**
 * Running state of the database server before and after a migration; UNKNOWN until probed.
 */
public enum DBStatus {
    /**
     * Means not yet probed; it should not be read as either running or stopped.
     */
    UNKNOWN,
    RUNNING,
    STOPPED
}
