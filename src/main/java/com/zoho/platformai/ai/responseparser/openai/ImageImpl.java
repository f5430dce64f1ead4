/*
 * Represents one generated image and builds lists of them from OpenAI-style responses. Each image
 * holds a URL or base64 payload plus an optional revised prompt. The list builder checks the
 * response for errors, then wraps each usable data entry.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Image;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageImpl implements Image {
    private String url;
    private String revised_prompt;

    public ImageImpl(String url) {
        this.url = url;
    }

    public ImageImpl(String url, String revised_prompt) {
        this.url = url;
        this.revised_prompt = revised_prompt;
    }

    @Override
    public String getRevised_prompt() {

        return this.revised_prompt;
    }

    @Override
    public String getURL() {

        return this.url;
    }

    public static ResponseList<Image> getResponseAsList(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
		OpenAIUtil.checkError(responseMap);
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        ResponseListImpl<Image> images = new ResponseListImpl<>();
        // total_tokens is optional; when it is absent the list's total is null rather than 0.
        images.setTotalTokens(responseObj.has("total_tokens") ? responseObj.getInt("total_tokens") : null);
		JSONArray responseList = responseObj.getJSONArray("data");
		for (int i = 0; i < responseList.length(); i++) {
			JSONObject responseDataObj = responseList.getJSONObject(i);
			// Unlike ImageGenerationImpl, revised prompts are not read here, so every image from
			// this path returns null for getRevised_prompt. Entries lacking both url and b64_json
			// are skipped.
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
