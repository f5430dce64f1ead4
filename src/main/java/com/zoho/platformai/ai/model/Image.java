/*
 * Getter-only contract for an image's URL and revised prompt text.
 */
package com.zoho.platformai.ai.model;

public interface Image
{
    String getURL();
    String getRevised_prompt();
}
