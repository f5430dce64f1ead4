/*
 * Stand-in for the WAF-NG engine's input parse failure (com.zoho.security.old.validator.ParseException),
 * outside code not served by any registry.
 */
package com.zoho.security.old.validator;

import com.zoho.security.old.util.error.ErrorCode;
import com.zoho.security.old.util.error.GeneralException;

public class ParseException extends GeneralException {

	public ParseException(ErrorCode errorCode, String message) {
		super(errorCode, message, null);
	}
}
