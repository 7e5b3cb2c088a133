// Stand-in for the audit log client API's configuration-change message type.
package com.sap.cloud.auditlog;

public interface ConfigurationChangeAuditMessage {
}
