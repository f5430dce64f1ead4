/*
 * Maps WAF-NG error code names to IAM security error codes. WAFNGExceptionHandler reads the enum
 * through valueOf, so each constant name must match a WAF-NG code exactly. Several WAF-NG codes
 * share one IAM code; for example, both JSON key codes give EXTRA_KEY_FOUND_IN_JSON.
 */
package com.zoho.security.wafng;

public class WAFNgVsIAMSecurityErrorCodeMapping {
	
	/**
	 * Package-private, so only classes in this package can do the lookup.
	 */
	enum WAFNGErrorCode
    {

        ERROR_INPUT_PATTERN_NOT_MATCHED ("PATTERN_NOT_MATCHED"),
        ERROR_INPUT_JSON_KEY_NOT_ALLOWED ("EXTRA_KEY_FOUND_IN_JSON"),
        ERROR_INPUT_LENGTH_MIN ("LESS_THAN_MIN_LENGTH"),
        ERROR_INPUT_LENGTH_MAX ("MORE_THAN_MAX_LENGTH"),
        ERROR_INPUT_TYPE_NOT_MATCHED ("DATATYPE_NOT_MATCHED"),
        ERROR_INPUT_NUMBER_INVALID ("UNABLE_TO_PARSE_DATA_TYPE"),
        /**
         * Number and general parse failures give the same IAM code.
         */
        ERROR_INPUT_PARSE ("UNABLE_TO_PARSE_DATA_TYPE"),
        ERROR_INPUT_JSON_PARSE_EXCEPTION ("JSON_PARSE_ERROR"),
        ERROR_INPUT_OCCURRENCE_MIN ("LESS_THAN_MIN_OCCURANCE"),
        /**
         * A missing policy and a missing array or object rule all give
         * JSON_TEMPLATE_RULE_NOT_DEFINED.
         */
        ERROR_POLICY_NOT_FOUND ("JSON_TEMPLATE_RULE_NOT_DEFINED"),
        ERROR_INPUT_JSON_INDEX_RULE_NOT_FOUND ("EXTRA_VALUE_FOUND_IN_JSONARRAY"),
        ERROR_INPUT_JSON_EXTRAKEY_NOT_ALLOWED ("EXTRA_KEY_FOUND_IN_JSON"),
        ERROR_RULE_JSON_ARRAY_RULE_NOT_FOUND ("JSON_TEMPLATE_RULE_NOT_DEFINED"),
        ERROR_RULE_JSON_OBJECT_RULE_NOT_FOUND ("JSON_TEMPLATE_RULE_NOT_DEFINED"),
        ERROR_INPUT_INVALID_VALUE_NOT_ALLOWED ("INVALID_VALUE_NOT_ALLOWED"),
        ERROR_INPUT_JSON_ARRAYSIZE_OUTOFRANGE ("ARRAY_SIZE_OUT_OF_RANGE"),
        ERROR_INPUT_LIMIT_MAX ("MORE_THAN_MAX_OCCURANCE"),
        /**
         * The HTTP API extra-parameter codes reuse the IAM codes of the plain input checks, except
         * for the limit code.
         */
        HTTP_API_EXTRA_PARAM_LIMIT_EXCEEDED ("EXTRA_PARAM_LIMIT_EXCEEDED"),
        HTTP_API_EXTRA_PARAM_MAX_LENGTH_FAILED ("MORE_THAN_MAX_LENGTH"),
        HTTP_API_EXTRA_PARAM_PATTERN_NOT_MATCHED ("PATTERN_NOT_MATCHED");

        public final String correspondingIAMSecurityErrorCode;

        private WAFNGErrorCode(String correspondingIAMSecurityErrorCode)
        {
            this.correspondingIAMSecurityErrorCode = correspondingIAMSecurityErrorCode;
        }
    };

}
