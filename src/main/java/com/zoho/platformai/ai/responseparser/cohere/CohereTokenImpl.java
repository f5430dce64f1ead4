/*
 * Reports token lists and counts for an input and an output, taken from two Cohere responses that
 * each carry "tokens" and "token_strings" arrays. getResponse checks both response maps and then
 * fills the four lists. Setting each string list also sets the matching count to that list's
 * length, and getTotalTokens sums the two counts.
 */
package com.zoho.platformai.ai.responseparser.cohere;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.TokenGeneration;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CohereTokenImpl implements TokenGeneration {

	JSONArray inputTokensList;
	JSONArray inputTokensStringList;
	JSONArray outputTokensList;
	JSONArray outputTokensStringList;
	Integer inputTokens;
	Integer outputTokens;
	Integer totalTokens;

	public void setInputTokens(int inputTokens) {
		this.inputTokens = inputTokens;
	}

	public void setOutputTokens(int outputTokens) {
		this.outputTokens = outputTokens;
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

	public void setOutputTokensList(JSONArray outputTokensList) {
		this.outputTokensList = outputTokensList;
	}

	/**
	 * Counts come from the string list, not the token list: 5 token strings set the output count
	 * to 5.
	 */
	public void setOutputTokensStringList(JSONArray outputTokensStringList) {
		this.outputTokensStringList = outputTokensStringList;
		setOutputTokens(outputTokensStringList.length());
	}

	@Override
	public JSONArray getInputTokensList() {
		return inputTokensList;
	}

	public void setInputTokensList(JSONArray inputTokensList) {
		this.inputTokensList = inputTokensList;
	}

	@Override
	public JSONArray getInputTokensStringList() {
		return inputTokensStringList;
	}

	public void setInputTokensStringList(JSONArray inputTokensStringList) {
		this.inputTokensStringList = inputTokensStringList;
		setInputTokens(this.inputTokensStringList.length());
	}

	/**
	 * Returns 0 unless both counts are nonzero. Otherwise the sum is cached on the first call,
	 * e.g. 4 input and 6 output give 10 now and on every later call. Both string-list setters must
	 * have run first so that both counts are set.
	 */
	@Override
	public Integer getTotalTokens() {
		if(totalTokens != null) {
			return totalTokens;
		}
		if(outputTokens != 0 && inputTokens != 0) {
			totalTokens = inputTokens + outputTokens;
			return totalTokens;
		}
		return 0;
	}

	public static TokenGeneration getResponse(HashMap<String, Object> inputResponseMap, HashMap<String, Object> outputResponseMap, String aiVendor) throws AIAPIException{
		CohereTokenImpl tokenGeneration = new CohereTokenImpl();
		// Both maps are checked before any parsing, so an error in the output response throws even
		// when the input one is valid. Missing "tokens" or "token_strings" arrays then throw from
		// org.json.
		CohereUtil.checkError(inputResponseMap, aiVendor);
		CohereUtil.checkError(outputResponseMap, aiVendor);
		JSONObject inputResponseObj = new JSONObject(String.valueOf(inputResponseMap.get("response")));
		JSONObject outputResponseObj = new JSONObject(String.valueOf(outputResponseMap.get("response")));
		tokenGeneration.setInputTokensList(inputResponseObj.getJSONArray("tokens"));
		tokenGeneration.setInputTokensStringList(inputResponseObj.getJSONArray("token_strings"));
		tokenGeneration.setOutputTokensList(outputResponseObj.getJSONArray("tokens"));
		tokenGeneration.setOutputTokensStringList(outputResponseObj.getJSONArray("token_strings"));
		return tokenGeneration;
	}
}
