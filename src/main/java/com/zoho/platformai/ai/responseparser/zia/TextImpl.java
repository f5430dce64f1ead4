/*
 * Wraps one generated text from a Zia response as a Text, with an optional string-to-string
 * attribute map. getResponseAsList follows the same path as the image parser. It requires a
 * "response" entry, throws on a top-level "error", copies total_tokens, then makes one TextImpl
 * for each string in the body's "response" array. Content, finish reason and role are always null
 * here, and tool calls stay null because nothing in this class assigns them.
 */
package com.zoho.platformai.ai.responseparser.zia;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.Tool;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextImpl implements Text {

    private String text;
    private List<Tool> toolCalls;
    private HashMap<String, String> attributes;

    public TextImpl() {
    }

    public TextImpl(String text) {
        this.text = text;
    }

    @Override
    public String getData() {
        return this.text;
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public List<Tool> getTool_calls() {
        return toolCalls;
    }

    @Override
    public String getFinish_reason() {
        return null;
    }

    @Override
    public String getRole() {
        return null;
    }

    public static ResponseList<Text> getResponseAsList(HashMap<String, Object> responseMap) throws AIException {
        // The thrown message is a small JSON object text with an "error" field, not a plain
        // sentence, so callers reading it must parse it.
        if (!responseMap.containsKey("response")) {
            throw new AIException(new JSONObject().put("error", "Please try again after some time").toString());
        }
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        // has is true even for a JSON-null error, so such a body throws with the message "null".
        if (responseObj.has("error")) {
            throw new AIException(String.valueOf(responseObj.get("error")));
        }
        ResponseListImpl<Text> texts = new ResponseListImpl<>();
        texts.setTotalTokens(responseObj.has("total_tokens") ? responseObj.getInt("total_tokens") : null);
        // A missing "response" array throws JSONException, and a non-string element fails the
        // whole call.
        JSONArray responseList = responseObj.getJSONArray("response");
        for (int i = 0; i < responseList.length(); i++) {
            texts.add(new TextImpl(responseList.getString(i)));
        }
        return texts;
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Adds one pair and creates the map on first use, so no map has to be set beforehand. A
     * repeated key replaces its earlier value.
     */
    public void setAttributes(String key, String value) {
        if (this.attributes == null) {
            this.attributes = new HashMap<>();
        }
        this.attributes.put(key, value);
    }

    public String toString() {
        return this.text;
    }
}
