package com.zoho.platformai.ai.responseparser.deepseek;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.AIModelImpl;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response implementation for DeepSeek model.
 */
public class DeepSeekModelImpl extends AIModelImpl {
    
    /**
     * Construct a DeepSeek model object.
     * 
     * @param responseObj   Response JSON Object for DeepSeek model.
     */
    public DeepSeekModelImpl(JSONObject responseObj){
        // The id key is mandatory: a model entry without "id" throws JSONException from getString
        // before any other field is read.
        super(responseObj.getString("id"));
    }

    /**
     * Translate response map from DeepSeek to list of AIModel objects.
     * 
     * @param responseMap   Response map from DeepSeek
     * @param aiVendor      Name of AI vendor
     * @return              List of DeepSeek AI models.
     * @throws AIException  If any error occurred during retrieval.
     */
    public static ResponseList<AIModel> getResponseAsList(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
        // Error responses are turned into an AIAPIException here, so the parsing below may assume
        // a JSON object with a "data" array.
        DeepSeekUtil.checkError(responseMap);

        JSONObject responseObj =  new JSONObject(String.valueOf(responseMap.get("response")));

        JSONArray dataArr = responseObj.getJSONArray("data");
        ResponseListImpl<AIModel> responseList = new ResponseListImpl<>();
        for(int i = 0; i < dataArr.length(); i++){
            
            DeepSeekModelImpl aiModel = new DeepSeekModelImpl(dataArr.getJSONObject(i));

            // Entries without "owned_by" keep no owner name and are never marked fine-tuned.
            if(dataArr.getJSONObject(i).has("owned_by")){

                String modelOwnerName = dataArr.getJSONObject(i).getString("owned_by");

                aiModel.setOwnerName(modelOwnerName);

                // Any owner other than exactly "deepseek" (case-sensitive) is treated as a
                // fine-tuned model.
                if (!modelOwnerName.equals("deepseek")){
                    aiModel.setIsFineTuned(true);
                }
            }

            // The vendor is always set to DEEPSEEK; the aiVendor argument is not used.
            aiModel.setAiVendor(PlatformAIConstants.AIVendor.DEEPSEEK);
                            
            responseList.add(aiModel);
        }
        return responseList;            
    }
}
