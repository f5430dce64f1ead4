package com.zoho.postgres.deferred.migration;

import com.zoho.postgres.migrate.DeferredTable;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * Context container for migration operations.
 * <p>
 * This immutable-ish context holds all the information needed to migrate a single table
 * from source to destination, including the table metadata, database connections, and
 * migration configuration.
 * </p>
 *
 */
@Builder
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class MigrationContext {
    /**
     * The deferred table to be migrated.
     */
    DeferredTable deferredTable;

    /**
     * Source database connection pool.
     */
    DataSource srcDataSource;

    /**
     * Destination database connection pool.
     */
    DataSource destDataSource;

    /**
     * Migration configuration including retry settings and callback.
     */
    DeferredMigrationConfig config;
}
