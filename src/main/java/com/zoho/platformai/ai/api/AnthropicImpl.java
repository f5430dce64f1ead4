/*
 * Calls the Anthropic HTTP API for three operations: prompt completion on /complete,
 * single-message chat on /messages, and multi-turn chat on /messages. Each of these public methods
 * builds a JSON body with a private builder and sends it through postRequest. The raw response map
 * then goes to AnthropicTextGenerationImpl.getResponse with the provider tag "anthropic". The
 * builders share option rules: the model comes from the reading, then the configuration, then a
 * built-in default. Max tokens come from the configuration unless the reading overrides them.
 * Temperature, top_p, top_k and user metadata are sent only when set.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.connection.ProxyConnectionUtil;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIFile;
import com.zoho.platformai.ai.model.AIFineTune;
import com.zoho.platformai.ai.model.AIJob;
import com.zoho.platformai.ai.model.AIJobEvent;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TokenGeneration;
import com.zoho.platformai.ai.responseparser.anthropic.AnthropicTextGenerationImpl;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnthropicImpl extends AnthropicBase {
    private static final Logger LOGGER = Logger.getLogger(AnthropicImpl.class.getName());

    public AnthropicImpl(Configuration configuration, Authorization authorization,Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        super(configuration, authorization,streamResponseHandlerSupplier);
    }

    @Override
    public ResponseList<AIModel> getModels() throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateTexts(Reading reading) throws AIException {
        String url;
        HashMap<String, Object> responseMap;
        url = configuration.getBaseURL() + "/complete";
        // The body is built before postRequest and outside its try block. A missing reading or
        // text therefore escapes as an unchecked IllegalStateException, not as AIException.
        JSONObject jsonObject = getTextJSONObject(reading);
        responseMap = postRequest(url, jsonObject);
        return AnthropicTextGenerationImpl.getResponse(responseMap,"anthropic");

    }

    @Override
    public TextGeneration generateSummarize(Reading reading) throws AIException {
        return null;
    }

    @Override
    public ImageGeneration generateImages(Reading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateChats(Reading reading) throws AIException {
        String url;
        HashMap<String, Object> responseMap;

        url = configuration.getBaseURL() + "/messages";
        // Sends the reading text as one user message with no system prompt or earlier turns.
        JSONObject jsonObject = getChatJSONObject(reading);
        responseMap = postRequest(url, jsonObject);
        return AnthropicTextGenerationImpl.getResponse(responseMap,"anthropic");
    }

    @Override
    public TextGeneration verifyKey(ChatReading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generatePromptChats(ChatReading reading) throws AIException {
        String url;
        HashMap<String, Object> responseMap;

        url = configuration.getBaseURL() + "/messages";
        // Unlike generateChats, the whole conversation comes from the ChatReading arrays.
        JSONObject jsonObject = getPromptChatJSONObject(reading);
        responseMap = postRequest(url, jsonObject);
        return AnthropicTextGenerationImpl.getResponse(responseMap,"anthropic");
    }

    @Override
    public TextGeneration generateBatch(Reading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateAnswer(Reading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateInsights(Reading reading) throws AIException {
        return null;
    }

    @Override
    public TokenGeneration generateTokens(JSONObject genTokenObj) throws AIException {
        return null;
    }

    @Override
    public EmbedGeneration generateEmbeddings(Reading reading) throws AIException {
        return null;
    }

    @Override
    public AIFile uploadFile(AIFile aiFile) throws AIException {
        return null;
    }

    @Override
    public AIJob submitAIJob(AIFineTune fineTune) throws AIException {
        return null;
    }

    @Override
    public AIJobEvent getAIJobEvent(String fineTuneId) throws AIException {
        return null;
    }

    @Override
    public AIJob getAIJob(String fineTuneId) throws AIException {
        return null;
    }

    @Override
    public InputStream getFileContent(String fileId) throws AIException {
        return null;
    }

    @Override
    public AIJob cancelAIJob(String fineTuneId) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateEmailActions(Reading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration callWritingAssistant(Reading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateNAL(Reading reading) throws AIException {
        return null;
    }

    /**
     * Builds the Messages-style body. It throws IllegalStateException when reading or its text is
     * null; an empty string is still accepted and sent as the content.
     */
    private JSONObject getChatJSONObject(Reading reading){
        JSONObject jsonObject = new JSONObject();
        if(reading!=null && reading.getText()!=null){
            String prompt = null;
            prompt = reading.getText();
            JSONArray messages = new JSONArray();
            JSONObject message = new JSONObject();
            message.put("role","user");
            message.put("content",prompt);
            messages.put(message);
            jsonObject.put("messages",messages);

            // Model precedence example: if the reading model is null and the configured text
            // completion model is "m1", "m1" is sent. The literal is used only when both are null.
            String model = "claude-haiku-4-5-20251001";
            if(reading.getModel()!=null){
                model = reading.getModel();
            }else if(configuration.getTextCompletionModel()!=null){
                model = configuration.getTextCompletionModel();
            }
            jsonObject.put("model",model);
            if(reading.getTemperature()!=null){
                Float temperature = reading.getTemperature();
                jsonObject.put("temperature", temperature);
            }
            // If both the configured and the per-reading values are null, org.json's put with a
            // null value removes the key, so max_tokens is omitted from the body.
            Integer maxTokens = configuration.getTextCompletionMaxTokens();
            if (reading.getMax_tokens() != null) {
                maxTokens = reading.getMax_tokens();
            }
            jsonObject.put("max_tokens",maxTokens);
            if(reading.getTop_p()!=null){
                Float topP = reading.getTop_p();
                jsonObject.put("top_p",topP);
            }
            if(reading.getTop_k()!=null){
                // intValue narrows whatever numeric type getTop_k returns, so a fractional value
                // is truncated: 3.9 becomes 3.
                Integer topK = reading.getTop_k().intValue();
                jsonObject.put("top_k",topK);
            }
            // The user identifier is sent nested as metadata.user_id, not as a top-level field.
            if(reading.getUserIdentifier()!=null){
                JSONObject metadata = new JSONObject();
                metadata.put("user_id",reading.getUserIdentifier());
                jsonObject.put("metadata",metadata);
            }
        }else{
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
        return jsonObject;
    }

    /**
     * Creates a new ProxyConnectionUtil for each call, so requests share no connection state. The
     * response map is passed back to the caller unexamined.
     */
    private HashMap<String, Object> postRequest(String url, JSONObject jsonObject) throws AIException {
        try {

            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestMethod("POST");
            String content = jsonObject.toString();

            HashMap<String, String> requestHeader = new HashMap<>();
            // The API key goes in the x-api-key header rather than an Authorization bearer header.
            // A null accessToken throws here and is wrapped by the catch below.
            requestHeader.put("x-api-key", accessToken.getAuthToken());
            requestHeader.put("anthropic-version", "2023-06-01");
            requestHeader.put("accept", "application/json");
            requestHeader.put("Content-Type", "application/json");
            // Counts bytes in the platform default charset, which must match how the content is
            // encoded when written. Under UTF-8, "é" counts as 2 bytes.
            requestHeader.put("Content-Length", "" + content.getBytes().length);

            proxyConnectionUtil.setRequestProperty(requestHeader);
            // Both timeouts come from configuration on every call; nothing here supplies a
            // fallback.
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            proxyConnectionUtil.setContent(content);
            LOGGER.log(Level.INFO, "Calling Anthropic API: {0}", url);
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
            return responseMap;
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }

    /**
     * Builds the multi-turn body from ChatReading. Unlike the other builders, it dereferences
     * reading without a null check and never throws IllegalStateException.
     */
    private JSONObject getPromptChatJSONObject(ChatReading reading) {
        JSONObject anthropicBody = new JSONObject();
        String model = "claude-haiku-4-5-20251001";
        if(reading.getModel()!=null){
            model = reading.getModel();
        }else if(configuration.getCompletionModel()!=null){
            model = configuration.getCompletionModel();
        }
        anthropicBody.put("model",model);
        String[] roles = reading.getRoles();
        String[] content = reading.getContent();
        // The context becomes the top-level "system" field, not a message with a system role.
        if (reading.getContext() != null) {
            anthropicBody.put("system", reading.getContext());
        }
        JSONArray messages = new JSONArray();
        // The loop length comes from content, and roles is indexed in step with it, so roles must
        // have at least as many entries. For roles ["user","assistant","user"] and content
        // ["Hi","Hello","Sum up"], three alternating messages are produced.
        for (int i = 0; i < reading.getContent().length; i++) {
            JSONObject message = new JSONObject();
            // A role other than "user" or "assistant" leaves the message empty, and that empty
            // object is still appended to messages.
            if (roles[i].equals("user")) {
                message.put("role", "user");
                message.put("content", content[i]);
            } else if (roles[i].equals("assistant")) {
                message.put("role", "assistant");
                message.put("content", content[i]);
            }
            messages.put(message);
        }
        anthropicBody.put("messages", messages);
        if (reading.getTemperature() != null) {
            Float temperature = reading.getTemperature();
            anthropicBody.put("temperature", temperature);
        }
        Integer maxTokens = configuration.getTextCompletionMaxTokens();
        if (reading.getMax_tokens() != null) {
            maxTokens = reading.getMax_tokens();
        }
        anthropicBody.put("max_tokens",maxTokens);
        if(reading.getTop_p()!=null){
            Float topP = reading.getTop_p();
            anthropicBody.put("top_p",topP);
        }
        if(reading.getTop_k()!=null){
            Integer topK = reading.getTop_k().intValue();
            anthropicBody.put("top_k",topK);
        }
        if(reading.getUserIdentifier()!=null){
            JSONObject metadata = new JSONObject();
            metadata.put("user_id",reading.getUserIdentifier());
            anthropicBody.put("metadata",metadata);
        }

        return anthropicBody;
    }

    /**
     * Builds the legacy completion body: the prompt is wrapped in Human/Assistant turn markers,
     * and the token limit is sent as max_tokens_to_sample. It throws IllegalStateException when
     * reading or its text is null.
     */
    private JSONObject getTextJSONObject(Reading reading){
        JSONObject jsonObject = new JSONObject();
        if (reading != null && reading.getText() != null) {
            String text = null;
            String prompt = null;
            prompt = reading.getText();
            // Legacy completion format; an empty prompt leaves "prompt" unset
            if (prompt != null && !prompt.isEmpty()) {
                // For text "Hi" the prompt becomes "\n\nHuman:Hi\n\nAssistant:", with no space
                // after either colon.
                text = "\n\nHuman:"+ prompt + "\n\nAssistant:";
            }
            jsonObject.put("prompt", text);
            String model = "claude-haiku-4-5-20251001";
            if (reading.getModel() != null) {
                model = reading.getModel();
            } else if (configuration.getTextCompletionModel() != null) {
                model = configuration.getTextCompletionModel();
            }
            jsonObject.put("model", model);
            if (reading.getTemperature() != null) {
                Float temperature = reading.getTemperature();
                jsonObject.put("temperature", temperature);
            }
            Integer maxTokens = configuration.getTextCompletionMaxTokens();
            if (reading.getMax_tokens() != null) {
                maxTokens = reading.getMax_tokens();
            }
            // The legacy endpoint names this limit max_tokens_to_sample. When both sources are
            // null the key is removed, as in getChatJSONObject.
            jsonObject.put("max_tokens_to_sample", maxTokens);
            if (reading.getTop_p() != null) {
                Float topP = reading.getTop_p();
                jsonObject.put("top_p", topP);
            }

            if (reading.getTop_k() != null) {
                Integer topK = reading.getTop_k().intValue();
                jsonObject.put("top_k", topK);
            }

            if (reading.getUserIdentifier() != null) {
                JSONObject metadata = new JSONObject();
                metadata.put("user_id", reading.getUserIdentifier());
                jsonObject.put("metadata", metadata);
            }
        }else{
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
        return jsonObject;
    }
}
