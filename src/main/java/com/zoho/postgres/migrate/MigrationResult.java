package com.zoho.postgres.migrate;

/**
 * Outcome of an upgrade or downgrade run.
 */
public enum MigrationResult {
    /**
     * SUCCESS is also returned when a handler leaves the database untouched.
     */
    SUCCESS,
    FAILURE
}
