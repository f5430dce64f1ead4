/*
 * Sends the token as a Bearer Authorization header and, when an organization id is set, an
 * OpenAI-Organization header.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public class OpenAIBasedAuthorization extends TokenBaseAuthroization {

    public OpenAIBasedAuthorization(String accessToken, String organizationId, String tokenId) {
        super(accessToken, organizationId, tokenId);
    }

    @Override
    public void setAuthorizationInMap(HashMap<String, String> map) {
        map.put("Authorization", "Bearer " + this.accessToken.getAuthToken());
        // A null id omits the header, while an empty string is still sent.
        if (this.organizationId != null) {
            map.put("OpenAI-Organization", this.organizationId);
        }
    }
}
