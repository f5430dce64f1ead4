package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.AIClient;

/**
 * Marker type for Zia clients. It adds nothing to AIClient.
 */
public interface Zia extends AIClient {
}
