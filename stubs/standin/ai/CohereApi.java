/*
 * Part of the AI provider stand-in (see AIProviderStandIn): the Cohere API, /generate, /summarize,
 * /tokenize and /embed (v1 shapes, usage under "meta") and /v2/chat (usage under "usage"), keyed by
 * a bearer token. Errors are {"message": ...} with the HTTP status.
 */
package standin.ai;

import static standin.ai.AIProviderStandIn.answer;
import static standin.ai.AIProviderStandIn.countWords;
import static standin.ai.AIProviderStandIn.lastMessage;
import static standin.ai.AIProviderStandIn.promptWords;
import static standin.ai.AIProviderStandIn.send;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Any non-empty bearer token is accepted, whereas the real Cohere API rejects unknown keys.
 */
class CohereApi implements AIProviderStandIn.ProviderApi {

	private final AtomicInteger ids = new AtomicInteger();

	@Override
	public void handle(AIProviderStandIn.Request request) throws IOException {
		String auth = request.header("Authorization");
		String key = auth == null ? "" : auth.replaceFirst("^Bearer", "").trim();
		if (key.isEmpty()) {
			error(request, 401, "no api key supplied");
			return;
		}
		JSONObject body = request.json();
		if (body == null) {
			error(request, 400, "invalid request: body must be a JSON object");
			return;
		}
		String id = "cohere-" + ids.incrementAndGet();
		String path = request.path;
		if (path.endsWith("/v2/chat")) {
			JSONArray messages = body.optJSONArray("messages");
			if (body.optString("model").isEmpty() || messages == null || messages.isEmpty()) {
				error(request, 400, "invalid request: model and a non-empty messages list are required");
				return;
			}
			String reply = answer(lastMessage(messages, "user", "content"));
			JSONObject units = new JSONObject().put("input_tokens", promptWords(messages, "content")).put("output_tokens", countWords(reply));
			send(request.exchange, 200, new JSONObject().put("id", id).put("finish_reason", "COMPLETE")
					.put("message", new JSONObject().put("role", "assistant")
							.put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", reply))))
					.put("usage", new JSONObject().put("billed_units", units).put("tokens", units)));
		} else if (path.endsWith("/generate") || path.endsWith("/summarize")) {
			boolean generate = path.endsWith("/generate");
			String text = body.optString(generate ? "prompt" : "text");
			if (text.isBlank()) {
				error(request, 400, "invalid request: " + (generate ? "prompt" : "text") + " must be a non-empty string");
				return;
			}
			String reply = answer(text);
			JSONObject result = new JSONObject().put("id", id);
			int count = generate ? Math.max(1, body.optInt("num_generations", 1)) : 1;
			if (generate) {
				JSONArray generations = new JSONArray();
				for (int i = 0; i < count; i++) {
					generations.put(new JSONObject().put("id", id + "-" + i).put("text", reply).put("finish_reason", "COMPLETE"));
				}
				result.put("generations", generations).put("prompt", text);
			} else {
				result.put("summary", reply);
			}
			send(request.exchange, 200, result.put("meta", meta(countWords(text), count * countWords(reply))));
		} else if (path.endsWith("/tokenize")) {
			String text = body.optString("text");
			if (text.isEmpty()) {
				error(request, 400, "invalid request: text must be a non-empty string");
				return;
			}
			JSONArray tokens = new JSONArray();
			JSONArray strings = new JSONArray();
			for (String word : text.trim().split("\\s+")) {
				// Each whitespace-separated word gets one id, its hash folded into 0 to 49999, so
				// the same word always gets the same id. Real Cohere token ids come from the
				// model's tokenizer vocabulary and can split one word into several tokens.
				tokens.put(Math.floorMod(word.hashCode(), 50000));
				strings.put(word);
			}
			send(request.exchange, 200, new JSONObject().put("tokens", tokens).put("token_strings", strings).put("meta", meta(0, 0)));
		} else if (path.endsWith("/embed")) {
			JSONArray texts = body.optJSONArray("texts");
			if (body.optString("model").isEmpty() || texts == null || texts.isEmpty()) {
				error(request, 400, "invalid request: model and a non-empty texts list are required");
				return;
			}
			JSONArray vectors = new JSONArray();
			int words = 0;
			for (int i = 0; i < texts.length(); i++) {
				// Each vector has only 8 numbers from AIProviderStandIn.embed, whereas Cohere's
				// embedding models return vectors with hundreds of dimensions or more.
				vectors.put(AIProviderStandIn.embed(texts.optString(i)));
				words += countWords(texts.optString(i));
			}
			send(request.exchange, 200, new JSONObject().put("id", id).put("texts", texts).put("response_type", "embeddings_by_type")
					.put("embeddings", new JSONObject().put("float", vectors)).put("meta", meta(words, 0)));
		} else {
			error(request, 404, "route not found: " + path);
		}
	}

	private static JSONObject meta(int input, int output) {
		return new JSONObject().put("api_version", new JSONObject().put("version", "1"))
				.put("billed_units", new JSONObject().put("input_tokens", input).put("output_tokens", output));
	}

	private static void error(AIProviderStandIn.Request request, int status, String message) throws IOException {
		send(request.exchange, status, new JSONObject().put("message", message));
	}
}
