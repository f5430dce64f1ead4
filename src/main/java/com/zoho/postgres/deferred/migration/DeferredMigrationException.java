/*
 * Checked exception for deferred migration failures, thrown when a run is already active or the
 * configuration fails validation.
 */
package com.zoho.postgres.deferred.migration;

/**
 * Exception thrown when deferred migration operations fail.
 */
public class DeferredMigrationException extends Exception {

    public DeferredMigrationException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, such as the IllegalArgumentException from validate(), in the
     * stack trace.
     */
    public DeferredMigrationException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
