/*
 * Part of the AI provider stand-in (see AIProviderStandIn): the OpenAI-shaped API, also served for
 * Azure OpenAI (deployment paths, "api-key" header), DeepSeek, SiliconFlow and Perplexity (its own
 * model list). Chats, completions, embeddings, images, models, files, fine-tune jobs, organization
 * costs and audit logs.
 */
package standin.ai;

import static standin.ai.AIProviderStandIn.answer;
import static standin.ai.AIProviderStandIn.contentText;
import static standin.ai.AIProviderStandIn.countWords;
import static standin.ai.AIProviderStandIn.embed;
import static standin.ai.AIProviderStandIn.lastMessage;
import static standin.ai.AIProviderStandIn.promptWords;
import static standin.ai.AIProviderStandIn.send;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

class OpenAIApi implements AIProviderStandIn.ProviderApi {

	private static final String[] MODELS = {"gpt-4o-mini", "gpt-4o", "text-embedding-3-small", "dall-e-3"};

	private final String[] models;
	private final AtomicInteger ids = new AtomicInteger();
	private final Map<String, JSONObject> files = new ConcurrentHashMap<>();
	private final Map<String, byte[]> fileContents = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
	private final Map<String, Integer> tokensByModel = new ConcurrentHashMap<>();
	private final Map<String, Long> keysSeen = new ConcurrentHashMap<>();

	/** The provider's model list; OpenAI's when none is given. */
	OpenAIApi(String... models) {
		this.models = models.length > 0 ? models : MODELS;
	}

	@Override
	public void handle(AIProviderStandIn.Request request) throws IOException {
		String key = key(request);
		// Any non-empty key passes and is recorded in keysSeen, whereas the real services reject
		// unknown keys with 401.
		if (key == null || key.isEmpty()) {
			error(request, 401, "invalid_request_error", "invalid_api_key", "You didn't provide an API key.");
			return;
		}
		keysSeen.putIfAbsent(key, System.currentTimeMillis() / 1000);
		String path = request.path;
		String[] segments = path.split("/");
		if ("GET".equals(request.method)) {
			if (path.endsWith("/models")) {
				models(request);
			} else if (path.matches(".*/files/[^/]+/content")) {
				fileContent(request, segments[segments.length - 2]);
			} else if (path.matches(".*/fine_tuning/jobs/[^/]+/events")) {
				events(request, segments[segments.length - 2]);
			} else if (path.matches(".*/fine_tuning/jobs/[^/]+")) {
				job(request, path.substring(path.lastIndexOf('/') + 1), null);
			} else if (path.endsWith("/organization/costs")) {
				costs(request);
			} else if (path.endsWith("/organization/audit_logs")) {
				auditLogs(request);
			} else {
				error(request, 404, "invalid_request_error", "unknown_url", "Unknown request URL: GET " + path);
			}
			return;
		}
		if (path.endsWith("/files")) {
			upload(request);
			return;
		}
		if (path.matches(".*/fine_tuning/jobs/[^/]+/cancel")) {
			job(request, segments[segments.length - 2], "cancelled");
			return;
		}
		JSONObject body = request.json();
		if (body == null) {
			error(request, 400, "invalid_request_error", null, "We could not parse the JSON body of your request.");
			return;
		}
		// For Azure paths, the model is the deployment name taken from the path. The api-version
		// query parameter, which real Azure OpenAI requires, is never checked.
		String model = path.contains("/deployments/") ? path.split("/deployments/")[1].split("/")[0] : body.optString("model", null);
		if (model == null || model.isEmpty()) {
			error(request, 400, "invalid_request_error", null, "you must provide a model parameter");
			return;
		}
		if (path.endsWith("/chat/completions")) {
			chat(request, body, model);
		} else if (path.endsWith("/completions")) {
			completions(request, body, model);
		} else if (path.endsWith("/embeddings")) {
			embeddings(request, body, model);
		} else if (path.endsWith("/images/generations")) {
			images(request, body);
		} else if (path.endsWith("/fine_tuning/jobs")) {
			submitJob(request, body, model);
		} else {
			error(request, 404, "invalid_request_error", "unknown_url", "Unknown request URL: POST " + path);
		}
	}

	private static String key(AIProviderStandIn.Request request) {
		String auth = request.header("Authorization");
		if (auth != null && auth.startsWith("Bearer ")) {
			return auth.substring("Bearer ".length()).trim();
		}
		return request.header("api-key");
	}

	private static void error(AIProviderStandIn.Request request, int status, String type, String code, String message) throws IOException {
		JSONObject error = new JSONObject().put("message", message).put("type", type).put("param", JSONObject.NULL)
				.put("code", code == null ? JSONObject.NULL : code);
		send(request.exchange, status, new JSONObject().put("error", error));
	}

	private String nextId(String prefix) {
		return prefix + "-" + ids.incrementAndGet();
	}

	private JSONObject usage(String model, int prompt, int completion) {
		tokensByModel.merge(model, prompt + completion, Integer::sum);
		return new JSONObject().put("prompt_tokens", prompt).put("completion_tokens", completion).put("total_tokens", prompt + completion);
	}

	private void chat(AIProviderStandIn.Request request, JSONObject body, String model) throws IOException {
		JSONArray messages = body.optJSONArray("messages");
		if (messages == null || messages.isEmpty()) {
			error(request, 400, "invalid_request_error", null, "'messages' must contain at least one message.");
			return;
		}
		if (body.has("stream_options") && !body.optBoolean("stream")) {
			error(request, 400, "invalid_request_error", null, "The 'stream_options' parameter is only allowed when 'stream' is enabled.");
			return;
		}
		// The reply echoes the last user message, and token counts are whitespace word counts
		// rather than tokenizer counts.
		String reply = answer(lastMessage(messages, "user", "content"));
		String id = nextId("chatcmpl");
		long created = System.currentTimeMillis() / 1000;
		if (body.optBoolean("stream")) {
			List<String> events = new ArrayList<>();
			// Real OpenAI streams send the final finish_reason in a separate chunk with an empty
			// delta, and add a usage chunk when stream_options.include_usage is set. Here "stop"
			// rides on the last word's chunk, and usage is only tallied for costs, never sent.
			String[] words = reply.split(" ");
			for (int i = 0; i < words.length; i++) {
				JSONObject delta = new JSONObject().put("content", (i == 0 ? "" : " ") + words[i]);
				if (i == 0) {
					delta.put("role", "assistant");
				}
				JSONObject choice = new JSONObject().put("index", 0).put("delta", delta)
						.put("finish_reason", i == words.length - 1 ? "stop" : JSONObject.NULL);
				events.add(new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("created", created)
						.put("model", model).put("choices", new JSONArray().put(choice)).toString());
			}
			events.add("[DONE]");
			usage(model, promptWords(messages, "content"), countWords(reply));
			AIProviderStandIn.sendEvents(request.exchange, "text/event-stream", events, true);
			return;
		}
		JSONObject message = new JSONObject().put("role", "assistant").put("content", reply);
		JSONObject choice = new JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop");
		send(request.exchange, 200, new JSONObject().put("id", id).put("object", "chat.completion").put("created", created)
				.put("model", model).put("choices", new JSONArray().put(choice))
				.put("usage", usage(model, promptWords(messages, "content"), countWords(reply))));
	}

	private void completions(AIProviderStandIn.Request request, JSONObject body, String model) throws IOException {
		Object prompt = body.opt("prompt");
		JSONArray prompts = prompt instanceof JSONArray array ? array : new JSONArray().put(contentText(prompt));
		JSONArray choices = new JSONArray();
		int promptWords = 0;
		int completionWords = 0;
		for (int i = 0; i < prompts.length(); i++) {
			String reply = answer(prompts.optString(i));
			promptWords += countWords(prompts.optString(i));
			completionWords += countWords(reply);
			choices.put(new JSONObject().put("index", i).put("text", reply).put("finish_reason", "stop"));
		}
		send(request.exchange, 200, new JSONObject().put("id", nextId("cmpl")).put("object", "text_completion")
				.put("created", System.currentTimeMillis() / 1000).put("model", model).put("choices", choices)
				.put("usage", usage(model, promptWords, completionWords)));
	}

	private void embeddings(AIProviderStandIn.Request request, JSONObject body, String model) throws IOException {
		Object input = body.opt("input");
		JSONArray inputs = input instanceof JSONArray array ? array : new JSONArray().put(contentText(input));
		JSONArray data = new JSONArray();
		int words = 0;
		for (int i = 0; i < inputs.length(); i++) {
			words += countWords(inputs.optString(i));
			// Vectors have 8 numbers whatever the model, and any "dimensions" parameter is
			// ignored. Real OpenAI embedding models return 1536 or more numbers by default.
			data.put(new JSONObject().put("object", "embedding").put("index", i).put("embedding", embed(inputs.optString(i))));
		}
		send(request.exchange, 200, new JSONObject().put("object", "list").put("data", data).put("model", model)
				.put("usage", new JSONObject().put("prompt_tokens", words).put("total_tokens", words)));
	}

	private void images(AIProviderStandIn.Request request, JSONObject body) throws IOException {
		String prompt = body.optString("prompt");
		if (prompt.isEmpty()) {
			error(request, 400, "invalid_request_error", null, "'prompt' is a required property");
			return;
		}
		JSONArray data = new JSONArray();
		for (int i = 0; i < body.optInt("n", 1); i++) {
			// Each URL names this server, but a GET there falls to the 404 unknown_url error. Real
			// image URLs serve the picture.
			String name = Integer.toHexString((prompt + i).hashCode());
			data.put(new JSONObject().put("url", "http://127.0.0.1:" + request.exchange.getLocalAddress().getPort() + "/openai/images/" + name + ".png")
					.put("revised_prompt", prompt));
		}
		send(request.exchange, 200, new JSONObject().put("created", System.currentTimeMillis() / 1000).put("data", data));
	}

	private void models(AIProviderStandIn.Request request) throws IOException {
		JSONArray data = new JSONArray();
		for (String model : models) {
			// The model list is fixed per instance, and every entry carries the same created time.
			data.put(new JSONObject().put("id", model).put("object", "model").put("created", 1700000000L).put("owned_by", "standin"));
		}
		send(request.exchange, 200, new JSONObject().put("object", "list").put("data", data));
	}

	/** Keeps the "file" part of a multipart upload with the form's "purpose". */
	private void upload(AIProviderStandIn.Request request) throws IOException {
		String contentType = String.valueOf(request.header("Content-Type"));
		int boundaryAt = contentType.indexOf("boundary=");
		if (boundaryAt < 0) {
			error(request, 400, "invalid_request_error", null, "Expected a multipart/form-data request.");
			return;
		}
		String boundary = "--" + contentType.substring(boundaryAt + "boundary=".length());
		String body = new String(request.body, StandardCharsets.ISO_8859_1);
		String purpose = null;
		String fileName = null;
		byte[] content = null;
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String value = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
			if (headers.contains("name=\"purpose\"")) {
				purpose = value.trim();
			} else if (headers.contains("name=\"file\"")) {
				java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				fileName = name.find() ? name.group(1) : "file";
				content = value.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		if (content == null || purpose == null) {
			error(request, 400, "invalid_request_error", null, "Both 'file' and 'purpose' are required.");
			return;
		}
		String id = nextId("file");
		JSONObject file = new JSONObject().put("id", id).put("object", "file").put("bytes", content.length)
				.put("created_at", System.currentTimeMillis() / 1000).put("filename", fileName).put("purpose", purpose)
				.put("status", "processed");
		files.put(id, file);
		fileContents.put(id, content);
		send(request.exchange, 200, file);
	}

	private void fileContent(AIProviderStandIn.Request request, String id) throws IOException {
		byte[] content = fileContents.get(id);
		if (content == null) {
			error(request, 404, "invalid_request_error", null, "No such File object: " + id);
			return;
		}
		AIProviderStandIn.send(request.exchange, 200, "application/octet-stream", content);
	}

	private void submitJob(AIProviderStandIn.Request request, JSONObject body, String model) throws IOException {
		String trainingFile = body.optString("training_file");
		if (!files.containsKey(trainingFile)) {
			error(request, 400, "invalid_request_error", null, "invalid training_file: " + trainingFile);
			return;
		}
		String id = nextId("ftjob");
		JSONObject hyperparameters = body.optJSONObject("hyperparameters", new JSONObject().put("n_epochs", "auto"));
		JSONObject job = new JSONObject().put("id", id).put("object", "fine_tuning.job").put("created_at", System.currentTimeMillis() / 1000)
				.put("fine_tuned_model", JSONObject.NULL).put("finished_at", JSONObject.NULL).put("hyperparameters", hyperparameters)
				.put("model", model).put("organization_id", "org-standin").put("result_files", new JSONArray()).put("status", "running")
				.put("trained_tokens", JSONObject.NULL).put("training_file", trainingFile)
				.put("validation_file", body.has("validation_file") ? body.get("validation_file") : JSONObject.NULL).put("error", JSONObject.NULL);
		jobs.put(id, job);
		send(request.exchange, 200, job);
	}

	/** Answers a job, first moving it to the given status when one is given. */
	private void job(AIProviderStandIn.Request request, String id, String status) throws IOException {
		JSONObject job = jobs.get(id);
		if (job == null) {
			error(request, 404, "invalid_request_error", "fine_tune_not_found", "No fine-tuning job found with id " + id);
			return;
		}
		if (status != null) {
			// Jobs never progress on their own; a job stays "running" until cancelled, whereas
			// real fine-tuning jobs move on to succeeded or failed.
			job.put("status", status).put("finished_at", System.currentTimeMillis() / 1000);
		}
		send(request.exchange, 200, job);
	}

	/** One metrics event for the training file's lines, newest first, and the job's creation. */
	private void events(AIProviderStandIn.Request request, String id) throws IOException {
		JSONObject job = jobs.get(id);
		if (job == null) {
			error(request, 404, "invalid_request_error", "fine_tune_not_found", "No fine-tuning job found with id " + id);
			return;
		}
		byte[] training = fileContents.get(job.getString("training_file"));
		// Metrics are made up from the training file's line count, e.g. 4 lines give step 4, loss
		// 0.25 and accuracy 0.8.
		int steps = new String(training, StandardCharsets.UTF_8).split("\n").length;
		JSONObject metrics = new JSONObject().put("step", steps).put("train_loss", 1.0 / steps).put("train_mean_token_accuracy", 1.0 - 1.0 / (steps + 1));
		JSONArray data = new JSONArray()
				.put(new JSONObject().put("id", "ftevent-" + id + "-2").put("object", "fine_tuning.job.event").put("created_at", System.currentTimeMillis() / 1000)
						.put("level", "info").put("message", "Step " + steps + "/" + steps + ": training loss=" + metrics.getDouble("train_loss"))
						.put("type", "metrics").put("data", metrics))
				.put(new JSONObject().put("id", "ftevent-" + id + "-1").put("object", "fine_tuning.job.event").put("created_at", job.getLong("created_at"))
						.put("level", "info").put("message", "Created fine-tuning job: " + id).put("type", "message").put("data", new JSONObject()));
		send(request.exchange, 200, new JSONObject().put("object", "list").put("data", data).put("has_more", false));
	}

	/** One bucket from start_time to now, costing each model's tokens served so far at $2 per million. */
	private void costs(AIProviderStandIn.Request request) throws IOException {
		String start = request.query("start_time");
		if (start == null) {
			error(request, 400, "invalid_request_error", null, "Missing query parameter 'start_time'");
			return;
		}
		JSONArray results = new JSONArray();
		// Every model is billed at one flat $2 per million tokens served since start. start_time
		// only labels the single bucket rather than filtering anything, whereas the real endpoint
		// prices each model and returns daily buckets.
		tokensByModel.forEach((model, tokens) -> results.put(new JSONObject().put("object", "organization.costs.result")
				.put("amount", new JSONObject().put("value", tokens * 0.000002).put("currency", "usd")).put("line_item", model + ", input and output")
				.put("project_id", JSONObject.NULL)));
		JSONObject bucket = new JSONObject().put("object", "bucket").put("start_time", Long.parseLong(start))
				.put("end_time", System.currentTimeMillis() / 1000).put("results", results);
		send(request.exchange, 200, new JSONObject().put("object", "page").put("data", new JSONArray().put(bucket))
				.put("has_more", false).put("next_page", JSONObject.NULL));
	}

	/** An "api_key.created" entry for each key that has called the stand-in. */
	private void auditLogs(AIProviderStandIn.Request request) throws IOException {
		JSONArray data = new JSONArray();
		// Entries are made from keys that have called this server, stamped with when each was
		// first seen, not from real key creation events.
		keysSeen.forEach((key, seen) -> {
			String keyId = "key_" + Integer.toHexString(key.hashCode());
			JSONObject actor = new JSONObject().put("type", "api_key").put("api_key", new JSONObject().put("id", keyId).put("type", "user")
					.put("user", new JSONObject().put("id", "user-standin").put("email", "owner@example.com")));
			data.put(new JSONObject().put("id", "audit_log-" + keyId).put("type", "api_key.created").put("effective_at", seen)
					.put("actor", actor).put("api_key.created", new JSONObject().put("id", keyId)
							.put("data", new JSONObject().put("scopes", new JSONArray().put("api.model.request")))));
		});
		send(request.exchange, 200, new JSONObject().put("object", "list").put("data", data).put("has_more", false)
				.put("first_id", data.isEmpty() ? JSONObject.NULL : data.getJSONObject(0).get("id"))
				.put("last_id", data.isEmpty() ? JSONObject.NULL : data.getJSONObject(data.length() - 1).get("id")));
	}
}
