/*
 * Serves the CMIS repository service for one request context: each call gets a per-repository DAO
 * from the shared context and answers repository info, type navigation and type creation, update
 * and deletion through it. Repository listing finds a unique repository name in the context or in
 * a request extension, and registers the current tenant on that repository when it has no tenant
 * entry yet. Type children and descendants are found by filtering the repository's full type list
 * by parent id; getTypeDescendants recurses through getTypeChildren, and CmisVersionAdapter
 * reshapes the results for each request extension. Type changes go through the TypeCache
 * singleton, and each one is followed by an index metadata refresh on the DAO.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmBigIntegerUtils;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.WriteScope;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractPropertyDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionContainerMongo;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionFactoryEcm;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionListMongo;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.mongo.db.TypeCache;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.definitions.MutableTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionList;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.commons.spi.RepositoryService;

@SuppressWarnings("deprecation")
public class RepositoryServiceEcm extends AbstractServiceEcm implements RepositoryService {

	public RepositoryServiceEcm(EcmContext context) {
		super(context);
	}


	@Override
	public RepositoryInfo getRepositoryInfo(String repositoryId, ExtensionsData exData) {
		// Looks up the DAO for this repository through the request context and returns its
		// repository info.
		RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		return repositoryDao.getRepositoryInfo();
	}

	@Override
	public List<RepositoryInfo> getRepositoryInfos(ExtensionsData exData) {
		// Passes no holder, so the resolved unique name is not reported back to the caller.
		return this.getRepositoryInfos(null, exData);
	}

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<RepositoryInfo> getRepositoryInfos(Holder<String> uniqueNameHolder, ExtensionsData exData) {
        String uniqueRepositoryName = getContext().getUniqueRepName();
        // The try/finally makes the holder receive the resolved name, taken from the context or
        // the extension, even when a lookup or the encryption check throws.
        try {
            // The context value takes priority; the request extension is read only when the
            // context has no name or an empty one.
            if (uniqueRepositoryName == null || uniqueRepositoryName.length() <= 0) {
                uniqueRepositoryName = getUniqueNameFromExData(exData);
            }

            // If neither source gives a name, the full list from SystemDao's getRepositoryInfos is
            // returned instead of a one-element list.
            if ((uniqueRepositoryName==null) || (uniqueRepositoryName.length()==0)){
                return SystemDao.getInstance().getRepositoryInfos(getContext());
            }

            List<RepositoryInfo> repInfos = new ArrayList<>();
            RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
            // Names the current tenant in the fetch info used for the config lookup by unique
            // name.
            toFetch.setFetchTenant(getContext().getTenant());

            RepositoryConfigEntryMongo configEntry = (RepositoryConfigEntryMongo) SystemDao.getInstance().getConfigEntryByUniqueRepName(uniqueRepositoryName, toFetch, getContext());
            RepositoryInfoMongo repInfo=null;
            String repositoryId = configEntry.getRepositoryId();
            TenantInfoMongo tenantInfoMongo = configEntry.getTenantRepositoryInfo(getContext().getTenant());
            // A tenant entry already exists, so the info is built from it and the encryption check
            // applies.
            if (tenantInfoMongo != null){
                repInfo = RepositoryInfoMongo.createInstance(configEntry,  tenantInfoMongo, getContext().getUsername(), false);
                // If the context asks for the 256 key length but the tenant's repository info has
                // another length, the request fails instead of returning the repository; for
                // example, context 256 with tenant 128 throws.
                if (Const.CONTENT_ENCR_KEY_LENGTH_256.equals(getContext().getContentEncryptionLength()) &&
                !Const.CONTENT_ENCR_KEY_LENGTH_256.equals(repInfo.getContentEncryptionLength())){
                    throw new CmisInvalidArgumentException("256 key length encryption required but existing tenant uses only 128");
                }
            } else {
                // There is no entry for this tenant yet, so a write operation over the whole
                // repository is started before the tenant is added with the context's encryption
                // length and full-text flag and the repository's full-text options.
                getContext().startWriteOperation(repositoryId, WriteScope.ALL, null);
                SystemDao.getInstance().addTenant(repositoryId, getContext().getTenant(), getContext().getContentEncryptionLength(), getContext().getFullTextIndexed(), configEntry.getFullTextOptions(),getContext());
                RepConfigFetchInfo toFetch2 = new RepConfigFetchInfo();
                toFetch2.setFetchTenant(getContext().getTenant());
                // The config entry is read again so that it includes the tenant just added; the
                // earlier entry object was read before the addition.
                configEntry = (RepositoryConfigEntryMongo) SystemDao.getInstance().getConfigEntryByUniqueRepName(uniqueRepositoryName, toFetch2, getContext());
                tenantInfoMongo = configEntry.getTenantRepositoryInfo(getContext().getTenant());
                repInfo = (RepositoryInfoMongo) RepositoryInfoMongo.createInstance(configEntry, tenantInfoMongo, getContext().getUsername(), false);
            }
            // This branch always returns exactly one repository.
            repInfos.add(repInfo);
            return  repInfos;
        } finally {
            // write back the unique repository name
            if (uniqueNameHolder != null)
                uniqueNameHolder.setValue(uniqueRepositoryName);
        }
    }


    /**
     * Returns the value of the first extension element whose name equals the fixed name checked
     * below, or null when exData is null or no element matches.
     */
    private String getUniqueNameFromExData(ExtensionsData exData) {
        String uniqueRepositoryName = null;
        if (exData != null) {
            List<CmisExtensionElement> ext = exData.getExtensions();
            for (CmisExtensionElement elem : ext) {
                if (elem.getName().equals("sapneoapp")) {
                    uniqueRepositoryName = elem.getValue();
                    break;
                }
            }
        }
        return uniqueRepositoryName;
    }

    @Override
	public TypeDefinitionList getTypeChildren(String repositoryId, String typeId, Boolean includePropertyDefinitions,
			BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {

		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		repDao.getDocCollection();

		TypeDefinitionListMongo typeDefinitionListMongo = new TypeDefinitionListMongo();

		List<TypeDefinition> simpleTypeList = new ArrayList<TypeDefinition>();

		// A null typeId asks for the base types, which come from the factory's root types for the
		// repository's full-text setting and not from the stored type list.
		if (typeId == null) {
			Long fullTextIndexed = repDao.getRepositoryInfo().getFullTextIndexed();
			List<TypeDefinitionContainer> tmpList = getRootTypes(repositoryId, fullTextIndexed);
			// convert the AbstractTypeDefinitionMongo into the
			// TypeDefinitionList for backward compatibility with the other
			// type methods
			for (TypeDefinitionContainer element : tmpList) {
				simpleTypeList.add(element.getTypeDefinition());
			}
            simpleTypeList = CmisVersionAdapter.adaptTypeDefList(simpleTypeList, getContext(), extension);

		} else {
			// All type definitions of the repository are adapted first and then scanned once, both
			// to confirm that typeId exists and to collect its direct children in list order.
			List<TypeDefinition> tmpList = repDao.getTypeDefinitions();
            tmpList = CmisVersionAdapter.adaptTypeDefList(tmpList, getContext(), extension);

			// Kontrolle, ob typeId Ã¼berhaupt existiert
			boolean typeExists = false;

			for (TypeDefinition element : tmpList) {
				// Kontrolle, ob typeId Ã¼berhaupt existiert
				if (typeId.equals(element.getId())) {
					typeExists = true;
				}

				if (typeId.equals(element.getParentTypeId())) {
					simpleTypeList.add(element);
				}
			}

			// A type without children still returns an empty list; only an unknown typeId throws.
			if (!(typeExists)) {
				throw new CmisObjectNotFoundException(
						"Type " + typeId + " not found in repository " + repositoryId);
			}
		}

		// For paging, a negative maxItems means no limit, and a null or negative skipCount means
		// zero.
		if (EcmBigIntegerUtils.isNegativ(maxItems)) {
			// if number is negative use default
			maxItems = null;
		}

		if (EcmBigIntegerUtils.isNegativOrNull(skipCount)) {
			// if number is negative or null use default
			skipCount = BigInteger.valueOf(0);
		}
		// Values above Integer.MAX_VALUE make the utility throw instead of being truncated.
		int skipCountIntValue = EcmBigIntegerUtils.throwExceptionIfIsLargerMaxIntReturnVal(skipCount);

		// Without a limit, everything from skipCount onward is returned and hasMoreItems is false;
		// a skipCount past the end of the list gives an empty list.
		if (maxItems == null) {
			if (skipCountIntValue != 0) {
				ArrayList<TypeDefinition> helpList = new ArrayList<TypeDefinition>();
				for (int i = skipCountIntValue; i < simpleTypeList.size(); i++) {
					helpList.add(simpleTypeList.get(i));
				}
				typeDefinitionListMongo.setList(helpList, includePropertyDefinitions);
				typeDefinitionListMongo.setHasMoreItems(false);
				return typeDefinitionListMongo;
			} else {
				typeDefinitionListMongo.setList(simpleTypeList, includePropertyDefinitions);
				typeDefinitionListMongo.setHasMoreItems(false);
			}

		} else {
			// maxItems is not null
			ArrayList<TypeDefinition> helpList = new ArrayList<TypeDefinition>();
			int maxItemsIntValue = EcmBigIntegerUtils.throwExceptionIfIsLargerMaxIntReturnVal(maxItems);
			// Copies items from skipCount until maxItems items are taken or the list ends. For
			// example, with 7 children, skipCount 2 and maxItems 3, the items at index 2, 3 and 4
			// are taken; 2 + 3 = 5 is below 7, so hasMoreItems is true.
			for (int i = skipCountIntValue; i < simpleTypeList.size()
					&& helpList.size() < maxItemsIntValue; i++) {
				helpList.add(simpleTypeList.get(i));
			}

			typeDefinitionListMongo.setList(helpList, includePropertyDefinitions);
			// The sum is computed as a long so that two values near Integer.MAX_VALUE cannot
			// overflow before the comparison.
			long skipPlusMax = (long) skipCountIntValue + maxItemsIntValue;
			if (simpleTypeList.size() > skipPlusMax) {
				typeDefinitionListMongo.setHasMoreItems(true);
			} else {
				typeDefinitionListMongo.setHasMoreItems(false);
			}
		}

		return typeDefinitionListMongo;
	}

	@Override
	public TypeDefinition getTypeDefinition(String repositoryId, String typeId, ExtensionsData exData) {
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		repDao.getDocCollection();
		// Unlike getTypeChildren, the definition is returned as stored, without
		// CmisVersionAdapter; a null lookup result becomes CmisObjectNotFoundException.
		TypeDefinition result = repDao.getTypeDefinition(typeId);
		if (result == null) {
			throw new CmisObjectNotFoundException(
					"Type with ID " + typeId + " for repository " + repositoryId + " not found");
		}
		return result;
	}

    @Override
    public List<TypeDefinitionContainer> getTypeDescendants(String repositoryId, String typeId, BigInteger depth,
            Boolean includePropertyDefinitions, ExtensionsData extension) {
        // A null flag means property definitions are left out.
        boolean internalIncludePropertyDefinitions = (includePropertyDefinitions==null?false:includePropertyDefinitions);
        // A missing depth means the whole tree, encoded as -1.
        if (depth == null) {
            depth = BigInteger.valueOf(-1);
        }
	
	// Only -1 and positive depths are valid; a depth below -1 or exactly 0 is rejected before any
	// lookup.
	if (EcmBigIntegerUtils.isSmaller(depth, -1)) {
		throw new CmisInvalidArgumentException(
				"The depth is below -1");
	}
	if (EcmBigIntegerUtils.isZero(depth)) {
		throw new CmisInvalidArgumentException(
				"The depth is 0");
	}
	
    int depthIntValue = EcmBigIntegerUtils.throwExceptionIfIsLargerMaxIntReturnVal(depth);
        List<TypeDefinitionContainer> result = null;
        // A null typeId starts from the base types, and each one gets its full subtree whatever
        // depth was requested, because the recursion below is started with -1.
        if (typeId == null) {
            // Get complete type tree
            result = new ArrayList<TypeDefinitionContainer>();
            RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
            Long fullTextIndexed = repDao.getRepositoryInfo().getFullTextIndexed();

            List<AbstractTypeDefinitionMongo> rootTypes = TypeDefinitionFactoryEcm.getRootTypes(fullTextIndexed);
            rootTypes = CmisVersionAdapter.adaptTypeAbstractDefinitionList(rootTypes, getContext(), extension);
            for (AbstractTypeDefinitionMongo nextRootType : rootTypes) {
                // depth = -1 for complete tree!
                List<TypeDefinitionContainer> nextDescendantTypeDefs = getTypeDescendantsRecursive(repositoryId,
                        nextRootType.getId(), -1, internalIncludePropertyDefinitions, extension);
                TypeDefinitionContainerMongo nextTypeDefContainer = new TypeDefinitionContainerMongo();
                nextTypeDefContainer.setChildren(nextDescendantTypeDefs);
                nextTypeDefContainer.setTypeDefinition(nextRootType);
                result.add(nextTypeDefContainer);
            }
            return result;
        } else {
            // For a given type, its descendants (not the type itself) are collected to the
            // requested depth and then adapted as one container list.
            result = getTypeDescendantsRecursive(repositoryId, typeId, depthIntValue, internalIncludePropertyDefinitions, extension);
            result = CmisVersionAdapter.adaptTypeDefContainerList(result, getContext(), extension);
            return result;
        }
    }

	/**
	 * Builds the container list for the direct children of typeId and recurses into each child
	 * with the depth reduced by one. Recursion stops when the reduced depth reaches 0: depth 2
	 * gives children plus grandchildren with empty child lists, while -1 goes to -2, -3 and so on
	 * and ends only at types with no children. Each level calls getTypeChildren without paging, so
	 * an unknown typeId throws CmisObjectNotFoundException.
	 */
	private List<TypeDefinitionContainer> getTypeDescendantsRecursive(String repositoryId, String typeId, int depth,
        Boolean includePropertyDefinitions, ExtensionsData extension) {
		List<TypeDefinitionContainer> result = new ArrayList<TypeDefinitionContainer>();
        TypeDefinitionList tdl = getTypeChildren(repositoryId, typeId, includePropertyDefinitions, null, null, extension);

		int newDepth = depth - 1;

		for (TypeDefinition typeDef : tdl.getList()) {
			TypeDefinitionContainerMongo tdc = new TypeDefinitionContainerMongo();
			tdc.setTypeDefinition(typeDef);
			if (newDepth == 0) {
				tdc.setChildren(new ArrayList<TypeDefinitionContainer>());
			} else {
                List<TypeDefinitionContainer> childDefContainer = getTypeDescendantsRecursive(repositoryId,
                        typeDef.getId(), newDepth, includePropertyDefinitions, extension);
				tdc.setChildren(childDefContainer);
			}
			result.add(tdc);
		}
		return result;
	}

	/**
	 * Wraps each root type from the factory in its own container; the lookup uses only the
	 * full-text setting, not the repository id.
	 */
	public List<TypeDefinitionContainer> getRootTypes(String repositoryId, Long fullTextIndexed) {

		List<TypeDefinitionContainer> result = new ArrayList<>();
		List<AbstractTypeDefinitionMongo> rootTypes = TypeDefinitionFactoryEcm.getRootTypes(fullTextIndexed);

		for (AbstractTypeDefinitionMongo rootType : rootTypes) {
			TypeDefinitionContainer typeContainer = new TypeDefinitionContainerMongo(rootType);
			result.add(typeContainer);
		}

		return result;

	}

	/**
	 * Delegates the query-name lookup to the repository's DAO.
	 */
	public PropertyDefinition<?> getPropertyDefinitionByQueryName(String repositoryId, String queryName) {
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		return repDao.getPropertyDefinitionByQueryName(queryName);
	}

	/**
	 * Throws CmisObjectNotFoundException when the type is unknown and returns null when the type
	 * has no property with that id; a found definition is converted to the Mongo property
	 * definition form.
	 */
	public AbstractPropertyDefinitionMongo<?> getPropertyDefForType(String repositoryId, String propertyId, String typeId) {
		TypeDefinition typeDef = this.getTypeDefinition(repositoryId, typeId, null);
		PropertyDefinition<?> propDef = typeDef.getPropertyDefinitions().get(propertyId);
		if (propDef != null) {
			return AbstractPropertyDefinitionMongo.fromInterface(propDef);
		} else {
			return null;
		}
	}

	/**
	 * Collects typeId and, when the type is included in supertype queries, every queryable
	 * ancestor up the parent chain; non-queryable ancestors are skipped, but the walk continues
	 * past them. For example, queryable A with parent B (not queryable) and grandparent C
	 * (queryable) gives {A, C}. A non-queryable typeId gives an empty set, and an ancestor that
	 * cannot be found throws CmisObjectNotFoundException.
	 */
	public Set<String> getQueryableTypeHierarchy(String repositoryId, String typeId) {
		TypeDefinition typeDef = this.getTypeDefinition(repositoryId, typeId, null);
		Set<String> result = new HashSet<String>();
		if (typeDef.isQueryable()) {
			result.add(typeId);
			if (typeDef.isIncludedInSupertypeQuery()) {
				String parentTypeId = typeDef.getParentTypeId();
				while (parentTypeId != null) {
					TypeDefinition parentTypeDef = this.getTypeDefinition(repositoryId, parentTypeId, null);
					if (parentTypeDef.isQueryable()) {
						result.add(parentTypeId);
					}
					parentTypeId = parentTypeDef.getParentTypeId();
				}
			}
		}
		return result;
	}

	/**
	 * Delegates to the repository's DAO to clear its model cache.
	 */
	public void clearModelCache(String repositoryId) {
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		repDao.clearModelCache();
	}

	/**
	 * use TypeCache for creating type definition
	 */
	@Override
	public TypeDefinition createType(String repositoryId, TypeDefinition typeDefinition, ExtensionsData exData) {
		RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		// The tenant info for the TypeCache call comes from the DAO's cache info.
		TenantInfoMongo tenantInfo = repositoryDao.getCacheInfo().getTenantInfo();

		boolean blocking = true;
		// TypeCache performs the creation with the blocking flag set to true; index metadata is
		// then refreshed with false as the argument, the same way as after deleteType and
		// updateType.
		MutableTypeDefinition mutableTypeDef = TypeCache.getInstance().createType(repositoryId, tenantInfo, typeDefinition, blocking,getContext());
		repositoryDao.ensureIndexMetaData(false);
		return mutableTypeDef;
	}

	@Override
	public void deleteType(String repositoryId, String typeId, ExtensionsData exData) {
		RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		TenantInfoMongo tenantInfo = repositoryDao.getCacheInfo().getTenantInfo();

		TypeCache.getInstance().deleteType(repositoryId, tenantInfo, typeId, getContext());
		repositoryDao.ensureIndexMetaData(false);
	}

	@Override
	public TypeDefinition updateType(String repositoryId, TypeDefinition typeDefinition, ExtensionsData exData) {
		// The standard CMIS update passes onlySearch as false.
		return this.updateType(repositoryId, typeDefinition, false, exData);
	}

	/**
	 * Follows the same order as createType: tenant info from the DAO cache, then the TypeCache
	 * update with the onlySearch flag, then the index metadata refresh.
	 */
	public TypeDefinition updateType(String repositoryId, TypeDefinition typeDefinition, boolean onlySearch, ExtensionsData exData) {

		RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		TenantInfoMongo tenantInfo = repositoryDao.getCacheInfo().getTenantInfo();

		TypeDefinition mutableTypeDef = TypeCache.getInstance().updateType(repositoryId, tenantInfo, typeDefinition, onlySearch, getContext());
		repositoryDao.ensureIndexMetaData(false);
		return mutableTypeDef;
	}

	/**
	 * Adds up getDataSize over every statistics entry of each tenant and stores the sum under that
	 * tenant's key; a null result from SystemDao gives an empty map. For example, a tenant with
	 * entries of sizes 10 and 5 maps to 15.
	 */
	public HashMap<String, Long> getTenantStatisticData(String repositoryId) {

		long size = 0;
		String tenant = null;
		HashMap<String, List<DbStatistic>> result = SystemDao.getInstance().getTenantStatisticData(repositoryId);
		HashMap<String, Long> tenantData = new HashMap<>();

		if (result != null) {
			for (Map.Entry<String, List<DbStatistic>> entry : result.entrySet()) {
				tenant = entry.getKey();
				if (tenant != null) {
					size = 0;
					// Add up the data sizes for the current tenant
					for (DbStatistic data : entry.getValue()) {
						size += data.getDataSize();
					}
				}
				tenantData.put(tenant, size);
			}
			return tenantData;
		}
		return tenantData;
	}

}
