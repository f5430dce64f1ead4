/*
 * Turns a Vertex embedding reply into an EmbedGeneration holding one vector per prediction, a
 * token usage record and, when present, billable character counts. getResponse first lets
 * GoogleVertexUtil.checkError throw on error replies, then parses the body as a JSON object and
 * reads its "predictions". Where each vector sits depends on the model name. Input tokens are
 * summed across predictions, and output is reported as zero.
 */
package com.zoho.platformai.ai.responseparser.googlevertex;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.BillableCharacters;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.EmbedGenerationImpl;
import com.zoho.platformai.ai.model.Embeddings;
import com.zoho.platformai.ai.model.EmbeddingsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleVertexEmbedGenerationImpl extends EmbedGenerationImpl{

    /**
     * Stays null when the reply has no "metadata" member.
     */
    private BillableCharacters billableCharacters;

    public BillableCharacters getBillableCharacters() {
        return billableCharacters;
    }

    public void setBillableCharacters(BillableCharacters billableCharacters) {
        this.billableCharacters = billableCharacters;
    }


    /**
     * model must be non-null, since it is compared with equals, and it is set on the result
     * unchanged.
     */
    public static EmbedGeneration getResponse(HashMap<String, Object> responseMap, String vendor, String model) throws AIException {

        GoogleVertexUtil.checkError(responseMap,vendor);

        //Response Object
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));

        GoogleVertexEmbedGenerationImpl embedGeneration = new GoogleVertexEmbedGenerationImpl();

        embedGeneration.setModel(model);

        int totalInputTokens = 0; //This is used to create a usage field in the response

        List<Embeddings> embeddingsList = new ArrayList<Embeddings>();
        if (responseObj.has("predictions")) {
            JSONArray predictions = responseObj.getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++) {
                JSONObject predict = predictions.getJSONObject(i);

                // Only the exact name "multimodalembedding" reads "textEmbedding", and every other
                // model reads "embeddings.values". Predictions lacking the expected member are
                // skipped without error, so the list can be shorter than the predictions array.
                if(model.equals("multimodalembedding")) {
                    if (predict.has("textEmbedding")) {
                        EmbeddingsImpl embeddings = new EmbeddingsImpl(predict.getJSONArray("textEmbedding"));
                        embeddingsList.add(embeddings);
                    }
                }
                else {
                    if (predict.has("embeddings")) {
                        JSONObject embeddingsJSON = predict.getJSONObject("embeddings");
                        if (embeddingsJSON.has("values")) {
                            EmbeddingsImpl embeddings = new EmbeddingsImpl(embeddingsJSON.getJSONArray("values"));
                            embeddingsList.add(embeddings);

                        }
                        if(embeddingsJSON.has("statistics")) {
                            // Each prediction reports its own token count, so two predictions with
                            // 5 and 7 tokens give totalInputTokens 12. The multimodal branch never
                            // adds to it, so its usage stays 0.
                            totalInputTokens += embeddingsJSON.getJSONObject("statistics").getInt("token_count");
                        }
                    }
                }
            }
        }
        embedGeneration.setData(embeddingsList);

        // creating the usage Field
        JSONObject usage = new JSONObject();
        // Output is fixed at 0 and the total equals the input, so the 12-token example gives 12, 0
        // and 12.
        usage.put("inputTokenCount",totalInputTokens);
        usage.put("outputTokenCount",0);
        usage.put("totalTokens",totalInputTokens);
        embedGeneration.setUsage(new GoogleVertexUsageImpl(usage));

        // creating the Billable Characters Field

        if (responseObj.has("metadata")) {
            JSONObject metadata = responseObj.getJSONObject("metadata");
            JSONObject billableCharacters = new JSONObject();
            // getInt throws JSONException if "metadata" lacks "billableCharacterCount". As with
            // tokens, all characters count as input, so 300 billable characters give 300, 0 and
            // 300.
            int inputCharacters = metadata.getInt("billableCharacterCount");
            billableCharacters.put("inputCharacters",inputCharacters);
            billableCharacters.put("outputCharacters",0);
            billableCharacters.put("totalCharacters",inputCharacters);
            embedGeneration.setBillableCharacters(new BillableCharactersImpl(billableCharacters));
        }

        return embedGeneration;
    }
}
