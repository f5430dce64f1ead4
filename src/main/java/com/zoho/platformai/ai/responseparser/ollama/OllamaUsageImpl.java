/*
 * Holds token counts for an Ollama reply under the Usage interface, filled either from an
 * OpenAI-style usage object or from native counts on the reply itself. Image and audio token
 * getters always return null. Duration is set only through its own constructor.
 */
package com.zoho.platformai.ai.responseparser.ollama;

import com.zoho.platformai.ai.model.Usage;

import org.json.JSONObject;

public class OllamaUsageImpl implements Usage{
	
	private Integer prompt_tokens;
	private Integer completion_tokens;
	private Integer total_tokens;
	private Integer duration;
	private Integer variations;
	private Integer cached_tokens;
	private String outputType;
	
	/**
	 * Each missing key becomes 0, not null, whereas fields never set here, such as cached tokens
	 * and variations, stay null.
	 */
	public OllamaUsageImpl(JSONObject usageObj) {
		this.prompt_tokens = usageObj.has("prompt_tokens") ? usageObj.getInt("prompt_tokens") : 0; 
		this.completion_tokens = usageObj.has("completion_tokens") ? usageObj.getInt("completion_tokens") : 0;
		this.total_tokens = usageObj.has("total_tokens") ? usageObj.getInt("total_tokens") : 0;
	}

	/**
	 * Reads token counts either from Ollama's native fields (prompt_eval_count, eval_count)
	 * or from the OpenAI-style fields (prompt_tokens, completion_tokens, total_tokens).
	 */
	public OllamaUsageImpl(JSONObject responseObj, boolean isNativeOllamaFormat) {
		if(isNativeOllamaFormat) {
			this.prompt_tokens = responseObj.has("prompt_eval_count") ? responseObj.getInt("prompt_eval_count") : 0;
			this.completion_tokens = responseObj.has("eval_count") ? responseObj.getInt("eval_count") : 0;

			// Native replies report no total, so it is the sum of the two counts already defaulted
			// to 0. For example, prompt_eval_count 12 and eval_count 30 give 42.
			this.total_tokens = prompt_tokens + completion_tokens;
		}else {
			// Same OpenAI-style reading as the single-argument constructor, with 0 for each
			// missing key.
			this.prompt_tokens = responseObj.has("prompt_tokens") ? responseObj.getInt("prompt_tokens") : 0;
			this.completion_tokens = responseObj.has("completion_tokens") ? responseObj.getInt("completion_tokens") : 0;
			this.total_tokens = responseObj.has("total_tokens") ? responseObj.getInt("total_tokens") : 0;
		}
	}

	/**
	 * Only duration is set; every token field stays null.
	 */
	public OllamaUsageImpl(Integer duration) {
		this.duration=duration;
	}
	
	/**
	 * Leaves all fields null for the setters to fill.
	 */
	public OllamaUsageImpl() {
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
	@Override
	public Integer getVariations() {
		return variations;
	}
	public void setVariations(Integer variations) {
		this.variations=variations;
	}
	@Override
	public Integer getCached_tokens() {
		return cached_tokens;
	}
	public void setCached_tokens(Integer cached_tokens) {
		this.cached_tokens = cached_tokens;
	}

	@Override
	public Integer getInput_image_tokens() {
		return null;
	}

	@Override
	public Integer getOutput_image_tokens() {
		return null;
	}

	@Override
	public Integer getInput_audio_tokens() {
		return null;
	}

	@Override
	public String getOutputType() {
		return this.outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType=outputType;
	}

	
}
