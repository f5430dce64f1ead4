/*
 * Follows DRReplication on a DR node that pulls files from a played serving DC1 node whose server
 * home is the dc1 folder. The set-up sets repl.mirrorlist to three entries, the last naming docs,
 * which dc1 lacks. It also registers Recorder as the error handler, seeds dc1 with files and this
 * home with two files only it has, and registers this node in DC2 with an alive HADRNodeDetails
 * row. All tests share one replication instance and run in @Order sequence: the scheduled pull,
 * then stopReplication and a takeover pull, then a takeover with a last serving node that has no
 * properties.
 */
package com.zoho.mickey.ha.dr.replication;

import static com.zoho.mickey.ha.TestHome.database;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.mickey.ha.HAErrorHandler;
import com.zoho.mickey.ha.HAException;
import com.zoho.mickey.ha.TestHome;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.examples.DRExample;
import com.zoho.mickey.ha.examples.PlayedNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A DR node (127.0.0.1) pulls the repl lists of examples/ha/conf/repl.conf, and a mirror
 * entry the serving node lacks, from the serving node 127.0.0.2 of the other data centre.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DRReplicationTest {

	/**
	 * The error handler named by ha.errorhandler.
	 */
	public static class Recorder implements HAErrorHandler {
		/**
		 * Errors reported from the replication threads; tests wait on this list and read it.
		 */
		static final List<String> ERRORS = new CopyOnWriteArrayList<>();

		@Override
		public void handleError(HAException exp) {
			ERRORS.add(exp.getErrorCode().name());
		}

		@Override
		public void handleReplicationError(int errorCode, String replicationType, String message, boolean isPeerError) {
			// Joins code, replication type and peer flag into one string, for example 23, docs and
			// false give "23 docs false".
			ERRORS.add(errorCode + " " + replicationType + " " + isPeerError);
		}
	}

	static Path home;
	static Path dc1Home;
	static PlayedNode serving;
	/**
	 * One instance shared by all three tests, so its executor and state carry over between them.
	 */
	static DRReplication replication = new DRReplication();

	@BeforeAll
	static void start() throws Exception {
		home = TestHome.create("DRReplicationTest");
		dc1Home = TestHome.folder("dc1");
		// docs is never written into dc1, and that is what produces the recorded error.
		TestHome.conf("repl.conf", "repl.mirrorlist", "1:conf/app,2:lib,3:docs");
		TestHome.conf("ha-dr.conf", "ha.errorhandler", Recorder.class.getName());
		for (String file : new String[] { "conf/app/a.properties", "conf/app/backup/old.properties", "lib/app.lib", "lib/build.tmp", "data/records.txt",
				"data/app.lock", "bin/run.sh", "licenses/a.txt", "licenses/b.txt", "licenses/c.txt" }) {
			DRExample.write(dc1Home.resolve(file), file);
		}
		// Files only in this home: after the pull lib/stale.lib is expected gone and
		// data/local.txt kept.
		DRExample.write(home.resolve("lib/stale.lib"), "only here");
		DRExample.write(home.resolve("data/local.txt"), "only here");
		// The played serving node serves dc1Home as its server home.
		serving = new PlayedNode(database, "127.0.0.2", "serving", "DC1", dc1Home);
		String nodeId = database.value("INSERT INTO HADRNodes (IP, DC) VALUES ('127.0.0.1', 'DC2') RETURNING NODE_ID");
		// An alive details row whose REPLICATION_STATE the tests read back.
		database.execute("INSERT INTO HADRNodeDetails (NODE_ID, STATUS) VALUES (?, 'alive')", Long.parseLong(nodeId));
	}

	@AfterAll
	static void stop() throws Exception {
		serving.close();
		TestHome.close();
	}

	@Test
	@Order(1)
	void pullsTheListsFromTheServingNodeOnSchedule() throws Exception {
		// initialize starts the scheduled pull; the first recorded error shows that a pass has
		// run.
		replication.initialize();
		TestHome.waitUntil(() -> Recorder.ERRORS.size() > 0, 30);
		// Not expected in the listing: conf/app/backup/old.properties, lib/build.tmp,
		// data/app.lock and licenses/c.txt. lib/stale.lib is removed, while data/local.txt stays.
		assertEquals(List.of("bin/run.sh", "conf/app/a.properties", "data/local.txt", "data/records.txt", "lib/app.lib", "licenses/a.txt", "licenses/b.txt"),
				DRExample.files(home, "bin", "conf/app", "data", "lib", "licenses"));
		// The only error is the missing docs entry, with the peer flag false.
		assertEquals(List.of("23 docs false"), Recorder.ERRORS);
		assertEquals("progress", database.value("SELECT REPLICATION_STATE FROM HADRNodeDetails"));
		// The queue head is the next scheduled pull; a delay above 50 s and at most 60 s shows a
		// one-minute period.
		long nextRun = ((Delayed) replication.executor.getQueue().peek()).getDelay(TimeUnit.SECONDS);
		assertTrue(nextRun > 50 && nextRun <= 60, "next pull in a minute: " + nextRun);
	}

	@Test
	@Order(2)
	void completesThePendingReplicationOnTakeover() throws Exception {
		// Stopping moves REPLICATION_STATE from progress to ready.
		replication.stopReplication();
		assertEquals("ready", database.value("SELECT REPLICATION_STATE FROM HADRNodeDetails"));
		// Written after the stop, so only the takeover pull can bring it over.
		DRExample.write(dc1Home.resolve("data/late.txt"), "written before DC1 went down");
		replication.completePendingReplication();
		assertTrue(Files.exists(home.resolve("data/late.txt")));
		// The takeover pull records the docs error again, this time with the peer flag true.
		assertEquals("23 docs true", Recorder.ERRORS.get(1));
	}

	@Test
	@Order(3)
	void aLastServingNodeWithoutPropertiesFailsTheTakeoverOnlyIfTold() throws Exception {
		// A down node whose LASTSERVINGTIME is a second ahead of now, and which has no
		// HADRNodeProperties, becomes the last serving node; the first takeover pull still passes.
		database.execute("INSERT INTO FOSNodeDetails (IP, STATUS, LASTSERVINGTIME) VALUES ('127.0.0.9', 'down', ?)", System.currentTimeMillis() + 1000);
		replication.completePendingReplication();
		// Once dr.repl.ignore.failure.on.takeover is false and the config is re-read, the same
		// pull throws.
		TestHome.conf("ha-dr.conf", "dr.repl.ignore.failure.on.takeover", "false");
		DRUtil.getConfig().initialize();
		assertThrows(RuntimeException.class, replication::completePendingReplication);
	}
}
