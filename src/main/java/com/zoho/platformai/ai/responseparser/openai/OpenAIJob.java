/*
 * Maps an OpenAI-style fine-tuning job response map to a job record. After the error check,
 * required fields are read with throwing getters. Fields the service may send as null are copied
 * only when present and non-null, and the record's value is left unset otherwise.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.AIJob;
import com.zoho.platformai.ai.model.AIJobImpl;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenAIJob extends AIJobImpl
{
	public static AIJob getFineTuneResponse(HashMap<String, Object> responseMap) throws AIAPIException {
		OpenAIUtil.checkError(responseMap);
		JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
		OpenAIJob openAIJob= new OpenAIJob();
		openAIJob.setId(responseObj.getString("id"));
		openAIJob.setCreatedAt(responseObj.getLong("created_at"));
		// The fine-tuned model, finish time, trained token count and validation file are guarded
		// so an explicit JSON null leaves them unset instead of throwing.
		if(responseObj.has("fine_tuned_model") && !responseObj.isNull("fine_tuned_model"))
		{
			openAIJob.setFinetunedModel(responseObj.getString("fine_tuned_model"));
		}
		if(responseObj.has("finished_at") && !responseObj.isNull("finished_at"))
		{
			openAIJob.setFinishedAt(responseObj.getLong("finished_at"));
		}
		openAIJob.setHyperparameters(responseObj.getJSONObject("hyperparameters"));
		openAIJob.setModel(responseObj.getString("model"));
		openAIJob.setOrganizationId(responseObj.getString("organization_id"));
		JSONArray resultFiles=responseObj.getJSONArray("result_files");
		ArrayList<String> resultFilesList=new ArrayList<>();
		// Each result file entry is stored by its toString text, so non-string entries are kept in
		// their JSON form.
		resultFiles.forEach(resultFile->resultFilesList.add(resultFile.toString()));
		openAIJob.setResultFiles(resultFilesList);
		openAIJob.setStatus(responseObj.getString("status"));
		if(responseObj.has("trained_tokens") && !responseObj.isNull("trained_tokens"))
		{
			openAIJob.setTrainedTokens(responseObj.getLong("trained_tokens"));
		}
		openAIJob.setTrainingFile(responseObj.getString("training_file"));
		if(responseObj.has("validation_file") && !responseObj.isNull("validation_file"))
		{
			openAIJob.setValidationFile(responseObj.getString("validation_file"));
		}
		if(responseObj.has("error")&& !responseObj.isNull("error"))
		{
			JSONObject errorObj=responseObj.getJSONObject("error");
			// A job error is recorded only when the error object has a non-null nested error key;
			// then code and message are required and param is optional.
			if(errorObj.has("error")&& !errorObj.isNull("error"))
			{
				AIJobErrorImpl aiJobError = new AIJobErrorImpl();
				aiJobError.setErrorCode(errorObj.getString("code"));
				aiJobError.setMessage(errorObj.getString("message"));
				if(errorObj.has("param")&& !errorObj.isNull("param"))
				{
					aiJobError.setParam(errorObj.getString("param"));
				}
				openAIJob.setError(aiJobError);
			}
		}
		return openAIJob;
		
	}
}
