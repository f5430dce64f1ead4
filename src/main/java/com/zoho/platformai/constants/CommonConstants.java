/*
 * Gathers shared string literals: HTTP method names, JSON key names for responses and errors,
 * status and sort-direction words, and a set of product identifiers.
 */
package com.zoho.platformai.constants;

public class CommonConstants {

	/**
	 * These are upper-case HTTP method names, the form that standard Java HTTP APIs such as
	 * HttpURLConnection.setRequestMethod accept.
	 */
	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String DELETE = "DELETE";
	public static final String PUT   = "PUT";
	public static final String PATCH   = "PATCH";
	
	/**
	 * Each value is used as a literal key, so changing one changes every key built from that
	 * constant.
	 */
	public static final String RESPONSE = "response";
	public static final String RESPONSE_CODE = "responseCode";
	public static final String ERROR = "error";
	public static final String MESSAGE = "message";
	public static final String API_ERROR = "api_error";
	public static final String HEADER_FIELDS = "headerFields";
	/**
	 * HEADER_FIELDS and HEADERFIELDS hold the same string, so either name reads or writes the same
	 * key.
	 */
	public static final String HEADERFIELDS = "headerFields";
	public static final String ERRORS = "errors";
	public static final String STATUS = "status";
	public static final String FINALURL = "finalURL";
	public static final String URL = "url";
	public static final String B64_JSON = "b64_json";
	public static final String ERROR_CODE = "error_code";
	public static final String CODE = "code";
	public static final String REQUEST_URI = "requestURI";

	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String PLATFORMAIDOMAINSPACE = "PlatformAIDomainSpace";
	public static final String NA = "NA";

	public static final String DATA = "data";
	public static final String RESULTS = "results";

	public static final String USAGE = "usage";
	
	public static final String AI_STATS = "ai_stats";
	public static final String REQUEST_ID = "request_id";
	/**
	 * Unlike the lower-case keys around it, these two values are upper case.
	 */
	public static final String TOTAL_REQUEST ="TOTAL_REQUEST";
	public static final String DAY = "DAY";

	public static final String ZOHO_KEY = "zoho_key";
	public static final String OLD_VALUE = "old_value";
	public static final String NEW_VALUE = "new_value";

	/**
	 * These are lower-case sort direction words.
	 */
	public static final String DESC = "desc";
	public static final String ASC = "asc";
	

	public static final String TABLE = "table";
	
	/**
	 * These product identifiers are mixed-case strings. Any equals check against them is
	 * case-sensitive.
	 */
	public static final String ZOHOCLIQ = "ZohoCliq";
	public static final String ZOHOCHAT = "ZohoChat";
	public static final String ZOHOMAIL = "ZohoMail";
	public static final String VIRTUALOFFICE = "VirtualOffice";
	public static final String ZOHOCONNECT = "ZohoConnect";
	public static final String ZOHOPULSE = "ZohoPulse";
	public static final String ZOHODESK = "ZohoDesk";
	public static final String ZOHOSUPPORT = "ZohoSupport";
	public static final String SALESIQ = "SalesIQ";
	public static final String LIVEDESK = "LiveDesk";
	public static final String PLATFORMAI = "PlatformAI";
}
