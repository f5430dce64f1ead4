/*
 * Stand-in for the patch update server that the delta agent syncs from (https://<update host>/...),
 * which can't be reached from here. It serves, over HTTPS on 127.0.0.1, the files of one folder that
 * the example or a test fills: product.manifest, the certificate manifests, the patch lists, the
 * certificates and the signed .ppm patches. GET and HEAD only; a missing file is 404.
 *
 * The agent's URL names a host without a port (443), so the stand-in is reached the way a product
 * behind a proxy reaches the real server: through the HTTP proxy set in <server home>/conf/um_proxy.props.
 * The stand-in's proxy port answers CONNECT by tunnelling to its own HTTPS port, whatever host is
 * asked for. The TLS certificate is the one in the key store it is given, so the agent trusts it only
 * through its trust store setting.
 *
 * Usage: UpdateServerStandIn <folder> <TLS key store (PKCS12)> <store password> [https port] [proxy port]
 */
package standin.delta;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServerStandIn implements AutoCloseable {

	private final Path folder;
	private final SSLContext sslContext;
	private HttpsServer server;
	private ServerSocket proxy;

	public UpdateServerStandIn(Path folder, Path keyStore, char[] password) throws Exception {
		this.folder = folder.toAbsolutePath().normalize();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keys.getKeyManagers(), null, null);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: UpdateServerStandIn <folder> <key store> <password> [https port] [proxy port]");
			System.exit(2);
		}
		UpdateServerStandIn standIn = new UpdateServerStandIn(Paths.get(args[0]), Paths.get(args[1]), args[2].toCharArray());
		standIn.start(args.length > 3 ? Integer.parseInt(args[3]) : 0, args.length > 4 ? Integer.parseInt(args[4]) : 0);
		System.out.println("Update server stand-in: https://127.0.0.1:" + standIn.getHttpsPort() + ", proxy 127.0.0.1:" + standIn.getProxyPort());
	}

	/** Port 0 takes a free port. */
	public void start(int httpsPort, int proxyPort) throws IOException {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", this::serve);
		server.start();
		proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptTunnels, "update-server-proxy");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getHttpsPort() {
		return server.getAddress().getPort();
	}

	public int getProxyPort() {
		return proxy.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.stop(0);
		proxy.close();
	}

	private void serve(HttpExchange exchange) throws IOException {
		try (exchange) {
			String method = exchange.getRequestMethod();
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			int status = !"GET".equals(method) && !"HEAD".equals(method) ? 405
					: file.startsWith(folder) && Files.isRegularFile(file) ? 200 : 404;
			System.out.println("[update server] " + method + " " + exchange.getRequestURI().getPath() + " " + status);
			if (status != 200) {
				exchange.sendResponseHeaders(status, -1);
			} else if ("HEAD".equals(method)) {
				exchange.sendResponseHeaders(200, -1);
			} else {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
		}
	}

	private void acceptTunnels() {
		while (!proxy.isClosed()) {
			try {
				Socket client = proxy.accept();
				new Thread(() -> tunnel(client), "update-server-tunnel").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Reads the proxy request head; a CONNECT is tunnelled to the HTTPS port, anything else refused. */
	private void tunnel(Socket client) {
		try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), getHttpsPort())) {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.write(b);
			}
			OutputStream out = client.getOutputStream();
			if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			Thread back = new Thread(() -> pipe(target, client), "update-server-tunnel-back");
			back.start();
			pipe(client, target);
			back.join();
		} catch (IOException | InterruptedException e) {
			// the agent closed the connection
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// one side closed
		}
	}
}
