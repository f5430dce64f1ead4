/*
 * Turns an OpenAI chat or text completion reply into the library's TextGeneration model, and
 * handles streaming in both directions. While a stream runs, processStreamChunk reads raw
 * server-sent "data: " lines and maps each JSON chunk, through processStreamObject, to a
 * vendor-neutral event that holds either text under "data" or token usage under "metadata".
 * getResponse first runs OpenAIUtil.checkError, so API errors surface as exceptions rather than as
 * empty results. When the parsed reply is flagged "stream": true, getResponse uses
 * convertStreamDataToCompletion to fold the "data" array of such events back into one completion,
 * then parses it like a normal reply.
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
 * Adds no state to TextGenerationImpl; its static methods build and fill instances.
 */
public class OpenAITextGenerationImpl extends TextGenerationImpl
{
    public static final Logger LOGGER = Logger.getLogger(OpenAITextGenerationImpl.class.getName());

    /**
     * Reads the JSON text under the map's "response" key; aiVendor is not used here. Metadata
     * missing from the reply gets defaults: object "chat.completion", created as the current epoch
     * second, model null and stream false.
     */
    public static TextGeneration getResponse(HashMap<String,Object> responseMap, String aiVendor) throws AIException
    {
        OpenAIUtil.checkError(responseMap);
        // String.valueOf lets a map value that is already a JSONObject parse the same way as JSON
        // text; checkError has already rejected text that is not a JSON object.
        JSONObject responseObj=new JSONObject(String.valueOf(responseMap.get("response")));
        /**If stream is true then convert data to object of completion **/
        if(responseObj.has("stream") && responseObj.getBoolean("stream")){
            responseObj = convertStreamDataToCompletion(responseObj);
        }
        List<Text> texts = new ArrayList<>();
        OpenAITextGenerationImpl textGeneration = new OpenAITextGenerationImpl();
        JSONArray responseList=null;
        if(responseObj.has("id"))
        {
            textGeneration.setId(responseObj.getString("id"));
        }
        textGeneration.setObject(responseObj.optString("object", "chat.completion"));
        textGeneration.setCreatedTime(responseObj.optLong("created", System.currentTimeMillis()/1000));
        textGeneration.setModel(responseObj.has("model")?responseObj.getString("model"):null);
        textGeneration.setStream(responseObj.optBoolean("stream"));
        // A fingerprint that getString rejects, such as JSON null, is logged and left unset rather
        // than failing the whole parse.
        if(responseObj.has("system_fingerprint")){
            try{
                String fingerPrint = responseObj.getString("system_fingerprint");
                textGeneration.setSystem_fingerprint(fingerPrint);
            }catch (org.json.JSONException e) {
                LOGGER.log(Level.SEVERE, "System finger print :: {0}", new Object[]{responseObj.get("system_fingerprint")});
            }
        }
        if(responseObj.has("usage"))
        {
            textGeneration.setUsage(new OpenAIUsageImpl(responseObj.getJSONObject("usage")));
        }
        // A reply with no "choices" array yields an empty data list, not an error.
        responseList = responseObj.optJSONArray("choices");
        if(responseList == null)
        {
            responseList = new JSONArray();
        }
        // Pre-sized with nulls so choices can be placed by their own "index" field in any order; a
        // slot stays null if no choice claims it, and an index outside 0 to length-1 makes set
        // throw IndexOutOfBoundsException.
        List<Text> indexTexts = new ArrayList<>(Collections.nCopies(responseList.length(), null));
        for(int i=0;i<responseList.length();i++)
        { 
            JSONObject responseDataObj=responseList.getJSONObject(i);
            OpenAITextImpl text=null;
            if(responseDataObj.has("message"))
            {
                JSONObject message = responseDataObj.getJSONObject("message");
                // Content that is null or absent marks a tool-call message: "tool_calls" must then
                // exist or getJSONArray throws JSONException, and each entry needs "id",
                // "function.name" and "function.arguments".
                if(!message.isNull("content")){
                    String content = message.getString("content");
                    text = new OpenAITextImpl(content,null);
                } else{
                    JSONArray toolCallsArr=message.getJSONArray("tool_calls");
                    ArrayList<Tool> toolCallList = new ArrayList<>();
                    for (int j = 0; j < toolCallsArr.length(); j++) {
                        JSONObject toolCallsObj = toolCallsArr.getJSONObject(j);
                        ToolImpl tool = new ToolImpl();
                        tool.setId(toolCallsObj.getString("id"));
                        JSONObject functionObj = toolCallsObj.getJSONObject("function");
                        FunctionImpl function = new FunctionImpl();
                        function.setName(functionObj.getString("name"));
                        function.setArguments(functionObj.getString("arguments"));
                        tool.setFunction(function);
                        toolCallList.add(tool);
                    }
                    // Tool-call results carry null text and null content.
                    text = new OpenAITextImpl(null, toolCallList);
                }
                // The finish reason is read only for chat "message" choices; legacy "text" choices
                // and rebuilt stream replies leave it unset.
                if(responseDataObj.has("finish_reason") && !responseDataObj.isNull("finish_reason")){
                    String fr;
                    String finishReasonStr = responseDataObj.getString("finish_reason");
                    if(finishReasonStr.equals("stop")){
                        fr = PlatformAIConstants.FinishReason.STOP.getLabel();
                    }
                    else if(finishReasonStr.equals("length")){
                        fr = PlatformAIConstants.FinishReason.MAXTOKENS.getLabel();
                    } 
                    else if(finishReasonStr.equals("tool_calls")){
                        fr = PlatformAIConstants.FinishReason.TOOL_CALLS.getLabel();
                    }
                    else if(finishReasonStr.equals("content_filter")){
                        fr = PlatformAIConstants.FinishReason.CONTENT_FILTER.getLabel();
                    } else {
                        // An unrecognised value is logged and mapped to STOP so a known label is
                        // still set.
                        LOGGER.log(Level.SEVERE, "Unknown finish reason {0}", finishReasonStr);
                        fr = PlatformAIConstants.FinishReason.STOP.getLabel();
                    }
                    text.setFinish_reason(fr);
                    // The generation-level finish reason is the first one met in choices order, so
                    // choices ending "length" then "stop" give MAXTOKENS overall.
                    if(textGeneration.getFinish_reason()==null)
                    {
                        textGeneration.setFinish_reason(fr);
                    }
                }
            }
            else if(responseDataObj.has("text"))
            {
                // Legacy completions and the rebuilt stream reply put the text directly on the
                // choice.
                text=new OpenAITextImpl(responseDataObj.getString("text"),null);
            }
            // A choice with an "index" goes into that slot, the others are appended in arrival
            // order, and a choice with neither "message" nor "text" is dropped.
            if(text!=null && responseList.getJSONObject(i).has("index"))
            { 
                indexTexts.set(responseDataObj.getInt("index"), text);
            } 
            else if(text!=null){ 
               texts.add(text); 
            }
        }
        // If any choice lacked an index, only the unindexed list is returned and indexed choices
        // are discarded; otherwise the slot list is used, which may hold null slots and is empty
        // when there were no choices.
        if(texts.isEmpty()){
            textGeneration.setData(indexTexts);
        }
        else{
            textGeneration.setData(texts);
        }
        return textGeneration;
    }
    /**
     * Process streamed response from OpenAI to convert it into format similar to response from other vendors.
     * @param eventsArr The Stream events received for which processing needs to be done.
     * @return Processed data
     */
    public static JSONArray processStreamChunk(JSONArray eventsArr){
        LOGGER.log(Level.FINE, "Events Array {0}", new String[]{String.valueOf(eventsArr)});
        // Null or empty input returns null rather than an empty array, so callers can tell no
        // events apart from events that produced nothing.
        if(eventsArr != null && eventsArr.length()>0){
            JSONArray resultArr = new JSONArray();
            for(int i=0; i< eventsArr.length(); i++){
                // Only entries whose text starts with "data: " are considered; other lines are
                // skipped.
                String data = eventsArr.optString(i);
                if(data != null && data.startsWith("data: ")){
                    // replaceFirst takes a regex, but "data: " has no special characters, so this
                    // strips just the leading prefix.
                    data = data.replaceFirst("data: ", "").trim();
                    // Payloads that are not a braced JSON object are ignored.
                    if(data.startsWith("{") && data.endsWith("}")){
                        // A malformed chunk, or a usage block missing a token count, is logged and
                        // dropped while later chunks still go through.
                        try{
                            JSONObject dataObj = new JSONObject(data);
                            JSONObject resultObj = processStreamObject(dataObj);
                            LOGGER.log(Level.FINE, "Stream Result Object {0}", new String[]{String.valueOf(resultObj)});
                            // A chunk with text goes under "data". A usage-only chunk goes under
                            // "metadata" alone, so it is kept for the rebuild but not forwarded.
                            if(resultObj != null && resultObj.has("results")){
                                JSONObject containerObj = new JSONObject();
                                containerObj.put("data", resultObj);
                                containerObj.put("event", "generate");
                                resultArr.put(containerObj); 
                            } else if(resultObj != null && resultObj.has("usage")){
                                JSONObject containerObj = new JSONObject();
                                containerObj.put("metadata", resultObj);
                                containerObj.put("event", "generate");
                                resultArr.put(containerObj);
                            }
                        }catch(JSONException je){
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
     * Process streamed object for a streaming request.This will convert the data to same format as other vendors.
     * @param streamObj The stream object to be processed.
     * @return Processed stream data
     */
    private static JSONObject processStreamObject(JSONObject streamObj){
        if(streamObj != null){
            JSONObject resultObj = new JSONObject();
            String text = null;
            // The chunk's "object" type decides where text is read: delta.content for chat chunks,
            // choice.text for text completions; any other type gives no text.
            String type = streamObj.optString("object");
            JSONArray choicesArr = streamObj.optJSONArray("choices");
            if(choicesArr != null){
                // Only the first choice is read, so a stream carrying several choices keeps choice
                // 0 alone.
                JSONObject choiceObj = choicesArr.optJSONObject(0);
                if(choiceObj != null){
                    if(choiceObj.has("delta") && "chat.completion.chunk".equalsIgnoreCase(type)){
                        JSONObject deltaObj = choiceObj.getJSONObject("delta");
                        text = deltaObj.optString("content");
                    }else if("text_completion".equalsIgnoreCase(type)){
                        text = choiceObj.optString("text");
                    }
                }
                // Empty text, such as a role-only first delta or a final chunk with no content,
                // adds no "results", so the chunk is forwarded only if it carries usage.
                if(text != null && !text.isEmpty()){
                    JSONArray resultsArr = new JSONArray();
                    resultsArr.put(text);
                    resultObj.put("results", resultsArr);
                }
            }
            // OpenAI token names are renamed to input, output and total under "ai_stats"; a
            // missing count makes getInt throw, which processStreamChunk catches.
            JSONObject usageJson = streamObj.optJSONObject("usage");
            if(usageJson != null){
                JSONObject aiStats = new JSONObject();
                aiStats.put("input_tokens", usageJson.getInt("prompt_tokens"));
                aiStats.put("output_tokens", usageJson.getInt("completion_tokens"));
                aiStats.put("total_tokens", usageJson.getInt("total_tokens"));
                JSONObject usageObj = new JSONObject();
                usageObj.put("ai_stats", aiStats);
                resultObj.put("usage", usageObj);
            }
            // Common metadata is copied onto every chunk, with a missing id or model stored as an
            // empty string and created as 0, so the rebuild can take it from whichever event comes
            // first.
            resultObj.put("id", streamObj.optString("id"));
            resultObj.put("model", streamObj.optString("model"));
            resultObj.put("object", "stream.chunk");
            if(streamObj.has("system_fingerprint") && !streamObj.isNull("system_fingerprint")){
                resultObj.put("system_fingerprint", streamObj.getString("system_fingerprint"));
            }
            resultObj.put("created", streamObj.optLong("created"));
            return resultObj;
        }
        return null;
    }
    /**
     * Convert the streamed data in cache to a completed response.
     * 
     * @param responseObj Response object from stream cache
     * @return The completion object from stream data object
     */
    private static JSONObject convertStreamDataToCompletion(JSONObject responseObj){
        LOGGER.log(Level.FINE, "Response Object {0}", new String[]{String.valueOf(responseObj)});
        // Returns null when there is no "data" array.
        if(responseObj != null && responseObj.has("data")){
            JSONArray responseArr = responseObj.getJSONArray("data");
            JSONObject dataObj = new JSONObject();
            StringBuilder textDataBuilder = new StringBuilder();//Initializing empty string builder to store combined streamed text
            for(int i=0; i< responseArr.length(); i++){
                JSONObject streamObj = responseArr.getJSONObject(i);
                // Each cached event is expected to be a container built by processStreamChunk, so
                // its payload sits under "data" for text or "metadata" for usage.
                JSONObject tempObj = streamObj.has("data") ? streamObj.getJSONObject("data") : (streamObj.has("metadata") ? streamObj.getJSONObject("metadata") : new JSONObject());
                // Events without "results" or "usage" are skipped entirely.
                if(tempObj.has("results") || tempObj.has("usage")){//adding other details from any of one stream data only(preferably first one) as those details would not differ in the streamed chunks.
                    if(!dataObj.has("id")){
                        dataObj.put("id", tempObj.optString("id"));
                    }
                    if(!dataObj.has("model")){
                        dataObj.put("model", tempObj.optString("model"));
                    }
                    if(!dataObj.has("object")){
                        dataObj.put("object", tempObj.optString("object"));
                    }
                    // optString stores a missing fingerprint as an empty string, so getResponse
                    // later sets an empty fingerprint rather than none.
                    if(!dataObj.has("system_fingerprint")){
                        dataObj.put("system_fingerprint", tempObj.optString("system_fingerprint"));
                    }
                    if(!dataObj.has("created")){
                        dataObj.put("created", tempObj.optLong("created"));
                    }
                    JSONArray resultArr = tempObj.optJSONArray("results");
                    // Text is concatenated in event order, so "Hel" then "lo" gives "Hello";
                    // usage-only events add nothing.
                    textDataBuilder.append(resultArr != null ? resultArr.optString(0, "") : "");
                    if(tempObj.has("usage")){
                        JSONObject usageJson = tempObj.getJSONObject("usage");
                        JSONObject openaiUsageObj = new JSONObject();
                        // The ai_stats names are mapped back to prompt, completion and total
                        // tokens so getResponse can read them through OpenAIUsageImpl.
                        JSONObject aiStats = usageJson.getJSONObject("ai_stats");
                        openaiUsageObj.put("prompt_tokens", aiStats.getInt("input_tokens"));
                        openaiUsageObj.put("completion_tokens", aiStats.getInt("output_tokens"));
                        openaiUsageObj.put("total_tokens", aiStats.getInt("total_tokens"));
                        // Each event that carries usage overwrites the previous one, so the last
                        // such event's counts win.
                        dataObj.put("usage", openaiUsageObj);
                    }
                }
            }
            // The rebuilt reply has exactly one choice with a plain "text" field and no index or
            // finish reason, which getResponse handles through its legacy text branch.
            JSONArray choicesArr = new JSONArray();
            choicesArr.put(new JSONObject().put("text", textDataBuilder.toString()));
            dataObj.put("choices", choicesArr);
            // Keeping "stream": true makes getResponse mark the generation as streamed.
            dataObj.put("stream", true);
            LOGGER.log(Level.FINE, "Data Object {0}", new String[]{String.valueOf(dataObj)});
            return dataObj;
        }
        return null;
    }
}
