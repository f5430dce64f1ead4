/*
 * Starts the DisasterRecovery module on a DR node against two played DC1 nodes and follows it from
 * registration, through the wait for DC1 to fail, to the takeover. The set-up turns DR replication
 * off, sets one update-counter retry and names SecondOpinion as the only DC health detector. It
 * also subscribes to the disaster-recovery topic, so each published DRStatus is added to STATUSES.
 * startModule runs postStartProcess on the FRAMEWORK thread, which lets a test watch the database
 * while the module waits. Tests run in @Order sequence: test 2 relies on the DC2 row test 1
 * registers, and test 3 swaps the table entries test 2 left.
 */
package com.zoho.mickey.ha.dr;

import static com.zoho.mickey.ha.TestHome.database;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.message.Messenger;
import com.zoho.mickey.ha.TestHome;
import com.zoho.mickey.ha.examples.PlayedNode;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A DR node (127.0.0.1) starts while the other data centre's nodes 127.0.0.2 (serving) and
 * 127.0.0.3 are up, waits for them to go down, and takes over.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DRStartupTest {

	/**
	 * A DC health detector that calls the data centre up at its first check only.
	 */
	public static class SecondOpinion implements DCHealthDetector {
		/**
		 * Shared by every instance, so it counts all isDCDown calls; test 2 expects exactly two by
		 * the time the start returns.
		 */
		static final AtomicInteger CHECKS = new AtomicInteger();

		@Override
		public boolean isDCDown(Set<String> inetAddresses) {
			return CHECKS.incrementAndGet() > 1 && inetAddresses.equals(Set.of("127.0.0.2", "127.0.0.3"));
		}

		@Override
		public void initialize(DRConfig drConfig) {
		}

		@Override
		public String getName() {
			return "second opinion";
		}
	}

	/**
	 * Written on the messenger's thread and read on the test thread, hence the copy-on-write list.
	 */
	static final List<DRStatus> STATUSES = new CopyOnWriteArrayList<>();
	/**
	 * A single thread, so at most one background postStartProcess runs at a time; shutdownNow in
	 * stop interrupts a start that is still waiting.
	 */
	static final ExecutorService FRAMEWORK = Executors.newSingleThreadExecutor();
	static PlayedNode serving;
	static PlayedNode second;

	@BeforeAll
	static void start() throws Exception {
		TestHome.create("DRStartupTest");
		TestHome.conf("ha.conf", "updatecounter.failureRetryCount", "1");
		TestHome.conf("ha-dr.conf", "dr.repl.enabled", "false");
		// SecondOpinion is the only detector named, which is why test 2 can count its checks
		// exactly.
		TestHome.conf("ha-dr.conf", "dc.detectorlist", SecondOpinion.class.getName());
		serving = new PlayedNode(database, "127.0.0.2", "serving", "DC1", null);
		second = new PlayedNode(database, "127.0.0.3", "alive", "DC1", null);
		Messenger.subscribe(DisasterRecovery.DISASTER_RECOVERY_TOPIC, message -> STATUSES.add((DRStatus) message), true, null);
	}

	@AfterAll
	static void stop() throws Exception {
		FRAMEWORK.shutdownNow();
		serving.close();
		second.close();
		TestHome.close();
	}

	/**
	 * The first two steps run on the caller's thread, so their exceptions reach the test at once.
	 * The blocking postStartProcess goes to FRAMEWORK, and the returned Future completes when it
	 * returns or holds what it threw.
	 */
	static Future<Object> startModule(DisasterRecovery disasterRecovery) throws Exception {
		disasterRecovery.initialize();
		disasterRecovery.preStartProcess();
		return FRAMEWORK.submit(() -> {
			disasterRecovery.postStartProcess();
			return null;
		});
	}

	@Test
	@Order(1)
	void registersTheNodeAndRefusesAnotherBuild() throws Exception {
		DisasterRecovery disasterRecovery = new DisasterRecovery();
		disasterRecovery.initialize();
		disasterRecovery.preStartProcess();
		System.setProperty("product.build.number", "99");
		// DC1 runs build 100, and no migration is recorded for this node
		assertEquals(DRErrorCode.MISCELLANEOUS_ERROR, assertThrows(DRException.class, disasterRecovery::postStartProcess).getDrErrorCode());
		// A higher build, 101, fails differently: with an IllegalStateException rather than a
		// DRException.
		System.setProperty("product.build.number", "101");
		assertThrows(IllegalStateException.class, disasterRecovery::postStartProcess);
		// Cleared so that test 2 runs without an override; it expects build 100 in
		// HADRNodeDetails.
		System.clearProperty("product.build.number");
		// Both refused starts still leave this node registered in DC2.
		assertEquals("DC2", database.value("SELECT DC FROM HADRNodes WHERE IP = '127.0.0.1'"));
	}

	@Test
	@Order(2)
	void waitsForTheOtherDataCentreThenWinsTheTakeoverRace() throws Exception {
		Future<Object> started = startModule(new DisasterRecovery());
		String counter = "SELECT d.COUNTER FROM HADRNodeDetails d JOIN HADRNodes n USING (NODE_ID) WHERE n.IP = '127.0.0.1'";
		// Waits up to 20 s for this node's COUNTER to reach at least 3, which shows the module
		// beats while it waits for DC1.
		TestHome.waitUntil(() -> database.value(counter) != null && Long.parseLong(database.value(counter)) >= 3, 20);
		assertEquals("100", database.value("SELECT BUILD_NUMBER FROM HADRNodeDetails"));
		assertFalse(started.isDone(), "DC1 is up");

		// Closing both played nodes lets SecondOpinion's second check, with both IPs, report DC1
		// down.
		serving.close();
		second.close();
		// Bounded, so a start that never takes over fails the test instead of hanging it.
		started.get(2, TimeUnit.MINUTES);
		assertEquals(2, SecondOpinion.CHECKS.get());
		// DR_TAKEOVER holds the IP of the node that won the takeover race.
		assertEquals("127.0.0.1", database.value("SELECT VALUE FROM HADRProperties WHERE KEY = 'DR_TAKEOVER'"));
		assertEquals(List.of("127.0.0.1"), database.values("SELECT IP FROM FOSNodeDetails"));
		assertEquals(List.of("127.0.0.2", "127.0.0.3"), database.values("SELECT n.IP FROM HADRNodeDetails JOIN HADRNodes n USING (NODE_ID) ORDER BY 1"));
		assertEquals(DRStatusCode.DR_TAKEOVER_SUCCESS, STATUSES.get(0).getDrStatusCode());
		assertEquals("127.0.0.1", STATUSES.get(0).getServerIP());
	}

	@Test
	@Order(3)
	void aPreferredMasterTakesOverWithoutTheRace() throws Exception {
		// Swaps the table entries test 2 left; the config is then re-read so that mode=master
		// applies to the next start.
		DRUtil.swapTableEntries();
		TestHome.conf("ha.conf", "mode", "master");
		DRUtil.getConfig().initialize();
		startModule(new DisasterRecovery()).get(2, TimeUnit.MINUTES);
		// A preferred master takes over without writing DR_TAKEOVER, the race marker that test 2
		// checked.
		assertNull(database.value("SELECT VALUE FROM HADRProperties WHERE KEY = 'DR_TAKEOVER'"));
		assertEquals(List.of("127.0.0.1"), database.values("SELECT IP FROM FOSNodeDetails"));
		// One more status was published, two in all counting test 2's takeover.
		assertEquals(2, STATUSES.size());
	}
}
