/*
 * Static helpers that build Cohere request payloads from readings and send them through
 * AINetworkClientImpl with a per-call CallConfiguration, then parse the replies with the Cohere
 * response parsers. No URL is built here, and unlike CohereImpl there is no model fallback: a
 * missing model throws IllegalStateException. For streaming text and chat calls, the payload
 * builder also installs CohereTextGenerationImpl::processStreamChunk on the configuration. Because
 * the builder runs as an argument, this happens before postRequest is invoked.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.cohere.CohereEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.cohere.CohereModelImpl;
import com.zoho.platformai.ai.responseparser.cohere.CohereTextGenerationImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CohereUtil {
    private static final Logger LOGGER = Logger.getLogger(CohereUtil.class.getName());

    public static TextGeneration generateTexts(Reading reading, CallConfiguration configuration) throws AIException {
        // The reading's stream flag is forwarded together with the payload.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration,getTextJSONObject(reading,configuration), reading.isStream());
        return CohereTextGenerationImpl.getResponse(responseMap,"cohere");
    }

    public static TextGeneration generateChats(ChatReading reading, CallConfiguration configuration) throws AIException {
        HashMap<String,Object> responseMap=AINetworkClientImpl.postRequest(configuration,getChatJSONObject(reading, configuration), reading.isStream());
        return CohereTextGenerationImpl.getResponse(responseMap, "cohere");
    }

    public static TextGeneration generateSummarize(Reading reading, CallConfiguration configuration) throws AIException{
        // Summaries are always sent with streaming off.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration,getSummaryJSONObject(reading), false);
        return CohereTextGenerationImpl.getResponse(responseMap,"cohere");
    }

    public static EmbedGeneration generateEmbeddings(Reading reading, CallConfiguration configuration) throws AIException{
        // Embedding calls are also sent with streaming off.
        HashMap<String,Object> responseMap= AINetworkClientImpl.postRequest(configuration, getEmbeddingJsonObject(reading),false);
        return CohereEmbedGenerationImpl.getResponse(responseMap,"cohere",reading.getModel());
    }

    public static ResponseList<AIModel> getModels(Object object,CallConfiguration configuration) throws AIException {
        // Only the configuration is sent; the models come back from a GET and are parsed into a
        // list.
        HashMap<String,Object> responseMap = AINetworkClientImpl.getRequest(configuration);
        return CohereModelImpl.getResponseAsList(responseMap, "cohere");
    }

    /**
     * Builds a chat payload with a required model and optional temperature, max_tokens, p and
     * seed, each written only when non-null.
     */
    private static JSONObject getChatJSONObject(ChatReading reading,CallConfiguration configuration) {
        JSONObject jsonObject = new JSONObject();
        if(reading.getModel() == null)
            throw new IllegalStateException("Model cannot be null");

        jsonObject.put("model", reading.getModel());

        CommonUtil.putIfNotNull(jsonObject, "temperature", reading.getTemperature());
        CommonUtil.putIfNotNull(jsonObject, "max_tokens", reading.getMax_tokens());
        CommonUtil.putIfNotNull(jsonObject, "p", reading.getTop_p());
        CommonUtil.putIfNotNull(jsonObject, "seed", reading.getSeed());

        // Streaming is requested only when a stream handler supplier is configured and the reading
        // asks for it, and the chunk parser is registered on the configuration at the same moment.
        if(configuration.getStreamResponseHandlerSupplier() != null && reading.isStream()){
            jsonObject.put("stream", true);
            configuration.setStreamResponseParserFn(CohereTextGenerationImpl::processStreamChunk);
        }

        JSONArray messages = new JSONArray();

        // An optional context becomes the leading system message.
        if(reading.getContext() != null){
            messages.put(new JSONObject().put("role","system").put("content",reading.getContext()));
        }

        String[] roles = reading.getRoles();
        String[] contents = reading.getContent();

        // Roles and contents are paired by index only when both arrays exist with equal length;
        // otherwise no turns are added. Pairs with a null role or content are skipped, e.g. roles
        // [user, assistant] with contents [hi, null] yields only the user turn.
        if(roles != null && contents != null && roles.length == contents.length){
            for(int i = 0; i < contents.length; i++) {
                if(roles[i] == null || contents[i] ==null)continue;
                JSONObject message = new JSONObject()
                        .put("role", roles[i])
                        .put("content", contents[i]);

                messages.put(message);
            }
        }

        jsonObject.put("messages", messages);

        // format is wrapped as response_format {type: format}.
        if(reading.getFormat() != null){
            jsonObject.put("response_format",new JSONObject().put("type", reading.getFormat()));
        }

        return jsonObject;
    }

    /**
     * Builds the generate payload: the text as prompt and a required model, plus max_tokens,
     * temperature, p, num_generations (only when variations is above zero) and k when set. A null
     * reading or null text throws IllegalStateException.
     */
    private static JSONObject getTextJSONObject(Reading reading, CallConfiguration callConfiguration) {
        JSONObject jsonObject = new JSONObject();
        if (reading != null && reading.getText()!= null) {
            jsonObject.put("prompt",reading.getText());

            if(reading.getModel() == null)
                throw new IllegalStateException("Model cannot be empty");

            jsonObject.put("model",reading.getModel());

            if(reading.getMax_tokens()!=null)
                jsonObject.put("max_tokens",reading.getMax_tokens());

            if(reading.getTemperature()!=null)
                jsonObject.put("temperature",reading.getTemperature());

            if(reading.getTop_p()!=null)
                jsonObject.put("p",reading.getTop_p());

            if(reading.getVariations()>0)
                jsonObject.put("num_generations",reading.getVariations());

            if(reading.getTop_k()!=null) {
                Integer topK = reading.getTop_k().intValue();
                jsonObject.put("k",topK);
            }

            // Unlike chat, streaming here depends only on the reading's flag, not on a stream
            // handler supplier.
            if(reading.isStream()) {
                jsonObject.put("stream", true);
                callConfiguration.setStreamResponseParserFn(CohereTextGenerationImpl::processStreamChunk);
            }

        } else {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
        return jsonObject;
    }

    /**
     * Makes the same checks as getTextJSONObject, but the input goes under text, and max_tokens
     * and stream are never set.
     */
    private static JSONObject getSummaryJSONObject(Reading reading) {
        JSONObject jsonObject = new JSONObject();
        if (reading != null && reading.getText()!= null) {
            jsonObject.put("text",reading.getText());

            if(reading.getModel() == null)
                throw new IllegalStateException("Model cannot be empty");

            jsonObject.put("model",reading.getModel());

            if(reading.getTemperature()!=null)
                jsonObject.put("temperature",reading.getTemperature());

            if(reading.getTop_p()!=null)
                jsonObject.put("p",reading.getTop_p());

            if(reading.getVariations()>0)
                jsonObject.put("num_generations",reading.getVariations());

            if(reading.getTop_k()!=null) {
                Integer topK = reading.getTop_k().intValue();
                jsonObject.put("k",topK);
            }


        } else {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
        return jsonObject;
    }

    /**
     * Parses the text as a JSON array of inputs or, if that fails, sends it as one input. Asks for
     * float embeddings, and adds input_type and truncate end only when they are set.
     */
    private static JSONObject getEmbeddingJsonObject(Reading reading) {
        JSONObject embedJson = new JSONObject();
        JSONArray inputArr=null;
        try{
            inputArr=new JSONArray(reading.getText());
        }catch (JSONException e){
            LOGGER.log(Level.INFO,"Not a valid json array in reading text");
            inputArr=new JSONArray().put(reading.getText());
        }
        embedJson.put("texts",inputArr);
        embedJson.put("model",reading.getModel());
        if(reading.getTask()!=null) {
            embedJson.put("input_type",reading.getTask());
        }
        if(reading.getToTruncate()!=null && reading.getToTruncate()) {
            embedJson.put("truncate","end");
        }
        embedJson.put("embedding_types",new JSONArray().put("float"));
        return embedJson;
    }

}
