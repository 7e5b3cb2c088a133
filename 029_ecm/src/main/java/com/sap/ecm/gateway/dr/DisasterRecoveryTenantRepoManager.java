/*
 * Coordinates disaster-recovery replication entries for tenant repositories and hands all storage
 * work to DisasterRecoveryTenantRepoInfoHelper. The methods that change entries, apart from
 * durableUpdate and clear, first take a block from SystemDao and keep the returned change token.
 * They release it in a finally clause, so the unblock runs even when the helper throws. Activation
 * inserts an entry only after checking that disaster recovery has started and that the repository
 * uses a content store. The other methods read, advance or stop existing entries, and the reads
 * take no block.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.HashMap;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class DisasterRecoveryTenantRepoManager {

    /**
     * Registers a tenant repository for replication. It throws CmisConstraintException when
     * disaster recovery has not started and CmisInvalidArgumentException when the repository does
     * not use a content store. In both cases nothing is inserted and the block is still released.
     */
    public static void activateForTenantRepo(String repositoryId, String tenantId, EcmContext context) {
        
        String changeToken = SystemDao.getInstance().block(context);
        try {
            if (!DisasterRecoveryManager.isDisasterRecoveryStarted()) {
                throw new CmisConstraintException("disaster recovery not enabled");
            }

            // Reads run under an admin context for the tenant, derived from the caller's context,
            // while the block is taken and released with the caller's own context.
            EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantId, context);
            // The second element of the config entry is cast to TenantInfoMongo, and its content
            // DB name becomes part of the inserted entry.
            TenantInfoMongo tenantInfo = (TenantInfoMongo)SystemDao.getInstance().getConfigEntry(repositoryId, tenantId, tenantContext).getSecond();
            RepositoryInfoMongo repositoryInfo = RepositoryDao.getRepositoryDao(tenantContext, repositoryId).getRepositoryInfoNoBlocking();
            Boolean useContentStore = repositoryInfo.getUseContentStore();
            if (!useContentStore) {
                throw new CmisInvalidArgumentException("content store not used for tenant repository");
            }
            
            DisasterRecoveryTenantRepoInfoHelper.insert(repositoryId, tenantId, tenantInfo.getContentDbName(), tenantContext);
            } finally {
                SystemDao.getInstance().unblock(changeToken, context);
            }
    }
    
    public static void removeForTenantRepo(DisasterRecoveryTenantRepoInfo disasterRecoveryTenantRepoInfo, EcmContext context) {
        
        String changeToken = SystemDao.getInstance().block(context);
        try {
            DisasterRecoveryTenantRepoInfoHelper.remove(disasterRecoveryTenantRepoInfo, context);
            } finally {
                SystemDao.getInstance().unblock(changeToken, context);
            }
    }
    
    /**
     * Unlike the mutating methods, this takes no block and returns the helper's list as it is.
     */
    public static List<DisasterRecoveryTenantRepoInfo> getActiveTenantRepos(String repositoryId, String tenantId, String contentDbName, EcmContext context) {
        
        return DisasterRecoveryTenantRepoInfoHelper.getActiveTenantRepos(repositoryId, tenantId, contentDbName, context);
    }
    
    /**
     * Keys the active entries by content DB name. If two entries share a name, the later one in
     * list order replaces the earlier: entries A and B both on db1 give a one-entry map holding B.
     * An empty list gives an empty map.
     */
    public static HashMap<String, DisasterRecoveryTenantRepoInfo> getActiveTenantReposAsMap(String repositoryId, String tenantId, String contentDbName, EcmContext context) {
        
        List<DisasterRecoveryTenantRepoInfo> activeTenantRepos = DisasterRecoveryTenantRepoInfoHelper.getActiveTenantRepos(repositoryId, tenantId, contentDbName, context);
        
        HashMap<String, DisasterRecoveryTenantRepoInfo> dbNameEntryMap = new HashMap<>();
        for (DisasterRecoveryTenantRepoInfo disasterRecoveryTenantRepoInfo : activeTenantRepos) {
            dbNameEntryMap.put(disasterRecoveryTenantRepoInfo.getContentDbName(), disasterRecoveryTenantRepoInfo);
        }
        
        return dbNameEntryMap;
    }
    
    /**
     * Records progress of a running replication, namely the last replicated content id and the ids
     * still unfinished, and returns the entry produced by the helper.
     */
    public static DisasterRecoveryTenantRepoInfo setOnContinueReplicate(DisasterRecoveryTenantRepoInfo entry, ContentIdInfo lastReplicatedContentIdInfo, List<ContentIdInfo> unfinishedContentIdInfos, EcmContext context) {
        
        String changeToken = SystemDao.getInstance().block(context);
        try {
            return DisasterRecoveryTenantRepoInfoHelper.setOnContinueReplicate(entry, lastReplicatedContentIdInfo, unfinishedContentIdInfos, context);
            } finally {
                SystemDao.getInstance().unblock(changeToken, context);
            }
    }
    
    public static void setOnStartReplicate(DisasterRecoveryTenantRepoInfo entry, EcmContext context) {
        
        String changeToken = SystemDao.getInstance().block(context);
        try {
            DisasterRecoveryTenantRepoInfoHelper.setOnStartReplicate(entry, context);
            } finally {
                SystemDao.getInstance().unblock(changeToken, context);
            }
    }
    
    /**
     * Takes no block, unlike the other methods that update an entry.
     */
    public static DisasterRecoveryTenantRepoInfo durableUpdate(DisasterRecoveryTenantRepoInfo entry, EcmContext context) {
    	return DisasterRecoveryTenantRepoInfoHelper.durableUpdate(entry, context);
    }

    /**
     * Stops the replication identified by repository, tenant and content DB name. Null arguments
     * are rejected before the block is taken. Under the block, a missing entry or one already
     * stopped raises CmisInvalidArgumentException.
     */
    public static void deactivateForTenantRepo(String repositoryId, String tenantId, String contentDbName, EcmContext context) {
        
        if ((repositoryId == null) || (tenantId == null) || (contentDbName == null)) {
            throw new CmisInvalidArgumentException("at least on parameter is null");
        }
        
        String changeToken = SystemDao.getInstance().block(context);
        try {
            List<DisasterRecoveryTenantRepoInfo> activeTenantRepos = DisasterRecoveryTenantRepoInfoHelper.getActiveTenantRepos(repositoryId, tenantId, contentDbName, context);
            if (activeTenantRepos.isEmpty()) {
                throw new CmisInvalidArgumentException("no replication entry");
            }
        
            // Only the first active entry returned by the helper is stopped, even when the list
            // holds more than one.
            DisasterRecoveryTenantRepoInfo entry = activeTenantRepos.get(0);
            if (entry.isStopped()) {
                throw new CmisInvalidArgumentException("replication already set on stop");
            }
            
            DisasterRecoveryTenantRepoInfoHelper.setOnStop(entry, context);
            
            } finally {
                SystemDao.getInstance().unblock(changeToken, context);
            }
    }
    
    /**
     * Stops the given entry directly, without the existence and already-stopped checks of the
     * other overload.
     */
    public static void deactivateForTenantRepo(DisasterRecoveryTenantRepoInfo entry, EcmContext context) {
        
        String changeToken = SystemDao.getInstance().block(context);
        try {
            DisasterRecoveryTenantRepoInfoHelper.setOnStop(entry, context);
            } finally {
                SystemDao.getInstance().unblock(changeToken, context);
            }
    }
    
    
/**
 * Delegates to the helper without taking the block.
 */
public static void clear(EcmContext context) {
    DisasterRecoveryTenantRepoInfoHelper.clear(context);
}
}
