/*
 * Validates a JSON string against a named template and returns the parsed result, or throws an
 * IAMSecurityException. The constructor settles the context name, which picks the WAF policy used
 * to build an object or array rule. The rule and the stored JSON text go to the shared Validator.
 * Any validation, rule or parse failure is turned into IAM error details by WAFNGExceptionHandler.
 */
package com.zoho.security.wafng;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.old.rule.JSONArrayRule;
import com.zoho.security.old.rule.JSONObjectRule;
import com.zoho.security.old.rule.Rule;
import com.zoho.security.old.rule.RuleException;
import com.zoho.security.old.rule.policy.Policy;
import com.zoho.security.old.rule.policy.WAFPolicy;
import com.zoho.security.old.validator.CleanResult;
import com.zoho.security.old.validator.ParseException;
import com.zoho.security.old.validator.ValidationException;
import com.zoho.security.old.validator.Validator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONValidator {
	
	private static final Logger LOGGER = Logger.getLogger(JSONValidator.class.getName());
	/**
	 * Resolved context name; it is the prefix of the policy key looked up in getWAFNGPolicy.
	 */
	private String contextName;
	private String templateName;
	private String jsonString;
	
	public JSONValidator(String contextName, String templateName, String jsonString) {
		// The given name is passed through SecurityUtil.getContextName, and the raw name is kept
		// only when that result is not valid.
		String actualContextName = SecurityUtil.getContextName(contextName);
		this.contextName = SecurityUtil.isValid(actualContextName) ? actualContextName : contextName;
		this.templateName = templateName;
		this.jsonString = jsonString;
	}

	/**
	 * Uses "ROOT" as the context, which still goes through the same resolution as any other name.
	 */
	public JSONValidator(String templateName, String jsonString) {
		this("ROOT",templateName,jsonString);
	}
	
    public JSONObject validateObject()
	{
		// Each call builds a fresh rule from the context policy, so a missing policy fails here
		// before any parsing.
		JSONObjectRule rule= new JSONObjectRule(getWAFNGPolicy(), this.templateName);
		return (JSONObject) validate(jsonString, rule);
	}

	public JSONArray validateArray()
	{
		JSONArrayRule rule= new JSONArrayRule(getWAFNGPolicy(), this.templateName);
		return (JSONArray) validate(jsonString, rule);
	}
	
	private Policy getWAFNGPolicy() {
		// The key is the context name plus a fixed suffix, so a resolved name "ROOT" looks up
		// "ROOT_JSON_VALIDATION_VIA_API".
		WAFPolicy rootConfig = WAFPolicy.getRootConfig(this.contextName+"_JSON_VALIDATION_VIA_API");
		if(rootConfig == null) {
			LOGGER.log(Level.SEVERE,"Could not get the WAFNG Policy for the context name : {0} ",new Object[]{this.contextName});
			throw new IAMSecurityException("INVALID_CONTEXT_PATH");
		}
		return rootConfig;
	}
	
	private Object validate(String input, Rule rule)
	{
		try {
			// Validates the JSON text stored at construction time.
			CleanResult result=Validator.validateObject(jsonString, rule);
			return  result.getParsedObject();
		} catch (ValidationException | RuleException | ParseException e) {
			WAFNGExceptionHandler handler = new WAFNGExceptionHandler(e);
			LOGGER.log(Level.SEVERE,"Exception occured while validating the json through API. Exception : {0} ",new Object[]{handler.getWafNgErrorMessage()});
			
			// The error code, parameter name and rule all come from the handler, and the rule is
			// null for error codes that carry none.
			IAMSecurityException iamSecurityException = new IAMSecurityException(handler.getIamSecurityErrorCode(), handler.getParameterName(), handler.getParameterRule());
			// The trace is attached only when at least one component name was found in the
			// exception chain.
			if(handler.getJsonExceptionTraceList().size() > 0) {
				iamSecurityException.setJsonExceptionTrace(handler.getJsonExceptionTraceList());
			}
			throw iamSecurityException;
		}	
	}
	
}
