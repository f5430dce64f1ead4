package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.AIClient;

/**
 * Marker type for the Google PaLM client; it adds nothing to AIClient.
 */
public interface GooglePalm extends AIClient {

}
