/*
 * Mutable file-search settings: a result limit and optional RankingOptions, stored through setters
 * and rendered by toJson into an org.json object.
 */
package com.zoho.platformai.ai.model;

import com.zoho.platformai.common.util.CommonUtil;

import org.json.JSONObject;

public class FileSearchImpl implements FileSearch
{
    private Integer max_num_results;

    private RankingOptions rankingOptions;



    public void setMax_num_results(Integer max_num_results)
    {
        this.max_num_results = max_num_results;
    }


    @Override
    public Integer getMax_Num_Results() {
        return max_num_results;
    }

    @Override
    public RankingOptions getRankingOptions()
    {
        return rankingOptions;
    }

    public void setRankingOptions(RankingOptions rankingOptions)
    {
        this.rankingOptions = rankingOptions;
    }

    /**
     * max_num_results is always put, but org.json drops a key put with a null value, so an unset
     * limit is left out; ranking_options is nested only when CommonUtil.isValid returns true for
     * rankingOptions.
     */
    public JSONObject toJson()
    {
        JSONObject fileSearch = new JSONObject();
        fileSearch.put("max_num_results",max_num_results);
        if(CommonUtil.isValid(rankingOptions))
            fileSearch.put("ranking_options",rankingOptions.toJson());

        return fileSearch;
    }
}
