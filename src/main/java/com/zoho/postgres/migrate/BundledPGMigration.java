/*
 * Moves a bundled PostgreSQL installation between versions by swapping directories between the DB
 * home and a backup location, and reverses that swap on downgrade. upgrade first runs
 * preInvokeMigration. A minor upgrade then swaps binaries but keeps the data directory in place. A
 * major upgrade installs the new tree and tries each BundledPGMigration handler in turn; each
 * starts the old server from pgsql_old on a free port, prepares a fresh new server and calls the
 * subclass's doMajorUpgrade. MigrationStatus.getStatus() is the shared state that carries
 * locations, state, chosen tables and failure reasons between the steps, and postInvokeMigration
 * restarts the server only if it was running before.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.ds.query.Column;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.tools.CreateDBUser;
import com.zoho.mickey.tools.postgres.CreatePostgresDBUser;
import com.zoho.mickey.tools.postgres.SetupPostgresDB;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Base for migrations whose new PostgreSQL tree is already extracted under the backup location as
 * pgsql. A subclass supplies only doMajorUpgrade, which runs once both servers are up and both
 * databases are prepared.
 */
public abstract class BundledPGMigration extends AbstractPGMigrate {
    private static final Logger LOGGER = Logger.getLogger(BundledPGMigration.class.getName());

    /**
     * Returns SUCCESS without touching anything when the version difference is SAME or LOWER. Both
     * backup locations are stored in MigrationStatus before preInvokeMigration runs, because it
     * reads the extracted location from there. A FAILURE result from either path still runs the
     * post-migration steps and is then returned.
     */
    @Override
    public MigrationResult upgrade(MigrationConfig migrationConfig) throws Exception {
        if (migrationConfig.getVersionDiffType() == PGVersion.DiffType.LOWER || migrationConfig.getVersionDiffType() == PGVersion.DiffType.SAME) {
            LOGGER.log(Level.INFO, "Upgrade is skipped as the version is same or lower");
            return MigrationResult.SUCCESS;
        }
        Properties srcDbParams = migrationConfig.getSrcDbParams();

        // pgsql_old receives the current installation, while pgsql under the same backup location
        // holds the new tree to be installed.
        File pgsqlOldBackupLocation = new File(migrationConfig.getBackupLocation() + File.separator + "pgsql_old");
        MigrationStatus.getStatus().setOldDBLocation(pgsqlOldBackupLocation);

        File pgsqlNewBackupLocation = new File(migrationConfig.getBackupLocation() + File.separator + "pgsql");
        MigrationStatus.getStatus().setNewDBExtractedLocation(pgsqlNewBackupLocation);
        MigrationStatus.getStatus().setState(MigrationState.PRE_MIGRATING);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Pre Migration Steps in progress");
        preInvokeMigration(migrationConfig);
        MigrationStatus.getStatus().setState(MigrationState.MIGRATING);
        MigrationStatus.getStatus().setStartTime(System.currentTimeMillis());
        MigrationResult migrationResult = MigrationResult.FAILURE;
        // If the minor upgrade throws, this returns FAILURE at once without running
        // postInvokeMigration, so the server is not restarted. A FAILURE it returns normally still
        // reaches the post-migration steps.
        if (migrationConfig.getVersionDiffType() == PGVersion.DiffType.MINOR) {
            try {
                migrationResult = doMinorUpgrade(migrationConfig);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                return migrationResult;
            }
        } else if (migrationConfig.getVersionDiffType() == PGVersion.DiffType.MAJOR) {
            LOGGER.log(Level.INFO, "Moving current database to backup");
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving current database to backup");
            // The whole DB home, data included, is moved to pgsql_old. The old server later runs
            // from there while the new one is built in the DB home.
            boolean isMoved = MigrationUtil.moveDirectoryWithRetry(migrationConfig.getDbHome(), pgsqlOldBackupLocation, migrationConfig.getMoveDirectoryRetries());
            if (!isMoved) {
                String message = "Unable to rename existing Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.";
                LOGGER.severe(message);
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
                return MigrationResult.FAILURE;
            }
            LOGGER.log(Level
                    .INFO, "{0} successfully renamed to {1}", new Object[]{migrationConfig.getOldVersion(), pgsqlOldBackupLocation});

            LOGGER.log(Level.INFO, "Moving new database from backup to DB Home");
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving new database from backup to DB Home");
            // If the new tree cannot be moved in, the old one is moved back, so the DB home is
            // left as it was before this method.
            isMoved = MigrationUtil.moveDirectoryWithRetry(pgsqlNewBackupLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
            if (!isMoved) {
                String message = "Unable to move Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.";
                LOGGER.severe(message);
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
                MigrationUtil.moveDirectoryWithRetry(pgsqlOldBackupLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
                return MigrationResult.FAILURE;
            }
            LOGGER.log(Level.INFO, "{0} successfully moved to {1}", new Object[]{migrationConfig.getNewVersion(), migrationConfig.getDbHome()});

            DBAdapter srcDbAdapter = migrationConfig.getSrcDbAdapter();
            // The source initializer is pointed at pgsql_old because the old binaries and data now
            // live there, not in the DB home.
            srcDbParams.setProperty("db.home", migrationConfig.getBackupLocation() + File.separator + "pgsql_old");
            ((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(srcDbParams);
            String backupDataDirectoryPath = Paths.get(migrationConfig.getBackupLocation(), "pgsql_old", "data").toString();
            LOGGER.log(Level.INFO, "Resetting data directory permission at backup location {0}", backupDataDirectoryPath);
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Resetting data directory permission at backup location");
            // This runs before any server is started from pgsql_old/data.
            MigrationUtil.resetDataDirectoryPermission(migrationConfig.getServerHome(), backupDataDirectoryPath);

            // The superuser password is fetched once and put into both parameter sets.
            // destDbParams starts as a copy of the source settings and is overlaid with the parts
            // splitConnectionURL extracts from the URL. Its db.home points at the DB home, where
            // the new tree now sits.
            String superUserPassword = fetchSuperUserCredentials(migrationConfig, srcDbParams);
            Properties destDbParams = (Properties) srcDbParams.clone();
            String destUrl = destDbParams.getProperty("url");
            Map dbProperties = migrationConfig.getSrcDbAdapter().splitConnectionURL(destUrl);
            destDbParams.putAll(dbProperties);
            srcDbParams.put("superuser_pass", superUserPassword);
            destDbParams.put("superuser_pass", superUserPassword);
            destDbParams.put("db.home", migrationConfig.getDbHome());

            try {
                // The current handler is inserted at index 0 of the list the config returns, so it
                // runs first as the primary and the configured fallbacks follow in order. The list
                // itself is changed by this.
                List<PGMigrate> migrationHandlers = migrationConfig.getFallbackMigrationHandlers();
                migrationHandlers.add(0, this);
                // i is advanced before the handler runs, so inside the catch it already equals the
                // index of the next handler. Example with [this, A, B]: if this throws
                // MigrationFailureException, i is 1, which is below 3, so the data directory is
                // deleted and A runs with isFallback true. If B also fails, i is 3, and the
                // failure is recorded and returned.
                for (int i = 0, handlerCount = migrationHandlers.size(); i < handlerCount; ) {
                    PGMigrate migrationHandler = migrationHandlers.get(i);
                    boolean isFallback = i != 0;
                    i++;

                    if (migrationHandler instanceof BundledPGMigration) {
                        try {
                            LOGGER.log(Level.INFO, "Migrating with migration handler :: {0}", migrationHandler.getClass().getName());
                            // Each handler gets a fresh clone of srcDbParams because
                            // invokeMajorUpgrade rewrites its url and Port for the relocated old
                            // server. destDbParams is shared, so changes such as an SSL-disabled
                            // URL carry over to later handlers. Any returned result, FAILURE
                            // included, ends the loop.
                            migrationResult = ((BundledPGMigration) migrationHandler).invokeMajorUpgrade(migrationConfig, (Properties) srcDbParams.clone(), destDbParams, isFallback);
                            break;
                        } catch (MigrationFailureException migrationFailureException) {
                            LOGGER.log(Level.SEVERE, "Exception occurred while invoking major upgrade " + migrationFailureException.getMessage(), migrationFailureException);
                            if (i < migrationHandlers.size()) {
                                LOGGER.log(Level.INFO, "Cleaning up inconsistent data directory");
                                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Cleaning up inconsistent data directory");
                                // The partly built data directory of the failed attempt is removed
                                // so the next handler initializes a new one. This is also why a
                                // fallback can never reuse the bundled data directory.
                                DeleteUtil.delete(Paths.get(migrationConfig.getDbHome().getAbsolutePath(), "data"));
                                continue;
                            }

                            MigrationStatus.getStatus().setFailureReason(migrationFailureException);
                            return migrationResult;
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, e.getMessage(), e);
                            MigrationStatus.getStatus().setFailureReason(e);
                            return migrationResult;
                        }
                    }

                    // Reached only after a handler that is not a BundledPGMigration, because every
                    // BundledPGMigration attempt breaks, continues or returns. If that handler was
                    // the last entry, the upgrade fails.
                    if (i >= handlerCount) {
                        LOGGER.log(Level.INFO, "Migration attempts have been exhausted");
                        return MigrationResult.FAILURE;
                    }
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
                MigrationStatus.getStatus().setFailureReason(exception);
                return MigrationResult.FAILURE;
            } finally {
                cleanupNewDBAfterMigration(migrationConfig);
                cleanupOldDBAfterMigragtion(migrationConfig);
            }
        }
        // Runs after the minor path or after the handler loop has ended with a result. An
        // exception here turns the result into FAILURE.
        try {
            MigrationStatus.getStatus().setState(MigrationState.POST_MIGRATING);
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Post Migration Steps in progress");
            postInvokeMigration(migrationConfig);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            MigrationStatus.getStatus().setFailureReason(e);
            return MigrationResult.FAILURE;
        }
        return migrationResult;
    }

    /**
     * Performs the data transfer for a major upgrade. invokeMajorUpgrade calls it once the new
     * server is running with the application database prepared, and the old server is running from
     * pgsql_old on its new port. That port is also stored as new_url and new_port in the config's
     * source parameters. A MigrationFailureException thrown here makes upgrade try the next
     * fallback handler.
     */
    protected abstract MigrationResult doMajorUpgrade(MigrationConfig migrationConfig) throws Exception;

    /**
     * Swaps the binaries while the data directory stays in the DB home. Every subdirectory of the
     * DB home except data moves to pgsql_old, then the subdirectories of the extracted pgsql move
     * into the DB home. Each phase undoes itself on failure, and the extracted tree is deleted
     * only after the second phase succeeds.
     */
    protected MigrationResult doMinorUpgrade(MigrationConfig upgradeConfig) throws Exception {
        LOGGER.log(Level.INFO, "Going to perform minor upgrade");
        LOGGER.log(Level.INFO, "Moving current database to backup");
        File pgsqlOldBackupLocation = new File(upgradeConfig.getBackupLocation() + File.separator + "pgsql_old");
        File pgsqlNewBackupLocation = new File(upgradeConfig.getBackupLocation() + File.separator + "pgsql");

        // The two filters differ. The DB home excludes only a directory named data, in any case,
        // while the extracted tree excludes every directory whose name contains data. Loose files
        // are moved in neither case.
        File[] dbHomeDirectories = upgradeConfig.getDbHome().listFiles(file -> file.isDirectory() && !file.getName().equalsIgnoreCase("data"));
        File[] newPGDirectories = pgsqlNewBackupLocation.listFiles(file -> file.isDirectory() && !file.getName().contains("data"));

        // listFiles returns null when the path is not a readable directory. An empty array passes
        // these checks but leaves isMoved false below, which leads to the rollback and FAILURE.
        if (dbHomeDirectories == null) {
            String message = "No directories found to move from current database location to backup location";
            LOGGER.severe(message);
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
            return MigrationResult.FAILURE;
        }
        if (newPGDirectories == null) {
            String message = "No directories found to move from new database backup location to DB Home.";
            LOGGER.severe(message);
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
            return MigrationResult.FAILURE;
        }

        LOGGER.log(Level.INFO, "List of directories in the specified directory :: {0} :: to be moved are :: {1}",
                new Object[]{upgradeConfig.getDbHome(), Arrays.stream(dbHomeDirectories).map(File::getName).collect(Collectors.joining(" :: "))});
        upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving current database to backup");

        // isMoved holds the result of the last move tried, so it ends true only if every directory
        // moved. The finally block reads it even when a move throws.
        boolean isMoved = false;
        try {
            for (File directory : dbHomeDirectories) {
                isMoved = MigrationUtil.moveDirectoryWithRetry(directory, new File(pgsqlOldBackupLocation.getPath(), directory.getName()), upgradeConfig.getMoveDirectoryRetries());
                if (!isMoved) {
                    break;
                }
            }
        } finally {
            if (isMoved) {
                LOGGER.log(Level.INFO, "{0} successfully renamed to {1} except data folder", new Object[]{upgradeConfig.getOldVersion(), pgsqlOldBackupLocation});
            } else {
                String message = "Unable to rename existing Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.";
                LOGGER.severe(message);
                // The rollback moves every directory found in pgsql_old back into the DB home.
                for (File directory : Objects.requireNonNull(pgsqlOldBackupLocation.listFiles())) {
                    if (directory.isDirectory()) {
                        MigrationUtil.moveDirectoryWithRetry(directory, new File(upgradeConfig.getDbHome().getPath(), directory.getName()), upgradeConfig.getMoveDirectoryRetries());
                    }
                }
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
            }
        }

        if (!isMoved) {
            return MigrationResult.FAILURE;
        }

        LOGGER.log(Level.INFO, "Moving new database from backup to DB Home");
        upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving new database from backup to DB Home");
        LOGGER.log(Level.INFO, "List of directories in the specified directory :: {0} :: to be moved are :: {1}",
                new Object[]{pgsqlNewBackupLocation, Arrays.stream(newPGDirectories).map(File::getName).collect(Collectors.joining(" :: "))});

        isMoved = false;
        try {
            for (File directory : newPGDirectories) {
                isMoved = MigrationUtil.moveDirectoryWithRetry(directory, new File(upgradeConfig.getDbHome().getPath(), directory.getName()), upgradeConfig.getMoveDirectoryRetries());
                if (!isMoved) {
                    break;
                }
            }
        } finally {
            if (isMoved) {
                LOGGER.log(Level.INFO, "{0} successfully renamed to {1} except data folder", new Object[]{upgradeConfig.getNewVersion(), upgradeConfig.getDbHome()});
                // The extracted tree is deleted only here, after all its chosen directories have
                // moved. Anything left in it, such as its data directory, goes with it.
                DeleteUtil.delete(pgsqlNewBackupLocation.toPath());
            } else {
                String message = "Unable to move Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.";
                LOGGER.severe(message);
                // The rollback runs in two steps. First every non-data directory now in the DB
                // home goes back to the extracted pgsql location, then the old directories return
                // from pgsql_old, restoring the layout from before this method.
                for (File directory : Objects.requireNonNull(upgradeConfig.getDbHome().listFiles(file -> file.isDirectory() && !file.getName().equalsIgnoreCase("data")))) {
                    MigrationUtil.moveDirectoryWithRetry(directory, new File(pgsqlNewBackupLocation.getPath(), directory.getName()), upgradeConfig.getMoveDirectoryRetries());
                }
                for (File directory : Objects.requireNonNull(pgsqlOldBackupLocation.listFiles())) {
                    if (directory.isDirectory()) {
                        MigrationUtil.moveDirectoryWithRetry(directory, new File(upgradeConfig.getDbHome().getPath(), directory.getName()), upgradeConfig.getMoveDirectoryRetries());
                    }
                }
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
            }
        }

        if (!isMoved) {
            return MigrationResult.FAILURE;
        }

        LOGGER.info("Executing initPgsql script to change data directory permission");
        upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Resetting permissions");
        // With a null password and algorithm, the script is used here to reset data directory
        // permissions, as the log line says.
        MigrationUtil.executeInitPgsqlScript(upgradeConfig.getServerHome(), upgradeConfig.getDbHome().getAbsolutePath(), null, null);
        LOGGER.log(Level.INFO, "Current Postgres version after DB migration ::: {0}", MigrationUtil.getPostgresVersion(upgradeConfig.getDbHome().getAbsolutePath()));
        return MigrationResult.SUCCESS;
    }

    /**
     * Runs before either upgrade path moves anything. It hands the old DB home, the extracted new
     * home and the set of extended conf file names to handleExtendedConfMigration, then calls
     * handlePGConfiguration on the new home, and finally stops the server. The extracted location
     * must already be stored in MigrationStatus.
     */
    @Override
    public void preInvokeMigration(MigrationConfig migrationConfig) throws Exception {
        LOGGER.log(Level.INFO, "Invoked PreInvoke Migration");
        File oldPgHome = migrationConfig.getDbHome();
        File newPgHome = MigrationStatus.getStatus().getNewDBExtractedLocation();

        // Build set of ext conf files to migrate
        Set<String> extFiles = new HashSet<>();

        // Default ext conf files
        extFiles.add("zzframework_ext.conf");
        extFiles.add("aaframework_ext.conf");
        extFiles.add("postgres_ext.conf");

        // Any additional conf files fetched from optionalProperties
        String extConf = migrationConfig.getOptionalProperties().getProperty("ext.conf.files");
        // ext.conf.files is a comma-separated list. Each entry is trimmed and the set drops
        // duplicates, so "a.conf, postgres_ext.conf" adds only a.conf to the three defaults.
        if (extConf != null && !extConf.isEmpty()) {
            String[] extConfFiles = extConf.split(",");
            for (String file : extConfFiles) {
                extFiles.add(file.trim());
            }
        }

        handleExtendedConfMigration(oldPgHome, newPgHome, extFiles);
        handlePGConfiguration(newPgHome, migrationConfig);
        checkAndStopDBServer(migrationConfig);
    }

    /**
     * pg_hba.conf migration from pgsql_old runs only after a major upgrade. The server is then
     * started only if it was running before migration, and the resulting status is recorded.
     */
    @Override
    public void postInvokeMigration(MigrationConfig migrationConfig) throws Exception {
        if (migrationConfig.getVersionDiffType() == PGVersion.DiffType.MAJOR) {
            LOGGER.log(Level.INFO, "Invoked PostInvoke Migration");
            File oldPgHome = MigrationStatus.getStatus().getOldDBLocation();
            File newPgHome = migrationConfig.getDbHome();
            handlePGHbaConfMigration(oldPgHome, newPgHome);
        }
        DBStatus dbStatus = checkAndStartDBServer(migrationConfig);
        MigrationStatus.getStatus().setPostMigrationDBStatus(dbStatus);
    }

    /**
     * Stops the server and picks the major or minor reversal by the version difference. In finally
     * it always tries to start the server again if it was running before migration. An exception
     * from checkAndStartDBServer in finally replaces the returned result or any exception already
     * thrown.
     */
    @Override
    public MigrationResult downgrade(MigrationConfig migrationConfig) throws Exception {
        try {
            checkAndStopDBServer(migrationConfig);
            MigrationStatus.getStatus().setState(MigrationState.MIGRATING);
            MigrationStatus.getStatus().setStartTime(System.currentTimeMillis());
            MigrationResult migrationResult = migrationConfig.getVersionDiffType() == PGVersion.DiffType.MAJOR ? doMajorDowngrade(migrationConfig) : doMinorDowngrade(migrationConfig);
            MigrationStatus.getStatus().setEndTime(System.currentTimeMillis());
            return migrationResult;
        } finally {
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Post Downgrade steps in progress");
            DBStatus dbStatus = checkAndStartDBServer(migrationConfig);
            MigrationStatus.getStatus().setPostMigrationDBStatus(dbStatus);
        }
    }

    /**
     * Stops the server only when it was running before migration, with the stopscript system
     * property set to true around the stop call and back to false after it. The status check then
     * runs in every case, so a server that is still reachable fails the migration. Port may be
     * stored as a number or a string, which String.valueOf handles; a missing Port gives
     * NumberFormatException.
     */
    private void checkAndStopDBServer(MigrationConfig migrationConfig) throws Exception {
        Properties srcDbParams = migrationConfig.getSrcDbParams();
        if (MigrationStatus.getStatus().getPreMigrationDBStatus() == DBStatus.RUNNING) {
            LOGGER.log(Level.INFO, "Stopping existing database for migration");
            System.setProperty("stopscript", "true");
            migrationConfig.getSrcDbAdapter().getDBInitializer().stopDBServer(Integer.parseInt(String.valueOf(srcDbParams.get("Port"))), srcDbParams.getProperty("Server"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
            System.setProperty("stopscript", "false");
        }
        if (((DefaultPostgresDBInitializer) migrationConfig.getSrcDbAdapter().getDBInitializer()).checkServerStatus(srcDbParams.getProperty("Server"), Integer.parseInt(String.valueOf(srcDbParams.get("Port"))), srcDbParams.getProperty("username"))) {
            throw new MigrationFailureException("PostgreSQL Server was not stopped properly");
        }
    }

    /**
     * Builds destination parameters the same way upgrade does: a clone of the source settings,
     * overlaid with the parsed URL, with db.home set to the DB home. The server therefore starts
     * from the installation now in place. It returns RUNNING after a start and STOPPED when
     * nothing was started, which returns the server to its pre-migration state.
     */
    private DBStatus checkAndStartDBServer(MigrationConfig migrationConfig) throws Exception {
        if (MigrationStatus.getStatus().getPreMigrationDBStatus() == DBStatus.RUNNING) {
            Properties destDbParams = (Properties) migrationConfig.getSrcDbParams().clone();
            Map dbProperties = migrationConfig.getSrcDbAdapter().splitConnectionURL(destDbParams.getProperty("url"));
            destDbParams.putAll(dbProperties);
            destDbParams.put("db.home", migrationConfig.getDbHome());

            DBAdapter destDbAdapter = PersistenceInitializer.createDBAdapter(destDbParams);
            destDbAdapter.initialize(destDbParams);
            try {
                MigrationUtil.startDB(destDbAdapter, migrationConfig.getDbHome().getAbsolutePath(), destDbParams.getProperty("url"));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to start PostgreSQL Server with error ", e);
                throw new MigrationFailureException("Failed to start PostgreSQL Server", e);
            }
            return DBStatus.RUNNING;
        }
        return DBStatus.STOPPED;
    }

    /**
     * Reverses a major upgrade by parking the current DB home beside it as pgsql_<millis> and
     * moving pgsql_old back into its place. Example with millis 1000 and DB home /x/pgsql: the
     * home goes to /x/pgsql_1000 and pgsql_old becomes /x/pgsql. The parked copy is deleted on
     * success and moved back on failure.
     */
    protected MigrationResult doMajorDowngrade(MigrationConfig migrationConfig) throws Exception {
        File pgsqlOldBackupLocation = new File(migrationConfig.getBackupLocation() + File.separator + "pgsql_old");

        long currentTimeMillis = System.currentTimeMillis();
        File backupOrigDBLocation = Paths.get(migrationConfig.getDbHome().getParent(), "pgsql_" + currentTimeMillis).toFile();
        LOGGER.log(Level.INFO, "Moving database to backup {0}", backupOrigDBLocation);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving database to backup");
        boolean moveToBackup = MigrationUtil.moveDirectoryWithRetry(migrationConfig.getDbHome(), backupOrigDBLocation, migrationConfig.getMoveDirectoryRetries());
        if (!moveToBackup) {
            LOGGER.log(Level.SEVERE, "Moving database to backup failed.");
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, "Moving database to backup failed.");
            return MigrationResult.FAILURE;
        }

        LOGGER.log(Level.INFO, "Moving backup database {0} to installation", pgsqlOldBackupLocation);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving backup database to installation");
        boolean moveFromBackup = MigrationUtil.moveDirectoryWithRetry(pgsqlOldBackupLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
        MigrationResult returnVal;
        if (moveFromBackup) {
            LOGGER.log(Level.INFO, "PostgreSQL downgraded from {0} to {1}", new Object[]{migrationConfig.getOldVersion(), migrationConfig.getNewVersion()});
            // initPgsql is run only when the restored home has a data directory, to reset its
            // permissions.
            if (Paths.get(migrationConfig.getDbHome().getPath(), "data").toFile().exists()) {
                LOGGER.info("Executing initPgsql script to change data directory permission");
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Resetting Permissions");
                MigrationUtil.executeInitPgsqlScript(migrationConfig.getServerHome(), migrationConfig.getDbHome().getAbsolutePath(), null, null);
            } else {
                LOGGER.info("Skipping initPgsql as data directory doesn't exists");
            }

            returnVal = MigrationResult.SUCCESS;
            LOGGER.log(Level.INFO, "Deleting {0}", backupOrigDBLocation.getAbsolutePath());
            // A failed delete leaves the parked copy in place but does not change the SUCCESS
            // result.
            try {
                DeleteUtil.delete(backupOrigDBLocation.toPath());
            } catch (UncheckedIOException exception) {
                LOGGER.log(Level.SEVERE, "Unable to delete old pgsql[{0}] directory.", backupOrigDBLocation.getAbsolutePath());
            }
        } else {
            String uxmessage = "PostgreSQL downgrade failed. The action can''t be completed because the folder or a file in it is open in another program. Close the folder or file and try again.";
            LOGGER.log(Level.SEVERE, uxmessage);
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, uxmessage);
            LOGGER.log(Level.INFO, "Restoring backup {0} to installation", backupOrigDBLocation);
            MigrationUtil.moveDirectoryWithRetry(backupOrigDBLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
            returnVal = MigrationResult.FAILURE;
        }
        // Runs on success and on failure alike. If fetchSuperUserCredentials backed up
        // database_params.conf, that copy is restored to server.home/conf, where server.home is
        // the system property and defaults to the current directory.
        File backupDBParams = Paths.get(migrationConfig.getBackupLocation(), "pg_migrate", "database_params.conf").toFile();
        if (backupDBParams.exists()) {
            LOGGER.info("Restoring database_params.conf from backup");
            FileUtils.copyFile(backupDBParams, Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile());
        }
        return returnVal;
    }

    /**
     * Reverses a minor upgrade. After such an upgrade, pgsql_old holds only the old non-data
     * directories and the live data directory sits in the current DB home. After parking the home
     * as pgsql_<millis> and moving pgsql_old into place, the data directory is moved out of the
     * parked copy into the restored home, and the parked copy is deleted.
     */
    protected MigrationResult doMinorDowngrade(MigrationConfig migrationConfig) throws Exception {
        File pgsqlOldBackupLocation = new File(migrationConfig.getBackupLocation() + File.separator + "pgsql_old");
        long currentTimeMillis = System.currentTimeMillis();
        File backupOrigDBLocation = Paths.get(migrationConfig.getDbHome().getParent(), "pgsql_" + currentTimeMillis).toFile();
        LOGGER.log(Level.INFO, "Moving database to backup {0}", backupOrigDBLocation);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving database to backup");
        boolean moveToBackup = MigrationUtil.moveDirectoryWithRetry(migrationConfig.getDbHome(), backupOrigDBLocation, migrationConfig.getMoveDirectoryRetries());
        if (!moveToBackup) {
            LOGGER.log(Level.SEVERE, "Moving database to backup failed.");
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, "Moving database to backup failed.");
            return MigrationResult.FAILURE;
        }

        LOGGER.log(Level.INFO, "Moving backup database {0} to installation", pgsqlOldBackupLocation);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving backup database to installation");
        boolean moveFromBackup = MigrationUtil.moveDirectoryWithRetry(pgsqlOldBackupLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
        if (moveFromBackup) {
            Path confFilePath = Paths.get(migrationConfig.getServerHome(), "conf", "Persistence", "persistence-configurations.xml");
            ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());
            // If persistence-configurations.xml does not set StartDBServer to true, or the adapter
            // is not postgres, this returns SUCCESS right after the swap. The data directory is
            // then left inside the parked pgsql_<millis> copy.
            boolean startDBServer = Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));
            if (!startDBServer || !migrationConfig.getSrcDbAdapter().getDBType().equalsIgnoreCase("postgres")) {
                LOGGER.log(Level.INFO, "PostgreSQL data directory move ignored for non-postgres setup.");
                return MigrationResult.SUCCESS;
            }
            // A data directory already present in the restored home is renamed to data_<millis>,
            // using the same millis as the parked home, so the live data can take the name data.
            // With millis 1000 it becomes data_1000, beside pgsql_1000.
            if (Paths.get(migrationConfig.getDbHome().getPath(), "data").toFile().exists()) {
                File oldData = Paths.get(migrationConfig.getDbHome().getPath(), "data").toFile();
                File newData = Paths.get(migrationConfig.getDbHome().getPath(), "data_" + currentTimeMillis).toFile();
                LOGGER.log(Level.INFO, "Renaming data directory in {0} to {1}", new Object[]{oldData, newData});
                boolean renameDataInOld = MigrationUtil.moveDirectoryWithRetry(oldData, newData, migrationConfig.getMoveDirectoryRetries());
                if (!renameDataInOld) {
                    LOGGER.log(Level.SEVERE, "Renaming data directory failed. Leaving with old data directory instead of latest.");
                    migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, "Renaming data directory failed. Leaving with old data directory instead of latest.");
                    return MigrationResult.FAILURE;
                }
            }

            LOGGER.log(Level.INFO, "Moving data directory from {0} to {1}", new Object[]{migrationConfig.getNewVersion(), migrationConfig.getOldVersion()});
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Resetting Permissions");
            // The data directory comes from the parked copy, which is the home the minor upgrade
            // left in place.
            boolean moveDataFromLatest = MigrationUtil.moveDirectoryWithRetry(Paths.get(backupOrigDBLocation.getPath(), "data").toFile(), Paths.get(migrationConfig.getDbHome().getPath(), "data").toFile(), migrationConfig.getMoveDirectoryRetries());
            if (!moveDataFromLatest) {
                String uxmessage = "Unable to move data directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.";
                LOGGER.severe(uxmessage);
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, "Postgres DB migration revert failed. \nThe action can't be completed because the data-directory or a file in it is open in another program. \nClose the folder or file and try again.");
                return MigrationResult.FAILURE;
            }

            LOGGER.log(Level.INFO, "Deleting {0}", backupOrigDBLocation.getPath());
            DeleteUtil.delete(backupOrigDBLocation.toPath());
            LOGGER.log(Level.INFO, "PostgreSQL downgraded from {0} to {1}", new Object[]{migrationConfig.getOldVersion(), migrationConfig.getNewVersion()});
        } else {
            // When moving pgsql_old back fails, the parked home is restored and FAILURE is returned.
            LOGGER.log(Level.SEVERE, "Moving backup database to installation failed.");
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, "Moving backup database to installation failed.");
            LOGGER.log(Level.INFO, "Restoring backup {0} to installation", backupOrigDBLocation);
            MigrationUtil.moveDirectoryWithRetry(backupOrigDBLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
            return MigrationResult.FAILURE;
        }
        return MigrationResult.SUCCESS;
    }

    @Override
    public void cleanup() {
    }

    /**
     * Runs one migration attempt. It initializes the data directory in the DB home, starts and
     * prepares the new server, starts the old server from pgsql_old on the next free port and
     * selects tables and schemas. It then prepares the old server, calls doMajorUpgrade,
     * optionally checks sanity and reconciles the audit entry. A MigrationFailureException is
     * rethrown so upgrade can fall back, while any other exception is recorded and turned into
     * FAILURE. Both servers are stopped and logs copied in finally.
     */
    private MigrationResult invokeMajorUpgrade(MigrationConfig upgradeConfig, Properties srcDbParams, Properties destDbParams, boolean isFallback) throws Exception {
        upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating with " + (isFallback ? "fallback" : "primary") + " migration handler");
        MigrationResult migrationResult = MigrationResult.FAILURE;
        DBAdapter srcDbAdapter = upgradeConfig.getSrcDbAdapter();
        DBAdapter destDbAdapter = null;
        File scriptDir = null;
        boolean oldDBStarted = false;
        boolean newDBStarted = false;
        try {
            LOGGER.log(Level.INFO, "Destination DB Params :: {0}", MigrationUtil.maskSensitiveProperties(destDbParams));
            destDbAdapter = PersistenceInitializer.createDBAdapter(destDbParams);
            destDbAdapter.initialize(destDbParams);

            LOGGER.log(Level.INFO, "Going to proceed with bundled data directory");
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Going to proceed with bundled data directory");
            List<Properties> existingRecords = MigrationUtil.getExistingConfFileRecords(new File(upgradeConfig.getBackupLocation() + File.separator + "pgsql_old"));
            LOGGER.log(Level.INFO, "HBA Records in old pg_hba.conf  :: {0}", existingRecords);
            // The password algorithm of the old pg_hba.conf records is read and passed to the init
            // script in both branches below.
            String oldAlgorithm = MigrationUtil.getAlgorithm(existingRecords);
            // Only the primary handler reuses the bundled data directory, and only when the config
            // asks for it. A fallback runs after upgrade has deleted that directory, so it always
            // initializes a new one.
            if (!isFallback && upgradeConfig.isReuseDataDir()) {
                List<Properties> newRecords = MigrationUtil.getExistingConfFileRecords(upgradeConfig.getDbHome());
                LOGGER.log(Level.INFO, "HBA Records in new pg_hba.conf  :: {0}", newRecords);
                String newAlgorithm = MigrationUtil.getAlgorithm(newRecords);
                // When the two algorithms differ, the superuser password is passed to the init
                // script, and otherwise null is passed. A difference is logged as severe but does
                // not stop the attempt.
                boolean isAlgorithmDifferent = !oldAlgorithm.equals(newAlgorithm);
                if (isAlgorithmDifferent) {
                    LOGGER.log(Level.SEVERE, "Both data directory algorithms are different");
                }
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing data directory");
                MigrationUtil.executeInitPgsqlScript(upgradeConfig.getServerHome(), upgradeConfig.getDbHome().getAbsolutePath(), isAlgorithmDifferent ? destDbParams.getProperty("superuser_pass") : null, oldAlgorithm);
                LOGGER.log(Level.INFO, "PostgreSQL Database System Identifier :: {0}", PostgresConfUtil.getSystemIdentifier(upgradeConfig.getDbHome()));
            } else {
                LOGGER.log(Level.INFO, "Going to proceed initializing new data directory");
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing data directory");
                MigrationUtil.executeInitPgsqlScript(upgradeConfig.getServerHome(), upgradeConfig.getDbHome().getAbsolutePath(), destDbParams.getProperty("superuser_pass"), oldAlgorithm);
            }
            LOGGER.info("Going to start new DB server");
            // The lambdas below may capture only effectively final locals, and destDbAdapter is
            // assigned after its declaration, so this copy is what they use.
            DBAdapter finalDestDbAdapter = destDbAdapter;
            // newDBStarted records whether startDB reported a start, and decides in finally
            // whether the new server is shut down.
            newDBStarted = destDbAdapter.startDB(destDbParams.getProperty("url"), "temp", null);
            prepareNewDBForMigration(upgradeConfig, destDbAdapter, destDbParams);
            DataSource destDataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), destDbParams).getDataSource();
            upgradeConfig.getNewDBHandlers().forEach(newDbHandler -> newDbHandler.preHandle(finalDestDbAdapter, destDataSource));
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Destination Database");

            // The old server is moved off its original port to the next available one. Example: if
            // Port is 5432 and getNextAvailablePort returns 5433, 5432 in the URL becomes 5433 and
            // Port becomes 5433 in this clone.
            int port = Integer.parseInt(String.valueOf(srcDbParams.get("Port")));
            int newport = MigrationUtil.getNextAvailablePort(port);
            LOGGER.log(Level.INFO, "New Port for starting old DB :: {0}", newport);
            String newURL = srcDbParams.getProperty("url").replaceAll("" + port, "" + newport);
            srcDbParams.setProperty("url", newURL);
            srcDbParams.setProperty("Port", "" + newport);

            // The local srcDbParams is a clone, so the relocated URL and port are also written to
            // the config's own source parameters as new_url and new_port.
            upgradeConfig.getSrcDbParams().setProperty("new_url", newURL);
            upgradeConfig.getSrcDbParams().setProperty("new_port", "" + newport);
            LOGGER.info("Going to initialize Old DB server");
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing Old DB Server for Migration");
            MigrationUtil.startDB(srcDbAdapter, srcDbParams.getProperty("db.home"), newURL);
            // This is set only after startDB returns, so a failed start is not followed by a stop
            // in finally.
            oldDBStarted = true;
            DataSource srcDataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), srcDbParams).getDataSource();
            // on fallback we have already invoked the handle method.
            if (!isFallback) {
                upgradeConfig.getOldDBHandlers().forEach(oldDBhandler -> oldDBhandler.preHandle(srcDbAdapter, srcDataSource));
            }
            // Table and schema selection runs against the old server on every attempt, so
            // MigrationStatus holds the lists from the most recent one.
            assessTablesForMigration(upgradeConfig, srcDataSource);
            assessAvailableSchemas(srcDataSource);
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Old DB Server for Migration");
            // copyUpgradeLogs moves this directory away in finally, so a later attempt normally
            // creates it again.
            scriptDir = new File(upgradeConfig.getBackupLocation() + File.separator + "_pgupgrade");
            if (!scriptDir.exists()) {
                LOGGER.log(Level.INFO, "Creating script directory :: {0}, status :: {1}", new Object[]{scriptDir, scriptDir.mkdirs()});
            }
            // The script directory belongs to the postgres user (700), as whom the upgrade tools
            // run through su when started as root, and no other user can write to it.
            MigrationUtil.changeOwnershipOfFile(scriptDir.getAbsolutePath(), "postgres", "postgres", true);
            MigrationUtil.changePermissionOfFile(scriptDir.getAbsolutePath(), "700");
            // Fallback shall not be performed on old db
            if (!isFallback) {
                // This may restart the old server with a temp config. That file stays in
                // pgsql_old/ext_conf until upgrade deletes it in its finally block.
                prepareOldDBForMigration(upgradeConfig, srcDbAdapter, srcDbParams, srcDataSource);
            }
            migrationResult = doMajorUpgrade(upgradeConfig);

            PostgreSQLSanity postgreSQLSanity = upgradeConfig.getSanityTester();
            // Sanity is tested only when the config asks for it. A failed test throws
            // MigrationFailureException, which makes upgrade try the next handler.
            if (upgradeConfig.testSanity()) {
                LOGGER.log(Level.INFO, "Going to test sanity of migrated tables");
                MigrationStatus.getStatus().setState(MigrationState.VERIFYING);
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Testing sanity of migrated tables");
                if (!postgreSQLSanity.testSanity(srcDbParams, destDbParams)) {
                    throw new MigrationFailureException("PostgreSQL upgrade sanity failed.");
                }
            }
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Auditing");
            updateAuditEntry(destDbAdapter, destDataSource, destDbParams.getProperty("superuser_pass"));
            // postHandle runs for old DB handlers on every attempt, although their preHandle ran
            // only on the primary one.
            upgradeConfig.getOldDBHandlers().forEach(oldDBHandler -> oldDBHandler.postHandle(srcDbAdapter, srcDataSource));
            upgradeConfig.getNewDBHandlers().forEach(newDBHandler -> newDBHandler.postHandle(finalDestDbAdapter, destDataSource));
        } catch (MigrationFailureException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem during upgrade.", e);
            MigrationStatus.getStatus().setFailureReason(e);
            return MigrationResult.FAILURE;
        } finally {
            // A failure to stop the old server is rethrown as IOException, unless the config says
            // to ignore the old server's shutdown state; then only a warning is logged.
            if (oldDBStarted) {
                LOGGER.info("Going to stop old postgres");
                try {
                    MigrationUtil.stopDB(srcDbAdapter, srcDbParams.getProperty("db.home"), srcDbParams.getProperty("url"));
                } catch (IOException exception) {
                    if (!upgradeConfig.isIgnoreOldDBShutdownState()) {
                        throw exception;
                    }
                    LOGGER.log(Level.WARNING, "The old database has not been stopped. Ignoring the old db shutdown state");
                }
            }
            if (newDBStarted) {
                LOGGER.info("Going to stop new postgres");
                destDbAdapter.shutDownDB(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"));
            }
            // Logs are copied even when the attempt failed, with scriptDir still null if it was
            // never created.
            copyUpgradeLogs(upgradeConfig.getServerHome(), scriptDir, upgradeConfig.getBackupLocation() + File.separator + "pgsql_old", upgradeConfig.getDbHome().getAbsolutePath());
        }
        return migrationResult;
    }

    /**
     * public is always added to the schemas from the provider, which changes the set the provider
     * returned. Without a DeferredTableProvider no tables are deferred. Without a SkipTableHandler
     * the config's list is used, and a null list means nothing is skipped.
     */
    private void assessTablesForMigration(MigrationConfig upgradeConfig, DataSource srcDataSource) throws Exception {
        upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Assessing Tables for Migration");
        try (Connection connection = srcDataSource.getConnection()) {
            Set<String> schemasToMigrate = upgradeConfig.getSchemaProvider().getSchemasToMigrate(connection);
            schemasToMigrate.add("public");
            DeferredTableProvider deferredTableProvider = upgradeConfig.getDeferredTableProvider();
            Map<String, Integer> deferredTablesMap = deferredTableProvider != null ? deferredTableProvider.getDeferredTablesWithPriorities(connection) : new HashMap<>();
            SkipTableHandler skipTableHandler = upgradeConfig.getSkipTableHandler();
            List<String> skipTables = skipTableHandler != null ? skipTableHandler.getTablesToSkipData(connection) : upgradeConfig.getTablesToSkipData();
            if (skipTables == null) {
                skipTables = new ArrayList<>();
            }
            filterTables(connection, schemasToMigrate, skipTables, deferredTablesMap);
        }
    }

    /**
     * Collects every schema name except those matching pg_% and information_schema, and stores the
     * list in MigrationStatus. Unlike the table selection, this covers all schemas, not only those
     * chosen for migration.
     */
    private void assessAvailableSchemas(DataSource srcDataSource) throws SQLException {
        String schemaListSQL = "select nspname from pg_namespace where nspname not like ? and nspname <> ?;";
        List<String> availableSchemas = new ArrayList<>();
        try (Connection connection = srcDataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(schemaListSQL)) {
            statement.setString(1, "pg_%");
            statement.setString(2, "information_schema");
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String schemaName = resultSet.getString("nspname");
                    availableSchemas.add(schemaName);
                }
            }
        }
        MigrationStatus.getStatus().setAvailableSchemas(availableSchemas);
    }

    /**
     * Runs getPartitionMapperSQL once per schema and maps each root partitioned table to the set
     * of all its descendants. Example: root orders in public with partitions orders_a and orders_b
     * gives orders mapped to {orders_a, orders_b}, while a root in schema s is keyed as s.orders.
     * Names follow the public-unqualified rule of fetchAllTables, so keys match normalized table
     * names.
     */
    private static HashMap<String, Set<String>> getPartitionedTablesMap(Connection connection, Set<String> schemasToMigrate) throws SQLException {
        HashMap<String, Set<String>> partitionedTablesMap = new HashMap<>();
        String sql = getPartitionMapperSQL();
        for (String schema : schemasToMigrate) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.setString(1, schema);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        String parent = resultSet.getString("parent");
                        String descendants = resultSet.getString("descendants");
                        Set<String> childTables = new HashSet<>(Arrays.asList(descendants.split(",")));
                        partitionedTablesMap.put(parent, childTables);
                    }
                }
            }
        }
        return partitionedTablesMap;
    }

    /**
     * Finds every table in the given schemas that a foreign key points to, since confrelid is the
     * referenced table, and names it the way fetchAllTables does. filterTables uses the result to
     * refuse deferring such tables.
     */
    private Set<String> getParentTables(Connection connection, Set<String> schemas) throws SQLException {
        Set<String> parents = new HashSet<>();
        String sql =
                "SELECT DISTINCT n.nspname AS s, c.relname AS t " +
                        "FROM pg_constraint con " +
                        "JOIN pg_class c ON con.confrelid = c.oid " +
                        "JOIN pg_namespace n ON c.relnamespace = n.oid " +
                        "WHERE con.contype = 'f' AND n.nspname = ANY(?)";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setArray(1, connection.createArrayOf("text", schemas.toArray()));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String s = rs.getString("s");
                    String t = rs.getString("t");
                    String qualified = "public".equalsIgnoreCase(s) ? t : s + "." + t;
                    parents.add(qualified);
                }
            }
        }
        return parents;
    }

    /**
     * The base step takes direct children of native partitioned tables (relkind p) whose parent
     * lives in the bound schema. The recursive step adds the children of those children, carrying
     * the root name along, so every level below a root is grouped under it. The outer query
     * returns one row per root with its descendants joined by commas in sorted order, and
     * getPartitionedTablesMap splits them again.
     */
    private static String getPartitionMapperSQL() {
        String sql = "WITH RECURSIVE all_parts AS (\n" +
                "    -- Base step: direct children of root partitioned tables\n" +
                "    SELECT\n" +
                "        CASE \n" +
                "            WHEN nsp_parent.nspname = 'public' THEN parent.relname\n" +
                "            ELSE nsp_parent.nspname || '.' || parent.relname\n" +
                "        END AS root_parent,\n" +
                "        CASE \n" +
                "            WHEN nsp_child.nspname = 'public' THEN child.relname\n" +
                "            ELSE nsp_child.nspname || '.' || child.relname\n" +
                "        END AS child\n" +
                "    FROM pg_inherits\n" +
                "    JOIN pg_class parent ON parent.oid = inhparent\n" +
                "    JOIN pg_namespace nsp_parent ON nsp_parent.oid = parent.relnamespace\n" +
                "    JOIN pg_class child  ON child.oid  = inhrelid\n" +
                "    JOIN pg_namespace nsp_child ON nsp_child.oid  = child.relnamespace\n" +
                "    WHERE parent.relkind = 'p'  -- native partitioned table\n" +
                "\t\tand nsp_parent.nspname=?\n" +
                "    UNION ALL\n" +
                "\n" +
                "    -- Recursive step: grandchildren, great-grandchildren, ...\n" +
                "    SELECT\n" +
                "        ap.root_parent,\n" +
                "        CASE \n" +
                "            WHEN nsp_child.nspname = 'public' THEN child.relname\n" +
                "            ELSE nsp_child.nspname || '.' || child.relname\n" +
                "        END\n" +
                "    FROM all_parts ap\n" +
                "    JOIN pg_inherits pi ON pi.inhparent::regclass::text = ap.child\n" +
                "    JOIN pg_class child ON child.oid = pi.inhrelid\n" +
                "    JOIN pg_namespace nsp_child ON nsp_child.oid = child.relnamespace\n" +
                ")\n" +
                "SELECT\n" +
                "    root_parent AS parent,\n" +
                "    string_agg(child, ',' ORDER BY child) AS descendants\n" +
                "FROM all_parts\n" +
                "GROUP BY root_parent\n" +
                "ORDER BY root_parent;";
        return sql;
    }

    /**
     * Splits the tables of the chosen schemas into those to migrate now and those to skip or
     * defer, and stores the lists in MigrationStatus. Names are matched after normalize, so an
     * unquoted Sales.Orders matches sales.orders. A name that is not a fetched table but is a key
     * of the partition map stands for all its partitions. Deferred entries are handled before skip
     * entries, so a table in both lists is recorded as deferred.
     */
    private void filterTables(Connection connection, Set<String> schemas, List<String> skipTables,
                              Map<String, Integer> deferredTablesMap) throws Exception {
        LinkedHashSet<String> allTables = fetchAllTables(connection, schemas);
        // With nothing to skip or defer, every fetched table is migrated, and the skip and
        // deferred lists in MigrationStatus are left as they were.
        if (skipTables.isEmpty() && deferredTablesMap.isEmpty()) {
            MigrationStatus.getStatus().setTables(Collections.unmodifiableList(new ArrayList<>(allTables)));
            return;
        }
        if (!deferredTablesMap.isEmpty()) {
            // A deferred table that a foreign key references fails the whole assessment with a
            // plain Exception, not a MigrationFailureException.
            Set<String> parentTables = getParentTables(connection, schemas);
            for (String deferredTable : deferredTablesMap.keySet()) {
                if (parentTables.contains(normalize(deferredTable))) {
                    throw new Exception("Deferred table " + deferredTable + " is a referenced table. Referenced tables cannot be deferred.");
                }
            }
        }

        Map<String, Set<String>> partitionMap = getPartitionedTablesMap(connection, schemas);

        Set<String> skipTablesInDBCase = new LinkedHashSet<>();
        List<DeferredTable> deferredTablesInfo = new ArrayList<>();

        // Worked example: tables [a, b, s.c] with deferred {B: 1} and skip [S.C] give migrate [a]
        // and skip [b, s.c]. They also give one DeferredTable holding the given name B, the
        // normalized b and priority 1.
        for (Map.Entry<String, Integer> entry : deferredTablesMap.entrySet()) {
            String normKey = normalize(entry.getKey());
            if (allTables.remove(normKey)) {
                skipTablesInDBCase.add(normKey);
                deferredTablesInfo.add(new DeferredTable(entry.getKey(), normKey, entry.getValue()));
            } else {
                Set<String> partitions = partitionMap.getOrDefault(normKey, Collections.emptySet());
                if (!partitions.isEmpty()) {
                    LOGGER.log(Level.INFO, "Deferring {0} partition(s) for parent ''{1}'': {2}",
                            new Object[]{partitions.size(), entry.getKey(), partitions});
                    for (String partition : partitions) {
                        // Each partition takes the priority of its parent entry. A partition
                        // already removed, for example by an earlier entry, is not added twice.
                        if (allTables.remove(partition)) {
                            skipTablesInDBCase.add(partition);
                            deferredTablesInfo.add(new DeferredTable(partition, partition, entry.getValue()));
                        }
                    }
                }
            }
        }

        for (String skipTable : skipTables) {
            String normKey = normalize(skipTable);
            if (allTables.remove(normKey)) {
                skipTablesInDBCase.add(normKey);
            } else {
                Set<String> partitions = partitionMap.getOrDefault(normKey, Collections.emptySet());
                if (!partitions.isEmpty()) {
                    LOGGER.log(Level.INFO, "Skipping {0} partition(s) for parent ''{1}'': {2}",
                            new Object[]{partitions.size(), skipTable, partitions});
                    for (String partition : partitions) {
                        if (allTables.remove(partition)) {
                            skipTablesInDBCase.add(partition);
                        }
                    }
                }
            }
        }

        LOGGER.log(Level.INFO, "Tables whose data migration will be skipped or deferred during upgrade :: {0} :: {1}",
                new Object[]{skipTablesInDBCase.size(), skipTablesInDBCase});
        MigrationStatus.getStatus().setTables(Collections.unmodifiableList(new ArrayList<>(allTables)));
        MigrationStatus.getStatus().setSkipTables(Collections.unmodifiableList(new ArrayList<>(skipTablesInDBCase)));
        if (!deferredTablesInfo.isEmpty()) {
            MigrationStatus.getStatus().setDeferredTablesInfo(deferredTablesInfo);
        }
    }

    /**
     * Lists ordinary tables (JDBC type TABLE) schema by schema, in order of discovery. Public
     * tables are named without a schema prefix and others as schema.table, and the LinkedHashSet
     * keeps that order and drops duplicates.
     */
    private LinkedHashSet<String> fetchAllTables(Connection connection, Set<String> schemas) throws SQLException {
        LinkedHashSet<String> allTables = new LinkedHashSet<>();
        DatabaseMetaData meta = connection.getMetaData();

        for (String schema : schemas) {
            try (ResultSet rs = meta.getTables(null, schema, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    String tbl = rs.getString("TABLE_NAME");
                    if (tbl == null || tbl.isEmpty()) {
                        continue;
                    }
                    String qualified = "public".equalsIgnoreCase(schema) ? tbl : schema + "." + tbl;
                    allTables.add(qualified);
                }
            }
        }
        return allTables;
    }

    /**
     * Gets the postgres superuser password from the config's password provider and fails when it
     * is null. If the application connects as postgres, a non-empty password in the source
     * parameters wins. An empty one means database_params.conf is first backed up to pg_migrate
     * and then updated with the provider's password. The chosen value is passed through the
     * postgres DB password provider, and that result is returned.
     */
    private String fetchSuperUserCredentials(MigrationConfig upgradeConfig, Properties srcDbParams) throws Exception {
        upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Fetching super user credentials");
        String superUserPassword;
        String userName = srcDbParams.getProperty("username");
        superUserPassword = upgradeConfig.getPasswordProvider().getPassword(upgradeConfig, "postgres");
        if (superUserPassword == null) {
            throw new MigrationFailureException("Super user password cannot be null");
        }
        if (userName.equals("postgres")) {
            String superUserPasswordFromParams = srcDbParams.getProperty("password");
            if (superUserPasswordFromParams == null || superUserPasswordFromParams.isEmpty()) {
                // doMajorDowngrade copies this backup back when it exists.
                File backUpdbParamsFileForPPP = Paths.get(upgradeConfig.getBackupLocation(), "pg_migrate", "database_params.conf").toFile();
                LOGGER.info("Creating backup of database_params.conf before updating new set password");
                FileUtils.copyFile(Paths.get(upgradeConfig.getServerHome(), "conf", "database_params.conf").toFile(), backUpdbParamsFileForPPP);
                if (!PersistenceUtil.updatePasswordInDBConf(superUserPassword)) {
                    throw new Exception("Unable to Update Password in database paramss");
                }
            } else {
                superUserPassword = superUserPasswordFromParams;
            }
        }
        superUserPassword = PersistenceUtil.getDBPasswordProvider("postgres").getPassword(superUserPassword);
        return superUserPassword;
    }

    /**
     * Readies the freshly started new server in a fixed order: optional password validation for a
     * reused data directory, then extensions and the pgadmin extension in template1. After that
     * come the application user, the version check and the application database, and finally a
     * restart with a temp config. SQL errors around the pgadmin step are wrapped in
     * MigrationFailureException, which lets upgrade fall back.
     */
    private void prepareNewDBForMigration(MigrationConfig upgradeConfig, DBAdapter destDbAdapter, Properties destDbParams) throws Exception {
        if (upgradeConfig.isReuseDataDir()) {
            LOGGER.info("Preparing Destination Database");
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Destination Database");
            MigrationUtil.validateAndChangePassword(destDbParams, upgradeConfig);
        }
        String url = destDbParams.getProperty("url");
        // The URL is pointed at template1 by replacing the database name, because the application
        // database is created only further down. In PostgreSQL, extensions created in template1
        // are copied into databases created from it later.
        url = url.replaceAll(destDbAdapter.getDBProps().getProperty("DBName"), "template1");
        String dbUserCreatorClassName = destDbParams.getProperty("dbusercreator");
        if (dbUserCreatorClassName == null) {
            dbUserCreatorClassName = CreatePostgresDBUser.class.getName();
        }

        LOGGER.log(Level.INFO, "Setting up Destination Database");
        upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Setting up Destination Database");
        // SetupPostgresDB and the user creator are loaded through the context class loader.
        // dbusercreator can name another CreateDBUser class, with CreatePostgresDBUser as the
        // default.
        SetupPostgresDB setupPostgresDB = (SetupPostgresDB) Thread.currentThread().getContextClassLoader().loadClass(SetupPostgresDB.class.getName()).newInstance();
        setupPostgresDB.createExtensions(destDbAdapter, url, "postgres", destDbParams.getProperty("superuser_pass"));

        try (Connection connection = DriverManager.getConnection(url, "postgres", destDbParams.getProperty("superuser_pass"));
             Statement statement = connection.createStatement()) {

            PGVersion newVersion = upgradeConfig.getNewVersion();
            // The pgadmin extension is created only on major version 10 or later; for older
            // versions only that step is skipped.
            if (newVersion.getMajor() < 10) {
                LOGGER.log(Level.INFO, "Skipping pgadmin extension creation - requires PostgreSQL 10+, current version: {0}", newVersion.getMajor());
            } else {
                boolean pgadminExists = isPgadminExists(statement);
                if (!pgadminExists) {
                    // pgadmin is placed in the same schema as citext. If citext is not installed,
                    // getExtensionSchema returns null and the attempt fails.
                    String schema = getExtensionSchema(connection, "citext");
                    if (schema == null) {
                        String message = "Could not create pgadmin extension in template1 database. citext extension schema not found.";
                        LOGGER.log(Level.WARNING, message);
                        throw new MigrationFailureException(message);
                    }

                    LOGGER.log(Level.INFO, "Creating pgadmin extension in schema: {0}", schema);
                    // The schema name comes from pg_namespace and is wrapped in double quotes as
                    // an identifier.
                    String createExtnSQL = "CREATE EXTENSION IF NOT EXISTS \"pgadmin\" SCHEMA \"" + schema + "\"";
                    statement.execute(createExtnSQL);
                    LOGGER.log(Level.INFO, "Successfully created pgadmin extension");
                } else {
                    LOGGER.log(Level.INFO, "pgadmin extension already exists, skipping creation");
                }
            }
        } catch (SQLException e) {
            String message = "Exception occurred while trying to create pgadmin extension if it does not exists";
            LOGGER.log(Level.SEVERE, message, e);
            throw new MigrationFailureException(message, e);
        }
        LOGGER.log(Level.INFO, "Creating DB User in Destination Database");
        upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Creating DB User in Destination Database");
        CreateDBUser createDBUser = (CreateDBUser) Thread.currentThread().getContextClassLoader().loadClass(dbUserCreatorClassName).newInstance();
        createDBUser.createUser(destDbAdapter, url, "postgres", destDbParams.getProperty("superuser_pass"), destDbParams.getProperty("username"), destDbParams.getProperty("password"), "default");

        // The application user's connection to template1 is used for validateVersion before the
        // application database is created. prepareDatabase then runs on that new database.
        try (Connection connection = DriverManager.getConnection(url, destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
            destDbAdapter.validateVersion(connection);
        }
        destDbAdapter.createDB(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"));

        try (Connection connection = DriverManager.getConnection(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
            destDbAdapter.prepareDatabase(connection);
        }
        // The temp config sets max_wal_senders to 0, wal_level to minimal and archive_mode off,
        // plus ssl off when SSL is disabled. The server reads these only after the restart below.
        Path tempConfig = Paths.get(upgradeConfig.getServerHome(), "pgsql", "ext_conf", "zzzzzzzTempConfig.conf");
        try {
            List<String> tempConf = new ArrayList<>();
            tempConf.add("max_wal_senders = 0");
            tempConf.add("wal_level = minimal");
            tempConf.add("archive_mode = off");

            if (upgradeConfig.isSSLDisabled()) {
                tempConf.add("ssl = off");
                if (upgradeConfig.isSSLDisabled()) {
                    String destUrl = destDbParams.getProperty("url");
                    destUrl = MigrationUtil.disableSSLInJDBCUrl(destUrl);
                    // destDbParams is changed in place, so the caller, the sanity test, the
                    // shutdown in invokeMajorUpgrade and any fallback all see the SSL-free URL.
                    destDbParams.put("url", destUrl);
                    LOGGER.log(Level.INFO, "Disabling ssl in destination jdbc url");
                }
            }

            Files.write(tempConfig, tempConf, StandardCharsets.UTF_8);

            // The server is stopped, then ext_conf is set to postgres ownership and mode 700, and
            // only then is the server started again, so the new file takes effect.
            MigrationUtil.stopDB(destDbAdapter, upgradeConfig.getDbHome().getAbsolutePath(), destDbParams.getProperty("url"));
            LOGGER.log(Level.INFO, "Resetting ownership and permissions of ext_conf in new db");
            MigrationUtil.changeOwnershipOfFile(upgradeConfig.getDbHome() + File.separator + "ext_conf", "postgres", "postgres", true);
            MigrationUtil.changePermissionOfFile(upgradeConfig.getDbHome() + File.separator + "ext_conf", "700", true);

            MigrationUtil.startDB(destDbAdapter, upgradeConfig.getDbHome().getAbsolutePath(), destDbParams.getProperty("url"));

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while preparing new database");
            throw exception;
        }
    }

    /**
     * Runs only for the primary handler. It checks whether the old server's lock table can cover
     * four locks for every table and sequence. If not, it raises max_locks_per_transaction through
     * a temp config in pgsql_old/ext_conf and restarts the old server.
     */
    private void prepareOldDBForMigration(MigrationConfig migrationConfig, DBAdapter dbAdapter, Properties dbParams, DataSource dataSource) throws SQLException, IOException {
        List<String> tempConf = new ArrayList<>();
        if (migrationConfig.isSSLDisabled()) {
            tempConf.add("ssl = off");
            String srcUrl = dbParams.getProperty("url");
            srcUrl = MigrationUtil.disableSSLInJDBCUrl(srcUrl);
            LOGGER.log(Level.INFO, "Disabling ssl in source jdbc url");
            dbParams.put("url", srcUrl);
        }

        Path extConfPath = Paths.get(migrationConfig.getBackupLocation(), "pgsql_old", "ext_conf");
        // Without an ext_conf directory in pgsql_old nothing is written and the server is not
        // restarted; only the URL change above applies.
        if (!Files.exists(extConfPath)) {
            return;
        }

        LOGGER.log(Level.INFO, "ext_conf directory already exists in old db :: {0}", extConfPath);
        String totalTables = "SELECT COUNT(*) FROM information_schema.tables WHERE table_type = 'BASE TABLE'";
        String totalSequences = "SELECT COUNT(*) FROM information_schema.sequences";
        String totalConnections = "SHOW MAX_CONNECTIONS";
        String totalLocks = "SHOW MAX_LOCKS_PER_TRANSACTION";

        int tableCount = 0;
        int sequencesCount = 0;
        int connectionCount = 0;
        int locksCount = 0;
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {

            try (ResultSet rs = statement.executeQuery(totalTables)) {
                if (rs.next()) {
                    tableCount = rs.getInt(1);
                }
            }
            try (ResultSet rs = statement.executeQuery(totalSequences)) {
                if (rs.next()) {
                    sequencesCount = rs.getInt(1);
                }
            }
            try (ResultSet rs = statement.executeQuery(totalConnections)) {
                if (rs.next()) {
                    connectionCount = rs.getInt(1);
                }
            }
            try (ResultSet rs = statement.executeQuery(totalLocks)) {
                if (rs.next()) {
                    locksCount = rs.getInt(1);
                }
            }
            LOGGER.log(Level.INFO, "Total Tables along with system tables :: {0}, Total Sequences :: {1}, Total Connections :: {2}, Total Locks :: {3}",
                    new Object[]{tableCount, sequencesCount, connectionCount, locksCount});
            // Required locks are (tables + sequences) × 4, and available locks are max_connections
            // × max_locks_per_transaction. Example: 2000 tables and 500 sequences need 10000,
            // while 100 connections × 64 locks give 6400, so the setting becomes 10000 / 100 + 10
            // = 110. With 900 tables and 100 sequences, 4000 is below 6400 and nothing is added.
            // The exact arithmetic throws ArithmeticException on int overflow, which this catch
            // does not handle.
            int minimumRequiredLocks = Math.multiplyExact(Math.addExact(tableCount, sequencesCount), 4);
            int existingLocks = Math.multiplyExact(connectionCount, locksCount);

            if (existingLocks > minimumRequiredLocks) {
                LOGGER.log(Level.INFO, "Existing MAX_LOCKS_PER_TRANSACTION :: {0} :: is sufficient for migration", locksCount);
            } else {
                int requiredMaxLocks = Math.addExact(Math.floorDiv(minimumRequiredLocks, connectionCount), 10);
                LOGGER.log(Level.INFO, "Updating MAX_LOCKS_PER_TRANSACTION from {0} to {1}", new Object[]{locksCount, requiredMaxLocks});
                tempConf.add("max_locks_per_transaction = " + requiredMaxLocks);
            }

            Path tempConfig = Paths.get(migrationConfig.getBackupLocation(), "pgsql_old", "ext_conf", "zzzzzzzTempConfig.conf");
            // The temp file, including any ssl = off line, takes effect only after the restart
            // below.
            Files.createFile(tempConfig);
            Files.write(tempConfig, tempConf, StandardCharsets.UTF_8);

            LOGGER.log(Level.INFO, "Restarting old DB server");
            MigrationUtil.stopDB(dbAdapter, migrationConfig.getBackupLocation() + File.separator + "pgsql_old", dbParams.getProperty("url"));
            LOGGER.log(Level.INFO, "Resetting ownership and permissions of ext_conf in old db");
            MigrationUtil.changeOwnershipOfFile(migrationConfig.getBackupLocation() + File.separator + "pgsql_old" + File.separator + "ext_conf", "postgres", "postgres", true);
            MigrationUtil.changePermissionOfFile(migrationConfig.getBackupLocation() + File.separator + "pgsql_old" + File.separator + "ext_conf", "700", true);
            MigrationUtil.startDB(dbAdapter, migrationConfig.getBackupLocation() + File.separator + "pgsql_old", dbParams.getProperty("url"));
        } catch (SQLException | IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while validating old database configurations", e);
            throw e;
        }
    }

    /**
     * Deletes the temp config that prepareOldDBForMigration may have written. deleteIfExists makes
     * this a no-op when the file was never created.
     */
    private void cleanupOldDBAfterMigragtion(MigrationConfig migrationConfig) throws IOException {
        Path tempConfig = Paths.get(migrationConfig.getBackupLocation(), "pgsql_old", "ext_conf", "zzzzzzzTempConfig.conf");
        LOGGER.log(Level.INFO, "Going to delete temp config file in old db :: {0} :: if exists", tempConfig);
        Files.deleteIfExists(tempConfig);
    }

    /**
     * Deletes the temp config that prepareNewDBForMigration wrote under the server home's
     * pgsql/ext_conf, or does nothing if it is absent.
     */
    private void cleanupNewDBAfterMigration(MigrationConfig migrationConfig) throws IOException {
        Path tempConfig = Paths.get(migrationConfig.getServerHome(), "pgsql", "ext_conf", "zzzzzzzTempConfig.conf");
        LOGGER.log(Level.INFO, "Going to delete temp config file in new db :: {0} :: if exists", tempConfig);
        Files.deleteIfExists(tempConfig);
    }

    /**
     * Makes the stored postgres password in DBCredentialsAudit match the superuser password. When
     * the decrypted value already equals it, nothing is written. Otherwise the password goes
     * through the DB-specific encryption expression with single quotes doubled, so it's becomes
     * 'it''s'. With no postgres row the comparison fails, and the UPDATE changes no rows.
     */
    private void updateAuditEntry(DBAdapter destDBAdapter, DataSource destDataSource, String superUserPassword) throws SQLException {
        String passwordInDB = getEntryFromAuditTable(destDBAdapter, destDataSource);
        if (superUserPassword.equals(passwordInDB)) {
            LOGGER.log(Level.INFO, "Audit entry integrity verified.");
            return;
        }
        String passwordColString = destDBAdapter.getSQLGenerator().getDBSpecificEncryptionString(getPasswordColumnForAuditTable(), "'" + superUserPassword.replace("'", "''") + "'");
        // to change the password in audit table as per actual password if doesn't match actual postgres user password.
        String updateSQL = "UPDATE " + destDBAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") + " SET " + destDBAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD") + " = " + passwordColString + " , LAST_MODIFIED_TIME = '" + new Timestamp(System.currentTimeMillis()) + "' WHERE " + destDBAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = 'postgres'";
        try (Connection connection = destDataSource.getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(updateSQL);
            LOGGER.log(Level.WARNING, "Changed password with actual password as current password in audit table does not match with actual password of postgres user.");
        }
    }

    /**
     * Both the encryption in updateAuditEntry and the decryption in getEntryFromAuditTable build
     * their expressions from this one column definition with data type SCHAR.
     */
    private Column getPasswordColumnForAuditTable() {
        Column passwordColumn = new Column("DBCredentialsAudit", "PASSWORD");
        ColumnDefinition passwordColDef = new ColumnDefinition();
        passwordColDef.setColumnName("PASSWORD");
        passwordColDef.setDataType("SCHAR");
        passwordColumn.setDefinition(passwordColDef);
        return passwordColumn;
    }

    /**
     * Returns the decrypted password of the first postgres row, or null when there is none.
     */
    private String getEntryFromAuditTable(DBAdapter dbAdapter, DataSource destDataSource) throws SQLException {
        String decryptColSQl = dbAdapter.getSQLGenerator().getDBSpecificDecryptionString(getPasswordColumnForAuditTable(), dbAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD"));
        String selectSQL = "SELECT " + decryptColSQl + " FROM " + dbAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") + " WHERE " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = 'postgres'";
        try (Connection connection = destDataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(selectSQL)) {
            if (rs.next()) {
                return rs.getString(1);
            }
        }
        return null;
    }

    /**
     * Collects upgrade logs into logs/pgupgradelogs_<yyyyMMddHHmmss> under the server home. The
     * script directory is moved in as _pgupgrade, and the pg_log directories of the old and new
     * data directories are copied as pg_log_old and pg_log_new. Any exception is logged and
     * swallowed, so this cannot disturb the caller's finally block. The folder name has one-second
     * resolution, so two calls within the same second share one folder.
     */
    protected void copyUpgradeLogs(String serverHome, File scriptDir, String oldPgHome, String newPgHome) {
        String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        File logsBackupFolder = Paths.get(serverHome, "logs", "pgupgradelogs_" + suffix).toFile();
        if (!logsBackupFolder.exists()) {
            LOGGER.log(Level.INFO, "Creating logs directory {0}, status {1}", new Object[]{logsBackupFolder, logsBackupFolder.mkdirs()});
        }
        try {
            boolean status = com.zoho.framework.utils.FileUtils.moveDirectoryWithRetry(scriptDir, Paths.get(logsBackupFolder.getPath(), "_pgupgrade").toFile());
            LOGGER.log(Level.INFO, "Moved logs from {0} to {1} :: [{2}]", new Object[]{scriptDir, logsBackupFolder, status});

            File oldPgLogs = Paths.get(oldPgHome, "data", "pg_log").toFile();
            if (oldPgLogs.exists()) {
                LOGGER.log(Level.INFO, "Copying pg_logs from old PostgreSQL {0} to pg_log_old", oldPgHome);
                com.zoho.framework.utils.FileUtils.copyDirectory(oldPgLogs, new File(logsBackupFolder, "pg_log_old"));
            }

            File newPgLogs = Paths.get(newPgHome, "data", "pg_log").toFile();
            if (newPgLogs.exists()) {
                LOGGER.log(Level.INFO, "Copying pg_logs from new PostgreSQL {0} to pg_log_new", newPgHome);
                com.zoho.framework.utils.FileUtils.copyDirectory(newPgLogs, new File(logsBackupFolder, "pg_log_new"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Returns the schema of the named extension, or null when the extension is not installed or
     * the query fails; a failure is only logged.
     */
    private String getExtensionSchema(Connection connection, String extensionName) {
        String schema = null;
        String getSchemaSQL = "SELECT pg_namespace.nspname FROM pg_extension INNER JOIN pg_namespace ON pg_extension.extnamespace = pg_namespace.oid WHERE pg_extension.extname = ?";
        try (PreparedStatement preparedStatement = connection.prepareStatement(getSchemaSQL)) {
            preparedStatement.setString(1, extensionName);
            try (ResultSet schemaRs = preparedStatement.executeQuery()) {
                if (schemaRs.next()) {
                    schema = schemaRs.getString(1);
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Error while fetching extension schema for " + extensionName, e);
        }
        return schema;
    }

    /**
     * Returns true when pg_extension has a pgadmin row, closing its result set so the caller can
     * reuse the statement.
     */
    private static boolean isPgadminExists(Statement statement) throws SQLException {
        String pgadminExistsQuery = "SELECT 1 FROM pg_extension WHERE extname = 'pgadmin'";
        boolean pgadminExists = false;
        try (ResultSet rs = statement.executeQuery(pgadminExistsQuery)) {
            pgadminExists = rs.next();
        }
        return pgadminExists;
    }

    /**
     * Folds a possibly schema-qualified name the way PostgreSQL treats identifiers: quoted parts
     * keep their case and lose their quotes, unquoted parts are lowercased. Only the first dot
     * splits, so "Sales".Orders gives Sales.orders and A.B.C gives a.b.c. Null stays null.
     */
    private String normalize(String name) {
        if (name == null) return null;
        int dot = name.indexOf('.');
        if (dot >= 0) {
            return normalizePart(name.substring(0, dot)) + "." + normalizePart(name.substring(dot + 1));
        }
        return normalizePart(name);
    }

    private String normalizePart(String part) {
        // A part counts as quoted only when it is longer than two characters, so "" is lowercased
        // as it stands.
        if (part.length() > 2 && part.charAt(0) == '"' && part.charAt(part.length() - 1) == '"') {
            return part.substring(1, part.length() - 1);
        }
        return part.toLowerCase(java.util.Locale.ENGLISH);
    }
}
