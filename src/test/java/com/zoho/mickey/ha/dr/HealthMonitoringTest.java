package com.zoho.mickey.ha.dr;

import static com.zoho.mickey.ha.TestHome.database;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.message.Messenger;
import com.zoho.mickey.ha.TestHome;
import com.zoho.mickey.ha.dr.monitoring.HttpHealthMonitor;
import com.zoho.mickey.ha.dr.monitoring.HttpStartupNotificationListener;
import com.zoho.mickey.ha.examples.PlayedNode;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The heartbeat of a DR node (127.0.0.1) and its checks of the other data centre's node
 * 127.0.0.2, played by its rows, its heartbeat and its HTTP server.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class HealthMonitoringTest {

	/**
	 * The played serving DC1 node; the tests stop its heartbeat and set its HTTP status.
	 */
	static PlayedNode dc1Node;

	@BeforeAll
	static void registerDRNode() throws Exception {
		TestHome.create("HealthMonitoringTest");
		dc1Node = new PlayedNode(database, "127.0.0.2", "serving", "DC1", null);
		database.execute("INSERT INTO HADRNodes (IP, DC) VALUES ('127.0.0.1', 'DC2')");
		DRUtil.getConfig().initializeNodeDetails();
		DRUtil.addDREntry("127.0.0.1", DisasterRecovery.NodeStatus.NODE_ALIVE);
	}

	@AfterAll
	static void stop() throws Exception {
		dc1Node.close();
		TestHome.close();
	}

	@Test
	void heartbeatRaisesTheCounterAndItsCheckSeesNodesStop() throws Exception {
		DRUtil.updateHeartBeat();
		// Starting from the fresh DR entry, two calls leave COUNTER at 2, one per call.
		DRUtil.updateHeartBeat();
		assertEquals("2", database.value("SELECT d.COUNTER FROM HADRNodeDetails d JOIN HADRNodes n USING (NODE_ID) WHERE n.IP = '127.0.0.1'"));
		ScheduledExecutorService beating = Executors.newSingleThreadScheduledExecutor();
		// A beat every 300 ms, starting at once, keeps the counter rising while the check below
		// reads it.
		beating.scheduleAtFixedRate(DRUtil::updateHeartBeat, 0, 300, TimeUnit.MILLISECONDS);
		// The check returns false here because the scheduled beats raise the counter between its
		// reads.
		assertFalse(DRUtil.isHeartBeatFailed(false, "127.0.0.1", true));
		beating.shutdownNow();
		// With the executor shut down the counter stops rising, and the same call now reports
		// failure.
		assertTrue(DRUtil.isHeartBeatFailed(false, "127.0.0.1", true));

		// The same check against the DC1 node passes while the played node beats, and fails once
		// stopHeartbeat halts it.
		assertFalse(DRUtil.isHeartBeatFailed(true, "127.0.0.2", true));
		dc1Node.stopHeartbeat();
		assertTrue(DRUtil.isHeartBeatFailed(true, "127.0.0.2", true));
		// an unknown node has no row: down at once
		assertTrue(DRUtil.isHeartBeatFailed(true, "127.0.0.9", true));
	}

	@Test
	void onlyMissesInARowFailTheHeartbeat() throws Exception {
		// Two threads, one for the beats and one for the blocking check.
		ScheduledExecutorService threads = Executors.newScheduledThreadPool(2);
		// raised every 1.5 polls: now and then a poll sees no rise, never two in a row
		threads.scheduleAtFixedRate(DRUtil::updateHeartBeat, 0, 1500, TimeUnit.MILLISECONDS);
		// Run off the test thread so the get below can time it out; a TimeoutException means the
		// check never reported failure within 12 s.
		Future<Boolean> failed = threads.submit(() -> DRUtil.isHeartBeatFailed(false, "127.0.0.1", false));
		assertThrows(TimeoutException.class, () -> failed.get(12, TimeUnit.SECONDS));
		// shutdownNow interrupts the check that is still polling, as well as the beats.
		threads.shutdownNow();
	}

	@Test
	void httpPollTellsUpFromDown() throws Exception {
		HttpHealthMonitor monitor = new HttpHealthMonitor();
		// initialize reads the poll settings from the DR config; without http.poll.URI it throws,
		// as the end of this test shows.
		monitor.initialize(DRUtil.getConfig());
		// port and protocol come from the node's HADRNodeProperties rows
		assertTrue(monitor.checkHealth("127.0.0.2"));
		// Each of 502, 503 and 504 counts as down; below, 500 counts as up and 404 makes the call
		// throw instead of giving a verdict.
		for (int status : new int[] { 502, 503, 504 }) {
			dc1Node.httpStatus(status);
			assertFalse(monitor.checkHealth("127.0.0.2"), "HTTP " + status);
		}
		dc1Node.httpStatus(500);
		assertTrue(monitor.checkHealth("127.0.0.2"));
		dc1Node.httpStatus(404);
		assertThrows(RuntimeException.class, () -> monitor.checkHealth("127.0.0.2"));
		// The node is closed at once, so its row stays but no server answers; the poll then
		// reports down instead of throwing.
		try (PlayedNode stopped = new PlayedNode(database, "127.0.0.3", null, "DC1", null)) {
			stopped.close();
			assertFalse(monitor.checkHealth("127.0.0.3"));
		}

		// The URI is put back afterwards, because the startup-notification test builds monitors
		// from the same config.
		TestHome.conf("ha.conf", "http.poll.URI", null);
		assertThrows(IllegalArgumentException.class, () -> new HttpHealthMonitor().initialize(DRUtil.getConfig()));
		TestHome.conf("ha.conf", "http.poll.URI", "/status");
	}

	@Test
	void startupNotificationStoresThisNodesPortAndProtocol() throws Exception {
		// A played node standing for this node itself, which supplies the port the listener
		// stores.
		try (PlayedNode self = new PlayedNode(database, "127.0.0.1", null, null, null)) {
			// The listener takes the protocol and port from these system properties.
			System.setProperty("connect.protocol", "http");
			System.setProperty("port.check", String.valueOf(self.port()));
			Messenger.subscribe("startupNotification", new HttpStartupNotificationListener(), true, null);
			// The assertions right after publish expect the HTTP_PORT and HTTP_PROTOCOL rows to be
			// written already.
			Messenger.publish("startupNotification", "started");
			assertEquals(String.valueOf(self.port()), database.value(
					"SELECT p.VALUE FROM HADRNodeProperties p JOIN HADRNodes n USING (NODE_ID) WHERE n.IP = '127.0.0.1' AND p.KEY = 'HTTP_PORT'"));
			assertEquals("http", database.value(
					"SELECT p.VALUE FROM HADRNodeProperties p JOIN HADRNodes n USING (NODE_ID) WHERE n.IP = '127.0.0.1' AND p.KEY = 'HTTP_PROTOCOL'"));
			// A fresh monitor reaches this node through the port and protocol just stored.
			HttpHealthMonitor monitor = new HttpHealthMonitor();
			monitor.initialize(DRUtil.getConfig());
			assertTrue(monitor.checkHealth("127.0.0.1"));
		}
	}
}
