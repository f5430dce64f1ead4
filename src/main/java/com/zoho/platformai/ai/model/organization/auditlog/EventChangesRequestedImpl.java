/*
 * Holds the changes an audit log event requested and turns them into JSON. Setters store values as
 * given, the interface getters hand the same values back, and toJson reads every field at call
 * time to build a fresh JSONObject with snake_case keys. A field left null is left out of the
 * JSON, and the three list fields are also left out when empty. Nothing has to be called in a set
 * order; calling toJson again after a setter reflects that change.
 */
package com.zoho.platformai.ai.model.organization.auditlog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of OrganizationAuditLogEvent.EventChangesRequested.
 */
public class EventChangesRequestedImpl implements OrganizationAuditLogEvent.EventChangesRequested {
    
    /**
     * The three List fields keep the caller's list object itself, not a copy, so later changes to
     * that list show up in the getters and in the next toJson output.
     */
    private List<String> scopes;
    private String name;
    private String title;
    private String role;
    private String groupName;
    private String description;
    /**
     * Typed as Object with no shape rule here; toJson hands it to JSONObject.put unchanged
     * whenever it is not null.
     */
    private Object metadata;
    private List<String> permissionsAdded;
    private List<String> permissionsRemoved;
    private String resourceId;
    private String resourceType;
    private String roleName;
    private String apiCallLogging;
    /**
     * Held as a single String, not a list, and written verbatim by toJson under
     * api_call_logging_project_ids.
     */
    private String apiCallLoggingProjectIds;
    private String threadsUiVisibility;
    private String usageDashboardVisibility;
    /**
     * The limit fields are boxed Longs so null can mean not set; a limit of 0 is a real value and
     * toJson still writes it.
     */
    private Long batch1DayMaxInputTokens;
    private Long maxAudioMegabytesPerMinute;
    private Long maxImagesPerMinute;
    private Long maxRequestsPerDay;
    private Long maxRequestsPerMinute;
    private Long maxTokensPerMinute;
    
    /**
     * Each getter returns its field exactly as stored, null included, with no copying or default
     * value.
     */
    @Override
    public List<String> getScopes() {
        return scopes;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String getTitle() {
        return title;
    }
    
    @Override
    public String getRole() {
        return role;
    }
    
    @Override
    public String getGroupName() {
        return groupName;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public Object getMetadata() {
        return metadata;
    }
    
    @Override
    public List<String> getPermissionsAdded() {
        return permissionsAdded;
    }
    
    @Override
    public List<String> getPermissionsRemoved() {
        return permissionsRemoved;
    }

    @Override
    public String getResourceId() {
        return resourceId;
    }

    @Override
    public String getResourceType() {
        return resourceType;
    }

    @Override
    public String getRoleName() {
        return roleName;
    }

    @Override
    public String getApiCallLogging() {
        return apiCallLogging;
    }

    @Override
    public String getApiCallLoggingProjectIds() {
        return apiCallLoggingProjectIds;
    }

    @Override
    public String getThreadsUiVisibility() {
        return threadsUiVisibility;
    }

    @Override
    public String getUsageDashboardVisibility() {
        return usageDashboardVisibility;
    }

    @Override
    public Long getBatch1DayMaxInputTokens() {
        return batch1DayMaxInputTokens;
    }

    @Override
    public Long getMaxAudioMegabytesPerMinute() {
        return maxAudioMegabytesPerMinute;
    }

    @Override
    public Long getMaxImagesPerMinute() {
        return maxImagesPerMinute;
    }

    @Override
    public Long getMaxRequestsPerDay() {
        return maxRequestsPerDay;
    }

    @Override
    public Long getMaxRequestsPerMinute() {
        return maxRequestsPerMinute;
    }

    @Override
    public Long getMaxTokensPerMinute() {
        return maxTokensPerMinute;
    }
    
    /**
     * Setters assign without any check; passing null drops the field from later toJson output, and
     * for the three list fields an empty list is dropped too.
     */
    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setRole(String role) {
        this.role = role;
    }

    
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public void setMetadata(Object metadata) {
        this.metadata = metadata;
    }
    
    public void setPermissionsAdded(List<String> permissionsAdded) {
        this.permissionsAdded = permissionsAdded;
    }
    
    public void setPermissionsRemoved(List<String> permissionsRemoved) {
        this.permissionsRemoved = permissionsRemoved;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
    
    public void setApiCallLogging(String apiCallLogging) {
        this.apiCallLogging = apiCallLogging;
    }
    
    public void setApiCallLoggingProjectIds(String apiCallLoggingProjectIds) {
        this.apiCallLoggingProjectIds = apiCallLoggingProjectIds;
    }
    
    public void setThreadsUiVisibility(String threadsUiVisibility) {
        this.threadsUiVisibility = threadsUiVisibility;
    }
    
    public void setUsageDashboardVisibility(String usageDashboardVisibility) {
        this.usageDashboardVisibility = usageDashboardVisibility;
    }
    
    public void setBatch1DayMaxInputTokens(Long batch1DayMaxInputTokens) {
        this.batch1DayMaxInputTokens = batch1DayMaxInputTokens;
    }
    
    public void setMaxAudioMegabytesPerMinute(Long maxAudioMegabytesPerMinute) {
        this.maxAudioMegabytesPerMinute = maxAudioMegabytesPerMinute;
    }
    
    public void setMaxImagesPerMinute(Long maxImagesPerMinute) {
        this.maxImagesPerMinute = maxImagesPerMinute;
    }
    
    public void setMaxRequestsPerDay(Long maxRequestsPerDay) {
        this.maxRequestsPerDay = maxRequestsPerDay;
    }
    
    public void setMaxRequestsPerMinute(Long maxRequestsPerMinute) {
        this.maxRequestsPerMinute = maxRequestsPerMinute;
    }
    
    public void setMaxTokensPerMinute(Long maxTokensPerMinute) {
        this.maxTokensPerMinute = maxTokensPerMinute;
    }
    
    /**
     * Builds a new JSONObject on each call, adding a key only when its field holds a value. For
     * example, with only name set to "" and scopes set to an empty list, the result is
     * {"name":""}, because Strings are tested only for null while lists must also be non-empty.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        
        if (scopes != null && !scopes.isEmpty()) {
            // The list is wrapped in a JSONArray so the key holds a JSON array of the strings.
            result.put("scopes", new JSONArray(scopes));
        }
        
        if (name != null) {
            result.put("name", name);
        }
        
        if (title != null) {
            result.put("title", title);
        }
        
        if (role != null) {
            result.put("role", role);
        }
        
        if (groupName != null) {
            result.put("group_name", groupName);
        }
        
        if (description != null) {
            result.put("description", description);
        }
        
        if (metadata != null) {
            result.put("metadata", metadata);
        }
        
        if (permissionsAdded != null && !permissionsAdded.isEmpty()) {
            result.put("permissions_added", new JSONArray(permissionsAdded));
        }
        
        if (permissionsRemoved != null && !permissionsRemoved.isEmpty()) {
            result.put("permissions_removed", new JSONArray(permissionsRemoved));
        }
        
        if (resourceId != null) {
            result.put("resource_id", resourceId);
        }
        
        if (resourceType != null) {
            result.put("resource_type", resourceType);
        }
        
        if (roleName != null) {
            result.put("role_name", roleName);
        }
        
        if (apiCallLogging != null) {
            result.put("api_call_logging", apiCallLogging);
        }

        if (apiCallLoggingProjectIds != null) {
            result.put("api_call_logging_project_ids", apiCallLoggingProjectIds);
        }
        
        if (threadsUiVisibility != null) {
            result.put("threads_ui_visibility", threadsUiVisibility);
        }        
        
        if (usageDashboardVisibility != null) {
            result.put("usage_dashboard_visibility", usageDashboardVisibility);
        }
        
        // Limit keys do not mirror the field names exactly: the per-minute and per-day fields gain
        // a "_1_" segment, so setMaxTokensPerMinute(5000L) yields "max_tokens_per_1_minute":5000,
        // and batch1DayMaxInputTokens maps to batch_1_day_max_input_tokens.
        if (batch1DayMaxInputTokens != null) {
            result.put("batch_1_day_max_input_tokens", batch1DayMaxInputTokens);
        }
        
        if (maxAudioMegabytesPerMinute != null) {
            result.put("max_audio_megabytes_per_1_minute", maxAudioMegabytesPerMinute);
        }
        
        if (maxImagesPerMinute != null) {
            result.put("max_images_per_1_minute", maxImagesPerMinute);
        }
        
        if (maxRequestsPerDay != null) {
            result.put("max_requests_per_1_day", maxRequestsPerDay);
        }
        
        if (maxRequestsPerMinute != null) {
            result.put("max_requests_per_1_minute", maxRequestsPerMinute);
        }
        
        if (maxTokensPerMinute != null) {
            result.put("max_tokens_per_1_minute", maxTokensPerMinute);
        }
        
        // With no field set the result is an empty object {}, never null.
        return result;
    }
}
