/*
 * Immutable record of one deferred table and the outcome of its migration, built with Lombok's
 * builder. The three static factories each fix the status, so callers only pass the table.
 */
package com.zoho.postgres.deferred.migration;

import com.zoho.postgres.migrate.DeferredTable;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
class TableMigrationResult {
    DeferredTable deferredTable;
    Status status;
    
    static TableMigrationResult succeeded(DeferredTable deferredTable) {
        return TableMigrationResult.builder().deferredTable(deferredTable).status(Status.SUCCEEDED).build();
    }

    static TableMigrationResult failed(DeferredTable deferredTable) {
        return TableMigrationResult.builder().deferredTable(deferredTable).status(Status.FAILED).build();
    }

    static TableMigrationResult interrupted(DeferredTable deferredTable) {
        return TableMigrationResult.builder().deferredTable(deferredTable).status(Status.INTERRUPTED).build();
    }
    
    /**
     * Three outcomes. INTERRUPTED is kept separate from FAILED, so a stopped run is not recorded
     * as a failure.
     */
    enum Status {
        SUCCEEDED,
        FAILED,
        INTERRUPTED
    }
}
