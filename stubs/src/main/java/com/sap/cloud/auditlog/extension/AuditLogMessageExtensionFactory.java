// Stand-in for the audit log client API's extension message factory.
package com.sap.cloud.auditlog.extension;

import com.sap.cloud.auditlog.exception.NotSupportedMessageTypeException;

public interface AuditLogMessageExtensionFactory {

    <T extends AuditLogMessageExtension> T createAuditLogMessageExtension(Class<T> messageType)
            throws NotSupportedMessageTypeException;
}
