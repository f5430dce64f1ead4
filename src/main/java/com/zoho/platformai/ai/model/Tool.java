package com.zoho.platformai.ai.model;

import org.json.JSONObject;

/**
 * One tool call of a generated message: its id, type, position and the function it calls.
 */
public interface Tool {
	String getType();

	Function getFunction();

	String getId();

	Integer getIndex();

	String getRole();

	String getThought_signature();

	/**
	 * Writes the call in the OpenAI tool_calls shape; null fields leave their keys out.
	 */
	default JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("id", this.getId());
		json.put("type", this.getType());
		json.put("index", this.getIndex());
		// Without a function, the "function" key is left out entirely rather than written as an
		// empty object.
		if (this.getFunction() != null) {
			JSONObject function = new JSONObject();
			function.put("name", this.getFunction().getName());
			// Written as the raw string, not parsed into JSON.
			function.put("arguments", this.getFunction().getArguments());
			json.put("function", function);
		}
		if (this.getThought_signature() != null) {
			json.put("thought_signature", this.getThought_signature());
		}
		return json;
	}
}
