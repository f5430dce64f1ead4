/*
 * Mutable holder for a rerank result: the model name and the list of ReRank entries, each stored
 * and returned by reference as set.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

public class ReRankGenerationImpl implements ReRankGeneration {

	String model;

	List<ReRank> data;

	public void setModel(String model) {
		this.model = model;
	}

	@Override
	public String getModel() {
		return model;
	}
	
	public void setData(List<ReRank> data) {
		this.data = data;
	}

	@Override
	public List<ReRank> getData() {
		return data;
	}

}
