/*
 * Parses Cohere generation, summary and chat responses into a TextGeneration, and reshapes Cohere
 * stream events into generic stream chunks. processStreamChunk turns each raw event into a
 * container holding "data" results, and on the finishing event a "metadata" copy of the full
 * response. When a stream result later reaches getResponse, convertStreamDataToCompletion pulls
 * out that last metadata. It is then parsed for text and billed usage like a non-stream response.
 */
package com.zoho.platformai.ai.responseparser.cohere;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CohereTextGenerationImpl extends TextGenerationImpl {

	private static final Logger LOGGER = Logger.getLogger(CohereTextGenerationImpl.class.getName());
	
	/**
	 * Builds the text generation result from a Cohere response.
	 * 
	 * @param responseMap - Map containing the response code and response object
	 * @param aiVendor    - AI vendor name used in error messages
	 * @return the parsed text generation
	 * @throws AIException
	 */
	public static TextGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
		
		CohereUtil.checkError(responseMap, aiVendor);
		
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		CohereTextGenerationImpl textGeneration = new CohereTextGenerationImpl();
		// A stream result is replaced by the final event's metadata, so everything below reads the
		// completed response. The stream flag and object type mark the result as streamed.
		if(responseObj.has("stream") && responseObj.getBoolean("stream")) {
			responseObj = convertStreamDataToCompletion(responseObj);
			textGeneration.setStream(true);
			textGeneration.setObject("stream.chunk");
		}
		
		List<Text> texts = new ArrayList<>();
		JSONArray responseList = null;
		
		// Only one source of text is used, in this order: each "generations" item's "text", else
		// the top-level "summary", else every "message.content" item that has "text". Items
		// without text are skipped, and with none of the three keys the data list is empty.
		if(responseObj.has("generations")) {
			responseList = responseObj.getJSONArray("generations");
			for (int i=0; i<responseList.length(); i++) {
				JSONObject responseDataObj = responseList.getJSONObject(i);
				Text cohere_text = null;
				if(responseDataObj.has("text")) {
					cohere_text = new CohereTextImpl(responseDataObj.getString("text"));
				}
				if(cohere_text != null) {
					texts.add(cohere_text);
				}
			}
		} else if(responseObj.has("summary")) {
			Text cohere_text = new CohereTextImpl(responseObj.getString("summary"));
			texts.add(cohere_text);
		}else if(responseObj.has("message")) {
			JSONObject responseDataObj = responseObj.getJSONObject("message");
			Text cohere_text = null;

			if(responseDataObj.has("content")) {
				JSONArray contentArr = responseDataObj.getJSONArray("content");
				for (int i = 0; i < contentArr.length(); i++) {
					JSONObject contentObj = contentArr.getJSONObject(i);
					if(contentObj.has("text")) {
						cohere_text = new CohereTextImpl(contentObj.getString("text"));
						texts.add(cohere_text);
					}
				}
			}
		}
		
		// Total is billed input plus output, with missing counts read as 0: 12 input and 30 output
		// give 42.
		if(responseObj.has("usage")) {
	    	JSONObject meta = responseObj.getJSONObject("usage");
	    	if(meta.has("billed_units")) {
		    	JSONObject usage = new JSONObject();
		    	JSONObject billed_units = meta.getJSONObject("billed_units");
		    	usage.put("inputTokenCount", billed_units.optInt("input_tokens"));
		    	usage.put("outputTokenCount", billed_units.optInt("output_tokens"));
		    	usage.put("totalTokens", usage.optInt("inputTokenCount") + usage.optInt("outputTokenCount"));
		    	textGeneration.setUsage(new CohereUsageImpl(usage));
	    	}
	    }
		
		textGeneration.setData(texts);
		return textGeneration;
	}

	/**
	 * Converts raw Cohere stream events into generic stream chunk objects.
	 * 
	 * @param eventsArr - raw stream events
	 * @return converted chunks, or null if there are no events
	 */
	public static JSONArray processStreamChunk(JSONArray eventsArr) {
		LOGGER.log(Level.FINE, "Events Array {0}", new String[] {String.valueOf(eventsArr)});
		// A null or empty array gives null rather than an empty array.
		if(eventsArr != null && eventsArr.length() > 0) {
			JSONArray resultArr = new JSONArray();
			for (int i = 0; i < eventsArr.length(); i++) {
				String data = eventsArr.optString(i);
				try {
					// An event that does not parse as a JSON object is logged and left out, so the
					// result can be shorter than the input.
					JSONObject chunkObject = new JSONObject(data);
					JSONObject response = new JSONObject();
					JSONObject containerObj = new JSONObject();
					
					if(chunkObject.has("text")) {
						JSONArray results = new JSONArray();
						results.put(new JSONObject().put("index", 0).put("content", chunkObject.getString("text")));
						response.put("results", results);
						response.put("object", "stream.chunk");
						containerObj.put("data", response);
						containerObj.put("event", "generate");
					}
					
					// The finishing event's "response" becomes the metadata read later by
					// convertStreamDataToCompletion. An event with neither text nor a finished
					// response still adds an empty container.
					if(chunkObject.has("is_finished") && chunkObject.getBoolean("is_finished") && chunkObject.has("response")) {
						JSONObject res = chunkObject.getJSONObject("response");
						containerObj.put("metadata", res);
						containerObj.put("event", "generate");
					}
					
					resultArr.put(containerObj);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occurred", e);
				}
			}
			return resultArr;
		}
		
		return null;
	}
	
	/**
	 * Expects a non-empty "data" array whose last element carries "metadata"; otherwise org.json
	 * throws.
	 */
	public static JSONObject convertStreamDataToCompletion(JSONObject responseObject) {
		JSONArray dataArr = responseObject.getJSONArray("data");
		return dataArr.getJSONObject(dataArr.length() - 1).getJSONObject("metadata");
	}
}
