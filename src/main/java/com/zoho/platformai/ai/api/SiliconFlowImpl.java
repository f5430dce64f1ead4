/*
 * Translates request objects into JSON bodies for a remote AI service's HTTP endpoints under the
 * configured base URL, sends them, and hands the raw response maps to parser classes for models,
 * text and images. Each public operation picks an endpoint, builds the body with one of the
 * private builders, and calls getRequest or postRequest. Those two open a fresh
 * ProxyConnectionUtil with bearer auth and the configured timeouts, and wrap any failure in
 * AIException. Streaming is coordinated through inherited state: the text and prompt-chat builders
 * register a chunk parser with setStreamResponseParserFn, and postRequest attaches the handler
 * supplier and that parser only when the call asks to stream and both are set. Because Java
 * evaluates the body argument before postRequest runs, the parser is registered before it is
 * checked.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.connection.ProxyConnectionUtil;
import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIFile;
import com.zoho.platformai.ai.model.AIFineTune;
import com.zoho.platformai.ai.model.AIJob;
import com.zoho.platformai.ai.model.AIJobEvent;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Function;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TokenGeneration;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolChoice;
import com.zoho.platformai.ai.responseparser.siliconflow.ImageGenerationImpl;
import com.zoho.platformai.ai.responseparser.siliconflow.SiliconFlowModelImpl;
import com.zoho.platformai.ai.responseparser.siliconflow.SiliconFlowTextGenrationImpl;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on configuration, accessToken and streamResponseHandlerSupplier held by SiliconFlowBase,
 * and reads the token through getAuthToken on every request rather than caching it here.
 */
public class SiliconFlowImpl extends SiliconFlowBase {

    private static final Logger LOGGER = Logger.getLogger(SiliconFlowImpl.class.getName());

    /**
     * Passes every dependency to the base class; the builders and postRequest both test
     * getStreamResponseHandlerSupplier() for null before any streaming setup.
     */
    public SiliconFlowImpl(Configuration configuration, Authorization accessToken, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        super(configuration, accessToken, streamResponseHandlerSupplier);
    }

    // Method responsible to fetch the list of models available in SiliconFlow
    @Override
    public ResponseList<AIModel> getModels() throws AIException {
        // Plain GET with no body; the map returned by ProxyConnectionUtil is parsed into a model
        // list tagged with the provider name string.
        HashMap<String, Object> responseMap = getRequest(configuration.getBaseURL() + "/models");
        return SiliconFlowModelImpl.getResponseAsList(responseMap, "siliconflow");
    }

    // Method responsible to do text completion in SiliconFlow
    @Override
    public TextGeneration generateTexts(Reading reading) throws AIException {
        // The caller's stream flag reaches postRequest, but a handler is attached only if
        // getTextJSONObject also registered a chunk parser, which it does only when a handler
        // supplier exists.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/completions", getTextJSONObject(reading), reading.isStream());
        return SiliconFlowTextGenrationImpl.getResponse(responseMap, "siliconflow");
    }

    @Override
    public TextGeneration generateSummarize(Reading reading) throws AIException {
        return null;
    }

    // Method responsible to generate images in SiliconFlow
    @Override
    public ImageGeneration generateImages(Reading reading) throws AIException {
        // Image generation passes false for streaming, so no stream handler is attached whatever
        // the reading says.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/images/generations", getImageJSONObject(reading), false);
        return ImageGenerationImpl.getResponse(responseMap, "siliconflow");
    }

    // Method responsible to do chat completion in SiliconFlow
    @Override
    public TextGeneration generateChats(Reading reading) throws AIException {
        // Chat bodies go to their own endpoint, but the response is parsed by the same text parser
        // used for completions.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/chat/completions", getChatJSONObject(reading), reading.isStream());
        return SiliconFlowTextGenrationImpl.getResponse(responseMap, "siliconflow");
    }

    @Override
    public TextGeneration verifyKey(ChatReading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generatePromptChats(ChatReading reading) throws AIException {
        return null;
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
    public AIJob getAIJob(String fineTuneId) throws AIException {
        return null;
    }

    @Override
    public InputStream getFileContent(String fileId) throws AIException {
        return null;
    }

    @Override
    public AIJobEvent getAIJobEvent(String fineTuneId) throws AIException {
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
     * Builds a new connection object for every call, so headers and timeouts never carry over
     * between requests; only the bearer Authorization header is sent. Any exception, including one
     * thrown while fetching the token, is rewrapped as AIException, so callers see a single
     * checked exception type.
     */
    private HashMap<String, Object> getRequest(String url) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            proxyConnectionUtil.setUrl(url);
            HashMap<String, String> requestHeader = new HashMap<String, String>();
            requestHeader.put("Authorization", "Bearer " + accessToken.getAuthToken());
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Get Method", url);
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
            return responseMap;
        } catch (Exception ex) {
           throw new AIException(ex);
        }
    }
    
    /**
     * Same connection setup as getRequest plus a JSON body; the body is serialized once so the
     * Content-Length header and the written content come from the same string.
     */
    private HashMap<String, Object> postRequest(String url, JSONObject jsonObject, boolean stream) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestMethod("POST");
            String body = jsonObject.toString();
            HashMap<String, String> requestHeader = new HashMap<String, String>();
            requestHeader.put("Authorization", "Bearer " + accessToken.getAuthToken());
            requestHeader.put("Content-Type", "application/json");
            // Content-Length is the byte count of the serialized body, e.g. a 42-character ASCII
            // body yields "42".
            requestHeader.put("Content-Length", "" + body.getBytes().length);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            proxyConnectionUtil.setContent(body);
            // All three conditions must hold: the caller asked to stream, a handler supplier
            // exists, and a builder registered a parser; if any is missing the request runs
            // without stream handling.
            if (stream && getStreamResponseHandlerSupplier() != null && getStreamResponseParserFn() != null) {
                proxyConnectionUtil.setStreamResponseHandlerSupplier(streamResponseHandlerSupplier);
                proxyConnectionUtil.setStreamResponseParserFn(streamResponseParserFn);
            }
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Post Method", url);
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
            return responseMap;
        } catch (Exception ex) {
           throw new AIException(ex);
        }
    }
    
    /**
     * Builds a completions body with per-request values taking precedence over configuration. The
     * model falls back from the reading to the configured text model to the hard-coded default,
     * while temperature, max tokens and top_p fall back only to configuration and so may stay
     * null.
     */
    private JSONObject getTextJSONObject(Reading reading ) {
        String model = "Qwen/Qwen3-Coder-30B-A3B-Instruct"; // default model
        if(reading.getModel() != null) {
            model = reading.getModel();
        }
        else if(configuration.getTextCompletionModel() != null) {
            model =  configuration.getTextCompletionModel();
        }
        
        Float temperature = configuration.getTextCompletionTemperature();
        if(reading.getTemperature() != null) {
            temperature = reading.getTemperature();
        }
        
        Integer maxTokens = configuration.getTextCompletionMaxTokens();
        if(reading.getMax_tokens() != null){
            maxTokens = reading.getMax_tokens();
        }
        
        Float topP = configuration.getTextCompletionTopP();
        if(reading.getTop_p() != null){
            topP = reading.getTop_p();
        }
        
        // The choice count n defaults to the configured choices or 1, and only a positive
        // variations value overrides it: variations 0 with no configured choices gives n = 1,
        // while variations 3 gives n = 3.
        int limit = configuration.getTextCompletionChoices() != null? configuration.getTextCompletionChoices(): 1;
        if(reading.getVariations() > 0) {
            limit = reading.getVariations();
        }
        
        // Seed comes only from the reading and is added only when non-null.
        Integer seed = reading.getSeed();
        
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("prompt", reading.getText());
        jsonObject.put("model", model);
        // org.json drops a key whose value is null, so if neither reading nor configuration sets
        // max_tokens, temperature or top_p, that key is simply absent from the body.
        jsonObject.put("max_tokens", maxTokens);
        jsonObject.put("temperature", temperature);
        jsonObject.put("top_p", topP);
        jsonObject.put("n", limit);

        if(seed != null) {
             jsonObject.put("seed", seed);
        }
        
        // Streaming fields are added only when a handler supplier exists, and the same step
        // registers processStreamChunk as the shared parser that postRequest checks, so the body
        // and the connection agree on streaming.
        if (getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            jsonObject.put("stream", reading.isStream());
            JSONObject streamingOptions = new JSONObject();
            streamingOptions.put("include_usage",true);
            jsonObject.put("stream_options",streamingOptions);
            setStreamResponseParserFn(SiliconFlowTextGenrationImpl::processStreamChunk);
        }
        
        if(reading.getUserIdentifier() != null) {
            jsonObject.put("user", reading.getUserIdentifier());
        }
        return jsonObject;
    }
    
    /**
     * Reuses the completions body for its sampling, seed, stream and user fields, then swaps
     * prompt for a messages array and takes the model from the chat-specific setting instead.
     */
    private JSONObject getChatJSONObject(Reading reading ) {
        JSONObject jsonObject = getTextJSONObject(reading);
        // The model is recomputed because the one set by getTextJSONObject came from the text
        // completion setting; it overwrites that key near the end.
        String model = "Qwen/Qwen3-Coder-30B-A3B-Instruct"; // default model
        if(reading.getModel() != null) {
            model = reading.getModel();
        }
        else if(configuration.getChatCompletionModel()!= null) {
            model = configuration.getChatCompletionModel();
        }
        
        
        JSONArray text = new JSONArray();
        // getString throws JSONException if the prompt key is absent, which happens when the
        // reading's text is null; this builder runs outside postRequest's try block, so that
        // exception reaches the caller unwrapped.
        String prompt = jsonObject.getString("prompt");
        // Text that starts with '[' and ends with ']' is taken as a ready-made messages array;
        // anything else becomes one user message, e.g. hi turns into
        // [{"role":"user","content":"hi"}]. Bracketed text that is not valid JSON makes the
        // JSONArray constructor throw.
        if(prompt != null && !prompt.isEmpty() && prompt.startsWith("[") && prompt.endsWith("]")){
            text = new JSONArray(prompt);
        }
        else {
            JSONObject userRole = new JSONObject();
            userRole.put("role", "user");
            userRole.put("content", jsonObject.getString("prompt"));
            text.put(userRole);
        }
        
        // Each Tool is copied into the function-calling shape: its type plus a function object of
        // name, description and parameters. Every tool must have a non-null function.
        if(reading.getTools()!= null) {
            List<Tool> toolsArr = reading.getTools();
            JSONArray toolsJSONArr = new JSONArray();
            for(int i=0; i< toolsArr.size(); i++) {
                Tool tool = toolsArr.get(i);
                String type = tool.getType();
                Function function = tool.getFunction();
                String description = function.getDescription();
                String name = function.getName();
                JSONObject parameters = function.getParameters();
                JSONObject toolsJson = new JSONObject();
                toolsJson.put("type", type);
                JSONObject functionJson = new JSONObject();
                functionJson.put("name", name);
                functionJson.put("description", description);
                functionJson.put("parameters", parameters);
                toolsJson.put("function", functionJson);
                toolsJSONArr.put(toolsJson);
            }
            jsonObject.put("tools", toolsJSONArr);
            // tool_choice is only sent alongside tools. The values none and auto pass through as
            // strings; any other value is treated as a function name, e.g. get_time becomes
            // {"type":"function","function":{"name":"get_time"}}. The choice's function must be
            // non-null because equals is called on it.
            if(reading.getToolChoice()!= null) {
                ToolChoice toolChoice = reading.getToolChoice();
                String functionName = toolChoice.getFunction();
                if(functionName.equals("none") || functionName.equals("auto")) {
                    jsonObject.put("tool_choice", toolChoice.getFunction());
                }
                else {
                    JSONObject toolChoiceJson = new JSONObject();
                    toolChoiceJson.put("type", "function");
                    JSONObject function = new JSONObject();
                    function.put("name", functionName);
                    toolChoiceJson.put("function", function);
                    jsonObject.put("tool_choice", toolChoiceJson);
                }
            }
            // When tools are present, the stream flag and its options are removed and the parser
            // is cleared, so postRequest will not attach a stream handler to this request.
            jsonObject.remove("stream");
            jsonObject.remove("stream_options");
            setStreamResponseParserFn(null);
        }
        
        // The format is wrapped as an object, e.g. json_object gives response_format
        // {"type":"json_object"}.
        if(reading.getFormat() != null) {
            jsonObject.put("response_format", new JSONObject().put("type", reading.getFormat()));
        }
        
        // Messages and the chat model overwrite earlier keys and prompt is removed last, so the
        // body never carries both prompt and messages.
        jsonObject.put("messages",text);
        jsonObject.put("model", model);
        jsonObject.remove("prompt");
        if(reading.getUserIdentifier() != null) {
            jsonObject.put("user", reading.getUserIdentifier());
        }
        return jsonObject;
    }
    
    /**
     * Rejects a null reading or null text with IllegalStateException before any request is built.
     * Model and size each fall back from reading to configuration to a hard-coded default, and the
     * size is then checked against the list for the chosen model.
     */
    private JSONObject getImageJSONObject(Reading reading ) {
        if(reading == null || reading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
        JSONObject jsonObject = new JSONObject();
        String format = "url";
        String size = "256x256";; //default size
        List<String> dalle2Size = Arrays.asList("256x256", "512x512", "1024x1024");
        List<String> dalle3Size = Arrays.asList("1024x1024", "1792x1024", "1024x1792");

        String model = "dall-e-2";//default model;
        if(reading.getModel() != null) {
            model = reading.getModel();
        }
        else if(configuration.getImageGenerationModel() != null) {
            model = configuration.getImageGenerationModel();
        }
        
        if(reading.getSize() != null) {
            size = reading.getSize();
        }
        else if(configuration.getImageGenerationSize()!= null) {
            size = configuration.getImageGenerationSize();
        }
        // A size not allowed for the matched model is replaced by that list's first entry, e.g.
        // the model paired with dalle2Size asking for 1792x1024 gets 256x256; models matching
        // neither name keep whatever size was chosen.
        if(model.equals("dall-e-2") && !dalle2Size.contains(size)) {
            size = dalle2Size.get(0);
        }
        else if(model.equals("dall-e-3") && !dalle3Size.contains(size)) {
            size = dalle3Size.get(0);
        }
        
        // Several images are requested only for the model paired with dalle2Size, capped at 10, so
        // variations 15 gives n = 10; every other model gets n = 1.
        int limit = 1;
        if(reading.getVariations() > 0 && model.equals("dall-e-2")) {
            limit = Math.min(reading.getVariations(),10);
        }
        
        // response_format defaults to url unless the reading supplies a format.
        if(reading.getFormat() != null) {
            format = reading.getFormat();
        }
        
        // Quality and style are sent only for the model paired with dalle3Size; quality is mapped
        // through PlatformAIConstants.Quality.getQuality and then lowercased.
        if(reading.getQuality() != null && model.equals("dall-e-3")) {
            jsonObject.put("quality", PlatformAIConstants.Quality.getQuality(reading.getQuality()).toLowerCase());
        }
        
        if(reading.getStyle() != null && model.equals("dall-e-3")) {
            jsonObject.put("style",reading.getStyle());
        }

        jsonObject.put("model", model);
        jsonObject.put("prompt", reading.getText());
        jsonObject.put("n", limit);
        jsonObject.put("size", size);
        jsonObject.put("response_format", format);
        if(reading.getUserIdentifier() != null) {
            jsonObject.put("user", reading.getUserIdentifier());
        }
        return jsonObject;
    }
    
    /**
     * Uses the same parameter precedence as getTextJSONObject, but the text must itself be a JSON
     * array string because it is parsed into the prompt array; plain text makes the JSONArray
     * constructor throw JSONException. No seed or streaming fields are added.
     */
    private JSONObject getBatchJSONObject(Reading reading ) {
        if(reading == null || reading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
        String model = "Qwen/Qwen3-Coder-30B-A3B-Instruct"; // default model
        if(reading.getModel() != null) {
            model = reading.getModel();
        }
        else if(configuration.getTextCompletionModel() != null) {
            model =  configuration.getTextCompletionModel();
        }
        
        Float temperature = configuration.getTextCompletionTemperature();
        if(reading.getTemperature() != null) {
            temperature = reading.getTemperature();
        }
        
        Integer maxTokens = configuration.getTextCompletionMaxTokens();
        if(reading.getMax_tokens() != null){
            maxTokens = reading.getMax_tokens();
        }
        
        Float topP = configuration.getTextCompletionTopP();
        if(reading.getTop_p() != null){
            topP = reading.getTop_p();
        }
        
        int limit = configuration.getTextCompletionChoices() != null? configuration.getTextCompletionChoices(): 1;
        if(reading.getVariations() > 0) {
            limit = reading.getVariations();
        }
        
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("prompt", new JSONArray(reading.getText()));
        jsonObject.put("model", model);
        jsonObject.put("max_tokens", maxTokens);
        jsonObject.put("temperature", temperature);
        jsonObject.put("top_p", topP);
        jsonObject.put("n", limit);
        if(reading.getUserIdentifier() != null) {
            jsonObject.put("user", reading.getUserIdentifier());
        }
        return jsonObject;
    }
    
    /**
     * Builds a chat body from parallel roles and content arrays. Unlike the text builder,
     * temperature and top_p are sent only when the reading sets them, while max_tokens and n still
     * fall back to configuration; the model falls back only to the configured chat model, with no
     * hard-coded default.
     */
    public JSONObject getPromptChatJSONObject(ChatReading reading) {
        JSONObject openAIBody = new JSONObject();
        String model;
        if (reading.getModel() != null) {
            model = reading.getModel();
        } else {
            model = configuration.getChatModel();
        }
        openAIBody.put("model", model);
        if (reading.getTemperature() != null) {
            Float temperature = reading.getTemperature();
            openAIBody.put("temperature", temperature);
        }
        Integer maxTokens = configuration.getTextCompletionMaxTokens();
        if (reading.getMax_tokens() != null) {
            maxTokens = reading.getMax_tokens();
        }
        openAIBody.put("max_tokens", maxTokens);

        if (reading.getTop_p() != null) {
            Float topP = reading.getTop_p();
            openAIBody.put("top_p", topP);
        }
        int limit = configuration.getTextCompletionChoices() != null ? configuration.getTextCompletionChoices() : 1;
        if (reading.getVariations() > 0) {
            limit = reading.getVariations();
        }
        openAIBody.put("n", limit);

        JSONArray messages = new JSONArray();
        // An optional context becomes a leading system message, placed before all conversation
        // turns.
        if (reading.getContext() != null) {
            JSONObject system = new JSONObject();
            system.put("role", "system");
            system.put("content", reading.getContext());
            messages.put(system);
        }

        String[] roles = reading.getRoles();
        String[] content = reading.getContent();
        // Turns pair roles[i] with content[i] by index and follow content's length, so roles must
        // be at least as long or an ArrayIndexOutOfBoundsException is thrown, and extra roles are
        // ignored. E.g. context "be brief", roles [user, assistant] and content [hi, hello] give
        // three messages.
        for (int i = 0; i < content.length; i++) {
            JSONObject meassage = new JSONObject();
            meassage.put("role", roles[i]);
            meassage.put("content", content[i]);
            messages.put(meassage);
        }
        if(reading.getFormat() != null) {
            openAIBody.put("response_format", new JSONObject().put("type", reading.getFormat()));
        }
        openAIBody.put("messages", messages);
        // Same streaming setup as getTextJSONObject, registering processStreamChunk as the shared
        // parser.
        if (getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            openAIBody.put("stream", reading.isStream());
            JSONObject streamingOptions = new JSONObject();
            streamingOptions.put("include_usage",true);
            openAIBody.put("stream_options",streamingOptions);
            setStreamResponseParserFn(SiliconFlowTextGenrationImpl::processStreamChunk);
        }
        if (reading.getUserIdentifier() != null) {
            openAIBody.put("user", reading.getUserIdentifier());
        }
        return openAIBody;
    }
    
    /**
     * Accepts either a JSON array string or plain text: ["a","b"] becomes two inputs, while plain
     * text such as hello fails to parse and is wrapped as a one-element array.
     */
    private JSONObject getEmbeddingsJOSNObject(Reading reading) {
        JSONObject req = new JSONObject();
        JSONArray inputArr = null;
        try {
            inputArr = new JSONArray(reading.getText());
        }
        catch(JSONException e) {
            LOGGER.log(Level.INFO, "Not a valid json array in reading text");
            inputArr = new JSONArray().put(reading.getText());
        }
        req.put("input", inputArr);
        // The model comes only from the reading; a null model leaves the key out, since org.json
        // drops null values.
        req.put("model", reading.getModel());
        if(reading.getDimensions() != null) {
            req.put("dimensions", reading.getDimensions());
        }
        // encoding_format is fixed to float for every request built here.
        req.put("encoding_format", "float");
        if(reading.getUserIdentifier() != null) {
            req.put("user", reading.getUserIdentifier());
        }
        return req;
    }
    
    /**
     * Maps an AIFineTune to a job body. The validation file and epoch count are optional, and the
     * epoch count is nested under hyperparameters as n_epochs, e.g. epoch 3 gives {"n_epochs":3}.
     */
    private JSONObject getFineTuneJSONObject(AIFineTune fineTune) {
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
}
