/*
 * Read-only view of one page of organization cost data with a paging cursor.
 */
package com.zoho.platformai.ai.model.organization.costs;

import java.util.List;

public interface OrganizationCosts {
	boolean hasMore();
    String getNextPage();
    String getObject();

    List<OrganizationCostDataImpl> getOrganizationCostData();
}
