/*
 * Mutable pair of a ranker name and a score threshold, serialised by toJson for the
 * ranking_options entry of FileSearchImpl.
 */
package com.zoho.platformai.ai.model;

import org.json.JSONObject;

public class RankingOptions
{
    private String ranker;
    private Double score_threshold;

    public String getRanker()
    {
        return ranker;
    }

    public void setRanker(String ranker)
    {
        this.ranker = ranker;
    }

    public Double getScore_threshold()
    {
        return score_threshold;
    }

    public void setScore_threshold(Double score_threshold)
    {
        this.score_threshold = score_threshold;
    }

    /**
     * Puts both keys unconditionally; org.json removes a key whose value is null, so an instance
     * with only ranker set yields a single-key object.
     */
    public JSONObject toJson()
    {
        JSONObject rankingOptions = new JSONObject();
        rankingOptions.put("ranker",ranker);
        rankingOptions.put("score_threshold",score_threshold);

        return rankingOptions;
    }
}
