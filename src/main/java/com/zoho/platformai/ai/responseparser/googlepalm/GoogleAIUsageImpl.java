/*
 * Holds token counts for one Google AI generation, filled from a usageMetadata object and
 * adjustable through setters. The constructor reads promptTokenCount, candidatesTokenCount and
 * totalTokenCount, and defaults each missing count to 0. Cached tokens, duration and output type
 * stay null until set, while the image, audio and variation getters return fixed values.
 */
package com.zoho.platformai.ai.responseparser.googlepalm;

import com.zoho.platformai.ai.model.Usage;

import org.json.JSONObject;

public class GoogleAIUsageImpl implements Usage{
	private Integer prompt_tokens;
    private Integer completion_tokens;
    private Integer total_tokens;
	private Integer duration;
	private Integer cached_tokens;

    public GoogleAIUsageImpl(JSONObject usageObj) {
		prompt_tokens = usageObj.optInt("promptTokenCount", 0);
		completion_tokens = usageObj.optInt("candidatesTokenCount", 0);
		// totalTokenCount is taken as given and is not recomputed from the prompt and candidate
		// counts.
		total_tokens = usageObj.optInt("totalTokenCount", 0);
	}

	public Integer getPrompt_tokens() {
		return prompt_tokens;
	}
	public void setPromptTokens(Integer prompt_tokens) {
		this.prompt_tokens = prompt_tokens;
	}
	public Integer getCompletion_tokens() {
		return completion_tokens;
	}
	public void setCompletionTokens(Integer completion_tokens) {
		this.completion_tokens = completion_tokens;
	}
	public Integer getTotal_tokens() {
		return total_tokens;
	}
	public void setTotalTokens(Integer total_tokens) {
		this.total_tokens = total_tokens;
	}
	public void setDuration(Integer duration) {
		this.duration = duration;
	}
	public Integer getDuration() {
		return duration;
	}
	@Override
	public Integer getVariations() {
		return null;
	}
	
	private String outputType;
	@Override
	public String getOutputType() {
		return this.outputType;
	}
	
	public void setOutputType(String outputType)
	{
		this.outputType=outputType;
	}
	@Override
	public Integer getCached_tokens() {
		return cached_tokens;
	}

    @Override
    public Integer getInput_image_tokens() {
        // Input image, output image and input audio token counts are returned as the literal 0,
        // whatever the source object held.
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
