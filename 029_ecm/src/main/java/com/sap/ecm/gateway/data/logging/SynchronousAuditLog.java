/*
 * Wraps a platform audit-log implementation and forwards repository and tenant lifecycle events to
 * it, one wrapper method per event. The backing log is either picked once in the constructor from
 * the test-mode flag or supplied by the caller. Create, delete, add-tenant, remove-tenant and
 * update operations each come as a Start and an End method that forward to separate backing calls,
 * and the pairing and order are left to the caller. Every method turns any exception from the
 * backing log into a logged error plus an EcmRuntimeException, so an audit failure propagates to
 * the caller.
 */
package com.sap.ecm.gateway.data.logging;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.server.internal.AbstractAuditLogForPlatform;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmRuntimeException;
import com.sap.ecm.server.internal.impl.AuditLogForPlatform;

import org.apache.log4j.Logger;

public class SynchronousAuditLog {

    /**
     * Set by either constructor and never replaced afterward; every method delegates to it.
     */
    private AbstractAuditLogForPlatform platformLog; // synchronous audit log
    private static Logger logger = Logger.getLogger(SynchronousAuditLog.class);

    public SynchronousAuditLog() {
        super();
        // Test mode swaps in an implementation whose methods do nothing, so standalone runs never
        // reach the platform audit log.
        if (EcmConfig.runsInTestMode()) {
            platformLog = new TestAuditLogForPlatform();    // for standalone testing without platform audit log
        } else {
            platformLog = new AuditLogForPlatform();
        }
    }

    /**
     * Lets callers inject any backing log; a null argument causes a NullPointerException on the
     * first event, which the catch block then wraps.
     */
    public SynchronousAuditLog(AbstractAuditLogForPlatform platformLog) {
        super();
        this.platformLog = platformLog;
    }

    public AbstractAuditLogForPlatform getPlatformLog() {
        return platformLog;
    }

    public void createRepositoryStart(EcmContext context, String uniqueName, String displayName, String applicationId) {
        try {
            // Visibility is always passed as the literal "protected"; callers of this method
            // cannot choose it.
            platformLog.repositoryCreationStart(context, uniqueName, displayName, "protected", applicationId);
        } catch (Exception e) {
            // Logs with the unique name as the identifier because this method receives no
            // repository id, then rethrows wrapped so the caller sees the failure.
            AbstractTracer.logError(logger, "AuditLog error", e, uniqueName, context);
            throw new EcmRuntimeException("AuditLog error", e);
        }
    }

    public void createRepositoryEnd(EcmContext context, String repoId, String uniqueName, String displayName, String applicationId) {
        try {
            platformLog.repositoryCreated(context, repoId, uniqueName, displayName, "protected", applicationId);
        } catch (Exception e) {
            // From here on, the context-based events put the repository id, not the unique name,
            // into the error log.
            AbstractTracer.logError(logger, "AuditLog error", e, repoId, context);
            throw new EcmRuntimeException("AuditLog error", e);
        }
    }

    public void deleteRepositoryStart(EcmContext context, String repoId, String uniqueName) {
        try {
            platformLog.repositoryDeletedStart(context, repoId, uniqueName);
        } catch (Exception e) {
            AbstractTracer.logError(logger, "AuditLog error", e, repoId, context);
            throw new EcmRuntimeException("AuditLog error", e);
        }
    }

    /**
     * Account-based overload for callers without an EcmContext; the error log then gets a null
     * context and the unique name as its identifier.
     */
    public void deleteRepositoryStart(String account, String uniqueName, String tenant) {
        try {
            platformLog.repositoryDeletedStart(account, uniqueName, tenant);
        } catch (Exception e) {
            AbstractTracer.logError(logger, "AuditLog error", e, uniqueName, null);
            throw new EcmRuntimeException("AuditLog error", e);
        }
    }

    public void deleteRepositoryEnd(EcmContext context, String repoId, String uniqueName) {
        try {
            platformLog.repositoryDeleted(context, repoId, uniqueName);
        } catch (Exception e) {
            AbstractTracer.logError(logger, "AuditLog error", e, repoId, context);
            throw new EcmRuntimeException("AuditLog error", e);
        }
    }

    public void deleteRepositoryEnd(String account, String uniqueName, String tenant) {
        try {
            platformLog.repositoryDeleted(account, uniqueName, tenant);
        } catch (Exception e) {
            AbstractTracer.logError(logger, "AuditLog error", e, uniqueName, null);
            throw new EcmRuntimeException("AuditLog error", e);
        }
    }

    /**
     * Tenant addition exists only in the context form, while tenant removal below exists only in
     * the account form.
     */
    public void addTenantStart(EcmContext context, String repoId, String uniqueName, String tenantId) {
        try {
            platformLog.tenantAddedStart(context, repoId, uniqueName, tenantId);
        } catch (Exception e) {
            AbstractTracer.logError(logger, "AuditLog error", e, repoId, context);
            throw new EcmRuntimeException("AuditLog error", e);
        }
    }

    public void addTenantEnd(EcmContext context, String repoId, String uniqueName, String tenantId) {
        try {
            platformLog.tenantAdded(context, repoId, uniqueName, tenantId);
        } catch (Exception e) {
            AbstractTracer.logError(logger, "AuditLog error", e, repoId, context);
            throw new EcmRuntimeException("AuditLog error", e);
        }
    }

    public void removeTenantStart(String account, String uniqueName, String tenant) {
        try {
            platformLog.tenantRemovedStart(account, uniqueName, tenant);
        } catch (Exception e) {
            AbstractTracer.logError(logger, "AuditLog error", e, uniqueName, null);
            throw new EcmRuntimeException("AuditLog error", e);
        }
    }

    public void removeTenantEnd(String account, String uniqueName, String tenant) {
        try {
            platformLog.tenantRemoved(account, uniqueName, tenant);
        } catch (Exception e) {
            AbstractTracer.logError(logger, "AuditLog error", e, uniqueName, null);
            throw new EcmRuntimeException("AuditLog error", e);
        }
    }

    public void updateRepositoryStart(String account, String repoId, String uniqueName, String user, String tenant, String key,
        String description, Boolean virusScannerStatus, Number changeLogDuration, String hashAlgorithms, String oldVersionIndexes) {
        try {
            // Forwards all eleven arguments unchanged and in the same order, so key, description,
            // virus scanner status, change-log duration, hash algorithms and old version indexes
            // reach the backing log exactly as given, nulls included.
            platformLog.updateRepoSettingsStart(account, repoId, uniqueName, user, tenant, key, description, virusScannerStatus, changeLogDuration,
                hashAlgorithms, oldVersionIndexes);
        } catch (Exception e) {
            // No context is available here, so the error is logged against the repository id with
            // a null context.
            AbstractTracer.logError(logger, "AuditLog error", e, repoId, null);
            throw new EcmRuntimeException("AuditLog error", e);
        }
    }

    public void updateRepositoryEnd(String account, String repoId, String uniqueName, String user, String tenant, String key, String description,
        Boolean virusScannerStatus, Number changeLogDuration, String hashAlgorithms, String oldVersionIndexes) {
        try {
            // Mirrors updateRepositoryStart, passing the same eleven values to the End event of
            // the backing log.
            platformLog.updateRepoSettingsEnd(account, repoId, uniqueName, user, tenant, key, description, virusScannerStatus, changeLogDuration,
                hashAlgorithms, oldVersionIndexes);
        } catch (Exception e) {
            AbstractTracer.logError(logger, "AuditLog error", e, repoId, null);
            throw new EcmRuntimeException("AuditLog error", e);
        }
    }

}
