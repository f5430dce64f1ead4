/*
 * Checked exception pairing an HAErrorCode with its message; toString appends the code in brackets
 * after the standard class-name-and-message text.
 */
package com.zoho.mickey.ha;

public class HAException extends Exception {

	private static final long serialVersionUID = 1L;

	private final HAErrorCode errorCode;

	public HAException(HAErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public HAErrorCode getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return super.toString() + " [" + errorCode + "]";
	}
}
