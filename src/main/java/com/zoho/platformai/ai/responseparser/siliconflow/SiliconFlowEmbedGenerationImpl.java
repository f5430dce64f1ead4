/*
 * Parses a SiliconFlow embeddings response into an EmbedGeneration. After
 * SiliconFlowUtil.checkError it copies "model" when present and wraps each "data" entry's
 * "embedding" array in an EmbeddingsImpl. Entries without "embedding" are skipped, so list
 * positions may not match input positions. The result is a plain EmbedGenerationImpl carrying
 * usage parsed by SiliconFlowUsageImpl.
 */
package com.zoho.platformai.ai.responseparser.siliconflow;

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

public class SiliconFlowEmbedGenerationImpl extends EmbedGenerationImpl {

	public static EmbedGeneration getResponse(HashMap<String, Object> responseMap) throws AIException {
		SiliconFlowUtil.checkError(responseMap);
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		EmbedGenerationImpl embedGeneration = new EmbedGenerationImpl();

		
		if(responseObj.has("model")) {
			// String.valueOf accepts a non-string model value without throwing.
			embedGeneration.setModel(String.valueOf(responseObj.get("model")));
		}
		
		List<Embeddings> embeddingsList = new ArrayList<Embeddings>();
		
		if(responseObj.has("data")) {
			JSONArray data = responseObj.getJSONArray("data");
			for(int i=0;i<data.length();i++) {
				JSONObject dataObj = data.getJSONObject(i);
				if(dataObj.has("embedding")) {
					EmbeddingsImpl embeddings = new EmbeddingsImpl(dataObj.getJSONArray("embedding"));
					embeddingsList.add(embeddings);
				}
			}
		}
		
		embedGeneration.setData(embeddingsList);;
		// "usage" is required: getJSONObject throws when it is missing, unlike "model" and "data",
		// which are optional.
		embedGeneration.setUsage(new SiliconFlowUsageImpl(responseObj.getJSONObject("usage")));
		return embedGeneration;
    }
	
}
