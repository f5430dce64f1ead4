/*
 * Turns a raw Anthropic response map into a TextGeneration, and reshapes streamed server-sent
 * event lines into chunk objects. getResponse first lets AnthropicUtil.checkError throw on a
 * missing, unparseable or error response, then parses the JSON. When that JSON is flagged as a
 * stream, convertStreamDataToCompletion folds its chunks back into one message or completion
 * object, so the streamed and the non-streamed paths share the same parsing. processStreamChunk is
 * the streaming side: it filters event lines, hands each JSON data line to processStreamObject,
 * and wraps each result under "data" (text or thinking) or "metadata" (usage, stop reason, ids),
 * the same two keys that convertStreamDataToCompletion reads.
 */
package com.zoho.platformai.ai.responseparser.anthropic;

import com.zoho.platformai.ai.constants.AnthropicConstants;
import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.FunctionImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolImpl;
import com.zoho.platformai.ai.model.Usage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnthropicTextGenerationImpl extends TextGenerationImpl {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(AnthropicTextGenerationImpl.class.getName());

	public static TextGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
		
		// Must run before any parsing: it throws when the map has no "response", when the value is
		// not a JSON object, or when that object has an "error" key.
		AnthropicUtil.checkError(responseMap, aiVendor);

		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));

		AnthropicTextGenerationImpl textGeneration = new AnthropicTextGenerationImpl();

		// A streamed response keeps its chunks under "data". They are merged into the non-streamed
		// shape first, so the type branches below handle both cases.
		if (responseObj.has("stream") && responseObj.getBoolean("stream")) {

			responseObj = convertStreamDataToCompletion(responseObj);

			textGeneration.setStream(true);

			textGeneration.setObject("stream.chunk");

		}

		// Falls back to the current time in milliseconds when "created" is absent, which is always
		// the case for a merged stream.
		textGeneration.setCreatedTime(responseObj.optLong("created", System.currentTimeMillis()));

		List<Text> texts = new ArrayList<>();

		// getString throws JSONException if "type" is missing. A type other than "message" or
		// "completion" returns a generation with no data set.
		String type = responseObj.getString("type");

		if (type.equals("message")) {

			textGeneration.setModel(responseObj.has("model") ? responseObj.getString("model") : null);

			JSONArray content = responseObj.getJSONArray("content");

			List<Tool> tools = new ArrayList<>();

			// One Text collects every content block of the message; blocks are never split into
			// separate entries.
			AnthropicTextImpl anthropic_text = new AnthropicTextImpl();

			anthropic_text.setRole(AnthropicConstants.Roles.ASSISTANT.label);

			StringBuilder thinkingBuf = new StringBuilder();

			StringBuilder textBuf = new StringBuilder();

			for (int i = 0; i < content.length(); i++) {

				JSONObject contentObj = content.getJSONObject(i);

				type = contentObj.getString("type");

				// Text blocks are joined in order with no separator.
				if (type.equals("text")) {

					textBuf.append(contentObj.getString("text"));

					// The whole buffer is set again after each text block, so the Text holds the
					// running concatenation: blocks "Hel" and "lo" give "Hello".
					anthropic_text.setContent(textBuf.toString());

					anthropic_text.setText(textBuf.toString());

				} else if (type.equals("thinking")) {

				
					// A missing or JSON-null thinking field is skipped rather than appended.
					if (contentObj.has("thinking") && !contentObj.isNull("thinking")) {

						thinkingBuf.append(contentObj.getString("thinking"));

					}

				} else if (type.equals("tool_use")) {

					// A tool_use block becomes a function-type tool call, with its id, its name
					// and an optional index.
					ToolImpl tool = new ToolImpl();

					tool.setId(contentObj.getString("id"));

					tool.setType("function");

					if (contentObj.has("index")) {

						tool.setIndex(contentObj.getInt("index"));
					}

					FunctionImpl function = new FunctionImpl();

					function.setName(contentObj.getString("name"));

					// The input object is stored as its JSON string: {"city":"Paris"} becomes the
					// arguments text.
					function.setArguments(contentObj.getJSONObject("input").toString());

					tool.setFunction(function);

					tools.add(tool);

					// The same list is set again on each tool block, so after the loop it holds
					// all tool calls in block order.
					anthropic_text.setTool_calls(tools);
				}
			}

			// Both "max_tokens" and "model_context_window_exceeded" map to MAXTOKENS, and
			// "refusal" maps to CONTENT_FILTER. Any unrecognised value is logged and treated as
			// STOP, so new stop reasons do not fail parsing.
			if (responseObj.has("stop_reason")) {
				
				String stopReason = responseObj.getString("stop_reason");
				
				String fr;

				if (stopReason.equals("stop") || stopReason.equals("end_turn")) {

					fr = PlatformAIConstants.FinishReason.STOP.getLabel();

				} else if (stopReason.equals("max_tokens")) {

					fr = PlatformAIConstants.FinishReason.MAXTOKENS.getLabel();
					
				} else if (stopReason.equals("stop_sequence")) {

					fr = PlatformAIConstants.FinishReason.STOP_SEQUENCE.getLabel();

				} else if (stopReason.equals("tool_use")) {

					fr = PlatformAIConstants.FinishReason.TOOL_CALLS.getLabel();
					
				} else if (stopReason.equals("pause_turn")) {

					fr = PlatformAIConstants.FinishReason.PAUSE_TURN.getLabel();
					
				} else if (stopReason.equals("refusal")) {
					
					fr = PlatformAIConstants.FinishReason.CONTENT_FILTER.getLabel();
					
				} else if (stopReason.equals("model_context_window_exceeded")) {
					
					fr = PlatformAIConstants.FinishReason.MAXTOKENS.getLabel();

				} else {

					LOGGER.log(java.util.logging.Level.SEVERE, "Unknown Anthropic stop_reason {0} - defaulting to STOP", stopReason);

					fr = PlatformAIConstants.FinishReason.STOP.getLabel();
				}
				
				anthropic_text.setFinish_reason(fr);
			}

			// Reasoning is set only when some thinking text was gathered; otherwise it stays null.
			if (thinkingBuf.length() > 0) {
				
				anthropic_text.setReasoning_content(thinkingBuf.toString());

			}

			texts.add(anthropic_text);

			// Usage is attached only when present. For a merged stream it is always present,
			// though it may be an empty object.
			if (responseObj.has("usage")) {

				Usage usage = new AnthropicUsageImpl(responseObj.getJSONObject("usage"));

				textGeneration.setUsage(usage);
			}

			textGeneration.setData(texts);

		} else if (type.equals("completion")) {

			textGeneration.setModel(responseObj.has("model") ? responseObj.getString("model") : null);

			// In the completion shape the whole text sits in "completion". No role, tools, finish
			// reason or usage are read for it.
			Text anthropic_text = new AnthropicTextImpl(responseObj.getString("completion"));

			texts.add(anthropic_text);

			textGeneration.setData(texts);

		}
		
		return textGeneration;
	}

	// convert nested JSON object to single JSON object

	private static JSONObject convertStreamDataToCompletion(JSONObject data) {

		// Walks every chunk under "data". A "data" entry adds the first result's text and
		// reasoning to two buffers. A "metadata" entry supplies usage, stop_reason, id, type and
		// model, and later chunks overwrite earlier values.
		StringBuilder response = new StringBuilder();

		StringBuilder thinking = new StringBuilder();

		JSONObject usageRes = new JSONObject();

		JSONArray dataArr = data.getJSONArray("data");

		// Defaults to "message" when no metadata chunk names a type.
		String type = "message";

		JSONObject responseObj = new JSONObject();

		for (int i = 0; i < dataArr.length(); i++) {

			JSONObject d = dataArr.getJSONObject(i);

			if (d.has("data")) {

				JSONObject d2 = d.getJSONObject("data");

				// Only the first result of each chunk is read: its "content" goes to the text and
				// its "reasoning_content" to the thinking.
				response.append(d2.getJSONArray("results").getJSONObject(0).optString("content"));

				// optString returns "" for an absent key, so a text chunk adds nothing to the
				// thinking buffer and a thinking chunk adds nothing to the text.
				thinking.append(d2.getJSONArray("results").getJSONObject(0).optString("reasoning_content"));
			}

			if (d.has("metadata")) {

				JSONObject metadata = d.getJSONObject("metadata");

				if (metadata.has("usage")) {

					JSONObject usage = metadata.getJSONObject("usage");

					// Each count is copied only when present, so a later chunk that carries only
					// output_tokens keeps the input_tokens from an earlier one.
					if (usage.has("input_tokens")) {

						usageRes.put("input_tokens", usage.getInt("input_tokens"));
					}

					if (usage.has("output_tokens")) {

						usageRes.put("output_tokens", usage.getInt("output_tokens"));
					}
				}

				if (metadata.has("stop_reason")) {

					responseObj.put("stop_reason", metadata.getString("stop_reason"));
				}

				if (metadata.has("id")) {

					responseObj.put("id", metadata.getString("id"));
				}

				if (metadata.has("type")) {

					type = metadata.getString("type");
				}

				if (metadata.has("model")) {

					responseObj.put("model", metadata.getString("model"));
				}
			}
		}

		// Rebuilds a message with a thinking block only if reasoning arrived, then exactly one
		// text block (possibly empty), plus the collected usage. For any other type no "type" key
		// is put, so getResponse's getString("type") throws.
		if (type.equalsIgnoreCase("message")) {

			JSONArray content = new JSONArray();

			if (thinking.length() > 0) {

				content.put(new JSONObject().put("type", "thinking").put("thinking", thinking.toString()));
			}

			JSONObject contentObj = new JSONObject();

			contentObj.put("type", "text");

			contentObj.put("text", response.toString());

			content.put(contentObj);

			responseObj.put("content", content);

			responseObj.put("usage", usageRes);

			responseObj.put("type", type);

		} else if (type.equalsIgnoreCase("completion")) {

			responseObj.put("completion", response.toString());

			responseObj.put("type", type);
		}

		return responseObj;
	}

	/**
	 * Returns null for a null or empty input; otherwise it returns an array, which is empty when
	 * no line yields a result.
	 */
	public static JSONArray processStreamChunk(JSONArray eventsArr) {
		
		LOGGER.log(java.util.logging.Level.FINE, "Events Array {0}", String.valueOf(eventsArr));
		
		if (eventsArr != null && eventsArr.length() > 0) {

			JSONArray resultArr = new JSONArray();
			
			for (int i = 0; i < eventsArr.length(); i++) {

				String data = eventsArr.optString(i);
				
				String type = "";

				// An "event: " line only sets a local type for logging. The type that matters is
				// read again from each data line's JSON.
				if (data != null && data.startsWith("event: ")) {
					
					type = data.replace("event: ", "").trim();
					
					LOGGER.log(java.util.logging.Level.FINE, "Stream Event {0}", type);

				}

				if (data != null && data.startsWith("data: ")) {

					data = data.replaceFirst("data: ", "").trim();

					// Only text that starts with "{" and ends with "}" is parsed; any other data
					// line is ignored.
					if (data.startsWith("{") && data.endsWith("}")) {

						try {

							JSONObject dataObj = new JSONObject(data);
							
							type = dataObj.optString("type");
							
							// These four event types are dropped without producing a chunk.
							if (!type.equalsIgnoreCase("ping") && !type.equalsIgnoreCase("content_block_start") && !type.equalsIgnoreCase("content_block_stop")
									&& !type.equalsIgnoreCase("message_stop")) {

								JSONObject resultObj = processStreamObject(dataObj);

								LOGGER.log(java.util.logging.Level.FINE, "Stream Result Object {0}", String.valueOf(resultObj));

								// Text and thinking chunks go under "data", and everything else
								// (usage, stop reason, ids) goes under "metadata". Both get the
								// event "generate".
								if (resultObj != null && resultObj.has("results")) {

									JSONObject containerObj = new JSONObject();

									containerObj.put("data", resultObj);

									containerObj.put("event", "generate");

									resultArr.put(containerObj);

								} else if (resultObj != null) {
									
									JSONObject containerObj = new JSONObject();

									containerObj.put("metadata", resultObj);

									containerObj.put("event", "generate");

									resultArr.put(containerObj);
								}
							}

						} catch (JSONException je) {

							// A malformed data line is logged and skipped, so the rest of the
							// batch still converts.
							LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred", je);
						}
					}

				}
			}
			
			LOGGER.log(java.util.logging.Level.FINE, "Result Array {0}", String.valueOf(resultArr));
			
			return resultArr;
		}

		return null;
		
	}

	/**
	 * Maps one stream event to a result object: text or thinking as an index-0 "results" entry,
	 * and message details as top-level keys. Returns null only for null input.
	 */
	private static JSONObject processStreamObject(JSONObject streamObj) {

		if (streamObj != null) {

			JSONObject resultObj = new JSONObject();

			String text = null;

			String type = streamObj.optString("type");

			// An unlisted type still returns an object holding only "object", which
			// processStreamChunk then wraps as metadata.
			switch (type.toLowerCase()) {

			case "completion":

				text = streamObj.getString("completion");

				JSONArray completionArr = new JSONArray();

				completionArr.put(new JSONObject().put("index", 0).put("content", text));

				resultObj.put("results", completionArr);

				// The legacy completion event that carries a non-null stop_reason becomes
				// metadata. Its results are removed, so processStreamChunk files it under
				// "metadata" rather than as text.
				if (streamObj.has("stop_reason") && !streamObj.isNull("stop_reason")) {

					resultObj.put("stop_reason", streamObj.getString("stop_reason"));

					if (streamObj.has("id") && !streamObj.isNull("id")) {

						resultObj.put("id", streamObj.getString("id"));
					}

					if (streamObj.has("type") && !streamObj.isNull("type")) {

						resultObj.put("type", streamObj.getString("type"));
					}

					if (streamObj.has("model") && !streamObj.isNull("model")) {

						resultObj.put("model", streamObj.getString("model"));
					}

					resultObj.remove("results");
				}

				break;

			case "message_start":
				
				// message_start supplies the starting usage and the message's type, id and model.
				JSONObject message = streamObj.optJSONObject("message");
				
				JSONObject usageObj = message.optJSONObject("usage");
				
				resultObj.put("usage", usageObj);

				resultObj.put("type", message.getString("type"));
				
				resultObj.put("id", message.getString("id"));
	
				resultObj.put("model", message.getString("model"));

				break;

			case "content_block_delta":
		
				JSONObject deltaObj = streamObj.optJSONObject("delta");
				
				// Only text_delta and thinking_delta are kept. Other delta types give an object
				// with no results, which is filed as metadata.
				if (deltaObj.has("type") && deltaObj.getString("type").equalsIgnoreCase("text_delta")) {
					
					text = deltaObj.optString("text");
					
					JSONArray resultsArr = new JSONArray();
					
					resultsArr.put(new JSONObject().put("index", 0).put("content", text));
					
					resultObj.put("results", resultsArr);

					
				} else if (deltaObj.has("type") && deltaObj.getString("type").equalsIgnoreCase("thinking_delta")) {

					String thinkingText = deltaObj.optString("thinking");

					JSONArray resultsArr = new JSONArray();

					resultsArr.put(new JSONObject().put("index", 0).put("reasoning_content", thinkingText));

					resultObj.put("results", resultsArr);
				}

				

				break;

			case "message_delta":

				// message_delta supplies the closing usage and, when present, the stop reason.
				JSONObject msgDeltaUsageObj = streamObj.optJSONObject("usage");
				
				resultObj.put("usage", msgDeltaUsageObj);
				
				JSONObject msgDeltaObj = streamObj.optJSONObject("delta");
				
				if (msgDeltaObj.has("stop_reason")) {
					
					resultObj.put("stop_reason", msgDeltaObj.getString("stop_reason"));
					
				}

				break;
			}

			// Every non-null result is tagged as a stream chunk.
			resultObj.put("object", "stream.chunk");

			return resultObj;
		}

		return null;
	}

}
