package com.zoho.postgres.notification;

import com.zoho.postgres.migrate.MigrationStatus;

/**
 * Receives progress messages of a migration run, for example to show them to a user. The message
 * is a java.text.MessageFormat pattern, with args filling its {0}, {1}, ... placeholders.
 */
@FunctionalInterface
public interface MigrationNotifier {
    /**
     * A literal apostrophe in pattern must be doubled, because MessageFormat treats single quotes
     * as quoting.
     */
    void notify(MigrationStatus status, MessageType messageType, String pattern, Object... args);
}
