/*
 * Holds token counts and other usage figures for a SiliconFlow call behind the Usage interface.
 * The JSON constructor reads prompt, completion and total tokens and defaults each missing one to
 * 0. The duration constructor and the no-argument constructor leave the token counts null.
 * Variations, output type and cached tokens are filled only through setters, and the image and
 * audio token getters return a fixed 0.
 */
package com.zoho.platformai.ai.responseparser.siliconflow;

import com.zoho.platformai.ai.model.Usage;

import org.json.JSONObject;

public class SiliconFlowUsageImpl implements Usage {
    private Integer prompt_tokens;
    private Integer completion_tokens;
    private Integer total_tokens;
    private Integer duration;
    private Integer variations;
    private String outputType;

    /**
     * Only these three keys are read from the usage object. getInt throws JSONException when a key
     * is present but its value cannot be read as an int.
     */
    public SiliconFlowUsageImpl(JSONObject usageObj) {
        this.prompt_tokens = usageObj.has("prompt_tokens") ? usageObj.getInt("prompt_tokens") : 0;
        this.completion_tokens = usageObj.has("completion_tokens") ? usageObj.getInt("completion_tokens") : 0;
        this.total_tokens = usageObj.has("total_tokens") ? usageObj.getInt("total_tokens") : 0;
    }

    /**
     * Sets only the duration, so every token getter returns null and callers must handle null
     * here.
     */
    public SiliconFlowUsageImpl(Integer duration) {
        this.duration = duration;
    }

    public SiliconFlowUsageImpl() {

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

    @Override
    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public void setVariations(Integer variations) {
        this.variations = variations;
    }

    /**
     * Null unless setCached_tokens was called, since no constructor sets it.
     */
    @Override
    public Integer getCached_tokens() {
        return cached_tokens;
    }

    /**
     * Returns 0 whatever the response held, as do the output image and input audio getters.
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

    private Integer cached_tokens;

    public void setCached_tokens(Integer cached_tokens) {
        this.cached_tokens = cached_tokens;

    }
}
