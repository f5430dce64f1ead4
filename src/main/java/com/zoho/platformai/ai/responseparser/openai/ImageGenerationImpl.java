/*
 * Builds an image generation result from an OpenAI-style response map. The map is first checked
 * for errors. The JSON body then supplies the creation time, one image per usable data entry, and
 * optional token usage counts. The token fields have no setters and are filled only inside
 * getResponse, so an instance built elsewhere reports them as null.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Image;
import com.zoho.platformai.ai.model.ImageGeneration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageGenerationImpl implements ImageGeneration {
	private Long created_time;
	private List<Image> data;

	private Integer inputTokens;
	private Integer inputImageTokens;
	private Integer inputTextTokens;
	private Integer outputTokens;

	@Override
	public Long getCreated_time() {
		return created_time;
	}

	public void setCreated_time(Long created_time) {
		this.created_time = created_time;
	}

	@Override
	public List<Image> getData() {
		return data;
	}

	public void setData(List<Image> data) {
		this.data = data;
	}

	@Override
	public Integer getInputTokens() {
		return inputTokens;
	}

	@Override
	public Integer getInputImageTokens() {
		return inputImageTokens;
	}

	@Override
	public Integer getInputTextTokens() {
		return inputTextTokens;
	}

	@Override
	public Integer getOutputTokens() {
		return outputTokens;
	}

	public static ImageGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
		OpenAIUtil.checkError(responseMap);
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		ImageGenerationImpl imageGeneration = new ImageGenerationImpl();
		// created is required; if it is absent, getLong throws JSONException.
		imageGeneration.setCreated_time(responseObj.getLong("created"));

		JSONArray responseList = responseObj.getJSONArray("data");
		List<Image> images = new ArrayList<>();
		for (int i = 0; i < responseList.length(); i++) {
			JSONObject responseDataObj = responseList.getJSONObject(i);
			String url = null, revised_prompt = null;
			if (responseDataObj.has("url")) {
				url = responseDataObj.getString("url");
			} else if (responseDataObj.has("b64_json")) {
				url = responseDataObj.getString("b64_json");
			}
			if (responseDataObj.has("revised_prompt")) {
				revised_prompt = responseDataObj.getString("revised_prompt");
			}
			// Entries with neither url nor b64_json are dropped, so three data entries with one
			// lacking both give a two-image list.
			if (url != null && revised_prompt != null) {
				images.add(new ImageImpl(url, revised_prompt));
			} else if (url != null) {
				images.add(new ImageImpl(url));
			}
		}
		imageGeneration.setData(images);

		if(responseObj.has("usage")){
			JSONObject usage = responseObj.optJSONObject("usage");
			if(usage != null) {
				// Each count stays null when its key is absent; optInt yields 0 if the value is
				// not numeric.
				if (usage.has("input_tokens")) {
					imageGeneration.inputTokens = usage.optInt("input_tokens");
				}
				if (usage.has("output_tokens")) {
					imageGeneration.outputTokens = usage.optInt("output_tokens");
				}

				// Image and text input counts come from a nested details object and are left null
				// when it is missing.
				JSONObject details = usage.optJSONObject("input_tokens_details");
				if (details != null) {
					if (details.has("image_tokens")) {
						imageGeneration.inputImageTokens = details.optInt("image_tokens");
					}

					if (details.has("text_tokens")) {
						imageGeneration.inputTextTokens = details.optInt("text_tokens");
					}
				}
			}
		}
		return imageGeneration;
	}

}
