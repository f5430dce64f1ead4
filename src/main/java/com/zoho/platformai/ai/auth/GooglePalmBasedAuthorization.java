/*
 * Puts the token in a key query parameter on the URL and adds nothing to the header map.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public class GooglePalmBasedAuthorization extends TokenBaseAuthroization {
    public GooglePalmBasedAuthorization(String accessToken,String organizationId,String tokenId) {
        super(accessToken,organizationId, tokenId);
    }
    
    @Override
	public void setAuthorizationInMap(HashMap<String, String> map) {
		
	}
	
	@Override
	public String setAuthorizationInParam(String url) {
		// Keeps an existing query string by joining with &; otherwise ? starts one, and a null url
		// throws.
		if (url.contains("?")) {
			url = url + "&";
		} else {
			url = url + "?";
		}
		url = url + "key=" + accessToken.getAuthToken();
		return url;
	}
}
