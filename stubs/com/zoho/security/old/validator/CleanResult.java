/*
 * Stand-in for the WAF-NG engine's validation result (com.zoho.security.old.validator.CleanResult):
 * the validated value and the rule it was checked against. Outside code not served by any registry.
 */
package com.zoho.security.old.validator;

import com.zoho.security.old.rule.Rule;

public class CleanResult {

	private final Object parsedObject;
	private final Rule matchedRule;

	public CleanResult(Object parsedObject, Rule matchedRule) {
		this.parsedObject = parsedObject;
		this.matchedRule = matchedRule;
	}

	public Object getParsedObject() {
		return parsedObject;
	}

	public Rule getMatchedRule() {
		return matchedRule;
	}
}
