/*
 * Gives package callers one place to read, write and delete repository configuration entries and
 * to drive the shared sync collection, mostly by delegating to MongoDbRepositoryConfigHelper,
 * MongoDbRepositoryTypesHelper and MongoDbSyncCollectionHelper. The class holds no fields, so
 * calls share no state here and tenant scope comes from the EcmContext argument or an explicit
 * tenant string. Its own logic sits in a few places. It resolves a repository id into a
 * RepositoryInfoMongo or a tenant database name, checking arguments and existence first. It turns
 * the entry list into a map keyed by repository id. It also reloads every sync-collection document
 * in updateBaseSettings and feeds the result to the helper's refresh steps.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.db.MongoDbRepositoryConfigHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbRepositoryTypesHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbSyncCollectionHelper;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.mongo.db.RepConfigStoreInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

public class ConfigEntryAccessor
{

    void syncInsertRepositoryConfigEntry(RepositoryConfigEntryMongo repConfEntry, String changeToken, boolean withTenantSeparation, EcmContext context)
    {
        MongoDbRepositoryConfigHelper.syncInsertRepositoryConfigEntry(repConfEntry, changeToken, withTenantSeparation, context);
    }

    /**
     * Both returnNullIfNotFound and toFetch go unchanged to
     * getRepositoryConfigEntryByRepositoryId, so that helper decides how a missing id and the
     * fetch selection are handled.
     */
    RepositoryConfigEntryMongo findOneRepositoryConfigEntry(
            String                  repositoryId,
            boolean                 returnNullIfNotFound,
            RepConfigFetchInfo      toFetch,
            EcmContext              context)
    {
        return MongoDbRepositoryConfigHelper.getRepositoryConfigEntryByRepositoryId(repositoryId, returnNullIfNotFound, toFetch, context);
    }

    void syncUpdateRepositoryConfigEntry(RepositoryConfigEntryMongo repConfigEntry, RepConfigStoreInfo toStore, String changeTocken, EcmContext context)
    {
        MongoDbRepositoryConfigHelper.syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, changeTocken, context);
    }

    void syncRemoveRepositoryConfigEntry(String id, String changeTocken, EcmContext context)
    {
        // The config entry is removed before the type definitions stored under the same id; if
        // this first call throws, the types are left in place.
        MongoDbRepositoryConfigHelper.syncRemoveRepositoryConfigEntry(id, changeTocken, context);
        MongoDbRepositoryTypesHelper.remove(id, context);
    }

    List<RepositoryConfigEntryMongo> getRepositoryConfigEntriesByTenant(EcmContext context)
    {
        // The tenant is taken from the same context that is passed along, so the two always agree
        // here.
        return MongoDbRepositoryConfigHelper.getRepositoryConfigEntriesByTenant(context.getTenant(), context);
    }
    
    List<RepositoryConfigEntryMongo> getRepositoryConfigEntriesByFullText(EcmContext context)
    {
        return MongoDbRepositoryConfigHelper.getRepositoryConfigEntriesByFullText(context);
    }

    RepositoryConfigEntryMongo getRepositoryConfigEntryByTenant(String tenant, String id, EcmContext context)
    {
        return MongoDbRepositoryConfigHelper.getRepositoryConfigEntryByTenant(tenant, id, context);
    }

    RepositoryConfigEntryMongo getRepositoryConfigEntryByUniqueRepName(
            String                  id,
            RepConfigFetchInfo      toFetch,
            EcmContext              context)
    {
        return MongoDbRepositoryConfigHelper.getRepositoryConfigEntryByUniqueRepName(id, toFetch, context);
    }
    
    List<RepositoryConfigEntry> findAllRepositoryConfigEntries(
            boolean     includeAllTenants,
            EcmContext  context)
    {
        // includeAllTenants is passed on unchanged; findAllRepositoryConfigEntriesAsMap always
        // calls this with true.
        return MongoDbRepositoryConfigHelper.getRepositoryConfigEntries(includeAllTenants, context);
    }

    public Set<String> getAccounts(EcmContext context)
    {
        return MongoDbRepositoryConfigHelper.getAccounts(context);
    }

    HashMap<String, RepositoryConfigEntryMongo> findAllRepositoryConfigEntriesAsMap(EcmContext context)
    {
        HashMap<String, RepositoryConfigEntryMongo> result = new HashMap<String, RepositoryConfigEntryMongo>();
        // Entries of all tenants are loaded, so the resulting map spans tenants.
        List<RepositoryConfigEntry> allEntries = findAllRepositoryConfigEntries(true, context);
        for (RepositoryConfigEntry repositoryConfigEntry : allEntries)
        {
            // Each entry is cast to RepositoryConfigEntryMongo, so another RepositoryConfigEntry
            // implementation would throw ClassCastException; if two entries share a repository id,
            // the later one in the list replaces the earlier.
            result.put(repositoryConfigEntry.getRepositoryId(), (RepositoryConfigEntryMongo) repositoryConfigEntry);
        }
        return result;
    }

    List<RepositoryConfigEntryMongo> findAllRepositoryConfigEntriesOfAccount(String account, EcmContext context)
    {
        return MongoDbRepositoryConfigHelper.getRepositoryConfigEntriesOfAccount(account, context);
    }

    List<RepositoryConfigEntryMongo> findAllRepositoryConfigEntriesOfUniqueName(
            String      uniqueName,
            boolean     crossTenant,
            EcmContext  context)
    {
        return MongoDbRepositoryConfigHelper.getRepositoryConfigEntriesOfUniqueName(uniqueName, crossTenant, context);
    }

    long countAllRepositoryConfigEntriesOfAccount(String account, EcmContext context)
    {
        return MongoDbRepositoryConfigHelper.countRepositoryConfigEntriesOfAccount(account, context);
    }
    
    public List<RepositoryConfigEntry> findAllConfigEntriesWithRetentionRemoval(EcmContext context)
    {
        return MongoDbRepositoryConfigHelper.getRepositoryConfigEntriesWithRetentionRemoval(context);
    }

    /**
     * Resolves a repository id into a RepositoryInfoMongo for the context's tenant and throws CMIS
     * exceptions rather than returning null. Traced cases: contentMustBeEnable false with
     * restriction CONTENT_STORE throws a constraint exception; false with any other restriction
     * returns info without a content-store key; true with MONGO_DB returns info without a key;
     * true with any other restriction also sets a key.
     */
    RepositoryInfoMongo getRepositoryInfoFromConfigEntry(EcmContext context, String repositoryId, boolean contentMustBeEnable)
    {
        if (repositoryId == null)
        {
            throw new CmisInvalidArgumentException("Repository ID is null");
        }
        // The lookup uses the context's tenant, unlike getTenantInfo, which takes the tenant as an
        // argument.
        RepositoryConfigEntryMongo repConfigEntry = getRepositoryConfigEntryByTenant(context.getTenant(), repositoryId, context);
        if (repConfigEntry == null)
        {
            throw new CmisObjectNotFoundException("Repository with ID '" + repositoryId + "' for tenant '" + context.getTenant() + "'"
                    + " not configured");
        }
        
        //Error if repository should use content store and content store is not enabled!
        if (!contentMustBeEnable && repConfigEntry.getContentStorageTypeRestriction().equals(ContentStorageTypeRestriction.CONTENT_STORE))
        {
            throw new CmisConstraintException("Repository " + repositoryId + " must use content store but this is currently not configured");
        }
        
        TenantInfoMongo tenantInfoMongo = repConfigEntry.getTenantRepositoryInfo(context.getTenant());
        // contentMustBeEnable is also handed to createInstance, so the flag shapes the built info
        // as well as the checks around it.
        RepositoryInfoMongo repInfo = RepositoryInfoMongo.createInstance(repConfigEntry, tenantInfoMongo, context.getUsername(), contentMustBeEnable);
        
        // The key can only be set after createInstance because it is stored on the new repInfo; it
        // is derived from the repository id and the same tenant info used to build that object.
        if (contentMustBeEnable && repConfigEntry.getContentStorageTypeRestriction() != ContentStorageTypeRestriction.MONGO_DB)
        {
            TenantInfoMongo tenantInfo = tenantInfoMongo;
            String key = ContentDispatcher.createKey(repositoryId, tenantInfo, context);
            repInfo.setKeyForContentStore(key);
        }
        return repInfo;
    }

    /**
     * This method and the setters and updaters below add no logic of their own; any validation of
     * tokens, accounts or settings happens inside MongoDbSyncCollectionHelper.
     */
    public String block(EcmContext context)
    {
       return MongoDbSyncCollectionHelper.block(context);
    }

    public void reblock(String changeToken, EcmContext context)
    {
        MongoDbSyncCollectionHelper.reblock(changeToken, context);
    }
    
    public String unblock(String changeToken, EcmContext context)
    {
        return MongoDbSyncCollectionHelper.unblock(changeToken, context);
    }

    public void enableProfiling(List<String> userList, Long border, Boolean enabled, EcmContext context)
    {
        MongoDbSyncCollectionHelper.enableProfiling(userList, border, enabled, context);
    }
    
    public void addAccountMapping(String accountToMap, String application, String accountToBeMappedOn, EcmContext context)
    {
        MongoDbSyncCollectionHelper.addAccountMapping(accountToMap, application, accountToBeMappedOn, context);
    }
    
    public void addDisableQuota(String account, EcmContext context)
    {
        MongoDbSyncCollectionHelper.addDisableQuota(account, context);
    }
    
    public void removeAccountMapping(String accountToMap, String application, EcmContext context)
    {
        MongoDbSyncCollectionHelper.removeAccountMapping(accountToMap, application, context);
    }
    
    public void removeDisableQuota(String account, EcmContext context)
    {
        MongoDbSyncCollectionHelper.removeDisableQuota(account, context);
    }

    public HashMap<String, HashMap<String, String>> getAccountMapping(EcmContext context)
    {
        // The getters fetch the sync collection first and pass it along with the context, while
        // the matching setters hand over only the context.
        return MongoDbSyncCollectionHelper.getAccountMapping(MongoDbSyncCollectionHelper.getSyncCollection(context), context);
    }
    
    public List<String> getDisableQuota(EcmContext context)
    {
        return MongoDbSyncCollectionHelper.getDisableQuota(MongoDbSyncCollectionHelper.getSyncCollection(context), context);
    }

    public String getMetaDataDbName(String tenant, String repositoryId, EcmContext context)
    {
        // Inherits getTenantInfo's checks, so a null id or an unconfigured repository throws
        // before the name is read.
        TenantInfoMongo tenantInfo = getTenantInfo(tenant, repositoryId, context);
        String metaDataDbName = tenantInfo.getMetaDataDbName();
        return metaDataDbName;
    }
    
    /**
     * The entry is found by the tenant argument, but the error message and the tenant info picked
     * inside the entry both use context.getTenant(); when the two differ, the entry of one tenant
     * is asked for another tenant's info.
     */
    public TenantInfoMongo getTenantInfo(String tenant, String repositoryId, EcmContext context)
    {
    if (repositoryId == null)
    {
        throw new CmisInvalidArgumentException("Repository ID is null");
    }
    RepositoryConfigEntryMongo configEntry = getRepositoryConfigEntryByTenant(tenant, repositoryId, context);
    if (configEntry == null)
    {
        throw new CmisObjectNotFoundException("Repository with ID '" + repositoryId + "' for tenant '" + context.getTenant() + "'"
                + " not configured");
    }
    TenantInfoMongo tenantInfo = configEntry.getTenantRepositoryInfo(context.getTenant());
    return tenantInfo;
    }
    
    /**
     * Repeats getTenantInfo's null and existence checks inline, then reads the content database
     * name from the context tenant's info.
     */
    public String getContentDbName(String tenant, String repositoryId, EcmContext context)
    {
    if (repositoryId == null)
    {
        throw new CmisInvalidArgumentException("Repository ID is null");
    }
    RepositoryConfigEntryMongo configEntry = getRepositoryConfigEntryByTenant(tenant, repositoryId, context);
    if (configEntry == null)
    {
        throw new CmisObjectNotFoundException("Repository with ID '" + repositoryId + "' for tenant '" + context.getTenant() + "'"
                + " not configured");
    }
    String contentDbName = configEntry.getTenantRepositoryInfo(context.getTenant()).getContentDbName();
    return contentDbName;
    }

    public void setWriteConcern(final Integer numOfWrites, final String writeType, final EcmContext context)
    {
        MongoDbSyncCollectionHelper.setWriteConcern(numOfWrites, writeType, context);
    }

    public void enableContentStore(final boolean enabled, final EcmContext context)
    {
        MongoDbSyncCollectionHelper.enableContentStore(enabled, context);
    }

    public void setNumberOfMixedDbs(int numOfMixedDbs, EcmContext context)
    {
        MongoDbSyncCollectionHelper.setNumberOfMixedDbs(numOfMixedDbs, context);
    }

    public long getContentStoreStatisticsSynchronizerLastUpdate(EcmContext context)
    {
        return  MongoDbSyncCollectionHelper.getContentStoreStatisticsSynchronizerLastUpdate(MongoDbSyncCollectionHelper.getSyncCollection(context), context);
    }

    public void setContentStoreStatisticsSynchronizerLastUpdate(long timeBorderWithBuffer, EcmContext context)
    {
        MongoDbSyncCollectionHelper.setContentStoreStatisticsSynchronizerLastUpdate(timeBorderWithBuffer, context);
    }


    public long getDataCleanerSynchronizerLastUpdate(EcmContext context)
    {
        return  MongoDbSyncCollectionHelper.getDataCleanerSynchronizerLastUpdate(MongoDbSyncCollectionHelper.getSyncCollection(context), context);
    }

    public void setDataCleanerSynchronizerLastUpdate(long timeBorderWithBuffer, EcmContext context)
    {
        MongoDbSyncCollectionHelper.setDataCleanerSynchronizerLastUpdate(timeBorderWithBuffer, context);
    }

    /**
     * Every sync-collection document is read once and indexed by the string form of its _id, and
     * the same map is then handed to each helper update step in turn.
     */
    public void updateBaseSettings(boolean isStartUp, EcmContext context)
    {
        DBCollection syncCollection =  MongoDbSyncCollectionHelper.getSyncCollection(context);
        HashMap<String, DBObject> dboMap = new HashMap<String, DBObject>();
        List<DBObject> dboList = MongoDbReader.findDboList(syncCollection, context);
        // A null list leaves the map empty, but every update step below still runs with it.
        if (dboList != null)
        {
            for (DBObject dbObject : dboList)
            {
                String idString = dbObject.get("_id").toString();
                dboMap.put(idString, dbObject);
            }
        }
        {
            MongoDbSyncCollectionHelper.updateWriteConcern(dboMap, context);
            MongoDbSyncCollectionHelper.updateEnableContentStore(dboMap, context);
            MongoDbSyncCollectionHelper.updateGeneralSystemInfoCache(dboMap, context);
            MongoDbSyncCollectionHelper.updateSetNumberOfMixedDbs(dboMap, context);
            MongoDbSyncCollectionHelper.updateProfilingInfo(dboMap, context);
            // Only the quota and account-mapping steps also receive the collection itself.
            MongoDbSyncCollectionHelper.updateDisableQuota(syncCollection, dboMap, context);
            MongoDbSyncCollectionHelper.updateAccountMapping(syncCollection, dboMap, context);
            // This check runs after updateAccountMapping, so it sees the mapping just loaded; when
            // there is none, a fixed default is written via addAccountMapping and thus through
            // MongoDbSyncCollectionHelper.
            if (!EcmConfig.hasAccountMapping())
            {
                // Add a default account mapping
                addAccountMapping("intservices", "toolsadmin,admin", "tools", context);
                
            }
        }

    }
}
