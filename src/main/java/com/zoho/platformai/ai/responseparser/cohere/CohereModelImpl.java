/*
 * Lists the models Cohere reports. After CohereUtil.checkError accepts the response, each object
 * in its "models" array becomes a CohereModelImpl named by that object's "name". Each one is
 * tagged with the Cohere vendor and added in array order.
 */
package com.zoho.platformai.ai.responseparser.cohere;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.AIModelImpl;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CohereModelImpl extends AIModelImpl {
	
	public CohereModelImpl(JSONObject responseObj) {
		super(responseObj.getString("name"));
	}
	
	/**
	 * The vendor tag is always COHERE, whatever aiVendor holds. aiVendor is only used in the error
	 * messages built by checkError.
	 */
	public static ResponseList<AIModel> getResponseAsList(HashMap<String, Object> responseMap, String aiVendor) throws AIAPIException {
		CohereUtil.checkError(responseMap, aiVendor);
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		JSONArray modelsArr = responseObj.getJSONArray("models");
		ResponseListImpl<AIModel> responseList = new ResponseListImpl<>();
		for(int i=0; i<modelsArr.length(); i++){
			CohereModelImpl aiModel = new CohereModelImpl(modelsArr.getJSONObject(i));
			aiModel.setAiVendor(PlatformAIConstants.AIVendor.COHERE);
			responseList.add(aiModel);
		}
		return responseList;
	}
}
