/*
 * Read-only view of one audit-log entry: its id, effectiveAt value, actor and type.
 */
package com.zoho.platformai.ai.model.organization.auditlog;

public interface OrganizationAuditLogsData {

    String getId();

    Long getEffectiveAt();

    OrganizationAuditLogActor getActor();

    String getType();

}
