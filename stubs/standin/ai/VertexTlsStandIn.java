/*
 * Part of the AI provider stand-in (see AIProviderStandIn): Vertex AI over TLS. The Vertex client
 * always calls https://{location}-{api.base.url}/v1/projects/..., so this serves GoogleApi's Vertex
 * paths from a com.sun.net.httpserver.HttpsServer on 127.0.0.1 with a self-signed certificate made
 * by the JDK's keytool. The client reaches it by settings only: api.base.url holds host and port,
 * the host name maps to 127.0.0.1 in a -Djdk.net.hosts.file, and the certificate's trust store is
 * given as javax.net.ssl.trustStore.
 */
package standin.ai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class VertexTlsStandIn {

	public static final int DEFAULT_PORT = 18766;
	public static final String PASSWORD = "changeit";

	private final GoogleApi google = new GoogleApi();
	private HttpsServer server;

	/** java standin.ai.VertexTlsStandIn [port] [key dir] [host name]: makes fresh key stores and serves. */
	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args.length > 1 ? args[1] : "target/standin-tls");
		createKeyStores(dir, args.length > 2 ? args[2] : "us-central1-aiplatform.standin.test");
		VertexTlsStandIn standIn = new VertexTlsStandIn();
		standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, dir.resolve("keystore.p12"));
		System.out.println("Vertex AI stand-in listening on https://127.0.0.1:" + standIn.getPort()
				+ " (trust store " + dir.resolve("truststore.p12") + ")");
	}

	/**
	 * Makes dir/keystore.p12 (a key pair and a 30-day self-signed certificate for the host name and
	 * 127.0.0.1) and dir/truststore.p12 (that certificate alone), replacing any earlier ones.
	 */
	public static void createKeyStores(Path dir, String hostName) throws IOException, InterruptedException {
		Files.createDirectories(dir);
		for (String file : List.of("keystore.p12", "standin.cer", "truststore.p12")) {
			Files.deleteIfExists(dir.resolve(file));
		}
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		keytool(List.of(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=" + hostName, "-ext", "SAN=dns:" + hostName + ",ip:127.0.0.1",
				"-keystore", dir.resolve("keystore.p12").toString(), "-storetype", "PKCS12", "-storepass", PASSWORD));
		keytool(List.of(keytool, "-exportcert", "-alias", "standin", "-file", dir.resolve("standin.cer").toString(),
				"-keystore", dir.resolve("keystore.p12").toString(), "-storepass", PASSWORD));
		keytool(List.of(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", dir.resolve("standin.cer").toString(),
				"-keystore", dir.resolve("truststore.p12").toString(), "-storetype", "PKCS12", "-storepass", PASSWORD));
	}

	private static void keytool(List<String> command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
	}

	public void start(int port, Path keyStore) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			google.handle(new AIProviderStandIn.Request(exchange, exchange.getRequestURI().getPath()));
		} catch (RuntimeException e) {
			// Any failure here gives HTTP 500 with "error" as a plain string, unlike Vertex AI,
			// whose "error" is an object with code, message and status.
			AIProviderStandIn.send(exchange, 500, new JSONObject().put("error", String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}
}
