/*
 * Stand-in for the WAF-NG engine's rule failure (com.zoho.security.old.rule.RuleException): a policy
 * or rule the validation needs is not configured. Outside code not served by any registry.
 */
package com.zoho.security.old.rule;

import com.zoho.security.old.util.error.ErrorCode;
import com.zoho.security.old.util.error.GeneralException;

public class RuleException extends GeneralException {

	public RuleException(ErrorCode errorCode, String message) {
		super(errorCode, message, null);
	}
}
