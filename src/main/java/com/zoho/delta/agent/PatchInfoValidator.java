package com.zoho.delta.agent;

import java.util.List;

/**
 * Optional product hook, configured by "patchinfo.validator.class" in delta_agent.properties, that
 * narrows the patches offered by the patch server to those the product accepts.
 */
public interface PatchInfoValidator {

    /**
     * Gets the offered patches; returns the ones the product accepts.
     */
    List<PatchInfo> getValidPatches(List<PatchInfo> patchInfoList);
}
