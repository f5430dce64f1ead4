/*
 * Base token authorization: it wraps the token in an AccessToken and keeps an optional
 * organization id and token id. By default it sends the token as a Bearer Authorization header and
 * leaves URLs unchanged. Subclasses override the header or URL method to change how the token is
 * sent.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public class TokenBaseAuthroization implements Authorization, AuthorizationConfiguration, OrganizationBaseAuthorization {
    protected AccessToken accessToken;
    protected String organizationId;
    protected String tokenId;

    /**
     * Leaves tokenId null; a null accessToken throws IllegalStateException from AccessTokenImpl.
     */
    public TokenBaseAuthroization(String accessToken, String organizationId) {
        this.accessToken = new AccessTokenImpl(accessToken);
        this.organizationId = organizationId;
    }

    public TokenBaseAuthroization(String accessToken, String organizationId, String tokenId) {
        this.accessToken = new AccessTokenImpl(accessToken);
        this.organizationId = organizationId;
        this.tokenId = tokenId;
    }

    public AccessToken getAccessToken() {
        return this.accessToken;
    }

    public String getOrganizationId() {
        return this.organizationId;
    }

    @Override
    public String getTokenId() {
        return this.tokenId;
    }

    @Override
    public void setAuthorizationInMap(HashMap<String, String> map) {
        map.put("Authorization", "Bearer " + this.accessToken.getAuthToken());
    }

	@Override
	public String setAuthorizationInParam(String url) {
		return url;
	}
}
