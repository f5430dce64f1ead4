package com.zoho.delta;

import com.zoho.delta.examples.DeltaSetup;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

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
		new NIOHandler().delete(setup.folder);
		server = new UpdateServerStandIn(setup.folder, setup.pki.resolve("server.p12"), DeltaSetup.PASSWORD.toCharArray());
		server.start(0, 0);
		setup.makeHome(server.getProxyPort());
		conf("delta_agent.properties", "input.provider.class=" + TestInputProvider.class.getName());
	}

	/** Appends lines to a conf file of the server home; a key given again overrides the sample's. */
	void conf(String file, String... lines) throws Exception {
		// CREATE with APPEND: a missing file is made, an existing one keeps its lines.
		Files.write(setup.home.resolve("conf").resolve(file), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	ServerRun start(String... jvmOptions) throws Exception {
		// Keeps every class path entry.
		return start(entry -> true, jvmOptions);
	}

	/** Starts ConsoleServer in a product server JVM; the filter picks the class path entries. */
	ServerRun start(Predicate<String> classPath, String... jvmOptions) throws Exception {
		// The log is written beside the server home, not inside it.
		return new ServerRun(setup.serverJvm(ConsoleServer.class.getName(), classPath, Arrays.asList(jvmOptions)), setup.home.resolveSibling("server.log"));
	}

	/**
	 * Starts the server again as after the install at the restart: Patch/specs.xml lists the patches
	 * of patches/ as installed, and lib/auth.jar, MickeyAuthentication at that version, leads the
	 * class path.
	 */
	ServerRun restartInstalled(String version) throws Exception {
		// Each installed patch is listed by its .ppm file name without the extension.
		String installed = SyncJobTest.ppmFiles(patches()).stream().map(f -> "<Version name=\"" + f.replace(".ppm", "") + "\"/>").collect(Collectors.joining());
		DeltaSetup.write(setup.home.resolve("Patch/specs.xml"), "<Versions>" + installed + "</Versions>");
		Path jar = Files.write(setup.home.resolve("lib/auth.jar"), DeltaSetup.jar(Map.of(DeltaSetup.AUTH_CLASS, DeltaSetup.authClass(version))));
		ProcessBuilder jvm = setup.serverJvm(ConsoleServer.class.getName(), entry -> true, List.of());
		// The class path is the entry right after "-cp"; the jar goes in front so its class wins
		// over any later copy.
		int cp = jvm.command().indexOf("-cp") + 1;
		jvm.command().set(cp, jar + File.pathSeparator + jvm.command().get(cp));
		// A separate log file keeps the first run's log apart.
		return new ServerRun(jvm, setup.home.resolveSibling("server-restarted.log"));
	}

	Path patches() {
		return setup.home.resolve("patches");
	}

	@Override
	public void close() throws Exception {
		server.close();
	}
}
