package com.zoho.platformai.ai.model;

/**
 * An attachment of a message part: its kind ("url", "base64", ...) and the data of that kind.
 */
public class AIMessageAttachment {

	private String type;
	private String data;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	/**
	 * Its form depends on type, for example a link for "url" or encoded bytes for "base64".
	 */
	public void setData(String data) {
		this.data = data;
	}
}
