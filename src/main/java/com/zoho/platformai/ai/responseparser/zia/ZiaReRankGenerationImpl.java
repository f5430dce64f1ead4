/*
 * Builds a rerank result from a Zia response. After ZiaUtil.checkError, each element of the
 * top-level data array becomes a ReRankImpl carrying only its score, in response order. The model
 * always comes from the Reading, never from the body.
 */
package com.zoho.platformai.ai.responseparser.zia;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.ReRank;
import com.zoho.platformai.ai.model.ReRankGenerationImpl;
import com.zoho.platformai.ai.model.ReRankImpl;
import com.zoho.platformai.ai.model.Reading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaReRankGenerationImpl extends ReRankGenerationImpl {
    public static ReRankGenerationImpl getResponse(HashMap<String, Object> responseMap, Reading reading) throws AIException {
        ZiaUtil.checkError(responseMap);
        ZiaReRankGenerationImpl reRankGeneration = new ZiaReRankGenerationImpl();
        JSONObject response = new JSONObject(String.valueOf(responseMap.get("response")));
        // Without data, no result list is set on the generation.
        if(response.has("data")) {
            List<ReRank> results = new ArrayList<>();
            JSONArray data = response.getJSONArray("data");
            int length = data.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = data.getJSONObject(i);
                ReRankImpl reRank = new ReRankImpl();
                // Only the score is copied, so response order is the sole link between a result
                // and the element it came from. getString throws if an element has no score.
                reRank.setScore(obj.getString("score"));
                results.add(reRank);
            }
            reRankGeneration.setData(results);
        }
        reRankGeneration.setModel(reading.getModel());
        return reRankGeneration;
    }
}
