/*
 * Sends the token in an api-key header instead of a Bearer header, and appends a fixed api-version
 * query parameter to every URL.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public class AzureOpenAIAuthorization extends TokenBaseAuthroization{
    public AzureOpenAIAuthorization(String accessToken, String organizationId, String tokenId) {
		super(accessToken, organizationId, tokenId);
	}

	@Override
    public void setAuthorizationInMap(HashMap<String, String> map) {
    	map.put("api-key", accessToken.getAuthToken());
    }
    
    @Override
    public String setAuthorizationInParam(String url) {
		// Uses & when a query string exists, else ?, so "/x?a=1" becomes "/x?a=1&api-version=…"; a
		// null url throws.
		if (url.contains("?")) {
			url = url + "&";
		} else {
			url = url + "?";
		}
		url = url + "api-version=2024-10-21";
		return url;
    }
}
