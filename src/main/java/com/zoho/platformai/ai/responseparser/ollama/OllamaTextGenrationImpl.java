/*
 * Turns Ollama replies into the platform's TextGeneration model and reshapes streamed chunks into
 * platform events. getResponse accepts three body shapes: an OpenAI-style "choices" array, a
 * native single "message" with "done_reason", and a body flagged "stream":true.
 * convertStreamDataToCompletion first folds the streamed shape into one "choices" entry with
 * "text". processStreamChunk turns raw "data: " lines into "generate" events through
 * processStreamObject. mapFinishReason converts vendor finish reasons into platform labels.
 */
package com.zoho.platformai.ai.responseparser.ollama;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.FunctionImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OllamaTextGenrationImpl extends TextGenerationImpl {

	public static final Logger LOGGER = Logger.getLogger(OllamaTextGenrationImpl.class.getName());

	public static TextGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {

		// Called before parsing, so an exception from the check propagates before the body is
		// read.
		OllamaUtil.checkError(responseMap);
		
		JSONObject responseObj=new JSONObject(String.valueOf(responseMap.get("response"))); // NO I18N
		// A streamed body is replaced by a single-choice completion before any field below is
		// read.
		if (responseObj.has("stream") && responseObj.getBoolean("stream")) {
			responseObj = convertStreamDataToCompletion(responseObj);
		}

		List<Text> texts = new ArrayList<>();

		OllamaTextGenrationImpl textGeneration = new OllamaTextGenrationImpl();
		textGeneration.setModel(responseObj.has("model") ? responseObj.getString("model") : null);
		textGeneration.setStream(responseObj.optBoolean("stream")); // No I18N

		if(responseObj.has("object")) {
			textGeneration.setObject(responseObj.getString("object"));
		}
		// OpenAI-style "created" epoch seconds win. Otherwise the native ISO-8601 "created_at" is
		// parsed, and getEpochSecond drops its fractional seconds. A value Instant.parse rejects
		// is logged and the created time stays unset.
		if(responseObj.has("created")){
			textGeneration.setCreatedTime(responseObj.getLong("created"));
		} else if (responseObj.has("created_at")) {
			try {
				String createdAtStr = responseObj.getString("created_at");
				Instant instant = Instant.parse(createdAtStr);
				textGeneration.setCreatedTime(instant.getEpochSecond());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Could not parse created_at timestamp: {0}", responseObj.get("created_at")); // No I18N
			}
		}
		if(responseObj.has("system_fingerprint")) {
			// If getString fails on the value, it is logged and the fingerprint stays unset rather
			// than failing the whole parse.
			try {
				String fingerPrint=responseObj.getString("system_fingerprint");
				textGeneration.setSystem_fingerprint(fingerPrint);
			}catch(JSONException e) {
				LOGGER.log(Level.SEVERE, "System finger print :: {0}", responseObj.get("system_fingerprint")); // No I18N
			}

		}

		// A "usage" object wins. Native replies instead carry prompt_eval_count and eval_count at
		// the top level, and the two-argument constructor sums them into the total.
		if(responseObj.has("usage")){
			textGeneration.setUsage(new OllamaUsageImpl(responseObj.getJSONObject("usage")));
		} else if (responseObj.has("prompt_eval_count") || responseObj.has("eval_count")) {
			textGeneration.setUsage(new OllamaUsageImpl(responseObj, true));
		}


		if(responseObj.has("choices")){

			JSONArray responseList = responseObj.getJSONArray("choices");
			// Pre-filled with one null per choice so that set(index) can place choices that arrive
			// out of order. Every "index" must lie between 0 and length minus 1 or set throws, and
			// slots no choice fills stay null.
			List<Text> indexTexts = new ArrayList<>(Collections.nCopies(responseList.length(), null));
			for(int i = 0; i < responseList.length(); i++){
				JSONObject responseDataObj = responseList.getJSONObject(i);
				OllamaTextImpl text = new OllamaTextImpl();
				if (responseDataObj.has("message")) {
					JSONObject message = responseDataObj.getJSONObject("message");

					// getString throws when a message has no "role", so every message must carry
					// one.
					text.setRole(message.getString("role"));
					// A null content, as in a tool-call-only message, leaves content and text
					// unset.
					if (message.has("content") && !message.isNull("content")) {
						text.setContent(message.getString("content"));
						text.setText(message.getString("content"));
					}
					if (message.has("reasoning_content") && !message.isNull("reasoning_content")) {
						text.setReasoning_content(message.getString("reasoning_content"));
					}
					if(message.has("tool_calls")){
						List<Tool> contents = new ArrayList<>();
						JSONArray toolCalls = message.getJSONArray("tool_calls");
						for (int tc = 0; tc < toolCalls.length(); tc++) {
							JSONObject toolCall = toolCalls.getJSONObject(tc);
							ToolImpl tool = new ToolImpl();
							if(toolCall.has("id")) {
								tool.setId(toolCall.getString("id"));
							}
							if(toolCall.has("type")) {
								tool.setType(toolCall.getString("type"));
							}
							// Each tool call must hold a "function" object with a "name". Its
							// "arguments" value, of whatever JSON type, is stored through
							// CommonUtil.getString.
							JSONObject funcObj = toolCall.getJSONObject("function");
							FunctionImpl function = new FunctionImpl();
							function.setName(funcObj.getString("name"));
							function.setArguments(CommonUtil.getString(funcObj.get("arguments")));
							tool.setFunction(function);
							contents.add(tool);
						}
						text.setTool_calls(contents);
					}
					// Each choice keeps its own mapped reason, while the generation takes the
					// first one seen. Choices ending "length" then "stop" give the generation the
					// MAXTOKENS label.
					if(responseDataObj.has("finish_reason")){
						String finishReasonStr = responseDataObj.getString("finish_reason");
						String fr = mapFinishReason(finishReasonStr);
						text.setFinish_reason(fr);
						if (textGeneration.getFinish_reason() == null) {
							textGeneration.setFinish_reason(fr);
						}
					}
				} else if (responseDataObj.has("text")) {
					text.setContent(responseDataObj.getString("text"));
					text.setText(responseDataObj.getString("text"));
					if (responseDataObj.has("reasoning_content") && !responseDataObj.isNull("reasoning_content")) {
						text.setReasoning_content(responseDataObj.getString("reasoning_content"));
					}
				}

				// Indexed and unindexed choices are collected separately. If even one choice lacks
				// "index", texts is non-empty and only the unindexed choices become the data.
				if(responseList.getJSONObject(i).has("index")){
					indexTexts.set(responseDataObj.getInt("index"), text);
				}else{
					texts.add(text);
				}
			}
			if(texts.isEmpty()){
				textGeneration.setData(indexTexts);
			}else{
				textGeneration.setData(texts);
			}
		} else {
			// Native replies hold one top-level "message". A body without it still yields one
			// empty text entry.
			OllamaTextImpl text = new OllamaTextImpl();
			if(responseObj.has("message")){
				JSONObject message = responseObj.getJSONObject("message");
				text.setRole(message.getString("role"));
				// Content is taken only when CommonUtil.isValidString accepts it.
				if(message.has("content") && CommonUtil.isValidString(message.getString("content"))) {
					text.setContent(message.getString("content"));
					text.setText(message.getString("content"));
				}
				if(message.has("tool_calls")){
					JSONArray toolCallsArr = message.getJSONArray("tool_calls");
					ArrayList<Tool> toolCallList=new ArrayList<Tool>();
					for(int j = 0; j < toolCallsArr.length(); j++){
						JSONObject toolCallsObj = toolCallsArr.getJSONObject(j);
						ToolImpl tool = new ToolImpl();
						if(toolCallsObj.has("id")) {
							tool.setId(toolCallsObj.getString("id"));
						}
						if(toolCallsObj.has("type")) {
							tool.setType(toolCallsObj.getString("type"));
						}
						JSONObject functionObj = toolCallsObj.getJSONObject("function");
						FunctionImpl function = new FunctionImpl();
						function.setName(functionObj.getString("name"));
						function.setArguments(CommonUtil.getString(functionObj.get("arguments")));
						tool.setFunction(function);
						toolCallList.add(tool);
					}
					text.setTool_calls(toolCallList);
					// Tool calls mark the finish reason as TOOL_CALLS. Ollama still reports
					// "done_reason":"stop" for them, so "done_reason" is read only without tool
					// calls.
					text.setFinish_reason(PlatformAIConstants.FinishReason.TOOL_CALLS.getLabel());
					if (textGeneration.getFinish_reason() == null) {
						textGeneration.setFinish_reason(PlatformAIConstants.FinishReason.TOOL_CALLS.getLabel());
					}
				}

				// For example, "done_reason":"length" maps to the MAXTOKENS label.
				if(responseObj.has("done_reason") && !message.has("tool_calls")){
					String finishReasonStr = responseObj.getString("done_reason");
					String fr = mapFinishReason(finishReasonStr);
					text.setFinish_reason(fr);
					if (textGeneration.getFinish_reason() == null) {
						textGeneration.setFinish_reason(fr);
					}
				}

			}
			texts.add(text);
			textGeneration.setData(texts);
		}

		return textGeneration;
	}

	/**
	 * Maps stop to STOP, length to MAXTOKENS, tool_calls to TOOL_CALLS and content_filter to
	 * CONTENT_FILTER. Null falls back to STOP without logging. Any other string is logged as
	 * SEVERE and also becomes STOP.
	 */
	private static String mapFinishReason(String finishReasonStr) {
		if (finishReasonStr == null) {
			return PlatformAIConstants.FinishReason.STOP.getLabel();
		}
		String fr;
		if(finishReasonStr.equals("stop")){
			fr = PlatformAIConstants.FinishReason.STOP.getLabel();
		}else if(finishReasonStr.equals("length")){
			fr = PlatformAIConstants.FinishReason.MAXTOKENS.getLabel();
		}else if(finishReasonStr.equals("tool_calls")){
			fr = PlatformAIConstants.FinishReason.TOOL_CALLS.getLabel();
		}else if(finishReasonStr.equals("content_filter")){
			fr = PlatformAIConstants.FinishReason.CONTENT_FILTER.getLabel();
		}else{
			LOGGER.log(Level.SEVERE,"Unknown finish reason {0}", finishReasonStr); // No I18N
			fr = PlatformAIConstants.FinishReason.STOP.getLabel();
		}
		return fr;
	}

	/**
	 * Processes the stream chunk and returns the JSONArray containing the processed events
	 * @param eventsArr
	 * @return the final processed JSONArray of events with the "results" value
	 */

	public static JSONArray processStreamChunk(JSONArray eventsArr) {
		LOGGER.log(Level.FINE, "Events Array {0}", new String[]{ String.valueOf(eventsArr) }); // No I18N

		// Null or empty input returns null. Input whose lines all fail the checks below returns an
		// empty array.
		if(eventsArr != null && eventsArr.length() > 0) {

			JSONArray resultArr = new JSONArray();

			for (int i = 0; i < eventsArr.length(); i++) {
				String data = eventsArr.optString(i);
				// Only elements that start with "data: " and hold a braced payload are parsed, so
				// a line such as data: [DONE] is skipped.
				if (data != null && data.startsWith("data: ")) {
					data = data.replaceFirst("data: ", "").trim();
					if (data.startsWith("{") && data.endsWith("}")) {
						// A malformed line is logged and skipped, so the rest of the batch still
						// converts.
						try {
							JSONObject dataObj = new JSONObject(data);
							JSONObject resultObj = processStreamObject(dataObj);

							LOGGER.log(Level.FINE, "Stream Result Object {0}", new String[]{ String.valueOf(resultObj) }); // No I18N

							// Chunks with neither text nor reasoning, such as a delta carrying
							// only a role, produce no event.
							if (resultObj != null && (resultObj.has("results") || resultObj.has("reasoning_content"))) {
								JSONObject containerObj = new JSONObject();
								containerObj.put("data", resultObj);
								containerObj.put("event", "generate"); // No I18N
								resultArr.put(containerObj);
							}

						} catch (JSONException je) {
							LOGGER.log(Level.SEVERE, "Exception occurred", je); // No I18N
						}
					}
				}
			}

			LOGGER.log(Level.FINE, "Result Array {0}", new String[]{ String.valueOf(resultArr) }); // No I18N
			return resultArr;
		}
		return null;
	}



	/**
	 * Processes the stream object and returns the required info for the same along
	 * with the "results" if found
	 *
	 * @param streamObj
	 * @return required info on the stream object with the processed data
	 */
	private static JSONObject processStreamObject(JSONObject streamObj) {
		// Reads only the first choice. It takes delta content and reasoning when "object" is
		// chat.completion.chunk, or "text" when it is text_completion; any other type yields no
		// text.
		if (streamObj != null) {
			JSONObject resultObj = new JSONObject();
			String text = null;
			String type = streamObj.optString("object"); // No I18N
			String reasoning = null;
			JSONArray choicesArr = streamObj.optJSONArray("choices"); // No I18N
			if (choicesArr != null) {
				JSONObject choiceObj = choicesArr.optJSONObject(0);
				if (choiceObj != null) {
					if (choiceObj.has("delta") && "chat.completion.chunk".equalsIgnoreCase(type)) { // No I18N
						JSONObject deltaObj = choiceObj.getJSONObject("delta");
						text = deltaObj.optString("content");
						reasoning = deltaObj.optString("reasoning_content", null);
					} else if ("text_completion".equalsIgnoreCase(type)) { // No I18N
						text = choiceObj.optString("text");
					}
				}
				// Empty text is left out, so a chunk whose delta has no content gets no "results"
				// key.
				if (text != null && !text.isEmpty()) {
					
					JSONArray resultsArr = new JSONArray();
					resultsArr.put(text);
					resultObj.put("results", resultsArr);
				}
				if (reasoning != null && !reasoning.isEmpty()) {
					resultObj.put("reasoning_content", reasoning);
				}
			}

			// Metadata is copied for every chunk, with "object" replaced by stream.chunk and a
			// missing "created" stored as 0.
			resultObj.put("id", streamObj.optString("id")); // No I18N
			resultObj.put("model", streamObj.optString("model")); // No I18N
			resultObj.put("object", "stream.chunk"); // No I18N
			if (streamObj.has("system_fingerprint") && !streamObj.isNull("system_fingerprint")) { // No I18N
				resultObj.put("system_fingerprint", streamObj.getString("system_fingerprint")); // No I18N
			}
			resultObj.put("created", streamObj.optLong("created")); // No I18N

			return resultObj;
		}
		return null;
	}


	/**
	 * Concatenates the first result string of each event, in order, and the reasoning of each
	 * event into one reasoning text. Metadata comes from the first event that has results. Returns
	 * null when there is no "data" array, which the caller then dereferences.
	 */
	private static JSONObject convertStreamDataToCompletion(JSONObject responseObj) {
		LOGGER.log(Level.FINE, "Response Object {0}", new String[] {
				String.valueOf(responseObj)
		});
		if (responseObj != null && responseObj.has("data")) {
			JSONArray responseArr = responseObj.getJSONArray("data");
			JSONObject dataObj = new JSONObject();
			StringBuilder textDataBuilder = new StringBuilder();
			StringBuilder reasoningBuilder = new StringBuilder();

			for (int i = 0; i < responseArr.length(); i++) {
				JSONObject streamObj = responseArr.getJSONObject(i);
				// An event without an inner "data" object is treated as empty and contributes
				// nothing.
				JSONObject tempObj = streamObj.has("data") ? streamObj.getJSONObject("data") : new JSONObject(); // No I18N
				// optString returns an empty string when the key is absent, so such events add
				// nothing to the reasoning.
				reasoningBuilder.append(tempObj.optString("reasoning_content")); // No I18N

				if (tempObj.has("results")) {
					if (!dataObj.has("id")) {
						dataObj.put("id", tempObj.optString("id"));
					}
					if (!dataObj.has("model")) {
						dataObj.put("model", tempObj.optString("model"));
					}
					if (!dataObj.has("object")) {
						dataObj.put("object", tempObj.optString("object"));
					}
					if (!dataObj.has("system_fingerprint")) {
						// optString stores an empty string when the first event with results lacks
						// a fingerprint, and getResponse then sets that empty value.
						dataObj.put("system_fingerprint", tempObj.optString("system_fingerprint"));
					}
					if (!dataObj.has("created")) {
						dataObj.put("created", tempObj.optLong("created"));
					}

					JSONArray resultArr = tempObj.getJSONArray("results");
					// Only the first string of each results array is appended. Events with ["Hel"]
					// then ["lo"] give the text Hello.
					textDataBuilder.append(resultArr.optString(0, ""));
				}
			}

			JSONArray choicesArr = new JSONArray();
			JSONObject choice = new JSONObject().put("text", textDataBuilder.toString());
			if (reasoningBuilder.length() > 0) {
				choice.put("reasoning_content", reasoningBuilder.toString()); // No I18N
			}
			choicesArr.put(choice);
			dataObj.put("choices", choicesArr);
			// Keeps the stream flag so getResponse records the reply as streamed. Because it has
			// "choices" with "text", the text branch parses it.
			dataObj.put("stream", true);
			LOGGER.log(Level.FINE, "Data Object {0}", new String[] {
					String.valueOf(dataObj)
			});

			return dataObj;
		}
		return null;
	}

}
