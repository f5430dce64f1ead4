/*
 * Builds an EmbedGeneration from a Zia embedding response. After ZiaUtil.checkError, it reads
 * data.embeddings and uses the request text in the Reading to decide how many vectors to pull. It
 * then builds usage from data.total_token_count.
 */
package com.zoho.platformai.ai.responseparser.zia;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.EmbedGenerationImpl;
import com.zoho.platformai.ai.model.Embeddings;
import com.zoho.platformai.ai.model.EmbeddingsImpl;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.Usage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZiaEmbedGenerationImpl extends EmbedGenerationImpl {
    /**
     * Embeddings are keyed by the index as a string ("0", "1", ...) and there is one per element
     * of the request's text array, or one for a text that is not a JSON array (as ZiaUtil sends it).
     */
    public static EmbedGeneration getResponse(HashMap<String, Object> responseMap, Reading reading) throws AIException {
        ZiaUtil.checkError(responseMap);
        ZiaEmbedGenerationImpl embedGeneration = new ZiaEmbedGenerationImpl();
        JSONObject response = new JSONObject(String.valueOf(responseMap.get("response")));
        // Without data, the result carries neither embeddings nor usage.
        if (response.has("data")) {
            JSONObject data = response.getJSONObject("data");
            if (data.has("embeddings")) {
                List<Embeddings> embeddingsList = new ArrayList<>();
                JSONObject embeddings = data.getJSONObject("embeddings");
                JSONArray reqContents;
                try {
                    // Any request text that is valid JSON array text counts as several inputs. For
                    // example, "[\"a\",\"b\"]" reads two vectors.
                    reqContents = new JSONArray(reading.getText());
                } catch (JSONException e) {
                    reqContents = new JSONArray().put(reading.getText());
                }
                for (int i = 0; i < reqContents.length(); i++) {
                    // If the response lacks a key for an input, getJSONArray throws JSONException.
                    // Vectors under keys beyond the input count are not read.
                    EmbeddingsImpl embed = new EmbeddingsImpl(embeddings.getJSONArray(String.valueOf(i)));
                    embeddingsList.add(embed);
                }
                embedGeneration.setData(embeddingsList);
            }
            // Usage is set whenever data exists, even without embeddings. The single
            // total_token_count becomes both prompt and total tokens, and getInt throws if it is
            // missing.
            JSONObject usageObj = new JSONObject();
            usageObj.put("prompt_tokens", data.getInt("total_token_count"));
            usageObj.put("total_tokens", data.getInt("total_token_count"));
            Usage usage = new ZiaUsageImpl(usageObj);
            embedGeneration.setUsage(usage);
        }
        return embedGeneration;
    }
}
