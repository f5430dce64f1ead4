/*
 * Read-only view of one generated message: content, role, finish reason, tool calls and optional
 * reasoning fields, with a default conversion to a JSONObject.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Text {
	String getData();

	String getContent();

	List<Tool> getTool_calls();

	String getFinish_reason();

	String getRole();

	default String getThought_signature() { return null; }

	default String getReasoning_content() { return null; }

	/**
	 * Builds the JSON from the getters. org.json's put drops a key whose value is null, so a null
	 * content, finish_reason or role leaves that key out. A non-null but empty tool list still
	 * yields an empty tool_calls array. getData is not written.
	 */
	default JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("content", this.getContent());
		json.put("finish_reason", this.getFinish_reason());
		json.put("role", this.getRole());
		if (this.getTool_calls() != null) {
			JSONArray toolCalls = new JSONArray();
			for (Tool tool : this.getTool_calls()) {
				toolCalls.put(tool.toJson());
			}
			json.put("tool_calls", toolCalls);
		}
		if (this.getThought_signature() != null) {
			json.put("thought_signature", this.getThought_signature());
		}
		if (this.getReasoning_content() != null) {
			json.put("reasoning_content", this.getReasoning_content());
		}

		return json;
	}
}
