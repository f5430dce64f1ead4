package com.zoho.platformai.ai.model;

import java.util.List;

/**
 * One chat message of a request. It holds either plain content, content parts, tool calls or
 * tool results, as DataFormatter fills it; the unset ones stay null.
 */
public class Message {

	private String role;
	private String content;
	private List<AIMessageContent> contents;
	/**
	 * Tool calls made by this message, not tool definitions; null when the message makes no calls.
	 */
	private List<Tool> tools;
	/**
	 * Results of earlier tool calls; null unless the message carries them.
	 */
	private List<ToolResult> toolResults;
	/**
	 * Null unless set; it sits at message level, while each Tool and content part carries its own.
	 */
	private String thought_signature;

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<AIMessageContent> getContents() {
		return contents;
	}

	public void setContents(List<AIMessageContent> contents) {
		this.contents = contents;
	}

	public List<Tool> getTools() {
		return tools;
	}

	public void setTools(List<Tool> tools) {
		this.tools = tools;
	}

	public List<ToolResult> getToolResults() {
		return toolResults;
	}

	public void setToolResults(List<ToolResult> toolResults) {
		this.toolResults = toolResults;
	}

	public String getThought_signature() {
		return thought_signature;
	}

	public void setThought_signature(String thought_signature) {
		this.thought_signature = thought_signature;
	}
}
