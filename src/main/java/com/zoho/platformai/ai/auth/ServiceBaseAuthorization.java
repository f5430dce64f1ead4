/*
 * Exposes the ISC signature used by service-level authorization.
 */
package com.zoho.platformai.ai.auth;

public interface ServiceBaseAuthorization {
	String getISCSignature();
}
