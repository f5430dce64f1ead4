/*
 * Checks a raw PaLM-style reply held in a response map and throws AIAPIException on any failure.
 * It returns normally only when the body parses, has no "error" member and the status is 200. It
 * reads the "responseCode" and "response" entries, parses the body, then checks in order for a
 * missing body, an unparseable body, an "error" member, and finally a non-200 status.
 */
package com.zoho.platformai.ai.responseparser.googlepalm;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePalmUtil {


    private static final Logger LOGGER = Logger.getLogger(GooglePalmUtil.class.getName());
    public static void checkError(HashMap<String, Object> responseMap) throws AIAPIException{

        // A map with no "responseCode" is treated as a server failure, so the exceptions below
        // then report 500.
        int errorCode = responseMap.containsKey("responseCode") ? (Integer) responseMap.get("responseCode") : 500;

        Object response = responseMap.get("response");
        if(!responseMap.containsKey("response")){
            String errorMessage = "No response from GooglePalm. Please try again after some time";
            AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));
            apiEx.setCode(ExceptionConstants.ERRORCODE_API_NO_RESPONSE);
            throw apiEx;
        }

        String responseStr = String.valueOf(response);
        JSONObject responseObj;
        try {
            JSONArray responseArr = CommonUtil.getJSONArray(responseStr);
            // When the helper accepts the body as an array, only its first element is examined.
            // Otherwise the same text is parsed as one object, and a failure of either parse lands
            // in the catch below.
            if(CommonUtil.isValidJSONArray(responseArr)) {
                responseObj = responseArr.getJSONObject(0);
            }
            else{
                responseObj = new JSONObject(responseStr);
            }
        } catch (JSONException e) {
            String errorMessage = "Not a valid response from GoogleAI.";
            String logMessage = "Error Response From GoogleAI :: {0}";
            LOGGER.log(Level.SEVERE, logMessage, responseStr);
            AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));
            apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);
            throw apiEx;
        }

        if(responseObj.has("error")) {
            String logMessage = "Error Response From GoogleAI :: {0}";
            LOGGER.log(Level.SEVERE, logMessage, responseStr);
            AIAPIException apiEx;
            // An object-valued "error" is passed through as is. A string value is first tried as
            // JSON text, and if that fails it is wrapped as {"message": raw, "type": "requests"},
            // so "error":"quota exceeded" becomes that message.
            if(responseObj.optJSONObject("error")!= null) {
                JSONObject errorObj = responseObj.optJSONObject("error");
                apiEx = new AIAPIException(errorCode, errorObj);
            }
            else {
                String rawError = String.valueOf(responseObj.get("error"));
                try {
                    JSONObject errorObj = new JSONObject(rawError);
                    apiEx = new AIAPIException(errorCode, errorObj);
                }
                catch (JSONException e){
                    apiEx = new AIAPIException(errorCode, new JSONObject().put("message",rawError).put("type","requests"));
                }
            }
            throw apiEx;
        }

        // This check runs after the "error" check, so a non-200 body that has "error" is reported
        // through that branch instead.
        if(errorCode != 200){
            AIAPIException apiEx = null;
            // A 429 reply whose body is {"message":"busy"} yields an exception with message "busy"
            // and API status 429. A body without "message" is wrapped whole as the message text.
            if(responseObj.has("message")){
                apiEx = new AIAPIException(String.valueOf(responseObj.get("message")));
                apiEx.setApiStatusCode(errorCode);
            }
            else {
                apiEx = new AIAPIException(errorCode, new JSONObject().put("message", responseStr).put("type", "requests"));
            }
            throw apiEx;
        }
    }

}
