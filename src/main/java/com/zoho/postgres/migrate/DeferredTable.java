/*
 * Immutable record of a table name, that name in database case, and an integer priority, all fixed
 * by the constructor.
 */
package com.zoho.postgres.migrate;

import lombok.Getter;

public class DeferredTable {

    @Getter
    private final String tableName;
    @Getter
    private final String tableNameInDBCase;
    @Getter
    private final Integer priority;

    public DeferredTable(String tableName, String tableNameInDBCase, Integer priority) {
        this.tableName = tableName;
        this.tableNameInDBCase = tableNameInDBCase;
        this.priority = priority;
    }
}
