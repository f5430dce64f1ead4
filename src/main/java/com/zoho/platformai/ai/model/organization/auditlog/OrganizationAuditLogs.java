/*
 * Read-only view of a list of audit-log entries, with a more-entries flag and first and last ids.
 */
package com.zoho.platformai.ai.model.organization.auditlog;

import java.util.List;

public interface OrganizationAuditLogs {

    boolean hasMore();

    String getFirstId();

    String getLastId();

    String getObject();

    List<OrganizationAuditLogsData> getData();

}
