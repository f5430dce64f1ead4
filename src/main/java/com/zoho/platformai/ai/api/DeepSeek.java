/*
 * Marker interface giving DeepSeek clients the AIClient contract with no added members.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.AIClient;

public interface DeepSeek extends AIClient {}
