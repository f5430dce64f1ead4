package com.zoho.platformai.ai.conf;

/**
 * Connection timeout, read timeout, retry flag and proxy settings needed to open an HTTP
 * connection; ConfigurationBase implements them.
 */
public interface HttpConfiguration {

    int getConnectionTimeout();
    int getReadTimeout();
    boolean getUrlRetry();
    boolean isProxyEnabled();
    String getProxyHostName();
    int getProxyPort();
    String getProxyUserName();
    String getProxyPassword();
    
}
