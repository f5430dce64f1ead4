/*
 * Turns a WAF-NG validation, rule, parse or API exception into the parts an IAMSecurityException
 * needs: an IAM error code, a message, a parameter name, a ParameterRule and a key/index trace.
 * The constructor does all the work. For a ValidationException it walks the cause chain once,
 * which also fills the trace list, and then builds a ParameterRule from the matched rule JSON of
 * the innermost exception. The error code is translated through the enum in
 * WAFNgVsIAMSecurityErrorCodeMapping. The getters only return the stored fields.
 */
package com.zoho.security.wafng;

import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.api.error.APIValidationException;
import com.zoho.security.old.rule.RuleException;
import com.zoho.security.old.validator.ArrayValidationException;
import com.zoho.security.old.validator.ParseException;
import com.zoho.security.old.validator.ValidationException;
import com.zoho.security.util.error.GeneralException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WAFNGExceptionHandler {
	
	private static final Logger LOGGER = Logger.getLogger(WAFNGExceptionHandler.class.getName());
	/**
	 * Error codes for keys or indexes that have no rule, so no ParameterRule is built for them.
	 */
	private static final List<String> EXCEPTIONS_WITHOUT_PARAMRULE = Arrays.asList("ERROR_INPUT_JSON_KEY_NOT_ALLOWED","ERROR_INPUT_JSON_EXTRAKEY_NOT_ALLOWED","ERROR_INPUT_JSON_INDEX_RULE_NOT_FOUND");
	
	private String wafNgErrorMessage = null;
	private String parameterName = null;
	private ParameterRule parameterRule = null;
	private String iamSecurityErrorCode = null;
	private List<JSONObject> jsonExceptionTraceList = new ArrayList<JSONObject>();
	
	public WAFNGExceptionHandler(Exception e) {
		String wafNgErrorCode = null;
		if (e instanceof ValidationException) {
			ValidationException v = (ValidationException)e;
			// The code and message come from the root cause, while the parameter details come from
			// walking the chain.
			wafNgErrorCode = v.getRootCause().getErrorCode().toString();
			this.wafNgErrorMessage = v.getRootCause().getMessage();
			JSONObject exceptionDetailObj = getExceptionAsJSON(v);
			this.parameterName = exceptionDetailObj.optString("PARAM_NAME");
			if(!EXCEPTIONS_WITHOUT_PARAMRULE.contains(wafNgErrorCode)) {
				this.parameterRule = getParameterRuleForWAFNGException(exceptionDetailObj);
			}
		}else if (e instanceof RuleException || e instanceof ParseException){
			// Rule and parse exceptions are cast to the older GeneralException type, while API
			// exceptions use the newer one.
			com.zoho.security.old.util.error.GeneralException ex = (com.zoho.security.old.util.error.GeneralException)e;
			wafNgErrorCode = ex.getErrorCode().toString();
			this.wafNgErrorMessage = ex.getMessage();
		}else if (e instanceof APIValidationException) {
			GeneralException ex = (GeneralException)e;
			wafNgErrorCode = ex.getErrorCode().toString();
			this.wafNgErrorMessage = ex.getMessage();
		}
		this.iamSecurityErrorCode = getIAMSecurityErrorCodeForWAFNGErrorCode(wafNgErrorCode);
	}
	
	/**
	 * Follows getCause while it is a ValidationException and adds one trace entry per level.
	 * PARAM_NAME keeps the innermost valid component name. For example, a chain user -> email
	 * gives PARAM_NAME "email", the rule JSON of the email level as EXCEPTION, and the rule JSON
	 * of the user level as PARENT_EXCEPTION.
	 */
	private JSONObject getExceptionAsJSON(ValidationException exception ) 
    {
        JSONObject result = new JSONObject();
        ValidationException previousException = null;
        String paramName = null;
        while(exception != null)
        {
            generateAndUpdateJSONStackTrace(exception);
            // An empty component name at a deeper level keeps the name already found higher up.
            paramName = SecurityUtil.isValid(exception.getComponentName()) ? exception.getComponentName() : paramName;
			if(exception.getCause() != null && exception.getCause() instanceof ValidationException) {
                previousException=exception;
                exception=((ValidationException)exception.getCause());
            } else {
				result.put("EXCEPTION", exception.getCleanResult().getMatchedRule().toJSON());
				// PARENT_EXCEPTION is set only when the chain has at least two ValidationException
				// levels.
				if(previousException!=null)
					result.put("PARENT_EXCEPTION", previousException.getCleanResult().getMatchedRule().toJSON());
				result.put("PARAM_NAME", paramName);
				exception=null;
            }
        }
        return result;
    }
	
	/**
	 * Levels without a valid component name add nothing, so the trace can be shorter than the
	 * chain. Entries are added outermost first, so the list reads as a path into the JSON.
	 */
	private void generateAndUpdateJSONStackTrace(ValidationException exception) {
        JSONObject obj = new JSONObject();
        if(SecurityUtil.isValid(exception.getComponentName())) {
            obj.put(JSONTemplateRule.JSON_EXCEPTION_TRACE.VALUE.name(),exception.getComponentName());
            // Array validation failures are marked as an index step, and every other failure is
            // marked as a key step.
            if(exception instanceof ArrayValidationException) {
                obj.put(JSONTemplateRule.JSON_EXCEPTION_TRACE.TYPE.name(), "INDEX");
            } else {
                obj.put(JSONTemplateRule.JSON_EXCEPTION_TRACE.TYPE.name(), "KEY");
            }
            this.jsonExceptionTraceList.add(obj);
        }
    }
	
	private String getIAMSecurityErrorCodeForWAFNGErrorCode( String wafNgErrorCode) {
        try
        {
            // The lookup uses the exact enum constant name, so a code is translated only if a
            // constant with that name exists.
            WAFNgVsIAMSecurityErrorCodeMapping.WAFNGErrorCode wafNGvsIAMErrorCode = WAFNgVsIAMSecurityErrorCodeMapping.WAFNGErrorCode.valueOf(wafNgErrorCode);
            return wafNGvsIAMErrorCode.correspondingIAMSecurityErrorCode;
        }
        catch(IllegalArgumentException e) {
            LOGGER.log(Level.SEVERE,"Equivalent WAF-Agents IAMSecurityErrorCode not found for WAF-NG Error code -  {0} ",new Object[]{wafNgErrorCode});
            // An unknown code such as "ERROR_FOO" becomes "JSON_API_VALIDATION_ERROR_FOO".
            return "JSON_API_VALIDATION_"+wafNgErrorCode;
        }
    }
	
	private ParameterRule getParameterRuleForWAFNGException(JSONObject result) {
		JSONObject obj = result.getJSONObject("EXCEPTION");
		ParameterRule paramRule = new ParameterRule();
		// The name comes from the failing rule's "name", or else from the regex in the parent
		// rule's "NAME" object, and stays unset if neither exists.
		if (obj.has("name")) {
			paramRule.setParamName(obj.optString("name"));
		}else if(result.has("PARENT_EXCEPTION")) {
			JSONObject innerObj = result.getJSONObject("PARENT_EXCEPTION").optJSONObject("NAME");
			if(innerObj != null)
				paramRule.setParamName(innerObj.optString("regex"));
		}
		paramRule.setAllowedValueRegex(obj.optString("regex"));
		// Defaults apply when the rule JSON lacks a field: max length 100, min length 0, and array
		// size "0-10".
		paramRule.setMaxLength(obj.optInt("max-len",100));
		paramRule.setMinLength(obj.optInt("min-len",0));
		paramRule.setDataType(obj.optString("type"));
		paramRule.setArraySize(obj.optString("_c_array_size","0-10"));
		paramRule.setTemplateName(obj.optString("policy"));
		return paramRule;
	}

	public String getWafNgErrorMessage() {
		return wafNgErrorMessage;
	}

	public String getParameterName() {
		return parameterName;
	}

	public ParameterRule getParameterRule() {
		return parameterRule;
	}

	public String getIamSecurityErrorCode() {
		return iamSecurityErrorCode;
	}
	
	public List<JSONObject> getJsonExceptionTraceList() {
		return this.jsonExceptionTraceList;
	}
	
	private static void printExceptionDetail(ValidationException exception)
    {
        JSONObject errorJson=new JSONObject(), cause=errorJson;
        while(exception != null)
        {
            cause.put("COMPONENT_NAME",exception.getComponentName());
            cause.put("ERROR_CODE", exception.getErrorCode());
            cause.put("RULE",exception.getCleanResult().getMatchedRule().toJSON().toString());
            if(exception.getCause() != null && exception.getCause() instanceof ValidationException)
            {
                exception=((ValidationException)exception.getCause());
                JSONObject nextCause=new JSONObject();
                cause.put("CAUSE", nextCause);
                cause=nextCause;
            }
            else
                exception=null;
        }
    }
}
