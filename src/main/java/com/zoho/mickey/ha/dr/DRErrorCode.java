/*
 * Error codes carried by DRException, letting callers tell DR failures apart without parsing
 * messages.
 */
package com.zoho.mickey.ha.dr;

public enum DRErrorCode {
    PEER_SERVER_NOT_FOUND,
    FAILED_TO_PING_PEER_SERVER,
    FAILED_TO_INSERT_NODE_DETAILS,
    FAILED_TO_INSERT_DC_NODE_DETAILS,
    FAILED_TO_CONNECT_TO_SERVER,
    FAILED_TO_UPDATE_NODE_DETAILS,
    DR_MIGRATION_IN_PROGRESS,
    DR_MIGRATION_FAILED,
    DR_MIGRATION_PENDING,
    MISCELLANEOUS_ERROR;
}
