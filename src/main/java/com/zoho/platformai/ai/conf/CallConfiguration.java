/*
 * Holds the settings for one AI vendor call: connection and proxy values copied from a shared
 * Configuration, plus per-call pieces such as vendor, API name, URL parameters, headers,
 * authorization, a stream handler supplier and parser, a Redis query helper, an IO-logging flag
 * and a time-taken value. Because it extends ConfigurationBase, the base constructor first sets
 * both timeouts to 60000 and URL retry on, and the copying constructor then overwrites the
 * timeouts with the source's values. Callers fill the remaining fields through setters, and no
 * setter here checks its argument.
 */
package com.zoho.platformai.ai.conf;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.redis.RedisQueryInterface;
import com.zoho.platformai.ai.stream.StreamResponseHandler;
import com.zoho.platformai.ai.constants.PlatformAIConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;

public class CallConfiguration extends ConfigurationBase
{
    private Long vendorId;
    private PlatformAIConstants.AIVendor aiVendor;
    private String api;

    /**
     * Starts as an empty map; setUrlParams replaces the whole map, so calling putUrlParams after
     * setUrlParams(null) throws NullPointerException.
     */
    private HashMap<String,String> urlParams = new HashMap<>();
    private Authorization authorization;

    // stream response handler supplier
    private Supplier<StreamResponseHandler> streamResponseHandlerSupplier;

    private RedisQueryInterface redisQuerySupplier;

    // stream response parser function
    private Function<JSONArray, JSONArray> streamResponseParserFn;

    /**
     * getHeaders hands out this live map, so changes a caller makes to it become part of the
     * configuration; setHeaders adds one entry, and a repeated name replaces the earlier value.
     */
    private final Map<String, String> headers = new HashMap();

    // flag to determine if can log server IO data at run time
    private boolean canLogIOData;

    private Long timeTaken;

    /**
     * Copies only the base URL, timeouts and proxy settings; model names, sampling values, vendor
     * id and extra params are not copied, and urlRetry keeps the true set by the base constructor.
     */
    public CallConfiguration(Configuration configuration) {
        this.setBaseURL(configuration.getBaseURL());
        this.setConnectionTimeout(configuration.getConnectionTimeout());
        this.setReadTimeout(configuration.getReadTimeout());
        this.setProxyHostName(configuration.getProxyHostName());
        this.setProxyPort(configuration.getProxyPort());
        this.setProxyUserName(configuration.getProxyUserName());
        this.setProxyPassword(configuration.getProxyPassword());
        this.setProxyEnabled(configuration.isProxyEnabled());
    }

    public CallConfiguration() {
        // default constructor
    }

    public RedisQueryInterface getRedisQuerySupplier() {
        return redisQuerySupplier;
    }

    public void setRedisQuerySupplier(RedisQueryInterface redisQuerySupplier) {
        this.redisQuerySupplier = redisQuerySupplier;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    
    public Authorization getAuthorization() {
        return authorization;
    }
    
    public void setAuthorization(Authorization authorization) {
        this.authorization = authorization;
    }
    
    public Supplier<StreamResponseHandler> getStreamResponseHandlerSupplier() {
        return streamResponseHandlerSupplier;
    }

    public void setStreamResponseHandlerSupplier(Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        this.streamResponseHandlerSupplier = streamResponseHandlerSupplier;
    }

    public Function<JSONArray, JSONArray> getStreamResponseParserFn() {
        return streamResponseParserFn;
    }

    public void setStreamResponseParserFn(Function<JSONArray, JSONArray> streamResponseParserFn) {
        this.streamResponseParserFn = streamResponseParserFn;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(String name, String value) {
        this.headers.put(name, value);
    }

    public HashMap<String, String> getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(HashMap<String, String> urlParams) {
        this.urlParams = urlParams;
    }

    public void putUrlParams(String key, String value) {
        this.urlParams.put(key, value);
    }
    
    /**
     * Returns the vendorId set through setVendorId rather than the base class's private field,
     * which no method assigns.
     */
    @Override
    public Long getVendorId() {
            return vendorId;
    }
    
    public void setVendorId(Long vendorId) {
        this.vendorId = vendorId;
    }

    public PlatformAIConstants.AIVendor getAiVendor() {
        return aiVendor;
    }

    public void setAiVendor(PlatformAIConstants.AIVendor aiVendor) {
        this.aiVendor = aiVendor;
    }

    public Long getTimeTaken() {
        return timeTaken;
    }

    public void setTimeTaken(Long timeTaken) {
        this.timeTaken = timeTaken;
    }

    /**
     * False unless setCanLogIOData(true) is called, since a boolean field defaults to false.
     */
    public boolean canLogIOData() {
        return canLogIOData;
    }

    public void setCanLogIOData(boolean canLogIOData) {
        this.canLogIOData = canLogIOData;
    }


}
