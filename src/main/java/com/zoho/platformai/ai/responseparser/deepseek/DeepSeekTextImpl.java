/*
 * Holds one DeepSeek completion choice as a Text: its text (returned by getData, getText and
 * toString), content, role, reasoning, tool calls and finish reason. DeepSeekTextGenrationImpl
 * fills instances through the setters. setContent writes both content and text, so getData shows
 * the message content. The static getResponseAsList is a lighter path that calls
 * OpenAIUtil.checkError and then reads only each choice's content or text, plus the total token
 * count.
 */
package com.zoho.platformai.ai.responseparser.deepseek;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.responseparser.openai.OpenAIUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation for text.
 */
public class DeepSeekTextImpl implements Text {
    
    /**
     * Holds the value returned by getData, getText and toString; it is written by setText,
     * setContent and the two-argument constructor.
     */
    private String text;
    private List<Tool> tool_calls;
    private String finish_reason;
    private String role;
    private String content;
    private String reasoning_content;

    /**
     * Constructs an object to handle a response text.
     * 
     * @param text      Text content.
     */
    public DeepSeekTextImpl(String text, List<Tool> tool_calls){
        this.text = text;
    }
    
    public DeepSeekTextImpl(){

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
        return this.tool_calls;
    }

    @Override
    public String getFinish_reason() {
        return this.finish_reason;
    }

    @Override
    public String getRole() {
        return this.role;
    }

    /**
     * Get response to text from DeepSeek.
     * 
     * @param responseMap   Response map from DeepSeek.
     * @param aiVendor      Name of AI Vendor.
     * @return              ResponseList of Text objects.
     * @throws AIException  If any error occurred during retrieval.
     */
    public static ResponseList<Text> getResponseAsList(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
        OpenAIUtil.checkError(responseMap);

        JSONObject responseObj =  new JSONObject(String.valueOf(responseMap.get("response")));
        ResponseListImpl<Text> texts = new ResponseListImpl<>();

        if (responseObj.has("usage")){
            
            JSONObject usageObj = responseObj.getJSONObject("usage");
            // A missing "total_tokens" stores null. When "usage" is absent, setTotalTokens is not
            // called at all.
            texts.setTotalTokens(usageObj.has("total_tokens") ? usageObj.getInt("total_tokens") : null);
        }

        JSONArray responseList = responseObj.getJSONArray("choices");
        
        for(int i = 0; i < responseList.length(); i++){
            JSONObject responseDataObj = responseList.getJSONObject(i);

            Text text = null;

            // A choice with neither "message" nor "text" is skipped, so the list can be shorter
            // than "choices".
            if(responseDataObj.has("message")){
                // A message whose content is JSON null, for example a tool-call-only reply, yields
                // a null text here.
                text = new DeepSeekTextImpl(responseDataObj.getJSONObject("message").optString("content", null), null);
            }
            else if(responseDataObj.has("text")){
                // getString requires "text" to be a string; a JSON null or a non-string value
                // throws JSONException.
                text = new DeepSeekTextImpl(responseDataObj.getString("text"), null);
            }

            if(text != null)
                texts.add(text);
        }

        return texts;
    }

    /**
     * Get response text.
     * 
     * @return  Text.
     */
    public String getText(){
        return text;
    }

    public void setText(String text){
        this.text = text;
    }
    
    public void setTool_calls(List<Tool> tool_calls) {
    	this.tool_calls = tool_calls;
    }
    public void setFinish_reason(String finish_reason) {
    	this.finish_reason = finish_reason;
    }
    public void setRole(String role){
    	this.role = role;
    }
    /**
     * Keeps text in step with content so that getData and toString return the message content. A
     * later setText call makes the two differ.
     */
    public void setContent(String content){
    	this.content = content;
    	this.text = content;
    }
    @Override
    public String getReasoning_content() {
        return reasoning_content;
    }
    public void setReasoning_content(String reasoning_content) {
        this.reasoning_content = reasoning_content;
    }

    
    /**
     * Returns response text.
     * 
     * @return  Text.
     */
    @Override
    public String toString(){
        return text;
    }
}
