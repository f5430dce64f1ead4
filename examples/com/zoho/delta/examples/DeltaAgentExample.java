package com.zoho.delta.examples;

import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import standin.delta.UpdateServerStandIn;

/**
 * Runs the delta agent against the update server stand-in. It makes the keys, three signed patches
 * of MickeyAuthentication (1.7.0 to 1.7.1, 1.7.1 to 1.7.2 and 1.7.0 to 1.7.2, each hot-swappable) and
 * the update server's folder under target/delta-run, serves that folder on the proxy port of
 * examples/delta/conf/um_proxy.props, and starts a product server JVM (ProductServer) on a server home
 * made from the sample conf files. The agent syncs, picks the one-patch route to 1.7.2, downloads and
 * verifies it, hot swaps it and schedules the install, for which the wrapper handler restarts the
 * server: here, outside a service wrapper, that ends the server JVM.
 */
public class DeltaAgentExample {

	public static void main(String[] args) throws Exception {
		DeltaSetup setup = new DeltaSetup(Paths.get("target", "delta-run", "pki"), Paths.get("target", "delta-run"));
		setup.makeKeys();
		// Only the update server's folder is cleared, so patches and manifests of an earlier run
		// cannot stay listed; the keys in target/delta-run/pki are kept.
		new NIOHandler().delete(setup.folder);
		setup.publish("101 1.7.0 1.7.1", "102 1.7.1 1.7.2", "103 1.7.0 1.7.2");
		Properties proxy = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get("examples", "delta", "conf", "um_proxy.props"))) {
			proxy.load(in);
		}
		try (UpdateServerStandIn server = new UpdateServerStandIn(setup.folder, setup.pki.resolve("server.p12"), DeltaSetup.PASSWORD.toCharArray())) {
			server.start(0, Integer.parseInt(proxy.getProperty("PROXY_PORT")));
			setup.makeHome(server.getProxyPort());
			Process product = setup.serverJvm(ProductServer.class.getName(), entry -> true, List.of()).inheritIO().start();
			if (product.waitFor(3, TimeUnit.MINUTES)) {
				System.out.println("The product server JVM ended (exit code " + product.exitValue() + ") on the wrapper handler's restart request.");
			} else {
				System.out.println("The product server did not restart within 3 minutes; stopping it.");
				product.destroy();
			}
		}
	}
}
