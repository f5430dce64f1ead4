package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Names the schemas whose tables are migrated, read through a connection to the old database. The
 * returned set must be mutable, since "public" is always added to it.
 */
@FunctionalInterface
public interface SchemaProvider {
    /**
     * An unmodifiable set such as Set.of would throw when "public" is added.
     */
    Set<String> getSchemasToMigrate(Connection connection) throws SQLException;
}
