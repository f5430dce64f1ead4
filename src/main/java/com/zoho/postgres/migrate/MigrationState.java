package com.zoho.postgres.migrate;

/**
 * Stages a migration run passes through, in order; MigrationStatus holds the current one.
 */
public enum MigrationState {
    /**
     * Keep the constants in stage order, as the type comment states.
     */
    INITIALIZED,
    PREPARING,
    PRE_MIGRATING,
    MIGRATING,
    VERIFYING,
    POST_MIGRATING,
    COMPLETED
}
