/*
 * Supplies the raw credential string that authorizations put into requests.
 */
package com.zoho.platformai.ai.auth;

public interface AccessToken {
    String getAuthToken();
}
