/*
 * Drives DRController's admin calls against the test database and two server home folders, then
 * checks what lands in HADRNodes and HADRNodeProperties and what the in-memory node details
 * return. The set-up writes the partner's repl.conf so that it points back at this home. It then
 * seeds the FOSNodeDetails and HADRNodes rows and runs the DisasterRecovery start in its three
 * steps. The tests run in @Order sequence and share that state: test 2 overwrites the directory
 * test 1 loaded, test 4 deletes the partner's FOSNodeDetails row, and test 5 puts it back before
 * reloading.
 */
package com.zoho.mickey.ha.dr;

import static com.zoho.mickey.ha.TestHome.database;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.mickey.ha.TestHome;
import com.zoho.mickey.ha.dr.replication.DRReplication;
import com.zoho.mickey.ha.examples.DRExample;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The DR admin calls of DRController on a DC1 node (127.0.0.1) whose HA partner is
 * 127.0.0.2, played by its rows and its server home folder (reached over rsync and ssh).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DRControllerTest {

	static Path home;
	static Path partnerHome;

	@BeforeAll
	static void startDCNode() throws Exception {
		home = TestHome.create("DRControllerTest");
		// Each node's repl.conf names the other's installation directory.
		partnerHome = TestHome.peerHome();
		// With usecredentials=false here, test 1 expects the partner's USE_CREDENTIALS property to
		// read "false".
		DRExample.write(partnerHome.resolve("conf/repl.conf"), "repl.remoteinstallationDir=" + home + "\nrepl.usecredentials=false\n");
		// The HA module has the pair's rows; the partner registered itself at its start.
		database.execute("INSERT INTO FOSNodeDetails (IP, STATUS, BUILD_NUMBER) VALUES ('127.0.0.1', 'serving', 100), ('127.0.0.2', 'alive', 100)");
		database.execute("INSERT INTO HADRNodes (IP, DC) VALUES ('127.0.0.2', 'DC1')");
		// initialize, preStartProcess and postStartProcess run in the same sequence DRStartupTest
		// uses for a module start.
		DisasterRecovery disasterRecovery = new DisasterRecovery();
		disasterRecovery.initialize();
		disasterRecovery.preStartProcess();
		disasterRecovery.postStartProcess();
	}

	@AfterAll
	static void stop() throws Exception {
		TestHome.close();
	}

	/**
	 * Properties are keyed by NODE_ID, so the lookup joins through HADRNodes to select by IP; it
	 * returns the one VALUE for that node and key.
	 */
	static String property(String ip, String key) throws Exception {
		return database.value("SELECT p.VALUE FROM HADRNodeProperties p JOIN HADRNodes n USING (NODE_ID) WHERE n.IP = ? AND p.KEY = ?", ip, key);
	}

	@Test
	@Order(1)
	void loadsBothDC1NodesFromThePartnersConf() throws Exception {
		assertEquals("DC1", database.value("SELECT DC FROM HADRNodes WHERE IP = '127.0.0.1'"));
		// Expected to fill both DC1 nodes' rows from this home and from the partner's repl.conf,
		// both in the table and in memory.
		DRController.loadDCServerDetails();
		assertEquals(home.toString(), property("127.0.0.1", "INSTALLATION_DIR"));
		assertEquals(partnerHome.toString(), property("127.0.0.2", "INSTALLATION_DIR"));
		assertEquals("false", property("127.0.0.2", "USE_CREDENTIALS"));
		// The load must not leave an ha_secondary_conf folder in this home.
		assertFalse(Files.exists(home.resolve("ha_secondary_conf")));
		assertEquals(partnerHome.toString(), DRController.getNodeDetails("127.0.0.2").installationDir());
	}

	@Test
	@Order(2)
	void updatesANodesDetailsInTableAndMemory() throws Exception {
		// Each update is checked in the table and in the cached details, read back through both
		// DRUtil and DRController.
		DRController.updateNodeDetails("127.0.0.2", NodeAttributes.INSTALLATION_DIR, "/srv/partner");
		assertEquals("/srv/partner", property("127.0.0.2", "INSTALLATION_DIR"));
		assertEquals("/srv/partner", DRUtil.getNodeDetails("127.0.0.2").installationDir());
		DRController.updateNodeDetails("127.0.0.2", NodeAttributes.USERNAME, "admin");
		assertEquals("admin", DRController.getNodeDetails("127.0.0.2").username());
	}

	@Test
	@Order(3)
	void addsANodeOfTheOtherDataCentre() throws Exception {
		Path drHome = TestHome.folder("dr");
		DRController.addServerDetails("127.0.0.3", NodeDetails.builder().installationDir(drHome.toString()).build());
		assertEquals("DC2", database.value("SELECT DC FROM HADRNodes WHERE IP = '127.0.0.3'"));
		assertEquals(drHome.toString(), DRController.getNodeDetails("127.0.0.3").installationDir());
	}

	@Test
	@Order(4)
	void refusesUnknownAndUnreachableNodes() throws Exception {
		DRException unknown = assertThrows(DRException.class, () -> DRController.updateNodeDetails("127.0.0.9", NodeAttributes.USERNAME, "root"));
		assertEquals(DRErrorCode.FAILED_TO_UPDATE_NODE_DETAILS, unknown.getDrErrorCode());
		DRException unreachable = assertThrows(DRException.class,
				() -> DRController.addServerDetails("127.0.0.4", NodeDetails.builder().username("no-such-user").installationDir("/srv/dr").build()));
		assertEquals(DRErrorCode.FAILED_TO_CONNECT_TO_SERVER, unreachable.getDrErrorCode());
		// With the partner's FOSNodeDetails row gone, a reload finds no peer; test 5 inserts the
		// row again.
		database.execute("DELETE FROM FOSNodeDetails WHERE IP = '127.0.0.2'");
		assertEquals(DRErrorCode.PEER_SERVER_NOT_FOUND, assertThrows(DRException.class, DRController::loadDCServerDetails).getDrErrorCode());
	}

	@Test
	@Order(5)
	void aNodeWithNoInstallationDirIsReachedAtItsServerHome() throws Exception {
		database.execute("INSERT INTO FOSNodeDetails (IP, STATUS, BUILD_NUMBER) VALUES ('127.0.0.2', 'alive', 100)");
		// Clears every stored property, and the repl.conf below drops remoteinstallationDir, so
		// the reload starts from nothing.
		database.execute("DELETE FROM HADRNodeProperties");
		DRExample.write(partnerHome.resolve("conf/repl.conf"), "repl.usecredentials=false\n");
		DRController.loadDCServerDetails();
		// The stored value need not equal home itself; it must resolve through
		// DRReplication.getRemotePath to this server home.
		assertEquals(home.toString(), DRReplication.getRemotePath(property("127.0.0.1", "INSTALLATION_DIR")));
	}
}
