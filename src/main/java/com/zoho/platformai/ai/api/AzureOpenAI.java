/*
 * Marker interface for the Azure OpenAI client, adding nothing to AIClient.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.AIClient;

public interface AzureOpenAI extends AIClient {

}
