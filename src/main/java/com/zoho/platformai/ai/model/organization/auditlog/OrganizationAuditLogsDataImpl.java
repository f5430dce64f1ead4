/*
 * Holds one audit-log entry plus the details of its event, and serializes both into one flat
 * JSONObject. The entry's own fields are written first, and then the event's keys are copied in
 * beside them.
 */
package com.zoho.platformai.ai.model.organization.auditlog;

import org.json.JSONObject;

public class OrganizationAuditLogsDataImpl implements OrganizationAuditLogsData {
    private String id;
    private Long effectiveAt;
    private OrganizationAuditLogActor actor;
    private String type;
    /**
     * Held as the concrete class, not the interface, so toJson can call its toJson directly
     * without a type check.
     */
    private OrganizationAuditLogEventImpl eventDetails;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Long getEffectiveAt() {
        return effectiveAt;
    }

    @Override
    public OrganizationAuditLogActor getActor() {
        return actor;
    }

    @Override
    public String getType() {
        return type;
    }

    // Method to get all event-specific details
    public OrganizationAuditLogEventImpl getEventDetails() {
        return eventDetails;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEffectiveAt(Long effectiveAt) {
        this.effectiveAt = effectiveAt;
    }

    public void setActor(OrganizationAuditLogActor actor) {
        this.actor = actor;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEventDetails(OrganizationAuditLogEventImpl eventDetails) {
        this.eventDetails = eventDetails;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        
        if (id != null) {
            json.put("id", id);
        }
        
        // Written as the stored number, with no conversion.
        if (effectiveAt != null) {
            json.put("effective_at", effectiveAt);
        }
        
        if (type != null) {
            json.put("type", type);
        }
        
        if (actor != null) {
            json.put("actor", actor.toJson());
        }
        
        // Merge all event-specific details into the top-level object; the entry's own fields
        // (its id) are kept over the details' ones.
        if (eventDetails != null) {
            // The copy runs after the entry's fields are in json, so has() sees them; an entry
            // whose own id is null leaves no "id" key, and the event's id then fills it.
            JSONObject eventJson = eventDetails.toJson();
            for (String key : eventJson.keySet()) {
                if (!json.has(key)) {
                    json.put(key, eventJson.get(key));
                }
            }
        }
        
        return json;
    }
}
