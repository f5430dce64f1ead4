/*
 * Holds one reply for the Text interface: text, role, finish reason, tool calls and reasoning,
 * each filled through a setter or the text constructor.
 */
package com.zoho.platformai.ai.responseparser.anthropic;

import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.Tool;

import java.util.List;

public class AnthropicTextImpl implements Text {

	@Override
	public String getContent() {
		
		return content;
	}

	private String text;

	private List<Tool> tool_calls;

	private String finish_reason;

	private String role;

	private String content;

	public AnthropicTextImpl() {

	}

	/**
	 * Used for the completion shape. content stays null here, so getContent returns null while
	 * getData returns the text.
	 */
	public AnthropicTextImpl(String text) {

		this.text = text;
	}

	@Override
	public String getData() {

		return text;
	}

	@Override
	public List<Tool> getTool_calls() {

		return tool_calls;
	}

	public String getText() {

		return text;
	}

	@Override
	public String getFinish_reason() {

		return finish_reason;
	}

	public void setText(String text) {

		this.text = text;
	}

	public void setTool_calls(List<Tool> tool_calls) {

		this.tool_calls = tool_calls;
	}

	@Override
	public String toString() {

		return text;
	}

	public void setFinish_reason(String fr) {

		this.finish_reason = fr;
	}

	/**
	 * Sets both content and text, so getContent, getData, getText and toString agree afterwards.
	 */
	public void setContent(String string) {

		this.content = string;
		
		this.text = string;
	}

	public void setRole(String role) {
		
		this.role = role;
	}
	
	@Override
	public String getRole() {

		return role;
	}

	private String reasoning_content;

	@Override
	public String getReasoning_content() {

		return reasoning_content;
	}

	public void setReasoning_content(String reasoning_content) {

		this.reasoning_content = reasoning_content;
	}
}
