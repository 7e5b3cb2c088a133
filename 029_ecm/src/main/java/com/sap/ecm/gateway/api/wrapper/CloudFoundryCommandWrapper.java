/*
 * Static entry points that map Cloud Foundry service lifecycle operations (create, update, delete,
 * bind, unbind) onto repository configuration calls on MongoServiceCommandWrapper. The service
 * instance id is used as the repository unique name, and getAccountRepoId resolves it back to the
 * account and repository id that update, delete, bind and unbind need, demanding exactly one
 * matching entry. Each repository is served under the fixed tenant "cf_default_id". Create, update
 * and delete write a start entry to a SynchronousAuditLog and an end entry on the path that
 * completes the change; bind and unbind only add or remove a repository key tied to the binding
 * id.
 */
package com.sap.ecm.gateway.api.wrapper;

import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.api.ChangeRepoSettings;
import com.sap.ecm.gateway.commons.exceptions.RepoKeyNotFoundException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.CloudFoundryUtils;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;
import com.sap.ecm.gateway.data.logging.SynchronousAuditLog;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class CloudFoundryCommandWrapper {

    public static EcmPair<String, String> create( final String space,
                                                  final String org,
                                                  final String serviceInstanceId,
                                                  final Boolean enableVirusScanner,
                                                  final Boolean enableChangeLog,
                                                  final Long changeLogDuration,
                                                  final String hashAlgorithms) {
        // Blank or whitespace-only values are rejected as well as null ones.
        if (space == null || space.isEmpty() || space.trim().isEmpty() ||
        	org == null   || org.isEmpty()   || org.trim().isEmpty() ||
        	serviceInstanceId == null || serviceInstanceId.isEmpty() || serviceInstanceId.trim().isEmpty()) {
            throw new CmisRuntimeException("space, org and serviceInstanceId must not be empty");
        }
        // The account is derived from the space, and the repository key from that account; bind
        // later recomputes the key with the same call from the stored account.
        final String accountSpaceEncoded = CloudFoundryUtils.createAccount(space);
        final String repositoryUniqueName = serviceInstanceId;
        // The org becomes the display name, while the instance id serves as unique name, app id
        // and description.
        final String repositoryDisplayName = org;
        final String repositoryKey = CloudFoundryUtils.createRepoKey(accountSpaceEncoded);
        // The initial key carries a fixed id; bind adds further keys whose id is the binding id.
        final RepoKeyAndId repositoryKeyAndId = RepoKeyAndId.create(repositoryKey, "ecm_default_repo_key_id");
        final String visibility = "protected";
        final String appId = serviceInstanceId;
        final String description = serviceInstanceId;
        final String tenant = "cf_default_id";
        final String virusScannerProfile = null; // not available
        final String contentStorageRestrictionString = null; // not available
        final AdditionalRepositorySettings additionalSettings = new AdditionalRepositorySettings();
        additionalSettings.setEnableEncryption(false); // encryption
        
        final boolean isStrongEncryption = false; // encryption
        final boolean isFullTextIndexed = false; // full text search
        final Set<String> fullTextOptions = null; // full text search

        // A null flag leaves the change log settings untouched. When the flag is true and the
        // duration positive, e.g. 24, the timeout is Const.HOUR * 24; true with a duration of 0
        // disables it.
        if (enableChangeLog != null){
            if (enableChangeLog.booleanValue() == true && changeLogDuration.longValue() > 0){
            	final long timeoutOrDisabledTime = Const.HOUR * changeLogDuration.longValue();
                // set the timeoutOrDisabledTime
            	additionalSettings.enableChangeLog(true, timeoutOrDisabledTime, true);
            }else{
            	additionalSettings.enableChangeLog(false, 0L, true);
            }
        }
        
        if (hashAlgorithms != null){
        	// A comma-separated value such as "SHA-256,MD5" is split into a list of hash profiles.
        	additionalSettings.setHashProfiles(EcmUtils.commaSeparatedStringToList(hashAlgorithms));
        }

        SynchronousAuditLog auditLog = new SynchronousAuditLog();
        // The context carries the account and requested settings so that the audit start entry
        // records them.
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        context.setAccount(accountSpaceEncoded);
        context.setVirusScannerStatus(enableVirusScanner);
        context.setChangeLogDuration(changeLogDuration);
        context.setHashAlgorithms(hashAlgorithms);
        auditLog.createRepositoryStart(context, repositoryUniqueName, repositoryDisplayName, appId);

        RepositoryConfigEntryMongo configEntry;
        // Looks up an existing repository by account and unique name; not found is mapped to null
        // so creation proceeds.
        try {
        	// check if repo already exists
            configEntry = MongoServiceCommandWrapper.showRepositoryForName(accountSpaceEncoded, repositoryUniqueName);
        } catch (CmisObjectNotFoundException ex) {
            configEntry = null;
        }

        if (configEntry != null) {
            // check tenant
            final Set<String> tenants = configEntry.getTenants();
            // A repository that already serves the tenant is left unchanged; the second pair value
            // is then a message, not a repository key.
            if (tenants != null && tenants.contains(tenant)) {
                // there is nothing to update
                return new EcmPair<String, String>(configEntry.getRepositoryId(), "unknown because repo with tenant already exists");
            }

            // add tenant
            MongoServiceCommandWrapper
                    .addTenant(configEntry.getRepositoryId(), tenant, null, isFullTextIndexed, fullTextOptions);
            // Returns after adding the tenant to the existing repository; neither return path here
            // writes an audit end entry.
            return new EcmPair<String, String>(configEntry.getRepositoryId(), "unknown because repo already exists");
        }

        // create repo
        final String repoId =
                MongoServiceCommandWrapper
                        .configureRepositoryByVisibility(accountSpaceEncoded, repositoryUniqueName, repositoryDisplayName,
                                repositoryKeyAndId, null, visibility, appId, description, tenant, enableVirusScanner,
                                virusScannerProfile, contentStorageRestrictionString, additionalSettings,
                                isStrongEncryption, isFullTextIndexed, fullTextOptions);
        // The end entry is written only after configuration succeeded; an exception above leaves
        // just the start entry.
        auditLog.createRepositoryEnd(context, repoId, repositoryUniqueName, repositoryDisplayName, appId);
        // The pair holds the new repository id and the key derived from the space.
        return new EcmPair<String, String>(repoId, repositoryKey);
    }

    public static void update(final String serviceInstanceId,
                              final Boolean enableVirusScanner,
                              final Long changeLogDuration,
                              final String hashAlgorithms) {
        if (serviceInstanceId == null || serviceInstanceId.isEmpty() || serviceInstanceId.trim().isEmpty()) {
            throw new CmisRuntimeException("serviceInstanceId must not be empty");
        }
        // Throws CmisObjectNotFoundException when no repository matches and CmisRuntimeException
        // when several do.
        final EcmPair<String, String> accountRepoId = getAccountRepoId(serviceInstanceId);
        final String repositoryId = accountRepoId.getSecond();
        final String account = accountRepoId.getFirst();
        SynchronousAuditLog auditLog = new SynchronousAuditLog();
        // Fields not known to this call are recorded as "unknown".
        auditLog.updateRepositoryStart(account, repositoryId, serviceInstanceId, account, "cf_default_id", "unknown", "unknown", 
        		enableVirusScanner, changeLogDuration, hashAlgorithms, null);
        long timeoutOrDisabledTime = 0L;
        Boolean enableChangeLog = null;
        // A null duration leaves the enable flag null and the timeout 0; e.g. 48 enables with
        // Const.HOUR * 48, while 0 or a negative value disables.
        if (changeLogDuration != null){
            if (changeLogDuration.longValue() > 0L){
            	timeoutOrDisabledTime = Const.HOUR * changeLogDuration.longValue(); 
            	enableChangeLog = true;
            }else{
            	enableChangeLog = false;
            }
        }
        
        // A null value yields a null profile list in the settings passed on.
        List<String> hashAlgorithmsList = null;
        if (hashAlgorithms != null){
        	hashAlgorithmsList = EcmUtils.commaSeparatedStringToList(hashAlgorithms);
        }
        
        ChangeRepoSettings changeRepoSettings = new ChangeRepoSettings();
        changeRepoSettings.setHashProfiles(hashAlgorithmsList);
        
        // update tenant values
        MongoServiceCommandWrapper
                .setForRepository(repositoryId, account, null, enableVirusScanner, null, enableChangeLog, timeoutOrDisabledTime, 
                		null, changeRepoSettings, null, null);
        auditLog.updateRepositoryEnd(account, repositoryId, serviceInstanceId, account, "cf_default_id", "unknown", "unknown", 
        		enableVirusScanner, changeLogDuration, hashAlgorithms, null);
    }

    /**
     * Returns false when no repository exists for the instance; other failures from removeTenant,
     * other than "Repository does not exist!", are rethrown.
     */
    public static boolean delete(final String serviceInstanceId) {
        if (serviceInstanceId == null || serviceInstanceId.isEmpty() || serviceInstanceId.trim().isEmpty()) {
            throw new CmisRuntimeException("serviceInstanceId must not be empty");
        }

        final String account;
        final String repositoryId;
        // The lookup happens before any audit entry, so an unknown instance returns false without
        // logging.
        try {
            final EcmPair<String, String> accountRepoId = getAccountRepoId(serviceInstanceId);
            account = accountRepoId.getFirst();
            repositoryId = accountRepoId.getSecond();
        } catch (CmisObjectNotFoundException exc) {
            return false;
        }
        SynchronousAuditLog auditLog = new SynchronousAuditLog();
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        context.setAccount(account);
        auditLog.deleteRepositoryStart(context, repositoryId, serviceInstanceId);
        // remove tenant
        try {
            // Removes only the fixed tenant; the end entry is written only if this succeeds.
            MongoServiceCommandWrapper.removeTenant(repositoryId, "cf_default_id");
            auditLog.deleteRepositoryEnd(context, repositoryId, serviceInstanceId);
        } catch (CmisRuntimeException exc) {
            // Matched by exact message text, so a changed message turns this case into a rethrown
            // exception.
            if ( "Repository does not exist!".equals(exc.getMessage()) ) {
                return false;
            }
            throw exc;
        }
        // True means the tenant was removed.
        return true;
    }

    public static String bind(final String serviceInstanceId, final String bindingId) {
        if (serviceInstanceId == null || serviceInstanceId.isEmpty() || serviceInstanceId.trim().isEmpty() ||
                bindingId == null || bindingId.isEmpty() || bindingId.trim().isEmpty()) {
            throw new CmisRuntimeException("serviceInstanceId and bindingId must not be empty");
        }

        final EcmPair<String, String> accountRepoId = getAccountRepoId(serviceInstanceId);
        final String accountSpaceEncoded = accountRepoId.getFirst();
        final String repositoryId = accountRepoId.getSecond();

        // The key is recomputed from the stored account rather than read back, and is returned to
        // the caller.
        final String repositoryKey = CloudFoundryUtils.createRepoKey(accountSpaceEncoded);
        final List<RepoKeyAndId> repoKeyAndIds = new LinkedList<RepoKeyAndId>();
        repoKeyAndIds.add(RepoKeyAndId.create(repositoryKey, bindingId));
        // The boolean true adds the key for this binding.
        MongoServiceCommandWrapper.setKeys(repositoryId, repoKeyAndIds, true);

        return repositoryKey;
    }

    public static boolean unbind(final String serviceInstanceId, final String bindingId) {
        if (serviceInstanceId == null || serviceInstanceId.isEmpty() || serviceInstanceId.trim().isEmpty() ||
                bindingId == null || bindingId.isEmpty() || bindingId.trim().isEmpty()) {
            throw new CmisRuntimeException("serviceInstanceId and bindingId must not be empty");
        }

        final EcmPair<String, String> accountRepoId = getAccountRepoId(serviceInstanceId);
        final String repositoryId = accountRepoId.getSecond();

        // A fixed key value is sent with the binding id.
        final String dummyRepositoryKey = "1234567890";
        final List<RepoKeyAndId> repoKeyAndIds = new LinkedList<RepoKeyAndId>();
        repoKeyAndIds.add(RepoKeyAndId.create(dummyRepositoryKey, bindingId));
        try {
            // The boolean false requests removal; a RepoKeyNotFoundException means no key for this
            // binding, reported as false.
            MongoServiceCommandWrapper.setKeys(repositoryId, repoKeyAndIds, false);
        } catch (RepoKeyNotFoundException exc) {
            return false;
        }

        return true;
    }

    /**
     * Shared by update, delete, bind and unbind to resolve an instance id.
     */
    public static EcmPair<String, String> getAccountRepoId(final String serviceInstanceId) {

        final EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        final List<RepositoryConfigEntryMongo> configEntries =
                SystemDao.getInstance().getAllConfigEntriesOfUniqueName(serviceInstanceId, false, context);

        if (configEntries == null || configEntries.size() == 0) {
            throw new CmisObjectNotFoundException("repo with service instance id " + serviceInstanceId +
                    " not found");
        }

        if (configEntries.size() > 1) {
            throw new CmisRuntimeException("repo with service instance id " + serviceInstanceId + " has more than one instance");
        }

        final RepositoryConfigEntryMongo configEntry = configEntries.get(0);
        final String repositoryId = configEntry.getRepositoryId();
        final String account = configEntry.getAccount();
        // The first value is the account and the second the repository id.
        return new EcmPair<String, String>(account, repositoryId);
    }

}
