// Stand-in for the audit log service of the local server: writes each message it is sent to the JDK log.
package com.sap.cloud.auditlog.common;

import java.util.logging.Logger;

public class LocalAuditLogServer implements AuditLogServer {

    private static final Logger LOG = Logger.getLogger(LocalAuditLogServer.class.getName());

    @Override
    public void sendAuditLogMessage(String version, String category, String clientSideMetadata, String action,
            String object, String custom, String onBehalfOf, String onBehalfOfAccount) {
        LOG.info(String.join(" | ", version, category, clientSideMetadata, action, object, custom, onBehalfOf,
                onBehalfOfAccount));
    }
}
