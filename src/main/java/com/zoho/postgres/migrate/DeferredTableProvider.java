package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.util.Map;

/**
 * Supplies the deferred tables, read through the given connection, keyed by table name with their
 * priority.
 */
public interface DeferredTableProvider {
    // Return a map of deferred tables to their priorities
    Map<String, Integer> getDeferredTablesWithPriorities(Connection connection) throws Exception;
}
