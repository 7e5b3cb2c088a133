// Stand-in for the audit log client API's extension message.
package com.sap.cloud.auditlog.extension;

import com.sap.cloud.auditlog.exception.AuditLogWriteException;

public interface AuditLogMessageExtension {

    void setOnBehalfOf(boolean visibleToOnBehalfOf, String ipAddress, String hostname, String user, String account,
            String application, String component, String tenantId);

    void log() throws AuditLogWriteException;
}
