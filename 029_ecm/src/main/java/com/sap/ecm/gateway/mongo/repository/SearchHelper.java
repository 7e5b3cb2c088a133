/*
 * Runs searches on a repository's document collection through MongoDbSearchHelper and turns each
 * hit into a CMIS result entry. The two list methods share find, which passes paging, sorting and
 * an index hint, and prepare, which reduces each hit to the filter and renames properties to their
 * aliases. aggregateProperties uses a separate aggregation call and returns its rows as they come.
 * The RepositoryDao looked up on each call supplies the collection, tenant info and type
 * definitions.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectInFolderListMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectListMongo;
import com.sap.ecm.gateway.data.dataobjects.ObjectInFolderDataMongo;
import com.sap.ecm.gateway.mongo.db.MongoDbSearchHelper;
import com.sap.ecm.gateway.mongo.db.TypeCache;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectDataImpl;

/**
 * Runs searches in the docs collection of a repository and turns the hits into CMIS result lists:
 * properties reduced to the filter, renamed to their query aliases, path segments on request.
 */
public class SearchHelper {

	/** Sort by object id, used as the default order for reads from a secondary. */
	public static DBObject getObjectIdSortCriterion() {
		// The value 1 means ascending in a MongoDB sort document; a new object is built on every
		// call, so a caller may change it.
		return new BasicDBObject(Const.getPropSearchString(PropertyIds.OBJECT_ID), 1);
	}

	public static ObjectListMongo findObjectList(String repositoryId, EcmContext context, DBObject query,
			Map<String, String> renamings, String filter, DBObject orderBy, BigInteger maxItems, BigInteger skipCount,
			Boolean includePathSegment, String mongoIndexHint) {
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
		// maxItems and skipCount go to MongoDB, so only one page of hits comes back.
		MongoDbSearchHelper found = find(repDao, query, orderBy, maxItems, skipCount, mongoIndexHint, context);
		List<ObjectData> objects = new ArrayList<ObjectData>();
		for (ObjectDataMongo next : found.getSearchDbResults()) {
			prepare(repDao, next, filter, renamings, context);
			objects.add(next);
		}
		// The reported count is the number of hits on this page, not a total over all matches;
		// hasMoreItems tells the caller whether more follow.
		return new ObjectListMongo(objects, found.isHasMoreItems(), BigInteger.valueOf(objects.size()));
	}

	public static ObjectInFolderListMongo findObjectInFolderList(String repositoryId, EcmContext context,
			DBObject query, Map<String, String> renamings, String filter, DBObject orderBy, BigInteger maxItems,
			BigInteger skipCount, Boolean includePathSegment, String mongoIndexHint) {
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
		MongoDbSearchHelper found = find(repDao, query, orderBy, maxItems, skipCount, mongoIndexHint, context);
		List<ObjectInFolderData> objects = new ArrayList<ObjectInFolderData>();
		for (ObjectDataMongo next : found.getSearchDbResults()) {
			// The name is read before prepare, because filtering may drop cmis:name or renaming
			// may change its key; the path segment still gets the stored name.
			String name = (String) next.getFirstValueOrNull(PropertyIds.NAME);
			prepare(repDao, next, filter, renamings, context);
			ObjectInFolderDataMongo inFolder = new ObjectInFolderDataMongo(next);
			// Boolean.TRUE.equals treats a null includePathSegment as false.
			if (Boolean.TRUE.equals(includePathSegment)) {
				inFolder.setPathSegment(name);
			}
			objects.add(inFolder);
		}
		// This constructor takes the count before hasMoreItems, the reverse of the ObjectListMongo
		// order above.
		return new ObjectInFolderListMongo(objects, BigInteger.valueOf(objects.size()), found.isHasMoreItems());
	}

	/** Aggregation (e.g. COUNT) over the docs collection; one result object per row. */
	public static ObjectList aggregateProperties(String repositoryId, EcmContext context, DBObject where,
			Map<String, String> renamings, DBObject select, DBObject orderBy) {
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
		// The aggregation takes its own select, where and orderBy documents and applies no paging.
		MongoDbSearchHelper found = MongoDbSearchHelper.aggregateInMongoDb(repositoryId,
				repDao.getCacheInfo().getTenantInfo(), context, repDao.getDocCollection(), select, where, orderBy);
		List<ObjectData> objects = new ArrayList<ObjectData>();
		for (ObjectDataImpl next : found.getAggregateDbResults()) {
			objects.add(next);
		}
		// Reports no more items because the rows are not paged; the count is the number of rows.
		return new ObjectListMongo(objects, false, BigInteger.valueOf(objects.size()));
	}

	/**
	 * Shared by both list searches; getObjectIdSortCriterion is passed to findInMongoDb as an
	 * extra sort argument alongside orderBy.
	 */
	private static MongoDbSearchHelper find(RepositoryDao repDao, DBObject query, DBObject orderBy,
			BigInteger maxItems, BigInteger skipCount, String mongoIndexHint, EcmContext context) {
		return MongoDbSearchHelper.findInMongoDb(maxItems, skipCount, query, orderBy, repDao.getDocCollection(),
				repDao.getRepositoryId(), repDao.getCacheInfo().getTenantInfo(), getObjectIdSortCriterion(),
				mongoIndexHint, context);
	}

	/**
	 * Changes the object in place: looks up its type and secondary types, gets the path and
	 * checked-out-by values from repDao for the filter, then reduces the properties to the filter.
	 */
	private static void prepare(RepositoryDao repDao, ObjectDataMongo object, String filter,
			Map<String, String> renamings, EcmContext context) {
		String typeId = (String) object.getFirstValueOrNull(PropertyIds.OBJECT_TYPE_ID);
		TypeDefinition typeDef = repDao.getTypeDefinition(typeId);
		String path = repDao.extractPathIfRequested(filter, object, typeDef, context.isHintNoPath());
		String checkedOutBy = repDao.getCheckedOutByPropIfNeeded(object, filter);
		List<TypeDefinition> secondaryTypes = TypeCache.getInstance().getSecondaryTypeDefinitionsAsList(
				repDao.getRepositoryId(), repDao.getCacheInfo().getTenantInfo(), object.getSecondaryTypeIds(), context);
		object.filterProperties(filter, typeDef, secondaryTypes, path, checkedOutBy, context.isHintNoPath());
		// Renaming runs after filtering, so the filter is matched against the stored property ids
		// and not the aliases; null or empty renamings leave the names unchanged.
		if (renamings != null && !renamings.isEmpty()) {
			object.renameProperties(renamings);
		}
	}
}
