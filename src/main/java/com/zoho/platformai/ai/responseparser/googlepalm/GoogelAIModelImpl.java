/*
 * Converts a Google model-listing response into AIModel entries tagged with the Google AI vendor,
 * after GooglePalmUtil.checkError has rejected failed responses.
 */
package com.zoho.platformai.ai.responseparser.googlepalm;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.AIModelImpl;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogelAIModelImpl extends AIModelImpl{
	public GoogelAIModelImpl(String name) {
		super(name);
	}
	public static ResponseList<AIModel> getResponseAsList(HashMap<String, Object> responseMap) throws AIException {
		GooglePalmUtil.checkError(responseMap);
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		
		ResponseListImpl<AIModel> responseList = new ResponseListImpl<AIModel>();
		JSONArray models = responseObj.getJSONArray("models");
		for(int i = 0; i< models.length(); i++) {
			String name = models.getJSONObject(i).getString("name");
			
			// Names arrive as "models/<id>" and only the segment after the first slash is kept, so
			// "models/gemini-pro" becomes "gemini-pro". A name with no slash throws
			// ArrayIndexOutOfBoundsException.
			GoogelAIModelImpl aiModel = new GoogelAIModelImpl(name.split("/")[1]);
			aiModel.setAiVendor(PlatformAIConstants.AIVendor.GOOGLE_AI);
			responseList.add(aiModel);
		}
		return responseList;
	}

}
