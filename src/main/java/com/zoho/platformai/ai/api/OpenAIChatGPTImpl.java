/*
 * Sends requests to OpenAI's REST endpoints for models, text and chat completions, images,
 * embeddings, files and fine-tuning jobs, and hands each raw response map to the parser for that
 * endpoint. Each public call builds a JSON body in a private builder from a Reading, ChatReading,
 * AIFile or AIFineTune. It then sends it through a fresh ProxyConnectionUtil that carries the
 * bearer token and, when set, the organization header. Most builders resolve each value from the
 * reading first, then the configuration, then a built-in model name. Streaming couples the two
 * steps: builders set the shared stream parser function, and postRequest streams only when that
 * function and the handler supplier both exist, so the body must be built before the request is
 * sent. Chat calls move to the /responses endpoint and convert formats when shouldUseResponsesApi
 * says so.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.api.image.ImageModelFamily;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.connection.ProxyConnectionUtil;
import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;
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
import com.zoho.platformai.ai.responseparser.openai.ImageGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIFile;
import com.zoho.platformai.ai.responseparser.openai.OpenAIJob;
import com.zoho.platformai.ai.responseparser.openai.OpenAIJobEvent;
import com.zoho.platformai.ai.responseparser.openai.OpenAIModelImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAINewTextGenerationImpl;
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
 * The <code>OpenAIChatGPTImpl</code> class provides the implementation for
 * interacting with OpenAI's ChatGPT and related models.
 * 
 */
public class OpenAIChatGPTImpl extends OpenAIChatGPTBase {

    private static final Logger LOGGER = Logger.getLogger(OpenAIChatGPTImpl.class.getName());

	/**
	 * Sent with the organization id by getRequest, getRequestAsStream and postRequest, and only
	 * when that id is non-null; the multipart upload does not send it.
	 */
	private static final String OPEN_AI_ORGANIZATION_HEADER = "OpenAI-Organization";

	/**
	 * The supplier goes to the base class; when it is null the builders never add a stream flag,
	 * so every call reads one complete response.
	 */
	public OpenAIChatGPTImpl(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier){
		super(configuration, authorization, streamResponseHandlerSupplier);
	}
	@Override
	public ResponseList<AIModel> getModels() throws AIException{
		// Lists models with a GET on the base URL plus /models; the raw map is parsed into a list
		// under the "openai" vendor tag.
		HashMap<String, Object> responseMap = getRequest(this.configuration.getBaseURL() + "/models");
        return OpenAIModelImpl.getResponseAsList(responseMap,"openai");
    }

    /**
     * This function will generate texts based on the reading data
     * 
     * @param reading : Reading
     * @return TextGeneration : Text generation object based on the reading
     * @throws AIException
     */
	@Override
	public TextGeneration generateTexts(Reading reading) throws AIException {
		// Java evaluates arguments left to right, so getTextJSONObject runs, and may set the
		// stream parser function, before postRequest checks for it.
		HashMap<String, Object> responseMap = postRequest(this.configuration.getBaseURL() + "/completions", getTextJSONObject(reading), reading.isStream());
		return OpenAITextGenerationImpl.getResponse(responseMap, "openai");
	}

	/**
	 * Summarization is not supported by this implementation.
	 *
	 * @param reading : Reading object
	 * @return TextGeneration : always null
	 * @throws AIException
	 */
	@Override
	public TextGeneration generateSummarize(Reading reading) throws AIException {
		return null;
	}

	/**
	 * This function will generate images based on the reading data
	 * 
	 * @param reading : Reading
	 * @return ImageGeneration : Image generation object
	 * @throws AIException
	 */
	@Override
	public ImageGeneration generateImages(Reading reading) throws AIException {
		// Images never stream; getImageJSONObject may throw IllegalStateException before any
		// request is made.
		HashMap<String, Object> responseMap = postRequest(this.configuration.getBaseURL() + "/images/generations", getImageJSONObject(reading), false);
		return ImageGenerationImpl.getResponse(responseMap, "openai");
	}

	/**
	 * This function will be used to chat based on the reading object
	 * 
	 * @param reading : Reading object
	 * @return TextGeneration : Text Generation object
	 * @throws AIException
	 */
	@Override
	public TextGeneration generateChats(Reading reading) throws AIException {
		// The chat body is built once and serves both endpoints; a body with no model key yields
		// an empty string, which keeps the call on /chat/completions.
		JSONObject chatJson = getChatJSONObject(reading);
		String model = chatJson.optString("model", "");
		if (shouldUseResponsesApi(reading, model)) {
			// Example: with getAiVendorApi() returning " Responses ", the chat body is converted
			// to the Responses format and posted to /responses instead.
			JSONObject responsesRequest = OpenAIUtil.convertChatToResponsesFormat(chatJson);
			HashMap<String, Object> responseMap = postRequest(this.configuration.getBaseURL() + "/responses", responsesRequest, reading.isStream());
			// Only a complete response is converted back to chat format; a streamed response map
			// goes to the newer parser as the proxy returned it.
			if (!reading.isStream()) {
				responseMap = OpenAIUtil.convertResponsesToChatFormat(responseMap);
			}
			return OpenAINewTextGenerationImpl.getResponse(responseMap, "openai");
		}
		// Default path: the chat body goes unchanged to /chat/completions and the older parser
		// reads the reply.
		HashMap<String, Object> responseMap = postRequest(this.configuration.getBaseURL() + "/chat/completions", chatJson, reading.isStream());
		return OpenAITextGenerationImpl.getResponse(responseMap, "openai");
    }

    /**
     * Decides the endpoint in three steps. No usable model means false. A non-blank vendor
     * override wins, and it is true only for "responses" in any case after trimming, so another
     * value such as "chat" forces false. Otherwise the model name alone decides through
     * OpenAIUtil.isResponsesOnlyModel.
     */
    private static boolean shouldUseResponsesApi(Reading reading, String model) {
        if (!CommonUtil.isValidString(model)) {
            return false;
        }
        String override = reading != null ? reading.getAiVendorApi() : null;
        if (CommonUtil.isValidString(override)) {
            return "responses".equalsIgnoreCase(override.trim());
        }
        return OpenAIUtil.isResponsesOnlyModel(model);
    }

	/**
	 * Key verification is not supported by this implementation.
	 * 
	 * @param reading : Reading object
	 * @return TextGeneration : always null
	 * @throws AIException
	 */
	@Override
	public TextGeneration verifyKey(ChatReading reading) throws AIException {
		return null;
	}

	/**
	 * This function will generate chat prompt based on the reading object
	 * 
	 * @param reading : Chat Reading object
	 * @return TextGeneration : Returns Text Generation object based on the GPT
	 *         model
	 * @throws AIException
	 */
	@Override
	public TextGeneration generatePromptChats(ChatReading reading) throws AIException {
		// The prompt-chat body is built from role and content arrays rather than one text prompt,
		// and it always goes to /chat/completions.
		HashMap<String, Object> responseMap = postRequest(this.configuration.getBaseURL() + "/chat/completions", getPromptChatJSONObject(reading), reading.isStream());
		return OpenAITextGenerationImpl.getResponse(responseMap, "openai");
	}

	/**
     * This function will generate batch based on the reading object
     * 
     * @param reading : Reading object
     * @return TextGeneration : Returns Text Generation object based on the GPT
     *         model
     * @throws AIException
     */
	@Override
	public TextGeneration generateBatch(Reading reading) throws AIException {
		// The batch body's prompt is a JSON array, so one call sends several prompts; streaming is
		// always off here.
		HashMap<String, Object> responseMap = postRequest(this.configuration.getBaseURL() + "/completions", getBatchJSONObject(reading), false);
        return OpenAITextGenerationImpl.getResponse(responseMap, "openai");
    }

    /**
     * Answering is not supported by this implementation.
     * @param reading : Reading Object
     * @return TextGeneration : always null
     * @throws AIException
     */
	@Override
	public TextGeneration generateAnswer(Reading reading) throws AIException {
		return null;
	}
	/**
     * Insights are not supported by this implementation.
     * @param reading : reading
     * @return always null
     * @throws AIException 
     */
	@Override
	public TextGeneration generateInsights(Reading reading) throws AIException {
		return null;
	}

    /**
     * Token generation is not supported by this implementation.
     * @param genTokenObj : JSON Object
     * @return TokenGeneration : always null
     * @throws AIException
     */
	@Override
	public TokenGeneration generateTokens(JSONObject genTokenObj) throws AIException {
		return null;
	}
	/**
     * This function will generate embeddings based on the reading object
     * @param reading : Reading object
     * @return EmbedGeneration : Returns embeddings
     * @throws AIException
     */

	@Override
	public EmbedGeneration generateEmbeddings(Reading reading) throws AIException {
		// Embeddings go to their own parser, which takes no vendor tag, unlike the other parsers
		// here.
		HashMap<String, Object> responseMap = postRequest(this.configuration.getBaseURL() + "/embeddings", getEmbeddingsJOSNObject(reading), false);
		return OpenAIEmbedGenerationImpl.getResponse(responseMap);
	}
	/**
     * This function will upload a file for fine-tuning
     * @param aiFile : AI File
     * @return AIFile : Returns AI file
     * @throws AIException
     */

	@Override
	public AIFile uploadFile(AIFile aiFile) throws AIException {
		// Files uploaded here are always marked with purpose fine-tune in the form fields.
		HashMap<String, String> params = new HashMap<>();
		params.put("purpose", "fine-tune");
        HashMap<String, Object> responseMap = multiPartRequest(this.configuration.getBaseURL() + "/files", aiFile, params);
        return OpenAIFile.getResponse(responseMap);
    }
	/**
     * This function will submit AI Job based on the fine-tune object
     * @param fineTune : Fine-tune object
     * @return AIJob : Returns AI Job
     * @throws AIException
     */

	@Override
	public AIJob submitAIJob(AIFineTune fineTune) throws AIException {
        // Submits the body from getFineTuneJSONObject; the same parser used by getAIJob and
        // cancelAIJob turns the reply into an AIJob.
        HashMap<String, Object> responseMap = postRequest(this.configuration.getBaseURL() + "/fine_tuning/jobs", getFineTuneJSONObject(fineTune), false);
        return OpenAIJob.getFineTuneResponse(responseMap);
    }
	/**
     * This function will retreive AI Job based on the fineTuneId
     * @param fineTuneId : fineTuneId
     * @return AIJob : Returns AI Job
     * @throws AIException
     */

	@Override
	public AIJob getAIJob(String fineTuneId) throws AIException {
		// The id is appended to the path exactly as given, with no encoding.
		HashMap<String, Object> responseMap =  getRequest(this.configuration.getBaseURL() + "/fine_tuning/jobs/" + fineTuneId);
		return OpenAIJob.getFineTuneResponse(responseMap);

	}
	/**
     * This function will retreive all the events related to the job based on the fineTuneId
     * @param fineTuneId : fineTuneId
     * @return AIJobEvent : Returns Job Events
     * @throws AIException
     */

	@Override
	public AIJobEvent getAIJobEvent(String fineTuneId) throws AIException {
		// Same path as getAIJob with /events appended; the reply is parsed as a list of job
		// events.
		HashMap<String, Object> responseMap =  getRequest(this.configuration.getBaseURL() + "/fine_tuning/jobs/" + fineTuneId + "/events");
		return OpenAIJobEvent.getResponse(responseMap);
	}
	/**
     * This function will retreive file content as a stream based on the fileId
     * @param fileId : fileId
     * @return InputStream : Returns file content
     * @throws AIException
     */

	@Override
	public InputStream getFileContent(String fileId) throws AIException {
		// A null stream from the proxy becomes an internal-server-error AIException, so callers
		// get either a stream or an exception.
		InputStream res = getRequestAsStream(this.configuration.getBaseURL() + "/files/" + fileId + "/content");
		if(res != null)
			return res;
		throw new AIException(ExceptionConstants.ERRORMESSAGE_INTERNAL_SERVER_ERROR, ExceptionConstants.ERRORCODE_INTERNAL_SERVER_ERROR);
	}
	/**
     * This function will submit a cancel request for the AI Job
     * @param fineTuneId : fineTuneId
     * @return AIJob : Returns AI Job
     * @throws AIException
     */

	@Override
	public AIJob cancelAIJob(String fineTuneId) throws AIException {
       // Cancel sends an empty JSON object as its body; the reply is parsed as the updated job.
       HashMap<String, Object> responseMap = postRequest(this.configuration.getBaseURL() + "/fine_tuning/jobs/" + fineTuneId + "/cancel",  new JSONObject(), false);
        return OpenAIJob.getFineTuneResponse(responseMap);
    }
	/**
     * Email actions are not supported by this implementation.
     * @param reading : Reading
     * @return TextGeneration : always null
     * @throws AIException
     */

	@Override
	public TextGeneration generateEmailActions(Reading reading) throws AIException {
		return null;
	}

	/**
	 * Returns null; no request is built or sent for the writing assistant.
	 */
	@Override
	public TextGeneration callWritingAssistant(Reading reading) throws AIException {
		return null;
	}

	/**
     * Natural Answer Language is not supported by this implementation.
     * @param reading : Reading
     * @return TextGeneration : always null
     * @throws AIException
     */
	@Override
	public TextGeneration generateNAL(Reading reading) throws AIException{
	 	return null;
	}

	/**
	 * Builds a fresh connection for each call, so no headers or timeouts carry over between
	 * requests; every exception, including one from fetching the token, is wrapped in AIException.
	 */
	private HashMap<String, Object> getRequest(String url) throws AIException{
		try {
			ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
			proxyConnectionUtil.setHttpConfiguration(this.configuration);
			proxyConnectionUtil.setUrl(url);
            HashMap<String, String> requestHeader = new HashMap<String, String>();
			requestHeader.put("Authorization", "Bearer " + accessToken.getAuthToken());
			// A null organization id leaves this header out entirely.
			if(this.organizationId != null){
				requestHeader.put(OPEN_AI_ORGANIZATION_HEADER, this.organizationId);
			}
			proxyConnectionUtil.setRequestProperty(requestHeader);
			proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
			proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
			LOGGER.log(Level.INFO, "Calling Open AI API: {0} Get Method", url);
			HashMap<String, Object> responseMap  = proxyConnectionUtil.getInputStreamString();
			return responseMap;
		} catch (Exception ex) {
			throw new AIException(ex);
		}
	}

	/**
	 * This path applies the same HTTP configuration that getRequest and postRequest set.
	 */
	private InputStream getRequestAsStream(String url) throws AIException{
		try {
			ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
			proxyConnectionUtil.setHttpConfiguration(this.configuration);
			proxyConnectionUtil.setUrl(url);
            HashMap<String, String> requestHeader = new HashMap<String, String>();
			requestHeader.put("Authorization",  "Bearer " + accessToken.getAuthToken());
			if(this.organizationId != null){
				requestHeader.put(OPEN_AI_ORGANIZATION_HEADER,  this.organizationId);
			}
			proxyConnectionUtil.setRequestProperty(requestHeader);
			proxyConnectionUtil.setTimeOut(this.configuration.getConnectionTimeout());
			proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
			LOGGER.log(Level.INFO, "Calling Open AI API: {0} Get Method", url);
			// Returns the response body unparsed as a stream, which the caller reads and closes.
			InputStream responseMap  = proxyConnectionUtil.getInputStreamAsStream();
			return responseMap;
		} catch (Exception ex) {
			throw new AIException(ex);
		}
	}

    /**
     * Unlike getRequest and postRequest, this path sets no Authorization or organization request
     * headers. The bearer token goes to multipartFormRequest in the formData map under authHeader,
     * together with the file's size and name.
     */
    private HashMap<String, Object> multiPartRequest(String url, AIFile aiFile, HashMap<String, String> params) throws AIException {
        ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
		proxyConnectionUtil.setHttpConfiguration(this.configuration);
		proxyConnectionUtil.setUrl(url);
		proxyConnectionUtil.setRequestMethod("POST");
		proxyConnectionUtil.setTimeOut(this.configuration.getConnectionTimeout());
		proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
		proxyConnectionUtil.setDoOutput(true);
		HashMap<String,String> formData = new HashMap<>();
		formData.put("authHeader", "Bearer " + accessToken.getAuthToken());
		// try-with-resources closes the file stream whether the upload succeeds or fails; any
		// exception, including a missing file, is logged and wrapped in AIException.
		try (FileInputStream fis = new FileInputStream(aiFile.getFile())) {
			HashMap<String, Object> responseMap = proxyConnectionUtil.multipartFormRequest(fis, aiFile.getSize().longValue(), params, formData, aiFile.getName());
			LOGGER.log(Level.SEVERE, "\n\n\n\n\n\nPAIFile upload response\n\n{0}\n\n\n\n\n", new String[] { responseMap.toString()});
        	return responseMap;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some exception has occurred :: ",e);
			throw new AIException(e);
		}
    }

	/**
	 * Shared by every POST call; the body is serialized once so the same string fills both the
	 * content and the length header.
	 */
	private HashMap<String, Object> postRequest(String url, JSONObject jsonObject, boolean stream) throws AIException{
		try {
			ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
			proxyConnectionUtil.setHttpConfiguration(this.configuration);
			proxyConnectionUtil.setUrl(url);
			proxyConnectionUtil.setRequestMethod("POST");
            String body = jsonObject.toString();
            HashMap<String, String> requestHeader = new HashMap<String, String>();
			requestHeader.put("Authorization", "Bearer " + accessToken.getAuthToken());
			if(this.organizationId != null){
				requestHeader.put(OPEN_AI_ORGANIZATION_HEADER, this.organizationId);
			}
			requestHeader.put("Content-Type", "application/json");
			// Content-Length counts bytes in the platform default charset, not characters, so
			// non-ASCII text gives a larger number than body.length().
			requestHeader.put("Content-Length", ""+body.getBytes().length);
			proxyConnectionUtil.setRequestProperty(requestHeader);
			proxyConnectionUtil.setTimeOut(this.configuration.getConnectionTimeout());
			proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
			proxyConnectionUtil.setDoOutput(true);
			proxyConnectionUtil.setContent(body);
			// Streaming needs three things: the caller asked for it, a handler supplier exists,
			// and a builder set the parser function. If any one is missing, the full response is
			// read as one map.
			if(stream && this.getStreamResponseHandlerSupplier() != null && this.getStreamResponseParserFn() != null){
                //Handle Stream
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
	 * Builds the /completions body. Each value comes from the reading when set, else from the
	 * configuration; the model falls back last to gpt-3.5-turbo-instruct.
	 */
	private JSONObject getTextJSONObject(Reading reading){
		String model = "gpt-3.5-turbo-instruct";
		if(reading.getModel() != null){
			model = reading.getModel();
		}else if(this.configuration.getTextCompletionModel() != null){
			model = this.configuration.getTextCompletionModel();
		}
		Float temperature = this.configuration.getTextCompletionTemperature();
		if(reading.getTemperature() != null){
			temperature = reading.getTemperature();
		}
		Integer maxTokens = this.configuration.getTextCompletionMaxTokens();
		if(reading.getMax_tokens() != null){
			maxTokens = reading.getMax_tokens();
		}
		Float topP = this.configuration.getTextCompletionTopP();
		if(reading.getTop_p() != null){
			topP = reading.getTop_p();
		}
		// Example: no configured choices and getVariations() of 0 give n = 1; getVariations() of 3
		// gives n = 3.
		int limit = (this.configuration.getTextCompletionChoices() != null) ? this.configuration.getTextCompletionChoices() : 1 ;
		if(reading.getVariations() > 0) {
			limit = reading.getVariations();
		}
		Integer seed = reading.getSeed();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("prompt", reading.getText());
		jsonObject.put("model", model);
		// A null limit leaves out both token keys; otherwise the model decides which of the two
		// keys carries it.
		if (maxTokens != null) {
			if (modelModificationRequired(model)) {
				jsonObject.put("max_completion_tokens", maxTokens);
			} else {
				jsonObject.put("max_tokens", maxTokens);
			}
		}
		if(!modelModificationRequired(model)) {
			// org.json's put removes the key when given null, so an unset temperature or top_p is
			// simply absent from the body.
			jsonObject.put("temperature", temperature);
        }
		jsonObject.put("top_p", topP);
		jsonObject.put("n", limit);
		if(seed != null) {
			jsonObject.put("seed", seed);
		}
		// The stream flag is sent only when a handler supplier exists; include_usage asks for
		// token usage in the stream. The parser function set here is the shared state that
		// postRequest checks.
		if(this.getStreamResponseHandlerSupplier() != null && reading.isStream()){
			jsonObject.put("stream", reading.isStream());
			JSONObject streamingOptions = new JSONObject();
			streamingOptions.put("include_usage", true);
			jsonObject.put("stream_options", streamingOptions);
			this.setStreamResponseParserFn(OpenAITextGenerationImpl::processStreamChunk);
		}

		if(reading.getUserIdentifier() != null) {
			jsonObject.put("user", reading.getUserIdentifier());
		}
		
		return jsonObject;
	}

	// Models that take max_completion_tokens instead of max_tokens and no temperature
	private static boolean modelModificationRequired(String model) {
		// A null or invalid model string counts as an older model and keeps max_tokens and
		// temperature.
		if (!CommonUtil.isValidString(model)) {
			return false;
		}
		// Matching is case-insensitive and by prefix, except gpt-4-turbo, which may appear
		// anywhere: gpt-4o-mini and O3-mini match, gpt-3.5-turbo does not.
		String lowerModel = model.toLowerCase();
		return lowerModel.startsWith("gpt-5")
				|| lowerModel.startsWith("gpt-4.1")
				|| lowerModel.startsWith("gpt-4o")
				|| lowerModel.contains("gpt-4-turbo")
				|| lowerModel.startsWith("o1")
				|| lowerModel.startsWith("o3")
				|| lowerModel.startsWith("o4");
	}

	/**
	 * Starts from the text body, so sampling values, seed, stream flag and user carry over. It
	 * then replaces prompt with messages and resolves the model again with chat defaults.
	 */
	private JSONObject getChatJSONObject(Reading reading){
		JSONObject jsonObject = getTextJSONObject(reading);
		String model = "gpt-3.5-turbo";
		if(reading.getModel() != null){
			model = reading.getModel();
		}else if(this.configuration.getChatCompletionModel() != null){
			model = this.configuration.getChatCompletionModel();
		}
		// The text body chose its token key for the text-completion model; the key is chosen again
		// here for the chat model, which can differ when only the configuration supplies the
		// models.
		if (jsonObject.has("max_tokens") || jsonObject.has("max_completion_tokens")) {
			Integer maxTokens = this.configuration.getTextCompletionMaxTokens();
			if (reading.getMax_tokens() != null) {
				maxTokens = reading.getMax_tokens();
			}
			jsonObject.remove("max_tokens");
			jsonObject.remove("max_completion_tokens");
			if (maxTokens != null) {
				if (modelModificationRequired(model)) {
					jsonObject.put("max_completion_tokens", maxTokens);
				} else {
					jsonObject.put("max_tokens", maxTokens);
				}
			}
		}
		if (modelModificationRequired(model)) {
			jsonObject.remove("temperature");
		}
		JSONArray text = new JSONArray();
		// A null text leaves no prompt key, and getString then throws JSONException.
		String prompt = jsonObject.getString("prompt");
		// Text that starts with "[" and ends with "]" is taken as a ready-made message array and
		// must parse as JSON, else JSONArray throws. Any other text becomes one user message: "Hi"
		// gives [{"role":"user","content":"Hi"}].
		if (prompt != null && !prompt.isEmpty() && prompt.startsWith("[") && prompt.endsWith("]")){
			text = new JSONArray(prompt);
		}else {
			JSONObject userRole = new JSONObject();
			userRole.put("role","user");
			userRole.put("content", jsonObject.getString("prompt"));
			text.put(userRole);
		}
		if(reading.getTools() != null){
			List<Tool> toolsArr = reading.getTools();
			JSONArray toolsJSONArr =  new JSONArray();
			// Each Tool becomes {type, function:{name, description, parameters}}; every tool must
			// carry a function.
			for (int i=0; i<toolsArr.size(); i++){
				Tool tool = toolsArr.get(i);
				String type = tool.getType();
				Function function = tool.getFunction();
				String description = function.getDescription();
				String name = function.getName();
				JSONObject parameters = function.getParameters();
				JSONObject toolsJson = new JSONObject();
				toolsJson.put("type",type);
				JSONObject functionJson = new JSONObject();
				functionJson.put("name",name);
				functionJson.put("description",description);
				functionJson.put("parameters",parameters);
				toolsJson.put("function",functionJson);
				toolsJSONArr.put(toolsJson);

			}
			jsonObject.put("tools",toolsJSONArr);
			if(reading.getToolChoice() != null){
				ToolChoice toolChoice = reading.getToolChoice();
				String functionName =	toolChoice.getFunction();
				// "none" and "auto" go as plain strings; any other value names one function, e.g.
				// "lookup" gives {"type":"function","function":{"name":"lookup"}}. A ToolChoice
				// whose function is null throws NullPointerException here.
				if(functionName.equals("none") || functionName.equals("auto")){
					jsonObject.put("tool_choice",toolChoice.getFunction());
				}
				else{
					JSONObject toolChoiceJson = new JSONObject();
					toolChoiceJson.put("type","function");
					JSONObject function = new JSONObject();
					function.put("name",functionName);
					toolChoiceJson.put("function",function);
					jsonObject.put("tool_choice",toolChoiceJson);
				}
			}
			// A request that carries tools never streams: the stream flag and its options set by
			// getTextJSONObject are removed and the parser function is cleared, so postRequest
			// takes the plain response path.
			jsonObject.remove("stream");
			jsonObject.remove("stream_options");
			this.setStreamResponseParserFn(null);


		}
		if(reading.getFormat() != null){
			// The format is wrapped as response_format {"type": format}.
			jsonObject.put("response_format", new JSONObject().put("type" ,reading.getFormat()));
		}
		jsonObject.put("messages",text);
		// Overwrites the text-completion model that getTextJSONObject put.
		jsonObject.put("model", model);
		jsonObject.remove("prompt");
		if(reading.getUserIdentifier() != null) {
			jsonObject.put("user", reading.getUserIdentifier());
		}

		return jsonObject;
	}

	private JSONObject getImageJSONObject(Reading reading){

		// A missing reading or text is rejected before any request; an empty string still passes.
		if(reading == null || reading.getText() == null){
			throw new IllegalStateException("Prompt/Text cannot be empty");
		}

		JSONObject jsonObject = new JSONObject();

		String model = "dall-e-2";
		if(reading.getModel() != null){
			model = reading.getModel();
		}else if(this.configuration.getImageGenerationModel() != null){
			model = this.configuration.getImageGenerationModel();
		}
		// The family drives every later choice: size, count, quality, style and which format key
		// is sent.
		ImageModelFamily family = ImageModelFamily.of(model);

		// Resolve size: reading override > configuration default > family default.
		String size;
		if(reading.getSize() != null){
			size = reading.getSize();
		}else if(this.configuration.getImageGenerationSize() != null){
			size = this.configuration.getImageGenerationSize();
		}else{
			// DALL-E 2 gets 256x256 here; other families take their own default. The chosen size
			// then goes through family.validateSize, and its result is what is sent.
			size = family == ImageModelFamily.DALLE_2 ? "256x256" : family.defaultSize();
		}
		size = family.validateSize(size);

		// n stays 1 for families that don't support multiple outputs.
		int limit = 1;
		// Example: 12 variations on a family that supports several outputs send n = 10; a family
		// that does not, or 0 variations, sends n = 1.
		if(reading.getVariations() > 0 && family.supportsMultiple()){
			// cap at 10
			limit = Math.min(reading.getVariations(), 10);
		}

		// Quality: DALL-E 3 takes the legacy value as is; GPT image models get the
		// family translation. Other families send no quality.
		if(reading.getQuality() != null){
			// The reading's quality is mapped through PlatformAIConstants.Quality and lowercased
			// first. For GPT image families a null translation leaves quality out.
			String legacy = PlatformAIConstants.Quality.getQuality(reading.getQuality()).toLowerCase();
			if(family == ImageModelFamily.DALLE_3){
				jsonObject.put("quality", legacy);
			} else if(family.isGptImage()){
				String translated = ImageModelFamily.translateQuality(legacy, family);
				if(translated != null){
					jsonObject.put("quality", translated);
				}
			}
		}

		// Style only for families that support it; dropped otherwise.
		if(reading.getStyle() != null && family.supportsStyle()){
			jsonObject.put("style", reading.getStyle());
		}

		jsonObject.put("model", model);
		jsonObject.put("prompt", reading.getText());
		jsonObject.put("n", limit);
		jsonObject.put("size", size);

		// A family sends response_format or output_format, never both, and neither if it supports
		// none.
		if(family.supportsResponseFormat()){
			// response_format, default url.
			String format = "url";
			if(reading.getFormat() != null){
				format = reading.getFormat();
			}
			jsonObject.put("response_format", format);
		} else if(family.supportsOutputFormat()){
			// output_format, default png.
			String outputFormat = reading.getOutputFormat();
			if(outputFormat == null){
				outputFormat = "png";
			}
			jsonObject.put("output_format", outputFormat);
		}

		// GPT image only pass-through fields.
		if(family.isGptImage()){
			String background = reading.getBackground();
			// Reads back the value just put, so a body with no output_format is treated as png in
			// the checks below.
			String effectiveOutputFormat = jsonObject.optString("output_format", "png");
			if(background != null){
				// background=transparent cannot be paired with jpeg; reject before the call.
				if("transparent".equalsIgnoreCase(background)
						&& "jpeg".equalsIgnoreCase(effectiveOutputFormat)){
					throw new IllegalStateException(
							"background=transparent requires output_format=png or webp");
				}
				jsonObject.put("background", background);
			}
			if(reading.getModeration() != null){
				jsonObject.put("moderation", reading.getModeration());
			}
			if(reading.getOutputCompression() != null && !"png".equalsIgnoreCase(effectiveOutputFormat)){
				// output_compression is dropped silently for png.
				jsonObject.put("output_compression", reading.getOutputCompression());
			}
		}

		if(reading.getUserIdentifier() != null){
			jsonObject.put("user", reading.getUserIdentifier());
		}

		return jsonObject;
	}

	/**
	 * Builds the /completions body for several prompts at once. The text must be a JSON array
	 * string such as ["a","b"], or the JSONArray constructor throws JSONException. Unlike
	 * getTextJSONObject, it sends no seed and no stream flag.
	 */
	private JSONObject getBatchJSONObject(Reading reading){

		if(reading == null || reading.getText() == null ){
			throw new IllegalStateException("Prompt/Text cannot be empty");
		}

		String model = "gpt-3.5-turbo-instruct";
		if(reading.getModel() != null){
			model = reading.getModel();
		}else if(this.configuration.getTextCompletionModel() != null){
			model = this.configuration.getTextCompletionModel();
		}
		Float temperature = this.configuration.getTextCompletionTemperature();
		if(reading.getTemperature() != null){
			temperature = reading.getTemperature();
		}

		Integer maxTokens = this.configuration.getTextCompletionMaxTokens();
		if(reading.getMax_tokens() != null){
			maxTokens = reading.getMax_tokens();
		}

		Float topP = this.configuration.getTextCompletionTopP();
		if(reading.getTop_p() != null){
			topP = reading.getTop_p();
		}
		int limit = (this.configuration.getTextCompletionChoices() != null) ? this.configuration.getTextCompletionChoices() : 1 ;
		if(reading.getVariations() > 0) {
			limit = reading.getVariations();
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("prompt", new JSONArray(reading.getText()));
		jsonObject.put("model", model);
		if (maxTokens != null) {
			if (modelModificationRequired(model)) {
				jsonObject.put("max_completion_tokens", maxTokens);
			} else {
				jsonObject.put("max_tokens", maxTokens);
			}
		}
		if(!modelModificationRequired(model)) {
			jsonObject.put("temperature", temperature);
		}
		jsonObject.put("top_p", topP);
		jsonObject.put("n", limit);
		if(reading.getUserIdentifier() != null) {
			jsonObject.put("user", reading.getUserIdentifier());
		}

		return jsonObject;
	}


	/**
	 * Builds a chat body from a ChatReading. Temperature and top_p are sent only when the reading
	 * sets them, with no configuration fallback. The model falls back to the configured chat
	 * model, with no built-in name.
	 */
	public JSONObject getPromptChatJSONObject(ChatReading reading){
		JSONObject openAIBody = new JSONObject();

		String model;
		if(reading.getModel() != null){
			model = reading.getModel();
		}else{
			model = this.configuration.getChatModel();
		}
		openAIBody.put("model", model);
		if (reading.getTemperature() != null) {
			Float temperature = reading.getTemperature();
			if (!modelModificationRequired(model)) {
				openAIBody.put("temperature", temperature);
			}
		}

		Integer maxTokens = this.configuration.getTextCompletionMaxTokens();
		if (reading.getMax_tokens() != null) {
			maxTokens = reading.getMax_tokens();
		}

		// Same token-key rule as the other builders, chosen for the resolved model.
		if (maxTokens != null) {
			if (modelModificationRequired(model)) {
				openAIBody.put("max_completion_tokens", maxTokens);
			} else {
				openAIBody.put("max_tokens", maxTokens);
			}
		}
		if (reading.getTop_p() != null) {
			Float topP = reading.getTop_p();
			openAIBody.put("top_p", topP);
		}

		int limit = (this.configuration.getTextCompletionChoices() != null) ? this.configuration.getTextCompletionChoices() : 1 ;
		if(reading.getVariations() > 0) {
			limit = reading.getVariations();
		}
		openAIBody.put("n", limit);
		JSONArray messages = new JSONArray();

		// An optional context becomes the first message, with the system role, ahead of the
		// conversation.
		if (reading.getContext() != null) {

			JSONObject system = new JSONObject();
			system.put("role","system");
			system.put("content",reading.getContext());
			messages.put(system);
		}

		// conversation messages from roles and content
		String[] roles = reading.getRoles();
		String[] content = reading.getContent();

		// Pairs roles and content by index, with the content array setting the count, so roles
		// needs at least as many entries. Example: roles {"user","assistant"} with content
		// {"Hi","Hello"} give two messages.
		for (int i = 0; i < content.length; i++) {
			JSONObject meassage = new JSONObject();
			meassage.put("role", roles[i]);
			meassage.put("content", content[i]);
			messages.put(meassage);
		}
		if(reading.getFormat() != null){
			openAIBody.put("response_format" , new JSONObject().put("type" ,reading.getFormat()));
		}
		openAIBody.put("messages", messages);
		// Same stream setup as getTextJSONObject; it sets the shared parser function that
		// postRequest reads later.
		if(this.getStreamResponseHandlerSupplier() != null && reading.isStream()){
			openAIBody.put("stream", reading.isStream());
			JSONObject streamingOptions = new JSONObject();
			streamingOptions.put("include_usage", true);
			openAIBody.put("stream_options", streamingOptions);
			this.setStreamResponseParserFn(OpenAITextGenerationImpl::processStreamChunk);
		}
		if(reading.getUserIdentifier() != null) {
			openAIBody.put("user", reading.getUserIdentifier());
		}

		return openAIBody;

	}

	

	/**
	 * The text is tried as a JSON array first, so "[\"a\",\"b\"]" embeds two inputs, while "hello"
	 * fails to parse and is wrapped as ["hello"].
	 */
	private JSONObject getEmbeddingsJOSNObject(Reading reading){
		JSONObject req = new JSONObject();
		JSONArray inputArr = null ;
		try{
			inputArr = new JSONArray(reading.getText());
		}catch (JSONException e){
			LOGGER.log(Level.INFO,"Not a valid json array in reading text");
			inputArr = new JSONArray().put(reading.getText());
		}
		req.put("input", inputArr );
		// The model comes only from the reading; there is no configuration or built-in fallback
		// here.
		req.put("model", reading.getModel());
		if(reading.getDimensions() != null) {
			req.put("dimensions", reading.getDimensions());
		}
		// Always asks for float vectors.
		req.put("encoding_format", "float");
		if(reading.getUserIdentifier() != null) {
			req.put("user", reading.getUserIdentifier());
		}
		return req;
	}

	/**
	 * Maps the fine-tune object to the job body. The display name goes as suffix, and
	 * hyperparameters appear only when an epoch count is set: 3 gives {"n_epochs":3}.
	 */
	private JSONObject getFineTuneJSONObject(AIFineTune fineTune){
		JSONObject fineTuneObj = new JSONObject();
		fineTuneObj.put("model", fineTune.getBaseModel());
		fineTuneObj.put("training_file", fineTune.getTriainingFileId());
		if(fineTune.getValidationFileId() != null) {
			fineTuneObj.put("validation_file", fineTune.getValidationFileId());
		}
		fineTuneObj.put("suffix", fineTune.getDisplayName());
		if(fineTune.getEpoch() != null){
			JSONObject parameters = new JSONObject();
			parameters.put("n_epochs", fineTune.getEpoch());
			fineTuneObj.put("hyperparameters", parameters);
		}
		return fineTuneObj;
	}
}
