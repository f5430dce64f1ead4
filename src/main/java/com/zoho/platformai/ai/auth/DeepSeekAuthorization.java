/*
 * Relies entirely on the inherited Bearer Authorization header and unchanged URLs.
 */
package com.zoho.platformai.ai.auth;

public class DeepSeekAuthorization extends TokenBaseAuthroization {
    public DeepSeekAuthorization(String accessToken,String organizationId,String tokenId) {
        super(accessToken,organizationId, tokenId);
    }
}
