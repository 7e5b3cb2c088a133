/*
 * Keeps one shared cache of CMIS type definitions for each repository and tenant, and creates,
 * updates and deletes the stored types. It also changes the queryable flag of properties across
 * many types at once. Reads go through a TenantRepositoryTypeAccessor that is created lazily for
 * each key. Each read asks first with the timestamp stored in the request context and, when that
 * finds nothing, asks again with the current time. Writers take a tenant-repository block, check
 * the full-text setting and the type model, write to the type collection, and release the block in
 * a finally clause. updateType, deleteType and setQueryable then drop the cached accessor, so the
 * next read builds a new one.
 */
package com.sap.ecm.gateway.mongo.db;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.mongo.MongoDbRepositorySyncHelper;
import com.sap.ecm.gateway.commons.mongo.RepositorySyncEntryMongo;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractPropertyDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionFactoryEcm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.MutableTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;
import org.bson.types.ObjectId;

/**
 * Singleton: every caller shares the one instance and its accessor map, so its state spans
 * requests and threads.
 */
public class TypeCache {

	/**
	 * Twenty seconds in milliseconds, the default wait used by deleteType.
	 */
	public final static long TWENTY_SECONDS = 20000;
	/**
	 * Wait in milliseconds between marking a type for deletion and the second usage check. It is
	 * not final, so it can be reassigned at runtime, and the new value applies to every later
	 * delete.
	 */
	public static long DELETE_SLEEP_TIME = TWENTY_SECONDS;

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static TypeCache instance = new TypeCache();

	/**
	 * Accessors keyed by createKey(repositoryId, tenant), for example "repo1_t1". Entries are
	 * created on first read and removed by clearModelCache, so a missing entry only means the next
	 * read builds a new accessor.
	 */
	private ConcurrentHashMap<String, TenantRepositoryTypeAccessor> tenantRepositoryTypeAccessors = new ConcurrentHashMap<String, TenantRepositoryTypeAccessor>();

	public static TypeCache getInstance() {
		return instance;
	}

	/**
	 * Orders imported types so that each one follows its parent, and returns only the new ones,
	 * with the parent's properties removed from each. The typeDefs list is used as a work list and
	 * emptied as types are placed or dropped, so if an exception is thrown it is left partly
	 * consumed.
	 */
	public List<AbstractTypeDefinitionMongo> provideForImport(String repositoryId, TenantInfoMongo tenantInfo, List<AbstractTypeDefinitionMongo> typeDefs,
			EcmContext context) {
		// The timestamp is set to now before reading, so the map below is read with this time
		// rather than an older one left in the context.
		long outdatedTimeStamp = System.currentTimeMillis();
		context.getAdditionalContextInfo().setTimeStampToUpdateTypeDefs(outdatedTimeStamp, false);
		Map<String, TypeDefinition> typeDefinitionsAsMap = getTypeDefinitionsAsMap(repositoryId, tenantInfo, context);
		List<AbstractTypeDefinitionMongo> result = new ArrayList<AbstractTypeDefinitionMongo>();
		// test records whether the last pass placed or dropped any type. A pass with no progress
		// means every remaining type has a parent that is neither stored nor part of the import.
		boolean test = true;
		while (test && !typeDefs.isEmpty()) {
			test = false;
			Iterator<AbstractTypeDefinitionMongo> iterator = typeDefs.iterator();
			while (iterator.hasNext()) {
				AbstractTypeDefinitionMongo nextTypeDef = iterator.next();
				String parentTypeId = nextTypeDef.getParentTypeId();
				// A type whose id already exists is dropped and not returned, but it still counts
				// as progress.
				if (typeDefinitionsAsMap.containsKey(nextTypeDef.getId())) {
					test = true;
					iterator.remove();
				} else if (typeDefinitionsAsMap.containsKey(parentTypeId)) {
					typeDefinitionsAsMap.put(nextTypeDef.getId(), nextTypeDef);
					test = true;
					result.add(nextTypeDef);
					iterator.remove();
				}
			}
			// Reached only when a whole pass changed nothing while types remain, which is an
			// orphan or a parent cycle within the import.
			if (!test) {
				throw Tracer.createConstraintException("provideForImport: types with no parent exists", repositoryId, context, null);
			}
		}
		// remove redundant property definitions
		int i = result.size() - 1;
		// The walk runs backwards, so children in result are handled before their parents, and
		// each child is compared with its parent's property set before that parent is itself
		// stripped. Every placed type's parent is in the map, so parentType is present here.
		while (i >= 0) {
			AbstractTypeDefinitionMongo nextTypeDefMongo = result.get(i);
			Map<String, AbstractPropertyDefinitionMongo<?>> originalPropDefs = nextTypeDefMongo.getPropertyDefinitionsAsReference();
			if (originalPropDefs != null && (!originalPropDefs.isEmpty())) {
				String parentTypeId = nextTypeDefMongo.getParentTypeId();
				TypeDefinition parentType = typeDefinitionsAsMap.get(parentTypeId);
				Map<String, PropertyDefinition<?>> parentPropDefs = parentType.getPropertyDefinitions();
				for (String nextKey : parentPropDefs.keySet()) {
					// Removing every key the parent defines leaves only the type's own property
					// definitions.
					originalPropDefs.remove(nextKey);
				}
			}
			i--;
		}
		return result;
	}

	/**
	 * Creates a new type from originalTypeDef, stores it, and returns a copy that carries the
	 * parent's properties marked as inherited. With blocking false no tenant-repository block is
	 * taken here.
	 */
	public MutableTypeDefinition createType(String repositoryId, TenantInfoMongo tenantInfo, TypeDefinition originalTypeDef, boolean blocking,
			EcmContext context) {
		MutableTypeDefinition mutableTypeDef = null;
		try {
			// The definition is copied so the caller's object is left unchanged. The copy factory
			// reports an invalid definition with IllegalArgumentException, which is turned into a
			// CMIS constraint error.
			mutableTypeDef = TypeDefinitionFactory.newInstance().copy(originalTypeDef, true);
		} catch (IllegalArgumentException e) {
			throw Tracer.createConstraintException(e.getMessage(), repositoryId, context, e);
		}
		RepositorySyncEntryMongo copyOfEntry = null;
		String changeToken = null;
		String tenantId = tenantInfo.getTenantId();
		if (blocking) {
			copyOfEntry = MongoDbRepositorySyncHelper.blockForTenantRepo(repositoryId, tenantId, ObjectId.get().toString(),
					MongoDbRepositorySyncHelper.SUBTYPE_MODIFY_TYPES, context);
			// The change token from the block is needed to release it in the finally clause.
			changeToken = copyOfEntry.getChangeToken();
		}
		try {
			// A non-null fullTextIndexed value means full-text search is on for this tenant. In
			// that case neither a queryable type nor queryable properties may be added.
			Long fullTextIndexed = getFullTextIndexed(repositoryId, tenantId, context);
			if ((fullTextIndexed != null) && (Boolean.TRUE.equals(originalTypeDef.isQueryable()))) {
				throw Tracer.createInvalidArgumentException("not allowed to add queryable type if full text search enabled", repositoryId, context,
						null);
			}
			Map<String, PropertyDefinition<?>> newPropertyDefinitions = originalTypeDef.getPropertyDefinitions();
			checkAndFailForFullText(repositoryId, newPropertyDefinitions, fullTextIndexed, context);
			// The timestamp is reset before the model is read, so the checks below see the newest
			// stored types.
			context.getAdditionalContextInfo().setTimeStampToUpdateTypeDefs(System.currentTimeMillis(), false);
			List<TypeDefinition> typeDefsAsList = getTypeDefinitionsAsList(repositoryId, tenantInfo, context);
			// Checks the new type against the current model and returns its parent definition,
			// whose properties are copied in below.
			AbstractTypeDefinitionMongo parentTypeDef = TypeModelChecker.checkAndAdaptModelForAdd(repositoryId, mutableTypeDef, typeDefsAsList,
					originalTypeDef, context);
			AbstractTypeDefinitionMongo internalTypeDef = AbstractTypeDefinitionMongo.toInternal(mutableTypeDef);
			Map<String, PropertyDefinition<?>> parentPropDefs = parentTypeDef.getPropertyDefinitions();
			// Each parent property goes into the stored form through addPropertyDefinition with
			// true. It also goes into the returned copy as an internal definition flagged
			// inherited.
			for (Entry<String, PropertyDefinition<?>> nextEntry : parentPropDefs.entrySet()) {
				internalTypeDef.addPropertyDefinition(nextEntry.getValue(), true);
				AbstractPropertyDefinitionMongo<?> internalPropDef = AbstractPropertyDefinitionMongo.fromInterface(nextEntry.getValue());
				internalPropDef.setInherited(true);
				mutableTypeDef.addPropertyDefinition(internalPropDef);
			}
			DBCollection typeDefCollection = MongoDbHelper.getTypeDefinitionCollection(tenantInfo, context);
			MongoDbTypeDefinitionHelper.syncInsertOrUpdateTypeDefinitionObject(repositoryId, tenantInfo, internalTypeDef, typeDefCollection, true,
					context);
			AuditLog.uploadModelForRepository(context, repositoryId, context.getTenant(), internalTypeDef);

		} finally {
			// The block is released even when a check or a write throws. This is skipped when no
			// block was taken, in which case changeToken stays null.
			if (blocking) {
				MongoDbRepositorySyncHelper.unblockForTenantRepo(repositoryId, tenantId, changeToken, context);
			}
		}
		// This runs after storing, so controllableAcl false is set only on the returned copy, for
		// secondary types.
		if (mutableTypeDef.getBaseTypeId() == BaseTypeId.CMIS_SECONDARY) {
			mutableTypeDef.setIsControllableAcl(false);
		}
		return mutableTypeDef;
	}

	/**
	 * Does nothing when full-text search is off (null). Otherwise it throws on the first property
	 * whose queryable flag is TRUE; null and FALSE pass.
	 */
	private void checkAndFailForFullText(String repositoryId, Map<String, PropertyDefinition<?>> newPropertyDefinitions, Long fullTextIndexed,
			EcmContext context) {
		if (fullTextIndexed != null) {
			PropertyDefinition<?> nextPropDef = null;
			for (String nextKey : newPropertyDefinitions.keySet()) {
				nextPropDef = newPropertyDefinitions.get(nextKey);
				if (Boolean.TRUE.equals(nextPropDef.isQueryable())) {
					String message = new StringBuilder("adding a queryable property ").append(nextPropDef.getId())
							.append(" is not supported for repository with full text search").toString();
					throw Tracer.createInvalidArgumentException(message, repositoryId, context, null);
				}
			}
		}
	}

	/**
	 * Reads the repository config for this repository with the given tenant's data fetched, and
	 * returns that tenant's full-text value. Callers treat null as full-text search being off.
	 */
	private Long getFullTextIndexed(String repositoryId, String tenantId, EcmContext context) {
		RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
		toFetch.setFetchTenant(tenantId);
		RepositoryConfigEntryMongo repConfEntry = MongoDbRepositoryConfigHelper.getRepositoryConfigEntryByRepositoryId(repositoryId, false, toFetch,
				context);
		TenantInfoMongo currentTenantInfo = repConfEntry.getTenantRepositoryInfo(tenantId);
		Long fullTextIndexed = currentTenantInfo.getFullTextIndexed();
		return fullTextIndexed;
	}

	/**
	 * Either sets a type's queryable and full-text flags (onlySearch) or adds property definitions
	 * to it, under the tenant-repository block. Predefined types are refused. The stored
	 * definition is read again, copied, changed, written back, and the cache for this repository
	 * and tenant is dropped.
	 */
	public TypeDefinition updateType(String repositoryId, TenantInfoMongo tenantInfo, TypeDefinition typeDefinition, boolean onlySearch,
			EcmContext context) {
		if (TypeDefinitionFactoryEcm.isPredefinedType(typeDefinition.getId())) {
			throw Tracer.createConstraintException("predefined type could not be updated", repositoryId, context, null);
		}
		// With onlySearch, a type may be full-text indexed only if it is also queryable. Full-text
		// TRUE combined with queryable null or FALSE is rejected before the block is taken.
		if (onlySearch && Boolean.TRUE.equals(typeDefinition.isFulltextIndexed()) && (!Boolean.TRUE.equals(typeDefinition.isQueryable()))) {
			throw new CmisConnectionException("Typ is not queryable: " + typeDefinition.getId());
		}
		RepositorySyncEntryMongo copyOfEntry = MongoDbRepositorySyncHelper.blockForTenantRepo(repositoryId, tenantInfo.getTenantId(),
				ObjectId.get().toString(), MongoDbRepositorySyncHelper.SUBTYPE_MODIFY_TYPES, context);
		String changeToken = copyOfEntry.getChangeToken();
		try {
			Map<String, PropertyDefinition<?>> newPropertyDefinitions = typeDefinition.getPropertyDefinitions();
			Long fullTextIndexed = getFullTextIndexed(repositoryId, tenantInfo.getTenantId(), context);
			checkAndFailForFullText(repositoryId, newPropertyDefinitions, fullTextIndexed, context);
			long outdatedTimeStamp = System.currentTimeMillis();
			context.getAdditionalContextInfo().setTimeStampToUpdateTypeDefs(outdatedTimeStamp, false);
			// The read happens after the timestamp reset, so it returns the current stored
			// definition.
			AbstractTypeDefinitionMongo typeDefinitionToModify = (AbstractTypeDefinitionMongo) getTypeDefinition(repositoryId, tenantInfo,
					typeDefinition.getId(), context);
			if (typeDefinitionToModify == null) {
				throw new CmisObjectNotFoundException("Type to modify does not exist: " + typeDefinition.getId());
			}
			// Changes are made on a mutable copy rather than on the cached instance.
			typeDefinitionToModify = AbstractTypeDefinitionMongo.copyToMutable(typeDefinitionToModify, false);
			if (onlySearch) {
				typeDefinitionToModify.setQueryable(typeDefinition.isQueryable());
				typeDefinitionToModify.setFulltextIndexed(typeDefinition.isFulltextIndexed());
			} else {
				// Adding properties needs at least one; a null or empty map is rejected.
				if ((newPropertyDefinitions == null) || (newPropertyDefinitions.isEmpty())) {
					throw Tracer.createInvalidArgumentException("no properties to add", repositoryId, context, null);
				}
				List<TypeDefinition> typeDefsAsList = getTypeDefinitionsAsList(repositoryId, tenantInfo, context);
				TypeModelChecker.checkAndAdaptModelForUpdate(repositoryId, typeDefinitionToModify, newPropertyDefinitions, typeDefsAsList, context);
			}
			DBCollection typeDefCollection = MongoDbHelper.getTypeDefinitionCollection(tenantInfo, context);
			MongoDbTypeDefinitionHelper.syncInsertOrUpdateTypeDefinitionObject(repositoryId, tenantInfo, typeDefinitionToModify, typeDefCollection,
					true, context);
			// Dropping the accessor makes the next read load the changed type.
			clearModelCache(repositoryId, tenantInfo.getTenantId());
			AuditLog.updateType(context, repositoryId, context.getTenant(), typeDefinitionToModify.getId(), typeDefinitionToModify.isQueryable(),
					typeDefinitionToModify.isFulltextIndexed());
			return typeDefinitionToModify;
		} finally {
			MongoDbRepositorySyncHelper.unblockForTenantRepo(repositoryId, tenantInfo.getTenantId(), changeToken, context);
		}
	}

	/**
	 * Deletes a user-defined type in two phases under the block. It marks the type, waits, checks
	 * usage again, and then either removes the mark or removes the type.
	 */
	public void deleteType(String repositoryId, TenantInfoMongo tenantInfo, String typeId, EcmContext context) {
		if (TypeDefinitionFactoryEcm.isPredefinedType(typeId)) {
			throw Tracer.createConstraintException("predefined type could not be updated", repositoryId, context, null);
		}
		RepositorySyncEntryMongo copyOfEntry = MongoDbRepositorySyncHelper.blockForTenantRepo(repositoryId, tenantInfo.getTenantId(),
				ObjectId.get().toString(), MongoDbRepositorySyncHelper.SUBTYPE_MODIFY_TYPES, context);
		String changeToken = copyOfEntry.getChangeToken();
		try {
			Map<String, TypeDefinition> typeDefsAsMap = getTypeDefinitionsAsMap(repositoryId, tenantInfo, context);
			// checkModelForDelete finds the type in the model and checks that it may be removed.
			// Its result is cast to the internal class.
			AbstractTypeDefinitionMongo typeDefToDelete = (AbstractTypeDefinitionMongo) TypeModelChecker.checkModelForDelete(repositoryId, typeId,
					typeDefsAsMap, context);
			Long fullTextIndexed = getFullTextIndexed(repositoryId, tenantInfo.getTenantId(), context);
			if ((fullTextIndexed != null) && Boolean.TRUE.equals(typeDefToDelete.isQueryable())) {
				throw Tracer.createInvalidArgumentException("not allowed to remove queryable type if full text search enabled", repositoryId, context,
						null);
			}
			long outdatedTimeStamp = System.currentTimeMillis();
			context.getAdditionalContextInfo().setTimeStampToUpdateTypeDefs(outdatedTimeStamp, false);
			// First usage check: any object found for this type makes it undeletable.
			boolean isUsed = checkIfUsed(repositoryId, tenantInfo, typeDefToDelete, context);
			if (isUsed) {
				throw Tracer.createConstraintException("type is used", repositoryId, context, null);
			}
			DBCollection typeDefCollection = MongoDbHelper.getTypeDefinitionCollection(tenantInfo, context);
			// The mark time is taken fresh. The same value is passed to syncRemoveOutdatedType.
			outdatedTimeStamp = System.currentTimeMillis();
			typeDefToDelete = AbstractTypeDefinitionMongo.copyToMutable(typeDefToDelete, false);
			typeDefToDelete.setMarkedForDeletionDate(outdatedTimeStamp);
			MongoDbTypeDefinitionHelper.syncInsertOrUpdateTypeDefinitionObject(repositoryId, tenantInfo, typeDefToDelete, typeDefCollection, true,
					context);
			// Sleeps DELETE_SLEEP_TIME (20000 ms by default) while still holding the block, then
			// checks usage again. New objects naming a marked type fail checkDeletionState, and
			// this second check catches objects that had passed it before the mark was written.
			EcmUtils.sleep(DELETE_SLEEP_TIME);
			isUsed = checkIfUsed(repositoryId, tenantInfo, typeDefToDelete, context);
			if (isUsed) {
				// The type is still in use, so the mark is cleared and stored again, and the type
				// is kept.
				typeDefToDelete.setMarkedForDeletionDate(null);
				MongoDbTypeDefinitionHelper.syncInsertOrUpdateTypeDefinitionObject(repositoryId, tenantInfo, typeDefToDelete, typeDefCollection, true,
						context);
			} else {
				MongoDbTypeDefinitionHelper.syncRemoveOutdatedType(repositoryId, tenantInfo, typeDefCollection, typeId, outdatedTimeStamp, context);
				AuditLog.deleteType(context, repositoryId, context.getTenant(), typeId);
			}
			// The cache is dropped in both branches, because the stored mark changed either way.
			clearModelCache(repositoryId, tenantInfo.getTenantId());
		} finally {
			MongoDbRepositorySyncHelper.unblockForTenantRepo(repositoryId, tenantInfo.getTenantId(), changeToken, context);
		}
	}

	/**
	 * Passes straight to the helper, with no block and no cache clearing.
	 */
	public void dropTypesCollection(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {
		MongoDbTypeDefinitionHelper.dropTypesCollection(repositoryId, tenantInfo, context);
	}

	/**
	 * True when findUsed returns any document for the type; false when it returns null.
	 */
	private boolean checkIfUsed(String repositoryId, TenantInfoMongo tenantInfo, TypeDefinition typeDefToDelete, EcmContext context) {
		DBObject usedBy = TenantRepositoryTypeAccessor.findUsed(repositoryId, tenantInfo, typeDefToDelete, context);
		if (usedBy == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Rejects an object's properties when its primary type, or any of its secondary types, is
	 * missing or marked for deletion. The timestamp is set to now first so that the check sees the
	 * newest marks.
	 */
	public void checkDeletionState(String repositoryId, TenantInfoMongo tenantInfo, PropertiesMongo properties, EcmContext context) {
		context.getAdditionalContextInfo().setTimeStampToUpdateTypeDefs(System.currentTimeMillis(), false);
		String typeId = (String) properties.getFirstValueOrNull(PropertyIds.OBJECT_TYPE_ID);
		if (typeId != null) {
			// Checked only when an object type id is present; a null id skips the primary check.
			AbstractTypeDefinitionMongo typeDefinition = (AbstractTypeDefinitionMongo) getTypeDefinition(repositoryId, tenantInfo, typeId, context);
			if ((typeDefinition == null) || (typeDefinition.getMarkedForDeletionDate() != null)) {
				throw Tracer.createObjectNotFoundException("checkDeletionState: type does not exist or is marked for deletion " + typeId, repositoryId,
						context, null);
			}
		}
		// The unchecked cast assumes the secondary type ids are strings. A null or empty list
		// skips this check.
		List<String> secondaryTypeIds = (List<String>) properties.getPropValuesAsList(PropertyIds.SECONDARY_OBJECT_TYPE_IDS);
		if (secondaryTypeIds != null && (!secondaryTypeIds.isEmpty())) {
			List<TypeDefinition> secondaryTypeDefs = getSecondaryTypeDefinitionsAsList(repositoryId, tenantInfo, secondaryTypeIds, context);
			for (TypeDefinition typeDefinition : secondaryTypeDefs) {
				if (((AbstractTypeDefinitionMongo) typeDefinition).getMarkedForDeletionDate() != null) {
					String message = "checkDeletionState: secondary type is marked for deletion " + typeDefinition.getId();
					throw Tracer.createObjectNotFoundException(message, repositoryId, context, null);
				}
			}
		}
	}

	/**
	 * Asks first with the context timestamp. Only when that gives false, or no timestamp is set,
	 * it asks again with the current time. A true from either call is returned.
	 */
	public boolean areSecondaryTypes(String repositoryId, TenantInfoMongo tenantInfo, List<String> typeIdsToCheck,
			EcmContext context) {
		TenantRepositoryTypeAccessor tenantRepositoryTypeAccessor = getTenantRepositoryTypeAccessor(repositoryId, tenantInfo, context);
		Long outdatedTimeStamp = context.getAdditionalContextInfo().getTimeStampToUpdateTypeDefs();
		boolean result = false;
		if (outdatedTimeStamp != null) {
			result = tenantRepositoryTypeAccessor.areSecondaryTypes(repositoryId, tenantInfo, typeIdsToCheck, outdatedTimeStamp, context);
		}
		if (result == false) {
			result = tenantRepositoryTypeAccessor.areSecondaryTypes(repositoryId, tenantInfo, typeIdsToCheck, System.currentTimeMillis(), context);
		}
		return result;
	}

	/**
	 * Uses the same two-step lookup as areSecondaryTypes. If both steps give null, a not-found
	 * error is thrown, so the result is never null.
	 */
	public PropertyDefinition<?> getPropertyDefinitionByQueryName(String repositoryId, TenantInfoMongo tenantInfo, String queryName,
			EcmContext context) {
		TenantRepositoryTypeAccessor tenantRepositoryTypeAccessor = getTenantRepositoryTypeAccessor(repositoryId, tenantInfo, context);
		PropertyDefinition<?> propDef = null;
		Long outdatedTimeStamp = context.getAdditionalContextInfo().getTimeStampToUpdateTypeDefs();
		if (outdatedTimeStamp != null) {
			propDef = tenantRepositoryTypeAccessor.getPropertyDefinitionByQueryName(repositoryId, tenantInfo, queryName, outdatedTimeStamp, context);
		}
		if (propDef == null) {
			propDef = tenantRepositoryTypeAccessor.getPropertyDefinitionByQueryName(repositoryId, tenantInfo, queryName, System.currentTimeMillis(),
					context);
		}
		if (propDef == null) {
			// The message ends with "repository "; the repository id is passed to the exception
			// factory separately.
			String message = new StringBuilder("Property with query name ").append(queryName).append(" not found for repository ").toString();
			throw Tracer.createObjectNotFoundException(message, repositoryId, context, null);
		}
		return propDef;

	}

	/**
	 * Returns null when neither lookup finds the property, unlike
	 * getPropertyDefinitionByQueryName.
	 */
	public PropertyDefinition<?> getPropertyDefinitionFromSecondaryTypes(String repositoryId, TenantInfoMongo tenantInfo,
			List<String> allowedSecondaryTypes, String propertyId, boolean onlyIfQueryable, EcmContext context) {
		TenantRepositoryTypeAccessor tenantRepositoryTypeAccessor = getTenantRepositoryTypeAccessor(repositoryId, tenantInfo, context);
		PropertyDefinition<?> propDef = null;
		Long outdatedTimeStamp = context.getAdditionalContextInfo().getTimeStampToUpdateTypeDefs();
		if (outdatedTimeStamp != null) {
			propDef = tenantRepositoryTypeAccessor.getPropertyDefinitionFromSecondaryTypes(repositoryId, tenantInfo, allowedSecondaryTypes,
					propertyId, outdatedTimeStamp, onlyIfQueryable, context);
		}
		if (propDef == null) {
			propDef = tenantRepositoryTypeAccessor.getPropertyDefinitionFromSecondaryTypes(repositoryId, tenantInfo, allowedSecondaryTypes,
					propertyId, System.currentTimeMillis(), onlyIfQueryable, context);
		}
		return propDef;

	}

	/**
	 * Overload without the list of allowed types and the queryable filter. It uses the same
	 * fallback and may return null.
	 */
	public PropertyDefinition<?> getPropertyDefinitionFromSecondaryTypes(String repositoryId, TenantInfoMongo tenantInfo, String propertyId,
			EcmContext context) {
		TenantRepositoryTypeAccessor tenantRepositoryTypeAccessor = getTenantRepositoryTypeAccessor(repositoryId, tenantInfo, context);
		PropertyDefinition<?> propDef = null;
		Long outdatedTimeStamp = context.getAdditionalContextInfo().getTimeStampToUpdateTypeDefs();
		if (outdatedTimeStamp != null) {
			propDef = tenantRepositoryTypeAccessor.getPropertyDefinitionFromSecondaryTypes(repositoryId, tenantInfo, propertyId, outdatedTimeStamp,
					context);
		}
		if (propDef == null) {
			propDef = tenantRepositoryTypeAccessor.getPropertyDefinitionFromSecondaryTypes(repositoryId, tenantInfo, propertyId,
					System.currentTimeMillis(), context);
		}
		return propDef;
	}

	/**
	 * Here a miss shows up as CmisObjectNotFoundException rather than null, so the exception
	 * triggers the retry with the current time. A miss on the retry propagates to the caller.
	 */
	public List<TypeDefinition> getSecondaryTypeDefinitionsAsList(String repositoryId, TenantInfoMongo tenantInfo, List<String> typeIds,
			EcmContext context) {
		TenantRepositoryTypeAccessor tenantRepositoryTypeAccessor = getTenantRepositoryTypeAccessor(repositoryId, tenantInfo, context);
		Long outdatedTimeStamp = context.getAdditionalContextInfo().getTimeStampToUpdateTypeDefs();
		List<TypeDefinition> result = null;
		if (outdatedTimeStamp != null) {
			try {
				result = tenantRepositoryTypeAccessor.getSecondaryTypeDefinitions(repositoryId, tenantInfo, typeIds, outdatedTimeStamp, context);
			} catch (CmisObjectNotFoundException e) {
				result = tenantRepositoryTypeAccessor.getSecondaryTypeDefinitions(repositoryId, tenantInfo, typeIds, System.currentTimeMillis(),
						context);
			}
		} else {
			result = tenantRepositoryTypeAccessor.getSecondaryTypeDefinitions(repositoryId, tenantInfo, typeIds, System.currentTimeMillis(), context);
		}
		return result;
	}

	/**
	 * A single call with no retry: it uses the context timestamp if one is set, and otherwise the
	 * current time.
	 */
	public Map<String, TypeDefinition> getSecondaryTypeDefinitionsAsMap(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {
		TenantRepositoryTypeAccessor tenantRepositoryTypeAccessor = getTenantRepositoryTypeAccessor(repositoryId, tenantInfo, context);
		Long outdatedTimeStamp = context.getAdditionalContextInfo().getTimeStampToUpdateTypeDefs();
		if (outdatedTimeStamp != null) {
			return tenantRepositoryTypeAccessor.getAllSecondaryTypeDefinitions(repositoryId, tenantInfo, outdatedTimeStamp, context);
		} else {
			return tenantRepositoryTypeAccessor.getAllSecondaryTypeDefinitions(repositoryId, tenantInfo, System.currentTimeMillis(), context);
		}
	}

	/**
	 * Copies the map's values into a new list, in the map's iteration order.
	 */
	public List<TypeDefinition> getTypeDefinitionsAsList(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {
		Map<String, TypeDefinition> typeDefMap = getTypeDefinitionsAsMap(repositoryId, tenantInfo, context);
		ArrayList<TypeDefinition> result = new ArrayList<TypeDefinition>();
		for (Entry<String, TypeDefinition> nextEntry : typeDefMap.entrySet()) {
			result.add(nextEntry.getValue());
		}
		return result;
	}

	/**
	 * A single call with no retry, like getSecondaryTypeDefinitionsAsMap. The result may be
	 * modified by callers such as provideForImport.
	 */
	public Map<String, TypeDefinition> getTypeDefinitionsAsMap(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {
		TenantRepositoryTypeAccessor tenantRepositoryTypeAccessor = getTenantRepositoryTypeAccessor(repositoryId, tenantInfo, context);
		Long outdatedTimeStamp = context.getAdditionalContextInfo().getTimeStampToUpdateTypeDefs();
		Map<String, TypeDefinition> typeDefMap = null;
		if (outdatedTimeStamp != null) {
			typeDefMap = tenantRepositoryTypeAccessor.getAllTypeDefinitions(repositoryId, tenantInfo, outdatedTimeStamp, context);
		} else {
			typeDefMap = tenantRepositoryTypeAccessor.getAllTypeDefinitions(repositoryId, tenantInfo, System.currentTimeMillis(), context);
		}
		return typeDefMap;
	}

	/**
	 * Two-step lookup; it returns null when neither step finds the query name.
	 */
	public TypeDefinition getTypeByQueryName(String repositoryId, TenantInfoMongo tenantInfo, String queryName, EcmContext context) {
		TenantRepositoryTypeAccessor tenantRepositoryTypeAccessor = getTenantRepositoryTypeAccessor(repositoryId, tenantInfo, context);
		Long outdatedTimeStamp = context.getAdditionalContextInfo().getTimeStampToUpdateTypeDefs();
		TypeDefinition typeDef = null;
		if (outdatedTimeStamp != null) {
			typeDef = tenantRepositoryTypeAccessor.getTypeByQueryName(repositoryId, tenantInfo, queryName, outdatedTimeStamp, context);
		}
		if (typeDef == null) {
			typeDef = tenantRepositoryTypeAccessor.getTypeByQueryName(repositoryId, tenantInfo, queryName, System.currentTimeMillis(), context);
		}
		return typeDef;
	}

	/**
	 * Rejects a null repository, tenant (taken from the context) or type id. It then does the
	 * two-step lookup and returns null for an unknown type.
	 */
	public TypeDefinition getTypeDefinition(String repositoryId, TenantInfoMongo tenantInfo, String typeId, EcmContext context) {

		checkParameter(repositoryId, context.getTenant(), typeId);

		TenantRepositoryTypeAccessor tenantRepositoryTypeAccessor = getTenantRepositoryTypeAccessor(repositoryId, tenantInfo, context);
		Long outdatedTimeStamp = context.getAdditionalContextInfo().getTimeStampToUpdateTypeDefs();
		TypeDefinition typeDefinition = null;
		if (outdatedTimeStamp != null) {
			typeDefinition = tenantRepositoryTypeAccessor.getTypeDefinition(repositoryId, tenantInfo, typeId, outdatedTimeStamp, context);
		}
		if (typeDefinition == null) {
			typeDefinition = tenantRepositoryTypeAccessor.getTypeDefinition(repositoryId, tenantInfo, typeId, System.currentTimeMillis(), context);
		}
		return typeDefinition;
	}

	private void checkParameter(String repositoryId, String tenant, String typeId) {
		if (repositoryId == null) {
			throw new CmisInvalidArgumentException("Repository ID is null");
		}
		if (tenant == null) {
			throw new CmisInvalidArgumentException("Tenant is null");
		}
		if (typeId == null) {
			throw new CmisInvalidArgumentException("Type ID is null");
		}
	}

	/**
	 * String.valueOf turns a null repository id into "null". For example, repo1 and t1 give
	 * "repo1_t1".
	 */
	private String createKey(String repositoryId, String tenant) {
		return new StringBuilder(String.valueOf(repositoryId)).append("_").append(tenant).toString();
	}

	/**
	 * Creation uses double-checked locking. The unlocked get serves the common case, and the
	 * second get under the lock stops two threads from each putting a new accessor for the same
	 * key. The key uses context.getTenant(), while tenantInfo is passed only to init.
	 */
	private TenantRepositoryTypeAccessor getTenantRepositoryTypeAccessor(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {
		String repositoryKey = createKey(repositoryId, context.getTenant());
		TenantRepositoryTypeAccessor tenantRepositoryTypeAccessor = tenantRepositoryTypeAccessors.get(repositoryKey);
		if (tenantRepositoryTypeAccessor == null) {
			synchronized (tenantRepositoryTypeAccessors) {
				tenantRepositoryTypeAccessor = tenantRepositoryTypeAccessors.get(repositoryKey);
				if (tenantRepositoryTypeAccessor == null) {
					tenantRepositoryTypeAccessor = new TenantRepositoryTypeAccessor();
					tenantRepositoryTypeAccessors.put(repositoryKey, tenantRepositoryTypeAccessor);
				}
			}
		}
		// init runs on every access, for new and existing accessors alike, with the current
		// tenantInfo and context.
		tenantRepositoryTypeAccessor.init(tenantInfo, context);
		return tenantRepositoryTypeAccessor;
	}

	/**
	 * The next access for this key builds a new accessor; removing an absent key has no effect.
	 */
	public void clearModelCache(String repositoryId, String tenant) {
		String repositoryKey = createKey(repositoryId, tenant);
		tenantRepositoryTypeAccessors.remove(repositoryKey);
	}

	/**
	 * Drops the accessors for every repository and tenant.
	 */
	public void clearModelCache() {
		tenantRepositoryTypeAccessors.clear();
	}

	/**
	 * Sets the queryable flag of the given properties on each user-defined type that carries them,
	 * under the block, and returns whether any type changed. The whole call is refused when
	 * full-text search is on.
	 */
	public boolean setQueryable(String repositoryId, TenantInfoMongo tenantInfo, List<String> propertyIds, boolean queryable,
			EcmContext tenantContext) {
		RepositorySyncEntryMongo copyOfEntry = MongoDbRepositorySyncHelper.blockForTenantRepo(repositoryId, tenantInfo.getTenantId(),
				ObjectId.get().toString(), MongoDbRepositorySyncHelper.SUBTYPE_MODIFY_TYPES, tenantContext);
		String changeToken = copyOfEntry.getChangeToken();
		try {
			Long fullTextIndexed = getFullTextIndexed(repositoryId, tenantInfo.getTenantId(), tenantContext);
			if (fullTextIndexed != null) {
				throw Tracer.createInvalidArgumentException("not allowed to change properties if full text search enabled", repositoryId, tenantContext,
						null);
			}
			long outdatedTimeStamp = System.currentTimeMillis();
			tenantContext.getAdditionalContextInfo().setTimeStampToUpdateTypeDefs(outdatedTimeStamp, false);
			List<TypeDefinition> typeDefinitionsAsList = getTypeDefinitionsAsList(repositoryId, tenantInfo, tenantContext);
			// Fails before any write if a property id belongs to a predefined type.
			checkIfPredefinedProps(typeDefinitionsAsList, propertyIds, tenantContext);
			if (queryable) {
				// The maximum count is checked only when enabling the flag, since disabling cannot
				// raise the count.
				TypeModelChecker.checkMaxNumberOfQueryableProperties(repositoryId, null, typeDefinitionsAsList, propertyIds, tenantContext);
			}
			List<AbstractTypeDefinitionMongo> adaptedTypeDefinitions = getAdaptedTypeDefs(propertyIds, typeDefinitionsAsList, queryable);
			DBCollection typeDefCollection = MongoDbHelper.getTypeDefinitionCollection(tenantInfo, tenantContext);
			for (AbstractTypeDefinitionMongo nextAdaptedTypeDef : adaptedTypeDefinitions) {
				// Each changed type is written separately, so a failure partway leaves the earlier
				// writes in place.
				MongoDbTypeDefinitionHelper.syncInsertOrUpdateTypeDefinitionObject(repositoryId, tenantInfo, nextAdaptedTypeDef, typeDefCollection,
						true, tenantContext);
			}
			boolean somethingChanged = false;
			// The cache is dropped only when something was written.
			if (adaptedTypeDefinitions.size() > 0) {
				clearModelCache(repositoryId, tenantInfo.getTenantId());
				somethingChanged = true;
			}
			return somethingChanged;
		} finally {
			MongoDbRepositorySyncHelper.unblockForTenantRepo(repositoryId, tenantInfo.getTenantId(), changeToken, tenantContext);
		}
	}

	/**
	 * Builds mutable copies of the user-defined types and returns those in which at least one
	 * listed property's queryable flag changed. A null flag counts as false. Example: with
	 * propertyIds [p1] and queryable true, a type where p1 is null is changed and returned, while
	 * a type where p1 is already true is left out.
	 */
	public List<AbstractTypeDefinitionMongo> getAdaptedTypeDefs(List<String> propertyIds, List<TypeDefinition> typeDefinitionsAsList,
			boolean queryable) {
		List<AbstractTypeDefinitionMongo> adaptedTypeDefinitions = new LinkedList<AbstractTypeDefinitionMongo>();
		for (TypeDefinition typeDefinition : typeDefinitionsAsList) {
			if (!TypeDefinitionFactoryEcm.isPredefinedType(typeDefinition.getId())) {
				// Works on a copy, so the cached definitions stay untouched until the stored types
				// are reloaded.
				AbstractTypeDefinitionMongo mutableTypeDef = AbstractTypeDefinitionMongo.copyToMutable(typeDefinition, true);
				Map<String, AbstractPropertyDefinitionMongo<?>> propertyDefinitionsAsReference = mutableTypeDef.getPropertyDefinitionsAsReference();
				if (propertyDefinitionsAsReference != null) {
					boolean changed = false;
					Collection<AbstractPropertyDefinitionMongo<?>> values = propertyDefinitionsAsReference.values();
					for (AbstractPropertyDefinitionMongo<?> propertyDef : values) {
						if (propertyIds.contains(propertyDef.getId())) {
							Boolean isQueryable = propertyDef.isQueryable();
							if (isQueryable == null) {
								isQueryable = false;
							}
							// isQueryable is unboxed here, so the flag values are compared, not
							// object identity.
							if (isQueryable != queryable) {
								propertyDef.setQueryable(queryable);
								changed = true;
							}
						}
					}
					if (changed) {
						adaptedTypeDefinitions.add(mutableTypeDef);
					}
				}
			}
		}
		return adaptedTypeDefinitions;
	}

	/**
	 * Throws on the first requested property id that is defined on any predefined type. Types
	 * whose property map is null or empty are skipped.
	 */
	public void checkIfPredefinedProps(List<TypeDefinition> typeDefinitionsAsList, List<String> propertyIds, EcmContext context) {
		for (TypeDefinition typeDefinition : typeDefinitionsAsList) {
			if (TypeDefinitionFactoryEcm.isPredefinedType(typeDefinition.getId())) {
				Map<String, PropertyDefinition<?>> propertyDefinitions = typeDefinition.getPropertyDefinitions();
				if (propertyDefinitions != null && (!propertyDefinitions.isEmpty())) {
					Collection<PropertyDefinition<?>> values = propertyDefinitions.values();
					for (PropertyDefinition<?> propertyDefinition : values) {
						if (propertyIds.contains(propertyDefinition.getId())) {
							throw new CmisInvalidArgumentException("predefined property could not be changed: " + propertyDefinition.getId());
						}
					}
				}
			}
		}
	}

}
