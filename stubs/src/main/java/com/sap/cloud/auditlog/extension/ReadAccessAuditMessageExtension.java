// Stand-in for the audit log client API's ReadAccess extension message.
package com.sap.cloud.auditlog.extension;

public interface ReadAccessAuditMessageExtension extends AuditLogMessageExtension {
}
