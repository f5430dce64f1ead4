package com.zoho.postgres.notification;

/**
 * Kind of a progress message sent to a MigrationNotifier.
 */
public enum MessageType {
    INFO,
    /**
     * ERROR marks a failure report; INFO covers ordinary progress.
     */
    ERROR
}
