package com.zoho.platformai.ai.model;

import java.util.List;

/**
 * Mutable function choice: the mode ("auto", "none", "required", "function", ...) and its names.
 */
public class FunctionChoiceImpl implements FunctionChoice {

	private String type;
	private List<String> functions;

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public List<String> getFunctions() {
		return functions;
	}

	/**
	 * Stored as given; ToolChoiceImpl reads only the first name, and only for modes other than
	 * "none" and "auto".
	 */
	public void setFunctions(List<String> functions) {
		this.functions = functions;
	}
}
