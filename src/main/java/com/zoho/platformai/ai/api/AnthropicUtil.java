/*
 * Builds request bodies for the Anthropic messages endpoint and its legacy prompt endpoint, and
 * turns the replies into TextGeneration results. Each public method builds a JSON body from a
 * Reading or ChatReading and sends it through AINetworkClientImpl.postRequest with the caller's
 * CallConfiguration. It then hands the response map to AnthropicTextGenerationImpl with the
 * provider tag "anthropic". When streaming is requested, the body builders also register
 * AnthropicTextGenerationImpl::processStreamChunk on the CallConfiguration. The body is built as
 * an argument to postRequest, so that registration happens before the request is sent. verifyKey
 * sends a fixed, tiny probe that is never streamed.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIMessageContent;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.Function;
import com.zoho.platformai.ai.model.FunctionChoice;
import com.zoho.platformai.ai.model.Message;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolChoice;
import com.zoho.platformai.ai.model.ToolResult;
import com.zoho.platformai.ai.responseparser.anthropic.AnthropicTextGenerationImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnthropicUtil {

    private static final Logger LOGGER = Logger.getLogger(AnthropicUtil.class.getName());

    public static TextGeneration generateTexts(Reading reading, CallConfiguration callConfiguration) throws AIException {
        // Uses the prompt-style body from getTextJSONObject. The stream flag passed to postRequest
        // is the same flag that made the builder register the chunk parser.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfiguration, getTextJSONObject(reading, callConfiguration), reading.isStream());
        return AnthropicTextGenerationImpl.getResponse(responseMap, "anthropic");
    }

    public static TextGeneration generatePromptChats(ChatReading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getPromptChatJSONObject(reading, configuration), reading.isStream());
        return AnthropicTextGenerationImpl.getResponse(responseMap, "anthropic");
    }

    /**
     * Sends a minimal, non-streamed chat request so the credentials in the configuration are
     * exercised cheaply; the reply is parsed like any other chat reply.
     */
    public static TextGeneration verifyKey(ChatReading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getVerificationChatJSONObject(reading), false);
        return AnthropicTextGenerationImpl.getResponse(responseMap, "anthropic");
    }

    private static JSONObject getVerificationChatJSONObject(ChatReading reading) {
        JSONObject verificationBody = new JSONObject();
        // Default model, used when the reading is null or names no model; a model on the reading
        // replaces it.
        String model = "claude-haiku-4-5-20251001";
        if(CommonUtil.isValid(reading) && CommonUtil.isValid(reading.getModel())) {
            model = reading.getModel();
        }
        verificationBody.put("model", model);
        // Two output tokens are enough for the expected one-word reply and keep the probe cheap.
        verificationBody.put("max_tokens", 2);
        JSONArray messages = new JSONArray();
        JSONObject message = new JSONObject();
        message.put("role", "user");
        message.put("content", "Hi (test msg), only respond with HI");
        messages.put(message);
        verificationBody.put("messages", messages);
        return verificationBody;
    }

    /**
     * Messages come from two sources, appended in order: first the parallel roles/content arrays,
     * then the structured Message list. Context goes to the top-level system field rather than
     * into a message. A null model throws IllegalStateException before anything else is read.
     */
    private static JSONObject getPromptChatJSONObject(ChatReading reading, CallConfiguration configuration) {
        JSONObject body = new JSONObject();
        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        body.put("model", reading.getModel());
        if (reading.getContext() != null && !reading.getContext().isEmpty()) {
            body.put("system", reading.getContext());
        }
        JSONArray messagesArr = new JSONArray();
        String[] roles = reading.getRoles(), contents = reading.getContent();
        // The pairs are used only when both arrays exist and have equal length; mismatched arrays
        // are ignored entirely rather than truncated.
        if (roles != null && contents != null && roles.length == contents.length) {
            for (int i = 0; i < contents.length; i++) {
                String role = roles[i], text = contents[i];
                // System entries are skipped case-insensitively because system text travels in the
                // top-level field. User and assistant must match exactly, so for roles
                // ["System","user","User"] only the second pair is sent.
                if (role != null && text != null && !role.equalsIgnoreCase("system")) {
                    JSONObject msg = new JSONObject();
                    if (roles[i].equals("user")) {
                        msg.put("role", "user");
                        msg.put("content", text);
                        messagesArr.put(msg);
                    } else if (roles[i].equals("assistant")) {
                        msg.put("role", "assistant");
                        msg.put("content", text);
                        messagesArr.put(msg);
                    }
                }
            }
        }
        ArrayList<Message> messageList = reading.getMessages();
        if(CommonUtil.isValidArrayList(messageList)) {
            for (Message message : messageList) {
                JSONObject msgObj = new JSONObject();
                String role = message.getRole();
                msgObj.put("role", role);
                // Plain content takes precedence over the contents list and is wrapped as one text
                // block, e.g. "Hi" becomes [{"type":"text","text":"Hi"}].
                if(CommonUtil.isValid(message.getContent())) {
                    JSONArray contentsArray = new JSONArray();
                    JSONObject contentObj = new JSONObject();
                    contentObj.put("type", "text");
                    contentObj.put("text", message.getContent());
                    contentsArray.put(contentObj);
                    msgObj.put("content", contentsArray);

                } else if(CommonUtil.isValidArrayList(message.getContents())) {

                    List<AIMessageContent> messageContents = message.getContents();
                    if(messageContents != null && !messageContents.isEmpty()) {
                        JSONArray contentsArray = new JSONArray();
                        messageContents.forEach( messageContent -> {
                            JSONObject contentObj1 = new JSONObject();
                            String type = messageContent.getType();
                            contentObj1.put("type", type);
                            // Only text parts copy their text; a part of any other type is sent
                            // with just its type.
                            if(type.equals("text")) {
                                contentObj1.put("text", messageContent.getText());
                            }
                            contentsArray.put(contentObj1);
                        });
                        msgObj.put("content", contentsArray);
                    }
                }
                // Tool calls are sent as tool_use blocks and take the place of any content set
                // above for this message. Arguments must be a JSON object string, because new
                // JSONObject throws on anything else.
                if(message.getTools() != null && !message.getTools().isEmpty()) {
                    List<Tool> toolList = message.getTools();
                    JSONArray tools = new JSONArray();
                    for(Tool tool : toolList) {
                        JSONObject toolJson = new JSONObject();
                        toolJson.put("type", "tool_use");
                        toolJson.put("id", tool.getId());
                        Function function = tool.getFunction();
                        toolJson.put("name", function.getName());
                        JSONObject input = new JSONObject(function.getArguments());
                        toolJson.put("input", input);
                        tools.put(toolJson);
                    }
                    msgObj.put("content", tools);
                }
                // Tool results likewise take the place of earlier content, so a message with both
                // tools and results is sent with only the results. is_error is the inverse of
                // isSuccess.
                if(message.getToolResults() != null && !message.getToolResults().isEmpty()) {
                    List<ToolResult> toolResults = message.getToolResults();
                    JSONArray toolResultsArr = new JSONArray();
                    toolResults.forEach( toolResult -> {
                        JSONObject toolResultJson = new JSONObject();
                        toolResultJson.put("type", "tool_result");
                        toolResultJson.put("tool_use_id", toolResult.getId());
                        toolResultJson.put("content", toolResult.getContent());
                        toolResultJson.put("is_error", !toolResult.isSuccess());
                        toolResultsArr.put(toolResultJson);
                    });
                    msgObj.put("content", toolResultsArr);
                }
                // Every structured message is appended, including one that ended up with no
                // content field.
                messagesArr.put(msgObj);
            }
        }

        body.put("messages", messagesArr);
        // Each tool's parameters become its input_schema; a description is added only when one is
        // set.
        if (reading.getTools() != null) {
            JSONArray toolsArr = new JSONArray();
            for (Tool tool : reading.getTools()) {
                Function function = tool.getFunction();
                JSONObject functionJson = new JSONObject();
                functionJson.put("name", function.getName());
                if (function.getDescription() != null) {
                  functionJson.put("description", function.getDescription());
                }
                functionJson.put("input_schema", function.getParameters());
                toolsArr.put(functionJson);
            }
            body.put("tools", toolsArr);

        }
        if(reading.getToolChoice() != null) {
            ToolChoice toolChoice = reading.getToolChoice();
            if(toolChoice.getFunctionChoice() != null) {
                FunctionChoice functionChoice = toolChoice.getFunctionChoice();
                // "auto" lets the model decide. "any" is sent as a forced choice of the first
                // listed function, so functions ["lookup","save"] give
                // {"type":"tool","name":"lookup"}. Any other type adds no tool_choice.
                if(functionChoice.getType().equals("auto")) {
                    JSONObject functionChoiceJson = new JSONObject();
                    functionChoiceJson.put("type", "auto");
                    body.put("tool_choice", functionChoiceJson);
                } else if(functionChoice.getType().equals("any")) {
                    JSONObject functionChoiceJson = new JSONObject();
                    functionChoiceJson.put("type", "tool");
                    functionChoiceJson.put("name", functionChoice.getFunctions().get(0));
                    body.put("tool_choice", functionChoiceJson);
                }
            }
        }
        if(reading.getStopSequences() != null && !reading.getStopSequences().isEmpty()) {
            JSONArray stopSequences = new JSONArray();
            reading.getStopSequences().forEach(stopSequences::put);
            body.put("stop_sequences", stopSequences);
        }
        CommonUtil.putIfNotNull(body, "temperature", reading.getTemperature());
        CommonUtil.putIfNotNull(body, "top_p", reading.getTop_p());
        CommonUtil.putIfNotNull(body, "top_k", reading.getTop_k());
        // max_tokens is always sent, and defaults to 4000 when the reading has none.
        body.put("max_tokens", reading.getMax_tokens() != null ? reading.getMax_tokens().intValue() : 4000);

        if (reading.getUserIdentifier() != null) {
            body.put("metadata", new JSONObject().put("user_id", reading.getUserIdentifier()));
        }
        // Registering the chunk parser here means streamed chunks from this request are decoded by
        // the Anthropic parser.
        if (reading.isStream()) {
            configuration.setStreamResponseParserFn(AnthropicTextGenerationImpl::processStreamChunk);
            body.put("stream", true);
        }

        String effort = reading.getReasoningEffort();
        // Any effort other than blank or "none" (in any case) turns on adaptive thinking. The
        // effort string is passed through unchanged in output_config.
        if (effort != null && !effort.trim().isEmpty() && !"none".equalsIgnoreCase(effort.trim())) {
            JSONObject thinking = new JSONObject();
            thinking.put("type", "adaptive");
            body.put("thinking", thinking);
            // Merges into an existing output_config object if the body already has one, rather
            // than replacing it.
            JSONObject outputConfig = body.optJSONObject("output_config");
            if (outputConfig == null) {
                outputConfig = new JSONObject();
            }
            outputConfig.put("effort", effort);
            body.put("output_config", outputConfig);
        }

        return body;
    }

    /**
     * Builds the body for the prompt endpoint, which takes a single prompt string instead of a
     * message list. The text check runs before the model check, so a reading missing both reports
     * the prompt error.
     */
    private static JSONObject getTextJSONObject(Reading reading, CallConfiguration configuration) {
        JSONObject jsonObject = new JSONObject();
        if (reading == null || reading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }

        String text = null;

        String prompt = reading.getText();
        if (prompt != null && !prompt.isEmpty()) {
            // Wraps the text in Human/Assistant turns, e.g. "Hello" becomes
            // "\n\nHuman:Hello\n\nAssistant:". An empty string leaves text null.
            text = "\n\nHuman:" + prompt + "\n\nAssistant:";
        }
        jsonObject.put("prompt", text);

        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        jsonObject.put("model", reading.getModel());
        if (reading.getTemperature() != null) {
            jsonObject.put("temperature", reading.getTemperature());
        }
        if (reading.getMax_tokens() != null) {
            // This endpoint names the output limit max_tokens_to_sample; it defaults to 4000, as
            // in the chat body.
            jsonObject.put("max_tokens_to_sample", reading.getMax_tokens());
        } else {
            jsonObject.put("max_tokens_to_sample", 4000);
        }
        if (reading.getTop_p() != null) {
            jsonObject.put("top_p", reading.getTop_p());
        }
        if (reading.getTop_k() != null) {
            jsonObject.put("top_k", reading.getTop_k());
        }
        if (reading.getUserIdentifier() != null) {
            JSONObject metadata = new JSONObject();
            metadata.put("user_id", reading.getUserIdentifier());
            jsonObject.put("metadata", metadata);
        }
        if (reading.isStream()) {
            configuration.setStreamResponseParserFn(AnthropicTextGenerationImpl::processStreamChunk);
            jsonObject.put("stream", true);
        }
        return jsonObject;
    }

}
