/*
 * Moves a PostgreSQL installation's configuration from an old home directory to a new one. The
 * copy helpers copy pg_hba.conf and the named ext_conf files only when they exist in the old home.
 * handlePGConfiguration then rewrites every file already in the new home's ext_conf line by line,
 * following the rules in a MigrationConfig. Because it reads only the new home, extension files
 * copied by handleExtendedConfMigration are rewritten only if that copy runs first.
 */
package com.zoho.postgres.migrate;

import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public abstract class AbstractPGMigrate implements PGMigrate {

    private static final Logger LOGGER = Logger.getLogger(AbstractPGMigrate.class.getName());

    /**
     * pg_hba.conf is looked up under data in both homes; when the old home has none, the new home
     * keeps its own file and nothing is logged.
     */
    protected void handlePGHbaConfMigration(File oldPgHome, File newPgHome) throws Exception {
        File oldPGHbaConf = Paths.get(oldPgHome.getPath(), "data", "pg_hba.conf").toFile();
        if (oldPGHbaConf.exists()) {
            File pgHbaConf = Paths.get(newPgHome.getPath(), "data", "pg_hba.conf").toFile();
            FileUtils.copyFile(oldPGHbaConf, pgHbaConf);
            LOGGER.log(Level.INFO, "pg_hba.conf is copied from {0} to {1}", new Object[]{oldPGHbaConf.getAbsolutePath(), pgHbaConf.getAbsolutePath()});
        }
    }

    /**
     * Each name is resolved under ext_conf in both homes; a missing source is only logged, and an
     * empty set does nothing.
     */
    protected void handleExtendedConfMigration(File oldPgHome, File newPgHome, Set<String> extFiles) throws Exception {
        for (String extFile : extFiles) {
            File oldPgExtConf = Paths.get(oldPgHome.getPath(), "ext_conf", extFile).toFile();
            if (oldPgExtConf.exists()) {
                File pgExtConf = Paths.get(newPgHome.getPath(), "ext_conf", extFile).toFile();
                FileUtils.copyFile(oldPgExtConf, pgExtConf);
                LOGGER.log(Level.INFO, "{0} conf file is copied from {1} to {2}", new Object[]{extFile, oldPgExtConf.getAbsolutePath(), pgExtConf.getAbsolutePath()});
            } else {
                LOGGER.log(Level.INFO, "{0} conf file not found in {1}. No handling done for copying extension file.", new Object[]{extFile, oldPgExtConf.getAbsolutePath()});
            }
        }
    }

    protected void handlePGConfiguration(File newPgHome, MigrationConfig migrationConfig) throws IOException {

        // wal_keep_segments is replaced by wal_keep_size for versions above 12.
        String oldConfig = "wal_keep_segments";
        String newConfig = "wal_keep_size";
        // Without a supplied handler, a renamed key takes the configuration's newValue unchanged;
        // a supplied handler may compute another value from the Configuration.
        Function<Configuration, String> configurationHandler = Objects.isNull(migrationConfig.getConfigurationHandler()) ? (configuration) -> {
            return configuration.getNewValue();
        } : migrationConfig.getConfigurationHandler();
        // read each configuration file in ext_conf.
        try (Stream<Path> dirStream = Files.list(Paths.get(newPgHome.getPath(), "ext_conf"))) {
            // Path.endsWith compares whole name components, so only a file named exactly
            // 00framework_ext.conf is skipped.
            dirStream.filter((path) -> {
                // skip the framework's own configuration file.
                return !path.endsWith("00framework_ext.conf");
            }).forEach((Path path) -> {
                List<String> data = new ArrayList<>();
                try (Stream<String> lineStream = Files.lines(path)) {
                    lineStream.map((line) -> {

                        // Rules are tried in list order and the first whose oldKey occurs anywhere
                        // in the line wins, since matching is by substring. A rule with oldKey
                        // shared_buffers therefore also hits comment lines or longer keys
                        // containing that text.
                        for (Configuration modifiedConfiguration : migrationConfig.getModifiedConfigurations()) {
                            // if the old key is specified and the new key is null then remove the old configuration.
                            if (modifiedConfiguration.getOldKey() != null && modifiedConfiguration.getNewKey() == null && line.contains(modifiedConfiguration.getOldKey())) {
                                // A dropped setting becomes an empty line rather than being
                                // removed, so the file keeps its line count.
                                return "";
                            }

                            if (modifiedConfiguration.getOldKey() != null && modifiedConfiguration.getNewKey() != null && line.contains(modifiedConfiguration.getOldKey())) {
                                return modifiedConfiguration.getNewKey() + " = " + configurationHandler.apply(modifiedConfiguration);
                            }
                        }
                        // Applied only when no rule matched: for a new major version such as 13,
                        // any line mentioning wal_keep_segments becomes the fixed text
                        // wal_keep_size = 160.
                        if (line.contains(oldConfig) && migrationConfig.getNewVersion().getMajor() > 12) {
                            return newConfig + " = 160";
                        }
                        // do nothing, return the line.
                        return line;
                    }).forEach(data::add);
                } catch (IOException e) {
                    // Checked exceptions cannot leave the lambda, so they are wrapped, which also
                    // stops processing of the remaining files.
                    throw new RuntimeException(e);
                }

                // Rules with no oldKey are additions, appended to every processed file except
                // aaframework_ext.conf and zzframework_ext.conf. They use newValue directly,
                // bypassing the handler, and are appended even if the key is already present.
                for (Configuration configuration : migrationConfig.getModifiedConfigurations()) {
                    if (configuration.getOldKey() == null) {
                        if (!(path.getFileName().toString().equals("aaframework_ext.conf") || path.getFileName().toString().equals("zzframework_ext.conf"))) {
                            data.add(configuration.getNewKey() + " = " + configuration.getNewValue());
                        }
                    }
                }
                // A file that was empty and got no additions is not rewritten; otherwise the whole
                // file is replaced with the collected lines.
                if (!data.isEmpty()) {
                    try {
                        Files.write(path, data);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });

        }
    }
}
