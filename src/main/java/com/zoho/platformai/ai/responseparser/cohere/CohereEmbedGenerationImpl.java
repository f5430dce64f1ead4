/*
 * Builds an embedding result from a Cohere embed response once CohereUtil.checkError has accepted
 * it. Each row of "embeddings.float" becomes one EmbeddingsImpl, in response order. Token usage is
 * taken from "meta.billed_units". The model name comes from the caller and is set on the result;
 * it is not read from the response.
 */
package com.zoho.platformai.ai.responseparser.cohere;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.EmbedGenerationImpl;
import com.zoho.platformai.ai.model.Embeddings;
import com.zoho.platformai.ai.model.EmbeddingsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CohereEmbedGenerationImpl extends EmbedGenerationImpl {
	/**
	 * Builds the embedding result from a Cohere embed response.
	 * 
	 * @param responseMap - Map containing the response code and response object
	 * @param vendor      - AI vendor name used in error messages
	 * @param model       - model name set on the result
	 * @throws AIException
	 */
	public static EmbedGeneration getResponse(HashMap<String, Object> responseMap, String vendor, String model) throws AIException {
		CohereUtil.checkError(responseMap, vendor);
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		EmbedGenerationImpl embedGeneration = new EmbedGenerationImpl(); 
		embedGeneration.setModel(model);
		List<Embeddings> embeddingsList = new ArrayList<>();
		// When "embeddings" or its "float" key is absent, the result still gets an empty, non-null
		// data list.
		if(responseObj.has("embeddings")) {
			JSONObject embeddingJson = responseObj.getJSONObject("embeddings");
			if(embeddingJson.has("float")) {
				JSONArray floatEmbeddings = embeddingJson.getJSONArray("float");
				for(int i = 0; i < floatEmbeddings.length(); i++) {
					EmbeddingsImpl embeddings = new EmbeddingsImpl(floatEmbeddings.getJSONArray(i));
					embeddingsList.add(embeddings);
				}
			}
		}
		embedGeneration.setData(embeddingsList);
	    if(responseObj.has("meta")) {
	    	JSONObject meta = responseObj.getJSONObject("meta");
	    	// Only input tokens are billed here, so output is fixed at 0 and total equals input: 8
	    	// billed input tokens give 8, 0, 8. A missing "input_tokens" counts as 0. With no
	    	// "billed_units" at all, no usage is set.
	    	if(meta.has("billed_units")) {
		    	JSONObject usage = new JSONObject();
		    	JSONObject billed_units = meta.getJSONObject("billed_units");
		    	int inputTokens = billed_units.optInt("input_tokens");
		    	usage.put("inputTokenCount", inputTokens);
		    	usage.put("outputTokenCount", 0);
		    	usage.put("totalTokens", inputTokens);
		    	embedGeneration.setUsage(new CohereUsageImpl(usage));
	    	}
	    }
		return embedGeneration;
	}
}
