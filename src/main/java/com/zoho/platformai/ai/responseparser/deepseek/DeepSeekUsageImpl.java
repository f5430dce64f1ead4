/*
 * Carries token counts for one DeepSeek response behind the Usage interface. The JSON constructor
 * reads prompt, completion and total tokens, and each missing count defaults to 0. Duration,
 * variations, output type and cached tokens are filled only by the second constructor or by
 * setters, and stay null otherwise. The image and audio token getters return a fixed 0.
 */
package com.zoho.platformai.ai.responseparser.deepseek;

import com.zoho.platformai.ai.model.Usage;

import org.json.JSONObject;

/**
 * Token usage details implementation for a response from DeepSeek.
 */
public class DeepSeekUsageImpl implements Usage {

    private Integer prompt_tokens;
    private Integer completion_tokens;
    private Integer total_tokens;
    private Integer duration; 
    private Integer variations;
    private String outputType;
    /**
     * Not read from the usage JSON here; only setCached_tokens fills it.
     */
    private Integer cached_tokens;


    /**
     * Constructs a token usage object for DeepSeek responses.
     * 
     * @param usageObj  Usage Object of DeepSeek Response.
     */
    public DeepSeekUsageImpl(JSONObject usageObj){
        
        // A key that is present but holds JSON null or a non-numeric value throws JSONException
        // instead of defaulting. The total is copied and never computed: {"prompt_tokens":10}
        // gives 10, 0 and 0.
        this.prompt_tokens = usageObj.has("prompt_tokens") ? usageObj.getInt("prompt_tokens") : 0;
        this.completion_tokens = usageObj.has("completion_tokens") ? usageObj.getInt("completion_tokens"):0;
        this.total_tokens = usageObj.has("total_tokens") ? usageObj.getInt("total_tokens"):0;
    }
    
    /**
     * Leaves all token counts null, unlike the JSON constructor, which defaults them to 0.
     */
    public DeepSeekUsageImpl(Integer duration){
    	this.duration = duration;
    }
    
    public DeepSeekUsageImpl(){
    	
    }

    @Override
    public Integer getPrompt_tokens() {
        return this.prompt_tokens;
    }
    
    public void setPromptTokens(Integer promptTokens) {
		this.prompt_tokens = promptTokens;
	}
    @Override
    public Integer getCompletion_tokens() {
        return this.completion_tokens;
    }
    
    public void setCompletionTokens(Integer completionTokens) {
		this.completion_tokens = completionTokens;
	}

    @Override
    public Integer getTotal_tokens() {
        return this.total_tokens;
    }
    
    public void setTotalTokens(Integer totalTokens) {
		this.total_tokens = totalTokens;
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
	
	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public void setVariations(Integer variations) {
		this.variations = variations;
	}

	@Override
	public Integer getCached_tokens() {
		return this.cached_tokens;
	}

	/**
	 * These return 0 rather than null, so callers can add them without a null check.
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
