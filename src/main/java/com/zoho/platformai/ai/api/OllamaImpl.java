/*
 * Sends chat requests to an Ollama server's /api/chat endpoint. generateChats builds the JSON
 * body, posts it through ProxyConnectionUtil and parses the returned map with
 * OllamaTextGenrationImpl, tagged "ollama". The body is built in two steps: getTextJSONObject
 * fills in the model, the sampling options and the stream flag and may install the stream chunk
 * parser, then getChatJSONObject turns the prompt into messages and adds tools, format and stop
 * sequences. postRequest runs after the body is built and reads the parser the builders left in
 * the inherited field, so the builders' side effects decide whether a call streams.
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
import com.zoho.platformai.ai.model.Function;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TokenGeneration;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.responseparser.ollama.OllamaTextGenrationImpl;
import com.zoho.platformai.ai.stream.StreamResponseHandler;
import com.zoho.platformai.common.util.CommonUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OllamaImpl extends OllamaBase {
    private static final Logger LOGGER = Logger.getLogger(OllamaImpl.class.getName());

    public OllamaImpl(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        super(configuration, authorization, streamResponseHandlerSupplier);
    }

    @Override
    public ResponseList<AIModel> getModels() throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateTexts(Reading reading) throws AIException {
        return null;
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
        // The body is built, and the parser field possibly changed, before postRequest reads that
        // field.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/api/chat",
                getChatJSONObject(reading), reading.isStream());
        return OllamaTextGenrationImpl.getResponse(responseMap, "ollama");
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
     * Every failure, from connection setup to reading the response, is rethrown wrapped in
     * AIException.
     */
    private HashMap<String, Object> postRequest(String url, JSONObject jsonObject, boolean stream) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestMethod("POST");
            String body = jsonObject.toString();
            HashMap<String, String> requestHeader = new HashMap<>();
            // The Bearer header is added only when CommonUtil considers the token valid; otherwise
            // the request goes out without Authorization.
            if (CommonUtil.isValid(this.accessToken)) {
                requestHeader.put("Authorization", "Bearer " + this.accessToken.getAuthToken());
            }
            requestHeader.put("Content-Type", "application/json");
            // Content-Length is the byte length from getBytes(), not the character count; for
            // example, a three-character body holding one two-byte character measures 4 in UTF-8.
            requestHeader.put("Content-Length", "" + body.getBytes().length);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            proxyConnectionUtil.setContent(body);
            // The handler and parser are attached only when streaming was asked for and both are
            // present; once tool building has cleared the parser, the response is read as one
            // reply.
            if (stream && this.getStreamResponseHandlerSupplier() != null && this.getStreamResponseParserFn() != null) {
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
     * Reuses the text body and rewrites it into chat form: the prompt string becomes the messages
     * array, and the prompt key is dropped at the end.
     */
    private JSONObject getChatJSONObject(Reading reading) {
        JSONObject jsonObject = getTextJSONObject(reading);

        String model = "";
        // The model must be set on the reading; otherwise this IllegalStateException escapes
        // generateChats unwrapped.
        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        if (reading.getModel() != null) {
            model = reading.getModel();
        } else if (configuration.getChatCompletionModel() != null) {
            model = configuration.getChatCompletionModel();
        }
        JSONArray text = new JSONArray();
        // A null reading text leaves no prompt key, because org.json drops keys put with null, so
        // getString throws JSONException here.
        String prompt = jsonObject.getString("prompt");
        // A prompt that starts with [ and ends with ] is parsed as a complete message list, for
        // example [{"role":"system",...},{"role":"user",...}]; any other text is wrapped as a
        // single user message.
        if (prompt.length() != 0 && prompt.startsWith("[") && prompt.endsWith("]")) {
            text = new JSONArray(prompt);
        } else {
            JSONObject userRole = new JSONObject();
            userRole.put("role", "user");
            userRole.put("content", jsonObject.getString("prompt"));
            text.put(userRole);
        }

        // Tool calls disable streaming by sending "stream": false (/api/chat streams unless told
        // not to) and clearing the parser, so the request falls back to a single non-streamed reply.
        if (reading.getTools() != null) {
            JSONArray toolsArray = new JSONArray();

            for (Tool tool : reading.getTools()) {
                // Tools without a function are skipped, so a list made only of such tools still
                // sends tools as an empty array.
                if (tool.getFunction() == null) {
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
            jsonObject.put("stream", false);
            // Need to set the streamHandle as none as streamoption is removed for tool
            // calling
            this.setStreamResponseParserFn(null);
        }
        // format is set here from getFormat first; the response format type below is applied
        // afterwards and overwrites it when it matches.
        if (reading.getFormat() != null) {
            String formatType = reading.getFormat();

            if (formatType.equalsIgnoreCase("json_object")) {
                jsonObject.put("format", "json");
            }
        }

        // Apply stop sequences as Ollama options.stop
        List<String> stop = reading.getStopSequences();
        if (stop != null && !stop.isEmpty()) {
            // Reuses the options object from getTextJSONObject, which exists only if some sampling
            // option was set, so stop is merged with temperature and the others rather than
            // replacing them.
            JSONObject options = jsonObject.optJSONObject("options");
            if (options == null) {
                options = new JSONObject();
                jsonObject.put("options", options);
            }
            options.put("stop", new JSONArray(stop));
        }

        // json_object is matched ignoring case, but json_schema must match exactly; for
        // json_schema the schema value itself is sent as format.
        if (reading.getResponseFormatType() != null) {
            String formatType = reading.getResponseFormatType();
            if (formatType.equalsIgnoreCase("json_object")) {
                jsonObject.put("format", "json");
            }
            if (reading.getResponseFormatType().equals("json_schema")) {
                jsonObject.put("format", reading.getResponseFormatSchema());
            }
        }

        jsonObject.put("messages", text);

        jsonObject.put("model", model);

        jsonObject.remove("prompt");
        return jsonObject;
    }

    /**
     * The model falls back from the reading to the configured text completion model and then to a
     * fixed default name; temperature, max tokens and top_p each take the reading value over the
     * configured one.
     */
    private JSONObject getTextJSONObject(Reading reading) {
        String model = "gpt-3.5-turbo-instruct";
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
        Integer seed = reading.getSeed();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("prompt", reading.getText());
        jsonObject.put("model", model);

        JSONObject options = new JSONObject();
        if (temperature != null) {
            options.put("temperature", temperature);
        }
        if (maxTokens != null) {
            // Max tokens are sent under Ollama's num_predict option name.
            options.put("num_predict", maxTokens);
        }
        if (topP != null) {
            options.put("top_p", topP);
        }

        if (seed != null) {
            options.put("seed", seed);
        }

        // options is attached only when something was set, which is why getChatJSONObject may have
        // to create it for stop sequences.
        if (!options.isEmpty()) {
            jsonObject.put("options", options);
        }

        // Streaming needs both the reading flag and a handler supplier; then the chunk parser is
        // stored on the shared field, and otherwise stream false is sent explicitly. The else
        // branch does not clear a parser left by an earlier call, but postRequest also checks the
        // stream flag before using it.
        if (getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            jsonObject.put("stream", reading.isStream());

            setStreamResponseParserFn(OllamaTextGenrationImpl::processStreamChunk);
        } else {
            jsonObject.put("stream", false);
        }
        return jsonObject;
    }
}
