/*
 * Mutable Tool implementation. Setters store type, function, id, index, role and thought
 * signature, and getters return each unchanged. Every field starts null until set.
 */
package com.zoho.platformai.ai.model;

public class ToolImpl implements Tool {

	private String type;

	private Function function;

	private String id;
	/**
	 * Boxed, so null means no position was given, as opposed to index 0.
	 */
	private Integer index;
	private String role;

	/**
	 * The underscore in the field and its accessors matches the Tool method getThought_signature,
	 * which the accessor below overrides.
	 */
	private String thought_signature;

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public Function getFunction() {
		return function;
	}

	public void setFunction(Function function) {
		this.function = function;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public Integer getIndex() {
		return index;
	}
	public void setRole(String role) {
		this.role = role;
	}

	@Override
	public String getRole() {
		return role;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	@Override
	public String getThought_signature() { return thought_signature; }

	public void setThought_signature(String thought_signature) { this.thought_signature = thought_signature; }

}
