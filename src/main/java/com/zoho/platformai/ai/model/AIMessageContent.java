package com.zoho.platformai.ai.model;

/**
 * One part of a message: text, or an attachment such as an image or a file.
 */
public class AIMessageContent {

	/**
	 * Decides whether text or attachment is read for this part; the other one stays null.
	 */
	private String type;
	private String text;
	private AIMessageAttachment attachment;
	/**
	 * Null unless set; Message and Tool each hold a separate field of the same name.
	 */
	private String thought_signature;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public AIMessageAttachment getAttachment() {
		return attachment;
	}

	public void setAttachment(AIMessageAttachment attachment) {
		this.attachment = attachment;
	}

	public String getThought_signature() {
		return thought_signature;
	}

	public void setThought_signature(String thought_signature) {
		this.thought_signature = thought_signature;
	}
}
