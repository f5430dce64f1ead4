/*
 * Keys written to HADRNodeProperties that track each node's migration state.
 */
package com.zoho.mickey.ha.dr.migration;

public enum MigrationAttributes {
    IS_MIGRATION_NEEDED, MIGRATION_PROPERTIES, MIGRATION_INITIATOR, IS_MIGRATION_FAILED
}
