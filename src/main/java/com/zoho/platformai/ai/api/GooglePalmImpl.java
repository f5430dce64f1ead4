/*
 * Builds Google PaLM request bodies from a caller's Reading, ChatReading or JSON input, posts
 * them, and turns the replies into TextGeneration or TokenGeneration results. Each working public
 * method follows one path. It picks the model, builds the URL from the configured base URL, the
 * model, the action and the access token as the key query parameter, and builds the JSON body with
 * one of the private builders. It then sends the body through postRequest and hands the response
 * map to a Google PaLM response parser tagged "google_palm". The configuration and accessToken
 * come from the superclass and are only read here, and no state is kept between calls.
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

/**
 * This class is responsible for the texts generation by giving various inputs.
 */

public class GooglePalmImpl extends GooglePalmBase {

    /**
     * Shared by all instances; it only records an info line before each outgoing call.
     */
    private static final Logger LOGGER = Logger.getLogger(GooglePalmImpl.class.getName());

    public GooglePalmImpl(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        // Passes everything to the superclass, which holds the configuration and access token that
        // every request here reads.
        super(configuration, authorization,streamResponseHandlerSupplier);
    }

    @Override
    public ResponseList<AIModel> getModels() throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateTexts(Reading reading) throws AIException {
        // A model on the reading wins, otherwise the configured completion model is used, so a
        // reading with model "m" posts to baseURL/m:generateText?key=token. The body builder runs
        // as an argument before postRequest, so its IllegalStateException for missing text reaches
        // the caller unwrapped rather than as AIException.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/" + (reading.getModel() != null ? reading.getModel() : configuration.getCompletionModel()) + ":generateText?" + "key=" + accessToken.getAuthToken(), getTextJSONObject(reading));
        TextGeneration textGeneration = GooglePalmTextGenerationImpl.getResponse(responseMap, "google_palm");
        return textGeneration;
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
        // Same shape as text generation, but it falls back to the configured chat model and calls
        // the generateMessage action with a single-message prompt body.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/" + (reading.getModel() != null ? reading.getModel() : configuration.getChatModel()) + ":generateMessage?" + "key=" + accessToken.getAuthToken(), getChatJSONObject(reading));
        TextGeneration textGeneration = GooglePalmTextGenerationImpl.getResponse(responseMap, "google_palm");
        return textGeneration;
    }

    @Override
    public TextGeneration verifyKey(ChatReading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generatePromptChats(ChatReading reading) throws AIException {
        // Uses the same endpoint and model fallback as generateChats; only the body differs,
        // carrying a context and several messages from the ChatReading.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/" + (reading.getModel() != null ? reading.getModel() : configuration.getChatModel()) + ":generateMessage?" + "key=" + accessToken.getAuthToken(), getPromptChatJSONObject(reading));
        TextGeneration textGeneration = GooglePalmTextGenerationImpl.getResponse(responseMap, "google_palm");
        return textGeneration;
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
        // Two separate countMessageTokens calls are made, one for the input text and one for the
        // output text, both against the configured chat model. The input call runs first, so a
        // failure there means the output call is never sent.
        HashMap<String, Object> inputResponseMap = postRequest(configuration.getBaseURL() + "/" + configuration.getChatModel() + ":countMessageTokens?" + "key=" + accessToken.getAuthToken(), getTokenJSONObject(genTokenObj, "input_text"));
        HashMap<String, Object> outputResponseMap = postRequest(configuration.getBaseURL() + "/" + configuration.getChatModel() + ":countMessageTokens?" + "key=" + accessToken.getAuthToken(), getTokenJSONObject(genTokenObj, "output_text"));
        // The parser gets both maps so it can report input and output counts together.
        TokenGeneration tokenGeneration = GooglePalmTokenImpl.getResponse(inputResponseMap, outputResponseMap,"google_palm");
        return tokenGeneration;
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
     * This is the chat reading method
     */
    private JSONObject getChatJSONObject(Reading reading) {
        JSONObject jsonObject = new JSONObject();
        // Text must be present; a null reading or null text throws before any network work.
        if (reading != null && reading.getText() != null) {
            JSONObject messagesObj = null;
            String text = reading.getText();
            JSONObject content = new JSONObject();
            content.put("content", text);
            // The text becomes the content of the only message in the prompt, so no earlier
            // conversation turns are sent.
            JSONArray messages = new JSONArray().put(content);
            messagesObj = new JSONObject().put("messages", messages);
            jsonObject.put("prompt", messagesObj);
            if (reading.getTemperature() != null) {
                Float temperature = reading.getTemperature();
                jsonObject.put("temperature", temperature);
            }
            if (reading.getTop_p() != null) {
                Float topP = reading.getTop_p();
                jsonObject.put("topP", topP);
            }
            if (reading.getTop_k() != null) {
                Integer topK = reading.getTop_k().intValue();
                jsonObject.put("topK", topK);
            }
            // Candidate count starts from the configured choices, or 1 when unset, and a positive
            // variations value overrides it. Configured 3 with variations 0 gives 3, configured 3
            // with variations 2 gives 2, and nothing configured with variations 0 gives 1.
            int limit = (configuration.getTextCompletionChoices() != null) ? configuration.getTextCompletionChoices() : 1;
            if (reading.getVariations() > 0) {
                limit = reading.getVariations();
            }  
            jsonObject.put("candidate_count", limit);
        } else {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
        return jsonObject;
    }

    /**
     * This is the text reading method
     */
    private JSONObject getTextJSONObject(Reading reading) {
        JSONObject jsonObject = new JSONObject();
        if (reading != null && reading.getText() != null) {
            // Unlike the chat body, the prompt here is a plain text object rather than a message
            // list.
            jsonObject.put("prompt", new JSONObject().put("text", reading.getText()));
            if (reading.getTemperature() != null) {
                Float temperature = reading.getTemperature();
                jsonObject.put("temperature", temperature);
            }
            // The configured maximum is the default. A caller value replaces it but is capped at
            // GooglePalmConstants.TEXT_MAX_TOKENS, so anything above the cap is sent as the cap
            // and anything at or below it passes through unchanged.
            Integer maxTokens = configuration.getTextCompletionMaxTokens();
            if (reading.getMax_tokens() != null) {
                maxTokens = (reading.getMax_tokens() > GooglePalmConstants.TEXT_MAX_TOKENS) ? GooglePalmConstants.TEXT_MAX_TOKENS : reading.getMax_tokens();
            }
            // If neither configuration nor reading gives a value, maxTokens is null and org.json
            // leaves the key out, since put with a null value removes it.
            jsonObject.put("maxOutputTokens", maxTokens);
            if (reading.getTop_p() != null) {
                Float topP = reading.getTop_p();
                jsonObject.put("topP", topP);
            }
            if (reading.getTop_k() != null) {
                Integer topK = reading.getTop_k().intValue();
                jsonObject.put("topK", topK);
            }
            int limit = (configuration.getTextCompletionChoices() != null) ? configuration.getTextCompletionChoices() : 1;
            if (reading.getVariations() > 0) {
                limit = reading.getVariations();
            }
            // Same candidate count rule as the chat body, so both endpoints honour variations the
            // same way.
            jsonObject.put("candidate_count", limit);
        } else {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
        return jsonObject;
    }

	/**
	 * This posts the JSON body to the given URL and returns the response map
	 */
	private HashMap<String, Object> postRequest(String url, JSONObject jsonObject) throws AIException {
		// Any failure inside, from connection setup to reading the reply, is wrapped in
		// AIException, so callers handle one checked type for network problems.
		try {
			ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
			proxyConnectionUtil.setUrl(url);
			proxyConnectionUtil.setRequestMethod("POST");
			String body = jsonObject.toString();
			HashMap<String, String> requestHeader = new HashMap<String, String>();
			requestHeader.put("accept", "application/json");
			requestHeader.put("Content-Type", "application/json");
			// The length is the byte count of the body in the platform default charset, taken from
			// the same string later set as content, so the header and the payload match.
			requestHeader.put("Content-Length", "" + body.getBytes().length);
			proxyConnectionUtil.setRequestProperty(requestHeader);
			// Both timeouts come from configuration, one for opening the connection and one for
			// reading the response.
			proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
			proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
			proxyConnectionUtil.setDoOutput(true);
			proxyConnectionUtil.setContent(body);
			LOGGER.log(Level.INFO, "Calling Google PaLm API");

			// The request is actually sent here, and the returned map is passed on unchanged to
			// the response parsers.
			HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
			return responseMap;
		} catch (Exception ex) {
			throw new AIException(ex);
		}
	}

    /**
     * This is the token reading method
     */
    private JSONObject getTokenJSONObject(JSONObject genTokenObj, String type) {
        // The body holds one message whose content is taken from the key that matches type; any
        // other type leaves that message with no content. getString throws JSONException when the
        // key is absent, and since this runs before postRequest it is not wrapped in AIException.
        JSONObject tokenObject = new JSONObject();
        JSONObject messagesObj = null;
        JSONObject content = new JSONObject();
        if (type.equals("input_text")) {
            content.put("content", genTokenObj.getString("input_text"));
        } else if (type.equals("output_text")) {
            content.put("content", genTokenObj.getString("output_text"));
        }
        JSONArray messages = new JSONArray().put(content);
        messagesObj = new JSONObject().put("messages", messages);
        tokenObject.put("prompt", messagesObj);
        return tokenObject;
    }

    /**
     * This is the Chat(Prompt based) reading method
     */
    private JSONObject getPromptChatJSONObject(ChatReading reading) {
        JSONObject plamBody = new JSONObject();
        JSONObject prompt = new JSONObject();
        // Context and every entry of the content array go into one prompt, with messages kept in
        // array order so the conversation is sent as given.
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
        if (reading.getTop_p() != null) {
            Float topP = reading.getTop_p();
            plamBody.put("topP", topP);
        }
        if (reading.getTop_k() != null) {
            Integer topK = reading.getTop_k().intValue();
            plamBody.put("topK", topK);
        }
        // Same candidate count rule as the other builders, but no maxOutputTokens is set in this
        // body.
        int limit = (configuration.getTextCompletionChoices() != null) ? configuration.getTextCompletionChoices() : 1;
        if (reading.getVariations() > 0) {
            limit = reading.getVariations();
        }
        plamBody.put("candidate_count", limit);
        if (reading.getTemperature() != null) {
            Float temperature = reading.getTemperature();
            plamBody.put("temperature", temperature);
        }
        return plamBody;
    }
}
