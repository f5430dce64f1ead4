package com.zoho.platformai.ai.model;

import org.json.JSONObject;

/**
 * A function, either declared as a tool (description and parameters) or called (arguments).
 */
public interface Function {
	String getName();

	String getDescription();

	JSONObject getParameters();

	/**
	 * Arguments stay one raw string, while parameters is already a JSONObject.
	 */
	String getArguments();
}
