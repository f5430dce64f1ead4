/*
 * Runs HADR start-up as a module start/stop processor. It refuses to start unless HA or FOS is
 * configured and registers the current node in the DC tables. On a DC node it then checks whether
 * migration to DR is needed. On a DR node it validates its state and starts a heartbeat counter,
 * then blocks inside postStartProcess until every other DC server fails its heartbeat, its HTTP
 * poll and every configured health detector. After that it stops replication, decides takeover
 * either by preferred-master mode or by a first-writer claim row in HADRProperties, and publishes
 * a takeover status. The config loaded in initialize is read by all later steps, and future is
 * assigned only on the DR path.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.dr.migration.DRServerMigration;
import com.zoho.mickey.ha.dr.migration.MigrationAttributes;
import com.zoho.mickey.ha.dr.monitoring.HttpStartupNotificationListener;
import com.zoho.mickey.ha.dr.replication.DRReplication;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

public class DisasterRecovery implements ModuleStartStopProcessor
{
    /**
     * Topic on which the takeover DRStatus is published once this DR node has finished taking
     * over.
     */
    public static final String DISASTER_RECOVERY_TOPIC = "DisasterRecoveryTopic";

    /**
     * Assigned in initialize and read by every later lifecycle method, so initialize must run
     * before the start methods.
     */
    protected DRConfig config;

    DRReplication drReplication = new DRReplication();

    /**
     * Handle to the periodic heartbeat task; it is only assigned on the DR branch of
     * postStartProcess and stays null on a DC node.
     */
    private ScheduledFuture<?> future;

    private static final Logger LOG = Logger.getLogger(DisasterRecovery.class.getName());

    /**
     * Replication states, each carrying a lowercase string code returned by getStatus.
     */
    public enum ReplStatus
    {
        REPL_NO_OP("none"),
        REPL_READY("ready"),
        REPL_IN_PROGRESS("progress");
        private final String status;

        private ReplStatus(String status)
        {
            this.status = status;
        }

        public String getStatus()
        {
            return this.status;
        }
    }

    /**
     * Node states stored for a DR entry: NODE_ALIVE is written when a DR node starts and NODE_DOWN
     * in stopProcess.
     */
    public enum NodeStatus
    {
        NODE_ALIVE("alive"),
        NODE_DOWN("down"),
        NODE_SERVING("serving");

        private final String status;

        private NodeStatus(String status)
        {
            this.status = status;
        }

        public String getStatus()
        {
            return this.status;
        }
    }

    @Override
    public void initialize() throws Exception
    {
        this.config = DRUtil.getConfig();
    }

    @Override
    public void preStartProcess() throws Exception
    {
        // Verify HA or FOS is enabled
        if (!this.checkIfHAorFOSEnabled())
        {
            throw new IllegalStateException("HA or FOS not enabled.");
        }
    }

    @Override
    public void postStartProcess() throws Exception
    {
        this.config.initializeNodeDetails();

        // A node not yet in the DC table is added here, and it is flagged as DC1 only when its IP
        // also appears in FOSNodeDetails.
        if (!DRUtil.isCurrentNodeConfiguredInDC(this.config.getIpaddr())) // update the current node in dc & dr server tables
        {
            boolean isDC1 = false;
            // Is the current node configured in FOSNodeDetails table
            if (this.getFOSEntries() < 2)
            {
                throw new IllegalStateException("There are no two entries in FOSNodeDetails. HA/FOS must be enabled.");
            }
            else if (DRUtil.isCurrentNodeConfiguredInFOS(this.config.getIpaddr()))
            {
                isDC1 = true;
            }
            DRUtil.addDCNodeEntry(this.config.getIpaddr(), isDC1);
        }
        if (this.config.isPublicIPEnabled())
        {
            DRUtil.addPublicIP(this.config.isDC1());
        }
        this.insertHttpProps();
        if (!DRUtil.isDRServer())
        {
            LOG.log(Level.INFO, "Current node is now acting as a DC server.");
            DRServerMigration.checkAndMigrateToDR(this.config);
        }
        else
        {
            LOG.log(Level.INFO, "Current node is now acting as a DR server.");
            // Any DR_TAKEOVER claim left by a previous run is cleared first so it cannot decide
            // this run's takeover.
            this.cleanUpTakeoverEntries();
            // The build and migration checks can throw before addDREntry, so a node in an
            // inconsistent state never advertises itself as alive.
            this.assertBuildNumber();
            this.checkForMigrationEntries();
            DRUtil.addDREntry(this.config.getIpaddr(), NodeStatus.NODE_ALIVE);
            TimerTask task = new HeartBeatUpdate();
            // The counter runs on a named single thread with zero initial delay, so the heartbeat
            // is written at once and then every getUpdateCounterInterval seconds.
            ScheduledExecutorService counter = Executors.newSingleThreadScheduledExecutor((r) -> new Thread(r, "dr_self_counter"));
            this.future = counter.scheduleAtFixedRate(task, 0, this.config.getUpdateCounterInterval(), TimeUnit.SECONDS);
            this.drReplication.initialize();
            // This call blocks, so postStartProcess does not return until the DC servers are
            // judged down and takeover has been decided.
            this.waitTillBothServersDown();
            // Replication is stopped before drTakeOver, which may then call
            // completePendingReplication before swapping tables.
            this.drReplication.stopReplication();
            this.drTakeOver();
            DRStatus drStatus = new DRStatus(DRStatusCode.DR_TAKEOVER_SUCCESS, this.config.getIpaddr(), "DR server [" + this.config.getIpaddr() + "] is taking over as DC server.");
            Messenger.publish(DISASTER_RECOVERY_TOPIC, drStatus); // publish DR takeover event
        }
    }

    @Override
    public void stopProcess() throws Exception
    {
        LOG.log(Level.INFO, "Stopping HADR...");
        DRUtil.updateDREntry(this.config.getIpaddr(), NodeStatus.NODE_DOWN);
        // the heart beat counter is only scheduled on a DR server
        if (this.future != null)
        {
            this.future.cancel(false);
        }
    }

    /**
     * Extends TimerTask but is scheduled on the executor as a plain Runnable; each run refreshes
     * this node's heartbeat.
     */
    private class HeartBeatUpdate extends TimerTask
    {
        @Override
        public void run()
        {
            DRUtil.updateHeartBeat();
        }
    }

    /**
     * Any remaining IS_MIGRATION_NEEDED, MIGRATION_PROPERTIES or MIGRATION_INITIATOR row for this
     * node ID means a migration was left unfinished, and start-up is aborted.
     */
    private void checkForMigrationEntries() throws DataAccessException
    {
        Criteria criteria = new Criteria(new Column("HADRNodeProperties", "KEY"), new String[]
        {
            MigrationAttributes.IS_MIGRATION_NEEDED.name(),
            MigrationAttributes.MIGRATION_PROPERTIES.name(),
            MigrationAttributes.MIGRATION_INITIATOR.name()
        }, QueryConstants.IN);
        Criteria criteria1 = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), this.config.getNodeID(), QueryConstants.EQUAL);
        DataObject dataObject = DataAccess.get("HADRNodeProperties", criteria.and(criteria1));
        if (!dataObject.isEmpty())
        {
            throw new RuntimeException("Migration inconsistency has occurred on the current server. Please verify whether the migration process has been completed for this server.");
        }
    }

    /**
     * Each pass first waits for heartbeat failure of every other DC IP and then asks each detector
     * in turn. A single detector reporting the DC as up restarts the whole pass. With an empty
     * detector list, the method returns after the first heartbeat wait.
     */
    private void waitTillBothServersDown() throws Exception
    {
        Set<String> otherDcIps = this.config.getOtherDC();
        List<DCHealthDetector> dcHealthDetectorList = this.loadHealthDetectors(this.config.dcHealthDetectors());

        boolean isDCServersDown = false;
        while (!isDCServersDown)
        {
            isDCServersDown = true;
            this.waitForServersHeartBeatFailure(otherDcIps);
            for (DCHealthDetector detector : dcHealthDetectorList)
            {
                boolean isDown = detector.isDCDown(otherDcIps);
                LOG.log(Level.INFO, "DC Health Detector: [ {0} ] isDCDown: [ {1} ]", new Object[]
                {
                    detector.getName(), isDown
                });
                if (!isDown)
                {
                    isDCServersDown = false;
                    break;
                }
            }
        }
    }

    /**
     * For each IP, the inner loop alternates a heartbeat check and an HTTP poll and ends only when
     * isHttpPollFailed returns true. The method then sleeps for the total poll time and rechecks
     * every heartbeat. If any IP's heartbeat is alive again, the whole cycle repeats.
     */
    private void waitForServersHeartBeatFailure(Set<String> ips) throws InterruptedException
    {
        boolean retryNeeded;
        do
        {
            retryNeeded = false;
            for (String ip : ips)
            {
                LOG.log(Level.INFO, "Checking health status for IP: {0}", ip);
                boolean isServerDown;
                do
                {
                    DRUtil.isHeartBeatFailed(true, ip, false);
                    LOG.log(Level.INFO, "HeartBeat health check failed for IP [{0}].", ip);
                }
                while (!(isServerDown = DRUtil.isHttpPollFailed(ip)));
                LOG.log(Level.INFO, "Http health check failed for IP [{0}].", ip);
                LOG.log(Level.INFO, "Health status for IP [{0}]: isServerDown :: [{1}]", new Object[]
                {
                    ip, isServerDown
                });
            }
            // Converts seconds to milliseconds; for example, a total poll time of 30 gives 30000
            // ms. The long literal keeps the product from overflowing int.
            Thread.sleep(this.config.getTotalPollTime() * 1000L);
            for (String ip : ips)
            {
                if (!DRUtil.isHeartBeatFailed(true, ip, true))
                {
                    retryNeeded = true;
                    break;
                }
            }
        }
        while (retryNeeded);
    }

    /**
     * Detectors are created reflectively through their no-arg constructors and initialized with
     * config before use. A bad class name or constructor makes the exception propagate and aborts
     * start-up.
     */
    private List<DCHealthDetector> loadHealthDetectors(List<String> detectorClassNames) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        List<DCHealthDetector> drHealthDetectors = new ArrayList<>();
        for (String detectorClass : detectorClassNames)
        {
            DCHealthDetector detector = (DCHealthDetector) Class.forName(detectorClass).newInstance();
            detector.initialize(this.config);
            drHealthDetectors.add(detector);
        }
        return drHealthDetectors;
    }

    private void drTakeOver()
    {
        try
        {
            boolean takeover = false;
            Criteria criteria = null;
            // In preferred-master mode only the node configured as MASTER takes over; criteria
            // stays null, so no claim row is written or deleted.
            if (this.config.isPreferredMasterEnabled())
            {
                takeover = this.config.getMode().equals("MASTER");
            }
            else
            {
                // The row is inserted with ON_DUPLICATE_PK_IGNORE and then read back. Takeover
                // goes to the node whose IP is stored. For example, if node B's row is already
                // present when node A inserts, A reads B's IP and becomes the slave.
                InsertQueryImpl insertQuery = new InsertQueryImpl("HADRProperties", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
                Row row = new Row("HADRProperties");
                row.set("KEY", "DR_TAKEOVER");
                row.set("VALUE", this.config.getIpaddr());
                insertQuery.addRow(row);
                DataAccess.add(insertQuery);

                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRProperties"));
                selectQuery.addSelectColumn(new Column("HADRProperties", "VALUE"));
                criteria = new Criteria(new Column("HADRProperties", "KEY"), "DR_TAKEOVER", QueryConstants.EQUAL);
                selectQuery.setCriteria(criteria);
                try (Connection connection = RelationalAPI.getInstance().getConnection())
                {
                    Record record = Records.query(selectQuery).connection(connection).stream().findFirst().orElse(null);
                    if (record != null)
                    {
                        takeover = record.getString("VALUE").equals(this.config.getIpaddr());
                    }
                }
            }

            if (!takeover)
            {
                // The losing node stops its own heartbeat counter before waiting on its partner.
                this.future.cancel(false);
                LOG.log(Level.INFO, "Heart beat check failed for the other set of servers. Current node is starting as Slave.");

                String peerIP = DRUtil.getPartnerIP(this.config.getIpaddr());

                // The takeover interval is in minutes and each pass sleeps one second, so an
                // interval of 5 gives up to 300 checks of the partner's heartbeat.
                int n = this.config.getTakeOverInterval() * 60;
                int i = 1;

                while (i <= n)
                {
                    if (DRUtil.isHeartBeatFailed(false, peerIP, true))
                    {
                        // If this node's IP is still listed in the DC/DR entries after the
                        // partner's heartbeat failed, the partner never completed takeover, so
                        // this node finishes replication and swaps the tables itself.
                        if (DRUtil.checkEntryInDCDR(this.config.getIpaddr()))
                        {
                            LOG.log(Level.INFO, "Partner IP did not take over as DC, hence current node is starting as master.");
                            this.drReplication.completePendingReplication();
                            DRUtil.swapTableEntries();
                        }
                        else
                        {
                            LOG.log(Level.INFO, "Take over is completed.");
                        }
                        break;
                    }
                    Thread.sleep(1000);
                    ++i;
                }
                // Only the losing node removes the claim row; a winner's row is cleared by
                // cleanUpTakeoverEntries on the next DR start.
                if (criteria != null)
                {
                    DataAccess.delete("HADRProperties", criteria);
                }
            }
            else
            {
                LOG.log(Level.INFO, "Heart beat check failed for the other set of servers. Current node is starting as Master.");
                // Pending replication is completed before the DC and DR table entries are swapped,
                // and the heartbeat counter is stopped afterwards.
                this.drReplication.completePendingReplication();
                DRUtil.swapTableEntries();
                this.future.cancel(false);
            }
        }
        catch (Exception exception)
        {
            // Every failure, including interruption of the wait loops, is rethrown unchecked, so
            // postStartProcess fails.
            throw new RuntimeException("Exception occurred during take over.", exception);
        }
    }

    private void assertBuildNumber() throws DataAccessException, SQLException, DRException
    {
        long latestBuildNumberInFOS = DRUtil.getMaxBuildNumber();
        LOG.log(Level.FINER, " Build number check : {0}.", new Object[]
        {
            latestBuildNumberInFOS
        });
        // A value of -1 means no build number is recorded, so the check is skipped.
        if (latestBuildNumberInFOS == -1)
        {
            return;
        }
        long currentBuildNumber = this.config.getVersionHandler().getCurrentBuildNumber();
        // When the builds are equal the stored number is refreshed. When the current build is
        // lower, the migration status is checked and start-up is refused. When it is higher,
        // start-up is refused as well.
        if (latestBuildNumberInFOS == currentBuildNumber)
        {
            LOG.log(Level.INFO, "Pulling has been done. Hence updating the build number.");
            DRUtil.updateBuildNumber(latestBuildNumberInFOS);
        }
        else if (currentBuildNumber < latestBuildNumberInFOS)
        {
            DRUtil.checkMigrationStatus();
            throw new IllegalStateException("Other node in the system has higher build number [" + latestBuildNumberInFOS + "]. Pull the changes from the other node using Replication script and restart the product.");
        }
        else
        {
            throw new IllegalStateException("Build number returned by version handler is greater than DB's value. This may be due to PPM revert failure.");
        }
    }

    private void insertHttpProps()
    {
        try
        {
            LOG.log(Level.INFO, "Going to subscribe to startup notification for HTTP/HTTPS entries.");
            // A subscription failure is only logged, so start-up continues without the HTTP
            // startup listener.
            Messenger.subscribe("startupNotification", new HttpStartupNotificationListener(), true, null);
        }
        catch (Exception exception)
        {
            LOG.log(Level.WARNING, "Exception occurred while subscribing to start up notification for http props.");
        }
    }

    private boolean checkIfHAorFOSEnabled() throws IOException, SAXException
    {
        return DRConfig.hasEntryInModuleStartStopProcessor("HA") || DRConfig.hasEntryInModuleStartStopProcessor("FOS");
    }

    /**
     * Counts FOSNodeDetails rows by streaming the query result, and the connection is closed on
     * return.
     */
    private int getFOSEntries() throws SQLException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        selectQuery.addSelectColumn(new Column("FOSNodeDetails", "IP"));

        try (Connection connection = RelationalAPI.getInstance().getConnection())
        {
            return (int) Records.query(selectQuery).connection(connection).stream().count();
        }
    }

    private void cleanUpTakeoverEntries()
    {
        try
        {
            DeleteQuery deleteQuery = new DeleteQueryImpl("HADRProperties");
            deleteQuery.setCriteria(new Criteria(new Column("HADRProperties", "KEY"), "DR_TAKEOVER", QueryConstants.EQUAL));
            // A delete failure is logged and swallowed, so DR start-up carries on.
            DataAccess.delete(deleteQuery);
        }
        catch (Exception exception)
        {
            LOG.log(Level.SEVERE, "Exception occurred while cleaning Takeover properties in HADRProperties table.");
        }
    }

    public DRConfig getConfig()
    {
        return this.config;
    }
}
