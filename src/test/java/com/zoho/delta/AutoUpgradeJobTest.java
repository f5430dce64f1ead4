package com.zoho.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * AutoUpgrade, the framework's listener, starts the agent on "Server Started"; the agent
 * upgrades the product component MickeyAuthentication, found through the versioning service, in the
 * component's own version order.
 */
class AutoUpgradeJobTest {

	@Test
	void serverStartedMessageStartsTheAgentForTheAuthenticationComponent() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("autoupgrade"); ServerRun run = t.start(entry -> !entry.contains("tanukisoft"))) {
			// Both patches start at 1.7.0; 102 reaches 1.10.0 directly, the shortest path awaited
			// below.
			t.setup.publish("101 1.7.0 1.7.1", "102 1.7.0 1.10.0");
			assertEquals("1.7.0", run.call("version"));
			run.call("listen");
			assertEquals("false", run.call("message Server Starting"));
			// A message without a message property does not start the agent.
			assertEquals("false", run.call("message"));
			assertEquals("true", run.call("message Server Started"));
			assertEquals("true", run.call("filter"), "the wrapper filter of conf/wrapper.conf is enabled");
			run.await("Shortest path from base version 1.7.0 to reach to latest version 1.10.0 is available");
			run.await("MickeyAuthentication version in this JVM: 1.10.0");
			// A second start message, in lower case, answers true because the agent is already
			// running, and the log shows it is not started twice.
			assertEquals("true", run.call("message server started"));
			run.await("DeltaAgent already initialized and running, cannot initialize again.");
		}
	}
}
