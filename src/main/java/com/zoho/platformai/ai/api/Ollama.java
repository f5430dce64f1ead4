/*
 * Declares no members of its own; it names the Ollama client type under AIClient.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.AIClient;

public interface Ollama extends AIClient {
}
