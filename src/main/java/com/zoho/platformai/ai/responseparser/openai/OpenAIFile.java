/*
 * Maps an OpenAI-style file response map to a file record holding id, creation time and status,
 * after checking the map for errors.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.AIFile;
import com.zoho.platformai.ai.model.AIFileImpl;

import java.util.HashMap;

import org.json.JSONObject;

public class OpenAIFile extends AIFileImpl
{
	public static AIFile getResponse(HashMap<String,Object> responseMap) throws AIAPIException {
		OpenAIUtil.checkError(responseMap);
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		OpenAIFile openAIFile =new OpenAIFile();
		// All three fields are required; a missing one throws JSONException.
		openAIFile.setId(responseObj.getString("id"));
		openAIFile.setCreated_time(responseObj.getLong("created_at"));
		openAIFile.setStatus(responseObj.getString("status"));
		return openAIFile;
	}
}
