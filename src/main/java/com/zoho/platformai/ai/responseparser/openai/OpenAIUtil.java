/*
 * Checks an HTTP result map before an OpenAI reply is parsed and throws AIAPIException when it is
 * not a usable success. The checks run in a fixed order: a missing "response" key, text that is
 * not a JSON object, a non-null "error" field, then any status other than 200. A map that passes
 * all four returns normally.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenAIUtil
{
    private static final Logger LOGGER = Logger.getLogger(OpenAIUtil.class.getName());

    public static void checkError(HashMap<String,Object> responseMap) throws AIAPIException
    {
        // Without a "responseCode" entry the status is taken as 500; the value must be an Integer
        // for the cast to succeed.
        int errorCode=responseMap.containsKey("responseCode")?(int)responseMap.get("responseCode"):500;
        Object response = responseMap.get("response");
        if(!responseMap.containsKey("response")){
            String errorMessage = "No response from OpenAI. Please try again after some time";
            AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message",errorMessage).put("type", "requests"));
            apiEx.setCode(ExceptionConstants.ERRORCODE_API_NO_RESPONSE);
            throw apiEx;
        }
        String responseStr = String.valueOf(response);
        JSONObject responseObj;
        try{
            responseObj = new JSONObject(responseStr);
        }catch (JSONException je) {
            String errorMessage = "Not a valid response from OpenAI.";
            String logMessage = "Error Response From OpenAI:: {0}";
            LOGGER.log(Level.SEVERE, logMessage, responseStr);
            AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message",errorMessage).put("type", "requests"));
            apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);
            throw apiEx;
        }
        if(responseObj.has("error") && !responseObj.isNull("error"))
        {
            String logMessage = "Error Response From OpenAI:: {0}";
            LOGGER.log(Level.SEVERE, logMessage, responseStr);
            AIAPIException apiEx = null;
            if(responseObj.optJSONObject("error") != null) {
                JSONObject errorObj = responseObj.optJSONObject("error");
                // An error object whose own "error" is null returns at once, which also skips the
                // status check below, so such a reply passes even with a non-200 code.
                if (errorObj.has("error") && errorObj.isNull("error")) {
                    return;//Returns without any exception as the error value is not present in the object
                }
                apiEx = new AIAPIException(errorCode, errorObj);
            } else{
                // An error that is not an object, such as a string, is parsed as JSON if possible;
                // otherwise its text becomes the message with type "requests".
                String rawError = String.valueOf(responseObj.get("error"));
                try{
                    JSONObject errorObj = new JSONObject(rawError);
                    apiEx = new AIAPIException(errorCode, errorObj);
                }catch(JSONException je){
                    apiEx = new AIAPIException(errorCode, new JSONObject().put("message", rawError).put("type", "requests"));
                }
            }
            throw apiEx;
        }
        // Only 200 counts as success, so other 2xx codes also throw.
        if(errorCode!=200)
        {

            AIAPIException apiEx = null;
            // A top-level "message" becomes the exception message with the status attached;
            // otherwise the whole body is wrapped as the message.
            if(responseObj.has("message"))
            {
                apiEx = new AIAPIException(String.valueOf(responseObj.get("message")));
                apiEx.setApiStatusCode(errorCode);
            }
            else
            {
                apiEx = new AIAPIException(errorCode, new JSONObject().put("message", responseStr).put("type", "requests"));
            }
            throw apiEx;
        }
    }
}
