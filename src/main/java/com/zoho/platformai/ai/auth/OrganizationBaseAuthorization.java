/*
 * Exposes the organization id an authorization was built with.
 */
package com.zoho.platformai.ai.auth;

public interface OrganizationBaseAuthorization {
    String getOrganizationId();
}
