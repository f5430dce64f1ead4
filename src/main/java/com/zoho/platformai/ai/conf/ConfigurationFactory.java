/*
 * Caches one Configuration and one CallConfiguration per vendor name in static maps, building each
 * on first request and returning that same object on every later request. clearRootConfigurations
 * empties both caches so the next calls rebuild.
 */
package com.zoho.platformai.ai.conf;

import java.util.HashMap;
import java.util.Properties;

public class ConfigurationFactory
{
	private static HashMap<String, Configuration> rootConfigurations;
	private static HashMap<String, CallConfiguration> rootCallConfigurations;
	public static Configuration getInstance(String serverDir, String aiVendor, HashMap<String,String> extraConfig)
	{
		if (rootConfigurations == null)
		{
			rootConfigurations = new HashMap<>();
		}
		// Once a vendor is cached, later calls return it unchanged and ignore their serverDir and
		// extraConfig arguments.
		if(rootConfigurations.get(aiVendor) != null)
		{
			return rootConfigurations.get(aiVendor);
		}

		Properties additionalProperties = new Properties();
		if(extraConfig != null)
		{
			additionalProperties.putAll(extraConfig);
		}

		PropertyConfiguration configuration = new PropertyConfiguration(serverDir, aiVendor, additionalProperties);
		rootConfigurations.put(aiVendor, configuration);

		return configuration;
	}
	public static CallConfiguration getCallConfigurationInstance(String aiVendor,Configuration configuration)
	{
        if (rootCallConfigurations == null)
        {
                rootCallConfigurations = new HashMap<>();
        }
        
        // Keyed only by vendor name, so a cached entry is returned even when a different
        // configuration is passed, and any setter called on it affects every caller for that
        // vendor.
        if(rootCallConfigurations.get(aiVendor) != null)
        {
                return rootCallConfigurations.get(aiVendor);
        }

        CallConfiguration callConfiguration= new CallConfiguration(configuration);
        
        rootCallConfigurations.put(aiVendor, callConfiguration);
        return callConfiguration;

	}
	
	public static void clearRootConfigurations() {
		rootConfigurations = new HashMap<>();
		rootCallConfigurations = new HashMap<>();
	}
}
