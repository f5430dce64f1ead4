/*
 * Checks a raw Google AI response map and throws AIAPIException when the call failed, returning
 * normally otherwise. The checks run in order: missing body, body that is not valid JSON, a
 * non-null "error" field, then any status other than 200. The status comes from "responseCode" and
 * defaults to 500 when absent, so a body with no status code and no error still fails the last
 * check.
 */
package com.zoho.platformai.ai.responseparser.googleai;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAIUtil {
	private static final Logger LOGGER = Logger.getLogger(GoogleAIUtil.class.getName());
	public static void checkError(HashMap<String, Object> responseMap) throws AIAPIException {
		int errorCode = responseMap.containsKey("responseCode")?(int) responseMap.get("responseCode"):500;
		Object response = responseMap.get("response");

		if (!(responseMap.containsKey("response"))) {
			String errorMessage = "No response from OpenAI. Please try again after some time";
			AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));
			apiEx.setCode(ExceptionConstants.ERRORCODE_API_NO_RESPONSE);// NO_I18N
			throw apiEx;
		}

		JSONObject responseObj;
		String responseStr = String.valueOf(response);

		try {
			responseObj = new JSONObject(responseStr);
		} catch (JSONException e) {
			String errorMessage = "Not a valid response from GoogleAI.";// NO_I18N
			String logMessage = "Error Response From GoogleAI:: {0}";
			LOGGER.log(Level.SEVERE, logMessage, responseStr);
			AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));
			apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);// NO_I18N
			throw apiEx;
		}

		// An "error" field that is JSON null counts as no error and falls through to the status
		// check.
		if (responseObj.has("error") && !responseObj.isNull("error")) {
			String logMessage = "Error Response From GoogleAI:: {0}";
			LOGGER.log(Level.SEVERE, logMessage, responseStr);
			AIAPIException apiEx;

			if (responseObj.optJSONObject("error") != null) {
				JSONObject errorObj = responseObj.optJSONObject("error");
				if (errorObj.has("error") && errorObj.isNull("error")) { // handle {"error":null} case.
					return; 
				}
				apiEx = new AIAPIException(errorCode, errorObj);
			} else {
				// Here the error value is not an object: a string holding JSON is parsed into the
				// exception payload, and anything else is wrapped as the message.
				String rawError = String.valueOf(responseObj.get("error"));
				try {
					JSONObject errorObj = new JSONObject(rawError);
					apiEx = new AIAPIException(errorCode, errorObj);
				} catch (JSONException e) {
					apiEx = new AIAPIException(errorCode, new JSONObject().put("message", rawError).put("type", "requests"));
				}
			}

			throw apiEx;
		}

		// Reached only when no error field was found, so a non-200 status with an otherwise normal
		// body still throws. For example, responseCode 429 with {"message":"quota"} gives an
		// exception carrying "quota" and status 429.
		if(errorCode!=200){
			AIAPIException apiEx = null;
			if(responseObj.has("message")) {
				apiEx = new AIAPIException(String.valueOf(responseObj.get("message")));
				apiEx.setApiStatusCode(errorCode);
			} else {
				// When the body has no "message", the raw body is wrapped as the message.
				apiEx = new AIAPIException(errorCode, new JSONObject().put("message", responseStr).put("type", "requests"));
			}
			throw apiEx;
		}
	}

}
