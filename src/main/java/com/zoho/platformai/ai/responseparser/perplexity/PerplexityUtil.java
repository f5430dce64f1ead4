/*
 * Validates the raw result map from a Perplexity call before any parser reads it, throwing
 * AIAPIException on failure. The map's "responseCode" becomes the exception's status, defaulting
 * to 500, and "response" holds the body text. Checks run in a fixed order: missing body, body that
 * is not a JSON object, a non-null "error" field, then a non-200 code whose body has "message". A
 * body that passes all four returns normally.
 */
package com.zoho.platformai.ai.responseparser.perplexity;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PerplexityUtil {

    private static final Logger LOGGER = Logger.getLogger(PerplexityUtil.class.getName());

    public static void checkError(HashMap<String, Object> responseMap) throws AIAPIException {
        // The cast unboxes the stored value, so it must be an Integer; a Long or String there
        // throws ClassCastException.
        int errorCode = responseMap.containsKey("responseCode") == true ? (int) responseMap.get("responseCode") : 500;
        if (!responseMap.containsKey("response")) {
            AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", "No response from Perplexity. Please try again after some time").put("type", "requests"));
            apiEx.setCode(ExceptionConstants.ERRORCODE_API_NO_RESPONSE);
            throw apiEx;
        }
        // A null stored value becomes the text "null", which fails the parse below and is reported
        // as not a valid response.
        String responseStr = String.valueOf(responseMap.get("response"));
        JSONObject responseObj;
        try {
            responseObj = new JSONObject(responseStr);
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Error Response From Perplexity:: {0}", responseStr);
            AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", "Not a valid response from Perplexity.").put("type", "requests"));
            apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);
            throw apiEx;
        }
        // A present but JSON-null "error" counts as no error and falls through to the message
        // check.
        if(responseObj.has("error")&&!responseObj.isNull("error")){
            LOGGER.log(Level.SEVERE, "Error Response From Perplexity:: {0}", responseStr);
            Object errObj = responseObj.get("error");
            AIAPIException apiEx;
            if(errObj instanceof JSONObject){
                apiEx = new AIAPIException(errorCode,(JSONObject) errObj);
            }else{
                String rawError = String.valueOf(errObj);
                try {
                    apiEx = new AIAPIException(errorCode,new JSONObject(rawError));
                } catch (JSONException e) {
                    apiEx = new AIAPIException(errorCode,new JSONObject().put("message", rawError).put("type", "requests"));
                }
            }
            throw apiEx;
        } else if (errorCode != 200 && responseObj.has("message")) {
            AIAPIException apiEx = new AIAPIException(String.valueOf(responseObj.get("message")));
            apiEx.setApiStatusCode(errorCode);
            throw apiEx;
        }
    }

}
