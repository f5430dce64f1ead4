package com.zoho.platformai.ai.responseparser.zia;

import com.zoho.platformai.ai.model.Usage;

import org.json.JSONObject;

/**
 * Implementation of the Usage interface for Zia AI.
 * This class holds information about token usage and processing duration.
 */
public class ZiaUsageImpl implements Usage {

    // Number of tokens in the prompt.
    private Integer promptTokens;
    // Number of tokens in the completion.
    private Integer completionTokens;
    // Total number of tokens used.
    private Integer totalTokens;
    // Processing duration.
    private Integer duration;
    // The type of output generated.
    private String outputType;
    // Number of cached tokens, if any.
    private Integer cached_tokens;

    /**
     * Constructor to create a ZiaUsageImpl object from a JSONObject.
     *
     * @param usage The JSONObject containing usage information from the AI response.
     */
    public ZiaUsageImpl(JSONObject usage) {
        // Missing counts default to 0, not null, unlike duration and cached tokens, which this
        // constructor leaves null.
        this.promptTokens = usage.has("prompt_tokens") ? usage.getInt("prompt_tokens") : 0;
        this.completionTokens = usage.has("completion_tokens") ? usage.getInt("completion_tokens") : 0;
        this.totalTokens = usage.has("total_tokens") ? usage.getInt("total_tokens") : 0;
    }

    /**
     * Constructor to create a ZiaUsageImpl object with only the duration.
     *
     * @param duration The processing duration of the request.
     */
    public ZiaUsageImpl(Integer duration) {
        // Token counts stay null with this constructor; only the duration is recorded.
        this.duration = duration;
    }

    /**
     * Returns the number of tokens in the prompt.
     *
     * @return The number of prompt tokens.
     */
    @Override
    public Integer getPrompt_tokens() {
        return promptTokens;
    }

    /**
     * Returns the number of tokens in the completion.
     *
     * @return The number of completion tokens.
     */
    @Override
    public Integer getCompletion_tokens() {
        return completionTokens;
    }

    /**
     * Returns the total number of tokens used.
     *
     * @return The total number of tokens.
     */
    @Override
    public Integer getTotal_tokens() {
        return totalTokens;
    }

    /**
     * Returns the processing duration.
     *
     * @return The duration of the request processing.
     */
    @Override
    public Integer getDuration() {
        return duration;
    }

    /**
     * Variations are not tracked.
     *
     * @return null.
     */
    @Override
    public Integer getVariations() {
        return null;
    }

    /**
     * Returns the output type.
     *
     * @return The output type string.
     */
    @Override
    public String getOutputType() {
        return outputType;
    }

    /**
     * Sets the output type.
     *
     * @param outputType The output type string to set.
     */
    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    /**
     * Returns the number of cached tokens.
     *
     * @return The number of cached tokens, or null if not set.
     */
    @Override
    public Integer getCached_tokens() {
        // Null until setCached_tokens is called; neither constructor fills it.
        return this.cached_tokens;
    }

    /**
     * Returns the number of input image tokens.
     *
     * @return 0.
     */
    @Override
    public Integer getInput_image_tokens() {
        // Fixed at 0 rather than null, unlike getVariations.
        return 0;
    }

    /**
     * Returns the number of output image tokens.
     *
     * @return 0.
     */
    @Override
    public Integer getOutput_image_tokens() {
        return 0;
    }

    /**
     * Returns the number of input audio tokens.
     *
     * @return 0.
     */
    @Override
    public Integer getInput_audio_tokens() {
        return 0;
    }

    /**
     * Sets the number of cached tokens.
     *
     * @param cached_tokens The number of cached tokens to set.
     */
    public void setCached_tokens(Integer cached_tokens) {
        this.cached_tokens = cached_tokens;
    }
}
