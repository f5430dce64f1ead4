/*
 * Getter-only contract for a job event: id, start time, message and nested AIJobData with loss and
 * accuracy metrics.
 */
package com.zoho.platformai.ai.model;

public interface AIJobEvent {
    String getId();
    Long getStartTime();
    String getMessage();
    AIJobData getData();

    interface AIJobData {
        Long getStep();
        Double getTrainLoss();
        Double getValidLoss();
        Double getTrainMeanTokenAccuracy();
        Double getValidMeanTokenAccuracy();
    }
}
