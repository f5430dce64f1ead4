/*
 * Each test starts a server JVM, sets up manifests, certificates and delta_agent.properties, and
 * sends "start". It then awaits the agent's log lines in order, because ServerRun.await only
 * searches after the last line it matched. Afterwards the test checks the downloaded .ppm files,
 * the aliases in the conf key store or the audit log. With -Dtest.refuse=hotswap,
 * TestInputProvider refuses the hot-swap consent.
 */
package com.zoho.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.delta.examples.DeltaSetup;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Start-up and sync: configuration, manifests, certificates, patch list, route, download, checks. */
class SyncJobTest {

	@Test
	void syncImportsCertificatesAndDownloadsTheShortestRoute() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("sync"); ServerRun run = t.start("-Dtest.refuse=hotswap")) {
			// Three patches are published; 101 becomes a Feature patch before the manifests are
			// rewritten.
			List<JSONObject> records = t.setup.publish("101 1.7.0 1.7.1", "102 1.7.1 1.7.2", "103 1.7.0 1.7.2");
			records.get(0).put("patch_type", "Feature");
			t.setup.writeManifests(records);
			t.conf("delta_agent.properties", "sync.patches=emergency");
			run.call("start");
			// With sync.patches=emergency the Feature patch 101 drops out of the incoming list,
			// which leaves the direct 103 as the route.
			run.await("Incoming patch information from patch Server : [1.7.1 -> 1.7.2, 1.7.0 -> 1.7.2]");
			// These are awaited one after another, so the order of these steps is part of what is
			// checked.
			for (String step : List.of("DA010 auth-1.7.0-to-1.7.2.ppm", "DA011", "DA012", "DA016", "[product] consents to accept the licence", "DA017")) {
				run.await(step);
			}
			assertEquals(List.of("auth-1.7.0-to-1.7.2.ppm"), ppmFiles(t.patches()));
			List<String> aliases = keyStoreAliases(t.setup.home.resolve("conf"));
			assertEquals(2, aliases.size(), aliases.toString());
			// One of the two aliases must carry the blacklisted_ prefix.
			assertEquals(1, aliases.stream().filter(alias -> alias.startsWith("blacklisted_")).count(), aliases.toString());
			assertTrue(Files.readString(t.setup.home.resolve("logs/audit/delta_audit.log")).contains("is imported to KeyStore"));
		}
	}

	@Test
	void commonAndProductCertificatesAreBothKept() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("certificates"); ServerRun run = t.start("-Dtest.refuse=hotswap")) {
			t.setup.publish("101 1.7.0 1.7.1");
			Files.copy(t.setup.pki.resolve("server.pem"), t.setup.folder.resolve("certs/server.pem"));
			// A certificate manifest that marks the server certificate active makes the agent
			// import it along with the others.
			DeltaSetup.write(t.setup.folder.resolve("auth/patches-certificate.manifest"), DeltaSetup.data(DeltaSetup.certificate("server", "active")));
			run.call("start");
			run.await("Incoming patch information");
			// The three aliases are the signer, the server certificate and the blacklisted old
			// signer.
			assertEquals(3, keyStoreAliases(t.setup.home.resolve("conf")).size(), "signer, server and the blacklisted old-signer");
			run.await("DA016 auth-1.7.0-to-1.7.1.ppm");
		}
	}

	@Test
	void syncPatchesNoneKeepsTheAutomaticSyncUpToDateButNotTheOnDemandOne() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("sync-none"); ServerRun run = t.start("-Dtest.refuse=hotswap")) {
			t.setup.publish("101 1.7.0 1.7.1");
			t.conf("delta_agent.properties", "sync.patches=none");
			run.call("start");
			// With sync.patches=none the automatic sync lists no patches and logs DA008.
			run.await("Incoming patch information from patch Server : []");
			run.await("DA008");
			// The on-demand sync that follows still fetches 101's file.
			assertEquals("true", run.sync());
			assertEquals(List.of("auth-1.7.0-to-1.7.1.ppm"), ppmFiles(t.patches()));
		}
	}

	@Test
	void patchWithWrongChecksumIsDownloadedAgainThenRefused() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("checksum"); ServerRun run = t.start()) {
			JSONObject record = t.setup.publish("101 1.7.0 1.7.1").get(0);
			// A checksum of 128 zeros cannot match the file that is downloaded.
			t.setup.writeManifests(List.of(record.put("checksum", "0".repeat(128))));
			run.call("start");
			run.await("Checksum validation failed for the patch");
			// Two deletions are counted because the file is fetched a second time after the first
			// mismatch, and that copy is refused too.
			assertEquals(2, run.count("Deleting a patch file"));
			assertFalse(Files.exists(t.patches()), "a failed sync clears the patches folder");
		}
	}

	@Test
	void patchSignedWithBlacklistedCertificateIsRefused() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("blacklisted"); ServerRun run = t.start()) {
			String file = DeltaSetup.file("1.7.0", "1.7.1");
			// The patch is signed with "old-signer", the certificate that the key store holds
			// under a blacklisted_ alias.
			t.setup.writeManifests(List.of(t.setup.patch("101 1.7.0 1.7.1", DeltaSetup.handlerClass(""), "old-signer")));
			run.call("start");
			run.await("DA013 " + file);
			run.await("[product] consents to use the self-signed patch " + file);
			run.await("PPM is signed with a blacklisted certificate");
			run.await("Integrity validation failed for the patch");
			assertFalse(Files.exists(t.patches()));
		}
	}

	@Test
	void emptyRequiredKeyKeepsTheAgentOff() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("config"); ServerRun run = t.start()) {
			// An empty value counts as missing, so start ends in the exception and nothing is
			// downloaded.
			t.conf("delta_agent.properties", "skip.pending.hotswap=");
			run.call("start");
			assertEquals(1, run.count("IllegalArgumentException: skip.pending.hotswap property must be specified in delta_agent.properties"));
			assertFalse(Files.exists(t.patches()));
		}
	}

	/**
	 * Lists only the folder's own entries, not subfolders, and sorts the names so that lists
	 * compare reliably.
	 */
	static List<String> ppmFiles(Path dir) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			return files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".ppm")).sorted().collect(Collectors.toList());
		}
	}

	/** The agent's certificate key store: the one .keystore file of conf/, with the password of um_instance.config. */
	static List<String> keyStoreAliases(Path conf) throws Exception {
		Path file;
		try (Stream<Path> files = Files.list(conf)) {
			// findFirst follows Files.list order, so the lookup depends on conf/ holding a single
			// .keystore file.
			file = files.filter(f -> f.toString().endsWith(".keystore")).findFirst().orElseThrow();
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			// The key store is opened as PKCS12 with the password that the tests write into
			// um_instance.config.
			keyStore.load(in, "delta-keystore".toCharArray());
		}
		return Collections.list(keyStore.aliases());
	}
}
