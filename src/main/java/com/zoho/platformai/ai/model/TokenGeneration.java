/*
 * Exposes input and output token lists as JSON arrays, two forms each, plus boxed token counts
 * that may be null.
 */
package com.zoho.platformai.ai.model;

import org.json.JSONArray;

public interface TokenGeneration {

	JSONArray getOutputTokensList();

	JSONArray getOutputTokensStringList();

	JSONArray getInputTokensList();

	JSONArray getInputTokensStringList();

	Integer getInputTokens();

	Integer getOutputTokens();

	Integer getTotalTokens();
}
