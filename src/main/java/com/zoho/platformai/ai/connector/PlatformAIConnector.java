/*
 * Builds sign-in URLs and calls remote credential and token endpoints for an AI platform
 * integration. Each public method loads the "iam" vendor Configuration through AIClientConnector,
 * which supplies the sign-in base URL and the HTTP timeouts. Payloads are signed into JWTs by
 * PlatformAIJWTManager with the secret key given at construction, which is the only state an
 * instance keeps. Both network methods go through postRequest, and each caller parses the
 * "response" entry of the returned map as JSON.
 */
package com.zoho.platformai.ai.connector;

import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.connection.ProxyConnectionUtil;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.jwt.PlatformAIJWTManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PlatformAIConnector {
    private static final Logger LOGGER = Logger.getLogger(PlatformAIConnector.class.getName());
    /**
     * Signing key for every JWT built here, set only by the constructor.
     */
    private String secretKey;

    public PlatformAIConnector(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getAccountsSignInURL(String redirecturl, String serviceName) throws Exception
    {
        AIClientConnector aiClientConnector = new AIClientConnector("iam");
        Configuration conf = aiClientConnector.getVendorConfig();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("redirect_url", redirecturl);
        jsonObject.put("service_name", serviceName);
        jsonObject.put("create_at", System.currentTimeMillis());
        PlatformAIJWTManager platformAIJWTManager = new PlatformAIJWTManager(secretKey);
        String jwt = platformAIJWTManager.generateJwt(jsonObject.toString());

        String platformAIUrl =  "https://signin-service.example/platformai/opintegrate?sign=" + jwt + "&redirect_url=" + URLEncoder.encode(redirecturl, "UTF-8") + "&service_name=" + URLEncoder.encode(serviceName, "UTF-8");
        return conf.getBaseURL() + "/signin?servicename=PlatformAI&serviceurl="+ URLEncoder.encode(platformAIUrl, "UTF-8");

    }

    public JSONObject getPlatformAIAccountCredentials(JSONObject inputObj) throws Exception
    {
        AIClientConnector aiClientConnector = new AIClientConnector("iam");
        Configuration conf = aiClientConnector.getVendorConfig();

        // optString yields "" for a missing key, so an absent portal_id gives a path like
        // "/platformai//opintegrate" instead of an exception.
        String portalId = inputObj.optString("portal_id");
        String serviceName = inputObj.optString("service_name");
        String platformAIUrl = inputObj.optString("platformai_domain") + "/platformai/" + portalId + "/opintegrate";

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("portal_id", portalId);
        jsonObject.put("slt", inputObj.optString("slt"));
        jsonObject.put("service_name", serviceName);
        jsonObject.put("created_at", System.currentTimeMillis());

        PlatformAIJWTManager platformAIJWTManager = new PlatformAIJWTManager(secretKey);
        String jwt = platformAIJWTManager.generateJwt(jsonObject.toString());

        // The token travels in the query string, because postRequest sends an empty POST body.
        platformAIUrl = platformAIUrl + "?token=" + jwt + "&service_name=" + serviceName;
        HashMap<String, Object> responseMap = postRequest(platformAIUrl, conf, jwt);
        // A missing "response" entry becomes the text "null", which does not parse as a JSON
        // object, so this line throws.
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));

        return responseObj;
    }

    /**
     * Exchanges a refresh token for a new access token with the OAuth refresh_token grant, sending
     * every parameter in the query string.
     */
    public JSONObject getPlatformAIAccessToken(JSONObject inputobj) throws Exception
    {
        AIClientConnector aiClientConnector = new AIClientConnector("iam");
        Configuration conf = aiClientConnector.getVendorConfig();

        String accountsUrl = inputobj.optString("accounts_domain");
        String clientId = inputobj.optString("client_id");
        String clientSecret = inputobj.optString("client_secret");
        String refreshToken = inputobj.optString("refresh_token");

        accountsUrl = accountsUrl + "/oauth/v2/token?grant_type=refresh_token&client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8") + "&refresh_token=" + URLEncoder.encode(refreshToken,"UTF-8");
        HashMap<String, Object> responseMap = postRequest(accountsUrl, conf, null);
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));

        JSONObject tokenObj = new JSONObject();

        tokenObj.put("access_token", responseObj.optString("access_token"));
        // opt keeps the value's original type, and when the reply lacks expires_in, put with null
        // leaves the key out. A missing access_token becomes "" instead.
        tokenObj.put("expires_in", responseObj.opt("expires_in"));

        return tokenObj;
    }

    /**
     * Sends one POST with the configuration's connect and read timeouts, no extra headers and an
     * empty body, and returns ProxyConnectionUtil's response map.
     */
    private HashMap<String,Object> postRequest(String url, Configuration configuration, String jwt) throws AIException {
        try{
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();

            proxyConnectionUtil.setHttpConfiguration(configuration);
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestMethod("POST");

            HashMap<String, String> requestHeader = new HashMap<>();
            proxyConnectionUtil.setRequestProperty(requestHeader);

            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());

            proxyConnectionUtil.setDoOutput(true);

            proxyConnectionUtil.setContent("");
            // The query string carries tokens and client secrets, so only the part before it is logged
            LOGGER.log(Level.INFO,"Calling PlatformAI API: {0} Post Method",url.split("\\?")[0]);

            // The request goes out here, so every setting above must be applied before this call.
            HashMap<String,Object> responseMap = proxyConnectionUtil.getInputStreamString();

            return responseMap;
        }
        catch (Exception ex)
        {
            // Any failure, whether from setup or from the call itself, reaches callers as an
            // AIException wrapping the original exception.
            throw new AIException(ex);
        }

    }
}
