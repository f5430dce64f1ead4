package com.zoho.platformai.ai.model.organization.auditlog;

/**
 * Mutable config entry of an audit log event.
 */
public class ConfigInfoImpl extends AuditLogNamedInfo implements OrganizationAuditLogEvent.ConfigInfo {
}
