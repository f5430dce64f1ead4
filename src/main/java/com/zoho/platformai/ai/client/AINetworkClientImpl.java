/*
 * Builds and sends HTTP requests described by a CallConfiguration, wrapping any failure in
 * AIException. Each request method follows the same order: build the URL from the base, API path
 * and placeholder values, let the authorization add its query parameter, append URL parameters,
 * collect headers, then configure a fresh ProxyConnectionUtil and read the response map from it.
 * The URL helpers and the header copier are shared by the request methods. executeNetworkCall
 * wraps a supplied function and records its elapsed time on the same configuration. No state is
 * kept between calls apart from the logger.
 */
package com.zoho.platformai.ai.client;

import com.zoho.platformai.ai.api.APIFunction;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.connection.FileData;
import com.zoho.platformai.ai.connection.Param;
import com.zoho.platformai.ai.connection.ProxyConnectionUtil;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AINetworkClientImpl {
    private static final Logger LOGGER = Logger.getLogger(AINetworkClientImpl.class.getName());

    /**
     * Runs the given function with the configuration and stores the wall-clock duration in
     * milliseconds on that configuration. If the function throws, the exception propagates and no
     * time is recorded. For example, a call starting at 1000 and ending at 1250 records 250.
     */
    public static <T, R> R executeNetworkCall(T reading, CallConfiguration callConfiguration, APIFunction<T, CallConfiguration, R> aiFunction) throws AIException {
        Long startTime = System.currentTimeMillis();
        R res = aiFunction.apply(reading, callConfiguration);
        Long endTime = System.currentTimeMillis();
        callConfiguration.setTimeTaken(endTime - startTime);
        return res;
    }

    /**
     * Joins the base URL and API path with a slash, then replaces each {key} placeholder with its
     * value from the extra params. For base "b" and API "models/{id}" with id=abc, the result is
     * "b/models/abc". Values are inserted unencoded, keys with no matching placeholder change
     * nothing, and a null value makes String.replace throw NullPointerException.
     */
    public static String constructUrl(CallConfiguration configuration) {
        String url = configuration.getBaseURL() + "/" + configuration.getApi();
        if (!configuration.getExtraParams().isEmpty()) {
            HashMap<String, String> extraParams = configuration.getExtraParams();
            Iterator<String> i = extraParams.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next();
                url = url.replace("{" + key + "}", extraParams.get(key));
            }
        }
        return url;
    }

    /**
     * Copies every configured header into the map, overwriting entries with the same key. Callers
     * put their fixed headers after this, so a configured Content-Type is replaced by
     * application/json.
     */
    public static void setHeadersInMap(CallConfiguration configuration, Map<String, String> map) {
        Map<String, String> headers = configuration.getHeaders();
        for (String key : headers.keySet()) {
            map.put(key, headers.get(key));
        }
    }

    /**
     * Appends the parameters as a query string with UTF-8 encoded values; keys are not encoded.
     * The first pair uses '&' if the URL already has a '?', such as one added by the authorization
     * step, and '?' otherwise. For "u?key=k" and {limit=10} the result is "u?key=k&limit=10". Pair
     * order follows HashMap iteration, not insertion order.
     */
    public static String placeParamsInUrl(HashMap<String, String> params, String url) throws Exception {
        if (params.isEmpty()) {
            return url;
        }
        Iterator<String> i = params.keySet().iterator();
        // The map is non-empty here, so next() cannot fail. The first pair is handled apart
        // because it takes the separator.
        String key = i.next();
        url = url.contains("?") ? url + "&" : url + "?";
        url = url + key + "=" + URLEncoder.encode(params.get(key), "UTF-8");
        while (i.hasNext()) {
            String k = i.next();
            url = url + "&" + k + "=" + URLEncoder.encode(params.get(k), "UTF-8");
        }
        return url;
    }

    /**
     * Issues a GET with fixed JSON accept and content-type headers. Configured headers are not
     * copied here, unlike in the POST methods.
     */
    public static HashMap<String, Object> getRequest(CallConfiguration configuration) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            String url = constructUrl(configuration);
            // Authorization is applied before URL params so the separator check in
            // placeParamsInUrl sees any query it adds. Authorization is not checked for validity
            // here, unlike in postRequest.
            url = configuration.getAuthorization().setAuthorizationInParam(url);
            url = placeParamsInUrl(configuration.getUrlParams(), url);
            HashMap<String, String> requestHeader = new HashMap<>();
            configuration.getAuthorization().setAuthorizationInMap(requestHeader);
            // Content-Type is declared as JSON even though no body is set for this request.
            requestHeader.put("accept", "application/json");
            requestHeader.put("Content-Type", "application/json");
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setRequestMethod("GET");
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            // The query string is stripped before logging because it may carry the authorization
            // parameter.
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Get Method", ProxyConnectionUtil.removeQueryStringFromUrl(url));
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
            return responseMap;

        } catch (Exception ex) {
            // Any failure, including encoding or connection errors, is wrapped with its cause in
            // AIException.
            throw new AIException(ex);
        }
    }

    /**
     * Follows the same sequence as getRequest but with method DELETE, and returns the connection's
     * response map directly.
     */
    public static HashMap<String, Object> deleteRequest(CallConfiguration configuration) throws AIException {

        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            String url = constructUrl(configuration);
            url = configuration.getAuthorization().setAuthorizationInParam(url);
            url = placeParamsInUrl(configuration.getUrlParams(), url);
            HashMap<String, String> requestHeader = new HashMap<>();
            configuration.getAuthorization().setAuthorizationInMap(requestHeader);
            requestHeader.put("accept", "application/json");
            requestHeader.put("Content-Type", "application/json");
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setRequestMethod("DELETE");
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Delete Method", ProxyConnectionUtil.removeQueryStringFromUrl(url));
            return proxyConnectionUtil.getInputStreamString();
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }

    /**
     * Matches getRequest step by step, except that setRequestMethod is not called on the
     * connection here.
     */
    public static HashMap<String, Object> getRequestWithParams(CallConfiguration configuration) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            String url = constructUrl(configuration);
            url = configuration.getAuthorization().setAuthorizationInParam(url);
            url = placeParamsInUrl(configuration.getUrlParams(), url);
            HashMap<String, String> requestHeader = new HashMap<>();
            configuration.getAuthorization().setAuthorizationInMap(requestHeader);
            requestHeader.put("accept", "application/json");
            requestHeader.put("Content-Type", "application/json");
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Get Method", ProxyConnectionUtil.removeQueryStringFromUrl(url));
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
            return responseMap;

        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }

    /**
     * Sends the JSON body as a POST and returns the response map from getInputStreamString. Unlike
     * the other methods, authorization is optional here: when CommonUtil.isValid rejects it, both
     * the URL-parameter and header steps are skipped.
     */
    public static HashMap<String, Object> postRequest(CallConfiguration configuration, JSONObject jsonObject, boolean stream) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            String url = constructUrl(configuration);
            if (CommonUtil.isValid(configuration.getAuthorization())) {
                url = configuration.getAuthorization().setAuthorizationInParam(url);
            }
            url = placeParamsInUrl(configuration.getUrlParams(), url);
            // A null JSON object means no body: no Content-Length header and no content are set,
            // though output is still enabled.
            String body = jsonObject != null ? jsonObject.toString() : null;
            // Request and response bodies are logged only when the configuration allows it. They
            // are logged at SEVERE level, so they appear even under strict log settings.
            if (configuration.canLogIOData()) {
                LOGGER.log(Level.SEVERE, "RequestData For Model Routing::::::: {0}", body);
            }
            HashMap<String, String> requestHeader = new HashMap<>();
            if (CommonUtil.isValid(configuration.getAuthorization())) {
                configuration.getAuthorization().setAuthorizationInMap(requestHeader);
            }
            setHeadersInMap(configuration, requestHeader);
            requestHeader.put("Content-Type", "application/json");
            if (body != null) {
                // The length is the byte count from getBytes in the platform default charset, not
                // the character count. With UTF-8, "é" counts as two.
                requestHeader.put("Content-Length", "" + body.getBytes().length);
            }
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setRequestMethod("POST");
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            if (body != null) {
                proxyConnectionUtil.setContent(body);
            }
            // Streaming handling is attached only when the caller asks for it and both the handler
            // supplier and the parser function are set. Otherwise no stream handler is attached,
            // even if stream is true.
            if (stream && configuration.getStreamResponseHandlerSupplier() != null && configuration.getStreamResponseParserFn() != null) {
                proxyConnectionUtil.setStreamResponseHandlerSupplier(configuration.getStreamResponseHandlerSupplier());
                proxyConnectionUtil.setStreamResponseParserFn(configuration.getStreamResponseParserFn());
            }
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Post Method", ProxyConnectionUtil.removeQueryStringFromUrl(url));
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
            if (configuration.canLogIOData()) {
                // The response map is converted to text only when IO logging is on.
                LOGGER.log(Level.SEVERE, "ResponseData For Model Routing::::::: {0}", responseMap.toString());
            }
            return responseMap;

        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }

    /**
     * Uploads one file opened from disk as a multipart POST, with the given name, size and form
     * params. URL params from the configuration are not appended here.
     */
    public static HashMap<String, Object> multipartRequest(CallConfiguration configuration, File file, String fileName, long fileSize, List<Param> params) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            String url = constructUrl(configuration);
            url = configuration.getAuthorization().setAuthorizationInParam(url);
            HashMap<String, String> requestHeader = new HashMap<>();
            configuration.getAuthorization().setAuthorizationInMap(requestHeader);
            setHeadersInMap(configuration, requestHeader);
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setRequestMethod("POST");
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Post Method", ProxyConnectionUtil.removeQueryStringFromUrl(url));
            // try-with-resources closes the file stream after the upload, whether it succeeds or
            // fails.
            try (FileInputStream fis = new FileInputStream(file)) {
                HashMap<String, Object> responseMap = proxyConnectionUtil.multipartFormRequest(fis, fileSize, fileName, params);
                return responseMap;
            } catch (Exception e) {
                // A failure during the upload is only logged here. Control then falls through to
                // the generic AIException below, which carries no cause.
                LOGGER.log(Level.SEVERE, "Exception in making multi part form req", e);
            }

        } catch (Exception e) {
            throw new AIException(e);
        }
        // Reached only when the inner upload threw. Setup failures, including a file that cannot
        // be opened, are rethrown above with their cause.
        throw new AIException("Not a valid response");
    }

    /**
     * Sends a multipart POST for several files described by FileData, with the same setup as the
     * single-file version. Upload errors are logged and then reported by the generic AIException
     * below, as in that version.
     */
    public static HashMap<String, Object> multipartRequest(CallConfiguration configuration, List<FileData> files, List<Param> params) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            String url = constructUrl(configuration);
            url = configuration.getAuthorization().setAuthorizationInParam(url);
            HashMap<String, String> requestHeader = new HashMap<>();
            configuration.getAuthorization().setAuthorizationInMap(requestHeader);
            setHeadersInMap(configuration, requestHeader);
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setRequestMethod("POST");
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Post Method", ProxyConnectionUtil.removeQueryStringFromUrl(url));
            try {
                HashMap<String, Object> responseMap = proxyConnectionUtil.multipartFormRequest(files, params);
                return responseMap;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in making multi part form req", e);
            }

        } catch (Exception e) {
            throw new AIException(e);
        }
        throw new AIException("Not a valid response");
    }

    /**
     * Builds the request the same way as postRequest, but authorization is required here, and the
     * response is taken from getInputStream rather than getInputStreamString.
     */
    public static HashMap<String, Object> postRequestInputStreamMap(CallConfiguration configuration, JSONObject jsonObject, boolean stream) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            String url = constructUrl(configuration);
            url = configuration.getAuthorization().setAuthorizationInParam(url);
            url = placeParamsInUrl(configuration.getUrlParams(), url);
            String body = jsonObject != null ? jsonObject.toString() : null;
            if (configuration.canLogIOData()) {
                LOGGER.log(Level.SEVERE, "RequestData For Model Routing::::::: {0}", body);
            }
            HashMap<String, String> requestHeader = new HashMap<>();
            configuration.getAuthorization().setAuthorizationInMap(requestHeader);
            setHeadersInMap(configuration, requestHeader);
            // Set after the configured headers are copied, so JSON always wins over a configured
            // Content-Type.
            requestHeader.put("Content-Type", "application/json");
            if (body != null) {
                requestHeader.put("Content-Length", "" + body.getBytes().length);
            }
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setRequestMethod("POST");
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            if (body != null) {
                proxyConnectionUtil.setContent(body);
            }
            if (stream && configuration.getStreamResponseHandlerSupplier() != null && configuration.getStreamResponseParserFn() != null) {
                proxyConnectionUtil.setStreamResponseHandlerSupplier(configuration.getStreamResponseHandlerSupplier());
                proxyConnectionUtil.setStreamResponseParserFn(configuration.getStreamResponseParserFn());
            }
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Post Method", ProxyConnectionUtil.removeQueryStringFromUrl(url));
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStream();
            if (configuration.canLogIOData()) {
                LOGGER.log(Level.SEVERE, "ResponseData For Model Routing::::::: {0}", responseMap.toString());
            }
            // The same response map is returned whether or not it was logged.
            return responseMap;
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }

}
