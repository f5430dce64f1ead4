/*
 * Turns the platform's request objects into OpenAI JSON request bodies, sends them through
 * AINetworkClientImpl, and hands the returned response map to the matching OpenAI response parser.
 * Each public entry point pairs one private body builder with one parser. The builders share
 * model-name checks that decide whether temperature is sent and whether the token limit is named
 * max_tokens or max_completion_tokens. The text and chat builders also change the
 * CallConfiguration when streaming is on, by registering the chunk parser on it, so a body must be
 * built before its request is posted. The Responses API path builds a chat body, rewrites it into
 * Responses form, and for non-streaming calls rewrites the reply back into chat-completion form so
 * the same parser can read it.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIFineTune;
import com.zoho.platformai.ai.model.AIMessageAttachment;
import com.zoho.platformai.ai.model.AIMessageContent;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Function;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Message;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolChoice;
import com.zoho.platformai.ai.model.ToolResult;
import com.zoho.platformai.ai.model.organization.auditlog.OrganizationAuditLogs;
import com.zoho.platformai.ai.model.organization.costs.OrganizationCosts;
import com.zoho.platformai.ai.responseparser.openai.ImageGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIModelImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAINewTextGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIOrganizationAuditLogResponseImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIOrganizationCostsResponseImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenAIUtil {

    private static final Logger LOGGER = Logger.getLogger(OpenAIUtil.class.getName());
    private static final String OPEN_AI_ORGANIZATION_HEADER = "OpenAI-Organization";

    /**
     * Issues a plain GET using only the call configuration, then parses the response map into a
     * list of models tagged with the "openai" provider key.
     */
    public static ResponseList<AIModel> getModels(Object rawResponse, CallConfiguration callConfig) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.getRequest(callConfig);
        return OpenAIModelImpl.getResponseAsList(responseMap, "openai");
    }

    /**
     * The body is built as an argument, so any stream parser it registers on callConfig is already
     * in place when postRequest runs; the reading's stream flag is passed so the client reads the
     * reply as a stream.
     */
    public static TextGeneration generateTexts(Reading reading, CallConfiguration callConfig) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfig, getTextJSONObject(reading, callConfig), reading.isStream());
        return OpenAINewTextGenerationImpl.getResponse(responseMap, "openai");
    }

    /**
     * Image generation is always posted without streaming; every size and option rule lives in
     * getImageJSONObject.
     */
    public static ImageGeneration generateImages(Reading reading, CallConfiguration callConfig) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfig, getImageJSONObject(reading), false);
        return ImageGenerationImpl.getResponse(responseMap, "openai");
    }

    /**
     * Builds the same JSON body as generateImages; the two calls differ only in the call
     * configuration passed in.
     */
    public static ImageGeneration editImages(Reading reading, CallConfiguration callConfig) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfig, getImageJSONObject(reading), false);
        return ImageGenerationImpl.getResponse(responseMap, "openai");
    }

    /**
     * Same flow as generateTexts, but with the messages-based body from getChatJSONObject, which
     * can throw AIException for a bad image URL before anything is sent.
     */
    public static TextGeneration generateChats(ChatReading reading, CallConfiguration callConfig) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfig, getChatJSONObject(reading, callConfig), reading.isStream());
        return OpenAINewTextGenerationImpl.getResponse(responseMap, "openai");
    }

    /**
     * Posts without streaming; getBatchJSONObject needs the reading text to be a JSON array of
     * prompts.
     */
    public static TextGeneration generateBatch(Reading reading, CallConfiguration callConfig) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfig, getBatchJSONObject(reading, callConfig), false);
        return OpenAINewTextGenerationImpl.getResponse(responseMap, "openai");
    }

    /**
     * Embeddings are never streamed; the reply is parsed without a provider key, unlike the text
     * parsers.
     */
    public static EmbedGeneration generateEmbeddings(Reading reading, CallConfiguration callConfig) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfig, getEmbeddingsJOSNObject(reading), false);
        return OpenAIEmbedGenerationImpl.getResponse(responseMap);
    }

    /**
     * Query parameters come from the call configuration through getRequestWithParams; the reply
     * map is parsed into cost records.
     */
    public static OrganizationCosts getOrganizationCosts(Reading reading, CallConfiguration callConfiguration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.getRequestWithParams(callConfiguration);
        return OpenAIOrganizationCostsResponseImpl.getResponse(responseMap);
    }

    /**
     * Same GET-with-parameters flow as getOrganizationCosts, parsed into audit log entries
     * instead.
     */
    public static OrganizationAuditLogs getOrganizationAuditLog(Reading reading, CallConfiguration callConfiguration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.getRequestWithParams(callConfiguration);
        return OpenAIOrganizationAuditLogResponseImpl.getResponse(responseMap);
    }

    /**
     * Picks out the models that take max_completion_tokens and get no temperature. For example
     * "GPT-4o-mini" lowercases to contain "gpt-4o" and gives true, "o3-mini" starts with "o3" and
     * gives true, "gpt-3.5-turbo" gives false, and "gpt-7" gives true through the major-version
     * scan. A null or invalid name gives false, so the older field names are used.
     */
    private static boolean modelModificationRequired(String model) {
        if (!CommonUtil.isValidString(model)) {
            return false;
        }
        // Lowercasing makes every check case-insensitive; the o-series names are matched only as
        // prefixes, so an "o1" in the middle of a name does not count.
        String lowerModel = model.toLowerCase();
        return lowerModel.contains("gpt-5") || lowerModel.contains("gpt-4.1") || lowerModel.contains("gpt-4o")
                || lowerModel.contains("gpt-4-turbo")
                || lowerModel.startsWith("o1") || lowerModel.startsWith("o3") || lowerModel.startsWith("o4") || lowerModel.startsWith("o5")
                || isGptMajorVersionAtLeast(lowerModel, 5);
    }

    /**
     * Reads the digit run after each "gpt-" in the name and reports whether any run is at least
     * the threshold. For "ft:gpt-3:x:gpt-7" with threshold 5, the first run is 3 and the scan
     * continues, then 7 passes and the method returns true. A "gpt-" followed by a non-digit, as
     * in "gpt-image", adds no run.
     */
    private static boolean isGptMajorVersionAtLeast(String lowerModel, int threshold) {
        int idx = 0;
        while ((idx = lowerModel.indexOf("gpt-", idx)) != -1) {
            int start = idx + 4;
            int end = start;
            while (end < lowerModel.length() && Character.isDigit(lowerModel.charAt(end))) {
                end++;
            }
            // end equals start when no digit follows the prefix, and parsing an empty string would
            // throw.
            if (end > start) {
                // A digit run too long for an int throws NumberFormatException; the empty catch
                // skips that match and goes on to the next "gpt-".
                try {
                    int major = Integer.parseInt(lowerModel.substring(start, end));
                    if (major >= threshold) {
                        return true;
                    }
                } catch (NumberFormatException e) { }
            }
            // Moving idx past the matched prefix keeps indexOf from finding the same occurrence
            // again, which would loop forever.
            idx = start;
        }
        return false;
    }

    /**
     * Builds a completions-style body with a single "prompt" string. A null text or model throws
     * IllegalStateException before any request is made.
     */
    private static JSONObject getTextJSONObject(Reading reading, CallConfiguration callConfig) {
        JSONObject jsonObject = new JSONObject();
        if(reading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be null");
        }
        jsonObject.put("prompt", reading.getText());
        if(reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        jsonObject.put("model", reading.getModel());
        boolean modelModificationRequired = modelModificationRequired(reading.getModel());
        // Newer models get no temperature even when the caller set one; for the rest it is sent as
        // given.
        if (reading.getTemperature() != null && !modelModificationRequired) {
            jsonObject.put("temperature", reading.getTemperature());
        }
        // The same limit value goes under a different key depending on the model, as decided by
        // modelModificationRequired.
        if (reading.getMax_tokens() != null) {
            if (modelModificationRequired) {
                jsonObject.put("max_completion_tokens", reading.getMax_tokens());
            } else {
                jsonObject.put("max_tokens", reading.getMax_tokens());
            }

        }
        if (reading.getTop_p() != null) {
            jsonObject.put("top_p", reading.getTop_p());
        }
        // n is sent only for a positive count, so zero or a negative count leaves the server
        // default of one result.
        if(reading.getVariations() > 0) {
            jsonObject.put("n", reading.getVariations());
        }
        if(reading.getSeed() != null) {
            jsonObject.put("seed", reading.getSeed());
        }
        // Streaming is switched on only when the caller asked for it and a handler supplier is
        // configured. include_usage asks for token usage in the stream, and the chunk parser is
        // set on callConfig as a side effect of building the body.
        if (callConfig.getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            jsonObject.put("stream", reading.isStream());
            JSONObject streamingOptions = new JSONObject();
            streamingOptions.put("include_usage", true);
            jsonObject.put("stream_options", streamingOptions);
            callConfig.setStreamResponseParserFn(OpenAINewTextGenerationImpl::processStreamChunk);
        }
        if(reading.getUserIdentifier() != null) {
            jsonObject.put("user", reading.getUserIdentifier());
        }
        return jsonObject;
    }
    
    /**
     * Builds the chat-completions body used by generateChats and, before conversion, by
     * generateResponsesChats. Messages are added in a fixed order: the system context first, then
     * the roles/content array pairs, then the Message list. Throws IllegalStateException for a
     * null model and AIException for an image part whose data is not an http(s) URL or data URI.
     */
    private static JSONObject getChatJSONObject(ChatReading reading, CallConfiguration callConfig) throws AIException {
        JSONObject jsonObject = new JSONObject();

        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        jsonObject.put("model", reading.getModel());

        boolean modelModificationRequired = modelModificationRequired(reading.getModel());

        // Token limit and temperature follow the same model rule as the text body: the limit key
        // is renamed for newer models, and temperature is dropped for them.
        if (CommonUtil.isValid(reading.getMax_tokens())) {
            if (modelModificationRequired) {
                jsonObject.put("max_completion_tokens", reading.getMax_tokens());
            } else {
                jsonObject.put("max_tokens", reading.getMax_tokens());
            }
        }
        if (CommonUtil.isValid(reading.getTemperature()) && !modelModificationRequired) {
            jsonObject.put("temperature", reading.getTemperature());
        }

        CommonUtil.putIfNotNull(jsonObject, "top_p", reading.getTop_p());
        CommonUtil.putIfNotNull(jsonObject, "seed", reading.getSeed());
        // A non-positive variation count is turned into null so that no n is written.
        CommonUtil.putIfNotNull(jsonObject, "n", reading.getVariations() > 0 ? reading.getVariations() : null);
        CommonUtil.putIfNotNull(jsonObject, "user", reading.getUserIdentifier());

        // Same streaming rule as the text body; the chunk parser registered here is also the one
        // used for streamed Responses API calls.
        if (callConfig.getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            jsonObject.put("stream", true);
            jsonObject.put("stream_options", new JSONObject().put("include_usage", true));
            callConfig.setStreamResponseParserFn(OpenAINewTextGenerationImpl::processStreamChunk);
        }

        JSONArray messages = new JSONArray();
        // The context always goes first as a "system" message, ahead of every other message.
        if (reading.getContext() != null) {
            messages.put(new JSONObject().put("role", "system").put("content", reading.getContext()));
        }
        String[] roles = reading.getRoles();
        String[] contents = reading.getContent();
        // The parallel role/content arrays are used only when both are present and equal in
        // length; if the lengths differ, all pairs are dropped. Within a valid pair set, an entry
        // is skipped when its role or content is null, so roles ["user","assistant"] with contents
        // ["hi", null] yields one message.
        if (roles != null && contents != null && roles.length == contents.length) {
            for (int i = 0; i < contents.length; i++) {
                if (roles[i] != null && contents[i] != null) {
                    JSONObject message = new JSONObject()
                            .put("role", roles[i])
                            .put("content", contents[i]);
                    messages.put(message);
                }
            }
        }

        ArrayList<Message> messageList = reading.getMessages();
        if (CommonUtil.isValidArrayList(messageList)) {
            // Each Message takes the first branch that applies: plain content, content parts, tool
            // calls, then tool results. A message that fits none of them is built but never added.
            for (Message msg : messageList) {
                JSONObject message = new JSONObject();

                if (msg.getRole() != null) {
                    message.put("role", msg.getRole());
                }

                // Plain string content wins even if the message also carries content parts or
                // tools.
                if (msg.getContent() != null) {
                    message.put("content", msg.getContent());
                    messages.put(message);
                } else if (msg.getContents() != null && !msg.getContents().isEmpty()) {
                    JSONArray contentArray = new JSONArray();
                    for (AIMessageContent content : msg.getContents()) {
                        JSONObject contentJson = new JSONObject();
                        String cType = content.getType();
                        AIMessageAttachment aiMessageImg = content.getAttachment();
                        // A part counts as an image when its type is "image" or "image_url" in any
                        // case, or when it has no type but has an attachment.
                        boolean isImage = (cType != null && (cType.equalsIgnoreCase("image") || cType.equalsIgnoreCase("image_url")))
                                || (cType == null && aiMessageImg != null);
                        if (isImage) {
                            // An image part without an attachment or data is only logged and
                            // skipped; the rest of the message still goes out.
                            if (aiMessageImg == null || aiMessageImg.getData() == null) {
                                LOGGER.log(Level.WARNING, "Skipping image content with null attachment/data");
                                continue;
                            }
                            String url = aiMessageImg.getData();
                            // The "http" prefix covers both http and https. Any other value aborts
                            // the whole request with AIException instead of skipping the part.
                            if (url != null && (url.startsWith("data:") || url.startsWith("http"))) {
                                contentJson.put("type", "image_url");
                                JSONObject imgJson = new JSONObject();
                                imgJson.put("url", url);
                                contentJson.put("image_url", imgJson);
                                contentArray.put(contentJson);
                            } else {
                                throw new AIException("Invalid image url: must be an http(s) URL or a data URI of the form 'data:image/<format>;base64,<data>'");
                            }
                        } else if (content.getText() != null) {
                            // A text part keeps the caller's type when one is given, so
                            // "input_text" passes through unchanged, and defaults to "text" when
                            // the type is null or empty.
                            String tType = (cType != null && !cType.isEmpty()) ? cType : "text";
                            contentJson.put("type", tType);
                            contentJson.put("text", content.getText());
                            contentArray.put(contentJson);
                        } else {
                            LOGGER.log(Level.WARNING, "Skipping content entry with type={0} and no text/attachment", new Object[]{cType});
                        }
                    }
                    // Always include "content" key, use empty string if no valid content parts
                    if (contentArray.length() == 0) {
                        message.put("content", "");
                    } else {
                        message.put("content", contentArray);
                    }
                    messages.put(message);
                } else if (CommonUtil.isValid(msg.getTools())) {
                    JSONArray tool_calls = new JSONArray();
                    for (Tool tool : msg.getTools()) {
                        JSONObject tool_call = new JSONObject();
                        JSONObject function = new JSONObject();
                        function.put("name", tool.getFunction().getName());
                        function.put("arguments", tool.getFunction().getArguments());
                        tool_call.put("id", tool.getId());
                        tool_call.put("type", tool.getType());
                        tool_call.put("function", function);
                        if(!message.has("role"))
                            message.put("role", tool.getRole());
                        tool_calls.put(tool_call);
                    }
                    message.put("tool_calls", tool_calls);
                    messages.put(message);
                } else if (CommonUtil.isValid(msg.getToolResults())) {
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

        // Only tools that have a function are listed. A non-null tool list always writes a "tools"
        // key, even if every entry was skipped and the array is empty.
        if(reading.getTools() != null) {
            JSONArray toolsArray = new JSONArray();
            for (Tool tool : reading.getTools()) {
                if (tool.getFunction() == null) continue;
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

        // Only the first function name counts, and an empty list means "auto". "none" and "auto"
        // are sent as plain strings; any other name forces that function, so ["get_weather",
        // "lookup"] gives {"type":"function","function":{"name":"get_weather"}}.
        if(reading.getToolChoice() != null) {
            ToolChoice choice = reading.getToolChoice();
            List<String> functionNames = choice.getFunctionChoice().getFunctions();
            String functionName = "auto";
            if (!functionNames.isEmpty()) {
                functionName = functionNames.get(0);
            }
            if("none".equals(functionName) || "auto".equals(functionName)) {
                jsonObject.put("tool_choice", functionName);
            }
            else {
                jsonObject.put("tool_choice", new JSONObject()
                        .put("type", "function")
                        .put("function", new JSONObject().put("name",functionName)));
            }
        }

        // One stop sequence is sent as a plain string, and two or more as an array; an empty list
        // sends nothing.
        List<String> stop = reading.getStopSequences();
        if (stop != null && !stop.isEmpty()) {
            if (stop.size() == 1) {
                jsonObject.put("stop", stop.get(0));
            } else {
                jsonObject.put("stop", new JSONArray(stop));
            }
        }

        // When both the format and the response format type are set, the second put replaces this
        // response_format.
        if (reading.getFormat() != null) {
            jsonObject.put("response_format", new JSONObject().put("type", reading.getFormat()));
        }
        if(reading.getResponseFormatType() != null){
            JSONObject resposneFormat = new JSONObject();
            resposneFormat.put("type", reading.getResponseFormatType());
            // For json_schema, the schema is wrapped under the fixed name "Output_Structure".
            if(reading.getResponseFormatType().equals("json_schema")){
                JSONObject jsonSchema = new JSONObject();
                jsonSchema.put("name", "Output_Structure");
                jsonSchema.put("schema", reading.getResponseFormatSchema());
                resposneFormat.put("json_schema", jsonSchema);
            }
            jsonObject.put("response_format", resposneFormat);
        }
        // reasoning_effort is sent only if set and not "none"
        String effort = reading.getReasoningEffort();
        // Whitespace-only values are left out along with "none" in any case; any other value is
        // sent as the caller gave it.
        if (effort != null && !effort.trim().isEmpty() && !"none".equalsIgnoreCase(effort.trim())) {
            jsonObject.put("reasoning_effort", effort);
        }

        return jsonObject;
    }

    /**
     * Builds the image request body and drops or adjusts each parameter according to the model:
     * the dall-e-2 and dall-e-3 names follow the legacy rules, and every other model, such as
     * gpt-image names, takes the newer output options. A null reading, text or model throws
     * IllegalStateException.
     */
    private static JSONObject getImageJSONObject(Reading reading) {
        if (reading == null || reading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }

        JSONObject jsonObject = new JSONObject();

        // The size is resolved in order: "256x256" by default, "auto" for gpt-image- models, then
        // the caller's size if given, then snapped to the first allowed size for DALL-E. For
        // example, dall-e-3 asked for "512x512" ends up with "1024x1024", while models outside the
        // two DALL-E checks keep whatever size was resolved.
        String size = "256x256";
        List<String> dalle2Size = Arrays.asList("256x256", "512x512", "1024x1024");
        List<String> dalle3Size = Arrays.asList("1024x1024", "1792x1024", "1024x1792");
        List<String> gptImageSize = Arrays.asList("auto", "1024x1024", "1536x1024", "1024x1536");

        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be empty");
        }

        String model = reading.getModel();
        boolean isLegacyDallE = "dall-e-2".equals(model) || "dall-e-3".equals(model);

        jsonObject.put("model", model);

        if (model.startsWith("gpt-image-")) {
            size = "auto";
        }

        if (reading.getSize() != null) {
            size = reading.getSize();
        }

        if (model.equals("dall-e-2") && !dalle2Size.contains(size)) {
            size = dalle2Size.get(0);
        } else if (model.equals("dall-e-3") && !dalle3Size.contains(size)) {
            size = dalle3Size.get(0);
        }

        // n is capped at 10 and never sent for dall-e-3, so 15 variations on dall-e-2 sends n=10.
        if (reading.getVariations() > 0 && !"dall-e-3".equals(model)) {
            jsonObject.put("n", Math.min(reading.getVariations(), 10));
        }

        // response_format is passed only to the two DALL-E models; the other models get
        // output_format further down.
        if (isLegacyDallE && reading.getFormat() != null) {
            jsonObject.put("response_format", reading.getFormat());
        }

        // dall-e-2 never gets a quality field. For the others, the ordinal is mapped, and a null
        // mapping means the field is left out.
        if (reading.getQuality() != null && !"dall-e-2".equals(model)) {
            String qualityValue = mapQualityForModel(reading.getQuality(), isLegacyDallE);
            if (qualityValue != null) {
                jsonObject.put("quality", qualityValue);
            }
        }

        if (reading.getStyle() != null && "dall-e-3".equals(model)) {
            jsonObject.put("style", reading.getStyle());
        }

        // GPT-image-specific parameters
        if (!isLegacyDallE) {
            if (reading.getOutputFormat() != null) {
                jsonObject.put("output_format", reading.getOutputFormat());
                // Compression is sent only when output_format is set to jpeg or webp, in any case;
                // with png or no format it is dropped.
                if (reading.getOutputCompression() != null &&
                        ("jpeg".equalsIgnoreCase(reading.getOutputFormat()) ||
                         "webp".equalsIgnoreCase(reading.getOutputFormat()))) {
                    jsonObject.put("output_compression", reading.getOutputCompression());
                }
            }
            if (reading.getBackground() != null) {
                jsonObject.put("background", reading.getBackground());
            }
            if (reading.getModeration() != null) {
                jsonObject.put("moderation", reading.getModeration());
            }
        }

        // The prompt and the resolved size are always written; the user identifier is optional.
        jsonObject.put("prompt", reading.getText());
        jsonObject.put("size", size);

        if (reading.getUserIdentifier() != null) {
            jsonObject.put("user", reading.getUserIdentifier());
        }

        return jsonObject;
    }

    /**
     * Treats the int as an ordinal into Quality, so reordering that enum changes what a stored
     * value means. An out-of-range value or NA gives null, which the caller reads as "omit". The
     * DALL-E models collapse STANDARD, LOW and MEDIUM to "standard" and HD and HIGH to "hd", and
     * send nothing for AUTO; other models use the enum's own gpt-image string.
     */
    private static String mapQualityForModel(int qualityOrdinal, boolean isLegacyDallE) {
        PlatformAIConstants.Quality[] all = PlatformAIConstants.Quality.values();
        if (qualityOrdinal < 0 || qualityOrdinal >= all.length) {
            return null;
        }
        
        PlatformAIConstants.Quality q = all[qualityOrdinal];
        
        // NA is not sent to the API
        if (q == PlatformAIConstants.Quality.NA) {
            return null;
        }
        
        if (isLegacyDallE) {
            // DALL-E 2/3 only take "standard" or "hd"
            switch (q) {
                case STANDARD:
                case LOW:
                case MEDIUM:
                    return "standard";
                case HD:
                case HIGH:
                    return "hd";
                case AUTO:
                default:
                    return null;
            }
        } else {
            return q.toGptImage();
        }
    }

    /**
     * Builds a batch completions body whose prompt is the reading text parsed as a JSON array. For
     * example, the text ["a","b"] sends two prompts, and text that is not a JSON array makes the
     * JSONArray constructor throw JSONException. It has no streaming, seed or stop handling.
     */
    private static JSONObject getBatchJSONObject(Reading reading, CallConfiguration callConfig) {
        JSONObject jsonObject = new JSONObject();
        if(reading == null || reading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
        jsonObject.put("prompt", new JSONArray(reading.getText()));
        if(reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        jsonObject.put("model", reading.getModel());
        boolean modelModificationRequired = modelModificationRequired(reading.getModel());
        if (CommonUtil.isValid(reading.getMax_tokens())) {
            if (modelModificationRequired) {
                jsonObject.put("max_completion_tokens", reading.getMax_tokens());
            } else {
                jsonObject.put("max_tokens", reading.getMax_tokens());
            }

        }
        if (reading.getTemperature() != null && !modelModificationRequired) {
            jsonObject.put("temperature", reading.getTemperature());
        }
        if (reading.getTop_p() != null) {
            jsonObject.put("top_p", reading.getTop_p());
        }
        if (reading.getVariations() > 0) {
            jsonObject.put("n", reading.getVariations());
        }
        if(reading.getUserIdentifier() != null) {
            jsonObject.put("user", reading.getUserIdentifier());
        }
        return jsonObject;
    }

    /**
     * A simpler chat body built from the context and the parallel role/content arrays only, using
     * the same model rules for temperature and the token-limit key. It needs content to be
     * non-null and roles to have at least as many entries; otherwise the loop throws.
     */
    private static JSONObject getPromptChatJSONObject(ChatReading reading) {

        JSONObject openAIBody = new JSONObject();

        if(reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        openAIBody.put("model", reading.getModel());

        boolean isNewModel = modelModificationRequired(reading.getModel());

        if (reading.getTemperature() != null && !isNewModel) {
            openAIBody.put("temperature", reading.getTemperature());
        }

        if (reading.getMax_tokens() != null) {
            if (isNewModel) {
                openAIBody.put("max_completion_tokens", reading.getMax_tokens());
            } else {
                openAIBody.put("max_tokens", reading.getMax_tokens());
            }

        }

        if (reading.getTop_p() != null) {
            openAIBody.put("top_p", reading.getTop_p());
        }
        if(reading.getVariations() > 0) {
            openAIBody.put("n", reading.getVariations());
        }
        JSONArray messages = new JSONArray();
        if(reading.getContext() != null) {
            JSONObject system = new JSONObject();
            system.put("role", "system");
            system.put("content", reading.getContext());
            messages.put(system);
        }
        String[] roles = reading.getRoles();
        String[] content = reading.getContent();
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
     * Embedding input is always an array. The text is used as a JSON array when it parses as one,
     * as in ["a","b"]; otherwise it is wrapped whole, so hello becomes ["hello"]. A null text
     * throws before any parsing. A null model throws only afterwards, and encoding_format is
     * always "float".
     */
    private static JSONObject getEmbeddingsJOSNObject(Reading reading) {

        JSONObject req = new JSONObject();
        JSONArray inputArr = null;
        if(reading.getText() == null) {
            throw new IllegalStateException("Text cannot be null");
        }
        try {
            inputArr = new JSONArray(reading.getText());
        }
        catch(JSONException e) {
            LOGGER.log(Level.INFO, "Not a valid json array in reading text");
            inputArr = new JSONArray().put(reading.getText());
        }
        req.put("input", inputArr);
        if(reading.getModel() == null) {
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
     * Maps a fine-tune description to a job body: base model, training file, an optional
     * validation file, the display name as the suffix, and the epoch count nested under
     * hyperparameters only when it is set.
     */
    private static JSONObject getFineTuneJSONObject(AIFineTune fineTune) {
        JSONObject fineTuneObj = new JSONObject();
        fineTuneObj.put("model", fineTune.getBaseModel());
        fineTuneObj.put("training_file", fineTune.getTriainingFileId());
        if (fineTune.getValidationFileId() != null) {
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
     * Returns true if the model only supports the OpenAI Responses API (no Chat Completions).
     */
    public static boolean isResponsesOnlyModel(String model) {
        // A null or invalid name is not treated as Responses-only. Otherwise every name that the
        // legacy check rejects counts as Responses-only: "gpt-5-mini" and "gpt-image-1" give true,
        // while "gpt-4o", "o3" and "text-embedding-3-small" give false.
        if (!CommonUtil.isValidString(model)) {
            return false;
        }
        String lower = model.trim().toLowerCase();
        if (isLegacyChatCompletionsModel(lower)) {
            return false;
        }
        return true;
    }

    /**
     * Expects an already lowercased name. o-series names and any name not starting with "gpt-"
     * count as legacy. For "gpt-" names, the leading digit run decides: "gpt-3.5-turbo" reads 3
     * and is legacy, "gpt-10" reads 10 and is not, and a name with no digits or a digit run too
     * large for an int is not legacy.
     */
    private static boolean isLegacyChatCompletionsModel(String lower) {
        if (lower.startsWith("o1") || lower.startsWith("o3") || lower.startsWith("o4")) {
            return true;
        }
        if (!lower.startsWith("gpt-")) {
            return true;
        }
        String afterPrefix = lower.substring(4);
        int endIdx = 0;
        while (endIdx < afterPrefix.length() && Character.isDigit(afterPrefix.charAt(endIdx))) {
            endIdx++;
        }
        if (endIdx > 0) {
            try {
                int majorVersion = Integer.parseInt(afterPrefix.substring(0, endIdx));
                return majorVersion < 5;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Rewrites chat content parts into Responses input parts. Text becomes input_text, and
     * image_url becomes input_image with the nested url string raised to a flat image_url field
     * and any detail kept. Unknown part types and non-object entries are copied unchanged, and an
     * image part with no image_url object yields input_image with no URL.
     */
    private static JSONArray convertChatContentPartsToResponses(JSONArray chatParts) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < chatParts.length(); i++) {
            JSONObject part = chatParts.optJSONObject(i);
            if (part == null) {
                out.put(chatParts.get(i));
                continue;
            }
            String type = part.optString("type", "");
            if ("text".equals(type)) {
                JSONObject converted = new JSONObject();
                converted.put("type", "input_text");
                converted.put("text", part.optString("text", ""));
                out.put(converted);
            } else if ("image_url".equals(type)) {
                JSONObject converted = new JSONObject();
                converted.put("type", "input_image");
                JSONObject imageUrl = part.optJSONObject("image_url");
                if (imageUrl != null) {
                    converted.put("image_url", imageUrl.optString("url", ""));
                    if (imageUrl.has("detail")) {
                        converted.put("detail", imageUrl.optString("detail"));
                    }
                }
                out.put(converted);
            } else {
                out.put(part);
            }
        }
        return out;
    }

    /**
     * Sends a chat request via the OpenAI Responses API.
     * The input is built in Chat Completions format first, then converted to
     * Responses API format internally.
     */
    public static TextGeneration generateResponsesChats(ChatReading reading, CallConfiguration callConfig) throws AIException {
        // Building the chat body first reuses all of its validation and message rules, and can
        // register the stream chunk parser on callConfig, before it is rewritten into Responses
        // form.
        JSONObject chatRequest = getChatJSONObject(reading, callConfig);
        JSONObject responsesRequest = convertChatToResponsesFormat(chatRequest);
        // The conversion copies only selected keys and drops stream and stream_options, so they
        // are added back here under the same condition the chat builder used.
        if (reading.isStream() && callConfig.getStreamResponseHandlerSupplier() != null) {
            responsesRequest.put("stream", true);
            responsesRequest.put("stream_options", new JSONObject().put("include_usage", true));
        }
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfig, responsesRequest, reading.isStream());
        // Only a complete reply is rewritten into chat-completion form; a streamed reply is left
        // to the chunk parser registered while the body was built.
        if (!reading.isStream()) {
            responseMap = convertResponsesToChatFormat(responseMap);
        }
        return OpenAINewTextGenerationImpl.getResponse(responseMap, "openai");
    }

    /**
     * Converts a Chat Completions request body to Responses API format.
     *
     * <ul>
     *   <li>messages &rarr; input (system/developer messages &rarr; instructions, rest &rarr; input array)</li>
     *   <li>max_completion_tokens &rarr; max_output_tokens</li>
     *   <li>Removes chat-only params (n, temperature, top_p, stop, response_format, etc.)</li>
     * </ul>
     */
    static JSONObject convertChatToResponsesFormat(JSONObject chatRequest) {
        // A new object is filled with only the mapped keys, so any chat key not handled below
        // never reaches the Responses request.
        JSONObject responsesRequest = new JSONObject();

        if (chatRequest.has("model")) {
            responsesRequest.put("model", chatRequest.get("model"));
        }

        if (chatRequest.has("messages")) {
            JSONArray messages = chatRequest.getJSONArray("messages");
            StringBuilder instructionsBuilder = new StringBuilder();
            JSONArray inputItems = new JSONArray();

            for (int i = 0; i < messages.length(); i++) {
                JSONObject msg = messages.getJSONObject(i);
                String role = msg.optString("role", "");
                // System and developer messages with string content are joined with newlines into
                // one instructions string, so "A" then "B" becomes "A\nB". Non-string system
                // content is dropped.
                if ("system".equalsIgnoreCase(role) || "developer".equalsIgnoreCase(role)) {
                    Object content = msg.opt("content");
                    if (content instanceof String) {
                        if (instructionsBuilder.length() > 0) {
                            instructionsBuilder.append("\n");
                        }
                        instructionsBuilder.append((String) content);
                    }
                } else if ("tool".equalsIgnoreCase(role)) {
                    // Chat Format -> Responses Format
                    JSONObject toolOutput = new JSONObject();
                    // A tool result becomes a function_call_output item. Missing or null content
                    // becomes "", and non-string content is turned into its string form.
                    toolOutput.put("type", "function_call_output");
                    if (msg.has("tool_call_id")) {
                        toolOutput.put("call_id", msg.getString("tool_call_id"));
                    }
                    Object out = msg.has("content") && !msg.isNull("content") ? msg.get("content") : "";
                    toolOutput.put("output", out instanceof String ? out : String.valueOf(out));
                    inputItems.put(toolOutput);
                } else if ("assistant".equalsIgnoreCase(role) && msg.has("tool_calls")) {
                    // Chat Format -> Responses Format
                    JSONArray toolCalls = msg.getJSONArray("tool_calls");
                    // Each assistant tool call becomes a separate function_call item carrying
                    // call_id, name and arguments; any text content on that assistant message is
                    // not carried over.
                    for (int j = 0; j < toolCalls.length(); j++) {
                        JSONObject tc = toolCalls.getJSONObject(j);
                        JSONObject funcCall = new JSONObject();
                        funcCall.put("type", "function_call");
                        funcCall.put("call_id", tc.optString("id"));
                        if (tc.has("function")) {
                            JSONObject fn = tc.getJSONObject("function");
                            funcCall.put("name", fn.optString("name"));
                            funcCall.put("arguments", fn.optString("arguments"));
                        }
                        inputItems.put(funcCall);
                    }
                } else {

                    // Chat Format -> Responses Format
                    JSONObject inputItem = new JSONObject();
                    // Any other message keeps its role. Array content goes through the part
                    // conversion, and string content is copied as is.
                    inputItem.put("role", role);
                    if (msg.has("content")) {
                        Object content = msg.get("content");
                        if (content instanceof JSONArray) {
                            inputItem.put("content", convertChatContentPartsToResponses((JSONArray) content));
                        } else {
                            inputItem.put("content", content);
                        }
                    }
                    inputItems.put(inputItem);
                }
            }

            responsesRequest.put("input", inputItems);
            if (instructionsBuilder.length() > 0) {
                responsesRequest.put("instructions", instructionsBuilder.toString());
            }
        }

        // Only max_completion_tokens maps to max_output_tokens, so a limit sent as max_tokens for
        // older models is not carried over.
        if (chatRequest.has("max_completion_tokens")) {
            responsesRequest.put("max_output_tokens", chatRequest.get("max_completion_tokens"));
        }

        if (chatRequest.has("tools")) {
            JSONArray chatTools = chatRequest.getJSONArray("tools");
            JSONArray responsesTools = new JSONArray();
            for (int i = 0; i < chatTools.length(); i++) {
                // Function tools are flattened, with name, description and parameters moved to the
                // top level instead of staying nested under "function". Non-function tools are
                // dropped, and the key is omitted when nothing remains.
                JSONObject tool = chatTools.getJSONObject(i);
                if ("function".equals(tool.optString("type"))) {
                    JSONObject fn = tool.optJSONObject("function");
                    if (fn != null) {
                        JSONObject rTool = new JSONObject();
                        rTool.put("type", "function");
                        rTool.put("name", fn.optString("name"));
                        if (fn.has("description")) {
                            rTool.put("description", fn.getString("description"));
                        }
                        if (fn.has("parameters")) {
                            rTool.put("parameters", fn.get("parameters"));
                        }
                        responsesTools.put(rTool);
                    }
                }
            }
            if (responsesTools.length() > 0) {
                responsesRequest.put("tools", responsesTools);
            }
        }

        if (chatRequest.has("tool_choice")) {
            // Copied unchanged, so the string form ("auto"/"none") and the nested function object
            // from the chat builder both pass through.
            responsesRequest.put("tool_choice", chatRequest.get("tool_choice"));
        }

        if (chatRequest.has("reasoning_effort")) {
            String effort = chatRequest.optString("reasoning_effort", null);
            if (effort != null && !effort.trim().isEmpty()) {
                // The flat reasoning_effort string moves into a reasoning object as "effort"; a
                // blank value sends no reasoning object.
                responsesRequest.put("reasoning", new JSONObject().put("effort", effort));
            }
        }

        // Send the request as stateless
        responsesRequest.put("store", false);

        return responsesRequest;
    }

    /**
     * Converts a Responses API response to Chat Completions response format
     * so that the existing response parser can handle it unchanged.
     */
    static HashMap<String, Object> convertResponsesToChatFormat(HashMap<String, Object> responseMap) {
        // A null map, or one without a "response" entry, is returned untouched. Otherwise the same
        // map is changed in place and returned.
        if (responseMap == null || !responseMap.containsKey("response")) {
            return responseMap;
        }
        try {
            Object responseObj = responseMap.get("response");
            JSONObject responsesResponse;
            // The response may arrive as a parsed object or as raw text. Text is parsed here, and
            // any other type is returned as it is.
            if (responseObj instanceof JSONObject) {
                responsesResponse = (JSONObject) responseObj;
            } else if (responseObj instanceof String) {
                responsesResponse = new JSONObject((String) responseObj);
            } else {
                return responseMap;
            }

            // Only a Responses-shaped body, with "output" and without "choices", is rewritten; a
            // reply that is already in chat form passes through untouched.
            if (!responsesResponse.has("output") || responsesResponse.has("choices")) {
                return responseMap;
            }

            JSONObject chatResponse = new JSONObject();
            if (responsesResponse.has("id")) {
                chatResponse.put("id", responsesResponse.optString("id"));
            }
            chatResponse.put("object", "chat.completion");
            // created falls back to the current epoch seconds when the reply has no created_at.
            chatResponse.put("created", responsesResponse.optLong("created_at", System.currentTimeMillis() / 1000));
            chatResponse.put("model", responsesResponse.optString("model", ""));

            JSONArray choices = new JSONArray();
            JSONArray output = responsesResponse.optJSONArray("output");
            if (output != null) {
                StringBuilder textContent = new StringBuilder();
                StringBuilder reasoningContent = new StringBuilder();
                JSONArray toolCalls = new JSONArray();
                String finishReason = "stop";

                // All output items are folded into a single choice. Text parts are joined from
                // every message item, reasoning summaries are joined separately, and each
                // function_call item becomes a tool call. For example, a summary "think" followed
                // by message texts "Hi " and "there" gives content "Hi there" and
                // reasoning_content "think".
                for (int i = 0; i < output.length(); i++) {
                    JSONObject item = output.getJSONObject(i);
                    String type = item.optString("type", "");

                    if ("message".equals(type)) {
                        JSONArray contentArr = item.optJSONArray("content");
                        if (contentArr != null) {
                            for (int j = 0; j < contentArr.length(); j++) {
                                JSONObject contentItem = contentArr.getJSONObject(j);
                                String contentType = contentItem.optString("type", "");
                                if ("output_text".equals(contentType) || "text".equals(contentType)) {
                                    textContent.append(contentItem.optString("text", ""));
                                }
                            }
                        }
                    } else if ("reasoning".equals(type)) {
                        JSONArray summaryArr = item.optJSONArray("summary");
                        if (summaryArr != null) {
                            for (int j = 0; j < summaryArr.length(); j++) {
                                JSONObject summaryItem = summaryArr.getJSONObject(j);
                                String summaryType = summaryItem.optString("type", "");
                                if ("summary_text".equals(summaryType) || "text".equals(summaryType)) {
                                    reasoningContent.append(summaryItem.optString("text", ""));
                                }
                            }
                        }
                    } else if ("function_call".equals(type)) {
                        JSONObject tc = new JSONObject();
                        tc.put("id", item.optString("call_id", ""));
                        tc.put("type", "function");
                        JSONObject fn = new JSONObject();
                        fn.put("name", item.optString("name", ""));
                        // Missing arguments default to "{}" so the parser always sees a JSON
                        // object string.
                        fn.put("arguments", item.optString("arguments", "{}"));
                        tc.put("function", fn);
                        toolCalls.put(tc);
                    }
                }

                JSONObject choice = new JSONObject();
                choice.put("index", 0);
                JSONObject message = new JSONObject();
                message.put("role", "assistant");

                // When any tool call is present, the message carries only tool_calls, and any
                // collected text is not included.
                if (toolCalls.length() > 0) {
                    message.put("tool_calls", toolCalls);
                    finishReason = "tool_calls";
                } else {
                    message.put("content", textContent.toString());
                }

                if (reasoningContent.length() > 0) {
                    message.put("reasoning_content", reasoningContent.toString());
                }

                String status = responsesResponse.optString("status", "");
                // An incomplete status overrides the reason to "length", even after a tool-call
                // reason has been set.
                if ("incomplete".equals(status)) {
                    finishReason = "length";
                }

                choice.put("finish_reason", finishReason);
                choice.put("message", message);
                choices.put(choice);
            }
            chatResponse.put("choices", choices);

            // Usage counts are renamed to the chat field names, and a missing count becomes 0.
            // Cached input tokens are nested under prompt_tokens_details only when the reply has
            // input details.
            JSONObject usage = responsesResponse.optJSONObject("usage");
            if (usage != null) {
                JSONObject chatUsage = new JSONObject();
                chatUsage.put("prompt_tokens", usage.optInt("input_tokens", 0));
                chatUsage.put("completion_tokens", usage.optInt("output_tokens", 0));
                chatUsage.put("total_tokens", usage.optInt("total_tokens", 0));
                JSONObject inputDetails = usage.optJSONObject("input_tokens_details");
                if (inputDetails != null) {
                    JSONObject promptDetails = new JSONObject();
                    promptDetails.put("cached_tokens", inputDetails.optInt("cached_tokens", 0));
                    chatUsage.put("prompt_tokens_details", promptDetails);
                }
                chatResponse.put("usage", chatUsage);
            }

            // The converted body replaces the original only at the end, so a JSONException thrown
            // earlier leaves the map exactly as it arrived.
            responseMap.put("response", chatResponse);
        } catch (JSONException e) {
            // A parse failure is only logged; the caller gets the map back unchanged and the
            // parser then reads the original body.
            LOGGER.log(java.util.logging.Level.WARNING, "Failed to convert Responses API response to chat format", e);
        }
        return responseMap;
    }
}
