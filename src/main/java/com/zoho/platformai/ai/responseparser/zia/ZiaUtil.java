package com.zoho.platformai.ai.responseparser.zia;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.exception.ExceptionConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to handle checking for errors in responses from the Zia AI API.
 */
public class ZiaUtil {

    // Logger for logging messages
    private static final Logger LOGGER = Logger.getLogger(ZiaUtil.class.getName());

    /**
     * Checks the response from the Zia AI API for any errors.
     *
     * @param responseMap The HashMap containing the response from the API.
     * @throws AIAPIException if the response indicates an error.
     */
    public static void checkError(HashMap<String, Object> responseMap) throws AIAPIException {
        try {
            String responeStr = String.valueOf(responseMap.get("response"));
            LOGGER.log(Level.INFO, "response revived :: {0}", new String[]{responeStr});
            JSONObject responseObj = new JSONObject(responeStr);
            
            // Check for a status object in the response
            if (responseObj.has("status")) {
                JSONObject status = responseObj.getJSONObject("status");
                // If a status code and message are present, check if the code indicates an error
                if (status.has("code") && status.has("message")) {
                    int statusCode = status.getInt("code");
                    // Only a status holding both code and message is checked, so a status missing
                    // either one passes as success.
                    if (statusCode != 200) {
                        // If there's an error, log it and throw an AIAPIException
                        String logMessage = "Error Response From zia:: {0}";
                        LOGGER.log(Level.SEVERE, logMessage, String.valueOf(status.getString("message")));
                        AIAPIException apiEx = new AIAPIException(statusCode, new JSONObject().put("message", status.getString("message")).put("type", "requests"));
                        // Every Zia failure carries this same internal code; the HTTP-like status
                        // goes in the constructor.
                        apiEx.setCode(110002);
                        throw apiEx;
                    }
                }
            }
        } catch (AIAPIException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure (e.g., parsing fails) is reported as an invalid response
            int errorCode = responseMap.containsKey("responseCode") ? (int) responseMap.get("responseCode") : 500;
            String errorMessage = "Not a valid response from zia.";
            String logMessage = "Error Response From zia:: {0}";
            LOGGER.log(Level.SEVERE, logMessage, String.valueOf(responseMap.get("response")));
            AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));
            apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);
            throw apiEx;
        }
    }

    /**
     * Checks the response from the Zia AI translation API for any errors.
     *
     * @param responseMap The HashMap containing the response from the API.
     * @throws AIException if the response indicates an error.
     */
    public static void checkTranslationError(HashMap<String, Object> responseMap) throws AIException {
        try {
            // Read before parsing, but only the error-object branch below uses it; the status
            // branch always uses 400.
            int errorCode = responseMap.containsKey("responseCode") ? (int) responseMap.get("responseCode") : 500;
            String responeStr = String.valueOf(responseMap.get("response"));
            LOGGER.log(Level.INFO, "response revived :: {0}", new String[]{responeStr});
            JSONObject response = new JSONObject(responeStr);
            
            // Check for a "Failed" status
            if (response.optString("status").equals("Failed")) {
                JSONObject error = response.optJSONObject("error");
                if (error != null) {
                    // If an error object is present, throw an exception with its details
                    AIAPIException apiEx = new AIAPIException(errorCode, error);
                    throw apiEx;
                } else {
                    // Reached only when error is null, so a generic message is reported.
                    String msg = "Translation failed.";
                    LOGGER.log(Level.SEVERE, "Error desc: {0}", new String[]{msg});
                    AIAPIException apiEx = new AIAPIException(400, new JSONObject().put("message", msg).put("type", "requests"));
                    apiEx.setCode(110002);
                    throw apiEx;
                }
            } else if (response.has("status")) {
                // Check for a status code other than 200
                JSONObject status = response.getJSONObject("status");
                // Here status must be a JSON object with an integer code; a string status that is
                // not "Failed" throws JSONException and ends up as the 500 error.
                if (status.getInt("code") != 200) {
                    String msg = status.getString("message");
                    LOGGER.log(Level.SEVERE, "Error desc: {0}", new String[]{msg});
                    AIAPIException apiEx = new AIAPIException(400, new JSONObject().put("message", msg).put("type", "requests"));
                    apiEx.setCode(110002);
                    throw apiEx;
                }
            }
        } catch (JSONException e) {
            // If JSON parsing fails, it's an internal error
            int errorCode = 500;
            String errorMessage = "Not a valid response from zia.";
            String logMessage = "Error Response From zia";
            LOGGER.log(Level.SEVERE, logMessage, e);
            AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));
            apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);
            throw apiEx;
        }
    }

    /**
     * Checks a CRM response for any errors.
     *
     * @param res The string response from the CRM integration.
     * @throws AIAPIException if the response indicates an error.
     */
    public static void checkCRMError(String res) throws AIAPIException {
        try {
            // Any status other than "Failure", including none at all, counts as success.
            JSONObject response = new JSONObject(res);
            // Check for a "Failure" status
            if (response.optString("status").equals("Failure")) {
                // A missing status_details yields null and a NullPointerException that escapes the
                // JSONException handler.
                JSONObject details = response.optJSONObject("status_details");
                String desc = details.getString("description");
                LOGGER.log(Level.SEVERE, "Error desc: {0}", new String[]{desc});
                AIAPIException apiEx = new AIAPIException(400, new JSONObject().put("message", desc).put("type", "requests"));
                apiEx.setCode(110002);
                throw apiEx;
            }
        } catch (JSONException e) {
            // If JSON parsing fails, it's an internal error
            int errorCode = 500;
            String errorMessage = "Not a valid response from zia.";
            String logMessage = "Error Response From zia";
            LOGGER.log(Level.SEVERE, logMessage, e);
            AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", errorMessage).put("type", "requests"));
            apiEx.setCode(ExceptionConstants.ERRORCODE_API_NOT_VALID_RESPONSE);
            throw apiEx;
        }
    }
}
