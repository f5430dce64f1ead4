/*
 * Converts an OpenAI-style embeddings response map into an embed generation result. After the
 * error check, the JSON body gives an optional model name and one embeddings entry per data item
 * that has an embedding array. It also gives a required usage object, which OpenAIUsageImpl wraps.
 */
package com.zoho.platformai.ai.responseparser.openai;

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

/**
 * OpenAI implementation for Embed Generation.
 */
public class OpenAIEmbedGenerationImpl extends EmbedGenerationImpl {
    /**
     * Gets the {@link EmbedGeneration} object from OpenAI Response.
     *
     * @param responseMap the response stream
     * @return {@link EmbedGeneration} object for OpenAI
     * @throws AIException when errors occur in the Response Stream
     */
    public static EmbedGeneration getResponse(HashMap<String, Object> responseMap) throws AIException {
        OpenAIUtil.checkError(responseMap);
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        // The result is a plain EmbedGenerationImpl, not an instance of this subclass.
        EmbedGenerationImpl embedGeneration = new EmbedGenerationImpl();
        if (responseObj.has("model")) {
            embedGeneration.setModel(String.valueOf(responseObj.get("model")));
        }
        List<Embeddings> embeddingsList = new ArrayList<>();
        if (responseObj.has("data")) {
            JSONArray data = responseObj.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject dataObj = data.getJSONObject(i);
                // Items without an embedding key are skipped, so list positions can differ from
                // data indexes: data A, no-embedding, C yields A, C.
                if (dataObj.has("embedding")) {
                    EmbeddingsImpl embeddings = new EmbeddingsImpl(dataObj.getJSONArray("embedding"));
                    embeddingsList.add(embeddings);
                }
            }
        }
        embedGeneration.setData(embeddingsList);
        // usage is mandatory; a body lacking it throws JSONException after all embeddings are
        // parsed.
        embedGeneration.setUsage(new OpenAIUsageImpl(responseObj.getJSONObject("usage")));
        return embedGeneration;
    }
}
