/*
 * Converts Vertex text generation replies, in both the Gemini shape and the older prediction
 * shape, into a TextGeneration, and turns Gemini server-sent-event lines into stream chunks.
 * processStreamChunk parses each "data: " line into a container. The container holds the chunk's
 * text parts from processStreamObject and its finish reason, usage and model from
 * processStreamObjectForUsage. getResponse accepts either a complete reply or one flagged
 * "stream": true whose "data" array holds such containers, and processStreamChunks folds those
 * back into one Gemini-shaped reply so both go through the same parsing. The request URL stored in
 * the map, not the body, decides which reply shape is parsed.
 */
package com.zoho.platformai.ai.responseparser.googlevertex;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.BillableCharacters;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleVertexTextGenerationImpl extends TextGenerationImpl {

    private static final Logger LOGGER = Logger.getLogger(GoogleVertexTextGenerationImpl.class.getName());
    /**
     * Set only on the prediction-style path, so Gemini replies leave it null.
     */
    private BillableCharacters billableCharacters;

    public BillableCharacters getBillableCharacters() {
        return billableCharacters;
    }

    public void setBillableCharacters(BillableCharacters billableCharacters) {
        this.billableCharacters = billableCharacters;
    }

    /**
     * Calls checkError before anything else, so the parsing below assumes a successful reply.
     * Members the chosen path requires, such as "candidates" or "metadata.tokenMetadata", make the
     * JSON getters throw JSONException when absent.
     */
    public static TextGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {

        Text google_text = null;
        List<Text> texts = new ArrayList<Text>();
        GoogleVertexTextGenerationImpl textGeneration = new GoogleVertexTextGenerationImpl();
        JSONArray responseList = null;
        JSONObject result = null;
        JSONObject usage = new JSONObject();

        GoogleVertexUtil.checkError(responseMap, aiVendor);
        JSONObject responseObj = new JSONObject();
        JSONArray resArray = CommonUtil.getJSONArray(String.valueOf(responseMap.get("response")));
        // A top-level array is reduced to its first element, and any other elements are ignored.
        if(CommonUtil.isValidJSONArray(resArray)) {
            responseObj = resArray.getJSONObject(0);
        }
        else {
            responseObj = CommonUtil.getJSONObject(String.valueOf(responseMap.get("response")));
        }

        // The merged object replaces the raw one, so the Gemini branch below reads the stream's
        // concatenated text as a single candidate.
        if (responseObj.has("stream") && responseObj.getBoolean("stream")) {
            responseObj = processStreamChunks(responseObj);
            textGeneration.setStream(true);
            textGeneration.setObject("stream.chunk");
        }

        // String.valueOf turns a missing "finalURL" into "null", which sends the reply down the
        // prediction-style branch.
        if (String.valueOf(responseMap.get("finalURL")).contains("gemini")) {
            //Response From Model
            LOGGER.log(Level.INFO, "Response from Google: {0}", responseObj);
            JSONArray candidate = responseObj.getJSONArray("candidates");
            // Each candidate with "content.parts" yields one Text, and a candidate without parts
            // yields none. A candidate whose "content" is missing makes getJSONObject throw.
            for (int i = 0; i < candidate.length(); i++) {
                JSONObject content = candidate.getJSONObject(i);
                if (content.getJSONObject("content").has("parts")) {
                    // The text of the parts not flagged as thoughts, joined in order, as the stream
                    // path keeps them.
                    JSONArray parts = content.getJSONObject("content").getJSONArray("parts");
                    StringBuilder text = new StringBuilder();
                    for (int j = 0; j < parts.length(); j++) {
                        if (!parts.getJSONObject(j).optBoolean("thought", false)) {
                            text.append(parts.getJSONObject(j).optString("text"));
                        }
                    }
                    texts.add(new GoogleVertexTextImpl(text.toString()));
                }
            }

            // Without "usageMetadata" the usage object stays empty, and GoogleVertexUsageImpl
            // falls back to 0 for every count.
            if(responseObj.has("usageMetadata")) {
                //Usage in Model
                JSONObject geminiUsage = responseObj.getJSONObject("usageMetadata");
                usage.put("inputTokenCount", geminiUsage.getInt("promptTokenCount"));
                usage.put("outputTokenCount", geminiUsage.getInt("candidatesTokenCount"));
                usage.put("totalTokens", geminiUsage.getInt("totalTokenCount"));
            }

            // The model is set only when the reply names one, and nothing else here sets it.
            if(responseObj.has("modelVersion")) {
                String modelName = responseObj.getString("modelVersion");
                textGeneration.setModel(modelName);
            }
        }

        else {

            // Two prediction shapes are handled. When the first prediction has "candidates", only
            // that prediction's candidates are read. When it has "content" instead, every
            // prediction contributes one Text. If neither matches, texts stays empty, but usage
            // and billing are still read below.
            if (responseObj.has("predictions") && responseObj.getJSONArray("predictions").getJSONObject(0).has("candidates")) {
                responseList = responseObj.getJSONArray("predictions");
                result = responseList.getJSONObject(0);
                for (int i = 0; i < result.getJSONArray("candidates").length(); i++) {
                    JSONObject candidate = result.getJSONArray("candidates").getJSONObject(i);
                    google_text = new GoogleVertexTextImpl(candidate.getString("content"));
                    texts.add(google_text);
                }
            } else if (responseObj.has("predictions") && responseObj.getJSONArray("predictions").getJSONObject(0).has("content")) {
                responseList = responseObj.getJSONArray("predictions");
                for (int i = 0; i < responseList.length(); i++) {
                    result = responseList.getJSONObject(i);
                    google_text = new GoogleVertexTextImpl(result.getString("content"));
                    texts.add(google_text);
                }
            }

            //Usage in Model
            JSONObject tokenMetadata = responseObj.getJSONObject("metadata").getJSONObject("tokenMetadata");
            // Both token counts come from nested "totalTokens" fields and the total is their sum,
            // so 10 input and 25 output tokens give 35.
            usage.put("inputTokenCount", tokenMetadata.getJSONObject("inputTokenCount").getInt("totalTokens"));
            usage.put("outputTokenCount", tokenMetadata.getJSONObject("outputTokenCount").getInt("totalTokens"));
            usage.put("totalTokens", (usage.getInt("inputTokenCount") + usage.getInt("outputTokenCount")));

            // Billable Characters in Model

            JSONObject billableCharacters = new JSONObject();
            // Billable characters follow the same rule, so 40 input and 120 output characters give
            // a total of 160.
            billableCharacters.put("inputCharacters",tokenMetadata.getJSONObject("inputTokenCount").getInt("totalBillableCharacters"));
            billableCharacters.put("outputCharacters",tokenMetadata.getJSONObject("outputTokenCount").getInt("totalBillableCharacters"));
            billableCharacters.put("totalCharacters",billableCharacters.getInt("inputCharacters") + billableCharacters.getInt("outputCharacters"));
            textGeneration.setBillableCharacters(new BillableCharactersImpl(billableCharacters));

        }
        // Usage is set on both paths, even when every count is 0.
        textGeneration.setUsage(new GoogleVertexUsageImpl(usage));
        textGeneration.setData(texts);

        return textGeneration;
    }


    /**
     * Takes the raw lines of one server-sent-event batch and returns one container {"data",
     * "metadata", "event": "generate"} per parsed "data: " line, in input order. Returns null for
     * a null or empty array, and an empty array when no line parses.
     */
    public static JSONArray processStreamChunk(JSONArray eventsArr) {
        LOGGER.log(Level.FINE, "Events Array {0}", new String[] {String.valueOf(eventsArr)});
        if (eventsArr != null && eventsArr.length() > 0) {
            JSONArray resultArr = new JSONArray();
            for (int i = 0; i < eventsArr.length(); i++) {
                String data = eventsArr.optString(i);
                String type = "";
                // Event-type lines are only logged and do not change how later data lines are
                // handled.
                if (data != null && data.startsWith("event: ")) {
                    type = data.replace("event: ", "").trim();
                    LOGGER.log(Level.FINE, "Stream Event {0}", new String[] {type});
                }
                if (data != null && data.startsWith("data: ")) {
                    data = data.replaceFirst("data: ", "").trim();
                    // Only a payload that starts with "{" and ends with "}" is parsed, so non-JSON
                    // markers and partial text are dropped.
                    if(data.startsWith("{") && data.endsWith("}") ) {
                        try {
                            JSONObject dataObj = new JSONObject(data);


                            JSONObject resultObj = processStreamObject(dataObj);
                            JSONObject usageObj = processStreamObjectForUsage(dataObj);
                            LOGGER.log(Level.FINE, "Stream Result Object {0}", new String[] {String.valueOf(resultObj)});
                            if (resultObj != null && resultObj.has("results")) {
                                JSONObject containerObj = new JSONObject();
                                containerObj.put("data", resultObj);
                                containerObj.put("metadata",usageObj);
                                containerObj.put("event", "generate");
                                resultArr.put(containerObj);
                            }
                        }catch (JSONException je) {
                            // A payload that fails to parse, or that lacks "candidates", is logged
                            // and skipped so the rest of the batch still converts.
                            LOGGER.log(Level.SEVERE, "Exception occurred", je);
                        }
                    }
                }
            }
            LOGGER.log(Level.FINE, "Result Array {0}", new String[] {String.valueOf(resultArr)});
            return resultArr;
        }
        return null;
    }

    /**
     * Flattens every text-bearing part of every candidate into a results array, giving each entry
     * index 0. A part flagged as a thought puts its text under "reasoning_content", and any other
     * part puts it under "content". Parts without "text" are skipped.
     */
    private static JSONObject processStreamObject(JSONObject responseObj) {

        JSONObject response = new JSONObject();
        JSONArray candidate = responseObj.getJSONArray("candidates");
        JSONArray results = new JSONArray();
        for (int i = 0; i < candidate.length(); i++) {
            JSONObject content = candidate.getJSONObject(i);
            if (content.getJSONObject("content").has("parts")) {
                JSONArray parts = content.getJSONObject("content").getJSONArray("parts");

                for (int j = 0; j < parts.length(); j++) {
                    JSONObject partObj = parts.getJSONObject(j);

                    if (partObj.has("text")) {
                        String partText = partObj.getString("text");

                        JSONObject r = new JSONObject().put("index", 0);

                        if (partObj.optBoolean("thought", false)) {
                            r.put("reasoning_content", partText);
                        } else {
                            r.put("content", partText);
                        }

                        // Preserve thought signature
                        if (partObj.has("thoughtSignature")) {
                            r.put("thought_signature", partObj.getString("thoughtSignature"));
                        }

                        results.put(r);
                    }
                }
            }
        }
        response.put("results", results);
        response.put("object", "stream.chunk");
        return response;
    }

    /**
     * Collects the chunk's finish reason, its raw "usageMetadata" (an empty object when absent)
     * and its "modelVersion" under "model". If several candidates report a finish reason, the last
     * one wins.
     */
    private static JSONObject processStreamObjectForUsage(JSONObject responseObj) {

        JSONObject response = new JSONObject();
        JSONArray candidate = responseObj.getJSONArray("candidates");
        for (int i = 0; i < candidate.length(); i++) {
            JSONObject content = candidate.getJSONObject(i);
            if(content.has("finishReason")) {
                String finishReasonStr = content.getString("finishReason");
                response.put("finishReason",finishReasonStr);
            }
        }

        JSONObject usage = new JSONObject();
        if (responseObj.has("usageMetadata")) {
            usage = responseObj.getJSONObject("usageMetadata");
        }
        if(responseObj.has("modelVersion")){
            response.put("model", responseObj.getString("modelVersion"));
        }
        response.put("usageMetadata",usage);
        return response;
    }


        /**
         * Merges stream containers in order by concatenating the "content" texts of every chunk
         * while dropping "reasoning_content" entries, so chunks "Hel" and "lo" give "Hello".
         * Finish reason, usage and model each take the value from the last chunk that carries it.
         */
        private static JSONObject processStreamChunks(JSONObject responseObj) {
        StringBuilder text = new StringBuilder();
        JSONArray dataArr = responseObj.getJSONArray("data");
        JSONObject tokenMetadata = new JSONObject();
            String finishReason = "";
            String model = "";
            for (int i = 0; i < dataArr.length(); i++) {
            JSONObject data = dataArr.getJSONObject(i);
            JSONObject dataResObj = data.getJSONObject("data");
            JSONArray resultsArr = dataResObj.optJSONArray("results");

            if (resultsArr != null) {
                for (int k = 0; k < resultsArr.length(); k++) {
                    JSONObject r = resultsArr.getJSONObject(k);
                    if (r.has("content")) {
                        text.append(r.getString("content"));
                    }
                }
            }

            if (data.has("metadata")) {
                JSONObject usage = data.getJSONObject("metadata");
                if(usage.has("finishReason")) {
                    finishReason = usage.getString("finishReason");
                }
                if(usage.has("usageMetadata")){
                    tokenMetadata = usage.getJSONObject("usageMetadata");
                }
                if(usage.has("model")) {
                    model = usage.getString("model");
                }
            }
        }

        // The result mimics a Gemini reply with one candidate and one part carrying no "thought"
        // flag, so getResponse keeps all of the merged text.
        JSONObject response = new JSONObject();
        JSONArray candidates = new JSONArray();
        JSONObject candidate = new JSONObject();
        JSONObject content = new JSONObject();
        JSONArray parts = new JSONArray();
        JSONObject part = new JSONObject();
        part.put("text", text.toString());
        parts.put(part);
        content.put("parts", parts);
            // The "model" role is added only when the finish reason is STOP, compared ignoring
            // case. Any other reason, or an empty one, leaves the role out.
            if(finishReason.equalsIgnoreCase("STOP")) {
                content.put("role", "model");
            }
        candidate.put("content", content);
        candidate.put("finishReason", finishReason);
        candidates.put(candidate);
        response.put("candidates", candidates);
        response.put("usageMetadata", tokenMetadata);
            // An empty name means no chunk reported a model, so "modelVersion" is omitted and
            // getResponse then sets no model.
            if(!model.isEmpty()) {
                response.put("modelVersion", model);
            }
        return response;
    }
}
