/*
 * Holds one generated choice for the Text interface. getData, getText and toString all return the
 * text field, and setContent writes both content and text. getResponseAsList is a lighter parse
 * that keeps only each choice's text and the total token count.
 */
package com.zoho.platformai.ai.responseparser.ollama;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.Tool;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OllamaTextImpl implements Text{
	private String text;
	private List<Tool> tool_calls;
	private String finish_reason;
	
	private String role;
	private String content;
	
	private String reasoning_content;
	
	/**
	 * Sets only text and tool calls; role, content, finish reason and reasoning stay null.
	 */
	public OllamaTextImpl(String text, List<Tool> toolCalls) {
		this.text = text;
		this.tool_calls = toolCalls;
	}
	
	public OllamaTextImpl() {
		
	}
	
	@Override
	public String getData() {
		return text;
	}
	
	@Override
	public String getContent() {
		return content;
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
	
	@Override
	public String getReasoning_content() {
		return reasoning_content;
	}
	
	public void setReasoning_content(String reasoning_content) {
		this.reasoning_content = reasoning_content;
	}

	/**
	 * Requires a "choices" array, since getJSONArray throws without one. Choices with neither
	 * "message" nor "text" are skipped, so the list can be shorter than the array.
	 */
	public static ResponseList<Text> getResponseAsList(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
		
		OllamaUtil.checkError(responseMap);
		
		JSONObject responseObj=new JSONObject(String.valueOf(responseMap.get("response")));
		
		ResponseListImpl<Text> texts = new ResponseListImpl<Text>();
		if(responseObj.has("usage")){
			JSONObject usageObj = responseObj.getJSONObject("usage");
			// A usage object without "total_tokens" leaves the total null rather than 0.
			texts.setTotalTokens(usageObj.has("total_tokens") ? usageObj.getInt("total_tokens") : null);
		}
		JSONArray responseList = responseObj.getJSONArray("choices");
		for(int i = 0; i < responseList.length(); i++){
			JSONObject responseDataObj = responseList.getJSONObject(i);
			Text text = null;
			if(responseDataObj.has("message")){
				// optString with a null default means that a message without content, as in a
				// tool-call-only reply, gives a null text.
				text = new OllamaTextImpl(responseDataObj.getJSONObject("message").optString("content", null), null);
			}else if(responseDataObj.has("text")){
				text = new OllamaTextImpl(responseDataObj.getString("text"), null);
			}
			if(text != null){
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
	public void setContent(String content) {
		this.content = content;
		// Because text is overwritten here, only a later setText call makes text differ from
		// content.
		this.text = content;
	}
	
	@Override
	public String toString() {
		return text;
	}

}
