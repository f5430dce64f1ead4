package com.zoho.platformai.ai.model;

import java.util.List;

import org.json.JSONObject;

/**
 * A fine-tuning job as the vendor reports it. Optional values are boxed and stay null when absent.
 */
public interface AIJob {
	String getId();

	/**
	 * Boxed, so it is null when the vendor sent no creation time.
	 */
	Long getCreatedAt();

	String getFinetunedModel();

	Long getFinishedAt();

	JSONObject getHyperparameters();

	String getModel();

	String getOrganizationId();

	List<String> getResultFiles();

	String getStatus();

	Long getTrainedTokens();

	String getTrainingFile();

	String getValidationFile();

	AIJobError getError();

	/**
	 * The error part of a job: code, message and param, as the vendor reports them.
	 */
	interface AIJobError {
		String getErrorCode();

		String getMessage();

		String getParam();
	}
}
