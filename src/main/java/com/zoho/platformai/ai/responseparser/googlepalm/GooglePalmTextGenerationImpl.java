/*
 * Parses a Google generateContent-style reply into a TextGeneration with one Text per candidate.
 * getResponse first runs GooglePalmUtil.checkError and accepts either a bare JSON object or an
 * array whose first element is used. When the object is flagged as a stream, processStreamChunks
 * folds the chunks into a single-candidate reply of the same shape. Each candidate's finish reason
 * is mapped to a platform label, and its parts are split into answer text, thought text and
 * function calls.
 */
package com.zoho.platformai.ai.responseparser.googlepalm;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.FunctionImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePalmTextGenerationImpl extends TextGenerationImpl{
	private static final Logger LOGGER = Logger.getLogger(GooglePalmTextGenerationImpl.class.getName());
	public static TextGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
		GooglePalmUtil.checkError(responseMap);
		JSONObject responseObj=new JSONObject();
		JSONArray resArray = CommonUtil.getJSONArray(String.valueOf(responseMap.get("response")));
		// When the body parses as an array that CommonUtil.isValidJSONArray accepts, only its
		// first element is read.
		if(CommonUtil.isValidJSONArray(resArray)){
			responseObj = resArray.getJSONObject(0);
		}else{
			responseObj = CommonUtil.getJSONObject(String.valueOf(responseMap.get("response")));
		}

		TextGenerationImpl textGeneration = new TextGenerationImpl();
		// Stream replies are rewritten before usage and candidates are read, so the rest of the
		// method treats both kinds alike.
		if(responseObj.has("stream") && responseObj.getBoolean("stream")) {
			responseObj=processStreamChunks(responseObj);
			textGeneration.setStream(true);
			textGeneration.setObject("stream.chunk");
		}
		if(responseObj.has("usageMetadata"))
			textGeneration.setUsage(new GoogleAIUsageImpl(responseObj.getJSONObject("usageMetadata")));
		
		List<Text> texts = new ArrayList<Text>();
		JSONArray responseList = null;
		// candidates is required, and a reply without it throws JSONException even after a
		// successful error check.
		responseList = responseObj.getJSONArray("candidates");


		for(int i=0;i<responseList.length();i++){
			JSONObject responseDataObj = responseList.getJSONObject(i);
			GooglePalmTextImpl text = new GooglePalmTextImpl();
			if(responseDataObj.has("finishReason")){
				String fr;
				String finishReasonStr = responseDataObj.getString("finishReason");
				// Mapping example: "MAX_TOKENS" becomes the MAXTOKENS label and "SPII" the
				// content-filter label. An unlisted value such as "OTHER" is logged at SEVERE and
				// reported as STOP.
				if (finishReasonStr.equals("STOP")) {
					fr = PlatformAIConstants.FinishReason.STOP.getLabel();
				} else if (finishReasonStr.equals("MAX_TOKENS")) {
					fr = PlatformAIConstants.FinishReason.MAXTOKENS.getLabel();
				} else if (finishReasonStr.equals("SAFETY") || finishReasonStr.equals("RECITATION") || finishReasonStr.equals("LANGUAGE") || finishReasonStr.equals("BLOCKLIST") || finishReasonStr.equals("PROHIBITED_CONTENT") || finishReasonStr.equals("SPII")) {
					fr = PlatformAIConstants.FinishReason.CONTENT_FILTER.getLabel();
				} else {
					LOGGER.log(Level.SEVERE, "Unknown finish reason {0}", finishReasonStr);
					fr = PlatformAIConstants.FinishReason.STOP.getLabel();
				}
				text.setFinish_reason(fr);
			}
			if(responseDataObj.has("content")){
				JSONObject contentObj = responseDataObj.getJSONObject("content");
				if(contentObj.has("parts")) {
					JSONArray parts = contentObj.getJSONArray("parts");
					List<Tool> tools = new ArrayList<>();
					StringBuilder thoughtBuf = new StringBuilder();
					StringBuilder answerBuf = new StringBuilder();
					// The role is set to assistant only for candidates whose content has parts,
					// and otherwise stays null.
					text.setRole("assistant");
					for (int j =0; j< parts.length();j++){
						JSONObject partObj = parts.getJSONObject(j);
						if (partObj.has("text")) {
							// Parts flagged as thought go to the reasoning text, and the others
							// are joined in part order into the answer. The last answer part
							// carrying a thoughtSignature sets the Text's signature.
							boolean isThought = partObj.optBoolean("thought", false);
							if(isThought){
								thoughtBuf.append(partObj.getString("text"));
							} else {
								answerBuf.append(partObj.getString("text"));
								if (partObj.has("thoughtSignature")) {
									text.setThought_signature(partObj.getString("thoughtSignature"));
								}
							}
						} else if (partObj.has("functionCall")) {
							JSONObject functionCall = partObj.getJSONObject("functionCall");
							ToolImpl tool = new ToolImpl();
							tool.setType("function");
							if(functionCall.has("id")){
								tool.setId(functionCall.getString("id"));
							}
							FunctionImpl function = new FunctionImpl();
							function.setName(functionCall.getString("name"));
							// Arguments are stored as the JSON string of args, and args must be an
							// object or getJSONObject throws.
							function.setArguments(functionCall.getJSONObject("args").toString());
							tool.setFunction(function);
							if (partObj.has("thoughtSignature")) {
								tool.setThought_signature(partObj.getString("thoughtSignature"));
							}
							tools.add(tool);
						}
					}
					// Empty buffers leave content and reasoning null, and tool calls are set only
					// when CommonUtil.isValidArrayList accepts the list.
					if (answerBuf.length() > 0) {
						text.setContent(answerBuf.toString());
						text.setText(answerBuf.toString());
					}
					if (thoughtBuf.length() > 0) {
						text.setReasoning_content(thoughtBuf.toString());
					}
					if (CommonUtil.isValidArrayList(tools)) {
						text.setTool_calls(tools);
					}
				}
			}
			texts.add(text);
		}
		textGeneration.setData(texts);
        // modelVersion is optional, and in stream mode it exists only if some chunk's metadata
        // carried a model name.
        if(responseObj.has("modelVersion")) {
            textGeneration.setModel(responseObj.getString("modelVersion"));
        }

		return textGeneration;
	}

	/**
	 * Folds the stream chunks under "data" into one candidate. Every chunk's
	 * data.results[].content is appended in order, while finishReason, usageMetadata and model
	 * each come from the last chunk metadata that has them.
	 */
	private static JSONObject processStreamChunks(JSONObject responseObj){
		StringBuilder text = new StringBuilder();
		JSONArray dataArr = responseObj.getJSONArray("data");
		JSONObject tokenMetadata = new JSONObject();
		String finishReason = "";
		String model = "";
		for(int i = 0;i< dataArr.length();i++){
			JSONObject data = dataArr.getJSONObject(i);
			JSONObject dataResObj= data.getJSONObject("data");
			JSONArray resultsArr = dataResObj.optJSONArray("results");
			if(resultsArr != null){
				for(int k = 0; k < resultsArr.length(); k++){
					JSONObject r= resultsArr.getJSONObject(k);
					if(r.has("content")){
						text.append(r.getString("content"));
					}
				}
			}
			if(data.has("metadata")){
				JSONObject usage = data.getJSONObject("metadata");
				if(usage.has("finishReason")){
					finishReason = usage.getString("finishReason");
				}
				if(usage.has("usageMetadata")){
					tokenMetadata = usage.getJSONObject("usageMetadata");
				}
				if(usage.has("model")){
					model = usage.getString("model");
				}
			}
		}
		JSONObject response = new JSONObject();
		JSONArray candidates = new JSONArray();
		JSONObject candidate = new JSONObject();
		JSONObject content = new JSONObject();
		JSONArray parts = new JSONArray();
		JSONObject part = new JSONObject();
		part.put("text",text.toString());
		parts.put(part);
		content.put("parts",parts);
		// The role key is added only when the final finish reason equals STOP, ignoring case.
		// finishReason is written even if no chunk supplied one; it is then an empty string, which
		// getResponse logs as unknown and maps to STOP.
		if(finishReason.equalsIgnoreCase("STOP")){
			content.put("role","model");
		}
		candidate.put("content",content);
		candidate.put("finishReason",finishReason);
		candidates.put(candidate);
		response.put("candidates",candidates);
		// usageMetadata is always written, as an empty object when no chunk had one, so
		// getResponse then builds a usage with all counts 0.
		response.put("usageMetadata", tokenMetadata);
        if (!model.isEmpty()) {
            response.put("modelVersion", model);
        }

		return response;
	}
}
