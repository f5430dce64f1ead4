/*
 * Wraps one text choice from a SiliconFlow chat or completion response as a Text. The static
 * getResponseAsList first lets SiliconFlowUtil.checkError reject failed calls. It then parses the
 * JSON under the map's "response" key, copies usage.total_tokens onto the list, and builds one
 * instance for each choice that carries a "message" or a "text" field. Instances built by the
 * parser carry only the text. Finish reason, role, content, reasoning content and tool calls stay
 * null unless a setter fills them.
 */
package com.zoho.platformai.ai.responseparser.siliconflow;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.Tool;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiliconFlowTextImpl implements Text {
    private String text;
    private List<Tool> tool_calls;
    private String finish_reason;
    private String role;
    private String content;

    private String reasoning_content;

    public SiliconFlowTextImpl(String text, List<Tool> toolCalls) {
        this.text = text;
        this.tool_calls = toolCalls;
    }

    public SiliconFlowTextImpl() {
    }

    @Override
    public String getData() {
        return this.text;
    }

    @Override
    public String getContent() {
        return this.content;
    }

    @Override
    public List<Tool> getTool_calls() {
        return tool_calls;
    }

    @Override
    public String getFinish_reason() {
        return finish_reason;
    }

    @Override
    public String getRole() {
        return role;
    }

    public static ResponseList<Text> getResponseAsList(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
        SiliconFlowUtil.checkError(responseMap);
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        ResponseListImpl<Text> texts = new ResponseListImpl<>();
        if (responseObj.has("usage")) {
            JSONObject usageObj = responseObj.getJSONObject("usage");
            // If usage has no total_tokens, the list's total is set to null rather than zero.
            texts.setTotalTokens(usageObj.has("total_tokens") ? usageObj.getInt("total_tokens") : null);
        }

        // getJSONArray throws a JSONException when "choices" is missing, so such a body fails
        // instead of giving an empty list.
        JSONArray responseList = responseObj.getJSONArray("choices");
        for (int i = 0; i < responseList.length(); i++) {
            JSONObject responseDataObj = responseList.getJSONObject(i);
            Text text = null;
            if (responseDataObj.has("message")) {
                // optString with a null default keeps a missing or JSON-null content as null
                // rather than "". Tool calls are not read from the message.
                text = new SiliconFlowTextImpl(responseDataObj.getJSONObject("message").optString("content", null), null);
            } else if (responseDataObj.has("text")) {
                text = new SiliconFlowTextImpl(responseDataObj.getString("text"), null);
            }
            // A choice with neither a message nor a text is skipped, so the list can be shorter
            // than the choices array.
            if (text != null) {
                texts.add(text);
            }
        }
        return texts;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTool_calls(List<Tool> tool_calls) {
        this.tool_calls = tool_calls;
    }

    public void setFinish_reason(String finish_reason) {
        this.finish_reason = finish_reason;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Writes both text and content, so getData and toString return the same value afterwards;
     * setText changes only text.
     */
    public void setContent(String content) {
        this.text = content;
        this.content = content;
    }

    @Override
    public String getReasoning_content() {
        return reasoning_content;
    }

    public void setReasoning_content(String reasoning_content) {
        this.reasoning_content = reasoning_content;
    }

    public String toString() {
        return this.text;
    }
}
