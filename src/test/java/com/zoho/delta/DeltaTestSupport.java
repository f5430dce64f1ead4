package com.zoho.delta;

import com.zoho.delta.examples.DeltaSetup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

import standin.delta.UpdateServerStandIn;

/**
 * Shared set-up of the delta agent tests: keys made once in target/delta-test/pki; per test an update
 * server folder, the stand-in serving it and a server home whose agent uses TestInputProvider.
 */
final class DeltaTestSupport implements AutoCloseable {

	final DeltaSetup setup;
	final UpdateServerStandIn server;

	DeltaTestSupport(String name) throws Exception {
		Path root = Paths.get("target", "delta-test");
		setup = new DeltaSetup(root.resolve("pki"), root.resolve(name));
		setup.makeKeys();
		DeltaSetup.deleteTree(setup.folder);
		server = new UpdateServerStandIn(setup.folder, setup.pki.resolve("server.p12"), DeltaSetup.PASSWORD.toCharArray());
		server.start(0, 0);
		setup.makeHome(server.getProxyPort());
		conf("delta_agent.properties", "input.provider.class=" + TestInputProvider.class.getName());
	}

	/** Builds signed patches of MickeyAuthentication, each "id base target", and lists them on the server. */
	List<JSONObject> publish(String... patches) throws Exception {
		List<JSONObject> records = new ArrayList<>();
		for (String patch : patches) {
			records.add(patch(patch, DeltaSetup.handlerClass(""), "signer"));
		}
		setup.writeManifests(records);
		return records;
	}

	/** Builds one patch "id base target" with the given hot-swap handler and signer; returns its record. */
	JSONObject patch(String patch, byte[] handler, String signer) throws Exception {
		String[] p = patch.split(" ");
		setup.buildAuthPatch(file(p[1], p[2]), p[2], handler, signer);
		return setup.patchRecord(Long.parseLong(p[0]), p[1], p[2], file(p[1], p[2]));
	}

	static String file(String base, String target) {
		return "auth-" + base + "-to-" + target + ".ppm";
	}

	/** Appends lines to a conf file of the server home; a key given again overrides the sample's. */
	void conf(String file, String... lines) throws Exception {
		Files.write(setup.home.resolve("conf").resolve(file), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	ServerRun start(String... jvmOptions) throws Exception {
		return start(entry -> true, jvmOptions);
	}

	/** Starts ConsoleServer in a product server JVM; the filter picks the class path entries. */
	ServerRun start(Predicate<String> classPath, String... jvmOptions) throws Exception {
		return new ServerRun(setup.serverJvm(ConsoleServer.class.getName(), classPath, Arrays.asList(jvmOptions)), setup.home.resolveSibling("server.log"));
	}

	Path patches() {
		return setup.home.resolve("patches");
	}

	@Override
	public void close() throws Exception {
		server.close();
	}
}
