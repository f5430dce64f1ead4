/*
 * HTTP helpers for the resource site, all using proxy-aware connections from DuplicateNetworkUtil.
 * They fetch JSON manifests, follow a chain of manifests selected by agent properties, test URL
 * reachability and fetch an X.509 certificate. Failures are logged and returned as null or false
 * instead of thrown.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceUtil {

    public static final Logger LOGGER = DeltaAgentUtil.getLogger();

    //Returns the manifest as JSON when the request answers 200 and the content is not empty
    public static JSONObject getManifestContent(String url, final ProxyProperties proxy) {
        // Declared outside the try so that finally can disconnect even when the request fails.
        HttpURLConnection con = null;
        try {
            con = DuplicateNetworkUtil.getConnection(url,proxy);
            con.setRequestMethod("GET");
            final int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return null;
            }
            final String response = getResponse(con.getInputStream());
            final JSONObject jsonObj= new JSONObject(response);
            // An empty JSON object is treated like a failed request and yields null.
            if(jsonObj.length()==0) {
                return null;
            }
            return jsonObj;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        finally {
            if(con!=null) {
                con.disconnect();
            }
        }
        return null;
    }

    /**
     * Uses the platform default charset and joins lines with no separator, so line breaks are
     * dropped.
     */
    public static String getResponse(final InputStream inputStream) throws IOException{
        final StringBuilder response = new StringBuilder();
        try (final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        }
        return response.toString();
    }

	//Traverses the json object data based on arguments given and finally returns a json data
    public static JSONObject getManifestData(String resourceDomain, String url, Map<String, String> agentManifestProps, ProxyProperties proxy) {
        // A null location ends the recursion. This happens when getMatchingKey finds no criterion
        // or the product is unknown.
        if(url != null){
            JSONObject jsonObject = getManifestContent(resourceDomain +"/"+ url, proxy);
            // A manifest without "keys" is the final one and is returned as it stands.
            if(DeltaAgentUtil.isNullOrEmpty(jsonObject) || !jsonObject.has("keys")){
                return jsonObject;
            }
            else {
                // Each level names its match field in keys[0] and lists candidates in "criteria".
                // For example, with properties {os=linux, arch=x64}, keys ["os"] and criteria
                // [{os:linux, location:l1}], l1 is fetched next and the following level matches
                // "arch". The caller's map is consumed as the levels proceed, so its iteration
                // order must follow the manifest key order.
                JSONArray jsonArray = jsonObject.getJSONArray("criteria");
                String key = jsonObject.getJSONArray("keys").getString(0);
                String targetStr = "";
				//Only the first remaining property is matched against the criteria key; on a mismatch all properties are cleared and an empty target is used.
                if(!agentManifestProps.isEmpty()){
                    final Map.Entry<String,String> entry = agentManifestProps.entrySet().iterator().next();
                    if(entry.getKey().equals(key)){
                        targetStr = entry.getValue();
                        agentManifestProps.remove(key);
                    }
                    else{
                        agentManifestProps.clear();
                    }
                }
                // An empty target matches only a criterion whose key value is the empty string;
                // otherwise the location is null and the recursion returns null.
                String location= getMatchingKey(jsonArray,key,targetStr,"location");
                return getManifestData(resourceDomain,location,agentManifestProps, proxy);
            }
        }
        else{
            return null;
        }
    }

    //Returns the valField value of the first entry whose key equals targetStr
    static String getMatchingKey(JSONArray jsonArr,String key,String targetStr,String valField){
        // Each element is cast to JSONObject. An entry lacking the key or valField makes getString
        // throw a JSONException.
        for (Object obj : jsonArr) {
            JSONObject dataJson = (JSONObject) obj;
            if (dataJson.getString(key).equals(targetStr)) {
                return dataJson.getString(valField);
            }
        }
        return null;
    }

    //Gets the location of the resource site based on productName
    static String getProductLocation(String url,String productName, ProxyProperties proxy){
        String landingURL ="product.manifest";
        // The landing manifest is product.manifest under the site URL, and its "data" entries map
        // a product name to its location.
        final JSONObject json = getManifestContent(url +"/"+ landingURL, proxy);
        if(!DeltaAgentUtil.isNullOrEmpty(json)) {
            JSONArray jsonArray = json.getJSONArray("data");
            return getMatchingKey(jsonArray,"name",productName,"location");
        }
        else{
            return null;
        }
    }

    //Check if the URL is accessible
    public static boolean isURLAccessible(String url, final ProxyProperties props){
        HttpURLConnection con = null;
        try {
            con = DuplicateNetworkUtil.getConnection(url, props);
            // HEAD fetches no body. Any code other than 200, including other 2xx codes, counts as
            // not accessible.
            con.setRequestMethod("HEAD");
            int responseCode = con.getResponseCode();
            return (responseCode == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
        finally {
            if(con!=null){
                con.disconnect();
            }
        }
    }

    public static X509Certificate getCertificate(String url, ProxyProperties proxyProperties){
        try{
            final HttpURLConnection con=DuplicateNetworkUtil.getConnection(url,proxyProperties);
            con.setRequestMethod("GET");
            final int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return null;
            }
            // The body is parsed as a single X.509 certificate. A non-200 response or a parse
            // failure gives null.
            try(final InputStream is =  con.getInputStream()){
                final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                final X509Certificate cert = (X509Certificate) certFactory.generateCertificate(is);
                return cert;
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
        }

        return null;
    }
}
