/*
 * Holds numeric error codes and message strings for the AI exceptions; AIException defaults its
 * code to ERRORCODE_COMMON and its status to HTTP_CODE_BADREQUEST, while AIAPIException sets
 * ERRORCODE_API_COMMON. Most API codes are grouped by hundreds above 110000, for example 110100
 * and 110200.
 */
package com.zoho.platformai.ai.exception;

public class ExceptionConstants {

	public static final int ERRORCODE_COMMON = 100000;
	public static final int ERRORCODE_API_COMMON = 110000;
	public static final int ERRORCODE_API_NO_RESPONSE = 110001;
	public static final String ERROR_MSG_API_NO_RESPONSE = "No response from vendor";
	/**
	 * Same text as the fallback that AIException.getSafeMessage returns, but a separate literal,
	 * so changing one does not change the other.
	 */
	public static final String ERRORMESSAGE_SOMETHING_WENT_WRONG = "Oops! Something went wrong.";
   public static final int ERRORCODE_SOMETHING_WENT_WRONG = 20000;
	public static final int ERRORCODE_API_NOT_VALID_RESPONSE = 110002;

	public static final int ERRORCODE_API_OPENAI_COMMON = 110100;

	public static final int ERRORCODE_API_ANTHROPIC_COMMON = 110200;

	public static final int ERRORCODE_API_GOOGLE_PALM_COMMON = 110300;

	public static final int ERRORCODE_API_GOOGLE_PALM_NO_CANDIDATES_FOUND = 100301;

	public static final int ERRORCODE_API_COHERE_COMMON = 110400;

	public static final int ERRORCODE_API_COHERE_SHORT_INPUT = 110401;

	public static final int HTTP_CODE_BADREQUEST = 400;

    public final static String ERRORMESSAGE_INTERNAL_SERVER_ERROR = "Internal Server Error";

    public final static int ERRORCODE_INTERNAL_SERVER_ERROR = 500;

}
