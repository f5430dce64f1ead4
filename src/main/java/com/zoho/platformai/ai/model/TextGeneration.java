/*
 * Read-only view of a whole generation response: identity, timing, model, usage, the list of
 * generated Text items and top-level tool calls. toJson assembles these into one JSONObject by
 * delegating nested parts to their own toJson methods.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface TextGeneration {
	String getId();

	String getObject();

	Long getCreated_time();

	Usage getUsage();

	String getModel();

	List<Text> getData();

	String getSystem_fingerprint();

	boolean isStream();

	List<Tool> getTool_calls();
	String getRole();
	String getContent();
	String getFinish_reason();

	/**
	 * stream is a primitive, so its key is always present; other top-level values drop their key
	 * when null. usage, data and tool_calls are added only when non-null and are built through
	 * Usage.toJson, Text.toJson and Tool.toJson, so each nested element follows its own
	 * serialization rules.
	 */
	default JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("id", this.getId());
		json.put("object", this.getObject());
		json.put("created_time", this.getCreated_time());
		json.put("model", this.getModel());
		json.put("system_fingerprint", this.getSystem_fingerprint());
		json.put("stream", this.isStream());
		json.put("role", this.getRole());
		json.put("content", this.getContent());
		json.put("finish_reason", this.getFinish_reason());
		
		if (this.getUsage() != null) {
			json.put("usage", this.getUsage().toJson());
		}
		if (this.getData() != null) {
			JSONArray data = new JSONArray();
			for (Text text : this.getData()) {
				data.put(text.toJson());
			}
			json.put("data", data);
		}
		if (this.getTool_calls() != null) {
			JSONArray toolCalls = new JSONArray();
			for (Tool tool : this.getTool_calls()) {
				toolCalls.put(tool.toJson());
			}
			json.put("tool_calls", toolCalls);
		}
		
		return json;
	}
}
