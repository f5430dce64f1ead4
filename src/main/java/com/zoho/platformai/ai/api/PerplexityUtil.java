/*
 * Sends model-list and chat requests for Perplexity through AINetworkClientImpl. getModels issues
 * a GET built from the call configuration alone and parses the result as a list tagged
 * "perplexity". generateChats builds a chat body, posts it and passes the response map to the
 * Perplexity parser's checkError. The body carries the model, sampling options, optional
 * streaming, messages built from context, role/content pairs and plain-content Messages, and stop
 * sequences.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.Message;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.perplexity.PerplexityModelImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PerplexityUtil {
	
	private static final Logger LOGGER = Logger.getLogger(PerplexityUtil.class.getName());
	
	/**
	 * The obj argument is not read; the request comes entirely from callConfiguration.
	 */
	public static ResponseList<AIModel> getModels(Object obj, CallConfiguration callConfiguration) throws AIException {
		HashMap<String, Object> responseMap = AINetworkClientImpl.getRequest(callConfiguration);
        return PerplexityModelImpl.getResponseAsList(responseMap, "perplexity");
	}
	
	public static TextGeneration generateChats(ChatReading reading, CallConfiguration callConfiguration) throws AIException {		
		HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfiguration, getChatJSONObject(reading, callConfiguration), reading.isStream());
        // The parser class is named with its full package because it shares this class's simple
        // name.
        com.zoho.platformai.ai.responseparser.perplexity.PerplexityUtil.checkError(responseMap);
        
		return null;
	}
	
	private static JSONObject getChatJSONObject(ChatReading reading, CallConfiguration callConfiguration) {
		JSONObject jsonObject = new JSONObject();
		
		// A missing model is rejected with IllegalStateException before any field is written.
		if(reading.getModel() == null) {
			throw new IllegalStateException("Model cannot be null");
		}
		jsonObject.put("model", reading.getModel());
		CommonUtil.putIfNotNull(jsonObject, "temperature", reading.getTemperature());
		CommonUtil.putIfNotNull(jsonObject, "max_tokens", reading.getMax_tokens());
		CommonUtil.putIfNotNull(jsonObject, "top_p", reading.getTop_p());
		CommonUtil.putIfNotNull(jsonObject, "seed", reading.getSeed());
		
		// Streaming is requested only when a handler supplier exists and the reading asks for it;
		// in every other case the stream key is left out entirely.
		if(callConfiguration.getStreamResponseHandlerSupplier() != null && reading.isStream()) {
			jsonObject.put("stream", true);
			jsonObject.put("stream_options", new JSONObject().put("include_usage", true));
		}
		
		JSONArray messages = new JSONArray();
		
		if(reading.getContext() != null) {
			messages.put(new JSONObject()
					.put("role", "system")
					.put("content", reading.getContext()));
		}

		String[] roles = reading.getRoles();
		String[] contents = reading.getContent();

		// The role and content arrays are used only when their lengths match, and a pair with
		// either side null is skipped.
		if(roles != null && contents != null && roles.length == contents.length) {
			for(int i = 0; i<contents.length; i++) {
				if(roles[i] != null && contents[i] != null)
				messages.put(new JSONObject()
						.put("role", roles[i])
						.put("content", contents[i]));
			}
		}

		ArrayList<Message> messageList = reading.getMessages();
		if(CommonUtil.isValidArrayList(messageList)) {
			for(Message msg : messageList) {
				// Only Messages with plain content are sent; Messages holding content parts, tool
				// calls or tool results add nothing here.
				if(msg.getContent() != null) {
					messages.put(new JSONObject()
							.put("role", msg.getRole())
							.put("content", msg.getContent()));
				}
			}
		}
		
		jsonObject.put("messages", messages);
				
		List<String> stop = reading.getStopSequences();
		// Stop sequences are always sent as an array, even when there is a single one: ["END"]
		// gives ["END"].
		if (stop != null && !stop.isEmpty()) {
			JSONArray stopArr = new JSONArray();
			stop.forEach(stopArr::put);
			jsonObject.put("stop", stopArr);
		}

		return jsonObject;
	}
}
