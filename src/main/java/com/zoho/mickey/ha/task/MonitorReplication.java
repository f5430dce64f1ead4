/*
 * Checks the PostgreSQL replication slot "me_slot" on each run and publishes the result to
 * "HATopic": a peer-down code when the slot is missing or inactive, then a DataBaseHAStatus with
 * the peer state and WAL figures. When an inactive slot holds more WAL than the configured keep
 * size allows, it drops the slot and records "reClone" for the peer IP. The static enableTask and
 * disableTask switch the monitoring schedule through the "Scheduler" bean.
 */
package com.zoho.mickey.ha.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.zoho.mickey.ha.HAErrorCode;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.db.DataBaseHAStatus;
import com.zoho.mickey.ha.db.DataBaseHAUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class evaluates the replication status of the database. Based on
 * the replication status published the corresponding messages on to the 'HATopic'
 * to take corresponding actions to maintain high availability.
 * </p>
 * 
 */
public class MonitorReplication implements Task {

	private static final Logger LOGGER = Logger.getLogger(MonitorReplication.class.getName());
	private static final String MONITOR_SCHEDULE = "PostgresReplicationMonitor";
	/**
	 * Bytes per gigabyte; 1073741824 fits in an int before it is widened to long for the WAL
	 * arithmetic.
	 */
	private static long giga_byte = (1024 * 1024 * 1024);

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		String monitorSQL = "select active, pg_wal_lsn_diff(pg_current_wal_lsn(), restart_lsn), restart_lsn from pg_replication_slots where slot_name = ?";
		RelationalAPI relApi = RelationalAPI.getInstance();
		boolean active = false;
		boolean slotExists=false;
		Long currentWALDiff = -1L;
		Long maxWALSizeLeft = -1L;
		try (Connection connection = relApi.getConnection();
				DataSet ds = relApi.executeQuery(connection, monitorSQL,
						new Object[] { "me_slot" })) {
			// Short-circuit order matters: getAsBoolean runs only when a row exists, so a missing
			// slot leaves active false and still publishes PEER_NODE_DOWN.
			if (!(slotExists=ds.next()) || !(active = ds.getAsBoolean(1))) {
				Messenger.publish("HATopic", HAErrorCode.PEER_NODE_DOWN);
			}
			//if slot is empty then peer node is unavailable or slot is removed
			if(slotExists && ds.getValue(3)!=null) {
				currentWALDiff = ds.getAsLong(2);			
				// Runs only for an inactive slot; e.g. a keep size of 2 gives 2147483648 bytes,
				// and a diff of 3000000000 leaves -852516352, so the slot is dropped.
				if(!active && (maxWALSizeLeft=(HAUtil.getHAConfig().getMaxWalKeepSize()*giga_byte)-currentWALDiff)<0) {
					LOGGER.log(Level.SEVERE, "Peer server is down and data difference between primary and secondary database has increased more than configured size, hence dropping replication slot");
					DataBaseHAUtil.dropReplicationSlot(connection,"me_slot");
					DataBaseHAUtil.updateStatus("DBStatus", HAUtil.getHAConfig().getPeerIP(), "reClone");
				}
			}
			// A negative remaining size is reported as -1; both WAL values also stay -1 when the
			// slot is missing or has no restart_lsn.
			DataBaseHAStatus haStatus = DataBaseHAStatus.builder().isPeerServerRunning(active).currentWALDiff(currentWALDiff).maxWALSizeLeft((maxWALSizeLeft<0) ? -1L : maxWALSizeLeft).build();
			Messenger.publish("HATopic", haStatus);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while obtaining replication status the database.", e);
			// Only the cause's message is carried over; the full stack trace is in the log line
			// above.
			throw new TaskExecutionException("Exception occurred while obtaining replication status the database :: "+e.getMessage());
		} 
	}

	@Override
	public void stopTask() throws TaskExecutionException {

	}

	public static void enableTask() throws Exception {
		LOGGER.log(Level.INFO,
				"Going to enable postgres monitor schedule");
		com.adventnet.taskengine.Scheduler s=(com.adventnet.taskengine.Scheduler) BeanUtil.lookup("Scheduler");
		// The constant equals the literal, so both name arguments are the same string.
		s.setScheduledTaskAdminStatus("PostgresReplicationMonitor", MONITOR_SCHEDULE, 3);

	}

	public static void disableTask() throws Exception {
		LOGGER.log(Level.INFO,
				"Going to disable postgres monitor schedule");
		com.adventnet.taskengine.Scheduler s=(com.adventnet.taskengine.Scheduler) BeanUtil.lookup("Scheduler");
		// Same call as enableTask, but with status 4 instead of 3.
		s.setScheduledTaskAdminStatus("PostgresReplicationMonitor", MONITOR_SCHEDULE, 4);
	}

}
