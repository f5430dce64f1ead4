/*
 * Getter-only contract describing a fine-tuning setup, implemented by AIFineTuneImpl.
 */
package com.zoho.platformai.ai.model;

public interface AIFineTune
{
    String getBaseModel();
    String getTriainingFileId();
    String getValidationFileId();
    String getDisplayName();
    Integer getEpoch();
}
