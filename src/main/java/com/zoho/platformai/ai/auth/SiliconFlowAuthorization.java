/*
 * Authenticates through the inherited Bearer header; URLs are not changed.
 */
package com.zoho.platformai.ai.auth;

public class SiliconFlowAuthorization extends TokenBaseAuthroization {

    public SiliconFlowAuthorization(String accessToken,String organizationId, String tokenId) {
        super(accessToken, organizationId, tokenId);
    }
    
}
