/*
 * Migration states of a deferred table, each stored as an integer code from -1 to 3, which
 * fromCode maps back to a constant. isPending covers PENDING, IN_PROGRESS and FAILED, and
 * isTerminal covers COMPLETED and PERMANENTLY_FAILED, so each constant falls in exactly one group.
 */
package com.zoho.postgres.deferred.migration.internal.status;

import lombok.Getter;

/**
 * Tracks the migration state of deferred tables.
 */
@Getter
public enum DeferredMigrationStatus {
    PENDING(-1),
    COMPLETED(0),
    IN_PROGRESS(1),
    FAILED(2),
    PERMANENTLY_FAILED(3);

    private final int code;

    DeferredMigrationStatus(int code) {
        this.code = code;
    }

    public boolean isPending() {
        return this == PENDING || this == IN_PROGRESS || this == FAILED;
    }

    public boolean isTerminal() {
        return this == COMPLETED || this == PERMANENTLY_FAILED;
    }

    public boolean isCompleted() {
        return this == COMPLETED;
    }

    public static DeferredMigrationStatus fromCode(int code) {
        for (DeferredMigrationStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        // A code outside -1..3, such as 4, throws instead of returning null.
        throw new IllegalArgumentException("Unknown DeferredMigrationStatus code: " + code);
    }
}
