package com.zoho.delta.agent;

/**
 * On-demand operations that DeltaAgentUtil runs under the agent's semaphore.
 */
enum DeltaAgentFunctionality {
    /**
     * Syncs the certificates and the offered patches as one operation.
     */
    SYNC_CERTIFICATES_AND_PATCHES,
    HOTSWAP_PATCHES
}
