/*
 * Mutable holder behind OrganizationCostData, filled through setters and turned back into JSON by
 * toJson. Every field is optional, and toJson writes only the ones that are non-null. The
 * "results" array is built by calling OrganizationCostResultImpl.toJson on each entry.
 */
package com.zoho.platformai.ai.model.organization.costs;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class  OrganizationCostDataImpl implements OrganizationCostData {
	private Long startTime;
    private Long endTime;
    private String object;
    private List<OrganizationCostResult> orgCostResult;

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }
    
    public void setObject(String object) {
        this.object = object;
    }

    public void setOrgCostResult(List<OrganizationCostResult> orgCostResult) {
        this.orgCostResult = orgCostResult;
    }

    @Override
    public Long getStartTime() {
        return startTime;
    }

    @Override
    public Long getEndTime() {
        return endTime;
    }

    @Override
    public String getObject() {
        return object;
    }

    @Override
    public List<OrganizationCostResult> getOrgCostResult() {
        return orgCostResult;
    }

    /**
     * Keys use snake_case (start_time, end_time, object, results), so an instance with nothing set
     * serializes to an empty JSON object.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (startTime != null) {
            json.put("start_time", startTime);
        }
        if (endTime != null) {
            json.put("end_time", endTime);
        }
        if (object != null) {
            json.put("object", object);
        }
        // A null or empty list leaves out the results key. Entries that are not
        // OrganizationCostResultImpl are skipped, so three results with one such entry give a
        // two-element array, and a list holding only such entries gives an empty array.
        if (orgCostResult != null && !orgCostResult.isEmpty()) {
            JSONArray resultsArray = new JSONArray();
            for (OrganizationCostResult result : orgCostResult) {
                if (result instanceof OrganizationCostResultImpl) {
                    resultsArray.put(((OrganizationCostResultImpl) result).toJson());
                }
            }
            json.put("results", resultsArray);
        }
        return json;
    }
}
