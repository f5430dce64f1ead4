/*
 * Each test publishes signed patches of MickeyAuthentication, or builds one by hand, with
 * DeltaSetup into a DeltaTestSupport folder. It then sends the running server "start" and awaits
 * the listed output lines one after another. Last, it checks what the server's "version" and
 * "hotswapped" commands answer and what stays in the patches folder. The handler given to each
 * patch prints its preInvoke, postInvoke and revert calls, so the awaited lines show the order the
 * agent calls them in.
 */
package com.zoho.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.delta.examples.DeltaSetup;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Hot swap of a patch's classes in the running JVM, with the patch's handler around it. */
class HotSwapJobTest {

	@Test
	void patchClassesAreSwappedAndTheHandlerIsRestoredAfterwards() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("hotswap"); ServerRun run = t.start()) {
			// A chain of two patches, 101 taking 1.7.0 to 1.7.1 and 102 taking 1.7.1 to 1.7.2,
			// each with a handler whose postInvoke only prints and each signed by the CA-issued
			// signer.
			t.setup.publish("101 1.7.0 1.7.1", "102 1.7.1 1.7.2");
			// The server answers the base version before "start", so a later 1.7.2 can only come
			// from the swap.
			assertEquals("1.7.0", run.call("version"));
			run.call("start");
			// The handler class is reverted right after the first patch's postInvoke, before the
			// second patch is reported.
			for (String step : List.of("DA018 auth-1.7.0-to-1.7.1.ppm auth-1.7.1-to-1.7.2.ppm", "patch handler: preInvoke", "DA030 auth-1.7.0-to-1.7.1.ppm",
					"patch handler: postInvoke", "DA031 auth-1.7.0-to-1.7.1.ppm", "Reverting the class : com.zoho.delta.agent.HotSwapHandlerImpl",
					"DA031 auth-1.7.1-to-1.7.2.ppm", "DA019", "MickeyAuthentication version in this JVM: 1.7.2",
					"Skipping the scheduling of patches")) {
				run.await(step);
			}
			assertEquals("1.7.2", run.call("version"));
			assertEquals("true", run.call("hotswapped"));
			// The status is kept under the id of the last patch of the chain, 102.
			assertTrue(Files.readString(t.patches().resolve("patches.props")).contains("102.hotSwapStatus=COMPLETED"));
		}
	}

	@Test
	void failingPostStepUndoesTheSwap() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("hotswap-fail"); ServerRun run = t.start()) {
			// Built with patch() and writeManifests() rather than publish(), because publish()
			// always uses a handler whose postInvoke does nothing; this one prints and then
			// throws.
			t.setup.writeManifests(List.of(t.setup.patch("101 1.7.0 1.7.1", DeltaSetup.handlerClass("throw new IllegalStateException(\"post step failed\");"), "signer")));
			run.call("start");
			// The revert runs the steps in reverse: revertPostInvoke, then the classes, then
			// revertPreInvoke.
			for (String step : List.of("patch handler: preInvoke", "Classes hotswapped : [com/zoho/authentication/MickeyAuthentication.class]",
					"patch handler: postInvoke", "patch handler: revertPostInvoke", "Hotswapped classes reverted", "patch handler: revertPreInvoke",
					"DA020", "MickeyAuthentication version in this JVM: 1.7.0", "Skipping the scheduling of patches")) {
				run.await(step);
			}
			assertEquals("1.7.0", run.call("version"));
			// SyncJobTest.ppmFiles lists the .ppm files left in the patches folder; only the one
			// patch must remain.
			assertEquals(List.of(DeltaSetup.file("1.7.0", "1.7.1")), SyncJobTest.ppmFiles(t.patches()), "the patch stays for the scheduled install");
		}
	}

	@Test
	void patchWhoseUjarsCannotBeExtractedIsNotReportedSwapped() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("hotswap-extract"); ServerRun run = t.start()) {
			t.setup.publish("101 1.7.0 1.7.1");
			// A plain file placed at patchtemp/jarpatch, the path the ujars are extracted to, so
			// the extraction fails.
			DeltaSetup.write(t.setup.home.resolve("patchtemp/jarpatch"), "a file where the ujars are to be extracted");
			run.call("start");
			run.await("Skipping the scheduling of patches");
			assertEquals(0, run.count("DA019"), "no hot swap success is reported");
			assertEquals(1, run.count("DA020 " + DeltaSetup.file("1.7.0", "1.7.1")));
		}
	}

	@Test
	void newestOfTwoCopiesOfAClassIsSwappedIn() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("hotswap-newest"); ServerRun run = t.start()) {
			// The stale copy goes in the ujar whose fjar a folder of this file system lists first.
			Path probe = Files.createDirectories(t.setup.home.resolve("probe"));
			// Files.list gives no fixed order, so this probe learns which of two names this file
			// system lists first.
			Files.createFile(probe.resolve("a.fjar"));
			Files.createFile(probe.resolve("b.fjar"));
			String first;
			try (Stream<Path> listed = Files.list(probe)) {
				first = listed.findFirst().get().getFileName().toString().replace(".fjar", "");
			}
			long now = System.currentTimeMillis();
			String file = DeltaSetup.file("1.7.0", "1.7.1");
			// The first-listed ujar gets the 1.7.0 copy dated a day back, and the other gets 1.7.1
			// dated now. If the listing gives "b" first, lib/b.ujar holds the stale copy, so the
			// test passes only if the newer date wins over listing order.
			t.setup.buildPatch(file, Map.of("lib/" + first + ".ujar", authJar("1.7.0", now - TimeUnit.DAYS.toMillis(1)),
					"lib/" + (first.equals("a") ? "b" : "a") + ".ujar", authJar("1.7.1", now)), DeltaSetup.handlerClass(""), "signer");
			t.setup.writeManifests(List.of(t.setup.patchRecord(101, "1.7.0", "1.7.1", file)));
			run.call("start");
			run.await("DA019 " + file);
			assertEquals("1.7.1", run.call("version"), "the newer copy of the class is swapped in");
		}
	}

	/** A jar of MickeyAuthentication at the version, its entry dated as given. */
	private static byte[] authJar(String version, long time) throws Exception {
		// Written by hand instead of with DeltaSetup.jar so that the class entry can carry a
		// chosen time.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bytes)) {
			JarEntry entry = new JarEntry(DeltaSetup.AUTH_CLASS.replace('.', '/') + ".class");
			entry.setTime(time);
			out.putNextEntry(entry);
			out.write(DeltaSetup.authClass(version));
		}
		return bytes.toByteArray();
	}
}
