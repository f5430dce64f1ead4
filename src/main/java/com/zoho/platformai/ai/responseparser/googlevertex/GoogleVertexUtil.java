/*
 * Validates a vendor reply map before any parsing, throwing an AIAPIException when the reply is
 * missing, cannot be parsed, carries an "error" field or has a status other than 200, and
 * returning normally otherwise. The map's "responseCode" supplies the exception's status and its
 * "response" holds the body text. A JSON array body is judged by its first element. Each exception
 * carries either the vendor's own error object or a JSON object with "message" and "type".
 */
package com.zoho.platformai.ai.responseparser.googlevertex;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleVertexUtil {

	private static final Logger LOGGER = Logger.getLogger(GoogleVertexUtil.class.getName());

	public static void checkError(HashMap<String, Object> responseMap, String aiVendor) throws AIAPIException {

		// A missing "responseCode" counts as 500, so even a body without "error" falls into the
		// non-200 branch and throws.
		int errorCode = responseMap.containsKey("responseCode") ? (int) responseMap.get("responseCode") : 500;

		Object response = responseMap.get("response");
		String responseStr = String.valueOf(response);
		JSONObject responseObj;

		if (!responseMap.containsKey("response")) { // No I18N
			String errorMessage = "No response from " + aiVendor.toLowerCase() + ". Please try again after some time";
			AIAPIException apiEx = new AIAPIException(errorCode,
					new JSONObject().put("message", errorMessage).put("type", "requests"));// No I18N
			apiEx.setCode(ExceptionConstants.ERRORCODE_API_NO_RESPONSE);
			throw apiEx;
		}
		else {
			try {
				// An array body such as [{"error":{...}}] is reduced to its first element. When
				// CommonUtil.isValidJSONArray rejects the result, the whole text is parsed as one
				// object instead.
				JSONArray responseArr=CommonUtil.getJSONArray(responseStr);
				if(CommonUtil.isValidJSONArray(responseArr)) {
					responseObj = responseArr.getJSONObject(0);
				}
				else {
					responseObj = new JSONObject(responseStr);
				}
			} catch (JSONException e) {
				String errorMessage = "Not a valid response from " + aiVendor.toLowerCase() + "."; // No I18N
				String logMessage = "Error Response From " + aiVendor + ":: {0}"; // No I18N
				LOGGER.log(Level.SEVERE, logMessage, responseStr);
				AIAPIException apiEx = new AIAPIException(errorCode,
						new JSONObject().put("message", errorMessage).put("type", "requests"));// No I18N
				apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);
				throw apiEx;
			}
		}

		if (responseObj.has("error")) {
			String logMessage = "Error Response From "+aiVendor +":: {0}";
			LOGGER.log(Level.SEVERE, logMessage, responseStr);
			AIAPIException apiEx;

			if (responseObj.optJSONObject("error") != null) {
				JSONObject errorObj = responseObj.optJSONObject("error");
				apiEx = new AIAPIException(errorCode, errorObj);
			} else {
				// A string "error" is tried as JSON first. {"message":"x"} becomes the error
				// object, while plain text such as quota exceeded becomes the message of a wrapped
				// object.
				String rawError = String.valueOf(responseObj.get("error"));
				try {
					JSONObject errorObj = new JSONObject(rawError);
					apiEx = new AIAPIException(errorCode, errorObj);
				} catch (JSONException e) {
					apiEx = new AIAPIException(errorCode,
							new JSONObject().put("message", rawError).put("type", "requests"));// No I18N
				}
			}
			throw apiEx;

		}else if (errorCode != 200) { 
			// If a non-200 body has no "message", the raw body is wrapped as the message.
			AIAPIException apiEx = null;
			if (responseObj.has("message")) {
				apiEx = new AIAPIException(String.valueOf(responseObj.get("message"))); // No I18N
				apiEx.setApiStatusCode(errorCode);
			} else {
				apiEx = new AIAPIException(errorCode,
						new JSONObject().put("message", responseStr).put("type", "requests"));// No I18N
			}
			throw apiEx;
		}

	}


}
