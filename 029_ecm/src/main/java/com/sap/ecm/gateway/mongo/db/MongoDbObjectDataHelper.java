package com.sap.ecm.gateway.mongo.db;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.acl.AclEcm;
import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.acl.Permission;
import com.sap.ecm.gateway.commons.acl.PersistenceToAclEcmConverter;
import com.sap.ecm.gateway.commons.mongo.AclEcmToMongoDbConverter;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbSearchResults;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.profiling.ProfilingManager;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.ShortIds;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.property.PropertyBooleanMongo;
import com.sap.ecm.gateway.data.property.PropertyDateTimeMongo;
import com.sap.ecm.gateway.data.property.PropertyDecimalMongo;
import com.sap.ecm.gateway.data.property.PropertyHtmlMongo;
import com.sap.ecm.gateway.data.property.PropertyIdMongo;
import com.sap.ecm.gateway.data.property.PropertyIntegerMongo;
import com.sap.ecm.gateway.data.property.PropertyStringMongo;
import com.sap.ecm.gateway.data.property.PropertyUriMongo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * A helper class to handle object data on mongo db.
 */
public class MongoDbObjectDataHelper extends MongoDbHelper {

	private static Logger logger = Logger.getLogger(MongoDbObjectDataHelper.class);

	static final ProfilingManager profilingManager = ProfilingManager.getInstance();

	/**
	 * Get all children of a folder
	 * 
	 * @param folderId
	 *            The parent's entry id
	 * @param docColl
	 *            The mongo db collection
	 * @param context
	 * @return
	 */
	public static List<ObjectDataMongo> getChildren(String folderId, final DBCollection docColl, String repositoryId, TenantInfoMongo tenantInfo,
			EcmContext context) {
		if (profilingManager.isProfilingEnabled()) {
			profilingManager.enter("MongoDbObjectDataHelper.getChildren");
			profilingManager.profile("Folder: %1$s", folderId);
		}

		try {
			// init
			List<ObjectDataMongo> result = new ArrayList<ObjectDataMongo>();

			// get documents
			DBObject query = getQueryForChildren(folderId, false);
			List<DBObject> dboList = MongoDbReader.findDboList(docColl, query, context);

			// cast documents from mongo db object to cmis object
			for (DBObject dbo : dboList) {
				ObjectDataMongo od = fromDBObjectToObjectDataMongo(dbo, repositoryId, tenantInfo, context);
				result.add(od);
			}

			return result;
		} finally {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.exit();
			}
		}
	}

	public static ObjectDataMongo getOneChild(String folderId, final DBCollection docColl, String repositoryId, TenantInfoMongo tenantInfo,
			EcmContext context) {
		// create query
		DBObject query = getQueryForChildren(folderId, false);

		// get first document
		DBObject childDbo = MongoDbReader.findOne(docColl, query, context);

		// if there is no child then return null
		if (childDbo == null) {
			return null;
		}

		return fromDBObjectToObjectDataMongo(childDbo, repositoryId, tenantInfo, context);
	}

	/**
	 * Get object from mongo db collection
	 * 
	 * @param objectId
	 *            The object's id
	 * @param coll
	 *            The mongo db collection
	 * @param context
	 * @return
	 */
	public static ObjectDataMongo getObjectDataMongo(String objectId, final DBCollection coll, String repositoryId,
			TenantInfoMongo tenantInfo, EcmContext context) {
		if (profilingManager.isProfilingEnabled()) {
			profilingManager.enter("MongoDbObjectDataHelper.getObjectDataMongo");
			profilingManager.profile("Object: %1$s", objectId);
		}

		try {

			// create query object
			DBObject queryDbo = new BasicDBObject();
			queryDbo.put(Const.getPropSearchString(PropertyIds.OBJECT_ID), objectId.toString());

			// search object in db
			DBObject dbo = MongoDbReader.findOne(coll, queryDbo, context);

			// object data could be null
			// throw exception in this case
			if (dbo == null) {
				throw new CmisObjectNotFoundException(objectId);
			}

			// return result after cast it from db object to internal mongo
			// object
			return fromDBObjectToObjectDataMongo(dbo, repositoryId, tenantInfo, context);
		} finally {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.exit();
			}
		}
	}

	public static ObjectDataMongo getObjectDataMongoFromContentId(String contentId, final DBCollection coll,
			String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {
		if (profilingManager.isProfilingEnabled()) {
			profilingManager.enter("MongoDbObjectDataHelper.getObjectDataMongoFromContentId");
			profilingManager.profile("ContentId: %1$s", contentId);
		}

		try {

			// create query object
			DBObject queryDbo = new BasicDBObject();
			queryDbo.put(Const.getPropSearchString(PropertyIds.CONTENT_STREAM_ID), contentId);

			// search object in db
			DBObject dbo = MongoDbReader.findOne(coll, queryDbo, context);

			// object data could be null
			// throw exception in this case
			if (dbo == null) {
				throw new CmisObjectNotFoundException(contentId);
			}

			// return result after cast it from db object to internal mongo
			// object
			return fromDBObjectToObjectDataMongo(dbo, repositoryId, tenantInfo, context);
		} finally {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.exit();
			}
		}
	}

	/**
	 * Get the latest version of a node.
	 * 
	 * @param versionSeriesId
	 *            The version series id shared by all existing versions of the
	 *            node.
	 * @param docColl
	 *            The mongo db collection
	 * @param context
	 * @return
	 */
	public static ObjectDataMongo getLastVersion(String versionSeriesId, final DBCollection docColl, String repositoryId,
			TenantInfoMongo tenantInfo, EcmContext context) {
		if (versionSeriesId == null) {
			throw new CmisRuntimeException("version series id is null");
		}

		// build query
		DBObject queryDbo = new BasicDBObject();
		queryDbo.put(Const.getPropSearchString(PropertyIds.VERSION_SERIES_ID), versionSeriesId);

		// search version series id
		DBObject dbo = MongoDbReader.findOne(docColl, queryDbo, context);

		// object data could be null
		// throw exception in this case
		if (dbo == null) {
			throw new CmisObjectNotFoundException(versionSeriesId);
		}

		ObjectDataMongo lastVersion = fromDBObjectToObjectDataMongo(dbo, repositoryId, tenantInfo, context);
		return lastVersion;
	}

	/**
	 * Count all old versions of nodes with the given version series id.
	 * 
	 * @param versionSeriesId
	 * @param versionColl
	 * @param context
	 * @return
	 */
	public static long countOldVersions(String versionSeriesId, final DBCollection versionColl, EcmContext context) {
		if (versionSeriesId == null) {
			throw new CmisRuntimeException("version series id is null");
		}

		// build query
		DBObject queryDbo = new BasicDBObject();
		queryDbo.put(Const.getPropSearchString(PropertyIds.VERSION_SERIES_ID), versionSeriesId);

		// search version series id
		long result = MongoDbReader.countDboList(versionColl, queryDbo, context);

		return result;
	}

	public static HashMap<String, ObjectDataMongo> getOldVersionsMap(String versionSeriesId, final DBCollection versionColl,
			String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {
		if (versionSeriesId == null) {
			throw new CmisRuntimeException("version series id is null");
		}

		// build query
		DBObject queryDbo = new BasicDBObject();
		queryDbo.put(Const.getPropSearchString(PropertyIds.VERSION_SERIES_ID), versionSeriesId);

		// search version series id
		List<DBObject> dboList = MongoDbReader.findDboList(versionColl, queryDbo, context);

		HashMap<String, ObjectDataMongo> result = new HashMap<String, ObjectDataMongo>();
		for (DBObject dbo : dboList) {
			ObjectDataMongo objectDataMongo = fromDBObjectToObjectDataMongo(dbo, repositoryId, tenantInfo, context);
			result.put(objectDataMongo.getId(), objectDataMongo);
		}

		return result;
	}

	/**
	 * Get all old versions of one node with the given version series id.
	 * 
	 * @param versionSeriesId
	 * @param versionColl
	 * @param context
	 * @return
	 */
	public static List<ObjectDataMongo> getOldVersions(String versionSeriesId, final DBCollection versionColl, String repositoryId,
			TenantInfoMongo tenantInfo, EcmContext context) {
		if (versionSeriesId == null) {
			throw new CmisRuntimeException("version series id is null");
		}

		// build query
		DBObject queryDbo = new BasicDBObject();
		queryDbo.put(Const.getPropSearchString(PropertyIds.VERSION_SERIES_ID), versionSeriesId);

		// search version series id
		List<DBObject> dboList = MongoDbReader.findDboList(versionColl, queryDbo, context);

		List<ObjectDataMongo> result = new LinkedList<ObjectDataMongo>();
		for (DBObject dbo : dboList) {
			result.add(fromDBObjectToObjectDataMongo(dbo, repositoryId, tenantInfo, context));
		}

		return result;
	}

	/**
	 * Get multiple old versions. The ids are PWC ids. This method return older
	 * versions created with the corresponding checked out method.
	 * 
	 * @param pwcIdSet
	 * @param versionColl
	 * @param context
	 * @return
	 */
	public static List<ObjectDataMongo> getOldVersions(Set<String> pwcIdSet, final DBCollection versionColl, String repositoryId,
			TenantInfoMongo tenantInfo, EcmContext context) {
		if (pwcIdSet == null) {
			throw new CmisRuntimeException("pwcIdSet is null");
		}

		// build query
		DBObject queryDbo = new BasicDBObject();
		queryDbo.put(Const.getPropSearchString(PropertyIds.OBJECT_ID), new BasicDBObject("$in", pwcIdSet));

		// search
		List<DBObject> dboList = MongoDbReader.findDboList(versionColl, queryDbo, context);

		List<ObjectDataMongo> result = new ArrayList<ObjectDataMongo>();
		for (DBObject dbo : dboList) {
			result.add(fromDBObjectToObjectDataMongo(dbo, repositoryId, tenantInfo, context));
		}

		return result;
	}

	/**
	 * Get one node from the doc collection, which is an old version node or a
	 * pwc, and which has a timeStamp < timeBorderWithBuffer.
	 * 
	 * @param docColl
	 * @param repositoryId
	 * @param timeBorderWithBuffer
	 *            The time border in milliseconds.
	 * @param context
	 * @return
	 */
	public static ObjectDataMongo getUncheckedOldVersionOrPwc(final DBCollection docColl, String repositoryId, long timeBorderWithBuffer,
			TenantInfoMongo tenantInfo, EcmContext context) {

		// create query
		BasicDBObject query = new BasicDBObject();

		// search for timestamps < timeBorderWithBuffer
		query.put("unchOldVer", new BasicDBObject("$lt", timeBorderWithBuffer));

		// get result
		DBObject dbo = MongoDbReader.findOne(docColl, query, context);
		if (dbo == null) {
			return null;
		}

		return fromDBObjectToObjectDataMongo(dbo, repositoryId, tenantInfo, context);
	}

	/**
	 * Refreshes the block date on an object the caller already blocked, keeping the given change
	 * token. Modification date and user are only touched when includeDateChanges is set and the
	 * context is neither transport nor transfer. Returns the unchanged token.
	 */
	public static String reblockAndSave(final DBCollection docColl, ObjectDataMongo object, String userName, String oldChangeToken,
			boolean includeDateChanges, String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {

		// set the oldChangeToken
		PropertiesMongo pm = (PropertiesMongo) object.getProperties();
		AbstractPropertyMongo<?> propData = DefaultPropertyFactory.createChangeTokenProp(oldChangeToken);
		pm.setProperty(propData);

		// set a new block date
		GregorianCalendar currentDate = new GregorianCalendar();
		currentDate.setTimeInMillis(System.currentTimeMillis());
		propData = DefaultPropertyFactory.createBlockDateProp(currentDate);
		pm.setProperty(propData);

		// set new date time and user if it is not transport context
		if (includeDateChanges && !context.isTranportContext() && !context.isTransferContext()) {
			propData = DefaultPropertyFactory.createLastModificationDateProp(currentDate);
			pm.setProperty(propData);

			propData = DefaultPropertyFactory.createLastModifiedByProp(userName);
			pm.setProperty(propData);
		}

		// set new properties
		object.setProperties(pm);

		// convert object to mongo db object
		DBObject newDbo = toDbObject(repositoryId, tenantInfo, context, object);

		// create query
		DBObject query = new BasicDBObject();
		query.put("_id", object.getMongoId());
		// The token in the query and the token written are the same old value, so the block date
		// is refreshed without changing the token that callers hold.
		query.put("ct", oldChangeToken);

		// save object to mongo db
		syncUpdateDbObject(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), docColl, object.getId(), newDbo, query,
				0, context);

		return oldChangeToken;
	}

	/**
	 * Blocks the object for ten minutes and increments its change token in one conditional write.
	 * Throws the blocked exception if a younger block exists. Returns the new token, which callers
	 * must use for the later unblock.
	 */
	public static String blockAndSaveIfNotBlocked(final DBCollection docColl, ObjectDataMongo object, String userName,
			boolean includeDateChanges, String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {

		// get change token
		String oldChangeToken = (String) object.getProperties().getProperties().get(PropertyIds.CHANGE_TOKEN).getFirstValue();

		// check if the document is blocked
		GregorianCalendar oldBlockDateData = (GregorianCalendar) object.getFirstValueOrNull("sap:blockdate");
		if (oldBlockDateData != null) {
			long duration = System.currentTimeMillis() - (oldBlockDateData).getTimeInMillis();
			// An existing block date younger than ten minutes (10 * 60 * 1000 = 600000 ms) rejects
			// the update; an older one is treated as expired and may be overwritten. Example: a
			// block set 9 minutes ago gives duration 540000, which still throws.
			if (duration < 10 * 60 * 1000) {

				// the object is blocked
				throw Tracer.createBlockedException("Update failed because object with Id " + object.getId() + " is currently blocked", repositoryId,
						context, null);
			}
		}

		// if the object is not blocked, we can update
		// we can also update if the object is blocked but the ten minute
		// block interval has passed

		// create new change token
		PropertiesMongo pm = (PropertiesMongo) object.getProperties();
		// The change token is kept as a decimal string and bumped by one, so "41" becomes "42". A
		// token that is not a number makes this throw NumberFormatException before anything is
		// written.
		Long help = new Long(oldChangeToken);
		help = help + 1;
		String newChangeToken = help.toString();
		AbstractPropertyMongo<?> propData = DefaultPropertyFactory.createChangeTokenProp(newChangeToken);
		pm.setProperty(propData);

		// set current date
		GregorianCalendar currentDate = new GregorianCalendar();
		currentDate.setTimeInMillis(System.currentTimeMillis());
		propData = DefaultPropertyFactory.createBlockDateProp(currentDate);
		pm.setProperty(propData);

		// set new date time and user if it is not transport context
		if (includeDateChanges && !context.isTranportContext() && !context.isTransferContext()) {
			propData = DefaultPropertyFactory.createLastModificationDateProp(currentDate);
			pm.setProperty(propData);

			propData = DefaultPropertyFactory.createLastModifiedByProp(userName);
			pm.setProperty(propData);
		}

		// set new properties
		object.setProperties(pm);

		// convert object to mongo db object
		DBObject newDbo = toDbObject(repositoryId, tenantInfo, context, object);

		// create query
		DBObject query = new BasicDBObject();
		query.put("_id", object.getMongoId());
		// The query matches the old token as well as the mongo id, so if another writer bumped the
		// token since this object was read, no document matches and this write does not replace
		// the other one.
		query.put("ct", oldChangeToken);

		// save object to mongo db
		syncUpdateDbObject(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), docColl, object.getId(), newDbo, query,
				0, context);

		return newChangeToken;
	}

	/**
	 * Writes the object as given, guarded by the old change token; the block date is not cleared
	 * here, so the caller is expected to have set the object's properties already. Returns the
	 * token stored on the object.
	 */
	public static String unblockAndSave(final DBCollection docColl, ObjectDataMongo object, String oldChangeToken, String repositoryId,
			TenantInfoMongo tenantInfo, EcmContext context) {

		// convert object to mongo db object
		DBObject newDbo = toDbObject(repositoryId, tenantInfo, context, object);

		// create query
		DBObject query = new BasicDBObject();
		query.put("_id", object.getMongoId());
		// Guarding by the old token makes the write conditional; a concurrent token change leaves
		// the stored document untouched.
		query.put("ct", oldChangeToken);

		// save object to mongo db
		syncUpdateDbObject(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), docColl, object.getId(), newDbo, query,
				0, context);

		return (String) object.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);
	}

	public static void update(final DBCollection coll, ObjectDataMongo objectData, String repositoryId, TenantInfoMongo tenantInfo,
			EcmContext context) {
		// convert object to mongo db object
		DBObject newDbo = toDbObject(repositoryId, tenantInfo, context, objectData);

		// create query to get object data from mongo db
		DBObject query = new BasicDBObject();
		// Plain update keyed by object id only, with no change token check, unlike the block
		// methods.
		query.put(Const.getPropSearchString(PropertyIds.OBJECT_ID), objectData.getId());

		syncUpdateDbObject(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), coll, objectData.getId(), newDbo, query,
				1, context);

	}

	// update old version
	public static void updateVersion(final DBCollection versionColl, ObjectDataMongo newOldVersion, String repositoryId,
			TenantInfoMongo tenantInfo, EcmContext context) {

		DBObject newDbo = toDbObject(repositoryId, tenantInfo, context, newOldVersion);
		syncInsertDbObject(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), newDbo, versionColl, context);
	}

	// delete the last old version
	public static void deleteOldVersions(String repositoryId, List<ObjectDataMongo> oldVersions, ObjectDataMongo lastVersion,
			final DBCollection versionCollection, TenantInfoMongo tenantInfo, boolean useContentStore, EcmContext context) {

		boolean isReferenced = true;

		String lastVersionStreamId = (String) lastVersion.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
		// Only the last entry of oldVersions is deleted, so the list must be non-empty and ordered
		// with the version to drop at the end; an empty list throws IndexOutOfBoundsException.
		ObjectDataMongo lastOldVersion = oldVersions.get(oldVersions.size() - 1);
		String currentStreamId = (String) lastOldVersion.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
		BigInteger currentContentSize = (BigInteger) lastOldVersion.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);

		// Without a stream id there is no content to release, so the flag stays true and only the
		// node is removed.
		if (currentStreamId == null) {
			isReferenced = true;
		} else {
			isReferenced = currentStreamId.equals(lastVersionStreamId);
			// The stream counts as referenced if the latest version or any earlier old version
			// shares it; the loop stops at the first match and skips the last entry itself.
			for (int i = 0; (i < (oldVersions.size() - 1) && !isReferenced); i++) {
				ObjectDataMongo testVersion = oldVersions.get(i);
				String testStreamId = (String) testVersion.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
				isReferenced = currentStreamId.equals(testStreamId);
			}
		}

		// delete content
		if (!isReferenced) {
			ContentDispatcher.setContentUncheckedOrEnqueueForDelete(repositoryId, tenantInfo, currentStreamId, currentContentSize, useContentStore,
					context);
		}

		DBObject query = new BasicDBObject();
		query.put(Const.getPropSearchString(PropertyIds.OBJECT_ID), lastOldVersion.getId());
		syncRemove(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), versionCollection, query, context);

		if (!isReferenced) {
			ContentDispatcher.removeContentIfInMongoDb(tenantInfo.getContentDbName(), currentStreamId, useContentStore, context);
		}
	}

	public static void deleteOldVersionOrPwc(String repositoryId, final List<ObjectDataMongo> oldVersions,
			final ObjectDataMongo lastVersionDataMongo, final ObjectDataMongo versionToDelete, final DBCollection versionCollection,
			TenantInfoMongo tenantInfo, boolean useContentStore, EcmContext context) {
		boolean isReferenced = true;

		String invalidStreamId = (String) versionToDelete.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
		BigInteger invalidContentSize = (BigInteger) versionToDelete.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);

		if (invalidStreamId != null) {
			String lastVersionStreamId = (String) lastVersionDataMongo.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
			isReferenced = invalidStreamId.equals(lastVersionStreamId);

			// The version being deleted is skipped by id so it does not count as a reference to
			// its own stream; a null oldVersions list means only the latest version is checked.
			for (int i = 0; oldVersions != null && i < oldVersions.size() && !isReferenced; i++) {
				ObjectDataMongo nextOldVersion = oldVersions.get(i);
				if (!nextOldVersion.getId().equals(versionToDelete.getId())) {
					String nextStreamId = (String) nextOldVersion.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
					isReferenced = invalidStreamId.equals(nextStreamId);
				}
			}
		}

		// delete content
		if (!isReferenced) {
			ContentDispatcher.setContentUncheckedOrEnqueueForDelete(repositoryId, tenantInfo, invalidStreamId, invalidContentSize,
					useContentStore, context);
		}

		// delete node
		DBObject query = new BasicDBObject();
		query.put(Const.getPropSearchString(PropertyIds.OBJECT_ID), versionToDelete.getId());
		syncRemove(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), versionCollection, query, context);

		if (!isReferenced) {
			ContentDispatcher.removeContentIfInMongoDb(tenantInfo.getContentDbName(), invalidStreamId, useContentStore, context);
		}
	}

	public static void deleteNode(String repositoryId, ObjectDataMongo objectData, final DBCollection docColl, TenantInfoMongo tenantInfo,
			boolean useContentStore, String changeToken, EcmContext context) {

		String contentId = (String) objectData.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
		BigInteger contentSize = (BigInteger) objectData.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);

		// delete content
		if (contentId != null) {
			ContentDispatcher.setContentUncheckedOrEnqueueForDelete(repositoryId, tenantInfo, contentId, contentSize, useContentStore, context);
		}

		// delete node
		BasicDBObject query = new BasicDBObject();
		query.put(Const.getPropSearchString(PropertyIds.OBJECT_ID), objectData.getId());
		// Removal only matches when the stored change token equals the given one; a stale token
		// deletes nothing, while the content was already released above.
		query.put("ct", changeToken);
		syncRemove(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), docColl, query, context);

		if (contentId != null) {
			ContentDispatcher.removeContentIfInMongoDb(tenantInfo.getContentDbName(), contentId, useContentStore, context);
		}
	}

	/**
	 * Delete the node in the given collection without checking the change
	 * token
	 * 
	 * @param repositoryId
	 * @param tenantInfo
	 * @param objectData
	 * @param collection
	 * @param context
	 */
	public static void deleteNodeNotContent(String repositoryId, TenantInfoMongo tenantInfo, ObjectDataMongo objectData,
			final DBCollection collection, EcmContext context) {

		// delete node
		BasicDBObject query = new BasicDBObject();
		query.put(Const.getPropSearchString(PropertyIds.OBJECT_ID), objectData.getId());
		syncRemove(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), collection, query, context);
	}

	public static void deleteNodeContentIfNotShared(String repositoryId, ObjectDataMongo pwcDataMongo, ObjectDataMongo objectDataMongo,
			final DBCollection versionCollection, TenantInfoMongo tenantInfo, boolean useContentStore, EcmContext context) {

		boolean removeContent = true;

		String pwcStreamId = (String) pwcDataMongo.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
		BigInteger contentSize = (BigInteger) pwcDataMongo.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);
		String objectStreamId = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
		// Content is removed only if the pwc has a stream and the checked-in object does not use
		// the same stream id.
		removeContent = pwcStreamId != null && !pwcStreamId.equals(objectStreamId);

		// delete content
		if (removeContent) {
			ContentDispatcher.setContentUncheckedOrEnqueueForDelete(repositoryId, tenantInfo, pwcStreamId, contentSize, useContentStore, context);
		}

		// delete node without checking the change token
		BasicDBObject query = new BasicDBObject();
		query.put(Const.getPropSearchString(PropertyIds.OBJECT_ID), pwcDataMongo.getId());
		syncRemove(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), versionCollection, query, context);

		if (removeContent) {
			ContentDispatcher.removeContentIfInMongoDb(tenantInfo.getContentDbName(), pwcStreamId, useContentStore, context);
		}
	}

	/**
	 * Inserts the object synchronously in the coll collection
	 * 
	 * @param objectData
	 * @param coll
	 * @param context
	 * @param repositoryId
	 * @param tenantInfo
	 */
	public static void syncInsertObjectDataObject(ObjectDataMongo objectData, final DBCollection coll, String repositoryId,
			TenantInfoMongo tenantInfo, EcmContext context) {
		DBObject dbo = toDbObject(repositoryId, tenantInfo, context, objectData);
		MongoDbHelper.syncInsertDbObject(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), dbo, coll, context);
	}

	/**
	 * Check if a node with the given folder as parent and the given name
	 * already exists in the doc collection.
	 * 
	 * @param docColl
	 * @param repositoryId
	 * @param parentFolderId
	 * @param childName
	 * @param context
	 * @return true if the node already exists
	 */
	public static boolean checkIfChildWithNameExists(String repositoryId, final DBCollection docColl, String parentFolderId, String childName,
			TenantInfoMongo tenantInfo, EcmContext context) {
		DBObject result = getChildWithNamePrivate(repositoryId, docColl, parentFolderId, childName, tenantInfo, context);

		if (result != null) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param docColl
	 * @param repositoryId
	 * @param context
	 * @param parentFolderId
	 * @param childName
	 *            - the name of the child
	 * @return the child if it is found or null else
	 */
	public static ObjectDataMongo getChildWithName(final DBCollection docColl, String repositoryId, EcmContext context, String parentFolderId,
			String childName, TenantInfoMongo tenantInfo) {
		DBObject dbo = getChildWithNamePrivate(repositoryId, docColl, parentFolderId, childName, tenantInfo, context);

		if (dbo == null) {
			return null;
		}

		return fromDBObjectToObjectDataMongo(dbo, repositoryId, tenantInfo, context);
	}

	private static DBObject getChildWithNamePrivate(String repositoryId, final DBCollection docColl, String parentFolderId, String childName,
			TenantInfoMongo tenantInfo, EcmContext context) {

		BasicDBObject queryDbo = new BasicDBObject();
		queryDbo.put(Const.getPropSearchString(PropertyIds.NAME), childName);
		queryDbo.put(Const.getPropSearchString("sap:parentIds"), parentFolderId);

		// Only the first match is fetched, using the parent-and-name index hint; whether
		// duplicates exist is not checked.
		final BigInteger maxItems = BigInteger.ONE;
		final BigInteger skipCount = BigInteger.ZERO;
		final String mongoIndexHint = Const.getHintForParentIdsName();

		MongoDbSearchResults tmpResult = MongoDbReader.findInMongoDb(maxItems, skipCount, queryDbo, null, docColl, repositoryId, tenantInfo,
				null, mongoIndexHint, null, context);

		List<DBObject> searchResults = tmpResult.getSearchResults();

		if (searchResults == null || searchResults.isEmpty()) {
			return null;
		}

		DBObject dbo = searchResults.get(0);
		return dbo;
	}

	public static ObjectDataMongo findOneInDocCollection(final DBCollection docColl, String repositoryId, DBObject queryDbo,
			TenantInfoMongo tenantInfo, EcmContext context) {
		DBObject dbo = MongoDbReader.findOne(docColl, queryDbo, context);

		if (dbo == null) {
			return null;
		}

		return fromDBObjectToObjectDataMongo(dbo, repositoryId, tenantInfo, context);
	}

	/**
	 * Count nodes in a collection.
	 * 
	 * @param coll
	 * @param repositoryId
	 * @param query
	 * @param context
	 * @return
	 */
	public static long countInCollection(final DBCollection coll, String repositoryId, final DBObject query, EcmContext context) {
		return MongoDbReader.countDboList(coll, query, context);
	}

	public static List<ObjectDataMongo> findInCollection(final DBCollection coll, String repositoryId, final DBObject query,
			final BigInteger maxItems, final BigInteger skipCount, final DBObject sortBy, String mongoIndexHint, TenantInfoMongo tenantInfo,
			EcmContext context) {
		final DBObject defaultSlaveSortCriteria = null;
		final DBObject keys = null;
		final MongoDbSearchResults searchResults = MongoDbReader.findInMongoDb(maxItems, skipCount, query, sortBy, coll, repositoryId, tenantInfo,
				defaultSlaveSortCriteria, mongoIndexHint, keys, context);

		List<DBObject> internalResults = searchResults.getSearchResults();

		List<ObjectDataMongo> result = new LinkedList<>();
		for (DBObject next : internalResults) {
			result.add(fromDBObjectToObjectDataMongo(next, repositoryId, tenantInfo, context));
		}

		return result;
	}

	public static boolean nodeWithPropertyExists(final DBCollection docCollection, String propertyId, Object mongoValue, EcmContext context) {
		BasicDBObject query = new BasicDBObject();
		query.put(Const.getPropSearchString(propertyId), mongoValue);

		DBObject dbo = MongoDbReader.findOne(docCollection, query, context);
		if (dbo == null)
			return false;
		else
			return true;
	}

	/**
	 * Converts mongo db object to ObjectData object.
	 * 
	 * @param dbo
	 * @param repositoryId
	 * @param tenantInfo
	 * @param context
	 * @return
	 */
	public static ObjectDataMongo fromDBObjectToObjectDataMongo(DBObject dbo, String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {
		// perform version migration
		dbo = DboUpgrader.upgradeObjectData(dbo);

		ObjectDataMongo result = new ObjectDataMongo();

		// getting the mongo id
		result.setMongoId((ObjectId) dbo.get("_id"));

		// queryable types
		result.setQueryableTypes((List<String>) dbo.get("quTy"));

		// acl
		if (dbo.get("acl") != null) {
			result.setAcl(fromDbObjectToAcl((List<DBObject>) dbo.get("acl")));
		}

		// getting the properties
		final DBObject propertiesDbo = (DBObject) dbo.get("p");
		final PropertiesMongo propertiesMongo = fromDBObjectToPropertiesMongo(propertiesDbo, repositoryId, tenantInfo, context);
		result.replaceProperties(propertiesMongo);

		// if there is no owner, the creator becomes the owner and the
		// standard acl is assigned
		decorateNonAclCapableObject(result);

		// change Token
		String changeToken = (String) dbo.get("ct");
		// The change token lives at the top level of the stored document ("ct"), not among the
		// properties, and is copied into the properties here; toDbObject for properties skips it
		// on the way back.
		AbstractPropertyMongo<String> changeTokenProp = DefaultPropertyFactory.createChangeTokenProp(changeToken);
		result.setProperty(changeTokenProp);

		// search path
		Boolean searchPathPropagate = (Boolean) dbo.get("searchPathProp");
		result.setSearchPathPropagate(searchPathPropagate);
		List<String> searchPath = (List<String>) dbo.get("searchPath");
		result.setSearchPath(searchPath);

		// getting the unchecked date for the content
		result.setUncheckedOldVersionOrPwcDate((Long) dbo.get("unchOldVer"));

		// some validation checks
		correctInvalidContentProperties(result);

		return result;
	}

	private static void correctInvalidContentProperties(ObjectDataMongo result) {
		String streamId = (String) result.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
		if (streamId != null) {
			BigInteger length = (BigInteger) result.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);
			// A negative stored length is dropped rather than reported, and an invalid mime type
			// is replaced with application/octet-stream; both only when a stream id exists.
			if (length != null && length.longValue() < 0) {
				result.removeProperty(PropertyIds.CONTENT_STREAM_LENGTH);
			}
			String mimeType = (String) result.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_MIME_TYPE);
			if (EcmUtils.isInvalidMimeType(mimeType)) {
				result.setProperty(DefaultPropertyFactory.createContentStreamMimeTypeProp("application/octet-stream"));
			}
		}
	}

	private static Acl fromDbObjectToAcl(List<DBObject> aclDbo) {
		PersistenceToAclEcmConverter converter = AclEcm.getConverter();
		if (aclDbo != null) {
			for (DBObject aceDbo : aclDbo) {
				String principalId = (String) aceDbo.get("prcpl");
				Integer permission = (Integer) aceDbo.get("prmn");
				// Hidden owner entries are written only to keep old versions visible to their
				// owner and are stripped when reading, so they never show in the returned ACL.
				if (permission != Permission.HIDDEN_OWNER.toCode()) {
					converter.addAce(principalId, permission);
				}
			}
		}
		return converter.getAclEcm();
	}

	private static void decorateNonAclCapableObject(ObjectDataMongo object) {

		// objects without owner get the creator as owner and the standard acl
		String owner = ownerOf(object);
		if (owner == null) {
			// The root folder gets the builtin admin as creator and modifier before the creator is
			// copied into the owner.
			if (object.isRootFolder()) {
				object.setProperty(DefaultPropertyFactory.createCreatedByProp("{sap:builtin}admin"));
				object.setProperty(DefaultPropertyFactory.createLastModifiedByProp("{sap:builtin}admin"));
			}
			AbstractPropertyMongo<?> ownerProperty = DefaultPropertyFactory
					.createOwnerProp((String) object.getFirstValueOrNull(PropertyIds.CREATED_BY));
			object.setProperty(ownerProperty);
			object.setAcl(AclEcm.getStandard());
			// Marks the standard ACL as derived, not stored.
			object.setNoAclStored();
		}
	}

	private static BasicDBObject toDbObject(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context, ObjectDataMongo objectData) {
		// some important properties
		BasicDBObject result = new BasicDBObject();

		// db object id
		result.put("_id", objectData.getMongoId());

		// object data format
		result.put("cvers", Const.CURRENT_VERSION_OBJECT_DATA);

		// queryabel types
		List<String> queryableTypes = objectData.getQueryableTypes();
		if (queryableTypes != null && queryableTypes.size() > 0) {
			result.put("quTy", queryableTypes);
		}

		Boolean isLatestVersion = (Boolean) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.IS_LATEST_VERSION);
		// ACLs are written when the object has its own entries or is not marked as an old version;
		// a null latest-version flag counts as latest.
		if (!objectData.getAclEcm().isEmpty() || !Boolean.FALSE.equals(isLatestVersion)) {
			AclEcmToMongoDbConverter converter = new AclEcmToMongoDbConverter();
			AclEcm aclEcm = objectData.getAclEcm();
			// INFO: also if this is not the latest version, the owner gets a
			// hidden entry, so the version stays visible to the owner
			if (!AclEngine.makesVisibleFor(aclEcm, ownerOf(objectData))) {
				aclEcm.addAce(ownerOf(objectData), Permission.HIDDEN_OWNER);
			}
			aclEcm.convert(converter);
			result.putAll(converter.getDbObject());
		}

		// change token
		result.put("ct", objectData.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN));

		// unchecked version node date
		Long uncheckedOldVersionOrPwcDate = objectData.getUncheckedOldVersionOrPwcDate();
		if (uncheckedOldVersionOrPwcDate != null) {
			result.put("unchOldVer", uncheckedOldVersionOrPwcDate);
		}

		// search path
		if (objectData.getSearchPathPropagate() != null) {
			result.put("searchPathProp", objectData.getSearchPathPropagate());
		}
		if (objectData.getSearchPath() != null) {
			result.put("searchPath", objectData.getSearchPath());
		}

		// properties
		BasicDBObject propertyDbo = toDbObject(repositoryId, tenantInfo, context, (PropertiesMongo) objectData.getProperties());
		result.put("p", propertyDbo);

		return result;
	}

	private static String ownerOf(ObjectDataMongo objectData) {
		return (String) objectData.getFirstValueOrNull("sap:owner");
	}

	private static BasicDBObject toDbObject(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context, PropertiesMongo properties) {
		// check the cardinality of the properties
		// get object type and secondary types
		BasicDBObject result = new BasicDBObject();
		String nodeTypeId = (String) properties.getFirstValueOrNull(PropertyIds.OBJECT_TYPE_ID);
		TypeDefinition nodeTypeDef = TypeCache.getInstance().getTypeDefinition(repositoryId, tenantInfo, nodeTypeId, context);
		List<String> secondaryTypeIds = (List<String>) properties.getPropValuesAsList(PropertyIds.SECONDARY_OBJECT_TYPE_IDS);

		// for each property
		Map<String, PropertyData<?>> propMap = properties.getProperties();
		for (String key : propMap.keySet()) {
			AbstractPropertyMongo<?> prop = (AbstractPropertyMongo<?>) propMap.get(key);
			// The change token is written once at the top level as "ct", so it is left out of the
			// property map.
			if (prop.getId().equals(PropertyIds.CHANGE_TOKEN)) {
				continue; // this value is already set
			}

			// store only properties which have values
			if (prop.getValues().size() > 0) {
				// get the property definition
				PropertyDefinition<?> propDef = nodeTypeDef.getPropertyDefinitions().get(key);
				if (propDef == null) {
					propDef = TypeCache.getInstance().getPropertyDefinitionFromSecondaryTypes(repositoryId, tenantInfo, secondaryTypeIds, key,
							false, context);
				}

				// check cardinality and write mongo db value
				if (propDef.getCardinality() == Cardinality.MULTI) {
					ArrayList<Object> values = prop.getMongoValues();
					result.put(ShortIds.convertIdToShortId(key), values);
				} else {
					Object value = prop.getFirstMongoValue();
					result.put(ShortIds.convertIdToShortId(key), value);
				}
			}
		}

		return result;
	}

	private static PropertiesMongo fromDBObjectToPropertiesMongo(DBObject propertiesDbo, String repositoryId, TenantInfoMongo tenantInfo,
			EcmContext context) {
		// create empty result
		PropertiesMongo result = new PropertiesMongo();

		// read information from db object
		String nodeTypeId = (String) propertiesDbo.get(ShortIds.convertIdToShortId(PropertyIds.OBJECT_TYPE_ID));
		String objectId = (String) propertiesDbo.get(ShortIds.convertIdToShortId(PropertyIds.OBJECT_ID));

		// read secondary types
		ArrayList<Object> secondaryTypeIdsObjects = (ArrayList<Object>) propertiesDbo.get(ShortIds
				.convertIdToShortId(PropertyIds.SECONDARY_OBJECT_TYPE_IDS));
		List<String> secondaryTypeIds = new ArrayList<String>();
		if (secondaryTypeIdsObjects != null && !secondaryTypeIdsObjects.isEmpty()) {
			// cast secondary types to strings
			for (Object next : secondaryTypeIdsObjects) {
				secondaryTypeIds.add(next.toString());
			}

			// check if all secondary types are valid
			if (!TypeCache.getInstance().areSecondaryTypes(repositoryId, tenantInfo, secondaryTypeIds, context)) {
				throw Tracer.createCmisRuntimeException("For object " + objectId + " not all secondary types exist: " + secondaryTypeIds,
						repositoryId, context, null, logger);
			}
		}

		// receive node type
		TypeDefinition nodeType = TypeCache.getInstance().getTypeDefinition(repositoryId, tenantInfo, nodeTypeId, context);
		if (nodeType == null) {
			throw Tracer.createCmisRuntimeException("For object " + objectId + " node type does not exist: " + nodeTypeId, repositoryId, context,
					null, logger);
		}

		// the result contains all properties
		HashMap<String, AbstractPropertyMongo<?>> propTable = new HashMap<String, AbstractPropertyMongo<?>>();

		// merge all properties in a new hash map
		for (String shortPropId : propertiesDbo.keySet()) {
			String propId = ShortIds.convertShortIdToId(shortPropId);

			// get property definition
			PropertyDefinition<?> propertyDefinition = nodeType.getPropertyDefinitions().get(propId);
			if (propertyDefinition == null) {
				propertyDefinition = TypeCache.getInstance().getPropertyDefinitionFromSecondaryTypes(repositoryId, tenantInfo, secondaryTypeIds,
						propId, false, context);
			}

			// is property definition valid?
			if (propertyDefinition == null) {
				throw Tracer.createCmisRuntimeException("For object " + objectId + " property definition does not exist: " + propId, repositoryId,
						context, null, logger);
			}

			// recreate property
			PropertyType propType = propertyDefinition.getPropertyType();
			Object mongoValueOrDbo = propertiesDbo.get(shortPropId);
			AbstractPropertyMongo<?> property = fromDBObjectToAbstractProperty(mongoValueOrDbo, propType);
			property.setId(propId);
			property.setTypeCacheInformation(propertyDefinition);
			propTable.put(propId, property);
		}

		// use merged hash map
		result.setProperties(propTable);

		// return new result
		return result;
	}

	/**
	 * get a query only for children
	 * 
	 * @param folderId
	 * @param onlyFolder
	 * @return a query
	 */
	public static BasicDBObject getQueryForChildren(String folderId, boolean onlyFolder) {
		BasicDBObject query = new BasicDBObject();
		query.put(Const.getPropSearchString("sap:parentIds"), folderId);
		if (onlyFolder) {
			query.put(Const.getPropSearchString(PropertyIds.BASE_TYPE_ID), BaseTypeId.CMIS_FOLDER.value());
		}
		return query;
	}

	/**
	 * get a query only for child folder
	 * 
	 * @param folderIds
	 *            list of folder ids
	 * @return a query
	 */
	public static BasicDBObject getQueryForChildFolder(final List<String> folderIds) {
		BasicDBObject query = new BasicDBObject();
		query.put(Const.getPropSearchString("sap:parentIds"),
				new BasicDBObject("$in", folderIds));
		query.put(Const.getPropSearchString(PropertyIds.BASE_TYPE_ID), BaseTypeId.CMIS_FOLDER.value());
		return query;
	}

	/**
	 * Converts an instance of an property (value or list of values) into an
	 * abstract property class
	 * 
	 * @param propertiesObject
	 * @param propType
	 * @return
	 */
	private static AbstractPropertyMongo<?> fromDBObjectToAbstractProperty(Object propertiesObject, PropertyType propType) {
		AbstractPropertyMongo<?> result = null;

		// perform check
		switch (propType) {
		case BOOLEAN:
			result = new PropertyBooleanMongo();
			break;
		case ID:
			result = new PropertyIdMongo();
			break;
		case INTEGER:
			result = new PropertyIntegerMongo();
			break;
		case DATETIME:
			result = new PropertyDateTimeMongo();
			break;
		case DECIMAL:
			result = new PropertyDecimalMongo();
			break;
		case HTML:
			result = new PropertyHtmlMongo();
			break;
		case STRING:
			result = new PropertyStringMongo();
			break;
		case URI:
			result = new PropertyUriMongo();
			break;
		default:
			throw Tracer
					.createCmisRuntimeException("invalid property type: " + propType, null, null, null, logger);
		}

		// check if property instance is a list or an object
		ArrayList<Object> values = null;
		// A stored array becomes a multi-value list; any other value, including null, becomes a
		// one-element list.
		if (propertiesObject instanceof ArrayList) {
			values = (ArrayList<Object>) propertiesObject;
		} else {
			values = new ArrayList<Object>();
			values.add(propertiesObject);
		}

		result.setValuesFromMongoValues(values);
		return result;
	}

	/**
	 * Return true if the object with the given id exists in the doc
	 * collection.
	 * 
	 * @param id
	 * @param isVersionSeriesId
	 *            true if the id is a version series id, false if it is an
	 *            object id
	 * @param repositoryId
	 * @param context
	 * @return True/False
	 */
	public static boolean objectExistsInDocCollection(String id, boolean isVersionSeriesId, String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {
		// Always queries the doc collection of the tenant, regardless of any collection the caller
		// works with.
		DBCollection coll = MongoDbHelper.getDocCollection(tenantInfo, context);

		DBObject queryDbo = new BasicDBObject();
		if (isVersionSeriesId) {
			queryDbo.put(Const.getPropSearchString(PropertyIds.VERSION_SERIES_ID), id);
		} else {
			queryDbo.put(Const.getPropSearchString(PropertyIds.OBJECT_ID), id.toString());
		}

		DBObject dbo = MongoDbReader.findOne(coll, queryDbo, context);

		// object data could be null
		if (dbo != null) {
			return true;
		}

		return false;
	}

}
