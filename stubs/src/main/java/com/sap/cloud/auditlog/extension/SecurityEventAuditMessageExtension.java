// Stand-in for the audit log client API's SecurityEvent extension message.
package com.sap.cloud.auditlog.extension;

public interface SecurityEventAuditMessageExtension extends AuditLogMessageExtension {
}
