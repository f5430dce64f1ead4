/*
 * Runs MonitorReplication against the test's PostgreSQL and its physical replication slot me_slot,
 * and reads the DataBaseHAStatus each run publishes on HATopic. monitor() clears HA_TOPIC, runs
 * executeTask and returns the last message, so HA_TOPIC.get(0) is the first message of that run.
 * The single test goes through four states in turn. First a live standby, then the standby
 * stopped, then the slot dropped once its kept WAL exceeds a max.wal.keep.size of 0, and finally
 * no slot at all. enableTask and disableTask are checked through a Scheduler bean registered as a
 * lambda that records each call.
 */
package com.zoho.mickey.ha.task;

import static com.zoho.mickey.ha.TestHome.database;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.taskengine.Scheduler;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.DBUtil;
import com.zoho.mickey.ha.HAErrorCode;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.TestHome;
import com.zoho.mickey.ha.db.DataBaseHAStatus;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MonitorReplication, run as the task engine runs it, reads the me_slot replication slot of
 * the test's PostgreSQL, first with a streaming standby made by pg_basebackup, then without.
 */
class MonitorReplicationTest {

	/**
	 * Every message published on HATopic during the current run.
	 */
	static final List<Object> HA_TOPIC = new CopyOnWriteArrayList<>();
	/**
	 * Each call to the registered Scheduler, recorded as schedule, task and status.
	 */
	static final List<String> SCHEDULER = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		TestHome.create("MonitorReplicationTest");
		database.execute("INSERT INTO FOSNodeDetails (IP, STATUS) VALUES ('127.0.0.1', 'serving'), ('127.0.0.2', 'alive')");
		// The true argument reserves WAL at once, so the slot holds WAL before any standby
		// connects.
		database.value("SELECT pg_create_physical_replication_slot('me_slot', true)");
		// the HA module knows its peer
		HAUtil.getHAConfig().setPeerIP(DBUtil.getOtherNodeIP(false));
		Messenger.subscribe("HATopic", HA_TOPIC::add, true, null);
		BeanUtil.register("Scheduler", (Scheduler) (schedule, task, status) -> SCHEDULER.add(schedule + " " + task + " " + status));
	}

	@AfterAll
	static void stop() throws Exception {
		TestHome.close();
	}

	static DataBaseHAStatus monitor() throws Exception {
		HA_TOPIC.clear();
		new MonitorReplication().executeTask(null);
		// The status is the last message, so any message that comes before it, such as
		// PEER_NODE_DOWN, is at index 0.
		return (DataBaseHAStatus) HA_TOPIC.get(HA_TOPIC.size() - 1);
	}

	@Test
	void watchesTheSlotAndDropsItWhenTheStandbyFallsTooFarBehind() throws Exception {
		// Enabling makes one scheduler call for the PostgresReplicationMonitor task, with status
		// 3.
		MonitorReplication.enableTask();
		assertEquals(List.of("PostgresReplicationMonitor PostgresReplicationMonitor 3"), SCHEDULER);

		int standbyPort;
		// Binding port 0 gets a free port from the OS, which is released again for the standby to
		// use.
		try (ServerSocket socket = new ServerSocket(0)) {
			standbyPort = socket.getLocalPort();
		}
		String standby = database.directory("standby").toString();
		// -S streams through me_slot, -R writes the settings that make the copy start as a
		// streaming standby, and -c fast forces an immediate checkpoint.
		database.run("pg_basebackup", "-h", "127.0.0.1", "-p", String.valueOf(database.port()), "-U", "postgres", "-D", standby, "-S", "me_slot", "-R", "-c", "fast");
		// Starts the standby on the free port, with its socket in the database folder, and waits
		// until it accepts connections.
		database.run("pg_ctl", "-D", standby, "-w", "-l", standby + ".log", "-o",
				"-c listen_addresses=127.0.0.1 -c port=" + standbyPort + " -c unix_socket_directories=" + database.directory(""), "start");
		// The slot becomes active once the standby connects.
		TestHome.waitUntil(() -> "t".equals(database.value("SELECT active FROM pg_replication_slots")), 30);
		assertTrue(monitor().isPeerServerRunning());
		// With the standby up, the run publishes only its status.
		assertEquals(1, HA_TOPIC.size());

		database.run("pg_ctl", "-D", standby, "-w", "-m", "fast", "stop");
		// After a fast shutdown the slot goes inactive once the standby disconnects.
		TestHome.waitUntil(() -> "f".equals(database.value("SELECT active FROM pg_replication_slots")), 30);
		DataBaseHAStatus down = monitor();
		assertEquals(HAErrorCode.PEER_NODE_DOWN, HA_TOPIC.get(0));
		// Still within the limit: room is left and the lag is measured.
		assertTrue(down.getMaxWALSizeLeft() > 0 && down.getCurrentWALDiff() >= 0);

		// no WAL may be kept for a stopped standby
		TestHome.conf("ha.conf", "max.wal.keep.size", "0");
		// ha.conf is re-read so that the zero limit applies to the next run.
		HAUtil.getHAConfig().initialize(FileUtils.readPropertyFile(TestHome.home.resolve("conf/ha.conf").toFile()));
		// Ten thousand rows create WAL that the inactive slot must keep, pushing it past the zero
		// limit.
		database.execute("CREATE TABLE orders AS SELECT generate_series(1, 10000) AS id");
		DataBaseHAStatus dropped = monitor();
		assertTrue(dropped.getCurrentWALDiff() > 0);
		// The slot is dropped, -1 marks that no room is left, and DBStatus sets the peer to
		// reClone.
		assertEquals(-1L, dropped.getMaxWALSizeLeft());
		assertNull(database.value("SELECT slot_name FROM pg_replication_slots"));
		assertEquals("reClone", database.value("SELECT STATUS FROM DBStatus WHERE IP = '127.0.0.2'"));

		// the slot is gone: the peer is down, nothing is measured
		DataBaseHAStatus noSlot = monitor();
		assertEquals(HAErrorCode.PEER_NODE_DOWN, HA_TOPIC.get(0));
		// With no slot, the lag reads -1.
		assertEquals(-1L, noSlot.getCurrentWALDiff());
		MonitorReplication.disableTask();
		// Disabling makes a second scheduler call, with status 4.
		assertEquals("PostgresReplicationMonitor PostgresReplicationMonitor 4", SCHEDULER.get(1));
	}
}
