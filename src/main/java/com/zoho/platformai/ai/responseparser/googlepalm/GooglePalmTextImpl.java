/*
 * Holds one generated candidate: answer text, tool calls, finish reason, role, thought signature
 * and reasoning text, each null until set.
 */
package com.zoho.platformai.ai.responseparser.googlepalm;

import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.Tool;

import java.util.List;

public class GooglePalmTextImpl implements Text{
	
	/**
	 * text and content are separate fields: getText, getData and toString read text, while
	 * getContent reads content.
	 */
	private String text;
	private List<Tool> tool_calls;
	private String finish_reason;
	private String role;
	private String thought_signature;
	private String reasoning_content;

	@Override
	public String getContent() {
		return content;
	}
	private String content;

	public GooglePalmTextImpl() {
		
	}
	
	/**
	 * This constructor fills text only, so getContent stays null.
	 */
	public GooglePalmTextImpl(String text) {
		this.text = text;
	}
	
	public String getData() {
		return text;
	}

	public List<Tool> getTool_calls() {
		return tool_calls;
	}
	
	public String getText() {
		return this.text;
	}

	public String getFinish_reason() {
		return finish_reason;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTool_calls(List<Tool> tool_calls) {
		this.tool_calls = tool_calls;
	}
	
	public String toString() {
		return text;
	}

	public void setFinish_reason(String fr) {
		this.finish_reason = fr;
	}

	/**
	 * Setting content also overwrites text, so a later setText changes text alone and the two can
	 * then differ.
	 */
	public void setContent(String content){
		this.content = content;
		this.text = content;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getRole(){
		return this.role;
	}

	public String getThought_signature() {
		return thought_signature;
	}

	public void setThought_signature(String thought_signature) {
		this.thought_signature = thought_signature;
	}

	@Override
	public String getReasoning_content() {
		return reasoning_content;
	}

	public void setReasoning_content(String reasoning_content) {
		this.reasoning_content = reasoning_content;
	}
	
	
}
