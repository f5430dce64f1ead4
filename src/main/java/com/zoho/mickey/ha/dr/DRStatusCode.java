/*
 * Outcome codes reported through DRStatus for takeover and migration results.
 */
package com.zoho.mickey.ha.dr;

public enum DRStatusCode {

    DR_TAKEOVER_SUCCESS,
    DR_MIGRATION_FAILED,
    DR_MIGRATION_SUCCESS,
    MIGRATION_SUCCESSFULLY_COMPLETED_FOR_ALL_SERVER,
    MIGRATION_FAILED_FOR_ONE_OF_SERVER,
    MIGRATION_FAILED_FOR_BOTH_THE_SERVER;

}
