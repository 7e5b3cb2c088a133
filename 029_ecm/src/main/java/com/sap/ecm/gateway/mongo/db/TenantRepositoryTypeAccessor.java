package com.sap.ecm.gateway.mongo.db;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.data.typedefinition.AbstractPropertyDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionFactoryEcm;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.log4j.Logger;

/**
 * Keeps a cached map of all not predefined types of a tenant and refreshes it when it is outdated.
 */
public class TenantRepositoryTypeAccessor {
	
	/** Five minutes... */
	private static final long FIVE_MINUTES = 5 * 60 * 1000;
	/** Two minutes... */
	private static final long TWO_MINUTES = 2 * 60 * 1000;
	
	/** Logger */
	private static Logger logger = Logger.getLogger(TenantRepositoryTypeAccessor.class);

	private HashMap<String, TypeDefinition> typeDefMap = null;
	private HashMap<String, TypeDefinition> typeQueryNameDefMap = null;
	
	/** last time refresh of cache */
	private long lastUpdateTime = -1;
	/** cache version (from DB) */
	private volatile long modelVersion = -1;
	
	private Long oldestMarkedForDeletionDate = null;
	
	/**
	 * @param typeIdsToCheck type ids
	 * @return whether all given types are secondary types (predefined or not)
	 */
	public boolean areSecondaryTypes(String repositoryId, TenantInfoMongo tenant, List<String> typeIdsToCheck, long outdatedTimeStamp, EcmContext context) {
		// An empty or null list counts as "all are secondary types".
		if (typeIdsToCheck == null || typeIdsToCheck.isEmpty()) {
			return true;
		}
		boolean allFound = true;
		{
			// Predefined types are checked first because that needs no database access. The cache
			// is consulted only if some id is missing.
			Map<String, TypeDefinition> predefinedSecondaryTypes = getPredefinedSecondaryTypes(repositoryId, tenant, context);
			Iterator<String> it = typeIdsToCheck.iterator();
			while (it.hasNext()) {
				String nextId = it.next();
				if (!predefinedSecondaryTypes.containsKey(nextId)) {
					allFound = false;
					break;
				}
			}
		}
		if (allFound) {
			return true;
		}
		{
			// try to find it among not predefined:
			Map<String, TypeDefinition> allSecondaryTypes = getAllSecondaryTypeDefinitions(repositoryId, tenant, outdatedTimeStamp, context);
			Iterator<String> it = typeIdsToCheck.iterator();
			while (it.hasNext()) {
				String nextId = it.next();
				if (!allSecondaryTypes.containsKey(nextId)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 
	 * @param tenant tenant
	 * @param queryName name of property
	 * @param outdatedTimeStamp Must be <em>newer</em> than this time stamp.
	 * @param context context
	 * @return property definition of given id. Or null.
	 */
	public PropertyDefinition<?> getPropertyDefinitionByQueryName(String repositoryId, TenantInfoMongo tenant, String queryName, long outdatedTimeStamp, EcmContext context) {
		{
			// try predefined:
			Iterator<? extends TypeDefinition> it = PredefinedTypes.getPredefinedTypeDefList(tenant.getFullTextIndexed()).iterator();
			while (it.hasNext()) {
				final TypeDefinition nextType = it.next();
				// The property maps are used by reference, so the returned definition is the
				// shared instance and must not be changed.
				Map<String, AbstractPropertyDefinitionMongo<?>> propDefs = ((AbstractTypeDefinitionMongo)nextType).getPropertyDefinitionsAsReference();
				Iterator<Entry<String, AbstractPropertyDefinitionMongo<?>>> propIter = propDefs.entrySet().iterator();
				while (propIter.hasNext()) {
					Entry<String, AbstractPropertyDefinitionMongo<?>> nextEntry = propIter.next();
					// The first match wins. Predefined types take precedence over tenant types
					// with the same property query name.
					if (nextEntry.getValue().getQueryName().equals(queryName)) {
						return nextEntry.getValue();
					}
				}
			}
		}
		{
			// try not predefined:
			Map<String, TypeDefinition> notPredefinedTypeDefs = getNotPredefinedTypeDefinitions(repositoryId, tenant, outdatedTimeStamp, context);
			Iterator<Entry<String, TypeDefinition>> typeIter = notPredefinedTypeDefs.entrySet().iterator();
			while (typeIter.hasNext()) {
				Entry<String, TypeDefinition> nextTypeEntry = typeIter.next();
				Map<String, AbstractPropertyDefinitionMongo<?>> propDefs = ((AbstractTypeDefinitionMongo)nextTypeEntry.getValue()).getPropertyDefinitionsAsReference();
				Iterator<Entry<String, AbstractPropertyDefinitionMongo<?>>> propIter = propDefs.entrySet().iterator();
				while (propIter.hasNext()) {
					Entry<String, AbstractPropertyDefinitionMongo<?>> nextEntry = propIter.next();
					if (nextEntry.getValue().getQueryName().equals(queryName)) {
						return nextEntry.getValue();
					}
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param tenant tenant
	 * @param propertyId id of property
	 * @param outdatedTimeStamp Must be <em>newer</em> than this time stamp.
	 * @param context context
	 * @return property definition of given id. Or null.
	 */
	public PropertyDefinition<?> getPropertyDefinitionFromSecondaryTypes(String repositoryId, TenantInfoMongo tenant, String propertyId, long outdatedTimeStamp, EcmContext context) {
		{
			Map<String, TypeDefinition> secondaryTypes = getPredefinedSecondaryTypes(repositoryId, tenant, context);
			Iterator<Entry<String, TypeDefinition>> it = secondaryTypes.entrySet().iterator();
			while (it.hasNext()) {
				final Entry<String, TypeDefinition> nextTypeEntry = it.next();
				AbstractPropertyDefinitionMongo<?> propDef = ((AbstractTypeDefinitionMongo)nextTypeEntry.getValue()).getPropertyDefinitionsAsReference().get(propertyId);
				if (propDef != null) {
					return propDef;
				}
			}
		}
		{
			Map<String, TypeDefinition> secondaryTypes = getNotPredefinedSecondaryTypes(repositoryId, tenant, outdatedTimeStamp, context);
			Iterator<Entry<String, TypeDefinition>> it = secondaryTypes.entrySet().iterator();
			while (it.hasNext()) {
				final Entry<String, TypeDefinition> nextTypeEntry = it.next();
				AbstractPropertyDefinitionMongo<?> propDef = ((AbstractTypeDefinitionMongo)nextTypeEntry.getValue()).getPropertyDefinitionsAsReference().get(propertyId);
				if (propDef != null) {
					return propDef;
				}
			}
		}
		return null;
	}

	/**
	 * Get property definition from given secondary types.
	 * @param tenant tenant
	 * @param allowedSecondaryTypes only these secondary types are considered
	 * @param propertyId id of property
	 * @param outdatedTimeStamp Must be <em>newer</em> than this time stamp.
	 * @param onlyIfQueryable Whether only queryable properties are returned.
	 * @param context context
	 * @return property definition of given id. Or null.
	 */
	public PropertyDefinition<?> getPropertyDefinitionFromSecondaryTypes(String repositoryId, TenantInfoMongo tenant, List<String> allowedSecondaryTypes, String propertyId, long outdatedTimeStamp, boolean onlyIfQueryable, EcmContext context) {
		// With no allowed types nothing can match, so the cache is not refreshed.
		if (allowedSecondaryTypes == null || allowedSecondaryTypes.isEmpty()) {
			return null;
		}
		{
			Map<String, TypeDefinition> secondaryTypes = getPredefinedSecondaryTypes(repositoryId, tenant, context);
			Iterator<Entry<String, TypeDefinition>> it = secondaryTypes.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, TypeDefinition> nextTypeEntry = it.next();
				if (allowedSecondaryTypes.contains(nextTypeEntry.getValue().getId())) {
					AbstractTypeDefinitionMongo nextType = (AbstractTypeDefinitionMongo)nextTypeEntry.getValue();
					AbstractPropertyDefinitionMongo<?> propDef = ((AbstractTypeDefinitionMongo)nextTypeEntry.getValue()).getPropertyDefinitionsAsReference().get(propertyId);
					if (propDef != null) {
						// For predefined types, both the property and its type must be queryable.
						// For the tenant types below, only the property is checked.
						if (!onlyIfQueryable || (Boolean.TRUE.equals(propDef.isQueryable()) && Boolean.TRUE.equals(nextType.isQueryable()))) {
							return propDef;
						}
					}
				}
			}
		}
		{
			Map<String, TypeDefinition> secondaryTypes = getNotPredefinedSecondaryTypes(repositoryId, tenant, outdatedTimeStamp, context);
			Iterator<Entry<String, TypeDefinition>> it = secondaryTypes.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, TypeDefinition> nextTypeEntry = it.next();
				if (allowedSecondaryTypes.contains(nextTypeEntry.getValue().getId())) {
					AbstractPropertyDefinitionMongo<?> propDef = ((AbstractTypeDefinitionMongo)nextTypeEntry.getValue()).getPropertyDefinitionsAsReference().get(propertyId);
					if (propDef != null) {
						if (!onlyIfQueryable || Boolean.TRUE.equals(propDef.isQueryable())) {
							return propDef;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Keeps the order of typeIds only among predefined types: tenant-defined types are appended
	 * after all predefined ones. An id found nowhere throws ObjectNotFound.
	 */
	List<TypeDefinition> getSecondaryTypeDefinitions(String repositoryId, TenantInfoMongo tenant, List<String> typeIds, long outdatedTimeStamp, EcmContext context) {
		List<TypeDefinition> result = new ArrayList<TypeDefinition>();
		if (typeIds == null || typeIds.isEmpty()) {
			return result;
		}
		List<String> notFound = new ArrayList<String>();
		{
			Map<String, TypeDefinition> secondaryTypes = getPredefinedSecondaryTypes(repositoryId, tenant, context);
			Iterator<String> it = typeIds.iterator();
			while (it.hasNext()) {
				String nextTypeId = it.next();
				TypeDefinition typeDefinition = secondaryTypes.get(nextTypeId);
				if (typeDefinition == null) {
					notFound.add(nextTypeId);
				} else {
					result.add(typeDefinition);
				}
			}
		}
		if (notFound.isEmpty()) {
			return result;
		}
		{
			Map<String, TypeDefinition> secondaryTypes = getNotPredefinedSecondaryTypes(repositoryId, tenant, outdatedTimeStamp, context);
			Iterator<String> it = notFound.iterator();
			while (it.hasNext()) {
				String nextTypeId = it.next();
				TypeDefinition typeDefinition = secondaryTypes.get(nextTypeId);
				if (typeDefinition == null) {
					String message = new StringBuilder("Type ").append(nextTypeId).append(" does not exist").toString(); 
					throw Tracer.createObjectNotFoundException(message, repositoryId, context, null);
				}
				result.add(typeDefinition);
			}
		}
		return result; 
	}
	
	public TypeDefinition getTypeByQueryName(String repositoryId,  TenantInfoMongo tenant, String queryName, long outdatedTimeStamp, EcmContext context) {
		// Predefined types are found without touching the cache or the database.
		TypeDefinition typeDefinition = PredefinedTypes.getPredefinedQueryNameTypeDefMap(tenant.getFullTextIndexed()).get(queryName);
		if (typeDefinition != null) {
			return typeDefinition;
		}
		refreshAllIfOutdated(repositoryId, tenant, outdatedTimeStamp, context);
		return getTypeDefinitionByQueryName(queryName);
	}
	
	public TypeDefinition getTypeDefinition(String repositoryId, TenantInfoMongo tenant, String typeId, long outdatedTimeStamp, EcmContext context) {
		TypeDefinition typeDefinition = PredefinedTypes.getPredefinedTypeDefMap(tenant.getFullTextIndexed()).get(typeId);
		if (typeDefinition != null) {
			return typeDefinition;
		}
		refreshAllIfOutdated(repositoryId, tenant, outdatedTimeStamp, context);
		return getTypeDefinition(typeId);
	}
	
	/**
	 * @param outdatedTimeStamp Must be <em>newer</em> than this time stamp.
	 * @param context context
	 * @return A map of all secondary type definitions
	 */
	public Map<String, TypeDefinition> getAllSecondaryTypeDefinitions(String repositoryId, TenantInfoMongo tenant, long outdatedTimeStamp, EcmContext context) {
		// A new map is returned each time, so the caller may change it. Tenant types replace
		// predefined ones that have the same id.
		Map<String, TypeDefinition> allTypeDefs = getPredefinedSecondaryTypes(repositoryId, tenant, context);
		allTypeDefs.putAll(getNotPredefinedSecondaryTypes(repositoryId, tenant, outdatedTimeStamp, context));
		return allTypeDefs;
	}
	
	/**
	 * @param outdatedTimeStamp Must be <em>newer</em> than this time stamp.
	 * @param context context
	 * @return A map of all predefined and non predefined statically type definitions
	 */
	public Map<String, TypeDefinition> getAllTypeDefinitions(String repositoryId, TenantInfoMongo tenant,  long outdatedTimeStamp, EcmContext context) {
		Map<String, TypeDefinition> allTypeDefs = getPredefinedTypeDefinitions(repositoryId, tenant,  context);
		allTypeDefs.putAll(getNotPredefinedTypeDefinitions(repositoryId, tenant, outdatedTimeStamp, context));
		return allTypeDefs;
	}
	
	/**
	 * @param repositoryId repository id
	 * @param outdatedTimeStamp Must be <em>newer</em> than this time stamp.
	 * @param tenant tenant
	 * @param context context
	 * @return Map of all NOT predefined secondary (static) type definitions.
	 */
	private Map<String, TypeDefinition> getNotPredefinedSecondaryTypes(String repositoryId, TenantInfoMongo tenant, long outdatedTimeStamp, EcmContext context) {
		Map<String, TypeDefinition> allTypeDefs = getNotPredefinedTypeDefinitions(repositoryId, tenant, outdatedTimeStamp, context);
		Map<String, TypeDefinition> secondaryTypes = new HashMap<String, TypeDefinition>();
		Iterator<Entry<String, TypeDefinition>> it = allTypeDefs.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, TypeDefinition> nextEntry = it.next();
			if (nextEntry.getValue().getBaseTypeId().equals(BaseTypeId.CMIS_SECONDARY)) {
				secondaryTypes.put(nextEntry.getValue().getId(), nextEntry.getValue());
			}
		}
		return secondaryTypes;
	}

	/**
	 * @param repositoryId repository id
	 * @param tenant tenant
	 * @param context context
	 * @return Map of all predefined secondary (static) type definitions.
	 */
	private Map<String, TypeDefinition> getPredefinedSecondaryTypes(String repositoryId, TenantInfoMongo tenant, EcmContext context) {
		Map<String, TypeDefinition> allTypeDefs = getPredefinedTypeDefinitions(repositoryId, tenant, context);
		Map<String, TypeDefinition> secondaryTypes = new HashMap<String, TypeDefinition>();
		Iterator<Entry<String, TypeDefinition>> it = allTypeDefs.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, TypeDefinition> nextEntry = it.next();
			if (nextEntry.getValue().getBaseTypeId().equals(BaseTypeId.CMIS_SECONDARY)) {
				secondaryTypes.put(nextEntry.getValue().getId(), nextEntry.getValue());
			}
		}
		return secondaryTypes;
	}

	/*
	 * @param repositoryId repository id
	 * @param outdatedTimeStamp Must be <em>newer</em> than this time stamp.
	 * @param tenantInfo tenant
	 * @param context context
	 * @return Map of all NOT predefined statically type definitions, taken from the cache.
	 */
	private Map<String, TypeDefinition> getNotPredefinedTypeDefinitions(String repositoryId, TenantInfoMongo tenantInfo, long outdatedTimeStamp, EcmContext context) {
		refreshAllIfOutdated(repositoryId, tenantInfo, outdatedTimeStamp, context);
		// This returns a copy made under the lock, so callers can iterate it while another thread
		// refreshes.
		return getAllAsMap();
	}
	
	/**
	 * @return Map of all predefined statically type definitions.
	 */
	private Map<String, TypeDefinition> getPredefinedTypeDefinitions(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {
		Map<String, TypeDefinition> typeDefs = new HashMap<String, TypeDefinition>();
		// The predefined map is copied so that callers of putAll cannot change the shared
		// predefined set.
		typeDefs.putAll(PredefinedTypes.getPredefinedTypeDefMap(tenantInfo.getFullTextIndexed()));
		return typeDefs;
	}
	
	/**
	 * reads type map from data base
	 * @param tenant tenant
	 * @param context context
	 * @return list of type defs, without predefined ones.
	 */
	private List<TypeDefinition> getTypeDefsFromMongoDb(TenantInfoMongo tenant, EcmContext context) {
		ArrayList<TypeDefinition> typeDefsList = new ArrayList<TypeDefinition>();
		Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DB db = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenant.getMetaDataDbName(), context);
		DBCollection typeCollFromMaster = MongoDbHelper.getTypesCollection(db, tenant, context);

		List<AbstractTypeDefinitionMongo> typeDefinitions = 
				MongoDbTypeDefinitionHelper.getTypeDefinitions(typeCollFromMaster, tenant.getFullTextIndexed(), context);

		Iterator<AbstractTypeDefinitionMongo> it = typeDefinitions.iterator();
		while (it.hasNext()) {
			AbstractTypeDefinitionMongo typeDef = it.next();
			// Predefined types stored in the database are skipped; they come from PredefinedTypes
			// instead.
			if (!TypeDefinitionFactoryEcm.isPredefinedType(typeDef.getId())) {
				typeDefsList.add(typeDef);
			}
		}
		return typeDefsList;
	}

	/**
	 * reads type model version from data base
	 * @param tenant tenant
	 * @param context context
	 * @return model version
	 */
	private long getModelVersion(TenantInfoMongo tenant, EcmContext context) {
		Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DB db = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenant.getMetaDataDbName(), context);
		DBCollection typeCollFromMaster = MongoDbHelper.getTypesCollection(db, tenant, context);
		return MongoDbTypeDefinitionHelper.getModelVersion(tenant, typeCollFromMaster, context);
	}
	
	/**
	 * For types marked for deletion whose timer has expired: reactivate the used ones, delete the rest.
	 * @param repositoryId repository id
	 * @param tenant tenant
	 * @param context context
	 */
	private void removeOrReactivateOutdated(String repositoryId, TenantInfoMongo tenant, EcmContext context) {
		List<TypeDefinition> currentTypeDefs = getTypeDefsFromMongoDb(tenant, context);
		Iterator<TypeDefinition> iterator = currentTypeDefs.iterator();
		while (iterator.hasNext()) {
			TypeDefinition typeDefinition = iterator.next();
			AbstractTypeDefinitionMongo typeDefinitionMongo = (AbstractTypeDefinitionMongo)typeDefinition;
			Long markedForDeletionDate = typeDefinitionMongo.getMarkedForDeletionDate();
			if (markedForDeletionDate == null) {
				continue;
			}
			// Marks set within the last five minutes are left alone. This uses the same
			// five-minute threshold as refreshAllIfOutdated.
			if (markedForDeletionDate >= System.currentTimeMillis() - FIVE_MINUTES) {
				continue;
			}
			// A type still used by any stored object is reactivated by clearing its mark. An
			// unused one is removed and audited.
			DBObject result = TenantRepositoryTypeAccessor.findUsed(repositoryId, tenant, typeDefinitionMongo, context);
			DBCollection typeColl = MongoDbHelper.getTypeDefinitionCollection(tenant, context);
			try {
				if (result == null) {
					// The mark date is passed along with the type, presumably so the database
					// change applies only while the stored mark is unchanged.
					MongoDbTypeDefinitionHelper.syncRemoveOutdatedType(repositoryId, tenant, typeColl, typeDefinition.getId(), markedForDeletionDate, context);
					AuditLog.deleteType(context, repositoryId, context.getTenant(), typeDefinition.getId());
				} else {
					typeDefinitionMongo.setMarkedForDeletionDate(null);
					MongoDbTypeDefinitionHelper.syncUpdateOutdatedType(repositoryId, tenant, typeDefinitionMongo, typeColl, markedForDeletionDate, context);					
				}
			} catch (RuntimeException e) {
				String message = new StringBuilder("removeOrReactivateOutdated - removal or reactivation of type failed: ").append(typeDefinition.getId()).toString();
				AbstractTracer.logError(logger, message, e, repositoryId, context);
			}
		}		
	}

	/**
	 * Checks whether this type is used by a stored object.
	 * Only first found object is returned. All properties are returned.
	 * @param repositoryId repository id
	 * @param tenantInfo tenant
	 * @param typeDefinition typeDefinition
	 * @param context context
	 * @return found object or null
	 */
	public static DBObject findUsed(String repositoryId, TenantInfoMongo tenantInfo, TypeDefinition typeDefinition, EcmContext context) {
		BaseTypeId baseTypeId = typeDefinition.getBaseTypeId();
		// Documents and folders are found through their object type id. Secondary types are found
		// through the secondary type id list, which is searched in the version collection as well.
		// Any other base type is rejected.
		if (baseTypeId == BaseTypeId.CMIS_DOCUMENT || baseTypeId == BaseTypeId.CMIS_FOLDER) {
			DBCollection docCollection = MongoDbHelper.getDocCollection(tenantInfo, context);
			BasicDBObject query = new BasicDBObject();
			query.put(Const.getPropSearchString(PropertyIds.OBJECT_TYPE_ID), typeDefinition.getId());
			DBObject result = MongoDbReader.findOne(docCollection, query, context);
			return result;
		} else if (baseTypeId == BaseTypeId.CMIS_SECONDARY) {
			DBCollection docCollection = MongoDbHelper.getDocCollection(tenantInfo, context);
			BasicDBObject query = new BasicDBObject();
			query.put(Const.getPropSearchString(PropertyIds.SECONDARY_OBJECT_TYPE_IDS), typeDefinition.getId());
			DBObject result = MongoDbReader.findOne(docCollection, query, context);
			if (result != null) {
				return result;
			}
			DBCollection versionCollection = MongoDbHelper.getVersioningCollection(tenantInfo, context);
			result = MongoDbReader.findOne(versionCollection, query, context);
			return result;
		}
		// Reached for base types other than document, folder and secondary.
		throw Tracer.createCmisRuntimeException("wrong base type: " + baseTypeId, repositoryId, context, null, logger);
	}

	/**
	 * Reloads the cached types from the data base if the cache is outdated.
	 * 
	 * @param repositoryId repository id
	 * @param outdatedTimeStamp Make sure cache content is <em>newer</em> than this time stamp, refresh otherwise.
	 * @param tenant tenant
	 * @param context context
	 */
	private void refreshAllIfOutdated(String repositoryId, TenantInfoMongo tenant, long outdatedTimeStamp, EcmContext context) {
		long currentTime = System.currentTimeMillis();
		// Fast path without a lock: the cache is valid only if it has been loaded, no type is
		// waiting for deletion, it is strictly newer than the caller's outdatedTimeStamp and it is
		// at most two minutes old. Any pending marked-for-deletion type forces the slower path on
		// every call.
		if (modelVersion != -1 && oldestMarkedForDeletionDate == null && lastUpdateTime > outdatedTimeStamp && lastUpdateTime >= currentTime - TWO_MINUTES) {
			return; // we have an up to date version:
		}
		// A type marked for deletion is processed only once its mark is more than five minutes
		// old. Example: a type marked at 10:00:00 is first handled by a call after 10:05:00.
		if (modelVersion != -1 && oldestMarkedForDeletionDate != null && oldestMarkedForDeletionDate < currentTime - FIVE_MINUTES) {
			// Locks on the map object itself, which init must have created first; calling this
			// before init throws a NullPointerException here. The refresh and getter methods lock
			// on "this" instead, so this block and those methods do not exclude each other.
			synchronized (this.typeDefMap) {
				currentTime = System.currentTimeMillis();
				// The condition is checked again under the lock so that only one thread deletes or
				// reactivates expired types. Threads that waited behind it see the state left by
				// that thread.
				if (modelVersion != -1 && oldestMarkedForDeletionDate != null && oldestMarkedForDeletionDate < currentTime - FIVE_MINUTES) {
					// This changes only the database. The cache is reloaded below because the
					// model version read from the database is expected to differ afterwards. The
					// oldest-mark field stays set until refresh replaces it.
					removeOrReactivateOutdated(repositoryId, tenant, context);
				}
			}
		}
		synchronized (this.typeDefMap) {
			// This repeats the fast-path test with the time taken before the lock. A thread that
			// refreshed while this one waited makes the reload unnecessary.
			if (modelVersion != -1 && oldestMarkedForDeletionDate == null && lastUpdateTime > outdatedTimeStamp && lastUpdateTime >= currentTime - TWO_MINUTES) {
				return; // someone else already refreshed typeDefMap
			}
			// The time is taken before the database reads. A reload therefore never claims a newer
			// state than it may have seen.
			currentTime = System.currentTimeMillis();
			long newModelVersion = getModelVersion(tenant, context);
			// The full type list is read only when the stored model version has changed. Otherwise
			// the current content is confirmed by moving lastUpdateTime forward. A pending
			// deletion mark with an unchanged version leads to a version read on every call.
			if (modelVersion == -1 || newModelVersion != modelVersion) {
				List<TypeDefinition> updatedTypeDefs = getTypeDefsFromMongoDb(tenant, context);
				refresh(newModelVersion, updatedTypeDefs, currentTime);
			} else {
				this.lastUpdateTime = currentTime;
			}
		}
	}
	
	private synchronized void refresh(long newModelVersion, List<TypeDefinition> updatedTypeDefs, long lastUpdateTime) {
		// modelVersion is volatile and set to -1 first, so a reader that skips the lock sees the
		// cache as not loaded while the maps are being rebuilt. It is set last.
		this.modelVersion = -1;
		this.lastUpdateTime = lastUpdateTime;
		this.oldestMarkedForDeletionDate = null;
		this.typeDefMap.clear();
		this.typeQueryNameDefMap.clear();
		Iterator<TypeDefinition> iterator = updatedTypeDefs.iterator();
		while (iterator.hasNext()) {
			TypeDefinition typeDefinition = iterator.next();
			((AbstractTypeDefinitionMongo)typeDefinition).setImutable();
			this.typeDefMap.put(typeDefinition.getId(), typeDefinition);
			// Two types with the same query name leave only the last one in this map, while both
			// stay in typeDefMap.
			this.typeQueryNameDefMap.put(typeDefinition.getQueryName(), typeDefinition);
			Long markedForDeletionDate = ((AbstractTypeDefinitionMongo)typeDefinition).getMarkedForDeletionDate();
			// Tracks the earliest deletion mark. Only this value decides when
			// removeOrReactivateOutdated runs.
			if (markedForDeletionDate != null && (oldestMarkedForDeletionDate == null || markedForDeletionDate < oldestMarkedForDeletionDate)) {
				oldestMarkedForDeletionDate = markedForDeletionDate;
			}
		}
		this.modelVersion = newModelVersion;
	}

    /**
     * Initializes the type cache.
     * This method may be called more than once. But has no effect on subsequent times.
     * @param tenant tenant
     * @param context context
     */
    public synchronized void init(TenantInfoMongo tenant, EcmContext context) {
		// A non-null typeDefMap marks the cache as initialized. It is assigned last so the
		// query-name map already exists once it is seen.
		if (typeDefMap != null) {
			return;
		}
		// The version is read before the types. If the types change in between, the older version
		// is kept and the next check reloads.
		modelVersion = getModelVersion(tenant, context);
		List<TypeDefinition> typeDefList = getTypeDefsFromMongoDb(tenant, context);
		lastUpdateTime = System.currentTimeMillis();
		HashMap<String, TypeDefinition> tmpEntryMap = new HashMap<String, TypeDefinition>(typeDefList.size());
		HashMap<String, TypeDefinition> tmpQueryNameEntryMap = new HashMap<String, TypeDefinition>(typeDefList.size());
		Iterator<TypeDefinition> iterator = typeDefList.iterator();
		while (iterator.hasNext()) {
			TypeDefinition typeDefinition = iterator.next();
			((AbstractTypeDefinitionMongo)typeDefinition).setImutable();
			tmpEntryMap.put(typeDefinition.getId(), typeDefinition);
			tmpQueryNameEntryMap.put(typeDefinition.getQueryName(), typeDefinition);
			Long markedForDeletionDate = ((AbstractTypeDefinitionMongo)typeDefinition).getMarkedForDeletionDate();
			if (markedForDeletionDate != null && (oldestMarkedForDeletionDate == null || markedForDeletionDate < oldestMarkedForDeletionDate)) {
				oldestMarkedForDeletionDate = markedForDeletionDate;
			}
		}
		// Both maps are filled as local copies and published only at the end, so a failed database
		// read leaves the cache uninitialized and a later call to init retries.
		this.typeQueryNameDefMap = tmpQueryNameEntryMap;
		this.typeDefMap = tmpEntryMap;
    }

	private synchronized HashMap<String, TypeDefinition> getAllAsMap() {
		HashMap<String, TypeDefinition> result = new HashMap<String, TypeDefinition>(this.typeDefMap.size());
		Iterator<Entry<String, TypeDefinition>> it = this.typeDefMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, TypeDefinition> entry = it.next();
			// The copy is keyed by the definition's own id, which matches the key used by refresh
			// and init.
			result.put(entry.getValue().getId(), entry.getValue());
		}
		return result;
	}

	/**
	 * @param typeId type id
	 * @return type definition of this id - or null
	 */
	private synchronized TypeDefinition getTypeDefinition(String typeId) {
		return this.typeDefMap.get(typeId);
	}

	/**
	 * @param queryName query name
	 * @return type definition of this query name - or null
	 */
	private synchronized TypeDefinition getTypeDefinitionByQueryName(String queryName) {
		return this.typeQueryNameDefMap.get(queryName);
	}

}
