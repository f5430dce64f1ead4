package com.zoho.platformai.ai.responseparser.zia;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;
import com.zoho.platformai.ai.model.Usage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TextGeneration implementation for Zia AI.
 * This class provides a method to create a TextGeneration object from a response.
 */
public class ZiaTextGenerationImp extends TextGenerationImpl {

    // Logger for logging messages
    private static final Logger LOGGER = Logger.getLogger(ZiaTextGenerationImp.class.getName());

    /**
     * Parses the response from Zia AI and creates a TextGeneration object.
     *
     * @param responseMap The response from the Zia AI API as a HashMap.
     * @param reading The Reading object with model information.
     * @return A TextGeneration object containing the AI response.
     * @throws AIException If there is an error in the AI service or while processing the response.
     */
    public static TextGeneration getResponse(HashMap<String, Object> responseMap, Reading reading) throws AIException {
        // Check if there are any errors in the response
        ZiaUtil.checkError(responseMap);

        // The error check runs first, so every branch below may assume the response text parses as
        // a JSON object.
        ZiaTextGenerationImp textGeneration = new ZiaTextGenerationImp();
        List<Text> texts = new ArrayList<>();

        // Get the response object
        JSONObject response = new JSONObject(String.valueOf(responseMap.get("response")));

        // Check if the response is a stream
        if (response.has("stream") && response.getBoolean("stream")) {
            // Convert the stream data to a completion object
            response = ZiaTextGenerationImp.convertStreamDataToCompletion(response);
            // Marks the result as rebuilt from streamed chunks; the response object was replaced
            // just above with the merged completion.
            textGeneration.setObject("stream.chunk");
            textGeneration.setStream(true);
        }

        // Stays null when no known key matches, and that null is still added to the list, so data
        // always holds exactly one entry.
        TextImpl text = null;

        // The following section checks for various response formats from the Zia API.
        // It handles a variety of keys like "response", "tldr", "summary", etc., depending on the action.
        if (response.has("response")) {
            // Only this key is taken through toString(), so a non-string value such as an array or
            // number is accepted; every other key uses getString and throws JSONException on a
            // non-string value.
            Object res = response.get("response");
            text = new TextImpl(res.toString());
        } else if (response.has("tldr")) {
            text = new TextImpl(response.getString("tldr"));
        } else if (response.has("summary")) {
            text = new TextImpl(response.getString("summary"));
        } else if (response.has("bullet_points")) {
            text = new TextImpl(response.getString("bullet_points"));
        } else if (response.has("answer")) {
            text = new TextImpl(response.getString("answer"));
        } else if (response.has("keywords")) {
            text = new TextImpl(response.getString("keywords"));
        } else if (response.has("sentiment")) {
            text = new TextImpl(response.getString("sentiment"));
        } else if (response.has("tone")) {
            text = new TextImpl(response.getString("tone"));
        } else if (response.has("label")) {
            text = new TextImpl(response.getString("label"));
        } else if (response.has("app")) {
            text = new TextImpl(response.getString("app"));
        } else if (response.has("action")) {
            text = new TextImpl(response.getString("action"));
        } else if (response.has("attributes")) {
            text = new TextImpl(response.getString("attributes"));
        } else if (response.has("follow_up")) {
            text = new TextImpl(response.getString("follow_up"));
        } else if (response.has("highlights")) {
            text = new TextImpl(response.getString("highlights"));
        } else if (response.has("topics")) {
            text = new TextImpl(response.getString("topics"));
        } else if (response.has("info")) {
            text = new TextImpl(response.getString("info"));
        } else if (response.has("choices")) {
            // Chat-completion style response: take the content of the first choice's message.
            JSONArray choices = response.getJSONArray("choices");
            // An empty choices array, or a first choice without a message or content, leaves text
            // null rather than throwing.
            if (choices.length() > 0) {
                JSONObject firstChoice = choices.getJSONObject(0);
                JSONObject message = firstChoice.optJSONObject("message");
                if (message != null && message.has("content")) {
                    text = new TextImpl(message.getString("content"));
                }
            }
        }

        // A null element goes in deliberately; callers must expect a one-item list whose item may
        // be null.
        texts.add(text);
        textGeneration.setData(texts);
        textGeneration.setModel(reading.getModel());

        // Set the usage data if available
        if (response.has("usage")) {
            // Usage is set only when present, so callers may see no usage at all, for instance on
            // a stream whose final event carried none.
            Usage usage = new ZiaUsageImpl(response.getJSONObject("usage"));
            textGeneration.setUsage(usage);
        }

        return textGeneration;
    }

    /**
     * Parses a translation response, taking the "translate" value of the first translation entry.
     */
    public static TextGeneration getTranslationResponse(HashMap<String, Object> responseMap, Reading reading)
            throws AIException {
        ZiaUtil.checkTranslationError(responseMap);
        ZiaTextGenerationImp textGeneration = new ZiaTextGenerationImp();
        List<Text> texts = new ArrayList<>();
        JSONObject response = new JSONObject(String.valueOf(responseMap.get("response")));
        TextImpl text = null;
        // Without a translation key the single data entry is null; the model is not set on this
        // path.
        if (response.has("translation")) {
            JSONArray translations = response.optJSONArray("translation");
            // Only the first entry is used; an empty array makes getJSONObject(0) throw
            // JSONException, which this method does not catch.
            JSONObject translation = translations.getJSONObject(0);
            // optString yields an empty string, not null, when "translate" is missing.
            text = new TextImpl(translation.optString("translate"));
        }

        texts.add(text);
        textGeneration.setData(texts);

        return textGeneration;
    }

    /**
     * Processes a chunk of a Server-Sent Event (SSE) stream from Zia AI.
     *
     * @param eventsArr A JSONArray of event strings from the stream.
     * @return A formatted JSONArray containing the processed events, or null.
     */
    public static JSONArray processStreamChunk(JSONArray eventsArr) {
        LOGGER.log(Level.FINE, "Events Array {0}", new String[]{String.valueOf(eventsArr)});
        // Null or empty input returns null, whereas input with no usable events returns an empty
        // array; callers must tell these apart.
        if (eventsArr != null && eventsArr.length() > 0) {
            JSONArray resultArr = new JSONArray();
            String data = null;
            JSONObject dataObj = null;

            // Process each event in the array
            for (int i = 0; i < eventsArr.length(); i++) {
                // Each element is expected to be one SSE line such as "data: {...}"; anything
                // else, including keepalive or comment lines, is skipped silently.
                data = eventsArr.optString(i);
                // Standard SSE format is "data: {json_object}"
                if (data != null && data.startsWith("data: ")) {
                    // Clean up the data string
                    data = data.replaceFirst("data: ", "").trim();

                    // Check if the cleaned string looks like a JSON object
                    if (data.startsWith("{") && data.endsWith("}")) {
                        // A malformed event is logged and dropped so one bad chunk does not abort
                        // the rest of the batch.
                        try {
                            dataObj = new JSONObject(data);

                            // Process the stream object and usage data
                            JSONObject resultObj = ZiaTextGenerationImp.processStreamObject(dataObj);
                            // Usage is computed for every event but is non-empty only on the one
                            // marked done.
                            JSONObject usage = ZiaTextGenerationImp.processStreamObjectForUsage(dataObj);

                            LOGGER.log(Level.FINE, "Stream Result Object {0}", new String[]{String.valueOf(resultObj)});
                            JSONObject containerObj = null;
                            if (resultObj != null && resultObj.has("results")) {
                                containerObj = new JSONObject();
                                containerObj.put("data", resultObj);
                                containerObj.put("metadata", usage);
                                containerObj.put("event", "generate");
                                resultArr.put(containerObj);
                            } else {
                                containerObj = new JSONObject();
                                containerObj.put("metadata", usage);
                                containerObj.put("event", "generate");
                                resultArr.put(containerObj);
                            }

                        } catch (JSONException je) {
                            LOGGER.log(Level.SEVERE, "Exception occurred", je);
                        }
                    }
                }
            }

            LOGGER.log(Level.FINE, "Result Array {0}", new String[]{String.valueOf(resultArr)});
            return resultArr;
        }
        return null;
    }

    /**
     * Processes a single event object from the stream to extract content.
     *
     * @param streamObj The JSONObject for a single stream event.
     * @return A formatted JSONObject with the content, or null.
     */
    private static JSONObject processStreamObject(JSONObject streamObj) {
        if (streamObj != null) {
            JSONObject resultObj = new JSONObject();

            String text = null;
            if (streamObj.has("response")) {
                Object respVal = streamObj.opt("response");
                if(respVal instanceof JSONArray) {
                    // Array responses contribute only their first element; optString gives an
                    // empty string if the array is empty.
                    text = ((JSONArray) respVal).optString(0);
                } else if (respVal != null) {
                    text = String.valueOf(respVal);
                }

                // Format the output in the standard way
                JSONArray resultsArr = new JSONArray();
                // Index is always 0 because a stream carries a single result;
                // convertStreamDataToCompletion reads results[0].content.
                resultsArr.put(new JSONObject().put("index", 0).put("content", text));
                resultObj.put("results", resultsArr);
            }

            // Set even when no response key exists, so callers should test for results rather than
            // for a null object.
            resultObj.put("object", "stream.chunk");
            return resultObj;
        }

        return null;
    }

    /**
     * Processes a single event object from the stream to extract usage information.
     * Usage is only read from an event marked as done.
     *
     * @param streamObj The JSONObject for a single stream event.
     * @return A formatted JSONObject with usage data, or an empty JSONObject.
     */
    private static JSONObject processStreamObjectForUsage(JSONObject streamObj) {
        if (streamObj != null) {
            JSONObject resultObj = new JSONObject();

            // Usage sent on events not marked done is ignored.
            if (streamObj.has("done") && streamObj.getBoolean("done")) {
                JSONObject usageJson = streamObj.optJSONObject("usage");

                if (usageJson != null) {
                    resultObj.put("usage", usageJson);
                }
            }

            return resultObj;
        }

        return null;
    }

    /**
     * Converts the final stream data object into a standard completion response object.
     *
     * @param responseObj The JSONObject containing the full stream data.
     * @return A JSONObject formatted like a non-streaming completion response.
     */
    private static JSONObject convertStreamDataToCompletion(JSONObject responseObj) {
        LOGGER.log(Level.FINE, "Response Object {0}", new String[]{String.valueOf(responseObj)});
        // Returns null without a data key; getResponse then dereferences it, so a stream response
        // must include data.
        if (responseObj != null && responseObj.has("data")) {
            JSONArray responseArr = responseObj.getJSONArray("data");
            JSONObject dataObj = new JSONObject();
            StringBuilder textDataBuilder = new StringBuilder();
            
            // Extract and concatenate content from the stream events
            for (int i = 0; i < responseArr.length(); i++) {
                JSONObject streamObj = responseArr.getJSONObject(i);
                // A missing data or metadata part is treated as empty so content-only and
                // usage-only events can be mixed.
                JSONObject tempObj = (streamObj.has("data") ? streamObj.getJSONObject("data") : new JSONObject());

                if (tempObj.has("results")) {
                    JSONArray resultArr = tempObj.getJSONArray("results");
                    // Chunks are concatenated in array order, e.g. "Hel" then "lo" gives "Hello";
                    // a result without string content throws.
                    textDataBuilder.append(resultArr.getJSONObject(0).getString("content"));
                }

                // Extract usage data from the metadata of the event
                JSONObject metadata = (streamObj.has("metadata") ? streamObj.getJSONObject("metadata") : new JSONObject());
                if (metadata.has("usage")) {
                    JSONObject usageJson = metadata.getJSONObject("usage");
                    // A later usage replaces an earlier one, so the last event carrying usage
                    // wins.
                    dataObj.put("usage", usageJson);
                }
            }

            dataObj.put("response", textDataBuilder.toString());
            // Set to true so the merged object still reads as streamed.
            dataObj.put("stream", true);
            LOGGER.log(Level.FINE, "Data Object {0}", new String[]{String.valueOf(dataObj)});
            return dataObj;
        }

        return null;
    }
}
