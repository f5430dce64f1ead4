/*
 * Supplies Zia text operations for the ZiaBase contract by building a task-specific JSON body from
 * a Reading, posting it to a path under the configured base URL, and handing the returned map with
 * the Reading to ZiaTextGenerationImp.getResponse. Every post goes through postRequest, which
 * appends the inherited ISC signature as a query parameter, sets JSON headers and the configured
 * timeouts, and wraps failures in AIException. The builders run first and throw
 * IllegalStateException for missing text or an unsupported task, so such input never reaches the
 * network.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.connection.ProxyConnectionUtil;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIFile;
import com.zoho.platformai.ai.model.AIFineTune;
import com.zoho.platformai.ai.model.AIJob;
import com.zoho.platformai.ai.model.AIJobEvent;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TokenGeneration;
import com.zoho.platformai.ai.responseparser.zia.ZiaTextGenerationImp;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaImpl extends ZiaBase {
	/**
	 * Name of the query parameter that carries the inherited iscSignature on every posted URL.
	 */
	private static final String ISC_SIGNATURE = "iscsignature";

	/**
	 * Only forwards to ZiaBase; the configuration, iscSignature and accessToken fields used below
	 * are inherited, not set in this class.
	 */
	public ZiaImpl(Configuration config, Authorization auth, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
		super(config, auth, streamResponseHandlerSupplier);
	}

	@Override
	public ResponseList<AIModel> getModels() throws AIException {
		return null;
	}

	@Override
	public TextGeneration generateTexts(Reading reading) throws AIException {
		// The body is built before postRequest, so its IllegalStateException reaches the caller
		// unwrapped, unlike network failures.
		HashMap<String, Object> res = postRequest(configuration.getBaseURL() + "/generate", getTextJSONObject(reading));
		return ZiaTextGenerationImp.getResponse(res, reading);
	}

	@Override
	public TextGeneration generateSummarize(Reading reading) throws AIException {
		HashMap<String, Object> res = postRequest(configuration.getBaseURL() + "/summary", getSummaryJSONObject(reading));
		return ZiaTextGenerationImp.getResponse(res, reading);
	}

	@Override
	public ImageGeneration generateImages(Reading reading) throws AIException {
		return null;
	}

	@Override
	public TextGeneration generateChats(Reading reading) throws AIException {

		return null;
	}

	@Override
	public TextGeneration verifyKey(ChatReading chat) throws AIException {
		return null;
	}

	@Override
	public TextGeneration generatePromptChats(ChatReading chat) throws AIException {
		return null;
	}

	@Override
	public TextGeneration generateBatch(Reading reading) throws AIException {
		return null;
	}

	@Override
	public TextGeneration generateAnswer(Reading reading) throws AIException {
		// Question answering posts the kb_bot body to /rag.
		HashMap<String, Object> res = postRequest(configuration.getBaseURL() + "/rag", getQAJSONObject(reading));
		return ZiaTextGenerationImp.getResponse(res, reading);
	}

	@Override
	public TextGeneration generateInsights(Reading reading) throws AIException {
		// Posts to the same /summary path as generateSummarize; only the body's type,
		// conversational_insights instead of general_summary, distinguishes the two.
		HashMap<String, Object> res = postRequest(configuration.getBaseURL() + "/summary", getInsightsJSONObject(reading));
		return ZiaTextGenerationImp.getResponse(res, reading);
	}

	@Override
	public TokenGeneration generateTokens(JSONObject genTokenObj) throws AIException {
		return null;
	}

	@Override
	public EmbedGeneration generateEmbeddings(Reading reading) throws AIException {
		return null;
	}

	@Override
	public AIFile uploadFile(AIFile aiFile) throws AIException {
		return null;
	}

	@Override
	public AIJob submitAIJob(AIFineTune aiFineTune) throws AIException {
		return null;
	}

	@Override
	public AIJob getAIJob(String jobId) throws AIException {
		return null;
	}

	@Override
	public InputStream getFileContent(String fileId) throws AIException {
		return null;
	}

	@Override
	public AIJobEvent getAIJobEvent(String jobId) throws AIException {
		return null;
	}

	@Override
	public AIJob cancelAIJob(String jobId) throws AIException {
		return null;
	}

	@Override
	public TextGeneration generateEmailActions(Reading reading) throws AIException {
		// Email actions, the writing assistant and generateNAL share getZiaJSONObj and differ only
		// in path, so the same task names apply to all three.
		HashMap<String, Object> response = postRequest(configuration.getBaseURL() + "/email_actions",
				getZiaJSONObj(reading));
		return ZiaTextGenerationImp.getResponse(response, reading);
	}

	@Override
	public TextGeneration callWritingAssistant(Reading reading) throws AIException {
		HashMap<String, Object> response = postRequest(configuration.getBaseURL() + "/wa_actions", getZiaJSONObj(reading));
		return ZiaTextGenerationImp.getResponse(response, reading);
	}

	/**
	 * The response is parsed into a text generation for the caller.
	 */
	@Override
	public TextGeneration generateNAL(Reading reading) throws AIException {
		HashMap<String, Object> response = postRequest(configuration.getBaseURL() + "/nla", getZiaJSONObj(reading));
		return ZiaTextGenerationImp.getResponse(response, reading);
	}

	/**
	 * Builds a POST through ProxyConnectionUtil. The signature is joined with '?', so url must not
	 * already carry a query string. Content-Length counts the body's bytes in the platform default
	 * charset, and the connect and read timeouts come from the configuration. Any exception,
	 * checked or runtime, is wrapped in AIException.
	 */
	private HashMap<String, Object> postRequest(String url, JSONObject jsonObject) throws AIException {
		try {
			// Example: base URL B and path /nla give B/nla?iscsignature= followed by the signature
			// value.
			url = url + "?" + ISC_SIGNATURE + "=" + this.iscSignature;
			ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
			proxyConnectionUtil.setUrl(url);
			proxyConnectionUtil.setRequestMethod("POST");
			String body = jsonObject.toString();
			HashMap<String, String> requestHeader = new HashMap<>();
			requestHeader.put("Content-Type", "application/json");
			requestHeader.put("Content-Length", "" + body.getBytes().length);
			proxyConnectionUtil.setRequestProperty(requestHeader);
			proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
			proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
			proxyConnectionUtil.setDoOutput(true);
			proxyConnectionUtil.setContent(body);
			proxyConnectionUtil.setInternalCall(true);
			HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
			return responseMap;
		} catch (Exception ex) {
			throw new AIException(ex);
		}
	}

	/**
	 * Picks body fields by task: generate_product_description sends text as product_name and
	 * context as keywords, generate sends user_prompt, and reply_to_review or qa_maker send
	 * content. Any other task throws, and a null task fails with NullPointerException at the first
	 * equals.
	 */
	private JSONObject getTextJSONObject(Reading reading) {
		if (reading == null || reading.getText() == null) {
			throw new IllegalStateException("Prompt/Text cannot be empty");
		}
		JSONObject jsonObject = new JSONObject();
		String type = reading.getTask();
		jsonObject.put("type", type);

		if (type.equals("generate_product_description")) {
			jsonObject.put("product_name", reading.getText());
			jsonObject.put("keywords", reading.getContext());
		}
		else if (type.equals("generate")){
			jsonObject.put("user_prompt",reading.getText());
		}
		else if (type.equals("reply_to_review")
				|| type.equals("qa_maker")) {
			jsonObject.put("content", reading.getText());
		} else {
			throw new IllegalStateException("Invalid type");
		}

		return jsonObject;
	}

	/**
	 * The format is sent verbatim as constraints, and the type is always general_summary.
	 */
	private JSONObject getSummaryJSONObject(Reading reading) {
		if (reading == null || reading.getText() == null) {
			throw new IllegalStateException("Prompt/Text cannot be empty");
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("content", reading.getText());

		if (reading.getFormat() != null) {
			jsonObject.put("constraints", reading.getFormat());
		}
		jsonObject.put("type", "general_summary");

		return jsonObject;
	}

	/**
	 * Text is sent as question and context as context; null for either throws before any request.
	 */
	private JSONObject getQAJSONObject(Reading reading) {
		if (reading == null || reading.getText() == null) {
			throw new IllegalStateException("Prompt/Text cannot be empty");
		} else {
			if (reading.getContext() == null) {
				throw new IllegalStateException("Question cannot be empty");
			}
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", "kb_bot");
		jsonObject.put("question", reading.getText());
		jsonObject.put("context", reading.getContext());

		return jsonObject;
	}

	/**
	 * Has no null check on reading or text; a null task throws NullPointerException at the first
	 * equals. label_generation adds labels, rule_guide adds rule and a tone, and the twelve
	 * remaining content tasks send only content.
	 */
	private JSONObject getZiaJSONObj(Reading reading) {
		String type = reading.getTask();
		JSONObject obj = new JSONObject();
		obj.put("type", type);

		if (type.equals("email_generation")) {
			obj.put("topic", reading.getText());
		} else if (type.equals("label_generation")) {
			obj.put("content", reading.getText());
			obj.put("labels", reading.getLabels());
		} else if (type.equals("rule_guide")) {
			obj.put("content", reading.getText());
			obj.put("rule", reading.getRule());
			if (reading.getTones() != null) {
				// Only the first tone is sent, and an empty but non-null tone list throws at
				// get(0).
				obj.put("tone", reading.getTones().get(0));
			}
		} else if (type.equals("reply_generation") || type.equals("singleword") || type.equals("keywords")
				|| type.equals("headline") || type.equals("makeshorter") || type.equals("punctuate")
				|| type.equals("rephrase") || type.equals("generate_essay") || type.equals("generate_title") || type.equals("generate_story") || type.equals("generate_tweet") || type.equals("generate_content")) {
			obj.put("content", reading.getText());
		} else {
			throw new IllegalStateException("Type not supported");
		}

		return obj;
	}

	/**
	 * The task is the single tasks entry; sentiments and tones (wrapped as {values: ...}) go under
	 * constraints, which is sent only if at least one was set. Example: tones only gives
	 * constraints {tone: {values: tones}} with type conversational_insights.
	 */
	private JSONObject getInsightsJSONObject(Reading reading) {
		if (reading == null || reading.getText() == null) {
			throw new IllegalStateException("Prompt/Text cannot be empty");
		}

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("content", reading.getText());

		JSONArray tasks = new JSONArray();
		tasks.put(reading.getTask());

		jsonObject.put("tasks", tasks);

		JSONObject constraints = new JSONObject();
		if (reading.getSentiments() != null) {
			constraints.put("sentiment", reading.getSentiments());
		}

		if (reading.getTones() != null) {
			JSONObject tones = new JSONObject();
			tones.put("values", reading.getTones());
			constraints.put("tone", tones);
		}

		if (constraints.has("tone") || constraints.has("sentiment")) {
			jsonObject.put("constraints", constraints);
		}

		jsonObject.put("type", "conversational_insights");

		return jsonObject;
	}

	/**
	 * Builds on getTextJSONObject, so the task and text rules there apply here first.
	 */
	private JSONObject getChatJSONObject(Reading reading) {
		JSONObject jsonObject = getTextJSONObject(reading);
		String model = null;
		if (reading.getModel() != null) {
			model = reading.getModel();
		} else if (configuration.getChatCompletionModel() != null) {
			model = configuration.getTextCompletionModel();
		}
		JSONArray text = new JSONArray();
		JSONObject userRole = new JSONObject();
		userRole.put("role", "user");
		userRole.put("content", jsonObject.getString("text"));
		text.put(userRole);
		jsonObject.put("text", text);
		jsonObject.put("model", model);
		return jsonObject;
	}

	/**
	 * Size starts at 512x512 and count at 1, each replaced by the configuration when set; a
	 * positive variations count then overrides the count. Example: configured limit 4 with
	 * variations 15 gives numberOfCompletions 10, and with variations 0 it stays 4.
	 */
	private JSONObject getImageJSONObject(Reading reading) {
		if (reading == null || reading.getText() == null) {
			throw new IllegalStateException("Prompt/Text cannot be empty");
		}
		String size = "512x512";
		int limit = 1;
		if (configuration.getImageGenerationSize() != null) {
			size = configuration.getImageGenerationSize();
		}
		if (configuration.getImageGenerationLimit() != null) {
			limit = configuration.getImageGenerationLimit();
		}
		// requested variations are capped at 10
		if (reading.getVariations() > 0) {
			limit = (reading.getVariations() > 10) ? 10
					: reading.getVariations();
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("text", reading.getText());
		jsonObject.put("numberOfCompletions", limit);
		jsonObject.put("imgSize", size);
		jsonObject.put("imgRespFormat", "url");
		// The access token is sent in the body as apiKey, or null when none is held.
		jsonObject.put("apiKey", (this.accessToken != null) ? this.accessToken.getAuthToken() : null);
		return jsonObject;
	}
}
