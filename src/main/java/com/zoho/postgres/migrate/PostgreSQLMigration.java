/*
 * Drives an upgrade or downgrade of a PostgreSQL installation through two calls on one instance,
 * prepare() and then migrate(), with cleanup() handing teardown to the chosen handler. prepare()
 * reads the persistence configuration, records the running state of the source server and the
 * installed version, checks the backup directory for the migration type and picks a handler class.
 * migrate() then reads the target version, either by unzipping the build into the backup directory
 * or from an earlier backup. It works out the version difference and passes the work to the
 * handler's upgrade or downgrade. Both phases share the MigrationConfig and the MigrationStatus
 * object returned by MigrationStatus.getStatus(), so migrate() relies on the old version and
 * handler class that prepare() stored.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.persistence.ConfigurationParser;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state of its own beyond the configuration; progress, versions and failure reasons go
 * into the shared MigrationStatus so notifiers and callers can read them.
 */
public class PostgreSQLMigration {

    private static final Logger LOGGER = Logger.getLogger(PostgreSQLMigration.class.getName());

    /**
     * Read and also written by this class: old and new versions, handler class and upgrade type
     * are stored back into it for migrate() and for the handlers.
     */
    private final MigrationConfig migrationConfig;

    public PostgreSQLMigration(MigrationConfig migrationConfig) {
        this.migrationConfig = migrationConfig;
        LOGGER.log(Level.INFO, "Migration Configurations");
        LOGGER.log(Level.INFO, migrationConfig.getConfigurations());
    }

    /**
     * Any rule broken about the backup directory or the minimum version ends in a
     * MigrationFailureException before a handler is chosen.
     */
    public void prepare() throws Exception {

        LOGGER.log(Level.INFO, "Preparing Migration Tool for migration");
        MigrationStatus.getStatus().setState(MigrationState.PREPARING);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Migration Tool for migration");
        // JVM-wide system property; it stays set after this method returns.
        System.setProperty("stopscript", "false");

        LOGGER.log(Level.INFO, "Loading persistence-configuration.xml");
        java.nio.file.Path confFilePath = Paths.get(migrationConfig.getServerHome(), "conf", "Persistence", "persistence-configurations.xml");
        ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());

        // Boolean.parseBoolean gives false for a missing key or any text other than "true" in any
        // case, so a missing StartDBServer skips the status check below and rules out
        // DumpMigration.
        boolean startDBServer = Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));

        // The pre-migration DB status is recorded only in this case; otherwise it is left as it
        // was in MigrationStatus.
        if (startDBServer && migrationConfig.getSrcDbAdapter().getDBType().equalsIgnoreCase("postgres")) {
            Properties srcDbParams = migrationConfig.getSrcDbParams();
            // The cast requires the postgres adapter's initializer to be a
            // DefaultPostgresDBInitializer. Port is read through String.valueOf, so it works
            // whether it is stored as a number or as text, but a missing Port becomes "null" and
            // Integer.parseInt throws NumberFormatException.
            DBStatus dbStatus = ((DefaultPostgresDBInitializer) migrationConfig.getSrcDbAdapter().getDBInitializer())
                    .checkServerStatus(srcDbParams.getProperty("Server"),
                            Integer.parseInt(String.valueOf(srcDbParams.get("Port"))),
                            srcDbParams.getProperty("username")) ? DBStatus.RUNNING : DBStatus.STOPPED;
            MigrationStatus.getStatus().setPreMigrationDBStatus(dbStatus);
            LOGGER.log(Level.INFO, "DB Server status before starting migration :: {0}", dbStatus.name());
        }

        // The installed version comes from the current dbHome; migrate() compares it with the
        // extracted or backed-up version.
        migrationConfig.setOldVersion(new PGVersion(MigrationUtil.getPostgresVersion(migrationConfig.getDbHome().getAbsolutePath())));
        MigrationStatus.getStatus().setOldVersion(migrationConfig.getOldVersion());
        LOGGER.log(Level.INFO, "Existing version of PostgreSQL before migration :: {0}", migrationConfig.getOldVersion().version());

        // Upgrade needs a backup directory that is either absent (then created with mode 755) or
        // empty, because the archive is unzipped into it.
        if (migrationConfig.getMigrationType() == MigrationType.UPGRADE) {
            if (!(new File(migrationConfig.getBackupLocation()).exists())) {
                LOGGER.log(Level.INFO, "Creating Backup Location [{0}], Status :: [{1}]", new Object[]{migrationConfig.getBackupLocation(), (new File(migrationConfig.getBackupLocation()).mkdirs())});
                MigrationUtil.changePermissionOfFile(migrationConfig.getBackupLocation(), "755");
            } else if (new File(migrationConfig.getBackupLocation()).listFiles() != null && new File(migrationConfig.getBackupLocation()).listFiles().length != 0) {
                // A null listFiles() result, as for a path that is not a directory, does not count
                // as non-empty and passes this check.
                throw new MigrationFailureException("Backup Location is not empty");
            }
            LOGGER.log(Level.INFO, "Backup Location [{0}] is clean", migrationConfig.getBackupLocation());

            if (migrationConfig.getMinimumVersion() != null) {
                PGVersion minimumVersion = migrationConfig.getMinimumVersion();
                // Compares the numeric getFversion() values; a minimum is enforced only when one
                // is configured.
                if (migrationConfig.getOldVersion().getFversion() < minimumVersion.getFversion()) {
                    throw new MigrationFailureException("Minimum Required version is " + migrationConfig.getMinimumVersion() + ". Current version is " + migrationConfig.getOldVersion().version());
                }
            }
        } else if (migrationConfig.getMigrationType() == MigrationType.DOWNGRADE) {
            // Downgrade restores from the backup, so the directory must exist and hold something;
            // as above, a null listFiles() result is not treated as empty.
            if (!new File(migrationConfig.getBackupLocation()).exists()) {
                throw new MigrationFailureException("Backup Location does not exists");
            } else if (new File(migrationConfig.getBackupLocation()).listFiles() != null && new File(migrationConfig.getBackupLocation()).listFiles().length == 0) {
                throw new MigrationFailureException("Backup Location is empty");
            }
            LOGGER.log(Level.INFO, "Backup Location [{0}] contains data", migrationConfig.getBackupLocation());
        }

        String dbName = migrationConfig.getSrcDbAdapter().getDBType();

        // A handler already set in the configuration is kept. Otherwise DumpMigration is used only
        // when StartDBServer is true and the source is postgres; mysql, mssql and every other case
        // get InstalledDBMigration.
        if (migrationConfig.getMigrationHandler() == null) {
            if (startDBServer && dbName.equalsIgnoreCase("postgres")) {
                migrationConfig.setMigrationHandlerClass(DumpMigration.class.getName());
            } else if (dbName.equalsIgnoreCase("mysql") || dbName.equalsIgnoreCase("mssql"))
            {
                migrationConfig.setMigrationHandlerClass(InstalledDBMigration.class.getName());
            } else {
                migrationConfig.setMigrationHandlerClass(InstalledDBMigration.class.getName());
            }
        }

        LOGGER.log(Level.INFO, "Migration Handler chosen for migration is {0}", migrationConfig.getMigrationHandlerClass());
    }

    /**
     * Returns FAILURE when the handler fails or binary comparison fails, and throws for an unknown
     * type, a LOWER version difference, or a missing backup on downgrade.
     */
    public MigrationResult migrate() throws Exception {

        LOGGER.log(Level.INFO, "Migrating the given database using the defined configuration");
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating the given database using the defined configuration");
        // Load the PostgreSQL JDBC driver.
        Class.forName("org.postgresql.Driver");

        // When dbHome exists but isAccessible() is false, nothing is migrated and SUCCESS is
        // returned. The exception is only created to print a stack trace and is never thrown.
        if (migrationConfig.getDbHome().exists() && !migrationConfig.isAccessible()) {
            new Exception("Postgres database migration skipped, dbHome located outside of the serverHome.").printStackTrace();
            return MigrationResult.SUCCESS;
        }

        MigrationResult migrationResult;
        if (migrationConfig.getMigrationType() == MigrationType.UPGRADE) {
            // A pgsql directory left from an earlier extraction is removed so the unzip starts
            // clean; if deletion fails it is only logged and extraction goes ahead.
            if (new File(migrationConfig.getBackupLocation(), "pgsql").exists()) {
                try {
                    LOGGER.log(Level.INFO, "Cleaning up pgsql directory present in backup location [{0}]", migrationConfig.getBackupLocation());
                    DeleteUtil.delete(new File(migrationConfig.getBackupLocation(), "pgsql").toPath());
                } catch (UncheckedIOException exception) {
                    LOGGER.log(Level.WARNING, "Exception occurred while deleting pgsql directory from backup location", exception);
                }
            }

            LOGGER.log(Level.INFO, "Extracting the given PostgreSQL Archive file");
            // The archive is expected to unpack into a pgsql directory under the backup location,
            // since the new version is read from there next.
            migrationConfig.getArchiver().unzip(migrationConfig.getBuildLocation(), migrationConfig.getBackupLocation());

            PGVersion newPGVersion = new PGVersion(MigrationUtil.getPostgresVersion(migrationConfig.getBackupLocation() + File.separator + "pgsql"));

            migrationConfig.setNewVersion(newPGVersion);

            MigrationStatus.getStatus().setNewVersion(migrationConfig.getNewVersion());
            LOGGER.log(Level.INFO, "Extracted version of PostgreSQL :: {0}", migrationConfig.getNewVersion().version());

            // Computed before the equal-version check below, which can override it with MINOR.
            PGVersion.DiffType versionDiffTypeForUpgrade = MigrationUtil.getVersionDiffTypeForUpgrade(newPGVersion, migrationConfig.getOldVersion());

            // Equal version strings do not prove equal builds, so the SHA-256 of the two postgres
            // executables decides. Identical means the extracted copy is deleted and SUCCESS
            // returned. Different forces a MINOR upgrade, and any error while hashing deletes the
            // copy, records the reason and returns FAILURE.
            if (migrationConfig.getOldVersion().version != null && migrationConfig.getNewVersion().version.equals(migrationConfig.getOldVersion().version)) {
                LOGGER.info("PostgreSQL patch provided is of same version as existing version. Checking if binaries are different.");
                // The executable is postgres.exe on Windows and postgres elsewhere; the old one is
                // under dbHome, the new one under the extracted pgsql.
                Path oldPostgresPath = Paths.get(migrationConfig.getDbHome().getAbsolutePath(), "bin", (OSCheckUtil.isWindows() ? "postgres.exe" : "postgres"));
                Path newPostgresPath = Paths.get(migrationConfig.getBackupLocation(), "pgsql", "bin", (OSCheckUtil.isWindows() ? "postgres.exe" : "postgres"));
                boolean isSameBinary = false;
                try {
                    isSameBinary = isSameBinary(oldPostgresPath, newPostgresPath);
                    if (isSameBinary) {
                        LOGGER.info("Postgres database already migrated/canMigrate() returned false, hence ignoring DB migration steps.");
                        try {
                            LOGGER.log(Level.INFO, "Deleting the extracted PostgreSQL patch");
                            DeleteUtil.delete(Paths.get(migrationConfig.getBackupLocation(), "pgsql"));
                        } catch (UncheckedIOException exception) {
                            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
                        }
                        return MigrationResult.SUCCESS;
                    } else {
                        LOGGER.info("Binaries are different. Hence, proceeding with minor migration.");
                        versionDiffTypeForUpgrade = PGVersion.DiffType.MINOR;
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while comparing PostgreSQL binaries", e);
                    try {
                        LOGGER.log(Level.INFO, "Deleting the extracted PostgreSQL patch due to exception");
                        DeleteUtil.delete(Paths.get(migrationConfig.getBackupLocation(), "pgsql"));
                    } catch (UncheckedIOException deleteException) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while deleting pgsql directory", deleteException);
                    }
                    MigrationStatus.getStatus().setFailureReason(e);
                    return MigrationResult.FAILURE;
                }
            }
            // Stored under setUpgradeType and read back through getVersionDiffType, which the
            // switch and the handler use.
            migrationConfig.setUpgradeType(versionDiffTypeForUpgrade);
            LOGGER.log(Level.INFO, "Upgrade Type :: {0}", migrationConfig.getVersionDiffType());
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "{0} Upgrade", migrationConfig.getVersionDiffType());

            // Every difference type other than INVALID and LOWER reaches the handler. Handler
            // exceptions are caught and turned into FAILURE with the reason recorded, so the
            // summary and completion notice still follow.
            switch (migrationConfig.getVersionDiffType()) {
                default:
                    try {
                        migrationResult = migrationConfig.getMigrationHandler().upgrade(migrationConfig);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                        migrationResult = MigrationResult.FAILURE;
                        MigrationStatus.getStatus().setFailureReason(e);
                    }
                    break;

                case INVALID:
                    LOGGER.info("Skipping data folder migration since migration is supported only for bundled pgsql.");
                    // Returning here skips the COMPLETED state, the summary and the completion
                    // notice.
                    return MigrationResult.SUCCESS;

                case LOWER:
                    String message = "Skipping pgsql migration.." + "the patch version [" + newPGVersion.version + "] is older to the current version [" + migrationConfig.getOldVersion().version + "]";
                    migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
                    // Reports through the notifier first, then aborts migrate() with a plain
                    // Exception instead of returning a result.
                    throw new Exception(message);
            }
        } else if (migrationConfig.getMigrationType() == MigrationType.DOWNGRADE) {
            // Downgrade restores the copy kept as pgsql_old; without it there is nothing to return
            // to.
            if (!(new File(migrationConfig.getBackupLocation() + File.separator + "pgsql_old").exists())) {
                throw new MigrationFailureException("Backup not found");
            }

            // In a downgrade the new version is the backed-up one, meaning the version being
            // returned to.
            PGVersion newPGVersion = new PGVersion(MigrationUtil.getPostgresVersion(migrationConfig.getBackupLocation() + File.separator + "pgsql_old"));

            migrationConfig.setNewVersion(newPGVersion);

            MigrationStatus.getStatus().setNewVersion(migrationConfig.getNewVersion());
            LOGGER.log(Level.INFO, "Backup version of PostgreSQL :: {0}", migrationConfig.getNewVersion().version());

            // Downgrade uses its own version comparison; its result drives the same three-way
            // switch as for upgrade.
            migrationConfig.setUpgradeType(MigrationUtil.getVersionDiffTypeForDowngrade(newPGVersion, migrationConfig.getOldVersion()));
            LOGGER.log(Level.INFO, "Downgrade Type :: {0}", migrationConfig.getVersionDiffType());
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "{0} Downgrade", migrationConfig.getVersionDiffType());

            switch (migrationConfig.getVersionDiffType()) {
                default:
                    try {
                        migrationResult = migrationConfig.getMigrationHandler().downgrade(migrationConfig);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                        migrationResult = MigrationResult.FAILURE;
                        MigrationStatus.getStatus().setFailureReason(e);
                    }
                    break;

                case INVALID:
                    LOGGER.info("Skipping data folder migration since migration is supported only for bundled pgsql.");
                    return MigrationResult.SUCCESS;

                case LOWER:
                    // Which versions count as LOWER here is decided by
                    // getVersionDiffTypeForDowngrade; this branch only reports and aborts.
                    String message = "Skipping pgsql migration.." + "the patch version [" + newPGVersion.version + "] is higher to the current version [" + migrationConfig.getOldVersion().version + "]";
                    migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
                    throw new Exception(message);
            }
        } else {
            // Any type other than UPGRADE or DOWNGRADE is rejected.
            throw new MigrationFailureException("Invalid Migration Type");
        }

        // Set whenever a handler ran, even when it returned or led to FAILURE.
        MigrationStatus.getStatus().setState(MigrationState.COMPLETED);
        if (migrationConfig.logSummary()) {
            MigrationStatus migrationStatus = MigrationStatus.getStatus();

            LOGGER.log(Level.INFO, "----------------------------");
            LOGGER.log(Level.INFO, "PostgreSQL Migration Summary");
            LOGGER.log(Level.INFO, "----------------------------");
            LOGGER.log(Level.INFO, "Migration Type : {0}", migrationConfig.getMigrationType().name());
            LOGGER.log(Level.INFO, "");
            LOGGER.log(Level.INFO, "Old Version : {0}", migrationStatus.getOldVersion().version());
            LOGGER.log(Level.INFO, "New Version : {0}", migrationStatus.getNewVersion().version());
            LOGGER.log(Level.INFO, "");
            if (migrationConfig.getMigrationType() == MigrationType.UPGRADE) {

                // Table counts are filled by upgrade handlers, so they are shown only for UPGRADE.
                LOGGER.log(Level.INFO, "Tables Migrated  : {0}", migrationStatus.getTables().size());
                LOGGER.log(Level.INFO, "Tables Skipped   : {0}", migrationStatus.getSkipTables().size());
                LOGGER.log(Level.INFO, "");
                if (migrationConfig.testSanity()) {
                    LOGGER.log(Level.INFO, "Sanity Failed Tables  : {0}", migrationStatus.getSanityFailedTables().size());
                    LOGGER.log(Level.INFO, "");
                }
            }
            LOGGER.log(Level.INFO, "DB Running Status before migration : {0}", migrationStatus.getPreMigrationDBStatus().name());
            LOGGER.log(Level.INFO, "DB Running Status after migration  : {0}", migrationStatus.getPostMigrationDBStatus().name());
            LOGGER.log(Level.INFO, "");
            // An end time of zero or less means none was recorded; the current time is used so the
            // duration is not computed from zero.
            if (MigrationStatus.getStatus().getEndTime() <= 0) {
                MigrationStatus.getStatus().setEndTime(System.currentTimeMillis());
            }
            // Splits elapsed milliseconds into seconds and remainder: start 1000 and end 62345
            // give 61345 ms, logged as 61 sec 345 ms.
            LOGGER.log(Level.INFO, "Total time taken for migration : {0} sec {1} ms", new Object[]{(MigrationStatus.getStatus().getEndTime() - MigrationStatus.getStatus().getStartTime()) / 1000, (MigrationStatus.getStatus().getEndTime() - MigrationStatus.getStatus().getStartTime()) % 1000});

            LOGGER.log(Level.INFO, "Migration Result : {0}", migrationResult.name());

            if (migrationResult == MigrationResult.FAILURE && migrationStatus.getFailureReason() != null) {
                LOGGER.log(Level.SEVERE, "Failure Reason :: {0}", migrationStatus.getFailureReason());
            }
        }

        // Sent whenever the switch did not return or throw early, whatever the result and whether
        // or not a summary was logged.
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migration Completed");

        return migrationResult;
    }

    /**
     * Does nothing when no handler is available; otherwise the handler owns what it created.
     */
    public void cleanup() throws MigrationFailureException {
        if (migrationConfig.getMigrationHandler() != null) {
            migrationConfig.getMigrationHandler().cleanup();
        }
    }

    /**
     * Streams the file through the digest in 64 KiB blocks (1 << 16 = 65536 bytes), so the whole
     * binary is never held in memory. A missing or unreadable file raises IOException.
     */
    private byte[] sha256(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream is = Files.newInputStream(file)) {
            byte[] buf = new byte[1 << 16];
            int read;
            while ((read = is.read(buf)) != -1) {
                digest.update(buf, 0, read);
            }
        }
        return digest.digest();
    }

    /**
     * Both files are hashed in full before MessageDigest.isEqual compares the two 32-byte digests;
     * any IOException reaches the caller, which treats it as a failed migration.
     */
    private boolean isSameBinary(Path oldFile, Path newFile) throws IOException, NoSuchAlgorithmException {
        return MessageDigest.isEqual(sha256(oldFile), sha256(newFile));
    }
}
