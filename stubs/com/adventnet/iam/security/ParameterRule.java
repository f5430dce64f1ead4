/*
 * Stand-in for the security agent's parameter rule (com.adventnet.iam.security.ParameterRule),
 * outside code not served by any registry. Only the members this project calls are here.
 */
package com.adventnet.iam.security;

import java.util.regex.Pattern;

public class ParameterRule {

	/**
	 * A dynamic template name "${key}(prefix)static": group 1 is "${key}", group 2 is "(prefix)",
	 * group 3 is the static template name.
	 */
	public static final Pattern JSON_TEMPLATE_PATTERN = Pattern.compile("(\\$\\{[^}]*\\})(\\([^)]*\\))?(.*)");

	private String paramName;
	private String allowedValueRegex;
	private int maxLength;
	private int minLength;
	private String dataType;
	private String arraySize;
	private String templateName;

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public void setAllowedValueRegex(String allowedValueRegex) {
		this.allowedValueRegex = allowedValueRegex;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setArraySize(String arraySize) {
		this.arraySize = arraySize;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	@Override
	public String toString() {
		return "ParameterRule[name=" + paramName + ", regex=" + allowedValueRegex + ", type=" + dataType
				+ ", min-len=" + minLength + ", max-len=" + maxLength + ", array-size=" + arraySize
				+ ", template=" + templateName + "]";
	}
}
