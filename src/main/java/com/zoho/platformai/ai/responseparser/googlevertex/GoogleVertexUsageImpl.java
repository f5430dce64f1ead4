/*
 * Carries token usage for Vertex replies, built from the JSON object the parsers in this package
 * assemble with "inputTokenCount", "outputTokenCount" and "totalTokens".
 */
package com.zoho.platformai.ai.responseparser.googlevertex;

import com.zoho.platformai.ai.model.Usage;

import org.json.JSONObject;

public class GoogleVertexUsageImpl implements Usage {

    private Integer prompt_tokens;
    private Integer completion_tokens;
    private Integer total_tokens;
    private Integer cached_tokens;
    private String outputType;
    private Integer duration;

    /**
     * Each missing count becomes 0 rather than null. Cached tokens, output type and duration are
     * not read here and keep their defaults unless a setter assigns them.
     */
    public GoogleVertexUsageImpl(JSONObject usageObj){
        this.prompt_tokens = usageObj.optInt("inputTokenCount",0);
        this.completion_tokens = usageObj.optInt("outputTokenCount",0);
        this.total_tokens = usageObj.optInt("totalTokens",0);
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

    @Override
    public Integer getDuration() {
        return duration;
    }

    /**
     * Variations are always null, and the image and audio token getters below always return 0
     * whatever the reply contains.
     */
    @Override
    public Integer getVariations() {
        return null;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    /**
     * Null until setCached_tokens is called, because the constructor never fills it.
     */
    public Integer getCached_tokens() {
        return cached_tokens;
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

    public void setCached_tokens(Integer cached_tokens) {
        this.cached_tokens = cached_tokens;
    }

}
