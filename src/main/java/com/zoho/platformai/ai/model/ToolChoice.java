/*
 * Tool selection for a request: a function name string and a FunctionChoice object.
 */
package com.zoho.platformai.ai.model;

public interface ToolChoice {
	String getFunction();
	FunctionChoice getFunctionChoice();
}
