package com.zoho.postgres.deferred.migration.internal.utils;

import com.adventnet.mfw.Starter;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.postgres.process.ProcessExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PgOpsUtil
{
    private static final Logger LOGGER = Logger.getLogger(PgOpsUtil.class.getName());

    // Server startup/shutdown retry configuration
    private static final int DEFAULT_MAX_RETRIES = 120;  // Max attempts to wait for server startup/shutdown
    private static final int DEFAULT_RETRY_DELAY_MS = 1000; // Milliseconds to wait between retry attempts
    private static final int PROGRESS_LOG_INTERVAL = 10; // Log progress every N attempts

    /**
     * Start the PostgreSQL database server.
     *
     * @param dbHome PostgreSQL home directory containing bin directory with pg_ctl and pg_isready binaries
     * @param host PostgreSQL server host
     * @param port PostgreSQL server port
     * @param username Database user for connection readiness verification
     * @throws IOException if database fails to start or pg_isready binary is not found
     */
    public static void startDB(String dbHome, String host, int port, String username) throws IOException
    {
        // Verify that pg_isready binary exists before starting the database
        // pg_isready is required to verify that the server is fully ready to accept connections
        String pgIsReadyPath = String.join(File.separator, dbHome, "bin",
                OSCheckUtil.isWindows() ? "pg_isready.exe" : "pg_isready");
        File pgIsReady = new File(pgIsReadyPath);

        // Without pg_isready, the readiness poll after starting could never succeed. Checking
        // first avoids starting a server that then cannot be verified.
        if (!pgIsReady.exists())
        {
            String errorMsg = String.format(
                    "Cannot start database: pg_isready binary not found at %s . " +
                    "Connection readiness cannot be verified.",
                    pgIsReadyPath);
            throw new IOException(errorMsg);
        }

        try
        {
            startDatabase(dbHome, port);
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE, "Failed to start database", e);
            throw e;
        }

        // Now that we've verified pg_isready exists, we can reliably check server readiness
        if (!isServerStarted(dbHome, host, port, username))
        {
            throw new IOException("PostgreSQL server failed to start at " + dbHome);
        }
    }

    /**
     * Start PostgreSQL database server using pg_ctl command utility.
     */
    private static void startDatabase(String dbHome, int port) throws IOException
    {
        LOGGER.log(Level.INFO, "Attempting to start database at {0}", dbHome);
        Process startDBProcess = null;
        try {
            startDBProcess = executePgCtlUtility(dbHome, port, "start");
            // The flag is shared with both drainer threads, so it is atomic. It is set when either
            // stream contains one of the listed messages.
            AtomicBoolean pgctlErrorFlag = new AtomicBoolean(false);
            // These matches are case-insensitive substrings. They catch a port conflict that
            // pg_ctl reports in its output.
            List<String> errMsgList = Arrays.asList("address already in use", "could not create any tcp/ip sockets");
            drainProcessStreams(startDBProcess, errMsgList, pgctlErrorFlag);
            int exitCode = startDBProcess.waitFor();

            // A matched error message fails the start even when pg_ctl exits with 0. A non-zero
            // exit code with no matched message does not throw here, so startDB relies on the
            // pg_isready poll afterwards.
            if (pgctlErrorFlag.get()) {
                LOGGER.log(Level.SEVERE, "pg_ctl start reported errors");
                throw new IOException("PostgreSQL server start failed with errors");
            }
            if (exitCode == 0)
            {
                LOGGER.log(Level.INFO, "Database started from {0}", dbHome);
            }
        } catch (InterruptedException e) {
            // The interrupt status is restored before wrapping, so isAbortSignal and callers
            // higher up can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while starting database", e);
        } finally {
            if (startDBProcess != null) {
                // destroy only ends the pg_ctl process. The server it started runs on, detached
                // from it.
                startDBProcess.destroy();
            }
        }
    }

    /**
     * Stop the PostgreSQL database server.
     *
     * @param dbHome PostgreSQL home directory containing bin directory
     * @throws IOException if stop fails or server does not shut down
     */
    public static void stopDB(String dbHome) throws IOException
    {
        LOGGER.log(Level.INFO, "Attempting to stop database at {0}", dbHome);
        Process stopDBProcess = null;
        try {
            // Using fast mode to terminate immediately even with active connections
            stopDBProcess = executePgCtlUtility(dbHome, -1, "stop");
            AtomicBoolean pgctlErrorFlag = new AtomicBoolean(false);
            List<String> errMsgList = Arrays.asList("server does not shut down");

            // Drain output streams to capture error messages
            drainProcessStreams(stopDBProcess, errMsgList, pgctlErrorFlag);

            int exitCode = stopDBProcess.waitFor();
            LOGGER.log(Level.INFO, "StopDB process exit code: {0}", exitCode);

            if (pgctlErrorFlag.get()) {
                LOGGER.log(Level.SEVERE, "Stop failed for {0}. Database may require manual cleanup.", dbHome);
                throw new IOException("Failed to stop database at " + dbHome);
            }

            // Verify that the server actually shut down
            boolean isDBShutDown = poll(() -> isDatabaseShutDown(dbHome), "DB Shutdown", getMaxRetries());
            if (!isDBShutDown)
            {
                LOGGER.log(Level.WARNING, "Server at {0} may not have stopped completely", dbHome);
                throw new IOException("PostgreSQL server failed to stop at " + dbHome);
            }
            LOGGER.log(Level.INFO, "Database stopped at {0}", dbHome);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while stopping database", e);
        } finally {
            if (stopDBProcess != null) {
                stopDBProcess.destroy();
            }
        }
    }

    /**
     * Wait for PostgreSQL server to start and become ready to accept connections.
     *
     * @param dbHome PostgreSQL home directory
     * @param host PostgreSQL server host
     * @param port PostgreSQL server port
     * @param username Database user for connection
     * @return true if server started successfully, false on timeout
     * @throws IOException if pg_isready fails
     */
    public static boolean isServerStarted(String dbHome, String host, int port, String username) throws IOException
    {
        // This polls pg_isready up to 120 times, one second apart, so it gives up after about two
        // minutes.
        return checkServerStatus(dbHome, host, port, username,true);
    }

    /**
     * Check PostgreSQL server status using pg_ctl status command.
     *
     * @param dbHome PostgreSQL home directory
     * @return Exit code from pg_ctl status (0 = running, 3 = stopped, other = error)
     * @throws IOException if pg_ctl fails
     * @throws InterruptedException if interrupted while waiting
     */
    private static int checkPgCtlStatus(String dbHome) throws IOException, InterruptedException
    {
        Process statusProcess = executePgCtlUtility(dbHome, -1, "status");
        int exitCode = statusProcess.waitFor();
        statusProcess.destroy();
        return exitCode;
    }

    public static boolean isDatabaseShutDown(String dbHome) throws IOException, InterruptedException
    {
        int exitCode = checkPgCtlStatus(dbHome);
        // Per the pg_ctl status contract, 3 means no server is running. Any other code, including
        // errors, counts as still running.
        return exitCode == 3;
    }

    /**
     * Get the default maximum retry attempts for server operations.
     *
     * @return Default max retries value
     */
    private static int getMaxRetries() {
        return DEFAULT_MAX_RETRIES;
    }

    /**
     * Generic polling method with logging and progress tracking.
     *
     * @param statusCheck Callable that returns true when the condition is met
     * @param operationDescription Description of the operation for logging
     * @param maxRetries Maximum number of retry attempts
     * @return true if the operation succeeded within the timeout period, false otherwise
     * @throws IOException if an unexpected error occurs
     */
    private static boolean poll(Callable<Boolean> statusCheck, String operationDescription, int maxRetries) throws IOException
    {
        int attempt = 1;
        while (attempt <= maxRetries) {
            try
            {
                // Progress is logged only on every tenth attempt (10, 20, ...), at FINE level.
                if (attempt % PROGRESS_LOG_INTERVAL == 0)
                    LOGGER.log(Level.FINE, "Checking {0}... ({1}/{2})", new Object[]{operationDescription, attempt, maxRetries});

                if (statusCheck.call())
                    return true;

                // The delay comes after a failed check, so a condition already met returns without
                // sleeping.
                Thread.sleep(DEFAULT_RETRY_DELAY_MS);
                attempt++;
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for " + operationDescription, e);
            }
            catch (Exception e)
            {
                throw new IOException("Error while checking " + operationDescription, e);
            }
        }
        LOGGER.log(Level.WARNING, "Exceeded maximum retries while waiting for {0}", operationDescription);
        return false;
    }

    /**
     * Sanitize and quote table names for PostgreSQL by enclosing them in double quotes.
     *
     * @param tableName The table name to sanitize (e.g., "schema.table")
     * @return Properly quoted table name (e.g., "\"schema\".\"table\"")
     */
    public static String sanitizeTableName(String tableName) {
        // The name is split on every dot, so a dot inside an already quoted part is also split. An
        // empty part, as in "a..b", becomes "".
        String[] parts = tableName.split("\\.");
        StringBuilder quotedName = new StringBuilder();

        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                quotedName.append(".");
            }

            String part = parts[i];

            // Check if already quoted
            if (part.startsWith("\"") && part.endsWith("\"") && part.length() >= 2) {
                // Remove existing quotes to avoid double-quoting
                part = part.substring(1, part.length() - 1);
            }

            // Escape any internal double quotes by doubling them
            part = part.replace("\"", "\"\"");

            // Add quoted part
            quotedName.append("\"").append(part).append("\"");
        }

        return quotedName.toString();
    }

    /**
     * Parse JDBC URL to extract connection parameters.
     * Supports format: jdbc:postgresql://host:port/database?param=value
     *
     * @param url JDBC URL to parse
     * @return Map containing parsed connection parameters (Host, Port, Database, and any query parameters)
     */
    public static Map<String, Object> parseJdbcUrl(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("JDBC URL cannot be null or empty");
        }

        Map<String, Object> properties = new HashMap<>();

        // Pattern to match: jdbc:postgresql://host:port/database?param=value
        Pattern pattern = Pattern.compile("jdbc:postgresql://([^:/]+):(\\d+)/([^?]+)(\\?.*)?");
        Matcher matcher = pattern.matcher(url);

        if (matcher.matches()) {
            properties.put("Host", matcher.group(1));
            // Port is stored as an Integer, while query parameter values stay Strings.
            properties.put("Port", Integer.parseInt(matcher.group(2)));
            properties.put("Database", matcher.group(3));

            // Parse query parameters if present
            String queryString = matcher.group(4);
            // A bare trailing '?' yields no parameters. Only pairs that contain '=' are kept,
            // split on the first '=' so values may contain '='. A parameter named Host, Port or
            // Database overwrites the parsed value.
            if (queryString != null && queryString.length() > 1) {
                queryString = queryString.substring(1); // Remove the '?' character
                String[] params = queryString.split("&");
                for (String param : params) {
                    String[] keyValue = param.split("=", 2);
                    if (keyValue.length == 2) {
                        properties.put(keyValue[0], keyValue[1]);
                    }
                }
            }

            LOGGER.log(Level.FINE, "Parsed JDBC URL: Server={0}, Port={1}, Database={2}", new Object[]{
                properties.get("Host"), properties.get("Port"), properties.get("Database")});
        } else {
            throw new IllegalArgumentException("Invalid PostgreSQL JDBC URL format: " + url);
        }

        return properties;
    }
    
    /**
     * The search starts above the given port, so the given port itself is never returned.
     */
    public static int getNextAvailablePort(int port) throws Exception
    {
        int newport = port + 1;
        while (!Starter.isPortFree(newport))
        {
            newport += 1;
            // Ports are checked before the bound test, so 65536 may be probed once before the
            // exception is thrown.
            if (newport > 65535)
                throw new Exception("Port is not available for starting old postgres");
        }
        return newport;
    }

    /**
     * Drain stdout and stderr streams from a process in separate threads.
     * This prevents buffer overflow deadlocks when processes produce large amounts of output.
     *
     * @param process The process to drain output from
     * @param errorMessages List of error message patterns to detect in output
     * @param errorFlag Atomic boolean that will be set to true if error patterns are found
     */
    private static void drainProcessStreams(Process process, List<String> errorMessages, AtomicBoolean errorFlag) {
        // After the process exits, each drainer thread is joined for a bounded time so its lines
        // are checked before returning. A thread still running keeps logging until the streams close.
        Thread stdoutThread = new Thread(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    checkForErrors(line, errorMessages, errorFlag);
                    LOGGER.info(line);
                }
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Error reading stdout: " + e.getMessage(), e);
            }
        }, "PgOps-stdout-drainer");

        Thread stderrThread = new Thread(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    checkForErrors(line, errorMessages, errorFlag);
                    LOGGER.warning(line);
                }
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Error reading stderr: " + e.getMessage(), e);
            }
        }, "PgOps-stderr-drainer");

        stdoutThread.start();
        stderrThread.start();
        try {
            process.waitFor();
            stdoutThread.join(DEFAULT_RETRY_DELAY_MS);
            stderrThread.join(DEFAULT_RETRY_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Check if a log line contains any error messages.
     *
     * @param line The log line to check
     * @param errorMessages List of error message patterns to search for
     * @param errorFlag Atomic boolean that will be set to true if error patterns are found
     */
    private static void checkForErrors(String line, List<String> errorMessages, AtomicBoolean errorFlag) {
        // Null arguments mean no check, so the flag is left unchanged.
        if (errorMessages == null || errorFlag == null || line == null) {
            return;
        }
        // A fixed English locale keeps lower-casing independent of the default locale.
        String lowerLine = line.toLowerCase(java.util.Locale.ENGLISH);
        for (String errMsg : errorMessages) {
            if (lowerLine.contains(errMsg.toLowerCase(java.util.Locale.ENGLISH))) {
                LOGGER.log(Level.WARNING, "Error detected: {0}", line);
                errorFlag.set(true);
                break;
            }
        }
    }

    /**
     * Check PostgreSQL readiness using pg_isready command.
     *
     * @param dbHome PostgreSQL home directory containing the bin directory
     * @param host PostgreSQL server host
     * @param port PostgreSQL server port
     * @param username Database user for connection
     * @return Exit code from pg_isready (0 = ready and accepting connections)
     * @throws IOException if pg_isready binary is not found or execution fails
     */
    private static int checkPgIsReady(String dbHome, String host, int port, String username) throws IOException
    {
        String pgIsReadyPath = String.join(File.separator, dbHome, "bin",
                OSCheckUtil.isWindows() ? "pg_isready.exe" : "pg_isready");
        File pgIsReady = new File(pgIsReadyPath);

        if (!pgIsReady.exists())
            throw new IOException("pg_isready binary not found at " + pgIsReadyPath + ". Cannot check server status.");

        List<String> command = new ArrayList<>();
        command.add(pgIsReady.getCanonicalPath());
        command.add("-h");
        command.add(host);
        command.add("-p");
        command.add(String.valueOf(port));
        command.add("-U");
        command.add(username);
        // With -q nothing is printed, so the unread output streams cannot fill up. Only the exit
        // code is used.
        command.add("-q"); // Quiet mode, no output

        java.lang.ProcessBuilder pb = new java.lang.ProcessBuilder(command);
        Process proc = pb.start();

        int exitCode;
        try
        {
            exitCode = proc.waitFor();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while checking server status with pg_isready", e);
        }
        finally
        {
            proc.destroy();
        }
        return exitCode;
    }

    /**
     * Check PostgreSQL server status using pg_isready command.
     *
     * @param dbHome PostgreSQL home directory
     * @param host PostgreSQL server host
     * @param port PostgreSQL server port
     * @param username Database user for connection
     * @return true if server status matches the expected state
     * @throws IOException if unable to check server readiness
     */
    private static boolean checkServerStatus(String dbHome, String host, int port, String username, boolean expectRunning) throws IOException
    {
        String message = expectRunning ? "DB Startup" : "DB Shutdown";
        // When expectRunning=true: we want pg_isready to return 0 (success), so we check exitCode == 0
        // When expectRunning=false: we want pg_isready to return non-zero (failure), so we check exitCode != 0

        // exitCode == 0 means server is ready (running)
        // exitCode != 0 means server is not ready (stopped or not accepting connections)
        return poll(() -> checkPgIsReady(dbHome, host, port, username) == 0 == expectRunning, message, getMaxRetries());
    }

    public static Process executePgCtlUtility(String dbHome, int port, String operation) throws IOException
    {
        List<String> commandList = new ArrayList<>();
        if(dbHome == null || dbHome.isEmpty())
        {
            throw new IllegalArgumentException("DB Home cannot be null or empty");
        }

        // Forward slashes are converted so the joined paths use only the platform separator.
        dbHome = dbHome.replace("/",File.separator);
        String pgctlPath = String.join(File.separator, dbHome, "bin", OSCheckUtil.isWindows() ? "pg_ctl.exe" : "pg_ctl");
        // The canonical path resolves relative parts and symlinks, so pg_ctl and stat get one
        // absolute data directory.
        String dataDirectory = new File(String.join(File.separator, dbHome, "data")).getCanonicalPath();

        File pg_ctl = new File(pgctlPath);

        if(!pg_ctl.exists()){
            LOGGER.log(Level.INFO, "pg_ctl path :: {0}", pgctlPath);
            String errMsg = pgctlPath + " file does not exist. Please check whether the AntiVirus software has quarantined the file.";
            throw new IOException(errMsg);
        }

        commandList.add(pg_ctl.getCanonicalPath());

        // "status" and "reload" take only the data directory, with no -w wait flag and no port.
        // Any other operation gets -w, so pg_ctl waits until start or stop completes before it
        // exits. An operation other than start or stop gets -w and -D but no verb.
        if(!(operation.equals("status") || operation.equals("reload")))
        {
            commandList.add("-w");
            commandList.add("-D");
            commandList.add(dataDirectory);
            if(port > 0 && port <= 65535)
            {
                commandList.add("-o");
                // The port is passed to the server through pg_ctl's -o option, so the server, not
                // pg_ctl, binds to it. Ports outside 1..65535, including the -1 used for stop and
                // status, add no -o option, and the server keeps its configured port.
                commandList.add("\"-p"+port+"\"");
            }
            if("start".equals(operation))
            {
                commandList.add(operation);
            }
            else if("stop".equals(operation))
            {
                commandList.add(operation);
                // -s silences informational output, and "-m fast" stops the server without waiting
                // for clients to disconnect.
                commandList.add("-s");
                commandList.add("-m");
                commandList.add("fast");
            }
        }
        else
        {
            commandList.add(operation);
            commandList.add("-D");
            commandList.add(dataDirectory);
        }

        File extLibDir = new File(dbHome + File.separator + "extlib");
        // When running as root on a non-Windows system, pg_ctl is run through "su -" as the owner
        // of the data directory. The whole command is joined into one string for -c, each argument
        // single-quoted, so paths containing spaces are not split by that shell.
        if(!OSCheckUtil.isWindows() && isCurrentUserLinuxRootUser())
        {
            List<String> suCommandList = new ArrayList<>();
            suCommandList.add("su");
            suCommandList.add("-");
            suCommandList.add(getDataDirectoryOwnerName(dataDirectory));
            suCommandList.add("-c");
            StringBuilder commandLine = new StringBuilder();
            for(String arg : commandList)
            {
                commandLine.append("'").append(arg.replace("'", "'\\''")).append("' ");
            }
            if(!OSCheckUtil.isWindows() && extLibDir.exists())
            {
                // Example: with extlib at /opt/pg/extlib the value is
                // "/lib:/opt/pg/extlib:$LD_LIBRARY_PATH". Here $LD_LIBRARY_PATH is expanded by the
                // su shell, because this string is part of the -c command line.
                String ldLibPath = String.join("", "/lib:'", extLibDir.getCanonicalPath().replace("'", "'\\''"), "':$LD_LIBRARY_PATH");
                ldLibPath = "LD_LIBRARY_PATH=" + ldLibPath + " ";
                suCommandList.add(ldLibPath + commandLine);
            }
            else
            {
                suCommandList.add(commandLine.toString());
            }
            return executeCommand(suCommandList,null);
        }

        Properties envProp = new Properties();
        if(!OSCheckUtil.isWindows() && extLibDir.exists())
        {
            // This value goes straight into the process environment and no shell runs, so
            // "$LD_LIBRARY_PATH" stays literal text rather than the caller's value.
            String ldLibPath = String.join("", "/lib:", extLibDir.getCanonicalPath(), ":$LD_LIBRARY_PATH");
            envProp.put("LD_LIBRARY_PATH", ldLibPath);
        }
        // OPENSSL_CONF is forwarded only when the JVM system property is set and non-empty, so an
        // empty property leaves the inherited environment unchanged.
        if(!System.getProperty("OPENSSL_CONF", "").isEmpty())
        {
            envProp.put("OPENSSL_CONF", System.getProperty("OPENSSL_CONF"));
        }

        return executeCommand(commandList,envProp);
    }
    
    private static String getUserID() {
        List<String> commandToBeExecuted = new ArrayList<>();
        commandToBeExecuted.add("id");
        commandToBeExecuted.add("-u");
        ProcessBuilder process = new ProcessBuilder(commandToBeExecuted);
        Process start = null;
        try {
            start = process.start();
            BufferedReader br = new BufferedReader(new InputStreamReader(start.getInputStream()));
            String id = br.readLine();
            start.waitFor();
            return id;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            if (start != null) {
                start.destroy();
            }
        }
        return "-1";
    }

    public static boolean isCurrentUserLinuxRootUser() {
        String currentUserID = getUserID();
        LOGGER.log(Level.FINE, "currentuser :: {0}", currentUserID);
        // getUserID runs "id -u" and returns the user id. It returns "-1" on any failure, so a
        // failed lookup is never treated as root.
        return currentUserID.trim().equals("0");
    }

    private static String getDataDirectoryOwnerName(String dataDirectory) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add("stat");
        // BSD stat on macOS uses -f %Su for the owner name, while GNU stat uses -c %U.
        if(OSCheckUtil.getOSName().toLowerCase(java.util.Locale.ENGLISH).contains("mac os")){
            cmd.add("-f");
            cmd.add("%Su");
        } else {
            cmd.add("-c");
            cmd.add("%U");
        }
        cmd.add(dataDirectory);
        ProcessExecutor.Builder builder = new ProcessExecutor.Builder(cmd).setProcessLogger(LOGGER).setErrorStreamLogger(LOGGER).setInputStreamLogger(LOGGER);
        try (ProcessExecutor processExecutor = builder.build()) {
            Process proc = processExecutor.execute();
            String ipStream = new BufferedReader(new InputStreamReader(proc.getInputStream())).readLine();
            // A null first line means stat printed nothing. Its streams are dumped to the log
            // before failing.
            if(ipStream == null) {
                processExecutor.dump(null, null, null);
                throw new IOException("Error occurred while getting data directory owner name.");
            }
            String dataDirectoryOwnerName = ipStream.trim();
            LOGGER.log(Level.INFO, "Data Directory :: {0}, Owner :: {1}", new Object[]{dataDirectory, dataDirectoryOwnerName});
            return dataDirectoryOwnerName;
        } catch(Exception e){
            throw new IOException(e);
        }
    }

    private static Process executeCommand(List<String> commandList,Properties envVariables) throws IOException
    {
        LOGGER.log(Level.INFO, "Command to be executed {0} ", commandList);
        java.lang.ProcessBuilder processBuilder = new java.lang.ProcessBuilder(commandList);
        java.util.Map<String,String> environemnt =  processBuilder.environment();

        if(envVariables != null )
        {
            Enumeration<Object> keys = envVariables.keys();
            while(keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                environemnt.put(key, envVariables.getProperty(key));
            }
        }
        return processBuilder.start();
    }

    /**
     * Checks if the exception or any of its causes indicates a deliberate abort signal
     * rather than normal operational failure.
     *
     * <p>Abort signals include:
     * <ul>
     *   <li>Thread interruption (InterruptedException or interrupted thread status)</li>
     *   <li>Cancellation operations (CancellationException)</li>
     *   <li>Specific error messages indicating aborted operations</li>
     * </ul>
     *
     * @param throwable the exception to check
     * @return true if the exception represents an abort signal, false otherwise
     */
    public static boolean isAbortSignal(Throwable throwable) {
        // Check if thread is interrupted, indicating an abort signal
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }

        // Traverse the exception chain to detect abort signals in causes
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            // Check for interruption and cancellation exceptions
            if (current instanceof InterruptedException || current instanceof CancellationException) {
                return true;
            }

            // Check for specific error messages indicating aborted operations
            String message = current.getMessage();
            if (message != null && containsAbortMessage(message)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the given message contains indicators of abort-related operations.
     *
     * @param message the error message to check
     * @return true if the message indicates an abort operation, false otherwise
     */
    private static boolean containsAbortMessage(String message) {
        // This uses the default locale, unlike checkForErrors, which lower-cases with a fixed
        // English locale.
        String normalized = message.toLowerCase();

        // PostgreSQL COPY operations abort
        if (normalized.contains("canceling copy operation")) {
            return true;
        }

        // Connection pool interruption
        if (normalized.contains("interruptedexception during getconnection from pool")) {
            return true;
        }

        return false;
    }
}
