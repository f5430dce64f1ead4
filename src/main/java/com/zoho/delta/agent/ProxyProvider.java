package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

/**
 * Supplies the proxy the agent connects through; configured by "proxyprovider.class" in
 * delta_agent.properties, with DefaultProxyProvider as the default. Null means a direct connection.
 */
public interface ProxyProvider {

    /**
     * Returning null makes DuplicateNetworkUtil connect directly.
     */
    ProxyProperties getProxyProperties();
}
