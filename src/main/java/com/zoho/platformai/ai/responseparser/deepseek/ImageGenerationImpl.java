/*
 * Holds the created time and images of an image generation result. The static getResponse builds
 * one from a DeepSeek response map after DeepSeekUtil.checkError, creating one ImageImpl for each
 * "data" entry that carries an image.
 */
package com.zoho.platformai.ai.responseparser.deepseek;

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
	
	/**
	 * Get created time.
	 * 
	 * @return  Created time. 
	 */
	@Override
	public Long getCreated_time()
	{
		return this.created_time;
	}
	public void setCreated_time(Long created_time){
		this.created_time = created_time;
	}
	@Override
	public List<Image> getData() {
		return this.data;
	}
	public void setData(List<Image> data){
		this.data = data;
	}

	public static ImageGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
		DeepSeekUtil.checkError(responseMap);
		JSONObject responseObj =  new JSONObject(String.valueOf(responseMap.get("response")));
		
		ImageGenerationImpl imageGeneration = new ImageGenerationImpl();
		
		// "created" and "data" are required; either one missing throws JSONException.
		imageGeneration.setCreated_time(responseObj.getLong("created"));
		
		JSONArray responseList = responseObj.getJSONArray("data");
		
		List<Image> images = new ArrayList();
		
		for(int i = 0; i < responseList.length(); i++){
            JSONObject responseDataObj = responseList.getJSONObject(i);
            String url = null, revised_prompt = null;
            // "url" is preferred when both keys exist, and a "b64_json" payload is passed through
            // the same url argument of ImageImpl.
            if(responseDataObj.has("url"))
        		url = responseDataObj.getString("url");
            else if(responseDataObj.has("b64_json"))
            	url = responseDataObj.getString("b64_json");
            
            if(responseDataObj.has("revised_prompt"))
            	revised_prompt = responseDataObj.getString("revised_prompt");
           // Entries with neither "url" nor "b64_json" are skipped, and their "revised_prompt" is
           // dropped with them. The one-argument ImageImpl is used when the entry has no revised
           // prompt.
           if(url != null && revised_prompt != null) 
           images.add(new ImageImpl(url,revised_prompt));
            else if(url != null) 
                images.add(new ImageImpl(url));
       
        }
		imageGeneration.setData(images);

		return imageGeneration;
	}
}
