/*
 * Holds token counts for one Perplexity call behind the shared Usage interface. The JSON
 * constructor fills only the prompt, completion and total counts, treating an absent key as 0. The
 * no-argument constructor leaves every count null for the setters to fill. The image and audio
 * token getters report a fixed 0 whatever the response contained.
 */
package com.zoho.platformai.ai.responseparser.perplexity;

import com.zoho.platformai.ai.model.Usage;

import org.json.JSONObject;

public class PerplexityUsageImpl implements Usage {

    private Integer prompt_tokens;
    private Integer completion_tokens;
    private Integer total_tokens;
    private Integer duration;
    private Integer variations;
    private String outputType;
    private Integer cached_tokens;

    /**
     * A key that is present but holds a value getInt cannot convert, including JSON null, throws
     * JSONException instead of defaulting to 0.
     */
    public PerplexityUsageImpl(JSONObject usageObj) {
        this.prompt_tokens = usageObj.has("prompt_tokens") ? usageObj.getInt("prompt_tokens") : 0;
        this.completion_tokens = usageObj.has("completion_tokens") ? usageObj.getInt("completion_tokens") : 0;
        this.total_tokens = usageObj.has("total_tokens") ? usageObj.getInt("total_tokens") : 0;
    }

    /**
     * Unlike the JSON constructor, this leaves the counts null rather than 0 until a setter
     * assigns them.
     */
    public PerplexityUsageImpl() {
    }

    @Override
    public Integer getPrompt_tokens() {
        return prompt_tokens;
    }

    @Override
    public Integer getCompletion_tokens() {
        return completion_tokens;
    }

    @Override
    public Integer getTotal_tokens() {
        return total_tokens;
    }

    @Override
    public Integer getDuration() {
        return this.duration;
    }

    @Override
    public Integer getVariations() {
        return this.variations;
    }

    @Override
    public String getOutputType() {
        return this.outputType;
    }

    @Override
    public Integer getCached_tokens() {
        return this.cached_tokens;
    }

    /**
     * The fixed 0 here and in the two getters below never reflects the response.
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

    /**
     * Each of these setters replaces any value the JSON constructor read.
     */
    public void setPromptTokens(Integer v) {
        this.prompt_tokens = v;
    }

    public void setCompletionTokens(Integer v) {
        this.completion_tokens = v;
    }

    public void setTotalTokens(Integer v) {
        this.total_tokens = v;
    }

    public void setCached_tokens(Integer v) {
        this.cached_tokens = v;
    }
    public void setVariations(Integer v) {
        this.variations = v;
    }
    public void setOutputType(String v) {
        this.outputType = v;
    }
}
