// Stand-in for the persistence framework's database server initializer of a DBAdapter.
package com.adventnet.db.adapter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public interface DBInitializer {

    void stopDBServer(int port, String host, String userName, String password) throws IOException;

    /**
     * Logs the output of a server tool's process until the process ends; a line that contains one
     * of errorMessages (ignoring case) sets errorFlag.
     */
    void dump(Process process, Logger logger, List<String> errorMessages, AtomicBoolean errorFlag) throws IOException;

    /**
     * Logs the output of a process until it ends, to the given logger.
     */
    default void dump(Process process, Logger logger) throws IOException {
        dump(process, logger, null, null);
    }

    /**
     * Logs the output of a process until it ends, to this initializer's logger.
     */
    default void dump(Process process) throws IOException {
        dump(process, Logger.getLogger(getClass().getName()));
    }

    /**
     * Version of the running server, such as "15.20".
     */
    String getVersion() throws SQLException;
}
