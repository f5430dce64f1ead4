/*
 * Each test starts a product server JVM, publishes patch records on the test patch server and
 * writes delta_agent.properties. It then sends console commands through ServerRun.call and
 * compares the value of each command's RESULT line. ServerRun.sync resends "sync" while the
 * agent's own sync still holds the lock.
 */
package com.zoho.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The on-demand calls of DeltaAgentUtil, with the timer's first sync five minutes away. */
class OnDemandJobTest {

	@Test
	void onDemandCheckSyncHotSwapScheduleChecksAndApply() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("ondemand"); ServerRun run = t.start("-Dwrapper.debug=true")) {
			// Two routes lead from 1.7.0 to 1.7.2: two hops over 101 and 102, or one hop over 103.
			t.setup.publish("101 1.7.0 1.7.1", "102 1.7.1 1.7.2", "103 1.7.0 1.7.2");
			t.conf("delta_agent.properties", "init.delay=5");
			run.call("start");
			// The check picks the one-hop route over 103.
			assertEquals("[1.7.0 -> 1.7.2]", run.call("check"));
			// Nothing is scheduled yet, so no install is within five minutes.
			assertEquals("false", run.call("nearing 5"));
			assertEquals("true", run.sync());
			assertEquals(List.of("auth-1.7.0-to-1.7.2.ppm"), SyncJobTest.ppmFiles(t.patches()));
			assertTrue(Files.exists(t.patches().resolve("patches.props")));
			assertEquals("true", run.call("hotswap"));
			assertEquals("1.7.2", run.call("version"));
			assertEquals("true", run.call("hotswapped"));
			// The exception thrown for a negative minute count comes back as the command's result
			// value.
			assertEquals("java.lang.IllegalArgumentException: Positive value for minutes is expected", run.call("nearing -1"));
			run.call("schedule 3");
			assertEquals("true", run.call("nearing 5"));
			// An install three minutes away is within five minutes but not within one.
			assertEquals("false", run.call("nearing 1"));
			run.call("apply");
			assertEquals(1, run.count("DA032"));
			assertEquals(1, run.count("WrapperManager.restartAndReturn() called"));
			// The JVM ends by itself after the restart call; exitCode waits up to 60 seconds
			// before failing.
			assertEquals(0, run.exitCode());
		}
	}

	@Test
	void checkFindsTheRouteAmongThePatchesTheSyncKeeps() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("check-emergency"); ServerRun run = t.start()) {
			List<JSONObject> records = t.setup.publish("101 1.7.0 1.7.1", "102 1.7.1 1.7.2");
			// JSONObject.put changes record 102 in place and returns it, so the manifests list 101
			// as published and 102 as a BugFix.
			t.setup.writeManifests(List.of(records.get(0), records.get(1).put("patch_type", "BugFix")));
			t.conf("delta_agent.properties", "init.delay=5", "sync.patches=emergency");
			run.call("start");
			// With sync.patches=emergency the BugFix patch 102 is left out, so the route stops at
			// 1.7.1.
			assertEquals("[1.7.0 -> 1.7.1]", run.call("check"));
		}
	}
}
