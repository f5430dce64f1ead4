/*
 * Stand-in for the WAF-NG engine's top-level array rule (com.zoho.security.old.rule.JSONArrayRule):
 * "check a JSON array against the named jsonarray-policy of this policy". Outside code not served by any registry.
 */
package com.zoho.security.old.rule;

import com.zoho.security.old.rule.policy.Policy;

public class JSONArrayRule extends Rule {

	public JSONArrayRule(Policy policy, String policyName) {
		super(null, policy, policyName);
	}
}
