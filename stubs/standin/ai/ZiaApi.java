/*
 * Part of the AI provider stand-in (see AIProviderStandIn): the internal text service at /generate,
 * /summary, /rag, /email_actions, /wa_actions and /nla, signed by the "iscsignature" query
 * parameter (the client) or the "ZS-SystemAuthorization: SystemAuth ..." header (routed calls).
 * The body's "type" picks the task. Every reply carries "status": {code, message}; a failure has a
 * code other than 200 (and the same HTTP status).
 */
package standin.ai;

import static standin.ai.AIProviderStandIn.answer;
import static standin.ai.AIProviderStandIn.countWords;
import static standin.ai.AIProviderStandIn.send;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class ZiaApi implements AIProviderStandIn.ProviderApi {

	private static final Map<String, String> TYPES = Map.of(
			"/generate", "generate_product_description|generate|reply_to_review|qa_maker",
			"/summary", "general_summary|conversational_insights",
			"/rag", "kb_bot",
			"/email_actions", "email_generation|label_generation|rule_guide|reply_generation",
			"/wa_actions", "singleword|keywords|headline|makeshorter|punctuate|rephrase|generate_\\w+|rule_guide",
			"/nla", ".+");

	@Override
	public void handle(AIProviderStandIn.Request request) throws IOException {
		JSONObject body = request.json();
		String types = TYPES.get(request.path);
		if (!signed(request)) {
			status(request, 401, "Invalid or missing ISC signature", new JSONObject());
		} else if (body == null || types == null) {
			status(request, body == null ? 400 : 404, body == null ? "Request body is not valid JSON" : "No API at " + request.path, new JSONObject());
		} else if (!body.optString("type").matches(types)) {
			status(request, 400, "Unsupported type '" + body.optString("type") + "' for " + request.path, new JSONObject());
		} else {
			String text = body.optString("content", body.optString("user_prompt", body.optString("product_name", body.optString("topic", body.optString("question")))));
			if (text.isBlank()) {
				status(request, 400, "The text to work on is empty", new JSONObject());
				return;
			}
			JSONObject reply = reply(body, text);
			int prompt = countWords(text) + countWords(body.optString("context"));
			int completion = countWords(String.join(" ", reply.keySet().stream().map(reply::optString).toList()));
			status(request, 200, "success", reply.put("usage", new JSONObject().put("prompt_tokens", prompt)
					.put("completion_tokens", completion).put("total_tokens", prompt + completion)));
		}
	}

	/** Whether the request carries a signature, in the query or in the system header. */
	static boolean signed(AIProviderStandIn.Request request) {
		String signature = request.query("iscsignature");
		String header = request.header("ZS-SystemAuthorization");
		if (signature == null && header != null) {
			signature = header.replaceFirst("^SystemAuth ", "");
		}
		// Any signature other than an empty one or the text "null" passes, without being checked
		// against the request as the real service checks it.
		return signature != null && !signature.isEmpty() && !"null".equals(signature);
	}

	private static JSONObject reply(JSONObject body, String text) {
		JSONObject reply = new JSONObject();
		switch (body.getString("type")) {
			case "general_summary" -> reply.put("summary", answer(text));
			case "kb_bot" -> reply.put("answer", bestSentence(text, body.optString("context")));
			case "keywords" -> reply.put("response", keywords(text));
			case "label_generation" -> {
				JSONArray labels = body.optJSONArray("labels", new JSONArray());
				String label = labels.optString(0, "none");
				for (int i = labels.length() - 1; i >= 0; i--) {
					label = text.toLowerCase().contains(labels.optString(i).toLowerCase()) ? labels.optString(i) : label;
				}
				reply.put("label", label);
			}
			case "conversational_insights" -> {
				JSONArray tasks = body.optJSONArray("tasks", new JSONArray());
				for (int i = 0; i < tasks.length(); i++) {
					String task = tasks.optString(i);
					reply.put(task, "sentiment".equals(task) ? sentiment(text) : "keywords".equals(task) ? keywords(text) : answer(text));
				}
			}
			default -> reply.put("response", answer(text));
		}
		return reply;
	}

	/** The context's sentence sharing the most words (of four letters or more, by their first four) with the question. */
	static String bestSentence(String question, String context) {
		Set<String> asked = new LinkedHashSet<>(Arrays.stream(question.toLowerCase().split("\\W+")).map(ZiaApi::stem).toList());
		String best = "The context does not answer this question.";
		long bestScore = 0;
		for (String sentence : context.split("(?<=[.!?])\\s+")) {
			long score = Arrays.stream(sentence.toLowerCase().split("\\W+")).map(ZiaApi::stem).filter(w -> !w.isEmpty() && asked.contains(w)).count();
			if (score > bestScore) {
				best = sentence.trim();
				bestScore = score;
			}
		}
		return best;
	}

	private static String stem(String word) {
		return word.length() > 3 ? word.substring(0, 4) : "";
	}

	private static String keywords(String text) {
		return String.join(", ", keywords(text, 5));
	}

	/** Up to limit distinct words longer than three letters, in order. */
	static List<String> keywords(String text, int limit) {
		return Arrays.stream(text.toLowerCase().split("\\W+")).filter(w -> w.length() > 3).distinct().limit(limit).toList();
	}

	static String sentiment(String text) {
		int score = 0;
		for (String word : text.toLowerCase().split("\\W+")) {
			score += word.matches("good|great|happy|love|excellent|thanks|fast") ? 1 : word.matches("bad|poor|angry|hate|terrible|slow|broken") ? -1 : 0;
		}
		return score > 0 ? "positive" : score < 0 ? "negative" : "neutral";
	}

	private static void status(AIProviderStandIn.Request request, int code, String message, JSONObject reply) throws IOException {
		send(request.exchange, code, reply.put("status", new JSONObject().put("code", code).put("message", message)));
	}
}
