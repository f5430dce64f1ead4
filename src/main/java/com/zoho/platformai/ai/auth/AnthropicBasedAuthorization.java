/*
 * Authenticates with an x-api-key header carrying the token plus a fixed anthropic-version header,
 * in place of the inherited Bearer header; URLs pass through the inherited method unchanged.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public class AnthropicBasedAuthorization extends TokenBaseAuthroization {

    public AnthropicBasedAuthorization(String accessToken, String organizationId, String tokenId) {
        super(accessToken, organizationId, tokenId);
    }
    
    @Override
    public void setAuthorizationInMap(HashMap<String, String> map) {
        map.put("x-api-key", accessToken.getAuthToken());
        map.put("anthropic-version", "2023-06-01");
    }
}
