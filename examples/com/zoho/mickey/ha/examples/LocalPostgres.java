package com.zoho.mickey.ha.examples;

import com.zoho.framework.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * A throwaway PostgreSQL server on 127.0.0.1 for the HA example and tests: initdb into a new
 * temporary directory, started with pg_ctl on a free port, removed again by close(). The server
 * binaries come from Debian's postgresql package (/usr/lib/postgresql/VERSION/bin) or the PATH.
 * Run as root, the server runs as the postgres user, since initdb refuses root.
 */
public final class LocalPostgres implements AutoCloseable {

	private final Path dir;
	private final Path dataDir;
	private final int port;

	private LocalPostgres(Path dir, int port) {
		this.dir = dir;
		this.dataDir = dir.resolve("data");
		this.port = port;
	}

	public static LocalPostgres start() throws IOException, InterruptedException {
		Path dir = Files.createTempDirectory("ha-pg");
		if (isRoot()) {
			// The temporary directory must belong to postgres, because initdb and the server run
			// as that user when this process is root.
			Files.setOwner(dir, dir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
		}
		int port;
		// Binding port 0 has the system pick a free port; the socket is closed so that PostgreSQL
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		LocalPostgres postgres = new LocalPostgres(dir, port);
		// Trust authentication lets connect() use an empty password; the superuser is named
		// postgres to match. --no-sync skips initdb's flush to disk.
		postgres.run("initdb", "-D", postgres.dataDir.toString(), "-U", "postgres", "--auth=trust", "-E", "UTF8", "--no-sync");
		// -w waits until the server accepts connections. The Unix socket goes in the temporary
		// directory, so no system socket directory is needed.
		postgres.run("pg_ctl", "-D", postgres.dataDir.toString(), "-w", "-l", dir.resolve("server.log").toString(), "-o",
				"-c listen_addresses=127.0.0.1 -c port=" + port + " -c unix_socket_directories=" + dir + " -c fsync=off", "start");
		return postgres;
	}

	public int port() {
		return port;
	}

	public String jdbcUrl() {
		return "jdbc:postgresql://127.0.0.1:" + port + "/postgres";
	}

	public Connection connect() throws SQLException {
		// Each call opens a new connection, which the caller closes.
		return DriverManager.getConnection(jdbcUrl(), "postgres", "");
	}

	/**
	 * Creates the tables of the HA and DR code (mickey-ha-schema.sql).
	 */
	public void createSchema() throws IOException, SQLException {
		try (InputStream in = LocalPostgres.class.getResourceAsStream("/mickey-ha-schema.sql");
				Connection connection = connect(); Statement statement = connection.createStatement()) {
			statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Runs one statement with the values bound in order; returns the rows changed.
	 */
	public int execute(String sql, Object... values) throws SQLException {
		// JDBC connections start in auto-commit, so the change is committed when this returns.
		try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values)) {
			return statement.executeUpdate();
		}
	}

	/**
	 * The first column of each row of the query, as text.
	 */
	public List<String> values(String sql, Object... values) throws SQLException {
		List<String> result = new ArrayList<>();
		try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values);
				ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				result.add(resultSet.getString(1));
			}
		}
		return result;
	}

	/**
	 * The first column of the query's first row as text, or null.
	 */
	public String value(String sql, Object... values) throws SQLException {
		List<String> result = values(sql, values);
		return result.isEmpty() ? null : result.get(0);
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			// JDBC parameter indexes start at 1.
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}

	/**
	 * Runs one of the server's programs (initdb, pg_ctl, pg_basebackup, ...), as the postgres user
	 * when this process is root; fails when it exits with an error.
	 */
	public void run(String program, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		if (isRoot()) {
			// runuser needs root; it runs the program as postgres.
			command.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
		}
		command.add(binary(program));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is read before waitFor, with stderr merged, so the program cannot block on a full
		// pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException(command + " failed:\n" + output);
		}
	}

	/**
	 * A new directory of this server's temporary directory, which the server's user can write.
	 */
	public Path directory(String name) {
		// Only resolves the name; nothing is created on disk here.
		return dir.resolve(name);
	}

	@Override
	public void close() throws IOException, InterruptedException {
		try {
			// Immediate mode stops without a clean shutdown; finally removes the directory even
			// when the stop fails.
			run("pg_ctl", "-D", dataDir.toString(), "-w", "-m", "immediate", "stop");
		} finally {
			FileUtils.deleteFile(dir.toFile());
		}
	}

	private static boolean isRoot() {
		// Root is recognised by the user.name property alone.
		return "root".equals(System.getProperty("user.name"));
	}

	private static String binary(String program) throws IOException {
		Path debian = Paths.get("/usr/lib/postgresql");
		if (Files.isDirectory(debian)) {
			try (Stream<Path> versions = Files.list(debian)) {
				// The version folder with the highest number wins once non-digits become 0, so 16
				// beats 15.
				Path found = versions.map(version -> version.resolve("bin").resolve(program)).filter(Files::isExecutable)
						.max(Comparator.comparingInt(path -> Integer.parseInt(path.getParent().getParent().getFileName().toString().replaceAll("\\D", "0")))).orElse(null);
				if (found != null) {
					return found.toString();
				}
			}
		}
		// PATH is split on ':', the Unix separator.
		for (String path : System.getenv().getOrDefault("PATH", "").split(":")) {
			if (Files.isExecutable(Paths.get(path, program))) {
				return Paths.get(path, program).toString();
			}
		}
		// Reached only when neither the Debian folders nor PATH have the program.
		throw new IOException("PostgreSQL's " + program + " is not installed (Debian: apt-get install postgresql)");
	}
}
