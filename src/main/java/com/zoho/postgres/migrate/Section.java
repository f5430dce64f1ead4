package com.zoho.postgres.migrate;

/**
 * Parts of a pg_dump run. The constant name doubles as the dump file name (for example
 * PRE_DATA.sql) and, lower-cased with '-' for '_', as the value of pg_dump's --section option.
 * ALL means a whole dump with no --section option.
 */
public enum Section {
    ALL,
    /**
     * PRE_DATA is written to PRE_DATA.sql and passed to --section as pre-data.
     */
    PRE_DATA,
    DATA,
    POST_DATA
}
