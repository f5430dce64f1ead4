/*
 * Stand-in for the AI providers' HTTP APIs (OpenAI, Azure OpenAI, Anthropic, Cohere, Google,
 * Zia, Zia CRM, DeepSeek, SiliconFlow, Perplexity, Ollama) and for the accounts and platform
 * servers that account linking calls. The real services can't be reached from here and no
 * package answers like them, so this is one small local HTTP server on 127.0.0.1. Every reply is
 * computed from the request it got: the last user message is echoed back, token counts come from
 * the words sent, embedding vectors are derived from the text, files and fine-tune jobs are kept
 * while it runs. A malformed request or a missing key gets the provider's error shape.
 *
 * Each provider is served under its own path prefix, e.g. http://127.0.0.1:18765/openai/v1/...
 */
package standin.ai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIProviderStandIn {

	public static final int DEFAULT_PORT = 18765;

	private final Map<String, ProviderApi> providers = new LinkedHashMap<>();
	private HttpServer server;

	public AIProviderStandIn() {
		OpenAIApi openai = new OpenAIApi();
		providers.put("openai", openai);
		providers.put("azure", openai);
		providers.put("deepseek", openai);
		providers.put("siliconflow", openai);
		providers.put("anthropic", new AnthropicApi());
		providers.put("ollama", new OllamaApi());
		providers.put("cohere", new CohereApi());
		providers.put("google", new GoogleApi());
		providers.put("perplexity", new OpenAIApi("sonar", "sonar-pro"));
		providers.put("zia", new ZiaApi());
		providers.put("ziacrm", new ZiaCrmApi());
		providers.put("accounts", new AccountsApi());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		AIProviderStandIn standIn = new AIProviderStandIn();
		standIn.start(port);
		System.out.println("AI provider stand-in listening on http://127.0.0.1:" + standIn.getPort());
	}

	public void start(int port) throws IOException {
		// This listens over plain HTTP on the loopback address only, while the providers' real
		// endpoints are served over HTTPS.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Sends the request to the provider named by the first path segment, with the rest of the
	 * path ("/v1/chat/completions").
	 */
	void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String[] parts = path.split("/", 3);
			ProviderApi provider = parts.length > 1 ? providers.get(parts[1]) : null;
			if (provider == null) {
				send(exchange, 404, new JSONObject().put("error", "no provider at " + path));
				return;
			}
			provider.handle(new Request(exchange, parts.length > 2 ? "/" + parts[2] : "/"));
		} catch (RuntimeException e) {
			send(exchange, 500, new JSONObject().put("error", String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	/** One provider's API under its path prefix. */
	interface ProviderApi {
		void handle(Request request) throws IOException;
	}

	/** A received request: its method, path below the provider prefix, query, headers and body. */
	static final class Request {
		final HttpExchange exchange;
		final String path;
		final String method;
		final byte[] body;

		Request(HttpExchange exchange, String path) throws IOException {
			this.exchange = exchange;
			this.path = path;
			this.method = exchange.getRequestMethod();
			this.body = exchange.getRequestBody().readAllBytes();
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		String query(String name) {
			String query = exchange.getRequestURI().getRawQuery();
			if (query == null) {
				return null;
			}
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].equals(name)) {
					return kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
				}
			}
			return null;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The body as a JSON object, or null when it is not one. */
		JSONObject json() {
			try {
				return new JSONObject(text());
			} catch (JSONException e) {
				return null;
			}
		}
	}

	static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Sends each event as one server-sent event ("data: ..." and a blank line). */
	static void sendEvents(HttpExchange exchange, String contentType, Iterable<String> events, boolean sse) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			for (String event : events) {
				out.write((sse ? "data: " + event + "\n\n" : event + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
	}

	/** The reply the stand-in gives to a prompt: the prompt echoed back. */
	static String answer(String prompt) {
		return "You said: " + prompt.trim();
	}

	/**
	 * Token counts here are word counts. The providers count with their own tokenizers, which
	 * usually give more tokens than words.
	 */
	static int countWords(String text) {
		String trimmed = text == null ? "" : text.trim();
		return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
	}

	/**
	 * A unit vector of 8 numbers, each the share of the text's words (split at white space,
	 * punctuation kept) that hash into its slot.
	 */
	static JSONArray embed(String text) {
		// The vector has 8 numbers built from word hashes. The providers' embedding models return
		// vectors of hundreds to thousands of numbers.
		double[] vector = new double[8];
		for (String word : text.toLowerCase().split("\\s+")) {
			if (!word.isEmpty()) {
				vector[Math.floorMod(word.hashCode(), vector.length)] += 1;
			}
		}
		double norm = 0;
		for (double v : vector) {
			norm += v * v;
		}
		JSONArray result = new JSONArray();
		for (double v : vector) {
			result.put(norm == 0 ? 0 : v / Math.sqrt(norm));
		}
		return result;
	}

	/** The text of a message's content, whether a string or a list of parts with "text". */
	static String contentText(Object content) {
		if (content instanceof JSONArray parts) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < parts.length(); i++) {
				JSONObject part = parts.optJSONObject(i);
				if (part != null && part.has("text")) {
					text.append(text.length() > 0 ? " " : "").append(part.getString("text"));
				}
			}
			return text.toString();
		}
		return content == null || JSONObject.NULL.equals(content) ? "" : String.valueOf(content);
	}

	/** The text of the last message with the given role in a list of messages. */
	static String lastMessage(JSONArray messages, String role, String contentKey) {
		String text = "";
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject message = messages.optJSONObject(i);
			if (message != null && role.equalsIgnoreCase(message.optString("role"))) {
				text = contentText(message.opt(contentKey));
			}
		}
		return text;
	}

	/** All the words sent in a list of messages, for the prompt token count. */
	static int promptWords(JSONArray messages, String contentKey) {
		int words = 0;
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject message = messages.optJSONObject(i);
			if (message != null) {
				words += countWords(contentText(message.opt(contentKey)));
			}
		}
		return words;
	}
}
