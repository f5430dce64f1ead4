/*
 * Adds the caller's own request headers on top of the inherited ZS-SystemAuthorization header.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public class ZohoIAMUserAuthorization extends ZohoServiceBasedAuthorization {

	private HashMap<String,String> requestAuthHeaders = null;
	
	public ZohoIAMUserAuthorization(HashMap<String, String> requestAuthHeaders) {
        super();
		this.requestAuthHeaders = requestAuthHeaders;
	}
	
	@Override
	public void setAuthorizationInMap(HashMap<String,String> map) {
		super.setAuthorizationInMap(map);
		// Runs after super, so a caller header with the same key overwrites the system header; a
		// null map throws NullPointerException.
		map.putAll(requestAuthHeaders);
	}

}
