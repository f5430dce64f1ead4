/*
 * Stand-in for the WAF-NG engine's failure at a JSON array index
 * (com.zoho.security.old.validator.ArrayValidationException); its component name is the index.
 * Outside code not served by any registry.
 */
package com.zoho.security.old.validator;

import com.zoho.security.old.rule.Rule;
import com.zoho.security.old.util.error.ErrorCode;

public class ArrayValidationException extends ValidationException {

	public ArrayValidationException(ErrorCode errorCode, String message, String componentName, Object value, Rule rule, ValidationException cause) {
		super(errorCode, message, componentName, value, rule, cause);
	}
}
