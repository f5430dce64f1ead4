/*
 * Builds DeepSeek request bodies as JSON objects from reading, fine-tune and configuration
 * objects, sends them through AINetworkClientImpl, and hands the returned map to a DeepSeek
 * response parser. Chat requests go through getChatJSONObject. It validates the model, copies
 * optional sampling settings, assembles the messages array, and adds tools, tool choice, stop,
 * response format and reasoning settings. When streaming is requested and a stream handler
 * supplier is configured, the builders also store a chunk parser on the shared CallConfiguration,
 * which is then passed to the network client. DSKeys holds the request field names used by the
 * chat builder.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIFineTune;
import com.zoho.platformai.ai.model.AIMessageContent;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Function;
import com.zoho.platformai.ai.model.Message;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolChoice;
import com.zoho.platformai.ai.model.ToolResult;
import com.zoho.platformai.ai.responseparser.deepseek.DeepSeekModelImpl;
import com.zoho.platformai.ai.responseparser.deepseek.DeepSeekTextGenrationImpl;
import com.zoho.platformai.ai.responseparser.deepseek.DeepseekEmbedGenerationImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util class to invoke different LLM operations in DeepSeek go here.
 * Util for completions, chat, embeddings goes here.
 */
public class DeepSeekUtil {

	private static final Logger LOGGER = Logger.getLogger(DeepSeekUtil.class.getName());

	/**
	 * Issues a GET with the given configuration and parses the response map into a model list
	 * under the "deepseek" provider tag.
	 */
	public static ResponseList<AIModel> getModels(Object object, CallConfiguration callConfiguration) throws AIException {
		HashMap<String, Object> respMap = AINetworkClientImpl.getRequest(callConfiguration);
		return DeepSeekModelImpl.getResponseAsList(respMap, "deepseek");
	}

	public static TextGeneration generateChats(ChatReading chatReading, CallConfiguration callConfiguration) throws AIException {
		// The body is built before postRequest runs, so any streaming parser that
		// getChatJSONObject sets on callConfiguration is already in place when the request is
		// sent. The stream flag passed here comes straight from the reading, even when no handler
		// supplier exists.
		HashMap<String, Object> respMap = AINetworkClientImpl.postRequest(callConfiguration, getChatJSONObject(chatReading, callConfiguration), chatReading.isStream());
		return DeepSeekTextGenrationImpl.getResponse(respMap, "deepseek");
	}
	
	/**
	 * Builds a completion-style body with a prompt field. Text and model are required and throw
	 * IllegalStateException when null; the other fields are added only when set, and n only when
	 * variations is above zero.
	 */
	private static JSONObject getTextJSONObject(Reading reading, CallConfiguration callConfiguration) {
		JSONObject innerObj = new JSONObject();
		if (reading.getText() == null) {
			throw new IllegalStateException("Prompt/Text cannot be null");
		}
		innerObj.put("prompt", reading.getText());
		if (reading.getModel() == null) {
			throw new IllegalStateException("Model cannot be null");
		}
		innerObj.put("model", reading.getModel());
		if (reading.getTemperature() != null) {
			innerObj.put("temperature", reading.getTemperature());
		}
		if (reading.getMax_tokens() != null) {
			innerObj.put("max_tokens", reading.getMax_tokens());
		}
		if (reading.getTop_p() != null) {
			innerObj.put("top_p", reading.getTop_p());
		}
		if (reading.getVariations() > 0) {
			innerObj.put("n", reading.getVariations());
		}
		if (reading.getSeed() != null) {
			innerObj.put("seed", reading.getSeed());
		}
		// Streaming is turned on only when a handler supplier exists and the reading asks for it,
		// and only then is the chunk parser registered. A stream request without a supplier is
		// sent as a normal request.
		if (callConfiguration.getStreamResponseHandlerSupplier() != null && reading.isStream()) {
			innerObj.put("stream", reading.isStream());
			callConfiguration.setStreamResponseParserFn(DeepSeekTextGenrationImpl::processStreamChunk);
		}
		if(reading.getUserIdentifier() != null) {
			innerObj.put("user", reading.getUserIdentifier());
		}
		return innerObj;
	}
	
	/**
	 * Builds the chat completions body; only the model is required. The messages array is filled
	 * in a fixed order: system context, then either the text or the role/content pairs, then the
	 * structured messages list.
	 */
	private static JSONObject getChatJSONObject(ChatReading reading, CallConfiguration callConfiguration) {
		
		JSONObject jsonBody = new JSONObject();
		
		if (reading.getModel() == null) {
			throw new IllegalStateException("Model cannot be null");
		}
		
		jsonBody.put(DSKeys.MODEL, reading.getModel());
		CommonUtil.putIfNotNull(jsonBody, DSKeys.TEMP, reading.getTemperature());
		CommonUtil.putIfNotNull(jsonBody, DSKeys.MAX_TOK, reading.getMax_tokens());
		CommonUtil.putIfNotNull(jsonBody, DSKeys.TOP_P, reading.getTop_p());
		CommonUtil.putIfNotNull(jsonBody, DSKeys.SEED, reading.getSeed());
		// A variations count of zero or less is passed as null instead of being sent as n.
		CommonUtil.putIfNotNull(jsonBody, DSKeys.VARIATIONS, ( reading.getVariations() > 0 ? reading.getVariations() : null ));
		CommonUtil.putIfNotNull(jsonBody, DSKeys.USER, reading.getUserIdentifier());
		
		if (callConfiguration.getStreamResponseHandlerSupplier()!= null && reading.isStream()) {
			jsonBody.put(DSKeys.STREAM, true);
			// Chat streaming also asks for usage in the stream, which the plain text builder does
			// not.
			jsonBody.put(DSKeys.STREAM_OPTIONS, new JSONObject().put(DSKeys.INCLUDE_USAGE,true));
			callConfiguration.setStreamResponseParserFn(DeepSeekTextGenrationImpl::processStreamChunk);
		}
		
		JSONArray messages = new JSONArray();
		
		// The system message is added first so that every later user and structured message
		// follows it.
		if (reading.getContext() != null) {
			messages.put(new JSONObject().put(DSKeys.ROLE, "system").put(DSKeys.CONTENT, reading.getContext()));
		}
		
		// Text takes precedence: when it is set, the roles and content arrays are ignored
		// entirely.
		if (reading.getText() != null) {
			JSONObject userReading = new JSONObject();
			userReading.put(DSKeys.ROLE, "user");
			userReading.put(DSKeys.CONTENT, reading.getText());
			messages.put(userReading);
		} else {
			String []roles = reading.getRoles();
			String []content = reading.getContent();
			// Pairs are used only when both arrays exist with equal length. For example, roles
			// [user, assistant] and content [hi, hello] give two messages; lengths 2 and 3 add
			// none, and a pair with a null side is skipped.
			if (roles != null && content != null && roles.length == content.length) {
				for (int i = 0; i < content.length; i++) { 
					if (roles[i] == null || content[i] == null) {
						continue;
					}
					JSONObject message = new JSONObject().put(DSKeys.ROLE, roles[i]).put(DSKeys.CONTENT, content[i]);
					messages.put(message);
				}
			}
		}
		
		// Each structured message is turned into a body by the first matching case: a plain
		// content string, a list of typed content parts, tool calls, or tool results. A message
		// matching none of these is dropped even if it has a role.
		ArrayList<Message> readingMessages = reading.getMessages();
		if (CommonUtil.isValidArrayList(readingMessages)) {
			for (Message singleReadingMessage : readingMessages) {
				JSONObject message = new JSONObject();
				if (singleReadingMessage.getRole() != null) {
					message.put(DSKeys.ROLE, singleReadingMessage.getRole());
				}
				if (singleReadingMessage.getContent() != null) {
					message.put(DSKeys.CONTENT, singleReadingMessage.getContent());
				} else if (singleReadingMessage.getContents() != null && !singleReadingMessage.getContents().isEmpty()) {
					JSONArray contents = new JSONArray();
					for (AIMessageContent content : singleReadingMessage.getContents()) {
						JSONObject contentObj = new JSONObject();
						if (content.getType() != null) {
							contentObj.put(DSKeys.TYPE, content.getType());
						}
						if (content.getText() != null) {
							contentObj.put(DSKeys.TEXT, content.getText());
						}
						contents.put(contentObj);
					}
					message.put(DSKeys.CONTENT, contents);
				}
				else if (CommonUtil.isValid(singleReadingMessage.getTools())) {
					JSONArray tool_calls = new JSONArray();
					for (Tool tool : singleReadingMessage.getTools()) {
						JSONObject tool_call = new JSONObject();
						JSONObject function = new JSONObject();
						function.put(DSKeys.NAME, tool.getFunction().getName());
						function.put(DSKeys.ARGUMENTS, tool.getFunction().getArguments());
						tool_call.put(DSKeys.ID, tool.getId());
						tool_call.put(DSKeys.TYPE, tool.getType());
						tool_call.put(DSKeys.FUNCTION, function);
						if (!message.has(DSKeys.ROLE)) {
							message.put(DSKeys.ROLE, tool.getRole());
						}
						tool_calls.put(tool_call);
					}
					message.put(DSKeys.TOOL_CALLS, tool_calls);
				}
				else if(CommonUtil.isValid(singleReadingMessage.getToolResults())) {
					// each tool result becomes its own message
					for(ToolResult toolResult: singleReadingMessage.getToolResults()) {
						JSONObject newMessage = new JSONObject();
						newMessage.put(DSKeys.TOOL_CALL_ID, toolResult.getId());
						newMessage.put(DSKeys.CONTENT, toolResult.getContent());
						newMessage.put(DSKeys.NAME, toolResult.getName());
						newMessage.put(DSKeys.ROLE, toolResult.getRole());
						messages.put(newMessage);
					}
					// The outer message object is not added because its results were already
					// appended one by one.
					continue;
				}
				else {
					continue;
				}
				messages.put(message);
			}
		}
		jsonBody.put(DSKeys.MESSAGES, messages);
		
		
		// A tool without a function is skipped; the others are sent with name, description and
		// parameters nested under function. A non-null but empty tools list still sends an empty
		// tools array.
		if (reading.getTools() != null) {
			JSONArray toolsArray = new JSONArray();
			for(Tool singleTool: reading.getTools()) {
				if(singleTool.getFunction() == null) {
					continue;
				}
				Function function = singleTool.getFunction();
				JSONObject tool = new JSONObject().put(DSKeys.TYPE, singleTool.getType()).put(DSKeys.FUNCTION, new JSONObject().put(DSKeys.NAME, function.getName()).put(DSKeys.DESCRIPTION, function.getDescription()).put(DSKeys.PARAMERTERES, function.getParameters()));
				toolsArray.put(tool);
			}
			jsonBody.put(DSKeys.TOOLS, toolsArray);
		}
		
		// The first named function decides tool_choice: none or auto are sent as plain strings,
		// and any other name forces that function. For example, [get_weather] gives {type:
		// function, function: {name: get_weather}}, and an empty list falls back to auto.
		if(reading.getToolChoice() != null) {
			ToolChoice toolChoice = reading.getToolChoice();
			List<String> functionNames = toolChoice.getFunctionChoice().getFunctions();
			String fnName = "auto";
			if (!functionNames.isEmpty()) {
				fnName = functionNames.get(0);
			}
			if("none".equals(fnName) || "auto".equals(fnName)) {
				jsonBody.put(DSKeys.TOOLCHOICE, fnName);
			}
			else {
				jsonBody.put(DSKeys.TOOLCHOICE, new JSONObject().put(DSKeys.TYPE, "function").put(DSKeys.FUNCTION, new JSONObject().put(DSKeys.NAME, fnName)));
			}
		}

		// One stop sequence is sent as a bare string and two or more as an array; a null or empty
		// list sends no stop.
		List<String> stopSequences = reading.getStopSequences();
		if(stopSequences != null && !stopSequences.isEmpty()) {
			if(stopSequences.size() == 1) {
				jsonBody.put(DSKeys.STOP, stopSequences.get(0));
			}
			else {
				jsonBody.put(DSKeys.STOP, new JSONArray(stopSequences));
			}
		}

		// Both format settings write response_format, so when responseFormatType is also set, its
		// object replaces this one.
		if(reading.getFormat() != null) {
			jsonBody.put(DSKeys.FORMAT, new JSONObject().put(DSKeys.TYPE, reading.getFormat()));
		}

		if(reading.getResponseFormatType() != null) {
			JSONObject resposneFormat = new JSONObject();
			resposneFormat.put(DSKeys.TYPE, reading.getResponseFormatType());
			// Only json_schema adds a schema wrapper, with a fixed name around the supplied
			// schema; other types send just the type.
			if(reading.getResponseFormatType().equals("json_schema")) {
				JSONObject jsonSchema = new JSONObject();
				jsonSchema.put(DSKeys.NAME, "Output_Structure");
				jsonSchema.put(DSKeys.SCHEMA, reading.getResponseFormatSchema());
				resposneFormat.put(DSKeys.JSON_SCHEMA, jsonSchema);
			}
			jsonBody.put(DSKeys.FORMAT, resposneFormat);
		}

		// A blank effort sends nothing. "none", in any case and with surrounding spaces ignored,
		// disables thinking instead of sending reasoning_effort; any other value is sent
		// unchanged, spaces included.
		String effort = reading.getReasoningEffort();
		if (effort != null && !effort.trim().isEmpty()) {
			if ("none".equalsIgnoreCase(effort.trim())) {
				jsonBody.put(DSKeys.THINKING, new JSONObject().put(DSKeys.TYPE, "disabled"));
			} else {
				jsonBody.put(DSKeys.REASONING_EFFORT, effort);
			}
		}
		return jsonBody;
	}

	/**
	 * Field names for the chat request body. Some constant names differ from the wire names, e.g.
	 * VARIATIONS is n and FORMAT is response_format.
	 */
	private static final class DSKeys {

		private static final String MODEL = "model";

		private static final String TEMP = "temperature";

		private static final String MAX_TOK = "max_tokens";

		private static final String TOP_P = "top_p";

		private static final String SEED = "seed";

		private static final String STREAM = "stream";

		private static final String STREAM_OPTIONS = "stream_options";

		private static final String INCLUDE_USAGE = "include_usage";

		private static final String VARIATIONS = "n";

		private static final String MESSAGES = "messages";

		private static final String ROLE = "role";

		private static final String CONTENT = "content";

		private static final String TYPE = "type";

		private static final String TEXT = "text";

		private static final String ARGUMENTS = "arguments";

		private static final String NAME = "name";

		private static final String ID = "id";

		private static final String TOOL_CALL_ID = "tool_call_id";

		private static final String FUNCTION = "function";

		private static final String DESCRIPTION = "description";

		private static final String PARAMERTERES = "parameters";

		private static final String TOOLS = "tools";

		private static final String TOOL_CALLS = "tool_calls";

		private static final String TOOLCHOICE = "tool_choice";

		private static final String USER = "user";

		private static final String STOP = "stop";

		private static final String FORMAT = "response_format";

		private static final String SCHEMA = "schema";

		private static final String JSON_SCHEMA = "json_schema";

		private static final String THINKING = "thinking";

		private static final String REASONING_EFFORT = "reasoning_effort";

	}
	
	/**
	 * Builds a batch completion body whose text must be a JSON array string, parsed into the
	 * prompt array; other text makes the JSONArray constructor throw JSONException. Unlike the
	 * text builder, it sends no seed or stream.
	 */
	private static JSONObject getBatchJSONObject(Reading reading, CallConfiguration callConfiguration) {
		JSONObject innerObj = new JSONObject();
		if (reading == null || reading.getText() == null) {
			throw new IllegalStateException("Prompt/Text cannot be empty");
		}
		innerObj.put("prompt", new JSONArray(reading.getText()));
		if (reading.getModel() == null) {
			throw new IllegalStateException("Model cannot be null");
		}
		innerObj.put("model", reading.getModel());
		if (reading.getTemperature() != null) {
			innerObj.put("temperature", reading.getTemperature());
		}
		if (reading.getMax_tokens() != null) {
			innerObj.put("max_tokens", reading.getMax_tokens());
		}
		if (reading.getTop_p() != null) {
			innerObj.put("top_p", reading.getTop_p());
		}
		if (reading.getVariations() > 0) {
			innerObj.put("n", reading.getVariations());
		}
		if (reading.getUserIdentifier() != null) {
			innerObj.put("user", reading.getUserIdentifier());
		}
		return innerObj;
	}		
	
	/**
	 * Builds a chat body from the roles and content arrays alone, with an optional system message
	 * first. Entries are paired by index over the content array's length, so each content item
	 * takes the role at the same position.
	 */
	private static JSONObject getPromptChatJSONObject(ChatReading reading) {
		JSONObject openAIBody = new JSONObject();
		if (reading.getModel() == null) {
			throw new IllegalStateException("Model cannot be null");
		}
		openAIBody.put("model", reading.getModel());
		if (reading.getTemperature() != null) {
			openAIBody.put("temperature", reading.getTemperature());
		}
		if (reading.getMax_tokens() != null) {
			openAIBody.put("max_tokens", reading.getMax_tokens());
		} 
		if (reading.getTop_p() != null) {
			openAIBody.put("top_p", reading.getTop_p());
		}
		if (reading.getVariations() > 0) {
			openAIBody.put("n", reading.getVariations());
		}
		JSONArray message = new JSONArray();
		if(reading.getContext()!=null){
				JSONObject context = new JSONObject();
				context.put("role", "system");
				context.put("content", reading.getContext());
				message.put(context);
		}

		String []roles = reading.getRoles();
		String []content = reading.getContent();
		
		for (int i = 0; i < content.length; i++) {
			JSONObject meassage = new JSONObject();
			meassage.put("role", roles[i]);
			meassage.put("content", content[i]);
			message.put(meassage);
		}
		openAIBody.put("messages", message);
		return openAIBody;
	}

	/**
	 * Builds an embeddings body in which text holding a JSON array is sent as several inputs and
	 * any other text as one.
	 */
	private static JSONObject getEmbeddingsJOSNObject(Reading reading) {
		JSONObject req = new JSONObject();
		JSONArray inputArr = null;
		if (reading.getText() == null) {
			throw new IllegalStateException("Text cannot be null");
		}
		try {
			inputArr = new JSONArray(reading.getText());
		} catch(JSONException e) {
			LOGGER.log(Level.INFO, "Not a valid json array in reading text");
			inputArr = new JSONArray().put(reading.getText());
		}
		req.put("input", inputArr);
		// The model is checked after the input is built, so a missing text is reported before a
		// missing model.
		if (reading.getModel() == null) {
			throw new IllegalStateException("Model cannot be null");
		}
		req.put("model", reading.getModel());
		if (reading.getDimensions() != null) {
			req.put("dimensions", reading.getDimensions());
		}
		req.put("encoding_format", "float");
		if(reading.getUserIdentifier() != null) {
			req.put("user", reading.getUserIdentifier());
		}
		return req;
	}

	/**
	 * Builds a fine-tune job body in which model, training_file and suffix are put
	 * unconditionally. Because org.json's put drops a key whose value is null, a missing display
	 * name omits suffix. Epochs, when set, go under a hyperparameters object.
	 */
	private static JSONObject getFineTuneJSONObject(AIFineTune fineTune) {
		JSONObject fineTuneObj = new JSONObject();
		fineTuneObj.put("model", fineTune.getBaseModel());
		fineTuneObj.put("training_file", fineTune.getTriainingFileId());
		if (fineTune.getValidationFileId() != null) {
			fineTuneObj.put("validation_file", fineTune.getValidationFileId());
		}
		fineTuneObj.put("suffix", fineTune.getDisplayName());
		if (fineTune.getEpoch() != null) {
			JSONObject parameters = new JSONObject();
			parameters.put("n_epochs", fineTune.getEpoch());
			fineTuneObj.put("hyperparameters", parameters);
		}
		return fineTuneObj;
	}	

	/**
	 * Posts the embeddings body without streaming and parses the response map into an
	 * EmbedGeneration.
	 */
	public static EmbedGeneration generateEmbeddings(Reading reading, CallConfiguration callConfiguration) throws AIException {
		HashMap<String, Object> respMap = AINetworkClientImpl.postRequest(callConfiguration, getEmbeddingsJOSNObject(reading), false);
		return DeepseekEmbedGenerationImpl.getResponse(respMap);
	}

}
