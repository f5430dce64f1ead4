/*
 * Turns a raw SiliconFlow response map into an AIAPIException when the call failed, and returns
 * normally otherwise. It reads the "responseCode" and "response" entries and checks, in order: no
 * response, a body that is not a JSON object, a non-null "error" field, then a status other than
 * 200. Parsers call it before reading the body, so after it returns they can rely on a parseable
 * object with no error.
 */
package com.zoho.platformai.ai.responseparser.siliconflow;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SiliconFlowUtil {
    private static final Logger LOGGER = Logger.getLogger(SiliconFlowUtil.class.getName());

    public static void checkError(HashMap<String, Object> responseMap) throws AIAPIException {

        String logMessage = null;
        // A missing responseCode counts as 500, so a body without an error still fails the status
        // check below. The cast needs an Integer value; any other type throws ClassCastException.
        int errorCode = responseMap.containsKey("responseCode") ? (int) responseMap.get("responseCode") : 500;
        Object response = responseMap.get("response");
        AIAPIException apiEx = null;
        // This uses containsKey, so a key mapped to null passes here. It then becomes the string
        // "null", fails to parse as an object, and is reported as an invalid response.
        if (!responseMap.containsKey("response")) {
            String errorMessage = "No response from SiliconFlow. Please try again after some time";
            apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));
            apiEx.setCode(ExceptionConstants.ERRORCODE_API_NO_RESPONSE);
            throw apiEx;
        }

        String responseStr = String.valueOf(response);
        JSONObject responseObj;
        try {
            // Only a JSON object passes. An array or plain text body is logged and thrown with the
            // raw body as its message.
            responseObj = new JSONObject(responseStr);
        } catch (JSONException e) {
            logMessage = "Error Response From SiliconFlow:: {0}";
            LOGGER.log(Level.SEVERE, logMessage, responseStr);
            apiEx = new AIAPIException(errorCode, new JSONObject().put("message", responseStr).put("type", "requests"));
            apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);
            throw apiEx;
        }
        if (responseObj.has("error") && !responseObj.isNull("error")) {
            logMessage = "Error Response From SiliconFlow:: {0}";
            LOGGER.log(Level.SEVERE, logMessage, responseStr);
            JSONObject errorObj;

            // When error is an object, its fields become the exception payload. If that object has
            // its own "error" key set to null, it counts as no error and the method returns
            // without checking the status code.
            if (responseObj.optJSONObject("error") != null) {
                errorObj = responseObj.optJSONObject("error");
                if (errorObj.has("error") && errorObj.isNull("error")) {
                    return;
                }
                apiEx = new AIAPIException(errorCode, errorObj);
            } else {
                // A non-object error is tried as JSON text. For example, the error "rate limited"
                // fails to parse and becomes {"message":"rate limited","type":"requests"}.
                String rawError = String.valueOf(responseObj.get("error"));

                try {
                    errorObj = new JSONObject(rawError); // parse error string into JSONObject
                    apiEx = new AIAPIException(errorCode, errorObj);
                } catch (JSONException e) {
                    // fallback if 'error' is not valid JSON
                    apiEx = new AIAPIException(errorCode, new JSONObject().put("message", rawError).put("type", "requests"));
                }
            }
            throw apiEx;
        }

        // Reached only when error is absent or null. For example, code 401 with
        // {"message":"Invalid token"} throws that message with status 401, while 200 returns.
        if (errorCode != 200) {
            if (responseObj.has("message")) {
                apiEx = new AIAPIException(String.valueOf(responseObj.get("message")));
                apiEx.setApiStatusCode(errorCode);
            } else {
                apiEx = new AIAPIException(errorCode, new JSONObject().put("message", "Unexpected error from SiliconFlow.").put("type", "requests"));
            }
            throw apiEx;
        }
    }
}
