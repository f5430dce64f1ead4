/*
 * Builds Azure OpenAI chat and embedding request bodies, sends them through AINetworkClientImpl,
 * and parses the replies with the OpenAI response parsers. Model listing uses a plain GET parsed
 * by AzureModelImpl. The chat builder first classifies the model name: newer families get
 * max_completion_tokens and no temperature, while others get max_tokens. Streaming is turned on
 * only when the CallConfiguration already has a stream handler supplier and the reading asks for
 * it. In that case the chunk parser is registered on the configuration before postRequest runs.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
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
import com.zoho.platformai.ai.responseparser.azure.AzureModelImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAINewTextGenerationImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AzureUtil {

    private static final Logger LOGGER = Logger.getLogger(AzureUtil.class.getName());

    /**
     * A model counts as newer when its lowercased name contains one of the listed family tags or
     * starts with an o-series prefix, e.g. "GPT-4o-mini" or "o3-mini". Failing that, any "gpt-"
     * followed by a major version of 5 or more qualifies. Blank or null names return false.
     */
    private static boolean modelModificationRequired(String model) {
        if (!CommonUtil.isValidString(model)) {
            return false;
        }
        String lowerModel = model.toLowerCase();

        if (lowerModel.contains("gpt-5") || lowerModel.contains("gpt-4.1") || lowerModel.contains("gpt-4o") || lowerModel.contains("gpt-4-turbo") || lowerModel.startsWith("o1")
                || lowerModel.startsWith("o3") || lowerModel.startsWith("o4") || lowerModel.startsWith("o5")) {
            return true;
        }

        return isGptMajorVersionAtLeast(lowerModel, 5);
    }

    /**
     * Scans every "gpt-" occurrence and reads the digits right after it. For
     * "ft-gpt-3-base-gpt-12", the first match gives 3, below the threshold, so scanning resumes
     * after those digits. The second match gives 12 and returns true. A "gpt-" with no digit after
     * it is passed over.
     */
    private static boolean isGptMajorVersionAtLeast(String lowerModel, int threshold) {
        int idx = 0;
        while ((idx = lowerModel.indexOf("gpt-", idx)) != -1) {
            int start = idx + 4;
            int end = start;
            while (end < lowerModel.length() && Character.isDigit(lowerModel.charAt(end))) {
                end++;
            }
            if (end > start) {
                try {
                    int major = Integer.parseInt(lowerModel.substring(start, end));
                    if (major >= threshold) {
                        return true;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            // Resuming at end keeps the scan moving forward even when no digits followed, since
            // end is at least idx + 4.
            idx = end;
        }
        return false;
    }

    public static ResponseList<AIModel> getModels(Object configuration, CallConfiguration callConfiguration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.getRequest(callConfiguration);
        return AzureModelImpl.getResponseAsList(responseMap);
    }

    public static TextGeneration generateChats(ChatReading reading, CallConfiguration callConfiguration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfiguration, getChatJSONObject(reading, callConfiguration), reading.isStream());
        // The chat reply goes through the same parser as OpenAI replies, with no provider tag.
        return OpenAINewTextGenerationImpl.getResponse(responseMap, null);
    }

    public static EmbedGeneration generateEmbeddings(Reading reading, CallConfiguration callConfiguration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfiguration, getEmbeddingsJOSNObject(reading), reading.isStream());
        return OpenAIEmbedGenerationImpl.getResponse(responseMap);
    }

    private static JSONObject getChatJSONObject(ChatReading reading, CallConfiguration configuration) {
        JSONObject jsonObject = new JSONObject();
        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        jsonObject.put("model", reading.getModel());

        boolean isNewModel = modelModificationRequired(reading.getModel());

        // Newer models are sent no temperature, even when the reading has one.
        if (reading.getTemperature() != null && !isNewModel) {
            jsonObject.put("temperature", reading.getTemperature());
        }
        if (CommonUtil.isValid(reading.getMax_tokens())) {
            if(isNewModel) {
                jsonObject.put("max_completion_tokens", reading.getMax_tokens());
            } else {
                jsonObject.put("max_tokens", reading.getMax_tokens());
            }
        }
        CommonUtil.putIfNotNull(jsonObject, "top_p", reading.getTop_p());
        CommonUtil.putIfNotNull(jsonObject, "seed", reading.getSeed());
        // n is sent only for a positive variation count; zero or a negative count leaves it out.
        CommonUtil.putIfNotNull(jsonObject, "n", reading.getVariations() > 0 ? Integer.valueOf(reading.getVariations()) : null);
        CommonUtil.putIfNotNull(jsonObject, "user", reading.getUserIdentifier());
        // Streaming needs both a handler supplier on the configuration and the reading's flag.
        // include_usage asks for token usage in the streamed reply.
        if (configuration.getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            jsonObject.put("stream", true);
            jsonObject.put("stream_options", new JSONObject().put("include_usage", true));
            configuration.setStreamResponseParserFn(OpenAINewTextGenerationImpl::processStreamChunk);
        }
        JSONArray messages = new JSONArray();
        // Context becomes the first message, with role system, ahead of all others.
        if(reading.getContext() != null) {
            messages.put(new JSONObject().put("role", "system").put("content", reading.getContext()));
        }

        String[] roles = reading.getRoles();
        String[] contents = reading.getContent();
        // Pairs are sent only when both arrays exist with equal length; roles are passed through
        // as given.
        if(roles != null && contents != null && roles.length == contents.length) {
            for(int i = 0; i < contents.length; i++) {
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
            for(Message msg : messageList) {
                JSONObject message = new JSONObject();
                if(msg.getRole() != null) {
                    message.put("role", msg.getRole());
                }
                // The branches are exclusive and checked in this order: plain content, content
                // parts, tool calls, tool results. A message with none of these is not sent.
                if(msg.getContent() != null) {
                    message.put("content", msg.getContent());
                    messages.put(message);
                }
                else if(msg.getContents() != null && !msg.getContents().isEmpty()) {
                    JSONArray contentArray = new JSONArray();
                    for(AIMessageContent content : msg.getContents()) {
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
                } else if(CommonUtil.isValid(msg.getTools())) {
                    JSONArray tool_calls = new JSONArray();
                    for (Tool tool : msg.getTools()) {
                        JSONObject tool_call = new JSONObject();
                        JSONObject function = new JSONObject();
                        function.put("name", tool.getFunction().getName());
                        function.put("arguments", tool.getFunction().getArguments());
                        tool_call.put("id", tool.getId());
                        tool_call.put("type", tool.getType());
                        tool_call.put("function", function);
                        // A message without its own role takes the role of its first tool.
                        if(!message.has("role")) {
                            message.put("role", tool.getRole());
                        }
                        tool_calls.put(tool_call);
                    }
                    message.put("tool_calls", tool_calls);
                    messages.put(message);
                } else if(CommonUtil.isValid(msg.getToolResults())) {
                    // Each tool result becomes a separate message keyed by tool_call_id; the
                    // message object built above is not sent.
                    for(ToolResult toolResult : msg.getToolResults()) {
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
            for(Tool tool : reading.getTools()) {
                // Tools without a function are skipped; name, description and parameters are put
                // as given.
                if(tool.getFunction() == null) {
                    continue;
                }else {
                    Function function = tool.getFunction();
                    JSONObject toolJson = new JSONObject()
                            .put("type", tool.getType())
                            .put("function", new JSONObject()
                                .put("name", function.getName())
                                .put("description", function.getDescription())
                                .put("parameters", function.getParameters()));
                    toolsArray.put(toolJson);
                }
            }
            jsonObject.put("tools", toolsArray);
        }

        if(reading.getToolChoice() != null) {
            ToolChoice choice = reading.getToolChoice();
            // Only the first listed function decides the choice, and an empty list means "auto".
            // "none" and "auto" are sent as plain strings; any other name, e.g. "search", becomes
            // {"type":"function","function":{"name":"search"}}.
            List<String> functionNames = choice.getFunctionChoice().getFunctions();
            String functionName = "auto";
            if(!functionNames.isEmpty()) {
                functionName = functionNames.get(0);
            }
            if("none".equals(functionName) || "auto".equals(functionName)) {
                jsonObject.put("tool_choice", functionName);
            }else {
                jsonObject.put("tool_choice", new JSONObject()
                        .put("type", "function")
                        .put("function", new JSONObject()
                                .put("name", functionName)));
            }
        }
        List<String> stop = reading.getStopSequences();
        if(stop != null && !stop.isEmpty()) {
            // A single stop sequence is sent as a string; more than one is sent as an array.
            if(stop.size() == 1) {
                jsonObject.put("stop", stop.get(0));
            }else {
                jsonObject.put("stop", new JSONArray(stop));
            }
        }
        if (reading.getFormat() != null) {
            jsonObject.put("response_format", new JSONObject().put("type", reading.getFormat()));
        }

        // Runs after the format block, so a response format type replaces any response_format set
        // from getFormat. For json_schema, the schema is wrapped under the fixed name
        // Output_Structure.
        if (reading.getResponseFormatType() != null) {
            JSONObject resposneFormat = new JSONObject();
            resposneFormat.put("type", reading.getResponseFormatType());
            if (reading.getResponseFormatType().equals("json_schema")) {
                JSONObject jsonSchema = new JSONObject();
                jsonSchema.put("name", "Output_Structure");
                jsonSchema.put("schema", reading.getResponseFormatSchema());
                resposneFormat.put("json_schema", jsonSchema);
            }
            jsonObject.put("response_format", resposneFormat);
        }
        return jsonObject;
    }

    /**
     * The text may hold a JSON array of inputs: '["a","b"]' sends two inputs, while "hello" fails
     * to parse and is sent as ["hello"]. The text check runs before the model check, and vectors
     * are always requested as floats.
     */
    private static JSONObject getEmbeddingsJOSNObject(Reading reading) {
        JSONObject req = new JSONObject();
        JSONArray inputArr = null;
        if(reading.getText() == null) {
            throw new IllegalStateException("Text cannot be null");
        }
        try {
            inputArr = new JSONArray(reading.getText());
        } catch(JSONException e) {
            LOGGER.log(Level.INFO, "Not a valid json array in reading text");
            inputArr = new JSONArray().put(reading.getText());
        }
        req.put("input", inputArr);
        if(reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        req.put("model", reading.getModel());
        if(reading.getDimensions() != null) {
            req.put("dimensions", reading.getDimensions());
        }
        req.put("encoding_format", "float");
        return req;
    }
}
