package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.util.List;

/**
 * Names the tables whose data is not copied in a major upgrade; their schema is still migrated.
 * The connection points at the old database.
 */
public interface SkipTableHandler {
    List<String> getTablesToSkipData(Connection connection) throws Exception;
}
