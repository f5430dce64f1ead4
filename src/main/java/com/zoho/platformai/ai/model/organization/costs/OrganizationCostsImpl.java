/*
 * Mutable page of cost buckets backing OrganizationCosts, filled by setters and serialized by
 * toJson. toJson nests each bucket's own toJson output under data. The hasMore flag and nextPage
 * cursor carry the paging state for the page.
 */
package com.zoho.platformai.ai.model.organization.costs;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationCostsImpl implements OrganizationCosts {
	/**
	 * Primitive, so it defaults to false and toJson always writes has_more.
	 */
	private boolean hasMore;
    private String nextPage;
    private List<OrganizationCostDataImpl> organizationCostData;
    private String object ;
    
    @Override
    public String getObject() {
		return object;
	}
    
    public void setObject(String object) {
		this.object = object;
	}

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public String getNextPage() {
        return nextPage;
    }

    @Override
    public List<OrganizationCostDataImpl> getOrganizationCostData() {
        return organizationCostData;
    }

    public void setOrganizationCostData(List<OrganizationCostDataImpl> organizationCostData) {
        this.organizationCostData = organizationCostData;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Written without a check, so a page built with no setters still serializes as has_more
        // false.
        json.put("has_more", hasMore);
        if (nextPage != null) {
            json.put("next_page", nextPage);
        }
        if (object != null) {
            json.put("object", object);
        }
        // A null or empty list omits data entirely. Each element must be non-null because toJson
        // is called on it directly. Unlike the results loop in OrganizationCostDataImpl, no
        // entries are filtered out.
        if (organizationCostData != null && !organizationCostData.isEmpty()) {
            JSONArray dataArray = new JSONArray();
            for (OrganizationCostDataImpl costData : organizationCostData) {
                dataArray.put(costData.toJson());
            }
            json.put("data", dataArray);
        }
        return json;
    }
}
