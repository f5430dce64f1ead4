/*
 * Parses SiliconFlow chat and text completions into a TextGeneration and reshapes streamed output.
 * processStreamChunk takes raw server-sent event lines, keeps the "data: " lines holding JSON
 * objects, and uses processStreamObject to reduce each to a "stream.chunk" object wrapped as
 * {"event":"generate","data":...}. When a body is marked "stream": true, getResponse first folds
 * those wrapped chunks back into a single-choice completion with convertStreamDataToCompletion. It
 * then reads metadata, usage and "choices", mapping each choice's message or text, tool calls and
 * finish reason into SiliconFlowTextImpl entries.
 */
package com.zoho.platformai.ai.responseparser.siliconflow;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.FunctionImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiliconFlowTextGenrationImpl extends TextGenerationImpl {

	public static final Logger LOGGER = Logger.getLogger(SiliconFlowTextGenrationImpl.class.getName());
	public static TextGeneration getResponse(HashMap<String, Object> responseMap,String aiVendor) throws AIException {
		SiliconFlowUtil.checkError(responseMap);

		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));

		// Streamed bodies are folded first so the rest of this method reads one shape; getBoolean
		// throws if "stream" holds a value it cannot read as a boolean.
		if (responseObj.has("stream") && responseObj.getBoolean("stream")) {
			responseObj = convertStreamDataToCompletion(responseObj);
		}
		
		List<Text> texts = new ArrayList<>();
		SiliconFlowTextGenrationImpl textGeneration = new SiliconFlowTextGenrationImpl();
		
		JSONArray responseList = null;
		
		if(responseObj.has("object")) { 
			textGeneration.setObject(responseObj.getString("object"));
		}

		// "created" is required here, since getLong throws when it is absent, which is why the
		// stream converter fills it.
		textGeneration.setCreatedTime(responseObj.getLong("created"));
		textGeneration.setModel(responseObj.has("model") ? responseObj.getString("model") : null);
		// optBoolean yields false when "stream" is absent.
		textGeneration.setStream(responseObj.optBoolean("stream"));
		if (responseObj.has("system_fingerprint")) {
			// A fingerprint that getString rejects, such as a number or JSON null, is logged and
			// left unset instead of failing the parse.
			try {
				String fingerPrint = responseObj.getString("system_fingerprint");
				textGeneration.setSystem_fingerprint(fingerPrint);
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE,"System finger print :: {0}",responseObj.get("system_fingerprint"));
			}
		}
		// Usage is optional here, unlike in the embeddings parser.
		if (responseObj.has("usage")) {
			textGeneration.setUsage(new SiliconFlowUsageImpl(responseObj.getJSONObject("usage")));
		}

		
		{
			responseList = responseObj.getJSONArray("choices");
			// Pre-sized with nulls so choices can be placed by their "index" whatever order they
			// arrive in. With two choices arriving as index 1 then index 0, the list becomes
			// [second, first]. An index at or beyond the choice count throws
			// IndexOutOfBoundsException.
			List<Text> indexTexts = new ArrayList<>(Collections.nCopies(responseList.length(), null));
			for (int i = 0; i < responseList.length(); i++) {

				JSONObject responseDataObj = responseList.getJSONObject(i);
				SiliconFlowTextImpl text = new SiliconFlowTextImpl();
				
				if(responseDataObj.has("message")) {
					JSONObject message = responseDataObj.getJSONObject("message");
					// A message must carry a string "role"; getString throws otherwise.
					text.setRole(message.getString("role"));

					// A null or missing content, as in a message carrying only tool calls, leaves
					// both content and text unset.
					if(message.has("content") && !message.isNull("content")) {
						text.setContent(message.getString("content"));
						text.setText(message.getString("content"));
					}
					if(message.has("reasoning_content") && !message.isNull("reasoning_content")) {
						text.setReasoning_content(message.getString("reasoning_content"));
					}

					if (message.has("tool_calls")) {
						List<Tool> contents = new ArrayList<>();
	
						JSONArray toolCalls = message.getJSONArray("tool_calls");
						// Each tool call needs string "id", "type", function "name" and
						// "arguments"; any missing one throws JSONException.
						for (int tc = 0; tc < toolCalls.length(); tc++) {
							JSONObject toolCall = toolCalls.getJSONObject(tc);
							ToolImpl tool = new ToolImpl();
							tool.setId(toolCall.getString("id"));
							tool.setType(toolCall.getString("type"));
	
							JSONObject funcObj = toolCall.getJSONObject("function");
							FunctionImpl function = new FunctionImpl();
							function.setName(funcObj.getString("name"));
							function.setArguments(funcObj.getString("arguments"));
							tool.setFunction(function);
							contents.add(tool);
						}
						text.setTool_calls(contents);
					}
					if(responseDataObj.has("finish_reason")) {
						String finishReasonStr = responseDataObj.getString("finish_reason");
						String fr;
						// Provider reasons map to platform labels: "stop" to STOP, "length" to
						// MAXTOKENS, "tool_calls" to TOOL_CALLS and "content_filter" to
						// CONTENT_FILTER. Any other value is logged and reported as STOP.
						if (finishReasonStr.equals("stop")) {
							fr = PlatformAIConstants.FinishReason.STOP.getLabel();
						} else if (finishReasonStr.equals("length")) {
							fr = PlatformAIConstants.FinishReason.MAXTOKENS.getLabel();
						} else if (finishReasonStr.equals("tool_calls")) {
							fr = PlatformAIConstants.FinishReason.TOOL_CALLS.getLabel();
						} else if (finishReasonStr.equals("content_filter")) {
							fr = PlatformAIConstants.FinishReason.CONTENT_FILTER.getLabel();
						} else {
							LOGGER.log(Level.SEVERE,"Unknown finish reason {0}",finishReasonStr);
							fr = PlatformAIConstants.FinishReason.STOP.getLabel();
						}
						text.setFinish_reason(fr);
						// The generation-level finish reason comes from the first choice that has
						// one.
						if (textGeneration.getFinish_reason() == null) {
							textGeneration.setFinish_reason(fr);
						}
					}
				} else if(responseDataObj.has("text")) {
					if(responseDataObj.has("reasoning_content") && !responseDataObj.isNull("reasoning_content")) {
						text.setReasoning_content(responseDataObj.getString("reasoning_content"));
					}
					text.setContent(responseDataObj.getString("text"));
				}

				// If any choice lacks "index", the data becomes only the unindexed choices in
				// arrival order. Otherwise it is the index-ordered list, where unfilled slots stay
				// null.
				if (responseList.getJSONObject(i).has("index")) {
					indexTexts.set(responseDataObj.getInt("index"), text);
				} else {
					texts.add(text);
				}
			}

			if (texts.isEmpty()) {
				textGeneration.setData(indexTexts);
			} else {
				textGeneration.setData(texts);
			}
		}

		return textGeneration;
	}

	/**
	 * Returns null for null or empty input; otherwise returns an array that is empty when no line
	 * yields content or reasoning.
	 */
	public static JSONArray processStreamChunk(JSONArray eventsArr) {
		LOGGER.log(Level.FINE,"Events Array {0}",eventsArr);
		if (eventsArr != null && eventsArr.length() > 0) {
			JSONArray resultArr = new JSONArray();
			for (int i = 0; i < eventsArr.length(); i++) {
				String data = eventsArr.optString(i);
				if (data != null && data.startsWith("data: ")) {
					// The "data: " pattern has no regex metacharacters, so replaceFirst strips
					// just the prefix, and trim removes surrounding whitespace such as the line
					// break.
					data = data.replaceFirst("data: ", "").trim();
					// Payloads that are not brace-delimited objects are skipped without logging.
					if (data.startsWith("{") && data.endsWith("}")) {
						try {
							JSONObject dataObj = new JSONObject(data);
							JSONObject resultObj = processStreamObject(dataObj);
							LOGGER.log(Level.FINE,"Stream Result Object {0}",resultObj);
							// processStreamObject adds id and model metadata even to empty chunks,
							// so only chunks with text or reasoning are forwarded.
							if ((resultObj != null) && (resultObj.has("results") || resultObj.has("reasoning_content"))) {
								JSONObject containerObj = new JSONObject();
								containerObj.put("data", resultObj);
								containerObj.put("event", "generate");
								resultArr.put(containerObj);
							}
						} catch (JSONException je) {
							// A malformed chunk is logged and skipped; the remaining lines are
							// still processed.
							LOGGER.log(Level.SEVERE,"Exception occurred", je);
						}
					}
				}
			}
			LOGGER.log(Level.FINE,"Result Array {0}",resultArr);
			return resultArr;
		}
		return null;
	}

	/**
	 * Reads only the first choice. The "object" type chooses the field: a "chat.completion.chunk"
	 * delta gives content and reasoning, and "text_completion" gives the choice's "text".
	 * optString turns missing or null content into "", which the empty checks below discard.
	 */
	private static JSONObject processStreamObject(JSONObject streamObj) {
		if (streamObj != null) {
			JSONObject resultObj = new JSONObject();
			String text = null;
			String type = streamObj.optString("object");
			String reasoning = null;
			JSONArray choicesArr = streamObj.optJSONArray("choices");
			if (choicesArr != null) {
				JSONObject choiceObj = choicesArr.optJSONObject(0);
				if (choiceObj != null) {
					if (choiceObj.has("delta") && "chat.completion.chunk".equalsIgnoreCase(type)) {
						JSONObject deltaObj = choiceObj.getJSONObject("delta");
						text = deltaObj.optString("content");
						reasoning = deltaObj.optString("reasoning_content",null);
					} else if ("text_completion".equalsIgnoreCase(type)) {
						text = choiceObj.optString("text");
					}
				}
				if (text != null && !text.isEmpty()) {
					// "results" always holds exactly one string, which the stream converter reads
					// at position 0.
					JSONArray resultsArr = new JSONArray();
					resultsArr.put(text);
					resultObj.put("results", resultsArr);
				}
				if (reasoning != null && !reasoning.isEmpty()) {
					resultObj.put("reasoning_content", reasoning);
				}
			}
			resultObj.put("id", streamObj.optString("id"));
			resultObj.put("model", streamObj.optString("model"));
			resultObj.put("object", "stream.chunk");
			if(streamObj.has("system_fingerprint") && !streamObj.isNull("system_fingerprint")) {
				resultObj.put("system_fingerprint", streamObj.getString("system_fingerprint"));
			}
			
			// optLong gives 0 when "created" is absent.
			resultObj.put("created", streamObj.optLong("created"));
			return resultObj;
		}
		return null;
	}
	/**
	 * Joins the first "results" entry of each chunk, in order, into a single choice, and the
	 * reasoning of each chunk into its reasoning. Metadata comes from the first chunk that has
	 * results. Returns null when "data" is absent, and getResponse then fails on that null.
	 */
	private static JSONObject convertStreamDataToCompletion(JSONObject responseObj) {
		LOGGER.log(Level.FINE,"Response Object {0}",responseObj);
		if (responseObj != null && responseObj.has("data")) {
			JSONArray responseArr = responseObj.getJSONArray("data");
			JSONObject dataObj = new JSONObject();
			StringBuilder textDataBuilder = new StringBuilder();
			StringBuilder reasoningBuilder = new StringBuilder();
			for (int i = 0; i < responseArr.length(); i++) {
				JSONObject streamObj = responseArr.getJSONObject(i);
				JSONObject tempObj = streamObj.has("data") ? streamObj.getJSONObject("data") : new JSONObject();
				// optString gives "" when there is no reasoning, so reasoning is collected from
				// every chunk, including those without results.
				reasoningBuilder.append(tempObj.optString("reasoning_content"));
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
						// A missing fingerprint is stored as "", which getResponse then keeps as
						// the fingerprint.
						dataObj.put("system_fingerprint", tempObj.optString("system_fingerprint"));
					}
					if (!dataObj.has("created")) {
						dataObj.put("created", tempObj.optLong("created"));
					}
					JSONArray resultArr = tempObj.getJSONArray("results");
					// Chunks are concatenated in array order: "Hel" then "lo" yields "Hello".
					textDataBuilder.append(resultArr.optString(0, ""));
				}
			}
			// When no chunk has results, "created" is set to 0 so getResponse can still read it.
			if (!dataObj.has("created")) {
				dataObj.put("created", 0L);
			}
			JSONArray choicesArr = new JSONArray();
			// The single choice has "text" and no "index" or "message", so getResponse takes its
			// text branch and adds it unindexed; role, tool calls and finish reason are not
			// rebuilt.
			JSONObject choice = new JSONObject().put("text", textDataBuilder.toString());
			if (reasoningBuilder.length() > 0) {
				choice.put("reasoning_content", reasoningBuilder.toString());
			}
			choicesArr.put(choice);
			dataObj.put("choices", choicesArr);
			dataObj.put("stream", true);
			LOGGER.log(Level.FINE,"Data Object {0}",dataObj);
			return dataObj;
		}
		return null;
	}
}
