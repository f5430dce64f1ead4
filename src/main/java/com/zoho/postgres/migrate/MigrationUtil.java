package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresConfUtil.HBAFields;
import com.adventnet.mfw.Starter;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.tools.postgres.PgAlgorithm;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.migrate.PGVersion.DiffType;
import com.zoho.postgres.process.ProcessExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import static com.adventnet.db.adapter.postgres.PostgresConfUtil.HBAFields.ADDRESS;
import static com.adventnet.db.adapter.postgres.PostgresConfUtil.HBAFields.AUTH_MODE;

public class MigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(MigrationUtil.class.getName());
    private static final String COMMENT_CHAR = "#";
    private static final String CONF_RECORD_PATTERN = "(\\w+)\\s*(\\w+)\\s*(\\w+)\\s*(\\p{Graph}+)\\s*([a-zA-Z0-9_-]+)";

    private static final String OPERATION_START = "start";
    private static final String OPERATION_STOP = "stop";
    private static final String OPERATION_STATUS = "status";
    private static final String OPERATION_RELOAD = "reload";

    /**
     * Returns POstgreSQL Version by executing "postgres -V" command.
     * @param pgHome PostgreSQL binary home directory.
     * @return PostgreSQL version String.
     * @throws IOException if PostgreSQL version cannot be determined.
     */
    public static String getPostgresVersion(String pgHome) throws IOException {
        List<String> commandList = new ArrayList<>();
        Path postgresPath = Paths.get(pgHome, "bin","postgres"+ (OSCheckUtil.isWindows()?".exe":""));
        if(!Files.exists(postgresPath)) {
            return "";
        }
        commandList.add(encloseQuotes(postgresPath.toString()));
        commandList.add("-V");
        try {
            try(ProcessExecutor processExecutor = new ProcessExecutor.Builder(commandList).setProcessLogger(LOGGER).build()) {
                Process postgresProcess = processExecutor.execute();
                try(BufferedReader br = new BufferedReader(new InputStreamReader(postgresProcess.getInputStream()))) {
                    String ipStream = br.readLine();
                    int waitFor = postgresProcess.waitFor();
                    LOGGER.log(Level.FINE, "postgresProcess waitFor :: {0}", waitFor);
                    LOGGER.log(Level.INFO, ipStream);
                    return ipStream;
                }
            }
        } catch(Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns difference between new and old PostgreSQL versions.
     * @param newPG new PostgreSQL version.
     * @param oldPG old PostgreSQL version.
     * @return Diff Type (MAJOR, MINOR, SAME, LOWER, INVALID)
     */
    public static PGVersion.DiffType getVersionDiffTypeForUpgrade(PGVersion newPG, PGVersion oldPG) {
        if(newPG != null && oldPG != null) {
            // Any target major version below 10 is INVALID, whatever the old version is. Minor and
            // maintenance only matter when the majors are equal, so 12.0 against 11.9 is MAJOR.
            if(newPG.major < 10) {
                return DiffType.INVALID;
            }
            if(newPG.major > oldPG.major) {
                return DiffType.MAJOR;
            } else if(newPG.major == oldPG.major) {
                if(newPG.minor > oldPG.minor) {
                    return DiffType.MINOR;
                } else if(newPG.minor == oldPG.minor) {
                    // A maintenance value of -1 on both sides counts as SAME. If only one side is
                    // -1, the values are compared as plain numbers, so -1 sorts below any real
                    // maintenance number.
                    if(newPG.maintenance == -1 && oldPG.maintenance == -1) {
                        return DiffType.SAME;
                    } else if(newPG.maintenance > oldPG.maintenance) {
                        return DiffType.MINOR;
                    } else if(newPG.maintenance == oldPG.maintenance) {
                        return DiffType.SAME;
                    } else {
                        return DiffType.LOWER;
                    }
                } else {
                    return DiffType.LOWER;
                }
            } else {
                return DiffType.LOWER;
            }
        } else {
            return DiffType.INVALID;
        }
    }

    /**
     * Returns difference between new and old PostgreSQL versions.
     * @param newPG new PostgreSQL version.
     * @param oldPG old PostgreSQL version.
     * @return Diff Type (MAJOR, MINOR, SAME, LOWER, INVALID)
     */
    public static PGVersion.DiffType getVersionDiffTypeForDowngrade(PGVersion newPG, PGVersion oldPG) {
        if(newPG != null && oldPG != null) {
            // A 0.0 target is treated as an unparsed version. Otherwise this is the upgrade rule
            // mirrored: a lower new version gives MAJOR or MINOR, and a higher one gives LOWER.
            if (newPG.major == 0 && newPG.minor == 0) {
                return DiffType.INVALID;
            }
            if(newPG.major < oldPG.major) {
                return DiffType.MAJOR;
            } else if(newPG.major == oldPG.major) {
                if(newPG.minor < oldPG.minor) {
                    return DiffType.MINOR;
                } else if(newPG.minor == oldPG.minor) {
                    if(newPG.maintenance == -1 && oldPG.maintenance == -1) {
                        return DiffType.SAME;
                    } else if(newPG.maintenance < oldPG.maintenance) {
                        return DiffType.MINOR;
                    } else if(newPG.maintenance == oldPG.maintenance) {
                        return DiffType.SAME;
                    } else {
                        return DiffType.LOWER;
                    }
                } else {
                    return DiffType.LOWER;
                }
            } else {
                return DiffType.LOWER;
            }
        } else {
            return DiffType.INVALID;
        }
    }

    /**
     * Changes permission of a file/folder to any given permission (755, 777 etc,)
     *
     * @param filePath   file to be changed  permission
     * @param permission permission to be changed for the given file
     * @throws IOException if there is any exception while changing permission
     */
    public static void changePermissionOfFile(String filePath, String permission) throws IOException {
        changePermissionOfFile(filePath, permission, true);
    }

    /**
     * Changes permission of a file/folder to any given permission (755, 777 etc,)
     *
     * @param filePath   file to be changed  permission
     * @param permission permission to be changed for the given file
     * @param applyRecursively true, if the permission has to be set recursively, otherwise false
     * @throws IOException if there is any exception while changing permission
     */
    public static void changePermissionOfFile(String filePath, String permission, boolean applyRecursively) throws IOException {
        if (!OSCheckUtil.isWindows()) {
                List<String> commandList = new ArrayList<>();
                commandList.add("chmod");
                if(applyRecursively) {
                    commandList.add("-R");
                }
                commandList.add(permission);
                commandList.add(encloseQuotes(filePath));
                try(ProcessExecutor processExecutor = new ProcessExecutor.Builder(commandList).writeToFile().setInputStreamLogger(LOGGER).setErrorStreamLogger(LOGGER).setProcessLogger(LOGGER).build()) {
                    Process proc = processExecutor.execute();
                    // The process may be null, in which case the command is skipped without error.
                    // The exit status of chmod or chown is not checked.
                    if(proc != null) {
                        processExecutor.dump(null, null,null);
                        proc.waitFor();
                    }
                } catch(Exception e) {
                    throw new IOException(e);
                }
        }
    }

    /**
     * Changes the group of a file/folder to the mentioned group
     *
     * @param filePath         path of the file
     * @param owner            owner of the file
     * @param group            groupname to be changed for the given file
     * @param applyRecursively true, if permission has to be set recursively, else false
     * @throws IOException if there is any exception while changing ownership
     */
    public static void changeOwnershipOfFile(String filePath, String owner, String group, boolean applyRecursively) throws IOException {
        // chown is attempted only by a root caller; for anyone else this does nothing and reports
        // no error.
        if (!OSCheckUtil.isWindows() && isCurrentUserLinuxRootUser()) {
                List<String> commandList = new ArrayList<>();
                commandList.add("chown");
                if(applyRecursively) {
                    commandList.add("-R");
                }
                commandList.add(owner+":"+group);
                commandList.add(encloseQuotes(filePath));
                try(ProcessExecutor processExecutor = new ProcessExecutor.Builder(commandList).writeToFile().setInputStreamLogger(LOGGER).setErrorStreamLogger(LOGGER).setProcessLogger(LOGGER).build()) {
                    Process proc = processExecutor.execute();
                    if(proc != null) {
                        processExecutor.dump(null, null,null);
                        proc.waitFor();
                    }
                } catch(Exception e) {
                    throw new IOException(e);
                }
        }
    }

    /**
     * Change Group ID for the files
     * @param filePath Path of the file to change Group ID
     * @throws IOException if there is any exception while changing group id
     */
    public static void setGidForFile(String filePath) throws IOException {
        if (!OSCheckUtil.isWindows()) {
                List<String> commandList = new ArrayList<>();
                commandList.add("chmod");
                commandList.add("g+s");
                commandList.add(encloseQuotes(filePath));
                try(ProcessExecutor processExecutor = new ProcessExecutor.Builder(commandList).writeToFile().setInputStreamLogger(LOGGER).setErrorStreamLogger(LOGGER).setProcessLogger(LOGGER).build()) {
                    Process proc = processExecutor.execute();
                    if(proc != null) {
                        processExecutor.dump(null, null,null);
                        proc.waitFor();
                    }
                } catch(Exception e) {
                    throw new IOException(e);
                }
        }
    }

    /**
     * Wraps input string in quotes if not enclosed in quotes.
     * @param input input string without quotes at start and end.
     * @return input String enclosed in quotes at start and end if it was run on Windows system. Otherwise, input String as is.
     */
    public static String encloseQuotes(String input) {
        if(!OSCheckUtil.isWindows()) {
            return input;
        }
        // A string is left alone if it starts or ends with a quote; only strings with no quote at
        // either end get wrapped. Outside Windows, paths are passed as separate arguments and are
        // never quoted.
        if(!input.startsWith("\"") && !input.endsWith("\"")) {
            return "\"" + input + "\"";
        }
        return input;
    }

    /**
     * This method is used for executing the initPgsql.sh file in the given source path.
     * @param serverHome Home of PostgreSQL server.
     * @param dbHome DB Home where data directory will reside.
     * @param superUserPassword superuser password of postgres database during initialization.
     * @param algorithm authentication method to be set while initializing.
     * @throws Exception exception raised while initializing the data directory.
     */
    public static void executeInitPgsqlScript(String serverHome, String dbHome, String superUserPassword, String algorithm) throws Exception {
        LOGGER.log(Level.INFO, "Going to chanege DB Home permission manually before initializing data directory or resetting permission");
        changePermissionOfFile(dbHome, "755");
        List<String> commandList = new ArrayList<>();
        String initPgsql = Paths.get(serverHome, "bin","initPgsql"+(OSCheckUtil.isWindows()?".bat":".sh")).toString();
        changePermissionOfFile(initPgsql, "755");
        commandList.add(encloseQuotes(initPgsql));
        // Without an existing data directory, the script can only initialise a fresh one, and that
        // needs a password, so the method fails early instead of running it.
        if(!Paths.get(dbHome, "data").toFile().exists() && superUserPassword == null) {
            throw new IOException("Data directory doesn't exists in given PostgreSQL setup. Hence initPgsql cannot be executed without password.");
        }
        List<String> sensitiveData = new ArrayList<>(1);
        if(superUserPassword != null) {
            // A password with a space is wrapped in quotes so it stays one argument to the script.
            // The quoted form is also what gets masked, because that is what appears in the logged
            // command.
            if(superUserPassword.contains(" ")) {
                superUserPassword = "\"" + superUserPassword + "\"";
            }
            commandList.add(superUserPassword);
            sensitiveData.add(superUserPassword);
            LOGGER.info("Deleting postgres data directory, to init new postgres data directory with super user password");
            try {
                // A password means the data directory will be re-initialised, so any existing one
                // is deleted first. A failed delete is only logged, and the script then runs
                // against whatever is left.
                DeleteUtil.delete(Paths.get(dbHome, "data"));
            } catch (UncheckedIOException exception){
                LOGGER.log(Level.WARNING, "Exception occurred while deleting data directory", exception);
            }
            // The algorithm argument is passed only after a password, so the script's argument
            // positions stay fixed.
            if(algorithm != null) {
                commandList.add(algorithm);
            }
        }
        try (ProcessExecutor processExecutor = new ProcessExecutor.Builder(commandList).setInputStreamLogger(LOGGER)
                .setErrorStreamLogger(LOGGER).setProcessLogger(LOGGER).setValuesToMask(superUserPassword != null ? sensitiveData : Collections.emptyList()).writeToFile().build()) {
            Process initPgsqlProcess = processExecutor.execute();
            processExecutor.dump(null, null, null);
            initPgsqlProcess.waitFor();
            // A non-zero script exit is the only failure signal; output is dumped before waiting
            // so the process cannot stall on a full pipe.
            if (initPgsqlProcess.exitValue() != 0) {
                LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: {0}", initPgsqlProcess.exitValue());
                throw new Exception("InitPgsqlScript exited with value :: " + initPgsqlProcess.exitValue());
            }
        }
    }

    public static String[] getDefaultPostgresPasswords() {
        return new String[]{"postgres", "Stonebraker"};
    }

    /**
     * Changes the matching Super User password with expected Super User
     *
     * @param dbParams DBParams for taking the actual password
     * @param migrationConfig MigrationConfig instance of the migration
     * @throws Exception if any error while changing password in the upgraded database
     */
    protected static void validateAndChangePassword(Properties dbParams, MigrationConfig migrationConfig) throws Exception {
        try {
            LOGGER.log(Level.INFO, "Going to validate and change password for superuser");
            Class.forName(dbParams.getProperty("drivername"));
            String superUserPassword = dbParams.getProperty("superuser_pass");
            LOGGER.log(Level.INFO, "URL :: {0}", dbParams.getProperty("url"));
            String[] passwords = MigrationUtil.getDefaultPostgresPasswords();
            String url = dbParams.getProperty("url");
            String dbName = dbParams.getProperty("DBName");
            // Every occurrence of the database name in the URL is swapped for template1, so the
            // password check connects to a database that always exists. A name that also appears
            // in the host part would be replaced there too.
            url = url.replace(dbName, "template1");
            // Candidates are tried in order: the configured superuser password, the two defaults,
            // then the decrypted application password. The first that opens a connection wins, and
            // if none does an IllegalArgumentException is thrown.
            String passwordInDB = MigrationUtil.getMatchingDBPassword("postgres", url, superUserPassword, passwords[0], passwords[1], CryptoUtil.decrypt(dbParams.getProperty("password")));
            // The role is altered only when the password that actually works differs from the
            // configured one, so a run with matching passwords makes no change.
            if (!superUserPassword.equals(passwordInDB)) {
                try (Connection connection = DriverManager.getConnection(url, "postgres", passwordInDB);) {
                    try (Statement statement = connection.createStatement()) {
                        List<Properties> existingConfFileRecords = MigrationUtil.getExistingConfFileRecords(migrationConfig.getDbHome());
                        String algorithm = getAlgorithm(existingConfFileRecords);
                        // The hash format follows what pg_hba.conf expects, so a role whose
                        // password is stored in one format can still log in under the configured
                        // method.
                        String passwordHash = algorithm.equals("scram-sha-256")? PgAlgorithm.getScramPassword(superUserPassword):PgAlgorithm.getMD5Password("postgres", superUserPassword);
                        String queryToUpdatePassword = "ALTER ROLE postgres PASSWORD '" + passwordHash + "'";
                        LOGGER.log(Level.WARNING, "Going to set actual password to the bundled data directory.");
                        statement.execute(queryToUpdatePassword);
                        LOGGER.log(Level.INFO, "Password changed successfully.");
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "Password change is not required. Actual and expected passwords are same.");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Returns the matching database password
     *
     * @param username      username of the database
     * @param url           URL of the database
     * @param passwords     passwords
     * @return password that is matching for the given username
     */
    public static String getMatchingDBPassword(String username,String url, String... passwords) {
        for (String password : passwords) {
            // Null candidates are skipped, so callers may pass optional passwords straight
            // through.
            if (password != null && isPassword(username, password, url)) {
                return password;
            }
        }
        throw new IllegalArgumentException("Super user password cannot be found");
    }

    /**
     * Checks whether the password matches with the given superuser password
     *
     * @param username superuser name to be tested
     * @param password superuser password to be tested
     * @param url      URL of DB to which connection has to be established
     * @return true, if the password is matching for the given superuser, otherwise false
     */
    protected static boolean isPassword(String username, String password, String url) {
        // A successful connection is the only test. It is closed at once, and any SQLException,
        // including one caused by the server being down, counts as a wrong password.
        try (Connection conn = DriverManager.getConnection(url, username, password)) {
        } catch (SQLException e) {
            LOGGER.log(Level.INFO, "Exception occurred while validating password :: {0}", e.getMessage());
            LOGGER.log(Level.FINE, e.getMessage(), e);
            return false;
        }
        return true;
    }

    public static boolean isCurrentUserLinuxRootUser() {
        String currentUserID = getUserID();
        LOGGER.log(Level.FINE, "currentuser :: {0}", currentUserID);
        // getUserID runs "id -u", which prints the user id, so this is true when the user id
        // is 0. On failure getUserID returns "-1", which reads as not root.
        return currentUserID.trim().equals("0");
    }

    private static String getUserID() {
        List<String> commandToBeExecuted = new ArrayList<>();
        commandToBeExecuted.add("id");
        commandToBeExecuted.add("-u");
        ProcessBuilder process = new ProcessBuilder(commandToBeExecuted);
        Process startedProcess = null;
        try {
            startedProcess = process.start();
            // Only the first line of output is read. If the process prints nothing, readLine
            // returns null and the caller's trim throws.
            String id = new BufferedReader(new InputStreamReader(startedProcess.getInputStream())).readLine();
            startedProcess.waitFor();
            return id;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            if (startedProcess != null) {
                startedProcess.destroy();
            }
        }
        return "-1";
    }

    public static boolean moveDirectoryWithRetry(File source, File destination, int count) {
        return moveDirectoryWithRetry(source, destination, count, 1);
    }

    public static boolean moveDirectoryWithRetry(File source, File destination, int count, int sleepTimeInSeconds) {
        boolean status = false;
        // A count of 0 or less never tries the move and returns false. The method also sleeps
        // after the last failed try, and an interrupt only cuts the current sleep short.
        for (int i = 0; i < count; i++) {
            status = FileUtils.moveDirectoryWithRetry(source, destination);
            if (status) {
                break;
            }
            try {
                Thread.sleep(sleepTimeInSeconds * 1000L);
            } catch (InterruptedException e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
        return status;
    }

    /**
     * Resets the data dir permission.
     * @param serverHome postgres server home
     * @param dataDirPath path of the data directory
     * @throws IOException if the script fails
     * @throws MigrationFailureException if the change permission script is not found
     */
    public static void resetDataDirectoryPermission(String serverHome, String dataDirPath) throws IOException, InterruptedException, MigrationFailureException {
        List<String> commandList = new ArrayList<>();
        String changeDataDir = getChangeDirScriptPath(serverHome);
        commandList.add(MigrationUtil.encloseQuotes(changeDataDir));
        commandList.add(MigrationUtil.encloseQuotes(dataDirPath));
        MigrationUtil.changePermissionOfFile(changeDataDir, "755");
        try (ProcessExecutor processExecutor = new ProcessExecutor.Builder(commandList).writeToFile().setInputStreamLogger(LOGGER).setErrorStreamLogger(LOGGER).setProcessLogger(LOGGER).build()) {
            Process proc = processExecutor.execute();
            processExecutor.dump(null, null, null);
            proc.waitFor();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Gets change datadir script path
     * @param serverHome postgres server home
     * @return path of the script
     * @throws MigrationFailureException if there is no script
     */
    protected static String getChangeDirScriptPath(String serverHome) throws MigrationFailureException {
        Path path = Paths.get(serverHome, "tools", "postgres", "bin", "change_datadir_perm"+(OSCheckUtil.isWindows()?".bat":".sh"));
        if(!path.toFile().exists()) {
            throw new MigrationFailureException("Change permission script not found");
        }
        // The returned path is already quoted on Windows. Calling encloseQuotes on it again leaves
        // it as it is, because it now starts with a quote.
        return encloseQuotes(path.toString());
    }

    /**
     * Masks sensitive properties like password, superuser password in Properties and returns.
     * @param srcDbParams dbParams that contains properties.
     * @return Properties that masks sensitive value including password.
     */
    public static Properties maskSensitiveProperties(Properties srcDbParams) {
        Properties maskedProperties = (Properties) srcDbParams.clone();
        String[] sensitiveParams = {"password", "superuser_pass"};
        Arrays.stream(sensitiveParams).forEach(param -> {
            maskedProperties.keySet().forEach(key -> {
                // Any key whose name contains "password" or "superuser_pass" is masked, which also
                // covers variants such as prefixed keys. Only the clone is changed.
                if(String.valueOf(key).contains(param)) {
                    maskedProperties.setProperty(String.valueOf(key), "**********");
                }
            });
        });
        return maskedProperties;
    }

    /**
     * Returns the properties of all the records present in pg_hba.conf file
     *
     * @param dbHome DB Home of Postgres
     * @return List of Properties of all the records present in the pg_hba.conf file
     * @throws IOException if there is any exception while reading pg_hba.conf file
     */
    public static List<Properties> getExistingConfFileRecords(File dbHome) throws IOException {
        List<Properties> existingRecords = new ArrayList<>();
        try (BufferedReader buff = new BufferedReader(new FileReader(Paths.get(dbHome.getPath(), "data","pg_hba.conf").toFile()))) {
            String line;
            while ((line = buff.readLine()) != null) {
                // Only lines that start with "#" in the first column are skipped; an indented
                // comment line is still handed to the parser.
                if (!line.startsWith(COMMENT_CHAR) && !line.trim().equals("")) {
                    Properties record = parseHbaRecord(line);
                    existingRecords.add(record);
                }
            }
            return existingRecords;
        }
    }

    /**
     * Splits one pg_hba.conf line into fields keyed by HBAFields in declaration order, so the
     * field order of that enum must match the column order of the file. Tokens beyond the enum's
     * length would overrun the array.
     */
    private static Properties parseHbaRecord(String line) {
        Properties record = new Properties();
        try (Scanner s = new Scanner(line)) {
            // Only the part of the line matched by CONF_RECORD_PATTERN is kept, so trailing
            // options after the auth method are dropped. If nothing matches, findInLine returns
            // null and the tokenizer throws.
            String findInLine = s.findInLine(CONF_RECORD_PATTERN);
            StringTokenizer token = new StringTokenizer(findInLine, " \t", false);
            int index = 0;
            HBAFields[] values = HBAFields.values();
            while (token.hasMoreTokens()) {
                String tokStr = token.nextToken();
                record.put(values[index], tokStr);
                index++;
            }
            // A "local" record has no address column, so its fourth token is really the auth
            // method. Here it is moved into AUTH_MODE and ADDRESS is left blank, giving the same
            // shape as host records.
            if(record.get(AUTH_MODE) == null) {
                record.put(AUTH_MODE, record.get(ADDRESS));
                record.put(ADDRESS, "");
            }
        }
        return record;
    }

    /**
     * Returns "md5" as soon as any hba record uses md5, even if others use scram, and
     * "scram-sha-256" only when none do; an empty list also yields "scram-sha-256". Each record
     * must carry AUTH_MODE, or the equals call throws.
     */
    public static String getAlgorithm(List<Properties> props) {
        List<Properties> records = new ArrayList<>();
        for(Properties temp : props) {
            if(temp.get(AUTH_MODE).equals("md5")) {
                records.add((Properties) temp.clone());
            }
        }
        if(records.isEmpty()) {
            return "scram-sha-256";
        }
        return "md5";
    }

    /**
     * Starts database
     *
     * @param dbAdapter {@link DBAdapter} object
     * @param dbHome    database home
     * @param url       connection URL
     * @throws IOException in case of errors
     */
    public static void startDB(DBAdapter dbAdapter, String dbHome, String url) throws IOException {
        LOGGER.log(Level.INFO, "Attempting to start database at {0}", dbHome);
        Process startDBProcess = null;
        try {
            Map properties = dbAdapter.splitConnectionURL(url);
            String host = (String) properties.get("Server");
            Integer port = (Integer) properties.get("Port");
            startDBProcess = executePgCtlUtility(dbHome, port, OPERATION_START);
            AtomicBoolean pgctlErrorFlag = new AtomicBoolean(false);
            List<String> errMsgList = new ArrayList<>();
            errMsgList.add("address already in use");
            errMsgList.add("could not create any tcp/ip sockets");
            // The output is scanned for the listed messages, which set pgctlErrorFlag. A start
            // fails either when one of them appears or when the server does not answer afterwards.
            dbAdapter.getDBInitializer().dump(startDBProcess, LOGGER, errMsgList, pgctlErrorFlag);
            try {
                LOGGER.info("StartDB process exit code :: " + startDBProcess.waitFor());
            } catch (InterruptedException e) {
                LOGGER.severe("Exception occurred while executing the pg_ctl utility.");
            }
            if (pgctlErrorFlag.get()) {
                LOGGER.log(Level.INFO, "Error Flag Status :: {0}", pgctlErrorFlag.get());
                throw new IOException("Trying to start PostgresSQL server failed");
            }
            if (!((DefaultPostgresDBInitializer) dbAdapter.getDBInitializer()).isServerStarted(port, host, dbAdapter.getDBProps().getProperty("username"))) {
                throw new IOException("Trying to start PostgresSQL server failed");
            }
        } finally {
            // The pg_ctl process handle is always destroyed, even on failure, so its streams are
            // not left open.
            if (startDBProcess != null) {
                startDBProcess.destroy();
            }
        }
        LOGGER.log(Level.INFO, "Database Started from {0}", dbHome);
    }

    /**
     * Stops database
     *
     * @param dbAdapter {@link DBAdapter} object
     * @param dbHome    database home
     * @param url       connection URL
     * @throws IOException in case of errors
     */
    public static void stopDB(DBAdapter dbAdapter, String dbHome, String url) throws IOException {
        LOGGER.log(Level.INFO, "Attempting to stop database at {0}", dbHome);
        Process stopDBProcess = null;
        try {
            Map properties = dbAdapter.splitConnectionURL(url);
            String host = (String) properties.get("Server");
            Integer port = (Integer) properties.get("Port");
            stopDBProcess = executePgCtlUtility(dbHome, port, OPERATION_STOP);
            AtomicBoolean pgctlErrorFlag = new AtomicBoolean(false);
            List<String> errMsgList = new ArrayList<>();
            errMsgList.add("server does not shut down");
            dbAdapter.getDBInitializer().dump(stopDBProcess, LOGGER, errMsgList, pgctlErrorFlag);
            try {
                LOGGER.info("StopDB process exit code :: " + stopDBProcess.waitFor());
            } catch (InterruptedException e) {
                LOGGER.severe("Exception occurred while executing the pg_ctl utility.");
            }
            // For stop, the error flag is only logged. The decisive check is whether the server
            // has really stopped.
            if (pgctlErrorFlag.get()) {
                LOGGER.log(Level.INFO, "Error Flag Status :: {0}", pgctlErrorFlag.get());
            }
            if (!((DefaultPostgresDBInitializer) dbAdapter.getDBInitializer()).isServerStopped(port, host, dbAdapter.getDBProps().getProperty("username"))) {
                throw new IOException("Trying to stop PostgresSQL server failed");
            }
        } finally {
            if (stopDBProcess != null) {
                stopDBProcess.destroy();
            }
        }
        LOGGER.log(Level.INFO, "Database Stopped at {0}", dbHome);
    }

    /**
     * Starts or Stops PostgreSQL server based on the operation param
     *
     * @param dbHome           the PostgreSQL DB home
     * @param operation        static OPERATION param
     * @param port             PostgreSQL port
     * @return the started pg_ctl process
     * @throws IOException if pg_ctl is missing or the process cannot be started
     */
    private static Process executePgCtlUtility(String dbHome, int port, String operation) throws IOException {
        List<String> commandList = new ArrayList<>();
        if (dbHome == null || dbHome.isEmpty()) {
            throw new IllegalArgumentException("DB Home cannot be null or empty");
        }
        dbHome = dbHome.replace("/", File.separator);
        String pgctlPath = String.join(File.separator, dbHome, "bin", (OSCheckUtil.isWindows() ? "pg_ctl.exe" : "pg_ctl"));
        String dataDirectory = new File(String.join(File.separator, dbHome, "data")).getCanonicalPath();
        File pgCtlFile = new File(pgctlPath);
        if (!pgCtlFile.exists()) {
            LOGGER.log(Level.INFO, "pg_ctl path :: {0}", pgctlPath);
            String errMsg = pgctlPath + " file does not exist. Please check whether the AntiVirus software has quarantined the file.";
            throw new IOException(errMsg);
        }
        commandList.add(pgCtlFile.getCanonicalPath());
        // start and stop get -w (wait), the data directory, and the port passed through -o. For
        // example, port 5433 gives the argument "-p5433". status and reload only need the data
        // directory.
        if (!operation.equals(OPERATION_STATUS) && !operation.equals(OPERATION_RELOAD)) {
            commandList.add("-w");
            commandList.add("-D");
            commandList.add(dataDirectory);
            commandList.add("-o");
            commandList.add("\"-p" + port + "\"");

            if (OPERATION_START.equals(operation)) {
                commandList.add(operation);
            } else if (OPERATION_STOP.equals(operation)) {
                commandList.add(operation);
                // A stop runs silently (-s) in fast mode, which disconnects sessions instead of
                // waiting for clients to finish.
                commandList.add("-s");
                commandList.add("-m");
                commandList.add("fast");
            }
        } else {
            commandList.add(operation);
            commandList.add("-D");
            commandList.add(dataDirectory);
        }
        File extLibDir = new File(dbHome + File.separator + "extlib");
        // pg_ctl will not run as root, so a root caller runs it through su as the owner of the
        // data directory. The whole command is joined into one -c string.
        if (!OSCheckUtil.isWindows() && isCurrentUserLinuxRootUser()) {
            List<String> suCommandList = new ArrayList<>();
            suCommandList.add("su");
            suCommandList.add("-");
            suCommandList.add(getDataDirectoryOwnerName(dataDirectory));
            suCommandList.add("-c");
            StringBuilder commandStr = new StringBuilder();
            for (String arg : commandList) {
                // Each argument is single-quoted, so a path with spaces survives the extra round
                // of shell parsing that su -c adds.
                commandStr.append("'").append(arg.replace("'", "'\\''")).append("'");
                commandStr.append(" ");
            }
            if (OSCheckUtil.isWindows() || !extLibDir.exists()) {
                suCommandList.add(commandStr.toString());
            } else {
                // When extlib exists, LD_LIBRARY_PATH is prefixed inside the su command, because
                // su - starts a fresh login environment that would drop anything set through
                // ProcessBuilder.
                String ldLibPath = String.join("", "/lib:'", extLibDir.getCanonicalPath().replace("'", "'\\''"), "':$LD_LIBRARY_PATH");
                ldLibPath = "LD_LIBRARY_PATH=" + ldLibPath + " ";
                suCommandList.add(ldLibPath + commandStr);
            }
            return executeCommand(suCommandList, null);
        } else {
            Properties envProp = new Properties();
            if (!OSCheckUtil.isWindows() && extLibDir.exists()) {
                String ldLibPath = String.join("", "/lib:", extLibDir.getCanonicalPath(), ":$LD_LIBRARY_PATH");
                envProp.put("LD_LIBRARY_PATH", ldLibPath);
            }
            // OPENSSL_CONF is passed on only when the JVM property is set and not empty.
            if (!System.getProperty("OPENSSL_CONF", "").isEmpty()) {
                envProp.put("OPENSSL_CONF", System.getProperty("OPENSSL_CONF"));
            }
            return executeCommand(commandList, envProp);
        }
    }

    private static String getDataDirectoryOwnerName(String dataDirectory) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add("stat");
        // macOS stat takes -f with %Su for the owner name, while GNU stat takes -c with %U.
        if (OSCheckUtil.getOSName().toLowerCase(Locale.ENGLISH).contains("mac os")) {
            cmd.add("-f");
            cmd.add("%Su");
        } else {
            cmd.add("-c");
            cmd.add("%U");
        }
        cmd.add(dataDirectory);
        try (ProcessExecutor processExecutor = new ProcessExecutor.Builder(cmd).setInputStreamLogger(LOGGER).setErrorStreamLogger(LOGGER).setProcessLogger(LOGGER).build()) {
            Process proc = processExecutor.execute();
            String ipStream = new BufferedReader(new InputStreamReader(proc.getInputStream())).readLine();
            // No output means stat failed; the process output is dumped for diagnosis before the
            // failure is raised.
            if (ipStream == null) {
                processExecutor.dump(null, null, null);
                throw new IOException("Error occurred while getting data directory owner name.");
            }
            String dataDirectoryOwnerName = ipStream.trim();
            LOGGER.log(Level.INFO, "Data Directory :: {0}, Owner :: {1}",
                    new Object[] { dataDirectory, dataDirectoryOwnerName });
            return dataDirectoryOwnerName;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Executes command passed as argument
     *
     * @param commandList     command to be passed to Process Builder
     * @param envVariables    to be set to Process Builder environment
     * @return process started
     * @throws IOException when the process cannot be started
     */
    private static Process executeCommand(List<String> commandList, Properties envVariables) throws IOException {
        LOGGER.log(Level.INFO, "Command to be executed {0} ", commandList);
        ProcessBuilder processBuilder = new ProcessBuilder(commandList);
        Map<String, String> environment = processBuilder.environment();
        if (envVariables != null) {
            Enumeration keys = envVariables.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                environment.put(key, envVariables.getProperty(key));
            }
        }
        return processBuilder.start();
    }

    static int getNextAvailablePort(int port) throws Exception {
        // The search starts at port + 1, so the given port itself is never returned. It moves
        // upward until a free port is found, and fails once it passes 65535.
        int newport = port + 1;
        while(!Starter.isPortFree(newport)) {
            newport++;
            if(newport > 65535) {
                throw new Exception("Port is not available for starting old postgres");
            }
        }
        return newport;
    }

    static String disableSSLInJDBCUrl(String url) {
        String[] parts = url.split("\\?");
        String baseUrl = parts[0];
        String urlProps = parts.length > 1 ? parts[1] : "";

        Map<String, String> properties = new LinkedHashMap<>();
        for (String prop : urlProps.split("&")) {
            String[] currentProp = prop.split("=", 2);
            if (currentProp.length > 1) {
                properties.put(currentProp[0], currentProp[1]);
            }
        }
        properties.put("ssl", "false");
        properties.put("sslmode", "disable");

        urlProps = properties.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));

        return baseUrl + "?" + urlProps;
    }
}
