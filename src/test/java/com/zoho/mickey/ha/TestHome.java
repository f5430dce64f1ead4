package com.zoho.mickey.ha;

import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.examples.DRExample;
import com.zoho.mickey.ha.examples.LocalPostgres;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The server home of a test class, target/ha-tests/NAME/node, laid out as the example does over a
 * throwaway PostgreSQL; the test JVM is that node (surefire gives each test class its own JVM, as
 * the HA code keeps its server home and settings in statics). Other nodes' folders go beside it.
 */
public final class TestHome {

	public static LocalPostgres database;
	public static Path home;

	public static Path create(String name) throws Exception {
		Path dir = Paths.get("target", "ha-tests", name).toAbsolutePath();
		// Clears the previous run's folder so each class starts from an empty home.
		FileUtils.deleteFile(dir.toFile());
		database = LocalPostgres.start();
		home = dir.resolve("node");
		DRExample.layOut(home, database);
		// The HA code reads the server home from this property, which stays set for the rest of
		// this JVM.
		System.setProperty("server.home", home.toString());
		return home;
	}

	/**
	 * A folder beside the node's server home, such as another node's server home.
	 */
	public static Path folder(String name) throws Exception {
		// Returns the path even when the folder already exists.
		return Files.createDirectories(home.resolveSibling(name));
	}

	/**
	 * The server home folder of this node's HA peer, which its repl.conf names, reached as this
	 * user.
	 */
	public static Path peerHome() throws Exception {
		Path peer = folder("peer");
		conf("repl.conf", "repl.remoteinstallationDir", peer.toString());
		conf("repl.conf", "repl.username", System.getProperty("user.name"));
		return peer;
	}

	/**
	 * Sets key=value in a conf file of the server home (conf/FILE); a null value removes the key.
	 */
	public static void conf(String file, String key, String value) throws Exception {
		Path conf = home.resolve("conf").resolve(file);
		List<String> lines = new ArrayList<>(Files.readAllLines(conf));
		// Drops every existing line for the key, so a repeated call leaves one line. Matching on
		// "key=" leaves a longer key that merely starts the same way.
		lines.removeIf(line -> line.startsWith(key + "="));
		if (value != null) {
			lines.add(key + "=" + value);
		}
		Files.write(conf, lines);
	}

	public static void waitUntil(Callable<Boolean> condition, int seconds) throws Exception {
		// Polls every 100 ms, up to seconds × 10 times, so 20 seconds is 200 polls. It returns
		// without error on timeout, so callers assert the outcome themselves.
		for (int i = 0; i < seconds * 10 && !condition.call(); i++) {
			Thread.sleep(100);
		}
	}

	public static void close() throws Exception {
		// Null when create never ran or failed before starting the database.
		if (database != null) {
			database.close();
		}
	}
}
