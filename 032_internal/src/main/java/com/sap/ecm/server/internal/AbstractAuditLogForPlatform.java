/*
 * Declares the audit events that a platform-specific implementation records for repository,
 * tenant, ACL, type, key and setting changes. Most events take an AbstractEcmContext carrying the
 * caller's account, tenant and user; overloads without one take account or repository ids as plain
 * strings. Several operations have a start event and a completion event, such as
 * repositoryCreationStart and repositoryCreated, or updateRepoSettingsStart and
 * updateRepoSettingsEnd. Every method except useSlf4j declares EcmAuditLogException, so callers
 * must catch or propagate it.
 */
package com.sap.ecm.server.internal;

public abstract class AbstractAuditLogForPlatform {

	/**
	 * Unlike the event methods, it declares no checked exception, so it can be queried without a
	 * try block.
	 */
	public abstract boolean useSlf4j();

	/**
	 * Takes the request URI and operation as strings rather than an HttpServletRequest, unlike
	 * AbstractAuditLog.forbiddenAccessAttempt.
	 */
	public abstract void forbiddenAccessAttempt(String requestUri, String operation, String message,
			AbstractEcmContext ecmContext) throws EcmAuditLogException;

	public abstract void ownerChanged(AbstractEcmContext context, String repoId, String nodeId, String oldOwner, String newOwner)
			throws EcmAuditLogException;

	/**
	 * Receives the old ACL and an addAces ACL, both as AbstractAclEcm, without the type id and
	 * name that aclChanged takes.
	 */
	public abstract void aclChangePropagated(AbstractEcmContext context, String repositoryId, String objectId, AbstractAclEcm oldAcl,
			AbstractAclEcm addAces) throws EcmAuditLogException;

	public abstract void aclChanged(AbstractEcmContext context, String repositoryId, String objectId, String typeId, String name,
			AbstractAclEcm oldAcl, AbstractAclEcm newAcl) throws EcmAuditLogException;

	/**
	 * Arguments run new value first, then old; changeLogChanged and dbNameChanged take old first,
	 * so swapping them records the change backwards.
	 */
	public abstract void fullTextChanged(AbstractEcmContext context, String repositoryId, boolean newFullText, boolean oldFullText)
			throws EcmAuditLogException;

	/**
	 * Also new before old; the scanner port is passed as a String, not a number.
	 */
	public abstract void virusScanningChanged(AbstractEcmContext context, String repositoryId, String scannerId, boolean newScan,
			boolean oldScan, String scanHost, String scannerPort) throws EcmAuditLogException;

	public abstract void repositoryCreated(AbstractEcmContext context, String repositoryId, String repositoryName,
			String repositoryMapping, String sku, String cmisRestUrl) throws EcmAuditLogException;

	/**
	 * Context-based overload that names the repository by mapping and SKU; the next one takes id,
	 * account and name without a context.
	 */
	public abstract void repositoryDeleted(AbstractEcmContext context, String repositoryMapping, String sku) throws EcmAuditLogException;

	public abstract void repositoryDeleted(String repositoryId, String account, String repositoryName) throws EcmAuditLogException;

	public abstract void logMessageOsgi(AbstractEcmContext context, String msg) throws EcmAuditLogException;

	public abstract void aboutToRemoveTenantN(AbstractEcmContext context, String sku, String tenantId, String repositoryId)
			throws EcmAuditLogException;

	public abstract void tenantAdded(AbstractEcmContext context, String tenantId, String repositoryMapping, String userId)
			throws EcmAuditLogException;

	public abstract void tenantRemoved(AbstractEcmContext context, String tenantId, String repositoryMapping, String userId)
			throws EcmAuditLogException;

	public abstract void tenantRemoved(String account, String tenantId, String repositoryId) throws EcmAuditLogException;

	public abstract void dbNameChanged(AbstractEcmContext context, String tenantId, String repositoryId, String oldDbName, String newDbName)
			throws EcmAuditLogException;

	public abstract void repositoryKeysOrCertSubjectsModified(AbstractEcmContext context, String repositoryId, String propertyName)
			throws EcmAuditLogException;

	public abstract void disableAuditLog(AbstractEcmContext context) throws EcmAuditLogException;

	public abstract void uniqueNameChanged(AbstractEcmContext context, String repositoryId, String oldUniqueName, String newUniqueName)
			throws EcmAuditLogException;

	public abstract void accountChanged(AbstractEcmContext context, String repositoryId, String oldAccount, String newAccount)
		throws EcmAuditLogException;
		
	/**
	 * Boolean wrappers allow either value to be null.
	 */
	public abstract void changeLogChanged(AbstractEcmContext context, String repositoryId, Boolean oldValue, Boolean newValue)
		throws EcmAuditLogException;

	/**
	 * oldValue is a Boolean that may be null, but newValue is a primitive, so passing a null
	 * Boolean as newValue throws NullPointerException on unboxing.
	 */
	public abstract void removeOutdatedRetentionsChangedN(AbstractEcmContext context, String repositoryId, Boolean oldValue, boolean newValue)
		throws EcmAuditLogException;

    public abstract void hashProfilesChanged(AbstractEcmContext context, String repositoryId, String oldHashProfiles,
        String newHashProfiles) throws EcmAuditLogException;

    public abstract void oudatedRetentionDocDeleted(String repositoryId, String objectId, String typeName, String account, String tenant)
		throws EcmAuditLogException;

    public abstract void uploadModelForRepository(AbstractEcmContext context, String repositoryId, String skuId)
		throws EcmAuditLogException;

    /**
     * Overload of the method above that adds a sub-SKU id.
     */
    public abstract void uploadModelForRepository(AbstractEcmContext context, String repositoryId, String skuId, String subSkuId)
		throws EcmAuditLogException;

    public abstract void updateType(AbstractEcmContext context, String repositoryId, String repoKey, String typeId)
		throws EcmAuditLogException;

    public abstract void deleteType(AbstractEcmContext context, String repositoryId, String repoKey, String typeId)
		throws EcmAuditLogException;

    public abstract void resetRepositoryKey(AbstractEcmContext context, String repositoryId, String skuId)
		throws EcmAuditLogException;

    /**
     * Closed-account deletion and its failure take only the account, with no context or repository
     * id.
     */
    public abstract void deletingAllRepositoriesForClosedAccount(String account, boolean deepDeletion)
		throws EcmAuditLogException;

    public abstract void deletingAllRepositoriesForClosedAccountFailed(String account, String message)
		throws EcmAuditLogException;

	/**
	 * Start counterpart of repositoryCreated; it lacks the cmisRestUrl argument that
	 * repositoryCreated takes.
	 */
	public abstract void repositoryCreationStart(AbstractEcmContext context, String repositoryId, String repositoryName,
            String repositoryMapping, String sku) throws EcmAuditLogException;

    public abstract void repositoryDeletedStart(AbstractEcmContext context, String repositoryMapping,
            String repositoryName) throws EcmAuditLogException;

    public abstract void repositoryDeletedStart(String repositoryId, String account, String repositoryName)
            throws EcmAuditLogException;

    public abstract void tenantAddedStart(AbstractEcmContext context, String tenantId, String repositoryMapping,
            String userId) throws EcmAuditLogException;

    public abstract void tenantRemovedStart(AbstractEcmContext context, String tenantId, String repositoryMapping,
            String userId) throws EcmAuditLogException;

    public abstract void tenantRemovedStart(String account, String tenantId, String repositoryId)
            throws EcmAuditLogException;

    /**
     * Start and end events share the same eleven parameters; fullText and size are wrappers, so
     * null is accepted.
     */
    public abstract void updateRepoSettingsStart(String repositoryId, String repositoryMapping, String userId,
            String account, String tenant, String sku, String description, Boolean fullText, Number size,
            String subSku, String cmisRestUrl)
            throws EcmAuditLogException;

    public abstract void updateRepoSettingsEnd(String repositoryId, String repositoryMapping, String userId,
            String account, String tenant, String sku, String description, Boolean fullText, Number size,
            String subSku, String cmisRestUrl)
            throws EcmAuditLogException;

}
