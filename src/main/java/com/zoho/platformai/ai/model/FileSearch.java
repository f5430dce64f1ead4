/*
 * Getter-only contract for a result limit and optional RankingOptions.
 */
package com.zoho.platformai.ai.model;

public interface FileSearch {

    Integer getMax_Num_Results();

    RankingOptions getRankingOptions();
}
