/*
 * Validates a raw DeepSeek response map before a parser reads it, and throws AIAPIException at the
 * first failed check. The checks run in this order: the "response" key is present, its string form
 * parses as a JSON object, there is no non-null "error" member, and the code is 200. The model,
 * text generation, embedding and image parsers in this package call it first.
 */
package com.zoho.platformai.ai.responseparser.deepseek;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepSeekUtil {
	
	private static final Logger LOGGER = Logger.getLogger(DeepSeekUtil.class.getName());

	/**
	 * Checks and handles DeepSeek error response.
	 *
	 * @param responseMap response map
	 * @throws AIAPIException
	 */
	public static void checkError(HashMap<String, Object> responseMap) throws AIAPIException {

		// When "responseCode" is absent, 500 is used for the errors and the status check below.
		AIAPIException apiEx;
		// The cast requires "responseCode" to be an Integer; any other type throws
		// ClassCastException. Because of the default, a map with a valid body and no code still
		// fails the status check, since 500 is not 200.
		int errorCode = responseMap.containsKey("responseCode") ? ((Integer) responseMap.get("responseCode")).intValue() : 500;

		// If the key is present but mapped to null, String.valueOf gives "null", which fails JSON
		// parsing and is reported as an invalid response.
		Object response = responseMap.get("response");
                if(!responseMap.containsKey("response")){
                    String errorMessage = "No response from DeepSeek. Please try again after some time";

                    apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));
                    
                    apiEx.setCode(ExceptionConstants.ERRORCODE_API_NO_RESPONSE);
                    throw apiEx;
                }
                
                JSONObject responseObj;

                // The string form is parsed, so the value may be a JSONObject or its JSON text.
                String responseStr = String.valueOf(response);
                try {
                    responseObj =  new JSONObject(responseStr);
                } catch (JSONException e) {

                    String errorMessage = "Not a valid response from DeepSeek.";
                    String logMessage = "Error Response From DeepSeek:: {0}";

                    LOGGER.log(Level.SEVERE, logMessage, responseStr);
                            apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));
                    apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);
                    throw apiEx;
                }

		// An "error" object whose own "error" is JSON null makes the method return at once, which
		// also skips the status check. For example, {"error":{"error":null}} passes even with a
		// code of 500.
		if (responseObj.has("error") && !responseObj.isNull("error")) {

                    String logMessage = "Error Response From DeepSeek:: {0}";

                    LOGGER.log(Level.SEVERE, logMessage, responseStr);

                    if(responseObj.optJSONObject("error") != null){
                        JSONObject errorObj = responseObj.optJSONObject("error");

                        if (errorObj.has("error") && errorObj.isNull("error")){
                            return;
                        }
                        apiEx = new AIAPIException(errorCode, errorObj);
                    } else {
                        // An "error" that is not an object is parsed as JSON if possible.
                        // Otherwise it is wrapped, so {"error":"rate limited"} becomes
                        // {"message":"rate limited","type":"requests"}.
                        String rawError = String.valueOf(responseObj.get("error"));

                        try{
                            JSONObject errorObj =  new JSONObject(rawError);
                            apiEx = new AIAPIException(errorCode, errorObj);
                        } catch(JSONException e){
                            apiEx = new AIAPIException(errorCode, new JSONObject().put("message", rawError).put("type", "requests"));
                        }
                    }
                    throw apiEx;
		}
		// When the code is not 200, a body "message" becomes the exception text and the code is
		// attached separately. Without a message, the whole body string becomes the message.
		if (errorCode != 200) {
                    apiEx =  null;
                    if (responseObj.has("message")){
                        
                        apiEx = new AIAPIException(String.valueOf(responseObj.get("message")));
                        apiEx.setApiStatusCode(errorCode);
                    } else {
                        apiEx = new AIAPIException(errorCode, new JSONObject().put("message", responseStr).put("type", "requests"));
                    }
                    throw apiEx;
		}
	}
}
