/*
 * Stand-in for the security agent's JSON template rule (com.adventnet.iam.security.JSONTemplateRule),
 * outside code not served by any registry. Only the nested enum this project uses is here.
 */
package com.adventnet.iam.security;

public class JSONTemplateRule {

	/** Field names of one entry in a JSON exception trace. */
	public enum JSON_EXCEPTION_TRACE {
		VALUE, TYPE
	}
}
