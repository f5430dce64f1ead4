/*
 * Checks that PlatformAIConnector builds a sign-in URL whose encoded service URL carries a signed
 * token, the redirect and the service name, and that linked credentials are exchanged for access
 * tokens at SERVER. Every connector and verifier is built with KEY, so a token signed by one can
 * be checked by another. The server home property is set once before any test, so code that reads
 * server.home sees SERVER's folder.
 */
package com.zoho.platformai.ai.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.platformai.ai.StandInServer;
import com.zoho.platformai.jwt.PlatformAIJWTManager;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Account linking through PlatformAIConnector, against the stand-in's accounts and platform servers. */
class PlatformAIConnectorTest {

    /**
     * Key shared by signer and verifier; the check at the end of the first test relies on a token
     * being refused under any other key.
     */
    private static final String KEY = "a-shared-signing-key-of-32-bytes!";
    /**
     * JUnit starts SERVER for this class; the tests read its port and serverHome.
     */
    @RegisterExtension
    static final StandInServer SERVER = StandInServer.forTestClass();

    /**
     * Runs before every test, so each connector created below already sees server.home set.
     */
    @BeforeAll
    static void pointServerHome() {
        System.setProperty("server.home", SERVER.serverHome.toString());
    }

    @Test
    void signInUrlCarriesATokenOnlyTheSharedKeyVerifies() throws Exception {
        String url = new PlatformAIConnector(KEY).getAccountsSignInURL("https://app.example/done", "crm");

        // Everything after this prefix is decoded as the service URL, so serviceurl must be the
        // last parameter of the sign-in URL.
        String prefix = "http://127.0.0.1:" + SERVER.standIn.getPort() + "/accounts/signin?servicename=PlatformAI&serviceurl=";
        assertTrue(url.startsWith(prefix), url);
        String serviceUrl = URLDecoder.decode(url.substring(prefix.length()), StandardCharsets.UTF_8);
        // Keeps only the sign value: for "...?sign=abc&redirect_url=..." the regex leaves "abc".
        String jwt = serviceUrl.replaceAll(".*[?&]sign=([^&]+).*", "$1");
        // Verifying with the same key gives back the payload whose claims must match the arguments
        // given to the connector.
        JSONObject payload = new PlatformAIJWTManager(KEY).getVerifiedPayload(jwt);
        assertEquals("https://app.example/done", payload.getString("redirect_url"));
        assertEquals("crm", payload.getString("service_name"));
        // A token checked with any other key is turned down.
        assertFalse(new PlatformAIJWTManager("another-signing-key-of-32-bytes!!").isValidJwt(jwt));
    }

    @Test
    void aRedirectUrlWithItsOwnQueryReachesTheSignInServiceWhole() throws Exception {
        // The redirect has its own "&"; unless the service URL is encoded as a whole, "view=list"
        // would split off as a separate parameter.
        String redirect = "https://app.example/done?tab=deals&view=list";
        String url = new PlatformAIConnector(KEY).getAccountsSignInURL(redirect, "crm");

        // Decodes the service URL once; its own parameter values are encoded again inside it, so
        // each is decoded a second time below.
        String serviceUrl = URLDecoder.decode(url.substring(url.indexOf("&serviceurl=") + "&serviceurl=".length()), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : serviceUrl.substring(serviceUrl.indexOf('?') + 1).split("&")) {
            params.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        // Exactly three keys: a "tab" or "view" key here would show the redirect's query escaped
        // its value.
        assertEquals(Set.of("sign", "redirect_url", "service_name"), params.keySet());
        assertEquals(redirect, params.get("redirect_url"));
        assertEquals("crm", params.get("service_name"));
    }

    @Test
    void linkedCredentialsGetAnAccessToken() throws Exception {
        PlatformAIConnector connector = new PlatformAIConnector(KEY);
        // The platform domain points at SERVER's /accounts path, so the token exchange reaches the
        // test server.
        String platform = "http://127.0.0.1:" + SERVER.standIn.getPort() + "/accounts";
        JSONObject credentials = connector.getPlatformAIAccountCredentials(new JSONObject().put("portal_id", "60012345")
                .put("service_name", "crm").put("platformai_domain", platform).put("slt", "slt-1"));
        // The portal id passes through getPlatformAIAccountCredentials unchanged.
        assertEquals("60012345", credentials.getString("portal_id"));

        JSONObject token = connector.getPlatformAIAccessToken(credentials);
        // The prefix and the 3600 s lifetime are what SERVER issues for this exchange.
        assertTrue(token.getString("access_token").startsWith("1000."), token.toString());
        assertEquals(3600, token.getInt("expires_in"));
        // A second refresh gives a new token.
        assertFalse(token.getString("access_token").equals(connector.getPlatformAIAccessToken(credentials).getString("access_token")));
    }
}
