/*
 * Records audit events for a document repository service: denied access, owner and ACL changes,
 * repository and tenant lifecycle, configuration and type changes, and cleanup of closed accounts.
 * Each public entry point first checks whether the event is a real change. It then either writes a
 * formatted message straight to one of three slf4j loggers, or, when neither EcmConfig.usesSlf4j()
 * nor BackgroundAuditLogger.useSlf4j() is set, hands the event to BackgroundAuditLogger between
 * ProfilingManager enter and exit calls. If that hand-off throws EcmAuditLogException, the error
 * is traced and the same event goes through the slf4j path, so it is still recorded. Most entry
 * points wrap this in a catch-all and end by timing the call against a configurable threshold.
 */
package com.sap.ecm.gateway.data.logging;

import com.sap.ecm.gateway.commons.acl.AclEcm;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.profiling.ProfilingManager;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.server.internal.AbstractAuditLog;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmAuditLogException;
import com.sap.ecm.server.internal.EcmConfigApi;
import com.sap.ecm.server.internal.EcmUtilsApi;
import com.sap.ecm.server.internal.impl.AuditLogForPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The singleton instance only serves the two instance methods for forbidden access. Every other
 * entry point is static and shares the static loggers and profiling manager, so no state is kept
 * per instance.
 */
public class AuditLog extends AbstractAuditLog {

  /**
   * Placeholder for the repository id and user when a forbidden access is reported without them,
   * and for the names in the admin context built in that case.
   */
  private static final String UNKNOWN = "unknown";
  /**
   * Text put in place of empty and null values by getValueOrNullString. With it, every slot of the
   * outdated-retention message shows something: a null tenant prints as null and an empty name
   * prints as empty, not as a blank.
   */
  private static final String EMPTY = "empty";
  private static final String NULL = "null";
  /**
   * log4j logger for this class's own error traces and slow-call warnings, kept apart from the
   * audit channels below.
   */
  private static org.apache.log4j.Logger logger = Logger.getLogger(AuditLog.class);
  /**
   * Receives the security events: forbidden access, owner, ACL, virus scanning, key or certificate
   * changes, and disabling of the audit log. It is not final so that setSecurityLoggerMock can
   * replace it.
   */
  private static org.slf4j.Logger securityLogger;
  /**
   * Receives configuration events such as repository creation and deletion, tenant, name, account,
   * database, type and model changes, OSGi messages and closed-account cleanup.
   */
  private static org.slf4j.Logger configLogger;
  /**
   * Receives only the message about deleting an outdated retention document.
   */
  private static org.slf4j.Logger ecmLogger;
  /**
   * Shared by every entry point. Enter and exit are each guarded by isProfilingEnabled, so a
   * disabled profiler costs one check on each side of the call.
   */
  private static final ProfilingManager profilingManager = ProfilingManager.getInstance();

  static {
    // Static initializers run in textual order. This block therefore runs after the log4j logger
    // and the profiling manager are set, and before instance is created, so the three slf4j
    // loggers exist before any call can use them.
    resetSecurityLogger();
    resetConfigLogger();
    resetEcmLogger();
  }

  /**
   * Created once, eagerly, when the class loads. The constructor is private and empty, so
   * getInstance always returns this object.
   */
  private static AuditLog instance = new AuditLog();

  private AuditLog() {
  }

  /**
   * A request that is not an HttpServletRequest, including null, is passed on as a null
   * HttpServletRequest, so the logged message carries no URL.
   */
  public void forbiddenAccessAttemptForServletRequest(ServletRequest request, String message) {
    if (request instanceof HttpServletRequest) {
      forbiddenAccessAttempt((HttpServletRequest) request, message);
    } else {
      forbiddenAccessAttempt((HttpServletRequest) null, message);
    }
  }

  /**
   * Adds only the request URL to the message. Repository and user are always the unknown
   * placeholders and the context is an admin context, because nothing else is read from the
   * request. For message denied and request URL U the logged text becomes "denied - url: U". A
   * null message becomes "null - url: U" through string concatenation.
   */
  public void forbiddenAccessAttempt(HttpServletRequest request, String message) {
    String repositoryId = UNKNOWN;
    String user = UNKNOWN;
    EcmContext context = EcmContext.getAdminContext(UNKNOWN, UNKNOWN);

    String problemMessage = message; // optional: describe exact problem
    if (request != null) {
      StringBuffer url = request.getRequestURL();
      problemMessage = problemMessage + " - url: " + url;
    }
    forbiddenAccessAttempt(repositoryId, user, problemMessage, context);
  }

  public static AuditLog getInstance() {
    return instance;
  }

  /**
   * Replaces a null repository id or user with UNKNOWN and a null context with an admin context
   * before routing. This keeps nulls out of those slots on both paths; problemMessage itself may
   * stay null.
   */
  public static void forbiddenAccessAttempt(String repositoryId, String user, String problemMessage,
      EcmContext context) {
    if (repositoryId == null) {
      repositoryId = UNKNOWN;
    }
    if (user == null) {
      user = UNKNOWN;
    }
    if (context == null) {
      context = EcmContext.getAdminContext(UNKNOWN, UNKNOWN);
    }

    // Taken before routing, so the finally block measures the whole call, fallback included.
    long startTime = System.currentTimeMillis();
    try {
      // Every entry point repeats this routing test, and it is checked on each call, so a change
      // to either flag takes effect with the next event.
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        forbiddenAccessAttemptSlf4j(repositoryId, user, problemMessage);
      } else {
        String message = "AuditLog.unauthorizedAccessAttempt(EcmContext context, String repositoryId, String user)";
        // The guard skips enter while profiling is off. The matching guard in the finally block
        // keeps enter and exit paired whether or not the background call throws.
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.forbiddenAccessAttempt(repositoryId, user, problemMessage, context);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, repositoryId, context);
          forbiddenAccessAttemptSlf4j(repositoryId, user, problemMessage);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      // Runs on every path, fallback and caught failures included, and warns when the call took
      // longer than the configured border.
      checkAndLogLongRunningOps(startTime, "unauthorizedAccessAttempt");
    }
  }

  /**
   * Passes straight through to BackgroundAuditLogger; this class holds none of the state being
   * reset.
   */
  public static void resetMessageFactoryMock() {
    BackgroundAuditLogger.resetMessageFactoryMock();
  }

  /**
   * Records nothing when the two owners are equal. A null oldOwner with a non-null newOwner counts
   * as a change. A null newOwner throws NullPointerException in equals, which the outer catch
   * traces, so that call records nothing.
   */
  public static void ownerChanged(EcmContext context, String repositoryId, String objectId, String newOwner,
      String oldOwner) {
    long startTime = System.currentTimeMillis();
    try {
      if (!newOwner.equals(oldOwner)) {
        if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
          ownerChangedSlf4j(repositoryId, objectId, newOwner, oldOwner);
        } else {
          String message = "AuditLog.ownerChanged(EcmContext context, String repositoryId, String objectId, String newOwner, String oldOwner)";
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.enter(message);
          }
          try {
            BackgroundAuditLogger.ownerChanged(context, repositoryId, objectId, newOwner, oldOwner);
          } catch (EcmAuditLogException exc) {
            AbstractTracer.logError(logger, message, exc, repositoryId, context);
            ownerChangedSlf4j(repositoryId, objectId, newOwner, oldOwner);
          } finally {
            if (profilingManager.isProfilingEnabled()) {
              profilingManager.exit();
            }
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "ownerChanged");
    }
  }

  /**
   * The array form lets slf4j fill four placeholders; the overloads with separate arguments take
   * at most two. The order repository, object, new owner, old owner matches the {} markers from
   * left to right.
   */
  private static void ownerChangedSlf4j(String repositoryId, String objectId, String newOwner, String oldOwner) {
    Object[] args = { repositoryId, objectId, newOwner, oldOwner };
    securityLogger.info("Repository '{}', object '{}' - Owner changed to: '{}' (was: '{}')", args);
  }

  /**
   * @param addAces    ACL entries to propagate
   * @param removeAces ACL entries to propagate
   */
  public static void aclChangePropagated(EcmContext context, String repositoryId, String folderId, Acl addAces,
      Acl removeAces) {
    long startTime = System.currentTimeMillis();
    try {
      // Both ACLs are wrapped in AclEcm so their emptiness can be checked before anything is
      // logged.
      AclEcm addAcesEcm = AclEcm.decorate(addAces);
      AclEcm removeAcesEcm = AclEcm.decorate(removeAces);
      // Adding one entry and removing none is logged. Two empty ACLs record nothing on either
      // path.
      if (!addAcesEcm.isEmpty() || !removeAcesEcm.isEmpty()) {
        if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
          // The slf4j helper gets the raw Acl objects and decorates them again itself. The
          // background path gets the objects already decorated.
          aclChangePropagatedSlf4j(repositoryId, folderId, addAces, removeAces);
        } else {
          String message = "AuditLog.aclChangePropagated(EcmContext context, String repositoryId, String folderId, Acl addAces, Acl removeAces)";
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.enter(message);
          }
          try {
            BackgroundAuditLogger.aclChangePropagated(repositoryId, folderId, addAcesEcm, removeAcesEcm, context);
          } catch (EcmAuditLogException exc) {
            AbstractTracer.logError(logger, message, exc, repositoryId, context);
            aclChangePropagatedSlf4j(repositoryId, folderId, addAces, removeAces);
          } finally {
            if (profilingManager.isProfilingEnabled()) {
              profilingManager.exit();
            }
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "aclChangePropagated");
    }
  }

  private static void aclChangePropagatedSlf4j(String repositoryId, String folderId, Acl addAces, Acl removeAces) {
    // Removed entries come before added ones to match the order of the placeholders in the text.
    Object[] args = { repositoryId, folderId, AclEcm.decorate(removeAces), AclEcm.decorate(addAces) };
    securityLogger.info("Repository '{}', folder '{}' and descendants - ACL changed (removed: {}, added: {})", args);
  }

  /**
   * Logs only when the decorated new and old ACLs differ by AclEcm.equals. addAces and removeAces
   * play no part in that test and are only reported. An update whose resulting ACL equals the old
   * one therefore records nothing, even if add or remove lists were given.
   */
  public static void aclChanged(EcmContext context, String repositoryId, String objectId, Acl newAcl, Acl addAces,
      Acl removeAces, Acl oldAcl) {
    long startTime = System.currentTimeMillis();
    try {
      AclEcm newAclEcm = AclEcm.decorate(newAcl);
      AclEcm oldAclEcm = AclEcm.decorate(oldAcl);
      if (!newAclEcm.equals(oldAclEcm)) {

        if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
          aclChangedSlf4j(repositoryId, objectId, newAclEcm, addAces, removeAces, oldAclEcm);
        } else {
          String message = "AuditLog.aclChanged(EcmContext context, String repositoryId, String objectId, Acl newAcl, Acl addAces, Acl removeAces, Acl oldAcl)";
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.enter(message);
          }
          try {
            // The background logger takes the add and remove lists as text, so they are decorated
            // and turned into strings here. The slf4j path passes the decorated objects and leaves
            // the formatter to call toString on them.
            String addAcesDecorated = AclEcm.decorate(addAces).toString();
            String removeAcesDecorated = AclEcm.decorate(removeAces).toString();
            BackgroundAuditLogger.aclChanged(context, repositoryId, objectId, newAclEcm, oldAclEcm, addAcesDecorated,
                removeAcesDecorated);
          } catch (EcmAuditLogException exc) {
            AbstractTracer.logError(logger, message, exc, repositoryId, context);
            aclChangedSlf4j(repositoryId, objectId, newAclEcm, addAces, removeAces, oldAclEcm);
          } finally {
            if (profilingManager.isProfilingEnabled()) {
              profilingManager.exit();
            }
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "aclChanged");
    }
  }

  private static void aclChangedSlf4j(String repositoryId, String objectId, AclEcm newAclEcm, Acl addAces,
      Acl removeAces, AclEcm oldAclEcm) {
    Object[] args = { repositoryId, objectId, newAclEcm, oldAclEcm, AclEcm.decorate(removeAces),
        AclEcm.decorate(addAces) };
    securityLogger.info("Repository '{}', object '{}' - ACL changed to: {} (was: {}, removed: {}, added: {})", args);
  }

  public static void fullTextChanged(EcmContext context, String repositoryId, String tenant, boolean enabled,
      boolean wasEnabled) {
    long startTime = System.currentTimeMillis();
    try {
      // Logged only when the flag flips, for example from true to false. Passing the same value
      // twice records nothing.
      if (enabled != wasEnabled) {
        if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
          fullTextChangedSlf4j(repositoryId, enabled, wasEnabled);
        } else {
          String message = "AuditLog.fullTextChanged(EcmContext context, ...)";
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.enter(message);
          }
          try {
            BackgroundAuditLogger.fullTextChanged(context, repositoryId, enabled, wasEnabled);
          } catch (EcmAuditLogException exc) {
            AbstractTracer.logError(logger, message, exc, repositoryId, context);
            fullTextChangedSlf4j(repositoryId, enabled, wasEnabled);
          } finally {
            if (profilingManager.isProfilingEnabled()) {
              profilingManager.exit();
            }
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "fullTextChanged");
    }
  }

  public static void virusScanningChanged(EcmContext context, String repositoryId, String tenantId, boolean enabled,
      boolean wasEnabled, String profile, String oldProfile) {
    long startTime = System.currentTimeMillis();
    try {
      // Logged when the enabled state flips, or when scanning is enabled with a non-null profile
      // that differs from oldProfile. For example, enabled and wasEnabled both true with profile A
      // and oldProfile B is logged. The same call with a null profile records nothing, because a
      // null profile fails the profile test.
      if (enabled != wasEnabled || (enabled && profile != null && !profile.equals(oldProfile))) {
        if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
          virusScanningChangedSlf4j(repositoryId, tenantId, enabled, wasEnabled, profile, oldProfile);
        } else {
          String message = "AuditLog.virusScanningChanged(EcmContext context, String repositoryId, String tenantId, boolean enabled, boolean wasEnabled, String profile, String oldProfile)";
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.enter(message);
          }
          try {
            BackgroundAuditLogger.virusScanningChanged(context, repositoryId, tenantId, enabled, wasEnabled, profile,
                oldProfile);
          } catch (EcmAuditLogException exc) {
            AbstractTracer.logError(logger, message, exc, repositoryId, context);
            virusScanningChangedSlf4j(repositoryId, tenantId, enabled, wasEnabled, profile, oldProfile);
          } finally {
            if (profilingManager.isProfilingEnabled()) {
              profilingManager.exit();
            }
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "virusScanningChanged");
    }
  }

  private static void virusScanningChangedSlf4j(String repositoryId, String tenantId, boolean enabled,
      boolean wasEnabled, String profile, String oldProfile) {
    // Builds the format text and the argument list side by side so each {} has its matching
    // argument. The closing quote of each quoted placeholder is written by the segment that
    // follows it.
    StringBuffer msg = new StringBuffer();
    ArrayList<String> args = new ArrayList<String>();
    msg.append("Repository '{}");
    args.add(repositoryId);
    // The tenant segment and its argument are added only for a non-null tenant, which keeps the
    // placeholder count equal to the number of arguments.
    if (tenantId != null) {
      msg.append("', tenant '{}");
      args.add(tenantId);
    }
    msg.append("' - Virus scanning ");
    // Example: tenant null, enabled and wasEnabled true, profile null and oldProfile P give
    // "Repository '{}' - Virus scanning enabled with profile: '{}' (was: enabled with profile:
    // '{}')" with arguments repository, P, P. A null new profile falls back to the old one.
    appendVirusScanningState(msg, args, enabled, profile, oldProfile);
    msg.append(" (was: ");
    // For the earlier state, the old profile is passed as the current profile with no further
    // fallback, so a null oldProfile is printed as null.
    appendVirusScanningState(msg, args, wasEnabled, oldProfile, null);
    msg.append(")");
    securityLogger.info(msg.toString(), args.toArray());
  }

  /**
   * Adds exactly one argument when enabled and none when disabled, matching the single placeholder
   * it writes in each case.
   */
  private static void appendVirusScanningState(StringBuffer msg, ArrayList<String> args, boolean enabled,
      String profile, String oldProfile) {
    if (enabled) {
      msg.append("enabled with profile: '{}'");
      if (profile != null) {
        args.add(profile);
      } else {
        args.add(oldProfile);
      }
    } else {
      msg.append("disabled");
    }
  }

  public static void repositoryCreated(EcmContext context, String id, String uniqueName, String displayName,
      String visibility, String applicationId) {
    long startTime = System.currentTimeMillis();
    try {
      // Always logged, since a newly created repository has no earlier state to compare with.
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        repositoryCreatedSlf4j(id, uniqueName, displayName, visibility, applicationId);
      } else {
        String message = "AuditLog.repositoryCreated(EcmContext context, String id, String uniqueName, String displayName, String visibility, String applicationId)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.repositoryCreated(context, id, uniqueName, displayName, visibility, applicationId);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, id, context);
          repositoryCreatedSlf4j(id, uniqueName, displayName, visibility, applicationId);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, id, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "repositoryCreated");
    }
  }

  private static void repositoryCreatedSlf4j(String id, String uniqueName, String displayName, String visibility,
      String applicationId) {
    StringBuffer msg = new StringBuffer();
    ArrayList<String> args = new ArrayList<String>();
    msg.append("Repository '{}' - Created (");
    args.add(id);
    // Optional parts end with a comma and a space, which always reads correctly because visibility
    // is always appended after them. Example: uniqueName null, displayName D, visibility V and
    // applicationId null give "Repository '{}' - Created (display name: '{}', visibility: {})"
    // with arguments id, D, V.
    if (uniqueName != null) {
      msg.append("unique name: '{}', ");
      args.add(uniqueName);
    }
    if (displayName != null) {
      msg.append("display name: '{}', ");
      args.add(displayName);
    }
    msg.append("visibility: {}");
    args.add(visibility);
    if (applicationId != null) {
      msg.append(", application id: '{}'");
      args.add(applicationId);
    }
    msg.append(")");
    configLogger.info(msg.toString(), args.toArray());
  }

  /**
   * Forwards a message that an OSGi bundle has already formatted, unchanged, on either path.
   */
  public static void logMessageOsgi(String auditMessage) { // audit log message
                                                           // from OSGi bundle
    long startTime = System.currentTimeMillis();
    try {
      // The master admin context is fetched before routing, even though the slf4j path does not
      // use it. If the fetch fails, the catch below traces the error and the message is recorded
      // on neither path.
      EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        logMessageOsgiSlf4j(auditMessage);
      } else {
        String message = "AuditLog.logMessageOsgi()";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.logMessageOsgi(auditMessage, context);
        } catch (EcmAuditLogException exc) {
          // The audit message is added to the trace text because no repository id is available to
          // identify the event.
          AbstractTracer.logError(logger, message + "- " + auditMessage, exc, null, context);
          logMessageOsgiSlf4j(auditMessage);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      // The context may not exist if its lookup failed, so null is traced in its place.
      AbstractTracer.logError(logger, "AuditLog error", e, null, null);
    } finally {
      checkAndLogLongRunningOps(startTime, "logMessageOsgi");
    }
  }

  private static void logMessageOsgiSlf4j(String auditMessage) {
    configLogger.info(auditMessage);
  }

  public static void repositoryDeleted(EcmContext context, String id, String uniqueName) {
    long startTime = System.currentTimeMillis();
    try {
      // Always logged. uniqueName goes only to the background logger; the slf4j message shows just
      // the id.
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        repositoryDeletedSlf4j(id);
      } else {
        String message = "AuditLog.repositoryDeleted(EcmContext context, String id, String uniqueName)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.repositoryDeleted(context, id, uniqueName);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, id, context);
          repositoryDeletedSlf4j(id);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, id, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "repositoryDeleted");
    }
  }

  private static void repositoryDeletedSlf4j(String id) {
    configLogger.info("Repository '{}' - Deleted", id);
  }

  public static void tenantsAdded(EcmContext context, String repositoryId, String uniqueName, Set<String> tenantIds) {
    try {
      // tenantAdded catches its own errors, so a failure for one tenant does not stop the others.
      // A null set records nothing.
      if (tenantIds != null) {
        for (String tenantId : tenantIds) {
          tenantAdded(context, repositoryId, uniqueName, tenantId);
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    }
  }

  public static void tenantAdded(EcmContext context, String repositoryId, String uniqueName, String tenantId) {
    long startTime = System.currentTimeMillis();
    try {
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        tenantAddedSlf4j(repositoryId, tenantId);
      } else {
        String message = "AuditLog.tenantAdded(EcmContext context, String repositoryId, String uniqueName, String tenantId)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.tenantAdded(context, repositoryId, uniqueName, tenantId);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, repositoryId, context);
          tenantAddedSlf4j(repositoryId, tenantId);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "tenantAdded");
    }
  }

  private static void tenantAddedSlf4j(String repositoryId, String tenantId) {
    configLogger.info("Repository '{}' - Tenant added: '{}'", repositoryId, tenantId);
  }

  public static void aboutToRemoveTenants(EcmContext context, String repositoryId, String uniqueName,
      Set<String> tenantIds) {
    try {
      // aboutToRemoveTenant does not catch. An exception for one tenant leaves the loop and skips
      // the remaining tenants in the set, and the error is then traced here.
      if (tenantIds != null) {
        for (String tenantId : tenantIds) {
          aboutToRemoveTenant(context, repositoryId, uniqueName, tenantId);
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    }
  }

  /**
   * Writes only to the background logger. In slf4j mode it returns at once and records nothing,
   * though the finally block still times the call. EcmAuditLogException is declared rather than
   * caught, so this event has no slf4j fallback.
   */
  private static void aboutToRemoveTenant(EcmContext context, String repositoryId, String uniqueName, String tenantId)
      throws EcmAuditLogException {
    long startTime = System.currentTimeMillis();

    try {
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        return;
      }
      if (profilingManager.isProfilingEnabled()) {
        profilingManager.enter(
            "AuditLog.aboutToRemoveTenant(EcmContext context, String repositoryId, String uniqueName, String tenantId)");
      }
      try {
        BackgroundAuditLogger.aboutToRemoveTenantN(context, repositoryId, uniqueName, tenantId);
      } finally {
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.exit();
        }
      }

    } finally {

      checkAndLogLongRunningOps(startTime, "aboutToRemoveTenants");
    }
  }

  public static void tenantsRemoved(EcmContext context, String repositoryId, String uniqueName,
      Set<String> tenantIds) {
    try {
      // Same loop shape as aboutToRemoveTenants. tenantRemoved catches only EcmAuditLogException,
      // so any other exception ends the loop and is traced here.
      if (tenantIds != null) {
        for (String tenantId : tenantIds) {
          tenantRemoved(context, repositoryId, uniqueName, tenantId);
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    }
  }

  /**
   * Has no catch-all of its own and relies on tenantsRemoved to trace runtime errors; the finally
   * block still measures the duration.
   */
  private static void tenantRemoved(EcmContext context, String repositoryId, String uniqueName, String tenantId) {
    long startTime = System.currentTimeMillis();
    try {
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        tenantRemovedSlf4j(repositoryId, tenantId);
      } else {
        String message = "AuditLog.tenantRemoved(EcmContext context, String repositoryId, String uniqueName, String tenantId)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.tenantRemoved(context, repositoryId, uniqueName, tenantId);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, repositoryId, context);
          tenantRemovedSlf4j(repositoryId, tenantId);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } finally {
      checkAndLogLongRunningOps(startTime, "tenantRemoved");
    }
  }

  private static void tenantRemovedSlf4j(String repositoryId, String tenantId) {
    configLogger.info("Repository '{}' - Tenant removed: '{}'", repositoryId, tenantId);
  }

  public static void dbNameChanged(EcmContext context, String repositoryId, String uniqueName, String dbName,
      String oldDbName) {
    long startTime = System.currentTimeMillis();
    try {
      // Logged on every call; dbName is not compared with oldDbName.
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        dbNameChangedSlf4j(repositoryId, dbName, oldDbName);
      } else {
        String message = "AuditLog.dbNameChanged(EcmContext context, String repositoryId, String uniqueName, String dbName, String oldDbName)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.dbNameChanged(context, repositoryId, uniqueName, dbName, oldDbName);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, repositoryId, context);
          dbNameChangedSlf4j(repositoryId, dbName, oldDbName);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "dbNameChanged");
    }
  }

  private static void dbNameChangedSlf4j(String repositoryId, String dbName, String oldDbName) {
    Object[] args = { repositoryId, dbName, oldDbName };
    configLogger.info("Repository '{}' - DB changed to: '{}' (was: '{}')", args);
  }

  public static void repositoryKeysOrCertSubjectsModified(EcmContext context, String repositoryId) {
    // Passing a null tenant selects the message without a tenant segment.
    repositoryKeysOrCertSubjectsModified(context, repositoryId, null);
  }

  public static void repositoryKeysOrCertSubjectsModified(EcmContext context, String repositoryId, String tenantId) {
    long startTime = System.currentTimeMillis();
    try {
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        repositoryKeysOrCertSubjectsModifiedSlf4j(repositoryId, tenantId);
      } else {
        String message = "AuditLog.repositoryKeysOrCertSubjectsModified(EcmContext context, String repositoryId, String tenantId)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.repositoryKeysOrCertSubjectsModified(context, repositoryId, tenantId);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, repositoryId, context);
          repositoryKeysOrCertSubjectsModifiedSlf4j(repositoryId, tenantId);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "repositoryKeysOrCertSubjectsModified");
    }
  }

  /**
   * Unlike the other entry points, it has no catch-all and no duration check, so runtime
   * exceptions from the background call or the fallback reach the caller.
   */
  public static void disableAuditLog(EcmContext context) {
    if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
      disableAuditLogSlf4j();
    } else {
      String message = "AuditLog.changeAuditLog(EcmContext context, boolean disable)";
      if (profilingManager.isProfilingEnabled()) {
        profilingManager.enter(message);
      }
      try {
        BackgroundAuditLogger.disableAuditLog(context);
      } catch (EcmAuditLogException exc) {
        AbstractTracer.logError(logger, message, exc, null, context);
        disableAuditLogSlf4j();
      } finally {
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.exit();
        }
      }
    }
  }

  private static void repositoryKeysOrCertSubjectsModifiedSlf4j(String repositoryId, String tenantId) {
    // Chooses the format by whether a tenant is present, so the number of placeholders always
    // matches the arguments.
    if (tenantId == null) {
      securityLogger.info("Repository '{}' - Keys or certificate subjects modified", repositoryId);
    } else {
      securityLogger.info("Repository '{}', tenant '{}' - Keys or certificate subjects modified", repositoryId,
          tenantId);
    }
  }

  private static void disableAuditLogSlf4j() {
    securityLogger.info("Audit Log disabled");
  }

  public static void repositoryModified(EcmContext context, String repositoryId, String uniqueName,
      String oldUniqueName, Boolean enableVirusScanner, boolean oldVirusScannerState, String profile,
      String oldProfile, Boolean enableChangeLog, Boolean oldEnableChangeLog, String account, String oldAccount) {
    // Overload without a tenant. It passes null, which leaves the tenant segment out of the virus
    // scanning message.
    repositoryModified(context, repositoryId, null, uniqueName, oldUniqueName, enableVirusScanner, oldVirusScannerState,
        profile, oldProfile, enableChangeLog, oldEnableChangeLog, account, oldAccount);
  }

  /**
   * Calls the individual change loggers. A null new value means that setting was not part of the
   * update and is skipped, and each called method still checks for a real change.
   * enableVirusScanner is unboxed only after its null check.
   */
  public static void repositoryModified(EcmContext context, String repositoryId, String tenantId, String uniqueName,
      String oldUniqueName, Boolean enableVirusScanner, boolean oldVirusScannerState, String profile,
      String oldProfile, Boolean enableChangeLog, Boolean oldEnableChangeLog, String account, String oldAccount) {
    long startTime = System.currentTimeMillis();
    try {
      if (uniqueName != null) {
        uniqueNameChanged(context, repositoryId, uniqueName, oldUniqueName);
      }
      if (account != null) {
        accountChanged(context, repositoryId, account, oldAccount);
      }
      if (enableVirusScanner != null) {
        virusScanningChanged(context, repositoryId, tenantId, enableVirusScanner, oldVirusScannerState, profile,
            oldProfile);
      }
      if (enableChangeLog != null) {
        // changeLogChanged has no catch of its own, so an exception from it is traced by the catch
        // below. The events before it have already been recorded by then.
        changeLogChanged(context, repositoryId, enableChangeLog, oldEnableChangeLog);
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "repositoryModified");
    }
  }

  public static void uniqueNameChanged(EcmContext context, String repositoryId, String uniqueName,
      String oldUniqueName) {
    long startTime = System.currentTimeMillis();
    try {
      // A null oldUniqueName counts as a change. repositoryModified calls this only with a
      // non-null uniqueName; a direct call with null throws NullPointerException, which the catch
      // below traces, and nothing is recorded.
      if (!uniqueName.equals(oldUniqueName)) {

        if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
          uniqueNameChangedSlf4j(repositoryId, uniqueName, oldUniqueName);
        } else {
          String message = "AuditLog.uniqueNameChanged(EcmContext context, String repositoryId, String uniqueName, String oldUniqueName)";
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.enter(message);
          }
          try {
            BackgroundAuditLogger.uniqueNameChanged(context, repositoryId, uniqueName, oldUniqueName);
          } catch (EcmAuditLogException exc) {
            AbstractTracer.logError(logger, message, exc, repositoryId, context);
            uniqueNameChangedSlf4j(repositoryId, uniqueName, oldUniqueName);
          } finally {
            if (profilingManager.isProfilingEnabled()) {
              profilingManager.exit();
            }
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "uniqueNameChanged");
    }
  }

  public static void accountChanged(EcmContext context, String repositoryId, String account, String oldAccount) {
    long startTime = System.currentTimeMillis();
    try {
      // Same change test as uniqueNameChanged: a null oldAccount counts as a change, and a null
      // account is traced without recording anything.
      if (!account.equals(oldAccount)) {

        if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
          accountChangedSlf4j(repositoryId, account, oldAccount);
        } else {
          String message = "AuditLog.accountChanged(EcmContext context, String repositoryId, String account, String oldAccount)";
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.enter(message);
          }
          try {
            BackgroundAuditLogger.accountChanged(context, repositoryId, account, oldAccount);
          } catch (EcmAuditLogException exc) {
            AbstractTracer.logError(logger, message, exc, repositoryId, context);
            accountChangedSlf4j(repositoryId, account, oldAccount);
          } finally {
            if (profilingManager.isProfilingEnabled()) {
              profilingManager.exit();
            }
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "accountChanged");
    }
  }

  /**
   * Has no timing and no catch-all; its only caller, repositoryModified, supplies both.
   * Boolean.equals compares values, so TRUE against a null old value counts as a change.
   */
  private static void changeLogChanged(EcmContext context, String repositoryId, Boolean enableChangeLog,
      Boolean oldEnableChangeLog) {
    if (!enableChangeLog.equals(oldEnableChangeLog)) {

      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        changeLogChangedSlf4j(repositoryId, enableChangeLog, oldEnableChangeLog);
      } else {
        String message = "AuditLog.changeLogChanged(EcmContext context, ...)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.changeLogChanged(context, repositoryId, enableChangeLog, oldEnableChangeLog);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, repositoryId, context);
          changeLogChangedSlf4j(repositoryId, enableChangeLog, oldEnableChangeLog);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    }
  }

  public static void removeOutdatedRetentionsChanged(EcmContext context, String repositoryId, Boolean remove,
      boolean oldRemove) {
    long startTime = System.currentTimeMillis();
    try {
      // A null remove means the setting was not given, and nothing is logged. oldRemove is boxed
      // for the comparison: remove TRUE with oldRemove false is logged, TRUE with true is not.
      if ((remove != null) && !remove.equals(oldRemove)) {

        if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
          removeOutdatedRetentionsSlf4j(repositoryId, remove, oldRemove);
        } else {
          String message = "AuditLog.removeOutdatedRetentionsChanged(EcmContext context, ...)";
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.enter(message);
          }
          try {
            BackgroundAuditLogger.removeOutdatedRetentionsChangedN(context, repositoryId, remove, oldRemove);
          } catch (EcmAuditLogException exc) {
            AbstractTracer.logError(logger, message, exc, repositoryId, context);
            removeOutdatedRetentionsSlf4j(repositoryId, remove, oldRemove);
          } finally {
            if (profilingManager.isProfilingEnabled()) {
              profilingManager.exit();
            }
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "removeOutdatedRetentionsChanged");
    }
  }

  public static void hashProfilesChanged(EcmContext context, String repositoryId, List<String> oldHashProfiles,
      List<String> newHashProfiles) {
    long startTime = System.currentTimeMillis();
    try {
      // Only a null new list suppresses the event. The lists are not compared, so an unchanged
      // non-null list is still logged. Both lists are turned into comma-separated text once, and
      // the same strings go to either path.
      if (newHashProfiles != null) {
        String newHashProfilesString = EcmUtils.getCollectionAsCommaSeparatedString(newHashProfiles);
        String oldHashProfilesString = EcmUtils.getCollectionAsCommaSeparatedString(oldHashProfiles);

        if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
          hashProfilesChangedSlf4j(repositoryId, newHashProfilesString, oldHashProfilesString);
        } else {
          String message = "AuditLog.hashProfilesChanged(EcmContext context, ...)";
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.enter(message);
          }
          try {
            BackgroundAuditLogger.hashProfilesChanged(context, repositoryId, newHashProfilesString,
                oldHashProfilesString);
          } catch (EcmAuditLogException exc) {
            AbstractTracer.logError(logger, message, exc, repositoryId, context);
            hashProfilesChangedSlf4j(repositoryId, newHashProfilesString, oldHashProfilesString);
          } finally {
            if (profilingManager.isProfilingEnabled()) {
              profilingManager.exit();
            }
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "hashProfilesChanged");
    }
  }

  /**
   * Has no context parameter, so its traces pass null as the context.
   */
  public static void oudatedRetentionDocDeleted(String repositoryId, String tenant, String docId, String name,
      String destructionDate) {
    long startTime = System.currentTimeMillis();
    try {
      // Replaced before routing so that both paths and the fallback get the same values. For
      // example, a null tenant is logged as null and an empty name as empty, which fills every
      // slot of the five-placeholder message.
      repositoryId = getValueOrNullString(repositoryId);
      tenant = getValueOrNullString(tenant);
      docId = getValueOrNullString(docId);
      name = getValueOrNullString(name);
      destructionDate = getValueOrNullString(destructionDate);

      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        oudatedRetentionDocDeletedSlf4j(repositoryId, tenant, docId, name, destructionDate);
      } else {
        String message = "AuditLog.oudatedDocDeleted(EcmContext context, String repositoryId, String id,  String name)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.oudatedRetentionDocDeleted(repositoryId, tenant, docId, name, destructionDate);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, repositoryId, null);
          oudatedRetentionDocDeletedSlf4j(repositoryId, tenant, docId, name, destructionDate);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      // The tenant goes into the trace text because no context is available to identify it.
      AbstractTracer.logError(logger, "AuditLog.oudatedDocDeleted for tenant " + tenant, e, repositoryId, null);
    } finally {
      checkAndLogLongRunningOps(startTime, "oudatedRetentionDocDeleted");
    }
  }

  /**
   * Returns NULL for null and EMPTY for the empty string, and any other value as it is.
   */
  private static String getValueOrNullString(String string) {
    if (string == null) {
      return NULL;
    }
    if (string.isEmpty()) {
      return EMPTY;
    }
    return string;
  }

  private static void oudatedRetentionDocDeletedSlf4j(String repositoryId, String tenant, String docId, String name,
      String destructionDate) {
    Object[] args = { repositoryId, tenant, docId, name, destructionDate };
    String message = "Repository '{}' - Tenant '{}' - Removed outdated Doc - ID '{}' - Name - '{}' - Destruction Date - '{}')";
    ecmLogger.info(message, args);
  }

  private static void uniqueNameChangedSlf4j(String repositoryId, String uniqueName, String oldUniqueName) {
    Object[] args = { repositoryId, uniqueName, oldUniqueName };
    configLogger.info("Repository '{}' - Unique name changed to: '{}' (was: '{}')", args);
  }

  private static void accountChangedSlf4j(String repositoryId, String account, String oldAccount) {
    Object[] args = { repositoryId, account, oldAccount };
    configLogger.info("Repository '{}' - Account changed to: '{}' (was: '{}')", args);
  }

  private static void changeLogChangedSlf4j(String repositoryId, Boolean enableChangeLog, Boolean oldEnableChangeLog) {
    Object[] args = { repositoryId, enableChangeLog, oldEnableChangeLog };
    configLogger.info("Repository '{}' - Enable change log changed to: '{}' (was: '{}')", args);
  }

  private static void fullTextChangedSlf4j(String repositoryId, boolean enabled, boolean wasEnabled) {
    Object[] args = { repositoryId, enabled, wasEnabled };
    configLogger.info("Repository '{}' - Full text search changed to: '{}' (was: '{}')", args);
  }

  private static void removeOutdatedRetentionsSlf4j(String repositoryId, Boolean remove, Boolean oldRemove) {
    Object[] args = { repositoryId, remove, oldRemove };
    configLogger.info("Repository '{}' - Remove outdated Retentions changed to: '{}' (was: '{}')", args);
  }

  private static void hashProfilesChangedSlf4j(String repositoryId, String newHashProfilesString,
      String oldHashProfilesString) {
    Object[] args = { repositoryId, newHashProfilesString, oldHashProfilesString };
    configLogger.info("Repository '{}' - Hash Algms. changed to: '{}' (was: '{}')", args);
  }

  /**
   * Replaces the security logger for every later security message until resetSecurityLogger
   * restores the named one. The configuration and repository loggers have no such setter.
   */
  public static void setSecurityLoggerMock(org.slf4j.Logger securityLoggerMock) {
    securityLogger = securityLoggerMock;
  }

  /**
   * Public so that a replaced security logger can be restored. The static initializer also calls
   * it.
   */
  public static void resetSecurityLogger() {
    securityLogger = LoggerFactory.getLogger("audit.security-event.documentService");
  }

  private static void resetConfigLogger() {
    // Looked up by name through LoggerFactory, so the slf4j backend's settings for each name
    // decide where each channel's messages go.
    configLogger = LoggerFactory.getLogger("audit.configuration.documentService");
  }

  private static void resetEcmLogger() {
    ecmLogger = LoggerFactory.getLogger("audit.repository.documentService");
  }

  // auditlog upload model

  public static void uploadModelForRepository(EcmContext context, String repositoryId,
      List<AbstractTypeDefinitionMongo> typeList) {
    long startTime = System.currentTimeMillis();
    try {
      // The type list is turned into one string before routing, so both paths and the fallback log
      // the same text. If that conversion fails, the error is traced and nothing is recorded.
      String typesListString = AbstractTypeDefinitionMongo.abstractTypeListToString(typeList);
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        uploadModelForRepositorySlf4j(repositoryId, typesListString);
      } else {
        String message = "AuditLog.uploadModelForRepository(EcmContext context, String repositoryId, List<AbstractTypeDefinitionMongo> typeList)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.uploadModelForRepository(context, repositoryId, typesListString);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, repositoryId, context);
          uploadModelForRepositorySlf4j(repositoryId, typesListString);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "uploadModelForRepository");
    }
  }

  private static void uploadModelForRepositorySlf4j(String repositoryId, String typesListString) {
    configLogger.info("Repository '{}' - Model added: '{}'", repositoryId, typesListString);
  }

  // audit log tenant item

  public static void uploadModelForRepository(EcmContext context, String repositoryId, String tenant,
      TypeDefinition typeDef) {
    // Wraps the single definition in a one-element list and hands it to the list overload, which
    // does its own timing and error handling. This catch only covers building the list.
    try {
      List<TypeDefinition> tmpList = new ArrayList<>();
      tmpList.add(typeDef);
      uploadModelForRepository(context, repositoryId, tenant, tmpList);
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    }
  }

  public static void uploadModelForRepository(EcmContext context, String repositoryId, String tenant,
      List<TypeDefinition> typeList) {
    long startTime = System.currentTimeMillis();
    try {
      // Converts with typeListToString for TypeDefinition lists, where the other overload uses
      // abstractTypeListToString. The tenant goes to the tenant-aware background method.
      String typesListString = AbstractTypeDefinitionMongo.typeListToString(typeList);
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        uploadModelForRepositorySlf4j(repositoryId, tenant, typesListString);
      } else {
        String message = "AuditLog.uploadModelForRepository(EcmContext context, String repositoryId, String tenant, List<AbstractTypeDefinitionMongo> typeList)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {

          BackgroundAuditLogger.uploadModelForRepositoryWithTenant(context, repositoryId, tenant, typesListString);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, repositoryId, context);
          uploadModelForRepositorySlf4j(repositoryId, tenant, typesListString);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "uploadModelForRepository");
    }
  }

  private static void uploadModelForRepositorySlf4j(String repositoryId, String tenant, String typesListString) {
    // Unlike most messages in this class, the repository placeholder here is not in quotes.
    configLogger.info("Repository {} - Tenant '{}' - Model added: '{}'",
        new Object[] { repositoryId, tenant, typesListString });
  }

  private static void updateTypeSlf4j(String repositoryId, String tenant, String setting) {
    configLogger.info("Repository {} - Tenant '{}' - Type modified: '{}'", new Object[] { repositoryId, tenant, setting });
  }

  public static void updateType(EcmContext context, String repositoryId, String tenant, String typeId,
      Boolean queryable, Boolean fulltextIndexed) {
    long startTime = System.currentTimeMillis();
    try {
      // Both flags are read with Boolean.TRUE.equals, so null counts as false. For example, typeId
      // T, queryable null and fulltextIndexed TRUE give "T: queryable: false - fulltextIndexed:
      // true". The leading empty string makes a null typeId print as null.
      String setting = "" + typeId + ": queryable: " + Boolean.TRUE.equals(queryable) + " - fulltextIndexed: "
          + Boolean.TRUE.equals(fulltextIndexed);
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        updateTypeSlf4j(repositoryId, tenant, setting);
      } else {
        String message = "updateType(EcmContext context, String repositoryId ...)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {

          BackgroundAuditLogger.updateType(context, repositoryId, tenant, setting);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, repositoryId, context);
          updateTypeSlf4j(repositoryId, tenant, setting);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "updateType");
    }
  }

  public static void deleteType(EcmContext context, String repositoryId, String tenant, String typeId) {
    long startTime = System.currentTimeMillis();
    try {
      // Always logged; typeId is passed through without checks.
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        deleteTypeSlf4j(repositoryId, tenant, typeId);
      } else {
        String message = "deleteType(EcmContext context, String repositoryId, String tenant, String typeId)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {

          BackgroundAuditLogger.deleteType(context, repositoryId, tenant, typeId);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, repositoryId, context);
          deleteTypeSlf4j(repositoryId, tenant, typeId);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "deleteType");
    }
  }

  public static void resetRepositoryKey(EcmContext context, String repositoryId, String user) {
    long startTime = System.currentTimeMillis();
    try {
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        // On the slf4j path and on fallback, the reset is written to the security logger in the
        // forbidden-access format, with the user and the fixed message
        // AuditLog.resetRepositoryKey. Only the background path has a separate reset event.
        forbiddenAccessAttemptSlf4j(repositoryId, user, "AuditLog.resetRepositoryKey");
      } else {
        String message = "AuditLog.resetRepositoryKey(EcmContext context, String repositoryId, String user)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {

          BackgroundAuditLogger.resetRepositoryKey(context, repositoryId, user);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, repositoryId, context);
          forbiddenAccessAttemptSlf4j(repositoryId, user, "AuditLog.resetRepositoryKey");
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, repositoryId, context);
    } finally {
      checkAndLogLongRunningOps(startTime, "resetRepositoryKey");
    }
  }

  private static void deleteTypeSlf4j(String repositoryId, String tenant, String typeId) {
    configLogger.info("Repository {} - Tenant '{}' - Type deleted: '{}'", new Object[] { repositoryId, tenant, typeId });
  }

  private static void forbiddenAccessAttemptSlf4j(String repositoryId, String user, String problemMessage) {
    // problemMessage goes through EcmUtilsApi.toStringOrNullString before formatting; repository
    // and user are passed as they are.
    securityLogger.info("Repository '{}' - Forbidden access attempt from user: '{}' - message: '{}'",
        new Object[] { repositoryId, user, EcmUtilsApi.toStringOrNullString(problemMessage) });
  }

  /**
   * Installs the platform implementation in BackgroundAuditLogger, which every non-slf4j path in
   * this class goes through.
   */
  public static void setAuditLogForPlatform(AuditLogForPlatform newAuditLog) {
    BackgroundAuditLogger.setAuditLogForPlatform(newAuditLog);
  }

  private static void checkAndLogLongRunningOps(long startTime, String method) {
    long duration = System.currentTimeMillis() - startTime;
    // Example: a call that starts at 1000 ms and ends at 1150 ms, with the default border of 100,
    // lasts 150 and writes "AuditLog very slow for ownerChanged: 150". A duration of exactly 100
    // does not warn, because the test is strictly greater than.
    if (duration > getBorder()) {
      Tracer.logWarning(logger, "AuditLog very slow for " + method + ": " + duration, null);
    }
  }

  /**
   * Reads the border in milliseconds from the general setting auditLogBorder: once the general
   * system info cache exists. Before that, or when the setting is absent, 100 is used. The value
   * is read again on every call rather than kept in a field.
   */
  private static long getBorder() {
    String value = null;
    if (EcmConfigApi.getGeneralSystemInfoFromCache() != null) {
      value = EcmConfig.getFirstGeneralString("auditLogBorder:");
    }
    if (value == null) {
      return 100;
    }
    return Long.parseLong(value);
  }

  // delete repos for closed account

  public static void startDeletingAllRepositoriesForClosedAccount(String account) {
    // Shares one implementation with the stop variant; the only difference is the flag passed,
    // true here and false there.
    deleteAllRepositoriesForClosedAccount(account, true);
  }

  public static void stopDeletingAllRepositoriesForClosedAccount(String account) {
    deleteAllRepositoriesForClosedAccount(account, false);
  }

  public static void failedDeletingAllRepositoriesForClosedAccount(String account, String reason) {
    // Kept separate because this event carries a reason instead of a start or stop flag.
    deleteAllRepositoriesForClosedAccountFailed(account, reason);
  }

  /**
   * startOrStop is passed to the background logger and printed as true or false in the slf4j
   * message: account A with false gives "Closed account 'A': false deleting all repositories". The
   * event has no repository or context, so traces pass null for both.
   */
  private static void deleteAllRepositoriesForClosedAccount(String account, boolean startOrStop) {
    long startTime = System.currentTimeMillis();
    try {
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        deleteAllRepositoriesForClosedAccountSlf4j(account, startOrStop);
      } else {
        // The flag is joined into the profiler label, so start and stop calls are profiled under
        // different names.
        String message = "AuditLog." + startOrStop + "startDeletingAllRepositoriesForClosedAccount(String account)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.deletingAllRepositoriesForClosedAccount(account, startOrStop);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, null, null);
          deleteAllRepositoriesForClosedAccountSlf4j(account, startOrStop);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, null, null);
    } finally {
      checkAndLogLongRunningOps(startTime, "startDeletingAllRepositoriesForClosedAccount");
    }
  }

  /**
   * Same routing and fallback as the start and stop variant, with the reason as the second
   * argument in place of the flag.
   */
  private static void deleteAllRepositoriesForClosedAccountFailed(String account, String reason) {
    long startTime = System.currentTimeMillis();
    try {
      if (EcmConfig.usesSlf4j() || BackgroundAuditLogger.useSlf4j()) {
        deleteAllRepositoriesForClosedAccountFailedSlf4j(account, reason);
      } else {
        String message = "AuditLog.deleteAllRepositoriesForClosedAccountFailed(String account, String reason)";
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.enter(message);
        }
        try {
          BackgroundAuditLogger.deletingAllRepositoriesForClosedAccountFailed(account, reason);
        } catch (EcmAuditLogException exc) {
          AbstractTracer.logError(logger, message, exc, null, null);
          deleteAllRepositoriesForClosedAccountFailedSlf4j(account, reason);
        } finally {
          if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
          }
        }
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "AuditLog error", e, null, null);
    } finally {
      checkAndLogLongRunningOps(startTime, "startDeletingAllRepositoriesForClosedAccount");
    }
  }

  private static void deleteAllRepositoriesForClosedAccountSlf4j(String account, boolean startStop) {
    configLogger.info("Closed account '{}': {} deleting all repositories", account, startStop ? "true" : "false");
  }

  private static void deleteAllRepositoriesForClosedAccountFailedSlf4j(String account, String reason) {
    // Example: account A with reason R gives "Closed account 'A': R deleting all repositories
    // failed".
    configLogger.info("Closed account '{}': {} deleting all repositories failed", account, reason);
  }
}
