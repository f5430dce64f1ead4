/*
 * Gathers string constants used elsewhere as HTTP method names and as keys for response data;
 * every member is a public static final String, so the class serves only as a namespace.
 */
package com.zoho.platformai.ai.connection;

public class CommonConstants {

    //Request type constants
    
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String DELETE = "DELETE";
    public static final String PUT = "PUT";
    public static final String PATCH = "PATCH";
    
    //Response keys constants
    public static final String RESPONSE = "response";
    public static final String RESPONSE_CODE = "responseCode";
    public static final String ERROR = "error";
    public static final String MESSAGE = "message";
    public static final String HEADER_FIELDS = "headerFields";

    /**
     * HEADERFIELDS and HEADER_FIELDS hold the same value, "headerFields", so a key written with
     * either one matches the other.
     */
    public static final String HEADERFIELDS = "headerFields";
    public static final String ERRORS = "errors";
    public static final String STATUS = "status";
    public static final String FINALURL = "finalURL";
    public static final String URL = "url";
    public static final String B64_JSON = "b64_json";
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String NA = "NA";
    public static final String DATA = "data";
    public static final String RESULTS = "results";
    public static final String USAGE = "usage";
    public static final String AI_STATS = "ai_stats";
    public static final String REQUEST_ID = "request_id";
    /**
     * TOTAL_REQUEST and DAY are upper-case values, unlike the lower-case keys around them; string
     * comparison is case-sensitive, so they must be used exactly as written.
     */
    public static final String TOTAL_REQUEST = "TOTAL_REQUEST";
    public static final String DAY = "DAY";
    public static final String ZOHO_KEY = "zoho_key";
    
}
