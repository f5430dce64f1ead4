/*
 * Sends DeepSeek requests for the model list, text completions, chat completions and image
 * generations over HTTP, then hands each response map to the matching deepseek response parser.
 * Each request body is built from a Reading: a value set on the Reading wins, then the
 * Configuration value, then a literal default where one exists. The body builders and postRequest
 * share the inherited stream parser function. A builder sets it when streaming is requested, and
 * postRequest reads it to decide whether to attach stream handlers. The builder therefore has to
 * run before postRequest, which Java argument evaluation guarantees for the calls here.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.api.image.ImageModelFamily;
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
import com.zoho.platformai.ai.responseparser.deepseek.DeepSeekModelImpl;
import com.zoho.platformai.ai.responseparser.deepseek.DeepSeekTextGenrationImpl;
import com.zoho.platformai.ai.responseparser.deepseek.ImageGenerationImpl;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeepSeekImpl extends DeepSeekBase {


    /**
     * Class-wide logger; postRequest and getRequest log each outgoing call at INFO, and
     * getEmbeddingsJOSNObject logs its array-parse fallback.
     */
    private static final Logger LOGGER = Logger.getLogger(DeepSeekImpl.class.getName());

    /**
     * Hands all three collaborators to DeepSeekBase. The configuration, accessToken and stream
     * fields used below are inherited from it, not declared here.
     */
    public DeepSeekImpl(Configuration configuration, Authorization authorization,
            Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        super(configuration, authorization, streamResponseHandlerSupplier);

    }

    @Override
    public ResponseList<AIModel> getModels() throws AIException {
        // A plain GET on the models path, with no body; the raw response map is turned into a list
        // by the deepseek model parser.
        HashMap<String, Object> responseMap = getRequest(configuration.getBaseURL() + "/models");
        return DeepSeekModelImpl.getResponseAsList(responseMap, "deepseek");
    }

    @Override
    public TextGeneration generateTexts(Reading reading) throws AIException {
        // getTextJSONObject runs as an argument before postRequest starts, so any stream parser it
        // installs is already set when postRequest checks for it.
        HashMap<String, Object> responseMap = this.postRequest(configuration.getBaseURL() + "/completions",
                getTextJSONObject(reading), reading.isStream());
        return DeepSeekTextGenrationImpl.getResponse(responseMap, "deepseek");
    }

    @Override
    public TextGeneration generateSummarize(Reading reading) throws AIException {
        return null;
    }

    @Override
    public ImageGeneration generateImages(Reading reading) throws AIException {
        // Image generation is never streamed, so false is passed whatever the Reading says.
        HashMap<String, Object> responseMap = this.postRequest(configuration.getBaseURL() + "/images/generations",
                getImageJSONObject(reading), false);
        return ImageGenerationImpl.getResponse(responseMap, "deepseek");
    }

    @Override
    public TextGeneration generateChats(Reading reading) throws AIException {
       // getChatJSONObject clears the stream parser when tools are present, which makes
       // postRequest's stream check fail even if reading.isStream() is true.
       HashMap<String, Object> responseMap = this.postRequest(configuration.getBaseURL() + "/chat/completions",
                getChatJSONObject(reading), reading.isStream());
         return DeepSeekTextGenrationImpl.getResponse(responseMap, "deepseek");  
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
     * Builds a fresh connection per call, so no headers or timeouts carry over between requests.
     * No request method is set, and the log line names this as the Get path. Any exception,
     * including one from the token lookup, is rethrown wrapped in an AIException.
     */
    private HashMap<String, Object> getRequest(String url) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            proxyConnectionUtil.setUrl(url);
            HashMap<String, String> requestHeader = new HashMap<>();
            // The bearer token is fetched on every call rather than cached here, so a token
            // refreshed by the authorization layer is used right away.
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
     * Same setup as getRequest, plus the POST method, JSON headers and the serialized body as
     * output. Every failure is wrapped in an AIException, just as getRequest does.
     */
    private HashMap<String, Object> postRequest(String url, JSONObject jsonObject, boolean stream) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestMethod("POST");
            String body = jsonObject.toString();
            HashMap<String, String> requestHeader = new HashMap<>();
            requestHeader.put("Authorization", "Bearer " + accessToken.getAuthToken());
            requestHeader.put("Content-Type", "application/json");
            // The Content-Length header is the byte count of the serialized body. For example, the
            // body {"n":1} gives 7.
            requestHeader.put("Content-Length", "" + body.getBytes().length);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            proxyConnectionUtil.setContent(body);
            // Stream handling is attached only when three things hold: the caller asked for
            // streaming, a handler supplier exists, and a body builder installed a parser. Without
            // all three the whole response is read into the returned map.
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
     * Builds a text-completion body. The model is resolved in this order: the Reading, then the
     * configured text model, then "deepseek-chat". Temperature, max_tokens and top_p take the
     * Reading value over the Configuration value and may end up null. org.json's put with a null
     * value drops the key, so a null setting is left out of the body instead of being sent as
     * null.
     */
    private JSONObject getTextJSONObject(Reading reading) {
        String model = "deepseek-chat";
        if (reading.getModel() != null) {
            model = reading.getModel();
        } else if (configuration.getTextCompletionModel() != null) {
            model = configuration.getTextCompletionModel();
        }

        Float temperature = configuration.getTextCompletionTemperature();
        if (reading.getTemperature() != null) {
            temperature = reading.getTemperature();
        }

        Integer maxTokens = configuration.getTextCompletionMaxTokens();
        if (reading.getMax_tokens() != null) {

            maxTokens = reading.getMax_tokens();
        }

        Float topP = configuration.getTextCompletionTopP();
        if (reading.getTop_p() != null) {
            topP = reading.getTop_p();
        }

        // The choice count "n" uses the configured value or 1, and a positive Reading variation
        // count overrides both. For example, with no configured choices and 0 variations, n is 1.
        // With 3 variations, n is 3.
        int limit = configuration.getTextCompletionChoices() != null ? configuration.getTextCompletionChoices() : 1;
        if (reading.getVariations() > 0) {
            limit = reading.getVariations();
        }

        Integer seed = reading.getSeed();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("prompt", reading.getText());
        jsonObject.put("model", model);
        jsonObject.put("max_tokens", maxTokens);
        jsonObject.put("temperature", temperature);
        jsonObject.put("top_p", topP);
        jsonObject.put("n", limit);
        // The seed is sent only when the Reading provides one; there is no configuration fallback
        // for it.
        if (seed != null) {
            jsonObject.put("seed", seed);
        }
        // Streaming is switched on only when a handler supplier exists. include_usage asks for
        // usage data in the stream, and the chunk parser is stored on the instance for postRequest
        // to pick up. The stored parser is not reset for later non-streamed calls, but postRequest
        // ignores it when its stream flag is false.
        if (getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            jsonObject.put("stream", reading.isStream());
            JSONObject streamingOptions = new JSONObject();
            streamingOptions.put("include_usage", true);
            jsonObject.put("stream_options", streamingOptions);
            setStreamResponseParserFn(DeepSeekTextGenrationImpl::processStreamChunk);
        }
        if (reading.getUserIdentifier() != null) {
            jsonObject.put("user", reading.getUserIdentifier());
        }
        return jsonObject;
    }

    /**
     * Starts from the text body and reshapes it for the chat endpoint, so temperature, n, seed and
     * stream settings carry over. The model is then resolved again using the configured chat model
     * instead of the text model. For example, with no Reading model, a text model "a" and a chat
     * model "b", the chat body uses "b".
     */
    private JSONObject getChatJSONObject(Reading reading) {
        JSONObject jsonObject = getTextJSONObject(reading);
        String model = "deepseek-chat";
        if (reading.getModel() != null) {
            model = reading.getModel();
        } else if (configuration.getChatCompletionModel() != null) {
            model = configuration.getChatCompletionModel();
        }
        JSONArray text = new JSONArray();
        // getString throws a JSONException when the key is absent, so the Reading text must be
        // non-null on this path.
        String prompt = jsonObject.getString("prompt");
        // A prompt shaped like a JSON array is taken as a ready-made message list; any other text
        // becomes one user message. For example, "Hi" becomes [{"role":"user","content":"Hi"}].
        if (prompt != null && !prompt.isEmpty() && prompt.startsWith("[") && prompt.endsWith("]")) {
            text = new JSONArray(prompt);
        } else {
            JSONObject userRole = new JSONObject();
            userRole.put("role", "user");
            userRole.put("content", jsonObject.getString("prompt"));
            text.put(userRole);
        }

         // Each Tool is copied into a {type, function:{name, description, parameters}} entry.
         // Every Tool must carry a non-null Function, or the getters below throw.
         if (reading.getTools() != null) {  //function calling
            List<Tool> toolsArr = reading.getTools();
            JSONArray toolsJSONArr = new JSONArray();
            for(int i=0; i< toolsArr.size(); i++ ) {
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
            if (reading.getToolChoice() != null) {
                ToolChoice toolChoice = reading.getToolChoice();
                String functionName = toolChoice.getFunction();
                // "none" and "auto" go out as a plain string. Any other name becomes an object
                // that forces that specific function. The ToolChoice function name must be
                // non-null for the equals calls.
                if( functionName.equals("none") || functionName.equals("auto")) {
                    jsonObject.put("tool_choice", toolChoice.getFunction());
                } else {
                    JSONObject toolChoiceJson = new JSONObject();
                    toolChoiceJson.put("type", "function");
                    JSONObject function = new JSONObject();
                    function.put("name", functionName);
                    toolChoiceJson.put("function", function);
                    jsonObject.put("tool_choice", toolChoiceJson);
                }
               
            }
           // When tools are present, streaming is switched off for this request: the "stream" flag
           // is dropped and the parser is cleared. The parser must be cleared too, otherwise
           // postRequest would still attach a stream handler to a non-streamed reply.
           jsonObject.remove("stream");
           // stream_options is removed along with the flag so the body carries no stream settings
           // at all.
           jsonObject.remove("stream_options");
           setStreamResponseParserFn(null);
        }
       
        // The format string is wrapped as {"type": format}. For example, "json_object" gives
        // {"type":"json_object"}.
        if (reading.getFormat() != null) {
            jsonObject.put("response_format", new JSONObject().put("type", reading.getFormat()));
        }
        jsonObject.put("messages", text);
        jsonObject.put("model", model);
        // The chat endpoint takes "messages", so the prompt inherited from the text body is
        // dropped after being converted.
        jsonObject.remove("prompt");
        if (reading.getUserIdentifier() != null) {
            jsonObject.put("user", reading.getUserIdentifier());
        }
        return jsonObject;
    }

    /**
     * Builds an image-generation body, defaulting the model to "dall-e-2". ImageModelFamily,
     * derived from the model name, decides the default size, size validation, whether several
     * images and a style are allowed, and whether quality is sent. A null Reading or null text
     * raises an IllegalStateException instead of producing a body.
     */
    private JSONObject getImageJSONObject(Reading reading) {
        if (reading != null && reading.getText() != null) {
            JSONObject jsonObject = new JSONObject();
            String format = "url";
            String model = "dall-e-2";
            if (reading.getModel() != null) {
                model = reading.getModel();
            } else if (configuration.getImageGenerationModel() != null) {
                model = configuration.getImageGenerationModel();
            }
            ImageModelFamily family = ImageModelFamily.of(model);

            String size;
            if (reading.getSize() != null) {
                size = reading.getSize();
            } else if (configuration.getImageGenerationSize() != null) {
                size = configuration.getImageGenerationSize();
            } else {
                // The size order is Reading, then Configuration, then a family default. DALLE_2
                // falls back to "256x256" and other families to defaultSize(). The chosen value is
                // then passed through validateSize, which may replace it.
                size = family == ImageModelFamily.DALLE_2 ? "256x256" : family.defaultSize();
            }
            size = family.validateSize(size);

            int limit = 1;
            // The image count stays 1 unless the family supports several images. In that case it
            // is capped at 10, so 15 variations give n=10.
            if (reading.getVariations() > 0 && family.supportsMultiple()) {
                limit = Math.min(reading.getVariations(), 10);
            }

            if (reading.getFormat() != null) {
                format = reading.getFormat();
            }
            // Quality is sent only for the DALLE_3 family, mapped through
            // PlatformAIConstants.Quality and lowercased.
            if (reading.getQuality() != null && family == ImageModelFamily.DALLE_3) { 
                jsonObject.put("quality",PlatformAIConstants.Quality.getQuality(reading.getQuality()).toLowerCase() );
            }
            
            if (reading.getStyle() != null && family.supportsStyle()) {
                jsonObject.put("style", reading.getStyle());
            }

            jsonObject.put("model", model);
            jsonObject.put("prompt", reading.getText());
            jsonObject.put("n", limit);
            jsonObject.put("size", size);
            // response_format defaults to "url" unless the Reading supplies a format.
            jsonObject.put("response_format", format);
            if (reading.getUserIdentifier() != null) {
                jsonObject.put("user", reading.getUserIdentifier());
            }
            return jsonObject;
        }
        throw new IllegalStateException("Prompt/Text cannot be empty");
    }

    /**
     * Resolves model, sampling settings and n exactly as getTextJSONObject does, but sends no
     * seed, stream or stream options. The text must parse as a JSON array, which becomes the
     * prompt list; other text throws a JSONException. Null input raises an IllegalStateException.
     */
    private JSONObject getBatchJSONObject(Reading reading) {

        if (reading != null && reading.getText() != null) {
            String model = "deepseek-chat";
            if (reading.getModel() != null) {
                model = reading.getModel();
            } else if (configuration.getTextCompletionModel() != null) {
                model = configuration.getTextCompletionModel();
            }

            Float temperature = configuration.getTextCompletionTemperature();
            if (reading.getTemperature() != null) {
                temperature = reading.getTemperature();
            }

            Integer maxTokens = configuration.getTextCompletionMaxTokens();
            if (reading.getMax_tokens() != null) {
                maxTokens = reading.getMax_tokens();
            }

            Float topP = configuration.getTextCompletionTopP();
            if (reading.getTop_p() != null) {
                topP = reading.getTop_p();
            }

            int limit = configuration.getTextCompletionChoices() != null ? configuration.getTextCompletionChoices() : 1;
            if (reading.getVariations() > 0) {
                limit = reading.getVariations();
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("prompt", new JSONArray(reading.getText()));
            jsonObject.put("model", model);
            jsonObject.put("max_tokens", maxTokens);
            jsonObject.put("temperature", temperature);
            jsonObject.put("top_p", topP);
            jsonObject.put("n", limit);
            if (reading.getUserIdentifier() != null) {
                jsonObject.put("user", reading.getUserIdentifier());
            }
            return jsonObject;

        }
        throw new IllegalStateException("Prompt/Text cannot be empty");

    }

    /**
     * Builds a chat body from a ChatReading. The model comes from the Reading or else the
     * configured chat model, with no literal default. Temperature and top_p are sent only when the
     * Reading sets them, while max_tokens falls back to the configured text max and n follows the
     * same rule as the text body.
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
        if (reading.getTemperature() != null) { // User input for each call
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
        // An optional context becomes a leading system message, ahead of the conversation turns.
        if (reading.getContext() != null) {
            JSONObject system = new JSONObject();
            system.put("role", "system");
            system.put("content", reading.getContext());
            messages.put(system);
        }

        String[] roles = reading.getRoles();
        String[] content = reading.getContent();
        // Messages are paired by index: content[i] with roles[i]. Content must be non-null and
        // roles at least as long as content, or the loop throws. Extra roles are ignored.
        for (int i = 0; i < content.length; i++) {
            JSONObject meassage = new JSONObject();
            meassage.put("role", roles[i]);
            meassage.put("content", content[i]);
            messages.put(meassage);
        }
        if (reading.getFormat() != null) {
            openAIBody.put("response_format", new JSONObject().put("type", reading.getFormat()));
        }
        openAIBody.put("messages", messages);
        // Same streaming rule as the text body: the parser is installed only when a handler
        // supplier exists and the Reading asks for streaming.
        if (getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            openAIBody.put("stream", reading.isStream());
            JSONObject streamingOptions = new JSONObject();
            streamingOptions.put("include_usage", true);
            openAIBody.put("stream_options", streamingOptions);
            setStreamResponseParserFn(DeepSeekTextGenrationImpl::processStreamChunk);
        }
        if (reading.getUserIdentifier() != null) {
            openAIBody.put("user", reading.getUserIdentifier());
        }
        return openAIBody;
    }

    /**
     * Sends the text as one input when it is not a JSON array, or as several inputs when it is.
     * For example, "hello" becomes ["hello"], while ["a","b"] gives two inputs. The model comes
     * only from the Reading, and the encoding format is fixed to float.
     */
    private JSONObject getEmbeddingsJOSNObject(Reading reading) {

        JSONObject req = new JSONObject();
        JSONArray inputArr = null;
        try {
            inputArr = new JSONArray(reading.getText());
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Not a valid json array in reading text");
            inputArr = new JSONArray().put(reading.getText());
        }
        req.put("input", inputArr);
        req.put("model", reading.getModel());
        // dimensions is optional and added only when the Reading sets it.
        if (reading.getDimensions() != null) {
            req.put("dimensions", reading.getDimensions());
        }
        req.put("encoding_format", "float");
        if (reading.getUserIdentifier() != null) {
            req.put("user", reading.getUserIdentifier());
        }
        return req;
    }

    /**
     * Maps an AIFineTune onto a job body, using the display name as the suffix. validation_file is
     * added only when present, and the epoch count is nested under hyperparameters only when set.
     */
    private JSONObject getFineTuneJSONObject(AIFineTune fineTune) {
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

}
