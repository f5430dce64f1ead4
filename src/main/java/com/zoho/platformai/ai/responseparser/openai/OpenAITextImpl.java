/*
 * Holds one choice's output (text or tool calls, with finish reason, role and reasoning text) as
 * the library's Text type, and offers a lighter list parser for OpenAI replies. The two-argument
 * constructor and setContent keep text and content equal, while setText changes only text, so
 * getData and getContent can then differ.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.Tool;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenAITextImpl implements Text
{
    private String text;
    private List<Tool> tool_calls;
    private String finish_reason;
    private String role;
    private String content;

    private String reasoning_content;

    /**
     * Callers in this package set either text or toolCalls and pass null for the other.
     */
    public OpenAITextImpl(String text, List<Tool> toolCalls)
    {
        this.text=text;
        this.content=text;
        this.tool_calls=toolCalls;
    }
    /**
     * Leaves every field null, for callers that fill it through setters.
     */
    public OpenAITextImpl(){}

    @Override
    public String getData()
    {
        return text;
    }

    @Override
    public String getContent()
    {
        return content;
    }

    @Override
    public List<Tool> getTool_calls()
    {
        return tool_calls;
    }

    @Override
    public String getFinish_reason()
    {
        return finish_reason;
    }

    @Override
    public String getRole()
    {
        return role;
    }

    /**
     * Lighter parser that keeps only the texts and the total token count. It requires "choices";
     * a message whose content is null, as in tool-call responses, gives a null text.
     */
    public static ResponseList<Text> getResponseAsList(HashMap<String, Object> responseMap, String aiVendor) throws AIException
    {
        // checkError runs first, so error replies throw before any list is built.
        OpenAIUtil.checkError(responseMap);
        JSONObject responseObj=new JSONObject(String.valueOf(responseMap.get("response")));
        ResponseListImpl<Text> texts=new ResponseListImpl<>();
        if(responseObj.has("usage"))
        {
            JSONObject usageObj=responseObj.getJSONObject("usage");
            // A usage block without total_tokens sets the total to null; with no usage block the
            // total is not set at all.
            texts.setTotalTokens(usageObj.has("total_tokens")?usageObj.getInt("total_tokens"):null);
        }
        JSONArray responseList=responseObj.getJSONArray("choices");
        for(int i=0;i<responseList.length();i++)
        { 
            JSONObject responseDataObj=responseList.getJSONObject(i);
            Text text=null;
            if(responseDataObj.has("message"))
            {
                text=new OpenAITextImpl(responseDataObj.getJSONObject("message").optString("content",null),null);
            }
            else if(responseDataObj.has("text"))
            {
                text=new OpenAITextImpl(responseDataObj.getString("text"),null);
            }
            // Choices with neither "message" nor "text" are skipped, so the list may be shorter
            // than choices, and no finish reason or tool calls are kept.
            if(text!=null)
            {
                texts.add(text); 
            }
        }

        return texts;
    }

    public String getText() {
        return this.text;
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
     * Unlike setText, this also updates text, keeping getData in step with getContent.
     */
    public void setContent(String content) {
        this.text = content;
        this.content = content;
    }
    
    @Override
    public String getReasoning_content() {
        return this.reasoning_content;
    }

    public void setReasoning_content(String reasoning_content) {
        this.reasoning_content = reasoning_content;
    }

    /**
     * Returns the text data as String.
     */
    @Override
	public String toString() { 
		// Returns null for tool-call results, since their text is null.
		return this.text; 
	}
}
