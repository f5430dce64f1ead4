/*
 * Builds JSON request bodies for a range of AI tasks, sends them through AINetworkClientImpl and
 * passes the raw response map to a matching response parser. Each public method pairs one private
 * builder with one parser. The builder reshapes a Reading into the JSON that task expects, and it
 * may also change the CallConfiguration by adding a request-identifier header or a stream chunk
 * parser. These changes reach the request because Java evaluates the builder argument before the
 * network call starts. Some public methods go through postRequest, which wraps the call in a
 * per-vendor in-flight counter and timing logs; the others call the network client directly and
 * skip both.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Function;
import com.zoho.platformai.ai.model.ReRankGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.responseparser.zia.ZiaEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.zia.ZiaReRankGenerationImpl;
import com.zoho.platformai.ai.responseparser.zia.ZiaTextGenerationImp;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and a logger and no instance state, so each call works only from its
 * arguments and the configuration passed in.
 */
public class ZiaUtil {

    private static final Logger LOGGER = Logger.getLogger(ZiaUtil.class.getName());

    /**
     * Sends one request and returns the client's response map unchanged. Around the call it keeps
     * a counter under the key vendorId plus "_lc" and logs start, end and elapsed time. The
     * counter is incremented before the call and decremented in the finally block, whether the
     * call returns or throws, so it tracks requests in flight for that vendor. Exceptions from the
     * client reach the caller after the finally block runs.
     */
    public static HashMap<String, Object> postRequest(CallConfiguration configuration, JSONObject requestBody, boolean stream) throws AIException {
        try {
            // The increment only happens when the configuration has a query supplier. Without one,
            // no counter is touched and the finally block logs a failed decrement.
            if(configuration.getRedisQuerySupplier() != null) {
                Long leastConnection = configuration.getRedisQuerySupplier().increment(configuration.getVendorId() + "_lc");
                String loggerKey = configuration.getVendorId() + "_lc";
                LOGGER.log(Level.INFO, "Increment Operation Success :: key :: {0} :: value :: {1}", new String[]{loggerKey, String.valueOf(leastConnection)});
            }

            // Elapsed time is wall-clock milliseconds. For example, a start of 1000 and an end of
            // 1450 logs 450 ms.
            long startTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "AI Request started at :: {0}", new String[] {String.valueOf(startTime)});
            HashMap<String, Object> response = AINetworkClientImpl.postRequest(configuration, requestBody, stream);
            long endTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "AI Request completed at :: {0}", new String[] {String.valueOf(endTime)});
            LOGGER.log(Level.INFO, "AI Request took :: {0} ms", new String[] {String.valueOf(endTime - startTime)});

            return response;
        } finally {
            String loggerKey = configuration.getVendorId() + "_lc";
            // Decrements only when the stored value exists and parses to a number above zero, so
            // this block never pushes the counter below zero. A stored "3" becomes 2, while a
            // stored "0" or a missing key only logs a failure.
            if(configuration.getRedisQuerySupplier() != null && configuration.getRedisQuerySupplier().getString(configuration.getVendorId() + "_lc") != null && Integer.parseInt(configuration.getRedisQuerySupplier().getString(configuration.getVendorId() + "_lc")) > 0) {
                Long leastConnection = configuration.getRedisQuerySupplier().decrement(configuration.getVendorId() + "_lc");
                LOGGER.log(Level.INFO, "Decrement Operation Success :: key :: {0} :: value :: {1}", new String[]{loggerKey, String.valueOf(leastConnection)});
            } else {
                LOGGER.log(Level.INFO, "Decrement Operation Failed :: key :: {0}", new String[]{loggerKey});
            }
        }
    }

    /**
     * Free-form text generation. The body is built before postRequest runs, so a streaming reading
     * already has its stream flag and chunk parser set on the configuration when the request is
     * sent. isStream() is also forwarded as the stream argument.
     */
    public static TextGeneration generate(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = postRequest(configuration,getTextJSONObject(reading, configuration), reading.isStream());
        return ZiaTextGenerationImp.getResponse(response, reading);
    }

    /**
     * Multi-turn chat. Unlike generate, it calls the network client directly, so neither the
     * in-flight counter nor the timing logs apply, and the stream argument is always false.
     */
    public static TextGeneration generateChat(ChatReading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = AINetworkClientImpl.postRequest(configuration, getChatJSONObject(reading, configuration), false);
        return ZiaTextGenerationImp.getResponse(response, reading);
    }

    /**
     * Summaries and meeting insights share this path. The task handled in getSummaryJSONObject
     * decides which request shape goes out, and the response goes to the common text parser.
     */
    public static TextGeneration generateSummarize(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = postRequest(configuration, getSummaryJSONObject(reading, configuration), false);
        return ZiaTextGenerationImp.getResponse(response, reading);
    }

    /**
     * Answers a question from a supplied passage. Both text and context must be non-null, or the
     * builder throws before any request is made.
     */
    public static TextGeneration generateAnswer(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = postRequest(configuration, getQAJSONObject(reading, configuration), false);
        return ZiaTextGenerationImp.getResponse(response, reading);
    }

    /**
     * Conversational insights over the reading's text, filtered by optional sentiment and tone
     * constraints.
     */
    public static TextGeneration generateInsights(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = postRequest(configuration, getInsightsJSONObject(reading, configuration), false);
        return ZiaTextGenerationImp.getResponse(response, reading);
    }

    /**
     * Email actions and the writing assistant build their bodies with the same method,
     * getZiaJSONObj. Only the reading's task picks the request type, so a task outside that
     * method's accepted list throws IllegalStateException before anything is sent.
     */
    public static TextGeneration generateEmailActions(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = postRequest(configuration, getZiaJSONObj(reading, configuration), false);
        return ZiaTextGenerationImp.getResponse(response, reading);
    }

    /**
     * Uses the same builder and parser as generateEmailActions; only the task set on the reading
     * tells the two calls apart.
     */
    public static TextGeneration callWritingAssistant(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = postRequest(configuration, getZiaJSONObj(reading, configuration), false);
        return ZiaTextGenerationImp.getResponse(response, reading);
    }

    /**
     * Natural-language action query. The reading's task must be non-null because the builder
     * compares it to choose which constraint list to send.
     */
    public static TextGeneration generateNAL(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = postRequest(configuration, getNLAJSONObject(reading, configuration), false);
        return ZiaTextGenerationImp.getResponse(response, reading);
    }

    /**
     * Embeddings use their own parser, which reads vectors instead of generated text.
     */
    public static EmbedGeneration generateEmbeddings(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = postRequest(configuration, getEmbeddingsJSONObject(reading, configuration), false);
        return ZiaEmbedGenerationImpl.getResponse(response, reading);
    }

    /**
     * Translation uses getTranslationResponse rather than getResponse, since the request wraps the
     * text as a sentence list.
     */
    public static TextGeneration translate(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = postRequest(configuration, getTranslateObject(reading, configuration), false);
        return ZiaTextGenerationImp.getTranslationResponse(response, reading);
    }

    /**
     * Reranking calls the network client directly, so no counter or timing logs apply.
     */
    public static ReRankGeneration rerank(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = AINetworkClientImpl.postRequest(configuration, getReRankObject(reading, configuration), false);
        return ZiaReRankGenerationImpl.getResponse(response, reading);
    }

    /**
     * Text-to-SQL request sent directly to the client. Its builder does not add the
     * request-identifier header.
     */
    public static TextGeneration generateSql(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = AINetworkClientImpl.postRequest(configuration, getTextToSqlObject(reading, configuration), false);
        return ZiaTextGenerationImp.getResponse(response, reading);
    }

    /**
     * Function calling, info retrieval and semantic query all call the network client directly
     * with streaming off, bypassing postRequest's counter and timing logs.
     */
    public static TextGeneration functionCalling(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = AINetworkClientImpl.postRequest(configuration, getFunctionCalling(reading, configuration), false);
        return ZiaTextGenerationImp.getResponse(response, reading);
    }

    public static TextGeneration infoRetriever(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = AINetworkClientImpl.postRequest(configuration, getInfoRetriever(reading, configuration), false);
        return ZiaTextGenerationImp.getResponse(response, reading);
    }

    public static TextGeneration semanticQuery(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> response = AINetworkClientImpl.postRequest(configuration, getSemanticQueryJson(reading, configuration), false);
        return ZiaTextGenerationImp.getResponse(response, reading);
    }

    /**
     * Sends the text as the instruction and the reading's parameters as constraints. Each sampling
     * parameter is added only when set, so an unset one is left out rather than sent as null, and
     * the sampling object may go out empty.
     */
    private static JSONObject getInfoRetriever(Reading reading, CallConfiguration conf) {
        JSONObject req = new JSONObject();
        req.put("type", "info_retreiver");
        req.put("instruction", reading.getText());
        req.put("constraints", reading.getParameters());
        // The request-identifier header is set on the configuration rather than in the body, which
        // is why each builder takes the configuration as a parameter.
        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }

        JSONObject samplingParams = new JSONObject();
        if(reading.getTop_k() != null) {
            samplingParams.put("top_k", reading.getTop_k());
        }
        if(reading.getTop_p() != null) {
            samplingParams.put("top_p", reading.getTop_p());
        }
        if(reading.getTemperature() != null) {
            samplingParams.put("temperature", reading.getTemperature());
        }
        if(reading.getMax_tokens() != null) {
            samplingParams.put("max_tokens", reading.getMax_tokens());
        }
        req.put("sampling_params", samplingParams);

        return req;
    }

    /**
     * Turns the reading's tool list into a schema array and keeps only tools whose type is
     * "function"; others are skipped without error. The tool list and each tool's type must be
     * non-null, since the loop and the equals call dereference them.
     */
    private static JSONObject  getFunctionCalling(Reading reading, CallConfiguration conf) {
        JSONObject req = new JSONObject();
        req.put("action_query", reading.getText());
        req.put("type", "function_call");
        JSONObject constraints = new JSONObject();
        JSONArray schemaArr = new JSONArray();
        List<Tool> tools = reading.getTools();
        for(Tool t : tools) {
            if(t.getType().equals("function")) {
                Function function = t.getFunction();
                String name = function.getName();
                String description = function.getDescription();
                JSONObject schema = new JSONObject();
                schema.put("name", name);
                // A null or empty description is left out, so each schema entry always has a name
                // but not always a description.
                if(description != null && !description.isEmpty()) {
                    schema.put("description", description);
                }
                // Only the "properties" object of the function's parameter schema is sent. For
                // example, {"type":"object","properties":{"city":{}}} becomes {"city":{}}.
                // org.json's getJSONObject throws JSONException if parameters exist without that
                // key. A function with no parameters gets an empty object, so every entry carries
                // the key.
                if(function.getParameters() != null){
                    JSONObject parameters = function.getParameters().getJSONObject("properties");
                    schema.put("parameters", parameters);
                } else {
                    schema.put("parameters", new JSONObject());
                }
                schemaArr.put(schema);
            }
        }
        constraints.put("schema", schemaArr);
        req.put("constraints", constraints);

        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }
        return req;
    }

    /**
     * Sends the text as the query and the reading's DDL schema as db_schema so the statement can
     * be generated against it.
     */
    private static JSONObject getTextToSqlObject(Reading reading, CallConfiguration configuration) {
        JSONObject req = new JSONObject();
        req.put("query", reading.getText());
        req.put("type", "sql");
        req.put("db_schema", reading.getDDLSchema());
        return req;
    }

    /**
     * Each document is a string map, but only the value under its "type" key is sent, and maps
     * without that key are dropped. Three maps where one lacks the key give a documents array of
     * two. The model name goes in model_config and the text is the query to rank against.
     */
    private static JSONObject getReRankObject(Reading reading, CallConfiguration configuration) {
        JSONObject req = new JSONObject();

        List<HashMap<String, String>> docs = reading.getDocuments();
        JSONArray docsArr = new JSONArray();
        for(int i = 0; i < docs.size(); i++) {
            HashMap<String, String> doc = docs.get(i);
            if(doc.containsKey("type")) {
                docsArr.put(doc.get("type"));
            }
        }
        req.put("documents", docsArr);

        JSONObject modelConfig = new JSONObject();
        modelConfig.put("model_name", reading.getModel());
        req.put("model_config", modelConfig);

        req.put("query", reading.getText());

        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            configuration.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }

        return req;
    }

    /**
     * Wraps the single input text as a one-sentence array under text.sentences and always sets
     * skip_preprocess to true.
     */
    private static JSONObject getTranslateObject(Reading reading, CallConfiguration conf) {
        JSONObject req = new JSONObject();

        JSONObject text = new JSONObject();
        JSONArray sentences = new JSONArray();
        sentences.put(reading.getText());
        text.put("sentences", sentences);
        req.put("text", text);
        req.put("target_language", reading.getTargetLanguage());
        // source_language starts as "auto" and is replaced only when the reading names one,
        // because a second put on the same key overwrites the first.
        req.put("source_language", "auto");
        if(reading.getSourceLanguage() != null) {
            req.put("source_language", reading.getSourceLanguage());
        }

        req.put("skip_preprocess", true);

        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }

        return req;
    }

    /**
     * Accepts in the text either a JSON array of strings or a plain string. The text ["a","b"]
     * parses to two entries. The text hello fails to parse, is caught, and becomes a one-element
     * array.
     */
    private static JSONObject getEmbeddingsJSONObject(Reading reading, CallConfiguration conf) {
        JSONObject req = new JSONObject();
        JSONArray inputArr = null;
        // Checked before parsing so a missing text fails with a clear message instead of inside
        // the JSONArray constructor.
        if(reading.getText() == null) {
            throw new IllegalStateException("Text cannot be null");
        }
        try {
            inputArr = new JSONArray(reading.getText());
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Not a valid json array in reading text");
            inputArr = new JSONArray().put(reading.getText());
        }

        String entityLabel = "query";
        String entitiesLabel = "queries";
        // The "retrieval_document" task switches the labels to document and documents and is never
        // sent as task_type. Any other non-null task keeps the query labels and goes out as
        // task_type. A null task sends neither.
        if(reading.getTask() != null && reading.getTask().equals("retrieval_document")) {
            entityLabel = "document";
            entitiesLabel = "documents";
        }
        JSONArray queries = new JSONArray();
        // Each entry gets its array index as a string id. The ["a","b"] example sends
        // {"id":"0","query":"a"} and {"id":"1","query":"b"} under queries.
        for(int i = 0; i < inputArr.length(); i++) {
            JSONObject qObj = new JSONObject();
            qObj.put("id", String.valueOf(i));
            qObj.put(entityLabel, inputArr.getString(i));
            queries.put(qObj);
        }
        req.put(entitiesLabel, queries);

        // Dimension, task type and normalization are optional and added only when set; the model
        // name is always written.
        JSONObject modelConfig = new JSONObject();
        modelConfig.put("model_name", reading.getModel());
        if(reading.getDimensions() != null) {
            modelConfig.put("dimension", reading.getDimensions());
        }
        if(reading.getTask() != null && !reading.getTask().equals("retrieval_document")) {
            modelConfig.put("task_type", reading.getTask());
        }
        if(reading.getNormalizeEmbeddings() != null) {
            modelConfig.put("normalize_embeddings", reading.getNormalizeEmbeddings());
        }
        req.put("model_config", modelConfig);

        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }

        return req;
    }

    /**
     * Maps the task onto one of two request types. topics, highlights, follow_up and heading_start
     * each become meeting_insights with the task name as the constraint. Any other task, including
     * none, becomes general_summary.
     */
    private static JSONObject getSummaryJSONObject(Reading reading, CallConfiguration conf) {
        if (reading == null || reading.getText() == null)
            throw new IllegalStateException("Prompt/Text cannot be empty");

        String task = reading.getTask();
        // A null task defaults to general_summary, so the else branch below handles it.
        if(task == null) task = "general_summary";

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("content", reading.getText());

        if(task.equals("topics")) {
            jsonObject.put("type", "meeting_insights");
            jsonObject.put("constraints", "topics");
        } else if(task.equals("highlights")) {
            jsonObject.put("type", "meeting_insights");
            jsonObject.put("constraints", "highlights");
        } else if(task.equals("follow_up")) {
            jsonObject.put("type", "meeting_insights");
            jsonObject.put("constraints", "follow_up");
        } else if(task.equals("heading_start")) {
            jsonObject.put("type", "meeting_insights");
            jsonObject.put("constraints", "heading_start");
        } else {
            // Only the general-summary path sends the format as constraints, word count and tone
            // as attributes, and the context as the prompt. Meeting-insight requests ignore all of
            // these.
            jsonObject.put("type", "general_summary");
            if(reading.getFormat() != null) {
                jsonObject.put("constraints", reading.getFormat());
            }

            JSONObject attributes = new JSONObject();
            if(reading.getNumberOfWords() != null) {
                attributes.put("num_of_words", reading.getNumberOfWords());
            }
            if(reading.getTone() != null) {
                attributes.put("tone", reading.getTone());
            }

            // attributes is attached only when word count or tone was set, so an empty attributes
            // object is never sent.
            if(!attributes.isEmpty()) {
                jsonObject.put("attributes", attributes);
            }

            if(reading.getContext() != null) {
                jsonObject.put("prompt", reading.getContext());
            }
        }

        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }

        return jsonObject;
    }

    /**
     * The reading's task becomes the request type. It must be non-null, because the equals checks
     * below dereference it.
     */
    private static JSONObject getTextJSONObject(Reading reading, CallConfiguration conf) {
        if (reading == null || reading.getText() == null)
            throw new IllegalStateException("Prompt/Text cannot be empty");
        JSONObject jsonObject = new JSONObject();

        String type = reading.getTask();
        jsonObject.put("type", type);

        // These types put the text under their own keys and return at once, so they carry no
        // prompts, sampling parameters, stream flag or request-identifier header. For
        // generate_product_description, the context holds the keywords.
        if(type.equals("reply_to_review") || type.equals("qa_maker")) {
            jsonObject.put("content", reading.getText());
            return jsonObject;
        } else if(type.equals("generate_product_description")) {
            jsonObject.put("product_name", reading.getText());
            jsonObject.put("keywords", reading.getContext());
            return jsonObject;
        }

        // All other types send the text as the user prompt, and the context, when present, as the
        // system prompt.
        jsonObject.put("user_prompt", reading.getText());
        if(reading.getContext() != null) {
            jsonObject.put("system_prompt", reading.getContext());
        }

        // The assistant prompt and penalty parameters are sent only when the task is generate and
        // the lowercased model name contains meerkat_1_3b. Model "Meerkat_1_3B" with task generate
        // qualifies; the same model with any other task does not.
        boolean isMeerkat1_3b = type.equals("generate") && reading.getModel() != null && reading.getModel().toLowerCase().contains("meerkat_1_3b");
        if(isMeerkat1_3b && reading.getAssistantPrompt() != null) {
            jsonObject.put("assistant_prompt", reading.getAssistantPrompt());
        }

        // Sampling parameters go in only when set, so the object may be empty. The three penalties
        // below join it only in the qualifying-model case.
        JSONObject samplingParams = new JSONObject();
        if(reading.getTop_k() != null) {
            samplingParams.put("top_k", reading.getTop_k());
        }
        if(reading.getTop_p() != null) {
            samplingParams.put("top_p", reading.getTop_p());
        }
        if(reading.getTemperature() != null) {
            samplingParams.put("temperature", reading.getTemperature());
        }
        if(reading.getMax_tokens() != null) {
            samplingParams.put("max_tokens", reading.getMax_tokens());
        }

        if(isMeerkat1_3b) {
            if(reading.getPresencePenalty() != null) {
                samplingParams.put("presence_penalty", reading.getPresencePenalty());
            }
            if(reading.getFrequencyPenalty() != null) {
                samplingParams.put("frequency_penalty", reading.getFrequencyPenalty());
            }
            if(reading.getRepetitionPenalty() != null) {
                samplingParams.put("repetition_penalty", reading.getRepetitionPenalty());
            }
        }

        jsonObject.put("sampling_params", samplingParams);

        // Streaming sets the flag in the body and registers processStreamChunk on the
        // configuration as its chunk parser. Both happen here, before postRequest sends the
        // request.
        if(reading.isStream()) {
            jsonObject.put("stream", true);
            conf.setStreamResponseParserFn(ZiaTextGenerationImp::processStreamChunk);
        }

        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }

        return jsonObject;
    }

    /**
     * Sends the text as the question and the context as the passage to answer from, both checked
     * for null first.
     */
    private static JSONObject getQAJSONObject(Reading reading, CallConfiguration conf) {
        if (reading == null || reading.getText() == null)
            throw new IllegalStateException("Prompt/Text cannot be empty");
        if(reading.getContext() == null)
            throw new IllegalStateException("Question cannot be empty");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "kb_bot");
        jsonObject.put("question", reading.getText());
        jsonObject.put("context", reading.getContext());

        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }

        return jsonObject;
    }

    private static JSONObject getInsightsJSONObject(Reading reading, CallConfiguration conf) {
        if (reading == null || reading.getText() == null)
            throw new IllegalStateException("Prompt/Text cannot be empty");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("content", reading.getText());

        // The single task goes into a one-element tasks array.
        JSONArray tasks = new JSONArray();
        tasks.put(reading.getTask());
        jsonObject.put("tasks", tasks);

        JSONObject constraints = new JSONObject();
        if(reading.getSentiments() != null) constraints.put("sentiment", reading.getSentiments());
        if(reading.getTones() != null) {
            JSONObject tones = new JSONObject();
            tones.put("values", reading.getTones());
            constraints.put("tone", tones);
        }
        // constraints is attached only when a sentiment or tone filter was set, so an empty object
        // is never sent.
        if(constraints.has("tone") || constraints.has("sentiment")) jsonObject.put("constraints", constraints);

        jsonObject.put("type", "conversational_insights");
        // The context is sent as the prompt. With org.json, putting a null value removes the key,
        // so a null context just leaves the prompt out.
        jsonObject.put("prompt", reading.getContext());

        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }

        return jsonObject;
    }

    /**
     * The task is sent as it is and also picks the constraint. app sends the apps, action sends
     * the actions, attributes sends the attributes, and any other task sends an empty constraints
     * object. The task must be non-null because equals is called on it.
     */
    private static JSONObject getNLAJSONObject(Reading reading, CallConfiguration conf) {
        if (reading == null || reading.getText() == null)
            throw new IllegalStateException("Prompt/Text cannot be empty");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "flow_nla");
        jsonObject.put("action_query", reading.getText());

        JSONObject constrains = new JSONObject();

        jsonObject.put("task", reading.getTask());
        if(reading.getTask().equals("app")) {
            constrains.put("app", reading.getApps());
        } else if(reading.getTask().equals("action")) {
            constrains.put("action", reading.getActions());
        } else if(reading.getTask().equals("attributes")) {
            constrains.put("attributes", reading.getAttributes());
        }
        jsonObject.put("constraints", constrains);

        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }

        return jsonObject;
    }

    /**
     * Builds the body for email and writing-assistant calls from the reading's task, which must be
     * non-null. Each accepted type puts the text under its own key. Any type not listed throws
     * IllegalStateException before a request is made.
     */
    private static JSONObject getZiaJSONObj(Reading reading, CallConfiguration conf) {
        String type = reading.getTask();
        JSONObject obj = new JSONObject();
        obj.put("type", type);

        // email_generation sends the text as topic, rule_guide sends content and rule, and
        // label_generation sends content and labels. These three return early, without the
        // request-identifier header.
        if(type.equals("email_generation")) {
            obj.put("topic", reading.getText());
            return obj;
        } else if(type.equals("rule_guide")) {
            obj.put("content", reading.getText());
            obj.put("rule", reading.getRule());
            // Only the first tone is sent, so a non-null but empty tones list makes get(0) throw
            // IndexOutOfBoundsException.
            if(reading.getTones() != null) obj.put("tone", reading.getTones().get(0));
            return obj;
        } else if(type.equals("label_generation")) {
            obj.put("content", reading.getText());
            obj.put("labels", reading.getLabels());
            return obj;
        } else if(type.equals("reply_generation") || type.equals("singleword") || type.equals("keywords") || type.equals("headline") || type.equals("makeshorter") || type.equals("punctuate") || type.equals("rephrase") || type.equals("generate_essay") || type.equals("generate_title") || type.equals("generate_story") || type.equals("generate_tweet") || type.equals("generate_content")) {
            obj.put("content", reading.getText());
            if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
                conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
            }
        } else {
            throw new IllegalStateException("Type not supported");
        }

        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }

        return obj;
    }

    /**
     * Pairs roles and content by index into messages. Roles [user, assistant] with content [hi,
     * hello] give two messages in that order. The content array drives the loop, so roles needs at
     * least as many entries or indexing throws ArrayIndexOutOfBoundsException, and extra roles are
     * ignored.
     */
    private static JSONObject getChatJSONObject(ChatReading reading, CallConfiguration conf) {
        JSONObject jsonObject = new JSONObject();

        // An empty context is treated like a missing one, so system_prompt is only sent when there
        // is text.
        if(reading.getContext() != null && !reading.getContext().isEmpty()) {
            jsonObject.put("system_prompt", reading.getContext());
        }

        JSONArray text = new JSONArray();
        String[] roles = reading.getRoles();
        String[] content = reading.getContent();

        for (int i = 0; i < content.length; i++) {
            JSONObject userRole = new JSONObject();
            userRole.put("role", roles[i]);
            userRole.put("content", content[i]);
            text.put(userRole);
        }
        jsonObject.put("messages", text);

        // The same four optional sampling parameters as generate, but chat adds no penalties and
        // no stream flag.
        JSONObject samplingParams = new JSONObject();
        if(reading.getTop_k() != null) {
            samplingParams.put("top_k", reading.getTop_k());
        }
        if(reading.getTop_p() != null) {
            samplingParams.put("top_p", reading.getTop_p());
        }
        if(reading.getTemperature() != null) {
            samplingParams.put("temperature", reading.getTemperature());
        }
        if(reading.getMax_tokens() != null) {
            samplingParams.put("max_tokens", reading.getMax_tokens());
        }
        jsonObject.put("sampling_params", samplingParams);

        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }

        return jsonObject;
    }

    /**
     * Sends the reading's task as the type, its context as the earlier conversation and its text
     * as the next query. Only the text is checked for null.
     */
    private static JSONObject getSemanticQueryJson(Reading reading, CallConfiguration conf) {
        if (reading == null || reading.getText() == null)
            throw new IllegalStateException("Prompt/Text cannot be empty");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", reading.getTask());
        jsonObject.put("conversation", reading.getContext());
        jsonObject.put("next_query", reading.getText());

        if(reading.getRequestIdentifier() != null && !reading.getRequestIdentifier().isEmpty()) {
            conf.setHeaders("X-ZOHO-App", reading.getRequestIdentifier());
        }

        return jsonObject;
    }
}
