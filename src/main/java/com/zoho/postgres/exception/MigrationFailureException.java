package com.zoho.postgres.exception;

/**
 * Raised when a migration step fails; in a major upgrade it lets the next fallback handler try.
 */
public class MigrationFailureException extends Exception {

    /**
     * For failures found by a check rather than raised by another exception.
     */
    public MigrationFailureException(String message) {
        super(message);
    }

    public MigrationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
