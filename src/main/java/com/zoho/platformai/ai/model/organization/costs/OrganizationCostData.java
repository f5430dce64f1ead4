/*
 * Read-only view of one cost time bucket and its result list.
 */
package com.zoho.platformai.ai.model.organization.costs;

import java.util.List;

public interface OrganizationCostData {
	Long getStartTime();
	Long getEndTime();
	String getObject();
	List<OrganizationCostResult> getOrgCostResult();
}
