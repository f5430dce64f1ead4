/*
 * Each test creates a DeltaTestSupport, publishes patch records such as "101 1.7.0 1.7.1", and
 * starts the server JVM with -Dtest.* options. It then awaits DA codes and wrapper lines in the
 * server's output in the order they must appear. Two tests run the server twice: the second run
 * uses restartInstalled, so the first patch counts as installed.
 */
package com.zoho.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.delta.examples.DeltaSetup;

import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Scheduling, reminder and install; the wrapper handlers' restart request. */
class InstallJobTest {

	private static final String RESTART_LINE = "Going to restart the server and apply the patches as the schedule time reached.";

	@Test
	void reminderDefersTheInstallThenTanukiWrapperIsAskedToRestart() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("install-jsw");
				ServerRun run = t.start("-Dtest.refuse=hotswap", "-Dtest.install.seconds=65", "-Dtest.defer.seconds=3", "-Dwrapper.debug=true")) {
			t.setup.publish("101 1.7.0 1.7.1");
			t.conf("delta_agent.properties", "patchinstaller.class=" + TestInstallerTask.class.getName(), "reminder.periodicity=1");
			run.call("start");
			// The steps are awaited one after another, so each must show up after the one before
			// it.
			for (String step : new String[] {"DA024 auth-1.7.0-to-1.7.1.ppm", "DA025", "DA026", "DA027", "DA032", "WrapperManager.restartAndReturn() called"}) {
				run.await(step);
			}
			assertTrue(Files.readString(t.patches().resolve("patches.props")).contains("101.patch_filename=auth-1.7.0-to-1.7.1.ppm"));
			assertEquals(0, run.exitCode(), "outside a service wrapper the Tanuki library stops the JVM for the restart");
		}
	}

	@Test
	void installedPatchLeavesTheRestartedServerUpToDate() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("installed")) {
			t.setup.publish("101 1.7.0 1.7.1");
			// The first server only has to reach DA024. Closing it ends that run before the
			// install is simulated by the restart.
			try (ServerRun run = t.start("-Dtest.refuse=hotswap", "-Dtest.install.seconds=600")) {
				run.call("start");
				run.await("DA024");
			}
			try (ServerRun run = t.restartInstalled("1.7.1")) {
				run.call("start");
				run.await("DA008");
				// After the restart at 1.7.1, DA029 must not appear at all in the restarted
				// server's output.
				assertEquals(0, run.count("DA029"));
			}
		}
	}

	@Test
	void installedHotSwappedPatchDoesNotHoldBackTheNextOne() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("installed-hotswap")) {
			List<JSONObject> records = t.setup.publish("101 1.7.0 1.7.1");
			try (ServerRun run = t.start("-Dtest.install.seconds=600")) {
				run.call("start");
				run.await("DA019");
				run.await("DA024");
			}
			// Patch 102, which starts from 1.7.1, is published only after the first run. The
			// restarted server must then pick it up.
			records.add(t.setup.patch("102 1.7.1 1.7.2", DeltaSetup.handlerClass(""), "signer"));
			t.setup.writeManifests(records);
			try (ServerRun run = t.restartInstalled("1.7.1")) {
				run.call("start");
				run.await("DA010 auth-1.7.1-to-1.7.2.ppm");
			}
		}
	}

	@Test
	void yajswHandlerPrintsTheRestartLineForTheWrapperFilter() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("install-yajsw");
				ServerRun run = t.start(entry -> !entry.contains("tanukisoft"), "-Dtest.refuse=hotswap", "-Dtest.install.seconds=3")) {
			t.setup.publish("101 1.7.0 1.7.1");
			run.call("start");
			run.await("DA024");
			run.await("DA032");
			// The line await returns must equal the whole restart line, so nothing else may share
			// that output line.
			assertEquals(RESTART_LINE, run.await(RESTART_LINE));
		}
	}

	@Test
	void yajswWithoutWrapperFilterRefusesToRestart() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("install-nofilter");
				ServerRun run = t.start(entry -> !entry.contains("tanukisoft"), "-Dtest.refuse=hotswap", "-Dtest.install.seconds=3")) {
			t.setup.publish("101 1.7.0 1.7.1");
			// Removing wrapper.conf before start leaves the server without the wrapper filter
			// configuration.
			Files.delete(t.setup.home.resolve("conf/wrapper.conf"));
			run.call("start");
			run.await("DA032");
			run.await("Wrapper filters are not configured. Hence unable to restart for applying patches.");
			assertEquals(0, run.count(RESTART_LINE));
		}
	}
}
