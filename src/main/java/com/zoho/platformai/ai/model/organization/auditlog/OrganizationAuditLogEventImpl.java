/*
 * Holds the fields of one organization audit-log event, filled through setters and read back
 * through the interface getters, and turns them into a JSONObject with snake_case keys. toJson
 * writes only the fields that are set: a null value or an empty list leaves no key. Nested values
 * (certificates, configs, data, changes requested, project) are written only when they are the
 * matching Impl classes, each through its own toJson. OrganizationAuditLogsDataImpl calls toJson
 * and merges the resulting keys into an entry's JSON. Setters can be called in any order, and no
 * value is checked.
 */
package com.zoho.platformai.ai.model.organization.auditlog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationAuditLogEventImpl implements OrganizationAuditLogEvent {
    /**
     * Written under "id", which is also the entry's own key when OrganizationAuditLogsDataImpl
     * merges this event, so on that merge this value gives way to the entry's id unless the
     * entry's id is null.
     */
    private String id;
    private EventData data;
    /**
     * Written under "changes_requested" only when it is an EventChangesRequestedImpl; any other
     * implementation is left out of the JSON as if it were null.
     */
    private EventChangesRequested changesRequested;
    private String name;
    private String title;
    private String role;
    private String email;
    private String certificate;
    /**
     * Each element reaches the JSON only if it is a CertificateInfoImpl, so the written array can
     * hold fewer items than this list.
     */
    private List<CertificateInfo> certificates;
    private List<ConfigInfo> configs;
    private List<String> allowedIps;
    private List<String> scopes;
    private List<String> permissions;
    private String errorCode;
    private String errorMessage;
    private String fineTunedModelCheckpoint;
    private String projectId;
    private String groupName;
    private String principalId;
    private String principalType;
    private String resourceId;
    private String resourceType;
    private String roleName;
    private String description;
    /**
     * Typed as Object with no check on what is stored, so toJson passes it to put unchanged and
     * its JSON shape depends entirely on what the caller set.
     */
    private Object metadata;
    private List<String> permissionsAdded;
    private List<String> permissionsRemoved;
    private String apiCallLogging;
    /**
     * A single String, unlike the list fields, so it is written as one string value and not as a
     * JSON array.
     */
    private String apiCallLoggingProjectIds;
    private String threadsUiVisibility;
    private String usageDashboardVisibility;
    /**
     * The limits are boxed so that null means unset and leaves no key, while zero is a real value
     * and is written, e.g. maxRequestsPerDay 0 gives "max_requests_per_1_day": 0.
     */
    private Long batch1DayMaxInputTokens;
    private Long maxAudioMegabytesPerMinute;
    private Long maxImagesPerMinute;
    private Long maxRequestsPerDay;
    private Long maxRequestsPerMinute;
    private Long maxTokensPerMinute;
    private ProjectInfo project;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public EventData getData() {
        return data;
    }

    @Override
    public EventChangesRequested getChangesRequested() {
        return changesRequested;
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
    public String getEmail() {
        return email;
    }

    @Override
    public String getCertificate() {
        return certificate;
    }

    @Override
    public List<CertificateInfo> getCertificates() {
        return certificates;
    }

    @Override
    public List<ConfigInfo> getConfigs() {
        return configs;
    }

    @Override
    public List<String> getAllowedIps() {
        return allowedIps;
    }

    @Override
    public List<String> getScopes() {
        return scopes;
    }

    @Override
    public List<String> getPermissions() {
        return permissions;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getFineTunedModelCheckpoint() {
        return fineTunedModelCheckpoint;
    }

    @Override
    public String getProjectId() {
        return projectId;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public String getPrincipalId() {
        return principalId;
    }

    @Override
    public String getPrincipalType() {
        return principalType;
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

    @Override
    public ProjectInfo getProject() {
        return project;
    }

    /**
     * Setters store the argument as given, with no validation and no copy, so a list the caller
     * keeps changing shows those changes in the getters and in later toJson output.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setData(EventData data) {
        this.data = data;
    }

    public void setChangesRequested(EventChangesRequested changesRequested) {
        this.changesRequested = changesRequested;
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

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public void setCertificates(List<CertificateInfo> certificates) {
        this.certificates = certificates;
    }

    public void setConfigs(List<ConfigInfo> configs) {
        this.configs = configs;
    }

    public void setAllowedIps(List<String> allowedIps) {
        this.allowedIps = allowedIps;
    }

    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setFineTunedModelCheckpoint(String fineTunedModelCheckpoint) {
        this.fineTunedModelCheckpoint = fineTunedModelCheckpoint;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }

    public void setPrincipalType(String principalType) {
        this.principalType = principalType;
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

    public void setProject(ProjectInfo project) {
        this.project = project;
    }

    /**
     * Builds a new JSONObject on each call by testing every field in turn and adding only those
     * that are set, then the nested objects last.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        
        // Strings are tested only against null, so an empty string is still written, e.g. name ""
        // gives "name": "".
        if (id != null) {
            json.put("id", id);
        }
        
        if (name != null) {
            json.put("name", name);
        }
        
        if (title != null) {
            json.put("title", title);
        }
        
        if (role != null) {
            json.put("role", role);
        }
        
        if (email != null) {
            json.put("email", email);
        }
        
        if (certificate != null) {
            json.put("certificate", certificate);
        }
        
        // An empty list is treated like null and leaves no key, so a reader of the JSON cannot
        // tell an empty list from an unset one.
        if (certificates != null && !certificates.isEmpty()) {
            JSONArray certsArray = new JSONArray();
            for (CertificateInfo cert : certificates) {
                // Elements of any other CertificateInfo implementation are passed over; if none
                // match, an empty "certificates" array is still written, because the emptiness
                // test above looks at the list and not at the array.
                if (cert instanceof CertificateInfoImpl) {
                    certsArray.put(((CertificateInfoImpl) cert).toJson());
                }
            }
            json.put("certificates", certsArray);
        }
        
        if (configs != null && !configs.isEmpty()) {
            JSONArray configsArray = new JSONArray();
            for (ConfigInfo config : configs) {
                // Same rule as for certificates: only ConfigInfoImpl elements are written, and the
                // array may end up shorter than the list or empty.
                if (config instanceof ConfigInfoImpl) {
                    configsArray.put(((ConfigInfoImpl) config).toJson());
                }
            }
            json.put("configs", configsArray);
        }
        
        if (allowedIps != null && !allowedIps.isEmpty()) {
            // Each string list becomes a JSON array of the same strings in list order; allowed
            // IPs, scopes, permissions and the added and removed permissions all follow this rule.
            json.put("allowed_ips", new org.json.JSONArray(allowedIps));
        }
        
        if (scopes != null && !scopes.isEmpty()) {
            json.put("scopes", new org.json.JSONArray(scopes));
        }
        
        if (permissions != null && !permissions.isEmpty()) {
            json.put("permissions", new org.json.JSONArray(permissions));
        }
        
        if (errorCode != null) {
            json.put("error_code", errorCode);
        }
        
        if (errorMessage != null) {
            json.put("error_message", errorMessage);
        }
        
        if (fineTunedModelCheckpoint != null) {
            json.put("fine_tuned_model_checkpoint", fineTunedModelCheckpoint);
        }
        
        if (projectId != null) {
            json.put("project_id", projectId);
        }
        
        if (groupName != null) {
            json.put("group_name", groupName);
        }
        
        if (principalId != null) {
            json.put("principal_id", principalId);
        }
        
        if (principalType != null) {
            json.put("principal_type", principalType);
        }
        
        if (resourceId != null) {
            json.put("resource_id", resourceId);
        }
        
        if (resourceType != null) {
            json.put("resource_type", resourceType);
        }
        
        if (roleName != null) {
            json.put("role_name", roleName);
        }
        
        if (description != null) {
            json.put("description", description);
        }
        
        if (metadata != null) {
            // Passed to put as stored, so a caller that sets a Map, a JSONObject or a plain value
            // gets that value under "metadata".
            json.put("metadata", metadata);
        }
        
        if (permissionsAdded != null && !permissionsAdded.isEmpty()) {
            json.put("permissions_added", new org.json.JSONArray(permissionsAdded));
        }
        
        if (permissionsRemoved != null && !permissionsRemoved.isEmpty()) {
            json.put("permissions_removed", new org.json.JSONArray(permissionsRemoved));
        }
        
        if (apiCallLogging != null) {
            json.put("api_call_logging", apiCallLogging);
        }
        
        if (apiCallLoggingProjectIds != null) {
            json.put("api_call_logging_project_ids", apiCallLoggingProjectIds);
        }
        
        if (threadsUiVisibility != null) {
            json.put("threads_ui_visibility", threadsUiVisibility);
        }
        
        if (usageDashboardVisibility != null) {
            json.put("usage_dashboard_visibility", usageDashboardVisibility);
        }
        
        if (batch1DayMaxInputTokens != null) {
            // Key names for the limits do not follow the field names, adding "_1_" before the
            // period, e.g. batch1DayMaxInputTokens becomes "batch_1_day_max_input_tokens".
            json.put("batch_1_day_max_input_tokens", batch1DayMaxInputTokens);
        }
        
        if (maxAudioMegabytesPerMinute != null) {
            // For example, maxAudioMegabytesPerMinute 5 is written as
            // "max_audio_megabytes_per_1_minute": 5, so any reader of this JSON must use these
            // keys and not ones derived from the getter names.
            json.put("max_audio_megabytes_per_1_minute", maxAudioMegabytesPerMinute);
        }
        
        if (maxImagesPerMinute != null) {
            json.put("max_images_per_1_minute", maxImagesPerMinute);
        }
        
        if (maxRequestsPerDay != null) {
            json.put("max_requests_per_1_day", maxRequestsPerDay);
        }
        
        if (maxRequestsPerMinute != null) {
            json.put("max_requests_per_1_minute", maxRequestsPerMinute);
        }
        
        if (maxTokensPerMinute != null) {
            json.put("max_tokens_per_1_minute", maxTokensPerMinute);
        }
        
        // Nested objects are serialized through their own toJson; an EventData that is not an
        // EventDataImpl leaves no "data" key, exactly as null does.
        if (data != null && data instanceof EventDataImpl) {
            json.put("data", ((EventDataImpl) data).toJson());
        }
        
        if (changesRequested != null && changesRequested instanceof EventChangesRequestedImpl) {
            json.put("changes_requested", ((EventChangesRequestedImpl) changesRequested).toJson());
        }
        
        // Written under "project", separately from projectId's "project_id", so both keys can
        // appear in the same output.
        if (project != null && project instanceof ProjectInfoImpl) {
            json.put("project", ((ProjectInfoImpl) project).toJson());
        }
        
        return json;
    }
}
