package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

/**
 * Opens the agent's HTTP(S) connections, through the configured proxy when there is one.
 */
public class DuplicateNetworkUtil {

    /**
     * A proxy with an empty address means a direct connection; a proxy user name makes the proxy
     * credentials available to the connection.
     */
    public static HttpURLConnection getConnection(String url, ProxyProperties proxyProperties) throws IOException {
        // A malformed URL throws MalformedURLException before any proxy setting is read.
        URL target = new URL(url);
        if (proxyProperties == null || proxyProperties.getProxyAddress() == null || proxyProperties.getProxyAddress().trim().isEmpty()) {
            // NO_PROXY makes the connection direct and bypasses any JVM-wide proxy selector.
            return (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
        }
        // The port must parse as a whole number; blanks around the address and port are ignored.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyProperties.getProxyAddress().trim(), Integer.parseInt(proxyProperties.getProxyPort().trim())));
        HttpURLConnection connection = (HttpURLConnection) target.openConnection(proxy);
        String userName = proxyProperties.getProxyUserName();
        if (userName != null && !userName.isEmpty()) {
            // A missing password is sent as an empty one, with the user name alone.
            char[] password = proxyProperties.getProxyPass() != null ? proxyProperties.getProxyPass().toCharArray() : new char[0];
            // The authenticator is set on this connection only, so the credentials do not reach
            // other connections of the JVM.
            connection.setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Only proxy challenges get the credentials; a challenge from the target
                    // server gets null.
                    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(userName, password) : null;
                }
            });
        }
        return connection;
    }
}
