package com.zoho.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.delta.examples.DeltaSetup;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Hot swap of a patch's classes in the running JVM, with the patch's handler around it. */
class HotSwapJobTest {

	@Test
	void patchClassesAreSwappedAndTheHandlerIsRestoredAfterwards() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("hotswap"); ServerRun run = t.start()) {
			// Two chained patches, 1.7.0 to 1.7.1 and 1.7.1 to 1.7.2, both applied in this run.
			t.setup.publish("101 1.7.0 1.7.1", "102 1.7.1 1.7.2");
			assertEquals("1.7.0", run.call("version"));
			run.call("start");
			// Awaited one after another in list order, so the handler steps must surround the
			// first patch's swap.
			for (String step : List.of("DA018 auth-1.7.0-to-1.7.1.ppm auth-1.7.1-to-1.7.2.ppm", "patch handler: preInvoke", "DA030 auth-1.7.0-to-1.7.1.ppm",
					"patch handler: postInvoke", "DA031 auth-1.7.0-to-1.7.1.ppm", "Reverting the class : com.zoho.delta.agent.HotSwapHandlerImpl",
					"DA031 auth-1.7.1-to-1.7.2.ppm", "DA019", "MickeyAuthentication version in this JVM: 1.7.2",
					"Skipping the scheduling of patches")) {
				run.await(step);
			}
			assertEquals("1.7.2", run.call("version"));
			assertEquals("true", run.call("hotswapped"));
			// The status of the last patch is stored in patches.props under its id.
			assertTrue(Files.readString(t.patches().resolve("patches.props")).contains("102.hotSwapStatus=COMPLETED"));
		}
	}

	@Test
	void failingPostStepUndoesTheSwap() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("hotswap-fail"); ServerRun run = t.start()) {
			// A single patch whose handler throws in its post step.
			t.setup.writeManifests(List.of(t.setup.patch("101 1.7.0 1.7.1", DeltaSetup.handlerClass("throw new IllegalStateException(\"post step failed\");"), "signer")));
			run.call("start");
			for (String step : List.of("patch handler: preInvoke", "Classes hotswapped : [com/zoho/authentication/MickeyAuthentication.class]",
					"patch handler: postInvoke", "patch handler: revertPostInvoke", "Hotswapped classes reverted", "patch handler: revertPreInvoke",
					"DA020", "MickeyAuthentication version in this JVM: 1.7.0", "Skipping the scheduling of patches")) {
				run.await(step);
			}
			assertEquals("1.7.0", run.call("version"));
			assertEquals(List.of(DeltaSetup.file("1.7.0", "1.7.1")), SyncJobTest.ppmFiles(t.patches()), "the patch stays for the scheduled install");
		}
	}
}
