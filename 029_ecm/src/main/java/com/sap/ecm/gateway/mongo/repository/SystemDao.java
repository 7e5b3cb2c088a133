/*
 * Serves as the system-level data access point for repository configuration, tenant assignment,
 * storage statistics and global settings, mostly by passing calls through to DbAndConfigAccessor.
 * All configureRepository overloads funnel into the seventeen-argument one, and
 * configureRepositoryByVisibility first runs checkSettings so bad input is rejected before
 * anything is written. Statistics are built in two ways: getStatisticsFromBackend walks the
 * inventory of metadata databases, mixed collections, MongoDB content databases and content-store
 * spaces, while getStatisticsForConfigEntries walks each tenant of each given config entry. Global
 * switches are built as GeneralSystemInfoChanges and stored with
 * DbAndConfigAccessor.setGeneralSystemInfo, some of them inside a block/unblock section whose
 * change token is released in a finally clause.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.mongodb.DBCollection;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoManager;
import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.api.ChangeRepoSettings;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongo.MixedDataBaseInfos;
import com.sap.ecm.gateway.commons.mongobasic.AdoptionInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.GeneralSystemInfoChanges;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbStatistics;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.resourcecontrol.PartitionAutomator;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;
import com.sap.ecm.gateway.commons.util.StorageInfo;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.filecontent.ContentStoreHelper;
import com.sap.ecm.gateway.filecontent.store.PartitionSizeConfiguration;
import com.sap.ecm.gateway.filecontent.store.Store;
import com.sap.ecm.gateway.mongo.accessors.AccessorUtil;
import com.sap.ecm.gateway.mongo.accessors.DbAndConfigAccessor;
import com.sap.ecm.gateway.mongo.accessors.RepositoryConfiguration;
import com.sap.ecm.gateway.mongo.db.MongoDbHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbRepositoryInfoHelper;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.multidc.MultiDcManager;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmConfigApi;
import com.sap.ecm.server.internal.GeneralSystemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class SystemDao extends BackendDao {

    /**
     * Static logger used by the error logging in getStatisticsForConfigEntries; the suppression
     * covers the warning that this field hides another field with the same name.
     */
    @SuppressWarnings("hiding")
    private static Logger logger = Logger.getLogger(SystemDao.class);

    /**
     * Returns a fresh object on every call instead of a shared one. SystemDao declares no instance
     * fields, so internal calls such as SystemDao.getInstance().getConfigEntry(...) act the same
     * as calling the method on this.
     */
    public static SystemDao getInstance(){
        return new SystemDao();
    }

    /**
     * Private so that instances are only obtained through getInstance.
     */
    private SystemDao(){
    }

    /**
     * Copies a config entry received from elsewhere into this system, passing both the source and
     * target repository IDs through unchanged.
     */
    public void insertRepositoryForTransport(RepositoryConfigEntryMongo remoteRepConfigEntry, String sourceRepositoryId,
        String targetRepositoryId, EcmContext context) {
        DbAndConfigAccessor.insertRepositoryForTransport(remoteRepConfigEntry, sourceRepositoryId, targetRepositoryId, context);
    }

    /**
     * Terminal overload: every other configureRepository variant and
     * configureRepositoryByVisibility end here. It does no validation of its own and returns the
     * repository ID that DbAndConfigAccessor produces. The shorter overloads pass null for
     * predeterminedRepositoryId.
     */
    public String configureRepository(String repositoryUniqueName, String repositoryDisplayName, String description,
        String appId, RepoKeyAndId repoKeyAndId, String certSubject, boolean isAccountPublic,
        Set<String> tenants, Boolean enableVirusScanner, String virusScannerProfile,
        ContentStorageTypeRestriction contentStorageTypeRestriction, AdditionalRepositorySettings additionalSettings,
        Integer contentEncryptionKeyLength, Boolean isFullTextIndexed, Set<String> fullTextOptions,
        String predeterminedRepositoryId, EcmContext context) {

        String repositoryId = DbAndConfigAccessor.configureRepository(repositoryUniqueName, repositoryDisplayName, description,
            appId, repoKeyAndId, certSubject, isAccountPublic, tenants, enableVirusScanner, virusScannerProfile,
            contentStorageTypeRestriction, additionalSettings, contentEncryptionKeyLength, isFullTextIndexed,
            fullTextOptions, predeterminedRepositoryId, context);
        return repositoryId;
    }

    /**
     * Same as the full overload except that predeterminedRepositoryId is always null.
     */
    public String configureRepository(String repositoryUniqueName, String repositoryDisplayName, String description,
        String appId, RepoKeyAndId repoKeyAndId, String certSubject, boolean isAccountPublic,
        Set<String> tenants, Boolean enableVirusScanner, String virusScannerProfile,
        ContentStorageTypeRestriction contentStorageTypeRestriction, AdditionalRepositorySettings additionalSettings,
        Integer contentEncryptionKeyLength, Boolean isFullTextIndexed, Set<String> fullTextOptions,
        EcmContext context) {

        String repositoryId = configureRepository(repositoryUniqueName, repositoryDisplayName, description,
            appId, repoKeyAndId, certSubject, isAccountPublic,
            tenants, enableVirusScanner, virusScannerProfile,
            contentStorageTypeRestriction, additionalSettings,
            contentEncryptionKeyLength, isFullTextIndexed, fullTextOptions, null, context);
        return repositoryId;
    }

    /**
     * Unpacks a RepositoryConfiguration getter by getter into the full overload, again with a null
     * predeterminedRepositoryId. A new field on RepositoryConfiguration has no effect until it is
     * wired in here.
     */
    public String configureRepository(RepositoryConfiguration repConfig, EcmContext context) {
        return configureRepository(repConfig.getUniqueName(),
            repConfig.getDisplayName(), repConfig.getDescription(),
            repConfig.getAppId(), repConfig.getRepoKeyAndId(), repConfig.getCertificateSubject(),
            repConfig.isPublicAccount(), repConfig.getTenants(), repConfig.isVirusScannerEnabled(), repConfig.getVirusScannerProfile(),
            repConfig.getContentStorageRestriction(), repConfig.getAdditionalSettings(),
            repConfig.getContentEncryptionKeyLength(), repConfig.isFullTextSearchEnabled(), repConfig.getFullTextOptions(),
            null, context);
    }

    /**
     * Minimal overload: appId, repository key, certificate subject and additional settings are all
     * null and isAccountPublic is false. Because it skips checkSettings, the application-id check
     * done for the visibility path does not happen here.
     */
    public String configureRepository(String repositoryUniqueName, String repositoryDisplayName, String description,
        Set<String> tenants, Boolean enableVirusScanner, String virusScannerProfile,
        ContentStorageTypeRestriction contentStorageTypeRestriction, Integer contentEncryptionKeyLength,
        Boolean isFullTextIndexed, Set<String> fullTextOptions, EcmContext context) {

        return configureRepository(repositoryUniqueName, repositoryDisplayName, description, null, null, null,
            false, tenants, enableVirusScanner, virusScannerProfile, contentStorageTypeRestriction, null,
            contentEncryptionKeyLength, isFullTextIndexed, fullTextOptions, null, context);
    }

    /**
     * Entry point that takes visibility as a string. Validation runs first, and the string is then
     * reduced to the single boolean the accessor understands, so protected, certprotected and
     * public are told apart only by which key or certificate values come with them.
     */
    public String configureRepositoryByVisibility(String repositoryUniqueName, String repositoryDisplayName,
        RepoKeyAndId repoKeyAndId, String certSubject, String visibility, String appId, String description,
        HashSet<String> tenants, Boolean enableVirusScanner, String virusScannerProfile,
        ContentStorageTypeRestriction contentStorageTypeRestriction, AdditionalRepositorySettings additionalSettings,
        Integer contentEncryptionKeyLength, Boolean isFullTextIndexed, Set<String> fullTextOptions,
        String predeterminedRepositoryId, EcmContext context) {

        // Throws CmisInvalidArgumentException before any database call, so invalid input leaves
        // nothing half-configured.
        checkSettings(visibility, repoKeyAndId, certSubject, appId, additionalSettings);

        boolean isAccountPublic = false;
        // Only the exact string "accountpublic" gives true. For example, visibility "public"
        // yields isAccountPublic false. checkSettings has already rejected any value outside the
        // five allowed strings.
        if("accountpublic".equals(visibility)) {
            isAccountPublic = true;
        }

        String repId = configureRepository(repositoryUniqueName, repositoryDisplayName, description, appId,
            repoKeyAndId, certSubject, isAccountPublic, tenants, enableVirusScanner, virusScannerProfile,
            contentStorageTypeRestriction, additionalSettings, contentEncryptionKeyLength, isFullTextIndexed,
            fullTextOptions, predeterminedRepositoryId, context);
        return repId;
    }

    /**
     * Stores a complete config entry as received, without the checks in checkSettings.
     */
    public void configureRepositoryForTransfer(RepositoryConfigEntryMongo configEntry, EcmContext context) {
        DbAndConfigAccessor.configureRepositoryForTransfer(configEntry, context);
    }

    /**
     * Validates visibility-dependent credentials and the application ID. The membership test uses
     * case-sensitive equals, so a value like "Public" is rejected, and the later toLowerCase
     * comparisons only ever see values that are already lowercase. Each branch throws at the first
     * rule it breaks.
     */
    private static void checkSettings(String visibility, RepoKeyAndId repoKeyAndId, String certSubject, String appId,
        AdditionalRepositorySettings additionalSettings) {

        // trim makes a whitespace-only visibility count as missing.
        if(visibility == null || visibility.trim().isEmpty()) {
            throw new CmisInvalidArgumentException("Parameter visibility missing");
        } else if(!(visibility.equals("private") || visibility.equals("protected")
            || visibility.equals("certprotected") || visibility.equals("public")
            || visibility.equals("accountpublic"))) {
            throw new CmisInvalidArgumentException("Parameter visibility was "
                + visibility + " but can only be private, protected, certprotected or public");
        } else if(visibility.toLowerCase(Locale.ENGLISH).equals("protected")) {
            // Protected needs at least one credential: a non-blank repository key, hash key infos
            // in the additional settings, or a non-empty certificate subject. Example: no key and
            // no settings but certSubject "CN=x" passes this test.
            if((repoKeyAndId == null || repoKeyAndId.getRepoKey().trim().isEmpty())
                && ((additionalSettings == null || additionalSettings.getHashKeyInfos() == null) &&
                    (certSubject == null || certSubject.isEmpty()))) {
                throw new CmisInvalidArgumentException("Parameter repository key or client cert is missing");
            } else if(repoKeyAndId != null && !repoKeyAndId.getRepoKey().trim().isEmpty() &&
                DbAndConfigAccessor.isRepositoryKeyInvalid(repoKeyAndId.getRepoKey())) {
                throw new CmisInvalidArgumentException(
                    "Parameter repository key must contain at least 10 and at most 100 characters");
            }
        } else if(visibility.toLowerCase(Locale.ENGLISH).equals("accountpublic")) {
            // For account public repositories a non-blank key is rejected, while a null key or a
            // blank one is accepted.
            if(repoKeyAndId != null && !repoKeyAndId.getRepoKey().trim().isEmpty()) {
                throw new CmisInvalidArgumentException(
                    "Parameter repository key cannot be used when creating account public repositories.");
            }
        } else if(visibility.toLowerCase(Locale.ENGLISH).equals("public")) {
            // Public repositories follow the same key rule as account public ones.
            if(repoKeyAndId != null && !repoKeyAndId.getRepoKey().trim().isEmpty()) {
                throw new CmisInvalidArgumentException(
                    "Parameter repository key cannot be used when creating public repositories.");
            }
        } else if(visibility.toLowerCase(Locale.ENGLISH).equals("certprotected")) {
            // Certprotected requires a non-blank certificate subject; keys are not checked in this
            // branch.
            if(certSubject == null || certSubject.trim().isEmpty()) {
                throw new CmisInvalidArgumentException("Parameter certsubject missing");
            }
        } else if(visibility.toLowerCase(Locale.ENGLISH).equals("private")) {
            // "private" passes the membership test above but is rejected here in every case.
            throw new CmisInvalidArgumentException("Visibility private not supported yet.");
        }
        // The application ID is checked last, so a visibility or credential problem is reported
        // before a missing application ID. Only protected, certprotected, public and accountpublic
        // reach this line.
        if(appId == null || appId.trim().isEmpty()) {
            throw new CmisInvalidArgumentException("Parameter application id missing");
        }
    }

    /**
     * Adds several tenants in one accessor call. The encryption key length and full-text settings
     * apply to the tenants being added.
     */
    public void addTenants(String repositoryId, Set<String> tenants, Integer contentEncryptionKeyLength,
        Boolean isFullTextIndexed, Set<String> fullTextOptions, EcmContext context) {
        DbAndConfigAccessor.addTenants(repositoryId, tenants, contentEncryptionKeyLength,
            isFullTextIndexed, fullTextOptions, context);
    }

    public void removeTenants(String repositoryId, Set<String> tenants, EcmContext context) {
        DbAndConfigAccessor.removeTenants(repositoryId, tenants, context);
    }

    /**
     * Lists the repositories visible to the caller's tenant. Entries are fetched by tenant, and
     * then each one is kept only if it holds tenant info for context.getTenant() and AccessorUtil
     * allows it for this context. The result is an empty list when nothing matches, never null.
     */
    public List<RepositoryInfo> getRepositoryInfos(EcmContext context) {

        List<RepositoryInfo> result = new ArrayList<RepositoryInfo>();
        List<RepositoryConfigEntryMongo> repConfigEntries = DbAndConfigAccessor.getRepositoryConfigEntriesByTenant(context);

        for (RepositoryConfigEntryMongo repConfigEntry : repConfigEntries) {
            // An entry can come back without info for this tenant; such entries are skipped rather
            // than treated as errors.
            TenantInfoMongo tenantInfoMongo = repConfigEntry.getTenantRepositoryInfo(context.getTenant());
            if(tenantInfoMongo != null && AccessorUtil.isAddToRepInfoListAllowed(repConfigEntry, context)) {
                RepositoryInfoMongo repInfo = RepositoryInfoMongo.createInstance(repConfigEntry, tenantInfoMongo,
                    context.getUsername(), false);
                result.add(repInfo);
            }
        }
        return result;
    }

    /**
     * Gets the RepositoryConfigEntry of a repository including all of its tenants.
     */
    public RepositoryConfigEntryMongo getConfigEntry(String repositoryId, EcmContext context) {
        // Fetch info with all tenants enabled, so the returned entry carries every tenant
        // configuration, not only the caller's.
        RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
        toFetch.setFetchAllTenants(true);
        return getConfigEntry(repositoryId, toFetch, context);
    }

    /**
     * Gets the RepositoryConfigEntry together with the tenant info of the given tenant;
     * fails if the tenant is not configured for the repository.
     */
    public EcmPair<RepositoryConfigEntryMongo, TenantInfoMongo> getConfigEntry(String repositoryId, String tenantId, EcmContext context) {
        RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
        toFetch.setFetchTenant(tenantId);
        // Loads only the requested tenant. The three-argument overload already throws when the
        // repository is missing, so configEntry is never null after this call.
        RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntry(repositoryId, toFetch, context);
        TenantInfoMongo tenantRepositoryInfo = configEntry.getTenantRepositoryInfo(tenantId);
        // Separates the case "repository exists but this tenant is not assigned" from "repository
        // missing"; both surface as CmisObjectNotFoundException with different messages.
        if(tenantRepositoryInfo == null){
            throw new CmisObjectNotFoundException("tenant not configured: " + tenantId);
        }
        return new EcmPair<RepositoryConfigEntryMongo, TenantInfoMongo>(configEntry, tenantRepositoryInfo);
    }

    /**
     * Turns a missing repository into CmisObjectNotFoundException, so callers never get null. Use
     * hasConfigEntry when absence is an expected outcome.
     */
    public RepositoryConfigEntryMongo getConfigEntry(String repositoryId, RepConfigFetchInfo toFetch, EcmContext context) {
        RepositoryConfigEntryMongo result = DbAndConfigAccessor.getRepositoryConfigEntryByRepositoryId(repositoryId, toFetch, context);
        if(result == null) {
            throw new CmisObjectNotFoundException("Repository with ID: " + repositoryId + " does not exist!");
        }
        return result;
    }

    /**
     * Same lookup as getConfigEntry but returns null instead of throwing when no entry exists.
     */
    public RepositoryConfigEntryMongo hasConfigEntry(String repositoryId, RepConfigFetchInfo toFetch, EcmContext context) {
        return DbAndConfigAccessor.getRepositoryConfigEntryByRepositoryId(repositoryId, toFetch, context);
    }

    public List<RepositoryConfigEntry> getAllConfigEntries(boolean includeAllTenants, EcmContext context) {
        return DbAndConfigAccessor.findAllRepositoryConfigEntries(includeAllTenants, context);
    }

    public HashMap<String, RepositoryConfigEntryMongo> getAllConfigEntriesAsMap(EcmContext context) {
        return DbAndConfigAccessor.findAllRepositoryConfigEntriesAsMap(context);
    }

    /**
     * The account comes from the context, not from a parameter, so callers only list entries of
     * their own account.
     */
    public List<RepositoryConfigEntryMongo> getAllConfigEntriesOfAccount(EcmContext context) {
        String account = context.getAccount();
        return DbAndConfigAccessor.findAllRepositoryConfigEntriesOfAccount(account, context);
    }

    public List<RepositoryConfigEntryMongo> getAllConfigEntriesOfUniqueName(String uniqueName, boolean addTenants, EcmContext context) {
        return DbAndConfigAccessor.findAllRepositoryConfigEntriesOfUniqueName(uniqueName, addTenants, context);
    }

    public List<RepositoryConfigEntry> getAllConfigEntriesWithRetentionRemoval(EcmContext context) {
        return DbAndConfigAccessor.findAllConfigEntriesWithRetentionRemoval(context);
    }

    public List<RepositoryConfigEntryMongo> getAllConfigEntriesByFullText(EcmContext context) {
        return DbAndConfigAccessor.getRepositoryConfigEntriesByFullText(context);
    }

    public void deleteRepositoryEntry(String repositoryId, EcmContext context) {
        DbAndConfigAccessor.deleteRepositoryEntry(repositoryId, context);
    }

    /**
     * Wraps a single tenant in a set and reuses addTenants, so single and bulk additions follow
     * the same accessor path.
     */
    public void addTenant(String repositoryId, String tenantId, Integer contentEncryptionKeyLength,
        Boolean isFullTextIndexed, Set<String> fullTextOptions, EcmContext context) {

        Set<String> tenants = new HashSet<String>();
        tenants.add(tenantId);
        addTenants(repositoryId, tenants, contentEncryptionKeyLength, isFullTextIndexed, fullTextOptions, context);
    }

    /**
     * Single-tenant form of removeTenants.
     */
    public void removeTenant(String repositoryId, String tenantId, EcmContext context) {
        Set<String> tenants = new HashSet<String>();
        tenants.add(tenantId);
        removeTenants(repositoryId, tenants, context);
    }

    /**
     * Looks up by unique name and then checks access. A missing entry gives
     * CmisObjectNotFoundException. An entry the context may not use, judged by hash keys,
     * certificate subjects, account and the account-public flag, is first written to the audit log
     * and then refused with CmisPermissionDeniedException.
     */
    public RepositoryConfigEntryMongo getConfigEntryByUniqueRepName(String repositoryUniqueName, RepConfigFetchInfo toFetch,
        EcmContext context) {

        RepositoryConfigEntryMongo result = DbAndConfigAccessor.getRepositoryConfigEntryByUniqueRepName(repositoryUniqueName,
            toFetch, context);
        if(result == null) {
            throw new CmisObjectNotFoundException("Config entry with unique name " + repositoryUniqueName
                + " does not exist.");
        }
        if (!AccessorUtil.contextAllowedByRepKeysOrRole(context, result.getHashKeyInfos(),
            result.getCertSubjects(), result.getAccount(), result.isAccountPublic())) {
            // Audit logging comes before the throw so that the refused attempt is recorded even
            // though the caller only sees the exception.
            AuditLog.forbiddenAccessAttempt(result.getRepositoryId(), context.getUsername(),
                "SystemDao.getConfigEntryByUniqueRepName", context);
            throw new CmisPermissionDeniedException("Config entry with unique name " + repositoryUniqueName
                + " is not allowed to be accessed");
        }
        return result;
    }

    /**
     * Serves the cached per-account statistics kept by StatisticsCacheSynchronizer, without
     * touching the databases.
     */
    public List<DbStatistic> getStatisticsFromCache(String account, EcmContext context) {
        return StatisticsCacheSynchronizer.getStatisticFromCache(account);
    }

    /**
     * Chooses between the cache and a live backend scan. The live path always requests storage
     * sizes and reads config entries before the database inventory.
     */
    public List<DbStatistic> getStatistics(boolean fromCache, String account, EcmContext context) {

        if (fromCache) {
            return StatisticsCacheSynchronizer.getStatisticFromCache();
        } else {
            final boolean addStorageSizeInfo = true;
            return getStatisticsFromBackend(addStorageSizeInfo, account, false, context);
        }
    }

    /**
     * Builds one DbStatistic per storage unit in four passes: old dedicated metadata databases,
     * repository collections inside mixed databases, content databases stored in MongoDB, and
     * content-store spaces. Each repository ID is resolved against a map of all config entries; a
     * unit without an entry is still listed with a null entry when no account filter is set.
     */
    public List<DbStatistic> getStatisticsFromBackend(boolean addStorageSizeInfo, String account,
        boolean fetchDbsFirst, EcmContext context) {

        List<DbStatistic> result = new ArrayList<DbStatistic>();

        // MongoDB-held data is reported with a replica set size of 3; content-store entries
        // further down use 1.
        int metaDataReplicaSetSize = 3;
        int contentReplicaSetSize = 3;

        MixedDataBaseInfos dbInfos = null;
        List<String> contentDbNamesFromContentStore = null;
        HashMap<String, RepositoryConfigEntryMongo> allConfigEntries = null;
        // The config-entry map and the database inventory are read one after the other, not
        // atomically. This flag picks which snapshot is older, which decides whether a repository
        // created or removed between the two reads shows up with or without its config entry.
        if(fetchDbsFirst){
            dbInfos = getAllDbInfosFromMetaDataMongo(context);
            // The argument is still null here, so the result stays null unless a content path is
            // configured.
            contentDbNamesFromContentStore = fetchSpaces(contentDbNamesFromContentStore);
            allConfigEntries = SystemDao.getInstance().getAllConfigEntriesAsMap(context);
        }else{
            allConfigEntries = SystemDao.getInstance().getAllConfigEntriesAsMap(context);
            dbInfos = getAllDbInfosFromMetaDataMongo(context);
            contentDbNamesFromContentStore = fetchSpaces(contentDbNamesFromContentStore);

        }

        // old meta data
        List<String> oldMetaDataDbNames = dbInfos.getOldMetaDataDbNames();
        // Old layout: one metadata database per repository, with the repository ID taken from the
        // database name.
        for(String nextOldMetaDataDbName : oldMetaDataDbNames){
            String repositoryId = EcmUtils.getRepositoryIdFromDbName(nextOldMetaDataDbName);
            RepositoryConfigEntryMongo confEntry = allConfigEntries.get(repositoryId);
            // Account filter: with account "a1", a repository whose entry belongs to "a2", or that
            // has no entry, is skipped. With a null account every database is kept, including
            // orphans with a null confEntry.
            if(account != null && (confEntry == null || !account.equals(confEntry.getAccount()))){
                continue;
            }
            // A null collection UUID addresses the dedicated database as a whole.
            RepositoryInfoMongo repositoryInfo = getRepInfoForMetaDataDbName(nextOldMetaDataDbName, null, context);

            boolean storedInMongoDb = true;
            boolean loadRepInfoFromDb = true;
            // Throwaway tenant info carrying only the database name, so getStats2 can address the
            // database; it does not stand for a real tenant.
            TenantInfoMongo helpTenantInfo = new TenantInfoMongo(null, null, (String)null,
                (String)null, (String)null, (String)null);
            helpTenantInfo.setMetaDataDbName(nextOldMetaDataDbName);
            boolean isMetaData = true;
            // Returns an invalid placeholder instead of real numbers when addStorageSizeInfo is
            // false.
            StorageInfo stat = getStats2(helpTenantInfo, isMetaData, addStorageSizeInfo, context);

            DbStatistic dbStatistic = DbStatistic.createDbStatistics(repositoryId, confEntry, repositoryInfo,
                nextOldMetaDataDbName, null, stat, metaDataReplicaSetSize, isMetaData, storedInMongoDb, loadRepInfoFromDb);
            result.add(dbStatistic);
        }

        // new meta data
        HashMap<String, HashMap<String, List<String>>> mixedDbsUuidCollectionsMap = dbInfos.getMixedDbsUuidCollectionsMap();
        // Mixed layout: one database holds several repositories, each in its own collection set
        // named by a UUID, so the repository ID is derived from the UUID rather than from the
        // database name.
        for(String nextMixedDbName : mixedDbsUuidCollectionsMap.keySet()){
            HashMap<String, List<String>> nextUuidCollectionMap = mixedDbsUuidCollectionsMap.get(nextMixedDbName);
            // Mixed databases without a UUID map add nothing to the result.
            if(nextUuidCollectionMap != null){
                for(String nextUuid : nextUuidCollectionMap.keySet()){
                    String repositoryId = MixedDataBaseInfos.getRepositoryIdCollUuid(nextUuid);
                    RepositoryConfigEntryMongo confEntry = allConfigEntries.get(repositoryId);
                    if(account != null && (confEntry == null || !account.equals(confEntry.getAccount()))){
                        continue;
                    }else{
                        RepositoryInfoMongo repositoryInfo = getRepInfoForMetaDataDbName(nextMixedDbName, nextUuid, context);
                        boolean isMetaData = true;
                        TenantInfoMongo helpTenantInfo = new TenantInfoMongo(null, null, (String)null,
                            (String)null, (String)null, (String)null);
                        helpTenantInfo.setMetaDataDbName(nextMixedDbName);
                        // Both the database name and the UUID are set, as in
                        // getRepInfoForMetaDataDbName, so the helpers can address this
                        // repository's collections inside the shared database.
                        helpTenantInfo.setCollectionUuid(nextUuid);
                        StorageInfo stat = getStats2(helpTenantInfo, isMetaData, addStorageSizeInfo, context);
                        boolean storedInMongoDb = true;
                        boolean loadRepInfoFromDb = true;

                        DbStatistic dbStatistic = DbStatistic.createDbStatistics(repositoryId,confEntry,
                            repositoryInfo, nextMixedDbName, nextUuid,
                            stat, metaDataReplicaSetSize, isMetaData, storedInMongoDb, loadRepInfoFromDb);
                        result.add(dbStatistic);
                    }
                }
            }
        }

        // mongodb content
        List<String> contentDbNamesMongoDb = dbInfos.getMongoDbContentDbNames();
        // Content kept inside MongoDB. The repository info is reached through the metadata
        // database mapped to this content database and stays null when no mapping is found.
        for(String nextContentDbName : contentDbNamesMongoDb){
            String repositoryId = EcmUtils.getRepositoryIdFromDbName(nextContentDbName);
            RepositoryConfigEntryMongo confEntry = allConfigEntries.get(repositoryId);
            if(account != null && (confEntry == null || !account.equals(confEntry.getAccount()))){
                continue;
            }
            RepositoryInfoMongo repositoryInfo = null;
            MixedDataBaseInfos.MetaDataDbInfo metaDataInfo = dbInfos.getMetaDataDbInfosForContentDbName(repositoryId, nextContentDbName);
            if(metaDataInfo != null){
                TenantInfoMongo tenantInfo = new TenantInfoMongo(null, null, (String)null,
                    (String)null, (String)null, (String)null);
                tenantInfo.setMetaDataDbName(metaDataInfo.getMetaDataDbName());
                tenantInfo.setCollectionUuid(metaDataInfo.getUuidForCollection());
                repositoryInfo = getRepInfoForTenantInfo(tenantInfo, context);
            }
            boolean storedInMongoDb = true;
            boolean loadRepInfoFromDb = true;
            // False because this pass covers content stored in MongoDB databases, not in the
            // content store.
            boolean useContentStore = false;
            TenantInfoMongo helpTenantInfo = new TenantInfoMongo(null, null, (String)null,
                (String)null, (String)null, (String)null);
            helpTenantInfo.setContentDbName(nextContentDbName);
            StorageInfo stat = getStats1(helpTenantInfo, useContentStore, addStorageSizeInfo, context);
            boolean isMetaData = false;
            DbStatistic dbStatistic = DbStatistic.createDbStatistics(repositoryId, confEntry,
                repositoryInfo, nextContentDbName, null,
                stat, contentReplicaSetSize, isMetaData, storedInMongoDb, loadRepInfoFromDb);
            result.add(dbStatistic);
        }

        // content store content
        if(contentDbNamesFromContentStore == null){
            return result;
        }
        // Content-store spaces. Storage numbers are read only when the matching repository info
        // can be loaded; otherwise the space is still listed with an invalid StorageInfo,
        // storedInMongoDb false and a replica set size of 1.
        for(String nextContentDbName : contentDbNamesFromContentStore){
            StorageInfo contentStat = null;
            String repositoryId = EcmUtils.getRepositoryIdFromDbName(nextContentDbName);
            RepositoryConfigEntryMongo confEntry = allConfigEntries.get(repositoryId);
            if(account != null && (confEntry == null || !account.equals(confEntry.getAccount()))){
                continue;
            }
            RepositoryInfoMongo repositoryInfo = null;
            MixedDataBaseInfos.MetaDataDbInfo metaDataInfo = dbInfos.getMetaDataDbInfosForContentDbName(repositoryId, nextContentDbName);
            if(metaDataInfo != null){
                TenantInfoMongo tenantInfo = new TenantInfoMongo(null, null, (String)null,
                    (String)null, (String)null, (String)null);
                tenantInfo.setMetaDataDbName(metaDataInfo.getMetaDataDbName());
                tenantInfo.setCollectionUuid(metaDataInfo.getUuidForCollection());
                repositoryInfo = getRepInfoForTenantInfo(tenantInfo, context);
                if(repositoryInfo != null){
                    // Reuses the tenant info built from the metadata mapping, with useContentStore
                    // true, so the dispatcher reads from the content store rather than MongoDB.
                    contentStat = getStats1(tenantInfo, true, addStorageSizeInfo, context);
                }
            }
            // Example: a space whose repository has no metadata mapping reaches here with
            // contentStat null and is reported with the invalid placeholder.
            if(contentStat == null){
                contentStat = StorageInfo.createInvalidStorageInfo();
            }
            boolean isMetaData = false;
            boolean storedInMongoDb = false;
            boolean loadRepInfoFromDb = true;
            DbStatistic dbStatistic = DbStatistic.createDbStatistics(repositoryId, confEntry, repositoryInfo,
                nextContentDbName, null, contentStat, 1,
                isMetaData, storedInMongoDb, loadRepInfoFromDb);
            result.add(dbStatistic);

        }

        return result;
    }

    /**
     * Returns the argument unchanged when EcmConfig.getContentPath() is null. Callers pass null,
     * so a null result means "no content store", which getStatisticsFromBackend uses to skip its
     * last pass.
     */
    private List<String> fetchSpaces(List<String> contentDbNamesFromContentStore) {
        if(EcmConfig.getContentPath() != null){
            boolean useContentStore = true;
            contentDbNamesFromContentStore = ContentDispatcher.getContentDbNames(useContentStore);
        }
        return contentDbNamesFromContentStore;
    }

    /**
     * Builds a temporary tenant info pointing at a metadata database and an optional collection
     * UUID, then reads the repository info document stored there.
     */
    private RepositoryInfoMongo getRepInfoForMetaDataDbName(String dbName, String uuidForCollection,EcmContext context) {
        TenantInfoMongo tenantInfo = new TenantInfoMongo(null, null, (String)null,
            (String)null, (String)null, (String)null);
        tenantInfo.setMetaDataDbName(dbName);
        tenantInfo.setCollectionUuid(uuidForCollection);

        DBCollection repositoryInfoCollection = MongoDbHelper.getRepositoryInfoCollection(tenantInfo, context);

        RepositoryInfoMongo repositoryInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repositoryInfoCollection,
            context);
        return repositoryInfo;
    }

    /**
     * Same lookup as getRepInfoForMetaDataDbName, but for a tenant info the caller has already
     * filled in.
     */
    private RepositoryInfoMongo getRepInfoForTenantInfo(TenantInfoMongo tenantInfo, EcmContext context) {
        RepositoryInfoMongo repositoryInfo = null;
        DBCollection repositoryInfoCollection = MongoDbHelper.getRepositoryInfoCollection(tenantInfo, context);
        repositoryInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repositoryInfoCollection, context);
        return repositoryInfo;
    }

    /**
     * Statistics for a given set of config entries. Every tenant of every entry yields two
     * DbStatistic items, metadata first and then content. A null collection gives an empty list.
     * Without storage sizes, no repository info is loaded and both items carry placeholder
     * numbers.
     */
    public List<DbStatistic> getStatisticsForConfigEntries(Collection<RepositoryConfigEntryMongo> allConfigEntries,
        boolean addStorageSizeInfo, EcmContext context) {

        List<DbStatistic> result = new ArrayList<DbStatistic>();

        if(allConfigEntries == null){
            return result;
        }

        int metaDataReplicaSetSize = 3;
        int contentReplicaSetSize = 3;
        // Repository info is loaded from the database only on the storage-size path, and this flag
        // tells createDbStatistics whether that happened.
        boolean loadRepInfoFromDb = addStorageSizeInfo;

        for(RepositoryConfigEntryMongo configEntry : allConfigEntries){
            List<TenantInfo> tenantInfos = configEntry.getTenantInfos();
            if(tenantInfos != null){
                for(TenantInfo tenantInfo : tenantInfos){
                    try {

                        // Each tenant is read under its own admin context, copied from the
                        // caller's so that the master counter carries over.
                        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantInfo.getTenantId(),
                            context);

                        RepositoryInfoMongo repositoryInfo = null;
                        // Without storage sizes repositoryInfo stays null and is handed to
                        // createDbStatistics as such.
                        if(addStorageSizeInfo){
                            repositoryInfo = DbAndConfigAccessor.getRepositoryInfo(configEntry.getRepositoryId(),
                                tenantContext);
                        }

                        boolean isMetaData = true;
                        // meta data db
                        StorageInfo metaDataStat = getStats2((TenantInfoMongo) tenantInfo, isMetaData, addStorageSizeInfo,
                            tenantContext);
                        // A Boolean object rather than a primitive, so that null can mean "storage
                        // location unknown" for the content item.
                        Boolean storedInMongoDb = true;
                        String uuidForCollections = ((TenantInfoMongo) tenantInfo).getCollectionUuid();
                        DbStatistic dbStatistic = DbStatistic.createDbStatistics(configEntry.getRepositoryId(),
                            configEntry, repositoryInfo, tenantInfo.getMetaDataDbName(),
                            uuidForCollections, metaDataStat, metaDataReplicaSetSize, isMetaData, storedInMongoDb,
                            loadRepInfoFromDb);
                        result.add(dbStatistic);

                        isMetaData = false;
                        // content db
                        StorageInfo contentStat = null;
                        // Without sizes the location stays null and the else branch below is used
                        // with replica size 3. With sizes it is derived from the repository:
                        // useContentStore true gives storedInMongoDb false, getStats1 reads from
                        // the content store, and the item uses replica size 1.
                        storedInMongoDb = null;
                        if(addStorageSizeInfo){
                            storedInMongoDb = !repositoryInfo.getUseContentStore();
                            contentStat = getStats1((TenantInfoMongo) tenantInfo,
                                !storedInMongoDb, addStorageSizeInfo, tenantContext);
                        }else{
                            contentStat = getStats1((TenantInfoMongo) tenantInfo,
                                false, addStorageSizeInfo, tenantContext);
                        }

                        // Null and true both take the MongoDB branch; only a known false selects
                        // the content-store replica size of 1.
                        if(storedInMongoDb != null && !storedInMongoDb){
                            dbStatistic = DbStatistic.createDbStatistics(configEntry.getRepositoryId(),
                                configEntry, repositoryInfo, tenantInfo.getContentDbName(), null,
                                contentStat, 1, isMetaData, storedInMongoDb, loadRepInfoFromDb);
                        }else{
                            dbStatistic = DbStatistic.createDbStatistics(configEntry.getRepositoryId(),
                                configEntry, repositoryInfo, tenantInfo.getContentDbName(), null,
                                contentStat, contentReplicaSetSize, isMetaData, storedInMongoDb,
                                loadRepInfoFromDb);
                        }
                        result.add(dbStatistic);
                    } catch (RuntimeException e) {
                        AbstractTracer.logErrorIfExceptionNotNull(logger, "getStatisticsForConfigEntries", e, null, context);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Content statistics come from ContentDispatcher, either from the content store or from
     * MongoDB depending on useContentStore. When sizes are not requested, an invalid placeholder
     * is returned and nothing is read.
     */
    private StorageInfo getStats1(TenantInfoMongo tenantInfo, boolean useContentStore,
        boolean addStorageSizeInfo, EcmContext context) {

        StorageInfo contentStat = null;
        if(addStorageSizeInfo){
            contentStat = ContentDispatcher.getStats(tenantInfo, useContentStore, context);
        }else{
            contentStat = StorageInfo.createInvalidStorageInfo();
        }
        return contentStat;
    }

    /**
     * Metadata statistics are read over the master-only metadata connection. When sizes are not
     * requested, an invalid placeholder is returned and no connection is taken.
     */
    private StorageInfo getStats2(TenantInfoMongo tenantInfo, boolean isMetaData,
        boolean addStorageSizeInfo, EcmContext context) {

        StorageInfo metaDataStat = null;
        if(addStorageSizeInfo){
            Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
            metaDataStat = MongoDbReader.getStats(mongoMaster, tenantInfo, isMetaData, context);
        }else{
            metaDataStat = StorageInfo.createInvalidStorageInfo();
        }

        return metaDataStat;
    }

    /**
     * Builds a JSON object keyed "0", "1", … in list order, each value being the item's small JSON
     * form. No account filter is passed, so all accounts are included; a null list gives an empty
     * object.
     */
    public JSONObject getStatisticsAsJson(boolean fromCache, EcmContext context) {
        JSONObject map = new JSONObject();

        List<DbStatistic> statistics = getStatistics(fromCache, null, context);
        if(statistics != null){
            int counter = 0;
            for (DbStatistic nextStat : statistics) {
                map.put(Integer.toString(counter),nextStat.toSmallJson());
                counter++;
            }
            return map;
        }
        return map;
    }
    /**
     * Profiling settings for the listed users; border and enabled are forwarded as given,
     * including null.
     */
    public void enableProfiling(List<String> userList, Long border, Boolean enabled, EcmContext context) {
        DbAndConfigAccessor.enableProfiling(userList, border, enabled, context);
    }

    /**
     * The mapping is keyed by the account to map and the application; removeAccountMapping needs
     * the same pair to undo it.
     */
    public void addAccountMapping(String accountToMap, String application, String accountToBeMappedOn, EcmContext context) {
        DbAndConfigAccessor.addAccountMapping(accountToMap, application, accountToBeMappedOn, context);
    }

    /**
     * The disable-quota list read by getDisableQuota is kept in DbAndConfigAccessor; this call
     * only adds the account.
     */
    public void addDisableQuota(String account, EcmContext context) {
        DbAndConfigAccessor.addDisableQuota(account, context);
    }

    public void removeAccountMapping(String accountToMap, String application, EcmContext context) {
        DbAndConfigAccessor.removeAccountMapping(accountToMap, application, context);
    }

    public void removeDisableQuota(String account, EcmContext context) {
        DbAndConfigAccessor.removeDisableQuota(account, context);
    }

    public HashMap<String, HashMap<String, String>> getAccountMapping(EcmContext context) {
        return DbAndConfigAccessor.getAccountMapping(context);
    }

    public List<String> getDisableQuota(EcmContext context) {
        return DbAndConfigAccessor.getDisableQuota(context);
    }

    /**
     * Forwards the statistics list, with the pause length sleepBetween, and returns what the
     * accessor reports.
     */
    public List<DbStatistic> removeNotReferencedDbsOrColls(List<DbStatistic> statistics, long sleepBetween,
        EcmContext context) {
        return DbAndConfigAccessor.removeNotReferencedDbsOrColls(statistics, sleepBetween, context);
    }

    /**
     * Replaces the shared configuration dictionary held by DbAndConfigAccessor.
     */
    @SuppressWarnings("rawtypes")
    public static void setConfig(Dictionary<String, String> config) {
        DbAndConfigAccessor.setConfig(config);
    }

    @SuppressWarnings("rawtypes")
    public static Dictionary<String, String> getConfig() {
        return DbAndConfigAccessor.getConfig();
    }

    /**
     * Reads one property from the shared configuration; Dictionary.get returns null for a key that
     * is not present.
     */
    public static String getConfigProp(String prop) {
        @SuppressWarnings("rawtypes")
        Dictionary<String, String> config = getConfig();
        return config.get(prop);
    }
    /**
     * Read-modify-write on the shared configuration. A null value removes the key, because
     * Dictionary implementations reject null values. The dictionary is always passed back through
     * setConfig so the accessor holds the changed version.
     */
    public static void putConfigProp(String prop, String value) {
        @SuppressWarnings("rawtypes")
        Dictionary<String, String> config = getConfig();
        if(value != null) {
            config.put(prop, value);
        } else {
            config.remove(prop);
        }
        setConfig(config);
    }

    /**
     * Status lines for operators: the accessor's lines, then main-server identity, partition
     * details when the content store is enabled, and the local cluster group entry, with empty
     * strings as separators.
     */
    public List<String> getEcmStatus(boolean advanced){
        // The list returned here must be mutable, because lines are appended to it below.
        List<String> result = DbAndConfigAccessor.getEcmStatus(advanced);
        result.add("Is Mainserver: " + isMainServer() + " with server ID: " + getMainServerId());
        if(EcmConfig.isContentStoreEnabled()) {
            // Partition details are read under an admin context with the master counter, not under
            // any caller context.
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            PartitionSizeConfiguration configuration = PartitionAutomator.getConfiguration(context);
            List<String> partitonInfo = ContentStoreHelper.getContentStore().getPartitionInfo(configuration);
            result.add("");
            result.addAll(partitonInfo);
        }
        result.add("");
        result.add(ClusterGroupRepoManager.showLocalClusterGroupEntry());

        return result;
    }

    /**
     * Checks the block list for the combination of account, repository, tenant and user;
     * blockTenantRepo further down changes that list.
     */
    public boolean isBlockedTenantRepo(String account, String repositoryId, String tenant, String user) {
        return DbAndConfigAccessor.isBlockedTenantRepo(account, repositoryId, tenant, user);
    }

    /**
     * Delay configured for a repository and tenant pair by delayTenantRepo.
     */
    public Long getDelayedOfTenantRepo(String repositoryId, String tenant) {
        return DbAndConfigAccessor.getDelayedOfTenantRepo(repositoryId, tenant);
    }

    /**
     * Parallel-request limit set by restrictParallelRequests.
     */
    public Long getMaxNumOfParallelRequests(String repositoryId, String tenant) {
        return DbAndConfigAccessor.getMaxNumOfParallelRequests(repositoryId, tenant);
    }

    /**
     * Output-parameter style: EcmConfig fills the three lists supplied by the caller, and nothing
     * is returned.
     */
    public void getDelayedTenantRepos(List<String> repoList, List<String> tenantList, List<Long> delayList,
        EcmContext context) {

        EcmConfig.getDelayedTenantRepos(repoList, tenantList, delayList);
    }

    public void getRequestRestrictedTenantRepos(List<String> repoList, List<String> tenantList,
        List<Long> maxNumbersOfRequestsList, EcmContext context) {

        EcmConfig.getRequestRestrictedTenantRepos(repoList, tenantList, maxNumbersOfRequestsList);
    }

    /**
     * Served from the cached general system info rather than from the database.
     */
    public Set<String> getGeneralStrings(EcmContext context) {
        return EcmConfigApi.getGeneralSystemInfoFromCache().getGeneralStrings();
    }

    /**
     * Prefix-filtered form of getGeneralStrings, also taken from the cache.
     */
    public Set<String> getGeneralStrings(String prefix, EcmContext context) {
        return EcmConfigApi.getGeneralStringsFromCache(prefix);
    }

    /**
     * Fills the four caller-supplied lists from EcmConfig.
     */
    public void getBlockedTenantRepos(List<String> accountList, List<String> repoList, List<String> tenantList,
        List<String> userList, EcmContext context) {

        EcmConfig.getBlockedTenantRepos(accountList, repoList, tenantList, userList);
    }

    /**
     * Starts from the synchronizer status list and appends read and write statistics only in
     * advanced mode; that list must therefore be mutable.
     */
    public List<String> getInternalStatus(boolean advanced) {
        final List<String> result = BackendDao.getSynchronizerStatus();
        if (advanced) {
            result.add("\n Read Statistics: ");
            result.addAll(MongoDbStatistics.getInfos(true));
            result.add("\n Write Statistics: ");
            result.addAll(MongoDbStatistics.getInfos(false));
        }
        return result;
    }

    /**
     * Uses the connection intended for long requests, since listing all databases and collections
     * may take a while.
     */
    public MixedDataBaseInfos getAllDbInfosFromMetaDataMongo(EcmContext context){
        Mongo mongoForLongRequests = EcmConfigForMongoDbMaster.getMongoForLongRequests(context);
        return MixedDataBaseInfos.getAllDbInfosFromMetaDataMongo(mongoForLongRequests, context);
    }

    /**
     * Returns the accessor's result; writeUnblockDb undoes it for the same content database name.
     */
    public boolean writeBlockDb(String contentDbName, Integer timeToWait, EcmContext context) {
        return DbAndConfigAccessor.writeBlockDb(contentDbName, timeToWait, context);
    }

    public void writeUnblockDb(String contentDbName, EcmContext context) {
        DbAndConfigAccessor.writeUnblockDb(contentDbName, context);
    }

    public List<String> writeBlockList(EcmContext context) {
        return DbAndConfigAccessor.writeBlockList(context);
    }

    public boolean isWriteBlockedDb(String contentDbName, EcmContext context) {
        return DbAndConfigAccessor.isWriteBlockedDb(contentDbName, context);
    }

    public void removeBlockedDbs(String contentDbName, boolean contentStoreDeletion, EcmContext context) {
        DbAndConfigAccessor.removeBlockedDbs(contentDbName, contentStoreDeletion, context);
    }

    /**
     * failFast and the interpreter are forwarded, so progress output and error handling belong to
     * the accessor.
     */
    public void reattachDbs(List<String> contentDbNames, boolean failFast, EcmCommandInterpreter intr,
        EcmContext context) {
        DbAndConfigAccessor.reattachDbs(contentDbNames, failFast, intr, context);
    }

    /**
     * Keys and certificate subjects are forwarded together; addRemoveKeys is passed through as
     * given, including null.
     */
    public void setRepKeysOrCertSubjects(String repositoryId, List<RepoKeyAndId> repoKeyAndIds,
        Boolean addRemoveKeys, List<String> certSubjects,
        EcmContext context) {
        DbAndConfigAccessor.setRepKeysOrCertSubjects(repositoryId, repoKeyAndIds, addRemoveKeys, certSubjects,
            context);
    }

    public void checkMaxDataForAccount(EcmContext context) {
        DbAndConfigAccessor.checkMaxDataForAccount(context);
    }

    /**
     * Forwarded as given; the accessor decides how numOfWrites and writeType are applied.
     */
    public void setWriteConcern(Integer numOfWrites, String writeType, EcmContext context) {
        DbAndConfigAccessor.setWriteConcern(numOfWrites, writeType, context);
    }

    public void enableContentStore(boolean enabled, EcmContext context) {
        DbAndConfigAccessor.enableContentStore(enabled, context);
    }

    public void setNumberOfMixedDbs(int numOfMixedDbs, EcmContext context) {
        DbAndConfigAccessor.setNumberOfMixedDbs(numOfMixedDbs, context);
    }

    /**
     * Derives the mixed-database count from a number of tenant repositories, whereas
     * setNumberOfMixedDbs sets it directly.
     */
    public void adaptNumberOfMixedDbs(int numOfTenantRepos, EcmContext context) {
        DbAndConfigAccessor.adaptNumberOfMixedDbs(numOfTenantRepos, context);
    }

    public Long getFreeStorageForAccount(EcmContext context) {
        return DbAndConfigAccessor.getFreeStorageForAccount(context);
    }

    /**
     * Validates a partial repository change before storing it. Account and unique name cannot both
     * change. At least one tracked setting must be non-null; virusScannerAllowFailure and
     * changeLogTimeout are not counted, so a call changing only those is rejected. The versioning
     * strategy must be null, 0 or 1.
     */
    public void setForRepository(String repositoryId, String account, String repositoryUniqueName,
        Boolean enableVirusScanner, Boolean virusScannerAllowFailure, Boolean enableChangeLog, long changeLogTimeout,
        Boolean removeOutdateRetentions, ChangeRepoSettings changeRepoSettings, Integer versioningStrategy,
        Integer maxNumOfVersions, EcmContext context) {
        if(account != null && repositoryUniqueName != null) {
            throw new CmisInvalidArgumentException("changing account and unique name is not allowed together");
        }
        if(changeRepoSettings == null) {
            // A null settings object is replaced by an empty one so the getter calls below need no
            // null checks.
            changeRepoSettings = new ChangeRepoSettings();
        }
        if(account == null && repositoryUniqueName == null && enableVirusScanner == null &&
            enableChangeLog == null && removeOutdateRetentions == null && changeRepoSettings.getHashProfiles() == null
            && changeRepoSettings.getOldVersionIndexes() == null && changeRepoSettings.getDescription() == null
            && versioningStrategy == null && maxNumOfVersions == null) {
            throw new CmisInvalidArgumentException("all settings are not changed");
        }
        // Boolean.TRUE.equals keeps a null flag from failing. Example: enableChangeLog TRUE with
        // changeLogTimeout 0 is rejected, while FALSE with 0 passes.
        if(Boolean.TRUE.equals(enableChangeLog) && changeLogTimeout <= 0) {
            throw new CmisInvalidArgumentException("changeLogTimeout not larger 0: " + changeLogTimeout);
        }
        EcmUtils.checkHashProfiles(changeRepoSettings.getHashProfiles());

        if(versioningStrategy != null && versioningStrategy != 0 && versioningStrategy != 1) {
            throw new CmisInvalidArgumentException("invalid value for versioning strategy: " + versioningStrategy);
        }

        DbAndConfigAccessor.setForRepository(repositoryId, account, repositoryUniqueName, enableVirusScanner,
            virusScannerAllowFailure, enableChangeLog, changeLogTimeout, removeOutdateRetentions,
            changeRepoSettings, versioningStrategy, maxNumOfVersions, context);

    }

    public void fullTextIncludeExcludeMimeTypeForRepo(String repositoryId, String includeMimeType,
        String includeMimeTypePattern, String excludeMimeType, String excludeMimeTypePattern, boolean add,
        EcmContext context) {

        DbAndConfigAccessor.fullTextIncludeExcludeMimeTypeForRepo(repositoryId, includeMimeType, includeMimeTypePattern,
            excludeMimeType, excludeMimeTypePattern, add, context);
    }

    /**
     * Changes the audit-log switch inside a block section. When disabling, AuditLog is switched
     * off before the flag is stored; when enabling, only the stored flag changes. If block throws,
     * changeToken stays null and no unblock is attempted.
     */
    public void disableAuditLog(boolean disable, EcmContext context) {
        String changeToken = null;
        try {
            changeToken = DbAndConfigAccessor.block(context);

            GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
            systemInfoChanges.setDisableAuditLogChanges(disable);


            if(disable){
                AuditLog.disableAuditLog(context);
            }

            // Passes false, as setGeneralSystemInfoNoBlock does, while this method already holds
            // the block; the methods further down that do not call block themselves pass true.
            DbAndConfigAccessor.setGeneralSystemInfo(systemInfoChanges, false, null, context);
        }finally{
            if (changeToken != null) {
                DbAndConfigAccessor.unblock(changeToken, context);
            }
        }
    }

    /**
     * Stores the global full-text flag and the two engine strings under one block. Disabling
     * clears both engine strings. Enabling sets each from its flag; for example, enableHana false
     * and enableElasticSearch true store "ftEngine:ha" false and "ftEngine:es" true.
     */
    public void enableFullTextSearch(boolean enableFulltext, boolean enableHana, boolean enableElasticSearch, EcmContext context)  {
        // Enabling full text without any engine is rejected before the block is taken.
        if(enableFulltext && !enableHana && !enableElasticSearch) {
            throw new CmisInvalidArgumentException("full text enabled but no search engine specified");
        }

        String changeToken = null;
        try {
            changeToken = DbAndConfigAccessor.block(context);

            GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
            systemInfoChanges.setEnableFullTextSearchChanges(enableFulltext);
            DbAndConfigAccessor.setGeneralSystemInfo(systemInfoChanges, false, null, context);

            if(!enableFulltext) {
                // A new GeneralSystemInfoChanges object is used for each write, so each
                // setGeneralSystemInfo call stores one change.
                systemInfoChanges = new GeneralSystemInfoChanges();
                systemInfoChanges.setGeneralString("ftEngine:ha", false);
                DbAndConfigAccessor.setGeneralSystemInfo(systemInfoChanges, false, null, context);

                systemInfoChanges = new GeneralSystemInfoChanges();
                systemInfoChanges.setGeneralString("ftEngine:es", false);
                DbAndConfigAccessor.setGeneralSystemInfo(systemInfoChanges, false, null, context);
            } else {
                systemInfoChanges = new GeneralSystemInfoChanges();
                systemInfoChanges.setGeneralString("ftEngine:ha", enableHana);
                DbAndConfigAccessor.setGeneralSystemInfo(systemInfoChanges, false, null, context);

                systemInfoChanges = new GeneralSystemInfoChanges();
                systemInfoChanges.setGeneralString("ftEngine:es", enableElasticSearch);
                DbAndConfigAccessor.setGeneralSystemInfo(systemInfoChanges, false, null, context);
            }
        }finally{
            if (changeToken != null) {
                DbAndConfigAccessor.unblock(changeToken, context);
            }
        }
    }

    /**
     * Not wrapped in block/unblock here; passing true leaves locking to setGeneralSystemInfo.
     */
    public void delayTenantRepo(String repositoryId, String tenant, long delayTime, EcmContext context) {
        GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
        systemInfoChanges.setDelayedTenantRepo(repositoryId, tenant, delayTime);
        DbAndConfigAccessor.setGeneralSystemInfo(systemInfoChanges, true, null, context);
    }

    /**
     * Same pattern as delayTenantRepo, for the parallel-request limit that
     * getMaxNumOfParallelRequests reads back.
     */
    public void restrictParallelRequests(String repositoryId, String tenant, long maxNumOfParallelRequests,
        EcmContext context) {
        GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
        systemInfoChanges.setMaxNumOfParallelRequests(repositoryId, tenant, maxNumOfParallelRequests);
        DbAndConfigAccessor.setGeneralSystemInfo(systemInfoChanges, true, null, context);
    }

    /**
     * set true adds the string, false removes it; enableFullTextSearch uses the same mechanism for
     * its engine strings.
     */
    public void setGeneralString(String generalString, boolean set, EcmContext context) {
        GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
        systemInfoChanges.setGeneralString(generalString, set);
        DbAndConfigAccessor.setGeneralSystemInfo(systemInfoChanges, true, null, context);
    }

    public void setContentStoreIdentifier(String contentStoreIdentifier, EcmContext context) {
        GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
        systemInfoChanges.setContentStoreIdentifierChanges(contentStoreIdentifier);
        DbAndConfigAccessor.setGeneralSystemInfo(systemInfoChanges, true, null, context);
    }

    /**
     * The only setGeneralSystemInfo caller here that passes an AdoptionInfo instead of null.
     */
    public void blockTenantRepo(String account, String repositoryId, String tenant, String user,
        boolean block, AdoptionInfo adoptionInfo, EcmContext context) {

        GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
        systemInfoChanges.setBlockedTenantRepo(account, repositoryId, tenant, user, block);
        DbAndConfigAccessor.setGeneralSystemInfo(systemInfoChanges, true, adoptionInfo, context);
    }

    /**
     * Unlike the other change setters, setMaxNumForTenantSepChanges also receives the context.
     */
    public void setTenantSeparationBorder(long maxNumber, EcmContext context) {
        GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
        systemInfoChanges.setMaxNumForTenantSepChanges(maxNumber, context);
        DbAndConfigAccessor.setGeneralSystemInfo(systemInfoChanges, true, null, context);
    }

    public boolean cleanCacheIfRootFolder(String repositoryId, String objectId, EcmContext context) {
        return DbAndConfigAccessor.cleanCacheIfRootFolder(repositoryId, objectId, context);
    }

    /**
     * Same accessor call as getAllConfigEntriesAsMap.
     */
    public HashMap<String, RepositoryConfigEntryMongo> findAllRepositoryConfigEntriesAsMap(EcmContext context) {
        return DbAndConfigAccessor.findAllRepositoryConfigEntriesAsMap(context);
    }

    public void dropDataBaseOrCollectionsForTestingOnly(String repositoryId, String dbName, String uuidForCollections,
        boolean useContentStore, Long fullTextIndexed, EcmContext context) {

        DbAndConfigAccessor.dropDataBaseOrCollectionsForTestingOnly(repositoryId, dbName, uuidForCollections,
            useContentStore, fullTextIndexed, context);
    }

    /**
     * The last-update time is kept by DbAndConfigAccessor; getStatisticsFromBackend does not read
     * it.
     */
    public long getContentStoreStatisticsSynchronizerLastUpdate(EcmContext context) {
        return DbAndConfigAccessor.getContentStoreStatisticsSynchronizerLastUpdate(context);
    }

    public void setContentStoreStatisticsSynchronizerLastUpdate(long timeBorderWithBuffer, EcmContext context) {
        DbAndConfigAccessor.setContentStoreStatisticsSynchronizerLastUpdate(timeBorderWithBuffer, context);
    }

    public long getDataCleanerSynchronizerLastUpdate(EcmContext context) {
        return DbAndConfigAccessor.getDataCleanerSynchronizerLastUpdate(context);
    }
    /**
     * Paired with getDataCleanerSynchronizerLastUpdate; the value is stored as passed.
     */
    public void setDataCleanerSynchronizerLastUpdate(long timeBorderWithBuffer, EcmContext context) {
        DbAndConfigAccessor.setDataCleanerSynchronizerLastUpdate(timeBorderWithBuffer, context);
    }

    /**
     * noblocking is forwarded, so whether the upload takes the block is decided by the accessor.
     */
    public void uploadModelForRepository(String repositoryId, List<AbstractTypeDefinitionMongo> typeList,
        boolean noblocking, EcmContext context) {
        DbAndConfigAccessor.uploadModelForRepository(repositoryId, typeList, noblocking, context);
    }

    public List<AbstractTypeDefinitionMongo> getRepositoryModel(String repositoryId, EcmContext context) {
        return DbAndConfigAccessor.getRepositoryModel(repositoryId, context);
    }

    /**
     * addQueryableTypes and propIds are forwarded; removeIndex takes the same parameters to undo
     * the change.
     */
    public void addIndex(String repositoryId, boolean addQueryableTypes, List<String> propIds, EcmContext context) {
        DbAndConfigAccessor.addIndex(repositoryId, addQueryableTypes, propIds, context);
    }

    public void removeIndex(String repositoryId, boolean addQueryableTypes, List<String> propIds,
        EcmContext context) {
        DbAndConfigAccessor.removeIndex(repositoryId, addQueryableTypes, propIds, context);
    }

    /**
     * Returns the change token that reblock and unblock need. Callers should release it in a
     * finally clause, as disableAuditLog and enableFullTextSearch do.
     */
    public String block(EcmContext context) {
        return DbAndConfigAccessor.block(context);
    }

    public void reblock(String changeToken, EcmContext context) {
        DbAndConfigAccessor.reblock(changeToken, context);
    }

    public void unblock(String changeToken, EcmContext context) {
        DbAndConfigAccessor.unblock(changeToken, context);
    }

    /**
     * Writes system-info changes with the second argument false, the same call disableAuditLog and
     * enableFullTextSearch make while they hold a block.
     */
    public void setGeneralSystemInfoNoBlock(GeneralSystemInfoChanges generalSysInfoChanges,
        EcmContext context) {
        DbAndConfigAccessor.setGeneralSystemInfo(generalSysInfoChanges, false, null, context);
    }

    public GeneralSystemInfo getGeneralSystemInfo(EcmContext context) {
        return DbAndConfigAccessor.getGeneralSystemInfo(context);
    }

    /**
     * Per-repository full-text switch, distinct from the system-wide enableFullTextSearch above,
     * which takes engine flags.
     */
    public void enableFullTextSearch(String repositoryId, boolean enable, Set<String> fullTextOptions,
        EcmContext context) {
        DbAndConfigAccessor.enableFullTextSearchForRepo(repositoryId, enable, fullTextOptions, context);
    }

    /**
     * Moves a repository from oldTenant to newTenant in a single accessor call.
     */
    public void changeTenant(String repositoryId, String oldTenant, String newTenant, EcmContext context) {
        DbAndConfigAccessor.changeTenant(repositoryId, oldTenant, newTenant, context);
    }

    public Set<String> getAccounts(EcmContext context) {
        return DbAndConfigAccessor.getAccounts(context);
    }

    /**
     * Activates the partition in the local content store first and prints each returned message to
     * the interpreter. Unless local is set, MultiDcManager then repeats the activation elsewhere.
     * If that step fails, the local activation has already taken effect.
     */
    public void activatePartition(String partition, boolean forced, String mode, boolean local,
        EcmCommandInterpreter intr, EcmContext context) throws IOException {

        List<String> messages = ContentStoreHelper.activatePartition(partition, forced, mode);

        for (String message : messages) {
            intr.println(message);
        }

        if(!local) {
            MultiDcManager.getInstance().activatePartition(partition, mode, forced, context, intr);
        }
    }

    public List<String> checkPartitionSizesAndAdjustPartitionModes(EcmContext context) {
        return PartitionAutomator.checkPartitionSizesAndAdjustPartitionModes(context);
    }

    /**
     * A fresh PartitionAutomator is used per call. IllegalArgumentException is turned into a
     * one-element message list so callers get text instead of an exception; other exceptions still
     * propagate.
     */
    public List<String> automatePartition(String partition, Boolean auto, Long threshold,
        EcmContext context) {
        try {
            return new PartitionAutomator().automatePartition(partition, auto, threshold, context);
        } catch (IllegalArgumentException e) {
            return Collections.singletonList(e.getMessage());
        }
    }

    /**
     * Returns the set produced by the content store's getWritablePartitions without any further
     * filtering.
     */
    public Set<String> getWritablePartitions() {
        Store contentStore = ContentStoreHelper.getContentStore();
        Set<String> writablePartitions = contentStore.getWritablePartitions();
        return writablePartitions;
    }
}
