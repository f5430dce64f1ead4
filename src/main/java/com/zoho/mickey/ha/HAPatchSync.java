/*
 * Pulls patch data from the HA peer at startup, but only while a sync_patch_dir directory exists
 * under the server home. First it pulls three named files of the Patch directory from the peer's
 * remote path into the local server home. If that pull succeeds, it deletes sync_patch_dir, and
 * unless the HA config says to ignore patch sync, it then mirrors the whole Patch directory except
 * pgsql_old. Each failure is logged per directory or file and published on the "HATopic" messenger
 * topic as an entry pairing an HAErrorCode with the sync Result. Failure of the first pull is
 * thrown as a RuntimeException, while failure of the full mirror is only reported.
 */
package com.zoho.mickey.ha;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.toolkit.filesync.DefaultFileSynchronizer;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncAction;
import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;

import java.io.File;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class HAPatchSync {
    private static final Logger LOG = Logger.getLogger(HAPatchSync.class.getName());
    /**
     * Resolved once when the class loads, as an absolute, normalized path ending with a separator.
     */
    private static final String SERVER_HOME = Paths.get(AppResources.SERVER_HOME).toAbsolutePath().normalize() + File.separator;

    public void executePatchSync() throws Exception {
        LOG.log(Level.FINER, "Checking for sync patch dir process");
        File syncPatch = new File(SERVER_HOME + File.separator + "sync_patch_dir");
        // Returning here also skips syncPatchDir, so neither pass runs without this directory.
        if (!syncPatch.exists()) {
            LOG.log(Level.INFO, "Sync patch directory is not present in the server. Hence skipping sync patch process.");
            return; 
        }
        LOG.log(Level.INFO, "Syncing patch directory from peer during first start up after ppm applying on other machine");
        try {
            // The include list limits this first pass to these three files inside Patch.
            String[] copyPatchFiles = {"specs.xml", "patchStatus.json", "inf.xml"};
            SyncEntities syncEntities = new SyncEntities();
            SyncDirectory syncDirectory = SyncDirectory.builder().name("Patch").includeFileList(copyPatchFiles).build();
            syncEntities.mirrorDir(syncDirectory);
            SynchronizationBuilder synchronizationBuilder = SynchronizationBuilder.builder()
                                                    .fileSyncConfig(HAUtil.getFileSyncConfig().toBuilder().requiresLogging(true).build())
                                                    .sourcePath(HAUtil.getRemotePath()).destinationPath(Paths.get(AppResources.SERVER_HOME).toFile().getCanonicalPath())
                                                    .addEntities(syncEntities).syncAction(SyncAction.PULL).build();
            Result result = new DefaultFileSynchronizer().sync(synchronizationBuilder);
            // The code treats any entry in either map as a failed directory or file, so both maps
            // must be empty for success.
            if ((!result.getDirResultMap().isEmpty()) || (!result.getFileResultMap().isEmpty())) {
                handlePatchSyncFailure(result, HAErrorCode.ERROR_IN_SYNCING_MANDATORY_FILES_IN_PATCH_ON_STARTUP);
                // The failure is published before this throw, and the catch below rewraps this
                // exception, so callers receive a RuntimeException.
                throw new HAException(HAErrorCode.ERROR_FILE_REPLICATION, "Error in replication directory :: Patch");
            }
            LOG.log(Level.FINER, "deleting sync_patch_dir from the server.");
            // The directory is removed only after a clean pull, so the next startup returns early
            // at the existence check above.
            syncPatch.delete();
        }catch (Exception exp) {
        	LOG.log(Level.SEVERE, "Exception occurred while syncing patch dir ", exp);
            // Only the message of the cause is kept, prefixed by the fixed error tag, and the full
            // mirror below does not run.
            throw new RuntimeException("ERROR_IN_SYNCING_PATCH_AFTER_PPM "+exp.getMessage()); // No I18N
        }
        if (!HAUtil.getHAConfig().isIgnorePatchSync()) {
            syncPatchDir();
        }
    }

    /**
     * Mirrors all of Patch except the pgsql_old subdirectory, and unlike the first pass, a failure
     * here is logged and published but not thrown.
     */
    private void syncPatchDir() throws Exception {
        SyncEntities syncEntities = new SyncEntities();
        SyncDirectory syncDirectory = SyncDirectory.builder().name("Patch").excludeDirList(new String[]{"pgsql_old"}).build();
        syncEntities.mirrorDir(syncDirectory);
        SynchronizationBuilder synchronizationBuilder = SynchronizationBuilder.builder()
                                .fileSyncConfig(HAUtil.getFileSyncConfig().toBuilder().requiresLogging(true).build())
                                .sourcePath(HAUtil.getRemotePath()).destinationPath(Paths.get(AppResources.SERVER_HOME).toFile().getCanonicalPath())
                                .addEntities(syncEntities).syncAction(SyncAction.PULL).build();
        Result result = new DefaultFileSynchronizer().sync(synchronizationBuilder);
        if ((!result.getDirResultMap().isEmpty()) || (!result.getFileResultMap().isEmpty())) {
            handlePatchSyncFailure(result, HAErrorCode.ERROR_IN_SYNCING_PATCH_ON_STARTUP);
        }
    }

    private void handlePatchSyncFailure(Result result, HAErrorCode errorCode) {
        // Logging runs before publishing, so the failed entries are recorded even if publishing
        // fails.
        processSyncResult(result);
        publishPatchSyncFailure(result, errorCode);
    }

    private void publishPatchSyncFailure(Result result, HAErrorCode errorCode) {
        try {
            // A publishing error is only logged at WARNING, so it cannot replace the outcome of
            // the sync, and the mandatory pass still throws.
            Messenger.publish("HATopic", Map.entry(errorCode, result));
        }
        catch (Exception exception) {
            LOG.log(Level.WARNING,"Exception occurred while publishing status of sync patch failure.", exception);
        }
    }

    private void processSyncResult(Result result) {
        // Writes one SEVERE line per failed directory and then one per failed file. For example, a
        // failed directory named Patch and a failed file specs.xml give two lines, "directory  ::
        // Patch" and "files  :: specs.xml".
        Stream.concat(
                              result.getDirResultMap().keySet().stream().map(dir -> "directory  :: "+dir.name()),
                              result.getFileResultMap().keySet().stream().map(file -> "files  :: "+file)
                )
                .forEach(msg -> LOG.log(Level.SEVERE, "Error in replicating {0}", msg));
    }
}
