/*
 * Carries token usage for Cohere results. It is built from the intermediate JSON that the embed
 * and text parsers assemble with "inputTokenCount", "outputTokenCount" and "totalTokens", which
 * map to prompt, completion and total tokens.
 */
package com.zoho.platformai.ai.responseparser.cohere;

import com.zoho.platformai.ai.model.Usage;

import org.json.JSONObject;

public class CohereUsageImpl implements Usage {
	
	private Integer prompt_tokens;
	private Integer completion_tokens;
	private Integer total_tokens;
	private Integer duration;
	private Integer cached_tokens;
	private String outputType;

	/**
	 * Each count defaults to 0 when its key is missing. Duration, cached tokens and output type
	 * stay null unless set afterwards.
	 */
	public CohereUsageImpl(JSONObject usage) {
		this.prompt_tokens = usage.optInt("inputTokenCount",0);
		this.completion_tokens = usage.optInt("outputTokenCount",0);
		this.total_tokens = usage.optInt("totalTokens",0);
	}

	@Override
	public Integer getPrompt_tokens() {
		return prompt_tokens;
	}

	public void setPromptTokens(Integer prompt_tokens) {
		this.prompt_tokens = prompt_tokens;
	}

	@Override
	public Integer getCompletion_tokens() {
		return completion_tokens;
	}

	public void setCompletionTokens(Integer completion_tokens) {
		this.completion_tokens = completion_tokens;
	}

	@Override
	public Integer getTotal_tokens() {
		return total_tokens;
	}

	public void setTotalTokens(Integer total_tokens) {
		this.total_tokens = total_tokens;
	}
	
	@Override
	public Integer getDuration() {
		return duration;
	}

	/**
	 * Variations are never read from the usage JSON, so this is always null.
	 */
	@Override
	public Integer getVariations() {
		return null;
	}
	
	@Override
	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	@Override
	public Integer getCached_tokens() {
		return cached_tokens;
	}

	/**
	 * Image and audio token counts are fixed at 0, whatever the response held.
	 */
	@Override
	public Integer getInput_image_tokens() {
		return 0;
	}

	@Override
	public Integer getOutput_image_tokens() {
		return 0;
	}

	@Override
	public Integer getInput_audio_tokens() {
		return 0;
	}

	public void setCached_tokens(Integer cached_tokens) {
		this.cached_tokens = cached_tokens;
	}

}
