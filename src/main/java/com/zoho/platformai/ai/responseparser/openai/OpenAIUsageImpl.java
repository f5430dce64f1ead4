/*
 * Holds token counts and other usage figures for one OpenAI reply, read from its "usage" JSON by
 * the JSON constructor or filled through setters. The JSON constructor accepts both the
 * prompt/completion and the input/output naming and turns every absent count into 0, whereas the
 * other constructors leave counts null.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.model.Usage;

import org.json.JSONObject;

public class OpenAIUsageImpl implements Usage
{
    private Integer prompt_tokens;
    private Integer completion_tokens;
    private Integer total_tokens;
    private Integer duration;
    private Integer variations;
    private String outputType;
    private Integer cached_tokens;
    private Integer input_image_tokens;
    private Integer output_image_tokens;
    private Integer input_audio_tokens;

    public OpenAIUsageImpl(JSONObject usageObj)
    {
        // A null object leaves every field null rather than 0.
        if(usageObj==null) {
            return;
        }
        // falls back to input/output tokens for the newer api format
        prompt_tokens=usageObj.has("prompt_tokens")?usageObj.getInt("prompt_tokens"):(usageObj.has("input_tokens")?usageObj.getInt("input_tokens"):0);
        completion_tokens=usageObj.has("completion_tokens")?usageObj.getInt("completion_tokens"):(usageObj.has("output_tokens")?usageObj.getInt("output_tokens"):0);
        // The total is read as given and never summed, so a block without total_tokens gives 0
        // even when prompt and completion counts exist.
        total_tokens=usageObj.has("total_tokens")?usageObj.getInt("total_tokens"):0;
        // Cached tokens prefer prompt_tokens_details, then input_tokens_details; for example
        // {"input_tokens_details":{"cached_tokens":4}} gives 4, and a details object without the
        // key gives 0.
        if (usageObj.has("prompt_tokens_details")) {
            cached_tokens = usageObj.getJSONObject("prompt_tokens_details").optInt("cached_tokens", 0);
        } else if (usageObj.has("input_tokens_details")) {
            cached_tokens = usageObj.getJSONObject("input_tokens_details").optInt("cached_tokens", 0);
        } else {
            cached_tokens = 0;
        }
        // Image and audio input counts come only from input_tokens_details, and output image
        // counts only from output_tokens_details.
        input_image_tokens = usageObj.has("input_tokens_details") ? usageObj.getJSONObject("input_tokens_details").optInt("image_tokens", 0) : 0;
        output_image_tokens = usageObj.has("output_tokens_details") ? usageObj.getJSONObject("output_tokens_details").optInt("image_tokens", 0) : 0;
        input_audio_tokens = usageObj.has("input_tokens_details") ? usageObj.getJSONObject("input_tokens_details").optInt("audio_tokens", 0) : 0;
    }
    /**
     * For usage measured by duration only; every token count stays null.
     */
    public OpenAIUsageImpl(Integer duration)
    {
        this.duration=duration;
    }
    public OpenAIUsageImpl(){}
    @Override
    public Integer getPrompt_tokens() {
        return prompt_tokens;
    }

    public void setPromptTokens(Integer prompt_tokens)
    {
        this.prompt_tokens = prompt_tokens;
    }

    @Override
    public Integer getCompletion_tokens() {
        return completion_tokens;
    }

    public void setCompletionTokens(Integer completion_tokens)
    {
        this.completion_tokens = completion_tokens;
    }

    @Override
    public Integer getTotal_tokens() {
        return total_tokens;
    }

    public void setTotalTokens(Integer total_tokens)
    {
        this.total_tokens=total_tokens;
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

    @Override
    public Integer getCached_tokens() {
        return cached_tokens;
    }

    public void setCached_tokens(Integer cached_tokens) {
        this.cached_tokens = cached_tokens;
    }

    @Override
    public Integer getInput_image_tokens() {
        return input_image_tokens;
    }

    public void setInput_image_tokens(Integer input_image_tokens) {
        this.input_image_tokens = input_image_tokens;
    }

    @Override
    public Integer getOutput_image_tokens() {
        return output_image_tokens;
    }

    public void setOutput_image_tokens(Integer output_image_tokens) {
        this.output_image_tokens = output_image_tokens;
    }

    @Override
    public Integer getInput_audio_tokens() {
        return input_audio_tokens;
    }

    public void setInput_audio_tokens(Integer input_audio_tokens) {
        this.input_audio_tokens = input_audio_tokens;
    }
}
