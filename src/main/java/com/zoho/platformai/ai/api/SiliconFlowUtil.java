/*
 * Builds SiliconFlow request bodies as JSON from reading objects, posts or gets them through
 * AINetworkClientImpl, and hands the returned maps to SiliconFlow response parsers tagged
 * "siliconflow". Each public entry point calls a private builder, then the network client, then a
 * parser. The chat builder also changes the shared CallConfiguration: when streaming is on, it
 * registers SiliconFlowTextGenrationImpl::processStreamChunk as the stream parser. That must
 * happen before the request is sent, and it does, because the builder runs while postRequest's
 * arguments are evaluated. The builders validate required fields and throw IllegalStateException
 * before any network call is made.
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
import com.zoho.platformai.ai.responseparser.siliconflow.SiliconFlowEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.siliconflow.SiliconFlowModelImpl;
import com.zoho.platformai.ai.responseparser.siliconflow.SiliconFlowTextGenrationImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiliconFlowUtil {
	
	private static final Logger LOGGER = Logger.getLogger(SiliconFlowUtil.class.getName());
	
	/**
	 * Issues a GET with the given configuration and parses the response map into a list of models.
	 */
	public static ResponseList<AIModel> getModels(Object object, CallConfiguration config) throws AIException {
		HashMap<String, Object> responseMap = AINetworkClientImpl.getRequest(config);
		return SiliconFlowModelImpl.getResponseAsList(responseMap, "siliconflow");
	}

	/**
	 * The streaming flag passed to postRequest comes straight from genText.isStream(), while the
	 * body only asks for streaming if a handler supplier is also configured.
	 */
	public static TextGeneration generateChats(ChatReading genText, CallConfiguration configuration) throws AIException {
		HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getChatJSONObject(genText, configuration), genText.isStream());
		return SiliconFlowTextGenrationImpl.getResponse(responseMap, "siliconflow");
	}
	
	private static JSONObject getTextJSONObject(Reading reading, CallConfiguration configuration) {

		JSONObject jsonObject = new JSONObject();
		
		if (reading.getText() != null) {
			jsonObject.put("prompt", reading.getText());
		} else {
			throw new IllegalStateException("Prompt/Text cannot be null");
		}
		if (reading.getModel() != null) {
			jsonObject.put("model", reading.getModel());
		} else {
			throw new IllegalStateException("Model cannot be null");
		}
		if (reading.getTemperature() != null) {
			jsonObject.put("temperature", reading.getTemperature());
		}
		if (reading.getMax_tokens() != null) {
			jsonObject.put("max_tokens", reading.getMax_tokens());
		}
		if (reading.getTop_p() != null) {
			jsonObject.put("top_p", reading.getTop_p());
		}
		if (reading.getVariations() > 0) {
			jsonObject.put("n", reading.getVariations());
		}
		if (reading.getSeed() != null) {
			jsonObject.put("seed", reading.getSeed());
		}
		if (configuration.getStreamResponseHandlerSupplier() != null && reading.isStream()) {
			jsonObject.put("stream", reading.isStream());
			configuration.setStreamResponseParserFn(SiliconFlowTextGenrationImpl::processStreamChunk);
		}
		if (reading.getUserIdentifier() != null) {
			jsonObject.put("user", reading.getUserIdentifier());
		}
		return jsonObject;
	}
	
	@SuppressWarnings("unchecked")
	 private static JSONObject getChatJSONObject(ChatReading reading, CallConfiguration configuration) {
	        JSONObject jsonObject = new JSONObject();

	        // A missing model fails fast with IllegalStateException, so no request is built or
	        // sent.
	        if (reading.getModel() != null) {
	        	jsonObject.put("model", reading.getModel());
			} else {
				throw new IllegalStateException("Model cannot be null");
			}
	        
	        CommonUtil.putIfNotNull(jsonObject, "temperature", reading.getTemperature());
			CommonUtil.putIfNotNull(jsonObject,"max_tokens",reading.getMax_tokens());
			CommonUtil.putIfNotNull(jsonObject,"top_p",reading.getTop_p());
			CommonUtil.putIfNotNull(jsonObject, "seed", reading.getSeed());
			// A variation count of zero or less is passed as null rather than 0, so a positive
			// count such as 3 becomes "n": 3.
			CommonUtil.putIfNotNull(jsonObject, "n", reading.getVariations() > 0 ? reading.getVariations() : null);
			CommonUtil.putIfNotNull(jsonObject, "user", reading.getUserIdentifier());
			
			// Streaming needs both a configured handler supplier and a reading that asks for it,
			// and include_usage requests usage data in the stream. Registering the parser here
			// mutates the caller's configuration object.
			if (configuration.getStreamResponseHandlerSupplier() != null && reading.isStream()) {
				jsonObject.put("stream", true);
				jsonObject.put("stream_options", new JSONObject().put("include_usage", true));
				configuration.setStreamResponseParserFn(SiliconFlowTextGenrationImpl::processStreamChunk);
			}
				
	        JSONArray messages = new JSONArray();
	        // The system context, if present, is always the first message.
	        if (reading.getContext() != null) {
	            messages.put(new JSONObject().put("role", "system").put("content", reading.getContext()));
	        }
	        // Single text takes precedence over the roles/contents arrays. The arrays are used
	        // only when both exist with equal length, and pairs with a null role or content are
	        // skipped, so roles {user, assistant, null} with contents {a, b, c} give two messages.
	        if (reading.getText() != null) {
	            JSONObject message = new JSONObject();
	            message.put("role", "user");
	            message.put("content", reading.getText());
	            messages.put(message);
	        } else {
	        	String roles[] = reading.getRoles();
	            String contents[] = reading.getContent();
	            if (roles != null && contents != null && roles.length == contents.length) {
		            for (int i = 0; i < contents.length; i++) {
		            	if (roles[i] != null && contents[i] != null) {
		            		JSONObject message = new JSONObject().put("role", roles[i]).put("content", contents[i]);
			                messages.put(message);
		            	}
		            }
				}
	        }

			// Structured messages are appended after the text or array messages. Each one uses
			// only the first matching branch: plain content, content parts, tool calls, then tool
			// results. A message with none of these is dropped.
			ArrayList<Message> messageList = reading.getMessages();
			if (CommonUtil.isValidArrayList(messageList)) {
				for (Message msg : messageList) {
					JSONObject message = new JSONObject();
					if(msg.getRole() != null) {
						message.put("role", msg.getRole());
					}
					if (msg.getContent() != null) {
						message.put("content", msg.getContent());
						messages.put(message);
					}else if(msg.getContents() != null && !msg.getContents().isEmpty()){

						JSONArray contentArray = new JSONArray();
						for (AIMessageContent content : msg.getContents()) {
							JSONObject contentJson = new JSONObject();
							if (content.getType() != null) {
								contentJson.put("type", content.getType());
							}
							if (content.getText() != null) {
								contentJson.put("text", content.getText());
							}
							contentArray.put(contentJson);
						}
						message.put("content", contentArray);
						messages.put(message);
					}else if(CommonUtil.isValid(msg.getTools())) {
						JSONArray tool_calls = new JSONArray();
						for (Tool tool : msg.getTools()) {
							JSONObject tool_call = new JSONObject();
							JSONObject function = new JSONObject();
							function.put("name",tool.getFunction().getName());
							function.put("arguments",tool.getFunction().getArguments());
							tool_call.put("id",tool.getId());
							tool_call.put("type",tool.getType());
							tool_call.put("function",function);
							// A tool-call message with no role of its own takes the role of its
							// first tool.
							if(!message.has("role")){
								message.put("role",tool.getRole());
							}
							tool_calls.put(tool_call);
						}
						message.put("tool_calls",tool_calls);
						messages.put(message);
					}else if(CommonUtil.isValid(msg.getToolResults())) {
						// Each tool result becomes a separate message carrying tool_call_id. The
						// outer message object, and any role set on it, is not added.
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

	        // Tools without a function are skipped, but a non-null tools list always produces a
	        // "tools" key, even if the array ends up empty.
	        if(reading.getTools() != null) {
				JSONArray toolsArray = new JSONArray();
				for (Tool tool : reading.getTools()) {
					if(tool.getFunction() == null){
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

			// Only the first function name is used, and an empty list falls back to "auto". "none"
			// and "auto" are sent as plain strings; any other name, such as "get_weather", becomes
			// an object forcing that function. This expects getFunctionChoice() to be non-null.
			if(reading.getToolChoice() != null) {
				ToolChoice choice = reading.getToolChoice();
				List<String> functionNames = choice.getFunctionChoice().getFunctions();
				String functionName = "auto";
				if(!functionNames.isEmpty()) {
					functionName = functionNames.get(0);
				}
				if("none".equals(functionName) || "auto".equals(functionName)) {
					jsonObject.put("tool_choice",functionName);
				}else {
					jsonObject.put("tool_choice", new JSONObject()
							.put("type", "function")
							.put("function", new JSONObject()
									.put("name", functionName)));
				}
			}

			// One stop sequence is sent as a string, several as an array.
			List<String> stop = reading.getStopSequences();
			if (stop != null && !stop.isEmpty()) {
				if (stop.size() == 1) {
					jsonObject.put("stop", stop.get(0));
				} else {
					jsonObject.put("stop", new JSONArray(stop));
				}
			}

	        if(reading.getFormat() != null){
	            jsonObject.put("response_format", new JSONObject().put("type", reading.getFormat()));
	        }

 	        // This runs after the format check, so a response format type replaces any
 	        // response_format set from getFormat(). For "json_schema" the schema is wrapped under
 	        // the fixed name Output_Structure.
 	        if(reading.getResponseFormatType() != null) {
	        	JSONObject resposneFormat = new JSONObject();
				resposneFormat.put("type", reading.getResponseFormatType());

				if(reading.getResponseFormatType().equals("json_schema")){
		        	JSONObject jsonSchema = new JSONObject();
		        	jsonSchema.put("name", "Output_Structure");
		        	jsonSchema.put("schema", reading.getResponseFormatSchema());
		        	resposneFormat.put("json_schema", jsonSchema);

				}
				jsonObject.put("response_format", resposneFormat);

			}
			// Blank effort is ignored. "none" in any case disables thinking, an integer such as "
			// 1024 " becomes thinking_budget 1024, and other text such as "high" is sent as
			// reasoning_effort. Both of the last two also set enable_thinking to true.
			String effort = reading.getReasoningEffort();
			if (effort != null && !effort.trim().isEmpty()) {
				String trimmed = effort.trim();
				if ("none".equalsIgnoreCase(trimmed)) {
					jsonObject.put("enable_thinking", false);
				} else {
					try {
						int budget = Integer.parseInt(trimmed);
						jsonObject.put("thinking_budget", budget);
						jsonObject.put("enable_thinking", true);
					} catch (NumberFormatException nfe) {
						jsonObject.put("reasoning_effort", trimmed);
						jsonObject.put("enable_thinking", true);
					}
				}
			}

	        return jsonObject;
	 }

	private static JSONObject getBatchJSONObject(Reading reading, CallConfiguration configuration) {

		JSONObject jsonObject = new JSONObject();
		
		if (null != reading && null != reading.getText()) {
			jsonObject.put("prompt", new JSONArray(reading.getText()));
		} else {
			throw new IllegalStateException("Prompt/Text cannot be empty");
		}
		if (reading.getModel() != null) {
			jsonObject.put("model", reading.getModel());
		} else {
			throw new IllegalStateException("Model cannot be null");
		}
		if (reading.getTemperature() != null) {
			jsonObject.put("temperature", reading.getTemperature());
		}
		if (reading.getMax_tokens() != null) {
			jsonObject.put("max_tokens", reading.getMax_tokens());
		}
		if (reading.getTop_p() != null) {
			jsonObject.put("top_p", reading.getTop_p());
		}
		if (reading.getVariations() > 0) {
			jsonObject.put("n", reading.getVariations());
		}
		if (reading.getUserIdentifier() != null) {
			jsonObject.put("user", reading.getUserIdentifier());
		}
		return jsonObject;
	}
	
	@SuppressWarnings("unused")
	private static JSONObject getPromptChatJSONObject(ChatReading reading) {
		JSONObject openAIBody = new JSONObject();
		if (reading.getModel() != null) {
			openAIBody.put("model", reading.getModel());
		} else {
			throw new IllegalStateException("Model cannot be null");
		}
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

		JSONArray messages = new JSONArray();

		if (reading.getContext() != null) {
			JSONObject system = new JSONObject();
			system.put("role", "system");
			system.put("content", reading.getContext());

			messages.put(system);
		}

		String roles[] = reading.getRoles();
		String content[] = reading.getContent();
		for (int i = 0; i < content.length; i++) {
			JSONObject meassage = new JSONObject();
			meassage.put("role", roles[i]);
			meassage.put("content", content[i]);

			messages.put(meassage);
		}
		openAIBody.put("messages", messages);
		return openAIBody;
	}
	
	/**
	 * Text that parses as a JSON array, such as ["a","b"], gives two inputs. Any other text, such
	 * as hello, is logged at INFO and wrapped as the single input ["hello"].
	 */
	private static JSONObject getEmbeddingsJOSNObject(Reading reading) {
		JSONObject req = new JSONObject();
		JSONArray inputArr = null;
		if (reading.getText() != null) {
			try {
				inputArr = new JSONArray(reading.getText());
			}catch(JSONException e) {
				LOGGER.log(Level.INFO, "Not a valid json array in reading text");
				inputArr = new JSONArray().put(reading.getText());
			}
			
		}else {
			throw new IllegalStateException("Text cannot be null");
		}
		req.put("input", inputArr);
		if(reading.getModel() != null) {
			req.put("model", reading.getModel());
		}else {
			throw new IllegalStateException("Model cannot be null");
		}
		if(reading.getDimensions() != null) {
			req.put("dimensions", reading.getDimensions());
		}
		// The encoding format is fixed to float regardless of the reading.
		req.put("encoding_format", "float");
		if(reading.getUserIdentifier() != null) {
			req.put("user", reading.getUserIdentifier());
		}
		return req;
	}
	
	private static JSONObject getFineTuneJSONObject(AIFineTune fineTune) {
		JSONObject fineTuneObj = new JSONObject();
		fineTuneObj.put("model", fineTune.getBaseModel());
		fineTuneObj.put("training_file", fineTune.getTriainingFileId());
		if(fineTune.getValidationFileId() != null) {
			fineTuneObj.put("validation_file", fineTune.getValidationFileId());
		}
		fineTuneObj.put("suffix", fineTune.getDisplayName());
		if(fineTune.getEpoch() != null) {
			JSONObject parameters = new JSONObject();
			parameters.put("n_epochs", fineTune.getEpoch());
			fineTuneObj.put("hyperparameters", parameters);
		}
		return fineTuneObj;
	}
	
	/**
	 * Embedding requests are never streamed, so the stream flag is always false.
	 */
	public static EmbedGeneration generateEmbeddings(Reading reading, CallConfiguration configuration) throws AIException {
		HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getEmbeddingsJOSNObject(reading), false);
		return SiliconFlowEmbedGenerationImpl.getResponse(responseMap);
	}

}
