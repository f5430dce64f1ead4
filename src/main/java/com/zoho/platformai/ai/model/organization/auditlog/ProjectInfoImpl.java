package com.zoho.platformai.ai.model.organization.auditlog;

/**
 * Mutable project entry of an audit log event.
 */
public class ProjectInfoImpl extends AuditLogNamedInfo implements OrganizationAuditLogEvent.ProjectInfo {
}
