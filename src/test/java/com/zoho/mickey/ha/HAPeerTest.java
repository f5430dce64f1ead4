/*
 * The tests run in @Order and share static state: this node's home, the peer's home, the
 * FOSNodeDetails rows and the HATopic messages in HA_TOPIC. Each test builds on the files and rows
 * left by the ones before it. Patch sync copies from the peer's Patch folder only while a
 * sync_patch_dir marker exists. ha.conf's ignore.patch.sync then decides whether only the
 * mandatory files are copied or the whole folder. HAUtil's commands to the peer appear as
 * HAProperties rows keyed by the peer's IP.
 */
package com.zoho.mickey.ha;

import static com.zoho.mickey.ha.TestHome.database;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.message.Messenger;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.examples.DRExample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * An HA node (127.0.0.1) and its peer 127.0.0.2, played by its FOSNodeDetails row and its
 * server home folder: the Patch sync after a PPM, and the calls HAUtil makes to the peer.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HAPeerTest {

	/**
	 * Collects every message published on HATopic, for the failed-sync test to inspect.
	 */
	static final List<Object> HA_TOPIC = new CopyOnWriteArrayList<>();
	static Path home;
	static Path peerHome;

	@BeforeAll
	static void start() throws Exception {
		home = TestHome.create("HAPeerTest");
		peerHome = TestHome.peerHome();
		TestHome.conf("ha.conf", "ignore.patch.sync", "true");
		for (String file : new String[] { "specs.xml", "patchStatus.json", "inf.xml", "1.ppm/readme.txt", "pgsql_old/old.txt" }) {
			// The peer holds three top-level files plus files under 1.ppm and pgsql_old, each
			// file's content being its own path.
			DRExample.write(peerHome.resolve("Patch").resolve(file), file);
		}
		// stale.txt exists only here, so whether it survives a sync shows whether the sync
		// replaced the folder.
		DRExample.write(home.resolve("Patch/stale.txt"), "not on the peer");
		DRExample.write(home.resolve("conf/app.properties"), "edited on the primary");
		Files.createDirectories(peerHome.resolve("conf"));
		// This node is serving and the peer is alive; the fifth test later demotes this node.
		database.execute("INSERT INTO FOSNodeDetails (IP, STATUS) VALUES ('127.0.0.1', 'serving'), ('127.0.0.2', 'alive')");
		Messenger.subscribe("HATopic", HA_TOPIC::add, true, null);
	}

	@AfterAll
	static void stop() throws Exception {
		TestHome.close();
	}

	static List<String> patchFiles() throws Exception {
		return DRExample.files(home, "Patch");
	}

	@Test
	@Order(1)
	void syncsThePatchFolderOnlyAfterAPPM() throws Exception {
		new HAPatchSync().executePatchSync();
		// Without the sync_patch_dir marker the sync copies nothing.
		assertEquals(List.of("Patch/stale.txt"), patchFiles());

		DRExample.write(home.resolve("sync_patch_dir"), "");
		new HAPatchSync().executePatchSync();
		// With ignore.patch.sync=true only inf.xml, patchStatus.json and specs.xml are copied;
		// stale.txt stays and the marker is removed.
		assertEquals(List.of("Patch/inf.xml", "Patch/patchStatus.json", "Patch/specs.xml", "Patch/stale.txt"), patchFiles());
		assertFalse(Files.exists(home.resolve("sync_patch_dir")));

		TestHome.conf("ha.conf", "ignore.patch.sync", "false");
		// The new ha.conf value counts only once HAUtil's config is initialised again from the
		// file.
		HAUtil.getHAConfig().initialize(FileUtils.readPropertyFile(home.resolve("conf/ha.conf").toFile()));
		DRExample.write(home.resolve("sync_patch_dir"), "");
		new HAPatchSync().executePatchSync();
		// A full sync drops stale.txt and copies 1.ppm, but pgsql_old stays on the peer.
		assertEquals(List.of("Patch/1.ppm/readme.txt", "Patch/inf.xml", "Patch/patchStatus.json", "Patch/specs.xml"), patchFiles());
	}

	@Test
	@Order(2)
	void aFailedSyncIsPublishedAndRetriedAtTheNextStart() throws Exception {
		Files.move(peerHome.resolve("Patch"), peerHome.resolve("Patch.moved"));
		DRExample.write(home.resolve("sync_patch_dir"), "");
		// With the peer's Patch folder gone the sync throws and keeps the marker, so the next
		// start tries again.
		assertThrows(RuntimeException.class, () -> new HAPatchSync().executePatchSync());
		assertTrue(Files.exists(home.resolve("sync_patch_dir")));
		// Earlier syncs published nothing, so the first message is the error code, sent as a map
		// entry key.
		assertEquals(HAErrorCode.ERROR_IN_SYNCING_MANDATORY_FILES_IN_PATCH_ON_STARTUP, ((Map.Entry<?, ?>) HA_TOPIC.get(0)).getKey());
		// The folder is restored because later tests pull from it.
		Files.move(peerHome.resolve("Patch.moved"), peerHome.resolve("Patch"));
	}

	@Test
	@Order(3)
	void theMasterSendsCommandsToThePeer() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("updatecounter.interval", "2");
		HAUtil.updateSecondaryHAConfig(settings);
		assertEquals("2", database.value("SELECT VALUE FROM HAProperties WHERE IP = '127.0.0.2' AND KEY = 'updatecounter.interval'"));
		HAUtil.restartSecondaryServer();
		String action = "SELECT VALUE FROM HAProperties WHERE IP = '127.0.0.2' AND KEY = 'HA_ACTION'";
		assertEquals("RESTART_HA", database.value(action));
		// the peer acts on it and removes it
		database.execute("DELETE FROM HAProperties WHERE KEY = 'HA_ACTION'");
		HAUtil.shutDownSecondaryServer();
		assertEquals("SHUTDOWN_HA", database.value(action));
	}

	@Test
	@Order(4)
	void pushesAFileAndPullsAFolder() throws Exception {
		// repl.conf names no repl.sharename (a Windows share)
		HAConfig config = HAUtil.getHAConfig();
		HAUtil.pushFile(config, "conf/app.properties");
		assertEquals("edited on the primary", Files.readString(peerHome.resolve("conf/app.properties")));
		HAUtil.pullDirectory(config, "Patch/1.ppm", "pulled");
		// The pull copies the peer's Patch/1.ppm into "pulled" under this node's home.
		assertEquals(List.of("pulled/readme.txt"), DRExample.files(home, "pulled"));

		Properties quoted = FileUtils.readPropertyFile(home.resolve("conf/repl.conf").toFile());
		quoted.setProperty("repl.username", "o'brien");
		// A single quote in the user name is rejected before any copy, with its own error code.
		assertEquals(HAErrorCode.INVALID_CHARACTER_IN_CREDENTIAL, assertThrows(HAException.class, () -> HAUtil.pushFile(config, "conf/app.properties", quoted)).getErrorCode());
	}

	@Test
	@Order(5)
	void onlyTheMasterMayCommandThePeer() throws Exception {
		// Once this node is no longer serving it is not the master, so commands to the peer fail
		// and the mode reads SLAVE.
		database.execute("UPDATE FOSNodeDetails SET STATUS = 'alive' WHERE IP = '127.0.0.1'");
		assertThrows(Exception.class, HAUtil::restartSecondaryServer);
		assertEquals(HA.Mode.SLAVE.name(), HAImpl.getCurrentMode());
	}

	@Test
	@Order(6)
	void copiesWithNoUserName() throws Exception {
		// A null value removes repl.username from repl.conf altogether.
		TestHome.conf("repl.conf", "repl.username", null);
		DRExample.write(home.resolve("conf/app.properties"), "no user name");
		HAUtil.pushFile(HAUtil.getHAConfig(), "conf/app.properties");
		assertEquals("no user name", Files.readString(peerHome.resolve("conf/app.properties")));
	}

	@Test
	@Order(7)
	void aDefaultInstallationDirIsThisServerHomesPath() throws Exception {
		TestHome.conf("repl.conf", "repl.remoteinstallationDir", "default");
		// With "default" the remote folder is this node's own home, so this pull relies on 1.ppm
		// having been copied here by the first test.
		HAUtil.pullDirectory(HAUtil.getHAConfig(), "Patch/1.ppm", "pulled-default");
		assertEquals(List.of("pulled-default/readme.txt"), DRExample.files(home, "pulled-default"));
		HAUtil.pushFile(HAUtil.getHAConfig(), "pulled-default/readme.txt");
	}
}
