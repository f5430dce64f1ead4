/*
 * Wraps the JDK number parsers so that a malformed value surfaces as an AIException with one
 * shared error code and the parameter name, rather than as a NumberFormatException.
 */
package com.zoho.platformai.common.util;

import com.zoho.platformai.ai.exception.AIException;

public class SafeParseUtil {
	/**
	 * %s receives paramName, so parseInt("abc", "limit") throws with the message "Value for limit
	 * param is invalid".
	 */
	private static final String ERRORMESSAGE_PARAM_INVALID_VALUE = "Value for %s param is invalid";
	private static final int ERRORCODE_PARAM_INVALID_VALUE = 20002;

	/**
	 * A private constructor blocks instantiation, leaving only the static methods.
	 */
	private SafeParseUtil() {}

	public static int parseInt(String value, String paramName) throws AIException {
		try {
			// A null value also makes Integer.parseInt throw NumberFormatException, so it is
			// reported the same way.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// The caught exception is not attached, so callers see only the formatted message and
			// the code.
			throw new AIException(String.format(ERRORMESSAGE_PARAM_INVALID_VALUE, paramName),
					ERRORCODE_PARAM_INVALID_VALUE);
		}
	}
	
	public static long parseLong(String value, String paramName) throws AIException {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new AIException(String.format(ERRORMESSAGE_PARAM_INVALID_VALUE, paramName),
					ERRORCODE_PARAM_INVALID_VALUE);
		}
	}

	public static float parseFloat(String value, String paramName) throws AIException {
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			throw new AIException(String.format(ERRORMESSAGE_PARAM_INVALID_VALUE, paramName),
					ERRORCODE_PARAM_INVALID_VALUE);
		}
	}
}
