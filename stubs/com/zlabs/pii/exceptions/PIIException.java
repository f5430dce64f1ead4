// Stands in for the outside com.zlabs.pii library (not served by any registry): its checked exception.
package com.zlabs.pii.exceptions;

public class PIIException extends Exception {

	public PIIException(String message, Throwable cause) {
		super(message, cause);
	}
}
