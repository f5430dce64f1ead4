/*
 * Holds and builds the result of a SiliconFlow image generation call. getResponse runs
 * SiliconFlowUtil.checkError, records "created" as the creation time, and turns each "data" entry
 * into an ImageImpl. The image's URL is the "url" value or, failing that, the "b64_json" value,
 * with "revised_prompt" attached when present. Entries with neither key are dropped, so the image
 * list can be shorter than the data array.
 */
package com.zoho.platformai.ai.responseparser.siliconflow;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Image;
import com.zoho.platformai.ai.model.ImageGeneration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageGenerationImpl  implements ImageGeneration{
    private Long created_time ;
    private List<Image> data;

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

    public static ImageGeneration getResponse(HashMap<String, Object> responseMap,String aiVendor) throws AIException {
        SiliconFlowUtil.checkError(responseMap);

        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        ImageGenerationImpl imageGeneration = new ImageGenerationImpl();
        // getLong throws when "created" is absent, so such a body fails before any image is read.
        imageGeneration.setCreated_time(responseObj.getLong("created"));
        
        JSONArray responseList = responseObj.getJSONArray("data");
        List<Image> images = new ArrayList<>();
        for (int i = 0; i < responseList.length() ; i++) {
            JSONObject responseDataObj = responseList.getJSONObject(i);
            String url=null;
            String revised_prompt=null;
            // When both keys exist, "url" wins.
            if (responseDataObj.has("url")) {
                url = responseDataObj.getString("url");
                 
            }else if (responseDataObj.has("b64_json")) {
                // The base64 payload goes into the url slot, so getURL can return encoded image
                // data rather than a link.
                url = responseDataObj.getString("b64_json");
            }
            if (responseDataObj.has("revised_prompt")) {
                revised_prompt = responseDataObj.getString("revised_prompt");
            }
            // A revised prompt with no URL or payload produces no image.
            if (url != null && revised_prompt != null) {
                images.add(new ImageImpl(url, revised_prompt));
            } else if (url != null) {
                images.add(new ImageImpl(url));
            }
        }
        // An empty "data" array gives an empty list, not null.
        imageGeneration.setData(images);
        return imageGeneration;
    }

}
