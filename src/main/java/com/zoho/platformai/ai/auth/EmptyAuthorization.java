/*
 * Adds no credentials: headers are left untouched, URLs come back as given, and the token id is
 * null.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public class EmptyAuthorization implements Authorization {
    @Override
    public void setAuthorizationInMap(HashMap<String,String> map) {
        /* do nothing */
    }

	@Override
	public String getTokenId() {
		return null;
	}

	@Override
	public String setAuthorizationInParam(String url) {
		return url;
	}
}
