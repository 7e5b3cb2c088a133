// Stand-in for the audit log client API's DataModification extension message.
package com.sap.cloud.auditlog.extension;

public interface DataModificationAuditMessageExtension extends AuditLogMessageExtension {
}
