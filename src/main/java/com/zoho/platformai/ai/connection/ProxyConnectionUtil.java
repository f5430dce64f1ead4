/*
 * Sends HTTP or HTTPS requests described by setter-configured fields and returns each result as a
 * string-keyed HashMap holding entries such as responseCode, response and headerFields. A caller
 * sets the HttpConfiguration first, because setUrl copies its read timeout and retry flag, then
 * sets the URL, method, headers, body and flags, and then calls getInputStream,
 * getInputStreamString or a multipartFormRequest overload. Those methods choose the HTTPS or HTTP
 * path from the URL prefix, and when user input is flagged getInputStream opens the connection
 * through a URLWrapper instead of ProxyConnection. Exceptions are sorted into message and code
 * maps by handleConnectException, and the shared retry field allows at most one re-attempt per
 * instance. getInputStreamString also un-gzips the body, picks a charset and relays event-stream
 * or stream+json bodies through the supplied handler and parser.
 */
package com.zoho.platformai.ai.connection;

import com.zoho.platformai.ai.conf.HttpConfiguration;
import com.zoho.platformai.ai.stream.StreamResponseHandler;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request settings live in mutable fields that every request method reads. The connection fields
 * are replaced on each call, and the retry field is never reset to false once set, so on a reused
 * instance a second failure is not re-attempted.
 */
public class ProxyConnectionUtil {
    /**
     * Package-private and optional. setUrl reads its read timeout and retry flag only when it is
     * non-null, and the ProxyConnection paths pass it to openConnection, so it must be assigned
     * before setUrl for those values to apply.
     */
    HttpConfiguration httpConfiguration ; 
    private static final Logger LOGGER = Logger.getLogger(ProxyConnectionUtil.class.getName());
    /**
     * Assigned by the HTTP helpers on every request and handed back by getInputStream under the
     * key "connection"; nothing here disconnects it.
     */
    private HttpURLConnection connection = null;
    /**
     * HTTPS counterpart of connection, assigned by getHttpsURLConnection or
     * getSecureHttpsURLConnection and replaced by each new request on the instance.
     */
    private HttpsURLConnection httpsconnection = null;
    private String url = null;
    private String domainUrl = null;
    /**
     * Passed unchanged to setRequestMethod and to the wrapper. HttpURLConnection rejects a verb it
     * does not know with a ProtocolException, which handleConnectException marks as retryable.
     */
    private String requestMethod = "GET";
    /**
     * Request body as text. It is encoded as UTF-8 and written by both connection helpers before
     * the response is read, and it also goes to the wrapper as post data.
     */
    private String content = null;
    private byte[] contentByteArray = null;
    private boolean doInput = true;
    private boolean doOutput = false;
    /**
     * Connect timeout in milliseconds, so 30000 is 30 seconds; HttpURLConnection treats 0 as no
     * timeout.
     */
    private int setTimeOut = 30000;
    /**
     * Read timeout in milliseconds. It changes only through setReadTimeOut, which ignores negative
     * values, and setUrl may replace it with the configured value.
     */
    private int readTimeOut = 30000;
    private boolean setInstanceFollowRedirects = true;
    /**
     * Headers applied with setRequestProperty, which replaces an earlier value for the same name.
     * The multipart overloads either replace this map or put a Content-Type entry into it.
     */
    private HashMap<String, String> setrequestProperty = null;
    /**
     * Headers applied after the set map with addRequestProperty, which appends, so a name present
     * in both maps is sent with both values.
     */
    private HashMap<String, String> addrequestProperty = null;
    /**
     * One-shot re-attempt guard. A request method re-attempts only while this is false and sets it
     * to true first; setUrl can already set it from the configuration, and when it does, no
     * re-attempt happens at all.
     */
    private boolean retry = false;
    /**
     * Stops the proxy-domain log line and is passed to the URLWrapper constructor.
     */
    private boolean isInternalService = false;
    /**
     * When true, getInputStream opens the connection through URLWrapper. The multipart methods
     * ignore this flag and always use the ProxyConnection helpers.
     */
    private boolean isUserInput = false;
    /**
     * Character cap for text bodies in getInputStreamString; 0 or less means no cap. The count
     * includes the "\n" added after each line.
     */
    private int maxInputStreamLength = 0;
    /**
     * 524288 is 512 × 1024, so bodies are copied in 512 KiB chunks.
     */
    private int bytesPerSplit = 524288;
    private boolean setProxy = false;  
    /**
     * Called once per streamed response in getInputStreamString to get a fresh handler. It must be
     * set before a text/event-stream or application/stream+json response arrives.
     */
    private Supplier<StreamResponseHandler> streamResponseHandlerSupplier ; 
    /**
     * Turns a JSONArray of raw response lines into parsed JSONObjects. Objects that carry a "data"
     * key are relayed to the stream handler.
     */
    private Function<JSONArray, JSONArray> streamResponseParserFn ; 

    public HttpConfiguration getHttpConfiguration() {
        return httpConfiguration;
    }

    public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
        this.httpConfiguration = httpConfiguration;
    }
    /**
     * The URL is stored first and the derived state is computed next, so a null URL fails inside
     * removeQueryStringFromUrl and is reported through the catch below rather than thrown to the
     * caller.
     */
    public void setUrl(String url) {
        this.url = url;
        try {
            // domainUrl is the URL with its query removed. It is what the logs and the
            // proxy-domain check use, so query values are not logged through it.
            domainUrl = removeQueryStringFromUrl(this.url);
            // Applies the configured read timeout, where a negative value is ignored, and replaces
            // retry with the configured flag. A configured true therefore disables the one
            // re-attempt in the request methods.
            if(httpConfiguration != null ){
                setReadTimeOut(httpConfiguration.getReadTimeout());
                retry = httpConfiguration.getUrlRetry();
            }
       
            LOGGER.log(Level.SEVERE, "url readtimeout::{0}"+"retry::{1}",new Object[]{readTimeOut,retry});
        } catch (Exception e) {
            // Maps the exception to its message and codes, using the same classification as the
            // request methods.
            errorHandling(e);
            LOGGER.log(Level.SEVERE, "exception in seturl", e);
        }

    }

    /**
     * Converts an exception into msg, code and error_subcode through handleConnectException and
     * forwards them to the three-argument overload.
     */
    public void errorHandling(Exception e) {
        HashMap<String, Object> errorMap = handleConnectException(e);
        errorHandling(errorMap.get("msg").toString(), Integer.parseInt(errorMap.get("code").toString()), Integer.parseInt(errorMap.get("error_subcode").toString()));
    }

    /**
     * Puts the message, the HTTP-style code and the sub-code into a JSONObject under the keys
     * message, code and error_subcode.
     */
    public void errorHandling(String message, int errorCode, int subErrorCode) {
        JSONObject error = new JSONObject();
        error.put("message", message);
        error.put("code", errorCode);
        error.put("error_subcode", subErrorCode);
    }

    public void setRequestMethod(String method) {
        this.requestMethod = method;
    }

    public void setContent(String content) {
        this.content = content;
    }
    
    public void setContentAsByteArray(byte[] contentByteArray) {
        this.contentByteArray = contentByteArray;
    }

    public void setDoInput(boolean input) {
        doInput = input;
    }

    public void setDoOutput(boolean output) {
        this.doOutput = output;
    }

    public void setTimeOut(int timeout) {
        setTimeOut = timeout;
    }

    /**
     * Example: setReadTimeOut(-1) leaves 30000 unchanged, while setReadTimeOut(0) stores 0, which
     * means no read timeout.
     */
    public void setReadTimeOut(int readTimeOut) {
        if (readTimeOut >= 0) {
            this.readTimeOut = readTimeOut;
        }
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        setInstanceFollowRedirects = followRedirects;
    }

    /**
     * The map is stored by reference. The List-based multipartFormRequest overloads put
     * Content-Type into this same map, and the two-map overload replaces the field with a new map.
     */
    public void setRequestProperty(HashMap<String, String> setReqProperty) {
        setrequestProperty = setReqProperty;
    }

    public HashMap<String, String> getRequestProperty() {
        return setrequestProperty;
    }

    public void addRequestProperty(HashMap<String, String> addReqProperty) {
        addrequestProperty = addReqProperty;
    }

    public void setInternalCall(boolean isinternalService) {
        isInternalService = isinternalService;
    }

    public void setUserInput(boolean isUserInput) {
        this.isUserInput = isUserInput;
    }

    public void setMaxInputStreamLength(int maxInputStreamLength) {
        this.maxInputStreamLength = maxInputStreamLength;
    }

    public void setStreamResponseHandlerSupplier(Supplier<StreamResponseHandler> streamResponseHandlerSupplier) { 
        this.streamResponseHandlerSupplier = streamResponseHandlerSupplier ;
    }

    public void setStreamResponseParserFn(Function<JSONArray, JSONArray> streamResponseParserFn) { 
        this.streamResponseParserFn = streamResponseParserFn ;
    }

    /**
     * Opens a plain connection through ProxyConnection, applies every setting, writes the text
     * body if there is one, and connects. The connection is returned with its request already
     * sent, ready for getResponseCode.
     */
    public HttpURLConnection getHttpURLConnection() throws Exception {
        setProxy = true;
        long sTime = System.currentTimeMillis();
        // A malformed URL throws MalformedURLException here, which handleConnectException marks as
        // retryable with sub-code 4.
        URL url = new URL(this.url);
        ProxyConnection socialconnection = new ProxyConnection();
        if (this.url != null) {
            connection = (HttpURLConnection) socialconnection.openConnection(url, httpConfiguration);
        }
        // All of these settings must be applied before getOutputStream or connect, because
        // HttpURLConnection rejects setup changes once the connection is open.
        connection.setConnectTimeout(setTimeOut);
        connection.setReadTimeout(readTimeOut);
        connection.setInstanceFollowRedirects(setInstanceFollowRedirects);
        connection.setRequestMethod(requestMethod);
        connection.setDoInput(doInput);
        connection.setDoOutput(doOutput);
        // Logs at SEVERE only for calls that are not internal and whose query-free URL contains
        // either platform domain. No other behaviour depends on this check.
        if (!isInternalService && (domainUrl.contains(".platform.example") || domainUrl.contains(".platform-static.example"))) {
            LOGGER.log(Level.SEVERE, " URL through Proxy :::: {0}", new Object[]{domainUrl});
        }
        // Set headers are applied before added ones, so an added header appends to a set value
        // instead of being replaced by it.
        if (setrequestProperty != null) {
            for (Map.Entry<String, String> entry : setrequestProperty.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (addrequestProperty != null) {
            for (Map.Entry<String, String> entry : addrequestProperty.entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // getOutputStream throws ProtocolException unless doOutput was set to true, so a caller
        // that sets content must also call setDoOutput(true). The bytes are always UTF-8, whatever
        // the Content-Type header says.
        if (content != null) {
            connection.getOutputStream().write(content.getBytes("UTF-8"));
        }

        LOGGER.log(Level.INFO, ":: REQUEST URL :: {0}", new Object[]{domainUrl});
        LOGGER.log(Level.INFO, ":: REQUEST CONTENT :: {0}", new Object[]{content});
        // When getOutputStream has already opened the connection above, this connect call does
        // nothing. Without a body it is the call that opens the connection.
        connection.connect();
        long eTime = System.currentTimeMillis();

        try {
            // The measured time covers opening, the body write and the connect, and anything over
            // 5000 ms is logged at SEVERE.
            long timeTaken = eTime - sTime;
            if (timeTaken > 5000) {
                LOGGER.log(Level.SEVERE, "time intensive call::getHttpURLConnection::domainurl::{0}::timetake::", new Object[]{domainUrl, timeTaken});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ProxyConnectionUtil.class.getName(), e);
        }

        return connection;
    }

    /**
     * HTTPS counterpart of getHttpURLConnection. It never calls connect, so the network connection
     * opens at getOutputStream when a body is written, or later at getResponseCode.
     */
    public HttpsURLConnection getHttpsURLConnection() throws Exception {
        LOGGER.log(Level.SEVERE, "URL==>{0}==>READTIMEOUT==>{1}", new Object[]{domainUrl, readTimeOut});
        long sTime = System.currentTimeMillis();
        URL url = new URL(this.url);
        ProxyConnection socialconnection = new ProxyConnection();
        // The cast assumes an https URL; the callers reach this method only when isHttps() is
        // true.
        httpsconnection = (HttpsURLConnection) socialconnection.openConnection(url, httpConfiguration);

        httpsconnection.setConnectTimeout(setTimeOut);
        httpsconnection.setReadTimeout(readTimeOut);
        httpsconnection.setInstanceFollowRedirects(setInstanceFollowRedirects);
        httpsconnection.setRequestMethod(requestMethod);
        httpsconnection.setDoInput(doInput);
        httpsconnection.setDoOutput(doOutput);

        LOGGER.log(Level.FINE, ":: REQUEST URL :: {0}", new Object[]{this.url});
        LOGGER.log(Level.FINE, ":: REQUEST CONTENT :: {0}", new Object[]{content});
        // Only header names are logged; values may carry credentials
        LOGGER.log(Level.FINE, ":: SET REQUEST PROPERTY :: {0} :: ADD REQUEST PROPERTY :: {1}", new Object[]{setrequestProperty != null ? setrequestProperty.keySet() : null, addrequestProperty != null ? addrequestProperty.keySet() : null});
        if (!isInternalService && (domainUrl.contains(".platform.example") || domainUrl.contains(".platform-static.example"))) {
            LOGGER.log(Level.SEVERE, " URL through Proxy :::: {0}", new Object[]{domainUrl});
        }

        // Headers are applied in the same order as on the HTTP path: the set map replaces values
        // and the add map appends.
        if (setrequestProperty != null) {
            for (Map.Entry<String, String> entry : setrequestProperty.entrySet()) {
                httpsconnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (addrequestProperty != null) {
            for (Map.Entry<String, String> entry : addrequestProperty.entrySet()) {
                httpsconnection.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // The same doOutput rule applies here: the body write needs doOutput true or it throws
        // ProtocolException.
        if (content != null) {
            OutputStream ops = httpsconnection.getOutputStream();
            ops.write(content.getBytes("UTF-8"));
        }

        long eTime = System.currentTimeMillis();

        try {
            long timeTaken = eTime - sTime;
            if (timeTaken > 5000) {
                LOGGER.log(Level.SEVERE, "time intensive call::getHttpsURLConnection::domainurl::{0}::timetake::{1}", new Object[]{domainUrl, timeTaken});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ProxyConnectionUtil.class.getName(), e);
        }

        return httpsconnection;
    }

   /**
    * Delegates to getInputStream and returns only the response stream, or null. The caller then
    * owns that stream, and the connection stays open until it is closed.
    */
   public InputStream getInputStreamAsStream() throws Exception{
       HashMap<String, Object> responseHash = new HashMap<String, Object>();
       InputStream responseStream = null;
       int responseCode = 0;
       try{
           System.currentTimeMillis();
           responseHash = getInputStream();
           // For a status of 400 or more this is the error stream, which can be null when the
           // server sent no body.
           responseStream = responseHash.isEmpty() ? null : responseHash.containsKey("inputStream") ? (InputStream) responseHash.get("inputStream") : null;
           responseCode = responseHash.isEmpty() ? null : responseHash.containsKey("responseCode") ? (int) responseHash.get("responseCode") : null;
           Map<String, List<String>> headerFields = responseHash.containsKey("headerFields") ? (Map<String, List<String>>) responseHash.get("headerFields") : null;
       
           // A code of 0 means getInputStream failed before a status was read, so no stream is
           // returned.
           if (responseCode != 0) {
               return responseStream;
           }
           else{
               return null;
           }

   } catch (Exception e) {
    LOGGER.log(Level.SEVERE, "Exception :: ",e);
}

return null;
}   
    
/**
 * Runs getInputStream, then decodes the body into text or stream events and stores it under
 * "response". The map also keeps getInputStream's other entries, such as connection, fileSize and
 * finalURL, and this method closes the stream before it returns.
 */
public HashMap<String, Object> getInputStreamString() throws Exception {
        HashMap<String, Object> responseHash = new HashMap<String, Object>();
        String exceptionMsg = "";
        boolean hasError = false;
        boolean canRetry = false;
        InputStream responseStream = null;
        BufferedReader buffer = null;
        int responseCode = 0;
        try {
            long sTime = System.currentTimeMillis();
            responseHash = getInputStream();
            responseStream = responseHash.isEmpty() ? null : responseHash.containsKey("inputStream") ? (InputStream) responseHash.get("inputStream") : null;
            responseCode = responseHash.isEmpty() ? null : responseHash.containsKey("responseCode") ? (int) responseHash.get("responseCode") : null;
            Map<String, List<String>> headerFields = responseHash.containsKey("headerFields") ? (Map<String, List<String>>) responseHash.get("headerFields") : null;
            

            // A zero code means no status was read, and the map comes back exactly as
            // getInputStream built it, including its "{error:'...'}" response when there was one.
            if (responseCode == 0) {
                return responseHash;
            }
            String contentType = responseHash.isEmpty() ? null : responseHash.containsKey("contentType") ? 
                                responseHash.get("contentType") != null ? 
                                responseHash.get("contentType").toString() : null : null ;
            // Example: "application/json; charset=ISO-8859-1" yields ISO-8859-1. A missing,
            // unparsable or unsupported charset gives null, and the body is then read as UTF-8.
            String charset = extractCharsetFromContentType(contentType);
            if( charset == null || charset.isEmpty()){
                charset = "UTF-8" ; 
            }

            // The header value is a List, so its toString for a single gzip value is "[gzip]". A
            // list such as "[gzip, br]" does not match, and that body is read undecoded.
            if (headerFields != null && headerFields.containsKey("Content-Encoding") && headerFields.get("Content-Encoding") != null) {
                String content_encoding = headerFields.get("Content-Encoding").toString();
                if ( content_encoding.equals("[gzip]")){
                    // Replacing the whole string leaves exactly "gzip", the label getDecodedStream
                    // switches on.
                    content_encoding = content_encoding.replace(content_encoding, "gzip");
                    responseStream = getDecodedStream(responseStream, content_encoding);
                }
            }

            // The stream is null when getErrorStream found no body, and in that case no "response"
            // entry is added.
            if (responseStream != null) {
                LOGGER.log(Level.SEVERE, "Response code {0} and Content-Type {1}" ,
                new String[]{String.valueOf(responseCode),contentType});

                buffer = new BufferedReader(new InputStreamReader(responseStream,charset));
                // Only statuses from 200 to 210 that carry a content type reach the streaming
                // checks. Every other status, and a null content type, falls to the plain reader
                // further down.
                if( responseCode >= 200 && responseCode <= 210 &&  contentType != null ){ 
                   
                    // Server-sent events: lines are grouped into events that end at a blank line,
                    // and each group goes to the parser function.
                    if( contentType.contains("text/event-stream")){
                        
                        // The supplier and the parser must both be set for this content type.
                        // Headers are set on the new handler before any event is written to it.
                        StreamResponseHandler streamResponseHandler = streamResponseHandlerSupplier.get() ; 
                        streamResponseHandler.setServerSentEventHeaders();                    
                        JSONArray responseArr = new JSONArray() ;
                        String inputLine = "";
                        JSONArray resultArr = new JSONArray() ;
                        
                        // Example: the lines "event: a", "data: {...}" and "" put two strings into
                        // resultArr, and the blank line hands them to the parser as one event.
                        while ((inputLine = buffer.readLine()) != null){
                            LOGGER.log(Level.SEVERE,"Response line \n\n {0} \n\n ",new String[] { inputLine });
                            if(inputLine.isEmpty()){
                                // Every parsed object is kept in responseArr, while only objects
                                // that have "data" are written to the handler.
                                JSONArray tempArr = streamResponseParserFn.apply(resultArr);
                                if( tempArr != null){
                                    for( int i = 0 ; i < tempArr.length() ; i++ ){
                                        JSONObject tempObj = tempArr.getJSONObject(i);
                                        responseArr.put( tempObj);
                                        if( tempObj.has("data") ){
                                            streamResponseHandler.writeServerSentEvents(tempObj);
                                        }                  
                                    }
                                }
                                // A new array starts the next event, so lines never carry over
                                // from one event to the next.
                                resultArr = new JSONArray() ; 
                            }
                            else{
                                resultArr.put(inputLine);
                            }    
                        }
                        // Lines left over when the body ends without a blank line are parsed here.
                        // In this final flush only objects with "data" are both written and kept.
                        if(resultArr.length() > 0 ){
                            JSONArray tempArr = streamResponseParserFn.apply(resultArr);
                            if( tempArr != null){
                                for( int i = 0 ; i < tempArr.length() ; i++ ){
                                    JSONObject tempObj = tempArr.getJSONObject(i);
                                    if( tempObj.has("data")){
                                        streamResponseHandler.writeServerSentEvents(tempObj);
                                        responseArr.put( tempObj);
                                    }
                                }
                            }
                        }
                        // Both streaming branches return the shape {"data":[parsed objects],
                        // "stream":true} instead of raw text.
                        JSONObject responseObj = new JSONObject().put("data", responseArr).put("stream", true);
                        LOGGER.log(Level.FINE, "Response Object {0}", new String[] { responseObj.toString() });
                        responseHash.put("response",responseObj);
                    }
                    else if( contentType.contains("application/stream+json")){
                       
                        // Newline-delimited JSON: each non-empty line is parsed on its own as a
                        // one-element array, and blank lines are skipped. Every parsed object is
                        // kept, and those with "data" are also relayed.
                        StreamResponseHandler streamResponseHandler = streamResponseHandlerSupplier.get() ; 
                        streamResponseHandler.setServerSentEventHeaders();                    
                        JSONArray responseArr = new JSONArray() ;
                        
                        String inputLine = "";
                        while ((inputLine = buffer.readLine()) != null){
                            LOGGER.log(Level.INFO, "Response line {0}", new String[] { inputLine });
                            if(!inputLine.isEmpty()){
                                JSONArray tempArr = streamResponseParserFn.apply(new JSONArray().put(inputLine));
                                if( tempArr != null){
                                    for( int i = 0 ; i < tempArr.length() ; i++ ){
                                        JSONObject tempObj = tempArr.getJSONObject(i);
                                        if( tempObj.has("data") ){
                                            streamResponseHandler.writeServerSentEvents(tempObj);
                                        }
                                        responseArr.put(tempObj);                  
                                    }
                                }
                            }    
                        }
                        JSONObject responseObj = new JSONObject().put("data", responseArr).put("stream", true);
                        LOGGER.log(Level.FINE, "Response Object {0}", new String[] { responseObj.toString() });
                        responseHash.put("response",responseObj);
                        
                    }
                    else{
                        // Each line is followed by "\n", so CRLF endings become LF and a trailing
                        // newline appears even when the body had none.
                        StringBuilder sb = new StringBuilder();
                        String inputLine = "";
                        // Example: with a cap of 10, the line "abcdef" brings the builder to 7
                        // characters and "ghij" brings it to 12, which is over 10. The status
                        // becomes 400 and the body is replaced by the size message.
                        if (maxInputStreamLength > 0) {
                           
                            while ((inputLine = buffer.readLine()) != null) {
                                sb.append(inputLine + "\n");
                                if (sb.length() > maxInputStreamLength) {
                                    String logMessage = "getInputStreamString ::: File too large to download. MaxInputStreamLength : "
                                            + maxInputStreamLength + "  :: FileDownloaded :: "
                                            + sb.length();
                                    LOGGER.log(Level.SEVERE, logMessage);
                                    // This overrides the real status, and the value written to the
                                    // map below is this 400.
                                    responseCode = 400;
                                    sb = new StringBuilder();
                                    sb.append("File too large, you can download file up to ")
                                            .append(maxInputStreamLength).append(" characters");
                                    break;
                                }
                            }
                            
                        } else {
                            while ((inputLine = buffer.readLine()) != null) {
                                sb.append(inputLine + "\n");
                            }
                        }
                        responseHash.put("response", sb.toString());
                        LOGGER.log(Level.FINE, ":: RESPONSE STREAM :: {0}", new Object[]{sb.toString()});
                    }
                }

                else{
                    // Error statuses, statuses outside 200 to 210, and responses without a content
                    // type are read here as plain text with the same cap rule, but without the
                    // FINE body log.
                    StringBuilder sb = new StringBuilder();
                    String inputLine = "";
                    if (maxInputStreamLength > 0) {
                        while ((inputLine = buffer.readLine()) != null) {
                            sb.append(inputLine + "\n");
                            if (sb.length() > maxInputStreamLength) {
                                String logMessage = "getInputStreamString ::: File too large to download. MaxInputStreamLength : "
                                        + maxInputStreamLength + "  :: FileDownloaded :: "
                                        + sb.length();
                                LOGGER.log(Level.SEVERE, logMessage);
                                responseCode = 400;
                                sb = new StringBuilder();
                                sb.append("File too large, you can download file up to ")
                                        .append(maxInputStreamLength).append(" characters");
                                break;
                            }
                        }

                    } else {
                        while ((inputLine = buffer.readLine()) != null) {
                            sb.append(inputLine + "\n");
                        }
                    }

                    responseHash.put("response", sb.toString());
                }
            }
            long eTime = System.currentTimeMillis();
            // The stored code may differ from getInputStream's value, because the size cap above
            // can change it to 400.
            responseHash.put("responseCode", responseCode);
            responseHash.put("headerFields", responseHash.get("headerFields"));

            try {
                long timeTaken = eTime - sTime;
                if (timeTaken > 5000) {
                    LOGGER.log(Level.SEVERE, "time intensive call::getInputStreamString::domainurl::{0}::timetake::", new Object[]{domainUrl, timeTaken});
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, ProxyConnectionUtil.class.getName(), e);
            }
        }
        catch (Exception exp) {
            // The failure is classified with the same rules as getInputStream. Only a map that
            // carries "retry" allows the single re-attempt below.
            HashMap<String, Object> errorMap = handleConnectException(exp);
            hasError = true;
            if (errorMap.containsKey("retry")) {
                canRetry = true;
            }
            exceptionMsg = "" + errorMap.get("msg");
            errorHandling(exceptionMsg, Integer.parseInt(errorMap.get("code").toString()), Integer.parseInt(errorMap.get("error_subcode").toString()));
            LOGGER.log(Level.SEVERE, "exception in url connection ", exp);
        } finally {
            // The reader wraps the stream, which may be the gzip wrapper, and both are closed here
            // whether reading succeeded or failed. The connection itself is left to the caller
            // through the "connection" entry.
            try {
                if (responseStream != null) {
                    responseStream.close();
                }
                if (buffer != null) {
                    buffer.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, " Exception in getInputStreamString function  while closing ::{0}", e.getMessage());
            }
        }
        if (hasError) {
            responseHash.put("responseCode", responseCode);
            responseHash.put("response", "{error:'" + exceptionMsg +"'}");
            // Same one-shot rule as in `getInputStream`. The re-attempt calls this method again,
            // so a re-attempted result is decoded the same way.
            if (canRetry && !retry) {
                retry = true;
                LOGGER.log(Level.SEVERE, "retrying connection for {0}",new Object[] { domainUrl });
                responseHash = getInputStreamString();
            }
        }
        return responseHash;
    }

    

    /**
     * Opens the connection, which sends the request, then reads the status and response metadata
     * into a map. The stream under "inputStream" is left open, and the caller must read and close
     * it.
     */
    public HashMap<String, Object> getInputStream() throws Exception {
        HashMap<String, Object> responseHash = new HashMap<String, Object>();
        
        LOGGER.log(Level.SEVERE, "server url :: {0}", domainUrl);
        InputStream responseStream = null;
        int responseCode = 0;
        Boolean https = isHttps();
        Map<String, List<String>> headerFields = null;
        long fileSize = 0L;
        String exceptionMsg = "";
        boolean hasError = false;
        String contentType = "";
        String encodingType = "";
        boolean canRetry = false;
        try {
            if (https) {
                // User-input requests are opened through URLWrapper. All other requests use the
                // ProxyConnection helpers, which also write any text body.
                httpsconnection = isUserInput ? getSecureHttpsURLConnection() : getHttpsURLConnection();
                responseCode = httpsconnection.getResponseCode();
                // getErrorStream may return null. getResponseCode returns -1 when the response is
                // not valid HTTP, and because -1 is not 0 that case also takes the input-stream
                // branch.
                if (responseCode >= 400) {
                    responseStream = httpsconnection.getErrorStream();
                } else if (responseCode != 0) {
                    responseStream = httpsconnection.getInputStream();
                }
                headerFields = httpsconnection.getHeaderFields();
                // getContentLengthLong returns -1 when the server sent no Content-Length, and that
                // -1 is stored under fileSize.
                fileSize = httpsconnection.getContentLengthLong();
                contentType = httpsconnection.getContentType();
                encodingType = httpsconnection.getContentEncoding();
                // The live connection is returned so the caller can read more headers or
                // disconnect it.
                responseHash.put("connection", httpsconnection);
                
            } else {
                connection = isUserInput ? getSecureHttpURLConnection() : getHttpURLConnection();
                responseCode = connection.getResponseCode();
                if (responseCode >= 400) {
                    responseStream = connection.getErrorStream();
                } else if (responseCode != 0) {
                    responseStream = connection.getInputStream();
                }
                headerFields = connection.getHeaderFields();
                fileSize = connection.getContentLengthLong();
                contentType = connection.getContentType();
                encodingType = connection.getContentEncoding();
                responseHash.put("connection", connection);
            }
        
            // Statuses of 400 or more are logged with the current thread's stack trace.
            logErrorResponseTrace(responseCode);

            // finalURL is the connection's current URL, which can differ from the requested one
            // when a redirect was followed.
            URL finUrl = https ? httpsconnection.getURL() : connection.getURL();
            if (finUrl != null) {
                responseHash.put("finalURL", finUrl.toString());
            }
            responseHash.put("responseCode", responseCode);
            responseHash.put("inputStream", responseStream);
            responseHash.put("headerFields", headerFields);
            responseHash.put("fileSize", fileSize);
            responseHash.put("contentType", contentType);
            responseHash.put("encodingType", encodingType);
            LOGGER.log(Level.SEVERE, ":: RESPONSE CODE :: {0}", new Object[]{responseCode});
            LOGGER.log(Level.FINE, ":: RESPONSE HEADERS :: {0}", new Object[]{headerFields});
            LOGGER.log(Level.FINE, ":: RESPONSE STREAM :: {0}", new Object[]{responseStream});
            LOGGER.log(Level.SEVERE, ":: RESPONSE CONTENT-TYPE :: {0}", new Object[]{contentType});

            LOGGER.log(Level.FINE, "### RESPONSE  Code in getInputStream function ####### : {0} ### Headers ### : {1}", new String[]{String.valueOf(responseCode), headerFields != null ? headerFields.toString() : null });
        } 
        catch (Exception exp) {
            // The status may already be set when the exception came after getResponseCode.
            // Otherwise it stays 0, which getInputStreamString takes as meaning no stream.
            HashMap<String, Object> errorMap = handleConnectException(exp);
            hasError = true;
            if (errorMap.containsKey("retry")) {
                canRetry = true;
            }
            exceptionMsg = "" + errorMap.get("msg");
            errorHandling(exceptionMsg, Integer.parseInt(errorMap.get("code").toString()), Integer.parseInt(errorMap.get("error_subcode").toString()));
            LOGGER.log(Level.SEVERE, "exception in url connection-server url::" + domainUrl, exp);
        }
        if (hasError) {
            responseHash.put("responseCode", responseCode);
            responseHash.put("response", "{error:'" + exceptionMsg + "'}");
            // The re-attempt runs only while the field `retry` is still false, and it is set true
            // first so the recursion stops after one extra call. Only an error whose map carried
            // "retry" is re-attempted; errors without that key are not.
            if (canRetry && !retry) {
                retry = true;
                LOGGER.log(Level.SEVERE, "retrying connection for {0}", new Object[]{domainUrl});
                responseHash = getInputStream();
            }
        }
        return responseHash;
    }

    
    /**
     * Only the label "gzip" is unwrapped, and any other label is logged and passed through
     * unchanged. A null label makes the switch throw, and the catch then returns the input stream
     * as it was.
     */
    public InputStream getDecodedStream(InputStream encodedStream, String encodingType) {

        InputStream decodedStream = encodedStream;

        try {
            switch (encodingType) {

                case "gzip":
                    // The GZIPInputStream constructor reads the gzip header at once, so a body
                    // that is not gzip fails here and the original stream is returned.
                    decodedStream = new GZIPInputStream(encodedStream);
                    break;

                default:

                    LOGGER.log(Level.SEVERE, "getDecodedStream :: Link Preview Other Encoding Types :: {0}", encodingType);
                    break;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception in decoding InputStream ::{0}", e.getMessage());
        }

        return decodedStream;
    }

    /**
     * Copies size bytes in bytesPerSplit chunks. Example: a size of 1,200,000 gives 2 full
     * 524,288-byte chunks and a remainder of 151,424 bytes.
     */
    private void inputStreamToOutputStream(InputStream is, OutputStream os, long size) {
        BufferedInputStream bis = new BufferedInputStream(is, bytesPerSplit);
        try {
            byte[] chunk = new byte[bytesPerSplit];
            long numPerSplit = size / bytesPerSplit;
            int remainingBytes = (int) (size % bytesPerSplit);
            for (int idx = 0; idx < numPerSplit; idx++) {
                int val = bis.read(chunk);
                if (val != -1) {
                    os.write(chunk);
                    os.flush();
                }
            }
            if (remainingBytes > 0) {
                chunk = new byte[remainingBytes];
                int val = bis.read(chunk);
                if (val != -1) {
                    os.write(chunk);
                }
            }
            os.flush();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception in InputStream to OutputStream ", e);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Buffered inputstream finally try catch error", ex);
            }
        }

    }

    /**
     * Convenience form with no file stream; the parts come only from post and from
     * paramName/paramValue.
     */
    public HashMap<String, Object> multipartFormRequest(HashMap<String, String> post, HashMap<String, String> formData) throws IOException {
        return multipartFormRequest(null, 0L, post, formData);
    }

    /**
     * Adds a file stream of the given byte length and names the file "file".
     */
    public HashMap<String, Object> multipartFormRequest(InputStream in, long fileSize, HashMap<String, String> post, HashMap<String, String> formData) throws IOException {
        return multipartFormRequest(in, fileSize, post, formData, null);
    }

    /**
     * Builds a multipart/form-data body by hand, sends it and reads the reply. formData holds
     * options rather than parts: "authHeader" becomes the Authorization header, and "paramName"
     * with "paramValue" adds a text part named "file".
     */
    public HashMap<String, Object> multipartFormRequest(InputStream in, long fileSize, HashMap<String, String> post, HashMap<String, String> formData, String fileName) throws IOException {

        String exceptionMsg = "";
        boolean hasError = false;
        boolean canRetry = false;
        // The boundary is the current time in milliseconds written in hex, so 1000 ms would give
        // "3e8". Two requests started in the same millisecond share the same boundary.
        String boundary = Long.toHexString(System.currentTimeMillis());
        String authHeader = null;
        if (formData != null && formData.containsKey("authHeader")) {
            authHeader = formData.get("authHeader");
        }
        String fileExtn = null;
        if (formData != null && formData.containsKey("fileExtn")) {
            fileExtn = formData.get("fileExtn");
        }
        String paramName = null;
        if (formData != null && formData.containsKey("paramName")) {
            paramName = formData.get("paramName");
        }
        String paramValue = null;
        if (formData != null && formData.containsKey("paramValue")) {
            paramValue = formData.get("paramValue");
        }
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        HashMap<String, Object> responseMap = new HashMap<String, Object>();
        int responseCode = 0;
        boolean https = isHttps();
        Map<String, List<String>> headerFields = null;
        String twoHyphens = "--";
        String lineEnd = "\r\n";
        String result = "";
        try {
            long sTime = System.currentTimeMillis();
            HashMap<String, String> requestProperty = new HashMap<String, String>();
            // This new map replaces any headers set before through setRequestProperty, both for
            // this request and for later requests on the instance.
            requestProperty.put("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (authHeader != null) {
                requestProperty.put("Authorization", authHeader);
            }
            setrequestProperty = requestProperty;
            // Any text set through setContent is written by these helpers ahead of the first
            // boundary. doOutput must be true, or getOutputStream throws ProtocolException.
            if (https) {
                httpsconnection = getHttpsURLConnection();
                outputStream = new DataOutputStream(httpsconnection.getOutputStream());
            } else {
                connection = getHttpURLConnection();
                outputStream = new DataOutputStream(connection.getOutputStream());
            }
            // Each entry becomes the part "--boundary CRLF, Content-Disposition with the key as
            // name CRLF, Content-Type: text/plain CRLF, CRLF, value CRLF".
            Iterator<String> keys = post.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = post.get(key);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
                outputStream.writeBytes(lineEnd);
                // Values are UTF-8 encoded, while the headers written with writeBytes keep only
                // the low byte of each char.
                outputStream.write(value.getBytes("UTF-8"));
                outputStream.writeBytes(lineEnd);
            }
            if (paramName != null && !paramName.isEmpty() && paramValue != null) {
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
                outputStream.writeBytes(lineEnd);
                // Unlike the post values, paramValue is encoded with the platform default charset.
                outputStream.write(paramValue.getBytes());
                outputStream.writeBytes(lineEnd);
            }
            if (fileName == null) {
                // The default file name only matters when a file stream is present.
                fileName = "file";
            }

            if (in != null) {
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
                outputStream.writeBytes(lineEnd);
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(in, bytesPerSplit);
                    byte[] chunk = new byte[bytesPerSplit];
                    // fileSize sets how many bytes are read, and reading stops there even if the
                    // stream holds more. Example: 1,200,000 bytes gives two 524,288-byte chunks,
                    // then 151,424 bytes.
                    long numPerSplit = fileSize / bytesPerSplit;
                    int remainingBytes = (int) (fileSize % bytesPerSplit);
                    for (int idx = 0; idx < numPerSplit; idx++) {
                        // readNBytes blocks until the chunk is full or the stream ends, so only
                        // the bytes actually read are written.
                        int val = bis.readNBytes(chunk, 0, chunk.length);
                        if (val > 0) {
                            outputStream.write(chunk, 0, val);
                            outputStream.flush();
                        }
                    }
                    if (remainingBytes > 0) {
                        chunk = new byte[remainingBytes];
                        int val = bis.readNBytes(chunk, 0, chunk.length);
                        if (val > 0) {
                            outputStream.write(chunk, 0, val);
                        }
                    }
                    outputStream.flush();
                    // The closing boundary ("--" + boundary + "--") is written here when a file
                    // stream was given, and after the text fields otherwise.
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Buffered inputstream error", e);
                } finally {
                    try {
                        if (bis != null) {
                            bis.close();
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Buffered inputstream finally try catch error", ex);
                    }
                }
            } else {
                // Without a file the closing boundary follows the last text part directly.
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            }
            // Reading the status sends the body and waits for the reply; statuses of 400 or more
            // read the error stream.
            if (https) {
                responseCode = httpsconnection.getResponseCode();
                if (responseCode >= 400) {
                    inputStream = httpsconnection.getErrorStream();
                } else {
                    inputStream = httpsconnection.getInputStream();
                }
                headerFields = httpsconnection.getHeaderFields();
            } else {
                responseCode = connection.getResponseCode();
                if (responseCode >= 400) {
                    inputStream = connection.getErrorStream();
                } else {
                    inputStream = connection.getInputStream();
                }
                headerFields = connection.getHeaderFields();
            }
            logErrorResponseTrace(responseCode);
            // The reply lines are joined with no separators, in the platform default charset.
            result = getInputStreamString(inputStream);
            // A body not starting with "{" is wrapped as a quoted error object unless the status
            // is within 200 to 300. The text is escaped as a JSON string, so the step below can
            // parse it.
            if (!result.startsWith("{") && (responseCode < 200 || responseCode > 300)) {
                result = new JSONObject().put("error", result).toString();
            }
            // Example: a 404 whose body is {"msg":"x"} becomes {"error":{"msg":"x"}}, while a body
            // that already has "error" is kept as it is.
            if (responseCode >= 400) {
                JSONObject responseObj = new JSONObject(result);
                if (!responseObj.has("error")) {
                    JSONObject resultObj = new JSONObject();
                    resultObj.put("error", responseObj);
                    result = resultObj.toString();
                }
            }
            responseMap.put("response", result);
            responseMap.put("responseCode", responseCode);
            responseMap.put("headerFields", headerFields);
            long eTime = System.currentTimeMillis();
            try {
                long timeTaken = eTime - sTime;
                if (timeTaken > 5000) {
                    LOGGER.log(Level.SEVERE, "time intensive call::multipartFormRequest::domainurl::{0}::timetake::{1}", new Object[]{domainUrl, timeTaken});
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, ProxyConnectionUtil.class.getName(), e);
            }
        } catch (Exception exp) {
            HashMap<String, Object> errorMap = handleConnectException(exp);
            hasError = true;
            if (errorMap.containsKey("retry")) {
                canRetry = true;
            }
            exceptionMsg = "" + errorMap.get("msg");
            errorHandling(exceptionMsg, Integer.parseInt(errorMap.get("code").toString()), Integer.parseInt(errorMap.get("error_subcode").toString()));
            LOGGER.log(Level.SEVERE, "exception in url connection ", exp);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
        // The error result replaces any partial "response" with "{error:'msg'}", and the status
        // stays 0 when no reply was read.
        if (hasError) {
            responseMap.put("responseCode", responseCode);
            responseMap.put("response", "{error:'" + exceptionMsg + "'}");
            // A re-attempt goes through the two-map overload, which passes a null stream and size
            // 0, so it is made only when no file stream was given.
            if (canRetry && !retry && in == null) {
                retry = true;
                LOGGER.log(Level.SEVERE, "retrying connection mpfd for {0}", domainUrl);
                responseMap = multipartFormRequest(post, formData);
            }
        }
        return responseMap;
    }

    /**
     * Like the two-map form, but the text parts come from an ordered list, and the reply keeps its
     * line breaks plus its content type. It never re-attempts.
     */
    public HashMap<String, Object> multipartFormRequest(InputStream in, long fileSize, String fileName, List<Param> post) throws IOException {

        String exceptionMsg = "";
        boolean hasError = false;
        String boundary = Long.toHexString(System.currentTimeMillis());
    
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        HashMap<String, Object> responseMap = new HashMap<String, Object>();
        int responseCode = 0;
        boolean https = isHttps();
        Map<String, List<String>> headerFields = null;
        String twoHyphens = "--";
        String lineEnd = "\r\n";
        String result = "";
        String contentType = null;
        try {
            long sTime = System.currentTimeMillis();
            // setRequestProperty must have been given a map first. The boundary header is put into
            // that caller-owned map, and with a null map the resulting exception leads to the
            // catch below.
            setrequestProperty.put("Content-Type", "multipart/form-data; boundary="+boundary);
            if (https) {
                httpsconnection = getHttpsURLConnection();
                outputStream = new DataOutputStream(httpsconnection.getOutputStream());
            } else {
                connection = getHttpURLConnection();
                outputStream = new DataOutputStream(connection.getOutputStream());
            }

            for (Param p: post) {
                String key = p.getKey();
                String value = p.getValue();
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write(value.getBytes("UTF-8"));
                outputStream.writeBytes(lineEnd);
            }

            if (fileName==null){
                fileName = "file";
            }

            // With no stream no file part is written; the file name is used only in this branch.
            if (in != null) {
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
                outputStream.writeBytes(lineEnd);
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(in, bytesPerSplit);
                    byte[] chunk = new byte[bytesPerSplit];
                    long numPerSplit = fileSize / bytesPerSplit;
                    int remainingBytes = (int) (fileSize % bytesPerSplit);
                    for (int idx = 0; idx < numPerSplit; idx++) {
                        int val = bis.readNBytes(chunk, 0, chunk.length);
                        if (val > 0) {
                            outputStream.write(chunk, 0, val);
                            outputStream.flush();
                        }
                    }
                    if (remainingBytes > 0) {
                        chunk = new byte[remainingBytes];
                        int val = bis.readNBytes(chunk, 0, chunk.length);
                        if (val > 0) {
                            outputStream.write(chunk, 0, val);
                        }
                    }
                    outputStream.flush();
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Buffered inputstream error", e);
                } finally {
                    try {
                        if (bis != null) {
                            bis.close();
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Buffered inputstream finally try catch error", ex);
                    }
                }
            } 

            if (https) {
                responseCode = httpsconnection.getResponseCode();
                if (responseCode >= 400) {
                    inputStream = httpsconnection.getErrorStream();
                } else {
                    inputStream = httpsconnection.getInputStream();
                }
                contentType = httpsconnection.getContentType();
                headerFields = httpsconnection.getHeaderFields();
            } else {
                responseCode = connection.getResponseCode();
                if (responseCode >= 400) {
                    inputStream = connection.getErrorStream();
                } else {
                    inputStream = connection.getInputStream();
                }
                contentType = connection.getContentType();
                headerFields = connection.getHeaderFields();
            }
            logErrorResponseTrace(responseCode);
            // Line breaks are kept as "\n" here, unlike the two-map overload.
            result = getInputStreamStringWithNewLines(inputStream);
            
            responseMap.put("response", result);
            responseMap.put("responseCode", responseCode);
            responseMap.put("headerFields", headerFields);
            responseMap.put("contentType", contentType);
            long eTime = System.currentTimeMillis();
            try {
                long timeTaken = eTime - sTime;
                if (timeTaken > 5000) {
                    LOGGER.log(Level.SEVERE, "time intensive call::multipartFormRequest::domainurl::{0}::timetake::{1}", new Object[]{domainUrl, timeTaken});
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, ProxyConnectionUtil.class.getName(), e);
            }
        } catch (Exception exp) {
            // On a retryable error this sets the shared field instead of re-attempting, so later
            // requests on the instance will not re-attempt either.
            HashMap<String, Object> errorMap = handleConnectException(exp);
            hasError = true;
            if (errorMap.containsKey("retry")) {
                retry = true;
            }
            exceptionMsg = "" + errorMap.get("msg");
            errorHandling(exceptionMsg, Integer.parseInt(errorMap.get("code").toString()), Integer.parseInt(errorMap.get("error_subcode").toString()));
            LOGGER.log(Level.SEVERE, "exception in url connection ", exp);
            // The map is returned with whatever was put before the failure and no error entry; the
            // finally block still closes both streams.
            return responseMap;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
        return responseMap;
    }

    /**
     * Sends text parts followed by one part per file, each with its own field name, file name and
     * content type, and reads the reply with its line breaks. It has the same header precondition
     * and no re-attempt.
     */
    public HashMap<String, Object> multipartFormRequest(List<FileData> files, List<Param> post) throws IOException {

        String exceptionMsg = "";
        boolean hasError = false;
        String boundary = Long.toHexString(System.currentTimeMillis());
    
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        HashMap<String, Object> responseMap = new HashMap<String, Object>();
        int responseCode = 0;
        boolean https = isHttps();
        Map<String, List<String>> headerFields = null;
        String twoHyphens = "--";
        String lineEnd = "\r\n";
        String result = "";
        String contentType = null;
        try {
            long sTime = System.currentTimeMillis();
            setrequestProperty.put("Content-Type", "multipart/form-data; boundary="+boundary);
            if (https) {
                httpsconnection = getHttpsURLConnection();
                outputStream = new DataOutputStream(httpsconnection.getOutputStream());
            } else {
                connection = getHttpURLConnection();
                outputStream = new DataOutputStream(connection.getOutputStream());
            }

            for (Param p: post) {
                String key = p.getKey();
                String value = p.getValue();
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write(value.getBytes("UTF-8"));
                outputStream.writeBytes(lineEnd);
            }

            // Each file's bytes come from opening file.getFile() and are read up to getFileSize()
            // in 512 KiB chunks, with the same arithmetic as the stream overloads.
            for(FileData file : files){
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + file.getFieldName() + "\"; filename=\"" + file.getFileName() + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type:" + file.getContentType() + lineEnd);
                outputStream.writeBytes(lineEnd);
                // try-with-resources closes each file. A read failure is logged and the loop goes
                // on to the next file.
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file.getFile()))) {

                    byte[] chunk = new byte[bytesPerSplit];
                    long numPerSplit = file.getFileSize() / bytesPerSplit;
                    int remainingBytes = (int) (file.getFileSize() % bytesPerSplit);

                    for (int idx = 0; idx < numPerSplit; idx++) {
                        int val = bis.readNBytes(chunk, 0, chunk.length);
                        if (val > 0) {
                            outputStream.write(chunk, 0, val);
                            outputStream.flush();
                        }
                    }
                    if (remainingBytes > 0) {
                        chunk = new byte[remainingBytes];
                        int val = bis.readNBytes(chunk, 0, chunk.length);
                        if (val > 0) {
                            outputStream.write(chunk, 0, val);
                        }
                    }
                    outputStream.flush();
                    outputStream.writeBytes(lineEnd);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Buffered inputstream error", e);
                }

            }
            // The closing boundary is written once after every file part, and also when the file
            // list is empty.
            outputStream.writeBytes(twoHyphens + boundary
                    + twoHyphens + lineEnd);

            if (https) {
                responseCode = httpsconnection.getResponseCode();
                if (responseCode >= 400) {
                    inputStream = httpsconnection.getErrorStream();
                } else {
                    inputStream = httpsconnection.getInputStream();
                }
                contentType = httpsconnection.getContentType();
                headerFields = httpsconnection.getHeaderFields();
            } else {
                responseCode = connection.getResponseCode();
                if (responseCode >= 400) {
                    inputStream = connection.getErrorStream();
                } else {
                    inputStream = connection.getInputStream();
                }
                contentType = connection.getContentType();
                headerFields = connection.getHeaderFields();
            }
            logErrorResponseTrace(responseCode);
            result = getInputStreamStringWithNewLines(inputStream);
            
            responseMap.put("response", result);
            responseMap.put("responseCode", responseCode);
            responseMap.put("headerFields", headerFields);
            responseMap.put("contentType", contentType);
            long eTime = System.currentTimeMillis();
            try {
                long timeTaken = eTime - sTime;
                if (timeTaken > 5000) {
                    LOGGER.log(Level.SEVERE, "time intensive call::multipartFormRequest::domainurl::{0}::timetake::{1}", new Object[]{domainUrl, timeTaken});
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, ProxyConnectionUtil.class.getName(), e);
            }
        } catch (Exception exp) {
            HashMap<String, Object> errorMap = handleConnectException(exp);
            hasError = true;
            if (errorMap.containsKey("retry")) {
                retry = true;
            }
            exceptionMsg = "" + errorMap.get("msg");
            errorHandling(exceptionMsg, Integer.parseInt(errorMap.get("code").toString()), Integer.parseInt(errorMap.get("error_subcode").toString()));
            LOGGER.log(Level.SEVERE, "exception in url connection ", exp);
            return responseMap;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
        return responseMap;
    }
   
    /**
     * Reads the whole stream in the platform default charset, joins lines with no separator, and
     * closes the stream. A read error ends reading quietly and returns what was read so far.
     */
    private String getInputStreamString(InputStream is) {
  
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
       
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            return sb.toString();
        }
   
   

    /**
     * Same as getInputStreamString, except that each line gets "\n", so CRLF becomes LF and a
     * final newline is always present.
     */
    private String getInputStreamStringWithNewLines(InputStream is) {
  
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line+"\n");
                }
            } catch (IOException e) {
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            return sb.toString();
        }
   

    /**
     * For statuses of 400 or more, a new Throwable's stack trace is printed into a string, which
     * shows where the request was made, and is logged with the status; lower statuses do nothing.
     */
    public void logErrorResponseTrace(int responseCode) {
        PrintWriter pw = null;
        StringWriter sw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            if (responseCode >= 400) {
                new Throwable().printStackTrace(pw);
                errorHandling(sw.toString(), responseCode, 0);
                String logMessage = "improper response code is" + responseCode + " and thread trace is " + sw;
                LOGGER.log(Level.SEVERE, logMessage);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception in logerror response trace ", e);
        } finally {
            try {
                if (sw != null) {
                    sw.close();
                }
                if (pw != null) {
                    pw.close();
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "IOException in proxy util ", e);
            }
        }
    }
  

    /**
     * User-input HTTPS path: the connection comes from the wrapper built with this instance's
     * settings. Failures are logged with the query-free URL and rethrown, so getInputStream still
     * classifies them.
     */
    private HttpsURLConnection getSecureHttpsURLConnection() throws Exception {
        LOGGER.log(Level.SEVERE, "SECURE URL HTTPS in getSecureHttpsURLConnection==>{0}:::{1}", new Object[]{domainUrl, isInternalService});
        try {
            LOGGER.log(Level.FINE, ":: REQUEST URL :: {0}", new Object[]{this.url});
            LOGGER.log(Level.FINE, ":: REQUEST CONTENT :: {0}", new Object[]{content});

            URLWrapper wrapper = getWrapper();
            // The cast relies on the wrapper returning an HTTPS connection for an https URL, which
            // is the only case in which getInputStream calls this method.
            return (HttpsURLConnection) wrapper.openURLConnection();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Secure HTTPS connection fails for {0}", domainUrl);
            throw e;
        }
    }

    private HttpURLConnection getSecureHttpURLConnection() throws Exception {
        LOGGER.log(Level.SEVERE, "SECURE URL in getSecureHttpURLConnection==>{0}:::{1}", new Object[]{domainUrl, isInternalService});
        try {
            LOGGER.log(Level.FINE, ":: REQUEST URL :: {0}", new Object[]{this.url});
            LOGGER.log(Level.FINE, ":: REQUEST CONTENT :: {0}", new Object[]{content});

            // Plain-HTTP counterpart: the same wrapper setup, with no cast.
            URLWrapper wrapper = getWrapper();
            return wrapper.openURLConnection();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Secure HTTP connection fails for {0}", domainUrl);
            throw e;
        }
    }

    /**
     * Copies every request setting into a new URLWrapper, in the same order as the connection
     * helpers: set headers, then added headers, then the body.
     */
    private URLWrapper getWrapper() {
        URLWrapper wrapper = new URLWrapper(this.url, isInternalService);
        wrapper.setReadTimeout(readTimeOut);
        wrapper.setConnectTimeout(setTimeOut);
        wrapper.setRequestMethod(requestMethod);
        wrapper.setInstanceFollowRedirects(setInstanceFollowRedirects);
        wrapper.setDoInput(doInput);
        wrapper.setDoOutput(doOutput);
        if (setrequestProperty != null) {
            for (Map.Entry<String, String> entry : setrequestProperty.entrySet()) {
                wrapper.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (addrequestProperty != null) {
            for (Map.Entry<String, String> entry : addrequestProperty.entrySet()) {
                wrapper.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (content != null) {
            wrapper.setPostData(content);
        }
        // The byte-array body is read only here, so setContentAsByteArray has an effect only on
        // the user-input path. When both bodies are set, the array is passed after the string.
        if(contentByteArray != null){
            wrapper.setPostData(contentByteArray);
        }
        return wrapper;
    }

    public boolean isHttps() {
        if (this.url.startsWith("https://")) {
            return true;
        }
        return false;
    }

    /**
     * Copies the stream one byte at a time into memory and does not close it. A read error stops
     * copying and returns the bytes read so far.
     */
    public byte[] convertStreamToByteArray(InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            int c;
            while ((c = is.read()) != -1) {
                bos.write(c);
            }

        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Exception in convertStreamToByteArray:::", ex);
        }
        return bos.toByteArray();
    }

    /**
     * Adds the response, codes and method to the builder only for a non-zero code, then logs the
     * builder at SEVERE in either case.
     */
    private void log(StringBuilder log, JSONObject response, int responseCode, int subResponseCode) {

        if (responseCode != 0) {
            log.append("\t RESPONSE = ").append(response);
            log.append("\t ERRORCODE = ").append(responseCode);
            log.append("\t SUBERRORCODE = ").append(subResponseCode);
            log.append("\t METHODTYPE = ").append(requestMethod);

        }

        LOGGER.log(Level.SEVERE, log.toString());
    }

    /**
     * Maps an exception to "msg", "code" (500, 522 or 525) and "error_subcode", and adds "retry"
     * for kinds worth re-attempting. If classifying throws, the map comes back empty.
     */
    private HashMap<String, Object> handleConnectException(Exception ex) {
        HashMap<String, Object> errorMap = new HashMap<String, Object>();
        try {
            // A true field here means this failure came after the one allowed re-attempt had been
            // taken or was disabled, so it is only logged.
            if (this.retry) {
                String mssge = "retry failed for " + domainUrl;
                LOGGER.log(Level.SEVERE, mssge);
            }
            String exceptionMsg = "exception";
            int errorCode = 500;
            int subErrorCode = 0;
            // This local flag only decides whether the returned map gets a "retry" key. Callers
            // that re-attempt do so only for a map with that key, and only once.
            boolean retry = false;

            // Order matters: SSLHandshakeException is a subclass of SSLException, and
            // ConnectException is a subclass of SocketException, so each subclass is tested before
            // its parent.
            if (ex instanceof ConnectException) {
                exceptionMsg = "connection exception";
            } else if (ex instanceof SSLHandshakeException) {
                retry = true;
                exceptionMsg = "ssl handshake exception";
                errorCode = 525;
                subErrorCode = 1;
            } else if (ex instanceof SSLException) {
                exceptionMsg = "ssl exception";
                errorCode = 525;
            } else if (ex instanceof SocketTimeoutException) {
                retry = true;
                // A connect timeout on a POST to either of the two graph hosts is not retried, so
                // that request is not sent twice; timeouts on everything else are.
                if (ex.getMessage().equals("connect timed out") && url != null && (url.contains("graph.facebook.com") || url.contains("https://graph-video.facebook.com")) && requestMethod != null && requestMethod.equalsIgnoreCase("post")) {
                    retry = false;
                }
                errorCode = 522;
                subErrorCode = 1;
                exceptionMsg = "socket timeout exception";
            } else if (ex instanceof SocketException) {
                errorCode = 522;
                exceptionMsg = "socket exception";
            } else if (ex instanceof NoRouteToHostException) {
                subErrorCode = 2;
                exceptionMsg = "noroutetohost exception";
            } else if (ex instanceof ProtocolException) {
                retry = true;
                subErrorCode = 3;
                exceptionMsg = "protocol exception";
            } else if (ex instanceof MalformedURLException) {
                retry = true;
                subErrorCode = 4;
                exceptionMsg = "malformed url exception";
            } else if (ex instanceof UnknownHostException) {
                retry = true;
                subErrorCode = 5;
                exceptionMsg = "unknown host exception";
            } else {
                // Unlisted exception types keep code 500 and sub-code 0 but are marked retryable.
                retry = true;
            }
            errorMap.put("msg", exceptionMsg);
            errorMap.put("code", errorCode);
            errorMap.put("error_subcode", subErrorCode);
            if (retry) {
                errorMap.put("retry", true);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception in handleconnect exception ", e);
        }
        return errorMap;
    }

    public static String removeQueryStringFromUrl(String serverUrl) {
        int queryDataIndex = serverUrl.indexOf("?");
        if (queryDataIndex != -1) {
            serverUrl = serverUrl.substring(0, queryDataIndex);
        }
        return serverUrl;
    }


     /**
      * Returns the charset named in a Content-Type value, or null when there is none or it is not
      * supported. The caller then falls back to UTF-8.
      */
     private String extractCharsetFromContentType(String contentType) {
        if (contentType == null || contentType.isEmpty()) {
            return null;
        }

        // The match is case-sensitive, so "Charset=" is not found and the result is null.
        int charsetIndex = contentType.indexOf("charset");
        if (charsetIndex == -1) {
            return null;
        }

        try {
            int equalsIndex = contentType.indexOf("=", charsetIndex);
            if (equalsIndex == -1) {
                return null;
            }

            // Example: for "text/html; charset= UTF-8" the text after "=" is trimmed to "UTF-8".
            String charsetValue = contentType.substring(equalsIndex + 1).trim();

            // A leading quote with no closing one makes indexOf return -1, the substring throws,
            // and the catch returns null.
            if (charsetValue.startsWith("\"") && charsetValue.contains("\"")) {
                // Handle both start and end quotes: charset="UTF-8"
                charsetValue = charsetValue.substring(1, charsetValue.indexOf("\"", 1));
            } else if (charsetValue.startsWith("'") && charsetValue.contains("'")) {
                // Single quotes are handled the same way: 'ISO-8859-1' gives ISO-8859-1.
                charsetValue = charsetValue.substring(1, charsetValue.indexOf("'", 1));
            } else {
                // Remove parameters: charset=UTF-8; other=value -> UTF-8
                int semiIndex = charsetValue.indexOf(";");
                if (semiIndex != -1) {
                    charsetValue = charsetValue.substring(0, semiIndex);
                }
                // Also remove trailing spaces if any
                charsetValue = charsetValue.trim();
            }

            // "charset=" followed by nothing, or by only a ";", leaves an empty value, which is
            // reported as null.
            if (charsetValue.isEmpty())
                return null;

            // Validate if supported (will throw UnsupportedCharsetException if invalid)
            Charset.forName(charsetValue);

            return charsetValue;
        } catch (Exception e) {
            // Any parsing error or invalid characters
            LOGGER.log(Level.WARNING, "Invalid charset in Content-Type: {0}", contentType);
            return null;
        }
    }
}
