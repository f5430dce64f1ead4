/*
 * ArrayList that also holds a token total, null until setTotalTokens is called. Inherited equals
 * and hashCode compare only elements, ignoring the total.
 */
package com.zoho.platformai.ai.model;

import java.util.ArrayList;

public class ResponseListImpl<T> extends ArrayList<T> implements ResponseList<T> {

	Integer totalTokens;
	
	@Override
	public Integer getTotal_tokens() {
		return totalTokens;
	}
	public void setTotalTokens(Integer totalTokens) {
		this.totalTokens = totalTokens;
	}
}
