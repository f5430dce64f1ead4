/*
 * Stand-in for the security agent's filter properties (com.adventnet.iam.security.SecurityFilterProperties),
 * outside code not served by any registry. Only the members this project calls are here; the host
 * program would fill them from its own configuration.
 */
package com.adventnet.iam.security;

import java.util.List;
import java.util.Map;

public class SecurityFilterProperties {

	/** The kinds of void JSON value the agent can be told to treat as invalid. */
	public enum JSON_INVALID_VALUE_TYPE {
		JSONNULL, EMPTYSTRING, EMPTYARRAY, EMPTYOBJECT
	}

	private final Map<String, RegexRule> regexes;
	private final List<JSON_INVALID_VALUE_TYPE> jsonInvalidValuesList;

	public SecurityFilterProperties(Map<String, RegexRule> regexes, List<JSON_INVALID_VALUE_TYPE> jsonInvalidValuesList) {
		this.regexes = regexes;
		this.jsonInvalidValuesList = jsonInvalidValuesList;
	}

	public Map<String, RegexRule> getRegexes() {
		return regexes;
	}

	public List<JSON_INVALID_VALUE_TYPE> getJsonInvalidValuesList() {
		return jsonInvalidValuesList;
	}

	/** This stand-in serves a single web application, the root context. */
	public static String getContextName() {
		return "ROOT";
	}
}
