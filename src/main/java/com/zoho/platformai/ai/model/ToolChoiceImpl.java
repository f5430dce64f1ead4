package com.zoho.platformai.ai.model;

import java.util.List;

/**
 * Tool choice as set from a request. The plain function name is taken from the function choice:
 * "none" and "auto" stay as they are, any other mode names its first function, or the mode itself
 * when it names none.
 */
public class ToolChoiceImpl implements ToolChoice {

	private FunctionChoice functionChoice;

	@Override
	public String getFunction() {
		if (functionChoice == null) {
			return null;
		}
		String type = functionChoice.getType();
		List<String> functions = functionChoice.getFunctions();
		// For example, "function" with ["lookup"] gives "lookup", "auto" gives "auto", and
		// "required" with no names gives "required".
		if ("none".equals(type) || "auto".equals(type) || functions == null || functions.isEmpty()) {
			return type;
		}
		return functions.get(0);
	}

	@Override
	public FunctionChoice getFunctionChoice() {
		return functionChoice;
	}

	public void setFunctionChoice(FunctionChoice functionChoice) {
		this.functionChoice = functionChoice;
	}
}
