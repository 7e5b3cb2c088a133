// Stand-in for the audit log client API's ConfigurationChange extension message.
package com.sap.cloud.auditlog.extension;

public interface ConfigurationChangeAuditMessageExtension extends AuditLogMessageExtension {
}
