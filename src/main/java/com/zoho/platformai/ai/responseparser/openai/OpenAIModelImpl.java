/*
 * Builds a list of models from an OpenAI-style model listing response map, taking each model's id,
 * owner and fine-tuned flag, and tagging every model with the OpenAI vendor.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.AIModelImpl;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenAIModelImpl extends AIModelImpl {
    public OpenAIModelImpl(JSONObject responseObj) {
        // id is required; a missing id throws JSONException.
        super(responseObj.getString("id"));
    }
    public static ResponseList<AIModel> getResponseAsList(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
		OpenAIUtil.checkError(responseMap);
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		JSONArray dataArr = responseObj.getJSONArray("data");
		ResponseListImpl<AIModel> responseList = new ResponseListImpl<>();
		for(int i=0;i<dataArr.length();i++){
			OpenAIModelImpl aiModel = new OpenAIModelImpl(dataArr.getJSONObject(i));
			if(dataArr.getJSONObject(i).has("owned_by")){
				String modelOwnerName = dataArr.getJSONObject(i).getString("owned_by");
				aiModel.setOwnerName(modelOwnerName);
                // Any owner other than system, openai or openai-internal marks the model as
                // fine-tuned, so owner my-org sets the flag while openai does not. Without
                // owned_by, neither the owner nor the flag is set.
                if(!(modelOwnerName.equals("system") || modelOwnerName.equals("openai") || modelOwnerName.equals("openai-internal"))){
                    aiModel.setIsFineTuned(true);
                }
			}
			aiModel.setAiVendor(PlatformAIConstants.AIVendor.OPENAI);
			responseList.add(aiModel);
		}
		return responseList;
	}
}
