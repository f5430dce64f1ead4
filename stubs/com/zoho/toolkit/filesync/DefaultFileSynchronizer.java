// Stand-in for the file sync toolkit's synchronizer. With rsync settings each directory and file
// is copied by Debian's rsync over ssh, one rsync run per entry: a mirrored directory also loses
// what the source no longer has, excluded entries are neither copied nor deleted, and a file keeps
// its relative path. A non-zero rsync exit value marks the entry as failed. Robocopy settings are
// refused, as robocopy runs on Windows only.
package com.zoho.toolkit.filesync;

import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;
import com.zoho.toolkit.filesync.rsync.RsyncUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DefaultFileSynchronizer implements FileSynchronizer {

    private static final Logger LOGGER = Logger.getLogger(DefaultFileSynchronizer.class.getName());

    @Override
    public Result sync(SynchronizationBuilder sync) {
        FileSyncConfig fileSyncConfig = sync.fileSyncConfig();
        if (!(fileSyncConfig.config() instanceof RsyncConfig)) {
            throw new UnsupportedOperationException("Robocopy is available on Windows only");
        }
        Result result = new Result();
        SyncEntities entities = sync.syncEntities();
        for (SyncDirectory directory : entities.getMirrorDir()) {
            syncDirectory(sync, directory, true, result);
        }
        for (SyncDirectory directory : entities.getCopyDir()) {
            syncDirectory(sync, directory, false, result);
        }
        for (String file : entities.getFiles()) {
            List<String> command = baseCommand(fileSyncConfig);
            command.add("--relative");
            command.add(side(sync, true, sync.sourcePath() + "/./" + file));
            command.add(side(sync, false, sync.destinationPath() + "/"));
            int exitValue = run(command, fileSyncConfig.requiresLogging());
            if (exitValue != 0) {
                result.getFileResultMap().put(file, new SyncFailResult(exitValue, Collections.emptyMap()));
            }
        }
        return result;
    }

    private void syncDirectory(SynchronizationBuilder sync, SyncDirectory directory, boolean mirror, Result result) {
        List<String> command = baseCommand(sync.fileSyncConfig());
        if (mirror) {
            command.add("--delete");
        }
        for (String dir : directory.excludeDirList()) {
            command.add("--exclude=" + anchor(sync, dir) + "/");
        }
        for (String file : directory.excludeFileList()) {
            command.add("--exclude=" + anchor(sync, file));
        }
        if (!directory.includeFileList().isEmpty()) {
            for (String file : directory.includeFileList()) {
                command.add("--include=/" + file);
            }
            command.add("--exclude=*");
        }
        String relative = directory.name().isEmpty() ? "" : directory.name() + "/";
        command.add(side(sync, true, sync.sourcePath() + "/" + relative));
        command.add(side(sync, false, sync.destinationPath() + "/" + relative));
        int exitValue = run(command, sync.fileSyncConfig().requiresLogging());
        if (exitValue != 0) {
            result.getDirResultMap().put(directory, new SyncFailResult(exitValue, Collections.emptyMap()));
        }
    }

    private static List<String> baseCommand(FileSyncConfig fileSyncConfig) {
        List<String> command = new ArrayList<>(List.of("rsync", "-a", "--mkpath", "-e"));
        command.add(RsyncUtility.sshCommand((RsyncConfig) fileSyncConfig.config()).stream()
                .map(arg -> arg.contains(" ") ? "'" + arg + "'" : arg).collect(Collectors.joining(" ")));
        return command;
    }

    /**
     * The path on the machine of that side: the remote one is the source of a PULL and the
     * destination of a PUSH.
     */
    private static String side(SynchronizationBuilder sync, boolean source, String path) {
        boolean remote = source == (sync.syncAction() == SyncAction.PULL);
        return remote ? RsyncUtility.remoteLogin(sync.fileSyncConfig()) + ":" + path : path;
    }

    /**
     * An exclude entry as a pattern anchored at the synced directory; an absolute path under the
     * source or destination base path is taken relative to it. A bare '*' pattern (no path) is
     * left unanchored and matches names at any depth, as robocopy's exclude lists do.
     */
    private static String anchor(SynchronizationBuilder sync, String entry) {
        if (entry.contains("*") && !entry.contains("/")) {
            return entry;
        }
        for (String base : new String[] { sync.sourcePath(), sync.destinationPath() }) {
            if (!base.isEmpty() && entry.startsWith(base + "/")) {
                return entry.substring(base.length());
            }
        }
        return entry.startsWith("/") ? entry : "/" + entry;
    }

    private static int run(List<String> command, boolean requiresLogging) {
        LOGGER.log(Level.INFO, "Running {0}", command);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    LOGGER.log(requiresLogging ? Level.INFO : Level.FINE, line);
                }
            }
            int exitValue = process.waitFor();
            LOGGER.log(exitValue == 0 ? Level.INFO : Level.SEVERE, "rsync exit value :: {0}", exitValue);
            return exitValue;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot run rsync", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running rsync", e);
        }
    }
}
