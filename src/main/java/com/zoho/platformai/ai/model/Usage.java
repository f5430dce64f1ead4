/*
 * Read-only token and timing counts for a response, with a default conversion to a JSONObject used
 * when a whole generation is serialized.
 */
package com.zoho.platformai.ai.model;

import org.json.JSONObject;

public interface Usage {
	Integer getPrompt_tokens();

	Integer getCompletion_tokens();

	Integer getTotal_tokens();

	Integer getDuration();

	Integer getVariations();

	Integer getCached_tokens();

	String getOutputType();

	Integer getInput_image_tokens();

	Integer getOutput_image_tokens();

	Integer getInput_audio_tokens();

	/**
	 * getOutputType is not written. Each count is boxed, so put takes the Object overload and a
	 * null count drops its key instead of writing zero.
	 */
	default JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("prompt_tokens", this.getPrompt_tokens());
		json.put("completion_tokens", this.getCompletion_tokens());
		json.put("total_tokens", this.getTotal_tokens());
		json.put("cached_tokens", this.getCached_tokens());
		json.put("duration", this.getDuration());
		json.put("variations", this.getVariations());
		json.put("input_image_tokens", this.getInput_image_tokens());
		json.put("output_image_tokens", this.getOutput_image_tokens());
		json.put("input_audio_tokens", this.getInput_audio_tokens());
		
		return json;
	}
}
