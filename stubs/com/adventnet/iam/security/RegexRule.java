/*
 * Stand-in for the security agent's named regex rule (com.adventnet.iam.security.RegexRule),
 * outside code not served by any registry. Only the members this project calls are here.
 */
package com.adventnet.iam.security;

public class RegexRule {

	private final String value;

	public RegexRule(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
