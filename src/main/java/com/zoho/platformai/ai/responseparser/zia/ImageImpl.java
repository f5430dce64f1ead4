/*
 * Wraps one generated image URL from a Zia response as an Image. getResponseAsList requires a
 * "response" entry in the map and throws on a top-level "error" in the body. It then copies the
 * body's top-level total_tokens onto the list and makes one ImageImpl for each string in the
 * body's own "response" array.
 */
package com.zoho.platformai.ai.responseparser.zia;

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

    /**
     * revised_prompt is not set anywhere in this class, so getRevised_prompt returns null.
     */
    public ImageImpl(String url) {
        this.url = url;
    }

    @Override
    public String getURL() {
        return this.url;
    }

    @Override
    public String getRevised_prompt() {
        return this.revised_prompt;
    }

    public static ResponseList<Image> getResponseAsList(HashMap<String, Object> responseMap) throws AIException {
        if (!responseMap.containsKey("response")) {
            throw new AIException(new JSONObject().put("error", "Please try again after some time").toString());
        }
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        // Any error key throws, even one holding JSON null; the exception message is the string
        // form of that value.
        if (responseObj.has("error")) {
            throw new AIException(String.valueOf(responseObj.get("error")));
        }
        ResponseListImpl<Image> images = new ResponseListImpl<>();

        // total_tokens is read from the top level of the body, not from a usage object; if it is
        // absent the total is null.
        images.setTotalTokens(responseObj.has("total_tokens") ? responseObj.getInt("total_tokens") : null);
        // getString throws if an element is not a string, so the whole list fails rather than
        // skipping that element.
        JSONArray responseList = responseObj.getJSONArray("response");
        for (int i = 0; i < responseList.length(); i++) {
            images.add(new ImageImpl(responseList.getString(i)));
        }
        return images;
    }

    public String toString() {
        return this.url;
    }
}
