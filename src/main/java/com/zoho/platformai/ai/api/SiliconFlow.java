/*
 * Marks the SiliconFlow client as an AIClient with no members of its own.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.AIClient;

public interface SiliconFlow extends AIClient { }
