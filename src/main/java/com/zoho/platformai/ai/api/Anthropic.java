/*
 * Anthropic client type; adds nothing beyond AIClient.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.AIClient;

public interface Anthropic extends AIClient {
}
