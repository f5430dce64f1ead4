/*
 * Lets the agent download and hot-swap two chained patches. It then gives the second patch a
 * checksum that no longer matches its file. The next sync fails, and the test checks the revert
 * order, the version, the cancelled install and the removed patches folder.
 */
package com.zoho.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Revert and abort when the server no longer lists a patch that was applied. */
class RevertJobTest {

	@Test
	void patchNoLongerListedRevertsHotSwapsNewestFirstAndAbortsTheInstall() throws Exception {
		// TestInputProvider schedules the install 600 seconds ahead, so it falls within the 15
		// minutes asked below.
		try (DeltaTestSupport t = new DeltaTestSupport("revert"); ServerRun run = t.start("-Dtest.install.seconds=600")) {
			List<JSONObject> records = t.setup.publish("101 1.7.0 1.7.1", "102 1.7.1 1.7.2");
			run.call("start");
			run.await("DA019 auth-1.7.0-to-1.7.1.ppm auth-1.7.1-to-1.7.2.ppm");
			run.await("DA024");
			assertEquals("1.7.2", run.call("version"));
			assertEquals("true", run.sync(), "the server still lists both patches");
			assertEquals("true", run.call("nearing 15"));

			// A checksum of 128 zeros replaces 102's own, so the synced list no longer matches
			// what was applied.
			t.setup.writeManifests(List.of(records.get(0), records.get(1).put("checksum", "0".repeat(128))));
			assertEquals("false", run.sync());
			String output = run.output();
			int newest = output.indexOf("Going to revert HotSwapped patch : auth-1.7.1-to-1.7.2.ppm");
			// Requiring newest > 0 also catches a missing line, where indexOf gives -1.
			assertTrue(newest > 0 && newest < output.indexOf("Going to revert HotSwapped patch : auth-1.7.0-to-1.7.1.ppm"), output);
			// DA028 is logged once for each of the two reverted patches, and DA029 is logged once
			// for the whole abort.
			assertEquals(2, run.count("DA028"));
			assertEquals(1, run.count("DA029"));
			assertEquals("1.7.0", run.call("version"));
			assertEquals("false", run.call("nearing 15"), "the scheduled install is cancelled");
			assertFalse(Files.exists(t.patches()));
		}
	}
}
