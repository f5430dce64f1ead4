/*
 * Stand-in for the newer WAF engine's base exception (com.zoho.security.util.error.GeneralException),
 * outside code not served by any registry. Only the members this project calls are here.
 */
package com.zoho.security.util.error;

public class GeneralException extends Exception {

	private final String errorCode;

	public GeneralException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
