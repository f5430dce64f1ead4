/*
 * Reads commands from standard input until it ends, one per line. Each line is split at its first
 * blank into a command name and an argument, and the name picks the framework or agent call in
 * run. The call's result, or the exception it threw, is printed after the name so the test can
 * match it.
 */
package com.zoho.delta;

import com.adventnet.mfw.message.Messenger;
import com.zoho.autoupgrade.AutoUpgrade;
import com.zoho.delta.agent.DefaultProxyProvider;
import com.zoho.delta.agent.DeltaAgent;
import com.zoho.delta.agent.DeltaAgentUtil;
import com.zoho.delta.agent.PatchInstallerTask;
import com.zoho.delta.agent.TaskScheduler;
import com.zoho.delta.examples.DeltaSetup;
import com.zoho.delta.examples.ProductServer;
import com.zoho.tools.util.ProxyProperties;
import com.zoho.versioning.VersioningService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.util.Properties;

import org.apache.catalina.startup.Tomcat;

/**
 * The product server JVM of the tests: the framework's part (ProductServer) and a console that the
 * test drives, one command a line, answered by "RESULT <command> <value>".
 */
public class ConsoleServer {

	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			// The limit of 2 keeps blanks inside the argument. For example, "message Server
			// Started" gives the command "message" and the argument "Server Started".
			String[] command = line.trim().split(" ", 2);
			Object result;
			try {
				result = run(command[0], command.length > 1 ? command[1] : "");
			} catch (Exception e) {
				// A failing command does not end the loop. The exception is printed in place of
				// the result, so the test reads its toString as the value.
				result = e;
			}
			System.out.println("RESULT " + command[0] + " " + result);
		}
	}

	@SuppressWarnings("deprecation")
	private static Object run(String command, String argument) throws Exception {
		// Resolved on every call against DeltaAgentUtil.server_home, although only hotswap uses
		// it.
		File patchesProps = new File(DeltaAgentUtil.server_home, "patches/patches.props");
		switch (command) {
			case "start":
				ProductServer.main(new String[0]);
				return true;
			case "listen":
				Messenger.subscribe(ProductServer.SERVER_TOPIC, new AutoUpgrade(), true, null);
				return true;
			case "message":
				Properties message = new Properties();
				// An empty argument publishes a message with no "message" property at all.
				if (!argument.isEmpty()) {
					message.setProperty("message", argument);
				}
				Messenger.publish(ProductServer.SERVER_TOPIC, message);
				// The answer is whether the agent runs after the publish, so "false" means the
				// message did not start it.
				return DeltaAgent.isRunning();
			case "filter":
				return DeltaAgent.getInstance().isWrapperFilterEnabled();
			case "version":
				return VersioningService.getInstance().getComponent(DeltaSetup.PRODUCT).version();
			case "check":
				return DeltaAgentUtil.checkForUpdates();
			case "sync":
				return DeltaAgentUtil.syncCertificatesAndPatches();
			case "hotswap":
				return DeltaAgentUtil.hotSwapPatches(DeltaAgentUtil.readPatchMetaInfo(patchesProps));
			case "hotswapped":
				return DeltaAgentUtil.isHotSwapSuccess(null);
			case "schedule":
				// Schedules a PatchInstallerTask the given number of minutes from now.
				new TaskScheduler(null, 60000, new PatchInstallerTask()).schedule(LocalDateTime.now().plusMinutes(Long.parseLong(argument)), false);
				return true;
			case "nearing":
				return DeltaAgentUtil.isScheduledTimeNearing(Integer.parseInt(argument));
			case "apply":
				DeltaAgentUtil.applyPatches();
				return true;
			case "schedule-config":
				String[] values = argument.split(" ");
				// The argument holds three blank-separated values, for example "hours 6 30". The
				// first becomes the unit, or null when it is "-", and the other two are parsed as
				// longs.
				return DeltaAgentUtil.updateScheduleConfig("-".equals(values[0]) ? null : values[0], Long.parseLong(values[1]), Long.parseLong(values[2]));
			case "proxy":
				ProxyProperties proxy = new DefaultProxyProvider().getProxyProperties();
				// With no proxy the printed value is "null". Otherwise it is address:port followed
				// by user and password, split by blanks.
				return proxy == null ? null : proxy.getProxyAddress() + ":" + proxy.getProxyPort() + " " + proxy.getProxyUserName() + " " + proxy.getProxyPass();
			case "webapp":
				Tomcat tomcat = new Tomcat();
				tomcat.setBaseDir(argument + "/../tomcat");
				// Port 0 lets the system pick a free port; the chosen port is returned once Tomcat
				// has started.
				tomcat.setPort(0);
				tomcat.setAddDefaultWebXmlToWebapp(false);
				tomcat.addWebapp("/demo", argument + "/demo");
				tomcat.start();
				return tomcat.getConnector().getLocalPort();
			default:
				return "unknown command";
		}
	}
}
