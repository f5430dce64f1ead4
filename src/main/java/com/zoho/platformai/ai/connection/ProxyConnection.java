/*
 * Opens URL connections, routing them through an HTTP proxy when the given configuration enables
 * one and registering an Authenticator that answers with the proxy user name and password. The
 * Authenticator is installed JVM-wide through Authenticator.setDefault, so the most recent call
 * replaces any earlier one for every connection in the process.
 */
package com.zoho.platformai.ai.connection;

import com.zoho.platformai.ai.conf.HttpConfiguration;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyConnection {

    /**
     * Builds an HTTP proxy from the configured host and port, and installs a default authenticator
     * only when the proxy user name is not the empty string.
     */
    private static Proxy getProxy(HttpConfiguration configuration) {
        SocketAddress pa = new InetSocketAddress(configuration.getProxyHostName(), configuration.getProxyPort());
        Proxy proxy = new Proxy(Proxy.Type.HTTP, pa);
        if (!"".equals(configuration.getProxyUserName())) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(configuration.getProxyUserName(), configuration.getProxyPassword().toCharArray());
                }
            });
        }
        return proxy;
    }

    /**
     * A null configuration or a disabled proxy falls through to a plain url.openConnection();
     * either way the returned URLConnection is only created, not yet connected.
     */
    public URLConnection openConnection(URL url, HttpConfiguration configuration) throws Exception {
        if (configuration != null && configuration.isProxyEnabled()) {
        final String proxyUserName = configuration.getProxyUserName();
        final String proxyPassword = configuration.getProxyPassword();
        String proxyDomain = configuration.getProxyHostName();
        Integer proxyPort = configuration.getProxyPort();
        SocketAddress pa = new InetSocketAddress(proxyDomain, proxyPort);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, pa);
        

            // The authenticator reads the final locals captured above, so it keeps the credentials
            // as they were when this call ran.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Answers only proxy challenges; returning null for server challenges keeps
                    // the proxy credentials from being sent to the target site.
                    if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                        return null;
                    }
                    return new PasswordAuthentication(proxyUserName, proxyPassword.toCharArray());
                }
            });
            Logger.getLogger(ProxyConnection.class.getName()).log(Level.SEVERE, "PROXY::{0}::{1}::{2}", new Object[]{proxyUserName, proxyDomain, proxyPort});
            return url.openConnection(proxy);
        }
        return url.openConnection();
    }
    
    public URLConnection openProxyConnection(URL url) throws Exception {
        final String proxyUserName = "",proxyPassword = "";
        String proxyDomain = "";
        Integer proxyPort = 0;
        SocketAddress pa = new InetSocketAddress(proxyDomain, proxyPort);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, pa);
        

            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxyUserName, proxyPassword.toCharArray());
                }
            });
            Logger.getLogger(ProxyConnection.class.getName()).log(Level.SEVERE, "PROXY::{0}::{1}::{2}", new Object[]{proxyUserName, proxyDomain, proxyPort});
            return url.openConnection(proxy);
        
    }
}
