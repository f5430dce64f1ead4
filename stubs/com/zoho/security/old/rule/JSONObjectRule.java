/*
 * Stand-in for the WAF-NG engine's top-level object rule (com.zoho.security.old.rule.JSONObjectRule):
 * "check a JSON object against the named jsonobject-policy of this policy". Outside code not served by any registry.
 */
package com.zoho.security.old.rule;

import com.zoho.security.old.rule.policy.Policy;

public class JSONObjectRule extends Rule {

	public JSONObjectRule(Policy policy, String policyName) {
		super(null, policy, policyName);
	}
}
