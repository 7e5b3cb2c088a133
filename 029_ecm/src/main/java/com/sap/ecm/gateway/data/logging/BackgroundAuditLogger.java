/*
 * Records audit events about repositories, tenants, types, access control and closed accounts by
 * passing each one to a shared platform audit log object, either on the caller's thread or on a
 * short-lived thread of its own. Each package-private static entry method checks the general
 * configuration. When "auditLogSync:enabled" is present, it calls the matching private method at
 * once. Otherwise it checks a static count of running logger threads, builds an instance keyed by
 * an event name, copies its arguments into fields through setters and starts it. run maps the
 * event name back to the same private method and keeps the running count balanced. Every write
 * fetches the platform object through getAuditLogForPlatform, which rebuilds it when it has been
 * cleared.
 */
package com.sap.ecm.gateway.data.logging;

import com.sap.ecm.gateway.commons.acl.AclEcm;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.AbstractAuditLogForPlatform;
import com.sap.ecm.server.internal.EcmAuditLogException;
import com.sap.ecm.server.internal.impl.AuditLogForPlatform;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

/**
 * Each instance carries exactly one event: the method field picks the branch in run, and only the
 * fields that branch reads are set, so the rest stay null or false. An instance can be started
 * only once, since Thread.start throws IllegalThreadStateException on a second call.
 */
public class BackgroundAuditLogger extends Thread {
	/**
	 * Used only by the catch block in run to trace background writes that fail.
	 */
	private static Logger logger = Logger.getLogger(BackgroundAuditLogger.class);

	/**
	 * Event keys are compared with equals in run and are never passed out of this class. Their
	 * values must stay distinct, because run takes the first branch whose key matches, so a
	 * duplicate value would send the later event to the earlier event's method.
	 */
	private static final String OWNER_CHANGED = "ownerChanged";
	private static final String FORBIDDEN_ACCESS_ATTEMPT = "forbiddenAccessAttempt";
	private static final String RESET_REPOSITORY_KEY = "resetRepositoryKey";
	private static final String DELETE_TYPE = "deleteType";
	private static final String UPDATE_TYPE = "updateType";
	private static final String UPLOAD_MODEL_FOR_REPOSITORY_WITH_TENANT = "uploadModelForRepositoryWithTenant";
	private static final String UPLOAD_MODEL_FOR_REPOSITORY = "uploadModelForRepository";
	private static final String OUDATED_RETENTION_DOC_DELETED = "oudatedRetentionDocDeleted";
	private static final String HASH_PROFILES_CHANGED = "hashProfilesChanged";
	private static final String REMOVE_OUTDATED_RETENTIONS_CHANGED_N = "removeOutdatedRetentionsChangedN";
	private static final String CHANGE_LOG_CHANGED = "changeLogChanged";
	private static final String UNIQUE_NAME_CHANGED = "uniqueNameChanged";
	private static final String ACCOUNT_CHANGED = "accountChanged";
	private static final String DISABLE_AUDIT_LOG = "disableAuditLog";
	private static final String REPOSITORY_KEYS_OR_CERT_SUBJECTS_MODIFIED = "repositoryKeysOrCertSubjectsModified";
	private static final String DB_NAME_CHANGED = "dbNameChanged";
	private static final String TENANT_REMOVED = "tenantRemoved";
	private static final String ABOUT_TO_REMOVE_TENANT_N = "aboutToRemoveTenantN";
	private static final String TENANT_ADDED = "tenantAdded";
	private static final String REPOSITORY_DELETED = "repositoryDeleted";
	private static final String LOG_MESSAGE_OSGI = "logMessageOsgi";
	private static final String REPOSITORY_CREATED = "repositoryCreated";
	private static final String VIRUS_SCANNING_CHANGED = "virusScanningChanged";
	private static final String FULL_TEXT_CHANGED = "fullTextChanged";
	private static final String ACL_CHANGED = "aclChanged";
	private static final String ACL_CHANGE_PROPAGATED = "aclChangePropagated";

	/**
	 * Both keys come from deletingAllRepositoriesForClosedAccount, which turns its boolean flag
	 * into one of the two keys; run turns the key back into true or false.
	 */
	private static final String DELETE_ALL_REPOS_START = "startDeleteAllRepositories";
	private static final String DELETE_ALL_REPOS_STOP = "stopDeleteAllRepositories";
	/**
	 * Key for the failure event of the closed-account deletion, the only event that reads the
	 * reason field.
	 */
	private static final String DELETE_ALL_REPOS_FAILED = "deleteAllRepositoriesFailed";

	/**
	 * Shared by every thread and every synchronous call. It can be replaced by
	 * setAuditLogForPlatform or cleared by resetMessageFactoryMock; after it is cleared,
	 * getAuditLogForPlatform builds a fresh AuditLogForPlatform on the next write.
	 */
	private static AbstractAuditLogForPlatform auditLogForPlatform = new AuditLogForPlatform();
	/**
	 * Number of logger threads currently inside run. It is raised when run begins, lowered in
	 * run's finally block and compared with the limit by checkCounter, always while holding
	 * counterSynObject. A thread is counted only once it has entered run, not from the moment
	 * start is called.
	 */
	private static int counter = 0;
	/**
	 * Lock object guarding counter and nothing else.
	 */
	private static Object counterSynObject = new Object();

	/**
	 * Event key given to the constructor or to setMethod. A null key makes the first equals in run
	 * throw NullPointerException inside the try, where it is only logged.
	 */
	private String method;
	private String repositoryId;
	private String folderId;
	/**
	 * The ACE sets to add and to remove, read only by the propagated-ACL event together with
	 * folderId.
	 */
	private AclEcm addAcesEcm;
	private AclEcm removeAcesEcm;
	/**
	 * Request context handed to most platform calls and to Tracer when a background write fails.
	 * It stays null for the retention-deletion event and the closed-account events, which never
	 * set it.
	 */
	private EcmContext context;
	private String objectId;
	/**
	 * The new and old ACL objects and the two decorated ACE strings are read only by the
	 * ACL-changed event.
	 */
	private AclEcm newAclEcm;
	private AclEcm oldAclEcm;
	private String addAcesDecorated;
	private String removeAcesDecorated;
	/**
	 * The full-text and virus-scanning events both use enabled and wasEnabled. As primitives, they
	 * default to false when not set.
	 */
	private boolean enabled;
	private boolean wasEnabled;
	/**
	 * Shared by the virus-scanning, three tenant, key, retention-deletion, tenant-model-upload and
	 * type events.
	 */
	private String tenantId;
	private String profile;
	private String oldProfile;
	/**
	 * Repository id for the created and deleted events only. Those two events leave repositoryId
	 * null, so the failure trace in run gets a null repositoryId for them.
	 */
	private String id;
	private String uniqueName;
	private String oldUniqueName;
	private String displayName;
	private String visibility;
	private String applicationId;
	private String auditMessage;
	private String dbName;
	private String oldDbName;
	/**
	 * The Boolean wrappers may be null and are handed on unchanged; oldRemove below is a primitive
	 * and so defaults to false.
	 */
	private Boolean enableChangeLog;
	private Boolean oldEnableChangeLog;
	private Boolean remove;
	private boolean oldRemove;
	private String newHashProfilesString;
	private String oldHashProfilesString;
	private String docId;
	private String docName;
	private String destructionDate;
	private String typesListString;
	private String setting;
	private String typeId;
	/**
	 * Shared by the reset-key and forbidden-access events.
	 */
	private String user;
	private String newOwner;
	private String oldOwner;
	private String problemMessage;
	/**
	 * Shared by the account-change event and by all three closed-account events.
	 */
	private String account;
	private String oldAccount;
	/**
	 * Read only by the closed-account failure event.
	 */
	private String reason;

	/**
	 * Sets only the event key. The caller must also set every field that the matching branch of
	 * run reads, and must do so before start: Thread.start is what makes those earlier writes
	 * visible to the new thread.
	 */
	public BackgroundAuditLogger(String method) {
		this.method = method;
	}

	@Override
	public void run() {
		// Counted before the try, so the finally block below always pairs it with exactly one
		// decrement, whichever branch runs and whether or not it throws.
		increaseCounter();
		// There must be a branch for every key that an entry method passes to the constructor.
		// Each branch passes the fields in its private method's own parameter order, and that
		// order differs between events; for example, context comes last for the propagated-ACL,
		// OSGi-message and forbidden-access events.
		try {

			if (method.equals(ACL_CHANGE_PROPAGATED)) {
				aclChangePropagatedPrivate(repositoryId, folderId, addAcesEcm, removeAcesEcm, context);
			} else if (method.equals(ACL_CHANGED)) {
				// Passes the fields in aclChangedPrivate's order; that method then reorders them
				// for the platform call.
				aclChangedPrivate(context, repositoryId, objectId, newAclEcm, oldAclEcm, addAcesDecorated, removeAcesDecorated);
			} else if (method.equals(FULL_TEXT_CHANGED)) {
				fullTextChangedPrivate(context, repositoryId, enabled, wasEnabled);
			} else if (method.equals(VIRUS_SCANNING_CHANGED)) {
				virusScanningChangedPrivate(context, repositoryId, tenantId, enabled, wasEnabled, profile, oldProfile);
			} else if (method.equals(REPOSITORY_CREATED)) {
				repositoryCreatedPrivate(context, id, uniqueName, displayName, visibility, applicationId);
			} else if (method.equals(LOG_MESSAGE_OSGI)) {
				logMessageOsgiPrivate(auditMessage, context);
			} else if (method.equals(REPOSITORY_DELETED)) {
				repositoryDeletedPrivate(context, id, uniqueName);
			} else if (method.equals(TENANT_ADDED)) {
				tenantAddedPrivate(context, repositoryId, uniqueName, tenantId);
			} else if (method.equals(ABOUT_TO_REMOVE_TENANT_N)) {
				aboutToRemoveTenantNPrivate(context, repositoryId, uniqueName, tenantId);
			} else if (method.equals(TENANT_REMOVED)) {
				tenantRemovedPrivate(context, repositoryId, uniqueName, tenantId);
			} else if (method.equals(DB_NAME_CHANGED)) {
				dbNameChangedPrivate(context, repositoryId, uniqueName, dbName, oldDbName);
			} else if (method.equals(REPOSITORY_KEYS_OR_CERT_SUBJECTS_MODIFIED)) {
				repositoryKeysOrCertSubjectsModifiedPrivate(context, repositoryId, tenantId);
			} else if (method.equals(DISABLE_AUDIT_LOG)) {
				disableAuditLogPrivate(context);
			} else if (method.equals(UNIQUE_NAME_CHANGED)) {
				uniqueNameChangedPrivate(context, repositoryId, uniqueName, oldUniqueName);
			} else if (method.equals(ACCOUNT_CHANGED)) {
				accountChangedPrivate(context, repositoryId, account, oldAccount);
			} else if (method.equals(CHANGE_LOG_CHANGED)) {
				changeLogChangedPrivate(context, repositoryId, enableChangeLog, oldEnableChangeLog);
			} else if (method.equals(REMOVE_OUTDATED_RETENTIONS_CHANGED_N)) {
				removeOutdatedRetentionsChangedNPrivate(context, repositoryId, remove, oldRemove);
			} else if (method.equals(HASH_PROFILES_CHANGED)) {
				hashProfilesChangedPrivate(context, repositoryId, newHashProfilesString, oldHashProfilesString);
			} else if (method.equals(OUDATED_RETENTION_DOC_DELETED)) {
				// The only branch besides the closed-account ones that passes no context, because
				// the retention-deletion event never carries one.
				oudatedRetentionDocDeletedPrivate(repositoryId, tenantId, docId, docName, destructionDate);
			} else if (method.equals(UPLOAD_MODEL_FOR_REPOSITORY)) {
				uploadModelForRepositoryPrivate(context, repositoryId, typesListString);
			} else if (method.equals(UPLOAD_MODEL_FOR_REPOSITORY_WITH_TENANT)) {
				uploadModelForRepositoryWithTenantPrivate(context, repositoryId, tenantId, typesListString);
			} else if (method.equals(UPDATE_TYPE)) {
				updateTypePrivate(context, repositoryId, tenantId, setting);
			} else if (method.equals(DELETE_TYPE)) {
				deleteTypePrivate(context, repositoryId, tenantId, typeId);
			} else if (method.equals(RESET_REPOSITORY_KEY)) {
				resetRepositoryKeyPrivate(context, repositoryId, user);
			} else if (method.equals(FORBIDDEN_ACCESS_ATTEMPT)) {
				forbiddenAccessAttemptPrivate(repositoryId, user, problemMessage, context);
			} else if (method.equals(OWNER_CHANGED)) {
				ownerChangedPrivate(context, repositoryId, objectId, newOwner, oldOwner);
			} else if (method.equals(DELETE_ALL_REPOS_START)) {
				// The start and stop keys both reach the same private method; the literal flag
				// restores the value that the entry method turned into a key. For example, a call
				// with startOrStop false creates a thread keyed by DELETE_ALL_REPOS_STOP, which
				// arrives here as false again.
				deletingAllRepositoriesForClosedAccountPrivate(account, true);
			} else if (method.equals(DELETE_ALL_REPOS_STOP)) {
				deletingAllRepositoriesForClosedAccountPrivate(account, false);
			} else if (method.equals(DELETE_ALL_REPOS_FAILED)) {
				deletingAllRepositoriesForClosedAccountFailedPrivate(account, reason);
			} else {
				// Reached by any key with no branch, for example one set through setMethod that
				// matches no constant. The exception is caught just below and only logged, so the
				// code that started the thread never sees it.
				throw new CmisRuntimeException("method not defined: " + method);
			}
		} catch (Exception e) {
			// Every background failure ends here, including EcmAuditLogException from the platform
			// and runtime exceptions. It is traced with repositoryId and context and not rethrown,
			// so the caller that started the thread gets no signal. For the closed-account events,
			// both traced values are null.
			Tracer.logError(logger, "BackgroundAuditLogger.run", e, repositoryId, context);
		} finally {
			// Keeps counter balanced with the increment at the top of run, even when the write
			// throws.
			decreaseCounter();
		}
	}

	/**
	 * Reads the static field once into a local, so the null check and the returned object are the
	 * same reference even if the field changes meanwhile. When it is null, a new
	 * AuditLogForPlatform is built, stored for later calls and returned.
	 */
	static AbstractAuditLogForPlatform getAuditLogForPlatform() {
		AbstractAuditLogForPlatform tmp = auditLogForPlatform;
		if (tmp == null) {
			tmp = new AuditLogForPlatform();
			auditLogForPlatform = tmp;
		}
		return tmp;
	}

	/**
	 * Asks the platform object currently held in the static field whether it writes through SLF4J.
	 */
	public static boolean useSlf4j() {
		return auditLogForPlatform.useSlf4j();
	}

	/**
	 * Clears the shared platform object; the next write through getAuditLogForPlatform builds a
	 * new AuditLogForPlatform in its place.
	 */
	public static void resetMessageFactoryMock() {
		auditLogForPlatform = null;
	}

	/**
	 * Replaces the object that every later write goes to, synchronous or background. A write
	 * already in progress keeps using the object it fetched.
	 */
	public static void setAuditLogForPlatform(AuditLogForPlatform newAuditLog) {
		BackgroundAuditLogger.auditLogForPlatform = newAuditLog;
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void aclChangePropagated(String repositoryId, String folderId, AclEcm addAcesEcm, AclEcm removeAcesEcm, EcmContext context)
			throws EcmAuditLogException {
		// Synchronous mode depends only on whether the general string "auditLogSync:enabled" is
		// present, and it is checked on every call. In that mode the platform call runs here, and
		// its EcmAuditLogException reaches the caller. Otherwise the caller can only see the
		// exception from checkCounter; a later failure on the new thread is just traced by run.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			aclChangePropagatedPrivate(repositoryId, folderId, addAcesEcm, removeAcesEcm, context);
		} else {
			// Throws before any thread is built when the running count is above the configured
			// limit. The event is then not logged at all, and the caller receives the exception.
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(ACL_CHANGE_PROPAGATED);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setFolderId(folderId);
			auditLogger.setAddAcesEcm(addAcesEcm);
			auditLogger.setRemoveAcesEcm(removeAcesEcm);
			auditLogger.setContext(context);
			// All fields are set before start, which makes them visible to the new thread; a
			// setter called after this line is not guaranteed to reach run.
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void aclChangePropagatedPrivate(String repositoryId, String folderId, AclEcm addAcesEcm, AclEcm removeAcesEcm, EcmContext context)
			throws EcmAuditLogException {
		// The platform method takes context first, although this method receives it last.
		getAuditLogForPlatform().aclChangePropagated(context, repositoryId, folderId, addAcesEcm, removeAcesEcm);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void aclChanged(EcmContext context, String repositoryId, String objectId, AclEcm newAclEcm, AclEcm oldAclEcm, String addAcesDecorated,
			String removeAcesDecorated) throws EcmAuditLogException {
		// Carries both the ACL objects and their decorated string forms; objectId is the same
		// field the owner-change event uses.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			aclChangedPrivate(context, repositoryId, objectId, newAclEcm, oldAclEcm, addAcesDecorated, removeAcesDecorated);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(ACL_CHANGED);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setObjectId(objectId);
			auditLogger.setNewAclEcm(newAclEcm);
			auditLogger.setOldAclEcm(oldAclEcm);
			auditLogger.setAddAcesDecorated(addAcesDecorated);
			auditLogger.setRemoveAcesDecorated(removeAcesDecorated);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void aclChangedPrivate(EcmContext context, String repositoryId, String objectId, AclEcm newAclEcm, AclEcm oldAclEcm,
			String addAcesDecorated, String removeAcesDecorated) throws EcmAuditLogException {
		// The decorated strings go to the platform before the two ACL objects, the reverse of this
		// method's parameter order.
		getAuditLogForPlatform().aclChanged(context, repositoryId, objectId, addAcesDecorated, removeAcesDecorated, newAclEcm, oldAclEcm);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void fullTextChanged(EcmContext context, String repositoryId, boolean enabled, boolean wasEnabled) throws EcmAuditLogException {
		// Both flags are primitives, so the background thread always receives a definite true or
		// false.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			fullTextChangedPrivate(context, repositoryId, enabled, wasEnabled);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(FULL_TEXT_CHANGED);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setEnabled(enabled);
			auditLogger.setWasEnabled(wasEnabled);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void fullTextChangedPrivate(EcmContext context, String repositoryId, boolean enabled, boolean wasEnabled) throws EcmAuditLogException {
		getAuditLogForPlatform().fullTextChanged(context, repositoryId, enabled, wasEnabled);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void virusScanningChanged(EcmContext context, String repositoryId, String tenantId, boolean enabled, boolean wasEnabled, String profile,
			String oldProfile) throws EcmAuditLogException {
		// Reuses the enabled and wasEnabled fields of the full-text event, together with tenantId
		// and the new and old profile.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			virusScanningChangedPrivate(context, repositoryId, tenantId, enabled, wasEnabled, profile, oldProfile);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(VIRUS_SCANNING_CHANGED);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setTenantId(tenantId);
			auditLogger.setEnabled(enabled);
			auditLogger.setWasEnabled(wasEnabled);
			auditLogger.setProfile(profile);
			auditLogger.setOldProfile(oldProfile);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void virusScanningChangedPrivate(EcmContext context, String repositoryId, String tenantId, boolean enabled, boolean wasEnabled,
			String profile, String oldProfile) throws EcmAuditLogException {
		getAuditLogForPlatform().virusScanningChanged(context, repositoryId, tenantId, enabled, wasEnabled, profile, oldProfile);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void repositoryCreated(EcmContext context, String id, String uniqueName, String displayName, String visibility, String applicationId)
			throws EcmAuditLogException {
		// Stores the repository id in id rather than repositoryId, so a background failure of this
		// event is traced without a repository id.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			repositoryCreatedPrivate(context, id, uniqueName, displayName, visibility, applicationId);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(REPOSITORY_CREATED);
			auditLogger.setContext(context);
			auditLogger.setId(id);
			auditLogger.setUniqueName(uniqueName);
			auditLogger.setDisplayName(displayName);
			auditLogger.setVisibility(visibility);
			auditLogger.setApplicationId(applicationId);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void repositoryCreatedPrivate(EcmContext context, String id, String uniqueName, String displayName, String visibility,
			String applicationId) throws EcmAuditLogException {
		getAuditLogForPlatform().repositoryCreated(context, id, uniqueName, displayName, visibility, applicationId);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void logMessageOsgi(String auditMessage, EcmContext context) throws EcmAuditLogException {
		// Only the message and the context travel to the thread.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			logMessageOsgiPrivate(auditMessage, context);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(LOG_MESSAGE_OSGI);
			auditLogger.setAuditMessage(auditMessage);
			auditLogger.setContext(context);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void logMessageOsgiPrivate(String auditMessage, EcmContext context) throws EcmAuditLogException {
		// Context first and message second: the reverse of this method's parameters.
		getAuditLogForPlatform().logMessageOsgi(context, auditMessage);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void repositoryDeleted(EcmContext context, String id, String uniqueName) throws EcmAuditLogException {
		// Like the created event, this uses id rather than repositoryId, so its failure trace
		// carries a null repositoryId.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			repositoryDeletedPrivate(context, id, uniqueName);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(REPOSITORY_DELETED);
			auditLogger.setContext(context);
			auditLogger.setId(id);
			auditLogger.setUniqueName(uniqueName);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void repositoryDeletedPrivate(EcmContext context, String id, String uniqueName) throws EcmAuditLogException {
		getAuditLogForPlatform().repositoryDeleted(context, id, uniqueName);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void tenantAdded(EcmContext context, String repositoryId, String uniqueName, String tenantId) throws EcmAuditLogException {
		// The three tenant events store the same three fields and differ only in their event key,
		// so each key needs its own branch in run.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			tenantAddedPrivate(context, repositoryId, uniqueName, tenantId);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(TENANT_ADDED);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setUniqueName(uniqueName);
			auditLogger.setTenantId(tenantId);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void tenantAddedPrivate(EcmContext context, String repositoryId, String uniqueName, String tenantId) throws EcmAuditLogException {
		getAuditLogForPlatform().tenantAdded(context, repositoryId, uniqueName, tenantId);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void aboutToRemoveTenantN(EcmContext context, String repositoryId, String uniqueName, String tenantId) throws EcmAuditLogException {
		// Same fields as the tenant-added event, with its own key.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			aboutToRemoveTenantNPrivate(context, repositoryId, uniqueName, tenantId);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(ABOUT_TO_REMOVE_TENANT_N);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setUniqueName(uniqueName);
			auditLogger.setTenantId(tenantId);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void aboutToRemoveTenantNPrivate(EcmContext context, String repositoryId, String uniqueName, String tenantId)
			throws EcmAuditLogException {
		getAuditLogForPlatform().aboutToRemoveTenantN(context, repositoryId, uniqueName, tenantId);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void tenantRemoved(EcmContext context, String repositoryId, String uniqueName, String tenantId) throws EcmAuditLogException {
		// Same fields as the tenant-added event, with its own key.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			tenantRemovedPrivate(context, repositoryId, uniqueName, tenantId);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(TENANT_REMOVED);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setUniqueName(uniqueName);
			auditLogger.setTenantId(tenantId);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void tenantRemovedPrivate(EcmContext context, String repositoryId, String uniqueName, String tenantId) throws EcmAuditLogException {
		getAuditLogForPlatform().tenantRemoved(context, repositoryId, uniqueName, tenantId);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void dbNameChanged(EcmContext context, String repositoryId, String uniqueName, String dbName, String oldDbName) throws EcmAuditLogException {
		// Carries the new and the old database name, so the platform receives both sides of the
		// change.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			dbNameChangedPrivate(context, repositoryId, uniqueName, dbName, oldDbName);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(DB_NAME_CHANGED);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setUniqueName(uniqueName);
			auditLogger.setDbName(dbName);
			auditLogger.setOldDbName(oldDbName);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void dbNameChangedPrivate(EcmContext context, String repositoryId, String uniqueName, String dbName, String oldDbName)
			throws EcmAuditLogException {
		getAuditLogForPlatform().dbNameChanged(context, repositoryId, uniqueName, dbName, oldDbName);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void repositoryKeysOrCertSubjectsModified(EcmContext context, String repositoryId, String tenantId) throws EcmAuditLogException {
		// Carries only repository and tenant identifiers besides the context.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			repositoryKeysOrCertSubjectsModifiedPrivate(context, repositoryId, tenantId);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(REPOSITORY_KEYS_OR_CERT_SUBJECTS_MODIFIED);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setTenantId(tenantId);
			auditLogger.setContext(context);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void repositoryKeysOrCertSubjectsModifiedPrivate(EcmContext context, String repositoryId, String tenantId) throws EcmAuditLogException {
		getAuditLogForPlatform().repositoryKeysOrCertSubjectsModified(context, repositoryId, tenantId);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void disableAuditLog(EcmContext context) throws EcmAuditLogException {
		// Only the context is carried. In background mode the disable event is therefore written
		// after this call returns, and a failure is only traced.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			disableAuditLogPrivate(context);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(DISABLE_AUDIT_LOG);
			auditLogger.setContext(context);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void disableAuditLogPrivate(EcmContext context) throws EcmAuditLogException {
		getAuditLogForPlatform().disableAuditLog(context);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void uniqueNameChanged(EcmContext context, String repositoryId, String uniqueName, String oldUniqueName) throws EcmAuditLogException {
		// uniqueName holds the new name here, while oldUniqueName holds the previous one.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			uniqueNameChangedPrivate(context, repositoryId, uniqueName, oldUniqueName);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(UNIQUE_NAME_CHANGED);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setUniqueName(uniqueName);
			auditLogger.setOldUniqueName(oldUniqueName);
			auditLogger.start();
		}
	}

	/**
	 * Uses the account field that the closed-account events also use, together with oldAccount,
	 * which is the only field that has a getter.
	 */
	static void accountChanged(EcmContext context, String repositoryId, String account, String oldAccount) throws EcmAuditLogException {
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			accountChangedPrivate(context, repositoryId, account, oldAccount);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(ACCOUNT_CHANGED);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setAccount(account);
			auditLogger.setOldAccount(oldAccount);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void uniqueNameChangedPrivate(EcmContext context, String repositoryId, String uniqueName, String oldUniqueName)
			throws EcmAuditLogException {
		// Arguments pass through in the same order this method receives them.
		getAuditLogForPlatform().uniqueNameChanged(context, repositoryId, uniqueName, oldUniqueName);
	}

	/**
	 * Passes the new account before the old one, as stored by the entry method.
	 */
	private static void accountChangedPrivate(EcmContext context, String repositoryId, String account, String oldAccount) throws EcmAuditLogException {
		getAuditLogForPlatform().accountChanged(context, repositoryId, account, oldAccount);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void changeLogChanged(EcmContext context, String repositoryId, Boolean enableChangeLog, Boolean oldEnableChangeLog) throws EcmAuditLogException {
		// Either Boolean may be null; it is stored and passed on as given, without unboxing here.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			changeLogChangedPrivate(context, repositoryId, enableChangeLog, oldEnableChangeLog);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(CHANGE_LOG_CHANGED);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setEnableChangeLog(enableChangeLog);
			auditLogger.setOldEnableChangeLog(oldEnableChangeLog);
			auditLogger.start();

		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void changeLogChangedPrivate(EcmContext context, String repositoryId, Boolean enableChangeLog, Boolean oldEnableChangeLog)
			throws EcmAuditLogException {
		getAuditLogForPlatform().changeLogChanged(context, repositoryId, enableChangeLog, oldEnableChangeLog);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void removeOutdatedRetentionsChangedN(EcmContext context, String repositoryId, Boolean remove, boolean oldRemove) throws EcmAuditLogException {
		// remove is a Boolean that may be null, while oldRemove is a primitive; both pass through
		// as given.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			removeOutdatedRetentionsChangedNPrivate(context, repositoryId, remove, oldRemove);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(REMOVE_OUTDATED_RETENTIONS_CHANGED_N);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setRemove(remove);
			auditLogger.setOldRemove(oldRemove);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void removeOutdatedRetentionsChangedNPrivate(EcmContext context, String repositoryId, Boolean remove, boolean oldRemove)
			throws EcmAuditLogException {
		getAuditLogForPlatform().removeOutdatedRetentionsChangedN(context, repositoryId, remove, oldRemove);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void hashProfilesChanged(EcmContext context, String repositoryId, String newHashProfilesString, String oldHashProfilesString)
			throws EcmAuditLogException {
		// Both profile descriptions travel as plain strings and are handed to the platform
		// unchanged.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			hashProfilesChangedPrivate(context, repositoryId, newHashProfilesString, oldHashProfilesString);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(HASH_PROFILES_CHANGED);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setNewHashProfilesString(newHashProfilesString);
			auditLogger.setOldHashProfilesString(oldHashProfilesString);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void hashProfilesChangedPrivate(EcmContext context, String repositoryId, String newHashProfilesString, String oldHashProfilesString)
			throws EcmAuditLogException {
		getAuditLogForPlatform().hashProfilesChanged(context, repositoryId, newHashProfilesString, oldHashProfilesString);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void oudatedRetentionDocDeleted(String repositoryId, String tenantId, String docId, String docName, String destructionDate)
			throws EcmAuditLogException {
		// This event has no context, so context stays null on the thread, and a failure trace in
		// run receives a null context.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			oudatedRetentionDocDeletedPrivate(repositoryId, tenantId, docId, docName, destructionDate);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(OUDATED_RETENTION_DOC_DELETED);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setTenantId(tenantId);
			auditLogger.setDocId(docId);
			auditLogger.setDocName(docName);
			auditLogger.setDestructionDate(destructionDate);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void oudatedRetentionDocDeletedPrivate(String repositoryId, String tenant, String docId, String name, String destructionDate)
			throws EcmAuditLogException {
		// The parameter names differ from the fields (tenant, name), but the positions match the
		// branch in run.
		getAuditLogForPlatform().oudatedRetentionDocDeleted(repositoryId, tenant, docId, name, destructionDate);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void uploadModelForRepository(EcmContext context, String repositoryId, String typesListString) throws EcmAuditLogException {
		// This variant has no tenant; the tenant variant below uses the same platform method name
		// with an extra argument.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			uploadModelForRepositoryPrivate(context, repositoryId, typesListString);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(UPLOAD_MODEL_FOR_REPOSITORY);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setTypesListString(typesListString);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void uploadModelForRepositoryPrivate(EcmContext context, String repositoryId, String typesListString) throws EcmAuditLogException {
		getAuditLogForPlatform().uploadModelForRepository(context, repositoryId, typesListString);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void uploadModelForRepositoryWithTenant(EcmContext context, String repositoryId, String tenantId, String typesListString)
			throws EcmAuditLogException {
		// Uses a key distinct from the plain upload, so run selects the private method that calls
		// the overload with a tenant.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			uploadModelForRepositoryWithTenantPrivate(context, repositoryId, tenantId, typesListString);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(UPLOAD_MODEL_FOR_REPOSITORY_WITH_TENANT);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setTenantId(tenantId);
			auditLogger.setTypesListString(typesListString);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void uploadModelForRepositoryWithTenantPrivate(EcmContext context, String repositoryId, String tenant, String typesListString)
			throws EcmAuditLogException {
		// Calls the four-argument uploadModelForRepository overload, with the tenant between the
		// repository id and the type list.
		getAuditLogForPlatform().uploadModelForRepository(context, repositoryId, tenant, typesListString);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void updateType(EcmContext context, String repositoryId, String tenantId, String setting) throws EcmAuditLogException {
		// setting is stored as given and reaches the platform unchanged.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			updateTypePrivate(context, repositoryId, tenantId, setting);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(UPDATE_TYPE);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setTenantId(tenantId);
			auditLogger.setSetting(setting);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void updateTypePrivate(EcmContext context, String repositoryId, String tenant, String setting) throws EcmAuditLogException {
		getAuditLogForPlatform().updateType(context, repositoryId, tenant, setting);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void deleteType(EcmContext context, String repositoryId, String tenantId, String typeId) throws EcmAuditLogException {
		// typeId names the deleted type and is read only by this event.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			deleteTypePrivate(context, repositoryId, tenantId, typeId);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(DELETE_TYPE);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setTenantId(tenantId);
			auditLogger.setTypeId(typeId);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void deleteTypePrivate(EcmContext context, String repositoryId, String tenant, String typeId) throws EcmAuditLogException {
		getAuditLogForPlatform().deleteType(context, repositoryId, tenant, typeId);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void resetRepositoryKey(EcmContext context, String repositoryId, String user) throws EcmAuditLogException {
		// user is the same field the forbidden-access event uses.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			resetRepositoryKeyPrivate(context, repositoryId, user);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(RESET_REPOSITORY_KEY);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setUser(user);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void resetRepositoryKeyPrivate(EcmContext context, String repositoryId, String user) throws EcmAuditLogException {
		getAuditLogForPlatform().resetRepositoryKey(context, repositoryId, user);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void forbiddenAccessAttempt(String repositoryId, String user, String problemMessage, EcmContext context) throws EcmAuditLogException {
		// Unlike most events, context comes last here and keeps that position through run and the
		// platform call.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			forbiddenAccessAttemptPrivate(repositoryId, user, problemMessage, context);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(FORBIDDEN_ACCESS_ATTEMPT);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setUser(user);
			auditLogger.setProblemMessage(problemMessage);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void forbiddenAccessAttemptPrivate(String repositoryId, String user, String problemMessage, EcmContext context)
			throws EcmAuditLogException {
		// The platform call keeps context last, unlike most of the other calls.
		getAuditLogForPlatform().forbiddenAccessAttempt(repositoryId, user, problemMessage, context);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void ownerChanged(EcmContext context, String repositoryId, String objectId, String newOwner, String oldOwner) throws EcmAuditLogException {
		// Reuses objectId, the same field the ACL-changed event uses, plus the new and old owner.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			ownerChangedPrivate(context, repositoryId, objectId, newOwner, oldOwner);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(OWNER_CHANGED);
			auditLogger.setContext(context);
			auditLogger.setRepositoryId(repositoryId);
			auditLogger.setObjectId(objectId);
			auditLogger.setNewOwner(newOwner);
			auditLogger.setOldOwner(oldOwner);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void ownerChangedPrivate(EcmContext context, String repositoryId, String objectId, String newOwner, String oldOwner)
			throws EcmAuditLogException {
		getAuditLogForPlatform().ownerChanged(context, repositoryId, objectId, newOwner, oldOwner);
	}

	// -------------------------------------------------------------------------
	// Same Thread or new one?
	// -------------------------------------------------------------------------
	static void deletingAllRepositoriesForClosedAccount(String account, boolean startOrStop) throws EcmAuditLogException {
		// A startOrStop value of true picks the start key and false picks the stop key. Because
		// run maps the key back, a background write receives the same flag a synchronous one
		// would.
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			deletingAllRepositoriesForClosedAccountPrivate(account, startOrStop);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(startOrStop ? DELETE_ALL_REPOS_START : DELETE_ALL_REPOS_STOP);
			auditLogger.setAccount(account);
			auditLogger.start();
		}
	}

	/**
	 * Carries the account and the reason, with no context or repository id.
	 */
	static void deletingAllRepositoriesForClosedAccountFailed(String account, String reason) throws EcmAuditLogException {
		if (EcmConfig.containsGeneralString("auditLogSync:enabled")) {
			deletingAllRepositoriesForClosedAccountFailedPrivate(account, reason);
		} else {
			checkCounter();
			BackgroundAuditLogger auditLogger = new BackgroundAuditLogger(DELETE_ALL_REPOS_FAILED);
			auditLogger.setReason(reason);
			auditLogger.setAccount(account);
			auditLogger.start();
		}
	}

	// -------------------------------------------------------------------------
	// Log message
	// -------------------------------------------------------------------------
	private static void deletingAllRepositoriesForClosedAccountPrivate(String account, boolean startOrStop) throws EcmAuditLogException {
		// The same flag goes to the platform for both start and stop; only its value tells them
		// apart.
		getAuditLogForPlatform().deletingAllRepositoriesForClosedAccount(account, startOrStop);
	}

	private static void deletingAllRepositoriesForClosedAccountFailedPrivate(String account, String reason) throws EcmAuditLogException {
		// The reason is passed on as given, after the account.
		getAuditLogForPlatform().deletingAllRepositoriesForClosedAccountFailed(account, reason);
	}

	// -------------------------------------------------------------------------
	// check the counter to prevent too many threads
	// -------------------------------------------------------------------------
	private static void checkCounter() throws EcmAuditLogException {
		// The limit is read outside the lock; only the comparison with counter is synchronized.
		long maxNumOfThreads = getConst();
		synchronized (counterSynObject) {
			// Strictly greater than: with the default limit of 100, a count of 100 still passes
			// and one more thread may start, and the exception comes only once 101 threads are
			// inside run. Threads that are started but have not yet entered run are not counted.
			if (counter > maxNumOfThreads) {
				throw new EcmAuditLogException("Too many audit log threads");
			}
		}
	}

	// -------------------------------------------------------------------------
	// increase counter
	// -------------------------------------------------------------------------
	private static void increaseCounter() {
		// Called only at the start of run, on the logger thread itself.
		synchronized (counterSynObject) {
			counter++;
		}
	}

	// -------------------------------------------------------------------------
	// decrease counter
	// -------------------------------------------------------------------------
	private static void decreaseCounter() {
		// Called only from the finally block of run, so each increment has a matching decrement.
		synchronized (counterSynObject) {
			counter--;
		}
	}

	// -------------------------------------------------------------------------
	// get const from the properties
	// -------------------------------------------------------------------------
	private static long getConst() {
		// Takes the first general string under the key "auditLogThreads:". For example, a value of
		// "250" gives a limit of 250. A value that is not a whole number makes Long.parseLong
		// throw NumberFormatException, which is unchecked and escapes checkCounter and every
		// background entry method to their callers.
		String value = EcmConfig.getFirstGeneralString("auditLogThreads:");
		if (value == null) {
			// With no configured value, the limit defaults to 100 running threads.
			return 100;
		}
		return Long.parseLong(value);
	}

	/**
	 * Changes the event key after construction. It must be called before start and must name one
	 * of the constants, otherwise run reaches its final else and only logs the failure.
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Read by most events and also handed to Tracer when a background write fails.
	 */
	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public void setAddAcesEcm(AclEcm addAcesEcm) {
		this.addAcesEcm = addAcesEcm;
	}

	public void setRemoveAcesEcm(AclEcm removeAcesEcm) {
		this.removeAcesEcm = removeAcesEcm;
	}

	public void setContext(EcmContext context) {
		this.context = context;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setNewAclEcm(AclEcm newAclEcm) {
		this.newAclEcm = newAclEcm;
	}

	public void setOldAclEcm(AclEcm oldAclEcm) {
		this.oldAclEcm = oldAclEcm;
	}

	public void setAddAcesDecorated(String addAcesDecorated) {
		this.addAcesDecorated = addAcesDecorated;
	}

	public void setRemoveAcesDecorated(String removeAcesDecorated) {
		this.removeAcesDecorated = removeAcesDecorated;
	}

	/**
	 * Shared by the full-text and virus-scanning events.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setWasEnabled(boolean wasEnabled) {
		this.wasEnabled = wasEnabled;
	}

	/**
	 * Shared by the virus-scanning, tenant, key, retention-deletion, tenant-model-upload and type
	 * events.
	 */
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public void setOldProfile(String oldProfile) {
		this.oldProfile = oldProfile;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Holds the repository's current or new unique name for the created, deleted, tenant,
	 * database-name and unique-name events.
	 */
	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	/**
	 * Read only by the closed-account failure event.
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setAuditMessage(String auditMessage) {
		this.auditMessage = auditMessage;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public void setOldDbName(String oldDbName) {
		this.oldDbName = oldDbName;
	}

	public void setOldUniqueName(String oldUniqueName) {
		this.oldUniqueName = oldUniqueName;
	}

	public void setEnableChangeLog(Boolean enableChangeLog) {
		this.enableChangeLog = enableChangeLog;
	}

	public void setOldEnableChangeLog(Boolean oldEnableChangeLog) {
		this.oldEnableChangeLog = oldEnableChangeLog;
	}

	public void setRemove(Boolean remove) {
		this.remove = remove;
	}

	/**
	 * Primitive, unlike setRemove, so an unset value reaches the platform as false.
	 */
	public void setOldRemove(boolean oldRemove) {
		this.oldRemove = oldRemove;
	}

	public void setNewHashProfilesString(String newHashProfilesString) {
		this.newHashProfilesString = newHashProfilesString;
	}

	public void setOldHashProfilesString(String oldHashProfilesString) {
		this.oldHashProfilesString = oldHashProfilesString;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public void setDestructionDate(String destructionDate) {
		this.destructionDate = destructionDate;
	}

	public void setTypesListString(String typesListString) {
		this.typesListString = typesListString;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	/**
	 * Shared by the reset-key and forbidden-access events.
	 */
	public void setUser(String user) {
		this.user = user;
	}

	public void setNewOwner(String newOwner) {
		this.newOwner = newOwner;
	}

	public void setOldOwner(String oldOwner) {
		this.oldOwner = oldOwner;
	}

	public void setProblemMessage(String problemMessage) {
		this.problemMessage = problemMessage;
	}

	/**
	 * Shared by the account-change event and all three closed-account events.
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * Returns what setOldAccount stored, or null until it is set.
	 */
	public String getOldAccount() {
		return oldAccount;
	}

	public void setOldAccount(String oldAccount) {
		this.oldAccount = oldAccount;
	}

}
