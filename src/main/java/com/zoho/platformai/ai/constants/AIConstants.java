/*
 * Holds two shared integer defaults: a limit of 10 and 4000 max tokens.
 */
package com.zoho.platformai.ai.constants;

public interface AIConstants
{
    int DEFAULT_LIMIT = 10;
    int DEFAULT_MAX_TOKENS = 4000;
}
