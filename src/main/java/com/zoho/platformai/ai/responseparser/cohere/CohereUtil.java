/*
 * Validates a raw response map and throws an AIAPIException for the first problem it finds,
 * checked in this order: no "response" entry, a body that is not a JSON object, an "error" field,
 * then a non-200 status. Parsers call it before reading the body. Returning normally therefore
 * means the body parses as an object and "responseCode" is present and equal to 200.
 */
package com.zoho.platformai.ai.responseparser.cohere;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CohereUtil {

	private static final Logger LOGGER = Logger.getLogger(CohereUtil.class.getName());

	/**
	 * Checks the response received from the vendor and throws exception if any
	 * error occurs.
	 * 
	 * @param responseMap - Map containing the response code and response object
	 * @param aiVendor    - AI vendor name used in error and log messages
	 * @throws AIAPIException
	 */
	public static void checkError(HashMap<String, Object> responseMap, String aiVendor) throws AIAPIException {
		// Without "responseCode" the exception status and the non-200 check fall back to 500.
		int errorCode = responseMap.containsKey("responseCode") ? (int) responseMap.get("responseCode") : 500;
		Object response = responseMap.get("response");
		AIAPIException apiEx = null;
		if (!responseMap.containsKey("response")) {
			// aiVendor must be non-null here and in the parse-failure branch, since it is
			// lowercased for the message.
			String errorMessage = "No response from "+ aiVendor.toLowerCase()+". Please try again after some time";
			apiEx = new AIAPIException(errorCode,
					new JSONObject().put("message", errorMessage).put("type", "requests"));
			apiEx.setCode(ExceptionConstants.ERRORCODE_API_NO_RESPONSE);
			throw apiEx;
		}
		String responseStr = String.valueOf(response);
		JSONObject responseObj = null;
		try {
			responseObj = new JSONObject(responseStr);
		} catch (JSONException e) {
			String errorMessage = "Not a valid response from "+ aiVendor.toLowerCase()+".";
			String logMessage = "Error Response From "+ aiVendor+":: {0}";
			LOGGER.log(Level.SEVERE,logMessage, responseStr);
			apiEx = new AIAPIException(errorCode,
					new JSONObject().put("message", errorMessage).put("type", "requests"));
			apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);
			throw apiEx;
		}
		if (responseObj.has("error")) {
			String logMessage = "Error Response From "+ aiVendor+":: {0}";
			LOGGER.log(Level.SEVERE,logMessage, responseStr);
			// An object-valued "error" becomes the exception body as is. A string or other value
			// is tried as JSON text, and if that fails it is wrapped as a message with type
			// "requests", e.g. "oops" becomes the message "oops". No error code is set on this
			// path.
			if (responseObj.optJSONObject("error") != null) {
				JSONObject errorObj = responseObj.optJSONObject("error");
				apiEx = new AIAPIException(errorCode, errorObj);
			} else {
				String rawError = String.valueOf(responseObj.get("error"));
				try {
					JSONObject errorObj = new JSONObject(rawError);
					apiEx = new AIAPIException(errorCode, errorObj);
				} catch (JSONException e) {
					apiEx = new AIAPIException(errorCode,
							new JSONObject().put("message", rawError).put("type", "requests"));
				}
			}
			throw apiEx;
		} else if (errorCode != 200) {
		    // For a failing status without "error", the body's "message" becomes the exception
		    // message; otherwise the whole body is wrapped. For example, status 429 with message
		    // "rate limited" gives that message with API status 429. Both cases get code 110401.
		    if(responseObj.has("message")) {
		        apiEx = new AIAPIException(String.valueOf(responseObj.get("message")));
		        apiEx.setApiStatusCode(errorCode);
		    } else {
		        apiEx = new AIAPIException(errorCode,
		                new JSONObject().put("message", responseStr).put("type", "requests"));
		    }
			apiEx.setCode(110401);
			throw apiEx;
		}
    }

}
