/*
 * Turns a SiliconFlow model-listing response into AIModel entries. It runs checkError first, then
 * builds one model per "data" element from its "id", records "owned_by" as the owner when present
 * and sets the vendor to SILICONFLOW. Any model whose owner is not "siliconflow" is flagged as
 * fine-tuned. Without "owned_by", neither the owner nor the flag is set.
 */
package com.zoho.platformai.ai.responseparser.siliconflow;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.AIModelImpl;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiliconFlowModelImpl extends AIModelImpl {
    
    public SiliconFlowModelImpl(JSONObject responseObj) {
        // getString throws when "id" is missing or not a string.
        super(responseObj.getString("id"));
    }

    public static ResponseList<AIModel> getResponseAsList(HashMap<String, Object> responseMap,String aiVendor) throws AIException {
        SiliconFlowUtil.checkError(responseMap);
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        JSONArray dataArr = responseObj.getJSONArray("data");
        ResponseListImpl<AIModel> responseList = new ResponseListImpl<>();
        for (int i = 0; i < dataArr.length(); i++) {
            SiliconFlowModelImpl aiModel = new SiliconFlowModelImpl(dataArr.getJSONObject(i));
            if (dataArr.getJSONObject(i).has("owned_by")) {
                String modelOwnerName = dataArr.getJSONObject(i).getString("owned_by");
                aiModel.setOwnerName(modelOwnerName);
                // The comparison is exact and case-sensitive: owner "siliconflow" stays unflagged,
                // while "SiliconFlow" or any other owner is flagged as fine-tuned.
                if(!modelOwnerName.equals("siliconflow")){
                    aiModel.setIsFineTuned(true);
                }
            }
            aiModel.setAiVendor(PlatformAIConstants.AIVendor.SILICONFLOW);
            responseList.add(aiModel);
        }
        return responseList;
    }
}
