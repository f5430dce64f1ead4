package com.zoho.postgres.exception;

/**
 * Raised when a migration setting cannot be applied, for example a pluggable class that cannot be
 * loaded.
 */
public class ConfigurationException extends Exception {

    /**
     * Always carries the cause, so the underlying failure stays in the stack trace.
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
