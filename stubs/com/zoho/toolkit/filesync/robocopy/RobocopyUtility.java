// Stand-in for the file sync toolkit's Windows share helpers. They need Windows (net use,
// PowerShell) and report that they cannot run here.
package com.zoho.toolkit.filesync.robocopy;

import com.zoho.toolkit.filesync.configurations.FileSyncConfig;

public class RobocopyUtility {

    public static boolean encryptWindowsShare(String shareName, FileSyncConfig fileSyncConfig) {
        throw unsupported();
    }

    public static void connectToRemoteDrive(FileSyncConfig fileSyncConfig) {
        throw unsupported();
    }

    public static void disconnectFromNetworkDrive(FileSyncConfig fileSyncConfig) {
        throw unsupported();
    }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Robocopy and Windows shares are available on Windows only");
    }
}
