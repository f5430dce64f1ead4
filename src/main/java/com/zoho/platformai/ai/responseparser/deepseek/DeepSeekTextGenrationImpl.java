/*
 * Parses a DeepSeek completion, carried as JSON text under "response" in the response map, into a
 * TextGeneration with one DeepSeekTextImpl per choice. getResponse first runs
 * DeepSeekUtil.checkError. When the body has "stream" set to true, it folds the collected stream
 * chunks into one completion-shaped object with convertStreamDataToCompletion, then reads
 * metadata, usage and choices the same way for both shapes. processStreamChunk turns raw
 * server-sent-event lines of the form "data: {...}" into "generate" containers through
 * processStreamObject. Each container holds one chunk's text under "results" plus any reasoning,
 * and that container shape is what convertStreamDataToCompletion reads back from the "data" array.
 */
package com.zoho.platformai.ai.responseparser.deepseek;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.FunctionImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeepSeekTextGenrationImpl extends TextGenerationImpl {

    public static final Logger LOGGER = Logger.getLogger(DeepSeekTextGenrationImpl.class.getName());

    public static TextGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {

        // checkError throws for a missing or non-JSON body, a non-null "error" member or a non-200
        // code, so the parse below can assume a JSON object.
        DeepSeekUtil.checkError(responseMap);

        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));

        // The streamed body is replaced by a synthetic completion whose single choice uses the
        // "text" shape, so the code below needs no separate streaming path.
        if (responseObj.has("stream") && responseObj.getBoolean("stream")) {
            responseObj = convertStreamDataToCompletion(responseObj);
        }

        List<Text> texts = new ArrayList<>();

        DeepSeekTextGenrationImpl textGeneration = new DeepSeekTextGenrationImpl();

        JSONArray responseList = null;

        // "object" and "created" are required; a missing key throws JSONException. A folded
        // stream takes them from the first kept chunk, or "stream.chunk" and 0 when none kept text.
        textGeneration.setObject(responseObj.getString("object"));
        textGeneration.setCreatedTime(responseObj.getLong("created"));
        // "model" is optional and becomes null when absent; optBoolean gives false when "stream"
        // is missing, and true for a folded stream because the folded object sets it.
        textGeneration.setModel(responseObj.has("model") ? responseObj.getString("model") : null);
        textGeneration.setStream(responseObj.optBoolean("stream"));

        if (responseObj.has("system_fingerprint")) {
            // A fingerprint that getString cannot read as a string, such as JSON null or a number,
            // is only logged, and the fingerprint is left unset rather than failing the whole
            // parse.
            try {
                String fingerPrint = responseObj.getString("system_fingerprint");
                textGeneration.setSystem_fingerprint(fingerPrint);
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "System finger print :: {0}", new Object[] { responseObj.get("system_fingerprint") });
            }
        }

        // Without "usage", setUsage is not called; a folded stream never carries usage.
        if (responseObj.has("usage")) {
            textGeneration.setUsage(new DeepSeekUsageImpl(responseObj.getJSONObject("usage")));
        }

        responseList = responseObj.getJSONArray("choices");

        // Pre-sized with nulls, one slot per choice, so a choice carrying "index" lands at that
        // position whatever its place in the array. For example, choices A with index 1 and then B
        // with index 0 give [B, A]. An index that is negative or not below the choice count makes
        // set throw IndexOutOfBoundsException.
        List<Text> indexTexts = new ArrayList<Text>(Collections.nCopies(responseList.length(), null));

        for (int i = 0; i < responseList.length(); i++) {
            JSONObject responseDataObj = responseList.getJSONObject(i);

            DeepSeekTextImpl text = new DeepSeekTextImpl();

            // A "message" choice is the chat shape and a "text" choice is the text-completion
            // shape, which the folded stream also uses. A choice with neither key still adds an
            // empty DeepSeekTextImpl.
            if (responseDataObj.has("message")) {
                JSONObject message = responseDataObj.getJSONObject("message");

                // "role" is required in a message; a missing role throws JSONException.
                text.setRole(message.getString("role"));

                // Content may be absent or JSON null, for example in a reply made only of tool
                // calls. Content and text then stay null, because setContent sets both.
                if (message.has("content") && !message.isNull("content")) {
                    text.setContent(message.getString("content"));
                }

                if (message.has("reasoning_content") && !message.isNull("reasoning_content")) {
                    text.setReasoning_content(message.getString("reasoning_content"));
                }

                // Each tool call must have string "id", "type", "function.name" and
                // "function.arguments". The arguments are kept as the raw JSON string and are not
                // parsed.
                if (message.has("tool_calls")) {
                    List<Tool> contents = new ArrayList<>();
                    JSONArray toolCalls = message.getJSONArray("tool_calls");

                    for (int tc = 0; tc < toolCalls.length(); tc++) {
                        JSONObject toolCall = toolCalls.getJSONObject(tc);
                        ToolImpl tool = new ToolImpl();
                        tool.setId(toolCall.getString("id"));
                        tool.setType(toolCall.getString("type"));

                        JSONObject funcObj = toolCall.getJSONObject("function");
                        FunctionImpl function = new FunctionImpl();
                        function.setName(funcObj.getString("name"));
                        function.setArguments(funcObj.getString("arguments"));
                        tool.setFunction(function);
                        contents.add(tool);
                    }

                    text.setTool_calls(contents);
                }

                // Finish reasons are read only for message-shaped choices. DeepSeek values map to
                // platform labels, for example "length" becomes the MAXTOKENS label. An
                // unrecognised value is logged and treated as STOP.
                if (responseDataObj.has("finish_reason")) {
                    String finishReasonStr = responseDataObj.getString("finish_reason");
                    String fr;

                    if (finishReasonStr.equals("stop")) {
                        fr = PlatformAIConstants.FinishReason.STOP.getLabel();
                    } else if (finishReasonStr.equals("length")) {
                        fr = PlatformAIConstants.FinishReason.MAXTOKENS.getLabel();
                    } else if (finishReasonStr.equals("tool_calls")) {
                        fr = PlatformAIConstants.FinishReason.TOOL_CALLS.getLabel();
                    } else if (finishReasonStr.equals("content_filter")) {
                        fr = PlatformAIConstants.FinishReason.CONTENT_FILTER.getLabel();
                    } else {
                        LOGGER.log(Level.SEVERE, "Unknown finish reason {0}", finishReasonStr);
                        fr = PlatformAIConstants.FinishReason.STOP.getLabel();
                    }

                    text.setFinish_reason(fr);

                    // The generation-level finish reason is the first one met in choice order;
                    // later choices don't overwrite it.
                    if (textGeneration.getFinish_reason() == null) {
                        textGeneration.setFinish_reason(fr);
                    }
                }

            } else if (responseDataObj.has("text")) {
                text.setContent(responseDataObj.getString("text"));
                if (responseDataObj.has("reasoning_content") && !responseDataObj.isNull("reasoning_content")) {
                    text.setReasoning_content(responseDataObj.getString("reasoning_content"));
                }
            }

            if (responseList.getJSONObject(i).has("index")) {
                indexTexts.set(responseDataObj.getInt("index"), text);
            } else {
                texts.add(text);
            }
        }

        // If every choice had "index", the index-ordered list is used. If any choice lacked it,
        // only the unindexed texts are returned and the indexed ones are left out. An empty
        // "choices" array gives an empty list.
        if (texts.isEmpty()) {
            textGeneration.setData(indexTexts);
        } else {
            textGeneration.setData(texts);
        }

        return textGeneration;
    }

    /**
     * Each element is one raw event line. Only lines starting with "data: " whose remainder is
     * wrapped in braces are parsed, so lines such as "data: [DONE]" or comment lines are skipped.
     * Returns null for null or empty input, and an empty array when no line yields text or
     * reasoning.
     */
    public static JSONArray processStreamChunk(JSONArray eventsArr) {

        LOGGER.log(Level.FINE, "Events Array {0}", new String[] { String.valueOf(eventsArr) });

        if (eventsArr != null && eventsArr.length() > 0) {

            JSONArray resultArr = new JSONArray();

            for (int i = 0; i < eventsArr.length(); i++) {
                String data = eventsArr.optString(i);
                if (data == null || !(data.startsWith("data: "))) {
                    continue;
                }

                data = data.replaceFirst("data: ", "").trim();

                if (!(data.startsWith("{") && data.endsWith("}"))) {
                    continue;
                }

                try {
                    JSONObject dataObj = new JSONObject(data);
                    JSONObject resultObj = processStreamObject(dataObj);
                    LOGGER.log(Level.FINE, "Stream Result Object {0}", new String[] { String.valueOf(resultObj) });

                    // Chunks with neither text nor reasoning are not emitted. For example, a delta
                    // of {"role":"assistant","content":""} produces no container.
                    if (resultObj != null && (resultObj.has("results") || resultObj.has("reasoning_content"))) {
                        JSONObject containerObj = new JSONObject();
                        containerObj.put("data", resultObj);
                        containerObj.put("event", "generate");
                        resultArr.put(containerObj);
                    }
                } catch (JSONException je) {
                    LOGGER.log(Level.SEVERE, "Exception occurred", je);
                }
            }

            LOGGER.log(Level.FINE, "Result Array {0}", new String[] { String.valueOf(resultArr) });
            return resultArr;
        }
        return null;
    }

    /**
     * Reads only the first choice. The "delta" is used only when "object" is
     * "chat.completion.chunk", compared ignoring case, and "text_completion" reads the choice's
     * "text". optString turns a missing or JSON-null content into "", which adds no "results". The
     * output always has "id", "model", "object" and "created", with "created" 0 when absent.
     */
    private static JSONObject processStreamObject(JSONObject streamObj) {
        if (streamObj != null) {
            JSONObject resultObj = new JSONObject();

            String text = null;
            String type = streamObj.optString("object");
            String reasoning = null;

            JSONArray choicesArr = streamObj.optJSONArray("choices");

            if (choicesArr != null) {
                JSONObject choiceObj = choicesArr.optJSONObject(0);

                if (choiceObj != null) {
                    if (choiceObj.has("delta") && "chat.completion.chunk".equalsIgnoreCase(type)) {
                        JSONObject deltaObj = choiceObj.getJSONObject("delta");
                        text = deltaObj.optString("content");
                        // Passing null as the default keeps an absent or JSON-null reasoning as
                        // null instead of "", so the check below can skip it.
                        reasoning = deltaObj.optString("reasoning_content", null);
                    } else if ("text_completion".equalsIgnoreCase(type)) {
                        text = choiceObj.optString("text");
                    }
                }

                if (text != null && !text.isEmpty()) {
                    JSONArray resultsArr = new JSONArray();
                    resultsArr.put(text);
                    resultObj.put("results", resultsArr);
                }
                if (reasoning != null && !reasoning.isEmpty()) {
                    resultObj.put("reasoning_content", reasoning);
                }
            }

            resultObj.put("id", streamObj.optString("id"));
            resultObj.put("model", streamObj.optString("model"));
            // The source type is always replaced by "stream.chunk", and that is the value
            // convertStreamDataToCompletion copies into the folded object.
            resultObj.put("object", "stream.chunk");

            if (streamObj.has("system_fingerprint") && !streamObj.isNull("system_fingerprint")) {
                resultObj.put("system_fingerprint", streamObj.getString("system_fingerprint"));
            }

            resultObj.put("created", streamObj.optLong("created"));

            return resultObj;
        }
        return null;
    }

    /**
     * Concatenates the first result of each chunk, in order, into one text, and the reasoning of
     * each chunk into one reasoning text. Chunks without "results", such as reasoning-only ones,
     * add no text. Metadata comes from the first kept chunk. For example, chunks "Hel" and "lo"
     * give the text "Hello".
     */
    private static JSONObject convertStreamDataToCompletion(JSONObject responseObj) {

        LOGGER.log(Level.FINE, "Response Object {0}", new String[] { String.valueOf(responseObj) });

        if (responseObj == null || !responseObj.has("data")) {
            return null;
        }

        JSONArray responseArr = responseObj.getJSONArray("data");

        JSONObject dataObj = new JSONObject();

        StringBuilder textDataBuilder = new StringBuilder();

        StringBuilder reasoningBuilder = new StringBuilder();

        for (int i = 0; i < responseArr.length(); i++) {
            JSONObject streamObj = responseArr.getJSONObject(i);

            // An entry without an inner "data" object is treated as empty and contributes nothing.
            JSONObject tempObj = streamObj.has("data") ? streamObj.getJSONObject("data") : new JSONObject();

            // Reasoning is appended before the "results" check so that chunks carrying only
            // reasoning still count. optString returns "" when reasoning is absent, so nothing is
            // added for those chunks.
            reasoningBuilder.append(tempObj.optString("reasoning_content"));

            if (!tempObj.has("results")) {
                continue;
            }

            // The metadata keys are filled from the first chunk with results and never
            // overwritten. A missing fingerprint becomes "" through optString, and getResponse
            // then stores that "" as the fingerprint.
            if (!dataObj.has("id")) {
                dataObj.put("id", tempObj.optString("id"));
            }

            if (!dataObj.has("model")) {
                dataObj.put("model", tempObj.optString("model"));
            }

            if (!dataObj.has("object")) {
                dataObj.put("object", tempObj.optString("object"));
            }

            if (!dataObj.has("system_fingerprint")) {
                dataObj.put("system_fingerprint", tempObj.optString("system_fingerprint"));
            }

            if (!dataObj.has("created")) {
                dataObj.put("created", tempObj.optLong("created"));
            }

            JSONArray resultArr = tempObj.getJSONArray("results");
            // processStreamObject puts exactly one string into "results", so reading index 0 takes
            // the whole chunk text.
            textDataBuilder.append(resultArr.optString(0, ""));
        }

        if (!dataObj.has("object")) {
            dataObj.put("object", "stream.chunk");
        }

        if (!dataObj.has("created")) {
            dataObj.put("created", 0L);
        }

        JSONArray choicesArr = new JSONArray();
        // The single choice has no "index" and no "finish_reason". getResponse therefore reads it
        // through the "text" branch, adds it to the unindexed list and leaves the finish reason
        // unset.
        JSONObject choice = new JSONObject().put("text", textDataBuilder.toString());
        if (reasoningBuilder.length() > 0) {
            choice.put("reasoning_content", reasoningBuilder.toString());
        }
        choicesArr.put(choice);
        dataObj.put("choices", choicesArr);
        dataObj.put("stream", true);
        LOGGER.log(Level.FINE, "Data Object {0}", new String[] { String.valueOf(dataObj) });

        return dataObj;
    }

}
