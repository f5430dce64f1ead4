package com.zoho.mickey.ha.delta;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.zoho.delta.agent.DeltaAgentStatusCode;
import com.zoho.delta.agent.DeltaAgentUtil;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchStatus;
import com.zoho.mickey.ha.DBUtil;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAErrorCode;
import com.zoho.mickey.ha.HAException;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.db.DataBaseHAUtil;
import com.zoho.mickey.ha.delta.internal.HotswapStatus;
import com.zoho.mickey.ha.delta.internal.HotswapUtil;
import com.zoho.mickey.ha.slave.CoreMasterHealthDetector;
import com.zoho.toolkit.filesync.DefaultFileSynchronizer;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncAction;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SyncOperation;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyUtility;
import com.zoho.toolkit.filesync.rsync.RsyncUtility;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Reacts to PatchStatus messages from the messaging layer. Whether onMessage throws depends on the
 * branch: install and restart failures propagate as RuntimeException, while revert failures are
 * only logged.
 */
public class DeltaAgentHAMessageListener implements MessageListener {
    private static final Logger OUT=Logger.getLogger(DeltaAgentHAMessageListener.class.getName());
    /**
     * Peer address cached by getPeerIP after the first non-null lookup, so later events skip the
     * database query.
     */
    private String peerIP;

    /**
     * The cast assumes every message on this listener is a PatchStatus. Codes that match none of
     * the four branches are ignored.
     */
    public void onMessage(Object msg){
        PatchStatus patchStatus=(PatchStatus)msg;

        if(patchStatus.getCode().equals(DeltaAgentStatusCode.PRE_HOTSWAP.get())){
            OUT.log(Level.INFO, "Pre hotswap message is received in HA for patch [{0}].", patchStatus.getPatchInfoList().get(0).getFileName());
            applyHotswapInSecondaryServer(patchStatus);
        }else if(patchStatus.getCode().equals(DeltaAgentStatusCode.PATCH_INSTALLATION_STARTED.get())){
            // The steps run in a fixed order: first the connection check, which throws before any
            // file is pushed; then the PPMs are pushed; then the peer is restarted so that it
            // comes up with them.
            OUT.log(Level.INFO, "Patch installation about to start message is received in HA.");
            // This local variable hides the field of the same name. The cached value still comes
            // from getPeerIP.
            String peerIP=null;
            try {
                peerIP = getPeerIP();
            }catch (Exception e){
                throw new RuntimeException("Exception occurred while get peer ip address.", e);
            }
            if(peerIP==null) {
                OUT.log(Level.INFO, "No other node is present in the system. Hence skipping restart of secondary server.");
                return;
            }
            checkConnectionToSecondaryServer();
            applyHotswapPPMInSecondaryServer(peerIP);
            restartSecondaryServer(peerIP);
        }else if(patchStatus.getCode().equals(DeltaAgentStatusCode.PATCH_HOTSWAP_REVERTED.get())){
            OUT.log(Level.INFO, "Hotswap revert message is received in HA.");
            revertPatchInSecondaryServer(patchStatus);
        }else if(patchStatus.getCode().equals(DeltaAgentStatusCode.PATCH_HOTSWAP_FAILED.get())){
            OUT.log(Level.INFO, "Hotswap failed message is received in HA for patch [{0}].", patchStatus.getPatchInfoList().get(0).getFileName());
            try {
                // This branch shares the revert path with PATCH_HOTSWAP_REVERTED. Any exception is
                // only logged, so a failed peer revert never fails the handling of the primary's
                // failure.
                revertPatchInSecondaryServer(patchStatus);
            }catch (Exception exception){
                OUT.log(Level.WARNING, "Exception occurred while updating current node hotswap status.", exception);
            }
        }
    }

    /**
     * Pushes to the peer the run of hotswap PPMs at the end of the applying order, together with
     * patches.props, the domain keystore and um_instance.config. Any failure is logged and
     * rethrown, so the install-started flow stops before the restart.
     */
    private void applyHotswapPPMInSecondaryServer(String peerIP) {
        try {
            List<String> orderedPatchList;

            Path patchesDir=Paths.get(AppResources.SERVER_HOME, "patches");
            File[] patchFiles = new File(patchesDir.toString()).listFiles();
            // listFiles gives null when the patches directory is missing or cannot be read, so
            // that case is treated as fatal.
            if(patchFiles==null) throw new RuntimeException("Invalid scenario. No patches are present in patches directory.");
            List<String> ppmFilesList = Arrays.stream(patchFiles).map(File::getName).filter(str->str.endsWith(".ppm")).collect(Collectors.toList());

            // An empty list comes back when patches.props is missing or has no patch key.
            // retainAll then empties orderedPatchList, and the next check throws.
            List<PatchInfo> patchInfoList=readPatchMetaInfo(patchesDir.resolve("patches.props").toFile());
            orderedPatchList=patchInfoList.stream().map(PatchInfo::getFileName).collect(Collectors.toList());
            // retainAll keeps the order from patches.props but drops names that have no .ppm file
            // on disk. For example, props A,B,C with only A.ppm and C.ppm present gives [A.ppm,
            // C.ppm].
            orderedPatchList.retainAll(ppmFilesList);
            if(orderedPatchList.isEmpty()) throw new RuntimeException("OrderedPatchList is returned empty or null.");

            // Stale install entries for these patches are cleared on the peer, so later polling
            // does not read an old status.
            for(String patch:orderedPatchList)
                HotswapUtil.deleteHotswapEntry(peerIP, "InstallHotswap_".concat(patch));

            Path lastPatchToBeApplied=patchesDir.resolve(orderedPatchList.get(orderedPatchList.size()-1));
            XmlData infXmlData = UpdateManagerUtil.getInfXmlData(lastPatchToBeApplied.toString());
            // A missing hotswap handler in the last patch's inf data means that nothing trailing
            // is hotswappable, so nothing is pushed.
            if(infXmlData.getHotSwapHandler() == null){
                OUT.log(Level.INFO, "The last patch in applying order is not hotswap PPM, so applying hotswap PPM in secondary is avoided.");
                return;
            }

            //Only the trailing hotswap patches of patches.props are pushed.
            //Search in reverse order.
            List<String> hotswapPatches=new ArrayList<>();
            // Trace: order [A, B, C] where only B has no handler. At i=2, C is hotswap. At i=1, B
            // is not, so subList(2,3) gives [C]. When no entry lacks a handler, the loop ends with
            // the list still empty and the whole order is used.
            for(int i=orderedPatchList.size()-1; i >=0; i--){
                XmlData infData = UpdateManagerUtil.getInfXmlData(patchesDir.resolve(orderedPatchList.get(i)).toString());
                if(infData.getHotSwapHandler() == null){
                    // subList is a view over orderedPatchList, so the later add of patches.props
                    // also grows orderedPatchList.
                    hotswapPatches=orderedPatchList.subList(i+1, orderedPatchList.size());
                    break;
                }
            }

            if(hotswapPatches.isEmpty()){
                hotswapPatches=orderedPatchList;
            }

            //delete pause_agent_patching file in secondary by mirroring an empty patches directory
            Path tempDir=Paths.get(AppResources.SERVER_HOME, "ha_temp", "patches");
            // Both levels are created separately because createDirectory does not create missing
            // parents.
            if(!Files.exists(tempDir.getParent())) Files.createDirectory(tempDir.getParent());
            if(!Files.exists(tempDir)) Files.createDirectory(tempDir);
            SynchronizationBuilder pauseAgentPatchingSyncBuilder=SynchronizationBuilder.builder()
                    .fileSyncConfig(HAUtil.getFileSyncConfig())
                    .sourcePath(AppResources.SERVER_HOME + File.separator +"ha_temp")
                    .destinationPath(HAUtil.getRemotePath())
                    .addDirectory("patches", SyncOperation.MIRROR)
                    .syncAction(SyncAction.PUSH)
                    .build();
            FileSynchronizer fileSynchronizer=new DefaultFileSynchronizer();
            // Retried up to 3 times under the label delete_pause_agent_patching. Any entry in the
            // directory result map counts as a failed sync.
            HotswapUtil.retry(()->{
                        Result result=fileSynchronizer.sync(pauseAgentPatchingSyncBuilder);
                        if(!result.getDirResultMap().isEmpty()) {
                            throw new RuntimeException("Exception occurred while deleting pause_agent_patching file in secondary.");
                        }
                    },
                    "delete_pause_agent_patching",
                    3);

            // The parent ha_temp is deleted only when nothing else is left in it, because
            // restartSecondaryServer uses the same folder.
            Files.deleteIfExists(tempDir);
            if(!Files.list(tempDir.getParent()).findAny().isPresent()) Files.delete(tempDir.getParent());

            // patches.props is added to the include list so that the peer gets the applying order
            // as well as the PPMs.
            hotswapPatches.add("patches.props");
            OUT.log(Level.INFO, "Going to push hotswap ppm to peer node. Patch :: [{0}].", lastPatchToBeApplied);
            SyncDirectory syncDirectory=SyncDirectory.builder()
                    .name("patches")
                    .includeFileList(hotswapPatches.toArray(new String[0]))
                    .build();
            // COPY is used here, unlike the earlier MIRROR, so the push adds only the listed files
            // to the peer's patches directory and leaves the others in place.
            SynchronizationBuilder hotswapPatchesSyncBuilder=SynchronizationBuilder.builder()
                    .fileSyncConfig(HAUtil.getFileSyncConfig())
                    .sourcePath(AppResources.SERVER_HOME)
                    .destinationPath(HAUtil.getRemotePath())
                    .addDirectory(syncDirectory, SyncOperation.COPY)
                    .addFile("conf" + File.separator + DeltaAgentUtil.getKeyStoreBasedOnDomain())
                    .addFile("conf" + File.separator + "um_instance.config")
                    .syncAction(SyncAction.PUSH)
                    .build();
            HotswapUtil.retry(()->{
                        Result result=fileSynchronizer.sync(hotswapPatchesSyncBuilder);
                        // The push counts as successful only when both the file and the directory
                        // result maps are empty. Otherwise the retry runs again, up to 3 times.
                        if(!(result.getFileResultMap().isEmpty() && result.getDirResultMap().isEmpty())) {
                            throw new RuntimeException("Exception occurred while pushing last patch or keystore or um_instance.config files.");
                        }
                    },
                    "push_for_installing_hotswap_ppm",
                    3);
        }catch (Exception exception){
            OUT.log(Level.SEVERE, "Exception occurred while pushing patches directory.", exception);
            throw new RuntimeException("Exception occurred while pushing patches directory.", exception);
        }
    }

    /**
     * Mirrors a stop_server_startup marker in ha_temp to the peer, records a cleanup entry, then
     * asks the peer to restart. The method waits until the peer is seen as down.
     */
    private void restartSecondaryServer(String peerIP){
        try {
            FileSyncConfig fileSyncConfig=HAUtil.getFileSyncConfig();
            OUT.log(Level.INFO, "Going to restart secondary server.");
            File tempFile=Paths.get(AppResources.SERVER_HOME, "ha_temp", "stop_server_startup").toFile();
            // mkdir creates only the last level, which is enough because SERVER_HOME already
            // exists.
            if(!tempFile.getParentFile().exists()) tempFile.getParentFile().mkdir();
            tempFile.createNewFile();
            SynchronizationBuilder synchronizationBuilder=SynchronizationBuilder.builder()
                    .fileSyncConfig(fileSyncConfig)
                    .sourcePath(AppResources.SERVER_HOME)
                    .destinationPath(HAUtil.getRemotePath())
                    .addDirectory("ha_temp", SyncOperation.MIRROR)
                    .syncAction(SyncAction.PUSH)
                    .build();
            FileSynchronizer defaultFileSynchronizer=new DefaultFileSynchronizer();
            // The result of this sync is not checked, unlike the patch pushes.
            defaultFileSynchronizer.sync(synchronizationBuilder);

            HAConfig haConfig= HAUtil.getHAConfig();
            // The entry is stored under this node's own address, with the peer IP as its value.
            HotswapUtil.addHotswapEntry(haConfig.ipaddr(), "DELETE_TEMP_FILE_DURING_STARTUP", peerIP);
            // The local marker is deleted only after the mirror, since the peer's copy is what
            // matters. The next mirror of ha_temp therefore no longer carries it.
            tempFile.delete();

            if(!isPeerServerAlive(peerIP)) {
                OUT.log(Level.INFO, "No other node is alive in the system. Hence skipping restart of secondary server.");
                return;
            }
            HAUtil.restartSecondaryServer();
            // 120 checks with 5-second sleeps make 10 minutes. The loop returns as soon as the
            // peer reports not alive. If the peer is still alive after every check, the method
            // throws.
            for(int i=1; i<=120; i++) {   //10 minutes
                if(!isPeerServerAlive(peerIP)) return;
                Thread.sleep(5000);   //5 seconds
            }
            throw new RuntimeException("Secondary server is not down.");
        }catch (Exception exception){
            OUT.log(Level.SEVERE, "Error occurred during restart of secondary server.");
            throw new RuntimeException("Exception occurred during restart of secondary server.", exception);
        }
    }

    /**
     * Hotswaps one PPM on the peer and blocks until the peer reports a result. When the peer is
     * down, the method only queues INITIATE_HOTSWAP_ON_STARTUP and returns.
     */
    private void applyHotswapInSecondaryServer(PatchStatus patchStatus) {
        try {
            String peerIP=getPeerIP();

            if(peerIP==null){
                OUT.log(Level.INFO, "No other node is present in the system. Hence skipping hotswap in secondary server.");
                return;
            }

            if(!isPeerServerAlive(peerIP)) {
                HotswapUtil.addHotswapEntry(peerIP,
                        getHotswapKeyForPatchFile(patchStatus),
                        HotswapStatus.INITIATE_HOTSWAP_ON_STARTUP.name());
                OUT.log(Level.INFO, "No other node is alive in the system. Hotswap in secondary will be done once secondary comes online.");
                return;
            }

            OUT.log(Level.INFO, "Going to push hotswap patch to the secondary server.");
            File ppmFile = Paths.get(AppResources.SERVER_HOME, "patches", patchStatus.getPatchInfoList().get(0).getFileName()).toFile();

            SynchronizationBuilder synchronizationBuilder=SynchronizationBuilder.builder()
                    .fileSyncConfig(HAUtil.getFileSyncConfig())
                    .sourcePath(AppResources.SERVER_HOME + File.separator + "patches")
                    .destinationPath(HAUtil.getRemotePath() + File.separator + "patches")
                    .addFile(ppmFile.getName())
                    .syncAction(SyncAction.PUSH)
                    .build();
            FileSynchronizer defaultFileSynchronizer=new DefaultFileSynchronizer();
            Result result=defaultFileSynchronizer.sync(synchronizationBuilder);
            // A non-empty file result map means that the single PPM did not reach the peer. The
            // status entry is then never written.
            if(!result.getFileResultMap().isEmpty()) throw new RuntimeException("Failed to push patch file "+ppmFile+" to secondary node.");

            // The request is written only after the file push, so the peer never sees
            // INITIATE_HOTSWAP for a file it does not have.
            HotswapUtil.addHotswapEntry(peerIP,
                    getHotswapKeyForPatchFile(patchStatus),
                    String.valueOf(HotswapStatus.INITIATE_HOTSWAP));
            int counter=0;  //Time check
            String patchKey = getHotswapKeyForPatchFile(patchStatus);
            do {
                // Any value other than INITIATE_HOTSWAP counts as the peer's reply. The entry is
                // then deleted, and only HOTSWAP_UNSUCCESSFUL turns into an exception.
                HotswapStatus hotswapStatus = HotswapStatus.valueOf(HotswapUtil.getHotswapEntry(peerIP, patchKey));
                if (!hotswapStatus.equals(HotswapStatus.INITIATE_HOTSWAP)) {
                    HotswapUtil.deleteHotswapEntry(peerIP, patchKey);
                    OUT.log(Level.INFO, "Hotswap status for patch [{0}] in secondary ::: [{1}].", new String[]{ppmFile.getName(), String.valueOf(hotswapStatus)});
                    if (hotswapStatus.equals(HotswapStatus.HOTSWAP_UNSUCCESSFUL)) {
                        throw new RuntimeException("Hotswap failed for patch " + ppmFile.getName() + " in secondary node.");
                    }
                    return;
                }
                Thread.sleep(5000);
            } while(++counter<120);
            // On timeout the request entry is removed, so the peer does not act on it later.
            HotswapUtil.deleteHotswapEntry(peerIP, patchKey);
            throw new RuntimeException("Hotswap status not received from peer node for 10 minutes.");
        }catch (Exception exception){
            OUT.log(Level.SEVERE, "Exception occurred during patch hotswap in secondary.", exception);
            throw new RuntimeException("Hotswap in secondary failed.", exception);
        }
    }

    /**
     * Asks the peer to revert one patch and waits for the outcome. Every failure, including a
     * reported unsuccessful revert, is logged here and not passed to the caller.
     */
    private void revertPatchInSecondaryServer(PatchStatus patchStatus) {
        try {
            HotswapStatus hotswapStatus;
            int counter=0;  //Time check
            String peerHotswapStatus;
            String peerIP=getPeerIP();

            if(peerIP==null){
                OUT.log(Level.INFO, "No other node is present in the system. Hence skipping revert of patch in secondary.");
                return;
            }
            // Check the peer's pending hotswap entry for this patch
            PatchInfo patchInfo = patchStatus.getPatchInfoList().get(0);
            // If the peer still holds INITIATE_HOTSWAP_ON_STARTUP, it never applied the patch.
            // Deleting that entry is then the whole revert, and it works even when the peer is
            // down.
            peerHotswapStatus = HotswapUtil.getHotswapEntry(peerIP, getHotswapKeyForPatchFile(patchStatus));
            if (peerHotswapStatus != null) {
                //It may be INITIATE_HOTSWAP(has no need to handle) or INITIATE_HOTSWAP_ON_STARTUP.
                hotswapStatus=HotswapStatus.valueOf(peerHotswapStatus);
                if(HotswapStatus.INITIATE_HOTSWAP_ON_STARTUP.equals(hotswapStatus)) {
                    OUT.log(Level.INFO, "Peer server has INITIATE_HOTSWAP_ON_STARTUP status for patch file [{0}]. Hence, deleting the entry since hotswap in primary has failed.", patchInfo.getFileName());
                    HotswapUtil.deleteHotswapEntry(peerIP, getHotswapKeyForPatchFile(patchStatus));    //remove the pending installation for patch which failed installation
                    return;
                }
            }

            // The liveness check comes after the pending-entry check, so a queued install is
            // cancelled even for a peer that is offline.
            if(!isPeerServerAlive(peerIP)) {
                OUT.log(Level.INFO, "No other node is alive in the system. Hence, skipping revert of patch in secondary.");
                return;
            }

            HotswapUtil.addHotswapEntry(peerIP,
                    getRevertKeyForPatchFile(patchStatus),
                    String.valueOf(HotswapStatus.INITIATE_REVERT_HOTSWAP));

            String patchKey=getRevertKeyForPatchFile(patchStatus);
            // The loop ends only on REVERT_HOTSWAP_SUCCESSFUL or REVERT_HOTSWAP_UNSUCCESSFUL. Any
            // other value keeps it polling.
            do {
                peerHotswapStatus = HotswapUtil.getHotswapEntry(peerIP, patchKey);
                if (peerHotswapStatus.equals(HotswapStatus.REVERT_HOTSWAP_SUCCESSFUL.toString()) ||
                        peerHotswapStatus.equals(HotswapStatus.REVERT_HOTSWAP_UNSUCCESSFUL.toString())) break;
                Thread.sleep(5000);
                // The counter goes up after each 5-second sleep, so the throw comes on the 120th
                // sleep, after about 10 minutes.
                if(++counter>=120) throw new RuntimeException("Hotswap status not received from peer node for 10 minutes.");
            } while(true);

            // The revert key is removed whatever the outcome, before the outcome is checked.
            HotswapUtil.deleteHotswapEntry(peerIP, getRevertKeyForPatchFile(patchStatus));
            OUT.log(Level.INFO, "Hotswap status in secondary ::: {0}", peerHotswapStatus);
            if(peerHotswapStatus.equals(HotswapStatus.REVERT_HOTSWAP_UNSUCCESSFUL.toString())){
                throw new RuntimeException("Hotswap revert failed for patch " + patchInfo.getFileName() + " in secondary node" );
            }
        }catch (Exception exception){
            // The exception is logged but not rethrown, so the caller continues either way.
            OUT.log(Level.SEVERE, "Exception occurred during patch hotswap revert in secondary.", exception);
            return ;
        }
    }

    private String getHotswapKeyForPatchFile(PatchStatus patchStatus){
        // For example, a patch file named X.ppm gives InstallHotswap_X.ppm. The same text is built
        // inline when stale entries are cleared.
        return "InstallHotswap_".concat(patchStatus.getPatchInfoList().get(0).getFileName());
    }

    private String getRevertKeyForPatchFile(PatchStatus patchStatus){
        return "RevertHotswap_".concat(patchStatus.getPatchInfoList().get(0).getFileName());
    }

    private String getPeerIP() throws InterruptedException, DataAccessException, HAException {
        // Only a non-null result is cached, so a null lookup is repeated on the next call.
        if(this.peerIP==null) this.peerIP=DBUtil.getOtherNodeIP(false);
        return this.peerIP;
    }

    /**
     * Gives false on any exception. Under HA, the result is the inverse of
     * CoreMasterHealthDetector.checkMasterStatus for the peer. Otherwise it asks whether the peer
     * database is running.
     */
    protected boolean isPeerServerAlive(String peerIP) {
        if(HAHelper.isHAEnabled()) {
            try {
                HAConfig haConfig= HAUtil.getHAConfig();
                // A new detector is built and initialized from the current HAConfig on every call.
                CoreMasterHealthDetector coreMasterHealthDetector=new CoreMasterHealthDetector();
                coreMasterHealthDetector.initialize(haConfig);
                return !coreMasterHealthDetector.checkMasterStatus(peerIP, true);
            }catch (Exception exception){
                OUT.log(Level.INFO, "Exception occurred while checking if peer server is alive in HA.", exception);
            }
            return false;
        }

        try {
            return DataBaseHAUtil.isPeerDataBaseRunning();
        }catch (Exception exception){
            OUT.log(Level.INFO, "Exception occurred while checking if peer server is alive in DB HA.", exception);
            return false;
        }
    }

    /**
     * Checks that the peer is reachable before any push. On Windows this runs only when robocopy
     * uses credentials: it connects, with up to 3 retries, then disconnects. On other systems it
     * checks SSH connectivity. On failure, an ERROR_IN_CONNECTING_TO_REMOTE_NODE status is
     * published on HATopic and the error is rethrown.
     */
    private void checkConnectionToSecondaryServer(){
        try{
            FileSyncConfig fileSyncConfig=HAUtil.getFileSyncConfig();
            if(HAUtil.isWindows()) {
                RobocopyConfig robocopyConfig=(RobocopyConfig) fileSyncConfig.config();
                if(robocopyConfig.useCredentials()) {
                    HotswapUtil.retry(()-> RobocopyUtility.connectToRemoteDrive(fileSyncConfig),
                            "connect_to_secondary_server",
                            3);
                    RobocopyUtility.disconnectFromNetworkDrive(fileSyncConfig);
                }
            }else{
                HotswapUtil.retry(()->RsyncUtility.checkSSHConnectivity(fileSyncConfig),
                        "connect_to_secondary_server",
                        3);
            }
        }catch(Exception exception){
            OUT.log(Level.SEVERE, "Exception occurred while trying to connect to or disconnect from secondary server.", exception);
            try {
                // A failure to publish is only logged, so the original connection error is still
                // the one thrown.
                Messenger.publish("HATopic", new DeltaAgentHAStatus(HAErrorCode.ERROR_IN_CONNECTING_TO_REMOTE_NODE));
            }catch (Exception e){
                OUT.log(Level.SEVERE, "Exception occurred while publishing ERROR_IN_CONNECTING_TO_REMOTE_NODE message.", e);
            }
            throw new RuntimeException("Exception occurred while trying to connect to or disconnect from secondary server.", exception);
        }
    }

    /**
     * Parses the comma-separated patch key of a properties file into PatchInfo entries, keeping
     * the listed order.
     */
    private List<PatchInfo> readPatchMetaInfo(File file) throws IOException {
        List<PatchInfo> patchInfoList;
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                Properties properties = new Properties();
                properties.load(reader);

                if (properties.containsKey("patch")) {
                    // Each name from the split, for example A and B from patch=A,B, is passed to
                    // PatchInfo.parseProperty along with the full key set.
                    String[] patch = properties.getProperty("patch").split(",");
                    int size = patch.length;
                    patchInfoList = new ArrayList<>(size);
                    Set<String> propertyKeys = properties.stringPropertyNames();
                    for (int i = 0; i < size; ++i) {
                        patchInfoList.add(PatchInfo.parseProperty(properties, patch[i], propertyKeys));
                    }
                    return patchInfoList;
                }
            }
        }

        // Gives an empty list when the file is missing or has no patch key.
        return new ArrayList<>();
    }
}
