/*
 * Turns a DeepSeek embedding response into an EmbedGeneration. After DeepSeekUtil.checkError, it
 * copies the model name, builds one EmbeddingsImpl for each "data" entry that has an "embedding"
 * array, and attaches token usage.
 */
package com.zoho.platformai.ai.responseparser.deepseek;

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
 * Implementation for embedding response.
 */
public class DeepseekEmbedGenerationImpl extends EmbedGenerationImpl {

    /**
     * Get embedding generation response from DeepSeek.
     *
     * @param responseMap   Response from DeepSeek
     * @return              Embedding generation response of DeepSeek.
     * @throws AIException  If any error occurred during retrieval.
     */
    public static EmbedGeneration getResponse(HashMap<String, Object> responseMap) throws AIException {

        DeepSeekUtil.checkError(responseMap);

        JSONObject responseObj =  new JSONObject(String.valueOf(responseMap.get("response")));

        EmbedGenerationImpl embedGeneration = new EmbedGenerationImpl();

        if(responseObj.has("model")){
            // String.valueOf stores a non-string "model" value as its JSON text instead of
            // throwing.
            embedGeneration.setModel(String.valueOf(responseObj.get("model")));
        }

        List<Embeddings> embeddingsList = new ArrayList<>();

        // Missing "data" gives an empty list. Entries without "embedding" are skipped, so list
        // positions can differ from the positions in the response.
        if(responseObj.has("data")){
            JSONArray data = responseObj.getJSONArray("data");

            for(int i = 0; i < data.length(); i++){
                JSONObject dataObj = data.getJSONObject(i);

                if(dataObj.has("embedding")){
                    EmbeddingsImpl embeddings = new EmbeddingsImpl(dataObj.getJSONArray("embedding"));

                    embeddingsList.add(embeddings);
                }
            }
        }

        embedGeneration.setData(embeddingsList);

        // "usage" is required here; if it is missing, getJSONObject throws JSONException after the
        // other fields have been built.
        embedGeneration.setUsage(new DeepSeekUsageImpl(responseObj.getJSONObject("usage")));
        return embedGeneration;
    }
}
