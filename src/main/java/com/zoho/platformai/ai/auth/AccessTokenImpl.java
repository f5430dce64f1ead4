/*
 * Holds one credential string, fixed at construction, and refuses null.
 */
package com.zoho.platformai.ai.auth;

public class AccessTokenImpl implements AccessToken {

    private final String authToken;

    public AccessTokenImpl(String authToken) {
        // Only null is refused, with IllegalStateException; an empty string is accepted as is.
        if (authToken == null) {
            throw new IllegalStateException("Access Token Cannot be null");
        }
        this.authToken = authToken;
    }

    @Override
    public String getAuthToken() {
        return this.authToken;
    }
}
