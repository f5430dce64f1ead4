package com.zoho.platformai.ai.responseparser.azure;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AzureUtil {

	private static final Logger LOGGER = Logger.getLogger(AzureUtil.class.getName());

	/**
	 * Checks the response received from Azure and throws exception if any error
	 * occurs.
	 * 
	 * @param responseMap  - Map containing the response code and response object
	 *                     received from Azure.
	 * @throws AIAPIException - General Exceptions
	 */
	public static void checkError(HashMap<String, Object> responseMap) throws AIAPIException {
		// A map without "responseCode" falls back to 500 for the exception status and for the
		// later non-200 branch.
		int errorCode = responseMap.containsKey("responseCode") ? (int) responseMap.get("responseCode") : 500;
		Object response = responseMap.get("response");
		AIAPIException apiEx = null;
		// Keyed on presence, not value: a "response" key mapped to null passes here and is then
		// parsed as the text "null".
		if (!responseMap.containsKey("response")) {
			String errorMessage = "No response from Azure. Please try again after some time";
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
			String errorMessage = "Not a valid response from Azure.";
			String logMessage = "Error Response From OpenAI:: {0}";
			LOGGER.log(Level.SEVERE, logMessage, responseStr);
			apiEx = new AIAPIException(errorCode,
					new JSONObject().put("message", errorMessage).put("type", "requests"));
			apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);
			throw apiEx;
		}
		// An "error" key wins over the status code, so an error body with code 200 still throws.
		if (responseObj.has("error")) {
			String logMessage = "Error Response From Azure:: {0}";
			LOGGER.log(Level.SEVERE, logMessage, responseStr);
			if (responseObj.optJSONObject("error") != null) {
				JSONObject errorObj = responseObj.optJSONObject("error");
				// A nested null "error" means there is no actual error
				if (errorObj.has("error") && errorObj.isNull("error")) {
					return;
				}
				apiEx = new AIAPIException(errorCode, errorObj);
			} else {
				// A non-object "error" is tried as JSON text first; if that fails, the raw text
				// becomes the message.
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
			if (responseObj.has("message")) {
				apiEx = new AIAPIException(String.valueOf(responseObj.get("message")));
				apiEx.setApiStatusCode(errorCode);
			} else {
				apiEx = new AIAPIException(errorCode,
						new JSONObject().put("message", responseStr).put("type", "requests"));
			}
			throw apiEx;
		}
	}
}
