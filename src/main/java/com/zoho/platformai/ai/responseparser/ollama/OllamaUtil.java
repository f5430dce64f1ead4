/*
 * Turns a raw Ollama response map into an exception when it signals failure, and returns normally
 * otherwise. The map is read for a numeric responseCode and a response body. The body is parsed as
 * JSON, and its error field is checked before the status code, so a 200 reply that carries an
 * error still fails.
 */
package com.zoho.platformai.ai.responseparser.ollama;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for handling Ollama related operations.
 */
public class OllamaUtil {
	private static final Logger LOGGER = Logger.getLogger(OllamaUtil.class.getName());

	/**
	 * Checks for errors in the response stream of Ollama.
	 *
	 * @param responseMap response stream
	 * @throws AIAPIException when errors occur in the Response Stream
	 */
	public static void checkError(HashMap<String, Object> responseMap) throws AIAPIException {
		// A missing responseCode counts as 500, so a well-formed body without an error still
		// throws in the final status branch.
		int errorCode = responseMap.containsKey("responseCode") ? (Integer) responseMap.get("responseCode") : 500;
		Object response = responseMap.get("response");
		if (!responseMap.containsKey("response")) {
			String errorMessage = "No response from Ollama. Please try again after some time";
			AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));
			apiEx.setCode(ExceptionConstants.ERRORCODE_API_NO_RESPONSE);
			throw apiEx;
		}
        String responseStr = String.valueOf(response);
        JSONObject responseObj;
        try {
            // A body stored as null becomes the text null, which fails parsing here and is
            // reported as an invalid response.
            responseObj = new JSONObject(responseStr);
        } catch (JSONException e) {
            String errorMessage = "Not a valid response from Ollama.";
			String logMessage = "Error Response From Ollama:: {0}";
			LOGGER.log(Level.SEVERE, logMessage, responseStr);
            AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));
            apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);
            throw apiEx;
        }
		if (responseObj.has("error") && !responseObj.isNull("error")) {
			String logMessage = "Error Response From Ollama:: {0}";
			LOGGER.log(Level.SEVERE, logMessage, responseStr);
			AIAPIException apiEx;
			if(responseObj.optJSONObject("error") != null) {
				JSONObject errorObj = responseObj.optJSONObject("error");
				// An error object whose own error key is explicitly null is treated as no error,
				// and the method returns without throwing.
				if(errorObj.has("error") && errorObj.isNull("error")) {
					return;
				}
				apiEx = new AIAPIException(errorCode, errorObj);
			} else {
				// A non-object error, such as a string, is parsed as JSON if possible; otherwise
				// its text becomes the message, so model not found yields an error object with
				// message model not found and type requests.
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
		else if (errorCode != 200) {
			AIAPIException apiEx;
			// With no error field, the body's message field becomes the exception text; failing
			// that, the whole body is wrapped as the message.
			if (responseObj.has("message")) {
				apiEx = new AIAPIException(String.valueOf(responseObj.get("message")));
				apiEx.setApiStatusCode(errorCode);
			} else {
				apiEx = new AIAPIException(errorCode, new JSONObject().put("message", responseStr).put("type", "requests"));
			}
			throw apiEx;
		}
	}
}
