package com.zoho.platformai.ai.exception;

import java.util.regex.Pattern;

/**
 * Base checked exception. The code defaults to ERRORCODE_COMMON and the HTTP status to 400 unless
 * a constructor or setter overrides them.
 */
public class AIException extends Exception
{
    private int code = ExceptionConstants.ERRORCODE_COMMON;
    private int statusCode = ExceptionConstants.HTTP_CODE_BADREQUEST;

    /**
     * Matches text like "java.lang.NullPointerException", where a dotted path ends in a
     * capitalised segment. A plain sentence with no dot before a capital passes through.
     */
    private static final Pattern INTERNAL_DETAIL_PATTERN = Pattern.compile(
            "(\\w+\\.)+[A-Z]\\w*"   // Package path followed by a capitalised class name
            );

    private static final String SAFE_FALLBACK_MESSAGE = "Oops! Something went wrong.";

    public AIException(String message)
    {
        super(message);
    }

    public AIException(String message, int code)
    {
        super(message);
        this.code = code;
    }

    public AIException(String message, int statusCode, int code)
    {
        super(message);
        this.statusCode = statusCode;
        this.code = code;
    }

    /**
     * Keeps the wrapped exception's message and cause. The codes stay at their defaults.
     */
    public AIException(Exception ex)
    {
        super(ex.getMessage(), ex);
    }



    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Returns a message suitable for logging and sending to clients.
     * Falls back to a generic message when the message is missing or
     * contains internal details such as qualified class names.
     */
    public String getSafeMessage()
    {
        String msg = getMessage();
        // A message can be null, for example when it is wrapped from an exception without one.
        if (msg == null)
        {
            return SAFE_FALLBACK_MESSAGE;
        }

        // Hide the whole message if it exposes internal implementation details
        if (INTERNAL_DETAIL_PATTERN.matcher(msg).find())
        {
            return SAFE_FALLBACK_MESSAGE;
        }

        return msg;
    }
}
