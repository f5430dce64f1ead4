/*
 * Stand-in for the security agent's exception (com.adventnet.iam.security.IAMSecurityException),
 * outside code not served by any registry. Only the members this project and its callers use are here.
 */
package com.adventnet.iam.security;

import java.util.List;

import org.json.JSONObject;

public class IAMSecurityException extends RuntimeException {

	private final String errorCode;
	private String parameterName;
	private ParameterRule parameterRule;
	private List<JSONObject> jsonExceptionTrace;

	public IAMSecurityException(String errorCode) {
		super(errorCode);
		this.errorCode = errorCode;
	}

	public IAMSecurityException(String errorCode, String parameterName, ParameterRule parameterRule) {
		this(errorCode);
		this.parameterName = parameterName;
		this.parameterRule = parameterRule;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getParameterName() {
		return parameterName;
	}

	public ParameterRule getParameterRule() {
		return parameterRule;
	}

	public List<JSONObject> getJsonExceptionTrace() {
		return jsonExceptionTrace;
	}

	public void setJsonExceptionTrace(List<JSONObject> jsonExceptionTrace) {
		this.jsonExceptionTrace = jsonExceptionTrace;
	}
}
