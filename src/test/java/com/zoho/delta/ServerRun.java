package com.zoho.delta;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A product server JVM under test: its output lines, awaited in order, and commands to its console. */
final class ServerRun implements AutoCloseable {

	private final Process process;
	private final Path log;
	/**
	 * The reader thread appends here. The same list is the monitor for wait and notify.
	 */
	private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
	/**
	 * await and call keep separate cursors. A command's result line is never taken by an await,
	 * and lines logged before a result can still be awaited.
	 */
	private int next;
	private int nextResult;

	/** The output is kept in the log file when the run is closed. */
	ServerRun(ProcessBuilder builder, Path log) throws IOException {
		this.log = log;
		process = builder.start();
		// Draining the output keeps the server from blocking on a full pipe.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					synchronized (lines) {
						lines.add(line);
						lines.notifyAll();
					}
				}
			} catch (IOException e) {
				// the process ended
			}
		});
		// A daemon thread, so it never keeps the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/** The first line after the last awaited one that holds the text; fails after 90 seconds. */
	String await(String text) throws InterruptedException {
		// The cursor moves past the match, so awaiting the same text twice finds the second
		// occurrence.
		int index = find(text, next);
		next = index + 1;
		return lines.get(index);
	}

	/**
	 * Sends a console command and returns its result's value. The awaited lines are kept apart, so
	 * what the command logged before its result can still be awaited.
	 */
	String call(String command) throws Exception {
		OutputStream in = process.getOutputStream();
		in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
		// Only the first word is used. "nearing 5" waits for a line holding "RESULT nearing ".
		String prefix = "RESULT " + command.split(" ")[0] + " ";
		int index = find(prefix, nextResult);
		nextResult = index + 1;
		// For example, "RESULT version 1.7.2" gives "1.7.2".
		return lines.get(index).substring(prefix.length());
	}

	private int find(String text, int from) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
		synchronized (lines) {
			while (true) {
				for (int i = from; i < lines.size(); i++) {
					if (lines.get(i).contains(text)) {
						return i;
					}
				}
				long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
				if (left <= 0) {
					fail("No line with \"" + text + "\" in the server's output:\n" + output());
				}
				// Wakes at least every 500 ms to check the deadline even when no line arrives.
				// fail throws, which ends the loop.
				lines.wait(Math.min(left, 500));
			}
		}
	}

	int count(String text) {
		synchronized (lines) {
			return (int) lines.stream().filter(line -> line.contains(text)).count();
		}
	}

	/**
	 * Sends "sync" and returns its result; a sync refused because the agent's own sync still holds
	 * the lock is sent again, for up to 20 seconds.
	 */
	String sync() throws Exception {
		for (int attempt = 0; ; attempt++) {
			// Only lines from this attempt on are checked for the busy message.
			int before = lines.size();
			String result = call("sync");
			boolean busy;
			synchronized (lines) {
				busy = lines.subList(before, lines.size()).stream().anyMatch(line -> line.contains("Sync already in process"));
			}
			// 40 retries at 500 ms make 20 seconds. The last result is then returned as it is.
			if (!busy || attempt == 40) {
				return result;
			}
			Thread.sleep(500);
		}
	}

	String output() {
		synchronized (lines) {
			return String.join("\n", lines);
		}
	}

	/** Waits for the JVM to end by itself and returns its exit code. */
	int exitCode() throws InterruptedException {
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			fail("The server JVM did not end:\n" + output());
		}
		return process.exitValue();
	}

	@Override
	public void close() throws IOException {
		// Kills the JVM even if it still runs. The lines read so far are written to the log.
		process.destroyForcibly();
		Files.writeString(log, output());
	}
}
