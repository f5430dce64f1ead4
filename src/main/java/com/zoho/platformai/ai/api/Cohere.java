/*
 * Marker interface for the Cohere client; it declares nothing beyond AIClient.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.AIClient;

public interface Cohere extends AIClient {
}
