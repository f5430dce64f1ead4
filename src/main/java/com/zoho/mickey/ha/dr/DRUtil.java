/*
 * Static helpers for a two-data-center disaster recovery setup that read and write node rows in
 * three tables: FOSNodeDetails (keyed by IP), HADRNodeDetails (keyed by node ID) and HADRNodes
 * (maps IP to node ID and DC). Loading the class builds a DRConfig and an HttpHealthMonitor, and
 * CONFIG then supplies this node's IP and ID, the DC server sets, and the poll and retry settings
 * used throughout. isDRServer picks the node's role from which table holds it, updateHeartBeat
 * raises this node's counter, and isHeartBeatFailed polls a peer's counter to decide whether it is
 * down. Most lookups turn an IP into a node ID through getNodeID, which throws when the IP has no
 * HADRNodes row, so an IP needs such a row (addDCNodeEntry inserts one) before the ID-keyed
 * methods can use it.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.api.CodeBlock;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.dr.migration.MigrationAttributes;
import com.zoho.mickey.ha.dr.monitoring.HttpHealthMonitor;
import com.zoho.toolkit.commons.OSUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DRUtil {

    private static final Logger LOG = Logger.getLogger(DRUtil.class.getName());

    /**
     * Set only by the static block below. If DRConfig construction or initialize fails, the
     * RuntimeException aborts class initialization, so no method of this class can be used
     * afterward.
     */
    private static final DRConfig CONFIG;

    static {
        try {
            CONFIG = new DRConfig();
            CONFIG.initialize();
        } catch (Exception exception) {
            throw new RuntimeException("Exception occurred while initializing DCDR Config.", exception);
        }
    }

    /**
     * Health monitor built from CONFIG at class load. It is used only by isHttpPollFailed, and an
     * IOException during its setup aborts class loading just as a config failure does.
     */
    private static final HttpHealthMonitor HTTP_HEALTH_MONITOR;

    static {
        try {
            HTTP_HEALTH_MONITOR = new HttpHealthMonitor();
            HTTP_HEALTH_MONITOR.initialize(CONFIG);
        } catch (IOException exception) {
            throw new RuntimeException("Exception occurred while initializing Http Config.", exception);
        }
    }

    private static HttpHealthMonitor getHttpHealthMonitorInstance() {
        return HTTP_HEALTH_MONITOR;
    }

    /**
     * In-memory registry of NodeDetails keyed by IP. addNodeDetails replaces any earlier entry for
     * the same IP, and getNodeDetails returns null for an IP never added.
     */
    private static final Map<String, NodeDetails> NODE_DETAILS_MAP = new ConcurrentHashMap<>();

    public static DRConfig getConfig() {
        return CONFIG;
    }

    public static NodeDetails getNodeDetails(String ipaddr) {
        return NODE_DETAILS_MAP.get(ipaddr);
    }

    protected static void addNodeDetails(String ipaddr, NodeDetails nodeDetails) {
        NODE_DETAILS_MAP.put(ipaddr, nodeDetails);
    }

    /**
     * This API checks whether the node is a DC or DR Server.
     *
     * @return boolean representing the type of server.
     */
    public static boolean isDRServer() throws DataAccessException {
        // Both tables are read in full once, and the three checks below filter those rows in
        // memory. The order decides ties: if this node appears in both FOSNodeDetails and
        // HADRNodeDetails, the FOS check runs first and the method returns false (DC).
        DataObject haDataObject = getHADetails();
        DataObject dcdrDataObject = getDCDRDetails();

        // When no other node is configured in the same DC set, getPartnerIP falls back to an empty
        // string and getPartnerNodeID falls back to -1, so the IN lists still hold two values.
        Criteria haCriteria = new Criteria(new Column("FOSNodeDetails", "IP"), new Object[] { CONFIG.getIpaddr(), getPartnerIP(CONFIG.getIpaddr()) }, QueryConstants.IN);
        Criteria dcdrCriteria = new Criteria(new Column("HADRNodeDetails", "NODE_ID"), new Object[] { CONFIG.getNodeID(), getPartnerNodeID(CONFIG.getNodeID()) }, QueryConstants.IN);

        // Current node or its partner is present in the FOS table, hence running as DC
        if (haDataObject.getRows("FOSNodeDetails", haCriteria).hasNext()) {
            return false;
        }

        // Current node or its partner is present in the DR table, hence running as DR
        if (dcdrDataObject.getRows("HADRNodeDetails", dcdrCriteria).hasNext()) {
            return true;
        }

        // A node of the other DC is present in the FOS table, hence running as DR
        Set<String> ips = CONFIG.getOtherDC();
        // The set comes from CONFIG and is matched against the FOS table only, not
        // HADRNodeDetails.
        Criteria haCriteria1 = new Criteria(new Column("FOSNodeDetails", "IP"), ips.toArray(), QueryConstants.IN);
        if (haDataObject.getRows("FOSNodeDetails", haCriteria1).hasNext()) {
            return true;
        }
        // None of the three checks matched, which includes the case where both tables are empty,
        // so the node is treated as DC.
        return false;
    }

    /**
     * Reads every FOSNodeDetails row with all columns, with no filter.
     */
    private static DataObject getHADetails() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        selectQuery.addSelectColumn(new Column("FOSNodeDetails", "*"));
        return DataAccess.get(selectQuery);
    }

    /**
     * Reads every HADRNodeDetails row with all columns, with no filter.
     */
    private static DataObject getDCDRDetails() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeDetails"));
        selectQuery.addSelectColumn(new Column("HADRNodeDetails", "*"));
        return DataAccess.get(selectQuery);
    }

    /**
     * Checks whether an entry for the given ipaddr is present in the HADRNodeDetails table.
     * Returns false if the lookup fails.
     */
    public static boolean checkEntryInDCDR(String ipaddr) {
        SelectQuery selectQuery;
        // getNodeID throws a RuntimeException both when the IP is unknown and when the DB lookup
        // fails. Either way this returns false, so a false result does not separate "no row" from
        // "error".
        try {
            selectQuery = QueryConstructor.get("HADRNodeDetails", new Criteria(new Column("HADRNodeDetails", "NODE_ID"), getNodeID(ipaddr), QueryConstants.EQUAL), new String[] { "NODE_ID" });
        } catch (RuntimeException exception) {
            return false;
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            // True as soon as any row matches. The connection is closed by try-with-resources even
            // when the query throws.
            return Records.query(selectQuery).connection(connection).stream().findAny().isPresent();
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Swaps the two tables' contents. Each FOS row becomes an HADRNodeDetails row, with its IP
     * turned into a node ID, and each HADRNodeDetails row becomes a FOS row, with its node ID
     * turned into an IP. Both tables are then emptied and the converted rows are inserted, all
     * inside one new transaction block with a timeout of 200.
     */
    protected static void swapTableEntries() throws DataAccessException {
        CodeBlock codeBlock = CodeBlock.newBlock().timeout(200).withNewTransaction();
        codeBlock.execute(() -> {
            // Both tables are read before the deletes below, because the rows they return are the
            // only source for the swapped data.
            DataObject fosDataObject = DataAccess.get("FOSNodeDetails", (Criteria) null);
            DataObject dcdrDataObject = DataAccess.get("HADRNodeDetails", (Criteria) null);
            WritableDataObject object = new WritableDataObject();
            Iterator fosRows = fosDataObject.getRows("FOSNodeDetails");
            while (fosRows.hasNext()) {
                Row fosRow = (Row) fosRows.next();
                Row dcdrRow = new Row("HADRNodeDetails");
                // If any FOS IP has no HADRNodes row, getNodeID throws here, and the block stops
                // before either delete runs.
                dcdrRow.set("NODE_ID", getNodeID((String) fosRow.get("IP")));
                // Counters restart at 0 in both tables, while status and build number carry over
                // unchanged.
                dcdrRow.set("COUNTER", 0);
                dcdrRow.set("STATUS", fosRow.get("STATUS"));
                // The HADR side keeps the FOS row's replication state, but the new FOS rows below
                // are always set to REPL_NO_OP.
                dcdrRow.set("REPLICATION_STATE", fosRow.get("REPLICATION_STATE"));
                dcdrRow.set("BUILD_NUMBER", fosRow.get("BUILD_NUMBER"));
                object.addRow(dcdrRow);
            }

            Iterator dcdrRows = dcdrDataObject.getRows("HADRNodeDetails");
            while (dcdrRows.hasNext()) {
                Row dcdrRow = (Row) dcdrRows.next();
                Row fosRow = new Row("FOSNodeDetails");
                // getNodeIP throws when the node ID has no HADRNodes row, which also stops the
                // block before the deletes.
                fosRow.set("IP", getNodeIP(dcdrRow.getLong("NODE_ID")));
                fosRow.set("COUNTER", 0);
                fosRow.set("STATUS", dcdrRow.get("STATUS"));
                fosRow.set("REPLICATION_STATE", DisasterRecovery.ReplStatus.REPL_NO_OP.getStatus());
                fosRow.set("BUILD_NUMBER", dcdrRow.get("BUILD_NUMBER"));
                object.addRow(fosRow);
            }
            // Deletes run only after every conversion has succeeded. DataAccess.add then inserts
            // all new rows of both tables from one WritableDataObject.
            DataAccess.delete(new DeleteQueryImpl("FOSNodeDetails"));
            DataAccess.delete(new DeleteQueryImpl("HADRNodeDetails"));
            DataAccess.add(object);
        });
    }

    /**
     * API to poll the appropriate health status table for the value of counter
     *
     * @param inDCTable true to poll FOSNodeDetails, false to poll HADRNodeDetails
     * @param ip IP address
     * @param returnOnAlive return as soon as the counter is seen incremented
     * @return boolean true if health poll failed
     * @throws java.lang.InterruptedException
     */
    public static boolean isHeartBeatFailed(boolean inDCTable, String ip, boolean returnOnAlive) throws InterruptedException {
        // Starting at Long.MAX_VALUE means the first reading can never count as a rise, so it is
        // always recorded as a miss. Starting the miss count at -1 absorbs that first miss.
        // Example with retry count 3 and a counter stuck at 5: the misses go -1→0→1→2→3, so the
        // method returns true after four reads and four sleeps.
        long prevCounterValue = Long.MAX_VALUE;
        int consecutiveFailureCount = -1;
        // With returnOnAlive false, the loop keeps polling for as long as the counter keeps
        // rising. It returns only once enough misses in a row have been seen, or the status reads
        // down or missing.
        while (consecutiveFailureCount < CONFIG.getPollFailureRetryCount()) {
            List<String> healthStatus;
            if (inDCTable) {
                healthStatus = getHealthStatus(ip);
            } else {
                healthStatus = getHealthStatusFromHADR(ip);
            }
            // A null list from the helpers on a DB error counts as a miss.
            if (healthStatus == null) {
                // A failed read does not change prevCounterValue, so the next good reading is
                // still compared with the last value actually seen.
                consecutiveFailureCount += 1;
                Thread.sleep(CONFIG.getTotalPollTime() * 1000L);
                continue;
            }
            String lastSeenStatus = healthStatus.get(0);
            long curCounterValue = Long.parseLong(healthStatus.get(1));
            // Both helpers return a null status with counter "-1" when the peer has no row, so a
            // missing row ends polling at once, just like an explicit "down".
            if (lastSeenStatus == null || lastSeenStatus.equals("down")) {
                LOG.log(Level.INFO, "{0} server status became down or peer entry is missing.", ip);
                return true;
            }
            // A rise resets the failure count, so only misses in a row count.
            if (curCounterValue > prevCounterValue) {
                LOG.log(Level.FINER, "{0} server count incremented. previous value : [ {1} ] current value : [ {2} ]", new Object[] { ip, prevCounterValue, curCounterValue });
                consecutiveFailureCount = 0;
                if (returnOnAlive) {
                    return false;
                }
            } else {
                consecutiveFailureCount += 1;
                LOG.log(Level.SEVERE, "{0} server counter not incremented.. Retrying after {1} seconds.", new Object[] { ip, CONFIG.getTotalPollTime() });
            }
            // The current value becomes the baseline for the next poll, whether this poll was a
            // rise or a miss.
            prevCounterValue = curCounterValue;
            Thread.sleep(CONFIG.getTotalPollTime() * 1000L);
        }
        if (consecutiveFailureCount >= CONFIG.getPollFailureRetryCount()) {
            // The logged duration is poll time multiplied by retry count. For example, a poll time
            // of 5 seconds and 3 retries logs 15 seconds.
            LOG.log(Level.SEVERE, "{0} Counter has not been updated for more than {1} seconds, Hence peer is assumed to be down.", new Object[] { ip, CONFIG.getTotalPollTime() * CONFIG.getPollFailureRetryCount() });
            return true;
        }
        return false;
    }

    /**
     * API to identify whether the peer node is down by performing http polling.
     * Returns true when http polling is disabled.
     * 
     * @param ipaddr
     * @return boolean
     * @throws InterruptedException 
     */
    protected static boolean isHttpPollFailed(String ipaddr) throws InterruptedException {
        // checkHealth reports true for a healthy peer, and the result is negated so that true
        // means failed. When HTTP polling is disabled, the method reports failure without making
        // any request.
        if(CONFIG.isHttpPollEnabled()) {
            return !getHttpHealthMonitorInstance().checkHealth(ipaddr);
        }
        return true;
    }

    /**
     * API to fetch partner IP address based on given ipaddr.
     *
     * @param ipaddr IP address of current server.
     * @return IP address of partner server.
     */
    protected static String getPartnerIP(String ipaddr) {
        // If ipaddr is in DC1, the first other DC1 IP is returned. Any other IP, including one in
        // neither set, falls through to DC2, where the first DC2 IP not equal to it is returned.
        // Example: with DC1 {1:a, 2:b}, "a" gives "b", and an unknown "z" gives the first DC2 IP.
        if (CONFIG.getDc1Servers().containsValue(ipaddr)) {
            return CONFIG.getDc1Servers().values().stream().filter(ip -> !ip.equals(ipaddr)).findFirst().orElse("");
        }
        return CONFIG.getDc2Servers().values().stream().filter(ip -> !ip.equals(ipaddr)).findFirst().orElse("");
    }

    /**
     * Works like getPartnerIP but over node-ID keys. An ID in neither set gets the first DC2 ID,
     * and -1 is returned when no other ID exists.
     */
    protected static Long getPartnerNodeID(long nodeID) {
        if (CONFIG.getDc1Servers().containsKey(nodeID)) {
            return CONFIG.getDc1Servers().keySet().stream().filter(id -> id != nodeID).findFirst().orElse(-1L);
        }
        return CONFIG.getDc2Servers().keySet().stream().filter(id -> id != nodeID).findFirst().orElse(-1L);
    }

    /**
     * API to verify whether any existing entries are present in the DR System which does not match the current node.
     */
    private static void assertEntryInDCDR(DataObject dobj) throws DataAccessException {
        // Counts rows whose NODE_ID differs from CONFIG's node ID, not from any IP the caller
        // passed. Example: with rows for nodes 1, 2 and 3 and current node 1, the count is 2 and
        // an exception is thrown; with rows 1 and 2 only, the check passes.
        Iterator it = dobj.getRows("HADRNodeDetails");
        int totalCount = 0;
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row.getLong("NODE_ID") != CONFIG.getNodeID()) {
                totalCount += 1;
            }
        }
        LOG.log(Level.FINER, "Number of nodes present in DR system :{0}", new Object[] { totalCount });
        if (totalCount > 1) {
            throw new IllegalStateException("Two nodes are already present in the DR system.");
        }
    }

    /**
     * API to fetch the health polling status of the HADR node details of the given ipaddr.
     */
    private static List<String> getHealthStatusFromHADR(String ipaddr) {
        // Returns a two-element list of status and counter as strings. It returns [null, "-1"]
        // when the IP has no matching row, and null when the query throws; isHeartBeatFailed
        // treats each of these differently.
        try {
            List<String> status = new ArrayList<>();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeDetails"));
            selectQuery.addSelectColumn(new Column("HADRNodeDetails", "*"));

            Column nodeIDColumn1 = new Column("HADRNodeDetails", "NODE_ID");
            Column nodeIDColumn2 = new Column("HADRNodes", "NODE_ID");

            Criteria joinCriteria = new Criteria(nodeIDColumn1, nodeIDColumn2, QueryConstants.EQUAL);
            // HADRNodeDetails holds only node IDs, so an inner join with HADRNodes is needed to
            // filter by IP.
            Join join = new Join("HADRNodeDetails", "HADRNodes", joinCriteria, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            Criteria c = new Criteria(new Column("HADRNodes", "IP"), ipaddr, QueryConstants.EQUAL);
            selectQuery.setCriteria(c);

            DataObject d = DataAccess.get(selectQuery);

            if (d.isEmpty()) {
                status.add(null);
                status.add("-1");
            } else {
                // If the join matches more than one row, the first row the DataObject returns is
                // used for both values.
                status.add(d.getRow("HADRNodeDetails").get("STATUS").toString());
                status.add(d.getRow("HADRNodeDetails").get("COUNTER").toString());
            }
            return status;
        } catch (Exception exp) {
            LOG.log(Level.SEVERE, "Exception occurred while getting health status from HADRNODEDETAILS.", exp);
        }
        return null;
    }

    /**
     * API to fetch the health polling status of the given ipaddr.
     */
    protected static List<String> getHealthStatus(String ipaddr) {
        // Same contract as getHealthStatusFromHADR, but FOSNodeDetails is filtered directly by IP
        // with no join.
        try {
            List<String> status = new ArrayList<>();
            Criteria c = new Criteria(new Column("FOSNodeDetails", "IP"), ipaddr, QueryConstants.EQUAL);
            DataObject d = DataAccess.get("FOSNodeDetails", c);
            if (d.isEmpty()) {
                status.add(null);
                status.add("-1");
            } else {
                status.add(d.getRow("FOSNodeDetails").get("STATUS").toString());
                status.add(d.getRow("FOSNodeDetails").get("COUNTER").toString());
            }
            return status;
        } catch (Exception exp) {
            LOG.log(Level.SEVERE, "Exception occurred while getting health status from FOSNODEDETAILS.", exp);
        }
        return null;
    }

    /**
     * API to add an entry into DCDR table for the given ipaddr with the given dr status. It also initializes the
     * replication state(to NO_OP), build number and counter to default values.
     */
    protected static void addDREntry(String ipaddr, DisasterRecovery.NodeStatus drStatus) throws DataAccessException {
        // The whole table is read once: first for the node-count check, then to find this node's
        // existing row, and finally as the object written back.
        DataObject dobj = DataAccess.get("HADRNodeDetails", (Criteria) null);
        // The check runs before anything is added, so if the table already holds two rows for
        // nodes other than this one, the method throws and nothing is written.
        assertEntryInDCDR(dobj);

        // An IP without an HADRNodes row makes getNodeID throw a RuntimeException here.
        long nodeID = getNodeID(ipaddr);
        Criteria c = new Criteria(new Column("HADRNodeDetails", "NODE_ID"), nodeID, QueryConstants.EQUAL);
        Row entry = dobj.getRow("HADRNodeDetails", c);
        // A new row starts with counter 0, REPL_NO_OP and this node's current build number. An
        // existing row gets only a new status, and its counter and build number are kept.
        if (entry == null) {

            LOG.log(Level.FINER, "Adding entry for IP [ {0} ]", new Object[] { ipaddr });

            Row r = new Row("HADRNodeDetails");
            r.set("NODE_ID", nodeID);
            r.set("COUNTER", 0);
            r.set("STATUS", drStatus.getStatus());
            r.set("REPLICATION_STATE", DisasterRecovery.ReplStatus.REPL_NO_OP.getStatus());
            r.set("BUILD_NUMBER", CONFIG.getVersionHandler().getCurrentBuildNumber());
            dobj.addRow(r);
        } else {
            LOG.log(Level.FINER, "Updating entry for IP [ {0} ]", new Object[] { ipaddr });

            // The existing row is updated by column position 3 rather than by column name, so this
            // depends on the column order of HADRNodeDetails.
            entry.set(3, drStatus.getStatus());
            dobj.updateRow(entry);
        }
        // A single update writes back whichever change was made, the added row or the modified
        // one.
        DataAccess.update(dobj);
    }

    /**
     * API to update the DR status of the node in DCDR table.
     */
    protected static void updateDREntry(String ipaddr, DisasterRecovery.NodeStatus drStatus) throws DataAccessException {
        // A single UPDATE statement with no prior read. An unknown IP makes getNodeID throw before
        // the query is run.
        UpdateQuery query = new UpdateQueryImpl("HADRNodeDetails");
        Criteria c1 = new Criteria(new Column("HADRNodeDetails", "NODE_ID"), getNodeID(ipaddr), QueryConstants.EQUAL);
        query.setCriteria(c1);
        query.setUpdateColumn("STATUS", drStatus.getStatus());
        LOG.log(Level.FINER, "updating status for ip :[ {0} ] status:[ {1} ]", new Object[] { ipaddr, drStatus.getStatus() });
        DataAccess.update(query);
    }

    /**
     * API to update the heart beat counter of the current node in DCDR table.
     */
    protected static void updateHeartBeat() {
        // Read-modify-write of this node's counter. Only a DataAccessException is retried. Example
        // with dbFailureRetryCount 3: at most three attempts with two sleeps between them, after
        // which the method logs and returns without raising an error.
        int retryCount = 0;
        while (true) {
            try {
                DataObject dobj = DataAccess.get("HADRNodeDetails", (Criteria) null);
                Criteria c = new Criteria(new Column("HADRNodeDetails", "NODE_ID"), CONFIG.getNodeID(), QueryConstants.EQUAL);
                Row row = dobj.getRow("HADRNodeDetails", c);
                // A missing row for this node is not retried; it is logged and the method returns
                // at once.
                if (row == null) {
                    LOG.log(Level.SEVERE, "Unable to update for ip {0}", CONFIG.getIpaddr());
                    return;
                }
                // COUNTER is read as a Long and raised by one in memory, then saved through the
                // DataObject.
                Long val = (Long) row.get("COUNTER");
                LOG.log(Level.FINEST, "Updating heart beat. Value : [ {0} ]", new Object[] { val });
                row.set("COUNTER", val + 1);
                dobj.updateRow(row);
                DataAccess.update(dobj);
                return;
            } catch (DataAccessException ex) {
                retryCount = retryCount + 1;
                if (retryCount >= CONFIG.getDbFailureRetryCount()) {
                    LOG.log(Level.WARNING, "Updating counter in table HADRNodeDetails failed after retryng " + CONFIG.getDbFailureRetryCount() + " times.", ex);
                    return;
                }
                LOG.log(Level.SEVERE, "Updating counter in FOS table failed, retrying after {0} seconds.", new Object[] { CONFIG.getDbRetryInterval() });
                try {
                    Thread.sleep(CONFIG.getDbRetryInterval() * 1000L);
                } catch (InterruptedException e) {
                    // An interrupt during the retry sleep is wrapped in an unchecked exception,
                    // which ends the retry loop.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Selects the FOS rows whose BUILD_NUMBER equals the subquery's maximum, then reads the build
     * number from the first of them. Only FOSNodeDetails is consulted, and an empty table gives
     * -1.
     */
    protected static long getMaxBuildNumber() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        sq.addSelectColumn(new Column("FOSNodeDetails", "*"));
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        Column col = new Column("FOSNodeDetails", "BUILD_NUMBER").maximum();
        subQuery.addSelectColumn(col);
        DerivedColumn column = new DerivedColumn("BUILD_NUMBER", subQuery);
        Criteria c = new Criteria(new Column("FOSNodeDetails", "BUILD_NUMBER"), column, QueryConstants.EQUAL);
        sq.setCriteria(c);
        Row row = DataAccess.get(sq).getFirstRow("FOSNodeDetails");
        if (row == null) {
            return -1L;
        }
        return row.getLong("BUILD_NUMBER");
    }

    /**
     * Writes the build number to this node's HADRNodeDetails row, chosen by CONFIG's node ID
     * rather than by any argument.
     */
    protected static void updateBuildNumber(long number) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("HADRNodeDetails");
        Criteria c = new Criteria(new Column("HADRNodeDetails", "NODE_ID"), CONFIG.getNodeID(), QueryConstants.EQUAL);
        query.setCriteria(c);
        query.setUpdateColumn("BUILD_NUMBER", number);
        LOG.log(Level.FINER, "Update status for ip:[ {0} ] build_number: [ {1} ]", new Object[] { CONFIG.getIpaddr(), number });
        DataAccess.update(query);
    }

    /**
     * True if at least one of the five listed keys exists for the IP, not only if all five exist.
     * The join to HADRNodes is what allows filtering properties by IP. Unlike the other queries
     * here, it passes no explicit connection.
     */
    public static boolean isNodePropertiesExists(String ipaddr) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));

        Column column = new Column("HADRNodes", "IP");
        selectQuery.addSelectColumn(column);

        Criteria joinCriteria = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), new Column("HADRNodes", "NODE_ID"), QueryConstants.EQUAL);
        Join join = new Join(new Table("HADRNodeProperties"), new Table("HADRNodes"), joinCriteria, Join.INNER_JOIN);
        selectQuery.addJoin(join);

        Criteria criteria1 = new Criteria(column, ipaddr, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(new Column("HADRNodeProperties", "KEY"), new String[] { NodeAttributes.USE_CREDENTIALS.name(), NodeAttributes.INSTALLATION_DIR.name(), NodeAttributes.SHARE_NAME.name(), NodeAttributes.USERNAME.name(), NodeAttributes.PASSWORD.name() }, QueryConstants.IN);

        selectQuery.setCriteria(criteria1.and(criteria2));

        return Records.query(selectQuery).stream().findAny().isPresent();
    }

    /**
     * Always ends by throwing, and the error code reports the migration state. The checks run in
     * order: no rows gives MISCELLANEOUS_ERROR, a failed flag of "true" gives DR_MIGRATION_FAILED,
     * any initiator row gives DR_MIGRATION_IN_PROGRESS, and otherwise DR_MIGRATION_PENDING.
     */
    protected static void checkMigrationStatus() throws DataAccessException, DRException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "*"));

        Column key = new Column("HADRNodeProperties", "KEY");
        Criteria criteria = new Criteria(key, new Object[] { MigrationAttributes.IS_MIGRATION_FAILED.name(), MigrationAttributes.IS_MIGRATION_NEEDED.name(), MigrationAttributes.MIGRATION_PROPERTIES.name(), MigrationAttributes.MIGRATION_INITIATOR.name() }, QueryConstants.IN);
        selectQuery.setCriteria(criteria.and(new Criteria(new Column("HADRNodeProperties", "NODE_ID"), CONFIG.getNodeID(), QueryConstants.EQUAL)));

        DataObject dataObject = DataAccess.get(selectQuery);
        if (dataObject.isEmpty()) {
            throw new DRException(DRErrorCode.MISCELLANEOUS_ERROR, "Invalid scenario. No migration entries found in the DB.");
        }

        Row migrationFailedRow = dataObject.getRow("HADRNodeProperties", new Criteria(key, MigrationAttributes.IS_MIGRATION_FAILED.name(), QueryConstants.EQUAL));
        // Boolean.parseBoolean returns false for null or any text other than "true" (ignoring
        // case), so a flag stored as "false" falls through to the initiator check.
        if (migrationFailedRow != null && Boolean.parseBoolean((String) migrationFailedRow.get("VALUE"))) {
            throw new DRException(DRErrorCode.DR_MIGRATION_FAILED, "Migration for DR server failed. Kindly execute pushToDr.bat script for DR migration.");
        }

        Row migrationInitiator = dataObject.getRow("HADRNodeProperties", new Criteria(key, MigrationAttributes.MIGRATION_INITIATOR.name(), QueryConstants.EQUAL));
        if (migrationInitiator != null) {
            throw new DRException(DRErrorCode.DR_MIGRATION_IN_PROGRESS, "DR migration is in process by DC server ::: " + migrationInitiator.get("VALUE"));
        }

        throw new DRException(DRErrorCode.DR_MIGRATION_PENDING, "Migration entries are present in DB, but no initiator has been assigned. Start DC servers to assign them DR migration.");
    }

    /**
     * Fetches nodeID of the given ipaddr present in the DB
     *
     * @return node ID from the HADRNodes table
     */
    public static long getNodeID(String ipaddr) {
        // Every failure, including the no-row IllegalArgumentException, reaches the caller as a
        // RuntimeException with the original as its cause. checkEntryInDCDR depends on this to
        // return false.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodes"));
            selectQuery.addSelectColumn(new Column("HADRNodes", "NODE_ID"));
            selectQuery.setCriteria(new Criteria(new Column("HADRNodes", "IP"), ipaddr, QueryConstants.EQUAL));

            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                // Takes the first matching row, and the connection closes when the block exits.
                Record record = Records.query(selectQuery).connection(connection).stream().findFirst().orElse(null);
                if (record == null) {
                    throw new IllegalArgumentException("No entries found for the given IP address in DCNodes table.");
                }
                return record.getLong("NODE_ID");
            }
        } catch (Exception exception) {
            throw new RuntimeException("Exception occurred while getting node ID from DB.", exception);
        }
    }

    /**
     * Fetches ipaddr having nodeID present in the DB
     *
     * @param id
     * @return IP address from the HADRNodes table
     */
    private static String getNodeIP(long id) {
        // Mirror of getNodeID, mapping a node ID back to its IP, and it wraps every failure the
        // same way.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodes"));
            selectQuery.addSelectColumn(new Column("HADRNodes", "IP"));
            selectQuery.setCriteria(new Criteria(new Column("HADRNodes", "NODE_ID"), id, QueryConstants.EQUAL));

            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                Record record = Records.query(selectQuery).connection(connection).stream().findFirst().orElse(null);
                if (record == null) {
                    throw new IllegalArgumentException("No Entries found for the given Node ID in DCNodes table");
                }
                return record.getString("IP");
            }
        } catch (Exception exception) {
            throw new RuntimeException("Exception occurred while getting IP address from DB.", exception);
        }
    }

    /**
     * Checks only CONFIG's in-memory DC sets, not the database. A duplicate IP is rejected first,
     * and a set that already has two or more entries is then rejected. Example: DC1 with one node
     * passes, so a second node can be added.
     */
    protected static void validateDCEntry(String ipaddr, boolean isDC1) {
        if (isDC1) {
            if (CONFIG.getDc1Servers().containsValue(ipaddr)) {
                throw new IllegalStateException("Specified IP address is already present in DC1 set.");
            }
            if (CONFIG.getDc1Servers().size() > 1) {
                throw new IllegalStateException("Already two nodes are present in DC1 set.");
            }
        } else {
            if (CONFIG.getDc2Servers().containsValue(ipaddr)) {
                throw new IllegalStateException("Specified IP address is already present in DC2 set.");
            }
            if (CONFIG.getDc2Servers().size() > 1) {
                throw new IllegalStateException("Already two nodes are present in DC2 set.");
            }
        }
    }

    /**
     * Checks whether the given ipaddr is configured in the HADRNodes table.
     *
     * @return true if an entry is present
     * @throws SQLException
     */
    protected static boolean isCurrentNodeConfiguredInDC(String ipaddr) throws SQLException {
        // Matches any HADRNodes row with this IP, whatever its DC value.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodes"));
        selectQuery.setCriteria(new Criteria(new Column("HADRNodes", "IP"), ipaddr, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(new Column("HADRNodes", "IP"));

        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return Records.query(selectQuery).connection(connection).stream().findFirst().isPresent();
        }
    }

    /**
     * Same existence check against FOSNodeDetails, where IP is stored directly.
     */
    protected static boolean isCurrentNodeConfiguredInFOS(String ipaddr) throws SQLException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        selectQuery.setCriteria(new Criteria(new Column("FOSNodeDetails", "IP"), ipaddr, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(new Column("FOSNodeDetails", "IP"));
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return Records.query(selectQuery).connection(connection).stream().findFirst().isPresent();
        }
    }

    protected static void addDCNodeEntry(String ipaddr, boolean isDC1) throws IOException, DataAccessException, SQLException {
        validateDCEntry(ipaddr, isDC1);
        // NODE_ID is not set on the row being inserted, so it is read back by IP afterward. A
        // primary-key conflict is ignored instead of raised.
        InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodes", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
        Row row = new Row("HADRNodes");
        row.set("IP", ipaddr);
        row.set("DC", isDC1 ? DRConfig.DataCenterIdentifier.DC1.name() : DRConfig.DataCenterIdentifier.DC2.name());
        insertQuery.addRow(row);
        DataAccess.add(insertQuery);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodes"));
        selectQuery.addSelectColumn(new Column("HADRNodes", "NODE_ID"));
        selectQuery.setCriteria(new Criteria(new Column("HADRNodes", "IP"), ipaddr, QueryConstants.EQUAL));

        // The insert comes first, so the select can find the row and obtain its NODE_ID. If no row
        // is found, CONFIG is left unchanged and no error is raised.
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            Record record = Records.query(selectQuery).connection(connection).stream().findFirst().orElse(null);
            if (record != null) {
                if (isDC1) {
                    CONFIG.addServerInDC1(record.getLong("NODE_ID"), ipaddr);
                } else {
                    CONFIG.addServerInDC2(record.getLong("NODE_ID"), ipaddr);
                }
            }
        }
    }

    protected static void addPublicIP(boolean isDC1) throws IOException, DataAccessException {
        // The properties file is read before the existence check, even in the case where no row
        // ends up being inserted.
        Properties props = FileUtils.readPropertyFile(CONFIG.getConfFile());

        String dcVirtualIPValue;
        if (isDC1) {
            dcVirtualIPValue = DRConfig.DataCenterIdentifier.DC1_VIRTUAL.name();
        } else {
            dcVirtualIPValue = DRConfig.DataCenterIdentifier.DC2_VIRTUAL.name();
        }

        // At most one virtual-IP row is added per DC: the insert happens only when no row with
        // that DC value exists yet.
        DataObject dataObject = DataAccess.get("HADRNodes", new Criteria(new Column("HADRNodes", "DC"), dcVirtualIPValue, QueryConstants.EQUAL));

        if (dataObject.isEmpty()) {
            InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodes", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
            // The same publicIP.ipaddr property supplies the IP for both DC1 and DC2.
            String virtualIP = props.getProperty("publicIP.ipaddr");
            Row virtualIPRow = new Row("HADRNodes");
            virtualIPRow.set("IP", virtualIP);
            virtualIPRow.set("DC", dcVirtualIPValue);
            insertQuery.addRow(virtualIPRow);
            DataAccess.add(insertQuery);
        }
    }

    public static String getShareName(String remoteInstallationDir) {
        String shareName;
        // On Windows, returns the text before the first separator. For example, "share\dir\app"
        // gives "share", and a path with no separator is returned whole. On other systems it
        // returns null.
        if (OSUtil.isWindows()) {
            if (remoteInstallationDir.contains(File.separator)) {
                int index = remoteInstallationDir.indexOf(File.separator);
                shareName = remoteInstallationDir.substring(0, index);
            } else {
                shareName = remoteInstallationDir;
            }
        } else {
            shareName = null;
        }
        return shareName;
    }

    /**
     * Splits on commas, trims each part and drops blank parts. For example, " a, ,b," gives [a,
     * b], and an empty string gives an empty list.
     */
    protected static List<String> getList(String prop) {
        if (prop == null) {
            throw new IllegalArgumentException("Property to be splitted cannot be null");
        }
        List<String> list = new ArrayList<>();
        String[] parts = prop.split(",");
        for (String dc : parts) {
            if (dc.trim().isEmpty()) {
                continue;
            }
            list.add(dc.trim());
        }
        return list;
    }
}
