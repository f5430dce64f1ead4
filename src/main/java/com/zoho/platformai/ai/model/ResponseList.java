/*
 * A List of results that also reports a total token count.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

public interface ResponseList<T> extends List<T>{
	Integer getTotal_tokens();
	
}
