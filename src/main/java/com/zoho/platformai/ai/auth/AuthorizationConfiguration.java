/*
 * Gives access to the credential held by an authorization.
 */
package com.zoho.platformai.ai.auth;

public interface AuthorizationConfiguration {
	AccessToken getAccessToken();
}
