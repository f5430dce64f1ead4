/*
 * Builds an EmbedGeneration from an Ollama embedding reply once OllamaUtil.checkError has accepted
 * the response map. The single "embedding" array becomes the one entry of the data list, which
 * stays empty when that key is absent. "model" and "usage" are copied only when present.
 */
package com.zoho.platformai.ai.responseparser.ollama;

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

public class OllamaEmbedGenerationImpl extends EmbedGenerationImpl{
	public static EmbedGeneration getResponse(HashMap<String, Object> responseMap) throws AIException {
		
		// Runs before parsing, so an exception from the check stops the method before the body is
		// read.
		OllamaUtil.checkError(responseMap);

		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		EmbedGenerationImpl embedGeneration = new EmbedGenerationImpl();

		if(responseObj.has("model")) {
			embedGeneration.setModel(String.valueOf(responseObj.get("model")));
		}

		List<Embeddings> embeddings=new ArrayList<Embeddings>();
		if(responseObj.has("embedding")) {
			JSONArray vector = responseObj.getJSONArray("embedding");
			EmbeddingsImpl embedding=new EmbeddingsImpl(vector);
			embeddings.add(embedding);
		}
		embedGeneration.setData(embeddings);
		if(responseObj.has("usage")) {
			embedGeneration.setUsage(new OllamaUsageImpl(responseObj.getJSONObject("usage")));
		}
		return embedGeneration;
	}


}
