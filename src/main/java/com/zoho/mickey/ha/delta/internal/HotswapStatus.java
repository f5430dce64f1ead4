/*
 * Seven named states for applying a hotswap and reverting it, each with initiation, success and
 * failure.
 */
package com.zoho.mickey.ha.delta.internal;

public enum HotswapStatus {
    INITIATE_HOTSWAP,
    INITIATE_HOTSWAP_ON_STARTUP,
    HOTSWAP_SUCCESSFUL,
    HOTSWAP_UNSUCCESSFUL,
    INITIATE_REVERT_HOTSWAP,
    REVERT_HOTSWAP_SUCCESSFUL,
    REVERT_HOTSWAP_UNSUCCESSFUL
}
