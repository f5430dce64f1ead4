/*
 * Read-only view of a tool call's outcome: name, type, id, role, content, index and a success
 * flag.
 */
package com.zoho.platformai.ai.model;

public interface ToolResult {
	String getName();

	String getType();

	String getId();

	String getRole();

	String getContent();
	Integer getIndex();

	boolean isSuccess();
}
