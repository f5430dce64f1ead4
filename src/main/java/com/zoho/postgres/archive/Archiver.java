package com.zoho.postgres.archive;

import java.io.IOException;

/**
 * Extracts a PostgreSQL build archive; the archive holds a top-level pgsql directory.
 */
public interface Archiver {
    /**
     * Both arguments are file system path strings; failures surface as IOException.
     */
    void unzip(String archive, String destination) throws IOException;
}
