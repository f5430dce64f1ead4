/*
 * Combines two Google token-count responses, one for the input and one for the output, into a
 * TokenGeneration. getResponse checks both maps with GooglePalmUtil.checkError before parsing
 * either, then copies each tokenCount. getResponse fills no token lists, so for its results those
 * getters return null.
 */
package com.zoho.platformai.ai.responseparser.googlepalm;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.TokenGeneration;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePalmTokenImpl implements TokenGeneration{
	
	JSONArray inputTokensList;

	JSONArray inputTokensStringList;

	JSONArray outputTokensList;

	JSONArray outputTokensStringList;

	Integer inputTokens;
	
	Integer outputTokens;
	
	Integer totalTokens;
	
	public void setInputTokens(int inputTokens){
		this.inputTokens=inputTokens;
	}
	
	public void setOutputTokens(int outputTokens){
		this.outputTokens=outputTokens;
	}

	@Override
	public Integer getInputTokens() {
		return inputTokens;
	}

	@Override
	public Integer getOutputTokens() {
		return outputTokens;
	}

	@Override
	public JSONArray getOutputTokensList() {
		return outputTokensList;
	}

	@Override
	public JSONArray getOutputTokensStringList() {
		return outputTokensStringList;
	}

	@Override
	public JSONArray getInputTokensList() {
		return inputTokensList;
	}

	@Override
	public JSONArray getInputTokensStringList() {
		return inputTokensStringList;
	}

	@Override
	public Integer getTotalTokens() {
		// The total is computed on first call and cached: with 12 input and 30 output tokens, the
		// first call stores and returns 42. If either count is 0, the method returns 0 without
		// caching, so the total is 0 even when the other count is positive.
		if(totalTokens!=null)
			return totalTokens;
		else {
			if(outputTokens!=0 && inputTokens!=0) {
				totalTokens = inputTokens + outputTokens;
				return totalTokens;
			}
			return 0;
		}
	}


	public static TokenGeneration getResponse(HashMap<String, Object> inputResponseMap,
			HashMap<String, Object> outputResponseMap, String aiVendor) throws AIAPIException{
		GooglePalmTokenImpl tokenGeneration = new GooglePalmTokenImpl();
		GooglePalmUtil.checkError(inputResponseMap);
		GooglePalmUtil.checkError(outputResponseMap);
		JSONObject inputResponseObj = new JSONObject(String.valueOf(inputResponseMap.get("response")));
		JSONObject outputResponseObj = new JSONObject(String.valueOf(outputResponseMap.get("response")));
		tokenGeneration.setInputTokens(inputResponseObj.getInt("tokenCount"));
		tokenGeneration.setOutputTokens(outputResponseObj.getInt("tokenCount"));

		return tokenGeneration;
	}

}
