/*
 * Stand-in for the WAF-NG engine's validation failure (com.zoho.security.old.validator.ValidationException),
 * outside code not served by any registry. A failure deep in a JSON value is a chain with one
 * exception per level: each names its key (the component), the rule it was checked against, and the
 * failure of the level below as its cause.
 */
package com.zoho.security.old.validator;

import com.zoho.security.old.rule.Rule;
import com.zoho.security.old.util.error.ErrorCode;
import com.zoho.security.old.util.error.GeneralException;

public class ValidationException extends GeneralException {

	private final String componentName;
	private final CleanResult cleanResult;

	public ValidationException(ErrorCode errorCode, String message, String componentName, Object value, Rule rule, ValidationException cause) {
		super(errorCode, message, cause);
		this.componentName = componentName;
		this.cleanResult = new CleanResult(value, rule);
	}

	/** The innermost failure of the chain. */
	public ValidationException getRootCause() {
		ValidationException root = this;
		while (root.getCause() instanceof ValidationException) {
			root = (ValidationException) root.getCause();
		}
		return root;
	}

	public String getComponentName() {
		return componentName;
	}

	public CleanResult getCleanResult() {
		return cleanResult;
	}
}
