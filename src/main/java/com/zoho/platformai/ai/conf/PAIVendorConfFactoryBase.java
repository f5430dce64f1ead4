/*
 * Contract for vendor-specific factories that build one or several CallConfiguration objects for a
 * given API and model name.
 */
package com.zoho.platformai.ai.conf;

public interface PAIVendorConfFactoryBase 
{
	CallConfiguration getConf(int iOperationsOn, String sErrorMessage, String api, String modelName) throws Exception;

	CallConfiguration[] getMultipleConf(int parseInt, String sErrorMessage, String api, String modelName) throws Exception;

	
}
