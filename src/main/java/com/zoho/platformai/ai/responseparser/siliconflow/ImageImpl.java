/*
 * One generated image: a URL or base64 payload plus an optional revised prompt. getResponseAsList
 * is a second SiliconFlow image parser that returns a ResponseList instead of an ImageGeneration.
 * After the error check it copies the top-level "total_tokens" onto the list, or null when absent.
 * It then adds one ImageImpl per "data" entry that has "url" or "b64_json", without revised
 * prompts. toString returns the url, so printing an image prints its link or payload.
 */
package com.zoho.platformai.ai.responseparser.siliconflow;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Image;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageImpl implements Image{
    private String url;
    private String revised_prompt;

    /**
     * With this constructor revised_prompt stays null.
     */
    public ImageImpl(String url) {
        this.url = url;
    }
    public ImageImpl(String url, String revised_prompt) {
        this.url = url;
        this.revised_prompt = revised_prompt;
    }

    @Override
    public String getRevised_prompt() {
        return revised_prompt;
    }

    @Override
    public String getURL() {
        return url;
    }

    public static ResponseList<Image> getResponseAsList(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
        SiliconFlowUtil.checkError(responseMap);
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        ResponseListImpl<Image> images = new ResponseListImpl<>();
        // A present "total_tokens" that getInt cannot convert throws JSONException.
        images.setTotalTokens(responseObj.has("total_tokens") ? responseObj.getInt("total_tokens") : null);
        JSONArray responseList = responseObj.getJSONArray("data");

        for (int i = 0; i < responseList.length(); i++) {
            JSONObject responseDataObj = responseList.getJSONObject(i);
            String url = null;
            if (responseDataObj.has("url")) {
                url = responseDataObj.getString("url");

            } else if (responseDataObj.has("b64_json")) {
                url = responseDataObj.getString("b64_json");
            }
            if (url != null) {
                images.add(new ImageImpl(url));
            }
        }
        return images;
    }
    @Override
    public String toString() {
        return url;
    }
}
