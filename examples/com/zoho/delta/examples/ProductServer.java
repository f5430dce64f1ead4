package com.zoho.delta.examples;

import com.adventnet.mfw.message.Messenger;
import com.zoho.autoupgrade.AutoUpgrade;
import com.zoho.versioning.VersioningService;

import java.util.Properties;

/**
 * The product server framework's part, in the server JVM that DeltaAgentExample starts: its
 * listeners, here the agent's AutoUpgrade, get the "Server Started" message on the server topic.
 * The agent then runs on its own timer until the wrapper restarts the server to install the patches.
 */
public class ProductServer {

	public static final String SERVER_TOPIC = "ServerStatus";

	@SuppressWarnings("deprecation")
	public static void main(String[] args) {
		// Printed before the agent runs, to compare with the version StatusPrinter prints after
		// the hot swap.
		System.out.println("[product] " + DeltaSetup.PRODUCT + " " + VersioningService.getInstance().getComponent(DeltaSetup.PRODUCT).version() + " started");
		// Subscribes before publishing, so that AutoUpgrade gets the "Server Started" message.
		Messenger.subscribe(SERVER_TOPIC, new AutoUpgrade(), true, null);
		Properties started = new Properties();
		started.setProperty("message", "Server Started");
		Messenger.publish(SERVER_TOPIC, started);
	}
}
