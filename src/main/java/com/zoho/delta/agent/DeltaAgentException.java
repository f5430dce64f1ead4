/*
 * Unchecked exception that carries an integer error code along with its own message. The codes are
 * the constants 10001 to 10012, plus -1 for an undefined error. getMessage and getLocalizedMessage
 * return only the message passed to the constructor. A throwable-only constructor therefore
 * reports a null message, while the cause's message goes to the superclass.
 */
package com.zoho.delta.agent;

/**
 * The <b>DeltaAgentException</b> class is used to mention any error occurred in <b>Delta Agent</b>.
 * 
 */

public class DeltaAgentException extends RuntimeException
{
	private static final long serialVersionUID = 78097555L;

	public static final int VALID_CERTIFICATE_NOT_AVAILABLE_IN_KEYSTORE = 10001;
	public static final int FILENAME_EXTENSION_MISMATCH = 10002;
	public static final int PATCH_DOWNLOAD_RETRY_COUNT_EXCEED = 10003;
	public static final int UNABLE_TO_GENERATE_CHECKSUM = 10004;
	public static final int CHECKSUM_VALIDATION_FAILED = 10005;
	public static final int PATCH_INTEGRITY_VALIDATION_FAILED = 10006;
	public static final int NO_ENTRY_FOUND_FOR_FILENAME = 10007;
	public static final int INITIALIZATION_ERROR = 10008;
	public static final int UNKNOWN_MODE = 10009;
	public static final int DELTA_AGENT_ALREADY_INITIALIZED = 10010; 
	/**
	 * Codes are unique but not declared in numeric order; 10012 appears before 10011.
	 */
	public static final int UNKNOWN_DOMAIN = 10012;
	public static final int CERTIFICATES_NOT_AVAILABLE = 10011;
	public static final int UNDEFINED_ERROR = -1;

	private final int errorCode;
	
	private final String message;

	public DeltaAgentException(int errorCode, String message)
	{
		this.errorCode = errorCode;
		this.message = message;
	}

	public DeltaAgentException(Throwable throwable)
	{
		// -1 is the same value as UNDEFINED_ERROR.
		this(-1, null, throwable);
	}

	public DeltaAgentException(int errorCode, Throwable throwable)
	{
		this(errorCode, null, throwable);
	}

	public DeltaAgentException(int errorCode, String message, Throwable throwable)
	{
		// The throwable must not be null, since its message is read here before the error code is
		// set.
		super(throwable.getMessage(), throwable);
		this.errorCode = errorCode;
		this.message = message;
	}

	/**
	 * Gets the error code.
	 *
	 * @return errorCode
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public String getLocalizedMessage()
	{
		return message;
	}
	
	@Override
	public String getMessage()
	{
		return message;
	}

	Throwable cause = this;
}
