/*
 * Service-level authorization that sends an ISC signature in a ZS-SystemAuthorization header and
 * leaves URLs unchanged. The no-argument constructor gets the signature from SecurityUtil.sign()
 * and leaves the access token null. The two-argument constructor takes both values as given.
 */
package com.zoho.platformai.ai.auth;

import com.adventnet.iam.security.SecurityUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoServiceBasedAuthorization implements Authorization,ServiceBaseAuthorization, AuthorizationConfiguration {

    private AccessToken accessToken;
    private String iscSignature;
	
	public ZohoServiceBasedAuthorization() {
        super();
		try {
	            this.iscSignature = SecurityUtil.sign();
	    } catch (Exception e) {
	            Logger.getLogger(ZohoServiceBasedAuthorization.class.getName()).log(Level.SEVERE, "Exception", e);
	    }
	}

    public ZohoServiceBasedAuthorization(String iscSignature, AccessToken accessToken) {
        this.iscSignature = iscSignature;
        this.accessToken = accessToken;
	}
	
    @Override
	public AccessToken getAccessToken() {
		return accessToken;
	}

	public String getISCSignature() {
		return this.iscSignature;
	}

	public void setAuthorizationInMap(HashMap<String,String> map) {
		map.put("ZS-SystemAuthorization", "SystemAuth " + this.iscSignature);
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
