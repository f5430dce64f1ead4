/*
 * Holds a single Cohere text fragment. getData and toString return it, while content, tool calls,
 * finish reason and role are always null.
 */
package com.zoho.platformai.ai.responseparser.cohere;

import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.Tool;

import java.util.List;

public class CohereTextImpl implements Text {

	private String text;

	public CohereTextImpl(String text) {
		this.text = text;
	}

	@Override
	public String getData() {
		return text;
	}

	@Override
	public String getContent() {
		return null;
	}

	@Override
	public List<Tool> getTool_calls() {
		return null;
	}

	@Override
	public String getFinish_reason() {
		return null;
	}

	@Override
	public String getRole() {
		return null;
	}

	@Override
	public String toString() {
		return text;
	}
}
