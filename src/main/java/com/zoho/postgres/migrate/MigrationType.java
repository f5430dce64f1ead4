package com.zoho.postgres.migrate;

/**
 * Direction of a migration run.
 */
public enum MigrationType {
    /**
     * One constant for each of the PGMigrate entry points, upgrade and downgrade.
     */
    UPGRADE,
    DOWNGRADE
}
