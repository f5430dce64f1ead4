/*
 * Builds an EmbedGeneration from a Google AI embedding response and tags it with the model name
 * the caller passes in. Errors are checked with GoogleVertexUtil.checkError before the response
 * JSON is parsed. A single-input reply carries one "embedding" object and a batch reply carries an
 * "embeddings" array, and each "values" array becomes one EmbeddingsImpl, kept in order.
 */
package com.zoho.platformai.ai.responseparser.googleai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.EmbedGenerationImpl;
import com.zoho.platformai.ai.model.Embeddings;
import com.zoho.platformai.ai.model.EmbeddingsImpl;
import com.zoho.platformai.ai.responseparser.googlevertex.GoogleVertexUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleAIEmbedGenerationImpl extends EmbedGenerationImpl {
	public static EmbedGeneration getResponse(HashMap<String, Object> responseMap, String vendor , String model) throws AIException {
	GoogleVertexUtil.checkError(responseMap, vendor);
	JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
	GoogleAIEmbedGenerationImpl embedGeneration = new GoogleAIEmbedGenerationImpl();
	embedGeneration.setModel(model);
	List<Embeddings> embeddingsList = new ArrayList<Embeddings>();

	// When both keys are present only "embedding" is read, and when neither is present the result
	// has an empty data list rather than failing.
	if (responseObj.has("embedding")) {
		JSONObject embeddingObj = responseObj.getJSONObject("embedding");
		JSONArray values = embeddingObj.getJSONArray("values");
		EmbeddingsImpl embeddings = new EmbeddingsImpl(values);
		embeddingsList.add(embeddings);
	} else if (responseObj.has("embeddings")) {
		JSONArray embeddingsArr = responseObj.getJSONArray("embeddings");
		for (int i = 0; i < embeddingsArr.length(); i++) {
			JSONObject embeddingObj = embeddingsArr.getJSONObject(i);
			// Each batch entry must have a values array, otherwise getJSONArray throws a
			// JSONException.
			JSONArray values = embeddingObj.getJSONArray("values");
			EmbeddingsImpl embeddings = new EmbeddingsImpl(values);
			embeddingsList.add(embeddings);
		}
	}
	embedGeneration.setData(embeddingsList);
	return embedGeneration;
}

}
