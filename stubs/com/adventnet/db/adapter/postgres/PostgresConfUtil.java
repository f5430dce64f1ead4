// Stand-in for the persistence framework's PostgreSQL configuration helpers.
package com.adventnet.db.adapter.postgres;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PostgresConfUtil {

    /**
     * The database system identifier of the cluster under dbHome/data, as pg_controldata shows it:
     * the unsigned 64-bit number that starts global/pg_control, in the machine's byte order.
     */
    public static String getSystemIdentifier(File dbHome) throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(dbHome.getPath(), "data", "global", "pg_control"))) {
            byte[] bytes = in.readNBytes(Long.BYTES);
            if (bytes.length < Long.BYTES) {
                throw new IOException("pg_control is too short in " + dbHome);
            }
            return Long.toUnsignedString(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getLong());
        }
    }

    /**
     * Fields of a pg_hba.conf record, in the order of the file's columns.
     */
    public enum HBAFields {
        TYPE,
        DATABASE,
        USER,
        ADDRESS,
        AUTH_MODE
    }
}
