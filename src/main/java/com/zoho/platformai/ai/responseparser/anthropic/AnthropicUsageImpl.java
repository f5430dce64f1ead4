/*
 * Reads Anthropic's usage JSON into the platform Usage fields. input_tokens becomes prompt tokens,
 * output_tokens becomes completion tokens and cache_read_input_tokens becomes cached tokens, each
 * left null when absent. duration is never assigned and stays null, variations are always null,
 * and the image and audio counts are always 0.
 */
package com.zoho.platformai.ai.responseparser.anthropic;

import com.zoho.platformai.ai.model.Usage;

import org.json.JSONObject;

public class AnthropicUsageImpl implements Usage {

    private Integer prompt_tokens, completion_tokens, total_tokens, duration, cached_tokens;
    
    private String outputType;

    /**
     * Example: {"input_tokens":10,"output_tokens":5,"cache_read_input_tokens":3} gives prompt 10,
     * completion 5, cached 3 and total 18, while {} gives three nulls and a total of 0.
     */
    public AnthropicUsageImpl(JSONObject usageObj) {

        this.prompt_tokens = (usageObj.has("input_tokens")) ? usageObj.getInt("input_tokens") : null;

        this.completion_tokens = (usageObj.has("output_tokens")) ? usageObj.getInt("output_tokens") : null;

        // Only cache-read input tokens are counted as cached.
        this.cached_tokens = (usageObj.has("cache_read_input_tokens")) ? usageObj.getInt("cache_read_input_tokens") : null;

        // missing counts add nothing to the total
        this.total_tokens = (this.prompt_tokens != null ? this.prompt_tokens : 0)
                + (this.completion_tokens != null ? this.completion_tokens : 0)
                + (this.cached_tokens != null ? this.cached_tokens : 0);

    }

    @Override
    public Integer getPrompt_tokens() {
        return prompt_tokens;
    }

    /**
     * Changing a count through a setter does not recompute total_tokens.
     */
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

    /**
     * Overrides the total computed in the constructor; nothing recomputes it from the other
     * fields.
     */
    public void setTotalTokens(Integer total_tokens) {
        this.total_tokens = total_tokens;
    }

    @Override
    public Integer getDuration() {
        return duration;
    }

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

    public void setCached_tokens(Integer cached_tokens) {
    	
        this.cached_tokens = cached_tokens;
    }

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
}
