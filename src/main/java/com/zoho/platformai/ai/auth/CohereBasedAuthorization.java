/*
 * Uses the inherited Bearer Authorization header and leaves URLs unchanged.
 */
package com.zoho.platformai.ai.auth;

public class CohereBasedAuthorization extends TokenBaseAuthroization {

    public CohereBasedAuthorization(String accessToken, String organizationId, String tokenId) {
        super(accessToken, organizationId, tokenId);
    }

}
