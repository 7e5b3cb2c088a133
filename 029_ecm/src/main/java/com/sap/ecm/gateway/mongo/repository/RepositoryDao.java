/*
 * Gives one repository a data-access layer over MongoDB for its metadata, content, type model,
 * change log and content-store statistics. Each instance holds a request context and a repository
 * id, and every method looks up tenant and repository settings through DbAndConfigAccessor's
 * cache. It then picks the metadata database (slave or master, as the context says) and the docs,
 * versions, types or repository-info collection, and hands the work to static helpers such as
 * MongoDbObjectDataHelper, ContentDispatcher, TypeCache and MongoDbChangeLogHelper. Current
 * objects are read from the docs collection, while old versions and private working copies are
 * read from the versions collection, so several lookups try docs first and fall back to versions.
 * Writes to a current object use a block, then save, then unblock sequence driven by a numeric
 * change token. Type changes block the repository, write the types, clear the type cache and start
 * a rebuild of the metadata indexes.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.acl.AclEcm;
import com.sap.ecm.gateway.commons.mongo.ChangeLogEntryMongo;
import com.sap.ecm.gateway.commons.mongo.DeindexCollectionLastSyncDate;
import com.sap.ecm.gateway.commons.mongo.DeleteCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongo.MongoDbAclHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbDeindexCollHelper;
import com.sap.ecm.gateway.commons.mongo.StatSumCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongo.StatisticsCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbSearchResults;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlManager;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlWritesInfo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.ContentInputStream;
import com.sap.ecm.gateway.commons.util.ContentStoreInfo;
import com.sap.ecm.gateway.commons.util.DocCollectionType;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.ShortIds;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectInFolderListMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectListMongo;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.mongo.accessors.DbAndConfigAccessor;
import com.sap.ecm.gateway.mongo.db.MongoDbChangeLogHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbMetaDataIndexer;
import com.sap.ecm.gateway.mongo.db.MongoDbObjectDataHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbSearchHelper;
import com.sap.ecm.gateway.mongo.db.MongoDbTypeDefinitionHelper;
import com.sap.ecm.gateway.mongo.db.TypeCache;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.ChangeType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * Holds no state beyond the two fields set at construction, and instances are made only through
 * the static factory because the constructor is private.
 */
public class RepositoryDao extends BackendDao {

	private static Logger logger = Logger.getLogger(RepositoryDao.class);
	
	/**
	 * Passed to every helper call; it supplies the username, tenant, slave-read flag and the
	 * transport/transfer flags that change how objects are saved.
	 */
	private EcmContext   context;
	/**
	 * Key for every configuration and cache lookup in DbAndConfigAccessor, so one instance only
	 * ever works on this repository's collections.
	 */
	private String        repositoryId;
	
	/**
	 * Each call builds a new instance, so callers with the same context and id do not share an
	 * object.
	 */
	public static RepositoryDao getRepositoryDao(EcmContext context, String repositoryId) {
		return new RepositoryDao(context, repositoryId);	
	}
		
	private RepositoryDao(EcmContext context, String repositoryId) {
		this.context  = context;
		this.repositoryId = repositoryId;
	}
		
	/**
	 * Looks up the tenant and database on every call rather than caching the collection, so a
	 * change in the cached tenant info or the slave-read setting takes effect on the next call.
	 */
	public DBCollection getTypeCollection() {
		CacheInfo cacheInfo = getCacheInfo();
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		DB db = getMetaDataDb();
		DBCollection typeCollection = MongoDbHelper.getTypesCollection(db, tenantInfo, context);
		return typeCollection;
	}
	
	/**
	 * Most object reads and writes go through this collection, which holds the current versions;
	 * it is found again on every call in the same way as the other collection getters.
	 */
	public DBCollection getDocCollection() {
		CacheInfo cacheInfo = getCacheInfo();
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		DB db = getMetaDataDb();
		DBCollection docCollection = MongoDbHelper.getDocsCollection(db,
				                                                       tenantInfo,
				                                                       context);
		return docCollection;
	}

	/**
	 * The local name says doc collection, but the collection returned is the repository-info
	 * collection chosen by MongoDbHelper.
	 */
	public DBCollection getRepositoryInfoCollection() {
		CacheInfo cacheInfo = getCacheInfo();
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		DB db = getMetaDataDb();
		DBCollection docCollection = MongoDbHelper.getRepInfoCollection(db, tenantInfo, context);
		return docCollection;
	}

	/**
	 * Old versions and private working copies are read from and written to this collection,
	 * separate from the current objects in the docs collection.
	 */
	public DBCollection getVersionCollection() {
		CacheInfo cacheInfo = getCacheInfo();
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		DB db = getMetaDataDb();
		DBCollection versionCollection = MongoDbHelper.getVersionsCollection(db,
				                                                               tenantInfo,
				                                                               context);
		return versionCollection;
	}
	
	/**
	 * The flag is forwarded unchanged; addNewTypes and setQueryable both pass false after changing
	 * the type model.
	 */
	public void ensureIndexMetaData(boolean syncronous) {
		DbAndConfigAccessor.ensureIndexMetaData(repositoryId, syncronous, context);
	}

	
	private String getContentDbName() {
		return DbAndConfigAccessor.getContentDbName(repositoryId, context);
	}
	
	private String getMetaDataDbName() {
		return DbAndConfigAccessor.getMetaDataDbName(repositoryId, context);
	}
	
	public CacheInfo getCacheInfo() {
		return DbAndConfigAccessor.getCacheInfo(repositoryId, context);
	}	
	
	/**
	 * Reads go to a slave connection when the context asks for slave reads, otherwise to the
	 * master-only client, and both paths use the same per-repository database name.
	 */
	private DB getMetaDataDb() {
		DB db = null;
		if (context.isReadMetaDataFromSlaves()) {
			db = MongoDbReader.getDbFromMetaDataSlaveMongo(getMetaDataDbName(), context);
		} 
		else {
			Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
			db = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, getMetaDataDbName(), context);
		}
		return db;
	}	
	
	/**
	 * Static and takes no repository id, so it clears whatever DbAndConfigAccessor caches, not
	 * only this instance's entry.
	 */
	public static void clearCache() {
		DbAndConfigAccessor.clearCache();
	}
	
	
	public void setVirusProfile(boolean enabled, String profile, boolean virusScannerAllowFailure) {
		DbAndConfigAccessor.setVirusProfile(repositoryId, context, enabled, profile, virusScannerAllowFailure);
	}
	
	public void setArchiveLinkCert(String archiveLinkCert) {
		DbAndConfigAccessor.setArchiveLinkCert(repositoryId, context, archiveLinkCert);
	}
	
	public void setArchiveLinkProtection(String archiveLinkProtection) {
		DbAndConfigAccessor.setArchiveLinkProtection(repositoryId, context, archiveLinkProtection);
	}

	public void enableFullTextSearch(Set<String> fullTextOptions, boolean enable) {
		DbAndConfigAccessor.enableFullTextSearch(repositoryId, fullTextOptions, enable, context);
	}

	public void fullTextIncludeExcludeMimeTypeForTenantRepo(String excludeMimeTypePattern, boolean add) {
		DbAndConfigAccessor.fullTextIncludeExcludeMimeTypeForTenantRepo(repositoryId, excludeMimeTypePattern, add, context);
	}

	public void reindex(boolean reindexOnMainServerOnly) {
		DbAndConfigAccessor.reindex(repositoryId, reindexOnMainServerOnly, context);
	}

	public void retriggerErrorsElasticSearch() {
		DbAndConfigAccessor.retriggerErrorsElasticSearch(repositoryId, context);
	}

	public RepositoryInfoMongo getRepositoryInfo() {
		return DbAndConfigAccessor.getRepositoryInfo(repositoryId, context);
	}
	
	/**
	 * Same lookup as getRepositoryInfo, but passes false to DbAndConfigAccessor for the
	 * non-blocking variant.
	 */
	public RepositoryInfoMongo getRepositoryInfoNoBlocking() {
		return DbAndConfigAccessor.getRepositoryInfo(repositoryId, false, context);
	}

	
	/**
	 * The tenant comes from the cached info of this repository, not from the passed repositoryInfo
	 * object.
	 */
	public void updateRepInfo(RepositoryInfoMongo repositoryInfo) {
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		DbAndConfigAccessor.updateRepInfo(repositoryInfo, tenantInfo, false, context);
	}	
	
	public List<ObjectDataMongo> getChildren(String folderId) {
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();		
		return MongoDbObjectDataHelper.getChildren(folderId, docColl, repositoryId, tenantInfo, context);
	}

	public ObjectDataMongo getOneChild(String folderId) {
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.getOneChild(folderId, docColl, repositoryId, tenantInfo, context);
	}
	
	/**
	 * Only a not-found result is turned into null; a wrong collection type still throws
	 * CmisRuntimeException from getObjectDataMongo.
	 */
	public ObjectDataMongo getObjectDataMongoOrNull(String objectId, DocCollectionType collType) {
		try {
			return getObjectDataMongo(objectId, collType);
		} catch (CmisObjectNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * Maps the collection type to a collection; any other value, null included, fails both
	 * equality checks and ends in the runtime exception below.
	 */
	public ObjectDataMongo getObjectDataMongo(String objectId, DocCollectionType collType) {
		DBCollection coll = null;
		if (collType == DocCollectionType.DOCS) {
			coll = getDocCollection();
		} else if (collType == DocCollectionType.VERSIONS) {
			coll = getVersionCollection();
		} else {
			throw Tracer.createCmisRuntimeException("wrong type: " + collType, repositoryId, context, null, logger);
		}
		
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.getObjectDataMongo(objectId, coll, repositoryId, tenantInfo, context);
	}

	/**
	 * The id is treated as a version series id when isVersionSeriesId is true, and the helper
	 * finds its own collection from the tenant info.
	 */
	public boolean objectExistsInDocCollection(String id, boolean isVersionSeriesId) {
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.objectExistsInDocCollection(id, isVersionSeriesId, 
			                                                       repositoryId, tenantInfo, context);
	}
	
	/**
	 * Returns the current object owning the content id, searching the docs collection first and,
	 * on not-found, the versions collection followed by the latest version of that series.
	 */
	public ObjectDataMongo getLastVersionObjectDataMongoFromContentId(String contentId) {
		ObjectDataMongo object = null;
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		try {
			object = MongoDbObjectDataHelper.getObjectDataMongoFromContentId(contentId, docColl, repositoryId, tenantInfo, context);
		} catch (CmisObjectNotFoundException e) {
			DBCollection versionColl = getVersionCollection();
			object = MongoDbObjectDataHelper.getObjectDataMongoFromContentId(contentId, versionColl, repositoryId, tenantInfo, context);
			// Reads the series id from the original data only, so a changed but unsaved value on
			// the old version does not affect which series is followed.
			String versionSeriesId = (String) object.getFirstValueOrNullOnlyOriginalData(PropertyIds.VERSION_SERIES_ID);
			// If the content belongs to an old version, the caller gets the current version of the
			// same series, not the old version itself.
			object = getLastVersion(versionSeriesId);
		}
		return object;		
	}
	
	/**
	 * Unlike getLastVersionObjectDataMongoFromContentId, a hit in the versions collection is
	 * returned as is, so the result may be an old version or a working copy; a miss in both
	 * collections throws from the second lookup.
	 */
	public ObjectDataMongo getNodeWithContentId(String contentId) {
		ObjectDataMongo object = null;
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		try {
			object = MongoDbObjectDataHelper.getObjectDataMongoFromContentId(contentId, docColl, repositoryId, tenantInfo, context);
			return object;
		} catch (CmisObjectNotFoundException e) {
			DBCollection versionColl = getVersionCollection();
			object = MongoDbObjectDataHelper.getObjectDataMongoFromContentId(contentId, versionColl, repositoryId, tenantInfo, context);
			return object;
		}
	}
	
	/**
	 * The last version is searched in the docs collection only, which matches current objects
	 * being stored there.
	 */
	public ObjectDataMongo getLastVersion(String versionSeriesId) {
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.getLastVersion(versionSeriesId, docColl, 
				                                      repositoryId, tenantInfo, context);
	}
	
	/**
	 * Blocks the object under the context user and saves it; the helper returns a change token
	 * that the caller later passes to unblockAndSave or reblockAndSave.
	 */
	public String blockAndSaveIfNotBlocked(ObjectDataMongo object, boolean includeDateChanges) {
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.blockAndSaveIfNotBlocked(docColl, object, context.getUsername(),
				                                                includeDateChanges,
				                                                repositoryId, tenantInfo, context);
	}
	
	/**
	 * Public form that always runs prepareForUnblock, so the token is increased and the block
	 * marker removed before saving.
	 */
	public String unblockAndSave(ObjectDataMongo object,  String oldChangeToken, boolean includeDateChanges, boolean resetChangeTokenToOld) {
		return unblockAndSave(object, oldChangeToken, includeDateChanges, resetChangeTokenToOld, true);
	}
	
	
	/**
	 * Saves without preparation, so the caller must already have set the new change token and
	 * removed the block marker on the object.
	 */
	public String unblockAndSaveNoPreparation(ObjectDataMongo object,  String oldChangeToken) {
		return unblockAndSave(object, oldChangeToken, false, false, false);
	}
	
	
	/**
	 * Preparation has to happen before the helper call because the helper saves the object as it
	 * stands, using oldChangeToken to find the stored version.
	 */
	private String unblockAndSave(ObjectDataMongo object,  String oldChangeToken, boolean includeDateChanges, 
			                      boolean resetChangeTokenToOld, boolean prepareForUnblock) {
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		if (prepareForUnblock)
		     prepareForUnblock(object, oldChangeToken, includeDateChanges);
		return MongoDbObjectDataHelper.unblockAndSave(docColl, object, 
                                                      oldChangeToken,
                                                      repositoryId, tenantInfo, context);
	}
	
	/**
	 * Prepares the object as for an unblock but writes it to the versions collection, creating or
	 * replacing an old version there.
	 */
	public String saveNewOldVersion(ObjectDataMongo object,  String oldChangeToken, boolean includeDateChanges) {
		DBCollection docColl = getVersionCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		prepareForUnblock(object, oldChangeToken, includeDateChanges);
		return MongoDbObjectDataHelper.unblockAndSave(docColl, object, 
                                                      oldChangeToken,
                                                      repositoryId, tenantInfo, context);
	}

	
	/**
	 * Returns the new token so the caller knows what the stored object will carry after saving,
	 * for example "41" becomes "42".
	 */
	public String prepareForUnblock(ObjectDataMongo object,  String oldChangeToken, boolean includeDateChanges) {
		// The token must be a decimal long; a non-numeric or null token throws
		// NumberFormatException before anything on the object changes.
		Long help = new Long(oldChangeToken);		
		help = help + 1;
		String newChangeToken = help.toString();
		AbstractPropertyMongo<?> propData = DefaultPropertyFactory.createChangeTokenProp(newChangeToken);
		object.setProperty(propData);
		// Removing the block marker is what lets the saved object count as unblocked.
		object.removeProperty("sap:blockdate");
		
		// Transport and transfer contexts keep the incoming modification date and modifier, so
		// only ordinary requests with includeDateChanges set stamp the current time and the
		// context user.
		if (includeDateChanges && !context.isTranportContext() && !context.isTransferContext()) {
			GregorianCalendar currentDate = new GregorianCalendar();
			currentDate.setTimeInMillis(System.currentTimeMillis());
			propData = DefaultPropertyFactory.createLastModificationDateProp(currentDate);
			object.setProperty(propData);
			propData = DefaultPropertyFactory.createLastModifiedByProp(context.getUsername());
			object.setProperty(propData);
		}
		return newChangeToken;
	}

	
	public boolean nodeWithPropertyExists(String propertyId, Object mongoValue) {
		DBCollection docColl = getDocCollection();
		return MongoDbObjectDataHelper.nodeWithPropertyExists(docColl, propertyId, mongoValue, context);
	}
	
	/**
	 * Finds private working copies in the versions collection that the context user may see,
	 * limited to those of one folder's children when folderId is given; the filter parameter is
	 * not used here.
	 */
	public ObjectListMongo getPwcsOfUser(String        folderId, 
			                               String        filter, 
			                               BasicDBObject orderByObject, 
			                               BigInteger    maxItems, 
			                               BigInteger    skipCount) {
		BasicDBObject query = new BasicDBObject();
		// The private working copy flag selects only working copies, not old versions stored in
		// the same collection.
		query.put(Const.getPropSearchString("sap:ispwc"), true);
		// Adds the ACL conditions of the current context to the query, so only readable working
		// copies come back.
		MongoDbAclHelper.addAclQueryToAndQuery(query, context);
		if (folderId != null) {
			List<ObjectDataMongo> children = getChildren(folderId);
			List<String> idList = new ArrayList<String> ();
			String                      pwcId;
			Boolean checkedOut;
			for (ObjectDataMongo objectDataMongo : children) {
				checkedOut = (Boolean) objectDataMongo.getFirstValueOrNull(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);
				// A child counts only when its checked-out flag is exactly TRUE; a missing flag is
				// treated as not checked out.
				if (Boolean.TRUE.equals(checkedOut)) {
					pwcId = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID);
					idList.add(pwcId);
				} 
			}
			// No checked-out child means no working copy can match, so an empty list with count 0
			// is returned without querying the database.
			if (idList.size() == 0) {
				return new ObjectListMongo(new ArrayList<ObjectData>(), false, BigInteger.valueOf(0));
			} else {
				// Limits the search to the working copy ids of the checked-out children through a
				// $in condition.
				query.put(Const.getPropSearchString(PropertyIds.OBJECT_ID), new BasicDBObject("$in", idList));				
			}
		}
		 
		DBCollection versionColl = getVersionCollection();
		CacheInfo cacheInfo = getCacheInfo();		
		// Object id is the fallback sort when orderByObject gives none or when reading from
		// slaves.
		DBObject defaultSlaveSortCriteria = SearchHelper.getObjectIdSortCriterion();		
		MongoDbSearchHelper pwcs = MongoDbSearchHelper.findInMongoDb(maxItems, skipCount, query, orderByObject,
				versionColl, repositoryId, cacheInfo.getTenantInfo(),
				defaultSlaveSortCriteria, null, context);
		List<ObjectData> tmpList =  new ArrayList<ObjectData>();
		for(ObjectData objectData : pwcs.getSearchDbResults())  {
			tmpList.add((objectData));
		}
		// The count passed is the number of items on this page, not the total number of matches,
		// for example 10 when maxItems is 10 and more items remain.
		ObjectListMongo result = new ObjectListMongo(tmpList,
				                                     pwcs.isHasMoreItems(), BigInteger.valueOf(pwcs.getSearchDbResults().size()));
		return result;
	}

	/**
	 * Lists documents whose retention has run out, using the query from RetentionsAndHoldsHelper,
	 * and leaves out any that still carry a hold.
	 */
	public List<ObjectDataMongo> getOutdatedDocsToDelete() {
		List<ObjectDataMongo> result = new ArrayList<ObjectDataMongo>();
		BasicDBObject query = RetentionsAndHoldsHelper.getQueryForOutdated();
		ObjectListMongo tmpObjectList = SearchHelper.findObjectList(repositoryId, context, query, null, null, null, null, null, null, null);
		List<ObjectData> tmpObjects;
		// A null list or a null object list both mean nothing to delete, and the empty result is
		// returned.
		if (tmpObjectList != null) {
			tmpObjects = tmpObjectList.getObjects();
		} 
		else {
			return result;
		}
		if (tmpObjects == null) 
			return result;

		ObjectDataMongo objectDataMongo;
		Object hold;
		for (ObjectData objectData : tmpObjects) {
			objectDataMongo = (ObjectDataMongo) objectData;
 			hold = objectDataMongo.getFirstValueOrNull("cmis:rm_holdIds");
			// An object with any hold id keeps being protected; only those with no hold value at
			// all are added for deletion.
			if (hold == null) {
				result.add(objectDataMongo);
			}
		}
		return result;
	}
	
	/**
	 * Runs the caller's query on the docs collection unchanged, with no ACL filter added here.
	 */
	public ObjectDataMongo findOneInDocCollection(DBObject query) {
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.findOneInDocCollection(docColl, repositoryId, query, tenantInfo, context);	
	}
		
	/**
	 * Index hint and sort order are passed through to the helper, which applies paging with
	 * maxItems and skipCount.
	 */
	public List<ObjectDataMongo> findInDocCollection(DBObject query, 
			                                         BigInteger maxItems, 
			                                         BigInteger skipCount,
			                                         String mongoIndexHint, DBObject sortBy) {
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.findInCollection(docColl, repositoryId, query, maxItems, skipCount, sortBy, 
                                                        mongoIndexHint, tenantInfo, context);	
	}
	
	/**
	 * Counts on the docs collection with the caller's query and adds no tenant or ACL conditions
	 * in this method.
	 */
	public long countInDocCollection(DBObject query) {
		DBCollection docColl = getDocCollection();
		return MongoDbObjectDataHelper.countInCollection(docColl, repositoryId, query, context);
	}
	
	/**
	 * Builds the child query, optionally folders only, adds ACL conditions, and reads through
	 * SearchHelper with the parent-ids index hint so the lookup uses that index.
	 */
	public ObjectInFolderListMongo getChildren(String        folderId, 
			                                    String        filter, 
			                                    BasicDBObject orderByObject, 
			                                    boolean       onlyFolder, 
			                                    Boolean       includePathSegment, 
			                                    BigInteger    maxItems, 
			                                    BigInteger    skipCount) {
		BasicDBObject query = MongoDbObjectDataHelper.getQueryForChildren(folderId, onlyFolder);
		MongoDbAclHelper.addAclQueryToAndQuery(query, context);

		String mongoIndexHint = Const.getHintForParentIdsName();
		ObjectInFolderListMongo result = SearchHelper.findObjectInFolderList(repositoryId, context, query, 
				                                                             null, filter, orderByObject, 
				                                                             maxItems, skipCount, includePathSegment, 
				                                                             mongoIndexHint);
		return result;
	}
	
	/**
	 * Fetches the children of all given folders in one query, up to maxItems, with ACL conditions
	 * and the parent-ids index hint; the helper builds the query from the folder list.
	 */
	public List<ObjectData> getChildrenForFolderTree(List<String> folderIds,
			                             BigInteger maxItems) {
		BasicDBObject query = MongoDbObjectDataHelper.getQueryForChildFolder(folderIds);
		MongoDbAclHelper.addAclQueryToAndQuery(query, context);
		String mongoIndexHint = Const.getHintForParentIdsName();
		ObjectListMongo result = SearchHelper.findObjectList(repositoryId, context, query, 
                                                             null, null, null, 
                                                             maxItems, null, null, mongoIndexHint);
		return result.getObjects();
	}
	
	
	/**
	 * Unlike getChildrenForFolderTree, no ACL conditions are added, so ids of all matching
	 * children are returned regardless of the user's rights.
	 */
	public List<String> getChildrenIds(List<String> folderIds,
            BigInteger maxItems) {
		BasicDBObject query = MongoDbObjectDataHelper.getQueryForChildFolder(folderIds);
		String mongoIndexHint = Const.getHintForParentIdsName();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		DBCollection docColl = getDocCollection();
		DBObject keys = new BasicDBObject();
		// Projection that fetches only the object id field, keeping the documents read small.
		keys.put(Const.getPropSearchString(PropertyIds.OBJECT_ID), 1);
		MongoDbSearchResults searchResults = MongoDbReader.findInMongoDb(maxItems, null, 
                query, null, docColl, repositoryId, tenantInfo, null, mongoIndexHint, keys,
                context);
		
		List<DBObject> results = searchResults.getSearchResults();
		List<String> ids = new LinkedList<String>();
		for (DBObject next : results) {
			// Properties are stored in the sub-document "p" under short ids, so the object id key
			// has to be converted with ShortIds before reading it.
			DBObject propObject = (DBObject) next.get("p");
			String nextId = (String) propObject.get(ShortIds.convertIdToShortId(PropertyIds.OBJECT_ID));
			ids.add(nextId);
		}
		return ids;
	}


	
	/**
	 * Uses the repositoryId parameter, not the field, for the helper call, while the collection
	 * and tenant still come from this instance's repository.
	 */
	public boolean checkIfChildWithNameExists(String repositoryId,
			                                  String parentFolderId, String name) {
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.checkIfChildWithNameExists(repositoryId, docColl, 
				                                                  parentFolderId, name, tenantInfo, context);
	}
	
	/**
	 * Removes an old version or working copy from the versions collection; whether content is in
	 * the content store decides how the helper deals with its content.
	 */
	public void deleteOldVersionOrPwc(List<ObjectDataMongo> oldVersions, ObjectDataMongo lastVersionDataMongo, ObjectDataMongo versionToDelete) {
		DBCollection versionColl = getVersionCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		boolean useContentStore = DbAndConfigAccessor.useContentStore(repositoryId, context);
		MongoDbObjectDataHelper.deleteOldVersionOrPwc(repositoryId, oldVersions, lastVersionDataMongo, versionToDelete, versionColl,
				                                      tenantInfo, useContentStore, context);		
	}
	
	/**
	 * Passes the repositoryId parameter rather than the field to the helper, together with the
	 * time border that limits which unchecked entries are found.
	 */
	public ObjectDataMongo getUncheckedOldVersionOrPwc(String repositoryId, long timeBorderWithBuffer) {
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();	
		return MongoDbObjectDataHelper.getUncheckedOldVersionOrPwc(docColl, repositoryId, 
				                                                   timeBorderWithBuffer, tenantInfo, context);
	}
	
	/**
	 * Inserts into the docs or versions collection chosen by collType; any other type throws
	 * before any write.
	 */
	public void syncInsertObjectDataObject(ObjectDataMongo objectData, DocCollectionType collType) {
		DBCollection coll = null;
		if (collType == DocCollectionType.DOCS) {
			coll = getDocCollection();
		} else if (collType == DocCollectionType.VERSIONS) {
			coll = getVersionCollection();
		} else {
			throw Tracer.createCmisRuntimeException("wrong type: " + collType, repositoryId, context, null, logger);
		}
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		MongoDbObjectDataHelper.syncInsertObjectDataObject(objectData, coll, repositoryId, tenantInfo, context);
	}

	/**
	 * Deletes old versions one per pass, each pass inside a resource-control write section, and
	 * empties the caller's list as it goes; an empty list does nothing.
	 */
	public void deleteOldVersions(List<ObjectDataMongo> oldVersions, ObjectDataMongo lastVersion, String newChangeToken) {
		DBCollection versionColl = getVersionCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		boolean useContentStore = DbAndConfigAccessor.useContentStore(repositoryId, context);
		// The start time counts as the last refresh, so outside test mode the first reblock
		// happens only after more than 30 seconds of deleting.
		long lastBlockTime = System.currentTimeMillis();
		while (oldVersions.size() > 0) {
			EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
			try {
			   // Entering and leaving happen in every pass, and the finally block leaves even when
			   // a deletion throws, so the write slot is not held.
			   EcmResourceControlManager.enterRcWrites(info);
			   long currentTime = System.currentTimeMillis();
			   // In test mode the block is refreshed on every pass; otherwise only once more than
			   // 30000 ms have passed since the last refresh, for example at 31 s but not at 29 s.
			   if (EcmConfig.runsInTestMode() || currentTime - lastBlockTime > 30000) {
				   lastBlockTime = currentTime;
			       // Adjusts the identity of the last version with the cached full-text indexed
			       // value before it is saved again.
			       lastVersion.adaptIdent(getFullTextIndexedFromCache());
			       reblockAndSave(lastVersion, newChangeToken, false);
			   }
			   // The helper is given the whole remaining list, and after it returns the last entry
			   // is removed, so the loop ends after as many passes as the list had entries.
			   MongoDbObjectDataHelper.deleteOldVersions(repositoryId, oldVersions, lastVersion, versionColl, tenantInfo, useContentStore, context);
			   oldVersions.remove(oldVersions.size() - 1);
			} finally {
				EcmResourceControlManager.leaveRcWrites(info);
			}
		}		
	}
	
	/**
	 * Deletes a current object from the docs collection, passing the change token and the
	 * content-store setting so the helper can check and clean up.
	 */
	public void deleteNode(ObjectDataMongo objectData, String changeToken) {
		DBCollection docColl = getDocCollection();
		CacheInfo cacheInfo = getCacheInfo();
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		boolean useContentStore = DbAndConfigAccessor.useContentStore(repositoryId, context);
		MongoDbObjectDataHelper.deleteNode(repositoryId, objectData, docColl, tenantInfo,
				                           useContentStore, changeToken, context);
	}
	
	/**
	 * Same collection choice as syncInsertObjectDataObject, but it updates an existing object
	 * instead of inserting one.
	 */
	public void update(ObjectDataMongo objectData, DocCollectionType collType) {
		DBCollection coll = null;
		if (collType == DocCollectionType.DOCS) {
			coll = getDocCollection();
		} else if (collType == DocCollectionType.VERSIONS) {
			coll = getVersionCollection();
		} else {
			throw Tracer.createCmisRuntimeException("wrong type: " + collType, repositoryId, context, null, logger);
		}

		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		MongoDbObjectDataHelper.update(coll, objectData, repositoryId, tenantInfo, context);
	}
	
	/**
	 * Looks up a child by name among the children of one folder in the docs collection.
	 */
	public ObjectDataMongo getChildWithName(String folderId, String childName) {
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.getChildWithName(docColl, repositoryId, context, folderId, childName, tenantInfo);
	}
		
	/**
	 * A current object without a version series id cannot have old versions, so this fails with a
	 * runtime exception instead of counting.
	 */
	public long countOldVersions(ObjectDataMongo lastVersion) {
		String versionSeriesId = (String) lastVersion.getFirstValueOrNull(PropertyIds.VERSION_SERIES_ID);
		if (versionSeriesId == null) {
			throw new CmisRuntimeException("object has no version series id: " + lastVersion.getId());
		}
		DBCollection versionColl = getVersionCollection();
		return MongoDbObjectDataHelper.countOldVersions(versionSeriesId, versionColl, context);
	}
	
	/**
	 * Old versions of a series from the versions collection, returned as a map built by the
	 * helper.
	 */
	public HashMap<String,ObjectDataMongo> getOldVersionsMap(String versionSeriesId) { 
		DBCollection versionColl = getVersionCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.getOldVersionsMap(versionSeriesId, versionColl, repositoryId, tenantInfo, context);
	}
	
	public List<ObjectDataMongo> getOldVersions(String versionSeriesId) { 
		DBCollection versionColl = getVersionCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.getOldVersions(versionSeriesId, versionColl, repositoryId, tenantInfo, context);		
	}

	/**
	 * Loads old versions for a set of ids instead of for a single version series.
	 */
	public List<ObjectDataMongo> getOldVersions(Set<String> pwcIdSet) { 
		DBCollection versionColl = getVersionCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.getOldVersions(pwcIdSet, versionColl, repositoryId, tenantInfo, context);		
	}	
	
	/**
	 * Renews the block on an already blocked object, checked against oldChangeToken, under the
	 * context user; deleteOldVersions uses it to refresh a block during long deletions.
	 */
	public String reblockAndSave(ObjectDataMongo object, String oldChangeToken, boolean includeDateChanges) {
		DBCollection docColl = getDocCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return MongoDbObjectDataHelper.reblockAndSave(docColl, object, context.getUsername(), oldChangeToken, includeDateChanges,
				                                      repositoryId, tenantInfo, context);
	}
	
	/**
	 * The helper decides whether the content is shared with another version; the content-store
	 * flag tells it where that content lives.
	 */
	public void deleteNodeContentIfNotShared(ObjectDataMongo pwcDataMongo, ObjectDataMongo objectDataMongo) {
		DBCollection versionColl = getVersionCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		boolean useContentStore = DbAndConfigAccessor.useContentStore(repositoryId, context);
		MongoDbObjectDataHelper.deleteNodeContentIfNotShared(repositoryId, pwcDataMongo, objectDataMongo, 
				                                             versionColl, tenantInfo, useContentStore,context);
	}
	
	
	/**
	 * Writes a changed old version back to the versions collection.
	 */
	public void updateVersion(ObjectDataMongo newOldVersion) {
		DBCollection versionColl = getVersionCollection();
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		MongoDbObjectDataHelper.updateVersion(versionColl, newOldVersion, repositoryId, tenantInfo, context);		
	}
	

	/**
	 * Removes only the metadata entry from the versions collection; content is left in place.
	 */
	public void deleteNodeNotContent(ObjectDataMongo objectData) {
		DBCollection versionColl = getVersionCollection();
		MongoDbObjectDataHelper.deleteNodeNotContent(repositoryId, 
				                                     getCacheInfo().getTenantInfo(), 
				                                     objectData, versionColl, context);
	}		

	/**
	 * The content location and key come from the cached repository info, so a change to those
	 * settings applies only after the cache is refreshed; offset and length select a range.
	 */
	public InputStream findContent(String contentId, BigInteger contentSize, BigInteger offset, BigInteger length) { 
		String contentDbName = getContentDbName();
		CacheInfo cacheInfo = DbAndConfigAccessor.getCacheInfo(repositoryId, context);
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		return ContentDispatcher.findContent(contentDbName, contentId, contentSize, offset, length, repInfo.getUseContentStore(), 
				                             repInfo.getKeyForContentStore(), context);
	}
		
	
	
	/**
	 * Writes one type definition into the types collection; the true flag is passed unchanged to
	 * the helper.
	 */
	public void syncInsertOrUpdateTypeDefinitionObject(AbstractTypeDefinitionMongo typeDef) {
		DBCollection typeColl = getTypeCollection(); 
		MongoDbTypeDefinitionHelper.syncInsertOrUpdateTypeDefinitionObject(repositoryId, getCacheInfo().getTenantInfo(), 
				                                                            typeDef, typeColl, true, context);
		
	}
	
	/**
	 * Static because it only converts text to a type definition and needs no repository.
	 */
	public static AbstractTypeDefinitionMongo fromStringToTypeDefinition(StringBuilder out) {
		return MongoDbTypeDefinitionHelper.fromStringToTypeDefinition(out);
	}
	
	public String typeDefinitionToString(AbstractTypeDefinitionMongo type) {
		return MongoDbTypeDefinitionHelper.typeDefinitionToString(type);
	}

	/**
	 * Content is removed only when it is stored in MongoDB, as the helper name and the
	 * content-store flag show.
	 */
	public void removeContentIfInMongoDb(String contentId) {
		String contentDbName = getContentDbName();
		boolean useContentStore = DbAndConfigAccessor.useContentStore(repositoryId, context);
		ContentDispatcher.removeContentIfInMongoDb(contentDbName, contentId, 
				                                   useContentStore, context);
	}

	/**
	 * Used by createContentFile to remove a partly written file when content is kept in MongoDB.
	 */
	public void removeContentDirectly(String contentStreamId) {
		String contentDbName = getContentDbName();
		boolean useContentStore = DbAndConfigAccessor.useContentStore(repositoryId, context);
		ContentDispatcher.removeContentDirectly(contentDbName, contentStreamId, 
				                                useContentStore, context);
	}

	/**
	 * Tries the current objects first, and on not-found treats the id as an old version or working
	 * copy, with properties taken from the latest version.
	 */
	public ObjectDataMongo getObject(String objectId) {
		ObjectDataMongo resultObject = null;
		try {
			resultObject = getObjectDataMongo(objectId, DocCollectionType.DOCS);
		} catch (CmisObjectNotFoundException e) {
			// A missing id in both collections ends in the not-found exception from the versions
			// lookup.
			resultObject = getOldVersion(repositoryId, objectId);
		}
		return resultObject;
	}
	
	
	private ObjectDataMongo getOldVersion(String repositoryId, String objectId) {
		ObjectDataMongo resultObject;
		// Throws not-found if the id is not in the versions collection either.
		resultObject = getObjectDataMongo(objectId, DocCollectionType.VERSIONS);
		String versionId = (String) resultObject.getFirstValueOrNull(PropertyIds.VERSION_SERIES_ID);
		ObjectDataMongo lastVersion = getLastVersion(versionId);
		// A missing flag counts as not a working copy.
		Boolean isPwc = (Boolean) resultObject.getFirstValueOrNull("sap:ispwc");
		if (isPwc == null || isPwc == false) {
			resultObject = getObjectDataMongo(objectId, DocCollectionType.VERSIONS);
		}
		// Copies properties from the latest version onto the returned old version or working copy.
		RepositoryUtil.addPropsFromLastVersion(lastVersion, resultObject);
		return resultObject;
	}	
	
	/**
	 * Writes new content through the dispatcher, using the content-store key and encryption
	 * setting from the cached repository info; the new id is returned through newContentStreamId.
	 */
	public void createContentFile(String contentStreamId, Holder<String> newContentStreamId, ContentInputStream stream) {
		try {		
			CacheInfo cacheInfo = DbAndConfigAccessor.getCacheInfo(repositoryId, context);
			RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
			ContentStoreInfo contentStoreInfo =  new ContentStoreInfo(repInfo.getKeyForContentStore(),
					                                                  repInfo.getAdditionalSettings().isEnableEncryption());
	
			ContentDispatcher.createContentFile(repositoryId, 
					cacheInfo.getTenantInfo(), repInfo.getUseContentStore(), 
					contentStreamId,
					newContentStreamId, stream, contentStoreInfo, context);
		}
		catch (RuntimeException e) {	
			// On failure the stream is closed and, when content is kept in MongoDB, the partly
			// written content is removed.
			try {
				EcmUtils.close(stream);
				if (!useContentStore())
					removeContentDirectly(contentStreamId.toString());
			} catch (RuntimeException e2) {
				// Errors during cleanup are logged only, so they do not hide the original
				// exception.
				AbstractTracer.logErrorIfExceptionNotNull(logger, "RepositoryDao.createContentFile(ObjectId , ContentStream, boolean", 
						                                  e2, repositoryId, context);
			}
			// The original exception is thrown again after the cleanup attempt.
			throw e;
		}
	}
	
	
	/**
	 * Marks content as checked only when it is stored in MongoDB, according to the content-store
	 * flag.
	 */
	public void setContentCheckedIfInMongoDb(String contentStreamId) {
		String contentDbName = getContentDbName();
		boolean useContentStore = DbAndConfigAccessor.useContentStore(repositoryId, context);
		ContentDispatcher.setContentCheckedIfInMongoDb(contentDbName, contentStreamId, 
				                                       useContentStore, context);		
	}

	
	/**
	 * The repositoryId parameter decides the content-store flag and is passed to the dispatcher,
	 * while the tenant info comes from this instance's repository.
	 */
	public void setContentUncheckedOrEnqueueForDelete(String repositoryId,
			                                          String contentStreamId,
			                                          BigInteger contentSize) {
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		boolean useContentStore = DbAndConfigAccessor.useContentStore(repositoryId, context);				
		ContentDispatcher.setContentUncheckedOrEnqueueForDelete(repositoryId, tenantInfo,                  
				                                                contentStreamId, contentSize,
				                                                useContentStore, context);
	}

	
	/**
	 * Builds a slash path by walking up the first parent of each object to the root; returns null
	 * when the type and filter do not ask for a path or when a cycle is found.
	 */
	public String extractPathIfRequested(String filter, ObjectDataMongo objectData,
			TypeDefinition typeDef, boolean hintNoPath) {
		String path = null;
		if (!EcmUtils.shouldExtractPath(typeDef, filter, hintNoPath)) {
			return path;
		}
		List<String> idList = new ArrayList<String>();
		path = "";
		// The loop ends only at an object with no parents or at a cycle; a parent that does not
		// exist throws from the lookup.
		while (true) {
			// test for cycles
			if (idList.contains(objectData.getId())) {
				AbstractTracer.logError(
						logger,
						"extractPathIfRequested found cycle: "
								+ idList.toString() + " ", null, repositoryId, context);
				// A cycle makes the path undefined, so null is returned after logging the chain of
				// ids visited.
				return null;
			}
			idList.add(objectData.getId());

			ArrayList<String> parents = objectData.getParents();
			// The root's own name is not part of the path; for example c in folder b under root
			// gives "/b/c", and the root itself gives "/".
			if (parents == null || parents.size() == 0) {
				path = "/" + path;
				return path;
			}
			// The first name is taken without a separator so the path has no trailing slash.
			if (path.isEmpty()) {
				path = (String) objectData.getFirstValueOrNull(PropertyIds.NAME);
			} else {
				path = objectData.getFirstValueOrNull(PropertyIds.NAME) + "/" + path;
			}
			// Only the first parent is followed, so an object filed in several folders gets one
			// path.
			objectData = getObjectDataMongo(parents.get(0), DocCollectionType.DOCS);
		}
	}
	
	
	/**
	 * Type definitions are read through the shared TypeCache with this repository's tenant, not
	 * directly from the types collection.
	 */
	public TypeDefinition getTypeDefinition(String objectTypeId) {		
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return TypeCache.getInstance().getTypeDefinition(repositoryId, tenantInfo, objectTypeId, context);
	}

	
	public List<TypeDefinition> getTypeDefinitions() {
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		return TypeCache.getInstance().getTypeDefinitionsAsList(repositoryId, tenantInfo, context);
	}

	
	
	/**
	 * Despite the parameter name, the lookup is by query name through TypeCache.
	 */
	public PropertyDefinition<?> getPropertyDefinitionByQueryName(String propertyId) {	
		CacheInfo cacheInfo = DbAndConfigAccessor.getCacheInfo(repositoryId, context);
		return TypeCache.getInstance().getPropertyDefinitionByQueryName(repositoryId, 
				                                                        cacheInfo.getTenantInfo(), 
				                                                        propertyId, context);
	}

	
	/**
	 * Clear the model/mappings in the cache
	 */
	public void clearModelCache() {
		// Clears the cache entry for this repository and the context tenant, so the next type read
		// loads the model again.
		TypeCache.getInstance().clearModelCache(repositoryId, context.getTenant());
	}

	/**
	 * Resolves a type by query name through TypeCache for this repository's tenant.
	 */
	public TypeDefinition getTypeByQueryName(String propertyId) {
		CacheInfo cacheInfo = DbAndConfigAccessor.getCacheInfo(repositoryId, context);
		return TypeCache.getInstance().getTypeByQueryName(repositoryId, cacheInfo.getTenantInfo(), 
				                                          propertyId, context);
	}

	/**
	 * Looks up unchecked MongoDB content older than timeInPast and returns the id of what it
	 * finds.
	 */
	public String findOldUncheckedContentIfInMongoDb(long timeInPast) {
		String contentDbName = getContentDbName();
		boolean useContentStore = DbAndConfigAccessor.useContentStore(repositoryId, context);
		return ContentDispatcher.findOldUncheckedContentIfInMongoDb(contentDbName,
                                                                    useContentStore, timeInPast, context);
	}

	public boolean useContentStore() {
		return DbAndConfigAccessor.useContentStore(repositoryId, context);
	}

	public EcmContext getContext() {
		return context;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	/**
	 * Reads up to maxNumOfItems delete-collection entries older than timeBorder, with the
	 * content-store flag taken from the cached repository info.
	 */
	public List<DeleteCollectionEntryMongo> getEntriesFromDeleteColl(long timeBorder, int maxNumOfItems) {
		CacheInfo cacheInfo = getCacheInfo();
		return ContentDispatcher.getEntriesFromDeleteColl(cacheInfo.getTenantInfo(), timeBorder, maxNumOfItems, 
				                                          cacheInfo.getRepInfo().getUseContentStore(), context);
	}

	/**
	 * Two lists: entries whose content stays and ids whose content is removed, both handed to the
	 * dispatcher in one call.
	 */
	public void updateDeleteColl(List<DeleteCollectionEntryMongo> idsNotRemoveContent, List<String> idsRemoveContent) {
		CacheInfo cacheInfo = getCacheInfo();
		ContentDispatcher.updateDeleteColl(repositoryId, cacheInfo.getTenantInfo(), idsNotRemoveContent, idsRemoveContent,
				                           cacheInfo.getRepInfo().getUseContentStore(), context);
	}

	/**
	 * Returns content ids from the content store within the given time window in milliseconds.
	 */
	public Set<String> getContentIdsFromContentStore(long atLeastFromInMillis, long atLeastToInMillis) {
		String contentDbName = getContentDbName();
		boolean useContentStore = DbAndConfigAccessor.useContentStore(repositoryId, context);
		return ContentDispatcher.getContentIdsFromContentStore(contentDbName, atLeastFromInMillis, atLeastToInMillis, useContentStore, context);
	}

	public DeleteCollectionEntryMongo getDeleteCollEntry(String contentId) {
		CacheInfo cacheInfo = getCacheInfo();
		return ContentDispatcher.getDeleteCollEntry(cacheInfo.getTenantInfo(), contentId, cacheInfo.getRepInfo().getUseContentStore(), context);
	}

	/**
	 * Paired with setLastContentStoreUpdateTime to remember the time border that content-store
	 * processing has reached.
	 */
	public Long getLastContentStoreUpdateTime() {
		CacheInfo cacheInfo = getCacheInfo();
		return ContentDispatcher.getLastContentStoreUpdateTime(cacheInfo.getTenantInfo(),  cacheInfo.getRepInfo().getUseContentStore(), context);
	}

	public void setLastContentStoreUpdateTime(long timeBorder) {
		CacheInfo cacheInfo = getCacheInfo();
		ContentDispatcher.setLastContentStoreUpdateTime(repositoryId, cacheInfo.getTenantInfo(), timeBorder, 
    												    cacheInfo.getRepInfo().getUseContentStore(), context);
	}

	public void setInsertStatisticForContentStore(String contentStreamId, Long contentSize) {
		CacheInfo cacheInfo = getCacheInfo();
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		ContentDispatcher.setInsertStatisticForContentStore(repositoryId, tenantInfo, contentStreamId, contentSize,
				                                            cacheInfo.getRepInfo().getUseContentStore(), context);
	}

	/**
	 * All stored sums for the tenant; getLastStatSum picks the newest by counter.
	 */
	public ArrayList<StatSumCollectionEntryMongo> getStatSumArray() {
		CacheInfo cacheInfo = getCacheInfo();
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		return ContentDispatcher.getStatSumArray(tenantInfo, cacheInfo.getRepInfo().getUseContentStore(), context);
	}

	/**
	 * Returns the entry with the highest counter; with equal counters the first one read is kept,
	 * and with no entries the initial entry from StatSumCollectionEntryMongo is returned instead
	 * of null.
	 */
	public StatSumCollectionEntryMongo getLastStatSum() {
		ArrayList<StatSumCollectionEntryMongo> statSumArray = getStatSumArray();
		StatSumCollectionEntryMongo lastStatSum = null;
		for (StatSumCollectionEntryMongo next : statSumArray) {
			if (lastStatSum == null || lastStatSum.getCounter() < next.getCounter()) {
				lastStatSum = next;
			}
		}
		if (lastStatSum == null) {
			lastStatSum = StatSumCollectionEntryMongo.getInitialStatSumEntry();

		}
		return lastStatSum;
	}

	/**
	 * Reads statistics entries from the given time onwards, that time included.
	 */
	public List<StatisticsCollectionEntryMongo> getContentStoreStatEntries(long fromIncludingThis) {
		CacheInfo cacheInfo = getCacheInfo();
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		return ContentDispatcher.getContentStoreStatEntries(tenantInfo, fromIncludingThis,
				                                            cacheInfo.getRepInfo().getUseContentStore(), context);
	}

	/**
	 * The insert flag is passed to the dispatcher, which decides whether a missing entry is
	 * created.
	 */
	public StatisticsCollectionEntryMongo getStatisticsEntry(String contentStreamId, boolean insert) {
		CacheInfo cacheInfo = getCacheInfo();
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		return ContentDispatcher.getStatisticsEntry(tenantInfo, contentStreamId, insert,
				                                    cacheInfo.getRepInfo().getUseContentStore(), context);
	}

	public void insertStatSum(StatSumCollectionEntryMongo newStatSumEntry) {
		CacheInfo cacheInfo = getCacheInfo();
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		ContentDispatcher.insertStatSum(repositoryId, tenantInfo, newStatSumEntry,
				                        cacheInfo.getRepInfo().getUseContentStore(), context);
	}

	/**
	 * Removes statistics entries older than the given time, that time excluded.
	 */
	public void deleteOldStatisticsEntries(long beforeExcludingThis) {
		CacheInfo cacheInfo = getCacheInfo();
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		ContentDispatcher.deleteOldStatisticsEntries(repositoryId, tenantInfo, beforeExcludingThis,
				                                     cacheInfo.getRepInfo().getUseContentStore(), context);
	}

	/**
	 * Clear the model/mappings of the given repository in the cache
	 * @param repositoryId
	 */
	public void clearModelCache(String repositoryId) {
		// Uses the repositoryId parameter instead of the field, but the tenant still comes from
		// this instance's context.
		TypeCache.getInstance().clearModelCache(repositoryId, context.getTenant());
	}

	/**
	 * Converts the incoming types to the internal form, adds them in dependency order and returns
	 * the ones that were not added, which extractOrderAndEnrichNewTypes fills in.
	 */
	public List<TypeDefinition> addNewTypes(List<TypeDefinition> newTypeDefsIn, boolean noblocking, boolean allowReplace) {
		List<TypeDefinition> newTypeDefs = AbstractTypeDefinitionMongo.toInternal(newTypeDefsIn);
		List<TypeDefinition> notAdded = new ArrayList<TypeDefinition>();
		String changeToken = null;
		try {
			// Reads the repository info before blocking; its result is not kept here.
			getRepositoryInfo();
			// With noblocking the repository is not blocked, so changeToken stays null and the
			// finally block has nothing to unblock.
			if (!noblocking)
				changeToken = DbAndConfigAccessor.block(context);
		    Map<String, TypeDefinition> oldTypeDefinitions = getTypeDefinitionsAsMap();
			// Types come back ordered so that each type follows the types it depends on;
			// allowReplace decides whether existing ids may be overwritten.
			List<TypeDefinition> typesToAddInCorrectOrder = DbAndConfigAccessor.extractOrderAndEnrichNewTypes(oldTypeDefinitions,  newTypeDefs, notAdded, allowReplace);
			for (TypeDefinition typeDefinition : typesToAddInCorrectOrder) {
				syncInsertOrUpdateTypeDefinitionObject((AbstractTypeDefinitionMongo) typeDefinition);
			}
			AuditLog.uploadModelForRepository(context, repositoryId, getContext().getTenant(), typesToAddInCorrectOrder);
			// The cache has to be cleared after the writes so later reads see the new types, and
			// only then is the index rebuild started, not waiting for it to finish.
			clearModelCache(repositoryId);
			ensureIndexMetaData(false);
		} finally {
			// Unblocks in finally so the repository is released even when writing or logging
			// throws, but only when a block was actually taken.
			if (changeToken != null) {
			    DbAndConfigAccessor.unblock(changeToken, context);
			}
		}
		return notAdded;
	}
	
	
	/**
	 * Keys type definitions by id; if two had the same id, the later one would win.
	 */
	private Map<String,TypeDefinition> getTypeDefinitionsAsMap() {
		HashMap<String, TypeDefinition> result = new HashMap<String, TypeDefinition>();
		List<TypeDefinition> typeDefinitions = getTypeDefinitions();
		for (TypeDefinition typeDefinition : typeDefinitions) {
			result.put(typeDefinition.getId(), typeDefinition);
		}
		return result;
	}


	/**
	 * Passes null for the third argument of the indexer and returns index descriptions as lists of
	 * strings.
	 */
	public List<List<String>> getIndexesOfDocCollection() {
		CacheInfo cacheInfo = DbAndConfigAccessor.getCacheInfo(repositoryId, context);
		return MongoDbMetaDataIndexer.getIndexesOfDocCollection(repositoryId, cacheInfo.getTenantInfo(), null, context);
	}
	
	public List<List<String>> getIndexesOfVersionCollection() {
		CacheInfo cacheInfo = DbAndConfigAccessor.getCacheInfo(repositoryId, context);
		return MongoDbMetaDataIndexer.getIndexesOfVersionCollection(repositoryId, cacheInfo.getTenantInfo(), null, context);
	}

	/**
	 * Writes a change-log entry only when the repository setting enables it; a null setting counts
	 * as disabled.
	 */
	public void addChangeLogEntry(ObjectDataMongo objectDataMongo, ChangeType operation) {
		CacheInfo cacheInfo = DbAndConfigAccessor.getCacheInfo(repositoryId, context);
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		if (Boolean.TRUE.equals(repInfo.getAdditionalSettings().isEnableChangeLog())) {
		    String owner = (String) objectDataMongo.getFirstValueOrNull("sap:owner");
		    AclEcm aclEcm = (AclEcm) objectDataMongo.getAcl();
		    // Uses the object's current ACL and owner as the old values and leaves the new ACL and
		    // owner null.
		    ChangeLogEntryMongo entry = new ChangeLogEntryMongo(objectDataMongo.getId(), operation, aclEcm,  null, owner, null);
		    TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		    MongoDbChangeLogHelper.insertEntry(repositoryId, tenantInfo, entry, context);
		}
	}
	
	/**
	 * Variant for ACL or owner changes that records both old and new values; the ACLs must be
	 * AclEcm instances because they are cast.
	 */
	public void addChangeLogEntry(String objectId, ChangeType operation, Acl aclOld, Acl aclNew, String ownerOld, String ownerNew) {
		CacheInfo cacheInfo = DbAndConfigAccessor.getCacheInfo(repositoryId, context);
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		if (Boolean.TRUE.equals(repInfo.getAdditionalSettings().isEnableChangeLog())) {
		    ChangeLogEntryMongo entry = new ChangeLogEntryMongo(objectId, operation, (AclEcm) aclOld,  (AclEcm) aclNew, ownerOld, ownerNew);
		    TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		    MongoDbChangeLogHelper.insertEntry(repositoryId, tenantInfo, entry, context);
		}
	}

	/**
	 * Deletes log entries older than timeBorder for this repository; the tenantInfo argument is
	 * not passed on.
	 */
	public void removeLogCollection(TenantInfoMongo tenantInfo, long timeBorder) {
		DbAndConfigAccessor.removeLogCollection(repositoryId, timeBorder, context);
	}

	/**
	 * Reads change-log entries since the given time, up to maxItems, optionally with the principal
	 * index hint.
	 */
	public ObjectList getContentChanges(long since, BigInteger maxItems, boolean usePrincipalIndexHint) {
		CacheInfo cacheInfo = DbAndConfigAccessor.getCacheInfo(repositoryId, context);
		return MongoDbChangeLogHelper.getEntries(repositoryId, cacheInfo.getTenantInfo(), since, maxItems, usePrincipalIndexHint, context);
	}

	/**
	 * Three results: null when the repository is not full-text indexed, 0 when no sync marker
	 * exists yet, otherwise the marker time.
	 */
	public Long getfullTextSyncDate() {
		CacheInfo cacheInfo = getCacheInfo();
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		DeindexCollectionLastSyncDate marker = null;
		if (repInfo.getFullTextIndexed() != null) {
			TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
			marker = MongoDbDeindexCollHelper.getLastSyncDate(tenantInfo, context);
			if (marker != null) {
			    return marker.getMarkerTime();
			} else {
				return 0L;
			}
		}
        return null;
	}

	/**
	 * Finds who has the version series checked out, but only when the filter is "*" or names the
	 * checked-out-by property; otherwise returns null without reading anything.
	 */
	public String getCheckedOutByPropIfNeeded(ObjectDataMongo objectDataMongo, String filter) {
		String owner = null;
		try {
			if (filter != null && (filter.trim().equals("*")
					|| filter.contains("cmis:versionSeriesCheckedOutBy"))) {
				// Reads include original data so that unsaved changes on the object do not hide
				// the stored checked-out state.
				Boolean checkedOut = (Boolean) objectDataMongo
						.getFirstValueOrNullIncludeOriginalData(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);
				if (Boolean.TRUE.equals(checkedOut)) {
					String pwcId = (String) objectDataMongo
							.getFirstValueOrNullIncludeOriginalData(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID);
					if (pwcId != null) {
						if (pwcId.equals(objectDataMongo.getId())) {
							// same object is pwc, no service call is needed
							owner = (String) objectDataMongo
									.getFirstValueOrNullIncludeOriginalData("sap:owner");
						} else {
							try {
								// The working copy is looked up in the versions collection because
								// working copies are stored there.
								ObjectDataMongo pwc = getObjectDataMongo(pwcId,
										DocCollectionType.VERSIONS);
								if (pwc != null) {
									owner = (String) pwc
											.getFirstValueOrNull("sap:owner");
								}
							} catch (CmisObjectNotFoundException e) {
								// A missing working copy only logs a warning, and the owner stays
								// null.
								Tracer.logWarning(logger, "ObjectServiceEcm.setCheckedOutByPropIfNeeded()", e, repositoryId, getContext());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any other failure is logged and ends with null or the owner found so far, so this
			// lookup never throws to the caller.
			AbstractTracer.logError(logger,
					"ObjectServiceEcm.setCheckedOutByPropIfNeeded()", e, repositoryId, getContext());
		}
		return owner;
	}

	/**
	 * Both full-text getters read from the cached repository info, so they can lag behind changes
	 * made through other instances until the cache is refreshed.
	 */
	public Long getFullTextIndexedFromCache() {
		return getCacheInfo().getRepInfo().getFullTextIndexed();
	}
	

	public Set<String> getFullTextOptionsFromCache() {
		return getCacheInfo().getRepInfo().getFullTextOptions();
	}

	/**
	 * Counts current objects, filtering by each argument that is not null; with all arguments null
	 * it counts the whole docs collection.
	 */
	public long countNodes(String nodeType, String baseType, Date startDate, Date untilDate) {
		DBCollection docColl = getDocCollection();
		DBObject query = new BasicDBObject();
		if (nodeType != null) {
			query.put(Const.getPropSearchString(PropertyIds.OBJECT_TYPE_ID), nodeType);
		}
		if (baseType != null) {
			query.put(Const.getPropSearchString(PropertyIds.BASE_TYPE_ID), baseType);
		}
		if (startDate != null) {
			// Dates are compared as epoch milliseconds, which is how modification dates are
			// queried here.
			query.put(Const.getPropSearchString(PropertyIds.LAST_MODIFICATION_DATE), new BasicDBObject("$gte", startDate.getTime()));
		}
		if (untilDate != null) {
			// combine with the lower bound instead of replacing it
			BasicDBObject dateCondition = startDate != null
					? (BasicDBObject) query.get(Const.getPropSearchString(PropertyIds.LAST_MODIFICATION_DATE))
					: new BasicDBObject();
			// With start 1000 and until 2000 the condition becomes {$gte:1000, $lt:2000}; with
			// only an until date it is {$lt:2000}.
			dateCondition.put("$lt", untilDate.getTime());
			query.put(Const.getPropSearchString(PropertyIds.LAST_MODIFICATION_DATE), dateCondition);
		}
		return MongoDbReader.countDboList(docColl, query, context);
	}

	/**
	 * Both dates are required and are passed as epoch milliseconds to the dispatcher, which cleans
	 * empty content-store folders in that window.
	 */
	public void cleanEmptyFoldersInContentStore(Date startDate, Date untilDate) {
		if (startDate == null) {
			throw Tracer.createInvalidArgumentException("Start date is null", repositoryId, context, null);
		}
		if (untilDate == null) {
			throw Tracer.createInvalidArgumentException("Until date is null", repositoryId, context, null);
		}
		CacheInfo cacheInfo = DbAndConfigAccessor.getCacheInfo(repositoryId, context);
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		ContentDispatcher.cleanEmptyFoldersInContentStore(repositoryId, cacheInfo.getTenantInfo(), repInfo.getUseContentStore(),
				                                          startDate.getTime(), untilDate.getTime(), context);
	}

	/**
	 * Asks the dispatcher for the first write time stamp, using the content-store flag from the
	 * cached repository info.
	 */
	public long getFirstWriteTimeStamp() {
		CacheInfo cacheInfo = DbAndConfigAccessor.getCacheInfo(repositoryId, context);
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		return ContentDispatcher.getFirstWriteTimeStamp(repositoryId, cacheInfo.getTenantInfo(), repInfo.getUseContentStore(), context);
	}

	/**
	 * @param tenantInfo
	 * @param marker
	 * @param timeBeforeHolder:  exclusive upper bound of the search. If the batch is full, it is set to the last returned time + 1.
	 * @param aboutNumOfResults
	 * @param propertyId
	 * @return
	 */
	public List<ObjectDataMongo> getObjectsByDateFromDocCollection(TenantInfoMongo tenantInfo, Long marker, 
			                                                       Holder<Long> timeBeforeHolder, int aboutNumOfResults, String propertyId) {
		// Reads up to aboutNumOfResults current objects whose date property lies in [marker,
		// timeBefore), oldest first, and makes sure no object sharing the last date of a full
		// batch is left out.
		List<ObjectDataMongo> result = new ArrayList<ObjectDataMongo>();
		DBCollection docCollection = getDocCollection();
		List<DBObject> termList = new ArrayList<DBObject>();
		// gte marker
		BasicDBObject term = new BasicDBObject();
		// The lower bound uses the marker as given; a null marker is placed in the query as is.
		term.put(Const.getPropSearchString(propertyId), new BasicDBObject("$gte", marker));
		termList.add(term);
		
		// lt markerBefore
		term = new BasicDBObject();
		term.put(Const.getPropSearchString(propertyId), new BasicDBObject("$lt", timeBeforeHolder.getValue()));
		termList.add(term);
		
		BasicDBObject query = new BasicDBObject();
		// Both bounds are on the same field, so they are joined with $and instead of two keys in
		// one object.
		query.put("$and", termList);
		
		BasicDBObject sortBy = new BasicDBObject();
		sortBy.put(Const.getPropSearchString(propertyId), 1);
		List<DBObject> dboList = MongoDbReader.findDboList(docCollection, query, aboutNumOfResults,
                sortBy, getContext());
		
		List<ObjectDataMongo> tmpResultMissingsNewest =  new ArrayList<ObjectDataMongo>();		
		for (DBObject nextResult : dboList) {
			ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextResult, getRepositoryId(), tenantInfo, getContext());
			tmpResultMissingsNewest.add(objectData);
		}
		
		// A batch shorter than requested means the range is exhausted, and it is returned whole
		// with timeBeforeHolder left unchanged.
		if (tmpResultMissingsNewest.size() >= aboutNumOfResults) {
			// the result reached the requested size. So there might be more results with this date.
			ObjectDataMongo lastObject = tmpResultMissingsNewest.get(tmpResultMissingsNewest.size() - 1);
			GregorianCalendar lastCal = (GregorianCalendar) lastObject.getFirstValueOrNull(propertyId);
			// Stored dates are read back as GregorianCalendar and compared in milliseconds.
			long lastTime = lastCal.getTimeInMillis();
			// add all but those with the last time (which might be partly their).
			for (ObjectDataMongo objectDataMongo : tmpResultMissingsNewest) {
				GregorianCalendar nextCal = (GregorianCalendar) objectDataMongo.getFirstValueOrNull(propertyId);
				long nextTime = nextCal.getTimeInMillis();
				// The list is sorted ascending, so the first object at the last time ends the
				// copy; for times 10, 20, 20 with a limit of 3, only 10 is copied here.
				if (nextTime >= lastTime) {
					break;
				}
				result.add(objectDataMongo);
			}
			// read all objects with the lastTime which might be partly their
			query = new BasicDBObject();
			// Equality on the last time with no limit fetches every object at that date, for
			// example all objects at 20, even beyond the batch size.
			query.put(Const.getPropSearchString(propertyId), lastTime);
			List<DBObject> dbosWithLastDate = MongoDbReader.findDboList(docCollection, query, Integer.MAX_VALUE,
					null, getContext());
			for (DBObject nextDbo : dbosWithLastDate) {
				ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextDbo, getRepositoryId(), tenantInfo, getContext());
				result.add(objectData);
			}
			// Sets the upper bound to lastTime + 1, which is 21 in the example, so a later query
			// with the same bound still includes every object at time 20.
			timeBeforeHolder.setValue(lastTime + 1);
			return result;
		} else {
			// Returns the whole short batch; a full batch can return more than aboutNumOfResults
			// objects because of the equality query.
			result = tmpResultMissingsNewest;
			return result;
		}
		
	}

	/**
	 * TypeCache reports whether any property actually changed; the index rebuild is started only
	 * then, and without waiting.
	 */
	public boolean setQueryable(List<String> propertyIds, boolean queryable) {
		TenantInfoMongo tenantInfo = getCacheInfo().getTenantInfo();
		boolean somethingChanged = TypeCache.getInstance().setQueryable(repositoryId, tenantInfo, propertyIds, queryable, getContext());
		if (somethingChanged)
			ensureIndexMetaData(false);
		return somethingChanged;
	}

	
	
}
