/*
 * Converts request and response JSON between each AI vendor's shape and one unified shape, all
 * through stateless static methods. getInputDataTransformed copies a request and adds a "text"
 * field or, for the chat endpoint, a vendor-formatted message array via setChatData and its two
 * formatters. getOutputDataTransformed reduces a vendor response to ai_vendor, model, usage and a
 * flat "results" array. getUnifiedOutputDataTransformedForClient wraps a response under "data" for
 * the client. getOpenAIFormatData rebuilds a TextGeneration as an OpenAI-style completion and
 * unmasks PII through the given handler.
 */
package com.zoho.platformai.ai.responseparser;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.model.Function;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.pii.PIIResponseHandler;
import com.zoho.platformai.common.util.CommonUtil;
import com.zoho.platformai.constants.Endpoint;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlatformAITransformer {

    private static final Logger LOGGER = Logger.getLogger(PlatformAITransformer.class.getName());

    public static JSONObject getInputDataTransformed(JSONObject inputObj) {

        // Re-parsing the serialized input gives a separate copy, so the puts below never change
        // the caller's inputObj.
        JSONObject transformed_data = new JSONObject(inputObj.toString());

        String aiVendor = inputObj.getString("ai_vendor");
        // Vendors in neither list are returned as an unchanged copy; a missing "ai_vendor" or
        // "category" key makes getString throw JSONException.
        if (aiVendor.equals("openai") || aiVendor.equals("azure_oai") || aiVendor.equals("anthropic") || aiVendor.equals("deepseek") || aiVendor.equals("google_ai") || aiVendor.equals("siliconflow") || aiVendor.equals("ollama")) {
            String category = inputObj.getString("category");
            String content = null;
            // getEndpoint returns an index into Endpoint.values(); a value outside that range
            // throws ArrayIndexOutOfBoundsException here.
            Endpoint endpointEnum = Endpoint.values()[Endpoint.getEndpoint(category)];
            switch(endpointEnum) {
                case CHAT: 
                    setChatData(aiVendor, transformed_data);
                    break;
                default:
                    // Every non-chat category for these vendors needs a string "content", which is
                    // mirrored into "text"; without it getString throws.
                    content = transformed_data.getString("content");
                    transformed_data.put("text", content);                   
            }  
        } else if (aiVendor.equals("google_palm") || aiVendor.equals("cohere") || aiVendor.equals("google_vertex") || aiVendor.equals("zia")) {
            String category = inputObj.getString("category");
            String content = null;
            // For these vendors the category is not checked: "content" is always required and
            // copied to "text".
            content = transformed_data.getString("content");
            transformed_data.put("text", content);
        }
        LOGGER.log(Level.FINE, "Inside Transformer Layer after content unification: {0}", transformed_data);
        return transformed_data;
    }

    /**
     * Replaces or adds the chat array in place on the copied request, choosing the message layout
     * by vendor.
     */
    private static void setChatData(String vendor, JSONObject tranformedData) {

        JSONArray chat_array = new JSONArray();
        String category = tranformedData.getString("category");

        // google_ai is the only vendor here needing Google's parts layout; every other listed
        // vendor takes the OpenAI role/content layout.
        switch (vendor) {
            case "openai":
            case "azure_oai":
            case "anthropic":
            case "deepseek":
            case "siliconflow":
            case "ollama":
                chat_array = formatChatForOpenAI(tranformedData);
                break;
            case "google_ai":
                chat_array = formatChatForGoogleAI(tranformedData);
                break;
        }

        // The array is stored under the key named by the category value, so when that value is
        // "chat" it overwrites the caller's original chat array.
        tranformedData.put(category, chat_array);
    }

    /**
     * Passes an existing "chat" array through as the same instance; otherwise builds a two-message
     * conversation from "content".
     */
    private static JSONArray formatChatForOpenAI(JSONObject transformedData) {

        JSONArray chatArray = new JSONArray();

        if (transformedData.has("chat")) {
            return transformedData.getJSONArray("chat");
        } else {
            String content = transformedData.optString("content", "");

            // Empty or missing content yields an empty array rather than a lone system prompt.
            if (!content.isEmpty()) {
                JSONObject systemMsg = new JSONObject();
                systemMsg.put("role", "system");
                // A fixed system prompt goes ahead of the user's text, e.g. content "Hi" gives
                // [{system, "You are a helpful assistant."}, {user, "Hi"}].
                systemMsg.put("content", "You are a helpful assistant.");
                chatArray.put(systemMsg);
                // User message
                JSONObject userMsg = new JSONObject();
                userMsg.put("role", "user");
                userMsg.put("content", content);
                chatArray.put(userMsg);
            }
        }
        return chatArray;

    }

    /**
     * Builds Google's contents layout, where each message carries its text inside a "parts" array
     * instead of a flat "content" string.
     */
    private static JSONArray formatChatForGoogleAI(JSONObject transformedData) {

        JSONArray chatArray = new JSONArray();

        if (transformedData.has("chat")) {
            JSONArray originalChat = transformedData.getJSONArray("chat");

            // Convert OpenAI format to Google AI format
            for (int i = 0; i < originalChat.length(); i++) {
                JSONObject originalMsg = originalChat.getJSONObject(i);
                JSONObject message = new JSONObject();
                String role = originalMsg.getString("role");
                // System messages are dropped because this layout has no system role here; e.g.
                // [{system,"Be brief"},{user,"Hi"}] becomes [{role:"user", parts:[{text:"Hi"}]}].
                if (!role.equals("system")) {
                    // Roles other than system are copied verbatim, so an "assistant" role keeps
                    // that name.
                    message.put("role", originalMsg.getString("role"));

                    JSONArray parts = new JSONArray();
                    JSONObject part = new JSONObject();
                    // Each message needs a string "content"; a missing or non-string value makes
                    // getString throw.
                    part.put("text", originalMsg.getString("content"));
                    parts.put(part);
                    message.put("parts", parts);
                    chatArray.put(message);
                }

            }
        } else {
            String content = transformedData.optString("content", "");
            // Without a chat array, a non-empty "content" becomes one user message; empty content
            // leaves the array empty.
            if (!content.isEmpty()) {
                // User message
                JSONObject userMsg = new JSONObject();
                userMsg.put("role", "user");
                JSONArray userParts = new JSONArray();
                JSONObject userPart = new JSONObject();
                userPart.put("text", content);
                userParts.put(userPart);
                userMsg.put("parts", userParts);
                chatArray.put(userMsg);
            }

        }

        return chatArray;

    }

    private static JSONArray formatForGoogleAI(String content) {

        JSONArray contentsArray = new JSONArray();

        // User message
        JSONObject userMessage = new JSONObject();
        userMessage.put("role", "user");
        JSONArray userParts = new JSONArray();
        JSONObject userPart = new JSONObject();
        userPart.put("text", content);
        userParts.put(userPart);
        userMessage.put("parts", userParts);
        contentsArray.put(userMessage);

        return contentsArray;

    }

    /**
     * Builds a new object holding only the fields the callers read, rather than copying the
     * response.
     */
    public static JSONObject getOutputDataTransformed(JSONObject inputObj, JSONObject responseObj) {

        JSONObject transformed_data = new JSONObject();

        String aiVendor = inputObj.getString("ai_vendor");
        // The raw vendor string from the request is stored as whatever AIVendor.getAIVendor maps
        // it to, not as given.
        transformed_data.put("ai_vendor", PlatformAIConstants.AIVendor.getAIVendor(aiVendor));

        if (aiVendor.equals("openai") || aiVendor.equals("azure_oai") || aiVendor.equals("anthropic") || aiVendor.equals("google_ai") || aiVendor.equals("deepseek") || aiVendor.equals("siliconflow") || aiVendor.equals("ollama")) {

            String category = inputObj.getString("category");
            Endpoint endpointEnum = Endpoint.values()[Endpoint.getEndpoint(category)];
            switch (endpointEnum) {
                // Batch completions need created_time, model, usage and a "data" array whose
                // entries are themselves arrays; each inner array is kept whole as one result.
                case COMPLETION_BATCH: {
                    transformed_data.put("created_time", responseObj.getLong("created_time"));
                    transformed_data.put("model", responseObj.getString("model"));
                    JSONArray batchResult = new JSONArray();
                    JSONArray batchData = responseObj.getJSONArray("data");
                    for (int i = 0; i < batchData.length(); i++) {
                        batchResult.put(batchData.getJSONArray(i));
                    }
                    transformed_data.put("results", batchResult);
                    transformed_data.put("usage", responseObj.getJSONObject("usage"));
                    break;
                }

                // For images only each entry's "url" string is kept; model and usage are not
                // carried over.
                case IMAGE: {
                    transformed_data.put("created_time", responseObj.getLong("created_time"));
                    JSONArray img_result = new JSONArray();
                    JSONArray img_data = responseObj.getJSONArray("data");
                    for (int i = 0; i < img_data.length(); i++) {
                        img_result.put(img_data.getJSONObject(i).getString("url"));
                    }
                    transformed_data.put("results", img_result);
                    break;
                }

                default: {
                    // A missing created_time falls back to the current epoch milliseconds, unlike
                    // the batch and image cases, which require it.
                    transformed_data.put("created_time", responseObj.optLong("created_time", System.currentTimeMillis()));
                    transformed_data.put("model", responseObj.getString("model"));
                    JSONArray result = new JSONArray();
                    JSONArray data = responseObj.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject dataObj = data.getJSONObject(i);
                        // An entry's "data" string wins over its "text"; if neither exists,
                        // optString adds an empty string so result positions still match the data
                        // entries.
                        result.put(dataObj.has("data") ? dataObj.getString("data") : dataObj.optString("text"));
                    }
                    transformed_data.put("results", result);
                    transformed_data.put("usage", responseObj.getJSONObject("usage"));
                    // finish_reason is copied only when present and not JSON null, as getString on
                    // a null value would throw.
                    if (responseObj.has("finish_reason") && !responseObj.isNull("finish_reason")) {
                        transformed_data.put("finish_reason", responseObj.getString("finish_reason"));
                    }
                }
            }
        } else if (aiVendor.equals("google_palm") || aiVendor.equals("cohere") || aiVendor.equals("google_vertex") || aiVendor.equals("zia")) {
            // model and usage are optional for these vendors, but each "data" entry must hold a
            // string "data".
            if (responseObj.has("model")) {
                transformed_data.put("model", responseObj.getString("model"));
            }
            if (responseObj.has("usage")) {
                transformed_data.put("usage", responseObj.getJSONObject("usage"));
            }
            JSONArray result = new JSONArray();
            JSONArray data = responseObj.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                result.put(data.getJSONObject(i).getString("data"));
            }
            transformed_data.put("results", result);
        }
        LOGGER.log(Level.FINE, "Inside Transformer Layer after content dis-unification: {0}", transformed_data);
        return transformed_data;

    }

    /**
     * Wraps a response as {"data": {...}} for the client; the int endpoint indexes
     * Endpoint.values() directly.
     */
    public static JSONObject getUnifiedOutputDataTransformedForClient(JSONObject responseObj, int endpoint) {

        JSONObject response = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray results = new JSONArray();
        JSONObject usage = new JSONObject();
        JSONObject aiStats = new JSONObject();

        JSONArray resData = responseObj.getJSONArray("data");

        Endpoint endpointEnum = Endpoint.values()[endpoint];
        switch (endpointEnum) {
            case IMAGE: {
                // With is_revised_prompt true each image becomes an object carrying its type,
                // payload and revised prompt; otherwise results are bare strings.
                if (responseObj.has("is_revised_prompt") && responseObj.getBoolean("is_revised_prompt")) {
                    // The format is decided from the first entry only, so all entries must share
                    // it; an empty "data" array makes getJSONObject(0) throw JSONException.
                    if (resData.getJSONObject(0).has("url")) {
                        for (int i = 0; i < resData.length(); i++) {
                            JSONObject imageResp = new JSONObject();
                            imageResp.put("type", "url");
                            imageResp.put("url", resData.getJSONObject(i).getString("url"));
                            if (resData.getJSONObject(i).has("revised_prompt")) {
                                imageResp.put("revised_prompt", resData.getJSONObject(i).getString("revised_prompt"));
                            } else if (responseObj.has("content")) {
                                imageResp.put("revised_prompt", responseObj.getString("content"));
                            }
                            results.put(imageResp);
                        }
                    } else if (resData.getJSONObject(0).has("b64_json")) {
                        for (int i = 0; i < resData.length(); i++) {
                            JSONObject imageResp = new JSONObject();
                            imageResp.put("type", "b64_json");
                            imageResp.put("b64_json", resData.getJSONObject(i).getString("b64_json"));
                            if (resData.getJSONObject(i).has("revised_prompt")) {
                                imageResp.put("revised_prompt", resData.getJSONObject(i).getString("revised_prompt"));
                            } else if (responseObj.has("content")) {
                                imageResp.put("revised_prompt", responseObj.getString("content"));
                            }
                            results.put(imageResp);
                        }
                    }
                } else {
                    // An entry holding neither "url" nor "b64_json" leaves results empty without
                    // an error.
                    if (resData.getJSONObject(0).has("url")) {
                        for (int i = 0; i < resData.length(); i++) {
                            results.put(resData.getJSONObject(i).getString("url"));
                        }
                    } else if (resData.getJSONObject(0).has("b64_json")) {
                        for (int i = 0; i < resData.length(); i++) {
                            results.put(resData.getJSONObject(i).getString("b64_json"));
                        }
                    }
                }
                data.put("results", results);
                break;
            }
            default: {
                for (int i = 0; i < resData.length(); i++) {
                    // Only chat, embedding and rerank entries are copied whole; any other endpoint
                    // reaching here yields an empty messages array.
                    if (endpointEnum == Endpoint.CHAT || endpointEnum == Endpoint.EMBEDDING || endpointEnum == Endpoint.RERANK) {
                        results.put(resData.getJSONObject(i));
                    }
                }
                if (responseObj.has("usage")) {
                    // Vendor usage names map to client names: prompt_tokens to input_tokens,
                    // completion_tokens to output_tokens, total_tokens kept; each missing count
                    // becomes 0.
                    aiStats.put("input_tokens", responseObj.getJSONObject("usage").optInt("prompt_tokens", 0));
                    aiStats.put("output_tokens", responseObj.getJSONObject("usage").optInt("completion_tokens", 0));
                    aiStats.put("total_tokens", responseObj.getJSONObject("usage").optInt("total_tokens", 0));
                }
                // Nesting is {usage: {ai_stats: {...}}}, and each level is added only when
                // CommonUtil.isValidJSONObject accepts it.
                if (CommonUtil.isValidJSONObject(aiStats)) {
                    usage.put("ai_stats", aiStats);
                }
                data.put("messages", results);
                if (CommonUtil.isValidJSONObject(usage)) {
                    data.put("usage", usage);
                }
                if (responseObj.has("request_id")) {
                    data.put("request_id", responseObj.getString("request_id"));
                }
                // id, object and system_fingerprint are sent only for streamed responses; object
                // falls back to an empty string when absent.
                if (responseObj.optBoolean("stream", false)) {
                    if (responseObj.has("id")) {
                        data.put("id", responseObj.optString("id"));
                    }
                    data.put("object", responseObj.optString("object"));
                    if (responseObj.has("system_fingerprint") && !responseObj.isNull("system_fingerprint")) {
                        data.put("system_fingerprint", responseObj.getString("system_fingerprint"));
                    }
                }
                if (responseObj.has("model")) {
                    data.put("model", responseObj.getString("model"));
                }
                // stream is always written, defaulting to false, so the client can rely on the key
                // existing.
                data.put("stream", responseObj.optBoolean("stream", false));
            }
        }

        response.put("data", data);

        return response;

    }

    /**
     * Builds one choice per Text, with the choice index equal to its list position, e.g. three
     * texts give indexes 0, 1 and 2.
     */
    public static JSONObject getOpenAIFormatData(TextGeneration platformAIText, PIIResponseHandler pii) {
        
        JSONObject response = new JSONObject();
        response.put("id", platformAIText.getId());
        response.put("object", platformAIText.getObject());
        response.put("created", platformAIText.getCreated_time());
        response.put("model", platformAIText.getModel());
        response.put("system_fingerprint", platformAIText.getSystem_fingerprint());
        
        JSONObject usage = new JSONObject();
        // getUsage() must be non-null here or this throws NullPointerException.
        usage.put("prompt_tokens", platformAIText.getUsage().getPrompt_tokens());
        usage.put("completion_tokens", platformAIText.getUsage().getCompletion_tokens());
        usage.put("total_tokens", platformAIText.getUsage().getTotal_tokens());
        response.put("usage", usage);
        
        JSONArray choices = new JSONArray();
        List<Text> texts = platformAIText.getData();
        for (int i = 0; i < texts.size(); i++) {
            Text text = texts.get(i);
            JSONObject choice = new JSONObject();
            choice.put("index", i);
            JSONObject message = new JSONObject();
            message.put("role", text.getRole());
            List<Tool> tools = text.getTool_calls();
            
            // tool_calls is added only for a non-empty tool list; a null or empty list leaves the
            // message with content alone.
            if(tools != null && !tools.isEmpty()) {
                // Content goes through pii.unmaskPII in both branches, so pii must be non-null
                // even when no tools are present.
                message.put("content", pii.unmaskPII(text.getContent()));
                
                JSONArray toolCalls = new JSONArray();
                for(int j = 0; j < tools.size(); j++) {
                    Tool tool = tools.get(j);
                    JSONObject toolObj = new JSONObject();
                    toolObj.put("id", tool.getId());
                    toolObj.put("type", tool.getType());
                    // A tool's index is written only when set, leaving the key out rather than
                    // writing null.
                    if(tool.getIndex() != null) {
                        toolObj.put("index", tool.getIndex());
                    }
                    Function function = tool.getFunction();
                    if(function != null) {
                        JSONObject func = new JSONObject();
                        func.put("name", function.getName());
                        // Function arguments are unmasked too, since masked values may appear
                        // inside the arguments the model generated.
                        func.put("arguments", pii.unmaskPII(function.getArguments()));
                        toolObj.put("function", func);
                    }
                    toolCalls.put(toolObj);
                }
                message.put("tool_calls", toolCalls);
            }
            else {
                message.put("content", pii.unmaskPII(text.getContent()));
            }
            if(text.getReasoning_content() != null) {
                // reasoning_content is copied as is, without PII unmasking, and only when
                // non-null.
                message.put("reasoning_content", text.getReasoning_content());
            }
            choice.put("message", message);
            choice.put("finish_reason", text.getFinish_reason());
            choices.put(choice);
        }
        response.put("choices", choices);
        
        return response;
    }
}
