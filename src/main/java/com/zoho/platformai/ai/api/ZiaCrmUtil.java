/*
 * Turns a Reading into the JSON body for one of five CRM text operations, posts it with
 * AINetworkClientImpl.postRequest under the given CallConfiguration, and passes the map's
 * "response" entry plus the same Reading to the matching ZiaCrmTextGenerationImpl parser. The
 * private builders validate first, so a missing text (or, for SQL, a missing schema) throws
 * IllegalStateException before any network call. The class keeps no mutable state, so its static
 * methods can be called in any order.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.zia.ZiaCrmTextGenerationImpl;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaCrmUtil {

	private static final Logger LOGGER = Logger.getLogger(ZiaCrmUtil.class.getName());

	/**
	 * @description Get the rephrased text
	 * @param reading     - Reading object
	 * @param config      - CallConfiguration object
	 * @return TextGeneration object
	 * @throws AIException
	 */
	public static TextGeneration generateRephrase(Reading reading, CallConfiguration config) throws AIException {
		// The body is built before the call, so validation errors surface as IllegalStateException
		// rather than AIException; the trailing false is passed through unchanged to the client.
		HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(config, getRephraseJSONObject(reading), false);
		// String.valueOf turns a missing "response" entry into the text "null", so the parser
		// never receives a null reference.
		String response = String.valueOf(responseMap.get("response"));
		return ZiaCrmTextGenerationImpl.getRephraseResponse(response, reading);
	}

	/**
	 * @description Get insights response from the text provided
	 * @param reading     - Reading object
	 * @param config      - CallConfiguration object
	 * @return TextGeneration object
	 * @throws AIException
	 */
	public static TextGeneration generateInsights(Reading reading, CallConfiguration config) throws AIException {
		HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(config, getInsightsJSONOject(reading), false);
		String response = String.valueOf(responseMap.get("response"));
		return ZiaCrmTextGenerationImpl.getInsightsResponse(response, reading);
	}

	/**
	 * @description Get generated FAQ text
	 * @param reading     - Reading object
	 * @param config      - CallConfiguration object
	 * @return TextGeneration object
	 * @throws AIException
	 */
	public static TextGeneration generateFAQ(Reading reading, CallConfiguration config) throws AIException {
		HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(config, getFAQJSONObject(reading), false);
		String response = String.valueOf(responseMap.get("response"));
		return ZiaCrmTextGenerationImpl.getFAQResponse(response, reading);
	}

	/**
	 * @description Get the generated text
	 * @param reading     - Reading object
	 * @param config      - CallConfiguration object
	 * @return TextGeneration object
	 * @throws AIException
	 */
	public static TextGeneration generate(Reading reading, CallConfiguration config) throws AIException {
		HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(config, getGenerateJSONObject(reading), false);
		String response = String.valueOf(responseMap.get("response"));
		return ZiaCrmTextGenerationImpl.getGenerateResponse(response, reading);
	}

	/**
	 * @description Get the generated SQL from natural language
	 * @param reading     - Reading object
	 * @param config      - CallConfiguration object
	 * @return TextGeneration object
	 * @throws AIException
	 */
	public static TextGeneration generateSQL(Reading reading, CallConfiguration config) throws AIException {
		HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(config, getTextToSqlJSONObject(reading), false);
		String response = String.valueOf(responseMap.get("response"));
		// SQL output goes through the same generic parser as generate(), not a dedicated one.
		return ZiaCrmTextGenerationImpl.getGenerateResponse(response, reading);
	}

	/**
	 * Flattens the schema array into three maps keyed by table_name (column types, descriptions,
	 * synonyms), and each map is sent as a serialized JSON string. Example: {table_name: "Deals",
	 * columns: {Amount: {datatype: "number"}, Owner: {type: "ownerlookup"}}} gives schema
	 * "{"Deals":{"Amount":"number","Owner":"OWNERLOOKUP"}}", apart from key order.
	 */
	private static JSONObject getTextToSqlJSONObject(Reading reading) {
		JSONObject jsonObject = new JSONObject();
		JSONArray schema = reading.getJSONSchema();

		// The schema is checked before the text, and an empty array fails just like null.
		if (schema == null || schema.isEmpty()) {
			throw new IllegalStateException("Schema cannot be null");
		}
		if (reading.getText() == null || reading.getText().isEmpty()) {
			throw new IllegalStateException("Prompt/Text cannot be null");
		}
		jsonObject.put("prompt", reading.getText());

		JSONObject description = new JSONObject();
		JSONObject synonyms = new JSONObject();
		JSONObject reqSchema = new JSONObject();
		// Each element must be a JSONObject with a string table_name and a columns object, or the
		// cast or getter throws out of the builder.
		schema.forEach(json -> {
			JSONObject schemaObj = (JSONObject) json;
			String tableName = schemaObj.getString("table_name");
			JSONObject columns = schemaObj.getJSONObject("columns");
			JSONObject reqColumns = new JSONObject();

			columns.keySet().forEach(key -> {

				JSONObject columnObj = columns.getJSONObject(key);
				// A datatype wins over type; columns with neither key, or with a type other than
				// ownerlookup, lookup or enum, are dropped from the table.
				if (columnObj.has("datatype")) {
					reqColumns.put(key, columnObj.getString("datatype"));
				} else if (columnObj.has("type")) {
					String type = columnObj.getString("type");
					if (type.equals("ownerlookup")) {
						reqColumns.put(key, "OWNERLOOKUP");
					} else if (type.equals("lookup")) {
						// Lookup columns require is_foreign_key and reference; getBoolean or
						// getJSONArray throws if either is absent.
						JSONObject lookup = new JSONObject();
						lookup.put("type", "LOOKUP");
						lookup.put("is_foreign_key", columnObj.getBoolean("is_foreign_key"));
						lookup.put("reference", columnObj.getJSONArray("reference"));
						reqColumns.put(key, lookup);
					} else if (type.equals("enum")) {
						reqColumns.put(key, columnObj.getJSONArray("enum"));
					}
				}
			});

			// A repeated table_name overwrites the earlier columns, while its description and
			// synonyms are replaced only when the later entry has them.
			reqSchema.put(tableName, reqColumns);
			if (schemaObj.has("description")) {
				description.put(tableName, schemaObj.getString("description"));
			}
			if (schemaObj.has("synonyms")) {
				synonyms.put(tableName, schemaObj.getJSONArray("synonyms"));
			}
		});

		// All three keys are always sent, as "{}" when nothing was collected.
		jsonObject.put("schema", reqSchema.toString());
		jsonObject.put("description", description.toString());
		jsonObject.put("synonyms", synonyms.toString());
		// The flag alone adds nothing; a time zone must also be present.
		if (reading.isDateFormating() && reading.getTimeZone() != null) {
			jsonObject.put("date_formatting", true);
			jsonObject.put("timezone", reading.getTimeZone());
		}
		return jsonObject;

	}

	/**
	 * Requires non-empty text and copies only the options that are set; variations becomes best_of
	 * and is omitted at 0.
	 */
	private static JSONObject getGenerateJSONObject(Reading reading) throws AIException {
		JSONObject jsonObject = new JSONObject();
		if (reading.getText() != null && !reading.getText().isEmpty()) {
			jsonObject.put("prompt", reading.getText());
		} else {
			throw new IllegalStateException("Prompt/Text cannot be null");
		}

		if (reading.getContext() != null && !reading.getContext().isEmpty()) {
			jsonObject.put("system_prompt", reading.getContext());
		}

		if (reading.getTop_k() != null) {
			jsonObject.put("top_k", reading.getTop_k());
		}
		if (reading.getTop_p() != null) {
			jsonObject.put("top_p", reading.getTop_p());
		}
		if (reading.getVariations() != 0) {
			jsonObject.put("best_of", reading.getVariations());
		}
		if (reading.getTemperature() != null) {
			jsonObject.put("temperature", reading.getTemperature());
		}

		// max_tokens is always sent: null or 0 falls back to 1000.
		if (reading.getMax_tokens() == null || reading.getMax_tokens() == 0) {
			jsonObject.put("max_tokens", 1000);
		} else {
			jsonObject.put("max_tokens", reading.getMax_tokens());
		}

		if (reading.getModel() != null) {
			jsonObject.put("model", reading.getModel());
		}
		return jsonObject;
	}

	/**
	 * Nests content, a one-item tasks array and optional constraints under a top-level data key;
	 * unlike generate, empty text passes here and only null is rejected.
	 */
	private static JSONObject getInsightsJSONOject(Reading reading) throws AIException {
		JSONObject jsonObject = new JSONObject();

		if (reading.getText() == null) {
			throw new IllegalStateException("Prompt/Text cannot be null");
		}
		jsonObject.put("content", reading.getText());

		JSONArray tasks = new JSONArray();
		tasks.put(reading.getTask());

		jsonObject.put("tasks", tasks);

		JSONObject constraints = new JSONObject();
		// Length becomes a constraint only for keywords (as limit) or summary (as length); any
		// other task leaves constraints empty and unsent. Example: task summary with length 3
		// gives {summary: {length: 3}}. A set length with a null task throws NullPointerException
		// at equals.
		if (reading.getLength() != null) {
			JSONObject taskConstraint = new JSONObject();
			if (reading.getTask().equals("keywords")) {
				taskConstraint.put("limit", reading.getLength());
				constraints.put(reading.getTask(), taskConstraint);
			} else if (reading.getTask().equals("summary")) {
				taskConstraint.put("length", reading.getLength());
				constraints.put(reading.getTask(), taskConstraint);
			}

			if (!constraints.isEmpty()) {
				jsonObject.put("constraints", constraints);
			}
		}

		jsonObject.put("id", "platformai-001");

		return new JSONObject().put("data", jsonObject);
	}

	/**
	 * Only null text is rejected; length and tone are added only when set.
	 */
	private static JSONObject getRephraseJSONObject(Reading reading) {
		JSONObject jsonObject = new JSONObject();
		if (reading.getText() == null) {
			throw new IllegalStateException("Prompt/Text cannot be null");
		}
		JSONObject rephraseObj = new JSONObject();
		rephraseObj.put("id", "platformai-001");
		rephraseObj.put("content", reading.getText());
		if (reading.getLength() != null) {
			rephraseObj.put("length", reading.getLength());
		}
		if (reading.getTone() != null) {
			rephraseObj.put("tone", reading.getTone());
		}
		jsonObject.put("data", rephraseObj);
		return jsonObject;
	}

	/**
	 * The context becomes the single element of reference_context without a null check, and only
	 * the exact format mail_reply adds reply_mail: true.
	 */
	private static JSONObject getFAQJSONObject(Reading reading) {
		JSONObject jsonObject = new JSONObject();
		if (reading.getText() == null) {
			throw new IllegalStateException("Prompt/Text cannot be null");
		}
		JSONObject faqObj = new JSONObject();
		faqObj.put("id", "platformai-001");
		faqObj.put("query", reading.getText());
		JSONArray reference_context = new JSONArray();
		reference_context.put(reading.getContext());
		faqObj.put("reference_context", reference_context);
		if (reading.getFormat() != null && reading.getFormat().equals("mail_reply")) {
			faqObj.put("reply_mail", true);
		}
		jsonObject.put("data", faqObj);
		return jsonObject;
	}

	
}
