/*
 * Turns one chat request JSON into a ChatReadingImpl. It first builds a role map for the
 * configured vendor, then picks one of two parsers by the configured endpoint and data format.
 * getChat reads the native shape and also writes a prompt_text field back into the input object.
 * getChatFromOpenAIFormat reads OpenAI-style messages and gathers system text into the context.
 * Both parsers pass context, message text, tool arguments and tool results through the
 * PIIResponseHandler before storing them. The parsers read roleMap, so they need init to have run
 * first; getChatData calls it, but a direct call to either public parser does not.
 */
package com.zoho.platformai.ai.connector;

import com.zoho.platformai.ai.constants.CohereConstants;
import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIMessageAttachment;
import com.zoho.platformai.ai.model.AIMessageContent;
import com.zoho.platformai.ai.model.ChatReadingImpl;
import com.zoho.platformai.ai.model.FunctionChoiceImpl;
import com.zoho.platformai.ai.model.FunctionImpl;
import com.zoho.platformai.ai.model.Message;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolChoiceImpl;
import com.zoho.platformai.ai.model.ToolImpl;
import com.zoho.platformai.ai.model.ToolResulImpl;
import com.zoho.platformai.ai.model.ToolResult;
import com.zoho.platformai.ai.pii.PIIResponseHandler;
import com.zoho.platformai.common.util.CommonUtil;
import com.zoho.platformai.constants.Endpoint;
import com.zoho.platformai.constants.ResponseFormatType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Formatter that converts provider-specific chat payloads into the internal {@link ChatReadingImpl}
 * representation.
 *
 * <p>The formatter is vendor-aware and also supports OpenAI-compatible message shapes.
 */
public class DataFormatter {

    /**
     * Compared with AIVendor ordinals: the OPENAI ordinal selects the OpenAI-compatible parser,
     * and any other value selects the native one.
     */
    private Integer dataFormat;
    /**
     * Stays null until init runs, and init replaces it on every getChatData call.
     */
    private Map<String, String> roleMap;
    /**
     * Used as an index into AIVendor.values(), so it must be a valid ordinal.
     */
    private Integer aiVendor;
    /**
     * Compared with Endpoint ordinals; only the CHAT ordinal leads to any parsing.
     */
    private Integer endpoint;
    /**
     * Masks the context, message and part text, tool-call arguments and tool-result content before
     * they reach chatData.
     */
    private PIIResponseHandler pii;

    /**
     * Creates a formatter for one specific vendor/endpoint combination.
     */
    public DataFormatter(Integer aiVendor, Integer endpoint, Integer dataFormat, PIIResponseHandler pii) {
        // Only stores the settings; the role map is built later, in init.
        this.aiVendor = aiVendor;
        this.endpoint = endpoint;
        this.dataFormat = dataFormat;
        this.pii = pii;
    }

    /**
     * Initializes vendor-specific role mappings used while normalizing chat messages.
     */
    private void init() {
        // A value outside the enum's range throws ArrayIndexOutOfBoundsException, and a null
        // aiVendor fails when it is unboxed.
        PlatformAIConstants.AIVendor aiVendorEnum = PlatformAIConstants.AIVendor.values()[aiVendor];
        // A new map on each call means a reused formatter gets no stale entries.
        this.roleMap = new HashMap<>();
        switch (aiVendorEnum) {
            // These vendors keep every role as sent, including both the "tools" and "tool"
            // spellings.
            case DEEPSEEK, AZURE_OAI, SILICONFLOW, OPENAI -> {
                roleMap.put("user", "user");
                roleMap.put("assistant", "assistant");
                roleMap.put("tools", "tools");
                roleMap.put("tool", "tool");
            }

            // There is no "tools" key here, so getChat gives such a message a null role, while the
            // OpenAI parser keeps "tools" as sent.
            case ANTHROPIC -> {
                roleMap.put("user", "user");
                roleMap.put("assistant", "assistant");
                //Anthropic expects tool role to be user
                roleMap.put("tool", "user");
            }

            // Both tool spellings map to the same Cohere tool label.
            case COHERE -> {
                roleMap.put("user", CohereConstants.Roles.USER.label);
                roleMap.put("assistant", CohereConstants.Roles.ASSISTANT.label);
                roleMap.put("tools", CohereConstants.Roles.TOOL.label);
                roleMap.put("tool", CohereConstants.Roles.TOOL.label);
            }

            // Google names the assistant "model", so "assistant" becomes "model" in both parsers.
            case GOOGLE_AI, GOOGLE_VERTEX -> {
                roleMap.put("user", "user");
                roleMap.put("assistant", "model");
                //Google ai expects tool role to be user
                roleMap.put("tool", "user");
            }

            // Only user and assistant are mapped, so tool roles are null in getChat and unchanged
            // in the OpenAI parser.
            case ZIA -> {
                roleMap.put("user", "user");
                roleMap.put("assistant", "assistant");
            }

            case OLLAMA -> {
                roleMap.put("user", "user");
                roleMap.put("assistant", "assistant");
                roleMap.put("tool", "tool");
            }

            // Other vendors get an empty map: getChat then sets every role to null, and the OpenAI
            // parser keeps each role as sent.
            default -> {
            }
        }
    }

    /**
     * Converts a chat payload based on the configured endpoint/format and writes values into {@code chatData}.
     *
     * <p>For chat endpoints this method delegates to either the native format parser or the OpenAI-compatible
     * parser, depending on the configured data format.
     */
    public void getChatData(JSONObject inputObj, ChatReadingImpl chatData) throws AIException {
        // Runs before either parser because both read roleMap.
        init();
        // For any other endpoint the method returns and leaves chatData untouched.
        if (endpoint == Endpoint.CHAT.ordinal()) {
            // The data format is coded as a vendor ordinal, so only the OPENAI value means the
            // OpenAI message shape.
            if (dataFormat == PlatformAIConstants.AIVendor.OPENAI.ordinal()) {
                getChatFromOpenAIFormat(inputObj, chatData);
            } else {
                getChat(inputObj, chatData);
            }
        }

    }

    /**
     * Parses the native chat request format and populates messages, tools, tool choice, response format,
     * stop sequences, and context in {@link ChatReadingImpl}.
     *
     * <p>The method also normalizes vendor roles from {@code roleMap} and stores the concatenated
     * {@code prompt_text} in the input object.
     */
    public void getChat(JSONObject inputObj, ChatReadingImpl chatData) throws AIException {
        // The masked context is also the prefix of prompt_text.
        if (inputObj.has("context")) {
            chatData.setContext(pii.maskPII(inputObj.getString("context")));
        }
        
        // A request without a "messages" array throws the JSON library's exception, not an
        // AIException.
        JSONArray messages = inputObj.getJSONArray("messages");
        // Collects each message's plain text, in order, for prompt_text.
        String content = "";
        ArrayList<Message> messageList = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            Message messagePojo = new Message();

            // The lookup is exact-case with no fallback, so a role missing from roleMap, such as
            // "system", becomes null.
            String role = roleMap.get(message.getString("role"));
            String text = "";
            // Only the first key present among contents, tool_calls, tool_results and content is
            // used. A message with none of them is still added, with no role and no text.
            if (message.has("contents")) {
                JSONArray contentsArray = message.getJSONArray("contents");
                StringBuilder sb = new StringBuilder();
                List<AIMessageContent> aiMessageContents = new ArrayList<>();
                for (int j = 0; j < contentsArray.length(); j++) {
                    AIMessageContent aiMessageContent = new AIMessageContent();
                    JSONObject item = contentsArray.getJSONObject(j);
                    String type = item.optString("type");
                    aiMessageContent.setType(type);
                    // An attachment part nests an object under a key named after the part type,
                    // and that object's "type" names the key that holds the data. For example,
                    // {"type":"image","image":{"type":"url","url":"u"}} yields attachment type
                    // "url" and data "u". This match is case-sensitive, unlike the text check
                    // below.
                    if (type.equals("image") || type.equals("file")) {
                        AIMessageAttachment aiMessageImg = new AIMessageAttachment();
                        var attachmentJson = item.getJSONObject(type);
                        if (!attachmentJson.has("type")) {
                            throw new AIException("content.type Missing");
                        }
                        String imageType = attachmentJson.getString("type");
                        aiMessageImg.setType(imageType);
                        if (!attachmentJson.has(imageType)) {
                            throw new AIException("attachment.type Missing");
                        }
                        aiMessageImg.setData(attachmentJson.getString(imageType));
                        aiMessageContent.setAttachment(aiMessageImg);
                    } else {
                        // A part that is neither an attachment nor text, or a text part without
                        // "text", is still kept with only its type set.
                        if ("text".equalsIgnoreCase(type)) {
                            if (item.has("text")) {
                                // The builder feeds prompt_text, while the stored part text goes
                                // through maskPII.
                                sb.append(item.getString("text"));
                                aiMessageContent.setType(item.optString("type"));
                                aiMessageContent.setText(pii.maskPII(item.getString("text")));
                                //gemini thought signature
                                if(item.has("thought_signature")) {
                                    aiMessageContent.setThought_signature(item.getString("thought_signature"));
                                }
                            }
                        }
                    }
                    aiMessageContents.add(aiMessageContent);
                }
                messagePojo.setContents(aiMessageContents);
                messagePojo.setRole(role);
                // Parts are joined with no separator and only the ends are trimmed, so "Hi " and
                // "there" give "Hi there".
                text = sb.toString().trim();
            } else if (message.has("tool_calls")) {
                JSONArray toolCalls = message.getJSONArray("tool_calls");
                List<Tool> toolsList = new ArrayList<>();
                // Tool calls accumulate across messages in the list stored on chatData; each
                // message gets a copy of only its own calls.
                if (CommonUtil.isValidArrayList(chatData.getMessageTools())) {
                    // Reusing the stored list means this call appends to the same list object that
                    // chatData holds.
                    toolsList = chatData.getMessageTools();
                }
                for (int j = 0; j < toolCalls.length(); j++) {
                    JSONObject toolCall = toolCalls.getJSONObject(j);
                    ToolImpl toolCallImpl = new ToolImpl();
                    // optString yields an empty string when "id" is absent.
                    toolCallImpl.setId(toolCall.optString("id"));
                    if (toolCall.has("type")) {
                        toolCallImpl.setType(toolCall.getString("type"));
                    }
                    toolCallImpl.setRole(role);

                    JSONObject function = toolCall.getJSONObject("function");
                    FunctionImpl functionImpl = new FunctionImpl();
                    // "arguments" is required and throws when missing; "name" is optional and
                    // becomes null.
                    functionImpl.setArguments(pii.maskPII(function.getString("arguments")));
                    functionImpl.setName(function.has("name") ? function.getString("name") : null);
                    toolCallImpl.setFunction(functionImpl);

                    //gemini thought signature
                    if(toolCall.has("thought_signature")) {
                        toolCallImpl.setThought_signature(toolCall.getString("thought_signature"));
                    }

                    // The index is the message's position in "messages", not the call's position
                    // within tool_calls.
                    toolCallImpl.setIndex(i);
                    toolsList.add(toolCallImpl);
                }
                chatData.setMessageTools(toolsList);
                // The new calls are always the tail of the shared list. With 2 earlier calls and 1
                // here the list holds 3, and subList(2, 3) copies just this call.
                messagePojo.setTools(new ArrayList<>(toolsList.subList(toolsList.size() - toolCalls.length(), toolsList.size())));
                messagePojo.setRole(role);
            } else if (message.has("tool_results")) {
                JSONArray toolResults = message.getJSONArray("tool_results");
                List<ToolResult> toolResultList = new ArrayList<>();
                // As with tool calls, tool results accumulate in one list on chatData, and each
                // message gets a copy of only its own results.
                if (CommonUtil.isValidArrayList(chatData.getMessageToolResults())) {
                    toolResultList = chatData.getMessageToolResults();
                }

                for (int j = 0; j < toolResults.length(); j++) {
                    JSONObject toolResult = toolResults.getJSONObject(j);
                    ToolResulImpl tr = new ToolResulImpl();
                    // The id is set only when "id" is present, so it stays unset rather than
                    // empty.
                    if(toolResult.has("id"))
                        tr.setId(toolResult.optString("id"));
                    tr.setRole(role);
                    if (toolResult.has("type"))
                        tr.setType(toolResult.getString("type"));
                    // "content" is required; a result without it throws the JSON library's
                    // exception.
                    tr.setContent(pii.maskPII(toolResult.getString("content")));
                    if (toolResult.has("name"))
                        tr.setName(toolResult.getString("name"));
                    if (toolResult.has("is_success"))
                        tr.setSuccess(toolResult.getBoolean("is_success"));
                    // As with tool calls, the index records the message position.
                    tr.setIndex(i);
                    toolResultList.add(tr);
                }
                chatData.setMessageToolResults(toolResultList);
                // The same tail-copy rule applies: subList takes only the results this message
                // added.
                messagePojo.setToolResults(new ArrayList<>(toolResultList.subList(toolResultList.size() - toolResults.length(), toolResultList.size())));
                messagePojo.setRole(role);
            } else if (message.has("content")) {
                // The text as received goes into prompt_text, and the message stores the masked
                // copy.
                text = message.getString("content");
                messagePojo.setContent(pii.maskPII(text));
                messagePojo.setRole(role);
                //gemini thought signature
                if(message.has("thought_signature")) {
                    messagePojo.setThought_signature(message.getString("thought_signature"));
                }
            }

            content += text;
            messageList.add(messagePojo);
        }

        chatData.setMessages(messageList);
        // Context and message texts are joined with no separator: context "Be brief" and messages
        // "Hi" and "Ok" give "Be briefHiOk".
        inputObj.put("prompt_text", (chatData.getContext() != null ? chatData.getContext() : "") + content);

        // Each tool needs a "type" string; getString throws when it is absent.
        if (inputObj.has("tools")) {
            JSONArray tools = inputObj.getJSONArray("tools");
            List<Tool> toolList = new ArrayList<>();

            for (int i = 0; i < tools.length(); i++) {
                JSONObject toolObj = tools.getJSONObject(i);
                ToolImpl tool = new ToolImpl();
                // A tool whose type is not "function" is still added, as an empty ToolImpl, so
                // tool positions match the request.
                if ("function".equals(toolObj.getString("type"))) {
                    tool.setType("function");
                    if (!toolObj.has("function")) {
                        throw new AIException("Missing 'function' in tool object");
                    }

                    JSONObject functionObj = toolObj.getJSONObject("function");
                    FunctionImpl function = new FunctionImpl();
                    // name, description and parameters are all required, and any missing one
                    // throws the JSON library's exception.
                    function.setName(functionObj.getString("name"));
                    function.setDescription(functionObj.getString("description"));
                    function.setParameters(functionObj.getJSONObject("parameters"));
                    tool.setFunction(function);
                }
                toolList.add(tool);
            }
            chatData.setTools(toolList);
        }

        // The native shape nests the choice as {"function":{"type":...,"names":[...]}}.
        if (inputObj.has("tool_choice")) {
            JSONObject toolChoiceObj = inputObj.getJSONObject("tool_choice");
            ToolChoiceImpl toolChoice = new ToolChoiceImpl();

            // Without a "function" key, the stored ToolChoiceImpl carries no function choice.
            if (toolChoiceObj.has("function")) {
                JSONObject functionChoice = toolChoiceObj.getJSONObject("function");
                if (functionChoice.has("type")) {
                    String type = functionChoice.getString("type");
                    FunctionChoiceImpl functionChoiceImpl = new FunctionChoiceImpl();
                    functionChoiceImpl.setType(type);

                    // When "names" is absent an empty array stands in, so names is never null
                    // below.
                    JSONArray names = functionChoice.optJSONArray("names", new JSONArray());
                    // "none" and "auto" ignore any names. Another type, such as "required" with
                    // ["get_weather"], keeps the listed names.
                    if (type.equals("none") || type.equals("auto")) {
                        functionChoiceImpl.setFunctions(Collections.emptyList());
                    } else {
                        List<String> nameList = new ArrayList<>();
                        for (int i = 0; i < names.length(); i++) {
                            nameList.add(names.getString(i));
                        }
                        functionChoiceImpl.setFunctions(nameList);
                    }

                    // This check runs after the branch, so whenever CommonUtil rejects the names
                    // array the function list is emptied, whatever the type.
                    if (CommonUtil.isInValidJSONArray(names)) {
                        functionChoiceImpl.setFunctions(Collections.emptyList());
                    }

                    toolChoice.setFunctionChoice(functionChoiceImpl);
                } else {
                    // A function object without "type" defaults to "auto" with no functions.
                    FunctionChoiceImpl functionChoiceImpl = new FunctionChoiceImpl();
                    functionChoiceImpl.setType("auto");
                    functionChoiceImpl.setFunctions(Collections.emptyList());
                    toolChoice.setFunctionChoice(functionChoiceImpl);
                }
            }

            chatData.setToolChoice(toolChoice);
        }

        if (inputObj.has("stop_sequences")) {
            // Accepts either one string or an array of strings; any other JSON type is ignored.
            Object stopObj = inputObj.get("stop_sequences");
            List<String> stopSequences = new ArrayList<>();

            // A non-string element makes getString throw.
            if (stopObj instanceof JSONArray stopArray) {
                for (int i = 0; i < stopArray.length(); i++) {
                    stopSequences.add(stopArray.getString(i));
                }
            } else if (stopObj instanceof String) {
                stopSequences.add((String) stopObj);
            }
            
            // Stop sequences are stored only when CommonUtil.isValidArrayList accepts the list.
            if (CommonUtil.isValidArrayList(stopSequences)) {
                chatData.setStopSequeces(stopSequences);
            }
        }

        // "type" is required; a type other than the JSON-schema label stores only the type.
        if (inputObj.has("response_format")) {
            JSONObject responseFormat = inputObj.getJSONObject("response_format");
            if (!responseFormat.has("type")) {
                throw new AIException("response_format.type Missing");
            }
            String responseFormatType = responseFormat.getString("type");
            chatData.setResponseFormatType(responseFormatType);

            // A missing json_schema object throws the JSON library's exception before the
            // parameters check.
            if (responseFormatType.equals(ResponseFormatType.JSON_SCHEMA.label)) {
                JSONObject jsonSchema = responseFormat.getJSONObject("json_schema");
                if (!jsonSchema.has("parameters")) {
                    throw new AIException("response_format.json_schema.parameters Missing");
                }
                JSONObject parameters = jsonSchema.getJSONObject("parameters");
                chatData.setResponseFormatSchema(parameters);
            }
        }
    }

    /**
     * Parses OpenAI-compatible chat payloads and maps them into the internal {@link ChatReadingImpl}
     * structure.
     *
     * <p>This method consumes OpenAI-style fields such as {@code tool_calls}, {@code function_call},
     * {@code content} arrays with {@code image_url} parts, {@code tools}, {@code tool_choice},
     * and {@code response_format}, and normalizes them into internal models used by providers.
     * System message text is accumulated into {@code context}.
     */
    public void getChatFromOpenAIFormat(JSONObject inputObj, ChatReadingImpl chatData) throws AIException {
        // This value can be replaced below if any system text is found.
        if (inputObj.has("context")) {
            chatData.setContext(pii.maskPII(inputObj.getString("context")));
        }
        JSONArray messages = inputObj.getJSONArray("messages");
        ArrayList<Message> messageList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            Message messagePojo = new Message();
            JSONObject message = messages.getJSONObject(i);
            // Read as Object because content may be a string, an array of parts, or absent.
            Object content = message.opt("content");
            String role = message.getString("role");
            // The lookup is lowercase and falls back to the role as sent. "Assistant" under Google
            // becomes "model", while "system" stays "system" so the system checks below still
            // match it.
            if (CommonUtil.isValidString(role)) {
                role = roleMap.getOrDefault(role.toLowerCase(), role);
            }

            messagePojo.setRole(role);

            // Only the first key present among tool_calls, function_call and tool_call_id is used,
            // and the content forms are checked only when none of these is present.
            if (message.has("tool_calls")) {
                JSONArray toolCalls = message.getJSONArray("tool_calls");
                List<Tool> toolsList = new ArrayList<>();

                for (int j = 0; j < toolCalls.length(); j++) {
                    JSONObject toolCall = toolCalls.getJSONObject(j);
                    ToolImpl toolImpl = new ToolImpl();
                    toolImpl.setId(toolCall.optString("id"));
                    // Unlike the native parser, "type", "name" and "arguments" are all required
                    // here.
                    toolImpl.setType(toolCall.getString("type"));

                    JSONObject function = toolCall.getJSONObject("function");
                    FunctionImpl functionImpl = new FunctionImpl();
                    functionImpl.setName(function.getString("name"));
                    functionImpl.setArguments(pii.maskPII(function.getString("arguments")));

                    toolImpl.setIndex(i);
                    toolImpl.setRole(role);
                    toolImpl.setFunction(functionImpl);
                    if(toolCall.has("thought_signature")) {
                        toolImpl.setThought_signature(toolCall.getString("thought_signature"));
                    }
                    toolsList.add(toolImpl);

                }
                // Each message keeps only its own calls; nothing is added to chatData's tool list.
                messagePojo.setTools(toolsList);
            } else if (message.has("function_call")) {
                JSONObject functionCall = message.getJSONObject("function_call");
                ToolImpl toolImpl = new ToolImpl();
                // The older function_call shape holds one call; its id falls back to "legacy" when
                // the message has no tool_call_id.
                toolImpl.setId(message.optString("tool_call_id", "legacy"));
                toolImpl.setType("function");

                FunctionImpl functionImpl = new FunctionImpl();
                functionImpl.setName(functionCall.getString("name"));
                functionImpl.setArguments(pii.maskPII(functionCall.getString("arguments")));

                toolImpl.setIndex(i);
                toolImpl.setRole(role);
                toolImpl.setFunction(functionImpl);
                messagePojo.setTools(Collections.singletonList(toolImpl));
            } else if (message.has("tool_call_id")) {
                // A message with tool_call_id is read as one tool result; "content" is optional
                // here and becomes null when absent.
                String tool_call_id = message.optString("tool_call_id");
                List<ToolResult> toolResultList = new ArrayList<>();
                // When chatData already has results, this result is appended to that list and the
                // message refers to it. Otherwise the message gets a new list holding only this
                // result, which is not stored back on chatData.
                if (CommonUtil.isValidArrayList(chatData.getMessageToolResults())) {
                    toolResultList = chatData.getMessageToolResults();
                }
                ToolResulImpl tr = new ToolResulImpl();
                tr.setId(tool_call_id);
                tr.setRole(role);
                tr.setContent(message.has("content") ? pii.maskPII(message.getString("content")) : null);
                if (message.has("name"))
                    tr.setName(message.getString("name"));
                if (message.has("is_success"))
                    tr.setSuccess(message.getBoolean("is_success"));
                tr.setIndex(i);
                toolResultList.add(tr);

                messagePojo.setToolResults(toolResultList);
            } else if (content instanceof JSONArray) {
                // This reads the same array that content already holds.
                JSONArray contentsArray = message.getJSONArray("content");
                List<AIMessageContent> aiMessageContents = new ArrayList<>();
                for (int j = 0; j < contentsArray.length(); j++) {
                    AIMessageContent aiMessageContent = new AIMessageContent();
                    JSONObject item = contentsArray.getJSONObject(j);
                    String type = item.optString("type");
                    aiMessageContent.setType(type);
                    // An image_url part {"type":"image_url","image_url":{"url":...}} is stored as
                    // type "image" with attachment type "url".
                    if (type.equalsIgnoreCase("image_url")) {
                        aiMessageContent.setType("image");
                        AIMessageAttachment aiMessageImg = new AIMessageAttachment();
                        // The key is read with the part's own spelling, so a part typed
                        // "IMAGE_URL" must nest its object under "IMAGE_URL".
                        var attachmentJson = item.getJSONObject(type);
                        aiMessageImg.setType("url");
                        if (!attachmentJson.has("url")) {
                            throw new AIException("image_url.url Missing");
                        }
                        aiMessageImg.setData(attachmentJson.getString("url"));
                        aiMessageContent.setAttachment(aiMessageImg);
                    }

                    // This test uses the original part type, so an image_url part falls to the
                    // else branch and keeps the attachment set above.
                    if (type.equals("file") || type.equals("image")) {
                        // The same nested lookup as the native parser: the attachment's "type"
                        // names the key that holds its data.
                        AIMessageAttachment aiMessageImg = new AIMessageAttachment();
                        var attachmentJson = item.getJSONObject(type);
                        if (!attachmentJson.has("type")) {
                            throw new AIException("content.type Missing");
                        }
                        String imageType = attachmentJson.getString("type");
                        aiMessageImg.setType(imageType);
                        if (!attachmentJson.has(imageType)) {
                            throw new AIException("attachment type Missing");
                        }
                        aiMessageImg.setData(attachmentJson.getString(imageType));
                        aiMessageContent.setAttachment(aiMessageImg);
                    } else {
                        if ("text".equalsIgnoreCase(type)) {
                            if (item.has("text")) {
                                // System text is trimmed and goes only into the context buffer,
                                // one line per part, and the part is skipped.
                                if (role.equalsIgnoreCase("system")) {
                                    sb.append(item.getString("text").trim()).append("\n");
                                    continue;
                                }
                                aiMessageContent.setText(pii.maskPII(item.getString("text")));
                                if(item.has("thought_signature")) {
                                    aiMessageContent.setThought_signature(item.getString("thought_signature"));
                                }
                            }
                        }
                    }
                    // Parts of a system message, including attachments, never reach the message's
                    // contents.
                    if (!role.equalsIgnoreCase("system")) {
                        aiMessageContents.add(aiMessageContent);
                    }
                }
                messagePojo.setContents(aiMessageContents);
            } else if (CommonUtil.isValidString(content)) {
                // A string system message is not added to the message list; its text goes into the
                // context, untrimmed apart from the final trim of the whole buffer.
                if (role.equalsIgnoreCase("system")) {
                    sb.append(content).append("\n");
                    continue;
                }
                // Non-system string content is stored masked.
                messagePojo.setContent(pii.maskPII((String) content));
                //gemini thoughts_signature
                if(message.has("thought_signature")) {
                    messagePojo.setThought_signature(message.getString("thought_signature"));
                }
            }
            messageList.add(messagePojo);
        }

        // Any system text replaces the context taken from the request. System messages "Be brief"
        // and "Use French" give the context "Be brief\nUse French".
        if (sb.length() > 0) {
            chatData.setContext(pii.maskPII(sb.toString().trim()));
        }

        chatData.setMessages(messageList);

        if (inputObj.has("tools")) {
            JSONArray tools = inputObj.getJSONArray("tools");
            List<Tool> toolList = new ArrayList<>();
            for (int i = 0; i < tools.length(); i++) {
                JSONObject toolObj = tools.getJSONObject(i);
                // A missing "type" becomes an empty string, which fails the function test below.
                String type = toolObj.optString("type", "");
                // Unlike the native parser, non-function tools are dropped, so toolList holds only
                // function tools.
                if ("function".equals(type)) {
                    if (!toolObj.has("function")) {
                        throw new AIException("Missing 'function' in tool object");
                    }
                    JSONObject functionObj = toolObj.getJSONObject("function");
                    FunctionImpl function = new FunctionImpl();
                    function.setName(functionObj.getString("name"));
                    function.setDescription(functionObj.getString("description"));
                    function.setParameters(functionObj.getJSONObject("parameters"));
                    ToolImpl tool = new ToolImpl();
                    tool.setType("function");
                    tool.setFunction(function);
                    toolList.add(tool);
                }
            }
            chatData.setTools(toolList);
        }

        if (inputObj.has("tool_choice") && inputObj.has("tool_choice")) {
            Object rawToolChoice = inputObj.get("tool_choice");
            ToolChoiceImpl toolChoice = new ToolChoiceImpl();
            FunctionChoiceImpl functionChoiceImpl = new FunctionChoiceImpl();

            // The string form, such as "auto", "none" or "required", becomes the type with no
            // named functions.
            if (rawToolChoice instanceof String type) {
                functionChoiceImpl.setType(type);
                functionChoiceImpl.setFunctions(Collections.emptyList());
            } else if (rawToolChoice instanceof JSONObject toolChoiceObj) {
                // An object without "type" defaults to "auto".
                String type = toolChoiceObj.optString("type", "auto");
                functionChoiceImpl.setType(type);

                // {"type":"function","function":{"name":"f"}} yields type "function" with
                // functions ["f"]; "name" is checked before the "names" list.
                if ("function".equalsIgnoreCase(type) && toolChoiceObj.has("function")) {
                    JSONObject functionObj = toolChoiceObj.getJSONObject("function");
                    if (functionObj.has("name")) {
                        String functionName = functionObj.getString("name");
                        functionChoiceImpl.setFunctions(Collections.singletonList(functionName));
                    } else if (functionObj.has("names")) {
                        JSONArray namesArray = functionObj.getJSONArray("names");
                        List<String> nameList = new ArrayList<>();
                        for (int i = 0; i < namesArray.length(); i++) {
                            nameList.add(namesArray.getString(i));
                        }
                        functionChoiceImpl.setFunctions(nameList);
                    } else {
                        functionChoiceImpl.setFunctions(Collections.emptyList());
                    }
                } else {
                    functionChoiceImpl.setFunctions(Collections.emptyList());
                }
            } else {
                functionChoiceImpl.setType("auto");
                functionChoiceImpl.setFunctions(Collections.emptyList());
            }

            toolChoice.setFunctionChoice(functionChoiceImpl);
            chatData.setToolChoice(toolChoice);
        }

        // OpenAI calls this field "stop"; it accepts the same string-or-array forms as
        // stop_sequences.
        if (inputObj.has("stop")) {
            Object stopObj = inputObj.get("stop");
            List<String> stopSequences = new ArrayList<>();

            if (stopObj instanceof JSONArray stopArray) {
                for (int i = 0; i < stopArray.length(); i++) {
                    stopSequences.add(stopArray.getString(i));
                }
            } else if (stopObj instanceof String) {
                stopSequences.add((String) stopObj);
            }

            if (CommonUtil.isValidArrayList(stopSequences)) {
                chatData.setStopSequeces(stopSequences);
            }
        }

        // "type" is required, and for the JSON-schema type the schema is read below.
        if (inputObj.has("response_format")) {
            JSONObject responseFormat = inputObj.getJSONObject("response_format");
            if (!responseFormat.has("type")) {
                throw new AIException("response_format.type Missing");
            }
            String responseFormatType = responseFormat.getString("type");
            chatData.setResponseFormatType(responseFormatType);

            if (responseFormatType.equals(ResponseFormatType.JSON_SCHEMA.label)) {
                JSONObject jsonSchema = responseFormat.getJSONObject("json_schema");
                // The OpenAI shape keeps the schema under "schema" (the native one under
                // "parameters"); unlike the native parser, a missing json_schema or schema surfaces
                // as the JSON library's exception rather than an AIException.
                JSONObject parameters = jsonSchema.getJSONObject("schema");
                // The schema is stored through the same setter the native parser uses for
                // "parameters", so downstream code sees one form.
                chatData.setResponseFormatSchema(parameters);
            }
        }
    }
}
