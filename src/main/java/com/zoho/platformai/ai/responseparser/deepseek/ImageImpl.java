/*
 * Turns a DeepSeek image response map into a list of Image objects. Each object holds either a URL
 * or base64 image data in its url field. The static parser first lets DeepSeekUtil.checkError
 * raise on error responses, then reads the JSON stored under the "response" key.
 */
package com.zoho.platformai.ai.responseparser.deepseek;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Image;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.ResponseListImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageImpl implements Image {
	private String url;
	private String revised_prompt;
	
	public ImageImpl(String url)
	{
		this.url=url;
	}

	public ImageImpl(String url, String revised_prompt) {
		this.url = url;
		this.revised_prompt = revised_prompt;
	}

	public String getRevised_prompt() {
		return revised_prompt;
	}

	@Override
	public String getURL()
	{
		return this.url;
	}
	public static ResponseList<Image> getResponseAsList(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
		DeepSeekUtil.checkError(responseMap);
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		ResponseListImpl<Image> images = new ResponseListImpl<Image>();
		// total_tokens is optional, and when it is absent the list's token total is set to null
		// rather than zero.
		images.setTotalTokens(responseObj.has("total_tokens")?responseObj.getInt("total_tokens"):null);	
		JSONArray responseList = responseObj.getJSONArray("data");
		for(int i=0;i<responseList.length();i++)
		{
			JSONObject responseDataObj = responseList.getJSONObject(i);
			String url=null;
			// A URL wins over b64_json when an entry has both, and entries with neither are
			// skipped, so the returned list can be shorter than the data array.
			if(responseDataObj.has("url"))
			{
				url = responseDataObj.getString("url");
			}
			else if(responseDataObj.has("b64_json"))
			{
				url = responseDataObj.getString("b64_json");
			}
			if(url!=null)
			{
				images.add(new ImageImpl(url));
			}
		}
		return images;
	}
	public String toString() {
		return this.url;
	}
}
