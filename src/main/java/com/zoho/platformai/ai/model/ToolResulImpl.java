/*
 * Plain holder that a caller fills through setters and reads through the ToolResult view; every
 * String field and the index stay null until set.
 */
package com.zoho.platformai.ai.model;

/**
 * Mutable tool result; success is false until set.
 */
public class ToolResulImpl implements ToolResult {

	private String id;
	private String role;
	private String type;
	private String content;
	private String name;
	private boolean success;
	private Integer index;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public Integer getIndex() {
		return index;
	}

	/**
	 * index is boxed, so an unset position reads as null rather than 0, unlike success, which
	 * reads as false.
	 */
	public void setIndex(Integer index) {
		this.index = index;
	}
}
