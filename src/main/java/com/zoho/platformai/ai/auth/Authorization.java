/*
 * Contract for attaching credentials to request headers or URL parameters.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public interface Authorization {
    void setAuthorizationInMap(HashMap<String,String> map);
    String setAuthorizationInParam(String url);
    String getTokenId();
}
