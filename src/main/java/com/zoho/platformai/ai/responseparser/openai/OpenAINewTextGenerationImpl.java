/*
 * Turns an OpenAI-style chat or text completion reply, held as a JSON string under the "response"
 * key of a map, into a TextGeneration whose per-choice Text entries carry content, reasoning, tool
 * calls and a mapped finish reason. Streaming takes two stages. First, processStreamChunk turns
 * raw "data: " event lines into generate events that each hold a compact stream.chunk object.
 * Later, when a reply is flagged as a stream, convertStreamDataToCompletion folds the collected
 * events back into a completion-shaped object with one accumulated text per index. getResponse
 * then reads both shapes through the same choices loop, and the folded shape goes through its
 * "text" branch.
 */
package com.zoho.platformai.ai.responseparser.openai;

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

/**
 * Holds no state of its own; all work is done in static methods, and getResponse builds an
 * instance only to carry the parsed result.
 */
public class OpenAINewTextGenerationImpl extends TextGenerationImpl {

    public static final Logger LOGGER = Logger.getLogger(OpenAINewTextGenerationImpl.class.getName());

    public static TextGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
        // checkError runs on the raw map before any parsing; the reply string is parsed next, so a
        // reply that is not a JSON object fails with JSONException.
        OpenAIUtil.checkError(responseMap);

        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));

        // A stream-flagged reply is replaced by its folded form, whose choices carry no "index"
        // key, so each of them later lands in texts in array order.
        if (responseObj.has("stream") && responseObj.getBoolean("stream")) {
            responseObj = convertStreamDataToCompletion(responseObj);
        }

        List<Text> texts = new ArrayList<>();
        OpenAINewTextGenerationImpl textGeneration = new OpenAINewTextGenerationImpl();
        JSONArray responseList = null;

        // The defaults fill gaps in folded stream data. A folded object still carries created
        // whenever any event had results, and carries it as 0 if those events lacked it, so 0
        // rather than the current time is used then.
        textGeneration.setObject(responseObj.optString("object", "chat.completion"));
        textGeneration.setCreatedTime(responseObj.optLong("created", System.currentTimeMillis() / 1000));
        textGeneration.setModel(responseObj.has("model") ? responseObj.getString("model") : null);
        textGeneration.setStream(responseObj.optBoolean("stream"));

        if (responseObj.has("system_fingerprint")) {
            try {
                // getString throws when the value is not a string, for example a number; that case
                // is logged and the fingerprint stays unset.
                String fingerPrint = responseObj.getString("system_fingerprint");
                textGeneration.setSystem_fingerprint(fingerPrint);
            }catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "System finger print :: {0}", responseObj.get("system_fingerprint"));
            }
        }

        if (responseObj.has("usage")) {
            textGeneration.setUsage(new OpenAIUsageImpl(responseObj.getJSONObject("usage")));
        }

        responseList = responseObj.optJSONArray("choices");
        if (responseList == null) {
            responseList = new JSONArray();
        }
        // Pre-sized with nulls so each indexed choice is set at its own position whatever order it
        // arrives in. An index outside 0 to choices length minus one throws
        // IndexOutOfBoundsException, and a position no choice claims stays null.
        List<Text> indexTexts = new ArrayList<>(Collections.nCopies(responseList.length(), null));
        for (int i = 0; i < responseList.length(); i++) {
            JSONObject responseDataObj = responseList.getJSONObject(i);
            OpenAITextImpl text = new OpenAITextImpl();
            // Chat choices carry a message object, while text completions and folded stream data
            // carry a flat text field instead.
            if (responseDataObj.has("message")) {
                JSONObject message = responseDataObj.getJSONObject("message");
                // role is required here; a message without it makes getString throw and the whole
                // parse fails.
                text.setRole(message.getString("role"));
                if (message.has("content") && !message.isNull("content")) {
                    text.setContent(message.getString("content"));
                }
                if (message.has("reasoning_content") && !message.isNull("reasoning_content")) {
                    text.setReasoning_content(message.getString("reasoning_content"));
                }
                // Every tool call must have id, type and a function with name and arguments,
                // otherwise the getters throw; arguments are kept as the raw string.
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
                // Only the message branch reads finish_reason, so choices handled by the text
                // branch never get one.
                if (responseDataObj.has("finish_reason")){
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
                    }else{
                        // Any other value is logged and treated as stop rather than failing the
                        // parse.
                        LOGGER . log (Level.SEVERE,"Unknown finish reason {0}", finishReasonStr );
                        fr = PlatformAIConstants.FinishReason.STOP.getLabel();
                    }
                    text.setFinish_reason(fr);
                    // The generation-level reason is the first one found in choices order: with
                    // choices finishing as length and then stop, the top level reports the
                    // MAXTOKENS label.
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
            // Choices with an index go to their slot in indexTexts; those without one are appended
            // to texts in the order met.
            if (responseList.getJSONObject(i).has("index")) {
                indexTexts.set(responseDataObj.getInt("index"), text);
            } else {
                texts.add(text);
            }

        }
        // Indexed and unindexed choices are not merged. If even one choice lacked an index, only
        // the unindexed ones are returned, and with no choices at all the empty indexTexts is
        // used.
        if(texts.isEmpty()) {
            textGeneration.setData(indexTexts);
        }else {
            textGeneration.setData(texts);
        }

        return textGeneration;
    }


    /**
     * Each element is one server-sent event line. Returns null for a null or empty array, and an
     * empty array when no line yields a result.
     */
    public static JSONArray processStreamChunk(JSONArray eventsArr) {
        LOGGER.log(Level.FINE, "Events Array {0}", String.valueOf(eventsArr));
        if(eventsArr != null && eventsArr.length() > 0) {
            JSONArray resultArr = new JSONArray();
            for (int i = 0;i < eventsArr.length();i++){
                String data = eventsArr.optString(i);
                // Only data lines are used; any other line, such as an event name or a blank
                // keep-alive, is skipped.
                if(data != null && data.startsWith("data: ")) {
                    data = data.replaceFirst("data: ", "").trim();
                    // The brace check drops payloads that are not objects, such as a [DONE]
                    // terminator, before any parse attempt.
                    if(data.startsWith("{") && data.endsWith("}")) {
                        try {
                            JSONObject dataObj = new JSONObject(data);
                            JSONObject resultObj = processStreamObject(dataObj);
                            LOGGER.log(Level.FINE, "Stream Result Object {0}", String.valueOf(resultObj));
                            // A chunk with text goes under both data and metadata, so readers of
                            // either key see it; a usage-only or empty chunk goes under metadata
                            // alone.
                            if(resultObj != null && resultObj.has("results")) {
                                JSONObject containerObj = new JSONObject();
                                containerObj.put("data", resultObj);
                                containerObj.put("metadata", resultObj);
                                containerObj.put("event", "generate");
                                resultArr.put(containerObj);
                            } else if(resultObj != null) {
                                JSONObject containerObj = new JSONObject();
                                containerObj.put("metadata", resultObj);
                                containerObj.put("event", "generate");
                                resultArr.put(containerObj);
                            }
                        }catch(JSONException je) {
                            LOGGER.log(Level.SEVERE, "Exception occurred", je);
                        }
                    }
                }
            }
            LOGGER.log(Level.FINE, "Result Array {0}",  String.valueOf(resultArr));
            return resultArr;
        }
        return null;
    }

    /**
     * Reduces one chunk to a stream.chunk object with model, optional results and usage renamed to
     * ai_stats. Only element 0 of choices is read, so any other choice in the same chunk is
     * ignored.
     */
    private static JSONObject processStreamObject(JSONObject streamObj) {
        if(streamObj != null) {
            JSONObject resultObj = new JSONObject();
            String text = null;
            int index = 0;
            String type = streamObj.optString("object");
            String reasoning = null;
            JSONArray choicesArr = streamObj.optJSONArray("choices");
            if (choicesArr != null) {
                JSONObject choiceObj = choicesArr.optJSONObject(0);
                if (choiceObj != null) {
                    // The delta path applies only when object is chat.completion.chunk, and the
                    // text path only for text_completion; any other type yields no text.
                    if (choiceObj.has("delta") && "chat.completion.chunk".equalsIgnoreCase(type)) {
                        JSONObject deltaObj = choiceObj.getJSONObject("delta");
                        index = choiceObj.getInt("index");
                        // optString gives an empty string when content is absent or JSON null, and
                        // the emptiness check below treats that as no text; reasoning defaults to
                        // null instead.
                        text = deltaObj.optString("content");
                        reasoning = deltaObj.optString ("reasoning_content", null);
                    } else if ("text_completion".equalsIgnoreCase(type)) {
                        text = choiceObj.optString("text");
                        index = choiceObj.getInt("index");
                    }
                }
                // A results entry is made only when the chunk has non-empty text or reasoning, so
                // role-only opening deltas and finish chunks add nothing but model and usage.
                if((text != null && !text.isEmpty()) || (reasoning != null && ! reasoning.isEmpty())) {
                    JSONArray resultsArr = new JSONArray();
                    JSONObject res = new JSONObject();
                    res.put("index", index);
                    if ( text != null && !text.isEmpty()) res.put("content", text);
                    if (reasoning != null && ! reasoning.isEmpty()) res.put("reasoning_content", reasoning);
                    resultsArr.put(res);
                    resultObj.put("results", resultsArr);
                }
            }

            JSONObject usageJson = streamObj.optJSONObject("usage");
            if(usageJson != null) {
                JSONObject aiStats = new JSONObject();
                // getInt throws if any of the three counts is missing.
                aiStats.put("input_tokens", usageJson.getInt("prompt_tokens"));
                aiStats.put("output_tokens", usageJson.getInt("completion_tokens"));
                aiStats.put("total_tokens", usageJson.getInt("total_tokens"));
                JSONObject usageObj = new JSONObject();
                usageObj.put("ai_stats", aiStats);
                resultObj.put("usage", usageObj);
            }
            resultObj.put("model", streamObj.optString("model"));
            // object is fixed to stream.chunk, and convertStreamDataToCompletion later copies this
            // value into the folded object.
            resultObj.put("object", "stream.chunk");
            return resultObj;
        }
        return null;
    }

    /**
     * Expects responseObj.data to be an array of event objects. It reads each event's data, or
     * else its metadata, and rebuilds choices keyed by result index, returning null when there is
     * no data key.
     */
    private static JSONObject convertStreamDataToCompletion(JSONObject responseObj) {
        LOGGER.log(Level.FINE, "Response Object {0}", String.valueOf(responseObj));
        if (responseObj != null && responseObj.has("data") ) {
            JSONArray responseArr = responseObj.getJSONArray("data");
            JSONObject dataObj = new JSONObject();
            JSONArray choicesArr = new JSONArray();
            for(int i = 0; i < responseArr.length(); i++) {
                JSONObject streamObj = responseArr.getJSONObject(i);
                JSONObject tempObj = streamObj.has("data") ? streamObj.getJSONObject("data") : (streamObj.has("metadata") ? streamObj.getJSONObject("metadata") : new JSONObject());
                // Events without "results" add no text; their usage (the usage-only last chunk)
                // is still read below.
                if(tempObj.has("results")) {
                    // object and created come from the first event with results, while model and
                    // system_fingerprint are overwritten, so the last such event wins.
                    if(!dataObj.has("object")) {
                        dataObj.put("object", tempObj.optString("object"));
                    }
                    if(!dataObj.has("created")) {
                        dataObj.put("created", tempObj.optLong("created"));
                    }
                    if(tempObj.has("system_fingerprint")) {
                        dataObj.put("system_fingerprint", tempObj.optString("system_fingerprint"));
                    }
                    if(tempObj.has("model")) {
                        dataObj.put("model", tempObj.optString("model"));
                    }
                    JSONArray resultArr = tempObj.getJSONArray("results");
                    // Only the first result of each event is used, which matches
                    // processStreamObject emitting exactly one.
                    JSONObject res = resultArr.getJSONObject(0);
                    int index = res.optInt("index");
                    // Append streamed content to the choice at the same index
                    if(choicesArr.optJSONObject(index) != null) {
                        JSONObject r = choicesArr.optJSONObject(index);
                        r.put("text", r.getString("text") + res.optString("content"));
                        if (res.has("reasoning_content")) {
                            r.put("reasoning_content", r.optString("reasoning_content") + res.optString("reasoning_content"));
                        }
                        choicesArr.put(index, r);
                    } else {
                        JSONObject r = new JSONObject();
                        r.put("text", res.optString("content"));
                        if (res.has("reasoning_content")) {
                            r.put("reasoning_content", res.optString("reasoning_content"));
                        }
                        // put at an index past the end pads the gap with nulls, so a first result
                        // at index 2 leaves positions 0 and 1 null.
                        choicesArr.put(index, r);
                    }
                }
                // Usage is mapped back to OpenAI names, and a later usage replaces an earlier one,
                // so the final usage-only chunk decides the totals.
                if(tempObj.has("usage")) {
                    JSONObject usageJson = tempObj.getJSONObject("usage");
                    JSONObject openaiUsageObj = new JSONObject();
                    JSONObject aiStats = usageJson.getJSONObject("ai_stats");
                    openaiUsageObj.put("prompt_tokens", aiStats.getInt("input_tokens"));
                    openaiUsageObj.put("completion_tokens", aiStats.getInt("output_tokens"));
                    openaiUsageObj.put("total_tokens", aiStats.getInt("total_tokens"));
                    dataObj.put("usage", openaiUsageObj);
                }
            }
            dataObj.put("choices", choicesArr);
            // The stream flag marks the object as folded; getResponse copies it via optBoolean.
            dataObj.put("stream", true);
            LOGGER.log(Level.FINE, "Data Object {0}", String.valueOf(dataObj));
            return dataObj;
        }
        return null;
    }
}
