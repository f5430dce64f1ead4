/*
 * Stand-in for the WAF-NG engine's base exception (com.zoho.security.old.util.error.GeneralException),
 * outside code not served by any registry. Only the members this project calls are here.
 */
package com.zoho.security.old.util.error;

public class GeneralException extends Exception {

	private final ErrorCode errorCode;

	public GeneralException(ErrorCode errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
