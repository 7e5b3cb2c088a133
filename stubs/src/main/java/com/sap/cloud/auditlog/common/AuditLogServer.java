// Stand-in for the audit log service's in-process interface: takes a message in its parts.
package com.sap.cloud.auditlog.common;

public interface AuditLogServer {

    void sendAuditLogMessage(String version, String category, String clientSideMetadata, String action,
            String object, String custom, String onBehalfOf, String onBehalfOfAccount) throws Exception;
}
