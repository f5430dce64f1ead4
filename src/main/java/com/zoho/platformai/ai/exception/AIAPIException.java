/*
 * Extends AIException for failed AI API calls; every constructor sets ERRORCODE_API_COMMON, and
 * the API's status code and error object can be attached.
 */
package com.zoho.platformai.ai.exception;

public class AIAPIException extends AIException
{
    private static final String EXCEPTION_MESSAGE = "Error in AI API Request";

    private Object apiErrorObj;
    private int apiStatusCode;

    /**
     * Private, so callers cannot build one without a message or status; the two-argument
     * constructor chains through it to get the default message and API error code.
     */
    private AIAPIException()
    {
        this(EXCEPTION_MESSAGE);
    }

    public AIAPIException(String message)
    {
        super(message);
        setCode(ExceptionConstants.ERRORCODE_API_COMMON);
    }

    public AIAPIException(int apiStatusCode,Object apiErrorObj)
    {
        this();
        this.apiStatusCode = apiStatusCode;
        this.apiErrorObj = apiErrorObj;
    }

    public Object getErrorObj() {
        return apiErrorObj;
    }

    public AIAPIException setApiErrorObj(Object apiErrorObj)
    {
        this.apiErrorObj = apiErrorObj;
        return this;
    }

    public AIAPIException setApiStatusCode(int apiStatusCode)
    {
        this.apiStatusCode = apiStatusCode;
        return this;
    }

    public int getApiStatusCode()
    {
        return apiStatusCode;
    }
}
