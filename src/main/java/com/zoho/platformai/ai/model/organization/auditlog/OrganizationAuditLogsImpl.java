/*
 * Holds a list of audit-log entries together with paging values, and serializes them to a
 * JSONObject. Its toJson calls each entry's toJson, which in turn merges that entry's event
 * details.
 */
package com.zoho.platformai.ai.model.organization.auditlog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationAuditLogsImpl implements OrganizationAuditLogs {
    private boolean hasMore;
    private String firstId;
    private String lastId;
    private String object;
    private List<OrganizationAuditLogsData> data;

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public String getFirstId() {
        return firstId;
    }

    @Override
    public String getLastId() {
        return lastId;
    }

    @Override
    public String getObject() {
        return object;
    }

    @Override
    public List<OrganizationAuditLogsData> getData() {
        return data;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setFirstId(String firstId) {
        this.firstId = firstId;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public void setData(List<OrganizationAuditLogsData> data) {
        this.data = data;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        
        // Always written, even when false, because it is a primitive boolean with no unset state;
        // every other key here depends on a null or empty check.
        json.put("has_more", hasMore);
        
        if (firstId != null) {
            json.put("first_id", firstId);
        }
        
        if (lastId != null) {
            json.put("last_id", lastId);
        }
        
        if (object != null) {
            json.put("object", object);
        }
        
        // An empty list leaves no "data" key at all, just as null does.
        if (data != null && !data.isEmpty()) {
            JSONArray dataArray = new JSONArray();
            for (OrganizationAuditLogsData item : data) {
                // Entries of any other OrganizationAuditLogsData implementation are skipped, so
                // the array can be shorter than the list, or empty.
                if (item instanceof OrganizationAuditLogsDataImpl) {
                    dataArray.put(((OrganizationAuditLogsDataImpl) item).toJson());
                }
            }
            json.put("data", dataArray);
        }
        
        return json;
    }
}
