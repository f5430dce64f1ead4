/*
 * Getter-only contract for a list of ReRank entries and the model name.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

public interface ReRankGeneration {

    List<ReRank> getData();

    String getModel();
}
