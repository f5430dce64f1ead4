package com.zoho.mickey.ha.dr.migration;

import static com.zoho.mickey.ha.TestHome.database;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.message.Messenger;
import com.zoho.mickey.ha.TestHome;
import com.zoho.mickey.ha.dr.DRController;
import com.zoho.mickey.ha.dr.DRStatus;
import com.zoho.mickey.ha.dr.DRStatusCode;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.DisasterRecovery;
import com.zoho.mickey.ha.dr.NodeAttributes;
import com.zoho.mickey.ha.examples.DRExample;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A DC node (127.0.0.1) pushes its whole server home to the DR nodes 127.0.0.3 and
 * 127.0.0.4 marked for migration, from a running server and as a standalone run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DRServerMigrationTest {

	/**
	 * Statuses from the disaster-recovery topic, added from the publishing thread and read by the
	 * tests.
	 */
	static final List<DRStatus> STATUSES = new CopyOnWriteArrayList<>();
	static Path home;

	/**
	 * The standalone run, as the framework's tool launcher starts it.
	 */
	public static void main(String[] args) throws Exception {
		// Reached through the child JVM that test 2 starts, with server.home set to this test's
		// home.
		new DRServerMigration().runStandAlone();
	}

	@BeforeAll
	static void start() throws Exception {
		home = TestHome.create("DRServerMigrationTest");
		for (String file : new String[] { "lib/app.lib", "logs/server.log", "work/cache.tmp", "work/state.txt" }) {
			// Each file holds its own path as content, so a copied file can be checked against its
			// source.
			DRExample.write(home.resolve(file), file);
		}
		database.execute("INSERT INTO FOSNodeDetails (IP, STATUS, BUILD_NUMBER) VALUES ('127.0.0.1', 'serving', 100), ('127.0.0.2', 'alive', 100)");
		for (String ip : new String[] { "127.0.0.3", "127.0.0.4" }) {
			// RETURNING NODE_ID gives the generated id that the property rows below need.
			long nodeId = Long.parseLong(database.value("INSERT INTO HADRNodes (IP, DC) VALUES (?, 'DC2') RETURNING NODE_ID", ip));
			String insert = "INSERT INTO HADRNodeProperties (NODE_ID, KEY, VALUE) VALUES (?, ?, ?)";
			// Each target is a sibling folder named dr-<ip>, where tests 1 and 2 look for the
			// copies.
			database.execute(insert, nodeId, "INSTALLATION_DIR", TestHome.folder("dr-" + ip).toString());
			database.execute(insert, nodeId, "IS_MIGRATION_NEEDED", "true");
			// toExclude drops the logs folder and toExcludeFiles drops *.tmp, so of the four files
			// only lib/app.lib and work/state.txt are expected to arrive.
			database.execute(insert, nodeId, "MIGRATION_PROPERTIES", "toExclude=logs\ntoExcludeFiles=*.tmp");
		}
		// a user the DR node 127.0.0.4 does not have
		database.execute("INSERT INTO HADRNodeProperties (NODE_ID, KEY, VALUE) SELECT NODE_ID, 'USERNAME', 'no-such-user' FROM HADRNodes WHERE IP = '127.0.0.4'");
		Messenger.subscribe(DisasterRecovery.DISASTER_RECOVERY_TOPIC, message -> STATUSES.add((DRStatus) message), true, null);
	}

	@AfterAll
	static void stop() throws Exception {
		TestHome.close();
	}

	/**
	 * Lists a node's migration-related property keys in key order; an empty list means the node's
	 * migration finished and its markers were removed.
	 */
	static List<String> migrationKeys(String ip) throws Exception {
		return database.values("SELECT p.KEY FROM HADRNodeProperties p JOIN HADRNodes n USING (NODE_ID) WHERE n.IP = ? AND p.KEY LIKE '%MIGRATION%' ORDER BY 1", ip);
	}

	@Test
	@Order(1)
	void aStartingDCNodeMigratesTheMarkedNodes() throws Exception {
		// Returns before the copies finish; the wait below blocks until two statuses have arrived.
		DRServerMigration.checkAndMigrateToDR(DRUtil.getConfig());
		TestHome.waitUntil(() -> STATUSES.size() == 2, 60);
		assertEquals(List.of("lib/app.lib", "work/state.txt"), DRExample.files(home.resolveSibling("dr-127.0.0.3"), "lib", "logs", "work"));
		assertEquals(List.of(), migrationKeys("127.0.0.3"));
		assertEquals(DRStatusCode.DR_MIGRATION_FAILED, STATUSES.get(0).getDrStatusCode());
		assertEquals("127.0.0.4", STATUSES.get(0).getServerIP());
		assertEquals(DRStatusCode.MIGRATION_FAILED_FOR_ONE_OF_SERVER, STATUSES.get(1).getDrStatusCode());
		assertEquals(List.of("127.0.0.4"), STATUSES.get(1).getMigrationFailedserverIPList());
		// A failed node keeps its markers and gains IS_MIGRATION_FAILED, which is what lets the
		// standalone run in test 2 retry it.
		assertEquals(List.of("IS_MIGRATION_FAILED", "IS_MIGRATION_NEEDED", "MIGRATION_PROPERTIES"), migrationKeys("127.0.0.4"));
	}

	@Test
	@Order(2)
	void theStandaloneRunRetriesTheFailedNode() throws Exception {
		// With the unknown user gone, the retry can reach 127.0.0.4.
		database.execute("DELETE FROM HADRNodeProperties WHERE KEY = 'USERNAME'");
		// The child runs main with this JVM's java binary and class path. stderr is merged into
		// stdout, and reading all output before waitFor keeps a full pipe from stalling the child.
		Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Dserver.home=" + home, DRServerMigrationTest.class.getName()).redirectErrorStream(true).start();
		String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, run.waitFor(), output);
		// The standalone run prints its final status code, and the test checks it there since no
		// messenger subscription exists in the child.
		assertTrue(output.contains("MIGRATION_SUCCESSFULLY_COMPLETED_FOR_ALL_SERVER"), output);
		assertEquals(List.of("lib/app.lib", "work/state.txt"), DRExample.files(home.resolveSibling("dr-127.0.0.4"), "lib", "logs", "work"));
		assertEquals(List.of(), migrationKeys("127.0.0.4"));
	}

	@Test
	@Order(3)
	void aDefaultInstallationDirIsThisServerHomesPath() throws Exception {
		DRController.updateNodeDetails("127.0.0.3", NodeAttributes.INSTALLATION_DIR, "default");
		database.execute("INSERT INTO HADRNodeProperties (NODE_ID, KEY, VALUE) SELECT NODE_ID, KEY, VALUE FROM HADRNodes,"
				+ " (VALUES ('IS_MIGRATION_NEEDED', 'true'), ('MIGRATION_PROPERTIES', '')) k (KEY, VALUE) WHERE IP = '127.0.0.3'");
		// Cleared so that the wait counts only the statuses from this run.
		STATUSES.clear();
		DRServerMigration.checkAndMigrateToDR(DRUtil.getConfig());
		TestHome.waitUntil(() -> STATUSES.size() == 1, 60);
		assertEquals(DRStatusCode.MIGRATION_SUCCESSFULLY_COMPLETED_FOR_ALL_SERVER, STATUSES.get(0).getDrStatusCode());
		// not mirrored into default/ under the remote user's home
		assertFalse(Files.exists(Paths.get(System.getProperty("user.home"), "default")));
	}
}
