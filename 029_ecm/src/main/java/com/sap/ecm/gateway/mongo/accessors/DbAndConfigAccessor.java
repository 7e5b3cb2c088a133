/*
 * Keeps one process-wide view of every repository and tenant, and handles every change to
 * repository configuration and per-tenant repository info stored in MongoDB. Requests resolve a
 * repository through ensureExists. It serves entries from the existingDBs cache, keyed by
 * repository id plus tenant. Entries idle for two minutes are re-read, and on first use a tenant
 * repository is built: type library, root folder, indexes and an optional full-text space. Changes
 * follow one pattern: take the global block on the repository config collection through
 * ConfigEntryAccessor, update and store the config entry, and copy the same values into each
 * tenant's repository info and its cached copy through updateRepInfo. The block is released in a
 * finally clause. Cleanup, reattach, index and monitor operations use the same block, update,
 * unblock order, and long loops call reblock with the held token between steps.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.acl.AclEcm;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.api.ChangeRepoSettings;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.exceptions.PasswordException;
import com.sap.ecm.gateway.commons.exceptions.RepositoryAlreadyExistsException;
import com.sap.ecm.gateway.commons.exceptions.RepositoryNotFoundException;
import com.sap.ecm.gateway.commons.mongo.DeindexCollectionLastSyncDate;
import com.sap.ecm.gateway.commons.mongo.DeletedRepoEntry;
import com.sap.ecm.gateway.commons.mongo.MixedDataBaseInfos;
import com.sap.ecm.gateway.commons.mongo.MongoDbAccountRestrictionHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbDeindexCollHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbDeletedReposHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbExternalConfigHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbLastWriteMarkerHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbMixedDbHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbRepositorySyncHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbStatCacheHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbTransportHistoryHelper;
import com.sap.ecm.gateway.commons.mongo.RepositorySyncEntryMongo;
import com.sap.ecm.gateway.commons.mongobasic.AdoptionInfo;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.GeneralSystemInfoChanges;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.commons.util.WriteScope;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionFactoryEcm;
import com.sap.ecm.gateway.filecontent.ContentStoreHelper;
import com.sap.ecm.gateway.filecontent.store.Store;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.gateway.mongo.db.MongoDbChangeLogHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbMetaDataIndexer;
import com.sap.ecm.gateway.mongo.db.MongoDbObjectDataHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbRepositoryConfigHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbRepositoryInfoHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbRepositoryTypesHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbSyncCollectionHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbTypeDefinitionHelper;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.mongo.db.RepConfigStoreInfo;
import com.sap.ecm.gateway.mongo.db.TypeCache;
import com.sap.ecm.gateway.mongo.fulltext.PersistenceWrapper;
import com.sap.ecm.gateway.multidc.MultiDcManager;
import com.sap.ecm.gateway.simpledr.SimpleDrManager;
import com.sap.ecm.gateway.transfer.TransferManager;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.GeneralSystemInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * All members are static, so the cache, the config accessor and the statistics cache are shared by
 * every thread in the process, and any change made through one call is seen by all later calls.
 */
public class DbAndConfigAccessor {

	/**
	 * Inclusive bounds on the trimmed length of a repository key, checked by
	 * isRepositoryKeyInvalid. A key of 9 characters is rejected; keys of 10 to 100 characters
	 * pass.
	 */
	public static final int MINIMUM_REPOSITORY_KEY_LENGTH = 10;
	public static final int MAXIMUM_REPOSITORY_KEY_LENTGH = 100;
	/**
	 * Checked against the untrimmed unique name in configureRepository and
	 * configureRepositoryForTransfer. A name of 101 characters is rejected; 100 passes.
	 */
	private static final int MAXIMUM_UNIQUENAME_LENTGH = 100;

	// indicates the waiting time after which for each request a check is made
	// to find out if configuration settings were changed for a repository.
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Idle limit for cache entries, 36,000,000 ms. syncOperations evicts entries whose last-used
	 * time is older than this. Because exists only moves the last-used time forward after two
	 * minutes, idleness is measured in steps of at most two minutes.
	 */
	private static final int TEN_HOURS = 1000 * 60 * 60 * 10;

	private static Logger logger = Logger.getLogger(DbAndConfigAccessor.class);

	/**
	 * Cache of resolved tenant repositories, keyed by getRepTenantIndex
	 * ("<repositoryId>_<tenant>"). ensureExistsInternal and exists add or replace entries, and
	 * updateRepInfoCache changes them in place. They are removed by removeTenants, changeTenant,
	 * reattachDb, cleanCacheIfRootFolder, clearCache and the idle eviction. The concurrent map
	 * lets request threads read and replace entries without a global lock.
	 */
	private static final ConcurrentHashMap<String, CacheInfo> existingDBs = new ConcurrentHashMap<String, CacheInfo>();

	/**
	 * The single accessor for the repository config collection. Every block, reblock, unblock and
	 * config entry read or write in this class goes through it via getConfigEntryAccessor.
	 */
	private static ConfigEntryAccessor configEntryAccessor = new ConfigEntryAccessor();

	/**
	 * Source of the free-storage figure that checkMaxDataForAccount compares against zero.
	 */
	protected static StatisticsCacheForQuota statisticsCacheNew = new StatisticsCacheForQuota();

	/**
	 * Convenience overload that takes the global block while a missing tenant repository is being
	 * created.
	 */
	private static CacheInfo ensureExists(String repositoryId, EcmContext context) {
		return ensureExists(repositoryId, true, context);
	}

	/**
	 * The block flag is passed down, so callers that already hold the global block pass false and
	 * avoid blocking twice.
	 */
	private static CacheInfo ensureExists(String repositoryId, boolean block, EcmContext context) {
		return ensureExistsInternal(repositoryId, block, context);
	}

	/**
	 * Returns the cache entry for the repository in the context's tenant, and creates the tenant
	 * repository on first use. Fast path: exists returns a cached or refreshed entry. Otherwise
	 * the config entry is read, optionally under the global block. If no repository info document
	 * exists yet, the repository is built from that entry, the cache entry is stored, and in every
	 * case the caller's access is checked before returning.
	 */
	private static CacheInfo ensureExistsInternal(String repositoryId, boolean block, EcmContext context) {

		String repTenantIndex = getRepTenantIndex(repositoryId, context.getTenant());
		// A non-null result is a usable cached or freshly loaded entry. Null means no repository
		// info document exists yet for this tenant, so the creation path below runs.
		CacheInfo existingCacheInfo = exists(repositoryId, block, context);
		if (existingCacheInfo == null) {

			String changeToken = null;
			try {
				// Blocking serializes creation against other writers of the config collection. The
				// token is released in the finally clause even when creation throws partway.
				if (block) {
					changeToken = getConfigEntryAccessor().block(context);
				}

				RepositoryConfigEntryMongo configEntry = getConfigEntryAccessor().getRepositoryConfigEntryByTenant(context.getTenant(), repositoryId, context);

				// An unknown repository id for this tenant is reported as not found. No repository
				// is created without a config entry.
				if (configEntry == null) {
					throw new RepositoryNotFoundException("no repository configured for repository id " + repositoryId + " and tenant " + context.getTenant());
				}

				TenantInfoMongo tenantInfoMongo = configEntry.getTenantRepositoryInfo(context.getTenant());
				DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(tenantInfoMongo, context);
				RepositoryInfoMongo repInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);

				// No repository info document means this tenant repository was never initialized,
				// so it is built now, with writes switched to the master.
				if (repInfo == null) {
					// this switches to master on the mongo data base of
					// repositoryId.
					context.startWriteOperation(repositoryId, WriteScope.ALL, null);
					boolean contentStoreEnabled = EcmConfig.isContentStoreEnabled();
					repInfo = getConfigEntryAccessor().getRepositoryInfoFromConfigEntry(context, repositoryId, contentStoreEnabled);
					// Cached type models and any leftover type collection are discarded before the
					// type library is written, so the new repository starts with the predefined
					// types plus the uploaded model only.
					TypeCache.getInstance().clearModelCache(repositoryId, context.getTenant());
					TypeCache.getInstance().dropTypesCollection(repositoryId, tenantInfoMongo, context);
					// The returned list holds every type written, and it is what the full-text
					// space below is created from.
					List<TypeDefinition> types = createTypeLib(tenantInfoMongo, repositoryId, context);

					// Full-text setup runs only when the tenant info carries a full-text indexed
					// value. The space uses the types just written, and the deindex collection is
					// initialized for it.
					if (tenantInfoMongo.getFullTextIndexed() != null) {
						PersistenceWrapper.createSpace(tenantInfoMongo.getContentDbName(), tenantInfoMongo.getFullTextIndexed(), tenantInfoMongo.getFullTextOptions(),
								types, context);
						MongoDbDeindexCollHelper.initDeindexCollection(repInfo, tenantInfoMongo, context);
					}

					// Access is checked against the freshly derived repository info before the
					// root folder and the repository info document are written. A caller with no
					// matching key, certificate subject or role gets permission denied and an
					// audit entry, and those documents are not created.
					if (!AccessorUtil.contextAllowedByRepKeysOrRole(context, repInfo.getHashKeyInfos(), repInfo.getCertSubjects(), repInfo.getAccount(), repInfo.isAccountPublic())) {
						AuditLog.forbiddenAccessAttempt(repositoryId, context.getUsername(), "DbAndConfigAccessor.ensureExistsInternal", context);
						throw new CmisPermissionDeniedException("Access to repository denied");
					}

					String contentDbName = getConfigEntryAccessor().getContentDbName(context.getTenant(), repositoryId, context);
					// Creation stops with an update conflict while the tenant's content database
					// is write-blocked.
					if (MongoDbWriter.isWriteBlockedDb(contentDbName, context)) {
						throw new CmisUpdateConflictException("data base is blocked: " + contentDbName);
					}

					// start write operation on mongo db collection
					DBCollection docColl = MongoDbHelper.getDocCollection(tenantInfoMongo, context);
					// The last-write marker and the root folder are inserted only into an empty
					// document collection. A creation retried after a partial failure therefore
					// does not insert a second root.
					if (docColl.count() == 0) {
						MongoDbLastWriteMarkerHelper.insert(repositoryId, context.getTenant(), context);
						createRepositoryRoot(docColl, repInfo.getRootFolderId(), repositoryId, tenantInfoMongo, context);
					}
					// end writing

					MongoDbMetaDataIndexer.ensureIndexesMetaData(repositoryId, tenantInfoMongo, repInfo, context);
					// The repository info document is inserted last. Its absence is what triggers
					// creation, so a failure in any earlier step leaves it missing, and the next
					// request runs creation again.
					MongoDbRepositoryInfoHelper.syncInsertRepositoryInfoObject(tenantInfoMongo, repInfo, repInfoColl, context);

					logTenantRepoCreation(tenantInfoMongo, repInfo, context);
				}

				// For a new entry both time fields start at now. In exists the fifth argument
				// carries the last change log cleanup time, so here cleanup counts as done at
				// creation.
				CacheInfo cacheInfo = new CacheInfo(repositoryId, tenantInfoMongo, repInfo, System.currentTimeMillis(), System.currentTimeMillis());
				// Content indexes are ensured every time exists returned null, for new
				// repositories and for a repository whose info appeared in the meantime.
				MongoDbHelper.ensureIndexesContent(repositoryId, tenantInfoMongo, context, repInfo.getUseContentStore());
				existingDBs.put(repTenantIndex, cacheInfo);
				existingCacheInfo = cacheInfo;

			} finally {
				if (changeToken != null) {
					getConfigEntryAccessor().unblock(changeToken, context);
				}
			}
		}

		// Runs for cached and new entries alike. The cache holds repository data, not per-caller
		// decisions, so every request is checked against the keys, subjects and roles of the
		// entry.
		checkIfKeySecuredOrInRole(context, repositoryId, existingCacheInfo);

		return existingCacheInfo;

	}

	/**
	 * Writes one warning-level line that names the new tenant repository and its metadata
	 * database, collection uuid and content database. It is skipped when running locally, and any
	 * runtime error is swallowed so logging can never make creation fail.
	 */
	private static void logTenantRepoCreation(TenantInfoMongo tenantInfoMongo, RepositoryInfoMongo repInfo, EcmContext context) {

		try {
			String account = repInfo.getAccount();
			String repId = repInfo.getId();
			String uniqueName = repInfo.getRepositoryUniqueName();
			String tenantId = tenantInfoMongo.getTenantId();
			String metaDataDbName = tenantInfoMongo.getMetaDataDbName();
			String collectionUuid = tenantInfoMongo.getCollectionUuid();
			String contentDbName = tenantInfoMongo.getContentDbName();

			if (!EcmConfig.runsLocal()) {
				Tracer.logWarning(logger, "Repo created - account: " + account + " - repId: " + repId + " - uniqueName: " + uniqueName + " - tenantId: " + tenantId
						+ " - metaDataDbName: " + metaDataDbName + " - collectionUuid: " + collectionUuid + " - contentDbName: " + contentDbName, context);
			}
		} catch (RuntimeException e) {
			// ignore any errors here
		}
	}

	/**
	 * Denies access, with an audit entry, when AccessorUtil finds that the context matches none of
	 * the repository's hash keys, certificate subjects or account rules, including the
	 * account-public flag. A null entry is reported as repository not found.
	 */
	private static void checkIfKeySecuredOrInRole(EcmContext context, String repositoryId, CacheInfo cacheInfo) {
		if (cacheInfo != null) {
			List<HashKeyInfo> hashKeyInfos = cacheInfo.getRepInfo().getHashKeyInfos();
			List<String> certSubjects = cacheInfo.getRepInfo().getCertSubjects();
			String account = cacheInfo.getRepInfo().getAccount();
			boolean isAccountPublic = cacheInfo.getRepInfo().isAccountPublic();
			if (!AccessorUtil.contextAllowedByRepKeysOrRole(context, hashKeyInfos, certSubjects, account, isAccountPublic)) {
				AuditLog.forbiddenAccessAttempt(repositoryId, context.getUsername(), "DbAndConfigAccessor.checkIfKeySecuredOrInRole", context);
				throw new CmisPermissionDeniedException("Access to repository denied");
			}
		} else {
			throw new CmisObjectNotFoundException("repository not found");
		}
	}

	/**
	 * Cache key built from repository id and tenant with an underscore: repository "abc" and
	 * tenant "t1" give "abc_t1". The same format is used for every cache put, get and remove in
	 * this class.
	 */
	private static String getRepTenantIndex(String repositoryId, String tenant) {
		return repositoryId + "_" + tenant;
	}

	/**
	 * Drops every cached repository. The next request for each one goes back through exists and
	 * reloads it from the database.
	 */
	public static void clearCache() {
		existingDBs.clear();
	}

	/**
	 * Plain cache lookup with no database access, no freshness check and no access check. Returns
	 * null when the repository was not resolved in this process or was evicted.
	 */
	public static CacheInfo getCacheInfoFromCache(String repositoryId, String tenant) {
		String repTenantIndex = getRepTenantIndex(repositoryId, tenant);
		return existingDBs.get(repTenantIndex);
	}

	/**
	 * Returns the cached entry while it was used within the last two minutes. After that, one
	 * thread re-reads the repository info on the master and the config entry, then replaces the
	 * cache entry, so settings changed by other processes become visible. Returns null when no
	 * repository info exists, which makes ensureExistsInternal create the repository.
	 */
	private static CacheInfo exists(String repositoryId, boolean block, EcmContext context) {
		String repTenantIndex = getRepTenantIndex(repositoryId, context.getTenant());

		CacheInfo oldCacheInfo = existingDBs.get(repTenantIndex);

		long currentTime = System.currentTimeMillis();
		boolean update = false;
		// Double-checked under the entry's monitor: only the first thread to find the entry stale
		// sets the new time and refreshes. Threads waiting on the monitor then see the updated
		// time and return the old entry without another database read.
		if (oldCacheInfo != null && (currentTime - oldCacheInfo.getLastUsedTime() > TWO_MINUTES)) {
			synchronized (oldCacheInfo) {
				if (currentTime - oldCacheInfo.getLastUsedTime() > TWO_MINUTES) {
					oldCacheInfo.setLastUsedTime(currentTime);
					update = true;
				}
			}
		}

		if (oldCacheInfo != null && !update) {
			return oldCacheInfo;
		}

		// The tenant info comes from the config accessor, so the repository info is read from the
		// databases currently configured for this tenant.
		TenantInfoMongo tenantInfo = getConfigEntryAccessor().getTenantInfo(context.getTenant(), repositoryId, context);

		// The caller's read-from-slave flags are saved before the read is switched to the master.
		// They are restored in the refresh branch below.
		boolean oldReadContentFromSlaves = context.isReadContentFromSlaves();
		boolean oldReadMetaDataFromSlaves = context.isReadMetaDataFromSlaves();
		// read this on the master as the whole data is copied into a cache info.
		context.startReadFromMasterOperation(repositoryId, null);
		DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(tenantInfo, context);
		RepositoryInfoMongo repInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);

		if (repInfo == null) {
			return null;
		}

		// Read after the repository info. A config entry missing at this point means the
		// repository was removed between the two reads, which is reported as an invalid argument.
		RepositoryConfigEntryMongo configEntry = getConfigEntryAccessor().getRepositoryConfigEntryByTenant(context.getTenant(), repositoryId, context);

		if (configEntry == null) {
			Tracer.logWarning(logger, "Repository with ID " + repositoryId + "was just deleted", context);
			throw Tracer.createInvalidArgumentException("Repo just deleted", repositoryId, context, null);
		}

		// Carries the last change log cleanup time over from the old entry, so a periodic refresh
		// does not reset it. A first load starts at 0.
		long lastChangeLogCleanup = 0;
		if (oldCacheInfo != null) {
			lastChangeLogCleanup = oldCacheInfo.getLastChangeLogCleanup();
		}
		CacheInfo newCacheInfo = new CacheInfo(repositoryId, configEntry.getTenantRepositoryInfo(context.getTenant()), repInfo, currentTime,
				lastChangeLogCleanup);

		// Only a first load, with no previous cache entry, ensures indexes and the
		// multi-data-center space. A periodic refresh skips this work.
		if (!update) {

			// ensure indexes, the metadata indexes asynchronously.
			try {

				// Index failures are logged and not rethrown, so a failing index build does not
				// block access to an existing repository.
				context.startWriteOperation(repositoryId, WriteScope.ALL, null);

				MongoDbMetaDataIndexer.ensureIndexesMetaDataAsync(repositoryId, newCacheInfo.getTenantInfo(), repInfo, context);
				MongoDbHelper.ensureIndexesContent(repositoryId, newCacheInfo.getTenantInfo(), context, repInfo.getUseContentStore());
			} catch (RuntimeException e) {
				Tracer.logError(logger, "attemp to refresh indexes on a db", e, repositoryId, false, context);
			}

			createSpaceForMultiDC(newCacheInfo, block, context);
		} else {
			context.resetReadFromSlaves(oldReadMetaDataFromSlaves, oldReadContentFromSlaves);
		}

		// Each first load and refresh replaces the cache entry and passes the new entry to
		// CleanerOnAccess.
		existingDBs.put(repTenantIndex, newCacheInfo);
		CleanerOnAccess.cleanup(newCacheInfo);
		return newCacheInfo;

	}

	/**
	 * Creates this data center's local space for the repository only when multi-data-center
	 * support is active, has info for the context, and the space is missing. The repository info
	 * is re-read under the optional block, so a repository deleted in the meantime fails with an
	 * invalid argument instead of getting a space.
	 */
	private static void createSpaceForMultiDC(CacheInfo newCacheInfo, boolean block, EcmContext context) {

		if (MultiDcManager.isActive()) {
			MultiDcManager multiDcManager = MultiDcManager.getInstance();

			if (multiDcManager.getInfo(context) == null) {
				return;
			}

			boolean spaceExists = multiDcManager.existsLocalSpace(newCacheInfo, context);
			if (spaceExists) {
				return;
			}

			String changeToken = null;
			try {
				if (block) {
					changeToken = getConfigEntryAccessor().block(context);
				}

				TenantInfoMongo tenantInfo = getConfigEntryAccessor().getTenantInfo(context.getTenant(), newCacheInfo.getRepositoryId(), context);

				DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(tenantInfo, context);
				RepositoryInfoMongo repInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);

				if (repInfo == null) {
					throw Tracer.createInvalidArgumentException("Repo just deleted", newCacheInfo.getRepositoryId(), context, null);
				}

				multiDcManager.createLocalSpace(newCacheInfo, context);

			} finally {
				if (changeToken != null) {
					getConfigEntryAccessor().unblock(changeToken, context);
				}
			}
		}
	}

	/**
	 * Writes the predefined base types, then the repository's uploaded model, into the tenant's
	 * type collection and returns every type written. Uploaded types are ordered parent-first by
	 * extractOrderAndEnrichNewTypes. Types whose ids clash with base types are logged and skipped.
	 * A runtime error in the uploaded part is only logged; the list then holds the base types,
	 * even if some uploaded types were already written.
	 */
	private static List<TypeDefinition> createTypeLib(TenantInfoMongo tenantInfo, String repositoryId, EcmContext context) {
		DBCollection typesColl = MongoDbHelper.getTypeDefinitionCollection(tenantInfo, context);
		List<TypeDefinition> result = new ArrayList<TypeDefinition>();
		// The predefined model depends on the tenant's full-text indexed value, so full-text and
		// non-full-text repositories can start with different base types.
		List<AbstractTypeDefinitionMongo> baseModel = TypeDefinitionFactoryEcm.getPredefinedModel(tenantInfo.getFullTextIndexed());
		result.addAll(baseModel);

		for (AbstractTypeDefinitionMongo nextBaseType : baseModel) {
			MongoDbTypeDefinitionHelper.syncInsertOrUpdateTypeDefinitionObject(repositoryId, tenantInfo, nextBaseType, typesColl, false, context);
		}

		List<AbstractTypeDefinitionMongo> repositoryModel = getRepositoryModel(repositoryId, context);
		if (repositoryModel != null && repositoryModel.size() > 0) {

			try {
				// Base types keyed by id. They act as the known parents for uploaded types and as
				// the set that uploaded ids must not repeat.
				Map<String, TypeDefinition> oldTypeDefinitions = new HashMap<String, TypeDefinition>();

				for (AbstractTypeDefinitionMongo nextBaseType : baseModel) {
					oldTypeDefinitions.put(nextBaseType.getId(), nextBaseType);
				}

				List<TypeDefinition> newTypeFromModel = AbstractTypeDefinitionMongo.asTypeDefinitionList(repositoryModel);

				List<TypeDefinition> notAdded = new ArrayList<TypeDefinition>();
				// allowReplace is false, so an uploaded type with a base type's id goes to
				// notAdded and is reported below instead of overwriting the base type.
				List<TypeDefinition> newTypesInCorrectOrder = extractOrderAndEnrichNewTypes(oldTypeDefinitions, newTypeFromModel, notAdded, false);

				for (TypeDefinition nextNotAdded : notAdded) {
					AbstractTracer.logError(logger, "Repository type " + nextNotAdded.getId() + " could not be added during creation", null, repositoryId, context);
				}

				for (TypeDefinition nextNewType : newTypesInCorrectOrder) {
					MongoDbTypeDefinitionHelper.syncInsertOrUpdateTypeDefinitionObject(repositoryId, tenantInfo, (AbstractTypeDefinitionMongo) nextNewType, typesColl, false,
							context);
				}

				result.addAll(newTypesInCorrectOrder);
			} catch (RuntimeException e) {
				AbstractTracer.logErrorIfExceptionNotNull(logger, "createTypeLib", e, repositoryId, context);
			}
		}
		return result;
	}

	/**
	 * Inserts the root folder document, using rootFolderId both as the string id and as the Mongo
	 * ObjectId. The id must therefore be a valid ObjectId hex string or the constructor throws.
	 * The folder gets the standard ACL, the fixed builtin admin principal as creator, owner and
	 * modifier, change token "0", and folder as its only queryable type.
	 */
	private static void createRepositoryRoot(DBCollection documentCollection, String rootFolderId, String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {
		GregorianCalendar currentDate = new GregorianCalendar();
		currentDate.setTimeInMillis(System.currentTimeMillis());
		PropertiesImpl pl = new PropertiesImpl();
		pl.addProperty(DefaultPropertyFactory.createNameProp("root"));
		pl.addProperty(DefaultPropertyFactory.createObjectTypeIdProp(BaseTypeId.CMIS_FOLDER.value()));
		pl.addProperty(DefaultPropertyFactory.createLastModificationDateProp(currentDate));
		pl.addProperty(DefaultPropertyFactory.createLastModifiedByProp("{sap:builtin}admin"));
		pl.addProperty(DefaultPropertyFactory.createOwnerProp("{sap:builtin}admin"));
		pl.addProperty(DefaultPropertyFactory.createCreatedByProp("{sap:builtin}admin"));
		pl.addProperty(DefaultPropertyFactory.createCreationDateProp(currentDate));
		pl.addProperty(DefaultPropertyFactory.createChangeTokenProp("0"));
		pl.addProperty(DefaultPropertyFactory.createBaseTypeIdProp(BaseTypeId.CMIS_FOLDER.value()));

		ObjectDataMongo objectData = new ObjectDataMongo();
		objectData.setAcl(AclEcm.getStandard());
		ObjectId rootId = new ObjectId(rootFolderId);
		objectData.setId(rootFolderId);
		objectData.setMongoId(rootId);
		objectData.setProperties(pl);
		List<String> queryableTypes = new ArrayList<String>();
		queryableTypes.add(BaseTypeId.CMIS_FOLDER.value());
		objectData.setQueryableTypes(queryableTypes);

		MongoDbObjectDataHelper.syncInsertObjectDataObject(objectData, documentCollection, repositoryId, tenantInfo, context);
	}

	/**
	 * Adds tenants to an existing repository under the global block. The quota check counts the
	 * account's existing tenant repositories plus all requested tenants. The entry decides which
	 * tenants are actually new, and only those are stored and audited.
	 */
	public static void addTenants(String repositoryId, Set<String> tenants, Integer contentEncryptionKeyLength, Boolean isFullTextIndexed, Set<String> fullTextOptions,
			EcmContext context) {
		String changeToken = null;
		// A null or empty tenant set is rejected before the block is taken.
		if (tenants == null || tenants.size() == 0) {
			throw new CmisInvalidArgumentException("No tenants to add specified for repository: " + repositoryId);
		}

		try {
			changeToken = getConfigEntryAccessor().block(context);

			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchTenantSet(tenants);

			RepositoryConfigEntryMongo repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, context);

			// newRepo is false: the repository already exists, so only the tenant count grows.
			checkIfToManyRepositoriesForAccount(repConfigEntry.getAccount(), tenants, false, context);

			Set<String> tenantsAdded = repConfigEntry.addTenants(tenants, contentEncryptionKeyLength, isFullTextIndexed, fullTextOptions, context);
			RepConfigStoreInfo toStore = new RepConfigStoreInfo();
			toStore.setAddTenants(tenantsAdded);
			getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, changeToken, context);

			// AuditLog
			AuditLog.tenantsAdded(context, repositoryId, repConfigEntry.getRepositoryUniqueName(), tenantsAdded);
		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * With a configured per-account maximum, both the repository count and the total tenant count
	 * are compared with that same maximum. Example: maximum 5, two repositories with two tenants
	 * each, two new tenants requested: repositories 2, tenants 6 > 5, so the request is rejected.
	 * Without a configured maximum, only new repositories are checked, against the account
	 * restriction stored in the database. Null or blank accounts skip every check.
	 */
	private static void checkIfToManyRepositoriesForAccount(String account, Set<String> newTenants, boolean newRepo, EcmContext context) {

		if (account != null && account.trim().length() > 0) {
			Integer maxNumOfReps = EcmConfig.getMaxNumberRepositoriesPerAccount(account);

			if (maxNumOfReps != null) {
				int repoCounter = 0;
				int tenantCounter = 0;
				List<RepositoryConfigEntryMongo> repConfigEntries = findAllRepositoryConfigEntriesOfAccount(account, context);
				repoCounter = repoCounter + repConfigEntries.size();

				for (RepositoryConfigEntryMongo repositoryConfigEntry : repConfigEntries) {
					List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
					if (tenantInfos != null) {
						tenantCounter = tenantCounter + tenantInfos.size();
					}
				}

				if (newRepo) {
					repoCounter++;
				}
				if (newTenants != null) {
					tenantCounter = tenantCounter + newTenants.size();
				}

				// Strictly greater: reaching exactly the maximum is still allowed.
				if (repoCounter > maxNumOfReps || tenantCounter > maxNumOfReps) {
					throw new CmisConstraintException("Number of tenant specific repositories exceeded for account " + account);
				}
			} else if (newRepo) {
				long numOfRepos = countAllRepositoryConfigEntriesOfAccount(account, context);
				long maxNumOfRepos = MongoDbAccountRestrictionHelper.getAccountRestriction(account, context).getMaxNumberOfRepositories();
				// Here reaching the stored maximum already fails. With a limit of 3 and 3 existing
				// repositories, a fourth is refused.
				if (numOfRepos >= maxNumOfRepos) {
					throw new CmisConstraintException("Number of repositories exceeded for account " + account);
				}
			}
		}

	}

	/**
	 * Creates a repository config entry and returns its id. A blank display name falls back to the
	 * unique name, and a null id is replaced by a generated one. Name and id uniqueness are
	 * checked under the global block, then tenants are added, the account quota is checked, and
	 * the entry is inserted and audited.
	 */
	public static String configureRepository(String repositoryUniqueName, String repositoryDisplayName, String description, String appId, RepoKeyAndId repoKeyAndId,
			String certSubject, boolean isAccountPublic, Set<String> tenants, Boolean enableVirusScanner, String virusScannerProfile,
			ContentStorageTypeRestriction contentStorageTypeRestriction, AdditionalRepositorySettings additionalSettings, Integer contentEncryptionKeyLength,
			Boolean isFullTextIndexed, Set<String> fullTextOptions, String repositoryId, EcmContext context) {

		String changeToken = null;

		try {
			if ((repositoryDisplayName == null || repositoryDisplayName.trim().isEmpty()) && repositoryUniqueName != null) {
				repositoryDisplayName = repositoryUniqueName;
			}
			// Parameters are validated before any lookup or block, so invalid key or certificate
			// combinations fail without touching the database.
			validateParams(isAccountPublic, repoKeyAndId, certSubject, additionalSettings, context);

			if (repositoryId == null) {
				repositoryId = EcmUtils.createReverseObjectId(true);
			}

			RepositoryConfigEntryMongo repConfEntry = new RepositoryConfigEntryMongo(context.getAccount(), repositoryId, repositoryUniqueName, repositoryDisplayName,
					description, appId, repoKeyAndId, certSubject, isAccountPublic, enableVirusScanner, virusScannerProfile, contentStorageTypeRestriction,
					isFullTextIndexed, fullTextOptions, additionalSettings);

			// The name is checked once before blocking to fail fast, and again after, because
			// another writer can insert the same name between the first check and the block.
			checkIfRepoWithNameExists(repositoryUniqueName, context);
			changeToken = getConfigEntryAccessor().block(context);
			checkIfRepoWithNameExists(repositoryUniqueName, context);
			checkIfRepoWithIdExists(repositoryId, context);

			// Comes after the lookups because those skip null or blank names. A missing name
			// therefore only fails here, while the block is held.
			if (repositoryUniqueName == null || repositoryUniqueName.isEmpty()) {
				throw new CmisInvalidArgumentException("Parameter unique name is empty");
			}
			if (repositoryUniqueName != null && repositoryUniqueName.length() > MAXIMUM_UNIQUENAME_LENTGH) {
				throw new CmisInvalidArgumentException("Parameter unique name can't have more than " + MAXIMUM_UNIQUENAME_LENTGH + " characters");
			}

			// With no tenants the repository is created as an empty config entry. Tenants can be
			// added later with addTenants.
			if (tenants != null && tenants.size() > 0) {
				repConfEntry.addTenants(tenants, contentEncryptionKeyLength, isFullTextIndexed, fullTextOptions, context);
			}

			String account = repConfEntry.getAccount();
			// newRepo is true, so the repository count includes the one being created.
			checkIfToManyRepositoriesForAccount(account, tenants, true, context);
			getConfigEntryAccessor().syncInsertRepositoryConfigEntry(repConfEntry, changeToken, true, context);

			// AuditLog
			AuditLog.repositoryCreated(context, repositoryId, repositoryUniqueName, repositoryDisplayName, repConfEntry.getVisibility(), appId);
			AuditLog.tenantsAdded(context, repositoryId, repositoryUniqueName, tenants);

			return repositoryId;
		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Same creation flow as configureRepository, but every setting comes from an existing config
	 * entry object. It is inserted as is, after getting a generated id if it has none. No key is
	 * passed to validateParams and only the first certificate subject is checked. Tenants already
	 * in the entry count toward the quota.
	 */
	public static String configureRepositoryForTransfer(RepositoryConfigEntryMongo configEntry, EcmContext context) {

		String changeToken = null;
		String repositoryUniqueName = configEntry.getRepositoryUniqueName();
		String repositoryDisplayName = configEntry.getRepositoryName();
		boolean isAccountPublic = configEntry.isAccountPublic();
		Set<String> tenants = configEntry.getTenants();

		RepoKeyAndId repoKeyAndId = null;
		AdditionalRepositorySettings additionalSettings = configEntry.getAdditionalSettings();
		String firstCertSubject = null;
		if (configEntry.getCertSubjects() != null && !configEntry.getCertSubjects().isEmpty()) {
			// Only the first subject takes part in validation; the other subjects stay in the
			// entry unchanged.
			firstCertSubject = (String) configEntry.getCertSubjects().get(0);
		}
		try {
			if ((repositoryDisplayName == null || repositoryDisplayName.trim().isEmpty()) && repositoryUniqueName != null) {
				repositoryDisplayName = repositoryUniqueName;
			}
			validateParams(isAccountPublic, repoKeyAndId, firstCertSubject, additionalSettings, context);

			if (configEntry.getRepositoryId() == null) {
				String repositoryId = EcmUtils.createReverseObjectId(true);
				configEntry.setRepositoryId(repositoryId);
			}

			checkIfRepoWithNameExists(repositoryUniqueName, context);
			changeToken = getConfigEntryAccessor().block(context);
			checkIfRepoWithNameExists(repositoryUniqueName, context);
			checkIfRepoWithIdExists(configEntry.getRepositoryId(), context);

			if (repositoryUniqueName == null || repositoryUniqueName.isEmpty()) {
				throw new CmisInvalidArgumentException("Parameter unique name is empty");
			}
			if (repositoryUniqueName != null && repositoryUniqueName.length() > MAXIMUM_UNIQUENAME_LENTGH) {
				throw new CmisInvalidArgumentException("Parameter unique name can't have more than " + MAXIMUM_UNIQUENAME_LENTGH + " characters");
			}

			String account = configEntry.getAccount();
			checkIfToManyRepositoriesForAccount(account, tenants, true, context);
			getConfigEntryAccessor().syncInsertRepositoryConfigEntry(configEntry, changeToken, true, context);

			// AuditLog
			AuditLog.repositoryCreated(context, configEntry.getRepositoryId(), repositoryUniqueName, repositoryDisplayName, configEntry.getVisibility(),
					configEntry.getAppId());
			AuditLog.tenantsAdded(context, configEntry.getRepositoryId(), repositoryUniqueName, tenants);

			return configEntry.getRepositoryId();
		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Inserts a config entry received from another system under targetRepositoryId. The entry is
	 * bound to the caller's account, its content storage restriction and full-text settings are
	 * cleared, and its tenants are marked as not separated. Each tenant gets a mixed metadata
	 * database. Audit entries are written after the finally clause.
	 */
	public static void insertRepositoryForTransport(RepositoryConfigEntryMongo remoteRepConfigEntry, String sourceRepositoryId, String targetRepositoryId,
			EcmContext context) {

		String changeToken = null;
		try {
			checkIfRepoWithNameExists(remoteRepConfigEntry.getRepositoryUniqueName(), context);

			remoteRepConfigEntry.setAccount(context.getAccount());
			remoteRepConfigEntry.setContentStorageTypeRestriction(ContentStorageTypeRestriction.NONE);
			remoteRepConfigEntry.setFullTextOptions(null);
			remoteRepConfigEntry.setFullTextSearchEnabled(false);
			remoteRepConfigEntry.setRepositoryId(targetRepositoryId);
			remoteRepConfigEntry.setTenantsSeparated(false);

			List<TenantInfo> tenantInfos = remoteRepConfigEntry.getTenantInfos();
			if (tenantInfos != null) {
				for (TenantInfo tenantInfo : tenantInfos) {
					TenantInfoMongo tenantInfoMongo = (TenantInfoMongo) tenantInfo;
					// Chosen anew for each tenant, so tenants of one repository can land in
					// different mixed databases as collection counts change during the loop.
					String mixedDbName = MongoDbMixedDbHelper.getMixedDbNameWithFewestCollections(context);
					tenantInfoMongo.setDataBaseName(mixedDbName, targetRepositoryId, context);
					tenantInfoMongo.setFullTextIndexed(null);
					tenantInfoMongo.setFullTextOptions(null);
					// Compares the string form of the tenant's root folder id with the source
					// repository id. Only on a match is the root folder remapped to an ObjectId
					// built from the target id, which must then be a valid ObjectId string.
					if (sourceRepositoryId.equals(tenantInfoMongo.getRootFolderId().toString())) {
						tenantInfoMongo.setRootFolderId(new ObjectId(targetRepositoryId));
					}
				}
			}

			getConfigEntryAccessor().syncInsertRepositoryConfigEntry(remoteRepConfigEntry, changeToken, false, context);
		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}

		// AuditLog
		AuditLog.repositoryCreated(context, remoteRepConfigEntry.getRepositoryId(), remoteRepConfigEntry.getRepositoryUniqueName(),
				remoteRepConfigEntry.getRepositoryName(), remoteRepConfigEntry.getVisibility(), remoteRepConfigEntry.getAppId());
		AuditLog.tenantsAdded(context, remoteRepConfigEntry.getRepositoryId(), remoteRepConfigEntry.getRepositoryUniqueName(), remoteRepConfigEntry.getTenants());

	}

	/**
	 * Throws RepositoryAlreadyExistsException, carrying the existing repository id, when a config
	 * entry with this unique name is found. Null or blank names are not looked up at all.
	 */
	private static void checkIfRepoWithNameExists(String repositoryUniqueName, EcmContext context) {
		if (repositoryUniqueName != null && !repositoryUniqueName.trim().isEmpty()) {
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			RepositoryConfigEntryMongo repConfigEntryByUniqueName = getConfigEntryAccessor().getRepositoryConfigEntryByUniqueRepName(repositoryUniqueName, toFetch, context);
			if (repConfigEntryByUniqueName != null) {
				throw new RepositoryAlreadyExistsException("There exists already a configuration entry for the unique repository name: " + repositoryUniqueName,
						repConfigEntryByUniqueName.getRepositoryId());
			}
		}

	}

	/**
	 * Same check by repository id, so a given or generated id cannot overwrite an existing entry.
	 */
	private static void checkIfRepoWithIdExists(String repositoryId, EcmContext context) {
		if (repositoryId != null && !repositoryId.trim().isEmpty()) {
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			RepositoryConfigEntryMongo repConfigEntry = getRepositoryConfigEntryByRepositoryId(repositoryId, toFetch, context);
			if (repConfigEntry != null) {
				throw new RepositoryAlreadyExistsException("There exists already a configuration entry for the repository id: " + repositoryId, repConfigEntry.getRepositoryId());
			}
		}
	}

	/**
	 * Rules enforced: account-public repositories may have neither a key nor a certificate subject
	 * and need an account in the context. No repository may have both a key and a certificate
	 * subject. Any hash profiles in the additional settings must pass EcmUtils.checkHashProfiles.
	 */
	private static void validateParams(boolean isAccountPublic, RepoKeyAndId repoKeyAndId, String certSubject, AdditionalRepositorySettings additionalSettings,
			EcmContext context) {
		if (isAccountPublic) {
			if (repoKeyAndId != null) {
				throw new CmisInvalidArgumentException("Account public repositories could not be protected by a key");
			}
			if (certSubject != null) {
				throw new CmisInvalidArgumentException("Account public repositories could not be protected by a certificate");
			}
			if (context.getAccount() == null) {
				throw new CmisInvalidArgumentException("Account public repositories could only be created for an account");
			}
		}

		if (repoKeyAndId != null && certSubject != null) {
			throw new CmisInvalidArgumentException("It is not allowed to set keys and certifictates for repository ");
		}

		if (additionalSettings != null) {
			List<String> hashProfiles = additionalSettings.getHashProfiles();
			EcmUtils.checkHashProfiles(hashProfiles);
		}
	}

	/**
	 * Removes a repository config entry only when it has no tenants; with tenants it fails, so
	 * they must be removed with removeTenants first. Fetching one tenant is enough to tell whether
	 * any exist.
	 */
	public static void deleteRepositoryEntry(String repositoryId, EcmContext context) {
		String changeToken = null;
		try {
			changeToken = getConfigEntryAccessor().block(context);
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchOneTenant(true);
			RepositoryConfigEntryMongo configEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, true, toFetch, context);
			if (configEntry == null) {
				throw new CmisObjectNotFoundException("no config entry found for repository id : " + repositoryId);
			}

			Set<String> tenants = configEntry.getTenants();
			if (tenants == null || tenants.size() <= 0) {
				getConfigEntryAccessor().syncRemoveRepositoryConfigEntry(repositoryId, changeToken, context);

				// AuditLog
				AuditLog.repositoryDeleted(context, repositoryId, configEntry.getRepositoryUniqueName());
			} else {
				throw Tracer.createCmisRuntimeException("Repository entry could not be deleted because it contains tenants", repositoryId, context, null, false, logger);
			}

		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Removes tenants from a repository under the global block. For each existing tenant, a
	 * deleted-repository record with its database names is written first, so the data can later be
	 * cleaned up or reattached. Then the tenants leave the entry and the cache. The entry is
	 * stored, or removed when no tenant is left. Last, each removed tenant's repository info is
	 * marked for deletion with the current time.
	 */
	public static void removeTenants(String repositoryId, Set<String> tenants, EcmContext context) {
		String changeToken = null;
		try {
			changeToken = getConfigEntryAccessor().block(context);
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchTenantSet(tenants);
			RepositoryConfigEntryMongo repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, context);

			// AuditLog
			AuditLog.aboutToRemoveTenants(context, repositoryId, repConfigEntry.getRepositoryUniqueName(), tenants);

			// record the removed tenant data bases and collect their tenant
			// infos for marking them as deleted later
			List<TenantInfoMongo> tenantsToDeleteRepInfos = new ArrayList<TenantInfoMongo>();
			for (String tenant : tenants) {
				TenantInfoMongo tenantRepositoryInfo = repConfigEntry.getTenantRepositoryInfo(tenant);
				// Tenants not present in the entry are skipped here but still passed to
				// removeTenants and the cache removal below.
				if (tenantRepositoryInfo != null) {
					MongoDbDeletedReposHelper.insert(repConfigEntry.getAccount(), repConfigEntry.getRepositoryId(), repConfigEntry.getRepositoryUniqueName(), tenant,
							System.currentTimeMillis(), tenantRepositoryInfo.getMetaDataDbName(), tenantRepositoryInfo.getCollectionUuid(),
							tenantRepositoryInfo.getContentDbName(), context);
					tenantsToDeleteRepInfos.add(tenantRepositoryInfo);
				}
				// reblock is called with the held token after each tenant, so this loop of
				// database writes keeps working under the same block.
				getConfigEntryAccessor().reblock(changeToken, context);
			}

			repConfigEntry.removeTenants(tenants);

			// drop the cache entries of the removed tenants
			for (String tenant : tenants) {
				String repTenantIndex = getRepTenantIndex(repositoryId, tenant);
				// Removed before the config change is stored, so no request in this process keeps
				// using a removed tenant's cached databases.
				existingDBs.remove(repTenantIndex);
			}

			// For separated tenants the removal is stored as a tenant removal, and the entry is
			// re-read with one tenant to decide whether it became empty. Otherwise the in-memory
			// tenant set decides directly between removing and updating the whole entry.
			if (repConfigEntry.isTenantsSeparated()) {
				RepConfigStoreInfo toStore = new RepConfigStoreInfo();
				toStore.setRemoveTenants(tenants);
				getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, changeToken, context);

				// AuditLog
				AuditLog.tenantsRemoved(context, repositoryId, repConfigEntry.getRepositoryUniqueName(), tenants);

				toFetch = new RepConfigFetchInfo();
				toFetch.setFetchOneTenant(true);
				repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, context);
				if (repConfigEntry.getTenants().isEmpty()) {
					getConfigEntryAccessor().syncRemoveRepositoryConfigEntry(repositoryId, changeToken, context);

					// AuditLog
					AuditLog.repositoryDeleted(context, repositoryId, repConfigEntry.getRepositoryUniqueName());
				}
			} else {
				if (repConfigEntry.getTenants().isEmpty()) {
					getConfigEntryAccessor().syncRemoveRepositoryConfigEntry(repositoryId, changeToken, context);
					// AuditLog
					AuditLog.tenantsRemoved(context, repositoryId, repConfigEntry.getRepositoryUniqueName(), tenants);

					// AuditLog
					AuditLog.repositoryDeleted(context, repositoryId, repConfigEntry.getRepositoryUniqueName());
				} else {
					getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, null, changeToken, context);
					// AuditLog
					AuditLog.tenantsRemoved(context, repositoryId, repConfigEntry.getRepositoryUniqueName(), tenants);
				}
			}

			// Marking happens after the config change and works directly on the master. A tenant
			// whose metadata database no longer exists or has no repository info is skipped.
			// Passing false keeps any cached tenant info, but these cache entries were already
			// removed above.
			for (TenantInfoMongo nextToDelete : tenantsToDeleteRepInfos) {
				Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
				DB metaDataDb = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, nextToDelete.getMetaDataDbName(), context);
				if (metaDataDb != null) {
					DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(nextToDelete, context);
					RepositoryInfoMongo repositoryInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);
					if (repositoryInfo != null) {
						repositoryInfo.setMarkedForDeletion(System.currentTimeMillis());
						updateRepInfo(repositoryInfo, nextToDelete, false, context);
					}
				}
				getConfigEntryAccessor().reblock(changeToken, context);
			}

		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * The lookups below only delegate to ConfigEntryAccessor. They add no cache use, block or
	 * access check, so callers see exactly what the config collection holds.
	 */
	public static List<RepositoryConfigEntryMongo> getRepositoryConfigEntriesByTenant(EcmContext context) {
		return getConfigEntryAccessor().getRepositoryConfigEntriesByTenant(context);
	}

	public static List<RepositoryConfigEntryMongo> getRepositoryConfigEntriesByFullText(EcmContext context) {
		return getConfigEntryAccessor().getRepositoryConfigEntriesByFullText(context);
	}

	public static RepositoryConfigEntryMongo getRepositoryConfigEntryByUniqueRepName(String repositoryUniqueName, RepConfigFetchInfo toFetch, EcmContext context) {
		RepositoryConfigEntryMongo repConfigEntry = getConfigEntryAccessor().getRepositoryConfigEntryByUniqueRepName(repositoryUniqueName, toFetch, context);
		return repConfigEntry;
	}

	/**
	 * Fetches the entry with all its tenants, the complete view needed to change repository-wide
	 * settings.
	 */
	public static RepositoryConfigEntryMongo getRepositoryConfigEntryByRepositoryId(String repositoryId, EcmContext context) {
		RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
		toFetch.setFetchAllTenants(true);
		return getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, true, toFetch, context);
	}

	/**
	 * The caller's fetch info decides which tenants are loaded with the entry.
	 */
	public static RepositoryConfigEntryMongo getRepositoryConfigEntryByRepositoryId(String repositoryId, RepConfigFetchInfo toFetch, EcmContext context) {
		return getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, true, toFetch, context);
	}

	public static Set<String> getAccounts(EcmContext context) {
		return getConfigEntryAccessor().getAccounts(context);
	}

	public static List<RepositoryConfigEntry> findAllRepositoryConfigEntries(boolean includeAllTenants, EcmContext context) {
		return getConfigEntryAccessor().findAllRepositoryConfigEntries(includeAllTenants, context);
	}

	/**
	 * Requests the configuration information of all repositories configured for
	 * the system and returns them as a map.
	 */
	public static HashMap<String, RepositoryConfigEntryMongo> findAllRepositoryConfigEntriesAsMap(EcmContext context) {

		return getConfigEntryAccessor().findAllRepositoryConfigEntriesAsMap(context);
	}

	/**
	 * Also used by the quota check, where the size of the returned list is the account's
	 * repository count.
	 */
	public static List<RepositoryConfigEntryMongo> findAllRepositoryConfigEntriesOfAccount(String account, EcmContext context) {
		return getConfigEntryAccessor().findAllRepositoryConfigEntriesOfAccount(account, context);
	}

	public static List<RepositoryConfigEntryMongo> findAllRepositoryConfigEntriesOfUniqueName(String uniqueName, boolean addTenants, EcmContext context) {

		List<RepositoryConfigEntryMongo> repConfigEntries = getConfigEntryAccessor().findAllRepositoryConfigEntriesOfUniqueName(uniqueName, addTenants, context);

		return repConfigEntries;
	}

	/**
	 * Count used when no per-account maximum is configured and a new repository is being created.
	 */
	public static long countAllRepositoryConfigEntriesOfAccount(String account, EcmContext context) {
		return getConfigEntryAccessor().countAllRepositoryConfigEntriesOfAccount(account, context);
	}

	public static List<RepositoryConfigEntry> findAllConfigEntriesWithRetentionRemoval(EcmContext context) {
		return getConfigEntryAccessor().findAllConfigEntriesWithRetentionRemoval(context);
	}

	// repositoryInfo
	public static RepositoryInfoMongo getRepositoryInfo(String repositoryId, EcmContext context) {

		// Takes the global block if the tenant repository still has to be created.
		return getRepositoryInfo(repositoryId, true, context);
	}

	public static RepositoryInfoMongo getRepositoryInfo(String repositoryId, boolean block, EcmContext context) {
		// ensureExists enforces existence and access. The repository info is then read from the
		// database, not from the cache, so the result reflects the latest stored state. A null
		// read is logged together with the slave-read flag and returned as null.
		CacheInfo cacheInfo = ensureExists(repositoryId, block, context);
		DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(cacheInfo.getTenantInfo(), context);
		RepositoryInfoMongo repositoryInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);
		if (repositoryInfo == null) {
			AbstractTracer.logError(logger, "Repository info is null. Context is read from slaves: " + context.isReadMetaDataFromSlaves(), null, repositoryId, context);
		}
		return repositoryInfo;
	}

	/**
	 * Changes the virus scanner setting of the caller's tenant repository under the global block.
	 * A null profile keeps the stored profile. Allow-failure is kept only while the scanner is
	 * enabled and is forced to false otherwise: enabled=false with allowFailure=true stores
	 * allowFailure false.
	 */
	public static void setVirusProfile(String repositoryId, EcmContext context, boolean enabled, String profile, boolean virusScannerAllowFailure) {
		CacheInfo cacheInfo = ensureExists(repositoryId, context);
		String changeToken = null;
		try {
			changeToken = getConfigEntryAccessor().block(context);

			DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(cacheInfo.getTenantInfo(), context);
			RepositoryInfoMongo repInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);
			// Old values are captured before the change so the audit entry can report both states.
			boolean wasEnabled = repInfo.getAdditionalRepoOrTenantSetting().isVirusScannerEnabled();
			String oldProfile = repInfo.getAdditionalRepoOrTenantSetting().getVirusScannerProfile();
			repInfo.getAdditionalRepoOrTenantSetting().setVirusScannerEnabled(enabled);

			if (profile != null) {
				repInfo.getAdditionalRepoOrTenantSetting().setVirusScannerProfile(profile);
			}
			if (Boolean.TRUE.equals(repInfo.getAdditionalRepoOrTenantSetting().isVirusScannerEnabled())) {
				repInfo.getAdditionalRepoOrTenantSetting().setVirusScannerAllowFailure(virusScannerAllowFailure);
			} else {
				repInfo.getAdditionalRepoOrTenantSetting().setVirusScannerAllowFailure(false);
			}

			// Writes to the database and then refreshes the cached repository info and tenant
			// info, so later requests in this process see the new scanner setting at once.
			updateRepInfo(repInfo, cacheInfo.getTenantInfo(), true, context);

			// AuditLog
			AuditLog.virusScanningChanged(context, repositoryId, context.getTenant(), enabled, wasEnabled, profile, oldProfile);
		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Stores the archive link certificate as given, null included, into the tenant's repository
	 * info under the global block, and updates the cache.
	 */
	public static void setArchiveLinkCert(String repositoryId, EcmContext context, String archiveLinkCert) {
		CacheInfo cacheInfo = ensureExists(repositoryId, context);
		String changeToken = null;
		try {
			changeToken = getConfigEntryAccessor().block(context);
			DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(cacheInfo.getTenantInfo(), context);
			RepositoryInfoMongo repInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);

			repInfo.setArchiveLinkCert(archiveLinkCert);

			updateRepInfo(repInfo, cacheInfo.getTenantInfo(), true, context);
		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Same pattern for the archive link protection value. It is read fresh from the database
	 * before the change, so other fields are not overwritten with cached values.
	 */
	public static void setArchiveLinkProtection(String repositoryId, EcmContext context, String archiveLinkProtection) {
		CacheInfo cacheInfo = ensureExists(repositoryId, context);
		String changeToken = null;
		try {
			changeToken = getConfigEntryAccessor().block(context);

			DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(cacheInfo.getTenantInfo(), context);
			RepositoryInfoMongo repInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);

			repInfo.setArchiveLinkProtection(archiveLinkProtection);

			updateRepInfo(repInfo, cacheInfo.getTenantInfo(), true, context);
		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Switches full-text search on or off for the whole repository. The config entry changes
	 * first: options are verified when enabling and cleared when disabling. Then each tenant is
	 * switched with an admin context of that tenant. Tenants already in the requested state are
	 * skipped without error because throwException is false.
	 */
	public static void enableFullTextSearchForRepo(String repositoryId, boolean enable, Set<String> fullTextOptions, EcmContext context) {

		String globalChangeToken = null;
		try {
			globalChangeToken = getConfigEntryAccessor().block(context);

			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchAllTenants(true);
			RepositoryConfigEntryMongo repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, true, toFetch, context);

			// set FullText enabled in RepositoryConfigEntry
			repConfigEntry.setFullTextSearchEnabled(enable);

			// set FullTextOptions in RepositoryConfigEntry
			if (enable) {
				PersistenceUtils.verifyFullTextOptions(fullTextOptions);
				repConfigEntry.setFullTextOptions(fullTextOptions);
			} else
				repConfigEntry.setFullTextOptions(null);

			// update repConfigEntry
			RepConfigStoreInfo toStore = new RepConfigStoreInfo();
			toStore.setStoreRepConfig(true);
			getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, globalChangeToken, context);

			// set fullTextIndexed and fullTextOptions in TenantInfo for each
			// tenant
			List<TenantInfo> tenantInfos = repConfigEntry.getTenantInfos();
			if (tenantInfos != null) {
				for (TenantInfo tenantInfo : tenantInfos) {
					EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantInfo.getTenantId());
					boolean throwException = false; // don't throw an exception
													// if
													// full text search for tenant
													// is enabled or disabled
													// already
					CacheInfo cacheInfo = ensureExists(repositoryId, false, tenantContext);
					enableFullTextSearchPrivate(repositoryId, fullTextOptions, enable, throwException, cacheInfo, tenantContext);
					// Called with the held token after each tenant, so the loop keeps working
					// under the same block across all tenants.
					getConfigEntryAccessor().reblock(globalChangeToken, context);
				}
			}
		} finally {
			if (globalChangeToken != null) {
				getConfigEntryAccessor().unblock(globalChangeToken, context);
			}
		}
	}

	/**
	 * Tenant-level switch. Unlike the repository-wide method, enabling an already enabled tenant
	 * throws. Only the tenant info and repository info change; the config entry's repository-wide
	 * full-text flag is left as it is.
	 */
	public static void enableFullTextSearch(String repositoryId, Set<String> fullTextOptions, boolean enable, EcmContext tenantContext) {

		String globalChangeToken = null;
		try {
			globalChangeToken = getConfigEntryAccessor().block(tenantContext);

			boolean throwException = true; // throw an exception if full text
											// search
											// for tenant is enabled already
			CacheInfo cacheInfo = ensureExists(repositoryId, false, tenantContext);

			if (enable)
				PersistenceUtils.verifyFullTextOptions(fullTextOptions);

			enableFullTextSearchPrivate(repositoryId, fullTextOptions, enable, throwException, cacheInfo, tenantContext);
		} finally {
			if (globalChangeToken != null) {
				getConfigEntryAccessor().unblock(globalChangeToken, tenantContext);
			}
		}
	}

	/**
	 * Adds or removes one excluded MIME pattern for the context's tenant. The list in the config
	 * tenant info is changed and stored, then a copy is written into the repository info. Adding a
	 * pattern already present, or removing one that is absent, leaves the list unchanged, but both
	 * records are still stored.
	 */
	public static void fullTextIncludeExcludeMimeTypeForTenantRepo(String repositoryId, String excludeMimeTypePattern, boolean add, EcmContext tenantContext) {
		String tenant = tenantContext.getTenant();
		String globalChangeToken = null;
		try {
			globalChangeToken = getConfigEntryAccessor().block(tenantContext);

			CacheInfo cacheInfo = ensureExists(repositoryId, false, tenantContext);

			// get repInfo from tenantInfo
			DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(cacheInfo.getTenantInfo(), tenantContext);
			RepositoryInfoMongo repInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, tenantContext);

			// get repConfig-tenantInfo
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchTenant(tenant);
			RepositoryConfigEntryMongo repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, tenantContext);
			TenantInfoMongo tenantInfo = repConfigEntry.getTenantRepositoryInfo(tenant);

			// add/remove the pattern in the tenantinfo of repositoryConfig
			List<String> excludeMimePatternList = tenantInfo.getAdditionalTenantRepoSettings().getFullTextTenantExcludedMimesPattern();
			// A tenant without a list starts with an empty one, so the first add works and a
			// remove on it does nothing.
			if (excludeMimePatternList == null) {
				excludeMimePatternList = new LinkedList<String>();
			}
			if (add && !excludeMimePatternList.contains(excludeMimeTypePattern)) {
				excludeMimePatternList.add(excludeMimeTypePattern);
			} else if (!add) {
				excludeMimePatternList.remove(excludeMimeTypePattern);
			}

			tenantInfo.getAdditionalTenantRepoSettings().setFullTextTenantExcludedMimesPattern(excludeMimePatternList);

			// store repositoryConfig
			RepConfigStoreInfo toStore = new RepConfigStoreInfo();
			toStore.setUpdateTenant(tenant);
			getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, globalChangeToken, tenantContext);

			// add/remove the pattern in the repInfo too
			repInfo.getAdditionalTenantRepoSettings().setFullTextTenantExcludedMimesPattern(new LinkedList<String>(excludeMimePatternList));

			// store repInfo
			updateRepInfo(repInfo, tenantInfo, true, tenantContext);

		} finally {
			if (globalChangeToken != null) {
				getConfigEntryAccessor().unblock(globalChangeToken, tenantContext);
			}
		}
	}

	/**
	 * Renames a tenant of a repository; the new tenant must not have an entry yet. The repository
	 * info is updated through the old tenant's context. Then the config entry's tenant info is
	 * switched to the new id, a last-write marker is written for the new tenant, and the old cache
	 * entry is dropped. The new tenant is loaded on its next request.
	 */
	public static void changeTenant(String repositoryId, String oldTenant, String newTenant, EcmContext adminContext) {

		// Both admin contexts copy the caller's master counter, so their reads and writes follow
		// the same master routing as the admin context.
		EcmContext oldTenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(oldTenant, adminContext);
		EcmContext newTenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(newTenant, adminContext);
		String globalChangeToken = null;
		try {

			// lock repositoryConfig collection
			globalChangeToken = getConfigEntryAccessor().block(adminContext);

			// newTenant should not exist yet
			RepositoryConfigEntryMongo configEntry = getConfigEntryAccessor().getRepositoryConfigEntryByTenant(newTenantContext.getTenant(), repositoryId, newTenantContext);
			// Checked under the block, so two concurrent renames cannot both claim the same new
			// tenant.
			if (configEntry != null)
				throw new CmisInvalidArgumentException("Tenant " + newTenant + " for repository " + repositoryId + " already exist");

			CacheInfo cacheInfo = ensureExists(repositoryId, false, oldTenantContext);

			// change the tenant in repInfo
			DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(cacheInfo.getTenantInfo(), oldTenantContext);
			RepositoryInfoMongo repInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, oldTenantContext);
			repInfo.setTenant(newTenant);
			updateRepInfo(repInfo, cacheInfo.getTenantInfo(), true, oldTenantContext);

			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchTenant(oldTenant);
			RepositoryConfigEntryMongo repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, oldTenantContext);

			TenantInfoMongo tenantInfo = repConfigEntry.getTenantRepositoryInfo(oldTenant);
			// The tenant id is changed on the fetched tenant info, and setSwitchTenant records the
			// old key so the stored entry moves the data from the old key to the new one.
			if (tenantInfo == null)
				throw new CmisInvalidArgumentException("Tenant " + oldTenant + " for repository " + repositoryId + " does not exist");

			// change tenantId in tenant info
			tenantInfo.setTenantId(newTenant);

			// switch the tenant key in the repository config
			RepConfigStoreInfo toStore = new RepConfigStoreInfo();
			toStore.setSwitchTenant(oldTenant, tenantInfo);
			getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, globalChangeToken, oldTenantContext);

			MongoDbLastWriteMarkerHelper.insert(repositoryId, newTenant, newTenantContext);

			String repTenantIndex = getRepTenantIndex(repositoryId, oldTenant);
			existingDBs.remove(repTenantIndex);

		} finally {
			if (globalChangeToken != null) {
				getConfigEntryAccessor().unblock(globalChangeToken, adminContext);
			}
		}
	}

	/**
	 * Takes the per-tenant repository sync block, of the modify-types subtype, with a new random
	 * id, on top of any global block, and then enables or disables. The change token from the
	 * returned sync entry is released, and only when blocking returned an entry.
	 */
	private static void enableFullTextSearchPrivate(String repositoryId, Set<String> fullTextOptions, boolean enable, boolean throwException, CacheInfo cacheInfo,
			EcmContext tenantContext) {
		String changeToken = null;
		try {
			TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
			RepositorySyncEntryMongo copyOfEntry = MongoDbRepositorySyncHelper.blockForTenantRepo(repositoryId, tenantInfo.getTenantId(), ObjectId.get().toString(),
					MongoDbRepositorySyncHelper.SUBTYPE_MODIFY_TYPES, tenantContext);
			changeToken = copyOfEntry.getChangeToken();
			if (enable) {
				enableFullTextSearch(repositoryId, cacheInfo, fullTextOptions, throwException, changeToken, tenantContext);
			} else {
				disableFullTextSearch(repositoryId, cacheInfo, changeToken, tenantContext);
			}
		} finally {
			if (changeToken != null) {
				MongoDbRepositorySyncHelper.unblockForTenantRepo(repositoryId, tenantContext.getTenant(), changeToken, tenantContext);
			}
		}
	}

	/**
	 * Requests a reindex by setting the deindex marker time to 0, while keeping the marker's
	 * change token and error retrigger time and storing the main-server-only flag. The repository
	 * info and the tenant info must both have full text enabled. No document is indexed by this
	 * method itself.
	 */
	public static void reindex(String repositoryId, boolean reindexOnMainServerOnly, EcmContext context) {
		String changeToken = null;
		try {
			changeToken = getConfigEntryAccessor().block(context);

			CacheInfo cacheInfo = ensureExists(repositoryId, false, context);

			// get repInfo from tenantInfo
			DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(cacheInfo.getTenantInfo(), context);
			RepositoryInfoMongo repInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);

			// get repConfig-tenantInfo
			String tenant = context.getTenant();
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchTenant(tenant);
			RepositoryConfigEntryMongo repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, context);
			TenantInfoMongo tenantInfo = repConfigEntry.getTenantRepositoryInfo(tenant);

			// Both records are checked because they are stored separately, and either one lacking
			// the full-text timestamp means no search space is set up.
			if (repInfo.getFullTextIndexed() == null || tenantInfo.getFullTextIndexed() == null) {
				throw Tracer.createInvalidArgumentException(
						"full text search not enabled - repInfo: " + repInfo.getFullTextIndexed() + " - tenantInfo: " + tenantInfo.getFullTextIndexed(), repositoryId,
						context, null);
			}

			DeindexCollectionLastSyncDate marker = MongoDbDeindexCollHelper.getLastSyncDate(tenantInfo, context);

			MongoDbDeindexCollHelper.updateLastSyncDate(repInfo.getId(), tenantInfo, marker.getChangeToken(), 0, reindexOnMainServerOnly, marker.getRetriggerErrorsTime(),
					context);

		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Same checks as reindex. The marker keeps its token, time and main-server flag, and only the
	 * error retrigger time is set to now.
	 */
	public static void retriggerErrorsElasticSearch(String repositoryId, EcmContext context) {
		String changeToken = null;
		try {
			changeToken = getConfigEntryAccessor().block(context);

			CacheInfo cacheInfo = ensureExists(repositoryId, false, context);

			// get repInfo from tenantInfo
			DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(cacheInfo.getTenantInfo(), context);
			RepositoryInfoMongo repInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);

			// get repConfig-tenantInfo
			String tenant = context.getTenant();
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchTenant(tenant);
			RepositoryConfigEntryMongo repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, context);
			TenantInfoMongo tenantInfo = repConfigEntry.getTenantRepositoryInfo(tenant);

			if (repInfo.getFullTextIndexed() == null || tenantInfo.getFullTextIndexed() == null) {
				throw Tracer.createInvalidArgumentException(
						"full text search not enabled - repInfo: " + repInfo.getFullTextIndexed() + " - tenantInfo: " + tenantInfo.getFullTextIndexed(), repositoryId,
						context, null);
			}

			DeindexCollectionLastSyncDate marker = MongoDbDeindexCollHelper.getLastSyncDate(tenantInfo, context);

			MongoDbDeindexCollHelper.updateLastSyncDate(repInfo.getId(), tenantInfo, marker.getChangeToken(), marker.getMarkerTime(), marker.isReindexOnMainServerOnly(),
					System.currentTimeMillis(), context);

		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Runs with the per-tenant sync token. The full-text fields are cleared in the repository info
	 * and the tenant info, and the repository info is stored. The search space and deindex
	 * collection are deleted next, and the tenant info is stored in the config entry last.
	 */
	private static void disableFullTextSearch(String repositoryId, CacheInfo cacheInfo, String changeToken, EcmContext context) {
		DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(cacheInfo.getTenantInfo(), context);
		RepositoryInfoMongo repInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);

		String tenant = context.getTenant();
		RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
		toFetch.setFetchTenant(tenant);
		RepositoryConfigEntryMongo repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, context);
		TenantInfoMongo tenantInfo = repConfigEntry.getTenantRepositoryInfo(tenant);

		// set FullTextIndexed and FullTextOptions to null in repInfo of
		// repository and tenant
		repInfo.setFullTextIndexed(null);
		repInfo.setFullTextOptions(null);
		tenantInfo.setFullTextIndexed(null);
		tenantInfo.setFullTextOptions(null);
		updateRepInfo(repInfo, tenantInfo, true, context);

		// delete space and deindex collection
		PersistenceWrapper.deleteSpace(tenantInfo.getContentDbName(), System.currentTimeMillis(), context);
		MongoDbDeindexCollHelper.dropCollection(repInfo, tenantInfo, context);

		// update repositoryConfig
		RepConfigStoreInfo toStore = new RepConfigStoreInfo();
		toStore.setUpdateTenant(tenant);
		getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, changeToken, context);

		// AuditLog
		AuditLog.fullTextChanged(context, repositoryId, tenant, false, true);
	}

	/**
	 * Enables only when the repository info has no full-text timestamp. A single timestamp is used
	 * for deleting the old space, creating the new one and both stored fullTextIndexed values, so
	 * every record names the same space. When already enabled, it either throws or does nothing,
	 * depending on throwException.
	 */
	private static void enableFullTextSearch(String repositoryId, CacheInfo cacheInfo, Set<String> fullTextOptions, boolean throwException, String changeToken,
			EcmContext tenantContext) {
		DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(cacheInfo.getTenantInfo(), tenantContext);
		RepositoryInfoMongo repInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, tenantContext);
		Long oldFullTextSearch = repInfo.getFullTextIndexed();

		if (oldFullTextSearch == null) {

			String tenant = tenantContext.getTenant();
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchTenant(tenant);
			RepositoryConfigEntryMongo repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, tenantContext);
			long currentTimeMillis = System.currentTimeMillis();

			// enable full text search
			TenantInfoMongo tenantInfo = repConfigEntry.getTenantRepositoryInfo(tenant);
			// Any old space for this content database is deleted before the new one is created
			// from the tenant's current type definitions.
			PersistenceWrapper.deleteSpace(tenantInfo.getContentDbName(), currentTimeMillis, tenantContext);
			List<TypeDefinition> types = TypeCache.getInstance().getTypeDefinitionsAsList(repositoryId, tenantInfo, tenantContext);
			PersistenceWrapper.createSpace(tenantInfo.getContentDbName(), currentTimeMillis, fullTextOptions, types, tenantContext);

			// set fullTextIndexed and fullTextOptions in tenantInfo
			tenantInfo.setFullTextIndexed(currentTimeMillis);
			tenantInfo.setFullTextOptions(fullTextOptions);
			RepConfigStoreInfo toStore = new RepConfigStoreInfo();
			toStore.setUpdateTenant(tenant);
			getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, changeToken, tenantContext);

			// set fullTextIndexed and fullTextOptions in repInfo too
			repInfo.setFullTextIndexed(currentTimeMillis);
			repInfo.setFullTextOptions(fullTextOptions);

			// initialize deindexCollection
			MongoDbDeindexCollHelper.initDeindexCollection(repInfo, tenantInfo, tenantContext);

			// ensure the metadata indexes asynchronously
			MongoDbMetaDataIndexer.ensureIndexesMetaDataAsync(repositoryId, tenantInfo, repInfo, tenantContext);

			// update repInfo
			updateRepInfo(repInfo, tenantInfo, true, tenantContext);

			// AuditLog
			AuditLog.fullTextChanged(tenantContext, repositoryId, tenant, true, false);

		} else if (throwException) {
			// Reached only when full text was already enabled and the caller asked for an error.
			// The repository-wide switch passes false to skip such tenants quietly.
			throw Tracer.createInvalidArgumentException("full text search already enabled", repositoryId, tenantContext, null);
		}
	}

	// stores the repository info and updates the cached copy
	public static void updateRepInfo(RepositoryInfoMongo repositoryInfo, TenantInfoMongo tenantInfo, boolean alsoUpdateTenantInCache, EcmContext context) {
		// The database write comes first. The cache is updated only after it returns, so a failing
		// write leaves the cache unchanged. With alsoUpdateTenantInCache false the cached tenant
		// info is kept, as in reattachDb, which passes a tenant info built only from database
		// names.
		DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(tenantInfo, context);
		MongoDbRepositoryInfoHelper.syncUpdate(tenantInfo, repositoryInfo, repInfoColl, context);
		updateRepInfoCache(tenantInfo, repositoryInfo, alsoUpdateTenantInCache);
	}

	// account settings
	public static void enableProfiling(List<String> userList, Long border, Boolean enabled, EcmContext context) {
		// The account-level settings below are stored by ConfigEntryAccessor without taking the
		// global block of this class.
		getConfigEntryAccessor().enableProfiling(userList, border, enabled, context);
	}

	public static void addAccountMapping(String accountToMap, String application, String accountToBeMappedOn, EcmContext context) {
		getConfigEntryAccessor().addAccountMapping(accountToMap, application, accountToBeMappedOn, context);
	}

	public static void addDisableQuota(String account, EcmContext context) {
		getConfigEntryAccessor().addDisableQuota(account, context);
	}

	public static void removeAccountMapping(String accountToMap, String application, EcmContext context) {
		getConfigEntryAccessor().removeAccountMapping(accountToMap, application, context);
	}

	public static void removeDisableQuota(String account, EcmContext context) {
		getConfigEntryAccessor().removeDisableQuota(account, context);
	}

	public static HashMap<String, HashMap<String, String>> getAccountMapping(EcmContext context) {
		return getConfigEntryAccessor().getAccountMapping(context);
	}

	public static List<String> getDisableQuota(EcmContext context) {
		return getConfigEntryAccessor().getDisableQuota(context);
	}

	/**
	 * Fetches from cache or else from the data base the content data base name
	 * for the repository info for the user and user's tenant.
	 */
	public static String getContentDbName(String repositoryId, EcmContext context) {
		// Goes through ensureExists, so an unknown repository or denied access throws instead of
		// returning null.
		CacheInfo cacheInfo = ensureExists(repositoryId, context);

		return cacheInfo.getTenantInfo().getContentDbName();
	}

	/**
	 * Fetches from cache or else from the data base the metaData data base name
	 * for the repository info for the user and user's tenant.
	 */
	public static String getMetaDataDbName(String repositoryId, EcmContext context) {
		// Served from the cache entry's tenant info. After a tenant change or reattach, the new
		// names appear once the old entry is dropped or refreshed.
		CacheInfo cacheInfo = ensureExists(repositoryId, context);

		return cacheInfo.getTenantInfo().getMetaDataDbName();
	}

	/**
	 * Fetches from cache or else from the data base the repository info for the
	 * user and user's tenant.
	 */
	public static CacheInfo getCacheInfo(String repositoryId, EcmContext context) {
		// Same path as the name getters. The entry returned is the live cached object, also
		// changed by updateRepInfoCache.
		CacheInfo cacheInfo = ensureExists(repositoryId, context);

		return cacheInfo;
	}

	public static RepositoryInfoMongo getRepositoryInfoFromDbName(TenantInfoMongo tenantInfo, EcmContext context) {
		// No cache and no access check: reads the repository info straight from the collection
		// that the tenant info's database names point to. reattachDb relies on this with a tenant
		// info holding only those names.
		DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection(tenantInfo, context);
		return MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);
	}

	// cleaner operations
	public static List<DbStatistic> removeNotReferencedDbsOrColls(List<DbStatistic> statistics, long sleepBetween, EcmContext context) {

		// Drops databases or collections that the statistics mark as "notReferenced", content
		// databases before metadata databases, and returns those actually dropped. Each candidate
		// is checked again against the current config entries; one still referenced is logged as
		// an error and kept. An optional pause separates the drops. A null or empty list returns
		// an empty result.
		ArrayList<DbStatistic> result = new ArrayList<DbStatistic>();
		if (statistics == null || statistics.size() == 0) {
			return result;
		}

		// content data bases first, then the metadata data bases
		List<DbStatistic> notReferenced = new ArrayList<DbStatistic>();
		for (DbStatistic dbStatistic : statistics) {
			if ("notReferenced".equals(dbStatistic.getDbStatus()) && !dbStatistic.isMetaData()) {
				notReferenced.add(dbStatistic);
			}
		}
		for (DbStatistic dbStatistic : statistics) {
			if ("notReferenced".equals(dbStatistic.getDbStatus()) && dbStatistic.isMetaData()) {
				notReferenced.add(dbStatistic);
			}
		}
		if (notReferenced.size() > 0) {
			// All config entries with all tenants are loaded once and reused to check every
			// candidate.
			List<RepositoryConfigEntry> allRepConfigEntries = getConfigEntryAccessor().findAllRepositoryConfigEntries(true, context);

			Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);

			boolean referenced;

			for (DbStatistic next : notReferenced) {
				String dbName = next.getDbName();
				// The content store flag is the inverse of "stored in MongoDB" and chooses where
				// ContentDispatcher drops the content.
				Boolean useContentStore = !next.isStoredInMongoDb();
				referenced = isReferenced(next, allRepConfigEntries);

				if (referenced) {
					Tracer.logError(logger, "referenced data base tried to delete: " + dbName + " - collection uuid: " + next.getUuidForCollections(), null,
							next.getRepositoryId(), context);
				} else {
					Tracer.logWarning(logger, "unreferenced data base deleted: " + dbName + " - collection uuid: " + next.getUuidForCollections() + " - account: "
							+ next.getAccount() + " - repositoryUniqueName: " + next.getRepositoryUniqueName() + " - tenant: " + next.getTenant() + " - isMetaData: "
							+ next.isMetaData() + " - isStoredInMongoDb: " + next.isStoredInMongoDb(), null);

					// A content database loses its search space and then its content. Any other
					// name is treated as a metadata database, which is dropped as a whole or only
					// its uuid collections.
					if (EcmUtils.isContentDbName(dbName)) {
						PersistenceWrapper.deleteSpace(dbName, System.currentTimeMillis(), context);
						ContentDispatcher.dropDataBase(dbName, useContentStore, context);
					} else {
						MongoDbWriter.dropDataBaseOrCollections(mongoMaster, next.getRepositoryId(), dbName, next.getUuidForCollections(), context);
					}
					result.add(next);
					if (sleepBetween > 0) {
						EcmUtils.sleep(sleepBetween);
					}
				}
			}
		}
		return result;
	}

	/**
	 * A statistic counts as referenced when a config entry of the same repository has a tenant
	 * whose content database name matches. It also counts when the metadata database name matches
	 * with an equal collection uuid, both null counting as equal. Example: tenant metadata
	 * database "m1" with uuid "A", statistic for "m1" with uuid "B": not referenced, because a
	 * shared metadata database holds collections of several repositories.
	 */
	private static boolean isReferenced(DbStatistic next, List<RepositoryConfigEntry> allRepConfigEntries) {
		String dbName = next.getDbName();
		String repId = next.getRepositoryId();

		for (RepositoryConfigEntry nextConfigEntry : allRepConfigEntries) {

			if (repId.equals(nextConfigEntry.getRepositoryId())) {

				List<TenantInfo> tenantInfos = nextConfigEntry.getTenantInfos();

				for (TenantInfo nextTenantInfo : tenantInfos) {
					if (nextTenantInfo.getMetaDataDbName().equals(dbName)) {
						String collectionUuid1 = ((TenantInfoMongo) nextTenantInfo).getCollectionUuid();
						String collectionUuid2 = next.getUuidForCollections();
						if (collectionUuid1 == null && collectionUuid2 == null) {
							return true;
						} else if (collectionUuid1 != null && collectionUuid1.equals(collectionUuid2)) {
							return true;
						}
						// otherwise ignore, because two collections are
						// used
						// from
						// different repositories
					} else if (nextTenantInfo.getContentDbName().equals(dbName)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Periodic maintenance. Cache entries unused for more than ten hours are evicted together with
	 * their type model cache, then the shared sync steps run. Keys are collected first and removed
	 * in a second pass, and each key is read again before removal, so an entry removed meanwhile
	 * is skipped for the type cache.
	 */
	protected static void syncOperations(boolean ensureIndexes) {

		// removes cache entries not used for more than ten hours
		Set<String> keysToRemove = new HashSet<String>();
		for (String nextKey : existingDBs.keySet()) {
			CacheInfo cacheInfo = existingDBs.get(nextKey);
			if (cacheInfo == null || System.currentTimeMillis() - cacheInfo.getLastUsedTime() > TEN_HOURS) {
				keysToRemove.add(nextKey);
			}
		}

		for (String nextKeyToRemove : keysToRemove) {
			CacheInfo cacheInfo = existingDBs.get(nextKeyToRemove);
			if (cacheInfo != null) {
				TypeCache.getInstance().clearModelCache(cacheInfo.getRepositoryId(), cacheInfo.getTenantInfo().getTenantId());
			}
			existingDBs.remove(nextKeyToRemove);
		}

		syncOperationsAlsoForStartup(ensureIndexes, false);
	}

	/**
	 * Refreshes base settings with an admin master context. When asked, it also ensures the
	 * indexes of every shared system collection, including those of the disaster recovery,
	 * multi-data-center and transfer managers. Startup calls it with isStartup true.
	 */
	public static void syncOperationsAlsoForStartup(boolean ensureIndexes, boolean isStartup) {

		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

		getConfigEntryAccessor().updateBaseSettings(isStartup, context);

		if (ensureIndexes) {
			MongoDbRepositoryConfigHelper.ensuresIndexesForRepositoriesCollection(context);
			MongoDbLastWriteMarkerHelper.ensuresIndexesForWriteMarkerCollection(context);
			MongoDbStatCacheHelper.ensuresIndexe(context);
			MongoDbRepositoryTypesHelper.ensureIndexes(context);
			MongoDbMixedDbHelper.ensuresIndexesForMixedDbCollection(context);
			MongoDbRepositorySyncHelper.ensuresIndexesForRepositorySyncHelper(context);
			MongoDbTransportHistoryHelper.ensuresIndexesForTransportHistoryHelper(context);
			MongoDbAccountRestrictionHelper.ensuresIndexesForAccountRestrictionCollection(context);
			MongoDbExternalConfigHelper.ensuresIndexesForExternalConfigHelper(context);
			MongoDbInternalConfigHelper.ensuresIndexesForInternalConfigHelper(context);
			MongoDbDeletedReposHelper.ensuresIndexesForDeletedReposHelper(context);
			MongoDbTaskBlockingHelper.ensuresIndexes(context);
			SimpleDrManager.ensureIndexes(context);
			MultiDcManager.ensureIndexes(context);
			TransferManager.ensureIndexes(context);
		}
	}

	// methods for the Monitor
	public static void setConfig(Dictionary<String, String> config) {
		// The monitor methods below pass straight through to MongoDbHelper, EcmConfig or
		// MongoDbWriter, with no block and no cache involvement.
		MongoDbHelper.setConfig(config);
	}

	public static Dictionary<String, String> getConfig() {
		return MongoDbHelper.getConfig();
	}

	public static List<String> getEcmStatus(boolean advanced) {
		return MongoDbHelper.getEcmStatus(advanced);
	}

	public static boolean isBlockedTenantRepo(String account, String repositoryId, String tenant, String user) {
		return EcmConfig.isBlockedTenantRepo(account, repositoryId, tenant, user);
	}

	public static Long getDelayedOfTenantRepo(String repositoryId, String tenant) {
		return EcmConfig.getDelayedOfTenantRepo(repositoryId, tenant);
	}

	public static Long getMaxNumOfParallelRequests(String repositoryId, String tenant) {
		return EcmConfig.getMaxNumOfParallelRequests(repositoryId, tenant);
	}

	/**
	 * Write-blocking a content database is what later makes ensureExistsInternal refuse to create
	 * a repository on it and lets removeBlockedDbs drop it.
	 */
	public static boolean writeBlockDb(String contentDbName, Integer timeToWait, EcmContext context) {
		return MongoDbWriter.block(contentDbName, timeToWait, context);
	}

	public static void writeUnblockDb(String contentDbName, EcmContext context) {
		MongoDbWriter.unblock(contentDbName, context);
	}

	public static List<String> writeBlockList(EcmContext context) {
		return MongoDbWriter.writeBlockList(context);
	}

	public static boolean isWriteBlockedDb(String contentDbName, EcmContext context) {
		return MongoDbWriter.isWriteBlockedDb(contentDbName, context);
	}

	/**
	 * Permanently drops a write-blocked content database together with its metadata database or
	 * collections. The name must be a content database name and currently blocked. Content is
	 * dropped for the non-store case and, when a content path is configured, again for the content
	 * store. Each step runs even if an earlier one failed; the last exception caught is rethrown
	 * at the end.
	 */
	public static void removeBlockedDbs(String contentDbName, boolean contentStoreDeletion, EcmContext context) {
		if (!EcmUtils.isContentDbName(contentDbName)) {
			throw new CmisInvalidArgumentException("content db name is not valid: " + contentDbName);
		}

		if (!isWriteBlockedDb(contentDbName, context)) {
			throw new CmisInvalidArgumentException("content db name is not blocked: " + contentDbName);
		}

		RuntimeException exceptionHolder = null;

		try {
			Mongo mongoForLongRequests = EcmConfigForMongoDbMaster.getMongoForLongRequests(context);
			MixedDataBaseInfos mongoDbInfos = MixedDataBaseInfos.getAllDbInfosFromMetaDataMongo(mongoForLongRequests, context);

			// The repository id is taken from the content database name to find the metadata
			// database and collection uuid that belong to it. With no match, only content is
			// dropped.
			MixedDataBaseInfos.MetaDataDbInfo metaDataInfo = mongoDbInfos.getMetaDataDbInfosForContentDbName(EcmUtils.getRepositoryIdFromDbName(contentDbName), contentDbName);
			if (metaDataInfo != null) {
				Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
				MongoDbWriter.dropBlockedDataBaseOrCollections(mongoMaster, metaDataInfo.getMetaDataDbName(), metaDataInfo.getUuidForCollection(), context);
			}
		} catch (RuntimeException e) {
			exceptionHolder = e;
		}

		boolean useContentStore = false;
		try {
			ContentDispatcher.dropBlockedDb(contentDbName, useContentStore, contentStoreDeletion, context);
		} catch (RuntimeException e) {
			exceptionHolder = e;
		}

		if (EcmConfig.getContentPath() != null) {
			try {
				useContentStore = true;
				ContentDispatcher.dropBlockedDb(contentDbName, useContentStore, contentStoreDeletion, context);
			} catch (RuntimeException e) {
				exceptionHolder = e;
			}
		}

		if (exceptionHolder != null) {
			throw Tracer.createCmisRuntimeException(exceptionHolder.getMessage(), null, context, exceptionHolder, logger);
		}

	}

	/**
	 * Every access to the config collection goes through this one shared instance.
	 */
	private static ConfigEntryAccessor getConfigEntryAccessor() {
		return configEntryAccessor;
	}

	// extracts from the content db names, the repositoryId, and fetches other
	// tenant specific information to perform a reattach of a repository
	public static void reattachDbs(List<String> contentDbNames, boolean failFast, EcmCommandInterpreter intr, EcmContext context) {

		// lock repositoryConfig collection
		String changeToken = null;

		try {

			// The global block is taken once for the whole batch, because each reattach writes
			// config entries, and it is released in the finally clause.
			changeToken = getConfigEntryAccessor().block(context);

			// Database infos are read once from the long-request connection and reused for every
			// name in the batch.
			Mongo mongoForLongRequests = EcmConfigForMongoDbMaster.getMongoForLongRequests(context);
			MixedDataBaseInfos mongoDbInfos = MixedDataBaseInfos.getAllDbInfosFromMetaDataMongo(mongoForLongRequests, context);

			for (String contentDbName : contentDbNames) {
				// reblock is called with the held token before each database, so a long batch
				// keeps working under the same block.
				getConfigEntryAccessor().reblock(changeToken, context);

				try {
					reattachDb(contentDbName, mongoDbInfos, changeToken, context);
					if (intr != null) {
						intr.println("attached: " + contentDbName);
					}
				} catch (Exception e) {
					// With failFast the first error ends the batch, and databases already attached
					// stay attached. Otherwise the error is logged and printed, and the next
					// database is tried.
					if (failFast) {
						throw e;
					}
					Tracer.logError(logger, "reattachDbs failed for " + contentDbName, e, null, context);
					if (intr != null) {
						intr.println("failed: " + contentDbName + " - reason: " + e.getMessage());
					}
				}
			}
		} catch (RuntimeException e) {
			// Runtime exceptions pass through unchanged. Checked exceptions from reattachDb are
			// wrapped into a CMIS runtime exception.
			throw e;
		} catch (Exception e) {
			throw Tracer.createCmisRuntimeException(null, null, context, e, logger);
		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	// the changeToken is used to block concurrent writes to the repositoryConfig
	// collection
	private static RepositoryInfoMongo reattachDb(String contentDbName, MixedDataBaseInfos mongoDbInfos, String changeToken, EcmContext context)
			throws PasswordException, GeneralSecurityException, IOException {

		// Only databases recorded as deleted within the content removal delay can be reattached.
		// The last deletion entry must be younger than EcmConfig.getContentRemovalDelay().
		// Example: with a delay of 86,400,000 and a deletion 90,000,000 ms ago the request is
		// rejected.
		if (!EcmUtils.isContentDbName(contentDbName)) {
			throw new CmisInvalidArgumentException("content db name is wrong: " + contentDbName);
		}

		List<DeletedRepoEntry> deletionEntries = MongoDbDeletedReposHelper.getEntriesForContentDbName(contentDbName, context);

		if (deletionEntries.size() == 0) {
			throw new CmisInvalidArgumentException("content db name was not deleted during the content deletion period: " + contentDbName);
		}

		// The last record in the returned list is taken as the latest deletion of this content
		// database.
		DeletedRepoEntry lastDeletionEntry = deletionEntries.get(deletionEntries.size() - 1);

		if ((System.currentTimeMillis() - lastDeletionEntry.getDeletionDate().getTime()) > EcmConfig.getContentRemovalDelay()) {
			throw new CmisInvalidArgumentException("content db name was not deleted after the content deletion period: " + contentDbName);
		}

		MixedDataBaseInfos.MetaDataDbInfo metaDataDbInfo = mongoDbInfos.getMetaDataDbInfosForContentDbName(EcmUtils.getRepositoryIdFromDbName(contentDbName), contentDbName);
		if (metaDataDbInfo == null) {
			throw new CmisInvalidArgumentException("no repository info available");
		}

		// insert the repository info object
		TenantInfoMongo tenantInfo = new TenantInfoMongo(null, null, (String) null, (String) null, (String) null, (String) null);
		tenantInfo.setMetaDataDbName(metaDataDbInfo.getMetaDataDbName());
		tenantInfo.setCollectionUuid(metaDataDbInfo.getUuidForCollection());
		tenantInfo.setContentDbName(contentDbName);

		RepositoryInfoMongo repInfo = getRepositoryInfoFromDbName(tenantInfo, context);
		if (repInfo == null) {
			throw new CmisInvalidArgumentException("no repository info available");
		}
		tenantInfo.setRootFolderId(new ObjectId(repInfo.getRootFolderId()));
		tenantInfo.setContentEncryptionLength(repInfo.getContentEncryptionLength());
		tenantInfo.setFullTextIndexed(repInfo.getFullTextIndexed());
		tenantInfo.setFullTextOptions(repInfo.getFullTextOptions());
		// A copy, so the tenant info and the repository info do not share one settings object.
		tenantInfo.setAdditionalTenantRepoSettings(repInfo.getAdditionalTenantRepoSettings().copy());

		// For content-store repositories outside the Cloud Foundry runtime, reattach is refused
		// while a transcryption is active. The content store key is then refreshed and stored only
		// when it changed.
		if (repInfo.getUseContentStore() && !ConstDbsAndCollections.isCloudFoundryRuntime()) {

			Store contentStore = ContentStoreHelper.getContentStore();
			if (contentStore.isTranscryptionActive()) {
				throw new CmisConstraintException("Currently a master password change is active");
			}

			String updateKey = ContentStoreHelper.updateKey(contentDbName, repInfo.getKeyForContentStore());
			if (!updateKey.equals(repInfo.getKeyForContentStore())) {
				repInfo.setKeyForContentStore(updateKey);
			}
		}

		// Clearing the deletion mark makes the repository info count as live again.
		repInfo.setMarkedForDeletion(null);

		RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
		toFetch.setFetchTenant(repInfo.getTenant());

		// Looks for the current config entry of this repository id, loading the tenant recorded in
		// the repository info, and copies its unique name over the stored one.
		RepositoryConfigEntryMongo configEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repInfo.getId(), true, toFetch, context);
		if (configEntry != null) {
			repInfo.setRepositoryUniqueName(configEntry.getRepositoryUniqueName());
		}

		// the repository config collection must be locked before this is
		// called.
		updateRepInfo(repInfo, tenantInfo, false, context);

		// write markers
		MongoDbLastWriteMarkerHelper.insert(repInfo.getId(), repInfo.getTenant(), context);

		// The repository still has a config entry. If the tenant already exists there, its current
		// databases get a deletion record before the restored ones replace them; otherwise the
		// tenant is added.
		if (configEntry != null) {
			// update the repositoryConfig entry with the infos
			RepConfigStoreInfo toStore = new RepConfigStoreInfo();
			TenantInfoMongo oldTenantInfo = configEntry.getTenantRepositoryInfo(repInfo.getTenant());
			if (oldTenantInfo == null) {
				toStore.setAddTenant(repInfo.getTenant());
			} else {
				MongoDbDeletedReposHelper.insert(configEntry.getAccount(), configEntry.getRepositoryId(), configEntry.getRepositoryUniqueName(), oldTenantInfo.getTenantId(),
						System.currentTimeMillis(), oldTenantInfo.getMetaDataDbName(), oldTenantInfo.getCollectionUuid(), oldTenantInfo.getContentDbName(), context);

				toStore.setUpdateTenant(repInfo.getTenant());
			}

			configEntry.addTenantInfoForRestore(repInfo, metaDataDbInfo.getMetaDataDbName(), metaDataDbInfo.getUuidForCollection(), contentDbName);
			getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(configEntry, toStore, changeToken, context);

			// AuditLog
			AuditLog.tenantAdded(context, repInfo.getId(), configEntry.getRepositoryUniqueName(), repInfo.getTenant());

			// delete also the cache entry
			String repTenantIndex = getRepTenantIndex(repInfo.getId(), repInfo.getTenant());
			existingDBs.remove(repTenantIndex);
		} else {
			// copy the repInfo to configEntry
			configEntry = new RepositoryConfigEntryMongo(repInfo);

			if (configEntry.getRepositoryUniqueName() != null) {
				context.setAccount(configEntry.getAccount());

				RepConfigFetchInfo toFetch2 = new RepConfigFetchInfo();
				RepositoryConfigEntryMongo oldEntry = getConfigEntryAccessor().getRepositoryConfigEntryByUniqueRepName(configEntry.getRepositoryUniqueName(), toFetch2,
						context);

				if (oldEntry != null) {
					throw new CmisConstraintException(
							"The combination of account " + configEntry.getAccount() + " and unique name " + configEntry.getRepositoryUniqueName() + " is already in use");
				}
			}

			configEntry.addTenantInfoForRestore(repInfo, metaDataDbInfo.getMetaDataDbName(), metaDataDbInfo.getUuidForCollection(), contentDbName);
			getConfigEntryAccessor().syncInsertRepositoryConfigEntry(configEntry, changeToken, true, context);

			// AuditLog
			AuditLog.repositoryCreated(context, configEntry.getRepositoryId(), configEntry.getRepositoryUniqueName(), configEntry.getRepositoryName(),
					configEntry.getVisibility(), configEntry.getAppId());
			AuditLog.tenantAdded(context, configEntry.getRepositoryId(), configEntry.getRepositoryUniqueName(), repInfo.getTenant());
		}

		return repInfo;
	}

	/**
	 * Sets repository keys or certificate subjects, never both at once. Key lengths are checked
	 * unless addRemoveKeys is Boolean.FALSE, so null and TRUE both check. Account-public
	 * repositories refuse the change. The config entry is stored first, then each tenant's
	 * repository info receives the resulting keys and subjects.
	 */
	public static void setRepKeysOrCertSubjects(String repositoryId, List<RepoKeyAndId> repoKeyAndIds, Boolean addRemoveKeys, List<String> certSubjects, EcmContext context) {

		if (repoKeyAndIds != null && repoKeyAndIds.size() > 0 && certSubjects != null && certSubjects.size() > 0) {
			throw new CmisInvalidArgumentException("It is not allowed to set keys and certifictates for repository " + repositoryId);
		}

		if (repoKeyAndIds != null && !Boolean.FALSE.equals(addRemoveKeys)) {
			for (RepoKeyAndId repoKeyAndId : repoKeyAndIds) {
				if (isRepositoryKeyInvalid(repoKeyAndId.getRepoKey())) {
					throw new CmisInvalidArgumentException("Repository key has invalid length, must contain at least " + MINIMUM_REPOSITORY_KEY_LENGTH
							+ " and at most " + MAXIMUM_REPOSITORY_KEY_LENTGH + " characters");
				}
			}
		}

		String changeToken = null;
		RepositoryConfigEntryMongo repConfigEntry = null;
		try {
			changeToken = getConfigEntryAccessor().block(context);
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchAllTenants(true);
			repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, context);

			// Checked against the stored entry, since account-public repositories are always open
			// to the account and cannot be key or certificate protected.
			if (repConfigEntry.isAccountPublic()) {
				throw new CmisInvalidArgumentException("It is not allowed to set keys or certifictates for the account public repository " + repositoryId);
			}

			repConfigEntry.setRepKeys(repoKeyAndIds, addRemoveKeys);
			repConfigEntry.setCertSubjects(certSubjects);
			RepConfigStoreInfo toStore = new RepConfigStoreInfo();
			toStore.setStoreRepConfig(true);
			getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, changeToken, context);

			// AuditLog
			AuditLog.repositoryKeysOrCertSubjectsModified(context, repositoryId);

			setRepKeysOrCertSubjects(repConfigEntry, context);

		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Copies the config entry's hash key infos and certificate subjects into each tenant's
	 * repository info on the master, using an admin context of that tenant. Tenants without a
	 * metadata database or repository info are skipped. Cached copies are updated, so access
	 * checks in this process use the new keys at once.
	 */
	private static void setRepKeysOrCertSubjects(RepositoryConfigEntryMongo repConfigEntry, EcmContext context) {

		// no lastWriteMarker is set here, only the repository infos of the
		// tenants are updated.

		String repositoryId = repConfigEntry.getRepositoryId();
		List<TenantInfo> tenantInfos = repConfigEntry.getTenantInfos();

		if (tenantInfos != null) {
			for (TenantInfo tenantInfo : tenantInfos) {
				Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
				DB metaDataDb = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);
				if (metaDataDb != null) {
					DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection((TenantInfoMongo) tenantInfo, context);
					RepositoryInfoMongo repositoryInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);
					if (repositoryInfo != null) {

						EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantInfo.getTenantId(), context.getUsername(), context);
						repositoryInfo.setHashKeyInfos(repConfigEntry.getHashKeyInfos());
						repositoryInfo.setCertSubjects(repConfigEntry.getCertSubjects());

						updateRepInfo(repositoryInfo, (TenantInfoMongo) tenantInfo, true, tenantContext);

						// AuditLog
						AuditLog.repositoryKeysOrCertSubjectsModified(context, repositoryId, tenantInfo.getTenantId());
					}
				}
			}
		}
	}

	/**
	 * Applies the same repository-wide changes, except the description, to each tenant's
	 * repository info. A null argument means no change. An empty hash profile or
	 * old-version-index list clears the setting.
	 * Disabling the changelog records the disable time and sets a write marker, and enabling it
	 * ensures the changelog indexes.
	 */
	private static void changeTenantRepositories(RepositoryConfigEntryMongo repConfigEntry, String account, String repositoryUniqueName, Boolean enableVirusScanner,
			Boolean virusScannerAllowFailure, Boolean enableChangeLog, long changeLogTimeout, Boolean removeOutdateRetentions, ChangeRepoSettings changeRepoSettings,
			Integer versioningStrategy, Integer maxNumOfVersions, EcmContext context) {

		String repositoryId = repConfigEntry.getRepositoryId();
		List<TenantInfo> tenantInfos = repConfigEntry.getTenantInfos();
		if (tenantInfos != null) {
			for (TenantInfo tenantInfo : tenantInfos) {
				Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
				DB metaDataDb = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);
				if (metaDataDb != null) {
					DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection((TenantInfoMongo) tenantInfo, context);
					RepositoryInfoMongo repositoryInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);
					if (repositoryInfo != null) {

						EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantInfo.getTenantId(), context.getUsername(), context);
						// Old values are captured for the audit entry before any change is
						// applied.
						String oldRepositoryUniqueName = repositoryInfo.getRepositoryUniqueName();
						if (repositoryUniqueName != null) {
							repositoryInfo.setRepositoryUniqueName(repositoryUniqueName);
						}

						String oldAccount = repositoryInfo.getAccount();
						if (account != null) {
							repositoryInfo.setAccount(account);
						}

						boolean oldVirusScannerState = repositoryInfo.getAdditionalRepoOrTenantSetting().isVirusScannerEnabled();
						if (enableVirusScanner != null) {
							repositoryInfo.getAdditionalRepoOrTenantSetting().setVirusScannerEnabled(enableVirusScanner);
						}

						// The same allow-failure rule as in setForRepository: it keeps a passed
						// value only while the scanner is enabled and is forced to false
						// otherwise.
						if (Boolean.TRUE.equals(repositoryInfo.getAdditionalRepoOrTenantSetting().isVirusScannerEnabled())) {
							if (virusScannerAllowFailure != null) {
								repositoryInfo.getAdditionalRepoOrTenantSetting().setVirusScannerAllowFailure(virusScannerAllowFailure);
							}
						} else {
							repositoryInfo.getAdditionalRepoOrTenantSetting().setVirusScannerAllowFailure(false);
						}

						Boolean oldEnableChangeLog = repositoryInfo.getAdditionalSettings().isEnableChangeLog();
						if (enableChangeLog != null) {
							if (enableChangeLog) {
								repositoryInfo.getAdditionalSettings().enableChangeLog(true, changeLogTimeout, true);

								MongoDbChangeLogHelper.ensureIndexes(repositoryId, (TenantInfoMongo) tenantInfo, repositoryInfo.getAdditionalSettings(), tenantContext);
							} else {
								repositoryInfo.getAdditionalSettings().enableChangeLog(false, System.currentTimeMillis(), false);

								MongoDbLastWriteMarkerHelper.insert(repositoryId, tenantInfo.getTenantId(), tenantContext);
							}
						}
						// removeOutdateRetentions
						if (removeOutdateRetentions != null)
							repositoryInfo.getAdditionalSettings().setRemoveOutdatedRetentions(removeOutdateRetentions);

						if (changeRepoSettings.getHashProfiles() != null) {
							if (changeRepoSettings.getHashProfiles().isEmpty()) {
								repositoryInfo.getAdditionalSettings().setHashProfiles(null);
							} else {
								repositoryInfo.getAdditionalSettings().setHashProfiles(changeRepoSettings.getHashProfiles());
							}
						}

						if (changeRepoSettings.getOldVersionIndexes() != null) {
							if (changeRepoSettings.getOldVersionIndexes().isEmpty()) {
								repositoryInfo.getAdditionalSettings().setOldVersionIndexes(null);
							} else {
								repositoryInfo.getAdditionalSettings().setOldVersionIndexes(changeRepoSettings.getOldVersionIndexes());
							}
						}

						// versioningStrategy
						if (versioningStrategy != null)
							repositoryInfo.getAdditionalSettings().setVersioningStrategy(versioningStrategy);

						// maxNumOfVersions
						if (maxNumOfVersions != null)
							repositoryInfo.getAdditionalSettings().setMaxNumOfVersions(maxNumOfVersions);

						// The repository info is stored and audited only when at least one setting
						// was passed. With every argument null, nothing is written for this
						// tenant.
						if (account != null || repositoryUniqueName != null || enableVirusScanner != null || virusScannerAllowFailure != null || enableChangeLog != null
								|| removeOutdateRetentions != null || changeRepoSettings.getHashProfiles() != null || changeRepoSettings.getOldVersionIndexes() != null
								|| versioningStrategy != null || maxNumOfVersions != null) {
							updateRepInfo(repositoryInfo, (TenantInfoMongo) tenantInfo, true, tenantContext);

							// Changing which old versions are indexed needs new metadata indexes,
							// built asynchronously with the tenant context after the repository
							// info is stored.
							if (changeRepoSettings.getOldVersionIndexes() != null) {
								ensureIndexMetaData(repositoryId, false, tenantContext);
							}

							AuditLog.repositoryModified(context, repositoryId, tenantInfo.getTenantId(), repositoryUniqueName, oldRepositoryUniqueName, enableVirusScanner,
									oldVirusScannerState, repositoryInfo.getAdditionalRepoOrTenantSetting().getVirusScannerProfile(),
									repositoryInfo.getAdditionalRepoOrTenantSetting().getVirusScannerProfile(), enableChangeLog, oldEnableChangeLog, account, oldAccount);
						}
					}
				}
			}
		}
	}

	/**
	 * A null free-storage value means no quota is known and passes. Zero or negative free storage
	 * rejects the write with a constraint error.
	 */
	public static void checkMaxDataForAccount(EcmContext context) {
		Long freeStorageForAccount = getFreeStorageForAccount(context);
		if (freeStorageForAccount != null && freeStorageForAccount <= 0) {
			throw new CmisConstraintException("No free space available for account: " + context.getAccount());
		}
	}

	public static Long getFreeStorageForAccount(EcmContext context) {
		return statisticsCacheNew.getFreeStorageForAccount(context);
	}

	// monitor methods
	public static void setWriteConcern(Integer numOfWrites, String writeType, EcmContext context) {
		getConfigEntryAccessor().setWriteConcern(numOfWrites, writeType, context);
	}

	/**
	 * Answered from the cached repository info after the usual existence and access check.
	 */
	public static boolean useContentStore(String repositoryId, EcmContext context) {
		CacheInfo cacheInfo = ensureExists(repositoryId, context);
		return cacheInfo.getRepInfo().getUseContentStore();
	}

	/**
	 * Enabling needs a configured content path. Disabling is always accepted.
	 */
	public static void enableContentStore(boolean enabled, EcmContext context) {
		if (EcmConfig.getContentPath() == null && enabled) {
			throw new CmisInvalidArgumentException("no content path specified");
		}

		getConfigEntryAccessor().enableContentStore(enabled, context);
	}

	/**
	 * Changed under the global block, so it cannot interleave with repository creation or with
	 * adaptNumberOfMixedDbs.
	 */
	public static void setNumberOfMixedDbs(int numOfMixedDbs, EcmContext context) {

		String changeToken = null;

		try {
			changeToken = getConfigEntryAccessor().block(context);
			getConfigEntryAccessor().setNumberOfMixedDbs(numOfMixedDbs, context);
		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Grows the configured number of mixed databases by 10 when the average tenant repositories
	 * per database would exceed 400, or sets the default when none is configured. The check runs
	 * once without the block and again under the block on a re-read value. Example: 4,100
	 * repositories on 10 databases average 410 > 400, so the number becomes 20; with 4,000 the
	 * average is exactly 400 and nothing changes.
	 */
	public static void adaptNumberOfMixedDbs(int numOfTenantRepos, EcmContext context) {

		Integer numberOfMixedDbs = EcmConfig.getNumberOfMixedDbs();

		// fixed threshold of repositories per mixed data base
		int maxNumPerDb = 400;

		if (numberOfMixedDbs == null || tooManyReposPerDb(numOfTenantRepos, numberOfMixedDbs, maxNumPerDb)) {

			String changeToken = null;
			try {
				changeToken = getConfigEntryAccessor().block(context);
				numberOfMixedDbs = EcmConfig.getNumberOfMixedDbs();

				// A missing or non-positive setting is replaced by the default instead of being
				// grown.
				if (numberOfMixedDbs == null || numberOfMixedDbs.intValue() <= 0) {
					getConfigEntryAccessor().setNumberOfMixedDbs(MongoDbSyncCollectionHelper.DEFAULT_MAX_NUM_OF_MIXED_DBS, context);
				} else {
					// grows by ten with each request, reducing is a manual
					// task
					if (tooManyReposPerDb(numOfTenantRepos, numberOfMixedDbs, maxNumPerDb)) {
						getConfigEntryAccessor().setNumberOfMixedDbs(numberOfMixedDbs + 10, context);
					}
				}
			} finally {
				if (changeToken != null) {
					getConfigEntryAccessor().unblock(changeToken, context);
				}
			}
		}
	}

	/**
	 * Uses double division so averages are not truncated: 4,001 repositories on 10 databases give
	 * 400.1 > 400, true, where integer division would give 400 and false. A zero database count
	 * gives infinity for any positive repository count, which counts as too many.
	 */
	private static boolean tooManyReposPerDb(int numOfTenantRepos, Integer numberOfMixedDbs, int maxNumPerDB) {
		double numOfTenantRepos2 = (double) numOfTenantRepos;
		double numberOfMixedDbs2 = (double) numberOfMixedDbs.intValue();
		double maxNumPerDB2 = (double) maxNumPerDB;
		if ((numOfTenantRepos2 / numberOfMixedDbs2) > maxNumPerDB2) {
			return true;
		}
		return false;
	}

	// for monitor
	// changes the repository config entry and the repository infos of all
	// tenants.
	public static void setForRepository(String repositoryId, String account, String repositoryUniqueName, Boolean enableVirusScanner, Boolean virusScannerAllowFailure,
			Boolean enableChangeLog, long changeLogTimeout, Boolean removeOutdateRetentions, ChangeRepoSettings changeRepoSettings, Integer versioningStrategy,
			Integer maxNumOfVersions, EcmContext context) {

		// Account and unique name cannot change in the same call, since each check looks up one of
		// them while assuming the other stays as it is.
		if (account != null && repositoryUniqueName != null) {
			throw new CmisInvalidArgumentException("changing account and unique name is not allowed together");
		}

		String changeToken = null;
		RepositoryConfigEntryMongo repConfigEntry = null;
		try {
			changeToken = getConfigEntryAccessor().block(context);
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchAllTenants(true);
			repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, context);

			String oldRepositoryUniqueName = repConfigEntry.getRepositoryUniqueName();
			// A rename checks the new name in the repository's own account. The context's account
			// is set to that account for the lookup and stays set. Finding the same repository
			// under that name is allowed.
			if (repositoryUniqueName != null && !repositoryUniqueName.equals(oldRepositoryUniqueName)) {

				context.setAccount(repConfigEntry.getAccount());

				RepConfigFetchInfo toFetch2 = new RepConfigFetchInfo();
				RepositoryConfigEntryMongo testRepConfigEntry = getConfigEntryAccessor().getRepositoryConfigEntryByUniqueRepName(repositoryUniqueName, toFetch2, context);

				if (testRepConfigEntry != null && !testRepConfigEntry.getRepositoryId().equals(repositoryId)) {
					throw new CmisInvalidArgumentException(
							"Rename Error: There exists already a repository with unique name " + repositoryUniqueName + " in account " + repConfigEntry.getAccount());
				} else {
					repConfigEntry.setRepositoryUniqueName(repositoryUniqueName);
				}
			}

			String oldAccount = repConfigEntry.getAccount();
			// A move to another account checks that the current unique name is still free in the
			// target account, with the context's account switched to it.
			if (account != null && !account.equals(oldAccount)) {
				context.setAccount(account);

				RepConfigFetchInfo toFetch2 = new RepConfigFetchInfo();
				RepositoryConfigEntryMongo testRepConfigEntry = getConfigEntryAccessor().getRepositoryConfigEntryByUniqueRepName(oldRepositoryUniqueName, toFetch2, context);

				if (testRepConfigEntry != null && !testRepConfigEntry.getRepositoryId().equals(repositoryId)) {
					throw new CmisInvalidArgumentException(
							"New Account Error: There exists already a repository with unique name " + oldRepositoryUniqueName + " in account " + account);
				} else {
					repConfigEntry.setAccount(account);
				}
			}

			// Allow-failure keeps a passed value only while the scanner is enabled. Otherwise it
			// is forced to false, even when the caller passed true.
			boolean oldVirusScannerState = repConfigEntry.getAdditionalRepoOrTenantSetting().isVirusScannerEnabled();
			if (enableVirusScanner != null) {
				repConfigEntry.getAdditionalRepoOrTenantSetting().setVirusScannerEnabled(enableVirusScanner);
			}

			if (Boolean.TRUE.equals(repConfigEntry.getAdditionalRepoOrTenantSetting().isVirusScannerEnabled())) {
				if (virusScannerAllowFailure != null) {
					repConfigEntry.getAdditionalRepoOrTenantSetting().setVirusScannerAllowFailure(virusScannerAllowFailure);
				}
			} else {
				repConfigEntry.getAdditionalRepoOrTenantSetting().setVirusScannerAllowFailure(false);
			}

			Boolean oldEnableChangeLog = repConfigEntry.getAdditionalSettings().isEnableChangeLog();
			if (enableChangeLog != null) {
				if (enableChangeLog) {
					repConfigEntry.getAdditionalSettings().enableChangeLog(true, changeLogTimeout, true);
				} else {
					repConfigEntry.getAdditionalSettings().enableChangeLog(false, System.currentTimeMillis(), false);
				}
			}
			// removeOutdateRetentions
			boolean oldRemoveOutdateRetentions = repConfigEntry.getAdditionalSettings().isRemoveOutdatedRetentions();
			if (removeOutdateRetentions != null)
				repConfigEntry.getAdditionalSettings().setRemoveOutdatedRetentions(removeOutdateRetentions);
			
			 // The old hash profiles are captured for the audit entry before any change is
			 // applied.
			 List<String> oldHashProfiles =   repConfigEntry.getAdditionalSettings().getHashProfiles();
			if (changeRepoSettings.getHashProfiles() != null) {
				if (changeRepoSettings.getHashProfiles().isEmpty()) {
					repConfigEntry.getAdditionalSettings().setHashProfiles(null);
				} else {
					repConfigEntry.getAdditionalSettings().setHashProfiles(changeRepoSettings.getHashProfiles());
				}
			}
			
			if (changeRepoSettings.getOldVersionIndexes() != null) {
				if (changeRepoSettings.getOldVersionIndexes().isEmpty()) {
					repConfigEntry.getAdditionalSettings().setOldVersionIndexes(null);
				} else {
					repConfigEntry.getAdditionalSettings().setOldVersionIndexes(changeRepoSettings.getOldVersionIndexes());
				}
			}

			// The description lives only in the config entry; changeTenantRepositories does not
			// copy it into tenant repository infos.
			if (changeRepoSettings.getDescription() != null) {
				repConfigEntry.setDescription(changeRepoSettings.getDescription());
			}
			
			// versioningStrategy
			if (versioningStrategy != null)
				repConfigEntry.getAdditionalSettings().setVersioningStrategy(versioningStrategy);

			// maxNumOfVersions
			if (maxNumOfVersions != null)
				repConfigEntry.getAdditionalSettings().setMaxNumOfVersions(maxNumOfVersions);

			// The config entry is stored before any tenant is touched. changeTenantRepositories
			// then pushes the same values into every tenant's repository info while the block is
			// still held.
			RepConfigStoreInfo toStore = new RepConfigStoreInfo();
			toStore.setStoreRepConfig(true);
			getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, changeToken, context);

			// AuditLog
			AuditLog.repositoryModified(context, repositoryId, repositoryUniqueName, oldRepositoryUniqueName, enableVirusScanner, oldVirusScannerState,
					repConfigEntry.getAdditionalRepoOrTenantSetting().getVirusScannerProfile(), repConfigEntry.getAdditionalRepoOrTenantSetting().getVirusScannerProfile(),
					enableChangeLog, oldEnableChangeLog, account, oldAccount);
			// removeOutdateRetentions
			AuditLog.removeOutdatedRetentionsChanged(context, repositoryId, removeOutdateRetentions, oldRemoveOutdateRetentions);

			
			AuditLog.hashProfilesChanged(context, repositoryId, oldHashProfiles, changeRepoSettings.getHashProfiles());

			changeTenantRepositories(repConfigEntry, account, repositoryUniqueName, enableVirusScanner, virusScannerAllowFailure, enableChangeLog, changeLogTimeout,
					removeOutdateRetentions, changeRepoSettings, versioningStrategy, maxNumOfVersions, context);
		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	// includeExcludeMimeTypes and the fullText including, excluding and
	// removing of it in the searchcollection
	public static void fullTextIncludeExcludeMimeTypeForRepo(String repositoryId, String includeMimeType, String includeMimeTypePattern, String excludeMimeType,
			String excludeMimeTypePattern, boolean add, EcmContext context) {

		String changeToken = null;
		RepositoryConfigEntryMongo repConfigEntry = null;
		try {
			changeToken = getConfigEntryAccessor().block(context);
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchAllTenants(true);
			repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, context);

			// Each non-null argument is added or removed, depending on add, and null arguments are
			// ignored, so one call can change up to four lists.
			if (add) {
				if (includeMimeType != null) {
					repConfigEntry.getAdditionalSettings().addFullTextIncludeMimeType(includeMimeType);
				}
				if (includeMimeTypePattern != null) {
					repConfigEntry.getAdditionalSettings().addFullTextIncludeMimeTypePattern(includeMimeTypePattern);
				}
				if (excludeMimeType != null) {
					repConfigEntry.getAdditionalSettings().addFullTextExcludeMimeType(excludeMimeType);
				}
				if (excludeMimeTypePattern != null) {
					repConfigEntry.getAdditionalSettings().addFullTextExcludeMimeTypePattern(excludeMimeTypePattern);
				}
			} else {
				if (includeMimeType != null) {
					repConfigEntry.getAdditionalSettings().removeFullTextIncludeMimeType(includeMimeType);
				}
				if (includeMimeTypePattern != null) {
					repConfigEntry.getAdditionalSettings().removeFullTextIncludeMimeTypePattern(includeMimeTypePattern);
				}
				if (excludeMimeType != null) {
					repConfigEntry.getAdditionalSettings().removeFullTextExcludeMimeType(excludeMimeType);
				}
				if (excludeMimeTypePattern != null) {
					repConfigEntry.getAdditionalSettings().removeFullTextExcludeMimeTypePattern(excludeMimeTypePattern);
				}
			}

			RepConfigStoreInfo toStore = new RepConfigStoreInfo();
			toStore.setStoreRepConfig(true);
			getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, changeToken, context);

			// The stored lists are then copied into every tenant's repository info under the same
			// block.
			fullTextIncludeExcludeMimeTypeForTenantRepo(repConfigEntry, context);
		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Copies the four full-text include and exclude lists from the config entry into each tenant's
	 * repository info. Each list is copied into a new ArrayList, so tenants never share list
	 * objects with the config entry, and null lists stay null. The four lists replace the tenant's
	 * lists completely.
	 */
	private static void fullTextIncludeExcludeMimeTypeForTenantRepo(RepositoryConfigEntryMongo repConfigEntry, EcmContext context) {
		List<TenantInfo> tenantInfos = repConfigEntry.getTenantInfos();

		if (tenantInfos != null) {
			for (TenantInfo tenantInfo : tenantInfos) {
				Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
				DB metaDataDb = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);

				if (metaDataDb != null) {
					DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection((TenantInfoMongo) tenantInfo, context);
					RepositoryInfoMongo repositoryInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);

					if (repositoryInfo != null) {
						EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantInfo.getTenantId(), context.getUsername(), context);

						List<String> newVal = repConfigEntry.getAdditionalSettings().getFullTextExcludedMimes();
						if (newVal != null) {
							newVal = new ArrayList<String>(newVal);
						}
						repositoryInfo.getAdditionalSettings().setFullTextExcludedMimes(newVal);

						newVal = repConfigEntry.getAdditionalSettings().getFullTextExcludedMimesPattern();
						if (newVal != null) {
							newVal = new ArrayList<String>(newVal);
						}
						repositoryInfo.getAdditionalSettings().setFullTextExcludedMimesPattern(newVal);

						newVal = repConfigEntry.getAdditionalSettings().getFullTextIncludedMimes();
						if (newVal != null) {
							newVal = new ArrayList<String>(newVal);
						}
						repositoryInfo.getAdditionalSettings().setFullTextIncludedMimes(newVal);

						newVal = repConfigEntry.getAdditionalSettings().getFullTextIncludedMimesPattern();
						if (newVal != null) {
							newVal = new ArrayList<String>(newVal);
						}
						repositoryInfo.getAdditionalSettings().setFullTextIncludedMimesPattern(newVal);

						updateRepInfo(repositoryInfo, (TenantInfoMongo) tenantInfo, true, tenantContext);
					}
				}
			}
		}
	}

	// modifying type/property definitions for monitoring

	public static void uploadModelForRepository(String repositoryId, List<AbstractTypeDefinitionMongo> typeList, boolean noblocking, EcmContext context) {

		String changeToken = null;
		RepositoryConfigEntryMongo repConfigEntry = null;
		try {
			// With noblocking true, no global block is taken, and the finally clause then has
			// nothing to release.
			if (!noblocking) {
				changeToken = getConfigEntryAccessor().block(context);
			}
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			// Fetching the config entry checks that the repository exists, and the model is stored
			// under the entry's id. Existing tenant type collections are not updated here;
			// createTypeLib reads this model when a tenant repository is created.
			repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, context);

			MongoDbRepositoryTypesHelper.insertOrUpdate(repConfigEntry.getRepositoryId(), typeList, context);

			AuditLog.uploadModelForRepository(context, repositoryId, typeList);
		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	public static List<AbstractTypeDefinitionMongo> getRepositoryModel(String repositoryId, EcmContext context) {

		return MongoDbRepositoryTypesHelper.getRepositoryModel(repositoryId, context);
	}

	/**
	 * Drops the caller's tenant cache entry when the given object is the repository's root folder,
	 * so the next request reloads the repository data, and reports whether it did. Errors are
	 * logged and reported as false.
	 */
	public static boolean cleanCacheIfRootFolder(String repositoryId, String objectId, EcmContext context) {
		try {
			String repTenantIndex = getRepTenantIndex(repositoryId, context.getTenant());
			CacheInfo cacheInfo = existingDBs.get(repTenantIndex);

			if (cacheInfo != null && cacheInfo.getRepInfo() != null) {
				String rootFolderId = cacheInfo.getRepInfo().getRootFolderId();
				if (rootFolderId != null && rootFolderId.equals(objectId)) {
					existingDBs.remove(repTenantIndex);
					return true;
				}
			}

		} catch (Exception e) {
			AbstractTracer.logErrorIfExceptionNotNull(logger, "DbAndConfigAccessor.cleanCacheIfRootFolder(...)", e, repositoryId, context);
		}
		return false;
	}

	/**
	 * Names starting with "db_" or with the mixed database prefix are metadata databases dropped
	 * on the master. Any other name must be a content database name and loses its search space and
	 * content; anything else is rejected.
	 */
	public static void dropDataBaseOrCollectionsForTestingOnly(String repositoryId, String dbName, String uuidForCollections, boolean useContentStore, Long fullTextIndexed,
			EcmContext context) {
		if (!dbName.startsWith("db_") && !dbName.startsWith(ConstDbsAndCollections.getMixedDbPrefix())) {
			// is a content Db
			if (EcmUtils.isContentDbName(dbName)) {
				PersistenceWrapper.deleteSpace(dbName, fullTextIndexed, context);
				ContentDispatcher.dropDataBase(dbName, useContentStore, context);
			} else {
				throw new CmisInvalidArgumentException("invalid db name: " + dbName);
			}
		} else {
			Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
			MongoDbWriter.dropDataBaseOrCollections(mongoMaster, repositoryId, dbName, uuidForCollections, context);
		}
	}

	/**
	 * The last-update values below are stored by ConfigEntryAccessor. Callers use them to know
	 * where the previous synchronizer run stopped.
	 */
	public static long getContentStoreStatisticsSynchronizerLastUpdate(EcmContext context) {
		return getConfigEntryAccessor().getContentStoreStatisticsSynchronizerLastUpdate(context);
	}

	// time include the buffer
	public static void setContentStoreStatisticsSynchronizerLastUpdate(long timeBorderWithBuffer, EcmContext context) {
		getConfigEntryAccessor().setContentStoreStatisticsSynchronizerLastUpdate(timeBorderWithBuffer, context);
	}

	public static long getDataCleanerSynchronizerLastUpdate(EcmContext context) {
		return getConfigEntryAccessor().getDataCleanerSynchronizerLastUpdate(context);
	}

	public static void setDataCleanerSynchronizerLastUpdate(long timeBorderWithBuffer, EcmContext context) {
		getConfigEntryAccessor().setDataCleanerSynchronizerLastUpdate(timeBorderWithBuffer, context);
	}

	// block / unblock on repository config collection

	public static String block(EcmContext context) {
		// Public entry to the global block on the repository config collection. Callers pass the
		// returned token to unblock in a finally clause, as every method here does, and may call
		// reblock with it during long work.
		return getConfigEntryAccessor().block(context);
	}

	public static void reblock(String changeToken, EcmContext context) {
		getConfigEntryAccessor().reblock(changeToken, context);
	}

	public static String unblock(String changeToken, EcmContext context) {
		return getConfigEntryAccessor().unblock(changeToken, context);
	}

	/**
	 * Orders new types parent-first and copies each parent's property definitions into its child.
	 * It works in rounds; each round places every type whose parent is an old type or an already
	 * placed new type. Example: list [C (parent B), B (parent an old type)]: round one skips C and
	 * places B, round two places C, result [B, C]. It works on a copy of the list, but the type
	 * objects themselves are enriched.
	 */
	public static List<TypeDefinition> extractOrderAndEnrichNewTypes(Map<String, TypeDefinition> oldTypeDefinitions, List<TypeDefinition> newTypeFromModelUnchanged,
			List<TypeDefinition> notAdded, boolean allowReplace) {

		List<TypeDefinition> newTypesFromModel = new ArrayList<TypeDefinition>(newTypeFromModelUnchanged);
		// the new types already placed in the result, keyed by type id
		Map<String, TypeDefinition> typesToAddAlreadyFound = new HashMap<String, TypeDefinition>();

		// this list is sorted and the parentmost types are the first types in
		// the list, later types in the list are subtypes of a types which
		// is earlier in the list.
		List<TypeDefinition> typesToAddInCorrectOrder = new ArrayList<TypeDefinition>();

		while (newTypesFromModel.size() > 0) {

			// holds the size of new types to parse
			int sizeBefore = newTypesFromModel.size();

			Iterator<TypeDefinition> it = newTypesFromModel.iterator();
			while (it.hasNext()) {

				AbstractTypeDefinitionMongo typeDef = (AbstractTypeDefinitionMongo) it.next();

				// Types with no parent, predefined type ids and ids placed twice are rejected
				// outright, which ends the whole ordering.
				if (typeDef.getParentTypeId() == null) {
					throw new CmisInvalidArgumentException("property has null as parent type id: " + typeDef.getId());
				}
				if (TypeDefinitionFactoryEcm.isPredefinedType(typeDef.getId())) {
					throw new CmisInvalidArgumentException("type is predefined type: " + typeDef.getId());
				}

				if (typesToAddAlreadyFound.containsKey(typeDef.getId())) {
					throw new CmisInvalidArgumentException("type should be added twice: " + typeDef.getId());
				}

				// Existing ids go to notAdded unless allowReplace. With allowReplace, such a type
				// is processed like a new one and may take the old definition's parent.
				if (oldTypeDefinitions.containsKey(typeDef.getId()) && !allowReplace) {
					notAdded.add(typeDef);
					it.remove();
					continue;
				}

				// check if we can find the parent either in old types or in
				// types already found types, otherwise we insert it later
				AbstractTypeDefinitionMongo parentTypeDef = (AbstractTypeDefinitionMongo) oldTypeDefinitions.get(typeDef.getParentTypeId());
				// Old definitions are looked up first, so a parent id known to both old and new
				// types uses the old definition's properties.
				if (parentTypeDef == null) {
					parentTypeDef = (AbstractTypeDefinitionMongo) typesToAddAlreadyFound.get(typeDef.getParentTypeId());
				}

				// the parent was found. now the property defintions of the new
				// type
				// will be supplemented by those of their parent if the
				// parent wasn't found the type def stays in the
				// list
				if (parentTypeDef != null) {

					// copy the parent property definitions to the type
					// definition.
					Map<String, PropertyDefinition<?>> parentPropDefs = parentTypeDef.getPropertyDefinitions();

					for (PropertyDefinition<?> nextPropDef : parentPropDefs.values()) {
						// For a new parent these already include its own parent's properties,
						// because it was enriched when it was placed, so inheritance carries down
						// several levels.
						typeDef.addPropertyDefinition(nextPropDef, true);
					}

					typesToAddAlreadyFound.put(typeDef.getId(), typeDef);
					typesToAddInCorrectOrder.add(typeDef);
					it.remove();
				}
			}

			// no progress in this round means a missing parent or a cycle
			if (sizeBefore == newTypesFromModel.size()) {
				// Without progress, the types left have a parent that is neither old nor placed,
				// or they form a cycle such as A under B and B under A.
				throw new CmisInvalidArgumentException("there is a type with no parent or a cycle");
			}
		}

		notAdded.addAll(newTypesFromModel);
		return typesToAddInCorrectOrder;
	}

	/**
	 * Adds a compound index definition to the repository and applies it to every tenant. Callers
	 * may not pass "quTy" themselves; with addQueryableTypes it is prepended, so [a, b] becomes
	 * [quTy, a, b]. Empty property lists are refused only together with addQueryableTypes. Fixed
	 * sparse indexes cannot be changed, and the fields must exist in the model.
	 */
	public static void addIndex(String repositoryId, boolean addQueryableTypes, List<String> propIds, EcmContext context) {

		if (propIds == null || propIds.contains("quTy")) {
			throw new CmisInvalidArgumentException("properties for index are null or contain queryable types");
		}

		if (propIds.size() == 0 && addQueryableTypes) {
			throw new CmisInvalidArgumentException("properties for index are empty but addQueryableTypes is true");
		}

		List<String> typesAndPropIds = null;

		if (addQueryableTypes) {
			typesAndPropIds = new ArrayList<String>();
			typesAndPropIds.add("quTy");
			typesAndPropIds.addAll(propIds);
			propIds = typesAndPropIds;
		} else {
			typesAndPropIds = propIds;
		}

		// Compared as a whole list, so only an exact match with one of the fixed sparse indexes is
		// refused.
		if (MongoDbHelper.getUnmodifiableSpareIndexes().contains(typesAndPropIds)) {
			throw new CmisInvalidArgumentException("unmodifiable sparse index modfied");
		}

		String changeToken = null;
		RepositoryConfigEntryMongo repConfigEntry = null;
		try {
			changeToken = getConfigEntryAccessor().block(context);
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchAllTenants(true);
			repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, context);

			// ensure that the types and properties exist
			checkRepositoryModel(repositoryId, typesAndPropIds, context);

			repConfigEntry.addIndex(typesAndPropIds);
			RepConfigStoreInfo toStore = new RepConfigStoreInfo();
			toStore.setStoreRepConfig(true);
			getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, changeToken, context);
			setIndexesToTenantRepositories(repConfigEntry, context);

		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Removes a compound index definition with the same rules as addIndex, except that an empty
	 * property list is always refused. The tenants get the changed index lists and a synchronous
	 * index run.
	 */
	public static void removeIndex(String repositoryId, boolean addQueryableTypes, List<String> propIds, EcmContext context) {

		if (propIds == null || propIds.size() == 0) {
			throw new CmisInvalidArgumentException("properties for index are null");
		}

		if (propIds.contains("quTy")) {
			throw new CmisInvalidArgumentException("properties for index are null or contain queryable types");
		}

		List<String> typesAndPropIds = null;
		if (addQueryableTypes) {
			typesAndPropIds = new ArrayList<String>();
			typesAndPropIds.add("quTy");
			typesAndPropIds.addAll(propIds);
			propIds = typesAndPropIds;
		} else {
			typesAndPropIds = propIds;
		}

		if (MongoDbHelper.getUnmodifiableSpareIndexes().contains(typesAndPropIds)) {
			throw new CmisInvalidArgumentException("unmodifiable sparse index modfied");
		}

		String changeToken = null;
		RepositoryConfigEntryMongo repConfigEntry = null;
		try {
			changeToken = getConfigEntryAccessor().block(context);
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchAllTenants(true);
			repConfigEntry = getConfigEntryAccessor().findOneRepositoryConfigEntry(repositoryId, false, toFetch, context);

			checkRepositoryModel(repositoryId, typesAndPropIds, context);

			repConfigEntry.removeIndex(typesAndPropIds);

			RepConfigStoreInfo toStore = new RepConfigStoreInfo();
			toStore.setStoreRepConfig(true);
			getConfigEntryAccessor().syncUpdateRepositoryConfigEntry(repConfigEntry, toStore, changeToken, context);
			setIndexesToTenantRepositories(repConfigEntry, context);

		} finally {
			if (changeToken != null) {
				getConfigEntryAccessor().unblock(changeToken, context);
			}
		}
	}

	/**
	 * Copies the additional and removed index lists into each tenant's repository info and then
	 * runs the metadata indexer synchronously with that tenant's admin context. Tenants without a
	 * metadata database or repository info are skipped.
	 */
	private static void setIndexesToTenantRepositories(RepositoryConfigEntryMongo repConfigEntry, EcmContext context) {
		String repositoryId = repConfigEntry.getRepositoryId();
		List<TenantInfo> tenantInfos = repConfigEntry.getTenantInfos();
		if (tenantInfos != null) {
			for (TenantInfo tenantInfo : tenantInfos) {
				Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
				DB metaDataDb = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);
				if (metaDataDb != null) {
					DBCollection repInfoColl = MongoDbHelper.getRepositoryInfoCollection((TenantInfoMongo) tenantInfo, context);
					RepositoryInfoMongo repositoryInfo = MongoDbRepositoryInfoHelper.getRepositoryInfo(repInfoColl, context);
					if (repositoryInfo != null) {

						EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantInfo.getTenantId(), context.getUsername(), context);
						repositoryInfo.setAdditionalIndexes(repConfigEntry.getAdditionalIndexes());
						repositoryInfo.setRemovedIndexes(repConfigEntry.getRemovedIndexes());
						updateRepInfo(repositoryInfo, (TenantInfoMongo) tenantInfo, true, tenantContext);
						MongoDbMetaDataIndexer.ensureIndexesMetaData(repositoryId, (TenantInfoMongo) tenantInfo, repositoryInfo, tenantContext);
					}
				}
			}
		}
	}

	/**
	 * Replaces the repository info of an existing cache entry and, when asked, its tenant info.
	 * When the repository is not cached it does nothing, so it never adds entries.
	 */
	public static void updateRepInfoCache(TenantInfo tenantInfo, RepositoryInfoMongo repositoryInfo, boolean alsoUpdateTenantInCache) {
		String repTenantIndex = getRepTenantIndex(repositoryInfo.getId(), tenantInfo.getTenantId());
		CacheInfo cacheInfo = existingDBs.get(repTenantIndex);

		if (cacheInfo != null) {
			cacheInfo.setRepInfo(repositoryInfo);
			if (alsoUpdateTenantInCache) {
				cacheInfo.setTenantInfo(tenantInfo);
			}
		}
	}

	/**
	 * Validates index fields against the predefined types, built without a full-text timestamp,
	 * plus the uploaded model. An empty or null list passes without any lookup.
	 */
	private static void checkRepositoryModel(String repositoryId, List<String> typesAndPropIds, EcmContext context) {
		if (typesAndPropIds == null || typesAndPropIds.size() == 0) {
			return;
		}

		List<AbstractTypeDefinitionMongo> model = TypeDefinitionFactoryEcm.getPredefinedModel((Long) null);
		List<AbstractTypeDefinitionMongo> repositoryModel = getRepositoryModel(repositoryId, context);

		model.addAll(repositoryModel);

		if (!MongoDbHelper.isAllowedIndexMongo(model, typesAndPropIds)) {
			throw new CmisInvalidArgumentException("the argument contains ids not contained in the repository model or the base types or contains too many multivalued property: "
					+ typesAndPropIds);
		}
	}

	/**
	 * The block is optional, so callers that already hold the global block can pass false.
	 */
	public static void setGeneralSystemInfo(GeneralSystemInfoChanges generalSysInfoChanges, boolean block, AdoptionInfo adoptionInfo, EcmContext context) {

		String changeToken = null;
		try {
			if (block) {
				changeToken = block(context);
			}
			MongoDbSyncCollectionHelper.setGeneralSystemInfo(generalSysInfoChanges, adoptionInfo, context);

		} finally {
			if (changeToken != null) {
				unblock(changeToken, context);
			}
		}
	}

	public static GeneralSystemInfo getGeneralSystemInfo(EcmContext context) {
		return MongoDbSyncCollectionHelper.getGeneralSystemInfo(context);
	}

	/**
	 * Drops the change log collection only when the change log is disabled (Boolean.FALSE, not
	 * null) and was disabled longer than timeBorder ago. The change log settings are then reset
	 * and stored. Example: disabled at time T with timeBorder 1,000: at T+1,500 the collection is
	 * dropped, at T+500 it is kept.
	 */
	public static void removeLogCollection(String repositoryId, long timeBorder, EcmContext context) {

		String changeToken = null;
		try {

			changeToken = block(context);
			// block is false because the global block is already held here.
			RepositoryInfoMongo repInfo = getRepositoryInfo(repositoryId, false, context);

			TenantInfoMongo tenantInfo = getCacheInfo(repositoryId, context).getTenantInfo();
			Boolean enableChangeLog = repInfo.getAdditionalSettings().isEnableChangeLog();
			if (Boolean.FALSE.equals(enableChangeLog)) {
				long disableTime = repInfo.getAdditionalSettings().getTimeoutOrDisabledTime();
				if ((System.currentTimeMillis() - disableTime) > timeBorder) {
					MongoDbChangeLogHelper.dropCollection(repositoryId, tenantInfo, context);

					repInfo.getAdditionalSettings().resetChangeLog();
					updateRepInfo(repInfo, tenantInfo, false, context);
				}
			}
		} finally {
			if (changeToken != null) {
				unblock(changeToken, context);
			}
		}
	}

	/**
	 * Judges the trimmed length, so surrounding spaces do not count: "  abcdefghi  " has 9
	 * characters and is invalid. The key must not be null.
	 */
	public static boolean isRepositoryKeyInvalid(String repositoryKey) {
		int keyLength = repositoryKey.trim().length();
		if (keyLength < MINIMUM_REPOSITORY_KEY_LENGTH || keyLength > MAXIMUM_REPOSITORY_KEY_LENTGH) {
			return true;
		}
		return false;
	}

	/**
	 * Both lookups go through ensureExists with access checks. The tenant info comes from the
	 * cache entry, while the repository info is read fresh from the database. syncronous chooses
	 * between a blocking index run and the asynchronous one.
	 */
	public static void ensureIndexMetaData(String repositoryId, boolean syncronous, EcmContext context) {
		CacheInfo cacheInfo = getCacheInfo(repositoryId, context);
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		RepositoryInfoMongo repositoryInfo = getRepositoryInfo(repositoryId, context);
		if (syncronous) {
			MongoDbMetaDataIndexer.ensureIndexesMetaData(repositoryId, tenantInfo, repositoryInfo, context);
		} else {
			MongoDbMetaDataIndexer.ensureIndexesMetaDataAsync(repositoryId, tenantInfo, repositoryInfo, context);
		}
	}
}
