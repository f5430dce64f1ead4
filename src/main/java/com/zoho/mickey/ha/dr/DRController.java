/*
 * Registers the two DC1 nodes for disaster recovery and keeps their connection properties both in
 * the HADRNodeProperties table and in the node details stored through DRUtil.addNodeDetails.
 * loadDCServerDetails finds the peer in FOSNodeDetails and pings it. It then pulls the peer's
 * replication conf into a temporary directory, builds NodeDetails for both nodes from the two conf
 * files, and inserts both through addServerDetails in one new transaction. addServerDetails checks
 * connectivity over robocopy or SSH before writing one key/value row per attribute;
 * updateNodeDetails changes one row and refreshes the stored details, and getNodeDetails reads the
 * rows back. The row layout depends on the OS and the credential flag, and readFromProps reads it
 * back with the same rules.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.api.CodeBlock;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.dr.replication.DRReplication;
import com.zoho.toolkit.commons.OSUtil;
import com.zoho.toolkit.filesync.DefaultFileSynchronizer;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncAction;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;
import com.zoho.toolkit.filesync.robocopy.RobocopyUtility;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;
import com.zoho.toolkit.filesync.rsync.RsyncUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Holds only static methods; all shared state lives in the database tables and in the details kept
 * through DRUtil.
 */
public class DRController {

    private static final Logger LOG = Logger.getLogger(DRController.class.getName());

    /**
     * The method populates server details of the other node present in DC1.
     *
     * @throws DRException
     */
    public static void loadDCServerDetails() throws DRException {
        try {
            DRConfig drConfig = DRUtil.getConfig();
            String ipaddr = drConfig.getIpaddr();
            drConfig.initializeNodeDetails();
            // Any FOSNodeDetails row whose IP differs from the local address counts as the peer;
            // if several exist, getFirstValue below takes the first one.
            DataObject dataObject = DataAccess.get("FOSNodeDetails", new Criteria(new Column("FOSNodeDetails", "IP"), ipaddr, QueryConstants.NOT_EQUAL));
            if (dataObject.isEmpty()) {
                throw new DRException(DRErrorCode.PEER_SERVER_NOT_FOUND, "No other node is present in FOSNodeDetails table. Kindly enable HA or FOS for DC1 site before invoking this API.");
            }
            String partnerIP = (String) dataObject.getFirstValue("FOSNodeDetails", "IP");
            // The peer must answer a single ping before any file is pulled; a ping that cannot be
            // run raises an unchecked RuntimeException from execute rather than a DRException.
            if (!ping(partnerIP)) {
                throw new DRException(DRErrorCode.FAILED_TO_PING_PEER_SERVER, "Failed to ping peer server. Kindly check if peer server is up.");
            }
            File haConf = drConfig.getConfFile();
            Properties haProps = FileUtils.readPropertyFile(haConf);
            File replConfFile;
            // When the HA conf names no separate replication conf, the HA conf itself holds the
            // repl.* properties; otherwise repl.conf is a path relative to SERVER_HOME.
            if (haProps.getProperty("repl.conf") == null) {
                replConfFile = haConf;
            } else {
                replConfFile = Paths.get(AppResources.SERVER_HOME, haProps.getProperty("repl.conf")).toFile();
            }
            Properties replProps = FileUtils.readPropertyFile(replConfFile);
            // The peer's copy is pulled into SERVER_HOME/ha_secondary_conf under the local conf's
            // file name; createDirectory makes only that last level, so SERVER_HOME must already
            // exist.
            Path ha_secondary_conf = Paths.get(AppResources.SERVER_HOME, "ha_secondary_conf", replConfFile.getName());
            if(!Files.exists(ha_secondary_conf.getParent())){
                Files.createDirectory(ha_secondary_conf.getParent());
            }
            // Falls back to "default" when the local conf names no remote install dir.
            String remoteInstallationDir = replProps.getProperty("repl.remoteinstallationDir", "default");
            // The local conf's path relative to SERVER_HOME is mirrored on the peer, e.g.
            // SERVER_HOME /opt/app and conf /opt/app/conf/repl.conf give conf/repl.conf, so the
            // pull source is getRemotePath(dir)/conf; the conf must therefore sit in a
            // subdirectory of SERVER_HOME, since its parent is used.
            String remoteHAConf = Paths.get(AppResources.SERVER_HOME).toAbsolutePath().normalize().relativize(Paths.get(replConfFile.getAbsolutePath())).toString();
            String remotePath = Paths.get(DRReplication.getRemotePath(remoteInstallationDir), Paths.get(remoteHAConf).getParent().toString()).toString();
            // The pull uses the local conf's credentials, share name and install dir, since those
            // describe how to reach the partner.
            FileSyncConfig fileSyncConfig = getFileSyncConfig(partnerIP, replProps);
            SynchronizationBuilder synchronizationBuilder = SynchronizationBuilder.builder()
                    .fileSyncConfig(fileSyncConfig)
                    .sourcePath(remotePath)
                    .destinationPath(ha_secondary_conf.getParent().toAbsolutePath().normalize().toString())
                    .addFile(replConfFile.getName())
                    .syncAction(SyncAction.PULL)
                    .build();
            FileSynchronizer fileSynchronizer = new DefaultFileSynchronizer();
            Result result = fileSynchronizer.sync(synchronizationBuilder);
            // Any entry in the per-file result map is treated as a failed pull; this
            // RuntimeException is none of the caught types, so it leaves unwrapped rather than as
            // a DRException.
            if(!result.getFileResultMap().isEmpty()){
                throw new RuntimeException("Exception occurred while pulling remote conf file.");
            }
            /*
                the conf file pulled from the partner node will have current node details
             */
            Properties secondaryProps = FileUtils.readPropertyFile(ha_secondary_conf.toFile());
            String secondaryProps_password = secondaryProps.getProperty("repl.password");
            // A missing repl.password becomes an empty char array rather than null, here and for
            // the partner below.
            NodeDetails currentServerNodeDetails = NodeDetails.builder()
                    .installationDir(secondaryProps.getProperty("repl.remoteinstallationDir", "default"))
                    .useCredentials(Boolean.parseBoolean(secondaryProps.getProperty("repl.usecredentials", "false")))
                    .username(secondaryProps.getProperty("repl.username"))
                    .password(secondaryProps_password != null ? secondaryProps_password.toCharArray() : "".toCharArray())
                    .shareName(secondaryProps.getProperty("repl.sharename"))
                    .build();

            /*
                {replConfFile} will have partner node details
             */
            String primaryProps_password = replProps.getProperty("repl.password");
            // Built with the same property names and defaults as the current node, but read from
            // the local conf.
            NodeDetails partnerServerNodeDetails = NodeDetails.builder()
                    .installationDir(replProps.getProperty("repl.remoteinstallationDir", "default"))
                    .useCredentials(Boolean.parseBoolean(replProps.getProperty("repl.usecredentials", "false")))
                    .username(replProps.getProperty("repl.username"))
                    .password(primaryProps_password != null ? primaryProps_password.toCharArray() : "".toCharArray())
                    .shareName(replProps.getProperty("repl.sharename"))
                    .build();

            // The file goes first because Files.delete refuses a non-empty directory; both
            // deletions run before the DB insert, so a failed insert leaves no temporary copy,
            // while an IOException here ends as MISCELLANEOUS_ERROR.
            Files.delete(ha_secondary_conf);
            Files.delete(ha_secondary_conf.getParent());

            /*
              adds the details of both DC1 nodes in a single transaction
             */
            try {
                // The lambda cannot throw checked exceptions, so sneakyThrow carries the
                // DRException out unchanged; the catch below then rewraps any failure, whatever
                // its original code, as FAILED_TO_INSERT_DC_NODE_DETAILS with the original as its
                // cause.
                CodeBlock.newBlock().timeout(200).withNewTransaction().execute(() -> {
                    try {
                        addServerDetails(ipaddr, currentServerNodeDetails);
                        addServerDetails(partnerIP, partnerServerNodeDetails);
                    } catch (Throwable throwable) {
                        throw sneakyThrow(throwable);
                    }
                });
            } catch (Exception exception) {
                throw new DRException(DRErrorCode.FAILED_TO_INSERT_DC_NODE_DETAILS, "Exception occurred while inserting DC1 server's details in DB.", exception);
            }
        } catch (DataAccessException | IOException exception) {
            throw new DRException(DRErrorCode.MISCELLANEOUS_ERROR, "Exception occurred while inserting DC1 server's details in DB.", exception);
        }
    }

    /**
     * The method checks connectivity to the server and adds the server details to HADRNodeProperties.
     *
     * @throws DRException
     */
    public static void addServerDetails(@NonNull String ipaddr, @NonNull NodeDetails nodeDetails) throws DRException {
        try {
            // Registers the IP as a DC node when absent, flagging whether it is also an FOS node,
            // before its node ID is looked up.
            if (!DRUtil.isCurrentNodeConfiguredInDC(ipaddr)) {
                if (DRUtil.isCurrentNodeConfiguredInFOS(ipaddr)) {
                    DRUtil.addDCNodeEntry(ipaddr, true);
                } else {
                    DRUtil.addDCNodeEntry(ipaddr, false);
                }
            }
            long nodeID = DRUtil.getNodeID(ipaddr);
            // The connectivity check uses transfer settings built by DRReplication from the given
            // details, not from stored rows.
            FileSyncConfig fileSyncConfig = DRReplication.getFileSyncConfig(ipaddr, nodeDetails);
            try {
                // On Windows, or when ipaddr is this node's own address, the check is a
                // credentialed drive connect followed at once by a disconnect, and nothing is
                // checked when credentials are off; otherwise SSH reachability is tested.
                if (OSUtil.isWindows() || DRUtil.getConfig().getIpaddr().equalsIgnoreCase(ipaddr)) {
                    if (nodeDetails.useCredentials()) {
                        RobocopyUtility.connectToRemoteDrive(fileSyncConfig);
                        RobocopyUtility.disconnectFromNetworkDrive(fileSyncConfig);
                    }
                } else {
                    RsyncUtility.checkSSHConnectivity(fileSyncConfig);
                }
            } catch (Exception e) {
                // Any failure of the check, of whatever type, is reported as
                // FAILED_TO_CONNECT_TO_SERVER and no rows are written.
                throw new DRException(DRErrorCode.FAILED_TO_CONNECT_TO_SERVER, "Exception occurred while connecting to server :: [" + ipaddr + "]. Kindly check credentials.");
            }

            // Rows are collected and inserted in one add. USE_CREDENTIALS is always written;
            // Windows adds USERNAME, PASSWORD and SHARE_NAME only with credentials, other systems
            // always add USERNAME, and INSTALLATION_DIR is added when set. For example a Linux
            // node with an install dir gets three rows, a Windows node with credentials and an
            // install dir gets five.
            InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodeProperties", 5);
            Row row = new Row("HADRNodeProperties");
            row.set("NODE_ID", nodeID);
            row.set("KEY", NodeAttributes.USE_CREDENTIALS.name());
            row.set("VALUE", String.valueOf(nodeDetails.useCredentials()));
            insertQuery.addRow(row);

            if (OSUtil.isWindows()) {
                if (nodeDetails.useCredentials()) {
                    Row row1 = new Row("HADRNodeProperties");
                    row1.set("NODE_ID", nodeID);
                    row1.set("KEY", NodeAttributes.USERNAME.name());
                    row1.set("VALUE", nodeDetails.username());
                    insertQuery.addRow(row1);

                    Row row2 = new Row("HADRNodeProperties");
                    row2.set("NODE_ID", nodeID);
                    row2.set("KEY", NodeAttributes.PASSWORD.name());
                    // String.valueOf on a char array yields the password text, not the array's
                    // identity string.
                    row2.set("VALUE", String.valueOf(nodeDetails.password()));
                    insertQuery.addRow(row2);

                    Row row3 = new Row("HADRNodeProperties");
                    row3.set("NODE_ID", nodeID);
                    row3.set("KEY", NodeAttributes.SHARE_NAME.name());
                    row3.set("VALUE", nodeDetails.shareName());
                    insertQuery.addRow(row3);

                }
            } else {
                Row row1 = new Row("HADRNodeProperties");
                row1.set("NODE_ID", nodeID);
                row1.set("KEY", NodeAttributes.USERNAME.name());
                row1.set("VALUE", nodeDetails.username());
                insertQuery.addRow(row1);
            }
            if (nodeDetails.installationDir() != null) {
                Row row3 = new Row("HADRNodeProperties");
                row3.set("NODE_ID", nodeID);
                row3.set("KEY", NodeAttributes.INSTALLATION_DIR.name());
                row3.set("VALUE", nodeDetails.installationDir());
                insertQuery.addRow(row3);
            }
            try {
                // An insert failure becomes FAILED_TO_INSERT_NODE_DETAILS, and the stored node
                // details are updated only after the insert succeeds.
                DataAccess.add(insertQuery);
            } catch (Exception e) {
                throw new DRException(DRErrorCode.FAILED_TO_INSERT_NODE_DETAILS, "Exception occurred while trying to add node [" + ipaddr + "] properties to the table.", e);
            }
            DRUtil.addNodeDetails(ipaddr, nodeDetails);
        } catch (DataAccessException | IOException | SQLException exception) {
            // Errors from DC entry registration, node-ID lookup or config reading land here as
            // MISCELLANEOUS_ERROR.
            LOG.log(Level.SEVERE, "Exception occurred while trying to add node properties to the table.");
            throw new DRException(DRErrorCode.MISCELLANEOUS_ERROR, "Exception occurred while trying to add node [" + ipaddr + "] properties to the table.", exception);
        }
    }

    /**
     * The method updates existing HADRNodeProperties for given ipaddress.
     *
     * @throws DRException
     */
    public static void updateNodeDetails(@NonNull String ipaddr, @NonNull NodeAttributes key, @NonNull String value) throws DRException {
        try {
            long nodeID = DRUtil.getNodeID(ipaddr);
            UpdateQuery updateQuery = new UpdateQueryImpl("HADRNodeProperties");
            updateQuery.setUpdateColumn("VALUE", value);
            // Matches exactly one key of one node; if no row exists for that key nothing is
            // inserted, yet the cached details below are still rebuilt and stored.
            updateQuery.setCriteria(new Criteria(new Column("HADRNodeProperties", "NODE_ID"), nodeID, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("HADRNodeProperties", "KEY"), key, QueryConstants.EQUAL)));
            DataAccess.update(updateQuery);
            // Starts from the stored details, falling back to a database read that also stores
            // what it reads, then overlays the one changed attribute.
            NodeDetails nodeDetails = DRUtil.getNodeDetails(ipaddr) != null ? DRUtil.getNodeDetails(ipaddr) : getNodeDetails(ipaddr);
            NodeDetails.Builder nodeDetailsBuilder = nodeDetails.toBuilder();
            // The switch mirrors the row update so the stored details match the table; since the
            // update runs first, reaching the default case still leaves the table row changed.
            switch (key) {
                case USE_CREDENTIALS:
                    nodeDetailsBuilder.useCredentials(Boolean.parseBoolean(value));
                    break;
                case USERNAME:
                    nodeDetailsBuilder.username(value);
                    break;
                case PASSWORD:
                    nodeDetailsBuilder.password(value.toCharArray());
                    break;
                case SHARE_NAME:
                    nodeDetailsBuilder.shareName(value);
                    break;
                case INSTALLATION_DIR:
                    nodeDetailsBuilder.installationDir(value);
                    break;
                default: {
                    throw new IllegalArgumentException("Invalid key for node properties.");
                }
            }
            DRUtil.addNodeDetails(ipaddr, nodeDetailsBuilder.build());
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception occurred while trying to update node properties to the table.");
            throw new DRException(DRErrorCode.FAILED_TO_UPDATE_NODE_DETAILS, "Exception occurred while trying to update node [" + ipaddr + "] properties of key : [" + key + "]", exception);
        }
    }

    /**
     * The method fetches the NodeDetails for given ipaddress.
     */
    public static NodeDetails getNodeDetails(String ipaddr) {
        // Reads every KEY/VALUE row of the node, folds them into a map, rebuilds NodeDetails with
        // the same OS rules used when writing, and stores the result through DRUtil before
        // returning it.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "KEY"));
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "VALUE"));
        selectQuery.setCriteria(new Criteria(new Column("HADRNodeProperties", "NODE_ID"), DRUtil.getNodeID(ipaddr), QueryConstants.EQUAL));
        Map<String, String> props = new HashMap<>();
        try (Stream<Record> recordStream = Records.query(selectQuery).stream()) {
            // Duplicate keys keep the last value read, so repeated property rows do not raise an
            // exception; a key stored without a value (a USERNAME left unset) reads as absent.
            props = recordStream.filter(k -> k.getString("VALUE") != null).collect(Collectors.toMap(k -> k.getString("KEY"), k -> k.getString("VALUE"), (k1, k2) -> k2, HashMap::new));
        }
        NodeDetails nodeDetails = readFromProps(props);
        DRUtil.addNodeDetails(ipaddr, nodeDetails);
        return nodeDetails;
    }

    /**
     * Reverses the row layout written by addServerDetails: a missing USE_CREDENTIALS parses as
     * false, and on Windows the credential fields are read only when it is true. A missing
     * password leaves the builder untouched, while a missing username, share name or install dir
     * is set as null.
     */
    private static NodeDetails readFromProps(Map<String, String> props) {
        NodeDetails.Builder nodeDetailsBuilder = NodeDetails.builder();
        boolean useCredentials = Boolean.parseBoolean(props.get(NodeAttributes.USE_CREDENTIALS.name()));
        nodeDetailsBuilder.useCredentials(Boolean.parseBoolean(props.get(NodeAttributes.USE_CREDENTIALS.name())));
        if (OSUtil.isWindows()) {
            if (useCredentials) {
                String password = props.get(NodeAttributes.PASSWORD.name());
                if (password != null) {
                    nodeDetailsBuilder.password(password.toCharArray());
                }
                nodeDetailsBuilder.username(props.get(NodeAttributes.USERNAME.name()));
                nodeDetailsBuilder.shareName(props.get(NodeAttributes.SHARE_NAME.name()));
            }
        } else {
            nodeDetailsBuilder.username(props.get(NodeAttributes.USERNAME.name()));
        }
        nodeDetailsBuilder.installationDir(props.get(NodeAttributes.INSTALLATION_DIR.name()));
        return nodeDetailsBuilder.build();
    }


    /**
     * Builds the settings used to pull the peer's conf: robocopy with a PowerShell script path
     * under SERVER_HOME/bin on Windows, rsync with the HA PEM file elsewhere. For example
     * repl.usecredentials=true without repl.password throws IllegalStateException, which is
     * unchecked and leaves loadDCServerDetails unwrapped.
     */
    private static FileSyncConfig getFileSyncConfig(String ipaddr, Properties replProps) {
        boolean useCredentials = Boolean.valueOf(replProps.getProperty("repl.usecredentials", "false"));
        String sharename = replProps.getProperty("repl.sharename");
        String username = replProps.getProperty("repl.username");
        String password = replProps.getProperty("repl.password");
        String remoteInstallationDir = replProps.getProperty("repl.remoteinstallationDir", "default");
        FileSyncConfig.Builder builder = FileSyncConfig.builder().machineName(ipaddr);

        if (OSUtil.isWindows()) {
            RobocopyConfig.Builder robocopyBuilder = RobocopyConfig.builder();
            robocopyBuilder.powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin")));
            robocopyBuilder.requiresRobocopyLogging(RobocopyLog.BOTH);
            robocopyBuilder.useCredentials(useCredentials);
            // Thread count defaults to 32 when repl.multithread.count is absent; a non-numeric
            // value throws NumberFormatException.
            robocopyBuilder.multiThreadCount(Integer.parseInt(replProps.getProperty("repl.multithread.count", "32")));
            if (useCredentials) {
                if (password == null) {
                    throw new IllegalStateException("Password is not specified when useCredentials is true.");
                }
                robocopyBuilder.shareName(sharename);
                robocopyBuilder.username(username);
                robocopyBuilder.password(password.toCharArray());
            } else {
                // Without credentials the share name comes from repl.sharename, or else is derived
                // by DRUtil from the remote install dir, which defaults to "default".
                if (sharename == null) {
                    robocopyBuilder.shareName(DRUtil.getShareName(remoteInstallationDir));
                } else {
                    robocopyBuilder.shareName(sharename);
                }
            }
            builder.config(robocopyBuilder.build());
        } else {
            RsyncConfig rsyncConfig = RsyncConfig.builder()
                    .username(username)
                    .useCredentials(useCredentials)
                    .pemFilePath(String.valueOf(HAUtil.PEM_FILE_PATH))
                    .build();
            builder.config(rsyncConfig);
        }

        return builder.build();
    }

    private static boolean ping(@NonNull String host) {
        // Sends one echo request, with -w 1000 on Windows and -W 10 elsewhere as the reply wait;
        // exit status 0 means the host answered.
        ProcessBuilder pb = OSUtil.isWindows() ? new ProcessBuilder("ping", "-n", "1", "-w", "1000", host) : new ProcessBuilder("ping", "-c", "1", "-W", "10", host);
        int status = execute(pb);
        return status == 0;
    }

    private static int execute(ProcessBuilder pb) {
        // Runs the command from SERVER_HOME/bin, hands the process to the DB initializer's dump
        // before waiting, and returns the exit code; the process is destroyed in every case, and
        // any failure, including interruption, is rethrown as an unchecked RuntimeException.
        File file = new File(AppResources.SERVER_HOME + File.separator + "bin" + File.separator);
        pb.directory(file);
        Process p = null;
        try {
            p = pb.start();
            LOG.log(Level.FINER, "Command to be executed {0} ", pb.command());
            RelationalAPI.getInstance().getDBAdapter().getDBInitializer().dump(p);
            p.waitFor();
            return p.exitValue();
        } catch (Exception exp) {
            throw new RuntimeException("Error while executing the command [" + pb.command() + "]", exp);
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * Rethrows the given throwable without declaring it, so checked exceptions can leave a lambda.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged; the method
        // never returns, and its RuntimeException return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}
