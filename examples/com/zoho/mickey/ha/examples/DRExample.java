package com.zoho.mickey.ha.examples;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.dr.DRStatus;
import com.zoho.mickey.ha.dr.DisasterRecovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Brings up a DR node of the HA and DR code (com.zoho.mickey.ha) against the stand-ins, doing the
 * host server's part: a throwaway PostgreSQL on 127.0.0.1 with the HA tables, a server home laid
 * out from examples/ha/conf, and the module lifecycle the framework calls. The other data centre
 * (DC1) is played by table rows, a second server home folder and HTTP servers: its serving node
 * 127.0.0.2 and its second node 127.0.0.3. The DR node (127.0.0.1) registers, pulls DC1's files
 * over rsync and ssh, and takes over when DC1 goes down.
 *
 * Argument: the work directory (default target/ha-example).
 */
public class DRExample {

	public static final Path SAMPLE_CONF = Paths.get("examples", "ha", "conf");

	public static void main(String[] args) throws Exception {
		Path work = Paths.get(args.length > 0 ? args[0] : "target/ha-example").toAbsolutePath();
		Path home = work.resolve("dr-node");
		Path dc1Home = work.resolve("dc1-node");
		// The whole work directory is removed, so that the DR node's home starts empty.
		FileUtils.deleteFile(work.toFile());
		// Set before any of the HA code runs.
		System.setProperty("server.home", home.toString());
		try (LocalPostgres database = LocalPostgres.start()) {
			layOut(home, database);
			// Files of several folders and kinds, so that the printed list shows which of DC1's
			// files came across.
			for (String file : new String[] { "conf/app/settings.properties", "conf/app/backup/old.properties", "lib/app.lib", "lib/build.tmp",
					"data/records.txt", "data/app.lock", "bin/run.sh", "licenses/a.txt", "licenses/b.txt", "licenses/c.txt" }) {
				write(dc1Home.resolve(file), "DC1's " + file);
			}
			// The second node has no home folder; only the serving node has files to pull.
			try (PlayedNode serving = new PlayedNode(database, "127.0.0.2", "serving", "DC1", dc1Home);
					PlayedNode second = new PlayedNode(database, "127.0.0.3", "alive", "DC1", null)) {
				DisasterRecovery disasterRecovery = new DisasterRecovery();
				disasterRecovery.initialize();
				disasterRecovery.preStartProcess();
				// On a DR node the module start blocks until the other data centre is down.
				FutureTask<Void> start = new FutureTask<>(() -> {
					disasterRecovery.postStartProcess();
					return null;
				});
				new Thread(start, "module-startup").start();
				// bin/run.sh is taken as the sign that replication has reached the home.
				waitFor(home.resolve("bin/run.sh"));
				System.out.println("Replicated from DC1's serving node: " + files(home, "conf/app", "lib", "data", "bin", "licenses"));

				// Written after the first pull, so that the data/ listing on takeover shows what
				// the last replication brought.
				write(dc1Home.resolve("data/last-orders.txt"), "written just before DC1 went down");
				System.out.println("DC1 goes down: no more heartbeat, HTTP refused");
				// Closing both played nodes stops their heartbeat and HTTP, which lets
				// postStartProcess return.
				serving.close();
				second.close();
				// Waits at most 5 minutes, then throws TimeoutException.
				start.get(5, TimeUnit.MINUTES);
				System.out.println("Pending replication on takeover: " + files(home, "data"));
				System.out.println("FOSNodeDetails: " + database.values("SELECT IP || ' ' || STATUS FROM FOSNodeDetails"));
				System.out.println("HADRNodeDetails: " + database.values("SELECT n.IP || ' ' || d.STATUS FROM HADRNodeDetails d JOIN HADRNodes n USING (NODE_ID)"));

				// The server is up now; the framework announces it, and the node stores its HTTP port.
				System.setProperty("connect.protocol", "http");
				System.setProperty("port.check", "8080");
				Messenger.publish("startupNotification", "started");
				disasterRecovery.stopProcess();
			}
		}
		// The replication and heartbeat threads of the code are not daemons.
		System.exit(0);
	}

	/**
	 * Gets every DRStatus published on DisasterRecoveryTopic (named as dr.message.listener).
	 */
	public static class StatusPrinter implements MessageListener {
		@Override
		public void onMessage(Object message) {
			DRStatus status = (DRStatus) message;
			System.out.println("DRStatus " + status.getDrStatusCode() + " " + status.getServerIP() + ": " + status.getMessage());
		}
	}

	/**
	 * Lays out a server home: the sample conf, conf/database_params.conf pointing the persistence
	 * stand-in at the database, bin/ (the working directory of the code's commands), and the HA
	 * tables.
	 */
	public static void layOut(Path home, LocalPostgres database) throws IOException, SQLException {
		try (Stream<Path> files = Files.walk(SAMPLE_CONF)) {
			// Files.walk gives a directory before its contents, so the folders exist before their
			// files are copied.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = home.resolve("conf").resolve(SAMPLE_CONF.relativize(file).toString());
				Files.createDirectories(Files.isDirectory(file) ? target : target.getParent());
				if (!Files.isDirectory(file)) {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Files.createDirectories(home.resolve("bin"));
		// The empty password works because LocalPostgres sets up trust authentication.
		Files.write(home.resolve("conf/database_params.conf"), List.of("url=" + database.jdbcUrl(), "username=postgres", "password="));
		// Needs the server running; start() returns only once pg_ctl -w has seen it accept
		// connections.
		database.createSchema();
	}

	public static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	/**
	 * The files under the given folders of a server home.
	 */
	public static List<String> files(Path home, String... folders) throws IOException {
		// Folders that do not exist are skipped; flatMap closes each inner walk stream once its
		// contents are consumed.
		try (Stream<Path> paths = Stream.of(folders).map(home::resolve).filter(Files::isDirectory).flatMap(DRExample::walk)) {
			// Sorted paths relative to home, for example "data/records.txt".
			return paths.filter(Files::isRegularFile).map(path -> home.relativize(path).toString()).sorted().collect(Collectors.toList());
		}
	}

	private static Stream<Path> walk(Path folder) {
		try {
			return Files.walk(folder);
		} catch (IOException e) {
			// Wrapped because the function passed to flatMap cannot throw a checked exception.
			throw new IllegalStateException(e);
		}
	}

	private static void waitFor(Path file) throws InterruptedException {
		// At most 600 polls of 100 ms, about 60 seconds; it returns whether or not the file
		// appeared.
		for (int i = 0; i < 600 && !Files.exists(file); i++) {
			Thread.sleep(100);
		}
	}
}
