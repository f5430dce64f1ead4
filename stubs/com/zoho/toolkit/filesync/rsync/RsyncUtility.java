// Stand-in for the file sync toolkit's rsync helpers: the ssh command rsync runs over, and a
// connectivity check that runs "true" on the remote machine.
package com.zoho.toolkit.filesync.rsync;

import com.zoho.toolkit.filesync.configurations.FileSyncConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RsyncUtility {

    private static final Logger LOGGER = Logger.getLogger(RsyncUtility.class.getName());

    /**
     * Throws when ssh to the remote machine fails.
     */
    public static void checkSSHConnectivity(FileSyncConfig fileSyncConfig) {
        List<String> command = new ArrayList<>(sshCommand((RsyncConfig) fileSyncConfig.config()));
        command.add(remoteLogin(fileSyncConfig));
        command.add("true");
        int exitValue;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            exitValue = process.waitFor();
            LOGGER.log(Level.FINE, "ssh check output :: {0}", output);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot run ssh", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while checking ssh connectivity", e);
        }
        if (exitValue != 0) {
            throw new IllegalStateException("ssh to " + fileSyncConfig.machineName() + " failed with exit value " + exitValue);
        }
    }

    /**
     * ssh without prompts, with the key file when credentials are used.
     */
    public static List<String> sshCommand(RsyncConfig rsyncConfig) {
        List<String> command = new ArrayList<>(List.of("ssh", "-o", "BatchMode=yes", "-o", "ConnectTimeout=30"));
        if (rsyncConfig.useCredentials()) {
            command.add("-i");
            command.add(rsyncConfig.pemFilePath());
        }
        return command;
    }

    /**
     * "user@machine", or the machine alone when no user is configured.
     */
    public static String remoteLogin(FileSyncConfig fileSyncConfig) {
        String username = ((RsyncConfig) fileSyncConfig.config()).username();
        return username == null ? fileSyncConfig.machineName() : username + "@" + fileSyncConfig.machineName();
    }
}
