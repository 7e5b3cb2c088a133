/*
 * Brings the MongoDB indexes of a tenant's document, version and type collections in line with the
 * repository's type model and its index settings. ensureIndexesMetaData reads the existing index
 * keys through getIndexes and collects the needed ones from queryable property definitions,
 * additional compound indexes and a fixed set of system keys. It creates the missing indexes,
 * drops removed and unneeded single-property ones, and then hands over to ensureVersionIndexes and
 * to helpers for other collections. ensureIndexesMetaDataAsync runs the same work on a new thread
 * of this class, and a config flag can make such runs wait for one another on a shared lock.
 */
package com.sap.ecm.gateway.mongo.db;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.mongo.MongoDbDeindexCollHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbTenantRepoConfigHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.SecondaryTypeDefinitionMongo;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.log4j.Logger;

/**
 * One-shot worker thread: each instance runs ensureIndexesMetaData once, for the repository and
 * tenant it was built with, and reports completion through isFinished.
 */
public class MongoDbMetaDataIndexer extends Thread {

	private static Logger logger = Logger.getLogger(MongoDbMetaDataIndexer.class);

	/**
	 * Shared by all instances; when the stop flag in run is set, runs in this JVM take this lock
	 * one after another and keep holding it through the optional sleep.
	 */
	private static Object backgroundSyncObject = new Object();
	
	String repositoryId;
	TenantInfoMongo tenantInfo;
	RepositoryInfoMongo repInfo;
	/**
	 * Not the caller's context: the constructor replaces it with an admin context for the caller's
	 * tenant.
	 */
	EcmContext context;
	
	/**
	 * Set in the finally block of run, so it becomes true whether indexing succeeded or threw.
	 */
	private boolean finished = false;
	
	private MongoDbMetaDataIndexer(String repositoryId, TenantInfoMongo tenantInfo, RepositoryInfoMongo repInfo, EcmContext context) {
		this.repositoryId = repositoryId;
		this.tenantInfo = tenantInfo;
		this.repInfo = repInfo;
		// The caller's context is used only to get the tenant; all index work then runs under the
		// admin context from EcmConfigForMongoDbMaster.
		this.context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(context.getTenant());
	}

	public void run() {
		try {
			// When this config string is present, each run holds backgroundSyncObject through
			// indexing and the configured sleep, so the next run cannot start until both are done.
			boolean syncIndexingStop = EcmConfig.containsNotGeneralString("bi_syncIndexingStop:enabled");
			if (syncIndexingStop) {
				synchronized(backgroundSyncObject) {
					ensureIndexesMetaData(repositoryId, tenantInfo, repInfo, context);
					long sleep = getSleep();
					if (sleep > 0) {
						EcmUtils.sleep(sleep);
					}
				}
			} else {
				ensureIndexesMetaData(repositoryId, tenantInfo, repInfo, context);
			}
		} catch (RuntimeException e) {
			Tracer.logError(logger, "MongoDbMetaDataIndexer.run()", e, repositoryId, context);
		} finally {
			finished = true;
		}
	}
	
	/**
	 * A missing config value yields 0, so no sleep. A non-numeric value makes Long.parseLong throw
	 * NumberFormatException, which run catches and logs; indexing has already been done by then,
	 * because the sleep comes after it.
	 */
	private static long getSleep() {
		String value = EcmConfig.getFirstGeneralString("bi_syncIndexingSleep:");
		if (value == null)
			return 0;

		return Long.parseLong(value);
	}
	
	/**
	 * Starts the thread and returns at once, except in test mode, where it polls isFinished every
	 * 100 sleep units so that the caller sees the indexes in place.
	 */
	public static void ensureIndexesMetaDataAsync(String repositoryId, TenantInfoMongo tenantInfo, RepositoryInfoMongo repInfo, EcmContext context) {
		MongoDbMetaDataIndexer indexer = new MongoDbMetaDataIndexer(repositoryId, tenantInfo, repInfo, context);
		indexer.start();

		if (EcmConfig.runsInTestMode()) {
			while (!indexer.isFinished()) {
				EcmUtils.sleep(100);
			}
		}
	}

	/**
	 * Keeps two position-aligned lists of the existing indexes, property-id form and raw Mongo key
	 * form, and updates both each time an index is created or dropped.
	 * necessaryIndexesDocCollMongoFormat gathers every Mongo-format key that must survive the
	 * cleanup at the end.
	 */
	public static void ensureIndexesMetaData(String repositoryId, TenantInfoMongo tenantInfo, RepositoryInfoMongo repInfo, EcmContext context) {
		List<List<String>> additionalIndexes = repInfo.getAdditionalIndexes();
		List<List<String>> removedIndexes = repInfo.getRemovedIndexes();
		AdditionalRepositorySettings addSettings = repInfo.getAdditionalSettings();
		context.getAdditionalContextInfo().setTimeStampToUpdateTypeDefs(System.currentTimeMillis(), false);
		List<TypeDefinition> model = TypeCache.getInstance().getTypeDefinitionsAsList(repositoryId, tenantInfo, context);
		DBCollection docCollection = MongoDbHelper.getDocCollection(tenantInfo, context);
		DBCollection typeCollection = MongoDbHelper.getTypeDefinitionCollection(tenantInfo, context);

		List<List<String>> existingIndexesDocCollMongoFormat = new ArrayList<List<String>>();
		// Also fills existingIndexesDocCollMongoFormat, with one entry per index in the same order
		// as the returned list.
		List<List<String>> existingIndexesDocColl = getIndexesOfDocCollection(repositoryId, tenantInfo, existingIndexesDocCollMongoFormat, context);
		List<List<String>> necessaryIndexesDocCollMongoFormat = new ArrayList<List<String>>();

		List<AbstractTypeDefinitionMongo> typeDefinitions = MongoDbTypeDefinitionHelper.getTypeDefinitions(typeCollection, tenantInfo.getFullTextIndexed(), context);

		for (AbstractTypeDefinitionMongo typeDefinition : typeDefinitions) {
			if (typeDefinition.isQueryable()) {
				Map<String, PropertyDefinition<?>> propertyDefinitions = typeDefinition.getPropertyDefinitions();
				final Collection<PropertyDefinition<?>> values = propertyDefinitions.values();
				for (PropertyDefinition<?> propertyDefinition : values) {
					List<String> index = new ArrayList<String>();
					index.add(propertyDefinition.getId());
					// Indexes go only to queryable properties plus the content stream id, which is
					// indexed even when not queryable. sap:parentIds is skipped here because it is
					// indexed only inside the compound index with the name further down.
					if ((propertyDefinition.isQueryable() || propertyDefinition.getId().equals(PropertyIds.CONTENT_STREAM_ID)) && !propertyDefinition.getId().equals("sap:parentIds")) {
						// Removed indexes match as single-element lists, e.g. a removed entry
						// [cmis:name] skips cmis:name. The skip comes before the key is marked
						// necessary, so an existing index on it can be dropped later.
						if (removedIndexes.contains(index))
							continue;

						List<String> indexInMongoFormat = new ArrayList<String>();
						String keyInMongoFormat = Const.getPropSearchString(propertyDefinition.getId());
						indexInMongoFormat.add(keyInMongoFormat);
						// Marked necessary even when the index already exists, so the final
						// cleanup keeps it.
						necessaryIndexesDocCollMongoFormat.add(indexInMongoFormat);
						
						// Adding the index to both existing lists right after creating it stops a
						// second create attempt when the same property id shows up in another type
						// definition.
						if (!existingIndexesDocColl.contains(index)) {
							// Secondary-type properties get sparse indexes, which leave out
							// documents lacking the field.
							if (typeDefinition instanceof SecondaryTypeDefinitionMongo) {
								MongoDbWriter.ensureSparseIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), docCollection, keyInMongoFormat, context);
								existingIndexesDocColl.add(index);
								existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
								continue;
							}

							// these properties only get a sparse index, and only
							// when the repository is full-text indexed
							if (!propertyDefinition.getId().equals("sap:ident") && !propertyDefinition.getId().equals("sap:noFullText")
									&& !propertyDefinition.getId().equals("sap:noFullTextErr")) {
								// Content length gets a sparse index; every other property that
								// reaches this point gets a regular one.
								if (propertyDefinition.getId().equals("sap:versionSeriesContentLength")) {
									MongoDbWriter.ensureSparseIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), docCollection, keyInMongoFormat, context);
									existingIndexesDocColl.add(index);
									existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
								} else {
									MongoDbWriter.ensureIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), docCollection, keyInMongoFormat, context);
									existingIndexesDocColl.add(index);
									existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
								}
							} else {
								// The three special properties are indexed only when the
								// repository has a full-text setting. Without one, nothing is
								// created, but the key stays in the necessary list, so an existing
								// index on it is kept.
								if (repInfo.getFullTextIndexed() != null) {
									MongoDbWriter.ensureSparseIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), docCollection, keyInMongoFormat, context);
									existingIndexesDocColl.add(index);
									existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
								}
							}
						}
					}
				}
			}
		}

		// compound keys
		for (List<String> nextAdditionalIndex : additionalIndexes) {
			int startToConvert = 0;
			// Additional indexes that start with quTy keep that key as it is; only the keys after
			// it go through property-form conversion.
			if (nextAdditionalIndex.get(0).equals("quTy")) {
				startToConvert = 1; // do not try to convert quTy, which itself
									// is converted already
			}
			List<String> indexInMongoFormat = Const.getPropIndexInMongoFormat(nextAdditionalIndex, startToConvert);
			// An index listed both as additional and as removed is logged and neither created nor
			// marked necessary; the removal loop below then drops it if it exists.
			if (removedIndexes.contains(nextAdditionalIndex)) {
				AbstractTracer.logError(logger, "Additional index is also in removed indexes: " + nextAdditionalIndex, null, repositoryId, context);
			} else if (!MongoDbHelper.isAllowedIndex(model, nextAdditionalIndex)) {
				AbstractTracer.logError(logger, "Additional index is not allowed - index: " + nextAdditionalIndex, null, repositoryId, context);
			} else {
				necessaryIndexesDocCollMongoFormat.add(indexInMongoFormat);

				if (!existingIndexesDocColl.contains(nextAdditionalIndex)) {
					MongoDbWriter.ensureIndexForKeys(repositoryId, tenantInfo.getCollectionUuid(), docCollection, indexInMongoFormat, context);
					existingIndexesDocColl.add(nextAdditionalIndex);
					existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
				}
			}
		}


		// Drops only indexes that currently exist, and removes them from both lists so the checks
		// below treat them as absent.
		if (removedIndexes != null && removedIndexes.size() > 0) {
			for (List<String> nextRemovedIndex : removedIndexes) {
				if (existingIndexesDocColl.contains(nextRemovedIndex)) {
					int startToConvert = 0;
					if (nextRemovedIndex.get(0).equals("quTy")) {
						startToConvert = 1; // do not try to convert quTy, which itself
											// is converted already
					}
					List<String> indexInMongoFormat = Const.getPropIndexInMongoFormat(nextRemovedIndex, startToConvert);
					MongoDbWriter.removeIndexForKeys(repositoryId, tenantInfo.getCollectionUuid(), docCollection, indexInMongoFormat, context);
					existingIndexesDocColl.remove(nextRemovedIndex);
					existingIndexesDocCollMongoFormat.remove(indexInMongoFormat);
				}
			}
		}

		// System indexes follow. Each is always marked necessary, and is created only when missing
		// and not in removedIndexes, so an entry in removedIndexes keeps it from coming back.
		List<String> index = new ArrayList<String>();
		index.add("quTy");
		// quTy is used unconverted as its own Mongo key, as with the additional indexes.
		List<String> indexInMongoFormat = new ArrayList<String>(index);
		necessaryIndexesDocCollMongoFormat.add(indexInMongoFormat);

		if (!existingIndexesDocColl.contains(index) && !removedIndexes.contains(index)) {
			MongoDbWriter.ensureSparseIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), docCollection, "quTy", context);
			existingIndexesDocColl.add(index);
			existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
		}

		index = new ArrayList<String>();
		index.add(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);
		indexInMongoFormat = Const.getPropIndexInMongoFormat(index, 0);
		necessaryIndexesDocCollMongoFormat.add(indexInMongoFormat);
		if (!existingIndexesDocColl.contains(index) && !removedIndexes.contains(index)) {
			MongoDbWriter.ensureSparseIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), docCollection, Const.getPropSearchString(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT), context);
			existingIndexesDocColl.add(index);
			existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
		}

		index = new ArrayList<String>();
		index.add("unchOldVer");
		indexInMongoFormat = new ArrayList<String>(index);
		necessaryIndexesDocCollMongoFormat.add(indexInMongoFormat);
		if (!existingIndexesDocColl.contains(index) && !removedIndexes.contains(index)) {
			MongoDbWriter.ensureSparseIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), docCollection, "unchOldVer", context);
			existingIndexesDocColl.add(index);
			existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
		}

		// Compound keys are compared with List.equals, so order matters: [cmis:objectTypeId,
		// cmis:objectId] would not match the reversed pair.
		index = new ArrayList<String>();
		index.add(PropertyIds.OBJECT_TYPE_ID);
		index.add(PropertyIds.OBJECT_ID);
		indexInMongoFormat = Const.getPropIndexInMongoFormat(index, 0);
		necessaryIndexesDocCollMongoFormat.add(indexInMongoFormat);
		if (!existingIndexesDocColl.contains(index) && !removedIndexes.contains(index)) {
			MongoDbWriter.ensureIndexForKeys(repositoryId, tenantInfo.getCollectionUuid(), docCollection, indexInMongoFormat, context);
			existingIndexesDocColl.add(index);
			existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
		}
		
		index = new ArrayList<String>();
		index.add("sap:parentIds");
		index.add(PropertyIds.NAME);
		indexInMongoFormat = Const.getPropIndexInMongoFormat(index, 0);
		necessaryIndexesDocCollMongoFormat.add(indexInMongoFormat);
		if (!existingIndexesDocColl.contains(index) && !removedIndexes.contains(index)) {
			MongoDbWriter.ensureIndexForKeys(repositoryId, tenantInfo.getCollectionUuid(), docCollection, indexInMongoFormat, context);
			existingIndexesDocColl.add(index);
			existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
		}

		index = new ArrayList<String>();
		index.add("cvers");
		indexInMongoFormat = new ArrayList<String>(index);
		necessaryIndexesDocCollMongoFormat.add(indexInMongoFormat);

		if (!existingIndexesDocColl.contains(index) && !removedIndexes.contains(index)) {
			MongoDbWriter.ensureIndexForKeys(repositoryId, tenantInfo.getCollectionUuid(), docCollection, indexInMongoFormat, context);
			existingIndexesDocColl.add(index);
			existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
		}

		index = new ArrayList<String>();
		index.add("acl.prcpl");
		index.add("acl.prmn");
		indexInMongoFormat = new ArrayList<String>(index);
		necessaryIndexesDocCollMongoFormat.add(indexInMongoFormat);

		if (!existingIndexesDocColl.contains(index) && !removedIndexes.contains(index)) {
			MongoDbWriter.ensureIndexForKeys(repositoryId, tenantInfo.getCollectionUuid(), docCollection, indexInMongoFormat, context);
			existingIndexesDocColl.add(index);
			existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
		}

		// The searchPathProp index is needed only when PersistenceUtils.isInTreeSearch reports
		// in-tree search for the repository's full-text settings.
		if (PersistenceUtils.isInTreeSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
			index = new ArrayList<String>();
			index.add("searchPathProp");
			indexInMongoFormat = new ArrayList<String>(index);
			necessaryIndexesDocCollMongoFormat.add(indexInMongoFormat);

			if (!existingIndexesDocColl.contains(index) && !removedIndexes.contains(index)) {
				MongoDbWriter.ensureIndexForKeys(repositoryId, tenantInfo.getCollectionUuid(), docCollection, indexInMongoFormat, context);
				existingIndexesDocColl.add(index);
				existingIndexesDocCollMongoFormat.add(indexInMongoFormat);
			}
		}

		// Drops only single-key indexes whose key carries the property prefix and that no step
		// above marked necessary, e.g. an index on a property that is no longer queryable.
		// Compound indexes are never dropped here.
		for (List<String> nextIndexInMongoFormat : existingIndexesDocCollMongoFormat) {
			if (nextIndexInMongoFormat.size() == 1 && Const.hasPropPrefix(nextIndexInMongoFormat.get(0)) && !necessaryIndexesDocCollMongoFormat.contains(nextIndexInMongoFormat)) {
				String message = "unneeded property index deleted: " + EcmUtils.getCollectionAsCommaSeparatedString(nextIndexInMongoFormat);
				Tracer.logWarning(logger, message, null, repositoryId, context);
				MongoDbWriter.removeIndexForKeys(repositoryId, tenantInfo.getCollectionUuid(), docCollection, nextIndexInMongoFormat, context);
			}
		}

		// The version collection is handled next, then the type collection gets a unique index on
		// id and an index on cvers, and then helpers index the change log, deindex and tenant
		// repository config collections.
		ensureVersionIndexes(repInfo, tenantInfo, typeDefinitions, context);

		MongoDbWriter.ensureUniqueIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), typeCollection, "id", context);
		MongoDbWriter.ensureIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), typeCollection, "cvers", context);
		MongoDbChangeLogHelper.ensureIndexes(repositoryId, tenantInfo, addSettings, context);
		MongoDbDeindexCollHelper.getInstance().ensureIndexes(repInfo, tenantInfo, context);
		MongoDbTenantRepoConfigHelper.ensureIndexes(repInfo, tenantInfo, context);
	}

	private static void ensureVersionIndexes(RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo, List<AbstractTypeDefinitionMongo> typeDefinitions, EcmContext context) {
		String repositoryId = repInfo.getId();
		DBCollection versionCollection = MongoDbHelper.getVersioningCollection(tenantInfo, context);
		List<List<String>> existingIndexesVersionCollMongoFormat = new ArrayList<List<String>>();
		// Fills existingIndexesVersionCollMongoFormat, in the same order as the returned list.
		List<List<String>> existingIndexesVersionColl = getIndexesOfVersionCollection(repositoryId, tenantInfo, existingIndexesVersionCollMongoFormat, context);

		// Base set of four properties that always get a version-collection index.
		HashSet<String> propsWithIndexes = new HashSet<String>();
		propsWithIndexes.add(PropertyIds.VERSION_SERIES_ID);
		propsWithIndexes.add(PropertyIds.CONTENT_STREAM_ID);
		propsWithIndexes.add(PropertyIds.OBJECT_ID);
		propsWithIndexes.add(PropertyIds.SECONDARY_OBJECT_TYPE_IDS);

		HashSet<String> queryablePropOfNormalType = new HashSet<String>();
		HashSet<String> queryablePropOfSecondaryType = new HashSet<String>();
		List<String> oldVersionIndexes = repInfo.getAdditionalSettings().getOldVersionIndexes();
		// Only props named in the old-version setting that are queryable in some queryable type
		// are added; without the setting, the two queryable sets stay empty.
		if (oldVersionIndexes != null && !oldVersionIndexes.isEmpty()) {
			fetchQueryableProps(typeDefinitions, queryablePropOfNormalType, queryablePropOfSecondaryType);
			for (String nextProp : oldVersionIndexes) {
				if (queryablePropOfNormalType.contains(nextProp) || queryablePropOfSecondaryType.contains(nextProp)) {
					propsWithIndexes.add(nextProp);
				}
			}
		}

		List<List<String>> propIndexesToRemoveInMongoFormat = new ArrayList<List<String>>();
		// Relies on both lists sharing positions. Each existing single-property index is removed
		// from propsWithIndexes, or marked for dropping if it was not there, so afterwards the set
		// holds only the props that still lack an index. For example, with existing indexes on
		// cmis:objectId and cmis:name and an empty setting, cmis:objectId leaves the set and
		// cmis:name is dropped.
		for (int i = 0; i < existingIndexesVersionColl.size(); i++) {
			List<String> indexInMongoFormat = existingIndexesVersionCollMongoFormat.get(i);
			List<String> index = existingIndexesVersionColl.get(i);

			if (Const.hasPropPrefix(indexInMongoFormat.get(0)) && indexInMongoFormat.size() == 1) {
				boolean contained = propsWithIndexes.remove(index.get(0));
				if (!contained) {
					propIndexesToRemoveInMongoFormat.add(indexInMongoFormat);
				}
			}
		}

		// Drops happen after the loop, so the lists being walked stay unchanged during it.
		for (List<String> nextIndexInMongoFormat : propIndexesToRemoveInMongoFormat) {
			MongoDbWriter.removeIndexForKeys(repositoryId, tenantInfo.getCollectionUuid(), versionCollection, nextIndexInMongoFormat, context);
		}

		// property indices that need to be created
		for (String nextProp : propsWithIndexes) {
			// Version series id and secondary type ids always get sparse indexes. Any other prop
			// gets a regular index only if it is queryable in a non-secondary type. So with an
			// empty old-version setting, content stream id and object id both end up sparse.
			if (PropertyIds.VERSION_SERIES_ID.equals(nextProp) || PropertyIds.SECONDARY_OBJECT_TYPE_IDS.equals(nextProp)) {
				MongoDbWriter.ensureSparseIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), versionCollection, Const.getPropSearchString(nextProp), context);
			} else if (queryablePropOfNormalType.contains(nextProp)) {
				MongoDbWriter.ensureIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), versionCollection, Const.getPropSearchString(nextProp), context);
			} else {
				MongoDbWriter.ensureSparseIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), versionCollection, Const.getPropSearchString(nextProp), context);
			}
		}

		List<String> versionIndex = new ArrayList<String>();
		versionIndex.add("cvers");
		// The cvers index is checked apart from the property indexes and is never dropped here.
		if (!existingIndexesVersionColl.contains(versionIndex)) {
			MongoDbWriter.ensureIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), versionCollection, "cvers", context);
		}

		List<String> queryableTypesIndex = new ArrayList<String>();
		queryableTypesIndex.add("quTy");
		// The quTy index follows the old-version setting: it is created when the setting is
		// non-empty and the index is missing, and dropped when the setting is empty and the index
		// exists.
		if (!existingIndexesVersionColl.contains(queryableTypesIndex) && oldVersionIndexes != null && !oldVersionIndexes.isEmpty()) {
			MongoDbWriter.ensureSparseIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), versionCollection, "quTy", context);
		} else if (existingIndexesVersionColl.contains(queryableTypesIndex) && (oldVersionIndexes == null || oldVersionIndexes.isEmpty())) {
			MongoDbWriter.removeIndexForKeys(repositoryId, tenantInfo.getCollectionUuid(), versionCollection, queryableTypesIndex, context);
		}
	}

	/**
	 * Sorts the ids of queryable properties on queryable types into the two caller-owned sets,
	 * depending on whether the type is secondary. An id defined on both kinds of type lands in
	 * both sets.
	 */
	public static void fetchQueryableProps(List<AbstractTypeDefinitionMongo> typeDefinitions, HashSet<String> queryablePropOfNormalType, HashSet<String> queryablePropOfSecondaryType) {
		for (AbstractTypeDefinitionMongo typeDefinition : typeDefinitions) {
			if (typeDefinition.isQueryable()) {
				boolean isSecondaryType = typeDefinition instanceof SecondaryTypeDefinitionMongo ? true : false;
				Map<String, PropertyDefinition<?>> propertyDefinitions = typeDefinition.getPropertyDefinitions();
				final Collection<PropertyDefinition<?>> values = propertyDefinitions.values();
				for (PropertyDefinition<?> propertyDefinition : values) {
					if (propertyDefinition.isQueryable()) {
						if (isSecondaryType) {
							queryablePropOfSecondaryType.add(propertyDefinition.getId());
						} else {
							queryablePropOfNormalType.add(propertyDefinition.getId());
						}
					}
				}
			}
		}
	}

	public static List<List<String>> getIndexesOfDocCollection(String repositoryId, TenantInfoMongo tenantInfo, List<List<String>> indexesInMongoFormat, EcmContext context) {
		DBCollection coll = MongoDbHelper.getDocCollection(tenantInfo, context);
		return getIndexes(indexesInMongoFormat, coll, context);
	}

	public static List<List<String>> getIndexesOfVersionCollection(String repositoryId, TenantInfoMongo tenantInfo, List<List<String>> indexesInMongoFormat, EcmContext context) {
		DBCollection coll = MongoDbHelper.getVersioningCollection(tenantInfo, context);
		return getIndexes(indexesInMongoFormat, coll, context);
	}

	/**
	 * Turns each index that MongoDbReader.getIndexes returns into its key names, converted with
	 * Const.getIndexKeyFromMongoFormat for the result and raw for indexesInMongoFormat. Both lists
	 * grow in step, which is why callers may pair entries by position.
	 */
	private static List<List<String>> getIndexes(List<List<String>> indexesInMongoFormat, DBCollection collection, EcmContext context) {
		List<DBObject> indexInfos = MongoDbReader.getIndexes(collection, context);   
		List<List<String>> result = new ArrayList<List<String>>();
		for (DBObject dbObject : indexInfos) {
			BasicDBObject object = (BasicDBObject) dbObject.get("key");
			// BasicDBObject keeps insertion order, so compound keys come out in index order, which
			// the order-sensitive list comparisons need.
			Set<String> keySet = object.keySet();
			List<String> nextIndex = new ArrayList<String>();
			List<String> nextIndexInMongoFormat = new ArrayList<String>();
			for (String key : keySet) {
				nextIndex.add(Const.getIndexKeyFromMongoFormat(key));
				nextIndexInMongoFormat.add(key);
			}
			if (indexesInMongoFormat != null) {
				indexesInMongoFormat.add(nextIndexInMongoFormat);
			}
			result.add(nextIndex);
		}

		return result;
	}

	/**
	 * Polled by ensureIndexesMetaDataAsync in test mode.
	 */
	public boolean isFinished() {
		return finished;
	}

}
