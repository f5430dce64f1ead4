/*
 * Part of the AI provider stand-in (see AIProviderStandIn): the CRM text service at /rephrase,
 * /insights, /faq, /generate and /sql, signed like the Zia service (ZiaApi.signed). Rephrase,
 * insights and FAQ take their input under "data" and answer under "response": {"data": [...]};
 * generate and SQL take "prompt" and answer under a top-level "data". A failure is
 * {"status": "Failure", "status_details": {"description": ...}} with HTTP status 400, 401 or 404.
 */
package standin.ai;

import static standin.ai.AIProviderStandIn.answer;
import static standin.ai.AIProviderStandIn.countWords;
import static standin.ai.AIProviderStandIn.send;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ZiaCrmApi implements AIProviderStandIn.ProviderApi {

	@Override
	public void handle(AIProviderStandIn.Request request) throws IOException {
		JSONObject body = request.json();
		if (!ZiaApi.signed(request)) {
			failure(request, 401, "Invalid or missing ISC signature");
			return;
		}
		if (body == null) {
			failure(request, 400, "Request body is not valid JSON");
			return;
		}
		JSONObject data = body.optJSONObject("data", new JSONObject());
		String text = body.optString("prompt", data.optString("content", data.optString("query")));
		if (text.isBlank()) {
			failure(request, 400, "The text to work on is empty");
			return;
		}
		JSONObject item = new JSONObject().put("id", data.optString("id"));
		JSONObject reply;
		StringBuilder answered = new StringBuilder();
		switch (request.path) {
			case "/rephrase" -> reply = inResponse(item.put("content", answered.append(answer(text)).toString()));
			case "/faq" -> {
				List<String> contexts = new ArrayList<>();
				data.optJSONArray("reference_context", new JSONArray()).forEach(context -> contexts.add(String.valueOf(context)));
				reply = inResponse(item.put("answer", answered.append(ZiaApi.bestSentence(text, String.join(" ", contexts))).toString()));
			}
			case "/insights" -> {
				JSONObject insights = new JSONObject();
				JSONArray tasks = data.optJSONArray("tasks", new JSONArray());
				JSONObject constraints = data.optJSONObject("constraints", new JSONObject());
				for (int i = 0; i < tasks.length(); i++) {
					String task = tasks.optString(i);
					Object result = switch (task) {
						case "keywords" -> new JSONArray(ZiaApi.keywords(text, constraints.optJSONObject(task, new JSONObject()).optInt("limit", 5)));
						case "sentiment" -> ZiaApi.sentiment(text);
						default -> answer(text);
					};
					insights.put(task, new JSONObject().put("result", result));
					answered.append(' ').append(result instanceof JSONArray words ? words.join(" ") : result);
				}
				reply = inResponse(item.put("insights", insights));
			}
			case "/generate", "/sql" -> {
				String generated = "/sql".equals(request.path) ? sql(text, new JSONObject(body.optString("schema", "{}")),
						new JSONObject(body.optString("synonyms", "{}"))) : answer(text);
				JSONArray generations = new JSONArray();
				for (int i = 0; i < Math.max(1, body.optInt("best_of", 1)); i++) {
					generations.put(new JSONObject().put("data", generated));
					answered.append(' ').append(generated);
				}
				reply = new JSONObject().put("data", generations).put("created_time", System.currentTimeMillis());
			}
			default -> {
				failure(request, 404, "No API at " + request.path);
				return;
			}
		}
		int prompt = countWords(text);
		int completion = countWords(answered.toString());
		send(request.exchange, 200, reply.put("status", "Success").put("model", body.optString("model", "zia-crm"))
				.put("usage", new JSONObject().put("prompt_tokens", prompt).put("completion_tokens", completion).put("total_tokens", prompt + completion)));
	}

	private static JSONObject inResponse(JSONObject item) {
		return new JSONObject().put("response", new JSONObject().put("data", new JSONArray().put(item)));
	}

	/**
	 * A query on the table named in the prompt (by its name or a synonym, else the first table),
	 * selecting the columns the prompt names, or all of them.
	 */
	private static String sql(String prompt, JSONObject schema, JSONObject synonyms) {
		String asked = prompt.toLowerCase();
		String table = schema.keySet().stream().sorted().filter(name -> asked.contains(name.toLowerCase())
				|| synonyms.optJSONArray(name, new JSONArray()).toList().stream().anyMatch(s -> asked.contains(String.valueOf(s).toLowerCase())))
				.findFirst().orElse(schema.keySet().stream().sorted().findFirst().orElse(null));
		if (table == null) {
			return "";
		}
		List<String> columns = schema.getJSONObject(table).keySet().stream().sorted().filter(column -> asked.contains(column.toLowerCase())).toList();
		return "SELECT " + (columns.isEmpty() ? "*" : String.join(", ", columns)) + " FROM " + table;
	}

	private static void failure(AIProviderStandIn.Request request, int code, String description) throws IOException {
		send(request.exchange, code, new JSONObject().put("status", "Failure").put("status_details", new JSONObject().put("code", code).put("description", description)));
	}
}
