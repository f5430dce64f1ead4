/*
 * In the primary's server home the set-up writes three .ppm zips, a patches.props, a key store and
 * a um_instance.config. The secondary is played by a heartbeat row and by a task that answers
 * handshakes in HAProperties every 300 ms. The tests run in @Order: each publishes a PatchStatus
 * on the agent topic, and the listener pushes files, writes HAProperties rows and waits for
 * answers. The asserts right after each publish rely on that work being finished by the time
 * publish returns. The third test's restart stops the played heartbeat, so the fourth test sees
 * the secondary as down.
 */
package com.zoho.mickey.ha.delta;

import static com.zoho.mickey.ha.TestHome.database;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.message.Messenger;
import com.zoho.delta.agent.DeltaAgent;
import com.zoho.delta.agent.DeltaAgentStatusCode;
import com.zoho.delta.agent.DeltaAgentUtil;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchStatus;
import com.zoho.mickey.ha.TestHome;
import com.zoho.mickey.ha.examples.DRExample;
import com.zoho.mickey.ha.examples.PlayedNode;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The delta agent of the primary HA node (127.0.0.1) joins DeltaAgentHAMessageListener
 * through patchstatus.listener.class; the secondary 127.0.0.2 is played by its row, its heartbeat,
 * its server home folder and its answers in HAProperties.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeltaAgentHATest {

	static Path home;
	static Path peerHome;
	static PlayedNode peer;
	/**
	 * Holds the keys of the handshake rows the played secondary has answered, in the order it
	 * answered them.
	 */
	static final List<String> ANSWERED = new CopyOnWriteArrayList<>();
	static final ScheduledExecutorService SECONDARY = Executors.newSingleThreadScheduledExecutor();

	@BeforeAll
	static void start() throws Exception {
		home = TestHome.create("DeltaAgentHATest");
		peerHome = TestHome.peerHome();
		// The property makes the agent register the HA listener when it starts.
		DRExample.write(home.resolve("conf/delta_agent.properties"), "patchstatus.listener.class=" + DeltaAgentHAMessageListener.class.getName() + "\n");
		ppm("base.ppm", false);
		ppm("hs-1.ppm", true);
		// Two of the three patches declare a HotSwapHandler in inf.xml; base.ppm does not.
		ppm("hs-2.ppm", true);
		// patches.props lists the three patches in order, none of them a stop PPM.
		DRExample.write(home.resolve("patches/patches.props"), "patch=1,2,3\n1.patch_filename=base.ppm\n1.is_stop_ppm=false\n"
				+ "2.patch_filename=hs-1.ppm\n2.is_stop_ppm=false\n3.patch_filename=hs-2.ppm\n3.is_stop_ppm=false\n");
		DRExample.write(home.resolve("conf").resolve(DeltaAgentUtil.getKeyStoreBasedOnDomain()), "keystore");
		// The install-start push copies these along with the patches; the third test checks for
		// um_instance.config on the peer.
		DRExample.write(home.resolve("conf/um_instance.config"), "KeyStorePassword=x");
		database.execute("INSERT INTO FOSNodeDetails (IP, STATUS) VALUES ('127.0.0.1', 'serving')");
		// PlayedNode keeps the peer alive until stopHeartbeat is called.
		peer = new PlayedNode(database, "127.0.0.2", "alive", null, null);
		// The secondary answers the handshakes, and goes down when told to restart.
		SECONDARY.scheduleWithFixedDelay(() -> {
			try {
				// Only rows still holding the initiate value are changed, so each handshake is
				// answered once; RETURNING gives back the keys of the rows changed.
				String update = "UPDATE HAProperties SET VALUE = ? WHERE IP = '127.0.0.2' AND VALUE = ? RETURNING KEY";
				ANSWERED.addAll(database.values(update, "HOTSWAP_SUCCESSFUL", "INITIATE_HOTSWAP"));
				ANSWERED.addAll(database.values(update, "REVERT_HOTSWAP_SUCCESSFUL", "INITIATE_REVERT_HOTSWAP"));
				if ("RESTART_HA".equals(database.value("SELECT VALUE FROM HAProperties WHERE IP = '127.0.0.2' AND KEY = 'HA_ACTION'"))) {
					// A restart request takes the played secondary down, so later handshakes find
					// it down.
					peer.stopHeartbeat();
				}
			} catch (Exception e) {
				// An exception thrown from a scheduleWithFixedDelay task stops all later runs of
				// that task.
				throw new IllegalStateException(e);
			}
		}, 0, 300, TimeUnit.MILLISECONDS);
		// The agent joins its listeners first; without an update manager here it then stays idle.
		new DeltaAgent();
	}

	@AfterAll
	static void stop() throws Exception {
		// The played secondary is stopped before the peer row and the database are closed, so it
		// no longer queries them.
		SECONDARY.shutdownNow();
		peer.close();
		TestHome.close();
	}

	/**
	 * Writes a zip holding only inf.xml, which carries a HotSwapHandler only when hotswap is true.
	 */
	static void ppm(String name, boolean hotswap) throws Exception {
		Files.createDirectories(home.resolve("patches"));
		try (OutputStream out = Files.newOutputStream(home.resolve("patches").resolve(name)); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("inf.xml"));
			zip.write((hotswap ? "<inf><HotSwapHandler class=\"patch.Handler\"/></inf>" : "<inf/>").getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The status carries one PatchInfo with the given file name; the install-start test passes
	 * null.
	 */
	static void publish(DeltaAgentStatusCode code, String ppm) {
		PatchStatus status = new PatchStatus(code);
		status.setPatchInfoList(List.of(new PatchInfo().setFileName(ppm)));
		Messenger.publish(DeltaAgentUtil.DELTA_AGENT_TOPIC, status);
	}

	static String entry(String ip, String key) throws Exception {
		// Gives null when no row exists, which is how the tests see that a handshake row was
		// consumed.
		return database.value("SELECT VALUE FROM HAProperties WHERE IP = ? AND KEY = ?", ip, key);
	}

	@Test
	@Order(1)
	void preHotswapPushesThePatchAndWaitsForTheSecondary() throws Exception {
		publish(DeltaAgentStatusCode.PRE_HOTSWAP, "hs-1.ppm");
		assertTrue(Files.exists(peerHome.resolve("patches/hs-1.ppm")));
		// answered, then consumed
		assertEquals(List.of("InstallHotswap_hs-1.ppm"), ANSWERED);
		// The listener removes the row after reading the answer.
		assertNull(entry("127.0.0.2", "InstallHotswap_hs-1.ppm"));
	}

	@Test
	@Order(2)
	void aRevertIsAskedOfTheSecondary() throws Exception {
		publish(DeltaAgentStatusCode.PATCH_HOTSWAP_FAILED, "hs-1.ppm");
		// This is the second answer, after the install handshake from the first test.
		assertEquals("RevertHotswap_hs-1.ppm", ANSWERED.get(1));
		assertNull(entry("127.0.0.2", "RevertHotswap_hs-1.ppm"));
	}

	@Test
	@Order(3)
	void installStartPushesTheHotswapPatchesAndRestartsTheSecondary() throws Exception {
		publish(DeltaAgentStatusCode.PATCH_INSTALLATION_STARTED, null);
		// Only the hot-swap patches and patches.props are pushed to the peer; base.ppm is not.
		assertEquals(List.of("patches/hs-1.ppm", "patches/hs-2.ppm", "patches/patches.props"), DRExample.files(peerHome, "patches"));
		assertTrue(Files.exists(peerHome.resolve("conf/um_instance.config")));
		assertTrue(Files.exists(peerHome.resolve("ha_temp/stop_server_startup")));
		// The primary's row records which node must delete its temporary file during startup.
		assertEquals("127.0.0.2", entry("127.0.0.1", "DELETE_TEMP_FILE_DURING_STARTUP"));
		// This row also makes the played secondary stop its heartbeat.
		assertEquals("RESTART_HA", entry("127.0.0.2", "HA_ACTION"));
	}

	@Test
	@Order(4)
	void aDownSecondaryGetsTheHotswapAtItsStart() throws Exception {
		publish(DeltaAgentStatusCode.PRE_HOTSWAP, "hs-2.ppm");
		// With the secondary down, the hot-swap is left for it to run when it next starts.
		assertEquals("INITIATE_HOTSWAP_ON_STARTUP", entry("127.0.0.2", "InstallHotswap_hs-2.ppm"));
		publish(DeltaAgentStatusCode.PATCH_HOTSWAP_REVERTED, "hs-2.ppm");
		// A reverted hot-swap removes the pending startup row.
		assertNull(entry("127.0.0.2", "InstallHotswap_hs-2.ppm"));
	}
}
