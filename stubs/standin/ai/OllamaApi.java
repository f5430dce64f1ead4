/*
 * Part of the AI provider stand-in (see AIProviderStandIn): the Ollama /api/chat and /api/embeddings
 * endpoints. A local Ollama needs no key. A chat streams unless the body says "stream": false; it
 * is sent as chat.completion.chunk events, the shape the client's stream parser reads.
 */
package standin.ai;

import static standin.ai.AIProviderStandIn.answer;
import static standin.ai.AIProviderStandIn.countWords;
import static standin.ai.AIProviderStandIn.lastMessage;
import static standin.ai.AIProviderStandIn.promptWords;
import static standin.ai.AIProviderStandIn.send;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class OllamaApi implements AIProviderStandIn.ProviderApi {

	@Override
	public void handle(AIProviderStandIn.Request request) throws IOException {
		if (request.path.equals("/api/embeddings")) {
			JSONObject body = request.json();
			if (body == null || body.optString("model").isEmpty()) {
				send(request.exchange, 400, new JSONObject().put("error", "model is required"));
				return;
			}
			send(request.exchange, 200, new JSONObject().put("embedding", AIProviderStandIn.embed(body.optString("prompt"))));
			return;
		}
		if (!request.path.equals("/api/chat")) {
			send(request.exchange, 404, new JSONObject().put("error", "404 page not found"));
			return;
		}
		JSONObject body = request.json();
		if (body == null) {
			send(request.exchange, 400, new JSONObject().put("error", "invalid character in request body"));
			return;
		}
		String model = body.optString("model");
		if (model.isEmpty()) {
			send(request.exchange, 400, new JSONObject().put("error", "model is required"));
			return;
		}
		JSONArray messages = body.optJSONArray("messages");
		String reply = answer(lastMessage(messages, "user", "content"));
		// Chat is streamed as OpenAI-style chunk events ended by [DONE]. Ollama's own /api/chat
		// streams newline-delimited JSON objects with "message" and "done" fields.
		if (body.optBoolean("stream", true)) {
			List<String> events = new ArrayList<>();
			long created = Instant.now().getEpochSecond();
			for (String word : reply.split(" ")) {
				JSONObject choice = new JSONObject().put("index", 0).put("delta", new JSONObject().put("role", "assistant").put("content", word + " "));
				events.add(new JSONObject().put("id", "chatcmpl-" + created).put("object", "chat.completion.chunk").put("created", created)
						.put("model", model).put("choices", new JSONArray().put(choice)).toString());
			}
			events.add("[DONE]");
			AIProviderStandIn.sendEvents(request.exchange, "text/event-stream", events, true);
			return;
		}
		send(request.exchange, 200, new JSONObject().put("model", model).put("created_at", Instant.now().toString())
				.put("message", new JSONObject().put("role", "assistant").put("content", reply)).put("done", true)
				.put("done_reason", "stop").put("prompt_eval_count", promptWords(messages, "content")).put("eval_count", countWords(reply)));
	}
}
