/*
 * Turns the raw response map of an organization costs query into an OrganizationCostsImpl.
 * getResponse checks for an error, reads the paging fields, and builds one
 * OrganizationCostDataImpl per entry of the data array. Each of these holds a time window and the
 * results parsed by parseResultToResponse. Unlike the per-key checks in that helper, the top-level
 * and bucket fields are set unconditionally, so absent keys store null, false or 0.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.organization.costs.OrganizationCostAmount;
import com.zoho.platformai.ai.model.organization.costs.OrganizationCostDataImpl;
import com.zoho.platformai.ai.model.organization.costs.OrganizationCostResult;
import com.zoho.platformai.ai.model.organization.costs.OrganizationCostResultImpl;
import com.zoho.platformai.ai.model.organization.costs.OrganizationCosts;
import com.zoho.platformai.ai.model.organization.costs.OrganizationCostsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses OpenAI Organization Costs API response payloads.
 * This class handles the conversion of JSON response data into structured Java objects
 * for OpenAI Organization Costs API.
 */
public class OpenAIOrganizationCostsResponseImpl {

    /**
     * Converts a raw response map into an OrganizationCosts object.
     * 
     * @param responseMap Raw response map containing the API response data
     * @return Parsed OrganizationCosts object
     * @throws AIException If there's an error in the response
     */
    public static OrganizationCosts getResponse(HashMap<String, Object> responseMap) throws AIException {
        // The error check comes before parsing; the code below assumes a successful body under
        // "response".
        OpenAIUtil.checkError(responseMap);

        // If the entry is absent, String.valueOf gives "null", which the JSONObject constructor
        // rejects with a JSONException.
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        OrganizationCostsImpl cost = new OrganizationCostsImpl();

        // has_more, next_page and object are always set: a missing has_more stores false and a
        // missing or null string stores null.
        boolean hasMore = responseObj.optBoolean("has_more", false);
        cost.setHasMore(hasMore);

        String nextPage = responseObj.optString("next_page", null);
        cost.setNextPage(nextPage);

        String object = responseObj.optString("object", null);
        cost.setObject(object);

        JSONArray dataArr = responseObj.optJSONArray("data");

        // Without a data array the cost list is never set; an empty array sets an empty list.
        if(Objects.nonNull(dataArr)) {
            ArrayList<OrganizationCostDataImpl> resultCostResult = new ArrayList<>();
            for(int i = 0; i < dataArr.length(); i++) {
                JSONObject data = dataArr.optJSONObject(i);

                OrganizationCostDataImpl costData = new OrganizationCostDataImpl();

                // optLong without a default returns 0 for a missing or unreadable time, and the
                // result is boxed, so start and end times are never null.
                Long startTime = data.optLong("start_time");
                costData.setStartTime(startTime);

                Long endTime = data.optLong("end_time");
                costData.setEndTime(endTime);

                String dataObject = data.optString("object", null);
                costData.setObject(dataObject);

                JSONArray results = data.optJSONArray("results");
                
                // An empty or missing results array leaves the bucket's result list unset, but the
                // bucket itself is still added to the outer list.
                if(Objects.nonNull(results) && !results.isEmpty()) {
                    ArrayList<OrganizationCostResult> resultList = new ArrayList<>();
                    for(int j = 0; j < results.length(); j++) {
                        JSONObject result = results.optJSONObject(j);
                        // Non-object entries in results are skipped, so the list can be shorter
                        // than the array.
                        if (Objects.nonNull(result)) {
                        	resultList.add(parseResultToResponse(result));
                        }
                    }
                    costData.setOrgCostResult(resultList);
                }
                resultCostResult.add(costData);
            }
            cost.setOrganizationCostData(resultCostResult);
        }

        return cost;
    }

    /**
     * Helper method to parse a cost result from JSONObject to OrganizationCostResult object.
     * 
     * @param resultJson JSONObject containing the cost result
     * @return OrganizationCostResult object
     */
    private static OrganizationCostResultImpl parseResultToResponse(JSONObject resultJson) {
        OrganizationCostResultImpl responseResult = new OrganizationCostResultImpl();

        // Each field is set only when its key exists, so a result keeps the model's defaults for
        // omitted keys; a count present as null stores 0.
        if (resultJson.has("input_tokens")) {
        	// optInt narrows to int, so a fractional count such as 3.7 is stored as 3.
        	responseResult.setInputTokens(resultJson.optInt("input_tokens", 0));
        }
        if (resultJson.has("num_model_requests")) {
        	responseResult.setNumModelRequests(resultJson.optInt("num_model_requests", 0));
        }
        if (resultJson.has("object")) {
        	responseResult.setObject(resultJson.optString("object", null));
        }
        if (resultJson.has("output_tokens")) {
        	responseResult.setOutputTokens(resultJson.optInt("output_tokens", 0));
        }
        if (resultJson.has("api_key_id")) {
        	responseResult.setApiKeyId(resultJson.optString("api_key_id", null));
        }
        if (resultJson.has("batch")) {
        	responseResult.setBatch(resultJson.optBoolean("batch", false));
        }
        if (resultJson.has("input_audio_tokens")) {
        	responseResult.setInputAudioTokens(resultJson.optInt("input_audio_tokens", 0));
        }
        if (resultJson.has("input_cached_tokens")) {
        	responseResult.setInputCachedTokens(resultJson.optInt("input_cached_tokens", 0));
        }
        if (resultJson.has("model")) {
        	responseResult.setModel(resultJson.optString("model", null));
        }
        if (resultJson.has("output_audio_tokens")) {
        	responseResult.setOutputAudioTokens(resultJson.optInt("output_audio_tokens", 0));
        }
        if (resultJson.has("project_id")) {
        	responseResult.setProjectId(resultJson.optString("project_id", null));
        }
        if (resultJson.has("service_tier")) {
        	responseResult.setServiceTier(resultJson.optString("service_tier", null));
        }
        if (resultJson.has("user_id")) {
        	responseResult.setUserId(resultJson.optString("user_id", null));
        }
        if (resultJson.has("images")) {
        	responseResult.setImages(resultJson.optInt("images", 0));
        }
        if (resultJson.has("size")) {
        	responseResult.setSize(resultJson.optString("size", null));
        }
        if (resultJson.has("source")) {
        	responseResult.setSource(resultJson.optString("source", null));
        }
        if (resultJson.has("characters")) {
        	responseResult.setCharacters(resultJson.optInt("characters", 0));
        }
        if (resultJson.has("seconds")) {
        	responseResult.setSeconds(resultJson.optInt("seconds", 0));
        }
        if (resultJson.has("usage_bytes")) {
        	// usage_bytes is read as a long, while the other counts are ints.
        	responseResult.setUsageBytes(resultJson.optLong("usage_bytes", 0));
        }
        if (resultJson.has("num_sessions")) {
        	responseResult.setNumSessions(resultJson.optInt("num_sessions", 0));
        }
        if (resultJson.has("amount")) {
            JSONObject amountJson = resultJson.optJSONObject("amount");
            // An amount that is not a JSON object is ignored and leaves the amount unset.
            if (Objects.nonNull(amountJson)) {
                OrganizationCostAmount amount = new OrganizationCostAmount();
                if (amountJson.has("currency")) {
                    amount.setCurrency(amountJson.optString("currency", null));
                }
                if (amountJson.has("value")) {
                    // value is read as a double; a present but null value becomes 0.0.
                    amount.setValue(amountJson.optDouble("value", 0));
                }
                responseResult.setAmount(amount);
            }
        }
        if (resultJson.has("line_item")) {
        	responseResult.setLineItem(resultJson.optString("line_item", null));
        }

        return responseResult;
    }
}
