/*
 * Mutable AIJob that a caller fills field by field through setters and then reads through the
 * read-only AIJob view. The three Long fields stay null until their setter runs. Those setters
 * take a primitive long, so once a value is set it can be changed but never cleared back to null.
 * The error is held as the AIJobError interface, so the nested AIJobErrorImpl or any other
 * implementation can be stored.
 */
package com.zoho.platformai.ai.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AIJobImpl implements AIJob
{
    private String id;
    private Long createdAt;
    private String finetunedModel;
    private Long finishedAt;
    /**
     * Holds the given JSONObject itself, so later changes to that object show through
     * getHyperparameters.
     */
    private JSONObject hyperparameters;
    private String model;
    private String organizationId;
    private List<String> resultFiles;
    private String status;
    private Long trainedTokens;
    private String trainingFile;
    private String validationFile;
    private AIJob.AIJobError error;

    /**
     * Mutable AIJobError; each of its three fields is null until its setter is called.
     */
    public static class AIJobErrorImpl implements AIJobError
    {
        private String errorCode;
        private String message;
        private String param;

        @Override
        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String getParam() {
            return param;
        }

        public void setParam(String param) {
            this.param = param;
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Long getCreatedAt() {
        return createdAt;
    }

    /**
     * Autoboxes the primitive, so after this call getCreatedAt never returns null; for example
     * setCreatedAt(0) reads back as 0L, not as an absent value.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String getFinetunedModel() {
        return finetunedModel;
    }

    public void setFinetunedModel(String finetunedModel) {
        this.finetunedModel = finetunedModel;
    }

    @Override
    public Long getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(long finishedAt) {
        this.finishedAt = finishedAt;
    }

    @Override
    public JSONObject getHyperparameters() {
        return hyperparameters;
    }

    public void setHyperparameters(JSONObject hyperparameters) {
        this.hyperparameters = hyperparameters;
    }

    @Override
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    @Override
    public List<String> getResultFiles() {
        return resultFiles;
    }

    /**
     * Accepts only an ArrayList yet stores it as a List by reference, not a copy, so the caller's
     * later edits to that list show through getResultFiles.
     */
    public void setResultFiles(ArrayList<String> resultFiles) {
        this.resultFiles = resultFiles;
    }

    @Override
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public Long getTrainedTokens() {
        return trainedTokens;
    }

    /**
     * As with the other long setters, boxing here means a job with zero trained tokens reads back
     * as 0L rather than null.
     */
    public void setTrainedTokens(long trainedTokens) {
        this.trainedTokens = trainedTokens;
    }

    @Override
    public String getTrainingFile() {
        return trainingFile;
    }

    public void setTrainingFile(String trainingFile) {
        this.trainingFile = trainingFile;
    }

    @Override
    public String getValidationFile() {
        return validationFile;
    }

    public void setValidationFile(String validationFile) {
        this.validationFile = validationFile;
    }

    @Override
    public AIJob.AIJobError getError() {
        return error;
    }

    public void setError(AIJob.AIJobError error) {
        this.error = error;
    }
}
