/*
 * Declares the read-only view of one organization audit log event, with nested interfaces for its
 * data, its requested changes, and the certificate, config and project entries it can reference.
 * EventDataImpl and EventChangesRequestedImpl implement the nested EventData and
 * EventChangesRequested contracts. No setters appear here, so building values is left to
 * implementing classes.
 */
package com.zoho.platformai.ai.model.organization.auditlog;

import java.util.List;

/**
 * Interface representing an individual organization audit log event.
 */
public interface OrganizationAuditLogEvent {
    
    /**
     * Many top-level getters share names with those in EventData and EventChangesRequested;
     * nothing in this interface ties the two together, so each implementation decides what they
     * return.
     */
    String getId();
    EventData getData();
    EventChangesRequested getChangesRequested();
    String getName();
    String getTitle();
    String getRole();
    String getEmail();
    String getCertificate();
    List<CertificateInfo> getCertificates();
    List<ConfigInfo> getConfigs();
    List<String> getAllowedIps();
    List<String> getScopes();
    List<String> getPermissions();
    String getErrorCode();
    String getErrorMessage();
    String getFineTunedModelCheckpoint();
    String getProjectId();
    String getGroupName();
    String getPrincipalId();
    String getPrincipalType();
    String getResourceId();
    String getResourceType();
    String getRoleName();
    String getDescription();
    Object getMetadata();
    List<String> getPermissionsAdded();
    List<String> getPermissionsRemoved();
    String getApiCallLogging();
    String getApiCallLoggingProjectIds();
    String getThreadsUiVisibility();
    String getUsageDashboardVisibility();
    /**
     * The limits are boxed Longs, so an implementation can return null when a limit is absent and
     * callers must check before unboxing.
     */
    Long getBatch1DayMaxInputTokens();
    Long getMaxAudioMegabytesPerMinute();
    Long getMaxImagesPerMinute();
    Long getMaxRequestsPerDay();
    Long getMaxRequestsPerMinute();
    Long getMaxTokensPerMinute();
    ProjectInfo getProject();

    
    interface EventData {
        List<String> getScopes();
        String getName();
        String getTitle();
        String getRole();
        String getEmail();
        String getGroupName();
        String getFineTunedModelCheckpoint();
        String getProjectId();
    }
    
    /**
     * Mirrors the getters of EventChangesRequestedImpl; adding a method here requires implementing
     * it there, and toJson only serializes a new field once it has a matching key.
     */
    interface EventChangesRequested {
        List<String> getScopes();
        String getName();
        String getTitle();
        String getRole();
        String getGroupName();
        String getDescription();
        Object getMetadata();
        List<String> getPermissionsAdded();
        List<String> getPermissionsRemoved();
        String getResourceId();
        String getResourceType();
        String getRoleName();
        String getApiCallLogging();
        String getApiCallLoggingProjectIds();
        String getThreadsUiVisibility();
        String getUsageDashboardVisibility();
        Long getBatch1DayMaxInputTokens();
        Long getMaxAudioMegabytesPerMinute();
        Long getMaxImagesPerMinute();
        Long getMaxRequestsPerDay();
        Long getMaxRequestsPerMinute();
        Long getMaxTokensPerMinute();
    }
    
    /**
     * CertificateInfo, ConfigInfo and ProjectInfo share the same id-and-name shape but stay
     * distinct types, returned through getCertificates, getConfigs and getProject.
     */
    interface CertificateInfo {
        String getId();
        String getName();
    }
    
    interface ConfigInfo {
        String getId();
        String getName();
    }
    
    interface ProjectInfo {
        String getId();
        String getName();
    }
}
