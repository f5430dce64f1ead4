/*
 * Getter-only description of a model: identity, owner, vendor and type from PlatformAIConstants,
 * and a fine-tuned flag.
 */
package com.zoho.platformai.ai.model;

import com.zoho.platformai.ai.constants.PlatformAIConstants;

public interface AIModel
{
    String getId();
    String getName();
    String getOwnerName();
    PlatformAIConstants.AIVendor getAI_vendor();
    PlatformAIConstants.ModelType getType();
    boolean getIs_fine_tuned();
}
