/*
 * Stores each value exactly as set, with no checks across fields. createdTime is boxed and stays
 * null until setCreatedTime runs, while stream defaults to false.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

/**
 * Mutable text generation that the vendor parsers fill. Role, content and tool calls live on each
 * Text of the data list, so the generation-level getters for them return null.
 */
public class TextGenerationImpl implements TextGeneration {

	private String id;
	private String object;
	private Long createdTime;
	private Usage usage;
	private String model;
	private List<Text> data;
	private String system_fingerprint;
	private boolean stream;
	private String finish_reason;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	/**
	 * Reads the createdTime field under the interface's snake_case name, while the setter keeps
	 * the camelCase name, so the two do not form a matching bean pair.
	 */
	@Override
	public Long getCreated_time() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	@Override
	public Usage getUsage() {
		return usage;
	}

	public void setUsage(Usage usage) {
		this.usage = usage;
	}

	@Override
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	@Override
	public List<Text> getData() {
		return data;
	}

	/**
	 * Keeps the list by reference, so entries the caller adds or changes later are what getData
	 * returns.
	 */
	public void setData(List<Text> data) {
		this.data = data;
	}

	@Override
	public String getSystem_fingerprint() {
		return system_fingerprint;
	}

	public void setSystem_fingerprint(String system_fingerprint) {
		this.system_fingerprint = system_fingerprint;
	}

	@Override
	public boolean isStream() {
		return stream;
	}

	public void setStream(boolean stream) {
		this.stream = stream;
	}

	@Override
	public String getFinish_reason() {
		return finish_reason;
	}

	public void setFinish_reason(String finish_reason) {
		this.finish_reason = finish_reason;
	}

	/**
	 * Callers that need tool calls must walk each Text of getData; a non-null check on this method
	 * never succeeds.
	 */
	@Override
	public List<Tool> getTool_calls() {
		return null;
	}

	@Override
	public String getRole() {
		return null;
	}

	@Override
	public String getContent() {
		return null;
	}
}
