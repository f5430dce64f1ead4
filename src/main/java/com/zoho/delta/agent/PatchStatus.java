/*
 * Carries one agent event: the status code fixed at construction plus optional details filled in
 * by setters, none of them validated. The code and log level are read through the status code on
 * each call rather than copied.
 */
package com.zoho.delta.agent;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * An agent event, published on DeltaAgentUtil.DELTA_AGENT_TOPIC. The code and log level come from
 * its DeltaAgentStatusCode; the other fields are set as the event needs them.
 */
public class PatchStatus {

    /**
     * A null code is not rejected here, but then getCode and getLogLevel throw
     * NullPointerException.
     */
    private final DeltaAgentStatusCode statusCode;
    private String message;
    private Properties properties;
    /**
     * Starts as an immutable empty list, so callers can iterate it without a null check until a
     * setter replaces it; adding to this default throws UnsupportedOperationException.
     */
    private List<PatchInfo> patchInfoList = Collections.emptyList();
    private String patchLocation;
    private LocalDateTime scheduledTime;
    private LocalDateTime reminderTime;

    public PatchStatus(DeltaAgentStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getCode() {
        return statusCode.get();
    }

    public Level getLogLevel() {
        return statusCode.getLogLevel();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public List<PatchInfo> getPatchInfoList() {
        return patchInfoList;
    }

    public void setPatchInfoList(List<PatchInfo> patchInfoList) {
        this.patchInfoList = patchInfoList;
    }

    public void setPatchLocation(String patchLocation) {
        this.patchLocation = patchLocation;
    }

    public void setScheduledTime(LocalDateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public void setReminderTime(LocalDateTime reminderTime) {
        this.reminderTime = reminderTime;
    }
}
