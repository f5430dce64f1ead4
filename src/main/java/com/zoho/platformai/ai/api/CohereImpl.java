/*
 * Sends Cohere requests for text generation, chat, summarization, tokenization and embeddings over
 * HTTP and turns the replies into the library's result types. Each public call builds a JSON
 * payload with a private builder and appends a path such as /generate or /embed to the configured
 * base URL. It sends the payload through postRequest and hands the returned map to a Cohere
 * response parser. Model choice falls back from the reading to the configuration and, for chat, to
 * a built-in default. The access token and timeouts come from the state set up in CohereBase.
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
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TokenGeneration;
import com.zoho.platformai.ai.responseparser.cohere.CohereEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.cohere.CohereTextGenerationImpl;
import com.zoho.platformai.ai.responseparser.cohere.CohereTokenImpl;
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

public class CohereImpl extends CohereBase {
    private static final Logger LOGGER = Logger.getLogger(CohereImpl.class.getName());

    public CohereImpl(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        super(configuration, authorization, streamResponseHandlerSupplier);
    }

    @Override
    public ResponseList<AIModel> getModels() throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateTexts(Reading reading) throws AIException {
        // Built with the COMPLETION ordinal, so the payload carries prompt and max_tokens; the
        // reply is parsed with the provider tag cohere.
        HashMap<String,Object> responseMap = postRequest(this.configuration.getBaseURL()+"/generate",getTextJSONObject(reading,Endpoint.COMPLETION.ordinal()));
        return CohereTextGenerationImpl.getResponse(responseMap,"cohere");
    }

    @Override
    public ImageGeneration generateImages(Reading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateChats(Reading reading) throws AIException {
        // Chat goes to the v2 chat path with a messages array instead of a prompt field.
        HashMap<String,Object> responseMap = postRequest(this.configuration.getBaseURL()+"/v2/chat", getChatJSONObject(reading));
        return CohereTextGenerationImpl.getResponse(responseMap,"cohere");
    }

    @Override
    public TextGeneration verifyKey(ChatReading chatReading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generatePromptChats(ChatReading chatReading) throws AIException {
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
    public TextGeneration generateSummarize(Reading reading) throws AIException {
        // The SUMMARY ordinal makes the payload carry the source under text, with no max_tokens.
        HashMap<String,Object> responseMap = postRequest(this.configuration.getBaseURL()+"/summarize",getTextJSONObject(reading,Endpoint.SUMMARY.ordinal()));
        return CohereTextGenerationImpl.getResponse(responseMap,"cohere");
    }

    @Override
    public TokenGeneration generateTokens(JSONObject genTokenObj) throws AIException {
        // convert input text & output text to tokens
        HashMap<String,Object> inputResponseMap= postRequest(this.configuration.getBaseURL()+"/tokenize",getTokenJSONObject(genTokenObj,Endpoint.getEndpoint(genTokenObj.getString("category")),"input_text"));
        // Two separate tokenize calls are made, input_text first and then output_text, each
        // picking its fallback model from the endpoint mapped from category. genTokenObj must hold
        // category and both texts: getString throws JSONException for a missing key, and because
        // the payload is built before postRequest runs, that exception escapes without the
        // AIException wrapping.
        HashMap<String,Object> outputResponseMap= postRequest(this.configuration.getBaseURL()+"/tokenize",getTokenJSONObject(genTokenObj,Endpoint.getEndpoint(genTokenObj.getString("category")),"output_text"));
        // Both reply maps go to the token parser in input, output order.
        return CohereTokenImpl.getResponse(inputResponseMap,outputResponseMap,"cohere");
    }

    @Override
    public EmbedGeneration generateEmbeddings(Reading reading) throws AIException {
        HashMap<String,Object> responseMap= postRequest(this.configuration.getBaseURL()+"/embed", getEmbeddingJsonObject(reading));
        // The reading's model is passed to the parser along with the reply.
        return CohereEmbedGenerationImpl.getResponse(responseMap,"cohere",reading.getModel());
    }

    @Override
    public AIFile uploadFile(AIFile aiFile) throws AIException {
        return null;
    }

    @Override
    public AIJob submitAIJob(AIFineTune aiFineTune) throws AIException {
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

    private JSONObject getChatJSONObject(Reading reading) {
        JSONObject jsonObject = new JSONObject();

        // Built-in fallback used only when neither the reading nor the configuration's chat
        // completion model is set.
        String model = "command-r-08-2024";
        if(reading.getModel()!=null){
            model=reading.getModel();
        }else if(this.configuration.getChatCompletionModel()!=null){
            model=this.configuration.getChatCompletionModel();
        }
        JSONArray text = new JSONArray();
        String prompt = reading.getText();
        // A null or empty prompt leaves messages as an empty array.
        if(prompt != null && ! prompt.isEmpty()) {
            // A prompt wrapped in square brackets is taken as a ready-made JSON array of messages
            // and sent as is, and a malformed one throws JSONException before any request. Any
            // other text becomes one user message, e.g. Hi becomes [{role: user, content: Hi}].
            if( prompt.startsWith("[") && prompt.endsWith("]")){
                text = new JSONArray(prompt);
            }else {
                JSONObject userRole = new JSONObject();
                userRole.put("role", "user");
                userRole.put("content", prompt);
                text.put(userRole);
            }
        }
        if(reading.getModel()!=null){
            model=reading.getModel();
        }

        if(model!=null) {
            jsonObject.put("model", model);
        }
        // Sampling settings use Cohere's names, with top_p sent as p and top_k as k, and each is
        // added only when the reading sets it.
        if(reading.getTemperature()!=null){
            Float temperature = reading.getTemperature();
            jsonObject.put("temperature",temperature);
        }
        if(reading.getTop_p()!=null){
            Float topP = reading.getTop_p();
            jsonObject.put("p",topP);
        }
        if(reading.getTop_k()!=null) {
            // top_k is sent as an int through intValue().
            Integer topK = reading.getTop_k().intValue();
            jsonObject.put("k",topK);
        }
        jsonObject.put("messages",text);
        jsonObject.put("model",model);

        return jsonObject;
    }

    /**
     * Builds the payload for both /generate and /summarize, keyed by the Endpoint ordinal: SUMMARY
     * puts the input under text, COMPLETION puts it under prompt together with max_tokens. A null
     * reading or null text throws IllegalStateException.
     */
    private JSONObject getTextJSONObject(Reading reading,int endpoint) {
        JSONObject jsonObject = new JSONObject();
        if (reading != null && reading.getText()!= null) {
            // The configured max-token limit is the default and a value on the reading overrides
            // it; it is only written for COMPLETION.
            Integer maxTokens= this.configuration.getTextCompletionMaxTokens();
            if(reading.getMax_tokens()!=null)
                maxTokens = reading.getMax_tokens();
            if(endpoint == Endpoint.SUMMARY.ordinal()) {
                jsonObject.put("text",reading.getText());
            }else if(endpoint == Endpoint.COMPLETION.ordinal()) {
                jsonObject.put("prompt",reading.getText());
                jsonObject.put("max_tokens",maxTokens);
            }
            String model = null;
            // Model precedence is the reading's model, then the configured completion or summarize
            // model that matches the endpoint; when none applies, the model key is left out.
            if(reading.getModel()!=null){
                model=reading.getModel();
            }else if(this.configuration.getTextCompletionModel()!=null && endpoint == Endpoint.COMPLETION.ordinal()){
                model = this.configuration.getTextCompletionModel();
            }else if(this.configuration.getSummarizeModel()!=null && endpoint == Endpoint.SUMMARY.ordinal()){
                model = this.configuration.getSummarizeModel();
            }
            if(model!=null) {
                jsonObject.put("model", model);
            }
            if(reading.getTemperature()!=null){
                Float temperature = reading.getTemperature();
                jsonObject.put("temperature",temperature);
            }
            if(reading.getTop_p()!=null){
                Float topP = reading.getTop_p();
                jsonObject.put("p",topP);
            }
            // num_generations starts at 1, is replaced by the configured choice count when set,
            // then by the reading's variations when above zero; e.g. configured 3 with variations
            // 0 gives 3, and variations 2 gives 2.
            int limit = 1;
            if(this.configuration.getTextCompletionChoices()!=null)
                limit = this.configuration.getTextCompletionChoices();
            if(reading.getVariations()>0) {
                limit = reading.getVariations();
            }
            jsonObject.put("num_generations",limit);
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
     * Accepts either a JSON array of strings or a single plain string: the text is first parsed as
     * an array, and on JSONException it is wrapped as a one-element array, so ["a","b"] yields two
     * texts and hello yields ["hello"].
     */
    private JSONObject getEmbeddingJsonObject(Reading reading) {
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
        // input_type is sent only when the reading names a task, and truncate is set to end only
        // when toTruncate is true.
        if(reading.getTask()!=null) {
            embedJson.put("input_type",reading.getTask());
        }
        if(reading.getToTruncate()!=null && reading.getToTruncate()) {
            embedJson.put("truncate","end");
        }
        // The request asks for float embeddings.
        embedJson.put("embedding_types",new JSONArray().put("float"));
        return embedJson;
    }

    /**
     * Opens a new ProxyConnectionUtil per call and sets bearer auth from the stored access token,
     * JSON headers, the configured connect and read timeouts, and the body. It then returns the
     * map built from the reply stream. Any exception raised along the way, including one from
     * reading the token, is rethrown wrapped in AIException.
     */
    private HashMap<String, Object> postRequest(String url, JSONObject jsonObject) throws AIException {
        try{
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestMethod("POST");
            String body = jsonObject.toString();
            HashMap<String,String> requestHeader = new HashMap<String,String>();
            requestHeader.put("Authorization", "Bearer "+this.accessToken.getAuthToken());
            requestHeader.put("accept","application/json");
            requestHeader.put("Content-Type", "application/json");
            // Content-Length counts bytes from getBytes() in the platform default charset, which
            // differs from the character count when the body holds non-ASCII text.
            requestHeader.put("Content-Length", ""+body.getBytes().length);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(this.configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(this.configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            proxyConnectionUtil.setContent(body);
            LOGGER.log(Level.INFO, "Calling Cohere API: {0}", url);
            HashMap<String,Object> responseMap = proxyConnectionUtil.getInputStreamString();
            return responseMap;
        }catch(Exception ex){
            throw new AIException(ex);
        }
    }

    /**
     * Builds one tokenize payload: the model comes from genTokenObj when present, else from the
     * configuration by endpoint as in getTextJSONObject. type picks which text field is copied,
     * and any other type leaves text out.
     */
    private JSONObject getTokenJSONObject(JSONObject genTokenObj,int endpoint,String type){
        JSONObject tokenObject = new JSONObject();
        String model = null;
        if(genTokenObj.has("model")){
            model = genTokenObj.getString("model");
        }else if(this.configuration.getTextCompletionModel()!=null && endpoint == Endpoint.COMPLETION.ordinal()){
            model = this.configuration.getTextCompletionModel();
        }else if(this.configuration.getSummarizeModel()!=null && endpoint == Endpoint.SUMMARY.ordinal()){
            model = this.configuration.getSummarizeModel();
        }
        if(model!=null) {
            tokenObject.put("model", model);
        }
        if(type.equals("input_text")){
            tokenObject.put("text",genTokenObj.getString("input_text"));
        }else if(type.equals("output_text")){
            tokenObject.put("text",genTokenObj.getString("output_text"));
        }
        return tokenObject;
    }
}
