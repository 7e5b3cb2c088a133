/*
 * Static relay passing forbidden-access events to a single registered AbstractAuditLog. Without
 * one, an event only logs a warning; exceptions from the audit log are caught and logged as
 * errors, never rethrown.
 */
package com.sap.ecm.server.internal;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class AuditLogForwarder {

    private static Logger logger = Logger.getLogger(AuditLogForwarder.class);

    private static AbstractAuditLog auditLog = null;

    public static void setAuditLog(final AbstractAuditLog auditLog) {
        AuditLogForwarder.auditLog = auditLog;
    }

    public static void forbiddenAccessAttempt(final HttpServletRequest request, final String reason) {
        try {
            // Reads the field once so the null check and the call use the same instance.
            AbstractAuditLog tmpAuditLog = auditLog;
            if (tmpAuditLog != null) {
                tmpAuditLog.forbiddenAccessAttempt(request, reason);
            } else {
                AbstractTracer.logWarning(logger, "unauthorizedAccessAttempt: no audit logger set", null);
            }
        } catch (Exception e) {
            AbstractTracer.logError(logger, "unauthorizedAccessAttempt: failed", e, null, null);
        }
    }

    /**
     * Keeps any logger already registered, unlike setAuditLog.
     */
    public static void setAuditLogIfNull(AbstractAuditLog newAuditLog) {
        if (auditLog == null) {
            auditLog = newAuditLog;
        }
    }

}
