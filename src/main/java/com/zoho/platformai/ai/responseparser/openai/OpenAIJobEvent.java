/*
 * Reduces an OpenAI-style job events response map to a single event, and only the first data
 * element is read. An empty list produces a fixed placeholder message with no start time. A
 * metrics event also gets training step, loss and accuracy values.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.AIJobEvent;
import com.zoho.platformai.ai.model.AIJobEventImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenAIJobEvent extends AIJobEventImpl
{
	public static AIJobEvent getResponse(HashMap<String, Object> responseMap) throws AIAPIException {
		OpenAIUtil.checkError(responseMap);
		OpenAIJobEvent openAIJobStatus= new OpenAIJobEvent();
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		JSONArray data =responseObj.getJSONArray("data");
		if(data.length()==0)
		{
			openAIJobStatus.setMessage("No event has statered yet");
		}
		else
		{
			JSONObject event=data.getJSONObject(0);
			openAIJobStatus.setStartTime(event.getLong("created_at"));
			openAIJobStatus.setMessage(event.getString("message"));
			// type is required; a missing key throws JSONException.
			if(event.getString("type").equals("metrics"))
			{
				JSONObject metrics = event.getJSONObject("data");
				AIJobDataImpl aiJobData =new AIJobDataImpl();
				aiJobData.setSteps(metrics.getLong("step"));
				aiJobData.setTrainLoss(metrics.getDouble("train_loss"));
				// Validation loss and validation accuracy are optional, while step, training loss
				// and training accuracy must be present.
				if(metrics.has("valid_loss"))
				{
					aiJobData.setValidLoss(metrics.getDouble("valid_loss"));
				}
				aiJobData.setTrainMeanTokenAccurcy(metrics.getDouble("train_mean_token_accuracy"));
				if(metrics.has("valid_mean_token_accuracy"))
				{
					aiJobData.setValidMeanTokenAccuracy(metrics.getDouble("valid_mean_token_accuracy"));
				}
				openAIJobStatus.setData(aiJobData);
			}
		}
		return openAIJobStatus;
	}
}
