/*
 * Mutable bean behind AIJobEvent: an event's id, start time and message plus one AIJobData with
 * loss and token-accuracy figures. Every value starts null and is filled only by its setter;
 * getters return fields exactly as stored, with no validation or copying of the data object.
 */
package com.zoho.platformai.ai.model;

public class AIJobEventImpl implements AIJobEvent
{
    private String id;
    private Long startTime;
    private String message;
    /**
     * Typed as the interface, so setData accepts any AIJobData implementation, not only the nested
     * AIJobDataImpl.
     */
    private AIJobEvent.AIJobData data;

    /**
     * Static nested class, so it is created without an outer instance as new
     * AIJobEventImpl.AIJobDataImpl(); all metrics are boxed, so unreported ones read as null
     * rather than 0.
     */
    public static class AIJobDataImpl implements AIJobData
    {
        /**
         * Stored as steps, written by setSteps and read through getStep.
         */
        private Long steps;
        private Double trainLoss;
        private Double validLoss;
        private Double trainMeanTokenAccurcy;
        private Double validMeanTokenAccuracy;

        @Override
        public Long getStep() {
            return steps;
        }

        public void setSteps(Long steps) {
            this.steps = steps;
        }

        @Override
        public Double getTrainLoss() {
            return trainLoss;
        }

        public void setTrainLoss(Double trainLoss) {
            this.trainLoss = trainLoss;
        }

        @Override
        public Double getValidLoss() {
            return validLoss;
        }

        public void setValidLoss(Double validLoss) {
            this.validLoss = validLoss;
        }

        @Override
        public Double getTrainMeanTokenAccuracy() {
            return trainMeanTokenAccurcy;
        }

        /**
         * Writes the field returned by getTrainMeanTokenAccuracy; the setter follows the field's
         * spelling.
         */
        public void setTrainMeanTokenAccurcy(Double trainMeanTokenAccurcy) {
            this.trainMeanTokenAccurcy = trainMeanTokenAccurcy;
        }

        @Override
        public Double getValidMeanTokenAccuracy() {
            return validMeanTokenAccuracy;
        }

        public void setValidMeanTokenAccuracy(Double validMeanTokenAccuracy) {
            this.validMeanTokenAccuracy = validMeanTokenAccuracy;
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
    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public AIJobEvent.AIJobData getData() {
        return data;
    }

    public void setData(AIJobEvent.AIJobData data) {
        this.data = data;
    }
}
