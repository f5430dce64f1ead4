/*
 * Holds the data attached to an audit log event and serializes it to JSON. Setters store values as
 * given, the interface getters return them unchanged, and toJson builds a new JSONObject from the
 * current fields using snake_case keys, leaving out null fields and an empty scopes list. The
 * fields are the only state, read by both the getters and toJson, so a setter call is reflected in
 * the next toJson result.
 */
package com.zoho.platformai.ai.model.organization.auditlog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of OrganizationAuditLogEvent.EventData.
 */
public class EventDataImpl implements OrganizationAuditLogEvent.EventData {
    
    /**
     * scopes keeps the caller's list itself; toJson omits it when null or empty, so an empty list
     * and an unset one produce the same JSON.
     */
    private List<String> scopes;
    private String name;
    private String title;
    private String role;
    private String email;
    private String groupName;
    private String fineTunedModelCheckpoint;
    private String projectId;
    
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
    public String getEmail() {
        return email;
    }
    
    @Override
    public String getGroupName() {
        return groupName;
    }
    
    @Override
    public String getFineTunedModelCheckpoint() {
        return fineTunedModelCheckpoint;
    }
    
    @Override
    public String getProjectId() {
        return projectId;
    }
    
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
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    
    public void setFineTunedModelCheckpoint(String fineTunedModelCheckpoint) {
        this.fineTunedModelCheckpoint = fineTunedModelCheckpoint;
    }
    
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
    
    /**
     * Only null is tested for the String fields, so an empty email or projectId still appears as
     * an empty string; with nothing set the result is {}.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        
        if (scopes != null && !scopes.isEmpty()) {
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
        
        if (email != null) {
            result.put("email", email);
        }
        
        if (groupName != null) {
            result.put("group_name", groupName);
        }
        
        // Multi-word fields map to snake_case keys, so fineTunedModelCheckpoint becomes
        // fine_tuned_model_checkpoint and projectId becomes project_id.
        if (fineTunedModelCheckpoint != null) {
            result.put("fine_tuned_model_checkpoint", fineTunedModelCheckpoint);
        }
        
        if (projectId != null) {
            result.put("project_id", projectId);
        }
        
        return result;
    }
}
