package com.zoho.platformai.ai.connector;

import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.conf.ConfigurationFactory;

/**
 * Looks up one vendor's configuration, read from the server home given by the "server.home"
 * system property (the working directory when unset).
 */
public class AIClientConnector {
    private final String aiVendor;

    public AIClientConnector(String aiVendor) {
        this.aiVendor = aiVendor;
    }

    /**
     * Reads server.home on each call, so a changed property applies to the next lookup rather than
     * being fixed at construction.
     */
    public Configuration getVendorConfig() {
        return ConfigurationFactory.getInstance(System.getProperty("server.home", "."), aiVendor, null);
    }
}
