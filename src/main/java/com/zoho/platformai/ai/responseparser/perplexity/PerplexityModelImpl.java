/*
 * Turns a Perplexity model-listing response into a list of AIModel entries. getResponseAsList
 * first lets PerplexityUtil.checkError reject missing, unparseable or error responses. It then
 * reads the "data" array and builds one model per element from its "id", copying "owned_by" when
 * present and tagging each with the Perplexity vendor constant.
 */
package com.zoho.platformai.ai.responseparser.perplexity;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.AIModelImpl;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PerplexityModelImpl extends AIModelImpl {

    public PerplexityModelImpl(JSONObject responseObj) {
        // getString throws JSONException when "id" is missing or not a string, so every listed
        // element must carry one.
        super(responseObj.getString("id"));
    }

    public static ResponseList<AIModel> getResponseAsList(HashMap<String, Object> responseMap,String aiVendor) throws AIException {
        PerplexityUtil.checkError(responseMap);
        // The body is parsed again here because checkError only validates and returns nothing.
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        // getJSONArray throws when "data" is absent; an empty array yields an empty list.
        JSONArray dataArr = responseObj.getJSONArray("data");
        ResponseListImpl<AIModel> responseList = new ResponseListImpl<>();
        for (int i = 0; i < dataArr.length(); i++) {
            PerplexityModelImpl aiModel = new PerplexityModelImpl(dataArr.getJSONObject(i));
            if (dataArr.getJSONObject(i).has("owned_by")) {
                aiModel.setOwnerName(dataArr.getJSONObject(i).getString("owned_by"));
            }
            aiModel.setAiVendor(PlatformAIConstants.AIVendor.PERPLEXITY);
            responseList.add(aiModel);
        }
        return responseList;
    }
}
