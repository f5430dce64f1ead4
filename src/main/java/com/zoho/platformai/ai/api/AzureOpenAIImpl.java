/*
 * Sends requests to Azure OpenAI deployments to list models, complete text, chat, run prompt chats
 * and batch completions, generate images and create embeddings, and converts the responses into
 * the library's result types. Each public method builds a URL from the configured base URL and the
 * reading's model, which is used as the deployment name. It adds the api-version query, builds a
 * JSON payload with a private builder, sends it through postRequest or getRequest, and passes the
 * response map to a parser. The builders layer per-request reading values over configuration
 * defaults, and rename or drop parameters for some model names. Builders that turn on streaming
 * also store a stream parser function on the instance, and postRequest reads it back, so each
 * payload must be built before its request is sent.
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
import com.zoho.platformai.ai.responseparser.azure.AzureModelImpl;
import com.zoho.platformai.ai.responseparser.openai.ImageGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAITextGenerationImpl;
import com.zoho.platformai.ai.stream.StreamResponseHandler;
import com.zoho.platformai.common.util.CommonUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields configuration, accessToken, streamResponseHandlerSupplier and streamResponseParserFn
 * used below are inherited from AzureOpenAIBase. The parser function is mutable instance state
 * that the payload builders set and postRequest reads.
 */
public class AzureOpenAIImpl extends AzureOpenAIBase {

    private static final Logger LOGGER = Logger.getLogger(AzureModelImpl.class.getName());

    /**
     * Stores the configuration, the token whose value is sent as the api-key header, and the
     * supplier of stream handlers that postRequest attaches when a request streams.
     */
    public AzureOpenAIImpl(Configuration configuration, Authorization accessToken, Supplier<StreamResponseHandler> streamResponseHandler) {
        super(configuration, accessToken, streamResponseHandler);
    }

    
    @Override
    public ResponseList<AIModel> getModels() throws AIException {
        // Listing models has no deployment segment in the URL: it is the base URL plus
        // /openai/models, followed by the api-version query.
        HashMap<String,Object> responseMap = getRequest(appendAPIVersion(configuration.getBaseURL()+"/openai/models"));
        return AzureModelImpl.getResponseAsList(responseMap);
    }


    @Override
    public TextGeneration generateTexts(Reading reading) throws AIException {
        // Java evaluates arguments left to right, so getTextJSONObject runs before postRequest.
        // Any stream parser function it sets is therefore in place when postRequest checks for it.
        HashMap<String, Object> responseMap = postRequest(appendAPIVersion(constructUrl(reading) + "/completions"), getTextJSONObject(reading), reading.isStream());
        // The shared OpenAI-format parser reads the map and is given the provider label azure_oai.
        return OpenAITextGenerationImpl.getResponse(responseMap, "azure_oai");
    }

    @Override
    public TextGeneration generateSummarize(Reading reading) throws AIException {
        return null;
    }

    @Override
    public ImageGeneration generateImages(Reading reading) throws AIException {
        // Image requests are sent with stream set to false, so no stream handler is attached even
        // if the reading asks to stream.
        HashMap<String, Object> responseMap = postRequest(appendAPIVersion(constructUrl(reading) + "/images/generations"), getImageJSONObject(reading), false);
        return ImageGenerationImpl.getResponse(responseMap, "azure_oai");
    }

    @Override
    public TextGeneration generateChats(Reading reading) throws AIException {
        // The chat payload starts from the completions payload and is reshaped into messages.
        // getChatJSONObject turns streaming off when tools are sent.
        HashMap<String, Object> responseMap = postRequest(appendAPIVersion(constructUrl(reading) + "/chat/completions"), getChatJSONObject(reading), reading.isStream());
        return OpenAITextGenerationImpl.getResponse(responseMap, "azure_oai");
    }

    @Override
    public TextGeneration verifyKey(ChatReading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generatePromptChats(ChatReading reading) throws AIException {
        // A ChatReading is passed where constructUrl expects a Reading, so its model again names
        // the deployment. The payload is built from explicit roles and contents, not from a single
        // prompt.
        HashMap<String, Object> responseMap = postRequest(appendAPIVersion(constructUrl(reading) + "/chat/completions"), getPromptChatJSONObject(reading), reading.isStream());
        return OpenAITextGenerationImpl.getResponse(responseMap, "azure_oai");
    }

    @Override
    public TextGeneration generateBatch(Reading reading) throws AIException {
        // Batch requests go to the plain completions endpoint with an array prompt and are always
        // sent without streaming.
        HashMap<String, Object> responseMap = postRequest(appendAPIVersion(constructUrl(reading) + "/completions"), getBatchJSONObject(reading), false);
        return OpenAITextGenerationImpl.getResponse(responseMap, "azure_oai");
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
        // Embedding requests never stream, and their response is parsed without a provider label.
        HashMap<String, Object> responseMap = postRequest(appendAPIVersion(constructUrl(reading) + "/embeddings"), getEmbeddingsJOSNObject(reading), false);
        return OpenAIEmbedGenerationImpl.getResponse(responseMap);
    }

    @Override
    public AIFile uploadFile(AIFile paiFile) throws AIException {
        return null;
    }

    @Override
    public AIJob submitAIJob(AIFineTune paiFineTune) throws AIException {
        return null;
    }

    @Override
    public AIJob getAIJob(String fineTuneId) throws AIException {
        return null;
    }

    @Override
    public AIJobEvent getAIJobEvent(String fineTuneId) throws AIException {
        return null;
    }

    @Override
    public InputStream getFileContent(String fineTuneId) throws AIException {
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
     * GPT-5, GPT-4.1, GPT-4o, GPT-4-turbo, O1, O3, O4 models require modifications
     */
    private static boolean modelModificationRequired(String model) {
        // Names that CommonUtil.isValidString rejects, including null, count as not matching.
        // Callers then send max_tokens and keep temperature.
        if(!CommonUtil.isValidString(model))
            return false;
        // Matching ignores case and checks only prefixes, except for the turbo check.
        // "GPT-4o-mini" lowercases to "gpt-4o-mini" and matches, "my-gpt-4-turbo" matches through
        // contains, and "gpt-35-turbo" matches nothing. Because the reading's model is also the
        // deployment name, a deployment is judged by its name.
        String lowerModel = model.toLowerCase();
        return lowerModel.startsWith("gpt-5") ||          // GPT-5 series
               lowerModel.startsWith("gpt-4.1") ||        // GPT-4.1 series  
               lowerModel.startsWith("gpt-4o") ||         // GPT-4o series
               lowerModel.contains("gpt-4-turbo") ||      // GPT-4 Turbo
               lowerModel.startsWith("o1") ||             // o1 series
               lowerModel.startsWith("o3") ||             // o3 series
               lowerModel.startsWith("o4");               // o4 series
    }
    
     
    /**
     * Sends a GET with only the api-key header and the configured connect and read timeouts, then
     * returns the connection utility's response map. Any exception, including a connection
     * failure, is rethrown wrapped in AIException.
     */
    private HashMap<String, Object> getRequest(String apiUrl) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            proxyConnectionUtil.setUrl(apiUrl);
            HashMap<String, String> requestHeader = new HashMap<>();
            requestHeader.put("api-key", accessToken.getAuthToken());
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Get Method", apiUrl);
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
            return responseMap;
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }

    private InputStream getRequestAsStream(String apiUrl) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            proxyConnectionUtil.setUrl(apiUrl);
            HashMap<String, String> requestHeader = new HashMap<>();
            requestHeader.put("api-key", accessToken.getAuthToken());
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Get Method", apiUrl);
            InputStream responseMap = proxyConnectionUtil.getInputStreamAsStream();
            return responseMap;
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }

    private HashMap<String, Object> multiPartRequest(String apiUrl, AIFile paiFile, HashMap<String, String> formDataMap) throws AIException {
        ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
        proxyConnectionUtil.setHttpConfiguration(configuration);
        proxyConnectionUtil.setUrl(apiUrl);
        proxyConnectionUtil.setRequestMethod("POST");
        proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
        proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
        proxyConnectionUtil.setDoOutput(true);

        HashMap<String, String> headerKeys = new HashMap<>();
        headerKeys.put("authHeader", accessToken.getAuthToken());

        try ( FileInputStream fis = new FileInputStream(paiFile.getFile())) {
            HashMap<String, Object> responseMap = proxyConnectionUtil.multipartFormRequest(fis, paiFile.getSize().longValue(), formDataMap, headerKeys, paiFile.getName());
            LOGGER.log(Level.SEVERE, "\n\n\n\n\n\nPAIFile upload response\n\n{0}\n\n\n\n\n", new String[]{responseMap.toString()});
            return responseMap;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Some exception has occurred :: ", e);
            throw new AIException(e);
        }
    }

    /**
     * Sends a JSON POST with the api-key, Content-Type and Content-Length headers and the
     * configured timeouts, then returns the response map. Every exception is wrapped in
     * AIException.
     */
    private HashMap<String, Object> postRequest(String apiUrl, JSONObject jsonObject, boolean stream) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            proxyConnectionUtil.setUrl(apiUrl);
            proxyConnectionUtil.setRequestMethod("POST");
            String body = jsonObject.toString();
            HashMap<String, String> requestHeader = new HashMap<>();
            requestHeader.put("api-key", accessToken.getAuthToken());
            requestHeader.put("Content-Type", "application/json");
            // Content-Length is the body's byte count in the platform default charset, not its
            // character count. Under UTF-8, for example, a prompt containing "é" adds two bytes.
            requestHeader.put("Content-Length", ("" + body.getBytes().length));
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            proxyConnectionUtil.setContent(body);
            // Streaming is wired in only when the caller asked for it and both the handler
            // supplier and the parser function are set. When a builder has cleared the parser
            // function, as chat with tools does, the response comes back buffered even though
            // stream is true.
            if(stream && getStreamResponseHandlerSupplier() != null && getStreamResponseParserFn() != null) {
                proxyConnectionUtil.setStreamResponseHandlerSupplier(streamResponseHandlerSupplier);
                proxyConnectionUtil.setStreamResponseParserFn(streamResponseParserFn);
            }
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Post Method", apiUrl);
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
            return responseMap;
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }
    
    /**
     * Produces {baseURL}/openai/deployments/{model}. With a null model, string concatenation puts
     * the text "null" in the path.
     */
    private String constructUrl(Reading reading) {
        String deploymentName = reading.getModel();
        return configuration.getBaseURL()+"/openai/deployments/"+deploymentName;
    }

    private String constructAPIPath(Reading reading) {
        String deploymentName = reading.getModel();
        return "openai/deployments/"+deploymentName;
    }

    private String appendAPIVersion(String url) {
        // Adds api-version after & when the URL already has a query string and after ? otherwise,
        // so it can follow URLs that carry parameters.
        return url + (url.contains("?") ? "&api-version=2024-10-21" : "?api-version=2024-10-21");
    }


    /**
     * Model, temperature, max tokens and top_p each take the reading's value if it is set,
     * otherwise the configuration's value. The model falls back to a fixed default when both are
     * null.
     */
    private JSONObject getTextJSONObject(Reading reading) {
        String gptmodel = "gpt-3.5-turbo-instruct";
            if (reading.getModel() != null) {
            gptmodel = reading.getModel();
        } else if (configuration.getTextCompletionModel() != null) {
            gptmodel = configuration.getTextCompletionModel();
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
        // Reading variations above 0 take priority, then the configured count, then 1. For
        // example, variations 0 with a configured count of 3 gives n=3.
        int choices = 1;
        if (configuration.getTextCompletionChoices() != null) {
            choices = configuration.getTextCompletionChoices();
        }
        if (reading.getVariations() > 0) {
            choices = reading.getVariations();
        }
        Integer seed = reading.getSeed();

        JSONObject payload = new JSONObject();
        payload.put("prompt", reading.getText());
        payload.put("model", gptmodel);
        
        // For models matched by modelModificationRequired, the limit is sent as
        // max_completion_tokens instead of max_tokens, and temperature is left out below. When no
        // limit is set anywhere, neither key is sent.
        if(maxTokens != null) {
            if (modelModificationRequired(gptmodel)) {
                payload.put("max_completion_tokens", maxTokens);
            } else {
                payload.put("max_tokens", maxTokens);
            }
        }
        if (!modelModificationRequired(gptmodel)) {
            payload.put("temperature", temperature);
        }   
        // org.json removes a key when put is given null, so top_p and temperature are simply
        // absent when neither the reading nor the configuration provides them.
        payload.put("top_p", topP);
        payload.put("n", choices);
        if(seed != null) {
            payload.put("seed", seed);
        }
        // The stream flag is added only when a handler supplier exists. Setting the parser
        // function here is what lets postRequest attach streaming later.
        if (getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            payload.put("stream", reading.isStream());
            setStreamResponseParserFn(OpenAITextGenerationImpl::processStreamChunk);
        }
        if(reading.getUserIdentifier() != null) {
            payload.put("user", reading.getUserIdentifier());
        }
        return payload;
    }

    /**
     * Converts the completions payload into a chat payload. It re-resolves the model with chat
     * defaults, fixes the token and temperature keys for that model, turns the prompt into
     * messages, and adds optional tools, tool choice and response format.
     */
    private JSONObject getChatJSONObject(Reading reading) {
        JSONObject payload = getTextJSONObject(reading);
        String gptmodel = "gpt-4o";
        if (reading.getModel() != null) {
            gptmodel = reading.getModel();
        } else if (configuration.getChatCompletionModel() != null) {
            gptmodel = configuration.getChatCompletionModel();
        }

        // The limit is re-resolved because, when the reading has no model, the chat model can
        // differ from the completion model chosen earlier. Both keys are removed first so only the
        // one that fits the chat model remains. For example, a configured completion model
        // "gpt-3.5-turbo-instruct" gave max_tokens, and a configured chat model "gpt-4o" switches
        // it to max_completion_tokens.
        if (payload.has("max_tokens") || payload.has("max_completion_tokens")) {
            Integer maxTokens = configuration.getTextCompletionMaxTokens();
            if (reading.getMax_tokens() != null) {
                maxTokens = reading.getMax_tokens();
            }
            payload.remove("max_tokens");
            payload.remove("max_completion_tokens");
            if (maxTokens != null) {
                if (modelModificationRequired(gptmodel)) {
                    payload.put("max_completion_tokens", maxTokens);
                } else {
                    payload.put("max_tokens", maxTokens);
                }
            }
        }
        
        if (modelModificationRequired(gptmodel)) {
            payload.remove("temperature");
        }   

        JSONArray msgArr = new JSONArray();
        // The reading must have text. Without it, org.json left no prompt key and getString throws
        // JSONException. That exception is not wrapped, because payload building happens outside
        // postRequest's try.
        String text = payload.getString("prompt");
        // Text shaped like a JSON array, such as [{"role":"user","content":"hi"}], is taken as the
        // full message list. Any other text becomes a single user message. Text that starts with [
        // and ends with ] but is not valid JSON throws JSONException.
        if(text != null && !text.isEmpty() && text.startsWith("[") && text.endsWith("]")) {
            msgArr = new JSONArray(text);
        } else {
            JSONObject msgObj = new JSONObject();
            msgObj.put("role", "user");
            msgObj.put("content", payload.getString("prompt"));
            msgArr.put(msgObj);
        }

        if (reading.getTools() != null) {
            List<Tool> toolList = reading.getTools();
            JSONArray toolsArr = new JSONArray();

            // Each tool is rebuilt as {type, function:{name, description, parameters}}, so every
            // tool must have a non-null Function.
            for (int i = 0; i < toolList.size(); i++) {
                Tool tool = toolList.get(i);

                String type = tool.getType();
                Function function = tool.getFunction();
                String description = function.getDescription();
                String name = function.getName();
                JSONObject parameters = function.getParameters();

                JSONObject toolObj = new JSONObject();
                toolObj.put("type", type);
                JSONObject funObj = new JSONObject();
                funObj.put("name", name);
                funObj.put("description", description);
                funObj.put("parameters", parameters);
                toolObj.put("function", funObj);

                toolsArr.put(toolObj);
            }
            payload.put("tools", toolsArr);

            if (reading.getToolChoice() != null) {
                ToolChoice toolChoice = reading.getToolChoice();
                String functionChoice = toolChoice.getFunction();
                // "none" and "auto" are sent as plain strings. Any other value is treated as a
                // function name, so "get_weather" becomes
                // {"type":"function","function":{"name":"get_weather"}}. The choice's function
                // must not be null.
                if (functionChoice.equals("none") || functionChoice.equals("auto")) {
                    payload.put("tool_choice", toolChoice.getFunction());
                } else {
                    JSONObject choiceObj = new JSONObject();
                    choiceObj.put("type", "function");
                    JSONObject funObj = new JSONObject();
                    funObj.put("name", functionChoice);
                    choiceObj.put("function", funObj);
                    payload.put("tool_choice", choiceObj);
                }
            }

            payload.remove("stream");  // Remove stream if tools functionality is being used.
            // Clearing the parser function makes postRequest skip the stream handler, even though
            // reading.isStream() is still passed in as true.
            setStreamResponseParserFn(null);
        }

        if (reading.getFormat() != null){
			// response_format is sent as an object whose type is the reading's format, for example
			// {"type":"json_object"}.
			payload.put("response_format", new JSONObject().put("type", reading.getFormat()));
		}

        //Adding Old text payload conatining previous converstion text to message array
        payload.put("messages", msgArr);
        // The chat model overwrites the model from the completions payload. prompt is removed
        // because this payload carries the text in messages.
        payload.put("model", gptmodel);
        payload.remove("prompt");
        if(reading.getUserIdentifier() != null) {
            payload.put("user", reading.getUserIdentifier());
        }


        return payload;
    }

    /**
     * Resolves the model family first, because size, count, quality, style and format options all
     * depend on it. A null reading or null text throws IllegalStateException.
     */
    private JSONObject getImageJSONObject(Reading reading) {
        if (reading != null && reading.getText() != null) {
            JSONObject jobj = new JSONObject();
            String model = "dall-e-2";
            if (reading.getModel() != null) {
                model = reading.getModel();
            } else if (configuration.getImageGenerationModel() != null) {
                model = configuration.getImageGenerationModel();
            }

            ImageModelFamily fam = ImageModelFamily.of(model);

            String size;
            if (reading.getSize() != null) {
                size = reading.getSize();
            } else if (configuration.getImageGenerationSize() != null) {
                size = configuration.getImageGenerationSize();
            } else {
                // When neither the reading nor the configuration gives a size, DALLE_2 gets
                // 256x256 and other families get their own default. Whichever size is chosen then
                // goes through the family's validateSize.
                size = (fam == ImageModelFamily.DALLE_2)
                        ? "256x256"
                        : fam.defaultSize();
            }
            size = fam.validateSize(size);

            int n = 1;
            // n stays 1 unless the family supports multiple images. Requested variations are then
            // capped at 10, so 15 becomes 10.
            if (reading.getVariations() > 0 && fam.supportsMultiple()) {
                n = Math.min(reading.getVariations(), 10);
            }

            if (reading.getQuality() != null) {
                // The quality constant is lowercased. DALLE_3 receives it unchanged, and gpt-image
                // families receive the translated value, with the key left out when translation
                // returns null. Other families get no quality.
                String quality = PlatformAIConstants.Quality.getQuality(reading.getQuality()).toLowerCase();
                if (fam == ImageModelFamily.DALLE_3) {
                    jobj.put("quality", quality);
                } else if (fam.isGptImage()) {
                    String mapped = ImageModelFamily.translateQuality(quality, fam);
                    if (mapped != null) {
                        jobj.put("quality", mapped);
                    }
                }
            }
            if (reading.getStyle() != null && fam.supportsStyle()) {
                jobj.put("style", reading.getStyle());
            }

            jobj.put("model", model);
            jobj.put("prompt", reading.getText());
            jobj.put("n", n);
            jobj.put("size", size);

            // A family gets either response_format, defaulting to url, or output_format,
            // defaulting to png, checked in that order. This code never sends both.
            if (fam.supportsResponseFormat()) {
                String f = "url";
                if (reading.getFormat() != null) {
                    f = reading.getFormat();
                }
                jobj.put("response_format", f);
            } else if (fam.supportsOutputFormat()) {
                String outFmt = reading.getOutputFormat();
                if (outFmt == null) { outFmt = "png"; }
                jobj.put("output_format", outFmt);
            }

            if (fam.isGptImage()) {
                String bg = reading.getBackground();
                // effectiveFormat is png when no output_format was set, so the checks below treat
                // a missing format like png.
                String effectiveFormat = jobj.optString("output_format", "png");
                if (bg != null) {
                    // A transparent background cannot be combined with jpeg. Background
                    // transparent with output format jpeg throws IllegalStateException before any
                    // request is sent.
                    if ("transparent".equalsIgnoreCase(bg) &&
                        "jpeg".equalsIgnoreCase(effectiveFormat)) {
                        throw new IllegalStateException(
                            "background=transparent requires output_format=png or webp");
                    }
                    jobj.put("background", bg);
                }
                if (reading.getModeration() != null) {
                    jobj.put("moderation", reading.getModeration());
                }
                // Compression is sent only for formats other than png. For example, webp with
                // compression 80 keeps it, while png drops it.
                if (reading.getOutputCompression() != null
                        && !"png".equalsIgnoreCase(effectiveFormat)) {
                    jobj.put("output_compression", reading.getOutputCompression());
                }
            }

            if (reading.getUserIdentifier() != null) {
                jobj.put("user", reading.getUserIdentifier());
            }
            return jobj;
        } else {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
    }

    /**
     * Resolves parameters the same way as getTextJSONObject, but sends no seed and never streams.
     * A null reading or null text throws IllegalStateException.
     */
    private JSONObject getBatchJSONObject(Reading reading) {
        if (reading != null && reading.getText() != null) {
            String gptmodel = "gpt-3.5-turbo-instruct";
            if (reading.getModel() != null) {
                gptmodel = reading.getModel();
            } else if (configuration.getTextCompletionModel() != null) {
                gptmodel = configuration.getTextCompletionModel();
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
            int choices = 1;
            if (configuration.getTextCompletionChoices() != null) {
                choices = configuration.getTextCompletionChoices();
            }
            if (reading.getVariations() > 0) {
                choices = reading.getVariations();
            }

            JSONObject payload = new JSONObject();
            // The text must be a JSON array string such as ["first prompt","second prompt"], and
            // each element is a separate prompt. Any other text throws JSONException.
            payload.put("prompt", new JSONArray(reading.getText()));
            payload.put("model", gptmodel);
            
            if(maxTokens != null) {
                if (modelModificationRequired(gptmodel)) {
                    payload.put("max_completion_tokens", maxTokens);
                } else {
                    payload.put("max_tokens", maxTokens);
                }
            }
            if (!modelModificationRequired(gptmodel)) {
                payload.put("temperature", temperature);
            }   
            payload.put("top_p", topP);
            payload.put("n", choices);
            if(reading.getUserIdentifier() != null) {
                payload.put("user", reading.getUserIdentifier());
            }

            return payload;
        } else {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
    }

    /**
     * Builds a chat payload from explicit roles and contents instead of a prompt. Unlike the
     * completions builder, it sends temperature and top_p only when the reading sets them.
     */
    public JSONObject getPromptChatJSONObject(ChatReading reading) {

        JSONObject payloadObj = new JSONObject();

        String gptmodel;

        if (reading.getModel() != null) {
            gptmodel = reading.getModel();
        } else {
            // Falls back to the configured chat model. If that is also null, org.json omits the
            // model key.
            gptmodel = configuration.getChatModel();
        }
        payloadObj.put("model", gptmodel);

        if (reading.getTemperature() != null) {
            Float temperature = reading.getTemperature();
            if (!modelModificationRequired(gptmodel)) {
                payloadObj.put("temperature", temperature);
            }   
        }

        Integer maxTokens = configuration.getTextCompletionMaxTokens();
        if (reading.getMax_tokens() != null) {
            maxTokens = reading.getMax_tokens();
        }
        if(maxTokens != null) {
            if (modelModificationRequired(gptmodel)) {
                payloadObj.put("max_completion_tokens", maxTokens);
            } else {
                payloadObj.put("max_tokens", maxTokens);
            }
        }

        if (reading.getTop_p() != null) {
            Float topP = reading.getTop_p();
            payloadObj.put("top_p", topP);
        }

        int choices = 1;
        if (configuration.getTextCompletionChoices() != null) {
            choices = configuration.getTextCompletionChoices();
        }
        if (reading.getVariations() > 0) {
            choices = reading.getVariations();
        }
        payloadObj.put("n", choices);

        JSONArray messages = new JSONArray();
        // When context is present, it becomes the first message, with role system, ahead of the
        // conversation turns.
        if (reading.getContext() != null) {
            JSONObject contextObj = new JSONObject();
            contextObj.put("role", "system");
            contextObj.put("content", reading.getContext());
            messages.put(contextObj);
        }

        String[] roles = reading.getRoles();
        String[] content = reading.getContent();
        // Roles and contents are paired by index over the content array. Roles must have at least
        // as many entries as content or ArrayIndexOutOfBoundsException is thrown, and extra roles
        // are ignored.
        for (int i = 0; i < content.length; i++) {
            JSONObject meassageObj = new JSONObject();
            meassageObj.put("role", roles[i]);
            meassageObj.put("content", content[i]);
            messages.put(meassageObj);
        }

        if (reading.getFormat() != null){
			payloadObj.put("response_format", new JSONObject().put("type", reading.getFormat()));
		}

        payloadObj.put("messages", messages);
        // As in the completions builder, stream is requested only when a handler supplier exists.
        // The parser function set here is what postRequest checks.
        if (getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            payloadObj.put("stream", reading.isStream());
            setStreamResponseParserFn(OpenAITextGenerationImpl::processStreamChunk);
        }
        if(reading.getUserIdentifier() != null) {
            payloadObj.put("user", reading.getUserIdentifier());
        }
         

        return payloadObj;
    }

    private JSONObject getEmbeddingsJOSNObject(Reading reading) {
        JSONObject req = new JSONObject();
        JSONArray inputArr = null;
        try {
            // Text that parses as a JSON array, such as ["a","b"], is sent as several inputs.
            // Otherwise the JSONException is logged at INFO and the whole text is sent as a
            // one-element array.
            inputArr = new JSONArray(reading.getText());
        } catch(JSONException e) {
            LOGGER.log(Level.INFO, "Not a valid json array in reading text");
            inputArr = new JSONArray().put(reading.getText());
        }
        req.put("input", inputArr);
        req.put("model", reading.getModel());
        if(reading.getDimensions() != null)
            req.put("dimensions", reading.getDimensions());
        // Embeddings are always requested as float arrays. dimensions is added only when the
        // reading sets it.
        req.put("encoding_format", "float");
        if(reading.getUserIdentifier() != null) {
            req.put("user", reading.getUserIdentifier());
        }
        return req;
    }

}
