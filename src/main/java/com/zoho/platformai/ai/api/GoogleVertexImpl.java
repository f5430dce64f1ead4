/*
 * Sends text, chat, prompt-chat and embedding requests to Google Vertex AI over HTTPS and turns
 * the JSON replies into the library's result objects. Each working public method first picks a
 * request body builder: a Gemini "contents" body when the model name contains "gemini", otherwise
 * a predict-style "instances"/"parameters" body. It then builds the target URL with constructUrl,
 * posts the body through postRequest and hands the returned map to a response parser tagged
 * "google_vertex". The builders keep no state of their own; the only shared state is the
 * configuration and access token held by GoogleVertexBase, which are read on every request.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.connection.ProxyConnectionUtil;
import com.zoho.platformai.ai.constants.GoogleVertexConstants;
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
import com.zoho.platformai.ai.responseparser.googlevertex.GoogleVertexEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.googlevertex.GoogleVertexTextGenerationImpl;
import com.zoho.platformai.ai.stream.StreamResponseHandler;
import com.zoho.platformai.constants.Endpoint;

import java.io.InputStream;
import java.util.HashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vertex implementation of the AI API; requests are synchronous and each call opens its own
 * connection through postRequest.
 */
public class GoogleVertexImpl extends GoogleVertexBase {
    private static final Logger LOGGER = Logger.getLogger(GoogleVertexImpl.class.getName());

    /**
     * The configuration and authorization passed here are kept by the base class and later supply
     * the URL parts, timeouts and bearer token.
     */
    public GoogleVertexImpl(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        super(configuration, authorization, streamResponseHandlerSupplier);
    }

    @Override
    public ResponseList<AIModel> getModels() throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateTexts(Reading reading) throws AIException {
        HashMap<String, Object> reponseMap;
        // The Gemini check is a case-sensitive substring match on the model name, so a null model
        // always takes the predict-style branch.
        if(reading.getModel() != null && reading.getModel().contains("gemini")) {
            reponseMap = postRequest(constructUrl(reading, 1), getGeminiJSONObject(reading));
        }
        else {
            // Passes 2 where the chat methods pass 1; when no model is set, constructUrl compares
            // this number with Endpoint.CHAT's ordinal to choose between the configured chat model
            // and the configured completion model.
            reponseMap = postRequest(constructUrl(reading, 2), getTextJSONObject(reading));
        }
        // The raw response map is parsed by the shared text parser, so Gemini and predict replies
        // go through the same entry point.
        return GoogleVertexTextGenerationImpl.getResponse(reponseMap, "google_vertex");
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
        HashMap<String, Object> reponseMap;
        // Both branches use endpoint 1; only the body differs, and the Gemini branch builds a
        // single user turn from the reading's text.
        if(reading.getModel() != null && reading.getModel().contains("gemini")) {
            reponseMap = postRequest(constructUrl(reading, 1), getGeminiJSONObject(reading));
        }
        else {
            reponseMap = postRequest(constructUrl(reading, 1), getChatJSONObject(reading));
        }
        return GoogleVertexTextGenerationImpl.getResponse(reponseMap, "google_vertex");
    }

    @Override
    public TextGeneration verifyKey(ChatReading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generatePromptChats(ChatReading reading) throws AIException {
        HashMap<String, Object> reponseMap;
        if(reading.getModel() != null && reading.getModel().contains("gemini")) {
            // Because reading is a ChatReading, overload resolution picks the ChatReading builder,
            // which sends the whole role/content history rather than one text turn.
            reponseMap = postRequest(constructUrl(reading, 1), getGeminiJSONObject(reading));
        }
        else {
            reponseMap = postRequest(constructUrl(reading, 1), getPromptChatJSONObject(reading));
        }
        return GoogleVertexTextGenerationImpl.getResponse(reponseMap, "google_vertex");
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
        // Embeddings always use endpoint 1 and the predict URL unless the model name contains
        // "gemini"; the model name is passed on so the parser knows which model produced the
        // vectors.
        HashMap<String, Object> reponseMap = postRequest(constructUrl(reading, 1), getEmbeddingJSONObject(reading));
        return GoogleVertexEmbedGenerationImpl.getResponse(reponseMap, "google_vertex", reading.getModel());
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
     * Builds a predict-style chat body with one instance whose messages array holds the reading's
     * text as a single "user" message. Unlike the text body, it sets no maxOutputTokens, so the
     * service default applies.
     */
    private JSONObject getChatJSONObject(Reading reading) {
        JSONObject jsonBody = new JSONObject();
        JSONObject parametersObj = new JSONObject();

        // The body is built as an argument before postRequest runs, so this IllegalStateException
        // reaches the caller as-is rather than wrapped in AIException.
        if(reading != null && reading.getText() != null) {
            String promptOrText = reading.getText();

            JSONObject contentObj = new JSONObject();
            contentObj.put("author", "user");
            contentObj.put("content", promptOrText);

            JSONArray messagesArr = new JSONArray().put(contentObj);

            JSONObject messagesObj = new JSONObject().put("messages", messagesArr);
            jsonBody.put("instances", new JSONArray().put(messagesObj));

            if(reading.getTop_p() != null) {
                Float top_p = reading.getTop_p();
                parametersObj.put("topP", top_p);
            }
            if(reading.getTop_k() != null) {
                Integer top_k = reading.getTop_k().intValue();
                parametersObj.put("topK", top_k);
            }
            if(reading.getTemperature() != null) {
                Float temperature = reading.getTemperature();
                parametersObj.put("temperature", temperature);
            }
            // A variations value of 0 counts as unset, so at least one candidate is always
            // requested; 3 would request three.
            if(reading.getVariations() != 0) {
                parametersObj.put("candidateCount", reading.getVariations());
            }
            else {
                parametersObj.put("candidateCount", 1);
            }
            jsonBody.put("parameters", parametersObj);

            return jsonBody;
        }
        else {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
    }

    /**
     * Builds a predict-style text-completion body: one instance {"content": text} plus sampling
     * parameters, with defaults for the output length and the candidate count.
     */
    private JSONObject getTextJSONObject(Reading reading) {
        JSONObject jsonBody = new JSONObject();
        JSONObject parametersObj = new JSONObject();

        if(reading != null && reading.getText() != null) {
            String promptOrText = reading.getText();

            JSONObject contentObj = new JSONObject();
            contentObj.put("content", promptOrText);

            jsonBody.put("instances", new JSONArray().put(contentObj));

            if(reading.getMax_tokens() != null) {
                // Caps the requested length at TEXT_MAX_TOKENS: a request above the constant sends
                // the constant, and any value at or below it is sent unchanged.
                Integer max_tokens = reading.getMax_tokens() > GoogleVertexConstants.TEXT_MAX_TOKENS?GoogleVertexConstants.TEXT_MAX_TOKENS:reading.getMax_tokens();
                parametersObj.put("maxOutputTokens", max_tokens);
            }
            else {
                // With no max_tokens set, 1024 output tokens are requested.
                parametersObj.put("maxOutputTokens", 1024);
            }
            if(reading.getTop_p() != null) {
                Float top_p = reading.getTop_p();
                parametersObj.put("topP", top_p);
            }
            if(reading.getTop_k() != null) {
                Integer top_k = reading.getTop_k().intValue();
                parametersObj.put("topK", top_k);
            }
            if(reading.getVariations() != 0) {
                parametersObj.put("candidateCount", reading.getVariations());
            }
            else {
                parametersObj.put("candidateCount", 1);
            }
            if(reading.getTemperature() != null) {
                Float temperature = reading.getTemperature();
                parametersObj.put("temperature", temperature);
            }
            jsonBody.put("parameters", parametersObj);

            return jsonBody;
        }
        else {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
    }

    /**
     * Sends one JSON POST and returns the connection helper's response map; a new
     * ProxyConnectionUtil is created per call, so no connection state carries over between
     * requests.
     */
    private HashMap<String, Object> postRequest(String url, JSONObject jsonBody) throws AIException {
        try {
            HashMap<String, Object> responseString;
            ProxyConnectionUtil connectionUtil = new ProxyConnectionUtil();

            connectionUtil.setUrl(url);
            connectionUtil.setRequestMethod("POST");

            final String postData = jsonBody.toString();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("accept", "application/json");
            headers.put("Content-Type", "application/json");
            // The length is the byte count of the body encoded with the platform default charset,
            // which is what String.getBytes() uses.
            headers.put("Content-Length", postData.getBytes().length+"");
            // The token is read from accessToken on every request, so a refreshed token takes
            // effect on the next call.
            headers.put("Authorization", "Bearer " + accessToken.getAuthToken());

            connectionUtil.setRequestProperty(headers);
            // Both timeouts come from the configuration on each call, so changing them affects
            // later requests only.
            connectionUtil.setTimeOut(configuration.getConnectionTimeout());
            connectionUtil.setReadTimeOut(configuration.getReadTimeout());
            connectionUtil.setDoOutput(true);
            connectionUtil.setContent(postData);

            LOGGER.log(Level.INFO, "Calling Google Vertex API: {0}", url);

            responseString = connectionUtil.getInputStreamString();
            return responseString;
        } catch (Exception e) {
            throw new AIException(e);
        }
    }

    private String constructUrl(Reading reading, int endpoint) {
        if(reading.getModel() != null && reading.getModel().contains("gemini")) {
            return "https://" + configuration.getServerLocation() + "-" + configuration.getBaseURL() +
                "/v1/projects/" + configuration.getProjectID() + "/" + "locations/" + configuration.getServerLocation() + "/publishers/google/models/" + reading.getModel() + ":generateContent";
        }
        else {
            // On the predict path the endpoint number matters only when the reading has no model.
            // It then decides whether the configured chat model or the configured completion model
            // fills the model segment before ":predict".
            if(endpoint == Endpoint.CHAT.ordinal()) {
                return "https://" + configuration.getServerLocation() + "-" + configuration.getBaseURL() +
                    "/v1/projects/" + configuration.getProjectID() + "/" + "locations/" + configuration.getServerLocation() + "/publishers/google/models/" + ((reading.getModel() != null) ?
                        reading.getModel() : configuration.getChatModel()) + ":predict";
            }
            else {
                return "https://" + configuration.getServerLocation() + "-" + configuration.getBaseURL() +
                    "/v1/projects/" + configuration.getProjectID() + "/" + "locations/" + configuration.getServerLocation() + "/publishers/google/models/" + ((reading.getModel() != null) ?
                        reading.getModel() : configuration.getCompletionModel()) + ":predict";
            }
        }
    }

    /**
     * Builds a predict-style chat body from a ChatReading: optional context, optional few-shot
     * examples, and the full message history, followed by only the parameters the caller set.
     */
    private JSONObject getPromptChatJSONObject(ChatReading reading) {
        JSONObject parent_body = new JSONObject();
        JSONObject body = new JSONObject();
        JSONArray instances_array = new JSONArray();

        // org.json drops a key whose value is null, so a missing context leaves "context" out of
        // the body.
        body.put("context", reading.getContext());

        if(reading.getExampleContent() != null && reading.getExampleRoles() != null) {
            JSONArray examples = new JSONArray();

            String[] example_role = reading.getExampleRoles();
            String[] example_contents = reading.getExampleContent();

            // Examples come in input/output pairs, so each pass consumes two entries
            for(int i = 0; i < reading.getExampleContent().length; i++) {
                JSONObject example = new JSONObject();
                JSONObject input = new JSONObject();
                JSONObject output = new JSONObject();

                // Inputs sit at even indices and outputs at odd ones, so inputs take
                // example_role[0] and outputs take example_role[1]. For contents [a, b, c, d] this
                // yields two examples, a→b and c→d. Contents must therefore hold an even number of
                // entries, and roles must hold at least two.
                input.put("author", example_role[i % 2]);
                input.put("content", example_contents[i]);
                i++;
                output.put("author", example_role[i % 2]);
                output.put("content", example_contents[i]);

                example.put("input", input);
                example.put("output", output);

                examples.put(example);
            }

            body.put("examples", examples);
        }

        JSONArray messages_array = new JSONArray();

        String[] roles = reading.getRoles();
        String[] content = reading.getContent();

        // Roles are read in step with contents, so roles needs at least as many entries as
        // content.
        for(int i = 0; i < reading.getContent().length; i++) {
            JSONObject message_object = new JSONObject();
            message_object.put("author", roles[i]);
            message_object.put("content", content[i]);

            messages_array.put(message_object);
        }

        body.put("messages", messages_array);

        instances_array.put(body);

        parent_body.put("instances", instances_array);

        JSONObject parametersObj = new JSONObject();

        // Unlike the text and chat bodies, this one adds no defaults: an unset max_tokens or a
        // variations value of 0 leaves the key out for the service to decide.
        if(reading.getMax_tokens() != null) {
            Integer max_tokens = reading.getMax_tokens() > GoogleVertexConstants.TEXT_MAX_TOKENS ? GoogleVertexConstants.TEXT_MAX_TOKENS : reading.getMax_tokens();
            parametersObj.put("maxOutputTokens", max_tokens);
        }
        if(reading.getTop_p() != null) {
            Float top_p = reading.getTop_p();
            parametersObj.put("topP", top_p);
        }
        if(reading.getTop_k() != null) {
            Integer top_k = reading.getTop_k().intValue();
            parametersObj.put("topK", top_k);
        }
        if(reading.getVariations() != 0) {
            parametersObj.put("candidateCount", reading.getVariations());
        }
        if(reading.getTemperature() != null) {
            Float temperature = reading.getTemperature();
            parametersObj.put("temperature", temperature);
        }
        parent_body.put("parameters", parametersObj);

        return parent_body;
    }

    /**
     * Builds a Gemini generateContent body from a ChatReading: a "contents" list of role/parts
     * turns, a "generation_config" holding the sampling settings, and optional "labels".
     */
    private JSONObject getGeminiJSONObject(ChatReading reading) {
        JSONObject gemini_body = new JSONObject();
        JSONArray messages_array = new JSONArray();

        String[] roles = reading.getRoles();
        String[] content = reading.getContent();

        // The context goes in as a leading user turn answered by a fixed model reply "ok", so the
        // real conversation starts after a completed exchange.
        if(reading.getContext() != null) {

            JSONObject context_body = new JSONObject();
            context_body.put("role", "user");
            context_body.put("parts", new JSONObject().put("text", reading.getContext()));

            JSONObject context_res_body = new JSONObject();
            context_res_body.put("role", "model");
            context_res_body.put("parts", new JSONObject().put("text", "ok"));

            messages_array.put(context_body).put(context_res_body);
        }

        // Each content entry becomes one turn whose role is copied verbatim from the parallel
        // roles array, so the roles must already use the names Gemini expects.
        for(int i = 0; i < reading.getContent().length; i++) {
            JSONObject message_object = new JSONObject();
            message_object.put("role", roles[i]);
            message_object.put("parts", new JSONObject().put("text", content[i]));

            messages_array.put(message_object);
        }

        gemini_body.put("contents", messages_array);

        JSONObject generation_config = new JSONObject();
        if(reading.getMax_tokens() != null) {
            // Same capping rule as the text body, but against GEMINI_MAX_TOKENS.
            Integer max_tokens = reading.getMax_tokens() > GoogleVertexConstants.GEMINI_MAX_TOKENS ? GoogleVertexConstants.GEMINI_MAX_TOKENS : reading.getMax_tokens();
            generation_config.put("maxOutputTokens", max_tokens);
        }
        if(reading.getTop_p() != null) {
            Float top_p = reading.getTop_p();
            generation_config.put("topP", top_p);
        }
        if(reading.getTop_k() != null) {
            Integer top_k = reading.getTop_k().intValue();
            generation_config.put("topK", top_k);
        }
        // Any nonzero variations value requests exactly one candidate; 0 leaves candidateCount
        // out.
        if(reading.getVariations() != 0) {
            generation_config.put("candidateCount", 1);
        }
        if(reading.getTemperature() != null) {
            Float temperature = reading.getTemperature();
            generation_config.put("temperature", temperature);
        }
        gemini_body.put("generation_config", generation_config);

        // A user identifier is sent as the label user_id, and the labels object is omitted when
        // there is no identifier.
        if(reading.getUserIdentifier() != null) {
            JSONObject labels = new JSONObject();
            labels.put("user_id", reading.getUserIdentifier());
            gemini_body.put("labels", labels);
        }

        return gemini_body;
    }

    /**
     * Same Gemini body as the ChatReading overload, except the conversation after the optional
     * context is a single user turn holding the reading's text.
     */
    private JSONObject getGeminiJSONObject(Reading reading) {
        JSONObject gemini_body = new JSONObject();
        JSONArray messages_array = new JSONArray();

        if(reading.getContext() != null) {

            JSONObject context_body = new JSONObject();
            context_body.put("role", "user");
            context_body.put("parts", new JSONObject().put("text", reading.getContext()));

            JSONObject context_res_body = new JSONObject();
            context_res_body.put("role", "model");
            context_res_body.put("parts", new JSONObject().put("text", "ok"));

            messages_array.put(context_body).put(context_res_body);
        }

        JSONObject message_object = new JSONObject();
        message_object.put("role", "user");
        // There is no null check on the text here; a null text makes org.json drop the key and
        // leaves the parts object empty.
        message_object.put("parts", new JSONObject().put("text", reading.getText()));

        messages_array.put(message_object);

        gemini_body.put("contents", messages_array);

        JSONObject generation_config = new JSONObject();
        if(reading.getMax_tokens() != null) {
            Integer max_tokens = reading.getMax_tokens() > GoogleVertexConstants.GEMINI_MAX_TOKENS ? GoogleVertexConstants.GEMINI_MAX_TOKENS : reading.getMax_tokens();
            generation_config.put("maxOutputTokens", max_tokens);
        }
        if(reading.getTop_p() != null) {
            Float top_p = reading.getTop_p();
            generation_config.put("topP", top_p);
        }
        if(reading.getTop_k() != null) {
            Integer top_k = reading.getTop_k().intValue();
            generation_config.put("topK", top_k);
        }
        if(reading.getVariations() != 0) {
            generation_config.put("candidateCount", 1);
        }
        if(reading.getTemperature() != null) {
            Float temperature = reading.getTemperature();
            generation_config.put("temperature", temperature);
        }
        gemini_body.put("generation_config", generation_config);

        if(reading.getUserIdentifier() != null) {
            JSONObject labels = new JSONObject();
            labels.put("user_id", reading.getUserIdentifier());
            gemini_body.put("labels", labels);
        }

        return gemini_body;
    }

    /**
     * Builds the embeddings predict body: one instance per input string, each with an optional
     * task type, plus an autoTruncate parameter.
     */
    private JSONObject getEmbeddingJSONObject(Reading reading) {
        JSONObject parent_body = new JSONObject();
        JSONArray instances_array = new JSONArray();

        String contentKey;
        // The model must be set, since equals is called on it; only the exact name
        // "multimodalembedding" switches the instance key to "text".
        if(reading.getModel().equals("multimodalembedding")) {
            contentKey = "text";
        }
        else {
            contentKey = "content";
        }
        JSONArray inputArr;
        try {
            // Text that parses as a JSON array is a batch; for example, ["a","b"] yields two
            // instances, while plain hello fails to parse and becomes a single instance.
            inputArr = new JSONArray(reading.getText());
        } catch (JSONException e) {
            // Text is not a JSON array, so send it as a single instance
            LOGGER.log(Level.INFO, "Not a valid json array in reading text");
            inputArr = new JSONArray().put(reading.getText());
        }
        // Elements are placed as-is under the content key, so non-string array entries such as
        // numbers are sent unchanged.
        inputArr.forEach(t -> {
            JSONObject content = new JSONObject();
            if(reading.getTask() != null) {
                content.put("task_type", reading.getTask());
            }
            content.put(contentKey, t);
            instances_array.put(content);
        });

        parent_body.put("instances", instances_array);

        JSONObject parametersObj = new JSONObject();
        // A null getToTruncate value makes org.json drop the key, leaving an empty parameters
        // object.
        parametersObj.put("autoTruncate", reading.getToTruncate());
        parent_body.put("parameters", parametersObj);

        return parent_body;
    }

}
