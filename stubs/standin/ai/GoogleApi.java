/*
 * Part of the AI provider stand-in (see AIProviderStandIn): Google's generative language API
 * ("/v1beta/models/M" or "/v1beta2/models/M" with ":generateText", ":generateMessage",
 * ":countMessageTokens", ":generateContent", keyed by the "key" query parameter) and Vertex AI
 * ("/v1/projects/.../models/M:predict" and ":generateContent", keyed by a bearer token; served over
 * TLS by VertexTlsStandIn). The method after the last ':' picks the operation. Text replies come in
 * the generateContent shape (candidates[].content.parts[].text), which is what the clients' parser
 * reads for every one of these methods. Errors are {"error": {code, message, status}}.
 */
package standin.ai;

import static standin.ai.AIProviderStandIn.answer;
import static standin.ai.AIProviderStandIn.countWords;
import static standin.ai.AIProviderStandIn.send;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

class GoogleApi implements AIProviderStandIn.ProviderApi {

	@Override
	public void handle(AIProviderStandIn.Request request) throws IOException {
		boolean vertex = request.path.startsWith("/v1/projects/");
		String auth = request.header("Authorization");
		// Any non-empty key or bearer token is accepted here, whereas the real services reject a
		// key or token they cannot verify.
		String key = vertex ? (auth == null ? "" : auth.replaceFirst("^Bearer", "").trim()) : request.query("key");
		if (key == null || key.isEmpty()) {
			error(request, vertex ? 401 : 403, vertex ? "UNAUTHENTICATED" : "PERMISSION_DENIED", vertex
					? "Request is missing required authentication credential. Expected OAuth 2 access token."
					: "Method doesn't allow unregistered callers. Please use API Key or other form of API consumer identity to call this API.");
			return;
		}
		JSONObject body = request.json();
		int colon = request.path.lastIndexOf(':');
		if (body == null || colon < 0 || !vertex && !request.path.matches("/v1(beta\\d?)?/models/[^/:]+:\\w+")) {
			error(request, body == null ? 400 : 404, body == null ? "INVALID_ARGUMENT" : "NOT_FOUND",
					body == null ? "Invalid JSON payload received." : "Unknown path " + request.path);
			return;
		}
		String model = request.path.substring(request.path.lastIndexOf('/', colon) + 1, colon);
		JSONObject prompt = body.optJSONObject("prompt", new JSONObject());
		switch (request.path.substring(colon + 1)) {
			case "generateText" -> candidates(request, model, prompt.optString("text"), countWords(prompt.optString("text")), count(body));
			case "generateMessage", "countMessageTokens" -> {
				JSONArray messages = prompt.optJSONArray("messages", new JSONArray());
				int words = AIProviderStandIn.promptWords(messages, "content") + countWords(prompt.optString("context"));
				if (request.path.endsWith(":countMessageTokens")) {
					send(request.exchange, 200, new JSONObject().put("tokenCount", words));
				} else {
					String last = messages.isEmpty() ? "" : messages.getJSONObject(messages.length() - 1).optString("content");
					candidates(request, model, last, words, count(body));
				}
			}
			case "generateContent" -> {
				for (String field : body.keySet()) {
					if (!field.matches("contents|generation_?[cC]onfig|system_?[iI]nstruction|safety_?[sS]ettings|tools|tool_?[cC]onfig|labels")) {
						error(request, 400, "INVALID_ARGUMENT", "Invalid JSON payload received. Unknown name \"" + field + "\": Cannot find field.");
						return;
					}
				}
				Object contents = body.opt("contents");
				JSONArray list = contents instanceof JSONObject ? new JSONArray().put(contents) : body.optJSONArray("contents");
				if (list == null) {
					error(request, 400, "INVALID_ARGUMENT", "Invalid value at 'contents': " + contents);
					return;
				}
				String last = "";
				int words = 0;
				for (int i = 0; i < list.length(); i++) {
					JSONObject content = list.getJSONObject(i);
					String text = partsText(content.opt("parts"));
					words += countWords(text);
					last = "model".equals(content.optString("role")) ? last : text;
				}
				JSONObject config = body.optJSONObject("generationConfig", body.optJSONObject("generation_config", new JSONObject()));
				candidates(request, model, last, words, count(config));
			}
			case "predict" -> predict(request, body, model);
			default -> error(request, 404, "NOT_FOUND", "Unknown method " + request.path);
		}
	}

	/** The number of candidates asked for, under either spelling; at least 1. */
	private static int count(JSONObject options) {
		return Math.max(1, options.optInt("candidateCount", options.optInt("candidate_count", 1)));
	}

	/** The text of a content's parts, given as a list of parts or as one part. */
	private static String partsText(Object parts) {
		return parts instanceof JSONObject part ? part.optString("text") : AIProviderStandIn.contentText(parts);
	}

	private static void candidates(AIProviderStandIn.Request request, String model, String question, int promptWords, int count) throws IOException {
		if (question.isBlank()) {
			error(request, 400, "INVALID_ARGUMENT", "The prompt text is empty.");
			return;
		}
		// Every candidate gets this one reply text, whereas the real service samples each
		// candidate separately, so its candidates can differ.
		String reply = answer(question);
		JSONArray candidates = new JSONArray();
		for (int i = 0; i < count; i++) {
			candidates.put(new JSONObject().put("index", i).put("finishReason", "STOP").put("content", new JSONObject()
					.put("role", "model").put("parts", new JSONArray().put(new JSONObject().put("text", reply)))));
		}
		int output = count * countWords(reply);
		send(request.exchange, 200, new JSONObject().put("candidates", candidates).put("modelVersion", model).put("usageMetadata",
				new JSONObject().put("promptTokenCount", promptWords).put("candidatesTokenCount", output).put("totalTokenCount", promptWords + output)));
	}

	/**
	 * Vertex predict: embeddings for an embedding model (instance "content", "text" for
	 * multimodalembedding), else text (instance "content") or chat (instance "messages").
	 */
	private static void predict(AIProviderStandIn.Request request, JSONObject body, String model) throws IOException {
		JSONArray instances = body.optJSONArray("instances", new JSONArray());
		if (instances.isEmpty()) {
			error(request, 400, "INVALID_ARGUMENT", "instances must not be empty.");
			return;
		}
		JSONArray predictions = new JSONArray();
		int inWords = 0, inChars = 0, outWords = 0, outChars = 0;
		int count = count(body.optJSONObject("parameters", new JSONObject()));
		for (int i = 0; i < instances.length(); i++) {
			JSONObject instance = instances.getJSONObject(i);
			JSONArray messages = instance.optJSONArray("messages");
			String text = messages != null ? (messages.isEmpty() ? "" : messages.getJSONObject(messages.length() - 1).optString("content"))
					: model.equals("multimodalembedding") ? instance.optString("text") : instance.optString("content", instance.optString("text"));
			if (text.isBlank()) {
				error(request, 400, "INVALID_ARGUMENT", "The text content of instance " + i + " is empty.");
				return;
			}
			inWords += messages != null ? AIProviderStandIn.promptWords(messages, "content") : countWords(text);
			inChars += text.length();
			if (model.contains("embedding")) {
				// A task type gives its own vector for the same text.
				JSONArray vector = AIProviderStandIn.embed(instance.optString("task_type") + " " + text);
				// The statistics here always report truncated as false, whereas Vertex reports
				// true when it cuts the input to the model's limit.
				predictions.put(model.equals("multimodalembedding") ? new JSONObject().put("textEmbedding", vector)
						: new JSONObject().put("embeddings", new JSONObject().put("values", vector)
								.put("statistics", new JSONObject().put("token_count", countWords(text)).put("truncated", false))));
				continue;
			}
			String reply = answer(text);
			outWords += count * countWords(reply);
			outChars += count * reply.length();
			JSONArray candidates = new JSONArray();
			for (int c = 0; c < count; c++) {
				candidates.put(new JSONObject().put("author", "bot").put("content", reply));
				if (messages == null) {
					predictions.put(new JSONObject().put("content", reply));
				}
			}
			if (messages != null) {
				predictions.put(new JSONObject().put("candidates", candidates));
			}
		}
		JSONObject metadata = model.contains("embedding") ? new JSONObject().put("billableCharacterCount", inChars)
				: new JSONObject().put("tokenMetadata", new JSONObject()
						.put("inputTokenCount", new JSONObject().put("totalTokens", inWords).put("totalBillableCharacters", inChars))
						.put("outputTokenCount", new JSONObject().put("totalTokens", outWords).put("totalBillableCharacters", outChars)));
		send(request.exchange, 200, new JSONObject().put("predictions", predictions).put("metadata", metadata));
	}

	private static void error(AIProviderStandIn.Request request, int code, String status, String message) throws IOException {
		send(request.exchange, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("status", status)));
	}
}
