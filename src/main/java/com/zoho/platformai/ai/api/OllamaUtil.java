/*
 * Builds chat and embedding request bodies for an Ollama endpoint, sends them through
 * AINetworkClientImpl and hands the raw response map to the Ollama parsers. generateChats turns a
 * ChatReading into a chat-completions style JSON body, posts it and parses the result tagged
 * "ollama". The body carries the model, sampling options, the streaming flag, reasoning effort,
 * messages, tools, tool choice, stop sequences and response format. generateEmbeddings does the
 * same for a Reading, sending only the model and one prompt string. When streaming is on, the chat
 * builder also changes the shared CallConfiguration by installing the stream chunk parser, so it
 * must run before the request is sent.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIMessageContent;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Function;
import com.zoho.platformai.ai.model.Message;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolChoice;
import com.zoho.platformai.ai.model.ToolResult;
import com.zoho.platformai.ai.responseparser.ollama.OllamaEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.ollama.OllamaTextGenrationImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OllamaUtil {
	
	private static final Logger LOGGER = Logger.getLogger(OllamaUtil.class.getName());
	
	public static TextGeneration generateChats(ChatReading reading, CallConfiguration callConfiguration) throws AIException {
		// The body is built as an argument, so the stream parser is already set on
		// callConfiguration when postRequest runs; reading.isStream() is passed separately as the
		// stream flag for the network call.
		HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfiguration, getChatJSONObject(reading, callConfiguration), reading.isStream());
        return OllamaTextGenrationImpl.getResponse(responseMap, "ollama");
	}
	
	private static JSONObject getChatJSONObject(ChatReading reading, CallConfiguration callConfiguration) {
		JSONObject jsonObject = new JSONObject();
		
		// A missing model is rejected with IllegalStateException before any other field is built.
		if(reading.getModel() == null) {
			throw new IllegalStateException("Model cannot be null");
		}
		jsonObject.put("model", reading.getModel());
		CommonUtil.putIfNotNull(jsonObject, "temperature", reading.getTemperature());
		CommonUtil.putIfNotNull(jsonObject, "max_tokens", reading.getMax_tokens());
		CommonUtil.putIfNotNull(jsonObject, "top_p", reading.getTop_p());
		CommonUtil.putIfNotNull(jsonObject, "seed", reading.getSeed());
		// Variations of zero or less map to null, so "n" is sent only for a positive count such as
		// 3.
		CommonUtil.putIfNotNull(jsonObject, "n", reading.getVariations() > 0 ? reading.getVariations() : null);
		CommonUtil.putIfNotNull(jsonObject, "user", reading.getUserIdentifier());
		
		// Streaming needs both a handler supplier on the configuration and a streaming request;
		// then usage is asked for in the stream and processStreamChunk becomes the chunk parser.
		// In every other case "stream" is written as false.
		if(callConfiguration.getStreamResponseHandlerSupplier() != null && reading.isStream()) {
			jsonObject.put("stream", true);
			jsonObject.put("stream_options", new JSONObject().put("include_usage", true));
			callConfiguration.setStreamResponseParserFn(OllamaTextGenrationImpl::processStreamChunk);
		}
		else {
			jsonObject.put("stream", false);
		}

		// Thinking / reasoning
		String effort = reading.getReasoningEffort();
		// An explicit, non-blank reasoning effort wins; only when it is blank does enableThinking
		// decide, true giving "medium" and false giving "none". With neither set, no reasoning key
		// is written.
		if ((effort == null || effort.trim().isEmpty()) && reading.getEnableThinking() != null) {
			effort = reading.getEnableThinking() ? "medium" : "none";
		}
		if (effort != null && !effort.trim().isEmpty()) {
			// The effort is trimmed, so " high " is sent as "high".
			jsonObject.put("reasoning_effort", effort.trim());
		}
		
		JSONArray messages = new JSONArray();
		
		// Context, when present, always becomes the first message, with the system role.
		if(reading.getContext() != null) {
			messages.put(new JSONObject()
					.put("role", "system")
					.put("content", reading.getContext()));
		}

		String[] roles = reading.getRoles();
		String[] contents = reading.getContent();

		// The parallel role and content arrays are used only when their lengths match; a mismatch
		// skips all of them, and a pair with either side null is dropped.
		if(roles != null && contents != null && roles.length == contents.length) {
			for(int i = 0; i<contents.length; i++) {
				if(roles[i] != null && contents[i] != null) {
					JSONObject message = new JSONObject()
							.put("role", roles[i])
							.put("content", contents[i]);
					messages.put(message);
				}
			}
		}

		ArrayList<Message> messageList = reading.getMessages();
		if(CommonUtil.isValidArrayList(messageList)) {
			// Each Message is mapped by the first branch that applies: plain content, then a list
			// of content parts, then tool calls, then tool results. A Message matching none of
			// them adds nothing.
			for(Message msg : messageList) {
				JSONObject message = new JSONObject();
				if(msg.getRole() != null) {
					message.put("role", msg.getRole());
				}
				if (msg.getContent() != null) {
					message.put("content", msg.getContent());
					messages.put(message);
				}
				else if (msg.getContents() != null && !msg.getContents().isEmpty()) {
					JSONArray contentArray = new JSONArray();
					// Each content part keeps only those of its type and text that are non-null,
					// so a part with neither becomes an empty object.
					for (AIMessageContent content : msg.getContents()) {
						JSONObject contentJson = new JSONObject();
						if(content.getType() != null) {
							contentJson.put("type", content.getType());
						}
						if(content.getText() != null) {
							contentJson.put("text", content.getText());
						}
						contentArray.put(contentJson);
					}
					message.put("content", contentArray);
					messages.put(message);
				}
				else if( CommonUtil.isValid(msg.getTools()) ){
					// All tool calls of one Message go into a single message under "tool_calls";
					// if the Message has no role, the role of its first tool is used.
					JSONArray tool_calls = new JSONArray();
					for (Tool tool : msg.getTools()) {
						JSONObject tool_call = new JSONObject();
						JSONObject function = new JSONObject();
						function.put("name",tool.getFunction().getName());
						function.put("arguments",tool.getFunction().getArguments());
						tool_call.put("id", tool.getId());
						tool_call.put("type", tool.getType());
						tool_call.put("function", function);
						if(!message.has("role")) {
							message.put("role", tool.getRole());
						}
						tool_calls.put(tool_call);
					}
					message.put("tool_calls",tool_calls);
					messages.put(message);
				}
				else if (CommonUtil.isValid(msg.getToolResults())) {
					// Each tool result becomes its own message carrying tool_call_id, content,
					// name and role, so one Message with two results adds two entries.
					for (ToolResult toolResult : msg.getToolResults()) {
						JSONObject newMessage = new JSONObject();
						newMessage.put("tool_call_id", toolResult.getId());
						newMessage.put("content", toolResult.getContent());
						newMessage.put("name", toolResult.getName());
						newMessage.put("role", toolResult.getRole());
						messages.put(newMessage);
					}
				}
			}
		}
		
		jsonObject.put("messages", messages);
		
		if(reading.getTools() != null) {
			JSONArray toolsArray = new JSONArray();
			// Declared tools without a function are skipped; the rest are sent with the function's
			// name, description and parameters.
			for(Tool tool : reading.getTools()) {
				if(tool.getFunction()==null){
					continue;
				}
				Function function = tool.getFunction();
				JSONObject toolJson = new JSONObject()
						.put("type", tool.getType())
						.put("function", new JSONObject()
								.put("name", function.getName())
								.put("description", function.getDescription())
								.put("parameters", function.getParameters()));
				toolsArray.put(toolJson);
			}
			jsonObject.put("tools", toolsArray);
		}
		if( reading.getToolChoice() != null ){
			ToolChoice choice = reading.getToolChoice();
			// Only the first chosen function name counts, and an empty list falls back to "auto".
			// "none" and "auto" are sent as plain strings; any other name, such as "get_weather",
			// is sent as {"type":"function","function":{"name":"get_weather"}}.
			List<String> functionNames = choice.getFunctionChoice().getFunctions();
			String functionName = "auto";
			if( !functionNames.isEmpty() ){
				functionName = functionNames.get(0);
			}
			if( "none".equals(functionName) || "auto".equals(functionName) ){
				jsonObject.put("tool_choice", functionName);
			}
			else {
				jsonObject.put("tool_choice", new JSONObject().put("type", "function").put("function", new JSONObject().put("name", functionName)));
			}
		}

		List<String> stop = reading.getStopSequences();
		if (stop != null && !stop.isEmpty()) {
			// One stop sequence is sent as a string and several as an array: ["END"] gives "END",
			// while ["A","B"] gives ["A","B"].
			if (stop.size() == 1) {
				jsonObject.put("stop", stop.get(0));
			} else {
				jsonObject.put("stop", new JSONArray(stop));
			}
		}

		if(reading.getFormat() != null) {
			jsonObject.put("response_format", new JSONObject().put("type", reading.getFormat()));

			
		}
		// This runs after the format block and replaces its response_format when both are set. For
		// "json_schema" the schema is wrapped under the fixed name Output_Structure; any other
		// type sends only the type.
		if(reading.getResponseFormatType() != null) {
			JSONObject responseFormat = new JSONObject();
			responseFormat.put("type", reading.getResponseFormatType());
			if(reading.getResponseFormatType().equals("json_schema"))
			{
				JSONObject jsonSchema=new JSONObject();
				jsonSchema.put("name", "Output_Structure");
				jsonSchema.put("schema", reading.getResponseFormatSchema());
				responseFormat.put("json_schema", jsonSchema);
			}
			jsonObject.put("response_format", responseFormat);    
		}

		return jsonObject;
	}

	public static EmbedGeneration generateEmbeddings(Reading reading, CallConfiguration callConfiguration) throws AIException {
		HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfiguration, getEmbeddingsJOSNObject(reading), false);
		return OllamaEmbedGenerationImpl.getResponse(responseMap);
	}

	private static JSONObject getEmbeddingsJOSNObject(Reading reading) {
		JSONObject embedBody = new JSONObject();
		// Text is checked before model, so a reading missing both reports the text.
		if(reading.getText() == null) {
			throw new IllegalStateException("Text cannot be null");
		}
		if(reading.getModel() == null) {
			throw new IllegalStateException("Model cannot be null");
		}
		String text;
		try {
			// Text that parses as a JSON array yields its first element. If parsing fails, or the
			// array is empty and get(0) throws JSONException, the raw text is sent instead.
			text = (String) new JSONArray(reading.getText()).get(0);
		} catch (JSONException e) {
			LOGGER.log(Level.INFO, "Not a valid json array in reading text");
			text = reading.getText();
		}
		
		embedBody.put("model", reading.getModel());
		// A JSON-array input sends its first text as "prompt"; any other input is sent as it is.
		embedBody.put("prompt", text);
		return embedBody;
	}
}
