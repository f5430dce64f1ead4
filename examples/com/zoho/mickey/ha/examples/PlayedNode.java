package com.zoho.mickey.ha.examples;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A node that is played instead of run: its table rows, its server home folder and an HTTP server
 * on its own loopback address (127.0.0.x) that answers the poll URI. A node with a FOSNodeDetails
 * row raises its heartbeat COUNTER every second, as a running node does, until it goes down.
 */
public final class PlayedNode implements AutoCloseable {

	private static final Logger LOG = Logger.getLogger(PlayedNode.class.getName());

	private final LocalPostgres database;
	private final String ip;
	private final HttpServer http;
	private volatile int httpStatus = 200;
	private ScheduledExecutorService heartbeat;

	/**
	 * @param fosStatus its FOSNodeDetails STATUS (serving, alive), or null for no such row
	 * @param dc its HADRNodes data centre (DC1, DC2), or null for no such row
	 * @param home its server home, its INSTALLATION_DIR node property, or null
	 */
	public PlayedNode(LocalPostgres database, String ip, String fosStatus, String dc, Path home) throws IOException, SQLException {
		this.database = database;
		this.ip = ip;
		// Port 0 lets the system pick a free port on the node's own address. port() reads it back,
		// and that port is what HTTP_PORT records. Backlog 0 takes the system default.
		http = HttpServer.create(new InetSocketAddress(ip, 0), 0);
		http.createContext("/", exchange -> {
			// The status is read on every request, so httpStatus() changes the answer from the
			// next poll on. Length -1 sends no body.
			exchange.sendResponseHeaders(httpStatus, -1);
			exchange.close();
		});
		http.start();
		if (fosStatus != null) {
			database.execute("INSERT INTO FOSNodeDetails (IP, STATUS, COUNTER, BUILD_NUMBER, LASTSERVINGTIME) VALUES (?, ?, 0, ?, ?)", ip, fosStatus,
					new ExampleVersionHandler().getCurrentBuildNumber(), "serving".equals(fosStatus) ? System.currentTimeMillis() : null);
			heartbeat = Executors.newSingleThreadScheduledExecutor(task -> {
				Thread thread = new Thread(task, "heartbeat-" + ip);
				// A daemon thread, so a node that is never closed does not keep the JVM running.
				thread.setDaemon(true);
				return thread;
			});
			// COUNTER starts at 0; the first beat comes after one second, then one each second.
			heartbeat.scheduleAtFixedRate(this::beat, 1, 1, TimeUnit.SECONDS);
		}
		if (dc != null) {
			long nodeId = Long.parseLong(database.value("INSERT INTO HADRNodes (IP, DC) VALUES (?, ?) RETURNING NODE_ID", ip, dc));
			String insert = "INSERT INTO HADRNodeProperties (NODE_ID, KEY, VALUE) VALUES (?, ?, ?)";
			database.execute(insert, nodeId, "USE_CREDENTIALS", "false");
			database.execute(insert, nodeId, "HTTP_PORT", String.valueOf(port()));
			database.execute(insert, nodeId, "HTTP_PROTOCOL", "http");
			if (home != null) {
				database.execute(insert, nodeId, "INSTALLATION_DIR", home.toAbsolutePath().toString());
			}
		}
	}

	public String ip() {
		return ip;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/**
	 * The status its HTTP server answers from now on.
	 */
	public void httpStatus(int status) {
		httpStatus = status;
	}

	public void stopHeartbeat() {
		if (heartbeat != null) {
			heartbeat.shutdownNow();
		}
	}

	private void beat() {
		try {
			database.execute("UPDATE FOSNodeDetails SET COUNTER = COUNTER + 1 WHERE IP = ?", ip);
		} catch (SQLException e) {
			// A failed update is only logged and never rethrown, because an exception escaping a
			// fixed-rate task cancels all its later runs.
			LOG.log(Level.WARNING, "Heartbeat of " + ip + " failed", e);
		}
	}

	/**
	 * The node goes down: no more heartbeat, and its HTTP port refuses connections.
	 */
	@Override
	public void close() {
		stopHeartbeat();
		// Stops at once without waiting for open exchanges; later connections are refused.
		http.stop(0);
	}
}
