/*
 * Pushes this server's home directory to DR peer nodes that are flagged for migration, and records
 * each node's outcome in HADRNodeProperties. There are two entry points: runStandAlone, which
 * first initializes persistence, and checkAndMigrateToDR, which runs the work on a background
 * thread. Both first call proccedForMigration, which claims pending nodes by writing a
 * MIGRATION_INITIATOR row, and continue only if a claim with their own initiator value exists.
 * migrateToDRServer then reads each flagged node's IP and exclusion properties, calls pushChanges
 * per node, combines the results into one status code and publishes it on "DisasterRecoveryTopic".
 * pushChanges builds the exclusion lists, mirrors the files through internalPush, then deletes the
 * node's migration keys on success or records IS_MIGRATION_FAILED on failure.
 */
package com.zoho.mickey.ha.dr.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlone;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.dr.DRConfig;
import com.zoho.mickey.ha.dr.DRController;
import com.zoho.mickey.ha.dr.DRStatus;
import com.zoho.mickey.ha.dr.DRStatusCode;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.NodeDetails;
import com.zoho.mickey.ha.dr.replication.DRReplication;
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

import java.io.File;
import java.io.StringReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

public class DRServerMigration implements StandAlone {
    private static final Logger LOGGER = Logger.getLogger(DRServerMigration.class.getName());
    /**
     * Absolute, normalized home path that ends with a separator; it is prepended to local
     * exclusion entries on Windows and is used to locate the conf directory.
     */
    protected static String server_home = Paths.get(AppResources.SERVER_HOME).toAbsolutePath().normalize() + File.separator;
    /**
     * Initialized only in runStandAlone, after persistence is up.
     */
    DRConfig drConfig = new DRConfig();

    /**
     * Lifecycle hooks required by StandAlone; this tool does all its work in runStandAlone, so
     * these stay empty.
     */
    @Override
    public void prePopulation() throws Exception {

    }

    @Override
    public void postPopulation() throws Exception {

    }

    @Override
    public void startDB() throws Exception {

    }

    @Override
    public void loadModule(String moduleName) throws Exception {

    }

    @Override
    public void populateServerStatus() throws Exception {

    }

    /**
     * Passes the literal "STANDALONE" as the initiator value, so claims made from the script
     * differ from claims made by a server IP. The JVM exits with 0 whether migration succeeded,
     * partly failed or was not needed; it exits with 1 only when an exception escapes.
     */
    @Override
    public void runStandAlone(String... args) throws Exception {
        try {
            // Database and framework setup must come before drConfig and the queries in
            // proccedForMigration.
            initialize();
            drConfig.initialize();
            if (proccedForMigration("STANDALONE")) {
                LOGGER.log(Level.INFO, "Migration for DR servers has been started via standalone bat script.");
                DRStatusCode drStatusCode = migrateToDRServer();
                ConsoleOut.println(drStatusCode.name());
                LOGGER.log(Level.INFO, drStatusCode.name());
                System.exit(0);
            } else {
                ConsoleOut.println("Migration are already initiated or no migration is required for DR servers.");
                LOGGER.log(Level.INFO, "Migration are already initiated or no migration is required for DR servers.");
                System.exit(0);
            }
        } catch (Exception exception) {
            ConsoleOut.println("Exception occurred while pushing files to DR servers.");
            LOGGER.log(Level.SEVERE, "Exception occurred while pushing files to DR servers.", exception);
            System.exit(1);
        }
    }

    @Override
    public void startServer() throws Exception {

    }

    @Override
    public void stopDB() throws Exception {

    }

    /**
     * Returns MIGRATION_SUCCESSFULLY_COMPLETED_FOR_ALL_SERVER unless the per-server results
     * override it. With two servers, SUCCESS plus FAILED gives MIGRATION_FAILED_FOR_ONE_OF_SERVER,
     * and FAILED plus FAILED gives MIGRATION_FAILED_FOR_BOTH_THE_SERVER. When no node is flagged
     * the map is empty, it holds no SUCCESS, and the result is also
     * MIGRATION_FAILED_FOR_BOTH_THE_SERVER.
     */
    private static DRStatusCode migrateToDRServer() {
        DRStatusCode drStatusCode = DRStatusCode.MIGRATION_SUCCESSFULLY_COMPLETED_FOR_ALL_SERVER;

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        Column col2 = new Column("HADRNodeProperties", "NODE_ID");
        subQuery.addSelectColumn(col2);
        Criteria criteria1 = new Criteria(Column.getColumn("HADRNodeProperties", "KEY"), MigrationAttributes.IS_MIGRATION_NEEDED.name(), QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn("HADRNodeProperties", "VALUE"), String.valueOf(true), QueryConstants.EQUAL);
        subQuery.setCriteria(criteria1.and(criteria2));
        // The subquery yields the NODE_IDs whose IS_MIGRATION_NEEDED row has the value "true";
        // wrapping it as a derived column lets it serve as the IN operand below.
        DerivedColumn derivedColumn = new DerivedColumn("DerivedColAlias", subQuery);

        //Select query
        SelectQuery selectQueryNew = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));

        Column colhadrnodeprops = new Column("HADRNodes", "NODE_ID");
        Criteria criteria = new Criteria(col2, colhadrnodeprops, QueryConstants.EQUAL);
        // Inner join to HADRNodes, so each property row carries the node's IP, which becomes the
        // map key.
        Join join = new Join(new Table("HADRNodeProperties"), new Table("HADRNodes"), criteria, Join.INNER_JOIN);
        selectQueryNew.addJoin(join);

        selectQueryNew.addSelectColumn(new Column("HADRNodes", "IP"));
        selectQueryNew.addSelectColumn(new Column("HADRNodeProperties", "NODE_ID"));
        selectQueryNew.addSelectColumn(new Column("HADRNodeProperties", "VALUE"));
        Criteria criteria3 = new Criteria(Column.getColumn("HADRNodeProperties", "KEY"), MigrationAttributes.MIGRATION_PROPERTIES.name(), QueryConstants.EQUAL);
        Criteria criteria4 = new Criteria(Column.getColumn("HADRNodeProperties", "NODE_ID"), derivedColumn, QueryConstants.IN);
        // Keeps only the MIGRATION_PROPERTIES rows of flagged nodes; their VALUE holds the
        // exclusion settings in properties-file text.
        selectQueryNew.setCriteria(criteria3.and(criteria4));

        HashMap<String, Properties> mirrorTaskDetailVsServerInfo;
        try (Stream<Record> stream = Records.query(selectQueryNew).stream()) {
            // If two rows share an IP, the later one wins. A VALUE that cannot be loaded raises a
            // RuntimeException from stringToProperties, which aborts the whole migration before
            // any push.
            mirrorTaskDetailVsServerInfo = stream.collect(Collectors.toMap(record -> record.getString("IP"), record -> {
                return stringToProperties(record.getString("VALUE"));
            }, (key1, key2) -> key2, HashMap::new));
        }

        Map<String, DRStatusCode> serverVsStatus = new HashMap<>();
        // Servers are pushed one after another on the calling thread. pushChanges catches its own
        // exceptions, so one failing server does not stop the rest.
        mirrorTaskDetailVsServerInfo.forEach((serverIP, mirrorProps) -> serverVsStatus.put(serverIP, pushChanges(serverIP, mirrorProps)));

        if (!serverVsStatus.containsValue(DRStatusCode.DR_MIGRATION_SUCCESS)) {
            drStatusCode = DRStatusCode.MIGRATION_FAILED_FOR_BOTH_THE_SERVER;
        } else if (serverVsStatus.containsValue(DRStatusCode.DR_MIGRATION_FAILED)) {
            drStatusCode = DRStatusCode.MIGRATION_FAILED_FOR_ONE_OF_SERVER;
        }

        // Publishes the overall code together with the IPs that failed; a publish failure is only
        // logged and does not change the returned code.
        try {
            List<String> serverList = serverVsStatus.entrySet().stream().filter(entry -> entry.getValue().equals(DRStatusCode.DR_MIGRATION_FAILED)).map(Map.Entry::getKey).collect(Collectors.toList());
            DRStatus drStatus = new DRStatus(drStatusCode, serverList, drStatusCode.name());
            Messenger.publish("DisasterRecoveryTopic", drStatus);
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "Exception occurred while publishing status.", exception);
        }

        return drStatusCode;
    }

    /**
     * Returns DR_MIGRATION_SUCCESS only when the push completes without an exception. Clearing the
     * migration keys afterwards is best effort and does not affect the result.
     */
    private static DRStatusCode pushChanges(String serverIP, Properties mirrorProps) {
        boolean isMigrationFailed = false;
        try {
            ConsoleOut.println("Push task started for server :: " + serverIP);

            // Node details come from DRUtil first and from DRController only when DRUtil returns
            // null.
            NodeDetails nodeDetails = DRUtil.getNodeDetails(serverIP);
            if (nodeDetails == null) {
                nodeDetails = DRController.getNodeDetails(serverIP);
            }
            String remoteInstallationDir = nodeDetails.installationDir();
            FileSyncConfig fileSyncConfig = DRReplication.getFileSyncConfig(serverIP, nodeDetails);

            // Each property is a comma-separated list; a missing key becomes "", which yields no
            // entries.
            String toExclude = mirrorProps.getProperty("toExclude", ""); //No I18N
            String toExcludeFiles = mirrorProps.getProperty("toExcludeFiles", ""); //No I18N
            String toExcludeInPeer = mirrorProps.getProperty("toExcludeInPeer", ""); //No I18N
            String toExcludeFilesInPeer = mirrorProps.getProperty("toExcludeFilesInPeer", ""); //No I18N

            String peerServerHome = OSUtil.isWindows() ? ("\\\\" + serverIP + File.separator + remoteInstallationDir + File.separator) : ""; //No I18N

            //fileExcludelist #Start
            List<String> filesWithPattern = new ArrayList<>(0);
            // Entries containing '*' are split off and added as they are, without the server_home
            // prefix. Only the remaining plain entries go through getList.
            toExcludeFiles = categorizeFiles(toExcludeFiles, filesWithPattern);
            List<String> excludeFileList = getList(HAUtil.isWindows() ? server_home : "", toExcludeFiles, "");
            excludeFileList.addAll(filesWithPattern); //Files with '*'(asterisk) added
            excludeFileList.addAll(getList(peerServerHome, toExcludeFilesInPeer, ""));
            //fileExcludelist #End

            //folderExcludelist #Start
            List<String> foldersWithPattern = new ArrayList<>(0);
            toExclude = categorizeFiles(toExclude, foldersWithPattern);
            List<String> excludeFolderList = getList(HAUtil.isWindows() ? server_home : "", toExclude, "");
            excludeFolderList.addAll(foldersWithPattern); //Folders with '*'(asterisk) added
            excludeFolderList.addAll(getList(peerServerHome, toExcludeInPeer, ""));
            //folderExcludelist #End

            SyncDirectory serverHomeDir = SyncDirectory.builder()
                    .name("")
                    .excludeDirList(excludeFolderList.toArray(new String[0]))
                    .excludeFileList(excludeFileList.toArray(new String[0]))
                    .build();
            SyncEntities syncEntities = new SyncEntities();
            syncEntities.addDirectory(serverHomeDir, SyncOperation.MIRROR);
            // Throws on any sync failure, which skips the cleanup below and reaches the outer
            // catch, marking the node failed.
            internalPush(fileSyncConfig, remoteInstallationDir, syncEntities);

            // After a successful push, removes this node's need, properties and initiator keys. If
            // the delete fails it is only logged, so IS_MIGRATION_NEEDED stays "true" and the next
            // proccedForMigration selects the node again.
            try {
                Criteria criteria = new Criteria(new Column("HADRNodeProperties", "KEY"), new String[]{MigrationAttributes.IS_MIGRATION_NEEDED.name(), MigrationAttributes.MIGRATION_PROPERTIES.name(), MigrationAttributes.MIGRATION_INITIATOR.name()}, QueryConstants.IN);
                Criteria criteria1 = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), DRUtil.getNodeID(serverIP), QueryConstants.EQUAL);
                DataAccess.delete("HADRNodeProperties", criteria.and(criteria1));
            } catch (Exception exception) {
                LOGGER.log(Level.WARNING, "Exception occurred while deleting migration entries in DB.", exception);
            }
        } catch (Exception exception) {
            isMigrationFailed = true;
            String message = "Exception occurred while pushing files to " + serverIP + " server.";
            ConsoleOut.println("Push task failed for server :: " + serverIP);
            LOGGER.log(Level.SEVERE, message, exception);
        } finally {
            // On failure the node keeps IS_MIGRATION_NEEDED and MIGRATION_PROPERTIES, so it can be
            // retried later.
            if (isMigrationFailed) {
                try {
                    long nodeID = DRUtil.getNodeID(serverIP);
                    // ON_DUPLICATE_PK_UPDATE turns a row whose primary key already exists into an
                    // update instead of an error.
                    InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodeProperties", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
                    Row dataObj = new Row("HADRNodeProperties");
                    dataObj.set("NODE_ID", nodeID);
                    dataObj.set("KEY", MigrationAttributes.IS_MIGRATION_FAILED.name());
                    dataObj.set("VALUE", "true");
                    insertQuery.addRow(dataObj);
                    DataAccess.add(insertQuery);

                    // Drops this node's MIGRATION_INITIATOR row so a later proccedForMigration can
                    // write its own claim.
                    DeleteQuery deleteQuery = new DeleteQueryImpl("HADRNodeProperties");
                    Criteria criterion = new Criteria(new Column("HADRNodeProperties", "KEY"), MigrationAttributes.MIGRATION_INITIATOR, QueryConstants.EQUAL);
                    Criteria criterion1 = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), nodeID, QueryConstants.EQUAL);
                    deleteQuery.setCriteria(criterion.and(criterion1));
                    DataAccess.delete(deleteQuery);
                } catch (Exception exception) {
                    LOGGER.log(Level.WARNING, "Exception occurred while setting failure status in DB.", exception);
                }

                try {
                    // A per-server failure event, published in addition to the overall status that
                    // migrateToDRServer sends.
                    DRStatus drStatus = new DRStatus(DRStatusCode.DR_MIGRATION_FAILED, serverIP, "Migration to DR servers [" + serverIP + "] failed.");
                    Messenger.publish("DisasterRecoveryTopic", drStatus);
                } catch (Exception exception) {
                    LOGGER.log(Level.WARNING, "Exception occurred while publishing status.", exception);
                }
            }
        }
        return isMigrationFailed ? DRStatusCode.DR_MIGRATION_FAILED : DRStatusCode.DR_MIGRATION_SUCCESS;
    }

    private static void internalPush(FileSyncConfig fileSyncConfig, String remoteInstallationDir, SyncEntities syncEntities) throws Exception {
        // "default" is this server home's path; on Windows the destination drops everything up to
        // and including the first separator (see DRReplication.getRemotePath).
        String destination = DRReplication.getRemotePath(remoteInstallationDir);

        // The canonical path resolves symbolic links and relative parts of the server home before
        // it is handed to the synchronizer.
        String source = Paths.get(AppResources.SERVER_HOME).toFile().getCanonicalPath();
        SynchronizationBuilder synchronizationBuilder = SynchronizationBuilder.builder()
                .fileSyncConfig(fileSyncConfig)
                .sourcePath(source)
                .destinationPath(destination)
                .addEntities(syncEntities)
                .syncAction(SyncAction.PUSH)
                .build();

        FileSynchronizer defaultFileSynchronizer = new DefaultFileSynchronizer();
        Result result = defaultFileSynchronizer.sync(synchronizationBuilder);

        // Success requires both result maps to be empty; any entry in either map counts as
        // failure.
        if (result.getDirResultMap().isEmpty() && result.getFileResultMap().isEmpty()) {
            ConsoleOut.println("Mirroring completed for server ::: " + fileSyncConfig.machineName());
            LOGGER.log(Level.INFO, "Mirroring completed for server ::: {0}.", fileSyncConfig.machineName());
        } else {//to throw error
            // The exit value is read from the result of the first mirrored directory, which is
            // cast to SyncFailResult.
            SyncFailResult syncFailResult = (SyncFailResult) result.getDirResultMap().get(syncEntities.getMirrorDir().get(0));
            int exitcode = syncFailResult.getExitValue();
            throw new Exception("Error in mirroring Files. ErrorCode :[ " + exitcode + " ]");
        }
    }

    /**
     * Uses the configured IP address as the initiator value. When the claim succeeds, the
     * migration runs on a new thread named "MigrationToDRServers" and this method returns at once.
     * Errors during the claim step are logged, not thrown.
     */
    public static void checkAndMigrateToDR(DRConfig config) {
        try {
            boolean isMigrated = proccedForMigration(config.getIpaddr());
            if (!isMigrated) { //migration not needed
                return;
            }

            LOGGER.log(Level.INFO, "Migration for DR servers has been started by the current server.");
            Runnable task = () -> {
                try {
                    DRStatusCode drStatusCode = migrateToDRServer();
                    LOGGER.log(Level.INFO, drStatusCode.name());
                } catch (Exception exception) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while migrating files to DR servers.", exception);
                }
            };

            Thread thread = new Thread(task, "MigrationToDRServers");
            thread.start();
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking for DR server migration.", exception);
        }
    }

    /**
     * Example: "a.txt,*.log,b" adds "*.log" to filesWithPattern and returns "a.txt,b". The
     * for-each keeps walking the original array while excludedFiles is reassigned. removeElement
     * drops one occurrence per match, so a repeated pattern is added and removed once for each
     * time it appears. Input "" splits to one empty element and returns "".
     */
    private static String categorizeFiles(String toExcludeFiles, List<String> filesWithPattern) {
        String[] excludedFiles = toExcludeFiles.split(",");
        for (String file : excludedFiles) {
            if (file.contains("*")) {
                filesWithPattern.add(file);
                excludedFiles = ArrayUtils.removeElement(excludedFiles, file);
            }
        }
        return String.join(",", excludedFiles);
    }

    /**
     * Splits on commas and skips blank entries. It converts the separator not used on this
     * platform into File.separator, then wraps the entry in prefix and suffix and trims the joined
     * string. Example on Windows: prefix "C:\srv\" and "conf/x.xml" give "C:\srv\conf\x.xml". Only
     * the ends are trimmed, so with a non-empty prefix, inner spaces after the prefix remain.
     */
    private static List<String> getList(String prefix, String prop, String suffix) {
        if (prop == null) {
            throw new IllegalArgumentException("Property to be splitted cannot be null."); //No I18N
        }
        List<String> list = new ArrayList<>();
        String[] parts = prop.split(",");
        // On Windows "/" is replaced; elsewhere "\" is replaced.
        String separator = OSUtil.isWindows()? "/" : "\\";
        for (String entry : parts) {
            if (entry.trim().length() > 0) {
                entry = entry.replace(separator, File.separator);
                list.add((prefix + entry + suffix).trim());
            }
        }
        return list;
    }

    private void initialize() throws Exception {
        ConsoleOut.println("Loading configurations..");
        // server_home already ends with a separator, so this path contains two separators before
        // "conf".
        PersistenceInitializer.initializeDB(server_home + File.separator + "conf");
        PersistenceInitializer.initializeMickey(false);
        ConsoleOut.println("Configurations loaded in to system successfully.");
    }

    private static Properties stringToProperties(String propertiesString) {
        try {
            Properties properties = new Properties();
            // Parses standard java.util.Properties text, such as key=value lines; any failure is
            // rethrown as a RuntimeException.
            properties.load(new StringReader(propertiesString));
            return properties;
        } catch (Exception exception) {
            throw new RuntimeException("Exception occurred while converting string to properties object.", exception);
        }
    }

    /**
     * Returns false when no node has IS_MIGRATION_NEEDED set to "true". Otherwise it clears
     * earlier failure flags for those nodes and writes a MIGRATION_INITIATOR row with ipaddr for
     * each of them. It reports true if any MIGRATION_INITIATOR row holds ipaddr, whether that row
     * was written now or left by an earlier run.
     */
    private static boolean proccedForMigration(String ipaddr) throws DataAccessException {
        //SELECT NODE_ID FROM HADRNodeProperties WHERE KEY = 'IS_MIGRATION_NEEDED' AND VALUE = 'true'
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        Criteria c1 = new Criteria(new Column("HADRNodeProperties", "KEY"), MigrationAttributes.IS_MIGRATION_NEEDED.name(), QueryConstants.EQUAL);
        Criteria c2 = new Criteria(new Column("HADRNodeProperties", "VALUE"), "true", QueryConstants.EQUAL);
        selectQuery.setCriteria(c1.and(c2));
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "NODE_ID"));
        Set<Long> nodeIDs;
        // A Set, so a node that appears more than once is counted only once.
        try (Stream<Record> stream = Records.query(selectQuery).stream()) {
            nodeIDs = stream.map(record -> record.getLong("NODE_ID")).collect(Collectors.toSet());
        }

        if (nodeIDs.isEmpty()) {
            return false;
        }

        //DELETE FROM HADRNodeProperties WHERE KEY = 'IS_MIGRATION_FAILED' AND VALUE = 'true' AND NODE_ID IN (<nodeIDs>)
        DeleteQuery deleteQuery = new DeleteQueryImpl("HADRNodeProperties");
        Criteria criteria1 = new Criteria(new Column("HADRNodeProperties", "KEY"), MigrationAttributes.IS_MIGRATION_FAILED, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(new Column("HADRNodeProperties", "VALUE"), "true", QueryConstants.EQUAL);
        Criteria criteria3 = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), nodeIDs.toArray(), QueryConstants.IN);
        deleteQuery.setCriteria(criteria1.and(criteria2).and(criteria3));
        DataAccess.delete(deleteQuery);

        //INSERT INTO HADRNodeProperties (NODE_ID,KEY,VALUE) VALUES (<nodeID>,'MIGRATION_INITIATOR',<ipaddr>) for each node, ignoring existing rows
        InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodeProperties", 2, InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
        for (long id : nodeIDs) {
            Row dataObj = new Row("HADRNodeProperties");
            dataObj.set("NODE_ID", id);
            dataObj.set("KEY", MigrationAttributes.MIGRATION_INITIATOR.name());
            dataObj.set("VALUE", ipaddr);
            insertQuery.addRow(dataObj);
        }
        DataAccess.add(insertQuery);

        //SELECT * from HADRNodeProperties where KEY = 'MIGRATION_INITIATOR' and VALUE = ?
        SelectQuery query = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        query.addSelectColumn(new Column("HADRNodeProperties", "*"));
        Criteria criteria4 = new Criteria(new Column("HADRNodeProperties", "KEY"), MigrationAttributes.MIGRATION_INITIATOR.name(), QueryConstants.EQUAL);
        Criteria criteria5 = new Criteria(new Column("HADRNodeProperties", "VALUE"), ipaddr, QueryConstants.EQUAL);
        query.setCriteria(criteria4.and(criteria5));
        // Only the existence of a matching row matters; its contents are not read.
        Record record = Records.query(query).stream().findFirst().orElse(null);
        return record != null;
    }
}
