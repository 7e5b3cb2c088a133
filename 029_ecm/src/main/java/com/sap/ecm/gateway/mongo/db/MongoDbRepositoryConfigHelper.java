/*
 * Reads and writes repository configuration documents in the system database's "Repositories" and
 * "Tenants" MongoDB collections, and converts them to and from RepositoryConfigEntryMongo and
 * TenantInfoMongo objects. A repository document either embeds its tenants in a "tenants" array or
 * carries "tenantsSep" = true; in that case its tenants live as separate documents in the Tenants
 * collection, keyed by repositoryId and tenantId. The read methods first decode the matching
 * repository documents and then, for separated repositories, load tenant documents and attach them
 * as tenant infos. The insert, update and remove methods wrap their writes in
 * ClusterGroupRepoManager start and stop calls. Each low-level write first checks the repository's
 * transport block.
 */
package com.sap.ecm.gateway.mongo.db;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoManager;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.transport.ClusterGroupRepoTransportBlockControl;
import com.sap.ecm.gateway.commons.api.AdditionalTenantRepoSettings;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmTriple;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * Holds no instance state; the only static state is the logger, and collection handles are looked
 * up again on every call.
 */
public class MongoDbRepositoryConfigHelper {

    private static Logger logger = Logger.getLogger(MongoDbRepositoryConfigHelper.class);

    /**
     * Tenant-level key, read through this constant in fromDBObjectToAdditionalTenantRepoSettings
     * but written with the same literal text in the tenant toDbObject, so a change to the key must
     * be made in both places.
     */
    private static final String FULL_TEXT_TENANT_EXCLUDED_MIMES_PATTERN = "FtTenExMimePat";

    /**
     * Keys for integer settings, read back as Number and narrowed with intValue, so any numeric
     * BSON type stored under them is accepted.
     */
    private static final String MAX_NUMBER_OF_VERSIONS = "maxNumOfVers";
    private static final String VERSIONING_STRATEGY = "versStrat";
    /**
     * Stored only when full text search is enabled; an absent key leaves the entry's default
     * untouched on read.
     */
    private static final String FULL_TEXT_ENABLED = "full_text_enabled";
    /**
     * Holds a collection of option strings; the reader copies it into a HashSet, so duplicates
     * collapse and order is lost.
     */
    private static final String FULL_TEXT_OPTIONS = "full_text_opt";

    /**
     * Repository flag: if set to true, outdated retentions of the repository are to be removed.
     */
    public static final String REM_OUTDATED_RETENTIONS = "remOutdatedRetentions";

    /**
     * Tenant-level key, written only when the tenant info has a non-null length and read back by
     * casting to Integer.
     */
    public static final String CONTENT_ENCRYPTION_LENGTH = "contentEncryptionLength";

    /**
     * Always written together with CHANGE_LOG; the reader unboxes this value as a Long whenever
     * CHANGE_LOG is present.
     */
    private static final String CHANGE_LOG_TIMEOUT = "changeLogTimeout";
    private static final String CHANGE_LOG = "changeLog";
    /**
     * List-valued keys, written only when non-empty and passed through as List<String> on read.
     */
    private static final String HASH_PROFILE = "hashProfile";
    private static final String OLD_VERSION_INDEXES = "oldVersionIndexes";

    /**
     * Repository-level full text mime lists and patterns; each is written only when non-empty, but
     * on read an empty stored list is still applied.
     */
    private static final String FULL_TEXT_EXCLUDED_MIMES = "FtExMime";
    private static final String FULL_TEXT_EXCLUDED_MIMES_PATTERN = "FtExMimePat";
    private static final String FULL_TEXT_INCLUDED_MIMES = "FtInMime";
    private static final String FULL_TEXT_INCLUDED_MIMES_PATTERN = "FtInMimePat";

    /**
     * Written only when encryption is disabled, so absence means the default setting is kept.
     */
    private static final String ENCRYPTION = "encryption";

    /**
     * These index lists are stored as flat string lists produced by EcmUtils.encode and turned
     * back into lists of lists by EcmUtils.decode.
     */
    private static final String REMOVED_INDEXES = "remIndexes";
    private static final String ADDITIONAL_INDEXES = "addIndexes";

    /**
     * Keys of tenant documents; the same keys serve both the embedded "tenants" array entries and
     * the separate Tenants collection documents.
     */
    private static final String COL_UUID = "col_uuid";
    private static final String CONTENT_STORAGE_TYPE_RESTRICTION = "contentStorageTypeRestriction";
    private static final String ACCOUNT_PUBLIC = "accountPublic";
    private static final String CREATION_TIME = "creationTime";
    private static final String CREATING_USER = "creatingUser";
    private static final String CREATING_TENANT = "creatingTenant";
    private static final String CONTENT_DB_NAME = "contentDbName";
    private static final String META_DATA_DB_NAME = "metaDataDbName";
    /**
     * Array of embedded tenant documents, present only for repositories stored without tenant
     * separation.
     */
    private static final String TENANTS = "tenants";
    private static final String DESCRIPTION = "description";
    private static final String REPOSITORY_NAME = "repositoryName";
    /**
     * Key shared by both collections: a repository document's id and, in a Tenants document, the
     * owning repository. Because of this, queryForTenants can match both kinds of document.
     */
    private static final String REPOSITORY_ID = "repositoryId";
    private static final String TENANT_ID = "tenantId";
    private static final String ROOT_FOLDER_ID = "rootFolderId";
    /**
     * Virus scanner settings kept in the entry's additional repo-or-tenant settings rather than in
     * its plain fields.
     */
    private static final String VIRUS_SCANNER_ENABLED = "virusScannerEnabled";
    private static final String VIRUS_SCANNER_PROFILE = "virusScannerProfile";
    private static final String VIRUS_SCANNER_ALLOW_FAILURE = "virusScannerAllowFailure";

    /**
     * Makes sure every field that the finders in this class query on is indexed; it is called
     * after each repository insert. The sparse indexes only cover documents that have the field,
     * which fits keys that toDbObject writes only when they are set.
     */
    public static void ensuresIndexesForRepositoriesCollection(EcmContext context) {
        DBCollection repositoriesColl = getSystemDbRepositoriesCollection(context);
        MongoDbWriter.ensureIndexForKey(null, null, repositoriesColl, REPOSITORY_ID, context);
        MongoDbWriter.ensureIndexForKey(null, null, repositoriesColl, "tenants.tenantId", context);
        MongoDbWriter.ensureIndexForKey(null, null, repositoriesColl, "appTriple", context);
        MongoDbWriter.ensureIndexForKey(null, null, repositoriesColl, "account", context);
        // Sparse because toDbObject writes this flag only when it is true, so most repository
        // documents lack it.
        MongoDbWriter.ensureSparseIndexForKey(null, null, repositoriesColl, REM_OUTDATED_RETENTIONS, context);
        // Dotted path into the embedded tenants array, used by
        // getRepositoryConfigEntriesByFullText together with an $exists test.
        MongoDbWriter.ensureSparseIndexForKey(null, null, repositoriesColl, "tenants.fullText", context);

        // Tenants collection indexes serve the separated-tenant reads, which query by repositoryId
        // alone, by the pair, or by tenantId.
        DBCollection tenantsColl = getSystemDbTenantsCollection(context);
        List<String> keys = new ArrayList<String>();
        keys.add("repositoryId");
        keys.add("tenantId");
        // Compound unique index: MongoDB refuses a second tenant document with the same
        // repositoryId and tenantId pair. This is why updateSwitchToTenantSeparated clears
        // existing tenant documents before inserting.
        MongoDbWriter.ensureUniqueIndexForKeys(null, null, tenantsColl, keys, context);
        MongoDbWriter.ensureIndexForKey(null, null, tenantsColl, "tenantId", context);
        MongoDbWriter.ensureSparseIndexForKey(null, null, tenantsColl, "fullText", context);
    }

    /**
     * Matches only the repository-level flag; tenants are not checked. Separated repositories get
     * all their tenant documents attached before the entries are returned.
     */
    public static List<RepositoryConfigEntry> getRepositoryConfigEntriesWithRetentionRemoval(EcmContext context) {
        BasicDBObject queryDbo = new BasicDBObject();
        queryDbo.put(REM_OUTDATED_RETENTIONS, true);

        List<RepositoryConfigEntryMongo> repConfigEntries = getRepositoryConfigEntriesPrivate(queryDbo, context);

        addAllSeparatedTenants(repConfigEntries, context);
        List<RepositoryConfigEntry> result = new ArrayList<RepositoryConfigEntry>();

        // Copied into a new list because a List<RepositoryConfigEntryMongo> cannot be returned as
        // a List<RepositoryConfigEntry>, since Java generics are invariant.
        result.addAll(repConfigEntries);

        return result;
    }

    /**
     * Passing a null query reads every repository document. When includeAllTenants is false,
     * separated repositories keep only what their own document held, which is no tenants when they
     * were stored by the separated paths below.
     */
    public static List<RepositoryConfigEntry> getRepositoryConfigEntries(boolean includeAllTenants, EcmContext context) {

        List<RepositoryConfigEntryMongo> repConfigEntries = getRepositoryConfigEntriesPrivate(null, context);

        if (includeAllTenants) {
            addAllSeparatedTenants(repConfigEntries, context);
        }

        List<RepositoryConfigEntry> result = new ArrayList<RepositoryConfigEntry>();

        result.addAll(repConfigEntries);

        return result;
    }

    /**
     * Filters on the account field only, and always loads the tenants of separated repositories.
     */
    public static List<RepositoryConfigEntryMongo> getRepositoryConfigEntriesOfAccount(String account, EcmContext context) {
        BasicDBObject queryDbo = new BasicDBObject();
        queryDbo.put("account", account);

        List<RepositoryConfigEntryMongo> repConfigEntries = getRepositoryConfigEntriesPrivate(queryDbo, context);
        addAllSeparatedTenants(repConfigEntries, context);

        return repConfigEntries;
    }

    /**
     * Matches appTriple across all accounts, unlike getRepositoryConfigEntryByUniqueRepName, which
     * also requires the account to match.
     */
    public static List<RepositoryConfigEntryMongo> getRepositoryConfigEntriesOfUniqueName(String uniqueName, boolean addTenants, EcmContext context) {
        BasicDBObject queryDbo = new BasicDBObject();
        queryDbo.put("appTriple", uniqueName);

        List<RepositoryConfigEntryMongo> repConfigEntries = getRepositoryConfigEntriesPrivate(queryDbo, context);
        if (addTenants) {
            addAllSeparatedTenants(repConfigEntries, context);
        }

        return repConfigEntries;
    }

    /**
     * Counts on the server without decoding any documents, so no tenant lookups are made.
     */
    public static long countRepositoryConfigEntriesOfAccount(String account, EcmContext context) {
        BasicDBObject queryDbo = new BasicDBObject();
        queryDbo.put("account", account);

        return countRepositoryConfigEntriesPrivate(queryDbo, context);
    }

    /**
     * Finds repositories that hold the tenant either in their embedded array or as a Tenants
     * collection document. For separated repositories, only the matching tenant is attached as a
     * tenant info, not the full list.
     */
    public static List<RepositoryConfigEntryMongo> getRepositoryConfigEntriesByTenant(String tenant, EcmContext context) {
        BasicDBObject repoQuery = new BasicDBObject();
        repoQuery.put("tenants.tenantId", tenant);
        BasicDBObject tenantQuery = new BasicDBObject();
        tenantQuery.put("tenantId", tenant);

        return getRepositoryConfigEntries(repoQuery, tenantQuery, context);

    }

    /**
     * Same two-sided lookup as by tenant, but the tenant must have a fullText field. It relies on
     * the sparse fullText indexes created in ensuresIndexesForRepositoriesCollection.
     */
    public static List<RepositoryConfigEntryMongo> getRepositoryConfigEntriesByFullText(EcmContext context) {
        BasicDBObject repoQuery = new BasicDBObject();
        repoQuery.put("tenants.fullText", new BasicDBObject("$exists", true));
        BasicDBObject tenantQuery = new BasicDBObject();
        tenantQuery.put("fullText", new BasicDBObject("$exists", true));

        return getRepositoryConfigEntries(repoQuery, tenantQuery, context);

    }

    /**
     * Merges two lookups. First come the repositories whose own document matches repoQuery. Then
     * come the repositories that only match through Tenants collection documents. Example: repo A
     * embeds tenant t1, and separated repo B has a Tenants document for t1. The first query
     * returns A, the tenant query returns B's document, B is fetched by $in and gets tenant infos
     * [t1], and the result is [A, B].
     */
    private static List<RepositoryConfigEntryMongo> getRepositoryConfigEntries(BasicDBObject repoQuery, BasicDBObject tenantQuery, EcmContext context) {
        List<RepositoryConfigEntryMongo> repConfigEntries = getRepositoryConfigEntriesPrivate(repoQuery, context);

        DBCollection tenantsColl = getSystemDbTenantsCollection(context);
        List<DBObject> tenantDboList = MongoDbReader.findDboList(tenantsColl, tenantQuery, context);

        if (tenantDboList.size() > 0) {

            // Ids of repositories already found by the first query. Their tenant documents are
            // skipped so that no repository appears twice in the result.
            HashSet<String> reposNoTenantSep = new HashSet<String>();
            for (RepositoryConfigEntryMongo nextConfigEntry : repConfigEntries) {
                reposNoTenantSep.add(nextConfigEntry.getRepositoryId());
            }

            // Groups the remaining tenant documents by repository id, so one repository with
            // several matching tenants is fetched once and gets all of them.
            HashMap<String, List<TenantInfo>> newReps = new HashMap<String, List<TenantInfo>>();
            for (DBObject tenantDbo : tenantDboList) {
                String repId = (String) tenantDbo.get(REPOSITORY_ID);
                if (!reposNoTenantSep.contains(repId)) {
                    TenantInfoMongo newTenantInfo = fromDBObjectToTenantInfo(repId, tenantDbo);
                    List<TenantInfo> tmpList = newReps.get(repId);
                    if (tmpList == null) {
                        tmpList = new ArrayList<TenantInfo>();
                        newReps.put(repId, tmpList);
                    }
                    tmpList.add(newTenantInfo);
                }
            }
            // The second repository query runs only if some tenant documents belong to
            // repositories not yet in the result.
            if (newReps.size() > 0) {
                BasicDBObject reposQuery = new BasicDBObject();
                ArrayList<String> newRepIds = new ArrayList<String>(newReps.keySet());
                // A tenant document whose repository no longer exists simply finds no match here
                // and drops out.
                reposQuery.put(REPOSITORY_ID, new BasicDBObject("$in", newRepIds));
                List<RepositoryConfigEntryMongo> newConfigEntries = getRepositoryConfigEntriesPrivate(reposQuery, context);
                List<RepositoryConfigEntryMongo> newConfigEntriesWithTenantSep = new ArrayList<RepositoryConfigEntryMongo>();
                for (RepositoryConfigEntryMongo nextNewConfigEntryMongo : newConfigEntries) {
                    // Tenant documents of repositories that are not marked as separated are
                    // ignored, so the Tenants collection only adds repositories that declare the
                    // separated layout.
                    if (nextNewConfigEntryMongo.isTenantsSeparated()) {
                        // Replaces the tenant infos with only the matching tenants, not every
                        // tenant of the repository.
                        nextNewConfigEntryMongo.setTenantInfos(newReps.get(nextNewConfigEntryMongo.getRepositoryId()));
                        newConfigEntriesWithTenantSep.add(nextNewConfigEntryMongo);
                    }
                }
                repConfigEntries.addAll(newConfigEntriesWithTenantSep);
            }
        }
        return repConfigEntries;
    }

    /**
     * Mutates the given entries in place: each separated entry gets its tenant infos replaced by
     * all Tenants documents of its repository, using one query per separated entry. Entries
     * without separation keep the tenants decoded from their own document.
     */
    private static void addAllSeparatedTenants(List<RepositoryConfigEntryMongo> repConfigEntries, EcmContext context) {
        for (RepositoryConfigEntryMongo nextConfigEntry : repConfigEntries) {
            DBCollection tenantsColl = getSystemDbTenantsCollection(context);

            if (nextConfigEntry.isTenantsSeparated()) {
                BasicDBObject queryDbo = queryForTenants(nextConfigEntry);
                List<DBObject> tenantDboList = MongoDbReader.findDboList(tenantsColl, queryDbo, context);

                List<TenantInfo> tenantInfos = new ArrayList<TenantInfo>();
                for (DBObject tenantDbo : tenantDboList) {
                    TenantInfoMongo tenantInfo = fromDBObjectToTenantInfo(nextConfigEntry.getRepositoryId(), tenantDbo);
                    tenantInfos.add(tenantInfo);
                }

                nextConfigEntry.setTenantInfos(tenantInfos);
            }
        }
    }

    /**
     * A null query reads the whole collection through the query-less findDboList overload, and a
     * non-null query is passed on as is. Every returned document is decoded with
     * fromDBObjectToRepositoryConfigEntry, so an empty match gives an empty list, never null.
     */
    private static List<RepositoryConfigEntryMongo> getRepositoryConfigEntriesPrivate(BasicDBObject queryDbo, EcmContext context) {
        DBCollection collection = getSystemDbRepositoriesCollection(context);
        List<RepositoryConfigEntryMongo> result = new ArrayList<RepositoryConfigEntryMongo>();
        List<DBObject> dboList = null;
        if (queryDbo == null) {
            dboList = MongoDbReader.findDboList(collection, context);
        } else {
            dboList = MongoDbReader.findDboList(collection, queryDbo, context);
        }
        for (DBObject nextDbo : dboList) {
            RepositoryConfigEntryMongo repConfigEntry = fromDBObjectToRepositoryConfigEntry(nextDbo);
            result.add(repConfigEntry);
        }
        return result;
    }

    /**
     * Decodes every repository document fully just to collect its account. The HashSet removes
     * duplicates, and repositories stored without an account add a single null entry.
     */
    public static Set<String> getAccounts(EcmContext context) {
        DBCollection collection = getSystemDbRepositoriesCollection(context);
        Set<String> result = new HashSet<String>();
        List<DBObject> dboList = MongoDbReader.findDboList(collection, context);
        for (DBObject nextDbo : dboList) {
            RepositoryConfigEntryMongo repConfigEntry = fromDBObjectToRepositoryConfigEntry(nextDbo);
            result.add(repConfigEntry.getAccount());
        }
        return result;
    }

    private static long countRepositoryConfigEntriesPrivate(BasicDBObject queryDbo, EcmContext context) {
        DBCollection collection = getSystemDbRepositoriesCollection(context);
        return MongoDbReader.countDboList(collection, queryDbo, context);
    }

    /**
     * Loads the entry by id, then attaches tenants as toFetch asks. toFetch is only read when the
     * entry is tenant separated. A missing repository gives null when returnNullIfNotFound is true
     * and otherwise throws the CMIS runtime exception built by Tracer.
     */
    public static RepositoryConfigEntryMongo getRepositoryConfigEntryByRepositoryId(String repositoryId, boolean returnNullIfNotFound,
            RepConfigFetchInfo toFetch, EcmContext context) {
        RepositoryConfigEntryMongo repConfigEntry = getRepositoryConfigEntryByRepositoryId(repositoryId, context);
        if (repConfigEntry == null) {
            if (returnNullIfNotFound == true) {
                return null;
            } else {
                throw Tracer.createCmisRuntimeException("Repository does not exist!", repositoryId, context, null, false, logger);
            }
        }

        addInfosForTenantSeparation(repositoryId, repConfigEntry, toFetch, context);

        return repConfigEntry;
    }

    /**
     * Returns the bare decoded document, or null. Separated repositories come back without tenant
     * infos because no Tenants lookup is made here.
     */
    public static RepositoryConfigEntryMongo getRepositoryConfigEntryByRepositoryId(String repositoryId, EcmContext context) {
        BasicDBObject queryDbo = queryForRepositoryId(repositoryId);

        RepositoryConfigEntryMongo repConfigEntry = getRepositoryConfigEntryPrivate(queryDbo, context);

        return repConfigEntry;
    }

    /**
     * Serves both as the repository lookup query and as the filter for removing the repository's
     * tenant documents in syncRemoveRepositoryConfigEntry.
     */
    public static BasicDBObject queryForRepositoryId(String repositoryId) {
        BasicDBObject queryDbo = new BasicDBObject();
        queryDbo.put(REPOSITORY_ID, repositoryId);
        return queryDbo;
    }

    /**
     * Asks only for the given tenant, then returns the entry only if getTenantRepositoryInfo finds
     * that tenant. This works for both layouts, because embedded tenants are already decoded from
     * the repository document.
     */
    public static RepositoryConfigEntryMongo getRepositoryConfigEntryByTenant(String tenant, String repositoryId, EcmContext context) {
        RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
        toFetch.setFetchTenant(tenant);

        RepositoryConfigEntryMongo repConfigEntry = getRepositoryConfigEntryByRepositoryId(repositoryId, true, toFetch, context);
        if (repConfigEntry == null || repConfigEntry.getTenantRepositoryInfo(tenant) == null) {
            return null;
        } else {
            return repConfigEntry;
        }

    }

    /**
     * A null or blank name throws CmisInvalidArgumentException before any database access. The
     * account always comes from the context, so repositories of other accounts are never returned.
     */
    public static RepositoryConfigEntryMongo getRepositoryConfigEntryByUniqueRepName(String repositoryUniqueName, RepConfigFetchInfo toFetch, EcmContext context) {
        if (repositoryUniqueName == null || repositoryUniqueName.trim().isEmpty()) {
            throw new CmisInvalidArgumentException("repositoryUniqueName not set");
        }
        String account = null;
        account = context.getAccount();
        RepositoryConfigEntryMongo repConfigEntry = getRepositoryConfigEntryByUniqueRepName(account, repositoryUniqueName, context);

        if (repConfigEntry != null) {
            addInfosForTenantSeparation(repConfigEntry.getRepositoryId(), repConfigEntry, toFetch, context);
            return repConfigEntry;
        }
        return null;
    }

    /**
     * Both fields must match. A null account turns into a MongoDB equality test with null, which
     * also matches documents that lack the field; toDbObject leaves that field out for blank
     * accounts.
     */
    public static RepositoryConfigEntryMongo getRepositoryConfigEntryByUniqueRepName(String account, String repositoryUniqueName, EcmContext context) {
        BasicDBObject queryDbo = new BasicDBObject();
        queryDbo.put("appTriple", repositoryUniqueName);
        queryDbo.put("account", account);

        RepositoryConfigEntryMongo repConfigEntry = getRepositoryConfigEntryPrivate(queryDbo, context);

        return repConfigEntry;
    }

    /**
     * Decodes only the single document findOne returns, even if the query matches several; no
     * tenant lookup is made.
     */
    private static RepositoryConfigEntryMongo getRepositoryConfigEntryPrivate(BasicDBObject queryDbo, EcmContext context) {
        DBCollection collection = getSystemDbRepositoriesCollection(context);

        DBObject dbo = MongoDbReader.findOne(collection, queryDbo, context);
        if (dbo == null) {
            return null;
        }

        RepositoryConfigEntryMongo repConfigEntry = fromDBObjectToRepositoryConfigEntry(dbo);

        return repConfigEntry;

    }

    /**
     * For separated repositories, the toFetch flags are checked in order: all tenants first, then
     * one tenant, then an explicit tenant set. If none applies, the tenant infos are left as
     * decoded. Non-separated entries are never touched.
     */
    private static void addInfosForTenantSeparation(String repositoryId, RepositoryConfigEntryMongo repConfigEntry, RepConfigFetchInfo toFetch,
            EcmContext context) {
        if (repConfigEntry.isTenantsSeparated()) {
            if (toFetch.isFetchAllTenants()) {
                // The query is by repository id alone, so it returns every tenant document of the
                // repository.
                BasicDBObject tenantsQuery = queryForTenants(repConfigEntry);

                DBCollection tenantsColl = getSystemDbTenantsCollection(context);
                List<DBObject> tenantDboList = MongoDbReader.findDboList(tenantsColl, tenantsQuery, context);

                List<TenantInfo> tenantInfos = new ArrayList<TenantInfo>();
                for (DBObject tenantDbo : tenantDboList) {
                    TenantInfoMongo tenantInfo = fromDBObjectToTenantInfo(repConfigEntry.getRepositoryId(), tenantDbo);
                    tenantInfos.add(tenantInfo);
                }

                repConfigEntry.setTenantInfos(tenantInfos);
            } else if (toFetch.isFetchOneTenant()) {
                BasicDBObject tenantsQuery = queryForTenants(repConfigEntry);

                DBCollection tenantsColl = getSystemDbTenantsCollection(context);
                DBObject tenantDbo = MongoDbReader.findOne(tenantsColl, tenantsQuery, context);

                if (tenantDbo != null) {
                    List<TenantInfo> tenantInfos = new ArrayList<TenantInfo>();
                    // Uses the repositoryId parameter instead of the entry's id; both callers pass
                    // the id the entry was loaded under.
                    TenantInfoMongo tenantInfo = fromDBObjectToTenantInfo(repositoryId, tenantDbo);
                    tenantInfos.add(tenantInfo);
                    repConfigEntry.setTenantInfos(tenantInfos);
                }
            } else {
                // A null or empty set loads nothing and leaves the tenant infos as decoded.
                Set<String> fetchTenantSet = toFetch.getFetchTenantSet();
                if (fetchTenantSet != null && fetchTenantSet.size() > 0) {
                    BasicDBObject tenantsQuery = queryForTenants(repConfigEntry);

                    ArrayList<String> tenantsToFetch = new ArrayList<String>(fetchTenantSet);
                    // Narrows the repository query with $in, so only the requested tenants that
                    // exist are attached; unknown ids are silently missing from the result.
                    tenantsQuery.put("tenantId", new BasicDBObject("$in", tenantsToFetch));

                    DBCollection tenantsColl = getSystemDbTenantsCollection(context);
                    List<DBObject> tenantDboList = MongoDbReader.findDboList(tenantsColl, tenantsQuery, context);

                    List<TenantInfo> tenantInfos = new ArrayList<TenantInfo>();
                    for (DBObject tenantDbo : tenantDboList) {
                        TenantInfoMongo tenantInfo = fromDBObjectToTenantInfo(repConfigEntry.getRepositoryId(), tenantDbo);
                        tenantInfos.add(tenantInfo);
                    }

                    repConfigEntry.setTenantInfos(tenantInfos);
                }

            }
        }
    }

    /**
     * Despite its name, this only matches on repositoryId. The update paths also use it to target
     * the repository document in the Repositories collection.
     */
    public static BasicDBObject queryForTenants(RepositoryConfigEntryMongo repConfigEntry) {
        BasicDBObject tenantsQuery = new BasicDBObject();
        tenantsQuery.put(REPOSITORY_ID, repConfigEntry.getRepositoryId());
        return tenantsQuery;
    }

    /**
     * Throws before any change if the repository document is missing. The verify-start call runs
     * before anything is deleted, so if it throws, no data is lost. After it, tenants are removed
     * first and the repository document last. The identifier it returns must be handed to
     * verifyAndRemoveRepoStop.
     */
    public static void syncRemoveRepositoryConfigEntry(String repositoryId, String changeToken, EcmContext context) {
        DBCollection repColl = getSystemDbRepositoriesCollection(context);

        BasicDBObject queryDbo = queryForRepositoryId(repositoryId);

        DBObject dbo = MongoDbReader.findOne(repColl, queryDbo, context);
        if (dbo == null) {
            throw Tracer.createCmisRuntimeException("Repository does not exist!", repositoryId, context, null, logger);
        }

        // verify first, so a rejected removal leaves tenants and repository in place
        RepositoryConfigEntryMongo repositoryConfigEntry = fromDBObjectToRepositoryConfigEntry(dbo);

        EcmPair<String, ClusterGroupRepoGlobalContext> oldLocalAccountSettingsIdentifier =
            ClusterGroupRepoManager.verifyAndRemoveRepoStart(repositoryConfigEntry, changeToken, context);

        // then remove tenants
        DBCollection tenantsColl = getSystemDbTenantsCollection(context);
        // Removes every Tenants document with this repositoryId. For embedded-layout repositories
        // this matches nothing and is harmless.
        syncRemoveAll(repositoryId, tenantsColl, queryDbo, context);

        // then remove repository
        syncRemove(repositoryId, repColl, queryDbo, context);

        // Receives the identifier from the start call; it runs only if every removal above
        // succeeded, since any exception skips it.
        ClusterGroupRepoManager.verifyAndRemoveRepoStop(repositoryConfigEntry, oldLocalAccountSettingsIdentifier, changeToken, context);
    }

    /**
     * The verify-start call comes first, so a rejected add writes nothing. Separation is chosen
     * only if it is allowed and the tenant count is strictly above
     * EcmConfig.getMaxNumOfTenantSep(). Example: with a limit of 10, 11 tenants go to the Tenants
     * collection, while 10 stay embedded.
     */
    public static void syncInsertRepositoryConfigEntry(RepositoryConfigEntryMongo repConfEntry, String changeToken, boolean withTenantSeparation,
            EcmContext context) {
        EcmPair<String, ClusterGroupRepoGlobalContext> oldLocalAccountSettingsIdentifier =
            ClusterGroupRepoManager.verifyAndAddRepoStart(repConfEntry.getAccount(), repConfEntry.getRepositoryUniqueName(), repConfEntry.getRepositoryId(),
                changeToken, context);
        List<TenantInfo> tenantInfos = repConfEntry.getTenantInfos();
        if (withTenantSeparation && tenantInfos != null && tenantInfos.size() > EcmConfig.getMaxNumOfTenantSep()) {
            repConfEntry.setTenantsSeparated(true);
            // Cleared so toDbObject writes no embedded tenants array; the list is put back on the
            // caller's object once the repository document is written.
            repConfEntry.setTenantInfos(null);
            DBCollection repoColl = getSystemDbRepositoriesCollection(context);
            DBObject repoDbo = toDbObject(repConfEntry);
            syncInsertDbObject(repConfEntry.getRepositoryId(), repoDbo, repoColl, context);

            // In this branch, verifyAndAddRepoStop runs after the repository document is inserted
            // but before any tenant document is.
            ClusterGroupRepoManager.verifyAndAddRepoStop(oldLocalAccountSettingsIdentifier, changeToken, context);

            repConfEntry.setTenantInfos(tenantInfos);

            DBCollection tenantsColl = getSystemDbTenantsCollection(context);
            for (TenantInfo tenantInfo : tenantInfos) {
                // The cast requires every tenant info to be a TenantInfoMongo. Each tenant is
                // inserted on its own, with repositoryId added, and the unique index rejects
                // duplicates.
                BasicDBObject tenantDbo = toDbObject((TenantInfoMongo) tenantInfo, repConfEntry.getRepositoryId());
                syncInsertDbObject(repConfEntry.getRepositoryId(), tenantDbo, tenantsColl, context);
            }

        } else {
            // Forced to false even if the caller set it, so all tenants are embedded in the single
            // repository document.
            repConfEntry.setTenantsSeparated(false);

            DBCollection repoColl = getSystemDbRepositoriesCollection(context);
            DBObject repoDbo = toDbObject(repConfEntry);
            syncInsertDbObject(repConfEntry.getRepositoryId(), repoDbo, repoColl, context);

            ClusterGroupRepoManager.verifyAndAddRepoStop(oldLocalAccountSettingsIdentifier, changeToken, context);
        }

        // Runs after every insert, whichever layout was chosen.
        ensuresIndexesForRepositoriesCollection(context);
    }

    /**
     * Separated entries need a toStore describing the changes; without it, this throws before
     * anything is read. The old stored entry is loaded first so the start and stop calls can
     * compare it with the new one. An entry that is not separated but exceeds the tenant limit is
     * converted, and all other entries are rewritten as one document.
     */
    public static void syncUpdateRepositoryConfigEntry(RepositoryConfigEntryMongo repConfigEntry, RepConfigStoreInfo toStore, String changeToken,
            EcmContext context) {
        if (repConfigEntry.isTenantsSeparated() && toStore == null) {
            throw Tracer.createCmisRuntimeException("no info what to store", repConfigEntry.getRepositoryId(), context, null, logger);
        }
        RepositoryConfigEntryMongo oldConfigEntry = getRepositoryConfigEntryByRepositoryId(repConfigEntry.getRepositoryId(), context);
        EcmTriple<String, String, ClusterGroupRepoGlobalContext> oldSettingsIdentifierDummyId =
            ClusterGroupRepoManager.verifyAndModifyRepoStart(oldConfigEntry, repConfigEntry, changeToken, context);
        // For separated entries, only the changes that toStore lists are written; the repository
        // document itself is rewritten only when toStore asks for it.
        if (repConfigEntry.isTenantsSeparated()) {
            updateTenantSeparated(repConfigEntry, toStore, context);
        } else if (!repConfigEntry.isTenantsSeparated() && repConfigEntry.getTenantInfos() != null
            && repConfigEntry.getTenantInfos().size() > EcmConfig.getMaxNumOfTenantSep()) {
            //switch to tenant separated!
            updateSwitchToTenantSeparated(repConfigEntry, context);
        } else {
            //neither in old nor in new is any tenant separated
            DBCollection coll = getSystemDbRepositoriesCollection(context);

            // Matches the repository document by repositoryId, and the limit of 1 restricts the
            // update to that single document.
            BasicDBObject query = queryForTenants(repConfigEntry);

            // The new document is built from the whole entry, with all tenants embedded.
            DBObject dbo = toDbObject(repConfigEntry);
            syncUpdateDbObject(repConfigEntry.getRepositoryId(), coll, dbo, query, 1, context);
        }
        // Receives the triple returned by the start call. Any exception in the branches above
        // skips it.
        ClusterGroupRepoManager.verifyAndModifyRepoStop(oldConfigEntry, repConfigEntry, oldSettingsIdentifierDummyId, changeToken, context);
    }

    /**
     * Applies the toStore changes in a fixed order: insert, update, remove, replace one tenant,
     * then optionally the repository document. Each tenant set only decides whether its step runs.
     * The add and update steps walk every tenant info on the entry, not just the ids listed in the
     * sets.
     */
    private static void updateTenantSeparated(RepositoryConfigEntryMongo repConfigEntry, RepConfigStoreInfo toStore, EcmContext context) {
        List<TenantInfo> tenantInfos = repConfigEntry.getTenantInfos();
        Set<String> addTenants = toStore.getAddTenants();
        if (addTenants != null && addTenants.size() > 0) {
            DBCollection tenantsColl = getSystemDbTenantsCollection(context);
            // Inserts each tenant info on the entry. The unique index on repositoryId and tenantId
            // makes MongoDB reject a pair that is already stored.
            for (TenantInfo tenantInfo : tenantInfos) {
                BasicDBObject tenantDbo = toDbObject((TenantInfoMongo) tenantInfo, repConfigEntry.getRepositoryId());
                syncInsertDbObject(repConfigEntry.getRepositoryId(), tenantDbo, tenantsColl, context);
            }
        }

        Set<String> updateTenants = toStore.getUpdateTenants();
        if (updateTenants != null && updateTenants.size() > 0) {
            DBCollection tenantsColl = getSystemDbTenantsCollection(context);
            for (TenantInfo tenantInfo : tenantInfos) {
                // A fresh query per tenant pins both repositoryId and tenantId, so each update
                // hits at most that one tenant document.
                BasicDBObject query = queryForTenants(repConfigEntry);
                query.put(TENANT_ID, tenantInfo.getTenantId());
                BasicDBObject tenantDbo = toDbObject((TenantInfoMongo) tenantInfo, repConfigEntry.getRepositoryId());
                syncUpdateDbObject(repConfigEntry.getRepositoryId(), tenantsColl, tenantDbo, query, 1, context);
            }
        }

        Set<String> removeTenants = toStore.getRemoveTenants();
        if (removeTenants != null && removeTenants.size() > 0) {
            BasicDBObject query = queryForTenants(repConfigEntry);
            ArrayList<String> removeTenantsIds = new ArrayList<String>(removeTenants);
            // All listed tenant ids are removed with one $in query; ids with no stored document
            // are simply not matched.
            query.put(TENANT_ID, new BasicDBObject("$in", removeTenantsIds));
            DBCollection tenantsColl = getSystemDbTenantsCollection(context);
            syncRemoveAll(repConfigEntry.getRepositoryId(), tenantsColl, query, context);
        }
        // Replaces the document stored under the old tenant id with the new tenant info, which may
        // carry a different tenantId. Both values must be set for this to run.
        if (toStore.getOldTenant() != null && toStore.getNewTenantInfo() != null) {
            BasicDBObject query = queryForTenants(repConfigEntry);
            query.put(TENANT_ID, toStore.getOldTenant());

            BasicDBObject tenantDbo = toDbObject(toStore.getNewTenantInfo(), repConfigEntry.getRepositoryId());

            DBCollection tenantsColl = getSystemDbTenantsCollection(context);
            syncUpdateDbObject(repConfigEntry.getRepositoryId(), tenantsColl, tenantDbo, query, 1, context);
        }

        // Rewrites the repository document marked separated and with no embedded tenants, then
        // restores the caller's tenant list so the in-memory entry stays complete.
        if (toStore.isStoreRepConfig()) {
            repConfigEntry.setTenantsSeparated(true);
            repConfigEntry.setTenantInfos(null);
            DBCollection repoColl = getSystemDbRepositoriesCollection(context);
            DBObject repoDbo = toDbObject(repConfigEntry);

            BasicDBObject repoQuery = queryForTenants(repConfigEntry);

            syncUpdateDbObject(repConfigEntry.getRepositoryId(), repoColl, repoDbo, repoQuery, 1, context);

            repConfigEntry.setTenantInfos(tenantInfos);
        }
    }

    /**
     * Converts an embedded-tenant repository to the separated layout. Any leftover Tenants
     * documents for the repository are deleted first, so the new inserts cannot clash with the
     * unique index. The tenants are then batch-inserted, and the repository document is rewritten
     * without its array.
     */
    private static void updateSwitchToTenantSeparated(RepositoryConfigEntryMongo repConfigEntry, EcmContext context) {
        List<TenantInfo> tenantInfos = repConfigEntry.getTenantInfos();

        DBCollection tenantsColl = getSystemDbTenantsCollection(context);
        BasicDBObject queryDbo = queryForTenants(repConfigEntry);
        syncRemoveAll(repConfigEntry.getRepositoryId(), tenantsColl, queryDbo, context);

        List<DBObject> tenantDboList = new ArrayList<DBObject>();
        for (TenantInfo tenantInfo : tenantInfos) {
            BasicDBObject tenantDbo = toDbObject((TenantInfoMongo) tenantInfo, repConfigEntry.getRepositoryId());

            tenantDboList.add(tenantDbo);
            // A batch is flushed once it grows past 100, so full batches hold 101 documents.
            // Example: 250 tenants give inserts of 101, 101 and finally 48.
            if (tenantDboList.size() > 100) {
                syncInsertDbObjects(repConfigEntry.getRepositoryId(), tenantDboList, tenantsColl, context);
                tenantDboList.clear();
            }
        }
        // Flushes whatever the loop left over; this is skipped when the count was an exact
        // multiple of 101.
        if (tenantDboList.size() > 0) {
            syncInsertDbObjects(repConfigEntry.getRepositoryId(), tenantDboList, tenantsColl, context);
        }

        repConfigEntry.setTenantsSeparated(true);
        // Cleared only while the repository document is built, and restored afterwards, so the
        // caller still sees the full tenant list.
        repConfigEntry.setTenantInfos(null);

        DBCollection repoColl = getSystemDbRepositoriesCollection(context);
        DBObject repoDbo = toDbObject(repConfigEntry);

        BasicDBObject repoQuery = queryForTenants(repConfigEntry);

        syncUpdateDbObject(repConfigEntry.getRepositoryId(), repoColl, repoDbo, repoQuery, 1, context);

        repConfigEntry.setTenantInfos(tenantInfos);

    }

    /**
     * Builds an entry from a repository document. Optional keys that are absent leave the entry's
     * defaults in place, which matches toDbObject, which leaves out false, empty and default
     * values.
     */
    public static RepositoryConfigEntryMongo fromDBObjectToRepositoryConfigEntry(DBObject dbo) {

        RepositoryConfigEntryMongo result = new RepositoryConfigEntryMongo();

        String repositoryId = (String) dbo.get(REPOSITORY_ID);
        result.setRepositoryId(repositoryId);

        result.setRepositoryName((String) dbo.get(REPOSITORY_NAME));
        result.setDescription((String) dbo.get(DESCRIPTION));
        result.setRepositoryUniqueName((String) dbo.get("appTriple"));
        result.setAccount((String) dbo.get("account"));

        // A missing key and false both mean not separated, because toDbObject only writes the flag
        // when it is true.
        Boolean tenantsSeparated = (Boolean) dbo.get("tenantsSep");
        if (Boolean.TRUE.equals(tenantsSeparated)) {
            result.setTenantsSeparated(true);
        } else {
            result.setTenantsSeparated(false);
        }

        // Each element stores its hash bytes under the same key name, "repHashKeyInfos", as the
        // outer array.
        List<DBObject> hashKeyInfoDbos = (List<DBObject>) dbo.get("repHashKeyInfos");
        if (hashKeyInfoDbos != null && hashKeyInfoDbos.size() > 0) {
            List<HashKeyInfo> hashKeyInfos = new ArrayList<HashKeyInfo>();
            for (DBObject hashKeyDbo : hashKeyInfoDbos) {
                byte[] hashKey = (byte[]) hashKeyDbo.get("repHashKeyInfos");
                byte[] salt = (byte[]) hashKeyDbo.get("salt");
                // May be null for key infos that were stored without an id.
                String hashKeyId = (String) hashKeyDbo.get("repHashKeyId");

                HashKeyInfo hashKeyInfo = new HashKeyInfo(hashKey, salt, hashKeyId);
                hashKeyInfos.add(hashKeyInfo);
            }
            result.setHashKeyInfos(hashKeyInfos);
        }

        // Each subject is wrapped in its own small document under "repCertSubjects" and unwrapped
        // back into a plain string list here.
        List<DBObject> certSubjectDbos = (List<DBObject>) dbo.get("repCertSubjectInfos");
        if (certSubjectDbos != null && certSubjectDbos.size() > 0) {
            List<String> certSubjectInfos = new ArrayList<String>();
            for (DBObject certSubjectDbo : certSubjectDbos) {
                String certSubjectInfo = (String) certSubjectDbo.get("repCertSubjects");
                certSubjectInfos.add(certSubjectInfo);
            }
            result.setCertSubjects(certSubjectInfos);
        }

        Boolean isAccountPublic = (Boolean) dbo.get(ACCOUNT_PUBLIC);
        if (isAccountPublic != null && isAccountPublic.booleanValue() == true) {
            result.setAccountPublic(true);
        } else {
            result.setAccountPublic(false);
        }

        // Enum.valueOf throws IllegalArgumentException for a name that is not a
        // ContentStorageTypeRestriction constant. An absent key leaves the entry's default, and
        // toDbObject never writes NONE.
        String contentStorageTypeRestrictionString = (String) dbo.get(CONTENT_STORAGE_TYPE_RESTRICTION);
        if (contentStorageTypeRestrictionString != null) {
            result.setContentStorageTypeRestriction(ContentStorageTypeRestriction.valueOf(contentStorageTypeRestrictionString));
        }

        String appId = (String) dbo.get("appId");
        if (appId != null) {
            result.setAppId(appId);
        }

        // check if tenant entries are saved in the repository DB
        ArrayList<DBObject> dboList = (ArrayList<DBObject>) dbo.get(TENANTS);
        // Each array element is decoded as a tenant. Embedded tenant documents carry no
        // repositoryId, so the repository's id is passed in for the default database names.
        if (dboList != null && dboList.size() > 0) {
            ArrayList<TenantInfo> tenants = new ArrayList<TenantInfo>();
            for (DBObject tenantDbo : dboList) {
                TenantInfoMongo tenantInfo = fromDBObjectToTenantInfo(repositoryId, tenantDbo);
                tenants.add(tenantInfo);
            }
            result.setTenantInfos(tenants);
        }

        String virusScannerProfile = (String) dbo.get(VIRUS_SCANNER_PROFILE);
        // A blank profile counts as no profile, and the entry's default is kept.
        if (virusScannerProfile != null && !virusScannerProfile.trim().isEmpty()) {
            result.getAdditionalRepoOrTenantSetting().setVirusScannerProfile(virusScannerProfile);
        }
        // toDbObject always writes this key, so repositories stored by this class always override
        // the default here.
        Object virusScannerEnabled = dbo.get(VIRUS_SCANNER_ENABLED);
        if (virusScannerEnabled != null) {
            result.getAdditionalRepoOrTenantSetting().setVirusScannerEnabled((Boolean) virusScannerEnabled);
        }
        Object virusScannerAllowFailure = dbo.get(VIRUS_SCANNER_ALLOW_FAILURE);
        if (virusScannerAllowFailure != null) {
            result.getAdditionalRepoOrTenantSetting().setVirusScannerAllowFailure((Boolean) virusScannerAllowFailure);
        }

        Object fullTextEnabled = dbo.get(FULL_TEXT_ENABLED);
        if (fullTextEnabled != null) {
            result.setFullTextSearchEnabled((Boolean) fullTextEnabled);
        }
        // An empty stored collection is treated like a missing one.
        Collection<String> fullTextOptionsColl = (Collection<String>) dbo.get(FULL_TEXT_OPTIONS);
        if (fullTextOptionsColl != null && !fullTextOptionsColl.isEmpty()) {
            Set<String> fullTextOptions = new HashSet<String>(fullTextOptionsColl);
            result.setFullTextOptions(fullTextOptions);
        }

        // Decoded only when non-empty; an empty stored list leaves the entry's index lists unset.
        List<String> encodedAdded = (List<String>) dbo.get(ADDITIONAL_INDEXES);
        if (encodedAdded != null && encodedAdded.size() > 0) {
            List<List<String>> decoded = EcmUtils.decode(encodedAdded);
            result.setAdditionalIndexes(decoded);
        }

        List<String> encodedRemoved = (List<String>) dbo.get(REMOVED_INDEXES);
        if (encodedRemoved != null && encodedRemoved.size() > 0) {
            List<List<String>> decoded = EcmUtils.decode(encodedRemoved);
            result.setRemovedIndexes(decoded);
        }

        Boolean encryption = (Boolean) dbo.get(ENCRYPTION);
        // Only an explicit false changes the setting; a missing value or true keeps the default.
        if (Boolean.FALSE.equals(encryption)) {
            result.getAdditionalSettings().setEnableEncryption(false);
        }

        // The flag and its timeout are read as a pair. toDbObject writes both keys together, and
        // the unboxing below needs the timeout stored as a Long.
        Boolean changeLog = (Boolean) dbo.get(CHANGE_LOG);
        if (changeLog != null) {
            long timeOutDuration = (Long) dbo.get(CHANGE_LOG_TIMEOUT);
            result.getAdditionalSettings().enableChangeLog(changeLog.booleanValue(), timeOutDuration, false);
        }

        List<String> hashProfile = (List<String>) dbo.get(HASH_PROFILE);
        if (hashProfile != null) {
            result.getAdditionalSettings().setHashProfiles(hashProfile);
        }

        List<String> oldVersionIndexes = (List<String>) dbo.get(OLD_VERSION_INDEXES);
        if (oldVersionIndexes != null) {
            result.getAdditionalSettings().setOldVersionIndexes(oldVersionIndexes);
        }

        // Read as Number and narrowed with intValue, so the value works whether the driver returns
        // an Integer or a Long.
        Number versioningStrategy = (Number) dbo.get(VERSIONING_STRATEGY);
        if (versioningStrategy != null) {
            result.getAdditionalSettings().setVersioningStrategy(versioningStrategy.intValue());
        }

        Number maxNumOfVersions = (Number) dbo.get(MAX_NUMBER_OF_VERSIONS);
        if (maxNumOfVersions != null) {
            result.getAdditionalSettings().setMaxNumOfVersions(maxNumOfVersions.intValue());
        }

        // Mime lists are applied whenever the key is present, including as an empty list.
        List<String> exludedMimes = (List<String>) dbo.get(FULL_TEXT_EXCLUDED_MIMES);
        if (exludedMimes != null) {
            result.getAdditionalSettings().setFullTextExcludedMimes(exludedMimes);
        }

        List<String> exludedMimesPattern = (List<String>) dbo.get(FULL_TEXT_EXCLUDED_MIMES_PATTERN);
        if (exludedMimesPattern != null) {
            result.getAdditionalSettings().setFullTextExcludedMimesPattern(exludedMimesPattern);
        }

        List<String> inludedMimes = (List<String>) dbo.get(FULL_TEXT_INCLUDED_MIMES);
        if (inludedMimes != null) {
            result.getAdditionalSettings().setFullTextIncludedMimes(inludedMimes);
        }

        List<String> inludedMimesPattern = (List<String>) dbo.get(FULL_TEXT_INCLUDED_MIMES_PATTERN);
        if (inludedMimesPattern != null) {
            result.getAdditionalSettings().setFullTextIncludedMimesPattern(inludedMimesPattern);
        }

        Boolean removeOutdateRetentions = (Boolean) dbo.get(REM_OUTDATED_RETENTIONS);
        // Only true is applied, since toDbObject stores the flag only when it is true.
        if (Boolean.TRUE.equals(removeOutdateRetentions)) {
            result.getAdditionalSettings().setRemoveOutdatedRetentions(true);
        }

        return result;
    }

    /**
     * Builds the repository document. Most optional fields are written only when they differ from
     * the default, so the document stays small and the sparse index on remOutdatedRetentions only
     * covers flagged repositories. The virus scanner profile and enabled flag are the exceptions
     * and are always written.
     */
    protected static BasicDBObject toDbObject(RepositoryConfigEntryMongo repEntry) {
        BasicDBObject result = new BasicDBObject();

        result.put(REPOSITORY_ID, repEntry.getRepositoryId());
        result.put(REPOSITORY_NAME, repEntry.getRepositoryName());
        result.put(DESCRIPTION, repEntry.getDescription());
        result.put("appTriple", repEntry.getRepositoryUniqueName());

        boolean tenantsSeparated = repEntry.isTenantsSeparated();
        // Written only when true, so a repository that is not separated has no "tenantsSep" key at
        // all.
        if (tenantsSeparated) {
            result.put("tenantsSep", tenantsSeparated);
        }

        String account = repEntry.getAccount();
        // A null or blank account is left out, and such documents then only match account queries
        // with null.
        if (account != null && !account.trim().isEmpty()) {
            result.put("account", account);
        }

        List<HashKeyInfo> hashKeyInfos = repEntry.getHashKeyInfos();
        if (hashKeyInfos != null && hashKeyInfos.size() > 0) {
            List<BasicDBObject> hashKeyInfosDbos = toDbObject(hashKeyInfos);
            result.put("repHashKeyInfos", hashKeyInfosDbos);
        }

        if (repEntry.isAccountPublic()) {
            result.put(ACCOUNT_PUBLIC, repEntry.isAccountPublic());
        }

        // NONE and null both leave the key out.
        if (repEntry.getContentStorageTypeRestriction() != null && !repEntry.getContentStorageTypeRestriction().equals(ContentStorageTypeRestriction.NONE)) {
            result.put(CONTENT_STORAGE_TYPE_RESTRICTION, repEntry.getContentStorageTypeRestriction().toString());
        }

        List<String> certSubjectInfos = repEntry.getCertSubjects();
        if (certSubjectInfos != null && certSubjectInfos.size() > 0) {
            List<BasicDBObject> certSubjectInfosDbos = new ArrayList<BasicDBObject>();
            for (String certSubjectInfo : certSubjectInfos) {
                BasicDBObject nextDbo = new BasicDBObject();
                nextDbo.put("repCertSubjects", certSubjectInfo);
                certSubjectInfosDbos.add(nextDbo);
            }
            result.put("repCertSubjectInfos", certSubjectInfosDbos);
        }
        String appId = repEntry.getAppId();
        if (appId != null) {
            result.put("appId", appId);
        }

        List<TenantInfo> tenants = repEntry.getTenantInfos();
        // Tenants are embedded only when the list is non-empty. The separated write paths null the
        // list before calling here, which keeps the array out of their documents.
        if (tenants != null && tenants.size() > 0) {
            ArrayList<BasicDBObject> dboList = new ArrayList<BasicDBObject>();
            for (TenantInfo tenant : tenants) {
                //NOTE: the repIds are the same here, so we pass null as repId!
                BasicDBObject tenantDbo = toDbObject((TenantInfoMongo) tenant, null);
                dboList.add(tenantDbo);
            }
            result.put(TENANTS, dboList);
        }
        // Written unconditionally, even when null; the reader ignores a null or blank profile.
        result.put(VIRUS_SCANNER_PROFILE, repEntry.getAdditionalRepoOrTenantSetting().getVirusScannerProfile());
        result.put(VIRUS_SCANNER_ENABLED, repEntry.getAdditionalRepoOrTenantSetting().isVirusScannerEnabled());
        if (repEntry.getAdditionalRepoOrTenantSetting().isVirusScannerAllowFailure()) {
            result.put(VIRUS_SCANNER_ALLOW_FAILURE, repEntry.getAdditionalRepoOrTenantSetting().isVirusScannerAllowFailure());
        }

        if (repEntry.isFullTextSearchEnabled()) {
            result.put(FULL_TEXT_ENABLED, repEntry.isFullTextSearchEnabled());
        }
        if (repEntry.getFullTextOptions() != null && !repEntry.getFullTextOptions().isEmpty()) {
            result.put(FULL_TEXT_OPTIONS, repEntry.getFullTextOptions());
        }

        List<List<String>> additionalIndexes = repEntry.getAdditionalIndexes();
        if (additionalIndexes != null && additionalIndexes.size() > 0) {
            List<String> encodedList = EcmUtils.encode(additionalIndexes);
            result.put(ADDITIONAL_INDEXES, encodedList);
        }
        List<List<String>> removedIndexes = repEntry.getRemovedIndexes();
        if (removedIndexes != null && removedIndexes.size() > 0) {
            List<String> encodedList = EcmUtils.encode(removedIndexes);
            result.put(REMOVED_INDEXES, encodedList);
        }

        // Only a disabled setting is stored, which matches the reader's check for an explicit
        // false.
        boolean enableEncryption = repEntry.getAdditionalSettings().isEnableEncryption();
        if (!enableEncryption) {
            result.put(ENCRYPTION, enableEncryption);
        }

        // A null Boolean means the change log was never configured, so neither the flag nor the
        // timeout is written.
        Boolean enableChangeLog = repEntry.getAdditionalSettings().isEnableChangeLog();
        if (enableChangeLog != null) {
            result.put(CHANGE_LOG, enableChangeLog);
            result.put(CHANGE_LOG_TIMEOUT, repEntry.getAdditionalSettings().getTimeoutOrDisabledTime());
        }

        List<String> profiles = repEntry.getAdditionalSettings().getHashProfiles();
        if (profiles != null && !profiles.isEmpty()) {
            result.put(HASH_PROFILE, profiles);
        }

        List<String> oldVersionIndexes = repEntry.getAdditionalSettings().getOldVersionIndexes();
        if (oldVersionIndexes != null && !oldVersionIndexes.isEmpty()) {
            result.put(OLD_VERSION_INDEXES, oldVersionIndexes);
        }

        Integer versioningStrategy = repEntry.getAdditionalSettings().getVersioningStrategy();
        if (versioningStrategy != null) {
            result.put(VERSIONING_STRATEGY, versioningStrategy);
        }

        Integer maxNumberOfVersions = repEntry.getAdditionalSettings().getMaxNumOfVersions();
        if (maxNumberOfVersions != null) {
            result.put(MAX_NUMBER_OF_VERSIONS, maxNumberOfVersions);
        }

        List<String> excludedMimes = repEntry.getAdditionalSettings().getFullTextExcludedMimes();
        if (excludedMimes != null && !excludedMimes.isEmpty()) {
            result.put(FULL_TEXT_EXCLUDED_MIMES, excludedMimes);
        }

        List<String> excludedMimesPattern = repEntry.getAdditionalSettings().getFullTextExcludedMimesPattern();
        if (excludedMimesPattern != null && !excludedMimesPattern.isEmpty()) {
            result.put(FULL_TEXT_EXCLUDED_MIMES_PATTERN, excludedMimesPattern);
        }

        List<String> includedMimes = repEntry.getAdditionalSettings().getFullTextIncludedMimes();
        if (includedMimes != null && !includedMimes.isEmpty()) {
            result.put(FULL_TEXT_INCLUDED_MIMES, includedMimes);
        }

        List<String> includedMimesPattern = repEntry.getAdditionalSettings().getFullTextIncludedMimesPattern();
        if (includedMimesPattern != null && !includedMimesPattern.isEmpty()) {
            result.put(FULL_TEXT_INCLUDED_MIMES_PATTERN, includedMimesPattern);
        }

        // Only an explicit true is stored; null and false both leave the key out.
        Boolean removeOutdatedRetentions = repEntry.getAdditionalSettings().isRemoveOutdatedRetentions();
        if (Boolean.TRUE.equals(removeOutdatedRetentions)) {
            result.put(REM_OUTDATED_RETENTIONS, removeOutdatedRetentions);
        }

        return result;
    }

    /**
     * Each hash key becomes a small document with its bytes, salt and optional id. The key name
     * "repHashKeyInfos" repeats the outer array's name, and fromDBObjectToRepositoryConfigEntry
     * reads it under that same name.
     */
    private static List<BasicDBObject> toDbObject(List<HashKeyInfo> hashKeyInfos) {
        List<BasicDBObject> result = new ArrayList<BasicDBObject>();
        for (HashKeyInfo hashKeyInfo : hashKeyInfos) {
            BasicDBObject nextDbo = new BasicDBObject();
            nextDbo.put("repHashKeyInfos", hashKeyInfo.getHashKey());
            nextDbo.put("salt", hashKeyInfo.getSalt());
            if (hashKeyInfo.getId() != null) {
                /* key infos without an id are stored without the id field */
                nextDbo.put("repHashKeyId", hashKeyInfo.getId());
            }
            result.add(nextDbo);
        }
        return result;
    }

    /**
     * Builds a tenant document. A non-null repositoryId marks it for the Tenants collection, where
     * the unique index needs that field. A null repositoryId is for documents embedded in the
     * repository's own array.
     */
    private static BasicDBObject toDbObject(TenantInfoMongo tenantInfo, String repositoryId) {
        BasicDBObject result = new BasicDBObject();
        // These four fields are always written, even when null; fromDBObjectToTenantInfo replaces
        // null or blank database names with defaults on read.
        result.put(ROOT_FOLDER_ID, tenantInfo.getRootFolderId());
        result.put(TENANT_ID, tenantInfo.getTenantId());
        result.put(META_DATA_DB_NAME, tenantInfo.getMetaDataDbName());
        result.put(CONTENT_DB_NAME, tenantInfo.getContentDbName());

        if (repositoryId != null) {
            result.put(REPOSITORY_ID, repositoryId);
        }

        if (tenantInfo.getCreatingTenant() != null) {
            result.put(CREATING_TENANT, tenantInfo.getCreatingTenant());
        }

        if (tenantInfo.getCreatingUser() != null) {
            result.put(CREATING_USER, tenantInfo.getCreatingUser());
        }

        if (tenantInfo.getCreationTime() != null) {
            result.put(CREATION_TIME, tenantInfo.getCreationTime());
        }
        if (tenantInfo.getCollectionUuid() != null) {
            result.put(COL_UUID, tenantInfo.getCollectionUuid());
        }

        if (tenantInfo.getContentEncryptionLength() != null) {
            result.put(CONTENT_ENCRYPTION_LENGTH, tenantInfo.getContentEncryptionLength());
        }

        // Stored only when non-null. The sparse fullText indexes and the $exists queries then see
        // only tenants that actually have a value.
        if (tenantInfo.getFullTextIndexed() != null) {
            result.put("fullText", tenantInfo.getFullTextIndexed());
        }
        if (tenantInfo.getFullTextOptions() != null && !tenantInfo.getFullTextOptions().isEmpty()) {
            result.put("fullTextOpt", tenantInfo.getFullTextOptions());
        }
        List<String> fullTextTenantExcludedMimesPattern = tenantInfo.getAdditionalTenantRepoSettings().getFullTextTenantExcludedMimesPattern();
        if (fullTextTenantExcludedMimesPattern != null && !fullTextTenantExcludedMimesPattern.isEmpty()) {
            result.put("FtTenExMimePat", fullTextTenantExcludedMimesPattern);
        }

        return result;
    }

    /**
     * Builds a tenant info. The repositoryId argument is only used to build default database
     * names. Example: repository "r1" and tenant "t1" with no stored names give "db_r1_t1" for
     * metadata and "dbc_r1_t1" for content.
     */
    public static TenantInfoMongo fromDBObjectToTenantInfo(String repositoryId, DBObject tenantDbo) {
        String creatingTenant = (String) tenantDbo.get(CREATING_TENANT);
        String creatingUser = (String) tenantDbo.get(CREATING_USER);
        // The stored types must match these casts: Long for creationTime and fullText, Integer for
        // the encryption length; otherwise a ClassCastException is thrown.
        Long creationTime = (Long) tenantDbo.get(CREATION_TIME);

        Integer contentEncryptionLength = (Integer) tenantDbo.get(CONTENT_ENCRYPTION_LENGTH);
        Long fullText = (Long) tenantDbo.get("fullText");
        Collection<String> fullTextOptionsColl = (Collection<String>) tenantDbo.get("fullTextOpt");
        Set<String> fullTextOptions = null;
        if (fullTextOptionsColl != null) {
            fullTextOptions = new HashSet<String>(fullTextOptionsColl);
        }

        // Optional values that are missing reach the constructor as null; fullTextOptions is null
        // if absent, not an empty set.
        TenantInfoMongo result = new TenantInfoMongo(creatingTenant, creatingUser, creationTime, contentEncryptionLength, fullText, fullTextOptions);

        AdditionalTenantRepoSettings additionalTenantRepoSettings = fromDBObjectToAdditionalTenantRepoSettings(tenantDbo);
        result.setAdditionalTenantRepoSettings(additionalTenantRepoSettings);

        // The root folder id is expected as a BSON ObjectId, the type toDbObject stores it as.
        result.setRootFolderId((ObjectId) tenantDbo.get(ROOT_FOLDER_ID));
        String tenantId = (String) tenantDbo.get(TENANT_ID);
        result.setTenantId(tenantId);

        String metaDataDbName = (String) tenantDbo.get(META_DATA_DB_NAME);
        // Null, empty or whitespace-only names fall back to the default pattern.
        if (metaDataDbName == null || metaDataDbName.trim().length() == 0) {
            metaDataDbName = "db_" + repositoryId + "_" + tenantId;
        }
        result.setMetaDataDbName(metaDataDbName);

        String contentDbName = (String) tenantDbo.get(CONTENT_DB_NAME);
        if (contentDbName == null || contentDbName.trim().length() == 0) {
            contentDbName = "dbc_" + repositoryId + "_" + tenantId;
        }
        result.setContentDbName(contentDbName);

        String colUuid = (String) tenantDbo.get(COL_UUID);
        // After the defaulting above, contentDbName is never blank, so a stored col_uuid is
        // applied whenever it is present.
        if (colUuid != null && contentDbName.trim().length() != 0) {
            result.setCollectionUuid(colUuid);
        }

        return result;
    }

    /**
     * Reads only the tenant-level excluded mime pattern list. When the key is absent, a freshly
     * constructed settings object is returned unchanged.
     */
    private static AdditionalTenantRepoSettings fromDBObjectToAdditionalTenantRepoSettings(DBObject dbo) {
        AdditionalTenantRepoSettings result = new AdditionalTenantRepoSettings();
        List<String> exludedMimes = (List<String>) dbo.get(FULL_TEXT_TENANT_EXCLUDED_MIMES_PATTERN);
        if (exludedMimes != null) {
            result.setFullTextTenantExcludedMimesPattern(exludedMimes);
        }
        return result;
    }

    /*
     * DB access
     */
    public static DBCollection getSystemDbTenantsCollection(EcmContext context) {
        // Both collection getters use the system database of the metadata master connection and
        // look it up again on every call, with no caching in this class.
        final Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
        final DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
        return MongoDbReader.getCollection(db, "Tenants", null, context);
    }

    public static DBCollection getSystemDbRepositoriesCollection(EcmContext context) {
        final Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
        final DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
        return MongoDbReader.getCollection(db, "Repositories", null, context);
    }

    /*
     * low level writes, each checked against a transport block of the repository
     */
    private static void syncInsertDbObject(String repositoryId, DBObject dbo, DBCollection coll, EcmContext context) {
        // The block check runs before every write and throws first, so a blocked repository
        // receives no partial write from this call.
        ClusterGroupRepoTransportBlockControl.throwExceptionIfRepoBlockedForChanges(repositoryId);
        MongoDbWriter.insert(null, null, dbo, coll, context);
    }

    /**
     * Writes the whole list in one insert call after a single block check;
     * updateSwitchToTenantSeparated keeps each list to at most 101 documents.
     */
    private static void syncInsertDbObjects(String repositoryId, List<DBObject> dbo, DBCollection coll, EcmContext context) {
        ClusterGroupRepoTransportBlockControl.throwExceptionIfRepoBlockedForChanges(repositoryId);
        MongoDbWriter.insert(null, null, dbo, coll, context);
    }

    /**
     * The limit is passed through to MongoDbWriter.update; every caller in this class passes 1.
     */
    private static void syncUpdateDbObject(String repositoryId, DBCollection coll, DBObject newDbo, DBObject query, int limit, EcmContext context) {
        ClusterGroupRepoTransportBlockControl.throwExceptionIfRepoBlockedForChanges(repositoryId);
        MongoDbWriter.update(null, null, coll, repositoryId, newDbo, query, limit, context);
    }

    /**
     * Removes every document matching the query; used for tenant documents, where several can
     * belong to one repository.
     */
    private static void syncRemoveAll(String repositoryId, DBCollection coll, DBObject query, EcmContext context) {
        ClusterGroupRepoTransportBlockControl.throwExceptionIfRepoBlockedForChanges(repositoryId);
        MongoDbWriter.removeAll(null, null, coll, query, context);
    }

    /**
     * Used only for the single repository document in syncRemoveRepositoryConfigEntry, through
     * MongoDbWriter.removeOneWithCheck.
     */
    private static void syncRemove(String repositoryId, DBCollection coll, DBObject query, EcmContext context) {
        ClusterGroupRepoTransportBlockControl.throwExceptionIfRepoBlockedForChanges(repositoryId);
        MongoDbWriter.removeOneWithCheck(null, null, coll, query, context);
    }
}
