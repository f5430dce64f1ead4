/*
 * Sends text generation, chat, prompt-chat and token-count requests to Google's generative model
 * endpoints over HTTP. Each of the four working operations builds a URL from the configured base
 * URL, a model name, an endpoint verb and the access token as the key query parameter. It then
 * builds a JSON body with a private builder, posts it through postRequest, and hands the returned
 * map to a parser tagged "google_palm". The configuration and accessToken fields are inherited
 * from GoogleAIBase and shared by every call. The remaining overrides return null without making a
 * request.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.connection.ProxyConnectionUtil;
import com.zoho.platformai.ai.constants.GooglePalmConstants;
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
import com.zoho.platformai.ai.responseparser.googlepalm.GooglePalmTextGenerationImpl;
import com.zoho.platformai.ai.responseparser.googlepalm.GooglePalmTokenImpl;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleAIImpl extends GoogleAIBase {

    /**
     * Used only by postRequest, which logs every outgoing call at INFO level.
     */
    private final static Logger LOGGER = Logger.getLogger(GoogleAIImpl.class.getName());

    /**
     * Everything is passed to GoogleAIBase; configuration and accessToken, used below but not
     * declared here, come from that superclass.
     */
    public GoogleAIImpl(Configuration configuration, Authorization auth, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        super(configuration, auth, streamResponseHandlerSupplier);
    }

    @Override
    public ResponseList<AIModel> getModels() throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateTexts(Reading reading) throws AIException {
        // The model comes from the request, or else from the configured completion model, and is
        // appended straight after the base URL. For base B, model M and token T the URL is
        // B/M:generateText?key=T.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/" + (reading.getModel() != null ? reading.getModel() : configuration.getCompletionModel()) + ":generateText?key=" + accessToken.getAuthToken(), getTextJSONObject(reading));
        // All three generation paths parse with the same tag, so text, chat and prompt-chat
        // responses share one parser.
        return GooglePalmTextGenerationImpl.getResponse(responseMap, "google_palm");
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
        // Unlike the text path, this URL adds "/v1beta/models/" itself (as the prompt-chat and
        // token paths do), so the model name here is used without any path prefix.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/v1beta/models/" + (reading.getModel() != null ? reading.getModel() : configuration.getChatModel()) + ":generateContent?key=" + accessToken.getAuthToken(), getChatJSONObject(reading));
        return GooglePalmTextGenerationImpl.getResponse(responseMap, "google_palm");
    }

    @Override
    public TextGeneration verifyKey(ChatReading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generatePromptChats(ChatReading reading) throws AIException {
        // The URL is built like the chat URL but uses the generateMessage verb, and the body comes
        // from getPromptChatJSONObject rather than getChatJSONObject.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/v1beta/models/" + (reading.getModel() != null ? reading.getModel() : configuration.getChatModel()) + ":generateMessage?key=" + accessToken.getAuthToken(), getPromptChatJSONObject(reading));
        return GooglePalmTextGenerationImpl.getResponse(responseMap, "google_palm");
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
        // Input and output texts are counted in two separate posts, always against the configured
        // chat model. The input is counted first, so if that post fails with AIException the
        // output post is never sent.
        HashMap<String, Object> inputResponseMap = postRequest(configuration.getBaseURL() + "/v1beta/models/" + (configuration.getChatModel()) + ":countMessageTokens?key=" + accessToken.getAuthToken(), getTokenJSONObject(genTokenObj,"input_text"));
        HashMap<String, Object> outputResponseMap = postRequest(configuration.getBaseURL() + "/v1beta/models/" + (configuration.getChatModel()) + ":countMessageTokens?key=" + accessToken.getAuthToken(), getTokenJSONObject(genTokenObj,"output_text"));
        // The parser receives both maps so it can report input and output token counts together.
        return GooglePalmTokenImpl.getResponse(inputResponseMap,outputResponseMap, "google_palm");
    }

    @Override
    public EmbedGeneration generateEmbeddings(Reading reading) throws AIException {
        // Not Implemented yet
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
    public AIJobEvent getAIJobEvent(String jobId) throws AIException {
        return null;
    }

    @Override
    public AIJob getAIJob(String jobId) throws AIException {
        return null;
    }

    @Override
    public InputStream getFileContent(String fileId) throws AIException {
        return null;
    }

    @Override
    public AIJob cancelAIJob(String jobId) throws AIException {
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
     * Builds the request body for generateContent. The caller's text becomes one user turn in
     * "contents", with the sampling options and the candidate count inside generationConfig.
     */
    private JSONObject getChatJSONObject(Reading reading){
        JSONObject jsonObject = new JSONObject();
        if (reading != null && reading.getText() != null) {
            String text = reading.getText();
            JSONObject generationConfig = new JSONObject();

            // text holding a JSON array is sent as structured contents
            if ((text.startsWith("[") && text.endsWith("]"))) {
                // new JSONArray throws JSONException when bracketed text is not valid JSON.
                // Because the body is built before postRequest's try block, that exception escapes
                // unwrapped rather than as AIException.
                jsonObject.put("contents", new JSONArray(text));
            } else{
                // For text "hi" this yields
                // {"contents":[{"role":"user","parts":[{"text":"hi"}]}]}.
                jsonObject.put("contents", new JSONArray().put(new JSONObject().put("role", "user").put("parts", new JSONArray().put(new JSONObject().put("text", text)))));
            }

            if(reading.getTemperature() != null){
                Float temperature = reading.getTemperature();
                generationConfig.put("temperature",temperature);
            }

            if(reading.getTop_p() != null){
                Float topP = reading.getTop_p();
                generationConfig.put("topP",topP);
            }

            if(reading.getTop_k() != null){
                // intValue() makes top_k go out as a whole number.
                Integer topK = reading.getTop_k().intValue();
                generationConfig.put("topK", topK);
            }

            // Candidate count precedence is the request's variations if positive, else the
            // configured choices, else 1. With 3 configured and variations 0, 3 is sent; with
            // variations 2, 2 is sent.
            int limit = configuration.getTextCompletionChoices() != null ? configuration.getTextCompletionChoices() : 1;
            if (reading.getVariations() > 0) {
                limit = reading.getVariations();
            }
            generationConfig.put("candidate_count", limit);
            // Unlike the flat text body, all sampling options go inside generationConfig here.
            jsonObject.put("generationConfig", generationConfig);

            return jsonObject;
        }

        // Only a null reading or null text reaches this point; an empty string passes the check
        // and is sent.
        throw new IllegalStateException("Prompt/Text cannot be empty");
    }

    /**
     * Builds the flat generateText body: the prompt goes under prompt.text, and temperature,
     * maxOutputTokens, topP, topK and candidate_count sit at the top level.
     */
    private JSONObject getTextJSONObject(Reading reading) {
        JSONObject jsonObject = new JSONObject();
        if (reading != null && reading.getText() != null) {
            jsonObject.put("prompt", new JSONObject().put("text", reading.getText()));

            if(reading.getTemperature() != null){
                Float temperature = reading.getTemperature();
                jsonObject.put("temperature",temperature);
            }

            // The configured maximum is the default. A requested value overrides it but is capped
            // at GooglePalmConstants.TEXT_MAX_TOKENS, so a request above the cap sends the cap and
            // one below it is sent as is. If the configured value is null and none is requested,
            // org.json's put drops the key.
            Integer maxTokens = configuration.getTextCompletionMaxTokens();
            if (reading.getMax_tokens() != null) {
                maxTokens = reading.getMax_tokens() > GooglePalmConstants.TEXT_MAX_TOKENS ? GooglePalmConstants.TEXT_MAX_TOKENS : reading.getMax_tokens();
            }
            jsonObject.put("maxOutputTokens", maxTokens);

            if(reading.getTop_p() != null){
                Float topP = reading.getTop_p();
                jsonObject.put("topP",topP);
            }

            if(reading.getTop_k() != null){
                Integer topK = reading.getTop_k().intValue();
                jsonObject.put("topK", topK);
            }

            int limit = configuration.getTextCompletionChoices() != null ? configuration.getTextCompletionChoices() : 1;
            if (reading.getVariations() > 0) {
                limit = reading.getVariations();
            }
            jsonObject.put("candidate_count", limit);

            return jsonObject;
        }

        throw new IllegalStateException("Prompt/Text cannot be empty");
    }

    /**
     * Opens a fresh ProxyConnectionUtil for each call and sends the JSON body with JSON headers
     * and the configured connect and read timeouts. Any exception raised while sending or reading
     * is wrapped in AIException, so callers only ever see that type from here.
     */
    private HashMap<String, Object> postRequest(String url, JSONObject jsonObject) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestMethod("POST");
            String body = jsonObject.toString();
            HashMap<String, String> requestHeader = new HashMap<>();
            requestHeader.put("accept", "application/json");
            requestHeader.put("Content-Type", "application/json");
            // The length counts the body's encoded bytes, not its characters, so non-ASCII text is
            // measured by its byte size.
            requestHeader.put("Content-Length", "" + body.getBytes().length);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            proxyConnectionUtil.setContent(body);
            LOGGER.log(Level.INFO, "Calling Google PaLm API");
            // The map is passed back as received; the parsers called by each operation decide how
            // to read it.
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
            return responseMap;
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }

    /**
     * Wraps one field of genTokenObj as {"prompt":{"messages":[{"content":text}]}}. The type
     * argument names which field to read. Any other type value leaves the message without content,
     * and a missing field makes getString throw JSONException before postRequest is reached.
     */
    private JSONObject getTokenJSONObject(JSONObject genTokenObj,String type) {
        JSONObject tokenObject = new JSONObject();
        JSONObject content = new JSONObject();
        if(type.equals("input_text")) {
            content.put("content", genTokenObj.getString("input_text"));
        } else if (type.equals("output_text")) {
            content.put("content",genTokenObj.getString("output_text"));
        }

        JSONArray messages = new JSONArray().put(content);
        JSONObject messagesObj = new JSONObject().put("messages",messages);
        tokenObject.put("prompt",messagesObj);
        return tokenObject;
    }

    /**
     * Builds the generateMessage body from the context and one message per content string, keeping
     * their order. There is no null guard, so a null reading or content array throws
     * NullPointerException, and no token limit is set.
     */
    private JSONObject getPromptChatJSONObject(ChatReading reading) {
        JSONObject plamBody = new JSONObject();
        JSONObject prompt = new JSONObject();
        // A null context is dropped by org.json's put, so the prompt then has only messages.
        prompt.put("context", reading.getContext());
        JSONArray messages = new JSONArray();
        String[] content = reading.getContent();
        for (int i = 0; i < reading.getContent().length; i++) {
            JSONObject message = new JSONObject();
            message.put("content", content[i]);
            messages.put(message);
        }
        prompt.put("messages", messages);
        plamBody.put("prompt", prompt);

        if(reading.getTop_p() != null){
            Float topP = reading.getTop_p();
            plamBody.put("topP",topP);
        }

        if(reading.getTop_k() != null){
            Integer topK = reading.getTop_k().intValue();
            plamBody.put("topK", topK);
        }

        // Same candidate count precedence as the other builders: positive variations, then
        // configured choices, then 1.
        int limit = configuration.getTextCompletionChoices() != null ? configuration.getTextCompletionChoices() : 1;
        if (reading.getVariations() > 0) {
            limit = reading.getVariations();
        }
        plamBody.put("candidate_count",limit);

        // Temperature is placed at the top level beside topP and topK, as in the text body.
        if(reading.getTemperature() != null){
            Float temperature = reading.getTemperature();
            plamBody.put("temperature",temperature);
        }

        return plamBody;
    }
}
