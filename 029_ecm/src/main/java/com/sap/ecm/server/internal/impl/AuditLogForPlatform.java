/*
 * Accepts every platform audit event about access, ownership, ACLs, repositories, tenants, types
 * and repository settings, and discards it: each event method has an empty body, so none records
 * anything or throws the declared EcmAuditLogException. The class has no fields, so calls share no
 * state, need no order and accept null arguments without failing. useSlf4j is the only method that
 * returns a value, a constant true.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.AbstractAclEcm;
import com.sap.ecm.server.internal.AbstractAuditLogForPlatform;
import com.sap.ecm.server.internal.AbstractEcmContext;
import com.sap.ecm.server.internal.EcmAuditLogException;

/**
 * Audit log for the local environment. All platform audit events are ignored. This class is thread safe.
 */
public class AuditLogForPlatform extends AbstractAuditLogForPlatform {

	/**
	 * Nothing to initialise, since no method reads or writes instance state.
	 */
	public AuditLogForPlatform() {

	}

	/**
	 * Constant true; nothing in this class acts on the flag itself.
	 */
	@Override
	public boolean useSlf4j() {
		return true;
	}

	/**
	 * A denied access attempt is dropped without reading the user, message or context.
	 */
	@Override
	public void forbiddenAccessAttempt(String repositoryId, String user, String problemMessage,
			AbstractEcmContext context) throws EcmAuditLogException {

	}

	/**
	 * The owner change is not recorded, so the old and new owner values are never compared.
	 */
	@Override
	public void ownerChanged(AbstractEcmContext context, String repositoryId, String objectId,
			String newOwner, String oldOwner) throws EcmAuditLogException {

	}

	/**
	 * The added and removed ACE sets of a propagated folder change are never traversed.
	 */
	@Override
	public void aclChangePropagated(AbstractEcmContext context, String repositoryId, String folderId,
			AbstractAclEcm addAcesEcm, AbstractAclEcm removeAcesEcm)
			throws EcmAuditLogException {

	}

	/**
	 * Accepts both the decorated strings and the ACL objects for the same change and uses none of
	 * them.
	 */
	@Override
	public void aclChanged(AbstractEcmContext context, String repositoryId, String objectId,
			String addAcesDecorated, String removeAcesDecorated, AbstractAclEcm newAclEcm, AbstractAclEcm oldAclEcm)
			throws EcmAuditLogException {

	}

	@Override
	public void fullTextChanged(AbstractEcmContext context, String repositoryId,
			boolean enabled, boolean wasEnabled) throws EcmAuditLogException {

	}

	/**
	 * Neither the switch nor the change of scan profile for the tenant is recorded.
	 */
	@Override
	public void virusScanningChanged(AbstractEcmContext context, String repositoryId, String tenantId,
			boolean enabled, boolean wasEnabled, String profile,
			String oldProfile) throws EcmAuditLogException {

	}

	/**
	 * Like repositoryCreationStart below, this is a no-op, so no start and end pair is tracked for
	 * a creation.
	 */
	@Override
	public void repositoryCreated(AbstractEcmContext context, String id, String uniqueName,
			String displayName, String visibility,
			String applicationId) throws EcmAuditLogException {

	}

	@Override
	public void repositoryDeleted(AbstractEcmContext context, String id, String uniqueName)
			throws EcmAuditLogException {

	}

	/**
	 * Overload keyed by account and tenant instead of a context and id; equally empty.
	 */
	@Override
	public void repositoryDeleted(String account, String uniqueName, String tenant)
			throws EcmAuditLogException {

	}

	/**
	 * The notice ahead of a tenant removal is ignored, as are tenantRemoved and
	 * tenantRemovedStart.
	 */
	@Override
	public void aboutToRemoveTenantN(AbstractEcmContext context, String repositoryId, String uniqueName,
			String tenantId) throws EcmAuditLogException {

	}

	@Override
	public void tenantAdded(AbstractEcmContext context, String repositoryId, String uniqueName, String tenantId)
			throws EcmAuditLogException {

	}

	@Override
	public void tenantRemoved(AbstractEcmContext context, String repositoryId, String uniqueName, String tenantId)
			throws EcmAuditLogException {

	}

	@Override
	public void tenantRemoved(String account, String uniqueName, String tenant)
			throws EcmAuditLogException {

	}

	@Override
	public void dbNameChanged(AbstractEcmContext context, String repositoryId, String uniqueName,
			String dbName, String oldDbName) throws EcmAuditLogException {

	}

	@Override
	public void repositoryKeysOrCertSubjectsModified(AbstractEcmContext context, String repositoryId,
			String tenantId) throws EcmAuditLogException {

	}

	/**
	 * A request to disable auditing changes nothing, since no audit output exists here to switch
	 * off.
	 */
	@Override
	public void disableAuditLog(AbstractEcmContext context) throws EcmAuditLogException {

	}

	/**
	 * The free-form message is neither written to a logger nor checked.
	 */
	@Override
	public void logMessageOsgi(AbstractEcmContext context, String auditMessage)
			throws EcmAuditLogException {

	}

	@Override
	public void uniqueNameChanged(AbstractEcmContext context, String repositoryId, String uniqueName,
			String oldUniqueName) throws EcmAuditLogException {

	}

	@Override
	public void accountChanged(AbstractEcmContext context, String repositoryId, String account,
			String oldAccount) throws EcmAuditLogException {

	}

	/**
	 * The Boolean values are never unboxed, so null for either causes no NullPointerException.
	 */
	@Override
	public void changeLogChanged(AbstractEcmContext context, String repositoryId,
			Boolean enableChangeLog, Boolean oldEnableChangeLog) throws EcmAuditLogException {

	}

	/**
	 * The new value is a Boolean and the old one a primitive boolean; since neither is used, a
	 * null new value is harmless.
	 */
	@Override
	public void removeOutdatedRetentionsChangedN(AbstractEcmContext context, String repositoryId,
			Boolean remove, boolean oldRemove) throws EcmAuditLogException {

	}

	@Override
	public void hashProfilesChanged(AbstractEcmContext context, String repositoryId,
			String newHashProfilesString, String oldHashProfilesString) throws EcmAuditLogException {

	}

	@Override
	public void oudatedRetentionDocDeleted(String repositoryId, String tenant, String docId,
			String name, String destructionDate) throws EcmAuditLogException {

	}

	@Override
	public void uploadModelForRepository(AbstractEcmContext context, String repositoryId,
			String typesListString) throws EcmAuditLogException {

	}

	@Override
	public void uploadModelForRepository(AbstractEcmContext context, String repositoryId, String tenant,
			String typesListString) throws EcmAuditLogException {

	}
	
	@Override
	public void updateType(AbstractEcmContext context, String repositoryId, String tenant, String setting) throws EcmAuditLogException {
	}

	@Override
	public void deleteType(AbstractEcmContext context, String repositoryId, String tenant,
			String typeId) throws EcmAuditLogException {

	}

	@Override
	public void resetRepositoryKey(AbstractEcmContext context, String repositoryId, String user)
			throws EcmAuditLogException {

	}

	/**
	 * The start and stop phases of deleting a closed account's repositories are both dropped,
	 * whichever value startOrStop has.
	 */
	@Override
	public void deletingAllRepositoriesForClosedAccount(String account, boolean startOrStop)
			throws EcmAuditLogException {

	}

	/**
	 * The failure reason is discarded, so a failed cleanup is not reported through this class.
	 */
	@Override
	public void deletingAllRepositoriesForClosedAccountFailed(String account, String reason)
			throws EcmAuditLogException {

	}

	@Override
	public void repositoryCreationStart(AbstractEcmContext context, String uniqueName, String displayName,
			String visibility, String applicationId)
			throws EcmAuditLogException {

	}

	@Override
	public void repositoryDeletedStart(AbstractEcmContext context, String id,
			String uniqueName) throws EcmAuditLogException {

	}

	@Override
	public void repositoryDeletedStart(String account, String uniqueName, String tenant)
			throws EcmAuditLogException {

	}

	@Override
	public void tenantAddedStart(AbstractEcmContext context, String repositoryId, String uniqueName,
			String tenantId) throws EcmAuditLogException {

	}

	@Override
	public void tenantRemovedStart(AbstractEcmContext context, String repositoryId, String uniqueName,
			String tenantId) throws EcmAuditLogException {

	}

	@Override
	public void tenantRemovedStart(String account, String uniqueName, String tenant)
			throws EcmAuditLogException {

	}
	
	/**
	 * Start event for a settings update; none of the eleven values, the new key included, is
	 * stored.
	 */
	@Override
	public void updateRepoSettingsStart(String account, String repoId, String uniqueName, String tenant, String user, String newKey, String description, Boolean virusScannerStatus, Number changeLogDuration, String hashAlgorithms, String oldVersionIndexes) throws EcmAuditLogException {
	}

	/**
	 * Closes the settings update begun by updateRepoSettingsStart; here user precedes tenant, the
	 * reverse of the start method's parameter order.
	 */
	@Override
	public void updateRepoSettingsEnd(String account, String repoId, String uniqueName, String user, String tenant, String newKey, String description, Boolean virusscanStatus, Number changeLogDuration, String hashAlgorithms, String oldVersionIndexes) throws EcmAuditLogException {
	}
}
