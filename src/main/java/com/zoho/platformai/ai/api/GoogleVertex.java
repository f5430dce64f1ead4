package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.AIClient;

/**
 * This interface defines Google Vertex related services
 */
public interface GoogleVertex extends AIClient {

}
