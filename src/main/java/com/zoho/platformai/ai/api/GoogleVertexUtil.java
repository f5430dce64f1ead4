/*
 * Turns Reading and ChatReading inputs into Vertex AI JSON request bodies and sends them through
 * AINetworkClientImpl.postRequest, then hands the returned map to the Google Vertex response
 * parsers tagged "google_vertex". Each public method pairs one private body builder with one
 * parser: text prediction, the chat prediction shape with context, examples and messages, the
 * Gemini contents shape, and embeddings. The chat and Gemini builders also change the passed
 * CallConfiguration, installing a stream chunk parser when the reading asks to stream. Because the
 * builder runs while the arguments to postRequest are evaluated, that parser is already in place
 * when the request is sent.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.googlevertex.GoogleVertexEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.googlevertex.GoogleVertexTextGenerationImpl;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Utility Functions for Google Vertex AI Api
 */
public class GoogleVertexUtil {

    /**
     * Used by the embedding builder to note that the input text was not a JSON array before it
     * falls back to a single input.
     */
    private static final Logger LOGGER = Logger.getLogger(GoogleVertexUtil.class.getName());

    /**
     * 
     * @param reading The details to be sent to google vertex api
     * @param configuration the details to connect to ai server
     * @return A {@link  TextGeneration} Object as a response.
     * @throws AIException
     */
    public static TextGeneration predictCompletion(Reading reading, CallConfiguration configuration) throws AIException {
        // Streaming follows reading.isStream(), but this text path does not set a stream chunk
        // parser on the configuration the way the chat and Gemini builders do.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration,
                getTextJSONObject(reading), reading.isStream());
        return GoogleVertexTextGenerationImpl.getResponse(responseMap, "google_vertex");
    }

    /**
     * Chat prediction in the context, examples and messages shape; building the body may install
     * the stream chunk parser on configuration before the post is made.
     */
    public static TextGeneration predictChat(ChatReading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration,
                getPromptChatJSONObject(reading, configuration), reading.isStream());
        return GoogleVertexTextGenerationImpl.getResponse(responseMap, "google_vertex");
    }

    /**
     * Streaming is still decided by reading.isStream(); the Gemini body, and with it any stream
     * parser on configuration, is prepared before the post.
     */
    public static TextGeneration streamGenerateContent(ChatReading reading, CallConfiguration configuration)
            throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration,
                getGeminiJSONObject(reading, configuration), reading.isStream());
        return GoogleVertexTextGenerationImpl.getResponse(responseMap, "google_vertex");
    }

    /**
     * Embeddings are always posted with streaming off, and the model name goes to the parser along
     * with the provider tag.
     */
    public static EmbedGeneration generateEmbeddings(Reading reading, CallConfiguration configuration)
            throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration,
                getEmbeddingJSONObject(reading), false);
        return GoogleVertexEmbedGenerationImpl.getResponse(responseMap, "google_vertex", reading.getModel());
    }

    /**
     * Builds a single-turn chat body in which the reading text becomes one user message inside
     * instances[0].messages. candidateCount is always written, falling back to 1 when variations
     * is 0, whereas the other builders leave it out in that case.
     */
    private static JSONObject getChatJSONObject(Reading reading) {
        JSONObject jsonObject = new JSONObject();
        JSONObject parameters = new JSONObject();
        String text = reading.getText();
        JSONObject content = new JSONObject();
        content.put("author", "user");
        content.put("content", text);
        JSONArray messages = new JSONArray().put(content);
        JSONObject messagesObj = new JSONObject().put("messages", messages);
        jsonObject.put("instances", new JSONArray().put(messagesObj));
        if (reading.getTop_p() != null) {
            Float topP = reading.getTop_p();
            parameters.put("topP", topP);
        }
        if (reading.getTop_k() != null) {
            // topK is sent as a plain integer through intValue().
            Integer topK = reading.getTop_k().intValue();
            parameters.put("topK", topK);
        }
        if (reading.getTemperature() != null) {
            Float temperature = reading.getTemperature();
            parameters.put("temperature", temperature);
        }
        if (reading.getVariations() != 0) {
            parameters.put("candidateCount", reading.getVariations());
        } else {
            parameters.put("candidateCount", 1);
        }
        jsonObject.put("parameters", parameters);
        return jsonObject;
    }

    /**
     * Builds {instances:[{content}], parameters:{...}}; each sampling field is copied only when
     * set, and candidateCount only when variations is non-zero, so a reading with nothing set
     * yields an empty parameters object.
     */
    private static JSONObject getTextJSONObject(Reading reading) {

        JSONObject jsonObject = new JSONObject();
        JSONObject parameters = new JSONObject();
        // This unchecked exception is thrown while the arguments of predictCompletion are
        // evaluated, so it reaches the caller as is rather than wrapped in AIException.
        if (reading == null || reading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }

        String text = reading.getText();
        JSONObject content = new JSONObject();
        content.put("content", text);
        jsonObject.put("instances", new JSONArray().put(content));

        if (reading.getMax_tokens() != null) {
            parameters.put("maxOutputTokens", reading.getMax_tokens());
        }
        if (reading.getTop_p() != null) {
            parameters.put("topP", reading.getTop_p());
        }
        if (reading.getTop_k() != null) {
            parameters.put("topK", reading.getTop_k().intValue());
        }
        if (reading.getVariations() != 0) {
            parameters.put("candidateCount", reading.getVariations());
        }
        if (reading.getTemperature() != null) {
            parameters.put("temperature", reading.getTemperature());
        }

        jsonObject.put("parameters", parameters);
        return jsonObject;
    }

    /**
     * Builds the request body for the chat prediction call.
     */
    private static JSONObject getPromptChatJSONObject(ChatReading reading, CallConfiguration configuration) {
        // The body holds exactly one instance carrying optional context, optional examples and the
        // messages, plus a parameters object filled the same way as the text builder's.
        JSONObject vertexBody = new JSONObject();

        JSONObject instance = new JSONObject();
        JSONArray instances = new JSONArray();

        // Add top level system prompt (context)
        if (reading.getContext() != null) {
            instance.put("context", reading.getContext());
        }

        // Add Examples to message
        if (reading.getExampleContent() != null && reading.getExampleRoles() != null) {
            JSONArray examples = new JSONArray();
            String[] example_role = reading.getExampleRoles();
            String[] example_contents = reading.getExampleContent();
            // Examples are read as consecutive input/output pairs: the index is advanced inside
            // the body, so each pass uses two entries, and roles alternate by index parity. For
            // example, roles [user, bot] with contents [q1, a1, q2, a2] give two examples, q1 by
            // user to a1 by bot and q2 to a2. The contents length is therefore expected to be
            // even, and only the first two roles are used.
            for (int i = 0; i < reading.getExampleContent().length; i++) {
                JSONObject example = new JSONObject();
                JSONObject input = new JSONObject();
                JSONObject output = new JSONObject();

                input.put("author", example_role[i % 2]);
                input.put("content", example_contents[i]);
                i += 1;
                output.put("author", example_role[i % 2]);
                output.put("content", example_contents[i]);
                example.put("input", input);
                example.put("output", output);
                examples.put(example);
            }
            instance.put("examples", examples);
        }

        // Adds base messages
        JSONArray messages = new JSONArray();
        String[] roles = reading.getRoles();
        String[] content = reading.getContent();
        // With no content array, the plain text becomes one user message, and if the text is also
        // null the messages array is sent empty. Otherwise roles[i] is paired with content[i], so
        // roles must be at least as long as content.
        if (content == null || content.length == 0) {
            if (reading.getText() != null) {
                JSONObject message = new JSONObject();
                message.put("author", "user");
                message.put("content", reading.getText());
                messages.put(message);
            }
        } else {
            for (int i = 0; i < reading.getContent().length; i++) {
                JSONObject message = new JSONObject();
                message.put("author", roles[i]);
                message.put("content", content[i]);
                messages.put(message);
            }
        }

        instance.put("messages", messages);
        instances.put(instance);
        vertexBody.put("instances", instances);

        // Appends parameters
        JSONObject parameters = new JSONObject();
        if (reading.getMax_tokens() != null) {
            parameters.put("maxOutputTokens", reading.getMax_tokens());
        }
        if (reading.getTop_p() != null) {
            parameters.put("topP", reading.getTop_p());
        }
        if (reading.getTop_k() != null) {
            parameters.put("topK", reading.getTop_k().intValue());
        }
        if (reading.getVariations() != 0) {
            parameters.put("candidateCount", reading.getVariations());
        }
        if (reading.getTemperature() != null) {
            parameters.put("temperature", reading.getTemperature());
        }
        // Additional parameter
        if (reading.isStream()) {
            // Streaming only swaps the chunk parser on the shared configuration; no stream flag is
            // written into the body.
            configuration.setStreamResponseParserFn(GoogleVertexTextGenerationImpl::processStreamChunk);
        }
        vertexBody.put("parameters", parameters);
        return vertexBody;
    }

    /**
     * Builds the Gemini body: contents, generation_config, and optionally a system instruction, a
     * thinkingConfig and labels.
     */
    private static JSONObject getGeminiJSONObject(ChatReading reading, CallConfiguration configuration) {
        JSONObject geminiBody = new JSONObject();
        JSONArray messages = new JSONArray();

        String[] roles = reading.getRoles();
        String[] content = reading.getContent();

        // system instruction addtion
        if (reading.getContext() != null) {
            // For the three listed model names the context goes into system_instruction. Every
            // other model gets it as a user turn followed by a fixed model reply of "ok", which
            // keeps user and model turns alternating before the prompt. getModel() must be
            // non-null whenever a context is set.
            if (!reading.getModel().equals("gemini-pro") && !reading.getModel().equals("gemini-1.0-pro-002")
                    && !reading.getModel().equals("gemini-1.5-pro-preview-0409")) {
                JSONObject contextMessage = new JSONObject();
                contextMessage.put("role", "user");
                contextMessage.put("parts", new JSONObject().put("text", reading.getContext()));
                JSONObject userMessage = new JSONObject();
                userMessage.put("role", "model");
                userMessage.put("parts", new JSONObject().put("text", "ok"));
                messages.put(contextMessage).put(userMessage);
            } else {
                JSONObject part = new JSONObject();
                part.put("text", reading.getContext());
                JSONArray parts = new JSONArray();
                parts.put(part);
                JSONObject systemInstructions = new JSONObject();
                systemInstructions.put("parts", parts);
                geminiBody.put("system_instruction", systemInstructions);
            }
        }

        // Prompt addition
        if (reading.getText() != null) {
            JSONObject message = new JSONObject();
            message.put("role", "user");
            message.put("parts", new JSONObject().put("text", reading.getText()));
            messages.put(message);
        } else {
            for (int i = 0; i < reading.getContent().length; i++) {
                JSONObject message = new JSONObject();
                message.put("role", roles[i]);
                message.put("parts", new JSONObject().put("text", content[i]));
                messages.put(message);
            }
        }

        geminiBody.put("contents", messages);

        // Gen_Config
        JSONObject parameters = new JSONObject();
        if (reading.getMax_tokens() != null) {
            parameters.put("maxOutputTokens", reading.getMax_tokens());
        }
        if (reading.getTop_p() != null) {
            parameters.put("topP", reading.getTop_p());
        }
        if (reading.getTop_k() != null) {
            parameters.put("topK", reading.getTop_k().intValue());
        }
        if (reading.getVariations() != 0) {
            parameters.put("candidateCount", reading.getVariations());
        }
        if (reading.getTemperature() != null) {
            parameters.put("temperature", reading.getTemperature());
        }
        // generation_config is attached before thinkingConfig is added; this works because the
        // same parameters object is changed afterwards.
        geminiBody.put("generation_config", parameters);

        // Reasoning: map reasoning effort to Vertex thinkingConfig
        String effort = reading.getReasoningEffort();
        // Effort is trimmed and lower-cased, so " Medium " becomes medium and yields a budget of
        // 8192. An unrecognised value leaves budget null, and then no thinkingConfig is added.
        if (effort != null && !effort.trim().isEmpty()) {
            Integer budget = null;
            String norm = effort.trim().toLowerCase();
            String model = reading.getModel() != null ? reading.getModel().toLowerCase() : "";
            boolean suppressThoughts = false;

            switch (norm) {
                // none sets budget 0 only for a model name containing flash but not lite; for
                // example x-flash gets 0 while x-flash-lite gets no thinkingConfig at all.
                case "none":
                    if (model.contains("flash") && !model.contains("lite")) {
                        budget = 0;
                        suppressThoughts = true;
                    }
                    break;
                case "minimal":
                    budget = 128;
                    break;
                case "low":
                    budget = 1024;
                    break;
                case "medium":
                    budget = 8192;
                    break;
                case "high":
                    budget = 24576;
                    break;
                case "xhigh":
                // xhigh and max share the value -1, which is passed through unchanged.
                case "max":
                    budget = -1;
                    break;
                default:
                    break;
            }

            if (budget != null) {
                JSONObject thinkingConfig = new JSONObject();
                thinkingConfig.put("thinkingBudget", budget);
                // includeThoughts is added for every mapped effort except the none case, where the
                // flag is left out entirely.
                if (!suppressThoughts) {
                    thinkingConfig.put("includeThoughts", true);
                }
                parameters.put("thinkingConfig", thinkingConfig);
            }
        }

        // User Identifier → labels.user_id
        if (reading.getUserIdentifier() != null) {
            JSONObject labels = new JSONObject();
            labels.put("user_id", reading.getUserIdentifier());
            geminiBody.put("labels", labels);
        }

        // Additional parameter
        if (reading.isStream()) {
            configuration.setStreamResponseParserFn(GoogleVertexTextGenerationImpl::processStreamChunk);
        }
        return geminiBody;
    }

    /**
     * Makes one instance per input: if the text parses as a JSON array, each element becomes its
     * own instance; otherwise the whole text is one instance. For example, ["a","b"] gives two
     * instances, while hello gives one. task_type is repeated on every instance when set.
     */
    private static JSONObject getEmbeddingJSONObject(Reading reading) {
        JSONObject embedBody = new JSONObject();
        JSONArray instances = new JSONArray();
        // The model multimodalembedding takes its input under the key text, every other model
        // under content; getModel() must be non-null here.
        final String contentKey = reading.getModel().equals("multimodalembedding") ? "text" : "content";

        JSONArray inputArr;
        try {
            inputArr = new JSONArray(reading.getText());
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Not a valid json array in reading text");
            inputArr = new JSONArray().put(reading.getText());
        }
        inputArr.forEach(t -> {
            JSONObject instance = new JSONObject();
            if (reading.getTask() != null) {
                instance.put("task_type", reading.getTask());
            }
            instance.put(contentKey, t);
            instances.put(instance);
        });

        embedBody.put("instances", instances);

        JSONObject parameters = new JSONObject();
        // autoTruncate is copied from the reading on every call rather than only when set.
        parameters.put("autoTruncate", reading.getToTruncate());
        embedBody.put("parameters", parameters);

        return embedBody;
    }
}
