/*
 * Part of the AI provider stand-in (see AIProviderStandIn): the Anthropic API, /v1/messages
 * (plain and streamed) and the legacy /v1/complete, keyed by the "x-api-key" header.
 */
package standin.ai;

import static standin.ai.AIProviderStandIn.answer;
import static standin.ai.AIProviderStandIn.countWords;
import static standin.ai.AIProviderStandIn.lastMessage;
import static standin.ai.AIProviderStandIn.promptWords;
import static standin.ai.AIProviderStandIn.send;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Any non-empty x-api-key is accepted, whereas the real Anthropic API rejects unknown keys with
 * 401. The anthropic-version header, which the real API requires, is never checked.
 */
class AnthropicApi implements AIProviderStandIn.ProviderApi {

	private final AtomicInteger ids = new AtomicInteger();

	@Override
	public void handle(AIProviderStandIn.Request request) throws IOException {
		String key = request.header("x-api-key");
		if (key == null || key.isEmpty()) {
			error(request, 401, "authentication_error", "x-api-key header is required");
			return;
		}
		JSONObject body = request.json();
		if (body == null) {
			error(request, 400, "invalid_request_error", "The request body is not valid JSON.");
			return;
		}
		String model = body.optString("model");
		if (model.isEmpty()) {
			error(request, 400, "invalid_request_error", "model: Field required");
			return;
		}
		if (request.path.endsWith("/messages")) {
			messages(request, body, model);
		} else if (request.path.endsWith("/complete")) {
			String prompt = body.optString("prompt");
			int human = prompt.lastIndexOf("Human:");
			int assistant = prompt.lastIndexOf("Assistant:");
			String question = human < 0 ? prompt : prompt.substring(human + 6, assistant > human ? assistant : prompt.length());
			send(request.exchange, 200, new JSONObject().put("type", "completion").put("id", "compl_" + ids.incrementAndGet())
					.put("completion", " " + answer(question)).put("stop_reason", "stop_sequence").put("model", model));
		} else {
			error(request, 404, "not_found_error", "Not found: " + request.path);
		}
	}

	private static void error(AIProviderStandIn.Request request, int status, String type, String message) throws IOException {
		send(request.exchange, status, new JSONObject().put("type", "error")
				.put("error", new JSONObject().put("type", type).put("message", message)));
	}

	private void messages(AIProviderStandIn.Request request, JSONObject body, String model) throws IOException {
		JSONArray messages = body.optJSONArray("messages");
		if (messages == null || messages.isEmpty()) {
			error(request, 400, "invalid_request_error", "messages: at least one message is required");
			return;
		}
		if (!body.has("max_tokens")) {
			error(request, 400, "invalid_request_error", "max_tokens: Field required");
			return;
		}
		// The reply echoes the last user message rather than generating model output. Token counts
		// are whitespace word counts of the messages and system prompt, not counts from
		// Anthropic's tokenizer.
		String reply = answer(lastMessage(messages, "user", "content"));
		String id = "msg_" + ids.incrementAndGet();
		JSONObject usage = new JSONObject().put("input_tokens", promptWords(messages, "content") + AIProviderStandIn.countWords(body.optString("system")))
				.put("output_tokens", countWords(reply));
		if (body.optBoolean("stream")) {
			List<String> events = new ArrayList<>();
			events.add(event("message_start", new JSONObject().put("type", "message_start").put("message", new JSONObject().put("id", id)
					.put("type", "message").put("role", "assistant").put("model", model).put("content", new JSONArray())
					.put("usage", new JSONObject().put("input_tokens", usage.getInt("input_tokens")).put("output_tokens", 0)))));
			events.add(event("content_block_start", new JSONObject().put("type", "content_block_start").put("index", 0)
					.put("content_block", new JSONObject().put("type", "text").put("text", ""))));
			String[] words = reply.split(" ");
			for (int i = 0; i < words.length; i++) {
				events.add(event("content_block_delta", new JSONObject().put("type", "content_block_delta").put("index", 0)
						.put("delta", new JSONObject().put("type", "text_delta").put("text", (i == 0 ? "" : " ") + words[i]))));
			}
			events.add(event("content_block_stop", new JSONObject().put("type", "content_block_stop").put("index", 0)));
			events.add(event("message_delta", new JSONObject().put("type", "message_delta")
					.put("delta", new JSONObject().put("stop_reason", "end_turn")).put("usage", new JSONObject().put("output_tokens", words.length))));
			events.add(event("message_stop", new JSONObject().put("type", "message_stop")));
			AIProviderStandIn.sendEvents(request.exchange, "text/event-stream", events, false);
			return;
		}
		send(request.exchange, 200, new JSONObject().put("id", id).put("type", "message").put("role", "assistant").put("model", model)
				.put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", reply)))
				.put("stop_reason", "end_turn").put("stop_sequence", JSONObject.NULL).put("usage", usage));
	}

	private static String event(String type, JSONObject data) {
		return "event: " + type + "\ndata: " + data + "\n";
	}
}
