// Stand-in for the persistence framework's PostgreSQL server initializer: starts and stops the
// server of db.home through its bin/pg_ctl, and tells whether a server answers on a port.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DefaultPostgresDBInitializer implements DBInitializer {

    private static final Logger LOGGER = Logger.getLogger(DefaultPostgresDBInitializer.class.getName());
    private static final int WAIT_SECONDS = 60;
    private static final int CONNECT_TIMEOUT_MILLIS = 1000;

    private Properties dbProps = new Properties();
    private String dbHome;

    /**
     * Takes the server home from "db.home", given either as a String or as a File.
     */
    public void initialize(Properties dbProps) {
        this.dbProps = dbProps;
        Object home = dbProps.get("db.home");
        this.dbHome = home == null ? null : home.toString();
    }

    /**
     * True when a server accepts connections on the host and port.
     */
    public boolean checkServerStatus(String host, int port, String userName) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isServerStarted(int port, String host, String userName) {
        return waitForStatus(host, port, userName, true);
    }

    public boolean isServerStopped(int port, String host, String userName) {
        return waitForStatus(host, port, userName, false);
    }

    private boolean waitForStatus(String host, int port, String userName, boolean running) {
        for (int second = 0; second < WAIT_SECONDS; second++) {
            if (checkServerStatus(host, port, userName) == running) {
                return true;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return checkServerStatus(host, port, userName) == running;
    }

    /**
     * Starts the server on the port and waits until it accepts connections. Its log goes to
     * data/startup.log.
     */
    public boolean startDBServer(int port, String host, String userName) throws IOException {
        String dataDir = getDataDirectory();
        runPgCtl("start", "-w", "-D", dataDir, "-o", "-p " + port, "-l", Paths.get(dataDir, "startup.log").toString());
        return isServerStarted(port, host, userName);
    }

    @Override
    public void stopDBServer(int port, String host, String userName, String password) throws IOException {
        runPgCtl("stop", "-w", "-D", getDataDirectory(), "-m", "fast");
        if (!isServerStopped(port, host, userName)) {
            throw new IOException("PostgreSQL server on port " + port + " did not stop");
        }
    }

    @Override
    public void dump(Process process, Logger logger, List<String> errorMessages, AtomicBoolean errorFlag) throws IOException {
        List<Thread> readers = Arrays.asList(startReader(process.getInputStream(), logger, errorMessages, errorFlag),
                startReader(process.getErrorStream(), logger, errorMessages, errorFlag));
        try {
            process.waitFor();
            // A server started by the tool may hold the streams open, so the readers get a
            // bounded time to finish.
            for (Thread reader : readers) {
                reader.join(10000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while reading process output", e);
        }
    }

    private Thread startReader(InputStream stream, Logger logger, List<String> errorMessages, AtomicBoolean errorFlag) {
        Thread reader = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
                String line;
                while ((line = br.readLine()) != null) {
                    logger.log(Level.INFO, line);
                    String lowerLine = line.toLowerCase(Locale.ENGLISH);
                    if (errorMessages != null && errorFlag != null && errorMessages.stream().anyMatch(msg -> lowerLine.contains(msg.toLowerCase(Locale.ENGLISH)))) {
                        errorFlag.set(true);
                    }
                }
            } catch (IOException e) {
                logger.log(Level.FINE, "Process output closed", e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        return reader;
    }

    @Override
    public String getVersion() throws SQLException {
        try (Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SHOW server_version")) {
            rs.next();
            // For example "15.20 (Debian 15.20-0+deb12u1)" gives "15.20".
            return rs.getString(1).trim().split("\\s+")[0];
        }
    }

    private String getDataDirectory() throws IOException {
        if (dbHome == null) {
            throw new IOException("db.home is not set for the PostgreSQL server");
        }
        return new File(dbHome, "data").getCanonicalPath();
    }

    /**
     * Runs bin/pg_ctl of db.home and fails on a non-zero exit. pg_ctl refuses to run as root, so a
     * root caller runs it through su as the owner of the data directory.
     */
    private void runPgCtl(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(new File(dbHome, "bin" + File.separator + "pg_ctl").getCanonicalPath());
        command.addAll(Arrays.asList(args));
        if ("root".equals(System.getProperty("user.name"))) {
            String owner = Files.getOwner(Paths.get(getDataDirectory())).getName();
            String shellCommand = command.stream().map(arg -> "'" + arg.replace("'", "'\\''") + "'").collect(Collectors.joining(" "));
            command = Arrays.asList("su", owner, "-c", shellCommand);
        }
        LOGGER.log(Level.INFO, "Executing {0}", command);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            String output;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                output = br.lines().collect(Collectors.joining(System.lineSeparator()));
            } catch (UncheckedIOException e) {
                throw e.getCause();
            }
            int exitCode = process.waitFor();
            LOGGER.log(Level.INFO, "pg_ctl {0} exited with {1} :: {2}", new Object[]{args[0], exitCode, output});
            if (exitCode != 0) {
                throw new IOException("pg_ctl " + args[0] + " failed with exit code " + exitCode + ": " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running pg_ctl " + args[0], e);
        } finally {
            process.destroy();
        }
    }
}
