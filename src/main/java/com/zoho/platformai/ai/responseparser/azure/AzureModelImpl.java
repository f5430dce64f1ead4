/*
 * Turns a model-listing response into a list of models. The response map is first passed to
 * AzureUtil.checkError, then each entry of the "data" array becomes one AzureModelImpl named by
 * its "id", kept in array order.
 */
package com.zoho.platformai.ai.responseparser.azure;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.AIModelImpl;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureModelImpl extends AIModelImpl {

	public AzureModelImpl(JSONObject responseObj) {
		super(responseObj.getString("id"));
	}

	/**
	 * This runs only after checkError returns, so "response" is present and parses as a JSON
	 * object. A missing "data" array or "id" key still throws from org.json.
	 */
	public static ResponseList<AIModel> getResponseAsList(HashMap<String, Object> responseMap) throws AIException {
		AzureUtil.checkError(responseMap);
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		JSONArray dataArr = responseObj.getJSONArray("data");
		ResponseListImpl<AIModel> responseList = new ResponseListImpl<>();
		for (int i = 0; i < dataArr.length(); i++) {
			AzureModelImpl aiModel = new AzureModelImpl(dataArr.getJSONObject(i));
			responseList.add(aiModel);
		}
		return responseList;
	}
}
