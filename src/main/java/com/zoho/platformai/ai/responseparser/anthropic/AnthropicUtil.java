/*
 * Checks a raw vendor response map before parsing and turns each failure into an AIAPIException.
 * checkError tests three cases in order: a missing "response" key, a value that does not parse as
 * a JSON object, and an object that has an "error" key. A valid response returns without effect.
 * Each exception carries the map's "responseCode", or 500 when that key is absent.
 */
package com.zoho.platformai.ai.responseparser.anthropic;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnthropicUtil {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(AnthropicUtil.class.getName());

	public static void checkError(HashMap<String, Object> responseMap, String aiVendor) throws AIAPIException {

		int errorCode = (responseMap.containsKey("responseCode")) ? (Integer) responseMap.get("responseCode") : 500;

		Object response = responseMap.get("response");

		if (!responseMap.containsKey("response")) {
			
			String errorMessage = "No response from " + aiVendor.toLowerCase() + ". Please try again after some time";
			
			AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));

			apiEx.setCode(ExceptionConstants.ERRORCODE_API_NO_RESPONSE);

			throw apiEx;
		}

		// String.valueOf turns a null value into "null", which fails to parse as an object and is
		// reported as not valid.
		String responseStr = String.valueOf(response);

		JSONObject responseObj;

		try {

			responseObj = new JSONObject(responseStr);

		} catch (JSONException e) {
			
			String errorMessage = "Not a valid response from " + aiVendor.toLowerCase() + ".";

			String logMessage = "Error Response From " + aiVendor + ":: {0}";

			LOGGER.log(java.util.logging.Level.SEVERE, logMessage, responseStr);

			AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));

			apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);

			throw apiEx;
		}

		if (responseObj.has("error")) {

			String logMessage = "Error Response From " + aiVendor + ":: {0}";
			
			LOGGER.log(java.util.logging.Level.SEVERE, logMessage, responseStr);

			AIAPIException apiEx;
			
			// An error object is passed on as it is. An error string is parsed as JSON if it holds
			// an object; otherwise it is wrapped, so "overloaded" becomes
			// {"message":"overloaded","type":"requests"}.
			if (responseObj.optJSONObject("error") != null) {

				JSONObject errorObj = responseObj.optJSONObject("error");
				
				apiEx = new AIAPIException(errorCode, errorObj);

			} else {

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
	}

}
