package com.zoho.platformai.ai.model.organization.auditlog;

import org.json.JSONObject;

/**
 * The id and name shared by the certificate, config and project entries of an audit log event.
 * toJson writes only the fields that are set.
 */
abstract class AuditLogNamedInfo {
    /**
     * Package-private, so only classes of this package can extend it.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * With neither field set, this gives an empty object, not null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (id != null) {
            json.put("id", id);
        }
        if (name != null) {
            json.put("name", name);
        }
        return json;
    }
}
