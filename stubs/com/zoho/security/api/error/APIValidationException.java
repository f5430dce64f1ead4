/*
 * Stand-in for the newer WAF engine's API validation failure (com.zoho.security.api.error.APIValidationException),
 * outside code not served by any registry. Nothing here raises it; it exists so the handler can name it.
 */
package com.zoho.security.api.error;

import com.zoho.security.util.error.GeneralException;

public class APIValidationException extends GeneralException {

	public APIValidationException(String errorCode, String message) {
		super(errorCode, message);
	}
}
