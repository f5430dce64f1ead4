package com.zoho.platformai.ai.model.organization.auditlog;

/**
 * Mutable certificate entry of an audit log event.
 */
public class CertificateInfoImpl extends AuditLogNamedInfo implements OrganizationAuditLogEvent.CertificateInfo {
}
