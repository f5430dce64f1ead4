package com.zoho.mickey.ha.dr.replication;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.HAErrorHandler;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.dr.DRConfig;
import com.zoho.mickey.ha.dr.DRController;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.DisasterRecovery;
import com.zoho.mickey.ha.dr.NodeDetails;
import com.zoho.toolkit.commons.OSUtil;
import com.zoho.toolkit.filesync.DefaultFileSynchronizer;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncAction;
import com.zoho.toolkit.filesync.SyncFailResult;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SyncOperation;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyErrorCode;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;
import com.zoho.toolkit.filesync.robocopy.RobocopyUtility;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;
import com.zoho.toolkit.filesync.rsync.RsyncUtility;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In High availability (HA) setup , whenever serving node is changing data will be replicated from previous serving node to current Serving node before the environment getting ON.<br>
 * 
 *
 */

public class DRReplication {

	private static final Logger LOGGER = Logger.getLogger(DRReplication.class.getName());
	/*
	 * Polling thread that waits until a serving node is available and then starts the replication.
	 */
	protected Thread replCheckThread;

	/**
	 * DRConfig from DRUtil
	 */
	protected DRConfig drConfig;

	/**
	 * ScheduledThreadPoolExecutor for Scheduling the replication task.
	 */
	ScheduledThreadPoolExecutor executor;

	/**
	 * Whether the scheduled replication has been started. Until then the polling thread is waiting for a serving node.
	 */
	protected static boolean replStarted = false;

	/**
	 * Instance of ReplicationTask class to schedule the Replication.
	 */
	private ReplicationTask replicationTask;

	/**
	 * Method to replicate data from serving node. <br/>
	 * If a serving node exists, replication will start immediately. Else a waiting thread will be created. The waiting thread will poll the DB in a time interval and
	 * starts replication when a node is in SERVING state.
	 *
	 * @throws Exception when exception occurred while initializing replication
	 */
	public void initialize() throws Exception {
		drConfig = DRUtil.getConfig();
		if (!drConfig.isReplicationEnabled()) {
			return;
		}

		// Without a serving node there is no source to pull from, so a polling thread waits for
		// one instead of scheduling now.
		if (getServingNodeIP() == null) {
			startReplWhenReady();
		} else {
			replStarted = true;
			startReplication();
		}
	}

	/**
	 * Method to start replication to current Node. The replication would be scheduled thread which will run in every time interval.
	 * 
	 * @throws DataAccessException when exception occurred while updating repl status.
	 */
	public void startReplication() throws DataAccessException {
		replicationTask = new ReplicationTask(false);
		// This node is marked in progress before the first run, which the scheduler starts with no
		// delay.
		updateReplStatus(drConfig.getIpaddr(), DisasterRecovery.ReplStatus.REPL_IN_PROGRESS);
		this.executor = new ScheduledThreadPoolExecutor(1);
		this.executor.scheduleWithFixedDelay(replicationTask, 0, drConfig.getScheduledelay(), TimeUnit.MINUTES);
	}

	/**
	 * Method to stop current replication. Scheduler would be stopped.
	 *
	 * @throws DataAccessException when exception occurred while updating repl status to REPL_READY
	 * @throws InterruptedException when the tread is interrupted.
	 */
	public void stopReplication() throws DataAccessException, InterruptedException {
		if (!drConfig.isReplicationEnabled()) {
			return;
		}
		// If the poller has not started replication yet, there is no executor to shut down;
		// interrupting the poller ends its sleep.
		if (!replStarted) {
			this.replCheckThread.interrupt();
			return;
		}
		// Status is set back to ready before the scheduler stops, so it is updated even if the
		// running task does not end.
		updateReplStatus(drConfig.getIpaddr(), DisasterRecovery.ReplStatus.REPL_READY);
		this.executor.shutdownNow();
		int cnt = 0;
		// Waits at most about 10 seconds (five 2-second sleeps) for the running sync to stop, then
		// returns anyway.
		while (!this.executor.isTerminated()) {
			if (cnt >= 10) {
				break;
			}
			Thread.sleep(2000);
			cnt += 2;
		}
	}

	/**
	 * It starts any pending replication on take over.
	 */
	public void completePendingReplication() {
		ReplicationTask takeOverTask;
		if (!drConfig.isReplicationEnabled()) {
			return;
		}
		try {
			LOGGER.log(Level.INFO, "Complete pending replication task started.");
			takeOverTask = new ReplicationTask(true);
			takeOverTask.startReplicationProcess(true);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occurred during take over.", exception);
			// Takeover failures abort startup unless the config allows them to be ignored.
			if (!drConfig.isIgnoreFailureOnTakeover()) {
				throw new RuntimeException("Exception occurred during take over.", exception);
			}
			LOGGER.log(Level.INFO, "Exception skipped during takeover.");
		}

	}

	/**
	 * Method to create polling thread when no serving node is available. This thread will call startReplication() once a node is in SERVING state.
	 * 
	 */
	protected void startReplWhenReady() {
		replCheckThread = new Thread(() -> {
			try {
				while (true) {
					LOGGER.log(Level.FINER, "Waiting for Replication since peer is in REPL_PROGRESS state.");
					if (getServingNodeIP() == null) {
						// Polls once a minute until a node is SERVING.
						Thread.sleep(60000);
						continue;
					}
					startReplication();
					// Set only after startReplication succeeds; if it throws, the thread logs and
					// ends, and replStarted stays false.
					replStarted = true;
					break;
				}
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Exception in start Replication when peer node ready." + e.getMessage());
			}
		});
		replCheckThread.start();
	}

	/**
	 * class for Replicating data from serving node to specified location.
	 *
	 */
	class ReplicationTask implements Runnable {

		/**
		 * IP of the node from which the data is replicated.
		 */
		private String masterIP = null;

		/*
		 * path of installation dir of current node.
		 */
		String serverHome;

		/*
		 * path of installation directory of serving node
		 */
		String remotePath;

		/*
		 * +++ PROPERTIES +++++ Maps the index of mirroring directories (mentioned in property) to the paths of mirroring directories
		 */
		private Map<Integer, String> mirrorDirMap = new HashMap<>();

		/*
		 * Maps the index of copying directories (mentioned in property) to the paths of directories of copying directories
		 */
		private Map<Integer, String> copyDirMap = new HashMap<>();

		/*
		 * Maps the index (same as mirrorDirMap) to the directories of mirrorDirMap to exclude from mirroring
		 */
		private Map<Integer, List<String>> mirror_excludeDirMap = new HashMap<>();

		/*
		 * Maps the index (same as mirrorDirMap) to the files of mirrorDirMap to exclude from mirroring
		 */
		private Map<Integer, List<String>> mirror_excludeFileMap = new HashMap<>();

		/*
		 * Maps the index (same as CopyDirMap) to the directories of CopyDirMap to exclude from Copying
		 */
		private Map<Integer, List<String>> copy_excludeDirMap = new HashMap<>();

		/*
		 * Maps the index (same as CopyDirMap) to the files of CopyDirMap to exclude from Copying
		 */
		private Map<Integer, List<String>> copy_excludeFileMap = new HashMap<>();

		/*
		 * Files to replicate
		 */
		private String[] repl_files;

		/*
		 * fileSyncConfig for current replication.
		 */
		private FileSyncConfig fileSyncConfig;

		/*
		 * error handler specified by client.
		 */
		private HAErrorHandler errorHandler;

		/**
		 * Constructor Call private method to get precise replication properties for neighbor node.
		 * 
		 * @param onTakeOver takeover status
		 */
		public ReplicationTask(boolean onTakeOver) {
			try {
				if (onTakeOver) {
					// On takeover no node is serving yet, so data is pulled from the node that
					// served most recently.
					masterIP = getLastServingIP();
				} else {
					masterIP = getServingNodeIP();
				}

				initializePropsForReplication(masterIP);
				errorHandler = DRUtil.getConfig().getErrorHandler();
			} catch (Exception exception) {
				// Any failure here, including no serving node (null IP), makes construction throw,
				// so startReplication and completePendingReplication fail before scheduling or
				// copying.
				throw new RuntimeException("Exception occurred while initializing props for replication.", exception);
			}
		}

		@Override
		public void run() {
			replicateFiles(false);
		}

		/**
		 * Method to get data from serving node and copies to current node at every specified interval
		 * 
		 * @param takeOver true if it is take over.
		 */
		private void replicateFiles(boolean takeOver) {

			try {
				String servingIP = getServingNodeIP();
				// If the serving node has changed since the last run, the properties and
				// connection are rebuilt for the new node before this pass copies anything, so
				// data is never pulled from the old node.
				if (servingIP != null && !servingIP.equals(masterIP)) {
					masterIP = getServingNodeIP();
					LOGGER.log(Level.INFO, "Serving node has been changed. Current serving node :: {0}.", masterIP);
					initializePropsForReplication(masterIP);
				}
			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Exception occurred while initializing properties for replication.", exception);
				// Outside takeover this pass is skipped and the serving node is re-initialized on
				// the next run, which keeps the scheduled task alive.
				masterIP = null;
				if (takeOver) {
					throw new RuntimeException("Exception occurred while initializing properties for replication.", exception);
				}
				return;
			}
			startReplicationProcess(takeOver);
		}

		/**
		 * Builds the mirror, copy and file entities and replicates them.
		 * 
		 * @param takeOver true if it is take over; failures are then rethrown.
		 */
		private void startReplicationProcess(boolean takeOver) {
			SyncEntities syncEntities;
			try {
				syncEntities = new SyncEntities();
				for (Map.Entry<Integer, String> entry : mirrorDirMap.entrySet()) {
					LOGGER.log(Level.FINER, "Mirroring directory :[ {0} ] ", entry.getValue());
					SyncDirectory directory = SyncDirectory.builder().name(entry.getValue())
					.excludeDirList(mirror_excludeDirMap.get(entry.getKey()) != null ? mirror_excludeDirMap.get(entry.getKey()).toArray(new String[0]) : null)
					.excludeFileList(mirror_excludeFileMap.get(entry.getKey()) != null ? mirror_excludeFileMap.get(entry.getKey()).toArray(new String[0]) : null).build();
					syncEntities.mirrorDir(directory);
				}

				for (Map.Entry<Integer, String> entry : copyDirMap.entrySet()) {
					LOGGER.log(Level.FINER, "Copying directory :[ {0} ]", entry.getValue());
					SyncDirectory directory = SyncDirectory.builder().name(entry.getValue())
					.excludeDirList(copy_excludeDirMap.get(entry.getKey()) != null ? copy_excludeDirMap.get(entry.getKey()).toArray(new String[0]) : null)
					.excludeFileList(copy_excludeFileMap.get(entry.getKey()) != null ? copy_excludeFileMap.get(entry.getKey()).toArray(new String[0]) : null).build();
					syncEntities.copyDir(directory);
				}

				if (repl_files != null) {
					// Each entry of repl.filelist is either one path or "dir<sep>f1|f2", e.g.
					// "conf<sep>a.xml|b.xml" gives directory "conf" with only a.xml and b.xml
					// included. A "|" entry without a separator is added as a plain file name.
					for (String file : repl_files) {
						LOGGER.log(Level.FINER, "replicating files :[ {0} ]", file);
						if (file.contains("|") && file.contains(File.separator)) {
							int index = file.lastIndexOf(File.separator);
							String[] files = file.substring(index + 1).split("\\|");
							String dir = file.substring(0, index);
							SyncDirectory syncDirectory = SyncDirectory.builder().name(dir).includeFileList(files).build();
							syncEntities.addDirectory(syncDirectory, SyncOperation.COPY);
						} else {
							syncEntities.addFile(file);
						}
					}
				}
				invokeReplication(syncEntities, takeOver);
			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Exception occurred while invoking replication with all copy and mirror properties.", exception);
				// Outside takeover the failure is only logged, which keeps the scheduled task
				// alive for the next run; on takeover it is rethrown so completePendingReplication
				// can decide whether to abort.
				if (takeOver) {
					throw new RuntimeException("Exception occurred during replication on take over.", exception);
				}
			}
		}

		/**
		 * Initializes the replication properties (file sync config, mirror and copy dirs, exclude files, exclude dirs, files to replicate) for the given server. Props values will be read and map will be updated for index vs
		 * exclude dir , index vs files to exclude.
		 *
		 * @param ipaddr ipaddr of server , Properties corresponding to given IP will be initialized.
		 * @throws Exception exception if initialization failed.
		 */

		private void initializePropsForReplication(String ipaddr) throws Exception {

			if (ipaddr == null) {
				throw new IllegalArgumentException("Given ip address is null.");
			}
			DRConfig drConfig = DRUtil.getConfig();

			if (!DRUtil.isNodePropertiesExists(ipaddr)) {
				throw new RuntimeException("No properties found for server :: " + ipaddr);
			}
			NodeDetails nodeDetails = DRUtil.getNodeDetails(ipaddr);
			if (nodeDetails == null) {
				nodeDetails = DRController.getNodeDetails(ipaddr);
			}
			
	        // replication properties for the specified node.
			Properties replProps = drConfig.getReplProps();
			fileSyncConfig = getFileSyncConfig(ipaddr, nodeDetails);

			// remote installation path
			String remoteInstallationDir = nodeDetails.installationDir();
			remotePath = getRemotePath(remoteInstallationDir);
			this.serverHome = Paths.get(AppResources.SERVER_HOME).toFile().getCanonicalPath();
			String prefix = OSUtil.isWindows() ? ("\\\\" + ipaddr + File.separator + remoteInstallationDir + File.separator) : "";

			// initialize dir index vs directory maps with property value.
			this.mirrorDirMap = getIndexVsDirMap(replProps.getProperty("repl.mirrorlist", ""));

			this.mirror_excludeDirMap = getIndexVsExcludeDirMap(prefix, mirrorDirMap, replProps.getProperty("repl.mirror.excludedir", ""));

			this.mirror_excludeFileMap = getIndexVsExcludeDirMap(prefix, mirrorDirMap, replProps.getProperty("repl.mirror.excludefile", ""));

			this.copyDirMap = getIndexVsDirMap(replProps.getProperty("repl.copylist", ""));

			this.copy_excludeDirMap = getIndexVsExcludeDirMap(prefix, copyDirMap, replProps.getProperty("repl.copy.excludedir", ""));

			this.copy_excludeFileMap = getIndexVsExcludeDirMap(prefix, copyDirMap, replProps.getProperty("repl.copy.excludefile", ""));

			// The file list is read only in HA mode; otherwise repl_files keeps its earlier value,
			// null by default.
			if (drConfig.isHA()) {
				String fileList = replProps.getProperty("repl.filelist");
				this.repl_files = fileList != null ? fileList.split(",") : null;
			}

			// Checks the connection once up front so a bad host or bad credentials fails here
			// rather than during every scheduled sync. The cause is not attached to the thrown
			// exception.
			try {
				if (!OSUtil.isWindows()) {
					RsyncUtility.checkSSHConnectivity(fileSyncConfig);
				} else {
					if (nodeDetails.useCredentials()) {
						// The drive is connected and disconnected right away; this only tests the
						// credentials.
						RobocopyUtility.connectToRemoteDrive(fileSyncConfig);
						RobocopyUtility.disconnectFromNetworkDrive(fileSyncConfig);
					}
				}
			} catch (Exception exception) {
				throw new IllegalArgumentException("Exception occurred while connecting to server :: " + ipaddr);
			}
		}

		/**
		 * Pulls the given entities from the serving node using Robocopy/Rsync, logs the results and passes them to the error handler.
		 *
		 * @param syncEntities directories and files to replicate.
		 * @param takeOver true if it is take over.
		 */
		private void invokeReplication(SyncEntities syncEntities, boolean takeOver) {
			Result result;
			SynchronizationBuilder synchronizationBuilder = SynchronizationBuilder.builder()
			.fileSyncConfig(fileSyncConfig)
			.sourcePath(remotePath)
			.destinationPath(serverHome)
			.addEntities(syncEntities)
			.syncAction(SyncAction.PULL)
			.build();
			try {
				FileSynchronizer defaultFileSynchronizer = new DefaultFileSynchronizer();
				result = defaultFileSynchronizer.sync(synchronizationBuilder);
			} catch (Exception exception) {
				throw new RuntimeException("Exception occurred during replication.", exception);
			}
			if (result == null) {
				return;
			}
			for (SyncDirectory copyDirectory : syncEntities.getCopyDir()) {
				// Default exit value when the synchronizer reports nothing for this directory: 1
				// on Windows and 0 elsewhere, since Robocopy and rsync use different codes for a
				// normal run.
				int exitValue = OSUtil.isWindows() ? 1 : 0;
				if (result.getDirResultMap().containsKey(copyDirectory)) {
					exitValue = (result.getDirResultMap().get(copyDirectory)).getExitValue();
				}
				String dir = copyDirectory.name();
				// The third logged value is the takeover flag, not an error code.
				LOGGER.log(Level.INFO, "Copy task Completed for file/dir {0}. Process Return code :[ {1} ] process Error code :[ {2} ]", new Object[] { dir, exitValue, takeOver });
			}

			for (SyncDirectory mirrorDirectory : syncEntities.getMirrorDir()) {
				int exitValue = OSUtil.isWindows() ? 1 : 0;
				if (result.getDirResultMap().containsKey(mirrorDirectory)) {
					exitValue = (result.getDirResultMap().get(mirrorDirectory)).getExitValue();
				}
				String dir = mirrorDirectory.name();
				LOGGER.log(Level.INFO, "Mirror task Completed for file/dir {0}. Process Return code :[ {1} ] process Error code :[ {2} ]", new Object[] { dir, exitValue, takeOver });
			}

			if (repl_files != null) {
				for (String file : repl_files) {
					int exitValue = OSUtil.isWindows() ? 1 : 0;
					if (!file.contains("|")) {
						if (result.getFileResultMap().containsKey(file)) {
							exitValue = (result.getFileResultMap().get(file)).getExitValue();
						}
					} else if (file.contains(File.separator)) {
						// Splits on the last separator, the same way startReplicationProcess built
						// the directory entry, so both agree on the directory name for an entry.
						int index = file.lastIndexOf(File.separator);
						String dir = file.substring(0,index);
						// The directory result map is looked up here with a String key, while it
						// is filled by SyncDirectory objects elsewhere in this method.
						if(result.getDirResultMap().containsKey(dir)) {
							exitValue = result.getDirResultMap().get(dir).getExitValue();
						}
						else {
							exitValue = OSUtil.isWindows() ? 1 : 0;
						}
					}
					LOGGER.log(Level.INFO, "REPLICATE task Completed for file/dir {0}. Process Return code :[ {1} ] process Error code :[ {2} ]", new Object[] { file, exitValue, takeOver });
				}
			}
			// The whole result goes to the client's error handler first; each failed directory and
			// file is then passed on through processErrorCode.
			errorHandler.handleReplicationResult(result);
			for (Map.Entry<SyncDirectory, SyncFailResult> entry : result.getDirResultMap().entrySet()) {
				processErrorCode(entry.getKey().name(), entry.getValue(), takeOver);
			}
			for (Map.Entry<String, SyncFailResult> entry : result.getFileResultMap().entrySet()) {
				processErrorCode(entry.getKey(), entry.getValue(), takeOver);
			}
		}

		/**
		 * Processes the exit value of a sync result. Error and warning codes are passed to the error handler.
		 *
		 * @param dir directory name corresponding to the result
		 * @param syncFailResult result of the sync.
		 * @param onTakeOver takeover status of machines.
		 */
		private void processErrorCode(String dir, SyncFailResult syncFailResult, boolean onTakeOver) {
			int exitValue = syncFailResult.getExitValue();
			if (HAUtil.isWindows()) {
				// Robocopy can exit with 0 even though files were refused with access denied; that
				// case is reported with the serious-error code 16.
				if (exitValue == 0 && syncFailResult.getFilesNotCopied().containsValue(RobocopyErrorCode.ACCESS_DENIED)) {
					errorHandler.handleReplicationError(16, dir, "Error:Serious error. Robocopy did not copy any files.", onTakeOver);
				}
				// For Robocopy, 8 to 15 means some entries failed and is reported as a warning, 16
				// is a fatal error, and 0 to 7 is not reported.
				if (exitValue > 7 && exitValue < 16) {
					errorHandler.handleReplicationError(exitValue, dir, "Warning: Some of the files or directories could not be copied. Refer Replicaiton log", onTakeOver);
				}
				if (exitValue == 16) {
					errorHandler.handleReplicationError(exitValue, dir, "Error:Serious error. Robocopy did not copy any files.", onTakeOver);
				}
			} else {
				if (exitValue == 0) {
					return;
				}
				// For rsync, 23 (partial transfer) and 24 (source files vanished) are warnings;
				// any other non-zero code is reported as an error.
				if (exitValue == 23 || exitValue == 24) {
					errorHandler.handleReplicationError(exitValue, dir, "Warning: Some of the files or directories could not be copied. Refer Replicaiton log", onTakeOver);
				} else {
					errorHandler.handleReplicationError(exitValue, dir, "Error:Serious error. Robocopy did not copy any files.", onTakeOver);
				}
			}
		}

	}

	/**
	 * Gets remote Path i.e the installation directory of the remote node.
	 *
	 * @param remoteInstallationDir remote installation directry.
	 * @return remote path
	 */
	public static String getRemotePath(String remoteInstallationDir) {
		String remotePath;

		// "default" means the remote node shares this node's installation path.
		if(remoteInstallationDir.equals("default")) {
			remotePath = AppResources.SERVER_HOME;
		}
		else if (OSUtil.isWindows()) {
			if (remoteInstallationDir.contains(File.separator)) {
				// Drops everything up to the first separator, e.g. "d$\app\server" gives
				// "app\server"; the share part is supplied through the share name instead.
				int index = remoteInstallationDir.indexOf(File.separator);
				remotePath = remoteInstallationDir.substring(index + 1);
			} else {
				// A directory with no separator is the share root itself, so the path inside the
				// share is empty.
				remotePath = "";
			}
		} else {
			remotePath = remoteInstallationDir;
		}
		return remotePath;
	}

	public static FileSyncConfig getFileSyncConfig(String ipaddr, NodeDetails nodeDetails) {
		
		Properties replProps = DRUtil.getConfig().getReplProps();
		FileSyncConfig.Builder builder = FileSyncConfig.builder().machineName(ipaddr);
		String remoteInstallationDir = nodeDetails.installationDir();
		if (OSUtil.isWindows()) {
			RobocopyConfig.Builder robocopyBuilder = RobocopyConfig.builder();
			robocopyBuilder.powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin")));
			robocopyBuilder.requiresRobocopyLogging(RobocopyLog.BOTH);
			robocopyBuilder.useCredentials(nodeDetails.useCredentials());
			// Robocopy thread count; defaults to 32, and a non-numeric value throws
			// NumberFormatException.
			robocopyBuilder.multiThreadCount(Integer.parseInt(replProps.getProperty("repl.multithread.count", "32")));
			String shareName = nodeDetails.shareName();
			if (nodeDetails.useCredentials()) {
				robocopyBuilder.password(nodeDetails.password());
				robocopyBuilder.shareName(shareName);
				robocopyBuilder.username(nodeDetails.username());
			} else {
				// Without credentials and with no share name configured, the share name is worked
				// out from the installation directory.
				if (shareName == null) {
					robocopyBuilder.shareName(DRUtil.getShareName(remoteInstallationDir));
				} else {
					robocopyBuilder.shareName(shareName);
				}
			}
			builder.config(robocopyBuilder.build());
		} else {
			RsyncConfig rsyncConfig = RsyncConfig.builder().useCredentials(nodeDetails.useCredentials())
			.username(nodeDetails.username())
			.pemFilePath(String.valueOf(HAUtil.PEM_FILE_PATH))
			.build();
			builder.config(rsyncConfig);
		}
		return builder.build();
	}

	/**
	 * Method to get index vs exclude entries map for the given property. i.e map will be filled with index vs excl dirs mapping of given property.<br>
	 * <br>
	 * 
	 * @param prefix prefix added to each entry
	 * @param dirMap index vs dir map
	 * @param prop property value
	 * @return index vs list of entries
	 */

	private Map<Integer, List<String>> getIndexVsExcludeDirMap(String prefix, Map<Integer, String> dirMap, String prop) {
		Map<Integer, List<String>> map = new HashMap<>();

		try {
			// Format is "index:entry1,entry2;index:...", e.g. "1:logs,tmp" with mirror dir 1 =
			// "work" on Windows gives prefix + "work\logs" and prefix + "work\tmp". Entries of 2
			// characters or fewer are skipped.
			if (prop.trim().length() != 0) {

				String[] parts_outer = prop.split(";");
				for (String entry : parts_outer) {
					if (entry.trim().length() > 2) {
						String[] parts_inner = entry.split(":");
						if (parts_inner.length > 1) {
							Integer index = Integer.parseInt(parts_inner[0].trim());
							// The index must match a key in dirMap; if it does not, dirMap.get
							// returns null and the text "null\" ends up in the Windows prefix.
							map.put(index, getList(prefix + (OSUtil.isWindows() ? dirMap.get(index) + "\\" : ""), parts_inner[1]));
						}
					}
				}
			}
			return map;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting property.", ex);
			// Any parse error, such as a non-numeric index, is logged and turned into a
			// RuntimeException that carries no cause.
			throw new RuntimeException();

		}
	}

	/**
	 * Splits the values with "," and returns the prefixed values as list. any white space will trimmed.<br>
	 * If the input is null , IllegalArgumentException will be thrown.
	 * 
	 * @param prefix prefix added to each value.
	 * @param prop value to split.
	 * @return splitted value as List.
	 */
	private List<String> getList(String prefix, String prop) {
		if (prop == null) {
			throw new IllegalArgumentException("Property to be splitted cannot be null");
		}
		List<String> list = new ArrayList<>();
		String[] parts = prop.split(",");
		// Converts the other platform's separator into the local one, so one property value works
		// on both Windows and Unix.
		String separator = OSUtil.isWindows() ? "/" : "\\";
		for (String entry : parts) {
			if (entry.trim().length() > 0) {
				entry = entry.replace(separator, File.separator);
				list.add((prefix + entry).trim());
			}
		}
		return list;
	}

	/**
	 * get index vs dir mapping for index vs dir property.
	 *
	 * @param prop property value.
	 * @return map
	 * @throws Exception
	 */
	private Map<Integer, String> getIndexVsDirMap(String prop) throws Exception {
		Map<Integer, String> map = new HashMap<>();

		try {
			if (prop.trim().length() != 0) {
				// Format is "index:path,index:path", e.g. "1:conf,2:lib". A later duplicate index
				// replaces an earlier one, and only the text before the second ":" is kept as the
				// path.
				String[] parts_outer = prop.split(",");
				for (String entry : parts_outer) {
					if (entry.trim().length() > 2) {
						String[] parts_inner = entry.split(":");
						if (parts_inner.length > 1) {
							map.put(Integer.parseInt(parts_inner[0].trim()), parts_inner[1].trim());
						}
					}
				}
			}
			return map;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting property.", ex);
			throw new Exception("Error in getting property");
		}
	}

	/**
	 * Updates repl status .
	 *
	 * @param ipaddr ipaddr of the node
	 * @param drStatus replication status.
	 * @throws DataAccessException
	 */
	private void updateReplStatus(String ipaddr, DisasterRecovery.ReplStatus drStatus) throws DataAccessException {
		UpdateQuery query = new UpdateQueryImpl("HADRNodeDetails");
		Criteria c1 = new Criteria(new Column("HADRNodeDetails", "NODE_ID"), DRUtil.getNodeID(ipaddr), QueryConstants.EQUAL);
		query.setCriteria(c1);
		query.setUpdateColumn("REPLICATION_STATE", drStatus.getStatus());
		LOGGER.log(Level.FINER, "updating replstate for ip :[ {0} ] status:[ {1} ]", new Object[] { ipaddr, drStatus });
		DataAccess.update(query);
	}

	/**
	 * Method to get Last serving node ip from DB, i.e. the node having the most recent Last Serving time. <br>
	 * During takeover data has to be replicated from the last serving node to keep the data consistent.
	 *
	 * @return ip address from which the data is needed to be copied, or null.
	 * @throws DataAccessException
	 */
	private String getLastServingIP() throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
		sq.addSelectColumn(new Column("FOSNodeDetails", "*"));
		Column lastServingTime = new Column("FOSNodeDetails", "LASTSERVINGTIME");
		SortColumn sc = new SortColumn(lastServingTime, false, false, false);
		sq.addSortColumn(sc);
		// Only nodes that have served at some point are considered; sorting descending puts the
		// most recent first, and getRow returns that first row.
		sq.setCriteria(new Criteria(lastServingTime, null, QueryConstants.NOT_EQUAL));
		DataObject dobj = DataAccess.get(sq);
		LOGGER.log(Level.FINER, " Last serving ip : {0}", new Object[] { dobj });
		if(dobj.getRow("FOSNodeDetails")!=null) {
		return (String) dobj.getRow("FOSNodeDetails").get("IP");
		}
		return null;
	}

	/**
	 * Returns the IP of the node in SERVING state, or null if there is none or the lookup fails.
	 *
	 * @return IP Address of serving node
	 */
	private String getServingNodeIP() {
		 
		SelectQuery selectQuery = QueryConstructor.get
				("FOSNodeDetails", new Criteria( new Column("FOSNodeDetails", "STATUS"), DisasterRecovery.NodeStatus.NODE_SERVING.getStatus(), QueryConstants.EQUAL), new String[] { "IP" });
		try (Connection connection = RelationalAPI.getInstance().getConnection();) {
			Record record = Records.query(selectQuery) // No I18N
			.connection(connection)
			.stream()
			.findFirst()
			.orElse(null);
			return record == null ? null : record.getString("IP"); // No i18N
		}
		catch (Exception exception) {
			// Errors are swallowed and reported as null, so callers treat a failed lookup the same
			// as no serving node; the polling thread just keeps waiting.
			LOGGER.log(Level.SEVERE, "Exception occurred while getting serving node IP.");
			return null;
		}
	}

}
