// Stand-in for the clustering library's HTTP GET call, over the JDK's HttpURLConnection. For https
// the hostname verifier and SSL socket factory may be given as class names (public no-argument
// constructors).
package com.zoho.clustering.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the URL with the set timeouts (0, the default, means no limit in the JDK) and headers,
 * returns only the response status and disconnects; for https, a named verifier or socket factory
 * is built through the context class loader, and a failure to build it becomes an IOException.
 */
public class HttpMethod {

    private final String url;
    private int connectionTimeout;
    private int readTimeout;
    private String hostnameVerifierClassName;
    private String sslSocketFactoryClassName;
    private final Map<String, String> requestHeaders = new HashMap<>();

    public HttpMethod(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setConnectionTimeout(int millis) {
        this.connectionTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        this.readTimeout = millis;
    }

    public void setHostnameVerifierClassName(String className) {
        this.hostnameVerifierClassName = className;
    }

    public void setSSLSocketFactory(String className) {
        this.sslSocketFactoryClassName = className;
    }

    public void setRequestHeader(Map<String, String> headers) {
        requestHeaders.putAll(headers);
    }

    /**
     * Sends the request and returns the response status.
     */
    public int execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);
            requestHeaders.forEach(connection::setRequestProperty);
            if (connection instanceof HttpsURLConnection) {
                if (hostnameVerifierClassName != null) {
                    ((HttpsURLConnection) connection).setHostnameVerifier((HostnameVerifier) newInstance(hostnameVerifierClassName));
                }
                if (sslSocketFactoryClassName != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory((SSLSocketFactory) newInstance(sslSocketFactoryClassName));
                }
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static Object newInstance(String className) throws IOException {
        try {
            return Thread.currentThread().getContextClassLoader().loadClass(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + className, e);
        }
    }
}
